/*
 * Implements a floating action button that expands into a vertical menu of icon items over a
 * dimmed background, then collapses back. setIconAndTitle supplies the item icons and titles, and
 * each click() toggles mActionMode. Opening inflates one item per icon and stacks the items at the
 * button's Y. FABAnimatorListener then slides them upward while the background fades in and the
 * button icon rotates. Closing reverses the slide and detaches the items. Taps on the button, the
 * items and the dimmed layout share one debounced listener that stores the tapped view's id in
 * mActionTarget, and an optional mail mode swaps the button artwork and adds an extra item that
 * runs a callback.
 */
package com.synetix.joywok;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.joymail.JoyMailActivity;

import java.util.ArrayList;

public class FABView extends RelativeLayout {
	Context mContext;
	/**
	 * Id of the last tapped view: an action's icon resource id, the button's FabIcon id, or this
	 * layout's own id when the dimmed background is tapped.
	 */
	public int mActionTarget = 0;
	/**
	 * Drawable id reused as the main button's view id, which click() relies on to find the button
	 * with findViewById.
	 */
	int FabIcon = R.drawable.fab_new;
	int[] mActionIcons;
	int[] mActionTitles;
	/**
	 * Items currently shown; filled by click() on open and shared with FABAnimatorListener, which
	 * detaches the items and clears the list on close.
	 */
	ArrayList<View> mActionList = new ArrayList<View>();
	/**
	 * True while the menu is open; flipped at the end of every click().
	 */
	public boolean mActionMode = false;
	public ViewGroup actionView;
	boolean isEmailIcon = false;
	View mailItem;
	public ImageView icon;
	FABAnimatorListener updateListener = new FABAnimatorListener();
	LayoutInflater inflater;
	com.synetix.joywok.joymail.JoyMailActivity.CheckMailCallBack back;

	public FABView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mActionMode = false;

		
		this.setOnClickListener(actionClickListener);
		// Not clickable while closed, so taps pass through; click() turns it on when the menu
		// opens so a tap on the dimmed area closes it.
		this.setClickable(false);
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		actionView = (ViewGroup) inflater.inflate(R.layout.fab_action, this,
				false);

		icon = (ImageView) actionView.findViewById(R.id.imageView1);
		actionView.setId(FabIcon);
		actionView.setClickable(true);
		actionView.setOnClickListener(actionClickListener);
		// Items are later also inserted at index 0, ahead of the button, so the button draws above
		// them.
		addView(actionView, 0);
		
	}

	public View getActionView() {
		return actionView;
	}

	/**
	 * Switches to mail mode: hides the button image, sets the mail background and adds a hidden
	 * extra item at index 1. Tapping that item runs the callback and then toggles the menu through
	 * click(), bypassing the debounce in actionClickListener. The cast relies on the params
	 * RelativeLayout produced when inflating with this as parent, and the margin of 20 is in
	 * pixels, not scaled by density.
	 */
	public void setMailIcon(
			com.synetix.joywok.joymail.JoyMailActivity.CheckMailCallBack b) {
		this.isEmailIcon = true;
		icon.setVisibility(View.GONE);
		actionView.setBackgroundResource(R.drawable.email_reply);
		((RelativeLayout.LayoutParams) actionView.getLayoutParams()).rightMargin = 20;
		mailItem = inflater.inflate(R.layout.fab_mail_item, this, false);
		mailItem.setVisibility(View.INVISIBLE);
		addView(mailItem, 1);
		back = b;
		mailItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				back.run();
				click();

			}
		});
	}

	/**
	 * The listener is attached to the slide animator on every click(), so it sees the start and
	 * end of each open and close.
	 */
	public void setAnimationListener(Animator.AnimatorListener aniListener) {

		animatorListener = aniListener;
	}

	Animator.AnimatorListener animatorListener;

	/**
	 * Must be called before the first click(), which reads mActionIcons.length and indexes titles
	 * with the same index, so titles needs at least as many entries as icons.
	 */
	public void setIconAndTitle(int[] icons, int[] titles) {
		mActionIcons = icons;
		mActionTitles = titles;
	}

	/**
	 * Inflates one menu item, sizes its icon to 40dp square with a 20dp right margin, and uses the
	 * icon resource id as the view id, so mActionTarget identifies the chosen action by its icon.
	 * Example: at density 2.0 the icon is 80px with a 40px margin; the int *= float result is
	 * truncated.
	 */
	View addAction(int order, int actionTitle, int actionIcon) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup actionView = (ViewGroup) inflater.inflate(R.layout.fab_item,
				this, false);

		TextView title = (TextView) actionView.findViewById(R.id.textView1);
		ImageView icon = (ImageView) actionView.findViewById(R.id.imageView1);
		DisplayMetrics dm = FABView.this.getResources().getDisplayMetrics();

		// set size
		int height_width = 40;
		int rightMargin = 20;

		height_width *= dm.density;
		rightMargin *= dm.density;

		icon.getLayoutParams().width = height_width;
		icon.getLayoutParams().height = height_width;
		((LinearLayout.LayoutParams) icon.getLayoutParams()).rightMargin = rightMargin;

		// A title id of zero or less drops the label and keeps only the icon.
		if (actionTitle > 0) {
			title.setText(actionTitle);
		} else
			actionView.removeView(title);
		icon.setImageResource(actionIcon);
		actionView.setId(actionIcon);
		actionView.setClickable(true);
		actionView.setOnClickListener(actionClickListener);
		addView(actionView, 0);
		return actionView;

	}

	/**
	 * Debounce flag: cleared on a click and set again by handler 300 ms later; taps in between are
	 * ignored.
	 */
	boolean isClick = true;
	OnClickListener actionClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (isClick) {
				isClick = false;
				handler.sendEmptyMessageDelayed(0, 300);
				// click() flips mActionMode, so the checks below see the new state: !mActionMode
				// means the menu has just closed.
				click();
				mActionTarget = arg0.getId();
				// Closing the menu with the main button in mail mode runs the mail callback;
				// opening it shows the mail item, which click() had hidden.
				if (arg0.getId() == FabIcon) {
					if (mailItem != null && !mActionMode) {
						back.run();
					} else if (mailItem != null && mActionMode) {
						mailItem.setVisibility(View.VISIBLE);
					}

				}

				// Any tap that leaves the menu closed hides the mail item.
				if (mailItem != null && !mActionMode) {
					mailItem.setVisibility(View.INVISIBLE);
				}
			}

		}
	};
	// re-enables clicks after the debounce delay
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isClick = true;
		}

	};

	/**
	 * The slide animator only supplies timing; FABAnimatorListener moves the items up from the
	 * button's Y in steps of 60dp per item. Opening takes 500 ms with an overshoot, and closing
	 * takes 300 ms with accelerate-decelerate.
	 */
	public void click() {

		if (mailItem != null)
			mailItem.setVisibility(View.INVISIBLE);

		DisplayMetrics dm = FABView.this.getResources().getDisplayMetrics();

		View fabView = FABView.this.findViewById(R.drawable.fab_new);
		ValueAnimator probe = ValueAnimator.ofFloat(0,
				(60 * dm.density) * mActionIcons.length);
		probe.addUpdateListener(updateListener);
		updateListener.setMode(!mActionMode, fabView.getY(), 60 * dm.density);
		if (animatorListener != null)
			probe.addListener(animatorListener);

		View iv = fabView.findViewById(R.id.imageView1);
		ObjectAnimator backgroundColor;
		Animation an;

		if (!mActionMode) {
			FABView.this.setClickable(true);
			probe.setInterpolator(new OvershootInterpolator(2f));
			// Fades the layout background from fully transparent white (0x00ffffff) to mostly
			// opaque white; ArgbEvaluator interpolates each channel.
			backgroundColor = ObjectAnimator.ofInt(FABView.this,
					"backgroundColor", 16777215, 0xd0ffffff);

			// setFillAfter keeps the icon at 135 degrees after opening, and closing continues from
			// 135 to 270.
			an = new RotateAnimation(0, 135, iv.getWidth() / 2,
					iv.getHeight() / 2);
			for (int i = 0; i < mActionIcons.length; i++) {
				View item = addAction(i + 1, mActionTitles[i], mActionIcons[i]);
				LayoutParams itemParam = (RelativeLayout.LayoutParams) item
						.getLayoutParams();
				// Items start stacked on the button and are moved away by the update listener.
				item.setY(fabView.getY());
				mActionList.add(item);
			}

			backgroundColor.setDuration(500);
			probe.setDuration(500);
			an.setDuration(500);
		} else {
			FABView.this.setClickable(false);
			probe.setInterpolator(new AccelerateDecelerateInterpolator());
			backgroundColor = ObjectAnimator.ofInt(FABView.this,
					"backgroundColor", 0xd0ffffff, 16777215);
			an = new RotateAnimation(135, 270, iv.getWidth() / 2,
					iv.getHeight() / 2);
			backgroundColor.setDuration(300);
			probe.setDuration(300);
			an.setDuration(300);
		}
		backgroundColor.setEvaluator(new ArgbEvaluator());

		an.setFillAfter(true);
		iv.startAnimation(an);
		probe.start();
		backgroundColor.start();
		// The flip comes last so that the branch above and the listener mode are both chosen from
		// the state before the click.
		mActionMode = !mActionMode;

	}

	/**
	 * Positions item i of n on each frame. It starts moving once the elapsed fraction passes i/n
	 * and travels total=(n-i)*interval above the start, eased by the animator's interpolator on
	 * part/total. Example: with n=3 and interval 120px, at the halfway point item 0 is at part 180
	 * of 360, item 1 at 60 of 240, and item 2 has not moved yet.
	 */
	public class FABAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
		boolean mGrowup = true;
		float mStartPosition;
		float mInterval;

		/**
		 * Replaces the outer mActionList shared with click().
		 */
		public void setActionList(ArrayList<View> al) {
			mActionList = al;
		}

		public void setMode(boolean growup, float startPosition, float interval) {
			mGrowup = growup;
			mStartPosition = startPosition;
			mInterval = interval;
		}

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {

			if (mActionList != null) {
				float value = (Float) animation.getAnimatedValue();
				long currentTime = animation.getCurrentPlayTime();
				long totalTime = animation.getDuration();
				// Closing runs time backwards so the items retrace their path; an item whose part
				// drops to zero or below is detached.
				if (!mGrowup)
					currentTime = totalTime - currentTime;
				for (int i = 0; i < mActionList.size(); i++) {
					View v = mActionList.get(i);
					float total = (mActionList.size() - i) * mInterval;
					float part = (mInterval * mActionList.size() * currentTime / totalTime)
							- (i * mInterval);
					if (part > 0) {
						part = total
								* animation.getInterpolator().getInterpolation(
										1.0f * part / total);
						v.setY(mStartPosition - part);
					} else if (!mGrowup && v.getParent() != null) {
						((ViewGroup) v.getParent()).removeView(v);
					}
				}
				// Once every item is detached the list is cleared, so the next open starts empty;
				// at reversed time zero every part is at most zero.
				if (!mGrowup) {
					boolean allRemoved = true;
					for (View v : mActionList) {
						if (v.getParent() != null)
							allRemoved = false;
					}
					if (allRemoved)
						mActionList.clear();
				}
			}
		}

	}
}

/*
 * A swipeable mail-list row. The hosting container forwards touch events to onRequireTouchEvent,
 * which drags the row with scrollTo and, from how far it has moved, picks a background colour, an
 * icon and the action to run, kept in state. On release that action either opens a comment, reply,
 * reply-all or forward screen (when isSecond) or calls back for delete, processed, later or more.
 * The rest position is scrollX equal to xx (85 dp), which keeps the left icon area hidden;
 * smoothScrollTo adds that offset to every target, and computeScroll advances each animation frame
 * by frame.
 */
package com.synetix.joywok.joymail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmail;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;

import java.util.ArrayList;

public class SlideView extends LinearLayout {
	private static final String TAG = "SlideView";
	/**
	 * Minimum ratio of horizontal to vertical movement for a move to count as a swipe: with dy = 5
	 * px, dx must be at least 10 px.
	 */
	private static final int TAN = 2;
	/**
	 * Static, so all rows share it: cleared on each ACTION_DOWN and set true once any row is
	 * dragged horizontally.
	 */
	public static boolean isScroll;
	private Context mContext;
	private Scroller mScroller;
	private OnSlideListener mOnSlideListener;

	private RelativeLayout mHolder;
	/**
	 * When true, ACTION_MOVE ignores drags, just as it does while MailListActivity.selectMails is
	 * non-empty.
	 */
	public boolean banSlide = false;
	private int mHolderWidth = 520;

	private LinearLayout mViewContent;
	private ImageView ivLeft;
	private ImageView ivRight;

	/**
	 * Switches the gesture set: when true the zones mean reply all, comment, reply and forward and
	 * open screens for mail; otherwise they report delete, processed, later and more through back.
	 */
	public boolean isSecond = false;
	public MailListActivity.CallBack back;

	public Activity activity;
	public JMmail mail;
	public int width;
	private int mLastX = 0;
	private int mLastY = 0;
	/**
	 * Set once a release starts the delete or processed slide-out, which moves the row 800 px left
	 * instead of returning it to rest.
	 */
	public boolean isDelete = false;

	public interface OnSlideListener {
		public static final int SLIDE_STATUS_OFF = 0;
		public static final int SLIDE_STATUS_START_SCROLL = 1;
		public static final int SLIDE_STATUS_ON = 2;

		/**
		 * @param view current SlideView
		 * @param status one of the SLIDE_STATUS_* values
		 */
		public void onSlide(View view, int status);
	}

	public SlideView(Context context) {
		super(context);
		initView(context);
	}

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {


		mContext = getContext();
		mScroller = new Scroller(mContext);
		setBackgroundColor(Color.BLACK);
		setOrientation(LinearLayout.HORIZONTAL);
		View.inflate(mContext, R.layout.activity_listview_delete_slide_view_merge, this);
		mViewContent = (LinearLayout) findViewById(R.id.view_content);

		ivLeft = (ImageView) findViewById(R.id.img_left );

		ivRight = (ImageView) findViewById(R.id.img_right);

		// The content area is as wide as the screen, so the icons on either side come into view
		// only when the row is scrolled.
		ViewGroup.LayoutParams lp = mViewContent.getLayoutParams();
		DisplayMetrics metric = context.getResources().getDisplayMetrics(); // 获取屏幕宽度
		lp.width = metric.widthPixels;
		// xx is already set here because field initializers run before the constructor body; the
		// row starts at scrollX = xx, the rest position that every smoothScrollTo returns to.
		this.scrollBy(dip2px(85), 0);// 隐藏左侧图标区域
	}

	@SuppressWarnings("unused")
	public void setButtonText(CharSequence text) {
	}

	public void setContentView(View view) {
		mViewContent.addView(view);
	}

	public void setOnSlideListener(OnSlideListener onSlideListener) {
		mOnSlideListener = onSlideListener;
	}

	/**
	 * 缩回
	 */
	public void shrink() {
		// smoothScrollTo(0, 0) ends at scrollX = xx, the rest position; a row sitting at exactly
		// scrollX 0 is left where it is.
		if (getScrollX() != 0) {
			this.smoothScrollTo(0, 0);
		}
	}

	/**
	 * 要求有容器呼叫本方法
	 *
	 * @param event
	 */
	public void onRequireTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int scrollX = getScrollX();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				isScroll=false;
				state = -1;
				// Stopping a running animation lets the new drag start from wherever the row
				// currently is.
				if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
				}
				if (mOnSlideListener != null) {
					mOnSlideListener.onSlide(this, OnSlideListener.SLIDE_STATUS_START_SCROLL);
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				int deltaX = x - mLastX;
				int deltaY = y - mLastY;
				if (MailListActivity.selectMails.size() > 0||banSlide) {
					break;
				}
				int Mx=Math.abs(deltaX);
				int My=Math.abs(deltaY);

				// Example: dx = 12, dy = 5 passes (12 >= 10 and 12 >= 4); dx = 9, dy = 5 is
				// treated as vertical and the row stays put.
				if(Mx>=TAN*My&&Mx>=4){
					// A finger moving right gives a positive deltaX and lowers scrollX, revealing
					// the left side; from rest xx = 170 px (density 2), a 300 px rightward drag
					// gives -130.
					int newScrollX = scrollX - deltaX;
					Log.i("Slide", "" + newScrollX);

					// 这些列表不允许滑动,或只允许向左侧滑动;此时不记录触点位置
					if (MailListActivity.type == 5) {
						return;
					} else if (MailListActivity.type == 2 || MailListActivity.type == 3 || MailListActivity.type == 4) {
						// Types 2, 3 and 4 can't scroll past the rest position, so the right-side
						// zones (later, more and their isSecond counterparts) are out of reach in
						// these lists.
						if (newScrollX > xx) {
							return;
						}
					}

					Log.d(TAG, "newScrollX=" + newScrollX);
					scrollTo(newScrollX, 0);
					isScroll = true;
					// state is cleared on every move and set again only inside a zone, so only the
					// position at release decides the action; exact boundaries such as 0, -xx or 2
					// * xx match no branch and leave it at -1.
					state = -1;
					if (newScrollX <= xx && newScrollX > 0) {
						int icon = R.drawable.maillist_delete;
						if (isSecond) {
							icon = R.drawable.mail_reply_all_icon;
						}
						setBackgroundColor(0xff777777);
						ivLeft.setImageResource(icon);
					} else if (newScrollX < 0 && newScrollX > -xx) {
						int icon = R.drawable.maillist_delete;
						if (isSecond) {
							icon = R.drawable.mail_reply_all_icon;
						}
						setBackgroundColor(0xffe83d0e);
						ivLeft.setImageResource(icon);
						state = 1;
					} else if (newScrollX < -xx) {
						if (MailListActivity.type == 2 ||
								MailListActivity.type == 3 ||
								MailListActivity.type == 4) {
							state = 1;
							break;
						}

						int icon = R.drawable.mail_processed;
						if (MailListActivity.type == 8) { //取消办结
							icon = R.drawable.mail_cancel_done;
						}
						if (isSecond) {
							icon = R.drawable.mail_comment_icon;
						}
						setBackgroundColor(0xff55d550);
						ivLeft.setImageResource(icon);
						state = 2;
					} else if (newScrollX > xx && newScrollX < xx * 2) {
						int icon = R.drawable.maillist_put_off_white;
						if (isSecond) {
							icon = R.drawable.mail_reply_icon;
						}
						setBackgroundColor(0xff777777);
						ivRight.setImageResource(icon);
					} else if (newScrollX > xx * 2 && newScrollX < xx * 3) {
						int icon = R.drawable.maillist_put_off_white;
						if (isSecond) {
							icon = R.drawable.mail_reply_icon;
						}
						setBackgroundColor(0xfffed938);
						ivRight.setImageResource(icon);
						state = 3;
					} else if (newScrollX > xx * 3) {
						int icon = R.drawable.maillist_more;
						if (isSecond) {
							icon = R.drawable.mail_forword_icon;
						}
						setBackgroundColor(0xffce9526);
						ivRight.setImageResource(icon);
						state = 4;
					}
				}

				break;

			}

			case MotionEvent.ACTION_UP: {
				// 0 here means the rest position xx, because smoothScrollTo adds the hidden-area
				// offset to its target.
				int newScrollX = 0;
				if (isSecond) {
					// New lists on each release; the reply-all callback fills them when it runs.
					ArrayList<JMAttachment> fileList = new ArrayList<>();
					ArrayList<JMUser> replyList = new ArrayList<>();
					ArrayList<JMUser> ccList = new ArrayList<>();
					switch (state) {
						case 2: {// 评论

							// Comment, reply all and forward open their screen only from the
							// JoyMailActivity.checkMail callback; reply starts SendEmailActivity
							// directly.
							JoyMailActivity.checkMail(activity, new JoyMailActivity.CheckMailCallBack() {
								@Override
								public void run() {
									Intent comment = new Intent(activity, CommentEmail.class);
									Lg.d("SlideView/go to CommentEmail/mail/" + mail);
									comment.putExtra("mail", mail);
									activity.startActivity(comment);
								}
							});

						}
						break;
						case 3: {// 回复

							if (mail.attaches_list != null) {
								for (JMAttachment att : mail.attaches_list) {
									fileList.add(att);
								}
							}
							// Reply addresses only the first sender and carries over the
							// attachments, leaving the cc list empty.
							replyList.add(mail.sender[0]);
							String reply = getResources().getString(R.string.email_reply);
							Intent sintent = new Intent(activity, SendEmailActivity.class);
							sintent.putExtra("Reply", reply);
							sintent.putExtra("ReplyList", replyList);
							sintent.putExtra("CcList", ccList);
							sintent.putExtra("ReplyMail", mail);
							sintent.putExtra("FileList", fileList);
							activity.startActivity(sintent);
						}
						break;
						case 1://回复全部

							JoyMailActivity.checkMail(activity, new JoyMailActivity.CheckMailCallBack() {
								@Override
								public void run() {
									replyList.add(mail.sender[0]);
									JMUser us = JWDataHelper.shareDataHelper().getUser();
									// Recipients whose email equals the signed-in user's are
									// skipped, so reply-all doesn't address the user.
									for (int i = 0; i < mail.recipient.length; i++) {
										if (!mail.recipient[i].email.equals(us.email)) {
											replyList.add(mail.recipient[i]);
										}
									}
									if (mail.attaches_list != null) {
										for (JMAttachment att : mail.attaches_list) {
											fileList.add(att);
										}
									}

									if (mail.cc != null) {
										for (JMUser u : mail.cc) {
											ccList.add(u);
										}
									}
									String reply = getResources().getString(R.string.email_reply_all);
									Intent sintent = new Intent(activity, SendEmailActivity.class);
									sintent.putExtra("Reply", reply);
									sintent.putExtra("ReplyList", replyList);
									sintent.putExtra("CcList", ccList);
									sintent.putExtra("ReplyMail", mail);
									sintent.putExtra("FileList", fileList);
									activity.startActivity(sintent);
								}
							});

							break;
						case 4: {//转发

							JoyMailActivity.checkMail(activity, new JoyMailActivity.CheckMailCallBack() {
								@Override
								public void run() {
									Intent intent = new Intent(activity, SendEmailActivity.class);
									intent.putExtra("EmailForword", mail);
									activity.startActivity(intent);
								}
							});

						}
						break;
						default:
							break;
					}


					// The row springs back to rest at once, while a checkMail callback may open
					// its screen later.
					smoothScrollTo(newScrollX, 0);
				} else {
					switch (state) {
						case 1: {//删除

							int x1 = getScrollX();
							// Slides the row 800 px further left over 800 ms instead of returning
							// it, then notifies back and marks the row deleted.
							mScroller.startScroll(x1, 0, -800, 0, Math.abs(800) * 1);
							invalidate();
							if (back != null) back.remove();
							isDelete = true;
						}
						;
						break;
						case 2://完成

							int x1 = getScrollX();
							mScroller.startScroll(x1, 0, -800, 0, Math.abs(800) * 1);
							invalidate();
							if (back != null) back.processed();

							isDelete = true;
							break;
						case 3://以后
							if (back != null) back.later();
							// Later and more notify back and then return the row to rest.
							smoothScrollTo(newScrollX, 0);
							break;
						case 4://更多

							if (back != null) back.more();
							smoothScrollTo(newScrollX, 0);
							break;
						default:
							smoothScrollTo(newScrollX, 0);

					}

				}
				// Cleared so that a release with no zone reached falls into the default branch and
				// just returns the row.
				state = -1;
				break;
			}
		}

		mLastX = x;
		mLastY = y;
	}

	/**
	 * Width of one action zone in pixels, and also the rest scroll offset that hides the left icon
	 * area.
	 */
	int xx = dip2px(85);
	int state = -1;

	public int dip2px(float dpValue) {
		float scale = getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 85 dp at density 2.75 is 233.75 + 0.5, truncated to 234.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 用一定时长滚动到特定位置
	 *
	 * @param destX 目标x
	 * @param destY 目标y
	 */
	private void smoothScrollTo(int destX, int destY) {
		int scrollX = getScrollX();
		int delta = destX - scrollX;
		int shrink = 0;
		int time = 300;
		// 隐藏左侧图标区域
		shrink = delta + dip2px(85);
		// From scrollX 370 with destX 0, delta is -370 and the scroll is -370 + 170 = -200, ending
		// at 170.
		mScroller.startScroll(scrollX, 0, shrink, 0, time);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// While the Scroller runs, each frame moves the view to its current position and asks for
		// another redraw, driving both smoothScrollTo and the slide-out.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}

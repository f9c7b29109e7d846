/*
 * Shows one comment row: avatar, name, posting state or relative time, either text or a voice-clip
 * bar, and a like toggle. setCommentItem binds a JMComment. For audio it sizes the bar and starts
 * a 100 ms timer whose task hops to the main thread, checks whether this clip's ID is playing, and
 * starts or stops the volume animation. Tapping the bar plays or stops the clip on a worker
 * thread, from a local path, a cached copy or the full URL. The like button flips local state,
 * animates, redraws the count through a delayed handler message and sends the request.
 */
package com.synetix.joywok.sns;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.AudioPlayer;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMComment;
import com.synetix.joywok.http.HttpCache;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.AsReq;
import com.synetix.joywok.util.Lg;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class CommentItemView extends RelativeLayout {
	private ImageView mImageViewAvatar = null;
	private TextView mTextViewName = null;
	public SnsTextView mTextViewComment = null;
	private TextView mTextViewCreatedAt = null;
	private ViewGroup mLayoutAudio = null;
	private LinearLayout mViewAudioBar = null;
	private View mViewVolume = null;
	private TextView mTextViewSeconds = null;
	private View mActionLike = null;
	private ImageView mImageViewLike = null;
	private TextView mTvLikeNum = null;

	private Context mContext = null;
	private Timer mAudioTimer = null;
	private String mAudioID = null;
	private String mAudioPath = null;
	private boolean mAudioStarted = false;
	JWDataHelper helper = JWDataHelper.shareDataHelper();
	private JMComment mComment = null;

	public CommentItemView(Context context) {
		super(context);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.comment_item, this, true);
		mImageViewAvatar = (ImageView) findViewById(R.id.imageViewAvatar);
		mTextViewName = (TextView) findViewById(R.id.textViewUserName);
		mTextViewComment = (SnsTextView) findViewById(R.id.textViewComment);
		mTextViewCreatedAt = (TextView) findViewById(R.id.textViewCreatedAt);
		mLayoutAudio = (ViewGroup) findViewById(R.id.layoutAudio);
		mViewAudioBar = (LinearLayout) findViewById(R.id.viewAudioBar);
		mViewAudioBar.setOnClickListener(audioClick);
		mViewVolume = findViewById(R.id.imageViewVolume);
		mTextViewSeconds = (TextView) findViewById(R.id.textViewSeconds);
		mActionLike = findViewById(R.id.action_like);
		mImageViewLike = (ImageView) findViewById(R.id.imageViewLike);
		mTvLikeNum = (TextView) findViewById(R.id.tv_like_num);

		mActionLike.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				likeAction();
			}
		});
	}

	/**
	 * A null item leaves the view as it was. When user is null, users must hold at least one
	 * entry.
	 */
	public void setCommentItem(JMComment item) {
		if (item != null) {
            if (item.user == null) {
                item.user = item.users[0];
            }
			mComment = item;
			helper.setImageToView(2,
					item.user.avatar.avatar_l, mImageViewAvatar,
					R.drawable.default_avatar);
			mTextViewName.setText(item.user.name);
			Resources r = mContext.getResources();
			// post_status 0 shows the relative time, and 1, 2 and 3 show the posting, posted and
			// failed strings. Any other value keeps whatever text the view already had.
			if (item.post_status == 0) {
				mTextViewCreatedAt.setText(helper.toTimeAgo(item
						.getCreated_at()));
			} else if (item.post_status == 1) {
				mTextViewCreatedAt.setText(r
						.getString(R.string.comment_posting));
			} else if (item.post_status == 2) {
				mTextViewCreatedAt
						.setText(r.getString(R.string.comment_posted));
			} else if (item.post_status == 3) {
				mTextViewCreatedAt.setText(r
						.getString(R.string.comment_postfail));
			}
			// A comment with no audio is shown as text, with links picked out from contain_info.
			if (item.audio == null) {
				mTextViewComment.setVisibility(View.VISIBLE);
				mLayoutAudio.setVisibility(View.GONE);
				mTextViewComment.setText(item.content);
				mTextViewComment.scanLinkInfo(item.contain_info);
			} else {
				mTextViewComment.setVisibility(View.GONE);
				mLayoutAudio.setVisibility(View.VISIBLE);
				int duration = (int) item.audio.audio_time;
				ViewGroup.LayoutParams layoutParams = mViewAudioBar
						.getLayoutParams();
				layoutParams.width = getWidthOfAudioBar(duration);
				mViewAudioBar.setLayoutParams(layoutParams);
				mTextViewSeconds.setText(String.format("%d\"", duration));
				mAudioID = item.audio.id;
				// The flag is reset and any earlier timer is cancelled. If the clip is not
				// playing, the first tick shows the disabled icon and cancels this timer.
				mAudioStarted = false;
				mAudioPath = item.audio.aac;
				if (mAudioTimer != null) {
					mAudioTimer.cancel();
				}
				mAudioTimer = new Timer();
				AudioTimerTask timerTask = new AudioTimerTask();
				mAudioTimer.schedule(timerTask, 0, 100);
			}
			setLikeNumber();
		}
	}

	// Bar width grows with the duration and levels off (arctan curve)
	private int getWidthOfAudioBar(int duration) {
		// Example: 2 s gives x = 0 and atan 0, so 60 dp. 12 s gives atan(3) ≈ 1.249, and 140 ×
		// 1.249 / 1.57 + 60 ≈ 171 dp. Long clips approach about 200 dp, and 0 s gives about 12 dp.
		// The result is multiplied by density to convert it to pixels.
		double x = duration - 2;
		int delta = 140;
		double l = Math.atan(x * 0.3);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		double result = (delta * l / 1.57 + 60) * dm.density;
		return (int) result;
	}

	private OnClickListener audioClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The state is captured at tap time so the worker thread acts on that snapshot.
			// Current audio is always stopped first. If this clip was already playing, the tap
			// only stops it.
			final boolean wasStarted = mAudioStarted;
			new Thread() {
				@Override
				public void run() {
					AudioPlayer.shareAudioPlayer().stopAudio();
					if (!wasStarted) {
						if (mAudioPath.indexOf("file://") == 0) {
							AudioPlayer.shareAudioPlayer().playAudio(mAudioID,
									mAudioPath.substring(7), mContext);
						} else {
							HttpCache cache = HttpCache.shareHttpCache(null);
							byte[] data = cache.getDataFromCache(mAudioPath);
							// On a cache miss the clip plays from the full URL. On a hit the bytes
							// are written to one fixed temp file, which each cached play
							// overwrites.
							if (data == null) {
								String url = JWDataHelper.shareDataHelper()
										.getFullUrl(mAudioPath);
								AudioPlayer.shareAudioPlayer().playAudio(
										mAudioID, url, mContext);
							} else {
								String fileName = JWDataHelper.tempDir
										+ "/JoywokAudioCache.aac";
								try {
									BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
									try {
										out.write(data);
									} finally {
										out.close();
									}
								} catch (IOException e) {
									// If the write fails, the clip is not played.
									e.printStackTrace();
									return;
								}
								AudioPlayer.shareAudioPlayer().playAudio(
										mAudioID, fileName, mContext);
							}
						}
						// A new polling timer replaces any earlier one, which is cancelled.
						Timer oldTimer = mAudioTimer;
						if (oldTimer != null) {
							oldTimer.cancel();
						}
						// Restarting the poll is what lets the volume animation start once
						// isPlayingID reports this clip.
						mAudioTimer = new Timer();
						AudioTimerTask timerTask = new AudioTimerTask();
						mAudioTimer.schedule(timerTask, 0, 100);
					}
				}
			}.start();

		}
	};

	/**
	 * This no-argument Handler is bound to the looper of the thread that constructs the view. Any
	 * message redraws the like count and icon.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			setLikeNumber();
		};
	};

	private class AudioTimerTask extends TimerTask {
		@Override
		public void run() {
			// Timer tasks run on the timer's own thread, so view changes are posted to the main
			// looper.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
				public void run() {
					if (AudioPlayer.isPlayingID(mAudioID)) {
						// The animation is started once per playback. When the clip is no longer
						// playing, the icon resets and the timer stops until the next play.
						if (!mAudioStarted) {
							mAudioStarted = true;
							mViewVolume
									.setBackgroundResource(R.drawable.audio_anim_comment);
							AnimationDrawable ad = (AnimationDrawable) mViewVolume
									.getBackground();
							ad.start();
						}
					} else {
						mAudioStarted = false;
						mViewVolume
								.setBackgroundResource(R.drawable.volume_comment_disable);
						if (mAudioTimer != null) {
							mAudioTimer.cancel();
							mAudioTimer = null;
						}
					}
				}
			};
			mainHandler.post(myRunnable);
		}
	}

	public void setLikeNumber() {
		if (mComment != null) {
			// A count of zero or less shows empty text. An isfavor value other than 0 or 1 leaves
			// the icon and color unchanged.
			if (mComment.favor_num > 0) {
				mTvLikeNum.setText(mComment.favor_num + "");
			} else {
				mTvLikeNum.setText("");
			}
			if (mComment.isfavor == 0) {
				mImageViewLike.setImageResource(R.drawable.like_gray_big_small);
				mTvLikeNum.setTextColor(0xffaaaaaa);
			} else if (mComment.isfavor == 1) {
				mImageViewLike.setImageResource(R.drawable.like_blue_big_small);
				mTvLikeNum.setTextColor(0xff157efb);
			}
		}
	}

	/**
	 * mComment must already be set by setCommentItem. The toggle is applied locally before the
	 * request, for example isfavor 0 with 3 likes becomes 1 with 4. The request then sends the new
	 * isfavor.
	 */
	public void likeAction() {
		if (mComment.isfavor == 0) {
			mComment.isfavor = 1;
			mComment.favor_num++;
		} else if (mComment.isfavor == 1) {
			mComment.isfavor = 0;
			mComment.favor_num--;
		}
		Animation animation = AnimationUtils.loadAnimation(mContext,
				R.anim.dianzan_anim);
		mImageViewLike.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				Lg.i("AnimationStart");
				// The count and color are redrawn 200 ms after the animation starts, through the
				// handler.
				handler.sendEmptyMessageDelayed(0, 200);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				Lg.i("AnimationRepeat");
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Lg.i("AnimationEnd");
			}
		});
		AsReq.favoriteComment(getContext(), mComment.id, mComment.isfavor);
	}
}

/*
 * Builds and drives the control overlay of a group video call inside a given container: the
 * constructor inflates the layout, and every other method works on the views it found. One click
 * listener serves all nine buttons, and each button's icon is redrawn from its selected flag.
 * startTimer counts whole seconds from the moment it was called, writes them to both timer labels
 * once a second on the main thread and reports them to the duration listener. Active-info text is
 * cleared five seconds after it was last set. switchVisiable slides the top and bottom bars in and
 * out, and release cancels both pending subscriptions.
 */
package com.synetix.joywok.yochat.media;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.yochat.JWChatTool;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class MUCVideoControlViewHandler {
    private Context mContext = null;
    private RelativeLayout mViewContainer = null;

    private View layoutTop = null;
    private View layoutBottom = null;

    private View ivTurnCamera = null;
    private View ivTurnGridLayout = null;
    private View ivInviteUser = null;
    private View ivZoomOut = null;
    private ImageView ivMicrophoneOff = null;
    private ImageView ivCameraOn = null;
    private ImageView ivSpeakerOn = null;

    private View ivHangUpSmall = null;
    private View ivHangUpBig = null;

    private View layActiveJoinIntro = null;
    private TextView tvCurrentUser = null;
    private TextView tvTimer1 = null;
    private TextView tvActiveInfo1 = null;
    private TextView tvTimer2 = null;
    private TextView tvActiveInfo2 = null;

    /**
     * Initial selected state of the camera button; it is applied only when setControlListener
     * runs.
     */
    private boolean openVideo = true;
    /**
     * True while the bars are slid off screen; switchVisiable reads it and flips it.
     */
    private boolean hidden = false;

    /**
     * Wall-clock milliseconds at the last startTimer call; 0 means it was never started, and
     * getCallSeconds then returns 0.
     */
    private long mStartTime = 0l;
    private Subscription mTimerSubscription = null;

    /**
     * Pending five-second clear of the active-info text, kept so that a newer message can cancel
     * it.
     */
    private Subscription mActiveInfoSubscription = null;

    private ChatDurationChangListener mChatDurationChangListener = null;
    // true:show TextView tvTimer1 & tvActiveInfo1 ,visibility of other 2 TextView is hide ; false: just invert that setting ;
    public void setLinearButtons(boolean aLine) {
        //set btns to show as one line; or 2 line
        if (aLine) {
            // The one-line layout pairs the small hang-up button with the first pair of labels;
            // the two-line layout uses the big button and the second pair.
            ivHangUpBig.setVisibility(View.GONE);
            ivHangUpSmall.setVisibility(View.VISIBLE);
            tvTimer1.setVisibility(View.VISIBLE);
            tvActiveInfo1.setVisibility(View.VISIBLE);
            tvTimer2.setVisibility(View.GONE);
            tvActiveInfo2.setVisibility(View.GONE);
        }else {
            ivHangUpBig.setVisibility(View.VISIBLE);
            ivHangUpSmall.setVisibility(View.GONE);
            tvTimer2.setVisibility(View.VISIBLE);
            tvActiveInfo2.setVisibility(View.VISIBLE);
            tvTimer1.setVisibility(View.GONE);
            tvActiveInfo1.setVisibility(View.GONE);
        }
    }
    /**
     * While the timer runs, called on the main thread once a second with the whole seconds since
     * startTimer.
     */
    public interface ChatDurationChangListener {
        public void onChatDuration(int newSeconds);
    }

    public void setChatDurationChangListener(ChatDurationChangListener aChatDurationChangListener) {
        mChatDurationChangListener = aChatDurationChangListener;
    }

    /**
     * Views are inflated here, so every view field is set once the constructor returns.
     */
    public MUCVideoControlViewHandler(Context aContext, RelativeLayout aContainer, boolean isOpenVideo) {
        mContext = aContext;
        mViewContainer = aContainer;
        openVideo = isOpenVideo;
        initViews();
    }

    private void initViews() {
        View rootView = View.inflate(mContext, R.layout.lay_group_video_control, null);
        // Appended last, so the overlay draws above the container's earlier children.
        mViewContainer.addView(rootView);

        layoutTop = rootView.findViewById(R.id.layout_top);
        layoutBottom = rootView.findViewById(R.id.layout_bottom);

        ivTurnCamera = rootView.findViewById(R.id.iv_turn_camera);
        ivTurnGridLayout = rootView.findViewById(R.id.iv_turn_grid_layout);
        ivInviteUser = rootView.findViewById(R.id.iv_invite_user);
        ivZoomOut = rootView.findViewById(R.id.iv_zoom_out);
        ivMicrophoneOff = (ImageView) rootView.findViewById(R.id.iv_microphone_off);
        ivCameraOn = (ImageView) rootView.findViewById(R.id.iv_camera_on);
        ivSpeakerOn = (ImageView) rootView.findViewById(R.id.iv_speaker_on);

        ivHangUpSmall = rootView.findViewById(R.id.iv_hang_up_small);
        ivHangUpBig = rootView.findViewById(R.id.iv_hang_up_big);

        tvCurrentUser = (TextView) rootView.findViewById(R.id.tv_current_user);
        tvTimer1 = (TextView) rootView.findViewById(R.id.tv_timer_1);
        tvActiveInfo1 = (TextView) rootView.findViewById(R.id.tv_active_info_1);
        tvTimer2 = (TextView) rootView.findViewById(R.id.tv_timer_2);
        tvActiveInfo2 = (TextView) rootView.findViewById(R.id.tv_active_info_2);
        layActiveJoinIntro = rootView.findViewById(R.id.lay_active_join_intro);

        // These start hidden; of the three, only the active-join intro has a setter that can show
        // it again.
        tvCurrentUser.setVisibility(View.GONE);
        ivTurnGridLayout.setVisibility(View.GONE);
        layActiveJoinIntro.setVisibility(View.GONE);
    }

    /**
     * Every button shares the one listener, which has to tell them apart by view id. The call also
     * resets state: microphone unselected, camera selected as openVideo says, and speakerphone
     * switched on through AudioManager.
     */
    public void setControlListener(View.OnClickListener listener) {
        ivTurnCamera.setOnClickListener(listener);
        ivTurnGridLayout.setOnClickListener(listener);
        ivInviteUser.setOnClickListener(listener);
        ivZoomOut.setOnClickListener(listener);
        ivMicrophoneOff.setOnClickListener(listener);
        ivCameraOn.setOnClickListener(listener);
        ivSpeakerOn.setOnClickListener(listener);

        ivHangUpSmall.setOnClickListener(listener);
        ivHangUpBig.setOnClickListener(listener);

        ivMicrophoneOff.setSelected(false);
        ivCameraOn.setSelected(openVideo);
        setSpeakerEnable(true);
        updateMicrophoneView();
        updateCameraView();
        updateSpeakerView();
    }

    public void setInviteEnable(boolean enabled) {
        ivInviteUser.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void startTimer() {
        // The start time is taken before the old timer is stopped, so calling this again restarts
        // the count from zero.
        mStartTime = System.currentTimeMillis();
        stopTimer();
        // The interval first fires after one second; observeOn moves each tick onto the main
        // thread before views are touched.
        mTimerSubscription = Observable
                .interval(1l, 1l, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override public void call(Long aLong) {
                        updateTimeInfoView();
                    }
                });
    }

    /**
     * Does nothing when no timer is running. mStartTime is kept, so getCallSeconds still grows
     * after a stop.
     */
    public void stopTimer() {
        if (mTimerSubscription != null) {
            mTimerSubscription.unsubscribe();
            mTimerSubscription = null;
        }
    }

    public void setActiveJoinIntroVisibility(final boolean visible) {
        // Posted to the view's queue, so the change lands on the main thread whichever thread
        // calls this.
        layActiveJoinIntro.post(new Runnable() {
            @Override public void run() {
                layActiveJoinIntro.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Writes the text to both timer labels, so it shows in whichever layout is visible; the next
     * timer tick overwrites it.
     */
    public void showWaitingInfo(String info) {
        tvTimer1.setText(info);
        tvTimer2.setText(info);
    }

    public void updateActiveInfoViewInMain(final String info) {
        mViewContainer.post(new Runnable() {
            @Override public void run() {
                updateActiveInfoView(info);
            }
        });
    }

    /**
     * Each call cancels the previous pending clear, so every message stays up a full five seconds.
     * Example: A set at 0 s and B at 3 s means B is cleared at 8 s, not 5 s.
     */
    private void updateActiveInfoView(String info) {
        tvActiveInfo1.setText(info);
        tvActiveInfo2.setText(info);
        // A change in text length can change the labels' size, so the container lays out again.
        mViewContainer.requestLayout();

        if (mActiveInfoSubscription != null) {
            mActiveInfoSubscription.unsubscribe();
        }
        mActiveInfoSubscription = Observable
                .just(0)
                .delay(5l, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override public void call(Integer integer) {
                        // The field is reset before the clear, so release will not unsubscribe a
                        // subscription that has already finished.
                        mActiveInfoSubscription = null;
                        clearActiveInfoView();
                    }
                });
    }

    private void clearActiveInfoView() {
        tvActiveInfo1.setText("");
        tvActiveInfo2.setText("");
        mViewContainer.requestLayout();
    }

    /**
     * Stops the timer and any pending clear; it leaves the inflated views and the speakerphone
     * setting as they are.
     */
    public void release() {
        stopTimer();
        if (mActiveInfoSubscription != null) {
            mActiveInfoSubscription.unsubscribe();
        }
    }

    private void updateTimeInfoView() {
        int secs = getCallSeconds();
        String timeStr = JWChatTool.getTimeString(secs);
        tvTimer1.setText(timeStr);
        tvTimer2.setText(timeStr);

        if (mChatDurationChangListener != null) {
            mChatDurationChangListener.onChatDuration(secs);
        }
    }

    public int getCallSeconds() {
        // Whole seconds by integer division. Example: started 65 500 ms ago gives 65.
        return (mStartTime == 0) ? 0 : (int)((System.currentTimeMillis() - mStartTime) / 1000L);
    }

    /**
     * Redraws the icon from the current selected flag only; it does not change the flag.
     */
    public void updateMicrophoneView() {
        ivMicrophoneOff.setImageResource(ivMicrophoneOff.isSelected() ? R.drawable.group_video_no_voice_open : R.drawable.group_video_no_voice_close);
    }

    public void updateCameraView() {
        ivCameraOn.setImageResource(ivCameraOn.isSelected() ? R.drawable.group_video_video_open : R.drawable.group_video_video_close);
    }

    /**
     * Switches the speakerphone through AudioManager and mirrors the choice in the button's
     * selected flag and icon.
     */
    public void setSpeakerEnable(boolean enabled) {
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(enabled);
        ivSpeakerOn.setSelected(enabled);
        updateSpeakerView();
    }

    private void updateSpeakerView() {
        ivSpeakerOn.setImageResource(ivSpeakerOn.isSelected() ? R.drawable.group_video_speaker_open : R.drawable.group_video_speaker_close);
    }

    public void switchVisiable() {
        if (hidden) {
            // Offsets come from the bars' current heights, so before layout (height 0) nothing
            // moves. Showing slides the top bar down and the bottom bar up to their resting
            // places.
            ObjectAnimator animTop = ObjectAnimator.ofFloat(layoutTop, "translationY", -layoutTop.getHeight(), 0);
            ObjectAnimator animBottom = ObjectAnimator.ofFloat(layoutBottom, "translationY", layoutBottom.getHeight(), 0);
            // 开始执行动画
            animTop.setDuration(300).start();
            animBottom.setDuration(400).start();
        } else {
            // Hiding moves the top bar up and the bottom bar down by their own heights; the bottom
            // bar takes 400 ms against 300 ms for the top.
            ObjectAnimator animTop = ObjectAnimator.ofFloat(layoutTop, "translationY", 0, -layoutTop.getHeight());
            ObjectAnimator animBottom = ObjectAnimator.ofFloat(layoutBottom, "translationY", 0, layoutBottom.getHeight());
            // 开始执行动画
            animTop.setDuration(300).start();
            animBottom.setDuration(400).start();
        }
        // The flag flips at once, not when the animation ends, so the next call reverses direction
        // even during an animation.
        hidden = !hidden;
    }

}

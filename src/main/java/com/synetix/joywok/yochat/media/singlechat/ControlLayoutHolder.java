/*
 * Manages the call buttons shared by the audio and video call screens, inside a parent view that
 * already holds the stubs and ids looked up here. The constructor hides the top bar and inflates
 * either the incoming layout (ignore, hang up, accept, switch to voice) or the outgoing one (hang
 * up, switch to voice). When the call connects, updateOnStartChatting removes that layout,
 * inflates the in-call bar and shows the top bar. The toggles and the timer exist only after that
 * step. Clicks go to an optional OnOperatListener. Toggles flip their view's selected state first
 * and then report the new value.
 */
package com.synetix.joywok.yochat.media.singlechat;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;

public class ControlLayoutHolder {

    private Context mContext = null;
    private ViewGroup mParent = null;
    private boolean callin = false;
    private boolean audioMode = false;
    private OnOperatListener mOperatListener = null;

    private View topLay = null;
    private TextView mDurationTv = null;
    private ImageView ivMicrophoneOff = null;
    private ImageView ivCameraOn = null;
    private ImageView ivSpeakerOn = null;
    private boolean operaViewsHiddened = false;
    private View mLayOperas = null;

    /**
     * Each plain click listener forwards only when a callback was supplied, so with a null
     * listener these buttons do nothing.
     */
    private View.OnClickListener mSwitchCameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOperatListener != null) {
                mOperatListener.onClickSwitchCamera();
            }
        }
    };

    private View.OnClickListener mZoomOutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOperatListener != null) {
                mOperatListener.onClickZoomOut();
            }
        }
    };

    private View.OnClickListener mIgnoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOperatListener != null) {
                mOperatListener.onClickIgnore();
            }
        }
    };

    private View.OnClickListener mToVoiceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOperatListener != null) {
                mOperatListener.onClickToVoice();
            }
        }
    };

    private View.OnClickListener mHangupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOperatListener != null) {
                mOperatListener.onClickHangup();
            }
        }
    };

    private View.OnClickListener mAcceptCallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOperatListener != null) {
                mOperatListener.onClickAccept();
            }
        }
    };

    /**
     * Toggles use the view's selected flag as their state: flip it, redraw the icon, then report
     * the new value. Example: an unselected icon is clicked, becomes selected, and
     * onClickMicrophoneOff(true) is sent.
     */
    private View.OnClickListener mMicrophoneOffListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean enable = ivMicrophoneOff.isSelected();
            ivMicrophoneOff.setSelected(!enable);
            updateMicrophoneOffView();

            if (mOperatListener != null) {
                mOperatListener.onClickMicrophoneOff(!enable);
            }
        }
    };

    private View.OnClickListener mCameraOnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean enable = ivCameraOn.isSelected();
            ivCameraOn.setSelected(!enable);
            updateCameraOnView();

            if (mOperatListener != null) {
                mOperatListener.onClickCameraOn(!enable);
            }
        }
    };

    /**
     * This listener only flips the icon and reports the value; unlike setSpeakerEnable, it does
     * not touch the AudioManager.
     */
    private View.OnClickListener mSpeakerOnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean enable = ivSpeakerOn.isSelected();
            ivSpeakerOn.setSelected(!enable);
            updateSpeakerOnView();

            if (mOperatListener != null) {
                mOperatListener.onClickSpeakerOn(!enable);
            }
        }
    };

    public ControlLayoutHolder (Context context, ViewGroup parent, boolean callin, boolean audioMode, OnOperatListener operatListener) {
        mContext = context;
        mParent = parent;
        this.callin = callin;
        this.audioMode = audioMode;
        mOperatListener = operatListener;
        init();
    }

    /**
     * Each ViewStub can be inflated once, because after inflating it leaves its parent and later
     * lookups by its id return null.
     */
    private void init () {
        topLay = mParent.findViewById(R.id.layout_top);
        topLay.setVisibility(View.GONE);

        if (callin) {
            ViewStub callinStub = (ViewStub)mParent.findViewById(R.id.stub_callin);
            View layCallin = callinStub.inflate();
            View tv_ignore = layCallin.findViewById(R.id.tv_ignore);
            View tv_to_voice = layCallin.findViewById(R.id.tv_to_voice);
            View iv_hangup = layCallin.findViewById(R.id.iv_hangup);
            View iv_accept_call = layCallin.findViewById(R.id.iv_accept_call);
            tv_ignore.setOnClickListener(mIgnoreListener);
            iv_hangup.setOnClickListener(mHangupListener);
            iv_accept_call.setOnClickListener(mAcceptCallListener);
            // In audio mode switch-to-voice keeps its space but is hidden and gets no listener; in
            // video mode it is wired.
            if (audioMode) {
                tv_to_voice.setVisibility(View.INVISIBLE);
            }else {
                tv_to_voice.setOnClickListener(mToVoiceListener);
            }
        }else {
            ViewStub calloutStub = (ViewStub)mParent.findViewById(R.id.stub_callout);
            View layCallout = calloutStub.inflate();
            View tv_to_voice = layCallout.findViewById(R.id.tv_to_voice);
            View iv_hangup = layCallout.findViewById(R.id.iv_hangup);
            iv_hangup.setOnClickListener(mHangupListener);
            // Same rule as the incoming branch.
            if (audioMode) {
                tv_to_voice.setVisibility(View.INVISIBLE);
            }else {
                tv_to_voice.setOnClickListener(mToVoiceListener);
            }
        }
    }

    /**
     * Needs init to have run and may run only once. It removes the pre-call layout and inflates
     * stub_chatting, which is gone after the first run.
     */
    public void updateOnStartChatting () {
        topLay.setVisibility(View.VISIBLE);
        View iv_turn_camera = topLay.findViewById(R.id.iv_turn_camera);
        View iv_zoom_out = topLay.findViewById(R.id.iv_zoom_out);

        // The id is chosen by callin, so it matches the stub that init inflated.
        View operasLay = mParent.findViewById(callin ? R.id.lay_callin : R.id.lay_callout);
        ((ViewGroup)(operasLay.getParent())).removeView(operasLay);
        ViewStub chattingStub = (ViewStub)mParent.findViewById(R.id.stub_chatting);
        View chattingOperaView = chattingStub.inflate();

        mLayOperas = chattingOperaView.findViewById(R.id.lay_chatting);
        mDurationTv = (TextView)chattingOperaView.findViewById(R.id.tv_timer);
        ivMicrophoneOff = (ImageView)chattingOperaView.findViewById(R.id.iv_microphone_off);
        ivCameraOn = (ImageView)chattingOperaView.findViewById(R.id.iv_camera_on);
        ivSpeakerOn = (ImageView)chattingOperaView.findViewById(R.id.iv_speaker_on);
        View iv_hang_up = chattingOperaView.findViewById(R.id.iv_hang_up);

        // Audio mode shows the microphone toggle starting unselected and hides the camera toggle
        // and camera switch. Video mode hides the microphone toggle and starts the camera toggle
        // selected.
        if (audioMode) {
            ivMicrophoneOff.setOnClickListener(mMicrophoneOffListener);
            ivCameraOn.setVisibility(View.GONE);

            ivMicrophoneOff.setSelected(false);
            updateMicrophoneOffView();
            iv_turn_camera.setVisibility(View.GONE);

        }else {
            ivMicrophoneOff.setVisibility(View.GONE);
            ivCameraOn.setOnClickListener(mCameraOnListener);
            ivCameraOn.setSelected(true);
            updateCameraOnView();
            iv_turn_camera.setOnClickListener(mSwitchCameraListener);


        }
        iv_hang_up.setOnClickListener(mHangupListener);
        ivSpeakerOn.setOnClickListener(mSpeakerOnListener);
        iv_zoom_out.setOnClickListener(mZoomOutListener);
        // Speaker output starts on, both in the system audio routing and in the icon's selected
        // state.
        setSpeakerEnable(true);
        updateSpeakerOnView();
    }

    /**
     * Null until updateOnStartChatting has run.
     */
    public TextView getDurationTextView () {
        return mDurationTv;
    }
    /**
     * Both redraw methods read only the selected flag, so they must follow each setSelected. They
     * also need the views assigned in updateOnStartChatting.
     */
    public void updateMicrophoneOffView () {
        ivMicrophoneOff.setImageResource(ivMicrophoneOff.isSelected() ? R.drawable.group_video_no_voice_open : R.drawable.group_video_no_voice_close);
    }

    public void updateCameraOnView () {
        ivCameraOn.setImageResource(ivCameraOn.isSelected() ? R.drawable.group_video_video_open : R.drawable.group_video_video_close);
    }

    /**
     * Switches system speakerphone routing and then mirrors it on the icon. It needs
     * updateOnStartChatting to have run first, since ivSpeakerOn is assigned there.
     */
    public void setSpeakerEnable (boolean enable) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        audioManager.setSpeakerphoneOn(enable);

        ivSpeakerOn.setSelected(enable);
        updateSpeakerOnView();
    }

    private void updateSpeakerOnView () {
        ivSpeakerOn.setImageResource(ivSpeakerOn.isSelected() ? R.drawable.group_video_speaker_open : R.drawable.group_video_speaker_close);
    }

    /**
     * Does nothing until the in-call bar exists. Over 400 ms it slides the bar down by its own
     * height or back to 0, then flips the flag. Example: with a height of 200 and the bar shown,
     * translationY animates from 0 to 200 and the flag becomes true.
     */
    public void switchOperaViewsVisiable () {
        if (mLayOperas != null) {
            if (operaViewsHiddened) {
                ObjectAnimator bottomAnim = ObjectAnimator.ofFloat(mLayOperas, "translationY", new float[]{mLayOperas.getHeight(), 0f});
                bottomAnim.setDuration(400).start();
            }else {
                ObjectAnimator bottomAnim = ObjectAnimator.ofFloat(mLayOperas, "translationY", new float[]{0f, mLayOperas.getHeight()});
                bottomAnim.setDuration(400).start();
            }
            operaViewsHiddened = operaViewsHiddened ? false : true;
        }
    }

    /**
     * Callbacks for every control. The three boolean methods receive the toggle's new selected
     * state, not the old one.
     */
    public interface OnOperatListener {
        void onClickSwitchCamera ();
        void onClickZoomOut ();
        void onClickIgnore ();
        void onClickToVoice ();
        void onClickHangup ();
        void onClickAccept ();
        void onClickMicrophoneOff (boolean microphoneOff);
        void onClickCameraOn (boolean cameraOn);
        void onClickSpeakerOn (boolean speakerOn);
    }
}

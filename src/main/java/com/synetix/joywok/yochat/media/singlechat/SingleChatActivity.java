/*
 * Runs a one-to-one audio or video call with a single remote user, pairing XMPP signalling through
 * MediaSignalSender with a Janus media session driven by JanusVideoHelper. startTwoPersonChat
 * packs the call parameters into intent extras; onCreate reads and checks them, builds the audio
 * or video layout, takes a wake lock, creates the signal sender, sets up Janus, and starts ringing
 * together with a 30-second ring timer. Janus events arriving in MyJanusCallback carry the call
 * through connect, register, offer or answer, and accept, after which a one-second timer counts
 * the call's length. XMPP status messages arrive through EventBus in onStatusMsg and
 * MyXmppStatusMsgHandler, and they close the activity on a remote reject, cancel or timeout, or
 * when another client of this account answers or ignores. The static remoteJid is shared by every
 * instance and stays non-empty from intent reading until onDestroy.
 */
package com.synetix.joywok.yochat.media.singlechat;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.cfg.XmppStatusCode;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.enums.MediaCallAction;
import com.synetix.joywok.events.UserEvent;
import com.synetix.joywok.events.XmppEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.support.JanusVideoHelper;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.media.BaseAVChatActivity;
import com.synetix.joywok.yochat.media.MediaSignalSender;
import com.synetix.joywok.yochat.media.RingingManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class SingleChatActivity extends BaseAVChatActivity {
    /**
     * Intent extra keys written by startTwoPersonChat and read by readExtraArgs;
     * EXTRA_REMOTE_CONTACT carries a Serializable GlobalContact.
     */
    public static final String EXTRA_REMOTE_JID = "org.appspot.apprtc.ROOMNAME";
    public static final String EXTRA_CALLIN = "org.appspot.apprtc.CALLIN";
    public static final String EXTRA_AUDIOMODE = "org.appspot.apprtc.AUDIOMODE";
    public static final String EXTRA_REMOTE_CONTACT = "extra_remote_user";

    /**
     * Static so inChating and getChatJid can read it without an instance; initAndCheckDatas
     * reduces it to a bare JID, and onDestroy clears it.
     */
    private static String remoteJid = null;

    /**
     * True when this side received the invite; it decides who places the Janus call, who answers
     * it, and which remote status messages are acted on.
     */
    private boolean callin;
    private JMUser mUser = null;
    private GlobalContact mRemoteUser = null;
    private String remoteUid = null;

    /**
     * Only ever changes from false to true after creation, in doSwitchToVoice; there is no path
     * back to video.
     */
    private boolean audioMode = false;

    /**
     * One-shot 30-second timer; it becomes null when it finishes or when onDestroy cancels it.
     */
    private CountDownTimer mRingTimer;

    private ViewGroup mViewContainer = null;
    private GLSurfaceView mSurfaceView = null;
    private TextView mDurationTv = null;
    private AudioViewHolder mAudioViewHolder = null;
    private VideoViewHolder mVideoViewHolder = null;

    private CountDownTimer mConnectTimer = null;
    /**
     * Seconds since the connect timer started; it stays 0 until the first tick, and the ring timer
     * relies on that to tell an unanswered call.
     */
    private int callDuration = 0;

    /**
     * Acquired in onCreate and released in onPause when held.
     */
    private PowerManager.WakeLock wakeLock = null;

    private JanusVideoHelper mJanusHelper = null;

    private VideoRenderer.Callbacks localRender = null;
    /**
     * Position and size as percentages of the GL surface ({x, y, width, height}): the local
     * preview sits 70% from the left and 3% from the top and is 28% by 28%, while the remote view
     * fills 0 to 100.
     */
    private int[] localRect = {70, 3, 28, 28};

    private VideoRenderer.Callbacks remoteRender = null;
    private int[] remoteRect = {0, 0, 100, 100};

    /**
     * Set in onJanusAccepted and cleared after a hangup; it selects hangup versus reject or
     * cancel, and it gates error handling, voice switching and sync handling.
     */
    private boolean connected = false;

    /**
     * Built while the activity is constructed on the main thread, so every Runnable posted to it
     * runs on the UI thread.
     */
    private Handler mHandler = new Handler();

    private MediaSignalSender mMediaSignalSender = null;

    private RingingManager mRingingManager = null;

    /**
     * Routes the control panel's buttons to the call actions below.
     */
    private ControlLayoutHolder.OnOperatListener mOperatListener = new ControlLayoutHolder.OnOperatListener() {
        @Override
        public void onClickIgnore() {
            // Sends a sync of type "ignore" rather than a reject, so the caller keeps ringing;
            // other clients of this account that receive it close too (see onReceiveSync).
            mMediaSignalSender.sendSync("ignore");
            finish();
        }

        @Override
        public void onClickHangup() {
            doClickHangup();
        }

        @Override
        public void onClickAccept() {
            doClickAcceptCall();
        }

        @Override
        public void onClickToVoice() {
            doClickToVoice();
        }

        @Override
        public void onClickMicrophoneOff(boolean enable) {
            if(mJanusHelper != null) {
                // A true argument means muted, so audio is set to its negation; in video mode this
                // click changes nothing here.
                if(audioMode) {
                    mJanusHelper.setAudioEnable(!enable);
                }
            }
        }

        @Override
        public void onClickCameraOn(boolean enable) {
            if(mJanusHelper != null) {
                // The camera toggle only acts in video mode.
                if(!audioMode) {
                    mJanusHelper.setVideoEnable(enable);
                }
            }
        }

        @Override
        public void onClickSpeakerOn(boolean enable) {
            // Switches the device's speakerphone routing through the system AudioManager.
            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(enable);
        }

        @Override
        public void onClickSwitchCamera() {
            if(mJanusHelper != null) {
                mJanusHelper.switchCamera();
            }
        }

        @Override
        public void onClickZoomOut() {
            zoomOut();
        }
    };

    private JanusVideoHelper.OnJanusCallback mOnStreamCallback = new MyJanusCallback();

    private MyXmppStatusMsgHandler mXmppStatusMsgHandler = new MyXmppStatusMsgHandler();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: the extras must be read before they are checked, the views must exist
        // before initJanus needs mSurfaceView, and the signal sender must exist before Janus
        // callbacks can reach it.
        readExtraArgs();

        // Bad arguments end the activity before any view, wake lock, timer or Janus session is
        // created.
        if(!initAndCheckDatas()) {
            Lg.e("SingleChatActivity/arguments error !");
            finish();
            return;
        }

        setContentView(R.layout.video_activity);

        initViews();

        // Dismisses the keyguard, and the wake lock's ACQUIRE_CAUSES_WAKEUP turns the screen on,
        // so a call shows over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "YOCHAT");
        wakeLock.acquire();

        mMediaSignalSender = new MediaSignalSender(this, remoteJid, audioMode);

        initJanus();

        mRingingManager = new RingingManager(this);
        mRingingManager.ring();

        // Ringing and the ring timer run for both directions; callDuration is zeroed so that the
        // timer's callDuration == 0 test means the call never connected.
        startRingTimer();
        callDuration = 0;
    }

    private void readExtraArgs() {
        Intent intent = getIntent();

        callin = intent.getBooleanExtra(EXTRA_CALLIN, false);
        audioMode = intent.getBooleanExtra(EXTRA_AUDIOMODE, false);
        remoteJid = intent.getStringExtra(EXTRA_REMOTE_JID);
        mRemoteUser = (GlobalContact) intent.getSerializableExtra(EXTRA_REMOTE_CONTACT);
    }

    /**
     * Reduces remoteJid to its bare form, takes the remote id from it, and looks up the contact
     * when none was passed in. It returns false when either id is empty or when both ids are
     * equal, so a call to oneself finishes at once.
     */
    private boolean initAndCheckDatas() {
        mUser = JWDataHelper.shareDataHelper().getUser();

        remoteJid = JWChatTool.getBareJID(remoteJid);
        remoteUid = JWChatTool.getIdFromJID(remoteJid);

        if(mRemoteUser == null) {
            mRemoteUser = GlobalContactDao.getInstance().queryOrReqUserById(this, remoteUid);
        }

        return !(TextUtils.isEmpty(mUser.id) || TextUtils.isEmpty(remoteUid)
                || remoteUid.equals(mUser.id));
    }

    private void initViews() {
        mViewContainer = (ViewGroup)findViewById(R.id.view_container);

        if(audioMode) {
            initAudioViews();
        }else {
            initVideoViews();
        }
    }

    private void initAudioViews() {
        // Clearing the container lets the audio layout replace the video layout when the call
        // switches to voice.
        mViewContainer.removeAllViews();
        mAudioViewHolder = new AudioViewHolder(this, mViewContainer, callin, mRemoteUser, mOperatListener);
    }

    private void initVideoViews() {
        mViewContainer.removeAllViews();
        mVideoViewHolder = new VideoViewHolder(this, mViewContainer, callin, mRemoteUser, mOperatListener);
        // Kept for VideoRendererGui.setView in initJanus and for GL pause and resume in the
        // lifecycle methods.
        mSurfaceView = mVideoViewHolder.getSurfaceView();
    }

    private void updateAudioViewOnStartChatting() {
        // mDurationTv stays null until this runs, so the connect timer writes the elapsed time
        // only after the in-call layout is shown.
        mAudioViewHolder.updateViewsOnStartChatting();
        mDurationTv = mAudioViewHolder.getDurationTextView();
    }

    private void updateVideoViewOnStartChatting() {
        mVideoViewHolder.updateViewsOnStartChatting();
        mDurationTv = mVideoViewHolder.getDurationTextView();
    }

    private void doClickToVoice() {
        // Only works in video mode and before connection; for an incoming call, choosing voice
        // also accepts the call, while an outgoing call keeps waiting in audio mode.
        if(!audioMode && !connected) {
            doSwitchToVoice();

            if(callin) {
                doClickAcceptCall();
            }
        }
    }

    /**
     * The flag is set first so that the Janus stream callbacks stop touching renderers; the signal
     * sender learns the new mode, renderers and Janus video are released, and then the video
     * holder is dropped and the audio layout is built.
     */
    private void doSwitchToVoice() {
        audioMode = true;

        mMediaSignalSender.resetAVMode(audioMode);

        if(mSurfaceView != null) {
            mSurfaceView.onPause();
        }

        releaseSurface();

        if(mJanusHelper != null) {
            mJanusHelper.realseVideo();
            mJanusHelper.setVideoEnable(false);
        }

        // Not null here, because both callers check !audioMode first, which means the video views
        // were built.
        mVideoViewHolder.release();
        mVideoViewHolder = null;

        initAudioViews();
    }

    private void doClickHangup() {
        // When connected, Janus is hung up and a leaving message carries callDuration; the
        // activity then closes when Janus reports JANUS_EVENT_LOCAL_HANGUP. Before connection, the
        // callee rejects, the caller cancels, and the activity finishes right away.
        if(connected) {
            userHangupCall();
            connected = false;
        }else {
            if(callin) {
                userRejectCall();
            }else {
                userCancelCall();
            }

            finish();
        }
    }

    private void doClickAcceptCall() {
        // The callee shows the in-call layout at once, while the caller gets it in onConnected;
        // userAcceptCall then starts the callee's Janus session, which initJanus left unstarted.
        if(callin) {
            updateViewsOnConnected();
        }

        stopRing();
        userAcceptCall();
    }

    /**
     * True from readExtraArgs until onDestroy clears the static remoteJid.
     */
    public static boolean inChating() {
        return !TextUtils.isEmpty(remoteJid);
    }

    public static String getChatJid() {
        return remoteJid;
    }

    /**
     * After registration the callee places the Janus call, and the caller sends its XMPP invite,
     * so the invite goes out only once this side is registered.
     */
    private void onJanusRegisterSuccess() {
        if(callin) {
            janusOfferRemoteUser();
        }else {
            mMediaSignalSender.sendInviteForOneUser();
        }
    }

    private void onJanusAccepted() {
        connected = true;

        // onConnected is posted to the main-thread handler because it changes views and creates a
        // CountDownTimer.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onConnected();
            }
        });

        // The callee tells its own other clients that the call was accepted; onReceiveSync on
        // those clients then closes them.
        if(callin) {
            mMediaSignalSender.sendSync("accept");
        }
    }

    private void onRemoteRejected(int chatCode) {
        // A rejection only matters to the caller, and a cancel or a timeout (below) only matters
        // to the callee.
        if(!callin) {
            showToast(chatCode,null);
            finish(); // in any status.
        }
    }

    private void onRemoteCancel(int chatCode) {
        if(callin) {
            showToast(chatCode,null);
            finish();
        }
    }

    private void onRemoteTimeout(int chatCode) {
        if(callin) {
            showToast(chatCode,null);
            finish();
        }
    }

    private void onRemoteSwitchToAudio() {
        // Runs on the UI thread because it rebuilds views; when the call is already connected, the
        // fresh audio layout from doSwitchToVoice is moved at once to its in-call state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!audioMode) {
                    doSwitchToVoice();

                    if (connected) {
                        updateViewsOnConnected();
                    }
                }
            }
        });
    }

    private void userAcceptCall() {
        mJanusHelper.start();
    }

    private void userRejectCall() {
        mMediaSignalSender.sendReject();
    }

    private void userHangupCall() {
        // The leaving message is sent only when a Janus helper exists.
        if(mJanusHelper != null) {
            mJanusHelper.hangup();
            mMediaSignalSender.sendLeaving(callDuration);
        }
    }

    private void userCancelCall() {
        if(mJanusHelper != null) {
            mJanusHelper.hangup();
        }

        // A cancel is sent even when the Janus helper was never created.
        mMediaSignalSender.sendCancel();
    }

    private void updateViewsOnConnected() {
        if(audioMode) {
            updateAudioViewOnStartChatting();
        }else {
            updateVideoViewOnStartChatting();
        }
    }

    private void onConnected() {
        // Only the caller updates its views here, because the callee already did so in
        // doClickAcceptCall.
        if(!callin) {
            updateViewsOnConnected();
        }

        stopRing();
        startConnectTimer();
    }

    private void onCallingTimeout() {
        // Only the caller tells the other side about the timeout; both sides close after the 500
        // ms delay.
        if(!callin) {
            mMediaSignalSender.sendTimeout();
        }

        delayFinish();
    }

    private void startConnectTimer() {
        callDuration = 0;

        // A 100,000,000 ms timer ticking every 1000 ms works as an open-ended counter of about
        // 27.8 hours; each tick adds one second.
        mConnectTimer = new CountDownTimer(100000000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                ++ callDuration;

                // Minutes and seconds, so 125 s shows as "02:05" and 6000 s shows as "100:00".
                String timeStr = String.format("%02d:%02d", callDuration / 60, callDuration % 60);

                if(mDurationTv != null) {
                    mDurationTv.setText(timeStr);
                }else {
                    Lg.e("SingleChatActivity/duration textview is null !");
                }

                // Passes the seconds to the base activity's updateFloatingTime.
                updateFloatingTime(callDuration);
            }

            @Override
            public void onFinish() {

            }
        };

        mConnectTimer.start();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses GL rendering while the activity is hidden; onResume resumes it.
        if(mSurfaceView != null) {
            mSurfaceView.onPause();
        }

        if(wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mSurfaceView != null) {
            mSurfaceView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // The ring timer is cancelled first so that its onFinish cannot run onCallingTimeout on a
        // destroyed activity; remoteJid is cleared last, after super.onDestroy.
        if(mRingTimer != null) {
            mRingTimer.cancel();
            mRingTimer = null;
        }

        stopRing();

        if(mConnectTimer != null) {
            mConnectTimer.cancel();
            mConnectTimer = null;
        }

        releaseJanus();

        super.onDestroy();

        remoteJid = null;
    }

    /**
     * Removes both renderers, pauses the surface, releases Janus video and disposes
     * VideoRendererGui; it is called from doSwitchToVoice and from releaseJanus.
     */
    private void releaseSurface() {
        if(localRender != null) {
            VideoRendererGui.remove(localRender);
            localRender = null;
        }

        if(remoteRender != null) {
            VideoRendererGui.remove(remoteRender);
            remoteRender = null;
        }

        if(mSurfaceView != null) {
            mSurfaceView.onPause();
        }

        if(mJanusHelper != null) {
            mJanusHelper.realseVideo();
            mJanusHelper.setVideoEnable(false);
        }

        VideoRendererGui.dispose();
    }

    private void releaseJanus() {
        // runOnUiThread runs releaseSurface at once on the main thread and queues it otherwise; in
        // the queued case the helper below may already be null, so releaseSurface skips its Janus
        // video release.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                releaseSurface();
            }
        });

        // Nulling the helper means a second call, for example from onDestroy after a hangup event,
        // only releases the surface again.
        if(mJanusHelper != null) {
            mJanusHelper.release();
            mJanusHelper = null;
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Replaces the default exit animation with a fade.
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // Back does not end the call; it calls zoomOut, as the panel's zoom button does.
        zoomOut();
    }

    @Override
    protected boolean isVideo() {
        return !audioMode;
    }

    @Override
    protected int getChattingDuration() {
        return callDuration;
    }

    private void startRingTimer() {
        // The interval equals the duration, so onFinish fires once after 30 s; a connected call is
        // spared only if the connect timer has already raised callDuration above 0.
        mRingTimer = new CountDownTimer(30000, 30000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                mRingTimer = null;
                if(callDuration == 0) {
                    onCallingTimeout();
                }
            }
        };

        mRingTimer.start();
    }

    private void stopRing() {
        // Nulling the manager makes repeat calls from accept, onConnected and onDestroy do
        // nothing.
        if(mRingingManager != null) {
            mRingingManager.stop();
            mRingingManager = null;
        }
    }

    private void initJanus() {
        // Both branches build the helper later on the main thread, and the initializeMediaContext
        // calls differ only in the second flag, which is true in video mode. The caller starts
        // Janus at once, while the callee waits for accept; any exception goes to onError with
        // code 0, which, while not connected, shows an error toast and finishes.
        if(audioMode) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mJanusHelper = new JanusVideoHelper(SingleChatActivity.this, Config.JM_CFG.jac, mUser.id, mOnStreamCallback);
                        mJanusHelper.initializeMediaContext(SingleChatActivity.this, true, false, false);

                        if(!callin) {
                            mJanusHelper.start();
                        }
                    }catch(Exception ex) {
                        ex.printStackTrace();
                        Lg.e("computician.janusclient/" + ex.getMessage());
                        mOnStreamCallback.onError(0, ex.getMessage());
                    }
                }
            });
        }else {
            // VideoRendererGui runs this Runnable once its GL surface is ready; the two renderers
            // are created right after setView in the same call, and getLocalRender and
            // getRemoteRender hand them to the helper.
            VideoRendererGui.setView(mSurfaceView, new Runnable() {
                @Override
                public void run() {
                    try {
                        mJanusHelper = new JanusVideoHelper(SingleChatActivity.this, Config.JM_CFG.jac, mUser.id, mOnStreamCallback);
                        mJanusHelper.initializeMediaContext(SingleChatActivity.this, true, true, false);

                        if(!callin) {
                            mJanusHelper.start();
                        }
                    }catch(Exception ex) {
                        ex.printStackTrace();
                        Lg.e("computician.janusclient/" + ex.getMessage());
                        mOnStreamCallback.onError(0, ex.getMessage());
                    }
                }
            });

            remoteRender = VideoRendererGui.create(
                    remoteRect[0], remoteRect[1],
                    remoteRect[2], remoteRect[3],
                    RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);

            localRender = VideoRendererGui.create(
                    localRect[0], localRect[1],
                    localRect[2], localRect[3],
                    RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
        }
    }

    private void janusOfferRemoteUser() {
        // Only the callee places the Janus call, to the remote user's id.
        mJanusHelper.callUser(remoteUid);
    }

    private void delayFinish() {
        // Finishes 500 ms later through the main handler; it is used for hangup events, ring
        // timeouts and rejections from non-matching senders.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }

    class MyJanusCallback implements JanusVideoHelper.OnJanusCallback {

        @Override
        public VideoRenderer.Callbacks getLocalRender() {
            return localRender;
        }

        @Override
        public VideoRenderer.Callbacks getRemoteRender() {
            return remoteRender;
        }

        /**
         * Both stream updates reapply the same layouts to the two renderers, and they are skipped
         * in audio mode, where the renderers have been removed.
         */
        @Override
        public void updateLocalStream() {
            if(!audioMode) {
                VideoRendererGui.update(remoteRender,
                        remoteRect[0], remoteRect[1],
                        remoteRect[2], remoteRect[3],
                        RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);

                if(localRender != null) {
                    VideoRendererGui.update(localRender,
                            localRect[0], localRect[1],
                            localRect[2], localRect[3],
                            RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
                }
            }
        }

        @Override
        public void updateRemoteStream() {
            if(!audioMode) {
                VideoRendererGui.update(remoteRender,
                        remoteRect[0], remoteRect[1],
                        remoteRect[2], remoteRect[3],
                        RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);

                if(localRender != null) {
                    VideoRendererGui.update(localRender,
                            localRect[0], localRect[1],
                            localRect[2], localRect[3],
                            RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
                }
            }
        }

        /**
         * The media roles run opposite to the signalling roles. After registration, the
         * callee places the Janus call to remoteUid. The caller, which sent the XMPP invite,
         * answers that call once its answer is prepared.
         */
        @Override
        public void onEvent(int event) {
            switch(event) {
                // Registers under this user's own id as soon as Janus connects, which later raises
                // JANUS_EVENT_REGISTERED.
                case JANUS_EVENT_CONNECTED:
                    mJanusHelper.registerUser(mUser.id);
                    break;
                case JANUS_EVENT_REGISTERED:
                    onJanusRegisterSuccess();
                    break;
                // Only the caller answers the incoming Janus call from the callee.
                case JANUS_EVENT_INCOME_ANSWER_PREPARED:
                    if(!callin) {
                        mJanusHelper.acceptIncomingCall();
                    }
                    break;
                case JANUS_EVENT_ACCEPTED:
                    onJanusAccepted();
                    break;
                // Both hangups release Janus and close after 500 ms.
                case JANUS_EVENT_LOCAL_HANGUP:
                    releaseJanus();
                    delayFinish();
                    break;
                case JANUS_EVENT_REMOTE_HANGUP:
                    releaseJanus();
                    delayFinish();
                    break;
                // When the remote stream carries no video, a video call drops to voice.
                case JANUS_EVENT_REMOTE_NO_VIDEO:
                    if(!audioMode) {
                        onRemoteSwitchToAudio();
                    }
                    break;
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            Lg.d("onError--->" + errorCode + ":" + message);

            // Errors only close the call before connection and when the activity is not already
            // finishing; after that they are only logged.
            if(!connected && !isFinishing()) {
                toastOnError(errorCode);
                finish();
            }
        }

        private void toastOnError(final int errorCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For example, the init failure path with code 0 shows "Error(0):JAC system
                    // error !".
                    String errFormat = "Error(%d):JAC system error !";
                    String showErr = String.format(errFormat, errorCode);
                    Toast.makeText(SingleChatActivity.this, showErr, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    class MyXmppStatusMsgHandler {
        public void handleStatus(int statusCode, String fromFullJid, String json) {
            // Status codes other than these four are ignored.
            switch(statusCode) {
                case XmppStatusCode.CODE_CONFERENCE_REJECT:
                    onReceiveReject(statusCode, fromFullJid);
                    break;
                case XmppStatusCode.CODE_CONFERENCE_CANCEL:
                    onRemoteCancel(statusCode);
                    break;
                case XmppStatusCode.CODE_CONFERENCE_SYNC:
                    onReceiveSync(statusCode, fromFullJid, json);
                    break;
                case XmppStatusCode.CODE_VIDEO_CALL_TIMEOUT:
                    onRemoteTimeout(statusCode);
                    break;
            }
        }

        private void onReceiveReject(int chatCode, String fromFullJid) {
            // The sender is matched by prefix of its full JID against remoteUid; when it does not
            // match, the call closes after a delay without a toast.
            if(fromFullJid.startsWith(remoteUid)) {
                onRemoteRejected(chatCode);
            }else {
                // this is another client rejection, and hang up this call directly.
                delayFinish();
            }
        }

        private void onReceiveSync(int chatCode, String fromJid, String jsonElement) {
            // Only the callee reacts, only to syncs from its own account, only before connection,
            // and never to a sender whose full JID ends with "Android".
            if(!callin || !fromJid.startsWith(mUser.id)) {
                return ;
            }

            if(connected) {
                return ;
            }

            if(fromJid.endsWith("Android")) {
                return ;
            }

            // Expects a status shaped like {"type": T, T: {"action": "sync", "sync": {"type":
            // "accept"}}}; an "accept" or "ignore" from another client shows a toast and closes
            // this screen.
            JSONObject actionObj = getActionObjFromStatusJson(jsonElement, MediaCallAction.sync.name());

            if(actionObj != null) {
                String syncType = actionObj.optString("type");

                showToast(chatCode, syncType);

                if(syncType.equals("accept")
                        || syncType.equals("ignore")) {

                    finish();
                }
            }
        }

        private JSONObject getActionObjFromStatusJson(String statusJson, String tarAction) {
            JSONObject actionObj = null;

            // Returns null on empty input, on a parse failure, on a missing type object, or on an
            // action that does not match.
            if(TextUtils.isEmpty(statusJson) || TextUtils.isEmpty(tarAction)) {
                return actionObj;
            }

            try {
                JSONObject jsonObj = new JSONObject(statusJson);

                String type = jsonObj.optString("type");
                JSONObject typeObj = jsonObj.optJSONObject(type);

                if(typeObj != null) {
                    String action = typeObj.optString("action");
                    if(tarAction.equals(action)) {
                        actionObj = typeObj.optJSONObject(action);
                    }
                }
            }catch(JSONException e) {
                e.printStackTrace();
            }

            return actionObj;
        }
    }

    /**
     * Codes with no branch here, such as a timeout, show nothing, and so does a sync that is neither
     * "accept" nor "ignore". The offset is 160 dp, which is 320 px on a density 2.0 screen.
     */
    private void showToast(int chatCode,String syncType) {
        Toast toast = null;
        // Codes of zero or below show nothing.
        if(chatCode > 0){
            if(chatCode == XmppStatusCode.CODE_CONFERENCE_CANCEL){//对方取消
                toast = Toast.makeText(this,R.string.video_cancel,Toast.LENGTH_SHORT);
            }else if(chatCode == XmppStatusCode.CODE_CONFERENCE_REJECT ){//对方拒绝
                toast = Toast.makeText(this,R.string.video_reject,Toast.LENGTH_SHORT);
            }else if(chatCode == XmppStatusCode.CODE_CONFERENCE_FINISH){//结束会议
                toast = Toast.makeText(this,R.string.video_end,Toast.LENGTH_SHORT);
            }else if(chatCode == XmppStatusCode.CODE_CONFERENCE_SYNC){
                if("accept".equals(syncType)) {
                    toast = Toast.makeText(this,R.string.video_other_client_answer,Toast.LENGTH_SHORT);
                }else if("ignore".equals(syncType)) {
                    toast = Toast.makeText(this,R.string.video_other_client_ignore,Toast.LENGTH_SHORT);
                }
            }
            DisplayMetrics dm = getResources().getDisplayMetrics();
            if(toast != null) {
                toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL,0,(int)(160 * dm.density));
                toast.show();
            }
        }
    }

    /**
     * Only status messages whose sender id matches remoteUid reach the handler, and syncs
     * from another client of this account.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatusMsg(XmppEvent.ReceivedStatusMsg event) {
        // Besides messages from the remote user, syncs are let through when their sender id equals
        // this user's own id.
        String fromUid = JWChatTool.getIdFromJID(event.fromJid);

        if(remoteUid.equals(fromUid) || (event.statusCode == XmppStatusCode.CODE_CONFERENCE_SYNC && mUser.id.equals(fromUid))) {
            mXmppStatusMsgHandler.handleStatus(event.statusCode, event.fromJid, event.json);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerEvent(UserEvent.GlobalContactAddUsers event) {
        // Fills in the contact only while it is still unknown; when several contacts share
        // remoteUid, the last one in the list is kept.
        if(mRemoteUser == null && event.contacts != null && event.contacts.size() > 0) {
            for(GlobalContact user : event.contacts) {
                if(user.id.equals(remoteUid)) {
                    mRemoteUser = user;
                }
            }
        }
    }

    public static void startTwoPersonChat(Context context, String remoteJid, boolean isCallin, boolean isAudio
    ) {
        // Without a contact, initAndCheckDatas looks the remote user up by id.
        startTwoPersonChat(context, null, remoteJid, isCallin, isAudio);
    }

    public static void startTwoPersonChat(Context context, GlobalContact sender, String remoteJid, boolean isCallin, boolean isAudio
    ) {
        Intent intent = new Intent(context, SingleChatActivity.class);

        intent.putExtra(EXTRA_REMOTE_JID, remoteJid);
        intent.putExtra(EXTRA_CALLIN, isCallin);
        intent.putExtra(EXTRA_AUDIOMODE, isAudio);

        if(sender != null) {
            intent.putExtra(EXTRA_REMOTE_CONTACT, sender);
        }

        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

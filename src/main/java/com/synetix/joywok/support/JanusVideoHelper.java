/*
 * Drives one-to-one video calls through a Janus gateway's video-call plugin and reports progress
 * to an OnJanusCallback. The constructor builds a JanusServer around GatewayCallbacks,
 * initializeMediaContext stores the audio and video flags and shapes the media constraints, and
 * start connects. Once the session's create transaction succeeds, the gateway attaches
 * JanusPluginCallbacks, whose success stores the plugin handle and fires JANUS_EVENT_CONNECTED.
 * registerUser, callUser, acceptIncomingCall, hangup and the set requests all need that handle;
 * without it they only log. Incoming jsep and plugin data are routed to the offer, answer and
 * remote callbacks and to doOnPluginData, which turns plugin results into event codes.
 */
package com.synetix.joywok.support;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.net.core.ResourceTrustManager;
import com.synetix.joywok.util.Lg;

import computician.janusclientapi.IJanusGatewayCallbacks;
import computician.janusclientapi.IJanusPluginCallbacks;
import computician.janusclientapi.IPluginHandleWebRTCCallbacks;
import computician.janusclientapi.JanusLog;
import computician.janusclientapi.JanusMediaConstraints;
import computician.janusclientapi.JanusPluginHandle;
import computician.janusclientapi.JanusServer;
import computician.janusclientapi.JanusSupportedPluginPackages;
import computician.janusclientapi.PluginHandleSendMessageCallbacks;
import computician.janusclientapi.TransactionType;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;

import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.VideoRenderer;

/**
 * <p>
 * Janus client
 */
public class JanusVideoHelper {
    /**
     * Handed to the library through GatewayCallbacks.getServerUri when it asks for the server
     * address.
     */
    private String mJanusUrl = null;
    private JanusServer janusServer;
    /**
     * Assigned only in JanusPluginCallbacks.success and cleared by hangup and doOnHangup. Between
     * those points every call-control method works; before or after, checkPluginHandle fails and
     * they only log.
     */
    private JanusPluginHandle mPluginHandle = null;
    private Activity mActivity = null;
    private Toast mToast = null;
    private String mUid = null;
    private OnJanusCallback mCallback = null;
    /**
     * The video flag also decides whether success opens a local stream and whether a remote stream
     * without video is reported.
     */
    private boolean audio;
    private boolean video;
    private boolean videoHwAcceleration;
    /**
     * Created lazily by initJanusMediaConstraints and shared by the offer and answer callbacks and
     * switchCamera. It stays null until initializeMediaContext or setVideoEnable without a handle
     * has run.
     */
    private JanusMediaConstraints mJanusMediaConstraints = null;

    /**
     * 构造器，初始化janus；调用start()后若连接成功会有成功回调
     * {@link IJanusGatewayCallbacks IJanusGatewayCallbacks.onSuccess }
     *
     * @param janusUrl janus服务器地址
     */
    public JanusVideoHelper(Activity act, String janusUrl, String uid, OnJanusCallback callback) {
        mActivity = act;

        mJanusUrl = janusUrl;
        mUid = uid;
        mCallback = callback;

        // GatewayCallbacks is an inner class, so it can read mJanusUrl and attach the plugin on
        // this server.
        janusServer = new JanusServer(new GatewayCallbacks());
        JanusLog.setEnableLog(Config.PRINT_JANUS_DEBUG_LOG, "Joywok_Janus_tag");
        // When the config flag is set, the server's trust managers are replaced by a one-element
        // array holding a ResourceTrustManager built with null.
        if (Config.IGNORE_HTTPS_SSL_CHECK) {
            ResourceTrustManager rtm = new ResourceTrustManager(null);
            TrustManager[] tms = {rtm};
            janusServer.setTrustManagers(tms);
        }
    }

    /**
     * Initialize media context
     *
     * @param act                   context
     * @param audio                 send/recv audio
     * @param video                 send/recv video
     * @param videoHwAcceleration   hardware video acceleration
     */
    public boolean initializeMediaContext(Context act, boolean audio, boolean video,
                                          boolean videoHwAcceleration) {
        // The flags are stored before initJanusMediaConstraints runs because it reads them.
        this.audio = audio;
        this.video = video;
        this.videoHwAcceleration = videoHwAcceleration;
        Lg.i("JanusVideoHelper/initializeMediaContext...");
        initJanusMediaConstraints();
        // The library's boolean result is returned unchanged to the caller.
        return janusServer.initializeMediaContext(act, true, true, videoHwAcceleration);
    }

    /**
     * An existing constraints object is reused, so a camera chosen by switchCamera survives a
     * later call. Each flag sets both send and receive. For example, audio=true and video=false
     * gives send/receive audio and no video in either direction.
     */
    private void initJanusMediaConstraints() {
        if (mJanusMediaConstraints == null) {
            mJanusMediaConstraints = new JanusMediaConstraints();
        }
        mJanusMediaConstraints.setSendAudio(audio);
        mJanusMediaConstraints.setRecvAudio(audio);

        mJanusMediaConstraints.setSendVideo(video);
        mJanusMediaConstraints.setRecvVideo(video);
    }

    /**
     * 启动janus服务(connect)
     */
    public void start() {
        Lg.i("JanusVideoHelper/start...");
        // Connecting is asynchronous. A successful create transaction leads to
        // GatewayCallbacks.onSuccess, which attaches the plugin.
        janusServer.Connect();
    }

    public void release() {
        // The field is nulled after Destroy, so a second release call does nothing.
        if (janusServer != null) {
            janusServer.Destroy();
            janusServer = null;
        }
    }

    /**
     * 切换摄像头
     */
    public void switchCamera() {
        if (checkPluginHandle()) {
            // Any camera value other than front, including null, switches to front. Only front
            // switches to back. The updated constraints are then passed to the handle.
            JanusMediaConstraints.Camera camera = mJanusMediaConstraints.getCamera();
            if (camera == JanusMediaConstraints.Camera.front) {
                mJanusMediaConstraints.setCamera(JanusMediaConstraints.Camera.back);
            } else {
                mJanusMediaConstraints.setCamera(JanusMediaConstraints.Camera.front);
            }
            mPluginHandle.switchCamera(mJanusMediaConstraints);
        }
    }

    public void startVideoSource() {
        if (mPluginHandle != null) {
            mPluginHandle.startVideoSource();
        }
    }

    public void stopVideoSource() {
        if (mPluginHandle != null) {
            mPluginHandle.stopVideoSource();
        }
    }

    public void realseVideo() {
        if (mPluginHandle != null) {
            // Besides stopping video on the handle, the flag and the send-video constraint are
            // cleared, so later offers or answers built from mJanusMediaConstraints do not send
            // video.
            mPluginHandle.realseVideo();
            video = false;
            mJanusMediaConstraints.setSendVideo(video);
        }
    }

    /**
     * 检测pluginHandle的有效性
     *
     * @return pluginHandle state.
     */
    private boolean checkPluginHandle() {
        // Shared guard for the public call-control methods: it logs and returns false while no
        // plugin handle is attached.
        boolean valid = true;
        if (mPluginHandle == null) {
            valid = false;
            Lg.e("JanusVideoHelper/registerUser/the PluginHandle can't be null !");
        }
        return valid;
    }

    /**
     * 根据用户id提交注册信息，需先获得插件handle
     * {@link IJanusPluginCallbacks#success(JanusPluginHandle) IJanusPluginCallbacks.success}
     *
     * @param uid 用户id
     */
    public void registerUser(String uid) {
        if (checkPluginHandle()) {
            // A null or empty uid only logs, and nothing is sent.
            if (TextUtils.isEmpty(uid)) {
                Lg.e("JanusVideoHelper/registerUser/the user can't be null !");
            } else {
                // Builds {"message":{"request":"register","username":uid}}. The server's reply
                // comes back as a "registered" result through doOnPluginData.
                JSONObject rigistJo = new JSONObject();
                JSONObject bodyJo = new JSONObject();
                try {
                    bodyJo.put("request", "register");
                    bodyJo.put("username", uid);
                    rigistJo.put("message", bodyJo);
                    mPluginHandle.sendMessage(new PluginHandleSendMessageCallbacks(rigistJo));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 根据注册的id，呼叫某人
     *
     * @param peerUrid 对方的注册id
     */
    public void callUser(String peerUrid) {
        if (checkPluginHandle()) {
            if (TextUtils.isEmpty(peerUrid)) {
                Lg.e("JanusVideoHelper/registerUser/the user can't be null !");
            } else {
                // Creating the offer is asynchronous, so the peer id is stored on the callback
                // object for onSuccess to put into the call request.
                CreateOfferCallbacks coc = new CreateOfferCallbacks();
                coc.callUser = peerUrid;
                mPluginHandle.createOffer(coc);
            }
        }
    }

    /**
     * 接受来电
     */
    public void acceptIncomingCall() {
        if (checkPluginHandle()) {
            // The handle's answer jsep can be null before an answer exists. In that case nothing
            // is sent, and the method can be called again later.
            JSONObject answerJsep = mPluginHandle.getAnswerJsep();
            if (answerJsep != null) {
                try {
                    JSONObject acceptJo = new JSONObject();
                    JSONObject bodyJo = new JSONObject();
                    bodyJo.put("request", "accept");
                    acceptJo.put("message", bodyJo);
                    // The accept message carries the request body and the local answer jsep
                    // together.
                    acceptJo.put("jsep", answerJsep);
                    mPluginHandle.sendMessage(new PluginHandleSendMessageCallbacks(acceptJo));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Lg.d("JanusVideoHelper/acceptIncomingCall/answerJsep not ready.");
            }

        }
    }

    /**
     * create an offer
     */
    class CreateOfferCallbacks implements IPluginHandleWebRTCCallbacks {
        /**
         * Set by callUser before createOffer runs, and read in onSuccess.
         */
        public String callUser = null;

        @Override
        public JSONObject getJsep() {
            // No remote description is supplied, since this callback creates a local offer.
            return null;
        }

        @Override
        public void onCallbackError(String error) {
            lg("CreateOfferCallbacks/onCallbackError/" + error);
        }

        @Override
        public Boolean getTrickle() {
            return true;
        }

        @Override
        public JanusMediaConstraints getMedia() {
            return mJanusMediaConstraints;
        }

        @Override
        public void onSuccess(JSONObject jsep) {
            lg("CreateOfferCallbacks/onSuccess/OnSuccess/" + jsep);
            try {
                JSONObject message = new JSONObject();
                JSONObject body = new JSONObject();
                body.put("request", "call");
                body.put("username", callUser);
                body.put("muted", false);
                jsep.put("type", "offer");
                message.put("message", body);
                message.put("jsep", jsep);

                mPluginHandle.sendMessage(new PluginHandleSendMessageCallbacks(message));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 生成一个应答信息(answer)
     */
    class CreateAnswerCallbacks implements IPluginHandleWebRTCCallbacks {
        /**
         * The remote offer received in onPluginData, given back to the handle through getJsep.
         */
        private JSONObject offerJsep = null;

        CreateAnswerCallbacks(JSONObject jsep) {
            offerJsep = jsep;
        }

        @Override
        public void onSuccess(JSONObject jsep) {
            lg("CreateAnswerCallbacks/onSuccess/" + jsep);
            if (mCallback != null) {
                mCallback.onEvent(OnJanusCallback.JANUS_EVENT_INCOME_ANSWER_PREPARED);
            }
        }


        @Override
        public JSONObject getJsep() {
            return offerJsep;
        }

        @Override
        public JanusMediaConstraints getMedia() {
            lg("CreateAnswerCallbacks/getMedia/");
            return mJanusMediaConstraints;
        }

        @Override
        public Boolean getTrickle() {
            return true;
        }

        @Override
        public void onCallbackError(String error) {
            lg("CreateAnswerCallbacks/onCallbackError/" + error);
        }

    }

    /**
     * 更新远程jsep数据
     */
    class HandleRemoteCallbacks implements IPluginHandleWebRTCCallbacks {
        /**
         * The peer's answer jsep. getMedia returns null and trickle is false, so this callback
         * only applies the remote description.
         */
        final JSONObject remoteJsep;

        public HandleRemoteCallbacks(JSONObject jsep) {
            remoteJsep = jsep;
        }

        @Override
        public void onSuccess(JSONObject jsep) {
            lg("HandleRemoteCallbacks/onSuccess/" + jsep);
        }

        @Override
        public JSONObject getJsep() {
            lg("HandleRemoteCallbacks/getJsep/");
            return remoteJsep;
        }

        @Override
        public JanusMediaConstraints getMedia() {
            lg("HandleRemoteCallbacks/getMedia/");
            return null;
        }

        @Override
        public Boolean getTrickle() {
            lg("HandleRemoteCallbacks/getTrickle/");
            return false;
        }

        @Override
        public void onCallbackError(String error) {
            lg("HandleRemoteCallbacks/onCallbackError/" + error);
        }
    }

    /**
     * 解散一个正在通话的channel
     */
    public void hangup() {
        // The hangup request is sent, and the handle is then released at once without waiting for
        // a reply. Every control method only logs until a new handle arrives through
        // JanusPluginCallbacks.success.
        if (checkPluginHandle()) {
            JSONObject jo = new JSONObject();
            JSONObject jo2 = new JSONObject();
            try {
                jo2.put("request", "hangup");
                jo.put("message", jo2);
                mPluginHandle.sendMessage(new PluginHandleSendMessageCallbacks(jo));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mPluginHandle != null) {
                mPluginHandle.release();
                mPluginHandle = null;
            }
        }
    }

    /**
     * Sends {"request":"set","audio":enable} to the plugin. The audio field and the constraints
     * are left as they were.
     */
    public void setAudioEnable(boolean enable) {
        if (checkPluginHandle()) {
            JSONObject jo = new JSONObject();
            JSONObject jo2 = new JSONObject();
            try {
                jo2.put("request", "set");
                jo2.put("audio", enable);
                jo.put("message", jo2);
                mPluginHandle.sendMessage(new PluginHandleSendMessageCallbacks(jo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setVideoEnable(boolean enable) {
        // Without a handle, the choice is stored in the flag and constraints for the next offer or
        // answer. With a handle, only a set request is sent, and the local flag is unchanged.
        if (!checkPluginHandle()) {
            video = enable;
            initJanusMediaConstraints();
        } else {
            JSONObject jo = new JSONObject();
            JSONObject jo2 = new JSONObject();
            try {
                jo2.put("request", "set");
                jo2.put("video", enable);
                jo.put("message", jo2);
                mPluginHandle.sendMessage(new PluginHandleSendMessageCallbacks(jo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends both stored flags in one set request. doOnRegistered calls it so the call settings
     * match initializeMediaContext right after registration.
     */
    private void sendCallSettings() {
        if (checkPluginHandle()) {
            JSONObject jo = new JSONObject();
            JSONObject jo2 = new JSONObject();
            try {
                jo2.put("request", "set");
                jo2.put("audio", audio);
                jo2.put("video", video);
                jo.put("message", jo2);
                mPluginHandle.sendMessage(new PluginHandleSendMessageCallbacks(jo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 事件回调
     */
    public interface OnJanusCallback {
        int JANUS_EVENT_CONNECTED = 200;   //连接成功
        int JANUS_EVENT_REGISTERED = 201; //注册成功
        int JANUS_EVENT_INCOMINGCALL = 202;  //收到来电
        int JANUS_EVENT_INCOME_ANSWER_PREPARED = 203;  //收到对方的呼叫，自己的应答数据已准备好
        int JANUS_EVENT_ACCEPTED = 204; //被对方接受，可以开始通话
        int JANUS_EVENT_LOCAL_HANGUP = 205; //本地挂断
        int JANUS_EVENT_REMOTE_HANGUP = 206;    //远程挂断
        int JANUS_EVENT_REMOTE_NO_VIDEO = 207; //远程没有视频

        int JANUS_ERROR_USER_EXITS = 476;   //用户名已存在

        /**
         * Receives either error_code from plugin data, such as 476, or a gateway error with code
         * 900.
         */
        void onError(int errorCode, String errorMSg);

        void onEvent(int event);

        /**
         * Called after a local renderer has been attached to the local video track.
         */
        void updateLocalStream();

        void updateRemoteStream();

        /**
         * Used for the remote video, and also for the local video until a remote stream with video
         * has arrived.
         */
        VideoRenderer.Callbacks getRemoteRender();

        VideoRenderer.Callbacks getLocalRender();
    }

    public class GatewayCallbacks implements IJanusGatewayCallbacks {

        @Override
        public void onSuccess(TransactionType txnType) {
            lg("GatewayCallbacks/onSuccess/" + txnType);
            // The plugin is attached only after the create transaction. Other successful
            // transactions are only logged.
            if (TransactionType.create.equals(txnType)) {
                janusServer.attach(new JanusPluginCallbacks());
            }
        }

        @Override
        public void onDestroy() {
            lg("GatewayCallbacks/onDestroy/");
        }

        @Override
        public String getServerUri() {
            return mJanusUrl;
        }

        @Override
        public List<PeerConnection.IceServer> getIceServers() {
            // A new empty list, so no ICE servers are supplied from this side.
            List<PeerConnection.IceServer> iceServers = new ArrayList<>();
            return iceServers;
        }

        @Override
        public Boolean getIpv6Support() {
            return false;
        }

        @Override
        public Integer getMaxPollEvents() {
            return 0;
        }

        @Override
        public void onGatewayError(int code, String error) {
            lg("GatewayCallbacks/onCallbackError/" + error);
            // Only gateway errors with code 900 reach the callback; all others are only logged.
            if (mCallback != null && code == 900) {
                mCallback.onError(code, error);
            }
        }
    }

    public class JanusPluginCallbacks implements IJanusPluginCallbacks {
        /**
         * Turns true on the first remote stream with video and is never reset. It decides which
         * view the local video is drawn to.
         */
        private boolean hasRemoteStream = false;
        /**
         * Kept so that the renderer can be removed and disposed when the local stream is drawn
         * again into the other view.
         */
        private VideoRenderer localVideoRenderer = null;
        private MediaStream localStream = null;

        @Override
        public void success(JanusPluginHandle pluginHandle) {
            lg("JanusPluginCallbacks/success/" + pluginHandle.id);
            // The handle is stored before anything else, because every later call and callback
            // relies on it.
            mPluginHandle = pluginHandle;
            //open local stream when video is enabled
            if (video) {
                // The local stream is opened here only when the video flag is set. An audio-only
                // setup skips this step.
                mPluginHandle.openLocalStream(false, true, mJanusMediaConstraints);
            }
            if (mCallback != null) {
                mCallback.onEvent(OnJanusCallback.JANUS_EVENT_CONNECTED);
            }

        }

        @Override
        public void onPluginData(JSONObject data, JSONObject jsep) {
            lg("JanusPluginCallbacks/onPluginData/" + data);
            if (jsep != null) {
                // An offer leads to a local answer, and an answer is applied as the remote
                // description. Other jsep types are ignored. The jsep is handled before the plugin
                // data.
                String type = jsep.optString("type");
                if ("offer".equals(type)) {
                    mPluginHandle.createAnswer(new CreateAnswerCallbacks(jsep));
                } else if ("answer".equals(type)) {
                    mPluginHandle.handleRemoteJsep(new HandleRemoteCallbacks(jsep));
                }
            }

            if (data != null) {
                doOnPluginData(data);
            }
        }

        @Override
        public void onLocalStream(MediaStream stream) {
            lg("JanusPluginCallbacks/onLocalStream/");
            localStream = stream;
            if (stream.videoTracks != null && stream.videoTracks.size() > 0) {
                // On a repeat call made by switchRendererOnRemoteStream, the previous renderer is
                // detached and disposed first, so the local track is never drawn into both views.
                if (localVideoRenderer != null) {
                    stream.videoTracks.get(0).removeRenderer(localVideoRenderer);
                    localVideoRenderer.dispose();
                }
                if (mCallback != null) {
                    VideoRenderer.Callbacks render = null;
                    // until a remote stream arrives, the local video uses the large (remote) view
                    if (hasRemoteStream) {
                        render = mCallback.getLocalRender();
                    } else {
                        render = mCallback.getRemoteRender();
                    }

                    if (render != null) {
                        localVideoRenderer = new VideoRenderer(render);
                        stream.videoTracks.get(0).addRenderer(localVideoRenderer);
                        mCallback.updateLocalStream();
                    }
                }
            } else {
                lg("JanusPluginCallbacks/onLocalStream/no videotracks !");
            }

            if (stream.audioTracks == null || stream.audioTracks.size() <= 0) {
                lg("JanusPluginCallbacks/onLocalStream/no audioTracks !");
            }
        }

        /**
         * Re-runs onLocalStream with the stored stream. Example: the local stream arrives first
         * and is drawn in the remote view; a remote stream with video then sets hasRemoteStream,
         * this call moves the local video to the local view, and the remote video takes the remote
         * view.
         */
        private void switchRendererOnRemoteStream() {
            if (localStream != null) {
                onLocalStream(localStream);
            }
        }

        @Override
        public void onRemoteStream(MediaStream stream) {
            lg("JanusPluginCallbacks/onRemoteStream/");
            if (stream.videoTracks != null && stream.videoTracks.size() > 0) {
                // The flag must be set before the switch, or onLocalStream would again pick the
                // remote view for the local video.
                hasRemoteStream = true;
                switchRendererOnRemoteStream();
                stream.videoTracks.get(0).setEnabled(true);
                if (stream.videoTracks.get(0).enabled()) {
                    Log.d("JANUSCLIENT", "video tracks enabled");
                }
                if (mCallback != null) {
                    VideoRenderer.Callbacks render = mCallback.getRemoteRender();
                    if (render != null) {
                        // This renderer is not stored, so nothing here removes or disposes it
                        // later.
                        stream.videoTracks.get(0).addRenderer(new VideoRenderer(render));
                        mCallback.updateRemoteStream();
                    }
                }
            } else {
                // Missing remote video is reported only when video was requested locally.
                if (video) {
                    lg("JanusPluginCallbacks/onRemoteStream/no videotracks !");
                    if (mCallback != null) {
                        mCallback.onEvent(OnJanusCallback.JANUS_EVENT_REMOTE_NO_VIDEO);
                    }
                }
            }

            if (stream.audioTracks == null || stream.audioTracks.size() <= 0) {
                lg("JanusPluginCallbacks/onRemoteStream/no audioTracks !");
            }
        }

        @Override
        public void onDataOpen(Object data) {
            lg("JanusPluginCallbacks/onDataOpen/");
        }

        @Override
        public void onData(Object data) {
            lg("JanusPluginCallbacks/onData/");
        }

        @Override
        public void onCleanup() {
            lg("JanusPluginCallbacks/onCleanup/");
        }

        @Override
        public JanusSupportedPluginPackages getPlugin() {
            lg("JanusPluginCallbacks/getPlugin/");
            // Selects the video-call plugin, whose request and event names the messages in this
            // class use.
            return JanusSupportedPluginPackages.JANUS_VIDEO_CALL;
        }

        @Override
        public void onCallbackError(String error) {
            lg("JanusPluginCallbacks/onCallbackError/" + error);
        }

        @Override
        public void onDetached() {
            lg("JanusPluginCallbacks/onDetached/");
        }

    }

    private void doOnPluginData(JSONObject data) {
        // An error_code other than -1 takes priority over result. For example,
        // {"error_code":476,"error":"..."} becomes onError(476, "...") and result is ignored.
        // Otherwise result.event is dispatched, and unknown events are dropped.
        JSONObject result = data.optJSONObject("result");
        int error_code = data.optInt("error_code", -1);
        if (error_code != -1) {
            String error = data.optString("error");
            doJanusBackError(error_code, error);
        } else if (result != null) {
            String event = result.optString("event");
            if ("registered".equals(event)) {
                doOnRegistered();
            } else if ("calling".equals(event)) {
                doOnCalling();
            } else if ("incomingcall".equals(event)) {
                String username = result.optString("username");
                doOnIncomingCall(username);
            } else if ("hangup".equals(event)) {
                String reason = result.optString("reason");
                String username = result.optString("username");
                doOnHangup(username, reason);
            } else if ("accepted".equals(event)) {
                doOnAccept();
            }
        }
    }

    private void doJanusBackError(int errorCode, String errorMsg) {
        Lg.e("JanusVideoHelper/doJanusBackError/" + errorCode + "/" + errorMsg);
        if (mCallback != null) {
            mCallback.onError(errorCode, errorMsg);
        }
    }

    private void doOnRegistered() {
        // The call settings are sent before JANUS_EVENT_REGISTERED, so the callback sees
        // registration only after the set request has gone out.
        sendCallSettings();
        lg("JanusVideoHelper/doOnRegistered/...................");
        if (mCallback != null) {
            mCallback.onEvent(OnJanusCallback.JANUS_EVENT_REGISTERED);
        }
    }

    private void doOnCalling() {
        // The "calling" result is only logged, and no event is forwarded.
        lg("JanusVideoHelper/doOnCalling/...................");
    }

    private void doOnIncomingCall(String username) {
        lg("JanusVideoHelper/doOnIncomingCall/" + username + "...................");
        if (mCallback != null) {
            mCallback.onEvent(OnJanusCallback.JANUS_EVENT_INCOMINGCALL);
        }
    }

    private void doOnHangup(String username, String reason) {
        lg("JanusVideoHelper/doOnHangup/" + reason + "...................");
        // The handle is released on every hangup event, whoever ended the call. The username is
        // then compared with mUid: equal means JANUS_EVENT_LOCAL_HANGUP, and anything else means
        // JANUS_EVENT_REMOTE_HANGUP.
        if (mPluginHandle != null) {
            mPluginHandle.release();
            mPluginHandle = null;
        }
        if (mCallback != null) {
            if (username.equals(mUid)) {
                mCallback.onEvent(OnJanusCallback.JANUS_EVENT_LOCAL_HANGUP);
            } else {
                mCallback.onEvent(OnJanusCallback.JANUS_EVENT_REMOTE_HANGUP);
            }
        }
    }

    private void doOnAccept() {
        lg("JanusVideoHelper/doOnAccept/...................");
        if (mCallback != null) {
            mCallback.onEvent(OnJanusCallback.JANUS_EVENT_ACCEPTED);
        }
    }

    /**
     * Every internal trace goes through Lg.d at debug level. The errors in doJanusBackError and
     * checkPluginHandle use Lg.e instead.
     */
    private void lg(String msg) {
        Lg.d(msg);
    }

    private void showToast(final String toast) {
        // The toast is updated inside runOnUiThread because widgets must be touched on the
        // activity's UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToast.setText(toast);
                mToast.show();
            }
        });
    }

    public void logJsep() {
    }
}

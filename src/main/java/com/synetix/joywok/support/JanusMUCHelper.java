/*
 * Manages one Janus video-room session: it publishes the local camera and microphone and
 * subscribes to the remote feeds of the other participants. start() connects the gateway. On
 * success JanusGlobalCallbacks attaches the publisher plugin handle, and JanusPluginCallbacks then
 * joins the room as publisher. The "joined" reply triggers the local offer and reports any
 * publishers already in the room through JanusMucCallback. The caller answers each report with
 * addNewSurfaceForRemote or loadRemoteVoiceOnly, which attach a separate listener handle driven by
 * PublisherListenCallbacks and CreateAnswerCallbacks. mRendererHolders, keyed by publisher id, is
 * the shared record of which feeds are already subscribed.
 */
package com.synetix.joywok.support;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.net.core.ResourceTrustManager;
import com.synetix.joywok.support.jwrtc.RendererGuiManager;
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
import computician.janusclientapi.PluginHandleWebRTCCallbacks;
import computician.janusclientapi.TransactionType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class JanusMUCHelper {
    private final String JANUS_TAG = "Joywok_Janus_tag";
    /**
     * These flags are stored by initializeMediaContext and sent in the publisher's "configure"
     * requests; setAudioEnable and setVideoEnable overwrite them, so later configures reuse the
     * latest values.
     */
    private boolean audio;
    private boolean video;
    private boolean videoHwAcceleration;

    private String mJanusUrl = null;
    private Activity mActivity = null;

    /**
     * Our own publisher id, parsed from the "joined" reply; it stays null until that reply
     * arrives.
     */
    private BigInteger myid;

    /**
     * The publisher handle is null until the plugin attach succeeds; every public control method
     * checks it before use.
     */
    private JanusPluginHandle mPluginHandle = null;
    /**
     * Holds one entry per subscribed remote publisher, keyed by publisher id. A present key means
     * the feed is already handled, which stops newRemoteFeed from reporting it again; a repeated
     * put for the same id replaces the earlier holder.
     */
    private HashMap<BigInteger, RendererHolder> mRendererHolders = new HashMap<>();

    /**
     * Describes a remote participant: id and uid come from the "id" and "display" fields of a
     * publishers entry, and handle_id is filled in once its listener handle attaches.
     */
    public static class Publisher {
        public BigInteger id = null;
        public BigInteger handle_id = null;
        public String uid = null;
    }

    private String mUserId = null;
    private long mRoomId = 0;
    private VideoRenderer.Callbacks localRender;

    /**
     * JSON keys shared by every request built here: each body goes under "message", and its
     * "request" field names the plugin action.
     */
    public final static String PUBLISHERS = "publishers";
    public final static String REQUEST = "request";
    public final static String MESSAGE = "message";

    /**
     * Only creates the gateway client, so nothing connects until start() is called. When the
     * config flag is set, a ResourceTrustManager is installed as the server's trust manager before
     * any connection is made.
     */
    public JanusMUCHelper(Activity activity,String janusUrl,VideoRenderer.Callbacks localCallback){
        mActivity = activity;
        mJanusUrl = janusUrl;
        localRender = localCallback;
      janusServer = new JanusServer(new JanusGlobalCallbacks());
      JanusLog.setEnableLog(Config.PRINT_JANUS_DEBUG_LOG,JANUS_TAG);
      if(Config.IGNORE_HTTPS_SSL_CHECK) {
          ResourceTrustManager trustManager = new ResourceTrustManager(null);
          TrustManager[] trustManagers = new TrustManager[]{trustManager};

          janusServer.setTrustManagers(trustManagers);
      }

    }


    /**
     * Must run before start() so the media context exists when the offer is created. The flags
     * given here are stored for the configure request, but the media context itself is always
     * opened with audio and video both enabled.
     */
    public boolean initializeMediaContext(Context context, boolean audio, boolean video,boolean videoHwAcceleration){
        Lg.i("JanusVideoRoomHelper2/initializeMediaContext...audio/"+audio+"/video/"+video);
        this.audio =audio;
        this.video =video;
        this.videoHwAcceleration = videoHwAcceleration;
        // Resets the shared constraints to send and receive both audio and video; the offer reads
        // these through getMedia.
        resetJanusMediaConstraints();
        return janusServer.initializeMediaContext(context, true, true, videoHwAcceleration);
    }

    private JanusMediaConstraints mJanusMediaConstraints = null;

    private JanusServer janusServer;

    private JanusMucCallback mJanusMucCallback = null;
    public void setJanusMucCallback(JanusMucCallback callback){
        mJanusMucCallback = callback;
    }

    /**
     * The uid and room id are stored before connecting because later callbacks read them to build
     * the join requests.
     */
    public void start(String uid,long roomId){
        lg("JanusVideoRoomHelper2/start/"+roomId);
        mUserId = uid;
        mRoomId = roomId;
        // Asynchronous: success arrives in JanusGlobalCallbacks.onSuccess, which attaches the
        // publisher plugin.
        janusServer.Connect();
    }

    public void startVideoSource(){
        if(mPluginHandle != null) {
            mPluginHandle.startVideoSource();
        }

    }

    public void stopVideoSource(){
        if(mPluginHandle != null) {
            mPluginHandle.stopVideoSource();
        }
    }

    private void resetJanusMediaConstraints(){
        if(mJanusMediaConstraints == null){
            mJanusMediaConstraints = new JanusMediaConstraints();
        }
        mJanusMediaConstraints.setSendAudio(true);
        mJanusMediaConstraints.setRecvAudio(true);
        mJanusMediaConstraints.setRecvVideo(true);
        mJanusMediaConstraints.setSendVideo(true);
    }

    /**
     * Sends the join request with ptype "publisher" and the user id as display name. The reply
     * comes back through JanusPluginCallbacks.onPluginData as a "joined" event.
     */
    private void joinRoomAsPublisher(){
        if(mPluginHandle != null){
            JSONObject obj = new JSONObject();
            JSONObject msg = new JSONObject();
            try {
                obj.put(REQUEST, "join");
                obj.put("room", mRoomId);
                obj.put("ptype", "publisher");
                obj.put("display",mUserId);
                msg.put(MESSAGE,obj);
            }catch (Exception ex){
                ex.printStackTrace();
            }
            // If building the JSON fails, the exception is only printed, and the message is still
            // sent with whatever fields were already set.
            mPluginHandle.sendMessage(new PluginHandleSendMessageCallbacks(msg));

        }

    }

    /**
     * Called only from onJoinedRoom, after mPluginHandle has been set by the attach success.
     */
    private void publishOwnFeed(){
        //Create Offer
        CreateOfferCallbacks offerCallback = new CreateOfferCallbacks();
        mPluginHandle.createOffer(offerCallback);
    }

    /**
     * Offer-side callbacks for the local feed. Returning a null jsep makes this a new offer rather
     * than an answer, and getMedia supplies the shared send-and-receive constraints.
     */
    class CreateOfferCallbacks implements IPluginHandleWebRTCCallbacks {

        @Override
        public void onSuccess(JSONObject jsep) {
            lg("CreateOfferCallbacks/onSuccess/OnSuccess/"+jsep);
            try {
                JSONObject msg = new JSONObject();
                JSONObject body = new JSONObject();
                body.put(REQUEST, "configure");
                body.put("audio", audio);
                body.put("video", video);
                // Requests a bitrate cap of 64*1000 = 64000.
                body.put("bitrate",64*1000);
                msg.put(MESSAGE,body);
                // The offer SDP travels with the configure request; the server's answer jsep
                // returns through JanusPluginCallbacks.onPluginData.
                msg.put("jsep", jsep);
                mPluginHandle.sendMessage(new PluginHandleSendMessageCallbacks(msg));

            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public JSONObject getJsep() { return null;  }

        @Override
        public JanusMediaConstraints getMedia() { return mJanusMediaConstraints; }


        @Override
        public Boolean getTrickle() { return true;  }

        @Override
        public void onCallbackError(String error) {
            lg("CreateOfferCallbacks/onCallbackError/"+error);
        }
    }

    /**
     * Answer-side callbacks for one remote feed. They answer the offer the server sent on a
     * listener handle, then send "configure" and "start" on that same handle.
     */
    class CreateAnswerCallbacks implements IPluginHandleWebRTCCallbacks {
        private JanusPluginHandle listener_handle = null;
        private JSONObject offerJsep = null;
        private JSONObject answerJsep = null;
        /**
         * This is false for voice-only subscriptions because PublisherListenCallbacks passes
         * renderer != null here.
         */
        private boolean enableVideo = true;
        CreateAnswerCallbacks(JanusPluginHandle listener_handle, JSONObject jsep,boolean enableVideo){
            this.listener_handle = listener_handle;
            this.offerJsep = jsep;
            this.enableVideo = enableVideo;
        }

        @Override
        public void onSuccess(JSONObject jsep) {
            lg("CreateAnswerCallbacks/onSuccess/"+jsep);
            answerJsep = jsep;
            // configure carries the answer SDP and must go before start, which asks the room to
            // begin sending the feed.
            sendConfig();
            sendStart();
        }

        private void sendConfig(){
            try {
                JSONObject body = new JSONObject();
                JSONObject msg = new JSONObject();
                body.put(REQUEST, "configure");
                body.put("audio", true);
                body.put("video", enableVideo);
                msg.put(MESSAGE,body);
                msg.put("jsep", answerJsep);
                listener_handle.sendMessage(new PluginHandleSendMessageCallbacks(msg));

            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        private void sendStart(){
            try {
                JSONObject mymsg = new JSONObject();
                JSONObject body = new JSONObject();
                body.put(REQUEST, "start");
                body.put("room", mRoomId);
                mymsg.put(MESSAGE,body);
                listener_handle.sendMessage(new PluginHandleSendMessageCallbacks(mymsg));
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }


        @Override
        public void onCallbackError(String error) {
            lg("CreateAnswerCallbacks/onCallbackError/"+error);
        }

        /**
         * Returning the server's offer, rather than null, tells the handle to create an answer.
         */
        @Override
        public JSONObject getJsep() {
            return this.offerJsep;
        }

        /**
         * Listener handles only receive: they never send local audio or video, and they ask to
         * receive both.
         */
        @Override
        public JanusMediaConstraints getMedia() {
            lg("CreateAnswerCallbacks/getMedia/");
            JanusMediaConstraints cons = new JanusMediaConstraints();
            cons.setSendVideo(false);
            cons.setSendAudio(false);

            cons.setRecvAudio(true);
            cons.setRecvVideo(true);
            return cons;
        }

        @Override
        public Boolean getTrickle() { return true;  }
    }

    /**
     * Reports only publishers that are not yet in mRendererHolders. The caller then decides
     * between addNewSurfaceForRemote and loadRemoteVoiceOnly, and both of these add the key.
     */
    private void newRemoteFeed(Publisher publisher){
        if(mJanusMucCallback != null && !mRendererHolders.containsKey(publisher.id)){
            mJanusMucCallback.onNewRemotePublisher(publisher);
        }
    }

    /**
     * Does nothing when no renderer can be created for the surface. The holder is stored before
     * attaching so that PublisherListenCallbacks.success can find it and record its handle.
     */
    public void addNewSurfaceForRemote(Publisher publisher,GLSurfaceView surfaceView){
        VideoRenderer.Callbacks renderer = RendererGuiManager.createRendererWithSurface(surfaceView);
        if (renderer != null) {
            Lg.d("testjanus/remotefeed/4");
            RendererHolder rendererHolder = new RendererHolder();
            rendererHolder.renderer = renderer;
            rendererHolder.surface = surfaceView;
            mRendererHolders.put(publisher.id, rendererHolder);
            janusServer.attach(new PublisherListenCallbacks(publisher, renderer));
        }
    }

    // Subscribes to a remote publisher without a video surface
    public void loadRemoteVoiceOnly(Publisher publisher){
        // The empty holder marks the id as subscribed. Its null surface means release() has
        // nothing to dispose, and the null renderer makes the answer ask for audio only.
        mRendererHolders.put(publisher.id, new RendererHolder());
        janusServer.attach(new PublisherListenCallbacks(publisher, null));
    }

    /**
     * Acts only on ids that were subscribed, so the leave callback never fires for a publisher
     * that was never subscribed.
     */
    private void removeRemoteFeed(BigInteger id){
        if(mRendererHolders.containsKey(id)){
            RendererHolder rendererHolder = mRendererHolders.remove(id);
            if(rendererHolder != null) {
                // The handle is null if the listener attach had not succeeded yet, in which case
                // there is nothing to detach.
                if(rendererHolder.handler != null) {
                    rendererHolder.handler.detach();
                }
                rendererHolder.release();
                if(mJanusMucCallback != null){
                    mJanusMucCallback.onRemotePublisherLeave(id);
                }
            }

        }
    }


    /**
     * The id and every "publishers" entry are parsed as decimal strings into BigInteger; one bad
     * entry stops the loop through the JSONException. EVENT_JOINED is still reported afterwards,
     * even if parsing failed.
     */
    private void onJoinedRoom(JSONObject msg){
        try {
            myid = new BigInteger(msg.getString("id"));
            // Publishing starts right away, before the existing publishers are reported.
            publishOwnFeed();

            if(msg.has(PUBLISHERS)){
                JSONArray pubs = msg.getJSONArray(PUBLISHERS);
                for (int i = 0 ; i<pubs.length(); i++){
                    JSONObject pub = pubs.getJSONObject(i);
                    Publisher publisher = new Publisher();
                    publisher.id = new BigInteger(pub.getString("id"));
                    publisher.uid = pub.getString("display");
                    newRemoteFeed(publisher);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        if(mJanusMucCallback != null){
            mJanusMucCallback.onEvent(JanusMucCallback.EVENT_JOINED);
        }
    }

    /**
     * Routes publisher-handle messages on their "videoroom" value. "destroyed" and any value other
     * than "joined" and "event" are ignored.
     */
    private void doReceivePluginData(JSONObject msg){
        try {
            String event = msg.getString("videoroom");
            if(event.equals("joined")){
                onJoinedRoom(msg);
            }else if(event.equals("destroyed")){
            }else if(event.equals("event")){
                doReceivePluginEvent(msg);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Only one branch runs per event: a message that lists publishers is not also checked for
     * "leaving", and "unpublished" does nothing here.
     */
    private void doReceivePluginEvent(JSONObject msg)throws JSONException{
        if(msg.has(PUBLISHERS)){
            JSONArray pubs = msg.getJSONArray(PUBLISHERS);
            for (int i = 0 ; i<pubs.length(); i++){
                JSONObject pub = pubs.getJSONObject(i);
                Publisher publisher = new Publisher();
                publisher.id = new BigInteger(pub.getString("id"));
                publisher.uid = pub.getString("display");

                newRemoteFeed(publisher);
            }
        }else if(msg.has("leaving")){
            removeRemoteFeed(new BigInteger(msg.getString("leaving")));
        }else if(msg.has("unpublished")){

        }
    }

    /**
     * Drives one listener handle for a single remote publisher: attach, join as listener, answer
     * the server's offer, then hand the received stream to the renderer.
     */
    class PublisherListenCallbacks implements IJanusPluginCallbacks{
        private final VideoRenderer.Callbacks renderer;
        private final Publisher publisher;
        private JanusPluginHandle listener_handle = null;

        public PublisherListenCallbacks(Publisher publisher,VideoRenderer.Callbacks renderer){
            // The renderer is wrapped so that the first frame can be detected; a null renderer
            // stays null to mark a voice-only subscription.
            this.renderer = renderer != null ? new RendererWrap(renderer) : null;
            this.publisher = publisher;
        }

        /**
         * Forwards each frame and reports onRemoteVideo once, on the first frame it renders, so
         * the caller can tell when video actually starts.
         */
        public class RendererWrap implements VideoRenderer.Callbacks{

            private VideoRenderer.Callbacks renderer = null;
            private boolean hasVideoData = false;
            public RendererWrap(VideoRenderer.Callbacks renderer){
                this.renderer = renderer;
            }
            @Override
            public void renderFrame(VideoRenderer.I420Frame i420Frame) {
                if(renderer != null) {
                    renderer.renderFrame(i420Frame);
                    if(!hasVideoData) {
                        hasVideoData = true;
                        if(mJanusMucCallback != null){
                            mJanusMucCallback.onRemoteVideo(publisher);
                        }
                    }
                }
            }

        }
        @Override
        public void onDetached() {
        }

        @Override
        public void success(JanusPluginHandle handle) {
            lg("testjanus/callback/3/success/");
            listener_handle = handle;
            // handle_id is set on the same Publisher object the caller passed in, so the caller
            // sees it too.
            publisher.handle_id = listener_handle.id;
            // The holder may be missing if the feed was removed before the attach finished; in
            // that case the handle is not recorded.
            RendererHolder rendererHolder = mRendererHolders.get(publisher.id);
            if(rendererHolder != null){
                rendererHolder.handler = listener_handle;
            }
            joinRoomAsListener();
        }

        private  void joinRoomAsListener(){
            try {
                JSONObject body = new JSONObject();
                JSONObject msg = new JSONObject();
                body.put(REQUEST, "join");
                body.put("room", mRoomId);
                body.put("ptype", "listener");
                // "feed" selects which publisher this listener subscribes to.
                body.put("feed", publisher.id);
                msg.put(MESSAGE,body);
                listener_handle.sendMessage(new PluginHandleSendMessageCallbacks(msg));
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public void onCallbackError(String error) { }

        @Override
        public JanusSupportedPluginPackages getPlugin() {
            lg("testjanus/callback/3/getPlugin/");
            return JanusSupportedPluginPackages.JANUS_VIDEO_ROOM;
        }

        @Override
        public void onLocalStream(MediaStream stream) {
        }

        @Override
        public void onRemoteStream(MediaStream stream) {
            lg("testjanus/callback/3/onRemoteStream/");
            // For a voice-only subscription the audio plays without a renderer, so the caller is
            // told the stream arrived with hasVideo false.
            if(renderer == null){
                lg("PublisherListenCallbacks/onRemoteStream/No renderer !!!");
                if(mJanusMucCallback != null){
                    mJanusMucCallback.onRemoteStream(publisher,false);
                }
                return;
            }
            // Only the first video track is rendered.
            boolean hasVideo = (stream.videoTracks!= null && stream.videoTracks.size()>0);
            if(hasVideo) {
                VideoTrack track = stream.videoTracks.get(0);
                track.addRenderer(new VideoRenderer(renderer));
            }else{
                lg("testjanus/onRemoteStream/no videotracks !---XXXXXXXXXXXX");
            }
            if(mJanusMucCallback != null){
                mJanusMucCallback.onRemoteStream(publisher,hasVideo);
            }
        }

        @Override
        public void onDataOpen(Object data) { }

        @Override
        public void onData(Object data) { }

        @Override
        public void onPluginData(JSONObject msg, JSONObject jsep) {
            lg("testjanus/callback/3/onPluginData/");
            try {
                String videoroom = msg.getString("videoroom");
                if (videoroom.equals("attached")) {
                    // Only an "attached" message carrying an offer starts the answer; other
                    // listener messages are ignored.
                    if (jsep != null) {
                        CreateAnswerCallbacks createAnswerCallbacks = new CreateAnswerCallbacks(listener_handle, jsep,renderer != null);
                        listener_handle.createAnswer(createAnswerCallbacks);
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public void onCleanup() { }
    }

    /**
     * The cleanup record for one remote feed: the handle to detach and the surface to dispose. The
     * renderer reference is stored but is not used during cleanup.
     */
    class RendererHolder{
        VideoRenderer.Callbacks renderer = null;
        JanusPluginHandle handler = null;
        GLSurfaceView surface = null;

        public void release(){
            if(surface != null){
                RendererGuiManager.dispose(surface);
            }
        }
    }

    /**
     * Destroys the gateway session and clears the reference, so a second call does nothing.
     */
    public void release(){
        if(janusServer != null){
            janusServer.Destroy();
            janusServer = null;
        }

    }
    
    public interface JanusMucCallback {
        int EVENT_JOINED = 1;
        void onNewRemotePublisher(Publisher publisher);
        void onRemotePublisherLeave(BigInteger id);
        void onLocalStream(boolean hasVideo);
        void onRemoteStream(Publisher publisher,boolean hasVideo);
        void onRemoteVideo(Publisher publisher);
        void onEvent(int event);
    }

    /**
     * Toggles the camera: front becomes back, and any other value becomes front. The change goes
     * through the shared constraints, so later offers use the new camera.
     */
    public void switchCamera() {
        if (checkPluginHandle()) {
            JanusMediaConstraints.Camera camera = mJanusMediaConstraints.getCamera();
            if (camera == JanusMediaConstraints.Camera.front) {
                mJanusMediaConstraints.setCamera(JanusMediaConstraints.Camera.back);
            } else {
                mJanusMediaConstraints.setCamera(JanusMediaConstraints.Camera.front);
            }
            mPluginHandle.switchCamera(mJanusMediaConstraints);
        }
    }
    /**
     * Sends a configure with only the audio flag, so the video setting on the server is left as it
     * is.
     */
    public void setAudioEnable(boolean isEnable) {
        if (checkPluginHandle()) {
            this.audio = isEnable;
            JSONObject msg = new JSONObject();
            JSONObject obj = new JSONObject();
            try {
                obj.put(REQUEST, "configure");
                obj.put("audio", audio);
                msg.put(MESSAGE, obj);
                mPluginHandle.sendMessage(new PluginHandleSendMessageCallbacks(msg));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void setVideoEnable(boolean isEnable) {
        if (checkPluginHandle()) {
            this.video = isEnable;
            sendVideoEnableWithHandle(mPluginHandle, this.video);
        }
    }

    /**
     * Takes the handle as a parameter, but the only caller shown passes the publisher handle.
     */
    private void sendVideoEnableWithHandle(JanusPluginHandle handle, boolean isEnable) {
        JSONObject msg = new JSONObject();
        JSONObject obj = new JSONObject();
        try {
            obj.put(REQUEST, "configure");
            obj.put("video", isEnable);
            msg.put(MESSAGE, obj);
            handle.sendMessage(new PluginHandleSendMessageCallbacks(msg));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Returns false and logs when the publisher plugin has not attached yet, so control calls made
     * before that are dropped.
     */
    private boolean checkPluginHandle() {
        if (mPluginHandle == null) {
            Lg.e("JanusMUCHelper/registerUser/the PluginHandle can't be null !");
            return false;
        } else {
            return true;
        }
    }

    private void lg(String message){
        JanusLog.d(message);
    }

    public class JanusGlobalCallbacks implements IJanusGatewayCallbacks{

        @Override
        public void onSuccess(TransactionType transactionType) {
            lg("testjanus/callback/1/onSuccess/"+transactionType);
            // Runs once the gateway transaction succeeds and attaches the publisher plugin; each
            // remote feed later attaches its own handle.
            janusServer.attach(new JanusPluginCallbacks());
        }

        @Override
        public void onDestroy() {

        }

        @Override
        public String getServerUri() {
            lg("testjanus/callback/1/getServerUri/");


            return mJanusUrl;
        }

        @Override
        public List<PeerConnection.IceServer> getIceServers() {
            lg("testjanus/callback/1/getIceServers/");

            // Returns an empty list, so no ICE servers are configured.
            List<PeerConnection.IceServer> iceServers = new ArrayList<>();
             return iceServers;
        }

        @Override
        public Boolean getIpv6Support() {
            lg("testjanus/callback/1/getIpv6Support/");
            return false;
        }

        @Override
        public Integer getMaxPollEvents() {
            return 0;
        }

        @Override
        public void onGatewayError(int code, String error) {
            lg("GatewayCallbacks/onCallbackError/" + error);
        }
    }

    /**
     * Callbacks for the single publisher handle; its success starts the room join.
     */
    public class JanusPluginCallbacks implements IJanusPluginCallbacks{
        @Override
        public void success(JanusPluginHandle janusPluginHandle) {
            lg("testjanus/callback/2/success/");
            // The handle is stored before joining because joinRoomAsPublisher does nothing while
            // it is null.
            mPluginHandle = janusPluginHandle;
            joinRoomAsPublisher();
        }

        @Override
        public void onCallbackError(String error) {

        }

        @Override
        public JanusSupportedPluginPackages getPlugin() {
            lg("testjanus/callback/2/getPlugin/");

            return JanusSupportedPluginPackages.JANUS_VIDEO_ROOM;
        }

        @Override
        public void onLocalStream(MediaStream mediaStream) {
            lg("testjanus/callback/2/onLocalStream/");
            // The local renderer is attached only when the stream has a video track; the callback
            // reports whether it did.
            boolean hasVideo = (mediaStream.videoTracks!= null && mediaStream.videoTracks.size()>0);
            if(hasVideo) {
                mediaStream.videoTracks.get(0).addRenderer(new VideoRenderer(localRender));
            }else{
                lg("JanusPluginCallbacks/onLocalStream/no videotracks !---------XXXXXXXXXXXXXXXXX");
            }
            if(mJanusMucCallback != null){
                mJanusMucCallback.onLocalStream(hasVideo);
            }
        }

        @Override
        public void onRemoteStream(MediaStream mediaStream) {
        }

        @Override
        public void onDataOpen(Object data) { }

        @Override
        public void onData(Object data) { }

        @Override
        public void onPluginData(JSONObject msg, JSONObject jsep) {
            lg("testjanus/callback/2/onPluginData/");
            doReceivePluginData(msg);
            // A jsep on the publisher handle is the server's reply to our offer and completes the
            // local peer connection.
            if(jsep != null){
                lg("testjanus/onjsep/"+jsep.optString("type"));
                mPluginHandle.handleRemoteJsep(new PluginHandleWebRTCCallbacks(null,jsep,false));
            }
        }

        @Override
        public void onCleanup() {
        }

        @Override
        public void onDetached(){
        }
    }

}

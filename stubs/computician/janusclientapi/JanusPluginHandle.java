// Stand-in for the Janus gateway client library (computician.janusclientapi), which no registry here serves. The Janus
// media server and WebRTC media are not rebuilt: Connect() reports that no gateway is reachable, so the call screens run.
package computician.janusclientapi;

import org.json.JSONObject;

import java.math.BigInteger;

/** A handle on a plugin of a gateway session; each media step reports that no media engine is present. */
public class JanusPluginHandle {
    static final String NO_MEDIA = "WebRTC media engine not available (stand-in)";

    public final BigInteger id;
    private final IJanusPluginCallbacks callbacks;
    private boolean released = false;

    JanusPluginHandle(BigInteger id, IJanusPluginCallbacks callbacks) {
        this.id = id;
        this.callbacks = callbacks;
    }

    public void sendMessage(PluginHandleSendMessageCallbacks message) {
        if (!released) {
            callbacks.onCallbackError(NO_MEDIA);
        }
    }

    public void createOffer(IPluginHandleWebRTCCallbacks webrtcCallbacks) {
        webrtcCallbacks.onCallbackError(NO_MEDIA);
    }

    public void createAnswer(IPluginHandleWebRTCCallbacks webrtcCallbacks) {
        webrtcCallbacks.onCallbackError(NO_MEDIA);
    }

    public void handleRemoteJsep(IPluginHandleWebRTCCallbacks webrtcCallbacks) {
        webrtcCallbacks.onCallbackError(NO_MEDIA);
    }

    public void openLocalStream(boolean audioOnly, boolean videoOnly, JanusMediaConstraints constraints) {
        callbacks.onCallbackError(NO_MEDIA);
    }

    /** No answer is ever prepared without a media engine. */
    public JSONObject getAnswerJsep() {
        return null;
    }

    public void switchCamera(JanusMediaConstraints constraints) {
    }

    public void startVideoSource() {
    }

    public void stopVideoSource() {
    }

    public void realseVideo() {
    }

    public void release() {
        released = true;
    }

    public void detach() {
        released = true;
        callbacks.onDetached();
    }
}

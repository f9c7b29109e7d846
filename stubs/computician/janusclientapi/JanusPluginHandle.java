// Stand-in for the Janus gateway client library (computician.janusclientapi), which no registry here serves. The Janus
// media server and WebRTC media are not rebuilt: a session connects, plugins attach and registrations are answered, with
// no media (each media step reports that no media engine is present), so the call screens and their signalling run.
package computician.janusclientapi;

import org.json.JSONObject;

import java.math.BigInteger;

/** A handle on a plugin of a gateway session: a registration is answered; each media step reports that no media engine is present. */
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
        if (released) {
            return;
        }
        JSONObject body = message.message.optJSONObject("message");
        if (body != null && "register".equals(body.optString("request"))) {
            try {
                callbacks.onPluginData(new JSONObject().put("result", new JSONObject().put("event", "registered")
                        .put("username", body.optString("username"))), null);
            } catch (org.json.JSONException e) {
                callbacks.onCallbackError(e.toString());
            }
        } else {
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

// Stand-in for the Janus gateway client library (computician.janusclientapi), which no registry here serves. The Janus
// media server and WebRTC media are not rebuilt: a session connects, plugins attach and registrations are answered, with
// no media (each media step reports that no media engine is present), so the call screens and their signalling run.
package computician.janusclientapi;

import org.json.JSONObject;

public class PluginHandleWebRTCCallbacks implements IPluginHandleWebRTCCallbacks {
    private final JanusMediaConstraints constraints;
    private final JSONObject jsep;
    private final boolean trickle;

    public PluginHandleWebRTCCallbacks(JanusMediaConstraints constraints, JSONObject jsep, boolean trickle) {
        this.constraints = constraints;
        this.jsep = jsep;
        this.trickle = trickle;
    }

    @Override
    public void onSuccess(JSONObject jsep) {
    }

    @Override
    public JSONObject getJsep() {
        return jsep;
    }

    @Override
    public JanusMediaConstraints getMedia() {
        return constraints;
    }

    @Override
    public Boolean getTrickle() {
        return trickle;
    }

    @Override
    public void onCallbackError(String error) {
        JanusLog.d("PluginHandleWebRTCCallbacks/" + error);
    }
}

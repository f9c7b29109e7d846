// Stand-in for the Janus gateway client library (computician.janusclientapi), which no registry here serves. The Janus
// media server and WebRTC media are not rebuilt: Connect() reports that no gateway is reachable, so the call screens run.
package computician.janusclientapi;

import org.json.JSONObject;

public interface IPluginHandleWebRTCCallbacks {
    void onSuccess(JSONObject jsep);

    JSONObject getJsep();

    JanusMediaConstraints getMedia();

    Boolean getTrickle();

    void onCallbackError(String error);
}

// Stand-in for the Janus gateway client library (computician.janusclientapi), which no registry here serves. The Janus
// media server and WebRTC media are not rebuilt: Connect() reports that no gateway is reachable, so the call screens run.
package computician.janusclientapi;

import org.json.JSONObject;

/** A plugin message to send. */
public class PluginHandleSendMessageCallbacks {
    final JSONObject message;

    public PluginHandleSendMessageCallbacks(JSONObject message) {
        this.message = message;
    }
}

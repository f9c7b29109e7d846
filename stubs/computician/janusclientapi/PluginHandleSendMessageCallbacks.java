// Stand-in for the Janus gateway client library (computician.janusclientapi), which no registry here serves. The Janus
// media server and WebRTC media are not rebuilt: a session connects, plugins attach and registrations are answered, with
// no media (each media step reports that no media engine is present), so the call screens and their signalling run.
package computician.janusclientapi;

import org.json.JSONObject;

/** A plugin message to send. */
public class PluginHandleSendMessageCallbacks {
    final JSONObject message;

    public PluginHandleSendMessageCallbacks(JSONObject message) {
        this.message = message;
    }
}

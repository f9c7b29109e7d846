// Stand-in for the Janus gateway client library (computician.janusclientapi), which no registry here serves. The Janus
// media server and WebRTC media are not rebuilt: a session connects, plugins attach and registrations are answered, with
// no media (each media step reports that no media engine is present), so the call screens and their signalling run.
package computician.janusclientapi;

import org.json.JSONObject;
import org.webrtc.MediaStream;

public interface IJanusPluginCallbacks {
    void success(JanusPluginHandle handle);

    void onCallbackError(String error);

    JanusSupportedPluginPackages getPlugin();

    void onLocalStream(MediaStream stream);

    void onRemoteStream(MediaStream stream);

    void onDataOpen(Object data);

    void onData(Object data);

    void onPluginData(JSONObject data, JSONObject jsep);

    void onCleanup();

    void onDetached();
}

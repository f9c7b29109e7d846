// Stand-in for the Janus gateway client library (computician.janusclientapi), which no registry here serves. The Janus
// media server and WebRTC media are not rebuilt: Connect() reports that no gateway is reachable, so the call screens run.
package computician.janusclientapi;

import android.util.Log;

public class JanusLog {
    private static boolean enabled = false;
    private static String tag = "Janus";

    public static void setEnableLog(boolean enable, String logTag) {
        enabled = enable;
        if (logTag != null) {
            tag = logTag;
        }
    }

    public static void d(String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}

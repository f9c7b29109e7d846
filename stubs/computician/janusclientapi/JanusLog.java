// Stand-in for the Janus gateway client library (computician.janusclientapi), which no registry here serves. The Janus
// media server and WebRTC media are not rebuilt: a session connects, plugins attach and registrations are answered, with
// no media (each media step reports that no media engine is present), so the call screens and their signalling run.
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

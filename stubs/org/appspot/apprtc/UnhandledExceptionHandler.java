// Stand-in for the AppRTC demo client classes (org.appspot.apprtc), which no registry here serves. WebRTC media: not
// rebuilt; the peer connection reports that no media engine is present, so the call screen runs and handles the error.
package org.appspot.apprtc;

import android.app.Activity;
import android.util.Log;

/** Logs an uncaught exception, closes the call screen and hands on to the previous handler. */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "AppRTCUncaught";
    private final Activity activity;
    private final Thread.UncaughtExceptionHandler previous;

    public UnhandledExceptionHandler(Activity activity) {
        this.activity = activity;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(TAG, "Uncaught exception in " + thread.getName(), e);
        activity.finish();
        if (previous != null && !(previous instanceof UnhandledExceptionHandler)) {
            previous.uncaughtException(thread, e);
        }
    }
}

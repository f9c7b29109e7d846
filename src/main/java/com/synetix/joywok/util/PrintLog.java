/*
 * Debug logging helpers. An instance measures elapsed time between successive printTime calls, and
 * the static methods log request URLs and parameters only when Config.PRINT_NORMAL_DEBUG_LOG is
 * on.
 */
package com.synetix.joywok.util;

import android.util.Log;

import com.synetix.joywok.cfg.Config;

public class PrintLog {
    private long lastTime;
    private int index;
    private static final String TIME_LOG = "TimeLog";
    private static final String REQUEST_URL = "request_url";
    private static final String REQUEST_PARAMETER = "request_parameter";
    @SuppressWarnings("unused")
    private static final String REQUEST_RESULT = "request_result";


    /**
     * lastTime starts at 0, so the first call logs the full current epoch milliseconds rather than
     * an interval. Each later call logs the milliseconds since the previous call.
     */
    public void printTime() {
        long thisTime = System.currentTimeMillis();
        String msg = "Time difference_" + index + "--->" + (thisTime - lastTime);
        index++;
        lastTime = thisTime;
        Log.i(TIME_LOG, msg);

    }

    public static void requestUrl(String url) {
        if (url != null) {
        	if(Config.PRINT_NORMAL_DEBUG_LOG){
            Log.i(REQUEST_URL, url);
        	}
        }
    }

    public static void requestParameter(String parameter) {
        if (parameter != null) {
        	if(Config.PRINT_NORMAL_DEBUG_LOG){
            Log.i(REQUEST_PARAMETER, parameter);
        	}
        }
    }
}

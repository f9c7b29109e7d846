// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk): sets the push log writer. The stand-in push client writes its few lines there.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {

    private static LoggerInterface sLogger;

    public static void setLogger(Context context, LoggerInterface logger) {
        sLogger = logger;
        if ( logger != null ) {
            logger.setTag("MiPush");
        }
    }

    static void log(String content) {
        if ( sLogger != null ) {
            sLogger.log(content);
        }
    }
}

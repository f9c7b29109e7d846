// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk): the push client. There is no push service here: registering never yields a registration id (getRegId stays null), and clearing a notification removes it locally.
package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
        Logger.log("registerPush: no push service in this build, app " + appId);
    }

    public static String getRegId(Context context) {
        return null;
    }

    public static void clearNotification(Context context, int notifyId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if ( manager != null ) {
            manager.cancel(notifyId);
        }
    }
}

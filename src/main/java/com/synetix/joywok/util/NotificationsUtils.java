package com.synetix.joywok.util;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Whether the user lets this app show notifications.
 */
public class NotificationsUtils {

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}

/*
 * Receives MiPush SDK callbacks. On arrival, it either clears the system notification while the
 * app is in the foreground with the screen on, or else may vibrate, passes the message to
 * PushMessageHandler with mode 1, and takes a short wake lock. Clicks go to the same handler with
 * mode 2. Pass-through messages are ignored, and command and registration results are only logged.
 */
package com.synetix.joywok.push;

import android.content.Context;

import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.NotificationsUtils;
import com.synetix.joywok.util.listener.ScreenListener;
import com.synetix.joywok.yochat.ChatFragment2;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MyMiPushMessageReceiver extends PushMessageReceiver {

    /**
     * Pass-through messages are dropped without any handling.
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {

    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Lg.d("MyMiPushMessageReceiver/onNotificationMessageArrived/" + message);
        // Both conditions must hold to clear the notification. Then nothing else happens: no
        // vibration, handler call or wake lock.
        if (DeviceUtil.isRunningForeground(context) && ScreenListener.isScreenOn) {
            MiPushClient.clearNotification(context, message.getNotifyId());
        } else {
            // Vibrates for 300 ms only when the vibrate preference (true when unset), system
            // notifications and a non-mute phone all allow it.
            if (Preferences.getBoolean(Preferences.KEY.VIBRATE, true)) {
                if (NotificationsUtils.isNotificationEnabled(context)) {
                    if (!ChatFragment2.isPhoneMute()) {
                        DeviceUtil.vibrate(context, 300);
                    }
                }
            }
            PushMessageHandler messageHandler = new PushMessageHandler(context, message, 1);
            messageHandler.handleMessage();

            // Holds a 3000 ms wake lock after handling, whether or not the device vibrated.
            DeviceUtil.acquireWakeLock(context, 3000);
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Lg.d("MyMiPushMessageReceiver/onNotificationMessageClicked/" + message);

        // The same handler as on arrival, with 2 in place of 1.
        PushMessageHandler messageHandler = new PushMessageHandler(context, message, 2);
        messageHandler.handleMessage();
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Lg.d("MyMiPushMessageReceiver/onCommandResult/" + message);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Lg.d("MyMiPushMessageReceiver/onReceiveRegisterResult/" + message);
        // Registration arguments are only logged; nothing is stored here.
        List<String> result = message.getCommandArguments();
        if (result != null && result.size() > 0) {
            for (String arg : result) {
                Lg.d("MyMiPushMessageReceiver/onReceiveRegisterResult/arg/" + arg);
            }
        }
    }

}

/*
 * Saves a chat message through the shared database helper, then alerts the user for messages that
 * are not synced outgoing when the notify preference, on by default, is set. The alert checks
 * whether the sender's contact record has notifications disabled, then takes a wake lock and, if
 * vibration is enabled and the phone is not muted, vibrates.
 */
package com.synetix.joywok.xmpp;

import android.content.Context;

import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.MyApp;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.yochat.ChatFragment2;

import org.jivesoftware.smack.packet.Message;

public class MessageStorage {

    public static void insertDb(Context context, Message message, int messageType,
                                boolean isSyncOutgoing, boolean needReceipt, long stamp, boolean increaseUnreadCount) {
        JWDBHelper dbHelper = JWDBHelper.shareDBHelper();
        dbHelper.addMessage(isSyncOutgoing, messageType, message, needReceipt, stamp, increaseUnreadCount);
        if (!isSyncOutgoing && Preferences.getBoolean(Preferences.KEY.NOTIFY, true)) {
            remindUser(context, message);
        }
    }


    /**
     * Same as the overload above, but passes a stamp of 0L to addMessage.
     */
    public static void insertDb(Context context, Message message, int messageType,
                                boolean isSyncOutgoing, boolean needReceipt, boolean increaseUnreadCount) {
        JWDBHelper dbHelper = JWDBHelper.shareDBHelper();
        dbHelper.addMessage(isSyncOutgoing, messageType, message, needReceipt, 0L, increaseUnreadCount);
        if (!isSyncOutgoing && Preferences.getBoolean(Preferences.KEY.NOTIFY, true)) {
            remindUser(context, message);
        }
    }


    private static void remindUser(Context context, Message message) {
        // The per-contact setting is looked up by bare JID, so the resource part of the sender
        // address is dropped.
        String bareJid = message.getFrom().asBareJid().toString();
        boolean disable = getDisableNoti(bareJid);

        if (!disable) {
            DeviceUtil.acquireWakeLock(context, 10);

            // The vibration preference also defaults to on.
            if (Preferences.getBoolean(Preferences.KEY.VIBRATE, true)) {
                if (!ChatFragment2.isPhoneMute()) {
                    DeviceUtil.SingleVibrate.start(context, 300);
                }
            }

            ((MyApp) context.getApplicationContext()).isAppVisible();
        }
    }

    /**
     * A sender with no contact record is treated as having notifications enabled.
     */
    private static boolean getDisableNoti(String bareJid) {
        JWDBHelper dbHelper = JWDBHelper.shareDBHelper();
        YoChatContact contact = dbHelper.getContact(bareJid);
        if (contact != null) {
            return contact.disableNotify;
        }
        return false;
    }
}

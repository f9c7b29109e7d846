/*
 * Turns a notification into an Intent for the screen that shows it. The screen is chosen by
 * app_type and, for some types, by the numeric key. Unknown types open the main screen, while
 * known types with an unhandled key give null. Every non-null intent carries app_id and DomainID
 * extras.
 */
package com.synetix.joywok.helper;

import android.content.Context;
import android.content.Intent;

import com.synetix.joywok.GroupDetailActivity3;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.PersonHomeActivity;
import com.synetix.joywok.data.JMNotification;
import com.synetix.joywok.file.FileActivity2;
import com.synetix.joywok.joymail.CommentEmail;
import com.synetix.joywok.joymail.MailActivity;
import com.synetix.joywok.joymail.MailListSecondaryActivity;
import com.synetix.joywok.sns.SnsDetailActivity;
import com.synetix.joywok.sns.SnsFileComment;

public class NoticeHelper {

    /**
     * Can return null, for example for jw_app_file with a key other than 3 or 4, or a joymail key
     * other than 15, 20 or 21.
     */
    public static Intent systemNofity(Context context, JMNotification notification) {
        Intent intent = null;
        if ("jw_app_as".equals(notification.app_type)) {
            intent = new Intent(context, SnsDetailActivity.class);
        } else if ("jw_app_file".equals(notification.app_type)) {
            if (notification.key == 4) {
                intent = new Intent(context, SnsFileComment.class);
            } else if (notification.key == 3) {
                intent = new Intent(context, FileActivity2.class);
            }
        } else if ("jw_app_folder".equals(notification.app_type)) {
            intent = new Intent(context, FileActivity2.class);
        } else if ("jw_app_group".equals(notification.app_type)) {
            intent = new Intent(context, GroupDetailActivity3.class);
        } else if ("jw_app_joymail".equals(notification.app_type)) {
            if (notification.key == 15) {
                intent = new Intent(context, MailActivity.class);
            } else if (notification.key == 20) {
                intent = new Intent(context, CommentEmail.class);
            } else if (notification.key == 21) {
                intent = new Intent(context, MailListSecondaryActivity.class);
            }
            // This changes the caller's notification object, so the app_id extra added below
            // carries the notification id. It happens even when no intent was chosen.
            if(notification.app_id == null) {
                notification.app_id = notification.id;
            }
        } else if ("jw_app_sys".equals(notification.app_type) || "sys".equals(notification.app_type)) {
            // Key 110 opens the main screen with the target domain, and key 1 opens a person's
            // home page with app_id as the user id. Other keys give null.
            if (notification.key == 110) {
                intent = new Intent(context, MainActivity.class);
                intent.putExtra("SwitchingDomain", notification.domain_id);
            } else if (notification.key == 1) {
                intent = new Intent(context, PersonHomeActivity.class);
                intent.putExtra(PersonHomeActivity.UID, notification.app_id);
            }
        } else {
            // Any unrecognized app_type, including null, falls back to the main screen.
            intent = new Intent(context, MainActivity.class);
        }
        if (intent != null) {
            intent.putExtra("app_id", notification.app_id);
            intent.putExtra("DomainID", notification.domain_id);
        }
        return intent;
    }
}

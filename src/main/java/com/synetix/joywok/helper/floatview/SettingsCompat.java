/*
 * Checks and requests the permission to draw over other apps. Before Android M the check always
 * reports true, and the request opens the app details screen instead of the overlay permission
 * screen.
 */
package com.synetix.joywok.helper.floatview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Permission to draw over other apps (floating call window).
 */
public class SettingsCompat {

    public static boolean canDrawOverlays(Context context) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /** Opens the system screen where the user grants the permission. */
    public static void manageDrawOverlays(Context context) {
        Intent intent;
        // Both intents name this app through a "package:" URI, so the settings screen opens on
        // this app's entry.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
        }
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if ( !(context instanceof Activity) ) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Failures such as no screen being able to handle the intent are printed and swallowed, so
        // this method does not throw.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

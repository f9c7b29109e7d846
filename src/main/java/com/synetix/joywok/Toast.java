package com.synetix.joywok;

import android.content.Context;

/**
 * The app's toast: same calls as android.widget.Toast, shown through the application context so a
 * toast may outlive the screen that made it.
 */
public class Toast {
    public static final int LENGTH_SHORT = android.widget.Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = android.widget.Toast.LENGTH_LONG;

    private final android.widget.Toast mToast;

    private Toast(android.widget.Toast toast) {
        mToast = toast;
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return new Toast(android.widget.Toast.makeText(context.getApplicationContext(), text, duration));
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getText(resId), duration);
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        mToast.setGravity(gravity, xOffset, yOffset);
    }

    public void show() {
        mToast.show();
    }
}

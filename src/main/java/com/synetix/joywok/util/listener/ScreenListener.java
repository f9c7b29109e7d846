/*
 * Turns the screen on, screen off and user-present broadcasts into calls on one
 * ScreenStateListener, and keeps the static isScreenOn flag in step with them. begin stores the
 * listener, registers the receiver on the context, and seeds the flag from PowerManager. stop
 * unregisters the receiver and drops the listener. The flag is static, so every instance writes to
 * the same value.
 */
package com.synetix.joywok.util.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * Listens for screen on / off and unlock.
 */
public class ScreenListener {

    /**
     * Whether the screen is on. During onScreenOff it still holds the state before the screen
     * went off, so a listener can tell the user locking an awake phone.
     */
    public static boolean isScreenOn = true;

    private Context mContext;
    private ScreenBroadcastReceiver mReceiver;
    private ScreenStateListener mListener;

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }

    /**
     * Only creates the receiver. Nothing is registered until begin is called.
     */
    public ScreenListener(Context context) {
        mContext = context;
        mReceiver = new ScreenBroadcastReceiver();
    }

    public void begin(ScreenStateListener listener) {
        mListener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mContext.registerReceiver(mReceiver, filter);
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if ( pm != null ) {
            // No broadcast reports the state that already holds at registration, so the flag is
            // read from isInteractive once here.
            isScreenOn = pm.isInteractive();
        }
    }

    public void stop() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. A stop before begin, or a second stop, is therefore ignored.
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
        mListener = null;
    }

    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( Intent.ACTION_SCREEN_ON.equals(action) ) {
                isScreenOn = true;
                if ( mListener != null ) mListener.onScreenOn();
            } else if ( Intent.ACTION_SCREEN_OFF.equals(action) ) {
                // The listener is called before the flag is cleared, which is what lets
                // onScreenOff see the earlier state.
                if ( mListener != null ) mListener.onScreenOff();
                isScreenOn = false;
            } else if ( Intent.ACTION_USER_PRESENT.equals(action) ) {
                // An unlock also counts as the screen being on, in case the on broadcast was not
                // seen.
                isScreenOn = true;
                if ( mListener != null ) mListener.onUserPresent();
            }
        }
    }
}

package com.synetix.joywok.push;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows an arrived push message for a few seconds as a small window at the top of the screen
 * (used where the system has no heads-up notifications). Extras "bitmap", "title", "content".
 */
public class FloatNotifyService extends Service {
    private static final long SHOW_MILLIS = 3000;

    private WindowManager mWindowManager;
    private View mFloatView;
    private final Handler mHandler = new Handler();
    private final Runnable mRemoveTask = new Runnable() {
        @Override
        public void run() {
            removeFloat();
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this))) {
            stopSelf();
            return START_NOT_STICKY;
        }
        removeFloat();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBackgroundColor(0xEE333333);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        Bitmap bitmap = intent.getParcelableExtra("bitmap");
        if (bitmap != null) {
            ImageView icon = new ImageView(this);
            icon.setImageBitmap(bitmap);
            layout.addView(icon, new LinearLayout.LayoutParams(pad * 5, pad * 5));
        }
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad, 0, 0, 0);
        TextView title = new TextView(this);
        title.setTextColor(0xFFFFFFFF);
        title.setText(intent.getStringExtra("title"));
        TextView content = new TextView(this);
        content.setTextColor(0xFFDDDDDD);
        content.setText(intent.getStringExtra("content"));
        texts.addView(title);
        texts.addView(content);
        layout.addView(texts);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.removeCallbacks(mRemoveTask);
                mRemoveTask.run();
            }
        });

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        try {
            mWindowManager.addView(layout, params);
            mFloatView = layout;
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHandler.removeCallbacks(mRemoveTask);
        mHandler.postDelayed(mRemoveTask, SHOW_MILLIS);
        return START_NOT_STICKY;
    }

    private void removeFloat() {
        if (mFloatView != null && mWindowManager != null) {
            try {
                mWindowManager.removeView(mFloatView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mFloatView = null;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mRemoveTask);
        removeFloat();
        super.onDestroy();
    }
}

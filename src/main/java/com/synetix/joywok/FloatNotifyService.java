package com.synetix.joywok;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Floating notice at the top of the screen for a push message (used before API 21, which has no
 * heads-up notifications). Extras: "bitmap" (Bitmap), "title", "content". The notice goes away
 * after a few seconds or when tapped; the service stops when none is left.
 */
public class FloatNotifyService extends Service {

    private static final long SHOW_TIME = 4000; // ms

    private WindowManager mWindowManager;
    private View mFloatView;
    private Handler mHandler = new Handler();

    private Runnable mRemoveTask = new Runnable() {
        @Override
        public void run() {
            removeFloatView();
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bitmap bmp = intent.getParcelableExtra("bitmap");
            String title = intent.getStringExtra("title");
            String content = intent.getStringExtra("content");
            showFloatView(bmp, title, content);
        }
        return START_NOT_STICKY;
    }

    @SuppressWarnings("deprecation")
    private void showFloatView(Bitmap bmp, String title, String content) {
        removeFloatView();
        mHandler.removeCallbacks(mRemoveTask);

        mFloatView = LayoutInflater.from(this).inflate(R.layout.float_notify, null);
        ImageView ivIcon = (ImageView) mFloatView.findViewById(R.id.iv_icon);
        TextView tvTitle = (TextView) mFloatView.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) mFloatView.findViewById(R.id.tv_content);
        if (bmp != null) {
            ivIcon.setImageBitmap(bmp);
        }
        tvTitle.setText(title == null ? "" : title);
        tvContent.setText(content == null ? "" : content);
        mFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.removeCallbacks(mRemoveTask);
                mRemoveTask.run();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        try {
            mWindowManager.addView(mFloatView, lp);
        } catch (Exception e) {
            // 没有悬浮窗权限
            e.printStackTrace();
            mFloatView = null;
            stopSelf();
            return;
        }
        mHandler.postDelayed(mRemoveTask, SHOW_TIME);
    }

    private void removeFloatView() {
        if (mFloatView != null) {
            try {
                mWindowManager.removeView(mFloatView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mFloatView = null;
        }
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mRemoveTask);
        removeFloatView();
        super.onDestroy();
    }
}

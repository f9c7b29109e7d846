/*
 * Shows a small draggable overlay with a call timer directly through WindowManager, without a
 * service, tied to the Activity passed in. showFloatWindow adds the view at the top-left corner.
 * Touch drags move it, and on release it slides horizontally to the nearer screen edge.
 * hideFloatWindow cancels any running slide and removes the view. Screen size, touch slop and
 * status bar height are read once in the constructor and used to turn raw touch positions into
 * window coordinates. The showing flag makes timer updates and removal apply only while the view
 * is attached.
 */
package com.synetix.joywok.yochat.media;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.R;
import com.synetix.joywok.helper.floatview.SettingsCompat;
import com.synetix.joywok.util.DeviceUtil;

import java.lang.reflect.Field;

/**
 * AlertWindow显示
 */

public class ChatFloatingWindow {
    private Context mContext = null;

    private WindowManager mWindowManager = null;
    private WindowManager.LayoutParams mWinParams = null;

    private View mFloatingView = null;
    private TextView mTvTimer = null;
    /**
     * Applied to the inner lay_on_line view each time the window is shown, so it must be set
     * before showFloatWindow to take effect.
     */
    private View.OnClickListener mClickListener = null;

    /**
     * True only between addView in showFloatWindow and the matching removeView.
     */
    private boolean showing = false;
    /**
     * Distance in pixels a finger must move before the window follows it.
     */
    private int mTouchSlop = 0;
    /**
     * Filled by getStatusBarHeight, which only measures while this is still 0.
     */
    private int statusBarHeight = 0;  //状态栏高度，如果不处理，小窗口会到状态栏位置
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * The running slide-to-edge animation. A new touch or a hide cancels it so it stops moving the
     * window.
     */
    private ValueAnimator mToSideAnimator = null;

    public ChatFloatingWindow(Activity context) {
        mContext = context;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        statusBarHeight = getStatusBarHeight(context);
        int[] screenWH = DeviceUtil.getScreenWH(context);
        screenWidth = screenWH[0];
        screenHeight = screenWH[1];
    }

    /**
     * Unlike the activity versions, this always shows the dialog when drawing is not allowed, and
     * it returns false in that case.
     */
    public static boolean checkFloatPermissionOrAsk(final Context context) {
        boolean result = false;
        if (SettingsCompat.canDrawOverlays(context)) {
            result = true;
        } else {
            new AlertDialogPro.Builder(context)
                    .setMessage(R.string.remind_open_permisson_for_floating)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            SettingsCompat.manageDrawOverlays(context);
                        }
                    })
                    .show();
        }
        return result;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    public void hideFloatWindow() {
        if (mToSideAnimator != null) {
            mToSideAnimator.cancel();
        }
        if (showing && mWindowManager != null && mFloatingView != null) {
            mWindowManager.removeView(mFloatingView);
            showing = false;
        }
    }

    public void showFloatWindow() {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        }

        // Fresh params on each show, so a window shown again starts at the top-left corner rather
        // than where it was left. TYPE_PHONE draws above other apps and needs the overlay grant.
        // FLAG_NOT_TOUCH_MODAL lets touches outside the view reach the windows below.
        mWinParams = new WindowManager.LayoutParams();
        mWinParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        mWinParams.format = PixelFormat.RGBA_8888;
        mWinParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        mWinParams.gravity = Gravity.CENTER;
        mWinParams.x = 100;
        mWinParams.y = 100;
        mWinParams.format = PixelFormat.RGBA_8888;
        mWinParams.gravity = Gravity.LEFT | Gravity.TOP;
        mWinParams.x = 0;
        mWinParams.y = 0;
        mWinParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mWinParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        initViews();
        mWindowManager.addView(mFloatingView, mWinParams);
        showing = true;
    }

    public void updateTimerText(String timeStr) {
        if (showing) {
            mTvTimer.setText(timeStr);
            // Relayout after the text changes so the wrap-content window resizes to the new text
            // width.
            mWindowManager.updateViewLayout(mFloatingView, mWinParams);
        }
    }

    private void initViews() {
        if (mFloatingView == null) {
            mFloatingView = View.inflate(mContext, R.layout.win_floatting_group_video, null);
            mTvTimer = (TextView) mFloatingView.findViewById(R.id.tv_timer);
        }

        // Listeners go on lay_on_line rather than the root, so only that area drags and clicks.
        View lay_on_line = mFloatingView.findViewById(R.id.lay_on_line);
        lay_on_line.setOnClickListener(mClickListener);
        lay_on_line.setOnTouchListener(mWinTouchListener);
    }

    /**
     * Drag logic. getX/getY are relative to the touched view and getRawX/getRawY to the screen.
     * Subtracting the inner down point from the raw point gives the window's top-left, so the same
     * spot of the view stays under the finger.
     */
    private View.OnTouchListener mWinTouchListener = new View.OnTouchListener() {
        private long   downTime   = 0;
        private float  touchX     = 0.0f;
        private float  touchY     = 0.0f;
        private float  startInnerX = 0.0f;
        private float  startInnerY = 0.0f;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mToSideAnimator != null) {
                        mToSideAnimator.cancel();
                    }
                    // The down time and the inner touch point are kept for the release step.
                    downTime = System.currentTimeMillis();
                    touchX = event.getX();
                    touchY = event.getY();
                    startInnerX = touchX;
                    startInnerY = touchY;
                    break;

                case MotionEvent.ACTION_UP:
                    float nRawX = event.getRawX();
                    float nRawY = event.getRawY();
                    float pX = nRawX - startInnerX;
                    // Raw Y counts from the top of the screen, but the window Y here is placed
                    // below the status bar, hence the subtraction.
                    float pY = nRawY - startInnerY - statusBarHeight;

                    int vWidth = mFloatingView.getMeasuredWidth();
                    // Picks the nearer edge by the view's center. With screenWidth 1080 and vWidth
                    // 200, a left of 400 gives center 500 < 540 and slides to 0. A left of 500
                    // gives 600 and slides to 880.
                    boolean inLeft = (pX + vWidth/2 < screenWidth / 2);
                    float endX;
                    if (inLeft) {
                        endX = 0.0f;
                    } else {
                        endX = (float)(screenWidth - vWidth);
                    }
                    animationToEdge(pX, endX, pY);
                    // Returning true for a press longer than 200 ms consumes the up event, so the
                    // click listener does not fire after a drag or long press. Quicker presses
                    // fall through and count as a click.
                    result = (System.currentTimeMillis() - downTime) > 200L;

                    touchX = 0.0f;
                    touchY = 0.0f;
                    startInnerX = 0.0f;
                    startInnerY = 0.0f;
                    downTime  = 0L;
                    break;

                case MotionEvent.ACTION_MOVE:
                    float tX = event.getX();
                    float tY = event.getY();
                    float offsetX = tX - touchX;
                    float offsetY = tY - touchY;
                    // The window moves only once the finger has passed the touch slop from the
                    // last applied point. touchX/Y then advance, so later steps compare against
                    // the new point.
                    if (Math.abs(offsetX) > mTouchSlop || Math.abs(offsetY) > mTouchSlop) {
                        moveWindow(event.getRawX() - startInnerX, event.getRawY() - startInnerY - statusBarHeight);
                        touchX = tX;
                        touchY = tY;
                    }

                default:
                    break;
            }
            return result;
        }
    };

    /**
     * Slides X from startX to endX over 300 ms while Y stays fixed; the new animator replaces the
     * stored reference.
     */
    private void animationToEdge(float startX, float endX, float y) {
        mToSideAnimator = ValueAnimator.ofFloat(startX, endX);
        mToSideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float curX = (float)animation.getAnimatedValue();
                moveWindow(curX, y);
            }
        });
        mToSideAnimator.setDuration(300L);
        mToSideAnimator.start();
    }

    /**
     * The casts truncate toward zero, so 12.7 becomes 12, and the window is relaid out on every
     * call.
     */
    private void moveWindow(float x, float y) {
        mWinParams.x = (int) x;
        mWinParams.y = (int) y;
        mWindowManager.updateViewLayout(mFloatingView, mWinParams);
    }

    /**
     * First takes the top of the visible display frame. If that is 0, it reads the platform's
     * internal status_bar_height dimension by reflection. If both fail, the height stays 0 and the
     * exception is only printed.
     */
    private int getStatusBarHeight(Activity activity) {
        if (statusBarHeight == 0) {
            Rect frame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            statusBarHeight = frame.top;
            if (statusBarHeight == 0) {
                try {
                    Class<?> c = Class.forName("com.android.internal.R$dimen");
                    Object o = c.newInstance();
                    Field field = c.getField("status_bar_height");
                    int x = (Integer) field.get(o);
                    statusBarHeight = activity.getResources().getDimensionPixelSize(x);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return statusBarHeight;
    }

}

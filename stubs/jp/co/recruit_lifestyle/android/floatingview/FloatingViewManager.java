// Stand-in for the FloatingView library (jp.co.recruit_lifestyle.android.floatingview): puts views over other apps through the WindowManager; a view can be dragged, and a tap still reaches its click listener.
package jp.co.recruit_lifestyle.android.floatingview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps each added view in a frame that drags its own overlay window and removes all such windows
 * at once; unlike the library, this stub never slides a released view to a screen edge and shows
 * no trash area.
 */
public class FloatingViewManager {

    public static final int MOVE_DIRECTION_DEFAULT = 0;

    private final Context mContext;
    private final FloatingViewListener mListener;
    private final WindowManager mWindowManager;
    private final List<View> mWindowViews = new ArrayList<>();
    private boolean mTrashViewEnabled = true;

    public FloatingViewManager(Context context, FloatingViewListener listener) {
        mContext = context;
        mListener = listener;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /** This stand-in has no trash area; the flag is only kept. */
    public void setTrashViewEnabled(boolean enabled) {
        mTrashViewEnabled = enabled;
    }

    public void addViewToWindow(View view, Options options) {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // the start place is kept on the screen
        params.x = clamp(options.floatingViewX, 0, metrics.widthPixels - view.getMeasuredWidth());
        params.y = Math.max(0, (metrics.heightPixels - view.getMeasuredHeight()) / 2);

        final FrameLayout holder = new DragFrame(view.getContext(), params);
        holder.addView(view);
        mWindowManager.addView(holder, params);
        mWindowViews.add(holder);
    }

    public void removeAllViewToWindow() {
        for ( View view : mWindowViews ) {
            try {
                mWindowManager.removeViewImmediate(view);
            } catch (IllegalArgumentException e) {
                // already gone
            }
            if ( view instanceof FrameLayout ) {
                ((FrameLayout) view).removeAllViews();
            }
        }
        mWindowViews.clear();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, Math.max(min, max)));
    }

    // Moves its window with the finger once the finger has gone past the touch slop.
    private class DragFrame extends FrameLayout {
        private final WindowManager.LayoutParams mParams;
        private final int mTouchSlop;
        private float mDownRawX, mDownRawY;
        private int mStartX, mStartY;
        private boolean mDragging;

        DragFrame(Context context, WindowManager.LayoutParams params) {
            super(context);
            mParams = params;
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            track(ev);
            return mDragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            track(ev);
            return true;
        }

        private void track(MotionEvent ev) {
            switch ( ev.getActionMasked() ) {
                case MotionEvent.ACTION_DOWN:
                    mDownRawX = ev.getRawX();
                    mDownRawY = ev.getRawY();
                    mStartX = mParams.x;
                    mStartY = mParams.y;
                    mDragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getRawX() - mDownRawX;
                    float dy = ev.getRawY() - mDownRawY;
                    if ( !mDragging && Math.hypot(dx, dy) > mTouchSlop ) {
                        mDragging = true;
                    }
                    if ( mDragging ) {
                        mParams.x = mStartX + (int) dx;
                        mParams.y = mStartY + (int) dy;
                        mWindowManager.updateViewLayout(this, mParams);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if ( mDragging && mListener != null ) {
                        // isFinishing is always false in this stub because there is no trash area;
                        // the library passes true when the view is released over its trash.
                        mListener.onTouchFinished(false, mParams.x, mParams.y);
                    }
                    mDragging = false;
                    break;
                default:
                    break;
            }
        }
    }

    public static class Options {
        /** Left edge of the view, in pixels; kept on the screen. The view starts halfway down. */
        public int floatingViewX = 0;
        /**
         * Nothing in this stub reads this; in the library the default direction moves a released
         * view to the nearer side edge.
         */
        public int moveDirection = MOVE_DIRECTION_DEFAULT;
    }
}

/*
 * Makes a TextView draggable by its translation. While it is dragged, a BandDrawable on the root
 * view's overlay is drawn from the badge's resting centre to its current centre. The band shows
 * only while the drag distance is within breakDistance. An ACTION_UP past that distance hides the
 * view, resets its translation and calls onDragDelete; any other end animates the badge back.
 * mDownX, mDownY and mDragging hold the state of one gesture.
 */
package com.synetix.joywok.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Unread badge that can be dragged away: while it is near its place a band in the connected
 * colour joins it to its place; released far enough away it disappears and the listener is
 * told (clear all unread); released near, it goes back.
 */
public class DragDeleteTextView extends TextView {

    public interface OnDragListener {
        void onDragDelete(DragDeleteTextView view);
    }

    private OnDragListener mDragListener;
    /**
     * ARGB colour of the band. BandDrawable reads it on each draw, so a new value shows from the
     * next redraw.
     */
    private int mConnectedColor = 0xFFCC0000;
    private float mDownX, mDownY;
    private boolean mDragging = false;
    private final BandDrawable mBand = new BandDrawable();

    public DragDeleteTextView(Context context) {
        super(context);
    }

    public DragDeleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragDeleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setConnectedColor(int color) {
        mConnectedColor = color;
    }

    public void setOnDragListener(OnDragListener listener) {
        mDragListener = listener;
    }

    // beyond this distance the badge lets go of its place
    private float breakDistance() {
        // Three times the larger side. For example, a 20×30 badge breaks away beyond 90 px.
        return Math.max(getWidth(), getHeight()) * 3f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch ( event.getActionMasked() ) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because view-relative ones would shift as the
                // translation moves the view under the finger.
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mDragging = true;
                if ( getParent() != null ) {
                    // Keeps a scrolling parent from taking over the gesture once the drag has
                    // started.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                showBand(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if ( mDragging ) {
                    setTranslationX(event.getRawX() - mDownX);
                    setTranslationY(event.getRawY() - mDownY);
                    updateBand();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if ( mDragging ) {
                    mDragging = false;
                    showBand(false);
                    float dx = getTranslationX();
                    float dy = getTranslationY();
                    // ACTION_CANCEL never deletes. Only a real release beyond the break distance
                    // does.
                    boolean broke = event.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.hypot(dx, dy) > breakDistance();
                    if ( broke ) {
                        setVisibility(View.GONE);
                        // The translation is reset so that, if the view is made visible again, it
                        // sits at its place.
                        setTranslationX(0);
                        setTranslationY(0);
                        if ( mDragListener != null ) {
                            mDragListener.onDragDelete(this);
                        }
                    } else {
                        // A short 150 ms slide back to the resting position.
                        animate().translationX(0).translationY(0).setDuration(150).start();
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private ViewGroup overlayHost() {
        View root = getRootView();
        // The overlay API needs a ViewGroup. With any other root, showBand and updateBand do
        // nothing.
        return root instanceof ViewGroup ? (ViewGroup) root : null;
    }

    private void showBand(boolean show) {
        ViewGroup host = overlayHost();
        if ( host == null ) {
            return;
        }
        // Removing first means repeated showBand(true) calls never add the band twice, and
        // showBand(false) simply leaves it removed.
        host.getOverlay().remove(mBand);
        if ( show ) {
            // The band covers the whole host, so it can be drawn anywhere the badge is dragged.
            mBand.setBounds(0, 0, host.getWidth(), host.getHeight());
            host.getOverlay().add(mBand);
            updateBand();
        }
    }

    private void updateBand() {
        int[] loc = new int[2];
        int[] hostLoc = new int[2];
        ViewGroup host = overlayHost();
        if ( host == null ) {
            return;
        }
        getLocationInWindow(loc);
        host.getLocationInWindow(hostLoc);
        // the place: where the badge sits without translation
        float cx = loc[0] - hostLoc[0] - getTranslationX() + getWidth() / 2f;
        float cy = loc[1] - hostLoc[1] - getTranslationY() + getHeight() / 2f;
        // For example, with loc (100,200), hostLoc (0,50), translation (40,0) and a 20×20 badge:
        // cx = 100 − 0 − 40 + 10 = 70 and cy = 200 − 50 + 10 = 160. The band ends at (110,160)
        // with radius 10, and it is connected because 40 ≤ 60.
        mBand.set(cx, cy, cx + getTranslationX(), cy + getTranslationY(),
                Math.min(getWidth(), getHeight()) / 2f,
                Math.hypot(getTranslationX(), getTranslationY()) <= breakDistance());
        // Redraws the overlay with the new geometry.
        mBand.invalidateSelf();
    }

    private class BandDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float x0, y0, x1, y1, radius;
        private boolean connected;

        void set(float x0, float y0, float x1, float y1, float radius, boolean connected) {
            this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
            this.radius = radius;
            this.connected = connected;
        }

        @Override
        public void draw(Canvas canvas) {
            // Once the badge has passed the break distance, nothing is drawn, which shows the band
            // has snapped.
            if ( !connected ) {
                return;
            }
            paint.setColor(mConnectedColor);
            paint.setStyle(Paint.Style.FILL);
            // A dot at the resting place, then a line whose width is the radius. Round caps make
            // both ends rounded by half that width.
            canvas.drawCircle(x0, y0, radius * 0.7f, paint);
            paint.setStrokeWidth(radius);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(x0, y0, x1, y1, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT because the band covers only part of its bounds.
            return PixelFormat.TRANSLUCENT;
        }
    }
}

/*
 * Draws a ring sized to the smaller side of the padded area and centred in it. The stroke is a
 * tenth of that size but at least 2 px. A progress arc starts at the top (−90°) and sweeps 360 ×
 * progress / 100 degrees over a full background circle.
 */
package com.synetix.joywok.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress as a ring: a full circle in the circle colour and, over it, an arc clockwise from
 * the top for progress out of 100 in the progress colour.
 */
public class RoundProgressBar extends View {

    /**
     * The progress scale. Progress is a whole number out of this.
     */
    private static final int MAX = 100;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mCricleColor = 0xFFD1D1D1;
    private int mCricleProgressColor = 0xFF4CAF50;
    private int mProgress = 0;

    public RoundProgressBar(Context context) {
        super(context);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCricleColor(int color) {
        mCricleColor = color;
        invalidate();
    }

    public void setCricleProgressColor(int color) {
        mCricleProgressColor = color;
        invalidate();
    }

    /** progress in 0..100; values outside are clamped */
    public synchronized void setProgress(int progress) {
        // For example, 150 becomes 100 and −5 becomes 0.
        mProgress = Math.max(0, Math.min(MAX, progress));
        // postInvalidate, unlike invalidate, can be called from a thread other than the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // With no room left inside the padding, nothing is drawn.
        if ( size <= 0 ) {
            return;
        }
        float stroke = Math.max(2f, size / 10f);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Half the stroke is taken off, so the ring's outer edge stays inside size. For example, a
        // 200×100 view with no padding gives size 100, stroke 10, radius 45 and centre (100,50).
        float radius = size / 2f - stroke / 2f;

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(mCricleColor);
        canvas.drawCircle(cx, cy, radius, mPaint);

        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mPaint.setColor(mCricleProgressColor);
        // The sweep is computed in float, so for example 25 gives 90° and 1 gives 3.6° rather than
        // a truncated value.
        canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mPaint);
    }
}

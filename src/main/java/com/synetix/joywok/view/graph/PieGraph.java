package com.synetix.joywok.view.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Ring chart: each slice is an arc of the ring in proportion to its value, clockwise from the
 * top; thickness is the ring's width in pixels.
 */
public class PieGraph extends View {

    private final ArrayList<PieSlice> mSlices = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mThickness = 50;

    public PieGraph(Context context) {
        super(context);
        init();
    }

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.BUTT);
    }

    public void setThickness(int thickness) {
        mThickness = thickness;
        invalidate();
    }

    public void addSlice(PieSlice slice) {
        mSlices.add(slice);
        invalidate();
    }

    public void removeSlices() {
        mSlices.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = 0;
        for ( PieSlice slice : mSlices ) {
            total += Math.max(0, slice.getValue());
        }
        if ( total <= 0 ) {
            return;
        }
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        float half = mThickness / 2f;
        float left = getPaddingLeft() + (w - size) / 2f + half;
        float top = getPaddingTop() + (h - size) / 2f + half;
        mRect.set(left, top, left + size - mThickness, top + size - mThickness);
        mPaint.setStrokeWidth(mThickness);

        float start = -90;
        for ( PieSlice slice : mSlices ) {
            float sweep = 360f * Math.max(0, slice.getValue()) / total;
            mPaint.setColor(slice.getColor());
            canvas.drawArc(mRect, start, sweep, false, mPaint);
            start += sweep;
        }
    }
}

// Stand-in for MPAndroidChart (com.github.mikephil.charting.charts): a view that draws a pie from its PieData, with value texts and a legend.
package com.github.mikephil.charting.charts;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class PieChart extends View {

    private PieData mData;
    /**
     * The description is never drawn in this stub, whatever isEnabled says. The library draws its
     * text in a corner of the chart when enabled.
     */
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private boolean mUsePercentValues = false;
    private boolean mDrawHole = true;
    private boolean mDrawCenterText = true;
    private boolean mDrawEntryLabels = true;
    /**
     * Rotation, tap highlighting, drag friction and center text are only stored and never read.
     * This pie cannot be spun or tapped and shows no center text, unlike the library.
     */
    private boolean mRotationEnabled = true;
    private boolean mHighlightPerTap = true;
    private float mDragDecelerationFrictionCoef = 0.9f;
    private float mRotationAngle = 270f;
    private float mOffsetLeft, mOffsetTop, mOffsetRight, mOffsetBottom;
    // Animation progress: 1 draws the full pie.
    private float mPhaseY = 1f;

    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBox = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(PieData data) {
        mData = data;
        invalidate();
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    /** Extra room around the chart, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mOffsetLeft = left;
        mOffsetTop = top;
        mOffsetRight = right;
        mOffsetBottom = bottom;
        invalidate();
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = coef;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    /** Angle of the first slice's start, in degrees clockwise from 3 o'clock. */
    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
        invalidate();
    }

    /** Highlights the given values; this pie keeps no highlight, so it only redraws. */
    public void highlightValues(Object[] highs) {
        invalidate();
    }

    /** Grows the slices from nothing to full over the given time. */
    public void animateY(int durationMillis, final Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                return easing != null ? easing.ease(input) : input;
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mPhaseY = 0f;
        animator.start();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if ( mData == null || mData.getDataSet() == null ) {
            return;
        }
        PieDataSet set = mData.getDataSet();
        List<PieEntry> entries = set.getEntries();

        float left = getPaddingLeft() + dp(mOffsetLeft);
        float top = getPaddingTop() + dp(mOffsetTop);
        float right = getWidth() - getPaddingRight() - dp(mOffsetRight);
        float bottom = getHeight() - getPaddingBottom() - dp(mOffsetBottom);

        // legend first: outside of the pie it takes its width from one side
        float legendWidth = drawLegend(canvas, set, entries, left, top, right, bottom);
        // Only a vertical legend outside the pie shrinks the pie's area. A horizontal one is drawn
        // over the chart, whereas the library also reserves height for a legend at the top or
        // bottom.
        if ( !mLegend.isDrawInsideEnabled() && mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL ) {
            if ( mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT ) {
                right -= legendWidth;
            } else if ( mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT ) {
                left += legendWidth;
            }
        }
        mViewPortHandler.getContentRect().set(left, top, right, bottom);

        float total = 0f;
        for ( PieEntry entry : entries ) {
            total += Math.abs(entry.getValue());
        }
        if ( total <= 0f || right <= left || bottom <= top ) {
            return;
        }

        float radius = Math.min(right - left, bottom - top) / 2f - dp(set.getSelectionShift());
        if ( radius <= 0f ) {
            return;
        }
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        mCircleBox.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // slices
        mSlicePaint.setStyle(Paint.Style.FILL);
        float angle = mRotationAngle;
        float[] sweeps = new float[entries.size()];
        for ( int i = 0; i < entries.size(); i++ ) {
            sweeps[i] = Math.abs(entries.get(i).getValue()) / total * 360f * mPhaseY;
            if ( sweeps[i] > 0f ) {
                mSlicePaint.setColor(set.getColor(i));
                canvas.drawArc(mCircleBox, angle, sweeps[i], true, mSlicePaint);
            }
            angle += sweeps[i];
        }

        // gaps between slices
        float gap = dp(set.getSliceSpace());
        // Gaps are white strokes painted along each slice's starting radius, unlike the library,
        // which shrinks the slices and leaves the space empty.
        if ( gap > 0f ) {
            mSlicePaint.setColor(Color.WHITE);
            mSlicePaint.setStrokeWidth(gap);
            angle = mRotationAngle;
            for ( int i = 0; i < sweeps.length; i++ ) {
                if ( sweeps[i] > 0f && sweeps[i] < 360f ) {
                    double rad = Math.toRadians(angle);
                    canvas.drawLine(cx, cy, cx + (float) (radius * Math.cos(rad)),
                            cy + (float) (radius * Math.sin(rad)), mSlicePaint);
                }
                angle += sweeps[i];
            }
        }

        if ( mDrawHole ) {
            mSlicePaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius * 0.5f, mSlicePaint);
        }

        // value texts in the middle of each slice
        if ( set.isDrawValuesEnabled() || mDrawEntryLabels ) {
            mTextPaint.setColor(mData.getValueTextColor());
            mTextPaint.setTextSize(sp(mData.getValueTextSize()));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            float textRadius = mDrawHole ? radius * 0.75f : radius * 0.6f;
            IValueFormatter formatter = set.getValueFormatter();
            angle = mRotationAngle;
            for ( int i = 0; i < entries.size(); i++ ) {
                PieEntry entry = entries.get(i);
                double rad = Math.toRadians(angle + sweeps[i] / 2f);
                float x = cx + (float) (textRadius * Math.cos(rad));
                float y = cy + (float) (textRadius * Math.sin(rad));
                if ( set.isDrawValuesEnabled() ) {
                    float value = mUsePercentValues ? Math.abs(entry.getValue()) / total * 100f : entry.getValue();
                    String text = formatter != null
                            ? formatter.getFormattedValue(value, entry, 0, mViewPortHandler)
                            : String.valueOf(value);
                    if ( text != null && text.length() > 0 ) {
                        canvas.drawText(text, x, y, mTextPaint);
                    }
                }
                if ( mDrawEntryLabels && entry.getLabel() != null && sweeps[i] > 0f ) {
                    canvas.drawText(entry.getLabel(), x, y + mTextPaint.getTextSize(), mTextPaint);
                }
                angle += sweeps[i];
            }
        }
    }

    // Draws the legend (a colour box and the label of each entry) and returns the width it takes.
    private float drawLegend(Canvas canvas, PieDataSet set, List<PieEntry> entries,
                             float left, float top, float right, float bottom) {
        if ( entries.isEmpty() ) {
            return 0f;
        }
        mTextPaint.setColor(mLegend.getTextColor());
        mTextPaint.setTextSize(sp(10f));
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        float box = dp(8f);
        float boxGap = dp(4f);
        float lineHeight = Math.max(box, mTextPaint.getTextSize()) + dp(mLegend.getYEntrySpace()) + dp(3f);
        float textWidth = 0f;
        for ( PieEntry entry : entries ) {
            if ( entry.getLabel() != null ) {
                textWidth = Math.max(textWidth, mTextPaint.measureText(entry.getLabel()));
            }
        }
        boolean vertical = mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        float itemWidth = box + boxGap + textWidth + dp(6f);
        float width = vertical ? itemWidth : itemWidth * entries.size();
        float height = vertical ? lineHeight * entries.size() : lineHeight;

        float x;
        switch ( mLegend.getHorizontalAlignment() ) {
            case RIGHT:
                x = right - width;
                break;
            case CENTER:
                x = (left + right - width) / 2f;
                break;
            default:
                x = left;
                break;
        }
        float y;
        switch ( mLegend.getVerticalAlignment() ) {
            case TOP:
                y = top;
                break;
            case CENTER:
                y = (top + bottom - height) / 2f;
                break;
            default:
                y = bottom - height;
                break;
        }

        mSlicePaint.setStyle(Paint.Style.FILL);
        for ( int i = 0; i < entries.size(); i++ ) {
            float ix = vertical ? x : x + itemWidth * i;
            float iy = vertical ? y + lineHeight * i : y;
            float mid = iy + lineHeight / 2f;
            mSlicePaint.setColor(set.getColor(i));
            canvas.drawRect(ix, mid - box / 2f, ix + box, mid + box / 2f, mSlicePaint);
            String label = entries.get(i).getLabel();
            if ( label != null ) {
                canvas.drawText(label, ix + box + boxGap, mid + mTextPaint.getTextSize() / 3f, mTextPaint);
            }
        }
        return width;
    }
}

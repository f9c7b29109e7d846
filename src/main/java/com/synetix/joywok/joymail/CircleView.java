/*
 * A TextView drawn over a filled circle as wide as its shorter side, centred in the view;
 * setBackgroundColor is redirected to the circle's paint, so the view's real background is left
 * unchanged.
 */
package com.synetix.joywok.joymail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn on a filled circle; setBackgroundColor sets the circle's colour (letter badge
 * of a mail, colour dot of a tag).
 */
public class CircleView extends TextView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Grey until setBackgroundColor is called.
        mPaint.setColor(Color.GRAY);
        // Centres the text inside the circle.
        setGravity(android.view.Gravity.CENTER);
    }

    @Override
    public void setBackgroundColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        // The circle is drawn before super.onDraw, so the text appears on top of it.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, mPaint);
        super.onDraw(canvas);
    }
}

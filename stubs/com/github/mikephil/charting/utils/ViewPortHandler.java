// Stand-in for MPAndroidChart (com.github.mikephil.charting.utils): the area a chart draws its content in.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    private final RectF mContentRect = new RectF();

    public RectF getContentRect() {
        return mContentRect;
    }
}

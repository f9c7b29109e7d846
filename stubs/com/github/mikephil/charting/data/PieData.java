// Stand-in for MPAndroidChart (com.github.mikephil.charting.data): what a PieChart shows, one data set and its value text.
package com.github.mikephil.charting.data;

import android.graphics.Color;

public class PieData {

    private final PieDataSet mDataSet;
    private float mValueTextSize = 13f;
    private int mValueTextColor = Color.BLACK;

    public PieData(PieDataSet dataSet) {
        mDataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return mDataSet;
    }

    /** Value text size, in sp. */
    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public int getValueTextColor() {
        return mValueTextColor;
    }
}

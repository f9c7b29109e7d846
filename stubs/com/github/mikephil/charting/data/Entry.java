// Stand-in for MPAndroidChart (com.github.mikephil.charting.data): one value of a chart.
package com.github.mikephil.charting.data;

public class Entry {

    private float mY;

    public Entry(float y) {
        mY = y;
    }

    public float getY() {
        return mY;
    }
}

// Stand-in for MPAndroidChart (com.github.mikephil.charting.components): the chart's description text (off when disabled).
package com.github.mikephil.charting.components;

public class Description {

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}

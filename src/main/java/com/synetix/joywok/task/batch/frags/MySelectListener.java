/*
 * Writes one list position's checkbox state into a boolean array shared with the adapter, so each
 * row needs its own instance bound to its index. A null array or an out-of-range position is
 * ignored, and nothing is written.
 */
package com.synetix.joywok.task.batch.frags;

import android.widget.CompoundButton;

class MySelectListener implements CompoundButton.OnCheckedChangeListener {
    private boolean[] allStatus = null;
    private int position = 0;

    MySelectListener(boolean[] status, int position) {
        this.allStatus = status;
        this.position = position;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if ((allStatus != null) && (position >= 0) && (position < allStatus.length)) {
            allStatus[position] = isChecked;
        }
    }
}

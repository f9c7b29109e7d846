/*
 * Relays a checkbox toggle to a shared selection set, adding or removing one contact's id, then
 * runs every registered change action.
 */
package com.synetix.joywok.task.batch.frags;

import android.widget.CompoundButton;

import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.task.helper.SelectExecutorSet;

class UserCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    private SelectExecutorSet dataSet = null;
    private GlobalContact user = null;

    public UserCheckedChangeListener(SelectExecutorSet dataSet, GlobalContact user) {
        this.dataSet = dataSet;
        this.user = user;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        if (isChecked) {
            dataSet.doSelectUser(user);
        } else {
            dataSet.doUnselectUser(user);
        }
        // Runs after both branches, so change actions fire even when the toggle altered nothing,
        // as when an already selected id is selected again.
        dataSet.doOnSelectChanged();
    }
}

/*
 * Looks up the four views behind the activity's @BindView fields by id in the given source view
 * and assigns them to the target, throwing if a required view is absent or of the wrong type.
 * unbind clears those fields and then the target reference.
 */
package com.synetix.joywok.task.batch;

import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synetix.joywok.R;
import com.synetix.joywok.view.PickerScrollView;

public class EditFormItemsActivity_ViewBinding <T extends EditFormItemsActivity> implements Unbinder {
    protected T target;

    public EditFormItemsActivity_ViewBinding(T target, View source) {
        this.target = target;

        target.toolbarActionbar = Utils.findRequiredViewAsType(source, R.id.toolbar_actionbar, "field 'toolbarActionbar'", Toolbar.class);
        target.pickerscrlllview = Utils.findRequiredViewAsType(source, R.id.pickerscrlllview, "field 'pickerscrlllview'", PickerScrollView.class);
        target.swRequired = Utils.findRequiredViewAsType(source, R.id.sw_required, "field 'swRequired'", SwitchCompat.class);
        target.swSummary = Utils.findRequiredViewAsType(source, R.id.sw_summary, "field 'swSummary'", SwitchCompat.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // Because target is nulled at the end of unbind, this check makes a second call fail
        // instead of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.toolbarActionbar = null;
        target.pickerscrlllview = null;
        target.swRequired = null;
        target.swSummary = null;

        this.target = null;
    }
}

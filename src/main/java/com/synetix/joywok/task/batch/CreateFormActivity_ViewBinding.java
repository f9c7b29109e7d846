/*
 * Looks up the activity's views by id during construction, stores them in the activity's fields
 * and wires the add-field text to the activity's onClick. unbind clears the same fields and the
 * listener and may run only once, because the second call finds no target and throws.
 */
package com.synetix.joywok.task.batch;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.synetix.joywok.R;

/**
 * Connects the activity's fields and the "add field" click to the inflated layout. unbind releases
 * them again.
 */
public class CreateFormActivity_ViewBinding<T extends CreateFormActivity> implements Unbinder {
    protected T target;

    /**
     * Kept so that unbind can detach the click listener.
     */
    private View viewTextViewAddField;

    public CreateFormActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // ButterKnife's findRequired lookups throw when the id is missing or the view has another
        // type, so a layout change fails here at bind time.
        target.toolbarActionbar = Utils.findRequiredViewAsType(source, R.id.toolbar_actionbar, "field 'toolbarActionbar'", Toolbar.class);
        target.etName = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'etName'", EditText.class);
        view = Utils.findRequiredView(source, R.id.textView_add_field, "field 'textViewAddField' and method 'onClick'");
        target.textViewAddField = Utils.castView(view, R.id.textView_add_field, "field 'textViewAddField'", TextView.class);
        viewTextViewAddField = view;
        // DebouncingOnClickListener drops further clicks that arrive within the same frame, so
        // quick double taps call onClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick();
            }
        });
        target.linearLayoutFields = Utils.findRequiredViewAsType(source, R.id.linearLayout_fields, "field 'linearLayoutFields'", LinearLayout.class);
        target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
        target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // Calling unbind twice fails here, because the target is cleared only at the end of the
        // first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.toolbarActionbar = null;
        target.etName = null;
        target.textViewAddField = null;
        target.linearLayoutFields = null;
        target.scrollView = null;
        target.layout = null;

        // Detaches the listener so that the view no longer refers back to the activity through
        // this binding.
        viewTextViewAddField.setOnClickListener(null);
        viewTextViewAddField = null;

        this.target = null;
    }
}

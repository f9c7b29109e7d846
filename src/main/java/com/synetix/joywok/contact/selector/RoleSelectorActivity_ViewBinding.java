package com.synetix.joywok.contact.selector;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synetix.joywok.R;

/**
 * Copies the toolbar and the list from the layout into the activity fields. Each lookup throws if
 * its id is missing or the view has another type.
 */
public class RoleSelectorActivity_ViewBinding<T extends RoleSelectorActivity> implements Unbinder {
    protected T target;

    public RoleSelectorActivity_ViewBinding(T target, View source) {
        this.target = target;

        target.toolbarActionbar = Utils.findRequiredViewAsType(source, R.id.toolbar_actionbar, "field 'toolbarActionbar'", Toolbar.class);
        target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", ListView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.toolbarActionbar = null;
        target.listView = null;

        this.target = null;
    }
}

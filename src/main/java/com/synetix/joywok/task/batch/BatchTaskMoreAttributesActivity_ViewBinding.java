/*
 * Connects BatchTaskMoreAttributesActivity to its layout: the constructor finds each required view
 * in source and stores it in the matching field of target, and unbind clears those fields again.
 * The layout_type row also gets a click listener that calls target.onClick. That row's view is
 * kept so unbind can detach the listener. unbind works only once; a second call finds target null
 * and throws IllegalStateException.
 */
package com.synetix.joywok.task.batch;

import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.synetix.joywok.R;
import com.synetix.joywok.yochat.MUCActivity;

public class BatchTaskMoreAttributesActivity_ViewBinding<T extends BatchTaskMoreAttributesActivity> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can remove the click listener from the type row.
   */
  private View layoutTypeView;

  public BatchTaskMoreAttributesActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // A missing required view makes the lookup throw instead of leaving the field null.
    target.toolbarActionbar = Utils.findRequiredViewAsType(source, R.id.toolbar_actionbar, "field 'toolbarActionbar'", Toolbar.class);
    target.avatarList = Utils.findRequiredViewAsType(source, R.id.avatarList, "field 'avatarList'", MUCActivity.WrapContentGridView.class);
    target.textViewType = Utils.findRequiredViewAsType(source, R.id.textView_type, "field 'textViewType'", TextView.class);
    view = Utils.findRequiredView(source, R.id.layout_type, "field 'layoutType' and method 'onClick'");
    target.layoutType = Utils.castView(view, R.id.layout_type, "field 'layoutType'", RelativeLayout.class);
    layoutTypeView = view;
    // The debouncing listener drops a click that comes right after another, so a fast double tap
    // opens the type dialog only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
    target.editTextLabelValue = Utils.findRequiredViewAsType(source, R.id.editText_label_value, "field 'editTextLabelValue'", EditText.class);
    target.layoutLabel = Utils.findRequiredViewAsType(source, R.id.layout_label, "field 'layoutLabel'", RelativeLayout.class);
    target.scMustSubmit = Utils.findRequiredViewAsType(source, R.id.sc_must_submit, "field 'scMustSubmit'", SwitchCompat.class);
    target.scOnlyTakePic = Utils.findRequiredViewAsType(source, R.id.sc_only_take_pic, "field 'scOnlyTakePic'", SwitchCompat.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.toolbarActionbar = null;
    target.avatarList = null;
    target.textViewType = null;
    target.layoutType = null;
    target.editTextLabelValue = null;
    target.layoutLabel = null;
    target.scMustSubmit = null;
    target.scOnlyTakePic = null;

    layoutTypeView.setOnClickListener(null);
    layoutTypeView = null;

    // Clearing target marks the binding as released, which the check at the top of unbind depends
    // on.
    this.target = null;
  }
}

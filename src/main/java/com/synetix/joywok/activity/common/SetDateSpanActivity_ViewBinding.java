/*
 * Fills SetDateSpanActivity's annotated view fields from the inflated layout, sends clicks on both
 * date rows to its onClick, and clears everything again in unbind. The constructor looks up each
 * required view by id and casts it to the declared type. The two row views are also kept in fields
 * so unbind can detach their listeners. Each click goes through ButterKnife's
 * DebouncingOnClickListener before reaching target.onClick.
 */
package com.synetix.joywok.activity.common;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.synetix.joywok.R;

public class SetDateSpanActivity_ViewBinding<T extends SetDateSpanActivity> implements Unbinder {
  protected T target;

  private View layoutStartDateView;
  private View layoutEndDateView;

  public SetDateSpanActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.textViewStartDate1 = Utils.findRequiredViewAsType(source, R.id.textView_start_date_1, "field 'textViewStartDate1'", TextView.class);
    target.textViewStartDate2 = Utils.findRequiredViewAsType(source, R.id.textView_start_date_2, "field 'textViewStartDate2'", TextView.class);
    target.textViewStartDate3 = Utils.findRequiredViewAsType(source, R.id.textView_start_date_3, "field 'textViewStartDate3'", TextView.class);
    // The row view is looked up once and serves both as the field and as the click source. The
    // description string names the field and method in the error if the view is missing.
    View view = Utils.findRequiredView(source, R.id.layout_start_date, "field 'layoutStartDate' and method 'onClick'");
    target.layoutStartDate = Utils.castView(view, R.id.layout_start_date, "field 'layoutStartDate'", RelativeLayout.class);
    layoutStartDateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.textViewEndDate1 = Utils.findRequiredViewAsType(source, R.id.textView_end_date_1, "field 'textViewEndDate1'", TextView.class);
    target.textViewEndDate2 = Utils.findRequiredViewAsType(source, R.id.textView_end_date_2, "field 'textViewEndDate2'", TextView.class);
    target.textViewEndDate3 = Utils.findRequiredViewAsType(source, R.id.textView_end_date_3, "field 'textViewEndDate3'", TextView.class);
    view = Utils.findRequiredView(source, R.id.layout_end_date, "field 'layoutEndDate' and method 'onClick'");
    target.layoutEndDate = Utils.castView(view, R.id.layout_end_date, "field 'layoutEndDate'", RelativeLayout.class);
    layoutEndDateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.textViewStartDate1 = null;
    target.textViewStartDate2 = null;
    target.textViewStartDate3 = null;
    target.layoutStartDate = null;
    target.textViewEndDate1 = null;
    target.textViewEndDate2 = null;
    target.textViewEndDate3 = null;
    target.layoutEndDate = null;

    // After the activity's fields are cleared, the listeners are removed and the stored row
    // references are dropped as well.
    this.target = null;
    layoutStartDateView.setOnClickListener(null);
    layoutStartDateView = null;
    layoutEndDateView.setOnClickListener(null);
    layoutEndDateView = null;

  }
}

/*
 * Binds the views of an EventMorePropertyActivity to its fields and routes clicks on two layouts
 * to its onClick; unbind undoes all of this. The constructor looks up each view in source by id
 * and throws, quoting the field or method, when a required view is missing or has the wrong type.
 * unbind nulls the same fields, removes the two listeners and finally drops the target, so a
 * second call throws.
 */
package com.synetix.joywok.app.event;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.synetix.joywok.R;
import com.synetix.joywok.yochat.MUCActivity;

public class EventMorePropertyActivity_ViewBinding<T extends EventMorePropertyActivity> implements Unbinder {
  protected T target;

  /**
   * The two click-wired views are kept here, not on the target, so unbind can remove their
   * listeners.
   */
  private View layoutDeadline;

  private View layoutClassification;

  public EventMorePropertyActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Every lookup is required: a missing id or a view of another class throws, with the quoted
    // description in the message.
    target.swInviteMembers = Utils.findRequiredViewAsType(source, R.id.sw_invite_members, "field 'swInviteMembers'", SwitchCompat.class);
    target.swHideMemberPresenceInformation = Utils.findRequiredViewAsType(source, R.id.sw_hide_member_presence_information, "field 'swHideMemberPresenceInformation'", SwitchCompat.class);
    target.swHideSigninInformation = Utils.findRequiredViewAsType(source, R.id.sw_hide_signin_information, "field 'swHideSigninInformation'", SwitchCompat.class);
    target.swOneDayInAdvance = Utils.findRequiredViewAsType(source, R.id.sw_one_day_in_advance, "field 'swOneDayInAdvance'", SwitchCompat.class);
    target.sw8TheSameDay = Utils.findRequiredViewAsType(source, R.id.sw_8_the_same_day, "field 'sw8TheSameDay'", SwitchCompat.class);
    target.textViewDeadlineValue = Utils.findRequiredViewAsType(source, R.id.textView_deadline_value, "field 'textViewDeadlineValue'", TextView.class);
    target.editTextMaximumNumber = Utils.findRequiredViewAsType(source, R.id.editText_maximum_number, "field 'editTextMaximumNumber'", EditText.class);
    target.textViewClassification = Utils.findRequiredViewAsType(source, R.id.textView_classification, "field 'textViewClassification'", TextView.class);
    target.editTextLabelValue = Utils.findRequiredViewAsType(source, R.id.editText_label_value, "field 'editTextLabelValue'", EditText.class);
    target.layoutLabel = Utils.findRequiredViewAsType(source, R.id.layout_label, "field 'layoutLabel'", RelativeLayout.class);
    target.avatarList = Utils.findRequiredViewAsType(source, R.id.avatarList, "field 'avatarList'", MUCActivity.WrapContentGridView.class);
    target.editTextDesc = Utils.findRequiredViewAsType(source, R.id.editText_desc, "field 'editTextDesc'", EditText.class);
    target.layoutMaximumNumber = Utils.findRequiredViewAsType(source, R.id.layout_maximum_number, "field 'layoutMaximumNumber'", RelativeLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.layout_deadline, "method 'onClick'");
    layoutDeadline = view;
    // The debouncing listener ignores a click that follows another too closely, so a double tap
    // reaches target.onClick once. Both layouts share that onClick and are told apart by the view
    // passed in.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_classification, "method 'onClick'");
    layoutClassification = view;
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
    // Nulling target at the end makes a repeated unbind fail here before it touches fields that
    // are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.swInviteMembers = null;
    target.swHideMemberPresenceInformation = null;
    target.swHideSigninInformation = null;
    target.swOneDayInAdvance = null;
    target.sw8TheSameDay = null;
    target.textViewDeadlineValue = null;
    target.editTextMaximumNumber = null;
    target.textViewClassification = null;
    target.editTextLabelValue = null;
    target.layoutLabel = null;
    target.avatarList = null;
    target.editTextDesc = null;
    target.layoutMaximumNumber = null;

    // Removing the listeners means the views no longer hold the anonymous listeners, which
    // reference the target.
    layoutDeadline.setOnClickListener(null);
    layoutDeadline = null;
    layoutClassification.setOnClickListener(null);
    layoutClassification = null;

    this.target = null;
  }
}

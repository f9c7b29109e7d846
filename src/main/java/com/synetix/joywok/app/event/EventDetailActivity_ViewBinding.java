/*
 * Binds the views of EventDetailActivity's layout onto the activity's fields and wires eight of
 * them to the activity's single onClick handler, then undoes all of that in unbind. The
 * constructor looks up each id in the given source view, casts it to the field's declared type and
 * stores it on the target. Clickable views are also kept in private fields so their listeners can
 * be detached later. The constructor runs once before unbind, and unbind may run only once,
 * because it throws when the target has already been cleared.
 */
package com.synetix.joywok.app.event;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.synetix.joywok.R;
import com.synetix.joywok.yochat.MUCActivity;

public class EventDetailActivity_ViewBinding<T extends EventDetailActivity> implements Unbinder {
  /**
   * Activity whose fields are filled. It stays set until unbind clears it, and a null value here
   * is what marks the bindings as released.
   */
  protected T target;

  /**
   * Each view that gets a click listener is held here as well as on the target, so unbind can
   * still remove its listener after the target's fields have been nulled.
   */
  private View viewImageViewTop;

  private View viewTextViewAddAttachments;

  private View viewLayoutEventDate;

  private View viewLayoutEventAddress;

  private View viewImageViewRangeIcon;

  private View viewLayoutRange;

  private View viewLayoutDeadline;

  private View viewLayoutClassification;

  /**
   * Every lookup runs against source, so source must already contain every id below. A missing id,
   * or a view of the wrong class, makes the Utils call throw with the quoted field description in
   * its message, and binding stops partway with earlier fields already set.
   */
  public EventDetailActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The two-step findRequiredView plus castView is used where the view also needs a listener,
    // because the uncast View is kept in a private field for unbind.
    view = Utils.findRequiredView(source, R.id.imageView_top, "field 'imageViewTop' and method 'onClick'");
    target.imageViewTop = Utils.castView(view, R.id.imageView_top, "field 'imageViewTop'", ImageView.class);
    viewImageViewTop = view;
    // The debouncing listener lets a quick double tap reach onClick only once. Every clickable
    // view shares target.onClick, which has to tell them apart by the view it is passed.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.layoutFiles = Utils.findRequiredViewAsType(source, R.id.layout_files, "field 'layoutFiles'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.textView_add_attachments, "field 'textViewAddAttachments' and method 'onClick'");
    target.textViewAddAttachments = Utils.castView(view, R.id.textView_add_attachments, "field 'textViewAddAttachments'", TextView.class);
    viewTextViewAddAttachments = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Views with no listener are only found and cast in a single call, and nothing of theirs is
    // kept apart from the target field.
    target.textViewEventDate = Utils.findRequiredViewAsType(source, R.id.textView_event_date, "field 'textViewEventDate'", TextView.class);
    target.textViewEventDateValue = Utils.findRequiredViewAsType(source, R.id.textView_event_date_value, "field 'textViewEventDateValue'", TextView.class);
    target.textViewEventDateValue2 = Utils.findRequiredViewAsType(source, R.id.textView_event_date_value2, "field 'textViewEventDateValue2'", TextView.class);
    target.imageViewDateIcon = Utils.findRequiredViewAsType(source, R.id.imageView_date_icon, "field 'imageViewDateIcon'", ImageView.class);
    // The whole event-date row is clickable, not only its icon; the text and icon views inside it
    // are bound separately above.
    view = Utils.findRequiredView(source, R.id.layout_event_date, "field 'layoutEventDate' and method 'onClick'");
    target.layoutEventDate = Utils.castView(view, R.id.layout_event_date, "field 'layoutEventDate'", RelativeLayout.class);
    viewLayoutEventDate = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.textViewAddress = Utils.findRequiredViewAsType(source, R.id.textView_address, "field 'textViewAddress'", TextView.class);
    target.editTextEventAddressValue = Utils.findRequiredViewAsType(source, R.id.editText_event_address_value, "field 'editTextEventAddressValue'", EditText.class);
    target.imageViewAddressIcon = Utils.findRequiredViewAsType(source, R.id.imageView_address_icon, "field 'imageViewAddressIcon'", ImageView.class);
    // The address row forwards taps to onClick even though it contains an editable address field
    // bound just above.
    view = Utils.findRequiredView(source, R.id.layout_event_address, "field 'layoutEventAddress' and method 'onClick'");
    target.layoutEventAddress = Utils.castView(view, R.id.layout_event_address, "field 'layoutEventAddress'", RelativeLayout.class);
    viewLayoutEventAddress = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.textViewRange = Utils.findRequiredViewAsType(source, R.id.textView_range, "field 'textViewRange'", TextView.class);
    target.linearLayoutEventRangeValue = Utils.findRequiredViewAsType(source, R.id.linearLayout_event_range_value, "field 'linearLayoutEventRangeValue'", LinearLayout.class);
    target.horizontalScrollView = Utils.findRequiredViewAsType(source, R.id.horizontalScrollView, "field 'horizontalScrollView'", HorizontalScrollView.class);
    view = Utils.findRequiredView(source, R.id.imageView_range_icon, "field 'imageViewRangeIcon' and method 'onClick'");
    target.imageViewRangeIcon = Utils.castView(view, R.id.imageView_range_icon, "field 'imageViewRangeIcon'", ImageView.class);
    viewImageViewRangeIcon = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Both the range icon and its enclosing row forward to onClick, so a tap on either reaches the
    // same handler but with a different view argument.
    view = Utils.findRequiredView(source, R.id.layout_range, "field 'layoutRange' and method 'onClick'");
    target.layoutRange = Utils.castView(view, R.id.layout_range, "field 'layoutRange'", RelativeLayout.class);
    viewLayoutRange = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The six switches get no listener here, so any reaction to toggling them has to be set up by
    // the activity itself.
    target.swInviteMembers = Utils.findRequiredViewAsType(source, R.id.sw_invite_members, "field 'swInviteMembers'", SwitchCompat.class);
    target.swHideMemberPresenceInformation = Utils.findRequiredViewAsType(source, R.id.sw_hide_member_presence_information, "field 'swHideMemberPresenceInformation'", SwitchCompat.class);
    target.swHideSigninInformation = Utils.findRequiredViewAsType(source, R.id.sw_hide_signin_information, "field 'swHideSigninInformation'", SwitchCompat.class);
    target.swOneDayInAdvance = Utils.findRequiredViewAsType(source, R.id.sw_one_day_in_advance, "field 'swOneDayInAdvance'", SwitchCompat.class);
    target.sw8TheSameDay = Utils.findRequiredViewAsType(source, R.id.sw_8_the_same_day, "field 'sw8TheSameDay'", SwitchCompat.class);
    target.swMessageNotification = Utils.findRequiredViewAsType(source, R.id.sw_message_notification, "field 'swMessageNotification'", SwitchCompat.class);
    target.textViewDeadlineValue = Utils.findRequiredViewAsType(source, R.id.textView_deadline_value, "field 'textViewDeadlineValue'", TextView.class);
    // The deadline row is clickable while its value text view, bound just above, is not.
    view = Utils.findRequiredView(source, R.id.layout_deadline, "field 'layoutDeadline' and method 'onClick'");
    target.layoutDeadline = Utils.castView(view, R.id.layout_deadline, "field 'layoutDeadline'", RelativeLayout.class);
    viewLayoutDeadline = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.editTextMaximumNumber = Utils.findRequiredViewAsType(source, R.id.editText_maximum_number, "field 'editTextMaximumNumber'", EditText.class);
    target.layoutMaximumNumber = Utils.findRequiredViewAsType(source, R.id.layout_maximum_number, "field 'layoutMaximumNumber'", RelativeLayout.class);
    target.textViewClassification = Utils.findRequiredViewAsType(source, R.id.textView_classification, "field 'textViewClassification'", TextView.class);
    view = Utils.findRequiredView(source, R.id.layout_classification, "field 'layoutClassification' and method 'onClick'");
    target.layoutClassification = Utils.castView(view, R.id.layout_classification, "field 'layoutClassification'", RelativeLayout.class);
    viewLayoutClassification = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.editTextLabelValue = Utils.findRequiredViewAsType(source, R.id.editText_label_value, "field 'editTextLabelValue'", EditText.class);
    target.layoutLabel = Utils.findRequiredViewAsType(source, R.id.layout_label, "field 'layoutLabel'", RelativeLayout.class);
    // avatarList uses the nested grid type from MUCActivity, so the cast fails if the layout
    // declares any other class under that id.
    target.avatarList = Utils.findRequiredViewAsType(source, R.id.avatarList, "field 'avatarList'", MUCActivity.WrapContentGridView.class);
    target.editTextDesc = Utils.findRequiredViewAsType(source, R.id.editText_desc, "field 'editTextDesc'", EditText.class);
    target.editTextName = Utils.findRequiredViewAsType(source, R.id.editText_name, "field 'editTextName'", EditText.class);
    target.editTextAgenda = Utils.findRequiredViewAsType(source, R.id.textView_agenda, "field 'editTextAgenda'", EditText.class);
    target.imageViewRightJt = Utils.findRequiredViewAsType(source, R.id.imageView_right_jt, "field 'imageViewRightJt'", ImageView.class);
    target.layoutControlProperties = Utils.findRequiredViewAsType(source, R.id.layout_control_properties, "field 'layoutControlProperties'", LinearLayout.class);
    target.textViewDeadline = Utils.findRequiredViewAsType(source, R.id.textView_deadline, "field 'textViewDeadline'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The null check makes a second call fail fast instead of writing nulls into an activity whose
    // bindings were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling every bound field drops the activity's view references. Code in the activity that
    // touches these fields after unbind will see null.
    target.imageViewTop = null;
    target.layoutFiles = null;
    target.textViewAddAttachments = null;
    target.textViewEventDate = null;
    target.textViewEventDateValue = null;
    target.textViewEventDateValue2 = null;
    target.imageViewDateIcon = null;
    target.layoutEventDate = null;
    target.textViewAddress = null;
    target.editTextEventAddressValue = null;
    target.imageViewAddressIcon = null;
    target.layoutEventAddress = null;
    target.textViewRange = null;
    target.linearLayoutEventRangeValue = null;
    target.horizontalScrollView = null;
    target.imageViewRangeIcon = null;
    target.layoutRange = null;
    target.swInviteMembers = null;
    target.swHideMemberPresenceInformation = null;
    target.swHideSigninInformation = null;
    target.swOneDayInAdvance = null;
    target.sw8TheSameDay = null;
    target.swMessageNotification = null;
    target.textViewDeadlineValue = null;
    target.layoutDeadline = null;
    target.editTextMaximumNumber = null;
    target.layoutMaximumNumber = null;
    target.textViewClassification = null;
    target.layoutClassification = null;
    target.editTextLabelValue = null;
    target.layoutLabel = null;
    target.avatarList = null;
    target.editTextDesc = null;
    target.editTextName = null;
    target.editTextAgenda = null;
    target.imageViewRightJt = null;
    target.layoutControlProperties = null;
    target.textViewDeadline = null;

    // Each listener is removed before its reference is dropped, so the detached views no longer
    // hold anonymous listeners that capture the target.
    viewImageViewTop.setOnClickListener(null);
    viewImageViewTop = null;
    viewTextViewAddAttachments.setOnClickListener(null);
    viewTextViewAddAttachments = null;
    viewLayoutEventDate.setOnClickListener(null);
    viewLayoutEventDate = null;
    viewLayoutEventAddress.setOnClickListener(null);
    viewLayoutEventAddress = null;
    viewImageViewRangeIcon.setOnClickListener(null);
    viewImageViewRangeIcon = null;
    viewLayoutRange.setOnClickListener(null);
    viewLayoutRange = null;
    viewLayoutDeadline.setOnClickListener(null);
    viewLayoutDeadline = null;
    viewLayoutClassification.setOnClickListener(null);
    viewLayoutClassification = null;

    // Clearing target last is what makes the null check at the top reject any later call.
    this.target = null;
  }
}

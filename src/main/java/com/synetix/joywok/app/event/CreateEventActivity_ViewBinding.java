/*
 * Wires the views of a CreateEventActivity layout into the activity's fields and routes taps on
 * eight views to the activity's single onClick method, then undoes all of it on unbind. The
 * constructor looks up each view under the given source view by resource id. Butter Knife's Utils
 * throws if a required view is missing or has the wrong type. The binding keeps its own reference
 * to every clickable view. unbind clears the sixteen target fields, detaches every click listener
 * through those kept references, and drops the target, so a second call throws.
 */
package com.synetix.joywok.app.event;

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

public class CreateEventActivity_ViewBinding<T extends CreateEventActivity> implements Unbinder {
   /**
    * Activity whose fields this binding fills; it is null after unbind, and that null is what
    * marks the binding as cleared.
    */
   protected T target;

   /**
    * These private references exist only so unbind can remove click listeners, including from
    * views that have no field on the target.
    */
   private View viewLayoutRange;

   private View viewImageViewTop;

   private View viewTextViewAddAttachments;

   private View viewImageViewClose;

   private View viewImageViewRightJt;

   private View viewLayoutEventAddress;

   private View viewLayoutEventDate;

   private View viewTextViewMore;

   /**
    * The source view is the root searched for every id, and each lookup is required. The quoted
    * description is only used to name the field or method in the error when a view is absent or of
    * the wrong type.
    */
   public CreateEventActivity_ViewBinding(final T target, View source) {
      this.target = target;

      View view;
      // A view that is both a field and a click target is found once as a plain View, cast to its
      // field type, kept for unbind, and then given its listener.
      view = Utils.findRequiredView(source, R.id.imageView_top, "field 'imageViewTop' and method 'onClick'");
      target.imageViewTop = Utils.castView(view, R.id.imageView_top, "field 'imageViewTop'", ImageView.class);
      viewImageViewTop = view;
      // Butter Knife's debouncing listener drops a click that arrives before the previous one has
      // been re-enabled on the main thread, so a quick double tap reaches onClick only once.
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View p0) {
            // Every listener passes the clicked view to the same onClick, so the activity must
            // tell the eight views apart by their ids.
            target.onClick(p0);
         }
      });
      target.etTheme = Utils.findRequiredViewAsType(source, R.id.et_theme, "field 'etTheme'", EditText.class);
      target.etAgenda = Utils.findRequiredViewAsType(source, R.id.et_agenda, "field 'etAgenda'", EditText.class);
      target.textViewEventDate = Utils.findRequiredViewAsType(source, R.id.textView_event_date, "field 'textViewEventDate'", TextView.class);
      target.textViewAddress = Utils.findRequiredViewAsType(source, R.id.textView_address, "field 'textViewAddress'", TextView.class);
      target.textViewRange = Utils.findRequiredViewAsType(source, R.id.textView_range, "field 'textViewRange'", TextView.class);
      view = Utils.findRequiredView(source, R.id.textView_add_attachments, "field 'textViewAddAttachments' and method 'onClick'");
      target.textViewAddAttachments = Utils.castView(view, R.id.textView_add_attachments, "field 'textViewAddAttachments'", TextView.class);
      viewTextViewAddAttachments = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View p0) {
            target.onClick(p0);
         }
      });
      target.textViewEventDateValue = Utils.findRequiredViewAsType(source, R.id.textView_event_date_value, "field 'textViewEventDateValue'", TextView.class);
      target.textViewEventDateValue2 = Utils.findRequiredViewAsType(source, R.id.textView_event_date_value2, "field 'textViewEventDateValue2'", TextView.class);
      target.editTextEventAddressValue = Utils.findRequiredViewAsType(source, R.id.editText_event_address_value, "field 'editTextEventAddressValue'", EditText.class);
      target.linearLayoutEventRangeValue = Utils.findRequiredViewAsType(source, R.id.linearLayout_event_range_value, "field 'linearLayoutEventRangeValue'", LinearLayout.class);
      target.horizontalScrollView = Utils.findRequiredViewAsType(source, R.id.horizontalScrollView, "field 'horizontalScrollView'", HorizontalScrollView.class);
      target.linearLayoutFiles = Utils.findRequiredViewAsType(source, R.id.layout_files, "field 'linearLayoutFiles'", LinearLayout.class);
      target.layoutPrompt = Utils.findRequiredViewAsType(source, R.id.layout_prompt, "field 'layoutPrompt'", RelativeLayout.class);
      view = Utils.findRequiredView(source, R.id.layout_range, "field 'layoutRange' and method 'onClick'");
      target.layoutRange = Utils.castView(view, R.id.layout_range, "field 'layoutRange'", RelativeLayout.class);
      viewLayoutRange = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View p0) {
            target.onClick(p0);
         }
      });
      target.imageViewAddressIcon = Utils.findRequiredViewAsType(source, R.id.imageView_address_icon, "field 'imageViewAddressIcon'", ImageView.class);
      // This view and the next three have no target field, so the kept reference is the only
      // handle to them, and unbind relies on it to clear their listeners.
      view = Utils.findRequiredView(source, R.id.layout_event_date, "method 'onClick'");
      viewLayoutEventDate = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View p0) {
            target.onClick(p0);
         }
      });
      view = Utils.findRequiredView(source, R.id.layout_event_address, "method 'onClick'");
      viewLayoutEventAddress = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View p0) {
            target.onClick(p0);
         }
      });
      view = Utils.findRequiredView(source, R.id.textView_more, "method 'onClick'");
      viewTextViewMore = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View p0) {
            target.onClick(p0);
         }
      });
      view = Utils.findRequiredView(source, R.id.imageView_close, "method 'onClick'");
      viewImageViewClose = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View p0) {
            target.onClick(p0);
         }
      });
      view = Utils.findRequiredView(source, R.id.imageView_right_jt, "method 'onClick'");
      viewImageViewRightJt = view;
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
      // A second unbind, or one after the target was cleared, fails here before any field is
      // touched.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.imageViewTop = null;
      target.etTheme = null;
      target.etAgenda = null;
      target.textViewEventDate = null;
      target.textViewAddress = null;
      target.textViewRange = null;
      target.textViewAddAttachments = null;
      target.textViewEventDateValue = null;
      target.textViewEventDateValue2 = null;
      target.editTextEventAddressValue = null;
      target.linearLayoutEventRangeValue = null;
      target.horizontalScrollView = null;
      target.linearLayoutFiles = null;
      target.layoutPrompt = null;
      target.layoutRange = null;
      target.imageViewAddressIcon = null;

      // Listeners are removed through the kept references rather than the target fields, because
      // four of these views have no field and the fields were already nulled above; this also
      // releases the anonymous listeners, which capture the target.
      viewImageViewTop.setOnClickListener(null);
      viewImageViewTop = null;
      viewTextViewAddAttachments.setOnClickListener(null);
      viewTextViewAddAttachments = null;
      viewLayoutRange.setOnClickListener(null);
      viewLayoutRange = null;
      viewLayoutEventDate.setOnClickListener(null);
      viewLayoutEventDate = null;
      viewLayoutEventAddress.setOnClickListener(null);
      viewLayoutEventAddress = null;
      viewTextViewMore.setOnClickListener(null);
      viewTextViewMore = null;
      viewImageViewClose.setOnClickListener(null);
      viewImageViewClose = null;
      viewImageViewRightJt.setOnClickListener(null);
      viewImageViewRightJt = null;

      // Clearing the target last makes any later unbind hit the guard at the top.
      this.target = null;
   }
}

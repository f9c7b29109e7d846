/*
 * Binds a CreateEditBatchTaskActivity to its layout. The constructor looks up each required view
 * under source by id, casts it to the declared widget type and stores it in the target's matching
 * field. It also attaches a debouncing click listener to nine views, and every one of them
 * forwards to the single target.onClick(View). The clickable views are kept in this object's own
 * fields so that unbind can detach their listeners later. unbind clears the target's view fields,
 * removes the listeners and drops the target; calling it a second time throws
 * IllegalStateException.
 */
package com.synetix.joywok.task.batch;

import android.support.v7.widget.Toolbar;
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

/**
 * Typed on T rather than the concrete activity, so the same binding can be used for the activity
 * or any subclass of it.
 */
public class CreateEditBatchTaskActivity_ViewBinding<T extends CreateEditBatchTaskActivity> implements Unbinder {
  /**
   * Stays set from construction until unbind; unbind treats a null value as bindings already
   * cleared.
   */
  protected T target;

  /**
   * Like the other view* fields, this is held only so that unbind can remove the click listener,
   * because by then the target's own field has already been set to null.
   */
  private View viewTextViewAddAttachments;

  private View viewLayoutBatchTaskDate;

  private View viewLayoutExecutor;

  private View viewTextViewAddTaskItem;

  private View viewTextViewTaskItem;

  private View viewImageViewOne;

  private View viewImageViewTwo;

  private View viewTextViewMore;

  /**
   * This view has no field on the target; it is looked up only so it can take a click listener.
   */
  private View viewExecutorClick;

  public CreateEditBatchTaskActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Reused as scratch for each clickable view, so the same View object can go into the target
    // field, this binding's field and the listener setup.
    View view;
    // In ButterKnife, findRequiredViewAsType throws when the id is missing from source or the view
    // is not of the given class. The quoted description is used only in that error message.
    target.toolbarActionbar = Utils.findRequiredViewAsType(source, R.id.toolbar_actionbar, "field 'toolbarActionbar'", Toolbar.class);
    target.textViewName = Utils.findRequiredViewAsType(source, R.id.textView_name, "field 'textViewName'", TextView.class);
    target.etName = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'etName'", EditText.class);
    target.textViewDes = Utils.findRequiredViewAsType(source, R.id.textView_des, "field 'textViewDes'", TextView.class);
    target.etDescription = Utils.findRequiredViewAsType(source, R.id.et_description, "field 'etDescription'", EditText.class);
    target.fileViewContainer = Utils.findRequiredViewAsType(source, R.id.file_list, "field 'fileViewContainer'", LinearLayout.class);
    target.textViewAttachments = Utils.findRequiredViewAsType(source, R.id.textView_attachments, "field 'textViewAttachments'", TextView.class);
    // Clickable views are found first and cast second, so the uncast View can also be kept for
    // unbind. The message names both the field and the method, so a missing view points at
    // whichever binding needs it.
    view = Utils.findRequiredView(source, R.id.textView_add_attachments, "field 'textViewAddAttachments' and method 'onClick'");
    target.textViewAddAttachments = Utils.castView(view, R.id.textView_add_attachments, "field 'textViewAddAttachments'", TextView.class);
    viewTextViewAddAttachments = view;
    // ButterKnife's DebouncingOnClickListener ignores repeated taps that arrive before the main
    // thread has handled the previous one. All nine listeners call the same onClick(View), so the
    // activity must tell the views apart by their id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // p0 is the clicked view, passed on unchanged so that onClick can switch on its id.
        target.onClick(p0);
      }
    });
    target.textViewTaskEndDate = Utils.findRequiredViewAsType(source, R.id.textView_task_end_date, "field 'textViewTaskEndDate'", TextView.class);
    target.textViewDateValue = Utils.findRequiredViewAsType(source, R.id.textView_date_value, "field 'textViewDateValue'", TextView.class);
    target.imageViewDateIcon = Utils.findRequiredViewAsType(source, R.id.imageView_date_icon, "field 'imageViewDateIcon'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.layout_batch_task_date, "field 'layoutBatchTaskDate' and method 'onClick'");
    target.layoutBatchTaskDate = Utils.castView(view, R.id.layout_batch_task_date, "field 'layoutBatchTaskDate'", RelativeLayout.class);
    viewLayoutBatchTaskDate = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.textViewUsers = Utils.findRequiredViewAsType(source, R.id.textView_users, "field 'textViewUsers'", TextView.class);
    target.linearLayoutUsers = Utils.findRequiredViewAsType(source, R.id.linearLayout_users, "field 'linearLayoutUsers'", LinearLayout.class);
    target.horizontalScrollView = Utils.findRequiredViewAsType(source, R.id.horizontalScrollView, "field 'horizontalScrollView'", HorizontalScrollView.class);
    target.textViewUsersHint = Utils.findRequiredViewAsType(source, R.id.textView_users_hint, "field 'textViewUsersHint'", TextView.class);
    target.textViewUserNum = Utils.findRequiredViewAsType(source, R.id.textView_user_num, "field 'textViewUserNum'", TextView.class);
    target.imageViewAddUserIcon = Utils.findRequiredViewAsType(source, R.id.imageView_add_user_icon, "field 'imageViewAddUserIcon'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.layout_executor, "field 'layoutExecutor' and method 'onClick'");
    target.layoutExecutor = Utils.castView(view, R.id.layout_executor, "field 'layoutExecutor'", RelativeLayout.class);
    viewLayoutExecutor = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.textView_add_task_item, "field 'textViewAddTaskItem' and method 'onClick'");
    target.textViewAddTaskItem = Utils.castView(view, R.id.textView_add_task_item, "field 'textViewAddTaskItem'", TextView.class);
    viewTextViewAddTaskItem = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.textView_task_item, "field 'textViewTaskItem' and method 'onClick'");
    target.textViewTaskItem = Utils.castView(view, R.id.textView_task_item, "field 'textViewTaskItem'", TextView.class);
    viewTextViewTaskItem = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.layoutTaskItem = Utils.findRequiredViewAsType(source, R.id.layout_task_item, "field 'layoutTaskItem'", LinearLayout.class);
    target.textViewPathConfirmation = Utils.findRequiredViewAsType(source, R.id.textView_path_confirmation, "field 'textViewPathConfirmation'", TextView.class);
    target.imageViewStart = Utils.findRequiredViewAsType(source, R.id.imageView_start, "field 'imageViewStart'", ImageView.class);
    target.textViewStart = Utils.findRequiredViewAsType(source, R.id.textView_start, "field 'textViewStart'", TextView.class);
    view = Utils.findRequiredView(source, R.id.imageView_one, "field 'imageViewOne' and method 'onClick'");
    target.imageViewOne = Utils.castView(view, R.id.imageView_one, "field 'imageViewOne'", ImageView.class);
    viewImageViewOne = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.textViewOne = Utils.findRequiredViewAsType(source, R.id.textView_one, "field 'textViewOne'", TextView.class);
    view = Utils.findRequiredView(source, R.id.imageView_two, "field 'imageViewTwo' and method 'onClick'");
    target.imageViewTwo = Utils.castView(view, R.id.imageView_two, "field 'imageViewTwo'", ImageView.class);
    viewImageViewTwo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.textViewTwo = Utils.findRequiredViewAsType(source, R.id.textView_two, "field 'textViewTwo'", TextView.class);
    target.layoutTwo = Utils.findRequiredViewAsType(source, R.id.layout_two, "field 'layoutTwo'", RelativeLayout.class);
    target.layoutTwoJt = Utils.findRequiredViewAsType(source, R.id.layout_two_jt, "field 'layoutTwoJt'", RelativeLayout.class);
    target.imageViewEnd = Utils.findRequiredViewAsType(source, R.id.imageView_end, "field 'imageViewEnd'", ImageView.class);
    target.textViewEnd = Utils.findRequiredViewAsType(source, R.id.textView_end, "field 'textViewEnd'", TextView.class);
    view = Utils.findRequiredView(source, R.id.textView_more, "field 'textViewMore' and method 'onClick'");
    target.textViewMore = Utils.castView(view, R.id.textView_more, "field 'textViewMore'", TextView.class);
    viewTextViewMore = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.layoutOne = Utils.findRequiredViewAsType(source, R.id.layout_one, "field 'layoutOne'", RelativeLayout.class);
    target.layoutOneJt = Utils.findRequiredViewAsType(source, R.id.layout_one_jt, "field 'layoutOneJt'", RelativeLayout.class);
    // There is no cast here because executor_click has no target field; the message names only the
    // method.
    view = Utils.findRequiredView(source, R.id.executor_click, "method 'onClick'");
    viewExecutorClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // Copied to a local so the checks and the clearing below work on one reference, even though
    // this.target is reset at the end.
    T target = this.target;
    // A second unbind fails fast here, before it could call setOnClickListener on view fields that
    // are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Every bound field is set to null so the activity stops referencing the view hierarchy once
    // the bindings are released.
    target.toolbarActionbar = null;
    target.textViewName = null;
    target.etName = null;
    target.textViewDes = null;
    target.etDescription = null;
    target.fileViewContainer = null;
    target.textViewAttachments = null;
    target.textViewAddAttachments = null;
    target.textViewTaskEndDate = null;
    target.textViewDateValue = null;
    target.imageViewDateIcon = null;
    target.layoutBatchTaskDate = null;
    target.textViewUsers = null;
    target.linearLayoutUsers = null;
    target.horizontalScrollView = null;
    target.textViewUsersHint = null;
    target.textViewUserNum = null;
    target.imageViewAddUserIcon = null;
    target.layoutExecutor = null;
    target.textViewAddTaskItem = null;
    target.textViewTaskItem = null;
    target.layoutTaskItem = null;
    target.textViewPathConfirmation = null;
    target.imageViewStart = null;
    target.textViewStart = null;
    target.imageViewOne = null;
    target.textViewOne = null;
    target.imageViewTwo = null;
    target.textViewTwo = null;
    target.layoutTwo = null;
    target.layoutTwoJt = null;
    target.imageViewEnd = null;
    target.textViewEnd = null;
    target.textViewMore = null;
    target.layoutOne = null;
    target.layoutOneJt = null;

    // These fields are non-null at this point, because findRequiredView throws in the constructor
    // if any of these views is missing.
    viewTextViewAddAttachments.setOnClickListener(null);
    viewTextViewAddAttachments = null;
    viewLayoutBatchTaskDate.setOnClickListener(null);
    viewLayoutBatchTaskDate = null;
    viewLayoutExecutor.setOnClickListener(null);
    viewLayoutExecutor = null;
    viewTextViewAddTaskItem.setOnClickListener(null);
    viewTextViewAddTaskItem = null;
    viewTextViewTaskItem.setOnClickListener(null);
    viewTextViewTaskItem = null;
    viewImageViewOne.setOnClickListener(null);
    viewImageViewOne = null;
    viewImageViewTwo.setOnClickListener(null);
    viewImageViewTwo = null;
    viewTextViewMore.setOnClickListener(null);
    viewTextViewMore = null;
    viewExecutorClick.setOnClickListener(null);
    viewExecutorClick = null;

    // Cleared last, so that the guard at the top of unbind rejects any later call.
    this.target = null;
  }
}

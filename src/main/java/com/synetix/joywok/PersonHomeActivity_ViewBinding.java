/*
 * Binds the views of a PersonHomeActivity layout to that activity's fields and sends clicks on
 * seven of them to the activity's single onClick method, following ButterKnife's Unbinder
 * contract. The constructor looks up each view by id in source, checks its type, stores it on
 * target, and keeps a private reference to each clickable view. unbind later undoes this work: it
 * nulls the target's fields, detaches the listeners and drops the target. It must be called at
 * most once per instance after construction, because a second call throws IllegalStateException.
 */
package com.synetix.joywok;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.synetix.joywok.image.CircleImageView;

public class PersonHomeActivity_ViewBinding<T extends PersonHomeActivity> implements Unbinder {
  /**
   * The activity whose fields are filled; it stays set until unbind, where null marks the bindings
   * as cleared.
   */
  protected T target;

  /**
   * Clickable views are kept here only so unbind can remove their listeners after the target's own
   * fields have been nulled.
   */
  private View viewImageViewBack;

  private View viewPersonalInformation;

  private View viewWorkPoints;

  private View viewMyFollow;

  private View viewFollowMe;

  private View viewMyQrcode;

  private View viewTextViewAppSetting;

  public PersonHomeActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Reused for each view that needs both a field and a click listener, so each lookup overwrites
    // the previous one.
    View view;
    // The description string only labels the failure when the id is missing from source, so a
    // layout without this view fails at bind time rather than on first use.
    view = Utils.findRequiredView(source, R.id.imageView_back, "field 'imageViewBack' and method 'onClick'");
    target.imageViewBack = Utils.castView(view, R.id.imageView_back, "field 'imageViewBack'", ImageView.class);
    viewImageViewBack = view;
    // The debouncing listener drops rapid repeat taps, then passes the clicked view on, so onClick
    // must tell the views apart by their ids.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Views bound by type only get no listener and no private reference, so unbind just nulls
    // their fields.
    target.imageviewTop = Utils.findRequiredViewAsType(source, R.id.imageview_top, "field 'imageviewTop'", ImageView.class);
    target.textViewName = Utils.findRequiredViewAsType(source, R.id.textView_name, "field 'textViewName'", TextView.class);
    target.textViewJob = Utils.findRequiredViewAsType(source, R.id.textView_job, "field 'textViewJob'", TextView.class);
    target.textViewWorkPoints = Utils.findRequiredViewAsType(source, R.id.textView_work_points, "field 'textViewWorkPoints'", TextView.class);
    target.layoutWorkPoints = Utils.findRequiredViewAsType(source, R.id.layout_work_points, "field 'layoutWorkPoints'", LinearLayout.class);
    target.textViewRanking = Utils.findRequiredViewAsType(source, R.id.textView_ranking, "field 'textViewRanking'", TextView.class);
    target.layoutRanking = Utils.findRequiredViewAsType(source, R.id.layout_ranking, "field 'layoutRanking'", LinearLayout.class);
    target.textViewLevel = Utils.findRequiredViewAsType(source, R.id.textView_level, "field 'textViewLevel'", TextView.class);
    target.layoutLevel = Utils.findRequiredViewAsType(source, R.id.layout_level, "field 'layoutLevel'", LinearLayout.class);
    target.imageviewAvatar = Utils.findRequiredViewAsType(source, R.id.imageview_avatar, "field 'imageviewAvatar'", CircleImageView.class);
    target.layoutBody = Utils.findRequiredViewAsType(source, R.id.layout_body, "field 'layoutBody'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.personal_information, "field 'personalInformation' and method 'onClick'");
    target.personalInformation = Utils.castView(view, R.id.personal_information, "field 'personalInformation'", TextView.class);
    viewPersonalInformation = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.work_points, "field 'workPoints' and method 'onClick'");
    target.workPoints = Utils.castView(view, R.id.work_points, "field 'workPoints'", TextView.class);
    viewWorkPoints = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.my_follow, "field 'myFollow' and method 'onClick'");
    target.myFollow = Utils.castView(view, R.id.my_follow, "field 'myFollow'", TextView.class);
    viewMyFollow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.follow_me, "field 'followMe' and method 'onClick'");
    target.followMe = Utils.castView(view, R.id.follow_me, "field 'followMe'", TextView.class);
    viewFollowMe = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.my_qrcode, "field 'myQrcode' and method 'onClick'");
    target.myQrcode = Utils.castView(view, R.id.my_qrcode, "field 'myQrcode'", TextView.class);
    viewMyQrcode = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.layoutUserInfo = Utils.findRequiredViewAsType(source, R.id.layout_user_info, "field 'layoutUserInfo'", LinearLayout.class);
    target.layoutWork = Utils.findRequiredViewAsType(source, R.id.layout_work, "field 'layoutWork'", LinearLayout.class);
    // This view gets a click listener but no field on the target, which is why its description
    // names only the method.
    view = Utils.findRequiredView(source, R.id.textView_app_setting, "method 'onClick'");
    viewTextViewAppSetting = view;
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
    // Guards against a second unbind, since the listener fields below would already be null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imageViewBack = null;
    target.imageviewTop = null;
    target.textViewName = null;
    target.textViewJob = null;
    target.textViewWorkPoints = null;
    target.layoutWorkPoints = null;
    target.textViewRanking = null;
    target.layoutRanking = null;
    target.textViewLevel = null;
    target.layoutLevel = null;
    target.imageviewAvatar = null;
    target.layoutBody = null;
    target.personalInformation = null;
    target.workPoints = null;
    target.myFollow = null;
    target.followMe = null;
    target.myQrcode = null;
    target.layoutUserInfo = null;
    target.layoutWork = null;

    // Each anonymous listener captures target, so clearing the listeners stops these views from
    // keeping the activity reachable after unbind.
    viewImageViewBack.setOnClickListener(null);
    viewImageViewBack = null;
    viewPersonalInformation.setOnClickListener(null);
    viewPersonalInformation = null;
    viewWorkPoints.setOnClickListener(null);
    viewWorkPoints = null;
    viewMyFollow.setOnClickListener(null);
    viewMyFollow = null;
    viewFollowMe.setOnClickListener(null);
    viewFollowMe = null;
    viewMyQrcode.setOnClickListener(null);
    viewMyQrcode = null;
    viewTextViewAppSetting.setOnClickListener(null);
    viewTextViewAppSetting = null;

    // Cleared last, after all field and listener work, so a later unbind call hits the guard
    // above.
    this.target = null;
  }
}

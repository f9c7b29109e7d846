/*
 * Binds the activity's view fields and click handler to a layout. The constructor looks up each
 * view by id in source, casts it and stores it in a field of target, and it wires the back, follow
 * and enter buttons to target.onClick through debouncing listeners. It keeps those three views so
 * that unbind can detach their listeners. unbind then sets every bound field to null, and a second
 * call throws IllegalStateException.
 */
package com.synetix.joywok.homepage;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.synetix.joywok.R;
import com.synetix.joywok.image.CircleImageView;

/**
 * target stays set until unbind; the three view fields are kept only so their listeners can be
 * removed then.
 */
public class QRCodeUserInfoActivity_ViewBinding<T extends QRCodeUserInfoActivity> implements Unbinder {
  protected T target;

  private View viewImageViewBack;

  private View viewTextViewFollowUnfollow;

  private View viewTextViewEnterPersonhome;

  /**
   * Each lookup is required, so a missing id or a view of the wrong type fails here during
   * construction, before the activity touches any field.
   */
  public QRCodeUserInfoActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.imageviewTop = Utils.findRequiredViewAsType(source, R.id.imageview_top, "field 'imageviewTop'", ImageView.class);
    // Clickable views are first fetched as plain View, so the same reference is cast into the
    // field, kept for unbind, and given the listener.
    view = Utils.findRequiredView(source, R.id.imageView_back, "field 'imageViewBack' and method 'onClick'");
    target.imageViewBack = Utils.castView(view, R.id.imageView_back, "field 'imageViewBack'", ImageView.class);
    viewImageViewBack = view;
    // DebouncingOnClickListener ignores a click that comes in quick succession after one it has
    // just handled, which guards the follow and invite requests against double taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.textViewName = Utils.findRequiredViewAsType(source, R.id.textView_name, "field 'textViewName'", TextView.class);
    target.textViewJob = Utils.findRequiredViewAsType(source, R.id.textView_job, "field 'textViewJob'", TextView.class);
    target.imageviewAvatar = Utils.findRequiredViewAsType(source, R.id.imageview_avatar, "field 'imageviewAvatar'", CircleImageView.class);
    target.layoutBody = Utils.findRequiredViewAsType(source, R.id.layout_body, "field 'layoutBody'", RelativeLayout.class);
    target.textViewNotNetwork = Utils.findRequiredViewAsType(source, R.id.textView_not_network, "field 'textViewNotNetwork'", TextView.class);
    target.textViewRanking = Utils.findRequiredViewAsType(source, R.id.textView_ranking, "field 'textViewRanking'", TextView.class);
    target.textViewLevel = Utils.findRequiredViewAsType(source, R.id.textView_level, "field 'textViewLevel'", TextView.class);
    target.layoutUserInfo = Utils.findRequiredViewAsType(source, R.id.layout_user_info, "field 'layoutUserInfo'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.textView_follow_unfollow, "field 'textViewFollowUnfollow' and method 'onClick'");
    target.textViewFollowUnfollow = Utils.castView(view, R.id.textView_follow_unfollow, "field 'textViewFollowUnfollow'", TextView.class);
    viewTextViewFollowUnfollow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.textView_enter_personhome, "field 'textViewEnterPersonhome' and method 'onClick'");
    target.textViewEnterPersonhome = Utils.castView(view, R.id.textView_enter_personhome, "field 'textViewEnterPersonhome'", TextView.class);
    viewTextViewEnterPersonhome = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.textViewWorkPoints = Utils.findRequiredViewAsType(source, R.id.textView_work_points, "field 'textViewWorkPoints'", TextView.class);
    target.cardViewFollowStatus = Utils.findRequiredViewAsType(source, R.id.cardView_follow_status, "field 'cardViewFollowStatus'", CardView.class);
    target.textViewAttentionHasBeen = Utils.findRequiredViewAsType(source, R.id.textView_attention_has_been, "field 'textViewAttentionHasBeen'", TextView.class);
    target.cardViewEnterPersonhome = Utils.findRequiredViewAsType(source, R.id.cardView_enter_personhome, "field 'cardViewEnterPersonhome'", CardView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind, because target is null after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imageviewTop = null;
    target.imageViewBack = null;
    target.textViewName = null;
    target.textViewJob = null;
    target.imageviewAvatar = null;
    target.layoutBody = null;
    target.textViewNotNetwork = null;
    target.textViewRanking = null;
    target.textViewLevel = null;
    target.layoutUserInfo = null;
    target.textViewFollowUnfollow = null;
    target.textViewEnterPersonhome = null;
    target.textViewWorkPoints = null;
    target.cardViewFollowStatus = null;
    target.textViewAttentionHasBeen = null;
    target.cardViewEnterPersonhome = null;

    // Removing the listeners drops the views' references to target, which the anonymous listeners
    // capture.
    viewImageViewBack.setOnClickListener(null);
    viewImageViewBack = null;
    viewTextViewFollowUnfollow.setOnClickListener(null);
    viewTextViewFollowUnfollow = null;
    viewTextViewEnterPersonhome.setOnClickListener(null);
    viewTextViewEnterPersonhome = null;

    // A null target marks the bindings as cleared for the check at the top of this method.
    this.target = null;
  }
}

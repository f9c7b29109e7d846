/*
 * ButterKnife binding for EventRangeActivity. The constructor looks up each required view in the
 * source view, casts it and stores it in the activity's package-visible fields. It also connects
 * the three range text views to the activity's onClick through debouncing listeners. unbind clears
 * those fields and listeners, and it may be called only once.
 */
package com.synetix.joywok.app.event;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.synetix.joywok.R;

public class EventRangeActivity_ViewBinding<T extends EventRangeActivity> implements Unbinder {
    /**
     * Set to null by unbind, and later calls check for null to detect bindings that were already
     * cleared.
     */
    protected T target;

    /**
     * The clickable views are kept here so unbind can detach their listeners after the activity's
     * fields are cleared.
     */
    private View viewTextViewPublic;
    private View viewTextViewCustomize;
    private View viewTextViewCustomizeValue;

    public EventRangeActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // findRequiredView fails with the given description when the view is missing from the
        // layout, so a layout that lacks an annotated id fails at bind time.
        view = Utils.findRequiredView(source, R.id.textView_public, "field 'textViewPublic' and method 'onClick'");
        target.textViewPublic = Utils.castView(view, R.id.textView_public, "field 'textViewPublic'", TextView.class);
        viewTextViewPublic = view;
        // DebouncingOnClickListener forwards the click through doClick, so a burst of fast taps
        // reaches onClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.textView_customize, "field 'textViewCustomize' and method 'onClick'");
        target.textViewCustomize = Utils.castView(view, R.id.textView_customize, "field 'textViewCustomize'", TextView.class);
        viewTextViewCustomize = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.textView_customize_value, "field 'textViewCustomizeValue' and method 'onClick'");
        target.textViewCustomizeValue = Utils.castView(view, R.id.textView_customize_value, "field 'textViewCustomizeValue'", TextView.class);
        viewTextViewCustomizeValue = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        // These views have no click handler, so they are found and cast in one call and not kept
        // for unbinding.
        target.layoutCustomize = Utils.findRequiredViewAsType(source, R.id.layout_customize, "field 'layoutCustomize'", LinearLayout.class);
        target.imageViewInviteUser = Utils.findRequiredViewAsType(source, R.id.imageView_invite_user, "field 'imageViewInviteUser'", ImageView.class);
        target.textViewInviteUser = Utils.findRequiredViewAsType(source, R.id.textView_invite_user, "field 'textViewInviteUser'", TextView.class);
        target.swInviteUser = Utils.findRequiredViewAsType(source, R.id.sw_invite_user, "field 'swInviteUser'", SwitchCompat.class);
        target.imageViewMustAttend = Utils.findRequiredViewAsType(source, R.id.imageView_must_attend, "field 'imageViewMustAttend'", ImageView.class);
        target.textViewMustAttend = Utils.findRequiredViewAsType(source, R.id.textView_must_attend, "field 'textViewMustAttend'", TextView.class);
        target.swMustAttend = Utils.findRequiredViewAsType(source, R.id.sw_must_attend, "field 'swMustAttend'", SwitchCompat.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind throws, because the first one nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.textViewPublic = null;
        target.textViewCustomize = null;
        target.textViewCustomizeValue = null;
        target.layoutCustomize = null;
        target.imageViewInviteUser = null;
        target.textViewInviteUser = null;
        target.swInviteUser = null;
        target.imageViewMustAttend = null;
        target.textViewMustAttend = null;
        target.swMustAttend = null;

        // Listeners are removed so the views no longer call into the activity once it is unbound.
        viewTextViewPublic.setOnClickListener(null);
        viewTextViewPublic = null;
        viewTextViewCustomize.setOnClickListener(null);
        viewTextViewCustomize = null;
        viewTextViewCustomizeValue.setOnClickListener(null);
        viewTextViewCustomizeValue = null;

        this.target = null;
    }
}

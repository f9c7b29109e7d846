/*
 * Connects MyWorkPointsActivity to its layout. The constructor looks up each annotated view by id,
 * casts it into the matching field, and installs click listeners on three views that all call the
 * activity's onClick. unbind undoes this by clearing the fields and the listeners, and can succeed
 * only once.
 */
package com.synetix.joywok.homepage;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.synetix.joywok.R;
import com.synetix.joywok.view.graph.PieGraph;

import lecho.lib.hellocharts.view.LineChartView;

public class MyWorkPointsActivity_ViewBinding<T extends MyWorkPointsActivity> implements Unbinder {
    /**
     * Set to null by unbind, so a second unbind finds null and throws.
     */
    protected T target;

    /**
     * The three clickable views are kept here so unbind can remove their listeners after the
     * target's fields are cleared.
     */
    private View viewBtExchangeCenter;
    private View viewImageViewBack;
    private View viewTextViewRank;

    public MyWorkPointsActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws if the id is missing from the layout or the view has a
        // different type. The quoted text names the field in that error.
        target.pg = Utils.findRequiredViewAsType(source, R.id.piegraph, "field 'pg'", PieGraph.class);
        target.pg2 = Utils.findRequiredViewAsType(source, R.id.piegraph2, "field 'pg2'", PieGraph.class);
        target.textViewTotalNumber = Utils.findRequiredViewAsType(source, R.id.textView_total_number, "field 'textViewTotalNumber'", TextView.class);
        target.textViewExceed = Utils.findRequiredViewAsType(source, R.id.textView_exceed, "field 'textViewExceed'", TextView.class);
        target.textViewSharing = Utils.findRequiredViewAsType(source, R.id.textView_sharing, "field 'textViewSharing'", TextView.class);
        target.textViewParticipation = Utils.findRequiredViewAsType(source, R.id.textView_participation, "field 'textViewParticipation'", TextView.class);
        target.textViewEfficiency = Utils.findRequiredViewAsType(source, R.id.textView_efficiency, "field 'textViewEfficiency'", TextView.class);
        target.textViewInitiative = Utils.findRequiredViewAsType(source, R.id.textView_initiative, "field 'textViewInitiative'", TextView.class);
        target.chart = Utils.findRequiredViewAsType(source, R.id.chart, "field 'chart'", LineChartView.class);
        target.diameter = Utils.findRequiredView(source, R.id.diameter, "field 'diameter'");
        target.textViewRemainingPoints = Utils.findRequiredViewAsType(source, R.id.textView_remaining_points, "field 'textViewRemainingPoints'", TextView.class);
        // The mall button is both a bound field and a click source, so it is looked up once as a
        // View and then cast. imageView_back and textView_rank only get listeners.
        view = Utils.findRequiredView(source, R.id.bt_exchange_center, "field 'btExchangeCenter' and method 'onClick'");
        target.btExchangeCenter = Utils.castView(view, R.id.bt_exchange_center, "field 'btExchangeCenter'", Button.class);
        viewBtExchangeCenter = view;
        // DebouncingOnClickListener ignores rapid repeat clicks before passing the view to
        // onClick, which switches on its id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.imageView_back, "method 'onClick'");
        viewImageViewBack = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.textView_rank, "method 'onClick'");
        viewTextViewRank = view;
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
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.pg = null;
        target.pg2 = null;
        target.textViewTotalNumber = null;
        target.textViewExceed = null;
        target.textViewSharing = null;
        target.textViewParticipation = null;
        target.textViewEfficiency = null;
        target.textViewInitiative = null;
        target.chart = null;
        target.diameter = null;
        target.textViewRemainingPoints = null;
        target.btExchangeCenter = null;

        // Removing the listeners stops the views from reaching the activity through target.
        viewBtExchangeCenter.setOnClickListener(null);
        viewBtExchangeCenter = null;
        viewImageViewBack.setOnClickListener(null);
        viewImageViewBack = null;
        viewTextViewRank.setOnClickListener(null);
        viewTextViewRank = null;

        this.target = null;
    }
}

/*
 * Shows the current user's work points: a total, four category scores as text and as ring charts,
 * and a seven-point weekly line chart. onCreate binds the views, hides the points-mall controls
 * for two network environments, and builds placeholder charts: equal pie slices, and a flat line
 * of zeros on a 0 to 100 axis. Each onResume requests the user's score, and the callback stores it
 * in mScore and calls setData. setData fills the text and rebuilds pg2 from percentages, and one
 * second later prepareDataAnimation rescales the chart and animates the points to the weekly
 * totals. The line chart data must exist before any score arrives, because the animation edits it
 * in place.
 */
package com.synetix.joywok.homepage;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synetix.joywok.OpenWebViewActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.data.JMScore;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.ScoreWrap;
import com.synetix.joywok.enums.NetEnv;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.Paths;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.view.graph.PieGraph;
import com.synetix.joywok.view.graph.PieSlice;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

public class MyWorkPointsActivity extends BaseActionBarActivity {

    @BindView(R.id.piegraph)
    PieGraph pg;
    @BindView(R.id.piegraph2)
    PieGraph pg2;
    @BindView(R.id.textView_total_number)
    TextView textViewTotalNumber;
    @BindView(R.id.textView_remaining_points)
    TextView textViewRemainingPoints;
    @BindView(R.id.textView_exceed)
    TextView textViewExceed;
    @BindView(R.id.textView_sharing)
    TextView textViewSharing;
    @BindView(R.id.textView_participation)
    TextView textViewParticipation;
    @BindView(R.id.textView_efficiency)
    TextView textViewEfficiency;
    @BindView(R.id.textView_initiative)
    TextView textViewInitiative;
    @BindView(R.id.chart)
    LineChartView chart;
    @BindView(R.id.diameter)
    View diameter;
    @BindView(R.id.bt_exchange_center)
    Button btExchangeCenter;

    /**
     * Single chart model built by generateData and later changed in place by prepareDataAnimation,
     * which sets a new bottom axis, point targets and labels.
     */
    private LineChartData data;
    private ValueShape shape = ValueShape.CIRCLE;
    /**
     * Latest score from the request callback, whether cached or fresh. It is null until the first
     * response, and setData and the delayed animation do nothing while it is null.
     */
    private JMScore mScore;

    private int numberOfLines = 1;
    private int maxNumberOfLines = 4;
    /**
     * Gives x values 0 to 6. It also sets the viewport's right edge (numberOfPoints - 1) and caps
     * how many weekly entries are read.
     */
    private int numberOfPoints = 7;
    /**
     * Initial y-axis top before any score arrives; prepareDataAnimation replaces it with a bound
     * taken from the data.
     */
    private int maxTop = 100;

    /**
     * Y values for up to maxNumberOfLines lines of numberOfPoints each. generateValues zeroes it
     * so the line starts flat at 0 and later animates up.
     */
    float[][] randomNumbersTab = new float[maxNumberOfLines][numberOfPoints];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_work_points);
        // Binding must come before initViews and init, which use bound fields that would otherwise
        // still be null.
        ButterKnife.bind(this);
        XUtil.setStatusBarColor(this, 0xff2f2e35);
        initViews();
        init();

    }

    private void initViews() {
        // For these two environments the mall button and the remaining-points text are hidden; for
        // every other environment they keep their layout visibility.
        if (Config.APP_NET_ENV == NetEnv.skoito || Config.APP_NET_ENV == NetEnv.saic) {
            btExchangeCenter.setVisibility(View.GONE);
            textViewRemainingPoints.setVisibility(View.GONE);
        }
    }

    private void init() {
        // The two rings get different thicknesses, 2dp and 3dp, converted to pixels.
        pg.setThickness(XUtil.dip2px(this, 2));
        pg2.setThickness(XUtil.dip2px(this, 3));

        // pg gets four bright placeholder slices and pg2 four dark ones, each of value 100. pg is
        // not changed again in this class, while setData clears and rebuilds pg2.
        PieSlice slice_intention = new PieSlice();
        slice_intention.setColor(getResources().getColor(R.color.sharing_color));
        slice_intention.setValue(100);
        pg.addSlice(slice_intention);

        PieSlice slice_intention_dark = new PieSlice();
        slice_intention_dark.setColor(getResources().getColor(R.color.sharing_color_dark));
        slice_intention_dark.setValue(100);
        pg2.addSlice(slice_intention_dark);

        PieSlice slice_performance = new PieSlice();
        slice_performance.setColor(getResources().getColor(R.color.participation_color));
        slice_performance.setValue(100);
        pg.addSlice(slice_performance);

        PieSlice slice_performance_dark = new PieSlice();
        slice_performance_dark.setColor(getResources().getColor(R.color.participation_color_dark));
        slice_performance_dark.setValue(100);
        pg2.addSlice(slice_performance_dark);

        PieSlice slice_behavior = new PieSlice();
        slice_behavior.setColor(getResources().getColor(R.color.efficiency_color));
        slice_behavior.setValue(100);
        pg.addSlice(slice_behavior);

        PieSlice slice_behavior_dark = new PieSlice();
        slice_behavior_dark.setColor(getResources().getColor(R.color.efficiency_color_dark));
        slice_behavior_dark.setValue(100);
        pg2.addSlice(slice_behavior_dark);

        PieSlice slice_feedback = new PieSlice();
        slice_feedback.setColor(getResources().getColor(R.color.initiative_color));
        slice_feedback.setValue(100);
        pg.addSlice(slice_feedback);

        PieSlice slice_feedback_dark = new PieSlice();
        slice_feedback_dark.setColor(getResources().getColor(R.color.initiative_color_dark));
        slice_feedback_dark.setValue(100);
        pg2.addSlice(slice_feedback_dark);

        // Built here, during onCreate, so data exists before a score callback can reach
        // prepareDataAnimation.
        lineChart();
    }

    @OnClick({R.id.imageView_back, R.id.textView_rank,R.id.bt_exchange_center,})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageView_back:
                finish();
                break;
            case R.id.textView_rank:
                Intent intent = new Intent(this, RankActivity.class);
                startActivity(intent);
                break;
            case R.id.bt_exchange_center:
                // Opens the points mall in the web view with a path-built URL and the add_token
                // extra set to true.
                String url = Paths.url("/api2/launch/mall");
                Intent intent1 = new Intent(this, OpenWebViewActivity.class);
                intent1.putExtra(OpenWebViewActivity.URL,url);
                intent1.putExtra("add_token",true);
                startActivity(intent1);
                break;
            default:
        }
    }

    @Override
    protected void onResume() {
        // Refetches on every resume, so coming back from the rank or mall screen reloads the
        // score.
        super.onResume();
        String userId = JWDataHelper.shareDataHelper().getUser().id;
        UsersReq.userScore(MyWorkPointsActivity.this, userId, callback);
    }

    /**
     * Cached and network responses both end in onSuccess, which casts to ScoreWrap (the type given
     * by getWrapClass) and calls setData.
     */
    BaseReqCallback<ScoreWrap> callback = new BaseReqCallback<ScoreWrap>() {

        @Override
        public boolean onCachBack(BaseWrap wrap) {
            // A cached response is treated like a fresh one, and returning true reports it as
            // handled.
            onSuccess(wrap);
            return true;
        }

        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            // A null wrap leaves mScore and the screen unchanged.
            if (wrap != null) {
                ScoreWrap mScoreWrap=(ScoreWrap)wrap;
                mScore =mScoreWrap.score;
                setData();
            }
        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);
            // Shows only a generic toast; msg is not displayed, and earlier data stays on screen.
            Toast.makeText(getApplicationContext(),"Failed",Toast.LENGTH_SHORT).show();
        }

        @Override
        public Class getWrapClass() {
            return ScoreWrap.class;
        }
    };

    private void lineChart() {
        generateValues();
        generateData();

        // Turns off automatic viewport fitting, so the manual viewport from resetViewport, and
        // later from prepareDataAnimation, is kept when point values change.
        chart.setViewportCalculationEnabled(false);
        resetViewport();

        chart.setZoomEnabled(!chart.isZoomEnabled());
    }

    /**
     * Builds one white, filled, straight-segment line from row 0 of randomNumbersTab, plus a left
     * axis and a bottom axis labelled 1 to 7. The bottom axis is replaced by date labels in
     * prepareDataAnimation.
     */
    private void generateData() {

        List<Line> lines = new ArrayList<Line>();
        for (int i = 0; i < numberOfLines; ++i) {

            List<PointValue> values = new ArrayList<PointValue>();
            for (int j = 0; j < numberOfPoints; ++j) {
                values.add(new PointValue(j, randomNumbersTab[i][j]));
            }

            Line line = new Line(values);
            line.setColor(ChartUtils.COLORS[i]);

            line.setColor(Color.WHITE);
            line.setShape(shape);
            line.setCubic(false);
            line.setFilled(true);
            line.setHasLabels(false);
            line.setHasLabelsOnlyForSelected(false);
            line.setHasLines(true);
            line.setHasPoints(true);
            line.setPointRadius(3);
            line.setStrokeWidth(2);
            lines.add(line);

        }

        data = new LineChartData(lines);

        List<AxisValue> axisValues = new ArrayList<>();
        // The value list is empty, so the left axis shows no values.
        Axis axisY = new Axis(axisValues).setHasLines(false);
        data.setAxisYLeft(axisY);
        data.setValueLabelBackgroundColor(Color.WHITE);
        data.setValueLabelsTextColor(0xff00bf69);

        String[] daysTop = {"1", "2", "3", "4", "5", "6", "7"};
        int numDays = 7;
        List<AxisValue> dayAxisValues = new ArrayList<>();
        List<PointValue> pointValues = new ArrayList<>();

        for (int i = 0; i < numDays; ++i) {
            pointValues.add(new PointValue(i, 0));
            dayAxisValues.add(new AxisValue(i).setLabel(daysTop[i]));
        }

        Axis axisBottom = new Axis(dayAxisValues).setHasLines(true);

        data.setAxisXBottom(axisBottom);
        // With negative infinity as the base value, the fill under the line is drawn down to the
        // chart's bottom edge rather than to a fixed y.
        data.setBaseValue(Float.NEGATIVE_INFINITY);
        chart.setLineChartData(data);


    }


    /**
     * Zeroes every slot, including rows for lines that are not drawn, so the first frame shows a
     * flat line at 0.
     */
    private void generateValues() {
        for (int i = 0; i < maxNumberOfLines; ++i) {
            for (int j = 0; j < numberOfPoints; ++j) {
                randomNumbersTab[i][j] = 0;
            }
        }
    }

    private void resetViewport() {
        // Viewport takes left, top, right, bottom, giving x 0 to 6 and y 0 to 100 here. Using it
        // as both the maximum and the current viewport stops panning beyond it.
        final Viewport v = new Viewport(0, maxTop, numberOfPoints - 1, 0);
        chart.setMaximumViewport(v);
        chart.setCurrentViewport(v);
    }

    /**
     * Reads up to seven weekly entries to build date labels and find the largest total_sum, then
     * sets a viewport with headroom and replaces the bottom axis. It then gives each point a
     * target equal to its week's total and animates to it over 300 ms.
     */
    private void prepareDataAnimation() {
        if (mScore != null) {
            final String[] daysTop = new String[numberOfPoints];
            int max = 0;
            int index = 0;
            for (JMScore.JMWeekScore mJMWeekScore : mScore.weekscore) {
                // Only the first numberOfPoints entries are used; the loop still visits any later
                // weeks but skips them.
                if (index < numberOfPoints && index < mScore.weekscore.length) {
                    String date;
                    // The first label uses the fuller English date and the rest use the day-only
                    // form.
                    if (index == 0) {
                        // date_time is multiplied by a long 1000, so the product is computed as a
                        // long and cannot overflow int.
                        date = XUtil.getEnglishDate(mJMWeekScore.date_time * 1000L);
                    } else {
                        date = XUtil.getEnglishDateOnlyDay(mJMWeekScore.date_time * 1000L);
                    }
                    daysTop[index] = date;

                    if (mJMWeekScore.total_sum > max) {
                        max = mJMWeekScore.total_sum;
                    }
                    index++;
                }
            }
            // leave headroom above the highest weekly value
            max = max + max / 5 * 2;


            // Integer division rounds the headroom down. For example, max 57 becomes 57 + 11 * 2 =
            // 79, max 4 stays 4, and all-zero weeks give a top of 0.
            final Viewport v = new Viewport(0, max, numberOfPoints - 1, 0);
            chart.setMaximumViewport(v);
            chart.setCurrentViewport(v);

            int numDays = numberOfPoints;

            List<AxisValue> dayAxisValues = new ArrayList<>();
            List<PointValue> pointValues = new ArrayList<>();

            for (int i = 0; i < numDays; ++i) {
                pointValues.add(new PointValue(i, 0));
                dayAxisValues.add(new AxisValue(i).setLabel(daysTop[i]));
            }
            // Replaces the 1 to 7 placeholder axis with the date labels gathered above.
            Axis axisBottom = new Axis(dayAxisValues).setHasLines(true);
            data.setAxisXBottom(axisBottom);

            // Point i is paired with weekscore[i]. setTarget keeps x and sets total_sum as the y
            // to reach, and startDataAnimation below moves each point there from its current y.
            for (Line line : data.getLines()) {
                line.setHasLabels(true);
                int i = 0;
                for (PointValue value : line.getValues()) {
                    int target = mScore.weekscore[i].total_sum;
                    value.setTarget(value.getX(), target);
                    // only the last point shows its value
                    if (i == 6) {
                        value.setLabel(target + "");
                    } else {
                        value.setLabel("");
                    }
                    i++;
                }
            }

            // Any running data animation is cancelled before the new 300 ms one starts.
            chart.cancelDataAnimation();
            chart.startDataAnimation(300);
        }
    }

    /**
     * Fills the category texts and rebuilds pg2 only when at least one category is positive, then
     * schedules the chart animation. After that it sets the total, remaining and exceed texts,
     * which are written whenever mScore is non-null, even if every category is zero.
     */
    private void setData() {
        if (mScore != null) {
            if (mScore.share > 0 || mScore.paticipate > 0 || mScore.efficience > 0 || mScore.initiative > 0) {
                String formatStr = getString(R.string.person_home_work_points_sharing);
                String text = String.format(formatStr, mScore.share);
                textViewSharing.setText(text);

                formatStr = getString(R.string.person_home_work_points_participation);
                text = String.format(formatStr, mScore.paticipate);
                textViewParticipation.setText(text);

                formatStr = getString(R.string.person_home_work_points_efficiency);
                text = String.format(formatStr, mScore.efficience);
                textViewEfficiency.setText(text);

                formatStr = getString(R.string.person_home_work_points_initiative);
                text = String.format(formatStr, mScore.initiative);
                textViewInitiative.setText(text);


                // Also keeps the percentage divisions below from dividing by a zero total.
                if (mScore.totalscore > 0) {
                    // percentages rounded, with non-zero shares shown as at least 5
                    int perSharing = (int) ((float) mScore.share / mScore.totalscore * 100 + 0.5f);
                    // Example: share 3 of totalscore 200 gives 1.5 + 0.5 = 2.0, cast to 2, then
                    // raised to 5. Share 50 gives 25.5, cast to 25, and share 0 stays 0.
                    if (perSharing > 0 && perSharing < 5) {
                        perSharing = 5;
                    }
                    int perParticipation = (int) ((float) mScore.paticipate / mScore.totalscore * 100 + 0.5f);
                    if (perParticipation > 0 && perParticipation < 5) {
                        perParticipation = 5;
                    }
                    int perEfficiency = (int) ((float) mScore.efficience / mScore.totalscore * 100 + 0.5f);
                    if (perEfficiency > 0 && perEfficiency < 5) {
                        perEfficiency = 5;
                    }
                    int perInitiative = (int) ((float) mScore.initiative / mScore.totalscore * 100 + 0.5f);
                    if (perInitiative > 0 && perInitiative < 5) {
                        perInitiative = 5;
                    }
                    // Clears the placeholders. Each category then becomes a bright slice of its
                    // percentage and a dark slice of 100 minus it, so every pair sums to 100 and
                    // pg2 ends with eight slices in a fixed order.
                    pg2.removeSlices();

                    PieSlice slice_intention = new PieSlice();
                    slice_intention.setColor(getResources().getColor(R.color.sharing_color));
                    slice_intention.setValue(perSharing);
                    pg2.addSlice(slice_intention);

                    PieSlice slice_intention_dark = new PieSlice();
                    slice_intention_dark.setColor(getResources().getColor(R.color.sharing_color_dark));
                    slice_intention_dark.setValue(100 - perSharing);
                    pg2.addSlice(slice_intention_dark);

                    PieSlice slice_performance = new PieSlice();
                    slice_performance.setColor(getResources().getColor(R.color.participation_color));
                    slice_performance.setValue(perParticipation);
                    pg2.addSlice(slice_performance);

                    PieSlice slice_performance_dark = new PieSlice();
                    slice_performance_dark.setColor(getResources().getColor(R.color.participation_color_dark));
                    slice_performance_dark.setValue(100 - perParticipation);
                    pg2.addSlice(slice_performance_dark);

                    PieSlice slice_behavior = new PieSlice();
                    slice_behavior.setColor(getResources().getColor(R.color.efficiency_color));
                    slice_behavior.setValue(perEfficiency);
                    pg2.addSlice(slice_behavior);

                    PieSlice slice_behavior_dark = new PieSlice();
                    slice_behavior_dark.setColor(getResources().getColor(R.color.efficiency_color_dark));
                    slice_behavior_dark.setValue(100 - perEfficiency);
                    pg2.addSlice(slice_behavior_dark);

                    PieSlice slice_feedback = new PieSlice();
                    slice_feedback.setColor(getResources().getColor(R.color.initiative_color));
                    slice_feedback.setValue(perInitiative);
                    pg2.addSlice(slice_feedback);

                    PieSlice slice_feedback_dark = new PieSlice();
                    slice_feedback_dark.setColor(getResources().getColor(R.color.initiative_color_dark));
                    slice_feedback_dark.setValue(100 - perInitiative);
                    pg2.addSlice(slice_feedback_dark);
                }

            }

            // The Handler is created on the thread running setData and posts there. Every setData
            // call with a score schedules its own run, so a cached response followed by a fresh
            // one schedules two animations.
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    prepareDataAnimation();
                }
            };
            handler.postDelayed(r, 1000);

        }

        if (mScore == null) {
            return;
        }

        // Shown as a plain number through string concatenation, with no formatting.
        textViewTotalNumber.setText(mScore.totalscore + "");

        String formatStr = getString(R.string.app_remaining_points);
        String text = String.format(formatStr, mScore.available);
        textViewRemainingPoints.setText(text);

        formatStr = getString(R.string.person_home_work_points_exceed_msg);
        // than is passed straight into the exceed format string.
        text = String.format(formatStr, mScore.than);
        textViewExceed.setText(text);

    }
}

/*
 * Runs the task list screen: a header pager of statistic charts, three tabs of TaskFragment pages,
 * a title popup with five task sets, a search overlay, a filter screen and a create menu. onCreate
 * builds the toolbar, header, tabs and create button, then requests statistics. Those fill the
 * personal chart and, when any team count is nonzero, add a second pie-chart page. Title choices
 * and filter results both go through doSwitchTitleSpinner, which gives one flag to every tab
 * fragment; filtered results are fetched once and handed to all tabs. The header stays hidden
 * until a tab reports loaded items, and child-activity results come back through onActivityResult
 * keyed by request code.
 */
package com.synetix.joywok.task;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMDepartment;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMTasks;
import com.synetix.joywok.data.TaskFiltrate;
import com.synetix.joywok.data.TaskStatistics;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.TaskListWrap;
import com.synetix.joywok.entity.net.wrap.TaskStatisticsWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.task.batch.CreateEditBatchTaskActivity;
import com.synetix.joywok.view.AlertItem;
import com.synetix.joywok.view.MMAlert;
import com.synetix.joywok.view.RoundProgressBar;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.viewpagerindicator.CirclePageIndicator;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * APP 任务主界面①
 */
public class TaskListActivity extends BaseActionBarActivity {

    /**
     * Request code for TaskFiltrateActivity; onActivityResult routes its RESULT_OK data to
     * doFiltrateBack.
     */
    public static final int REQ_CODE_FILTRATE = 11;
    /**
     * Request code for the batch-create screen; on RESULT_OK the returned task is inserted at the
     * top of the selected tab.
     */
    public static final int CREATE_BATCH_TASK = 1;

    // 标题栏上可筛选的界面标示
    private final static int TITLE_FILTRATE_IDS[] = {R.id.tv_all,
            R.id.tv_yours, R.id.tv_you_assign, R.id.tv_following, R.id.tv_deleted};
    /**
     * Title text for each popup entry, in step with TITLE_FILTRATE_IDS; doSwitchTitleSpinner uses
     * one index for both arrays, so they must keep the same order and length.
     */
    private final static int TITLE_FILTRATE_TEXT_RES[] = {R.string.task_main_all_tasklist,
            R.string.task_main_your_tasklist, R.string.task_main_your_assigned_tasklist,
            R.string.task_main_your_attention_tasklist, R.string.task_main_task_deleted};
    /**
     * Flag string given to every tab fragment for each popup position, so picking position 2 sends
     * "2"; it needs at least as many entries as TITLE_FILTRATE_IDS.
     */
    private static final String frags[] =
            {"0", "1", "2", "3", "4"};

    /**
     * Built in initToolbar before the title click listener that toggles it is attached.
     */
    private PopupWindow mTitleFiltratePopupWin = null;
    private TextView mTitleSpinner = null;
    /**
     * Popup text views in the order of TITLE_FILTRATE_IDS, so the selected entry can be marked
     * with a check drawable.
     */
    private TextView mTitleFiltrates[] = new TextView[TITLE_FILTRATE_IDS.length];
    private SearchView mSearchView = null;
    /**
     * Overlay shown while the search action view is attached to the window and hidden again when
     * it detaches.
     */
    private View mMaskView = null;
    private RelativeLayout mSearchFragContainer = null;
    /**
     * Separate TaskFragment created with index 5 inside the search container; it receives the
     * encoded query as its search key.
     */
    private TaskFragment mSearchTaskFrag = null;

    private TabLayout mTabLayout = null;
    private ViewPager mViewPager = null;

    /**
     * One slot per tab, filled by mPageAdapter.instantiateItem. The index equals the tab position, which
     * getCurrentFragment relies on.
     */
    private TaskFragment mTaskFrags[] = new TaskFragment[3];

    /**
     * Header statistics area; it starts GONE and only mDataLoadListener makes it visible.
     */
    private View mStatisticsLay = null;

    /**
     * Page 0 of the header pager, built by initMyOwnChatViews.
     */
    private View mOwnChartView = null;
    /**
     * Page 1 of the header pager; it stays null until statistics report a nonzero team count, and
     * the header adapter's getCount depends on that null check.
     */
    private View mTeamChartView = null;
    private CirclePageIndicator mHeadVPIndicator = null;
    private PagerAdapter mPagerAdapter = null;

    /**
     * Last filter returned by TaskFiltrateActivity; it is sent back when the filter screen is
     * reopened.
     */
    private TaskFiltrate mTaskFiltrate = null;

    /**
     * Set in onCreateOptionsMenu; doFiltrateBack swaps its icon to show whether a filter is
     * active.
     */
    private MenuItem mFiltrateMenuItem = null;
    private MenuItem mSearchMenuItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_task_list);

        // init ui
        initToolbar();
        // initHeaderViews must run before loadStatisticsData, because updateStatisticData reads
        // mOwnChartView, mHeadVPIndicator and mPagerAdapter.
        initHeaderViews();
        initTabPagers();
        initFabButton();

        // request data for header views.
        loadStatisticsData();
    }


    /**
     * 请求统计数据
     */
    private void loadStatisticsData() {
        // Both the cached and the network result go through onSuccess, so cached statistics can
        // fill the charts before fresh ones arrive.
        TaskReq.statistics(this, new BaseReqCallback<TaskStatisticsWrap>() {

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                // Only a successful wrap carrying statistics updates the views; otherwise they
                // keep the placeholder values from initMyOwnChatViews.
                if (wrap != null && wrap.isSuccess()) {
                    TaskStatistics statis = ((TaskStatisticsWrap) wrap).taskStatistics;
                    if (statis != null) {
                        updateStatisticData(statis);
                    }
                }
            }

            @Override
            public boolean onCachBack(BaseWrap wrap) {
                // A null cached wrap is skipped, but true is returned either way.
                if (wrap != null) {
                    onSuccess(wrap);
                }

                return true;
            }

            @Override
            public Class getWrapClass() {
                return TaskStatisticsWrap.class;
            }
        });
    }

    /**
     * 更新统计图数据
     */
    private void updateStatisticData(TaskStatistics statis) {
        // Two ring bars and their labels come from completepercent and completedefeatpercent;
        // tv_stat_02 and tv_stat_05 use the same format string, the first with
        // totalcompletedefeatpercent.
        RoundProgressBar rpbar1 = (RoundProgressBar) mOwnChartView.findViewById(R.id.roundProgressBar1);
        rpbar1.setProgress(statis.completepercent);
        RoundProgressBar rpbar2 = (RoundProgressBar) mOwnChartView.findViewById(R.id.roundProgressBar2);
        rpbar2.setProgress(statis.completedefeatpercent);

        TextView tv1 = (TextView) mOwnChartView.findViewById(R.id.tv_stat_01);
        tv1.setText(String.valueOf(statis.complete_num));
        TextView tv2 = (TextView) mOwnChartView.findViewById(R.id.tv_stat_02);
        tv2.setText(getString(R.string.task_chart_desc_01, statis.totalcompletedefeatpercent));
        tv2.setVisibility(View.VISIBLE);

        TextView tv4 = (TextView) mOwnChartView.findViewById(R.id.tv_stat_04);
        // Appends a percent sign, so a completepercent of 40 shows "40%".
        tv4.setText(statis.completepercent + "%");
        TextView tv5 = (TextView) mOwnChartView.findViewById(R.id.tv_stat_05);
        tv5.setText(getString(R.string.task_chart_desc_01, statis.completedefeatpercent));
        tv5.setVisibility(View.VISIBLE);


        // The team page appears only when at least one of the three counts is nonzero; with all
        // zero the header keeps one page and the indicator stays invisible. Example: counts 0, 3,
        // 0 build the team view on the first call, show the indicator and draw a pie with a single
        // slice.
        if (statis.unaccept_num != 0 || statis.executing_num != 0 || statis.overdue_num != 0) {
            // Built once; later statistics only replace the pie data.
            if (mTeamChartView == null) {
                initMyTeamChatViews();
            }
            mHeadVPIndicator.setVisibility(View.VISIBLE);
            PieChart mChart = (PieChart) mTeamChartView.findViewById(R.id.pie_chart);
            setTeamCharData(mChart, statis.unaccept_num, statis.executing_num, statis.overdue_num);

            // Makes the pager read getCount again, which goes from 1 to 2 once mTeamChartView
            // exists.
            mPagerAdapter.notifyDataSetChanged(); // update view.
        }
    }


    private void initToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The built-in title is hidden because mTitleSpinner takes its place.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mTitleSpinner = (TextView) toolbar.findViewById(R.id.tv_title);
        mTitleSpinner.setText(R.string.task_main_all_tasklist);
        initTitleFiltratePopWin();
        mTitleSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title toggles the popup; it is made focusable before each show and
                // drops down under the toolbar.
                if (!mTitleFiltratePopupWin.isShowing()) {
                    mTitleFiltratePopupWin.setFocusable(true);
                    mTitleFiltratePopupWin.showAsDropDown(findViewById(R.id.toolbar_actionbar));
                } else {
                    mTitleFiltratePopupWin.dismiss();
                }

            }
        });
    }

    /**
     * header views
     */
    private void initHeaderViews() {

        mStatisticsLay = findViewById(R.id.lay_statistics);
        initMyOwnChatViews();

        // Stays hidden until a tab reports loaded items.
        mStatisticsLay.setVisibility(View.GONE);

        ViewPager mHeadViewPager = (ViewPager) findViewById(R.id.vp_header);
        mHeadVPIndicator = (CirclePageIndicator) findViewById(R.id.cpi_header);
        mPagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {

                // The page count follows whether the team view has been built: 1 without it, 2
                // with it.
                return mTeamChartView != null ? 2 : 1;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is the view itself, so a page matches only its own view.
                return view.equals(object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view;
                // Position 0 is the personal chart, and any other position is the team chart,
                // which is only requested once getCount returns 2.
                if (position == 0) {
                    view = mOwnChartView;
                } else {
                    view = mTeamChartView;
                }
                // The same view instances are added and removed each time, so destroyItem must
                // detach them before they can be added again.
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

        };
        mHeadViewPager.setAdapter(mPagerAdapter);
        mHeadVPIndicator.setViewPager(mHeadViewPager);
        // INVISIBLE keeps the indicator's space while there is one page; updateStatisticData makes
        // it visible.
        mHeadVPIndicator.setVisibility(View.INVISIBLE);

    }


    private void initMyOwnChatViews() {

        // Inflated without a parent because the header pager adds it to its container.
        mOwnChartView = View.inflate(this, R.layout.head_task_list_chat_1, null);
        RoundProgressBar rpbar1 = (RoundProgressBar) mOwnChartView.findViewById(R.id.roundProgressBar1);
        RoundProgressBar rpbar2 = (RoundProgressBar) mOwnChartView.findViewById(R.id.roundProgressBar2);

        // Placeholder progress shown until statistics arrive.
        rpbar1.setProgress(40); // defaults.
        rpbar2.setProgress(80);

        ImageView imageView = (ImageView) mOwnChartView.findViewById(R.id.iv_head_img);
        // Loads the current user's large avatar from its full URL, with default_avatar as
        // fallback.
        ImageManager.setImageToView(JWDataHelper.shareDataHelper()
                .getFullUrl(JWDataHelper.shareDataHelper().getUser().avatar.avatar_l), imageView,
                R.drawable.default_avatar);
    }


    /**
     * 团队任务状况
     */
    private void initMyTeamChatViews() {
        mTeamChartView = View.inflate(this, R.layout.head_task_list_chat_2, null);
        TextView mDeptTv = (TextView) mTeamChartView.findViewById(R.id.tv_your_dept);
        // Uses the first department's name; with a null or empty array the label is formatted with
        // an empty string.
        JMDepartment[] depts = JWDataHelper.shareDataHelper().getUser().depts;
        String deptName = "";
        if (depts != null && depts.length > 0) {
            deptName = depts[0].name;
        }
        mDeptTv.setText(getString(R.string.task_chart_desc_05, deptName));

        PieChart mChart = (PieChart) mTeamChartView.findViewById(R.id.pie_chart);
        // The pie shows raw counts, with no hole, centre text, slice labels, rotation or tap
        // highlight; the legend lists the categories instead.
        mChart.setUsePercentValues(false);
        mChart.getDescription().setEnabled(false);
        mChart.setExtraOffsets(0, 5, 0, 5);

        mChart.setDragDecelerationFrictionCoef(0.95f);

        mChart.setDrawHoleEnabled(false);
        mChart.setDrawCenterText(false);

        mChart.setDrawEntryLabels(false);
        mChart.setRotationEnabled(false);
        mChart.setHighlightPerTapEnabled(false);

        mChart.setRotationAngle(-90);

        // Seeds all-zero data so the chart has data before statistics arrive; updateStatisticData
        // later replaces it with real counts.
        setTeamCharData(mChart, 0, 0, 0);

        mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        // The legend sits vertically to the right, outside the pie, with text in the same colour
        // as the value text.
        Legend l = mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.CENTER);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setYEntrySpace(0f);
        l.setTextColor(getResources().getColor(R.color.text_color_04));
    }


    /**
     * Builds one slice per label in task_char_items, taking values by index from unStart, inGoing
     * and overdue, so that array may hold at most three labels. Each label gets its count
     * appended: a count of 4 gives the label followed by " 4". Colours are applied in the same
     * order.
     */
    private void setTeamCharData(PieChart mChart, int unStart, int inGoing, int overdue) {

        Resources res = getResources();

        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
        String[] mParties = res.getStringArray(R.array.task_char_items);

        ArrayList<Integer> colors = new ArrayList<Integer>();

        int values[] = {unStart, inGoing, overdue};

        int value = 0;
        // The loop is bounded by the resource array length, while values holds exactly three
        // numbers.
        for (int i = 0; i < mParties.length; i++) {
            value = values[i];
            entries.add(new PieEntry(value, mParties[i] + " " + value));
        }

        colors.add(res.getColor(R.color.theme_color_02));
        colors.add(res.getColor(R.color.theme_color_08));
        colors.add(res.getColor(R.color.theme_color_01));

        PieDataSet dataSet = new PieDataSet(entries, "");

        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        dataSet.setColors(colors);
        dataSet.setDrawValues(true);

        // hide zero values
        dataSet.setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                    ViewPortHandler viewPortHandler) {
                int intValue = (int) value;
                return intValue == 0 ? "" : String.valueOf(intValue);
            }
        });

        PieData data = new PieData(dataSet);
        data.setValueTextSize(11f);
        data.setValueTextColor(res.getColor(R.color.text_color_04));
        mChart.setData(data);

        // undo all highlights
        mChart.highlightValues(null);
        mChart.invalidate();
    }


    /**
     * initialize tablayout and ViewPager
     */
    private void initTabPagers() {

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(mPageAdapter);
        // A limit of 3 with three tabs keeps every page instantiated, so every slot in mTaskFrags
        // gets a fragment that doSwitchTitleSpinner and reqFiltratedTasks can update.
        mViewPager.setOffscreenPageLimit(3);
        // Tab titles come from mPageAdapter.getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager);
    }


    private void initFabButton() {

        // Entries carry ids 1 to 3. The click handler looks up the chosen index in this list and
        // switches on its id, so id 3, the cancel entry, falls through with no action.
        final List<AlertItem> items = new ArrayList<AlertItem>();
        items.add(new AlertItem(getApplicationContext(), R.string.task_create_common_task,
                1).setId(1));
        items.add(new AlertItem(getApplicationContext(), R.string.task_create_batch_task,
                1).setId(2));
        items.add(new AlertItem(getApplicationContext(), R.string.event_more_cancel,
                -1).setId(3));

        findViewById(R.id.fabView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MMAlert.showAlert2(TaskListActivity.this, null, items,
                        new MMAlert.OnAlertSelectId() {
                            @Override
                            public void onClick(int whichButton) {

                                switch (items.get(whichButton).getId()) {
                                    case 1:
                                        gotoCreateNormalTask();
                                        break;
                                    case 2:
                                        gotoCreateBatchTask();
                                        break;
                                }

                            }
                        }, null);

            }
        });
    }

    private void gotoCreateNormalTask() {
        // Started without a result, so the list is not refreshed from this screen afterwards.
        Intent intent = new Intent(this, CreateTaskActivity.class);
        startActivity(intent);
    }

    private void gotoCreateBatchTask() {
        Intent intent = new Intent(this, CreateEditBatchTaskActivity.class);
        // Started for a result so the created task can be inserted at the top of the selected tab.
        startActivityForResult(intent, CREATE_BATCH_TASK);
    }


    private void initTitleFiltratePopWin() {
        View popView = View.inflate(this, R.layout.pop_filtrate_for_task, null);
        // All entries share mTitleFiltrateClickListener, which finds the position by matching the
        // clicked view's id.
        for (int i = 0; i < TITLE_FILTRATE_IDS.length; i++) {
            mTitleFiltrates[i] = (TextView) popView.findViewById(TITLE_FILTRATE_IDS[i]);
            mTitleFiltrates[i].setOnClickListener(mTitleFiltrateClickListener);
        }

        // Full width and as tall as its content, shown under the toolbar.
        mTitleFiltratePopupWin =
                new PopupWindow(popView, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // Returning false leaves every touch to the popup's normal handling.
        mTitleFiltratePopupWin.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }
        });
        mTitleFiltratePopupWin.setBackgroundDrawable(getResources()
                .getDrawable(R.drawable.ic_launcher));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu must be inflated first, because initSearchRelatedViews uses the SearchView
        // taken from it.
        getMenuInflater().inflate(R.menu.comm_search_filtrate, menu);

        mSearchMenuItem = menu.findItem(R.id.menu_item_search);
        mSearchView = (SearchView) mSearchMenuItem.getActionView();
        initSearchRelatedViews();

        // filtrate.
        mFiltrateMenuItem = menu.findItem(R.id.menu_item_filter);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the filter item is handled here; every other item, including home, goes to the
        // superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_item_filter:
                gotoFiltrateActivity();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }


    private void gotoFiltrateActivity() {
        Intent intent = new Intent(this, TaskFiltrateActivity.class);
        // The current filter is sent so the filter screen can show it; on the first open no extra
        // is added.
        if (mTaskFiltrate != null) {
            intent.putExtra("curr_filtrate", mTaskFiltrate);
        }
        startActivityForResult(intent, REQ_CODE_FILTRATE);
    }


    private void doFiltrateBack(Intent intent) {

        // Without the extra, mTaskFiltrate becomes null and nothing else changes.
        mTaskFiltrate = (TaskFiltrate) intent.getSerializableExtra("task_filtrate");
        if (mTaskFiltrate != null) {

            // hasNoLimit true means the filter was cleared, so the tabs leave filtrate mode and
            // reload normally.
            boolean hasNoFiltLimit = mTaskFiltrate.hasNoLimit();

            for (TaskFragment frag : mTaskFrags) {
                frag.setIfFiltrateMode(!hasNoFiltLimit);
            }

            // Resets the title to "all" (once for all tabs). With no filter limit the tabs reload.
            // With a filter they are only cleared, and the filtered request below fills them.
            doSwitchTitleSpinner(0, hasNoFiltLimit);

            // The black icon marks no active filter, the white icon an active one.
            if (hasNoFiltLimit) { // switch off
                mFiltrateMenuItem.setIcon(R.drawable.menu_item_icon_filter_black);

            } else { // request data.
                reqFiltratedTasks();
                mFiltrateMenuItem.setIcon(R.drawable.menu_item_icon_filter_white);
            }
        }
    }

    /**
     * 请求筛选后的数据
     */
    private void reqFiltratedTasks() {

        // Only the selected tab shows the refresh spinner at the start; onCompleted turns it off
        // on all tabs.
        getCurrentFragment().setSwipeRefreshState(true);

        TaskReq.filtrateTasks(this, mTaskFiltrate, new BaseReqCallback<TaskListWrap>() {

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null && wrap.isSuccess()) {
                    TaskListWrap taskListWrap = (TaskListWrap) wrap;
                    JMTasks jmTasks = taskListWrap.mTasks;

                    // The same JMTasks result is given to every tab fragment; how each tab uses it
                    // is up to TaskFragment.
                    if (jmTasks != null) {
                        for (TaskFragment frag : mTaskFrags) {
                            frag.udpateAdapter(jmTasks);
                        }
                    }
                }
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                // Every tab checks for an empty state and stops its refresh spinner here, so a tab
                // left without items shows its empty view.
                for (TaskFragment frag : mTaskFrags) {
                    frag.checkIfshowEmptyView();
                    frag.setSwipeRefreshState(false);
                }
            }

            @Override
            public Class getWrapClass() {
                return TaskListWrap.class;
            }
        });

    }


    private void initSearchRelatedViews() {

        mMaskView = findViewById(R.id.lay_mask);
        mSearchFragContainer = (RelativeLayout) findViewById(R.id.lay_search_container);

        // The search fragment is created and committed only once, even if the options menu is
        // created again.
        if (mSearchTaskFrag == null) {
            mSearchTaskFrag = TaskFragment.newInstance(5);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.lay_search_container, mSearchTaskFrag).commit();

            // Opening a search result collapses the search view, clears the results and hides the
            // container, so the normal list is shown on return.
            mSearchTaskFrag.setmOnGotoDetailListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mSearchMenuItem.collapseActionView();
                    mSearchTaskFrag.clearAll();
                    mSearchFragContainer.setVisibility(View.GONE);
                }
            });
        }


        // The mask follows whether the search view is in the window, which is while the search
        // action is expanded.
        mSearchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

            @Override
            public void onViewDetachedFromWindow(View v) {
                mMaskView.setVisibility(View.GONE);
            }

            @Override
            public void onViewAttachedToWindow(View v) {
                mMaskView.setVisibility(View.VISIBLE);
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String arg0) {
                // Submit is consumed and does nothing more; searching happens on every text
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String search) {

                // Trimming makes a whitespace-only query hide the results the same way an empty
                // one does.
                String s = search.trim();

                if (s.equals("") || s.isEmpty()) {
                    mSearchFragContainer.setVisibility(View.GONE);
                } else {
                    mSearchFragContainer.setVisibility(View.VISIBLE);

                    try {
                        // The query is URL-encoded as UTF-8 before it becomes the fragment's key,
                        // so "a b" becomes "a+b"; if encoding throws, the trimmed text is used
                        // unencoded.
                        s = URLEncoder.encode(s, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mSearchTaskFrag.mSearchKey = s;
                    // Each change with non-empty text clears and reloads the search results.
                    mSearchTaskFrag.clearAndRefresh();
                }

                // Returning false leaves the default handling of the change to SearchView.
                return false;
            }
        });
    }


    private View.OnClickListener mTitleFiltrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays 0, the first entry, if no id matches.
            int postition = 0;
            int id = v.getId();
            for (int i = 0; i < TITLE_FILTRATE_IDS.length; i++) {
                if (TITLE_FILTRATE_IDS[i] == id) {
                    postition = i;
                }
            }

            // Picking a title entry always reloads the tabs.
            doSwitchTitleSpinner(postition, true);
            mTitleFiltratePopupWin.dismiss();
        }

    };


    /**
     * Clears the check drawable from every popup entry, marks the chosen one, sets the title and
     * gives each tab the flag for that position. With loadData true each tab clears and reloads;
     * with false it only clears, so a separate request can fill it. position must lie within
     * TITLE_FILTRATE_IDS.
     */
    public void doSwitchTitleSpinner(int position, boolean loadData) {

        // when click some item ,if operate filtrate ,then change
        // ui to disable filtrate mode.

        for (int i = 0; i < TITLE_FILTRATE_IDS.length; i++) {
            mTitleFiltrates[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        mTitleFiltrates[position].setCompoundDrawablesWithIntrinsicBounds(0, 0,
                R.drawable.image_picker_select_red, 0);
        mTitleSpinner.setText(TITLE_FILTRATE_TEXT_RES[position]);

        String flag = frags[position];
        for (TaskFragment taskFragment : mTaskFrags) {
            taskFragment.flag = flag;
            if (loadData) {
                taskFragment.clearAndRefresh();
            } else {
                taskFragment.clearAll();
            }
        }

    }


    /**
     * Three tabs; getItem and instantiateItem both store each fragment in mTaskFrags at its
     * position.
     */
    private PagerAdapter mPageAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

        final int tabtitles[] = {R.string.task_main_tab_a_ing, // 0
                R.string.task_main_tab_b_pause, // 1
                R.string.task_main_tab_c_complete, // 2
        };

        final int datatypes[] = {0, 1, 2};

        @Override
        public int getCount() {
            return tabtitles.length;
        }

        @Override
        public Fragment getItem(int position) {

            // Reuses the stored fragment, so each slot keeps one instance per position.
            TaskFragment fragment = mTaskFrags[position];
            if (fragment == null) {
                fragment = TaskFragment.newInstance(position);
                fragment.setOnDataLoadListener(mDataLoadListener);
                mTaskFrags[position] = fragment;
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment the fragment manager already holds without
            // calling getItem, so the listener and the slot are set again here too.
            TaskFragment fragment = (TaskFragment) super.instantiateItem(container, position);
            fragment.setOnDataLoadListener(mDataLoadListener);
            mTaskFrags[position] = fragment;
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(tabtitles[position]);
        }
    };
    private TaskFragment.OnDataLoadListener mDataLoadListener = new TaskFragment.OnDataLoadListener() {
        @Override
        public void onDataLoaded(int count) {
            // Shows the header the first time any tab reports a positive count; this listener
            // never hides it again.
            if (count > 0 && mStatisticsLay.getVisibility() != View.VISIBLE) {
                mStatisticsLay.setVisibility(View.VISIBLE);
            }
        }
    };

    private TaskFragment getCurrentFragment() {
        // The selected tab position indexes mTaskFrags directly, matching the adapter's positions.
        int position = mTabLayout.getSelectedTabPosition();
        return mTaskFrags[position];
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored.
        if (resultCode == RESULT_OK) {
            // Request code 999 clears and reloads the selected tab.
            if (requestCode == 999) {
                TaskFragment taskFrag = getCurrentFragment();
                if (taskFrag != null) {
                    taskFrag.clearAndRefresh();
                }
            } else if (requestCode == CREATE_BATCH_TASK) {
                // The batch screen returns its task under "BatchTask"; if it is null, nothing is
                // inserted.
                JMTask task = (JMTask) data.getSerializableExtra("BatchTask");
                if (task != null) {
                    TaskFragment taskFrag = getCurrentFragment();
                    if (taskFrag != null) {
                        taskFrag.addTopItem(task);
                    }
                }
            } else if (requestCode == REQ_CODE_FILTRATE) {
                doFiltrateBack(data);
            }
        }
    }


}

/*
 * Shows the people working on one batch child task in four pager tabs. Each tab's fragment loads
 * one status-filtered list and reports the child task back to the activity. The child task id,
 * watcher flag and node grade come from the launching intent, and without an id the screen closes
 * at once. When a fragment reports the task, the activity stores it, works out whether actions are
 * enabled, and 500 ms later refreshes the status header, the avatar header, the optional form row
 * and the overflow menu. On the third and fourth tabs a one-key urge bar can post a batch prompt,
 * and the form row opens the form list for the same child task.
 */
package com.synetix.joywok.task.batch;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMBatchChildTask;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.task.batch.frags.TaskDoerListFrag;
import com.synetix.joywok.task.helper.JMTaskHelper;
import com.synetix.joywok.task.helper.TaskStatusHeaderHandler;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.view.RoundProgressBar;
import com.synetix.joywok.view.StickyNavLayout;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * 任务执行者列表
 */
public class TaskDoerListActivity extends BaseActionBarActivity {

    private StickyNavLayout lay_sticky_nav = null;
    private TabLayout mTabLayout = null;
    private ViewPager mViewPager = null;

    private RoundProgressBar mRoundProgressBar = null;
    private ImageView mImageView = null;
    private TextView mHeadName = null;
    private TextView mHeadDesc = null;

    private View layOneKeyUrge = null;
    private TextView tvUrge = null;

    private JWDataHelper jwDataHelper = null;

    private String mChildTaskId = null;
    /**
     * Stays -1 when the intent carries no grade; it is passed unchanged to every tab fragment and
     * to the form list screen.
     */
    private int mNodeGrade = -1;

    /**
     * Null until the first fragment report; the header, menu and form navigation all read it after
     * that.
     */
    private JMBatchChildTask mChildTask = null;
    /**
     * Read once from the intent; when true, the tab listener never touches the urge bar.
     */
    private boolean isWatcher = false;
    /**
     * One slot per pager tab, filled by the adapter in getItem or instantiateItem. Slot 1 receives
     * sticky-scroll updates, and slots 2 and 3 are asked for row counts by the tab listener.
     */
    private TaskDoerListFrag[] mTaskDoerListFrags = new TaskDoerListFrag[4];

    private TaskStatusHeaderHandler mTaskStatusHeaderHandler = null;
    /**
     * 任务不是暂停状态时，可执行操作
     */
    private boolean enableActions = false;

    /**
     * Pending delayed header refresh. It is replaced on each new report and unsubscribed in
     * onDestroy, so the delayed callback does not run after the activity is gone.
     */
    private Subscription mHeadUpdateSubscription = null;
    /**
     * Forwards only the hidden-bottom size to the second tab's fragment, and only once that
     * fragment exists.
     */
    private StickyNavLayout.OnScrollingListener mStickyScrollListener = new StickyNavLayout.OnScrollingListener() {
        @Override
        public void onScrollingChanged(int fromTop, int toTop, int bottomInvisibleSize) {
            if (mTaskDoerListFrags[1] != null) {
                mTaskDoerListFrags[1].doOnStickyNavScrolling(bottomInvisibleSize);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_batch_doer_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.batch_task_title);

        // Extras must be read before the id check and before initViews, because the pager adapter
        // copies mChildTaskId and mNodeGrade into each fragment's arguments.
        readExtraArgs();

        // A missing or empty id leaves nothing to load, so the activity ends before the data
        // helper or any views are set up.
        if (TextUtils.isEmpty(mChildTaskId)) {
            Lg.e("TaskDoerListActivity error arguments !");
            finish();
            return;
        }

        jwDataHelper = JWDataHelper.shareDataHelper();

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHeadUpdateSubscription != null) {
            mHeadUpdateSubscription.unsubscribe();
            mHeadUpdateSubscription = null;
        }
    }

    private void readExtraArgs() {
        Intent intent = this.getIntent();
        mChildTaskId = intent.getStringExtra("child_task_id");
        isWatcher = intent.getBooleanExtra("I_am_watcher", false);
        mNodeGrade = intent.getIntExtra("my_node_grade", mNodeGrade);
    }

    /**
     * Header views are bound first because a later fragment report calls updateHeaderViews on
     * them.
     */
    private void initViews() {
        initHeaderViews();

        lay_sticky_nav = (StickyNavLayout) this.findViewById(R.id.lay_sticky_nav);
        lay_sticky_nav.setOnScrollingListener(mStickyScrollListener);

        mTabLayout = (TabLayout) this.findViewById(R.id.tab_layout);
        mViewPager = (ViewPager) this.findViewById(R.id.view_pager);
        mViewPager.setAdapter(mPageAdapter);
        // A limit of 4 covers every tab, so all fragments stay alive and their array slots stay
        // usable for count checks and scroll forwarding.
        mViewPager.setOffscreenPageLimit(4);
        mTabLayout.setupWithViewPager(mViewPager);

        layOneKeyUrge = findViewById(R.id.lay_one_key_urge);
        tvUrge = (TextView) layOneKeyUrge.findViewById(R.id.tv_urge_text);
        // Hidden until a tab selection shows it.
        layOneKeyUrge.setVisibility(View.GONE);

        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                mViewPager.setCurrentItem(position);

                // For watchers or paused tasks the bar is left as it was, since neither branch
                // runs.
                if (!isWatcher && enableActions) {
                    // Tab 2 asks to urge the doing and tab 3 the accepting. The bar appears only
                    // when that tab's fragment already holds at least one row; for example,
                    // selecting tab 3 with zero rows falls to the else branch and hides it.
                    if (position == 2 && mTaskDoerListFrags[2].getDataCount() > 0) {
                        layOneKeyUrge.setVisibility(View.VISIBLE);
                        tvUrge.setText(R.string.task_one_key_urge_do);
                    }
                    else if (position == 3 && mTaskDoerListFrags[3].getDataCount() > 0) {
                        layOneKeyUrge.setVisibility(View.VISIBLE);
                        tvUrge.setText(R.string.task_one_key_urge_accept);
                    }
                    else {
                        layOneKeyUrge.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        layOneKeyUrge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickToUrge();
            }
        });
    }

    private void updateStatusHeader() {
        // The handler is created on the first call and reused, so later reports only refresh its
        // views.
        if (mTaskStatusHeaderHandler == null) {
            mTaskStatusHeaderHandler = new TaskStatusHeaderHandler(this, (LinearLayout)this.findViewById(R.id.lay_status_header));
        }

        mTaskStatusHeaderHandler.updateStatusViwes(mChildTask);
    }

    private void initHeaderViews() {
        mRoundProgressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar1);
        mImageView = (ImageView) findViewById(R.id.iv_head_one_1);
        mHeadName = (TextView) findViewById(R.id.tv_name);
        mHeadDesc = (TextView) findViewById(R.id.tv_desc);
    }

    private void updateHeaderViews() {
        // Reads the first entry of accepts for both the avatar and the name, so the loaded task
        // must have a non-empty accepts list.
        mRoundProgressBar.setProgress(mChildTask.progress);
        mRoundProgressBar.setCricleProgressColor(JMTask.getProgressColorByStatus(mChildTask.status));

        String avatar = mChildTask.accepts.get(0).avatar.avatar_l;
        jwDataHelper.setImageToViewWithRelativeUrl(avatar, mImageView, R.drawable.default_avatar);

        JMUser user = mChildTask.accepts.get(0);
        mHeadName.setText(mChildTask.dept_name + ", " + user.name);

        String desc = this.getString(R.string.task_batch_child_count,
                mChildTask.todos_complete_num,
                mChildTask.todos_num,
                mChildTask.todos_confirmed_num,
                mChildTask.todos_complete_num);
        mHeadDesc.setText(desc);

        // Only sub type 1 adds the form row; other sub types never inflate it.
        if (mChildTask.sub_type == 1) {
            updateFormTaskViews();
        }
    }

    private View mHeaderFormView = null;
    /**
     * A ViewStub can be inflated only once, so the inflated view is cached in mHeaderFormView and
     * later refreshes reuse it. The click listener is set again on each refresh, replacing the
     * previous one.
     */
    private void updateFormTaskViews() {
        if (mHeaderFormView == null) {
            ViewStub vs_form = (ViewStub)this.findViewById(R.id.vs_form);
            mHeaderFormView = vs_form.inflate();
        }

        TextView task_item_name = (TextView) mHeaderFormView.findViewById(R.id.task_item_name);
        task_item_name.setText(mChildTask.schema != null ? mChildTask.schema.name : "");
        View lay_form_item = mHeaderFormView.findViewById(R.id.lay_form_item);
        lay_form_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoTaskFormList();
            }
        });
    }

    /**
     * All three refreshes read the same stored mChildTask.
     */
    private void updateHeaderOnChildDataLoaded() {
        updateStatusHeader();
        updateHeaderViews();
        resetMenuVisible();
    }

    private void clickToUrge() {
        // Maps the selected tab to the prompt status: tab 2 sends 1, tab 3 sends 0, and any other
        // tab returns without a request.
        int position = mTabLayout.getSelectedTabPosition();

        int status = -1;
        if (position == 2) {
            status = 1;
        }
        else if (position == 3) {
            status = 0;
        } else {
            return;
        }

        // The result is shown only as a toast. A reply whose isSuccess is false is routed through
        // onFailed, so it shows the failure toast.
        TaskReq.batchPrompt(this, mChildTaskId, status, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap.isSuccess()) {
                    Toast.makeText(TaskDoerListActivity.this, R.string.common_operation_success, Toast.LENGTH_SHORT).show();
                } else {
                    onFailed(wrap.getErrorMsg());
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(TaskDoerListActivity.this, R.string.common_operation_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void gotoTaskFormList() {
        // Reached only from the form row, which exists only after a task was loaded, so mChildTask
        // is set here. The dept and schema names go under the keys the form list reads as
        // EXTRA_SHOW_DEPT_TEXT and EXTRA_SHOW_FORM_TEXT.
        Intent intent = new Intent( this, TaskFormListActivity.class);
        intent.putExtra("child_task_id", mChildTask.id);
        intent.putExtra("show_user_text", mChildTask.dept_name);
        intent.putExtra("show_task_text", mChildTask.schema != null ? mChildTask.schema.name : "");

        boolean isWatcher = this.getIntent().getBooleanExtra("I_am_watcher",false);
        intent.putExtra("I_am_watcher", isWatcher);

        intent.putExtra("my_node_grade",mNodeGrade);
        this.startActivity(intent);
    }

    /**
     * Any tab fragment may report. Each non-null report cancels the pending refresh and schedules
     * a new one 500 ms later on the main thread, so several tabs reporting close together cause
     * one header update with the latest task.
     */
    private TaskDoerListFrag.OnMyChildTaskBackListener myChildTaskBackListener = new TaskDoerListFrag.OnMyChildTaskBackListener() {
        @Override
        public void onMyChildTaskBack(JMBatchChildTask childTask) {
            if (childTask != null) {
                mChildTask = childTask;

                // Only a root status of jw_task_pause disables the actions; any other value,
                // including null, enables them.
                enableActions = !"jw_task_pause".equals(mChildTask.root_status);

                if (mHeadUpdateSubscription != null) {
                    mHeadUpdateSubscription.unsubscribe();
                }

                mHeadUpdateSubscription = Observable.just(0).delay(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Integer>() {
                            @Override
                            public void call(Integer integer) {
                                // Marks that no refresh is pending before the header is redrawn.
                                mHeadUpdateSubscription = null;

                                updateHeaderOnChildDataLoaded();
                            }
                        });
            }
        }
    };

    /**
     * Tab order and the server status codes are paired by index: done 1, unconfirmed 2, undo 3,
     * unaccepted 4.
     */
    private PagerAdapter mPageAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

        final int[] tabtitles = {R.string.task_status_done, R.string.task_status_unconfirm, R.string.task_status_undo, R.string.task_status_unaccept};
        final int[] taskstatuses = {1, 2, 3, 4};
        @Override
        public int getCount() {
            return tabtitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment is built once and cached in the array; its arguments carry the tab's
            // status code, the child task id and the grade.
            TaskDoerListFrag fragment = mTaskDoerListFrags[position];
            if (fragment == null) {
                fragment = new TaskDoerListFrag();
                mTaskDoerListFrags[position] = fragment;

                Bundle args = new Bundle();
                int status = taskstatuses[position];
                args.putInt("task_status", status);
                args.putString("child_task_id", mChildTaskId);
                args.putInt("my_node_grade", mNodeGrade);

                fragment.setArguments(args);
                fragment.setOnMyChildTaskBackListener(myChildTaskBackListener);
            }

            return fragment;
        }

        // The fragment manager may return an existing fragment without calling getItem, for
        // example after the activity is recreated. The array slot and listener are therefore
        // pointed at that instance here.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TaskDoerListFrag fragment = (TaskDoerListFrag) super.instantiateItem(container, position);
            mTaskDoerListFrags[position] = fragment;
            fragment.setOnMyChildTaskBackListener(myChildTaskBackListener);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TaskDoerListActivity.this.getString(tabtitles[position]);
        }
    };

    private Menu mMenu = null;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item id reuses the string resource id, which onOptionsItemSelected matches on.
        MenuItem item = menu.add(Menu.NONE, R.string.action_more, Menu.NONE, R.string.action_more);
        item.setIcon(R.drawable.abc_ic_menu_overflow_material);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Kept so later data reports can toggle the menu; the reset below hides it until a task
        // has loaded.
        mMenu = menu;

        resetMenuVisible();

        return true;
    }

    /**
     * 控制更多菜单的状态
     */
    private void resetMenuVisible() {
        // Does nothing before the menu exists. Otherwise it shows the more item only when the user
        // is the task's direct confirmer and the status is jw_task_confirm, jw_task_complete or
        // jw_task_overcom, and hides it in every other case, including before a task has loaded.
        if (mMenu != null) {
            if (mChildTask != null && JMTaskHelper.amIDirectConfirmer(mChildTask)) {
                if ("jw_task_confirm".equals(mChildTask.status)
                        || "jw_task_complete".equals(mChildTask.status)
                        || "jw_task_overcom".equals(mChildTask.status)) {
                    mMenu.setGroupVisible(Menu.NONE, true);
                } else {
                    mMenu.setGroupVisible(Menu.NONE, false);
                }
            } else {
                mMenu.setGroupVisible(Menu.NONE, false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.string.action_more:
                // The item is visible only after a task has loaded, so mChildTask is normally set
                // when this runs.
                JMTaskHelper.showCompleteOptionsActionSheet(this, mChildTask);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}

/*
 * Shows a paged list of a batch child task's sub-tasks for a confirmor, with a header that
 * summarizes the child task. onCreate reads the child task id, watcher flag and node grade from
 * the intent and finishes when the id is empty; otherwise it builds the views and starts paging
 * through a PageReqHelper. Each page reaches mPageReqCallback only through a wrapper from
 * newCurrentOnlyCallback. That callback rebuilds the header and menu when the summary changes and
 * appends rows to mChildTasks, which the adapter shows. Binding the last row asks for the next
 * page, and a BatchEventStatusChanged event clears the list and restarts paging with a new helper.
 */
package com.synetix.joywok.task.batch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMBatchChildTask;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.BatchChildTaskWrap;
import com.synetix.joywok.events.TaskEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.PageReqHelper;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.task.helper.JMTaskHelper;
import com.synetix.joywok.task.helper.TaskStatusHeaderHandler;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.view.RoundProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 *  所有子任务confirmor列表
 */
public class BatchConfirmorListActivity extends BaseActionBarActivity {

    /**
     * Used both as the page size in each request and as the page size given to PageReqHelper, so
     * the two stay in step.
     */
    private static final int PAGE_SIZE = 20;

    private RecyclerView mRecyclerView = null;
    private MyRecycAdatpter mAdapter = null;

    private RoundProgressBar mRoundProgressBar = null;
    private ImageView mImageView = null;
    private TextView mHeadName = null;
    private TextView mHeadDesc = null;
    private JWDataHelper jwDataHelper = null;

    /**
     * Summary of the child task from the latest page. It is null until the first page arrives or
     * after a cache reset, and the header, the menu and the form-list navigation all read it.
     */
    private JMBatchChildTask mChildTask = null;
    /**
     * Backing list for the adapter. It is created on the first page that carries child tasks and
     * then grows by appending each later page.
     */
    public List<JMBatchChildTask> mChildTasks = null;

    private String mChildTaskId = null;
    private boolean isWatcher = false;
    /**
     * Stays -1 when the intent has no grade extra; it is passed on to every view holder and to the
     * form list screen.
     */
    private int mNodeGrade = -1;

    private TaskStatusHeaderHandler mTaskStatusHeaderHandler = null;

    private PageReqHelper mPageReqHelper = null;
    /**
     * Holds the real paging logic, but it is only invoked through the generation-checked wrappers
     * from newCurrentOnlyCallback, never handed to a helper directly.
     */
    private PageReqHelper.PageReqCallback mPageReqCallback = new PageReqHelper.PageReqCallback() {
        @Override
        public void doClearOnNewDataOverrideCache() {

            // Clearing mChildTask as well makes the next page take the mChildTask == null branch
            // in onPageBack, so the header is rebuilt from fresh data.
            if (mChildTasks != null ) {
                mChildTask=null;
                mChildTasks.clear();
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void doRequest(int pageno, RequestCallback callback) {
            TaskReq.batchChildTaskInfo(BatchConfirmorListActivity.this,mChildTaskId,0,pageno, PAGE_SIZE ,  callback);
        }

        @Override
        public int onPageBack(BaseWrap respWrap ) {
            // Returns how many rows this page added; a null response or a null childTasks list
            // gives 0.
            int count = 0;
            if (respWrap != null ) {
                JMBatchChildTask tmpchildTask = ((BatchChildTaskWrap)respWrap).jmBatchChildTask;
                if ( tmpchildTask != null ) {

                    // The header and menu are rebuilt only on the first page after a reset, or
                    // when the status or the completed or confirmed counts differ. Other field
                    // changes on later pages are ignored.
                    if ( mChildTask == null || mChildTask.todos_complete_num != tmpchildTask.todos_complete_num
                            || mChildTask.todos_confirmed_num != tmpchildTask.todos_confirmed_num
                            || !TextUtils.equals(mChildTask.status, tmpchildTask.status)) {
                        mChildTask = tmpchildTask;
                        updateStatusHeader();
                        updateHeaderViews();
                        resetMenuVisible();
                    }
                }

                // Rows are appended without any de-duplication, so a page that is delivered twice
                // shows its rows twice.
                List<JMBatchChildTask> childTasks = ((BatchChildTaskWrap)respWrap).childTasks;
                if ( childTasks != null ) {
                    count = childTasks.size();
                    if ( mChildTasks == null ) {
                        mChildTasks = new ArrayList<>();
                    }
                    mChildTasks.addAll(childTasks);
                    mAdapter.notifyDataSetChanged();
                }
            }
            return count;
        }

        @Override
        public Class getWrapClass() {
            return BatchChildTaskWrap.class;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_batch_comfirmor_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.batch_task_title);

        jwDataHelper = JWDataHelper.shareDataHelper();

        readExtraArgs();
        // A missing or empty id ends the screen before any views or a page helper are created.
        if (TextUtils.isEmpty(mChildTaskId)) {
            Lg.e("BatchConfirmorListActivity error arguments !");
            finish();
        } else {
            initViews();
            // Creating the wrapper raises mPageGeneration to 1, so this first helper is the
            // current one.
            mPageReqHelper = new PageReqHelper( newCurrentOnlyCallback() ,PAGE_SIZE );
            mPageReqHelper.reqNextPage();
        }
    }

    /**
     * A batch status change restarts paging from a fresh helper. mChildTask is kept, so the header
     * refreshes only if the status or the counts changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskEvent(TaskEvent.BatchEventStatusChanged tce) {
        // The list may still be null if no page has arrived yet. Clearing it before the new helper
        // starts stops old rows from staying on screen next to the reloaded ones.
        if ( mChildTasks != null ) {
            mChildTasks.clear();
            mAdapter.notifyDataSetChanged();
        }
        mPageReqHelper = new PageReqHelper( newCurrentOnlyCallback() ,PAGE_SIZE );
        mPageReqHelper.reqNextPage();
    }

    /**
     * Raised once for each wrapper created. Only the wrapper whose captured value equals the
     * current count forwards its calls.
     */
    private int mPageGeneration = 0;

    /**
     * Example: the first helper's wrapper captures 1. After a status event the new wrapper
     * captures 2, so a late page for the old helper returns 0 and leaves the list alone.
     * getWrapClass always forwards because it changes no state.
     */
    private PageReqHelper.PageReqCallback newCurrentOnlyCallback() {
        final int generation = ++mPageGeneration;
        return new PageReqHelper.PageReqCallback() {
            @Override
            public void doClearOnNewDataOverrideCache() {
                if (generation == mPageGeneration) {
                    mPageReqCallback.doClearOnNewDataOverrideCache();
                }
            }

            @Override
            public void doRequest(int pageno, RequestCallback callback) {
                if (generation == mPageGeneration) {
                    mPageReqCallback.doRequest(pageno, callback);
                }
            }

            @Override
            public int onPageBack(BaseWrap respWrap) {
                return generation == mPageGeneration ? mPageReqCallback.onPageBack(respWrap) : 0;
            }

            @Override
            public Class getWrapClass() {
                return mPageReqCallback.getWrapClass();
            }
        };
    }

    /**
     * The keys match the extras that BatchTaskDetailActivity sets when it opens this screen.
     */
    private void readExtraArgs() {
        Intent intent = getIntent();
        mChildTaskId = intent.getStringExtra( "child_task_id");
        isWatcher = intent.getBooleanExtra("I_am_watcher",false);
        mNodeGrade = intent.getIntExtra( "my_node_grade" ,mNodeGrade);
    }

    private void initViews() {

        initHeaderViews();

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mAdapter = new MyRecycAdatpter();
        mRecyclerView.setAdapter(mAdapter);

    }

    private void initHeaderViews() {
        mRoundProgressBar = (RoundProgressBar)findViewById(R.id.roundProgressBar1);
        mImageView = (ImageView)findViewById(R.id.iv_head_one_1);
        mHeadName = (TextView)findViewById(R.id.tv_name);
        mHeadDesc = (TextView)findViewById(R.id.tv_desc);

    }

    private void updateHeaderViews() {

        updateStatusHeader();

        // mChildTask must be non-null and have at least one entry in accepts, because the first
        // entry's large avatar is read without checks.
        mRoundProgressBar.setProgress(mChildTask.progress);

        mRoundProgressBar.setCricleProgressColor(JMTask.getProgressColorByStatus(mChildTask.status));

        String avatar = mChildTask.accepts.get(0).avatar.avatar_l;
        jwDataHelper.setImageToViewWithRelativeUrl(avatar, mImageView,
                R.drawable.default_avatar);
        mHeadName.setText(mChildTask.name);
        // The counts fill the format string in this order: completed, total, confirmed, completed.
        String desc = getString(R.string.task_batch_child_count,mChildTask.todos_complete_num,
                mChildTask.todos_num,mChildTask.todos_confirmed_num,mChildTask.todos_complete_num);
        mHeadDesc.setText( desc );

        // sub_type 1: form task, 2: text task
        if (mChildTask.sub_type == 1) {
            updateFormTaskViews();
        } else if( mChildTask.sub_type == 2){
            updateTextTaskViews();
        }
    }

    private void updateStatusHeader() {

        // Created once, the first time it is needed, and reused for every later status update.
        if (mTaskStatusHeaderHandler == null) {
            mTaskStatusHeaderHandler = new TaskStatusHeaderHandler(this,
                    (LinearLayout) findViewById(R.id.lay_status_header));
        }
        mTaskStatusHeaderHandler.updateStatusViwes(mChildTask);
    }

    private View mHeaderFormView = null;
    private View mHeaderTextView = null;

    private void updateFormTaskViews() {

        // A ViewStub can be inflated only once. The inflated view is therefore kept, and later
        // calls only rebind its text.
        if (mHeaderFormView == null) {
            ViewStub vs_form = (ViewStub) findViewById( R.id.vs_form );
            mHeaderFormView = vs_form.inflate();
        }

        TextView task_item_name = (TextView) mHeaderFormView.findViewById(R.id.task_item_name);
        task_item_name.setText( mChildTask.schema != null ? mChildTask.schema.name : "");
        View lay_form_item = mHeaderFormView.findViewById(R.id.lay_form_item);
        // The listener is replaced on each header update, so a click always opens the list with
        // the current mChildTask.
        lay_form_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoTaskFormList();
            }
        });

    }

    private void updateTextTaskViews() {

        if (mHeaderTextView == null) {
            ViewStub vs_text = (ViewStub) findViewById( R.id.vs_text );
            mHeaderTextView = vs_text.inflate();

        }

        TextView task_item_name =(TextView)mHeaderTextView.findViewById(R.id.task_item_name);
        task_item_name.setText( mChildTask.content != null ? mChildTask.content : "");
    }

    private void gotoTaskFormList() {
        Intent intent = new Intent(this, TaskFormListActivity.class);
        intent.putExtra("child_task_id", mChildTask.id);
        intent.putExtra("show_user_text", mChildTask.dept_name);
        // Reached only from the form header, which exists only for sub_type 1.
        intent.putExtra("show_task_text", mChildTask.schema.name);
        boolean isWatcher =  getIntent().getBooleanExtra( "I_am_watcher" ,false);
        intent.putExtra("I_am_watcher" , isWatcher);
        intent.putExtra( "my_node_grade" ,mNodeGrade);
        startActivity(intent);
    }

    private Menu mMenu = null;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The item id is the string resource id, which onOptionsItemSelected matches. The item is
        // placed in group 0, the group that resetMenuVisible shows or hides.
        MenuItem item = menu.add(0, R.string.action_more, 0, R.string.action_more);
        item.setIcon( R.drawable.abc_ic_menu_overflow_material);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        this.mMenu = menu;
        // The menu may be built before or after the first page arrives. Calling this here and from
        // onPageBack gives the right visibility in either order.
        resetMenuVisible();

        return true;
    }

    private void resetMenuVisible() {

        if (this.mMenu != null) {
            // The menu is shown only to a direct confirmer while the status is confirm, complete
            // or overcom. It is hidden in every other case, including before any data has arrived.
            if ( mChildTask != null && JMTaskHelper.amIDirectConfirmer(mChildTask)) {
                if ("jw_task_confirm".equals(mChildTask.status)
                        || "jw_task_complete".equals(mChildTask.status)
                        || "jw_task_overcom".equals(mChildTask.status) ) {
                    mMenu.setGroupVisible(0 , true);
                } else {
                    mMenu.setGroupVisible(0 ,false);
                }
            } else {
                mMenu.setGroupVisible(0 ,false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId()) {
            case R.string.action_more: {
                // The action sheet works on the current summary task, not on a row of the list.
                JMTaskHelper.showCompleteOptionsActionSheet(this,mChildTask);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Reads mChildTasks directly and has a single view type.
     */
    class MyRecycAdatpter extends RecyclerView.Adapter<ConfirmorViewHolder> {

        @Override
        public ConfirmorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Every holder gets the watcher flag and node grade read from the launching intent.
            return ConfirmorViewHolder.newInstance(BatchConfirmorListActivity.this,isWatcher,mNodeGrade);
        }

        @Override
        public void onBindViewHolder(ConfirmorViewHolder holder, int position) {
            holder.onBind(mChildTasks.get(position));
            // reaching the last item loads the next page
            if ( position == mChildTasks.size()-1 ) {
                // Fires every time the last row is bound, including rebinds. It goes through the
                // current mPageReqHelper, so the request runs under the latest generation.
                mPageReqHelper.reqNextPage();
            }

        }

        @Override
        public int getItemCount() {
            // Reports 0 rows while mChildTasks is still null, before the first page.
            int count = 0;
            if ( mChildTasks != null && mChildTasks != null) {
                count = mChildTasks.size();
            }
            return count;
        }
    }


}

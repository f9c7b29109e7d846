/*
 * Shows the child tasks of one batch task in a single status, fetched page by page, and lets the
 * user select rows and mark them complete or not complete in bulk. PageReqHelper drives the
 * paging: doRequest calls TaskReq with the child task id and status, onPageBack appends the rows,
 * and binding the last row asks for the next page. The task summary in each response sets the task
 * type and decides whether the batch bar appears, which happens only in the pending-review status
 * when the current user is an executor. mSelectStates runs parallel to mTasks. Each status-change
 * event on the EventBus that touches this fragment's status clears the list and reloads it from
 * the first page.
 */
package com.synetix.joywok.task.batch.frags;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMBatchChildTask;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.BatchChildTaskWrap;
import com.synetix.joywok.events.TaskEvent;
import com.synetix.joywok.net.PageReqHelper;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.task.helper.JMTaskHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * <pre>
 *     desc   : 任务执行人任务列表(包含子任务列表数据)
 * </pre>
 */
public class TaskDoerListFrag extends Fragment {

    /**
     * 表单和文本任务type值
     */
    public static final int TASK_TYPE_FORM = 1;
    /**
     * These values match the sub_type that the server returns; onMyChildTaskBack stores it in
     * mTaskType.
     */
    public static final int TASK_TYPE_TEXT = 2;

    private View mView = null;
    private RecyclerView mRecyclerView = null;
    private MyRecycAdapter mAdapter = null;

    /**
     * 底部批量处理条
     */
    private View layBatchHandle = null;
    private CheckBox cbSelectAll = null;
    private TextView tvBatchHandle = null;


    /**
     * 批量处理操作区
     */
    private View layBottomActions = null;
    private View layActionUnComplete = null;//设为未完成
    private View layActionComplete = null;//设为完成

    /**
     * 数据所属子任务ID
     */
    private String mChildTaskId = null;
    /**
     * The node grade comes from the "my_node_grade" argument, stays at -1 when that is absent, and
     * is passed to every DoerViewHolder.
     */
    private int mNodeGrade = -1;

    private List<JMBatchChildTask> mTasks = new ArrayList<>();
    /**
     * Element i is the checked state of mTasks.get(i). The array is null before the first page
     * arrives and after a reload clears the list.
     */
    private boolean[] mSelectStates = null;

    /**
     * 要显示的任务状态：未领取、待审核、进行中、已完成。
     */
    public static final String EXTRA_TASK_STATUS = "task_status";
    /**
     * These codes are sent to the server to filter the list, and getMyStringStatus maps them to
     * the status strings used in batch events.
     */
    public static final int TASK_STATUS_UNACCEPT = 4;//未领取
    public static final int TASK_STATUS_UNCONFIRM = 2;//待审核
    public static final int TASK_STATUS_GOING = 3;//进行中
    public static final int TASK_STATUS_DONE = 1;//已完成

    private int mTaskStatus = TASK_STATUS_UNACCEPT;

    /**
     * 要显示的任务type：表单/文本任务
     */
    private int mTaskType = TASK_TYPE_TEXT;

    /**
     * 是否处于批量处理状态
     */
    private boolean isSelectMode = false;


    private static final int PAGE_SIZE = 20;

    /**
     * Replaced by a new instance each time reqDatas runs, so paging starts again from the first
     * page after each reload.
     */
    private PageReqHelper mPageReqHelper = null;

    /**
     * Scratch flags that doOnSelectAllChanged recomputes on every toggle; no other code reads
     * them.
     */
    private boolean isSelect = false;
    private boolean isUnSelect = false;

    ////////
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arg = getArguments();
        if (arg != null) {
            mTaskStatus = arg.getInt(EXTRA_TASK_STATUS, mTaskStatus);

            mChildTaskId = arg.getString("child_task_id");
            mNodeGrade = arg.getInt("my_node_grade", mNodeGrade);
        }

        // Registered for the whole life of the fragment, from onCreate to onDestroy, so status
        // events are handled even while the view is not showing.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.frag_batch_doer_list, null);
        initViews();
        // Without a child task id no request is made, and the list and batch bar stay empty and
        // hidden.
        if (!TextUtils.isEmpty(mChildTaskId)) {
            reqDatas();
        }
        return mView;
    }

    public void doOnStickyNavScrolling(int paddingBottom) {
        // The margin only matters while the bottom action bar is showing, that is, in select mode.
        // The layout params are set again only when the value changes. For example, repeated
        // scroll callbacks with 48 cause one relayout, not one per callback.
        if (isSelectMode && layBottomActions != null) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)layBottomActions.getLayoutParams();
            if (mlp.bottomMargin != paddingBottom) {
                mlp.bottomMargin = paddingBottom;
                layBottomActions.setLayoutParams(mlp);
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    //  Req
    ////////////////////////////////////////////////////////////////////////////////
    private void reqDatas() {
        mPageReqHelper = new PageReqHelper(mPageReqCallback, PAGE_SIZE);
        mPageReqHelper.reqNextPage();
    }


    public interface OnMyChildTaskBackListener{
        void onMyChildTaskBack(JMBatchChildTask batchChildTask);
    }
    private OnMyChildTaskBackListener mChildTaskBackListener = null;
    /**
     * Runs after each page's rows have been appended, so mTasks.size() already includes that page
     * when the bar's visibility is decided here.
     */
    private void onMyChildTaskBack(JMBatchChildTask jmBatchChildTask) {
        //--- 保存任务类型
        mTaskType = jmBatchChildTask.sub_type;

        if (mChildTaskBackListener != null) {
            mChildTaskBackListener.onMyChildTaskBack(jmBatchChildTask);
        }

        if (mTasks.size() > 0) {
            //--- 只有待审核+我是执行人的任务，才允许批量处理
            boolean canBatchHandle = false;
            if (mTaskStatus == TASK_STATUS_UNCONFIRM && JMTaskHelper.amIExecutor(jmBatchChildTask)) {
                canBatchHandle = true;
            }

            layBatchHandle.setVisibility(canBatchHandle ? View.VISIBLE : View.GONE);
        } else {
            // With no rows there is nothing to select, so the bar is hidden and select mode is
            // forced off. This also hides the bottom actions.
            layBatchHandle.setVisibility(View.GONE);
            isSelectMode = false;
            onSelectModeChanged();
        }
    }

    public void setOnMyChildTaskBackListener(OnMyChildTaskBackListener onMyChildTaskBackListener) {
        this.mChildTaskBackListener = onMyChildTaskBackListener;
    }

    public int getDataCount() {
        return mAdapter != null ? mAdapter.getItemCount() : 0;
    }


    private final PageReqHelper.PageReqCallback mPageReqCallback = new PageReqHelper.PageReqCallback() {
        @Override
        public void doClearOnNewDataOverrideCache() {
            // Drops the rows and their selection array together, keeping the rule that both are
            // empty or null at the same time.
            if (mTasks != null) {
                mTasks.clear();
                mSelectStates = null;
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void doRequest(int pageno, RequestCallback requestCallback) {
            TaskReq.batchChildTaskInfo(getContext(), mChildTaskId, mTaskStatus, pageno, PAGE_SIZE, requestCallback);
        }

        @Override
        public int onPageBack(BaseWrap baseWrap) {
            int dataCount = 0;

            if (baseWrap != null) {
                // The cast depends on getWrapClass returning BatchChildTaskWrap, which tells the
                // helper which type to parse each response into.
                BatchChildTaskWrap wrap = (BatchChildTaskWrap)baseWrap;
                if (wrap.childTasks != null) {
                    dataCount = wrap.childTasks.size();
                    if (mTasks == null) {
                        mTasks = new ArrayList<>();
                    }

                    mTasks.addAll(wrap.childTasks);
                    // The array is rebuilt for the whole list on each page, so earlier choices are
                    // lost. For example, with 20 rows and 3 checked, a second page of 20 gives 40
                    // unchecked rows.
                    mSelectStates = new boolean[mTasks.size()];//初始化全没选中
                    mAdapter.notifyDataSetChanged();
                }
                if (wrap.jmBatchChildTask != null) {
                    // Called for every page that carries a task summary, so the batch bar's
                    // visibility and mTaskType follow the latest response.
                    onMyChildTaskBack(wrap.jmBatchChildTask);
                }
            }
            // Reported to PageReqHelper as the number of rows in this page; 0 is returned when the
            // body or its list is null.
            return dataCount;
        }

        @Override
        public Class getWrapClass() {
            return BatchChildTaskWrap.class;
        }
    };

    ////////////////////////////////////////////////////////////////////////////////
    //  Views
    ////////////////////////////////////////////////////////////////////////////////

    private void initViews() {
        mRecyclerView = mView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new MyRecycAdapter();
        mRecyclerView.setAdapter(mAdapter);

        layBatchHandle = mView.findViewById(R.id.lay_batch_handle);
        cbSelectAll = mView.findViewById(R.id.cb_select_all);
        tvBatchHandle = mView.findViewById(R.id.tv_batch_handle);
        layBatchHandle.setVisibility(View.GONE);//初始化不显示，服务器返回任务后再进行设置

        // The checkbox works as a toggle button: doOnSelectAllChanged ignores the checked value
        // and decides from the current row states.
        cbSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                doOnSelectAllChanged(compoundButton, checked);
            }
        });

        tvBatchHandle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reverseSelectMode();
            }
        });

        layBottomActions = mView.findViewById(R.id.lay_bottom_action);
        layActionUnComplete = mView.findViewById(R.id.lay_action_uncomplete);
        layActionComplete = mView.findViewById(R.id.lay_action_complete);
        layBottomActions.setVisibility(View.GONE);

        layActionUnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickSetTasksUncomplete();
            }
        });
        layActionComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickSetTasksComplete();
            }
        });

    }

    /**
     * The result depends on the current selection. If all rows are checked, it clears them all. If
     * none or only some are checked, it checks them all. For example, with 5 rows and 2 checked,
     * all 5 become checked. Any toggle with rows present also enters select mode.
     */
    private void doOnSelectAllChanged(CompoundButton compoundButton, boolean checked) {
        // With no rows there is nothing to select; the box is reset to unchecked and select mode
        // is not entered.
        if (mSelectStates == null || mSelectStates.length == 0) {
            cbSelectAll.setChecked(false);
            return;
        }

        isSelect = false;
        isUnSelect = false;
        for (int i = 0; i < mSelectStates.length; i++) {
            if (mSelectStates[i]) {
                isSelect = true;
            } else {
                isUnSelect = true;
            }
        }

        if (isSelect && !isUnSelect) {
            // 已全选 -> 全清空
            for (int i = 0; i < mSelectStates.length; i++) {
                mSelectStates[i] = false;
            }
        } else if (!isSelect && isUnSelect) {
            // 未全选 -> 全选
            for (int i = 0; i < mSelectStates.length; i++) {
                mSelectStates[i] = true;
            }
        } else if (isSelect && isUnSelect) {
            // 部分选中 -> 全选
            for (int i = 0; i < mSelectStates.length; i++) {
                mSelectStates[i] = true;
            }
        }

        // onSelectModeChanged also redraws every row, which makes the new checked states visible.
        isSelectMode = true;
        onSelectModeChanged();
    }


    private void clickSetTasksUncomplete() {//设为未完成
        // The confirm dialog opens only when at least one row is selected; the selected child task
        // ids are passed to JMTaskHelper, which shows the dialog and does the work.
        List<String> ids = getSelectChildIds();
        if (ids != null && ids.size() > 0) {
            JMTaskHelper.showConfirmUnCompleteDialog(getActivity(), ids, null);
        }
    }

    private void clickSetTasksComplete() {//设为完成
        List<String> ids = getSelectChildIds();
        if (ids != null && ids.size() > 0) {
            JMTaskHelper.showConfirmCompleteDialog(getActivity(), ids, null);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //  Batch Actions
    ////////////////////////////////////////////////////////////////////////////////
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskEvent(TaskEvent.BatchEventStatusChanged event) {
        // A list reloads when its status is the one tasks left or the one they entered. For
        // example, a change from "jw_task_confirm" to "jw_task_complete" reloads both the
        // pending-review list and the completed list.
        String myStatus = getMyStringStatus();
        if (myStatus.equals(event.statusBeforeChange) || myStatus.equals(event.statusAfterChange)) {
            if (mTasks != null) {
                mTasks.clear();
                mSelectStates = null;
                mAdapter.notifyDataSetChanged();
            }
            reqDatas();
        }
    }

    private String getMyStringStatus() {
        // An unknown mTaskStatus falls back to the not-yet-accepted string, just like
        // TASK_STATUS_UNACCEPT.
        String result = "jw_task_unaccept";
        switch (mTaskStatus) {
            case TASK_STATUS_DONE:
                result = "jw_task_complete";
                break;
            case TASK_STATUS_UNCONFIRM:
                result = "jw_task_confirm";
                break;
            case TASK_STATUS_GOING:
                result = "jw_task_ing";
                break;
            case TASK_STATUS_UNACCEPT:
                result = "jw_task_unaccept";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Walks the selection array in row order and collects the ids of checked rows. It returns an
     * empty list, never null, when the array is null or nothing is checked.
     */
    private List<String> getSelectChildIds() {
        List<String> result = new ArrayList<>();
        for (int i = 0; mSelectStates != null && i < mSelectStates.length; i++) {
            if (mSelectStates[i]) {
                result.add(mTasks.get(i).id);
            }
        }
        return result;
    }


    ////////////////////////////////////////////////////////////////////////////////
    //  Select
    ////////////////////////////////////////////////////////////////////////////////
    private void reverseSelectMode() {
        // Entering and leaving select mode both clear every selection. With no rows, select mode
        // cannot be entered and the bottom actions are left as they are.
        //--- 重置选中状态
        cbSelectAll.setChecked(false);
        isSelectMode = !isSelectMode;
        if (mSelectStates == null || mSelectStates.length == 0) {
            isSelectMode = false;
            return;
        }
        for (int i = 0; i < mSelectStates.length; i++) {
            mSelectStates[i] = false;
        }

        onSelectModeChanged();
    }

    private void onSelectModeChanged() {
        // Only select mode decides whether the bottom actions show; the list must also be redrawn
        // so each row shows or hides its checkbox.
        layBottomActions.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
        //--- 此处既要刷新底栏显示，也要刷新每行前的checkbox状态更新
        mAdapter.notifyDataSetChanged();
    }


    ////////////////////////////////////////////////////////////////////////////////
    //  Recyc Adapter
    ////////////////////////////////////////////////////////////////////////////////
    class MyRecycAdapter extends RecyclerView.Adapter<DoerViewHolder> {
        @Override
        public DoerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every holder gets the same node grade, read when the holder is created.
            return DoerViewHolder.newInstance(getContext(), mNodeGrade);
        }

        @Override
        public void onBindViewHolder(DoerViewHolder holder, int position) {
            // A row gets a selection listener only in select mode. Outside it the listener is null
            // and the row is bound as not selectable.
            MySelectListener selectListener = null;
            if (isSelectMode) {
                selectListener = new MySelectListener(mSelectStates, position);
            }
            holder.onBind(mTasks.get(position), isSelectMode, mSelectStates[position], selectListener);
            // Binding the last row asks for the next page, as in TaskFormListFrag.
            if (position == mTasks.size() - 1) {
                mPageReqHelper.reqNextPage();
            }
        }

        @Override
        public int getItemCount() {
            if (mTasks != null) {
                return mTasks.size();
            } else {
                return 0;
            }
        }
    }

}

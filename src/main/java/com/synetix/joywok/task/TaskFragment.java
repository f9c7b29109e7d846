/*
 * Shows one category of tasks (in progress, not started, completed, or search results) in a
 * pull-to-refresh list and loads it page by page through TaskReq.list. Every response lands in
 * mTaskData, whose objects list feeds the adapter by row position and whose rec record drives
 * paging. Drawing the last row asks for the next page. A tap opens a detail screen, and a long
 * press offers TaskOperating actions whose status changes trigger a full reload. Each load takes a
 * sequence number so that responses from superseded requests are dropped.
 */
package com.synetix.joywok.task;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMRec;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMTasks;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMabc;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.TaskListWrap;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.task.batch.BatchTaskDetailActivity;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.TimeUtil;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.view.RoundProgressBar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A fragment that must be created through newInstance, because onCreate reads its data type from
 * the arguments bundle, and setIfFiltrateMode and the refresh helpers need onCreateView to have
 * run first.
 */
public class TaskFragment extends Fragment {

    private View rootView;

    /**
     * Key of the int argument that newInstance stores and onCreate reads back into mDataType.
     */
    public final static String EXTRA_DATA_TYPE = "data_type";

    /**
     * These values pick the status string in getReqStatus, the JMTasks field in getTaskByDataType
     * and the progress display in getView; DATA_TYPE_SEARCH also suppresses the empty view and the
     * data-loaded callback.
     */
    public static final int DATA_TYPE_IN_GOING = 0;
    public static final int DATA_TYPE_UN_START = 1;
    public static final int DATA_TYPE_HAS_COMPLETED = 2;
    public static final int DATA_TYPE_SEARCH = 5;

    private SwipeRefreshLayout mSwipeLayout;
    private ListView listView;
    /**
     * Passed unchanged to TaskReq.list on every load, like mSearchKey; a search fragment does not
     * load on view creation until mSearchKey is non-empty.
     */
    public String flag = null;

    public String mSearchKey = null;

    /**
     * Null until the first response arrives; rec supplies pageno, pagesize and num for paging, and
     * objects is read by row position in the adapter and the click listeners.
     */
    private JMabc mTaskData = null;
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    private TaskOperating mTaskOperating;

    /**
     * While true, reaching the last row does not fetch another page, and setIfFiltrateMode also
     * disables pull-to-refresh.
     */
    private boolean isFiltrateMode = false; //false default ; if fitrate data is true;

    private View mEmptyViewLayout = null;
    private OnDataLoadListener mOnDataLoadListener = null;
    private View.OnClickListener mOnGotoDetailListener = null;
    /**
     * Stays DATA_TYPE_IN_GOING when the arguments carry no type.
     */
    private int mDataType = DATA_TYPE_IN_GOING;

    /**
     * Reloads from page 0 after an action that changes a task's status, so the list reflects
     * whatever the server now returns for this category.
     */
    TaskOperating.TaskStatusChange mTaskStatusChangedListener = new TaskOperating.TaskStatusChange() {

        @Override
        public void callBack() {
            loadData(true);
        }
    };


    SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadData(true);
        }
    };

    public TaskFragment() {

    }

    /**
     * Keeping the type in the arguments lets it survive the fragment being recreated by the
     * system.
     */
    public static TaskFragment newInstance(int approvalType) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_DATA_TYPE, approvalType);
        TaskFragment fragment = new TaskFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Precondition: arguments must be set, as newInstance does.
        mDataType = getArguments().getInt(EXTRA_DATA_TYPE, mDataType);
        // A single TaskOperating is reused for every long press; its mTask is overwritten before
        // each menu is built.
        mTaskOperating = new TaskOperating(getActivity(), null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_approval, container, false);
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(onRefreshListener);
        // Places the refresh spinner's end position 24dp below the top.
        mSwipeLayout.setProgressViewOffset(false, 0, XUtil.dip2px(getActivity(), 24));

        listView = (ListView) rootView.findViewById(R.id.listView);
        mEmptyViewLayout = rootView.findViewById(R.id.emptyview);

        // No header views are added here, so a click position indexes mTaskData.objects directly.
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JMTask task = mTaskData.objects.get(position);
                // A task with del_flag 1 is deleted and opens nothing.
                if(task.del_flag != 1) //已删除的任务不可点击
                    doOnClickTaskItem(view, task);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                JMTask task = mTaskData.objects.get(position);
                if(task.del_flag != 1)
                    doOnLongClickTaskItem(task);
                // Returning true consumes the long press even for deleted tasks, so no ordinary
                // click follows it.
                return true;
            }
        });

        // The first load happens only when the network check passes; a search fragment waits until
        // it has a key.
        if (NetHelper.checkNetwork(getActivity(), true)) {
            if(mDataType != DATA_TYPE_SEARCH || !TextUtils.isEmpty(mSearchKey)) {
                mSwipeLayout.setRefreshing(true);
                loadData(true);
            }
        }

        return rootView;
    }

    /**
     * Type 3 tasks open the batch screen with only the id, and all other types pass the whole
     * JMTask. The optional listener is told after the activity has been started.
     */
    private void doOnClickTaskItem(View itemview, JMTask jmTask) {
        if (jmTask.type == 3)
            gotoBatchTaskDetail(jmTask);
        else gotoNormalTaskDetail(jmTask);

        if (mOnGotoDetailListener != null) {
            mOnGotoDetailListener.onClick(itemview);
        }
    }

    public void setmOnGotoDetailListener(View.OnClickListener listener) {
        this.mOnGotoDetailListener = listener;
    }

    /**
     * Sets the task on mTaskOperating and calls checkPower, then reads back a list of string
     * resource ids that serves both as the menu labels and, by index, as the action to run.
     * Status-changing actions receive mTaskStatusChangedListener and reload the list; follow and
     * unfollow do not.
     */
    private void doOnLongClickTaskItem(final JMTask jmTask) {
        mTaskOperating.mTask = jmTask;
        mTaskOperating.checkPower();
        final List<Integer> list = mTaskOperating.getMList();
        String[] items = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            items[i] = getResources().getString(list.get(i));
        }

        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // `which` is the menu index, which equals the index in list because items were
                // built in the same order.
                int id = list.get(which);
                switch (id) {
                    case R.string.task_detail_action_more_unsubscribe:
                        //取消关注
                        mTaskOperating.unfollow();
                        break;
                    case R.string.task_detail_action_more_follow:
                        //关注
                        mTaskOperating.follow();
                        break;
                    case R.string.task_detail_action_cancel_complete:
                        //更改任务未完成
                        mTaskOperating.cancelComplete(mTaskStatusChangedListener);
                        break;
                    case R.string.task_detail_action_complete:
                        //更改任务已完成
                        mTaskOperating.complete(mTaskStatusChangedListener);
                        break;
                    case R.string.task_detail_action_more_unfinished_home:
                        //设为首页未完待办
                        mTaskOperating.unfinishedHome(mTaskStatusChangedListener);
                        break;
                    case R.string.task_detail_action_more_pause_task:
                        //暂停任务
                        mTaskOperating.pauseTask(mTaskStatusChangedListener);
                        break;
                    case R.string.task_detail_action_more_restart_task:
                        //重启任务
                        mTaskOperating.restartTask(mTaskStatusChangedListener);
                        break;

                    case R.string.task_detail_action_more_confirm_completion:
                        //确认完成 自动指派者
                        mTaskOperating.confirmCompletion(mTaskStatusChangedListener, true);
                        break;
                    case R.string.task_detail_action_cancel_confirm_complete:
                        //取消确认完成  自动指派者
                        mTaskOperating.confirmCompletion(mTaskStatusChangedListener, false);
                        break;
                    case R.string.task_detail_action_more_delete:
                        //删除任务
                        mTaskOperating.deleteTask(mTaskStatusChangedListener);
                        break;
                    default:
                        break;
                }

            }
        });
        builder.show();
    }

    public void setOnDataLoadListener(OnDataLoadListener listener) {
        this.mOnDataLoadListener = listener;
    }

    private void gotoNormalTaskDetail(JMTask task) {
        Intent intent = new Intent(getActivity(), TaskDetailActivity.class);
        intent.putExtra("JMTask", task);
        // The request is started on the activity with code 999, so the result reaches the
        // activity's onActivityResult and not this fragment's.
        getActivity().startActivityForResult(intent, 999);
        getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    private void gotoBatchTaskDetail(JMTask task) {
        Intent intent = new Intent(getActivity(), BatchTaskDetailActivity.class);
        intent.putExtra("app_id", task.id);
        getActivity().startActivityForResult(intent, 999);
        getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }


    /**
     * Dereferences mSwipeLayout, so it must only be called after onCreateView.
     */
    public void setIfFiltrateMode(boolean filtrate) {
        isFiltrateMode = filtrate;
        mSwipeLayout.setEnabled(!filtrate); //filter mode can not refresh again
    }

    /**
     * More pages exist when the items covered so far, (pageno + 1) * pagesize, are fewer than num.
     * For example, pageno 0, pagesize 20 and num 45 gives 20 < 45, so true; at pageno 2 it gives
     * 60 < 45, so false. With no data or no rec it is false.
     */
    public boolean isLoadNextPage() {
        //JMAbc对象为空，没有开始获取数据，没有下一页
        boolean isLoadNext = false;
        if(mDataType == DATA_TYPE_SEARCH){
            isLoadNext = mTaskData != null && mTaskData.rec != null && ((mTaskData.rec.pageno + 1) * mTaskData.rec.pagesize) < mTaskData.rec.num;
        }else{
            isLoadNext = mTaskData != null && mTaskData.rec != null && ((mTaskData.rec.pageno + 1) * mTaskData.rec.pagesize) < mTaskData.rec.num;
        }

        return isLoadNext;
    }

    /**
     * isLoading blocks overlapping non-search loads, and mLoadSeq numbers every request so that
     * only the newest one's callbacks act.
     */
    private boolean isLoading = false;
    private int mLoadSeq = 0;

    /**
     * With isClean true, the current list is emptied and page 0 is requested; with false, the page
     * after rec.pageno is requested and the spinner is shown. Outside search, a call made while a
     * load is running is ignored; search loads always proceed and the newest one wins through the
     * sequence number.
     */
    public void loadData(final boolean isClean) {

        //do noting while loading data
        if(mDataType != DATA_TYPE_SEARCH && isLoading)
            return ;

        // Captured by the callback; any later call bumps mLoadSeq and turns this request's
        // responses into no-ops.
        final int seq = ++mLoadSeq;
        int pageno = 0;
        if (isClean) {
            if (mTaskData != null) {
                // Clears the list in place so the old rows disappear at once while the new request
                // runs.
                mTaskData.objects.clear();
                mAdapter.notifyDataSetChanged();
            }
        } else {
            mSwipeLayout.setRefreshing(true);
            // getCurrentPageNo returns -1 without data, so this becomes page 0 in that case.
            pageno = getCurrentPageNo() + 1;
        }

        BaseReqCallback<TaskListWrap> callback = new BaseReqCallback<TaskListWrap>() {

            // Cached data is shown only for the latest request and only for a clean reload, so a
            // cached page never gets appended during paging. Every path returns true.
            @Override
            public boolean onCachBack(BaseWrap wrap) {
                if (wrap == null) return true;
                if (seq != mLoadSeq) return true;
                if (!isClean) return true;

                if (wrap.isSuccess()) {
                    TaskListWrap taskListWrap = (TaskListWrap) wrap;
                    if (taskListWrap.mTasks != null) {
                        udpateAdapter(taskListWrap.mTasks);
                    }
                }

                return true;
            }

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                // Ignores empty responses and those belonging to an older request.
                if (wrap == null || seq != mLoadSeq) return;

                if (wrap.isSuccess()) {
                    TaskListWrap taskListWrap = (TaskListWrap) wrap;
                    if (taskListWrap.mTasks != null) {
                        // Next-page loads append to mTaskData, and clean loads replace it.
                        if (!isClean) {
                            udpateAdapterForNextPage(taskListWrap.mTasks);
                        } else {
                            udpateAdapter(taskListWrap.mTasks);
                        }
                    }
                }
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                // Only the latest request resets the flag and spinner, so an outdated request
                // finishing first cannot end the loading state of the current one.
                if (seq != mLoadSeq) return;
                isLoading = false;
                mSwipeLayout.setRefreshing(false);
            }

            @Override
            public Class getWrapClass() {
                return TaskListWrap.class;
            }
        };
        // Set just before the request; onCompleted of the latest request clears it and stops the
        // spinner whether or not the response was usable.
        isLoading = true;
        TaskReq.list(getActivity(), getReqStatus(), pageno, mSearchKey, flag, callback);
    }

    /**
     * Returns -1 as the "nothing loaded" value so that adding 1 requests page 0.
     */
    private int getCurrentPageNo() {
        int pageno = -1;
        if (mTaskData != null && mTaskData.rec != null)
            pageno = mTaskData.rec.pageno;

        return pageno;
    }

    /**
     * Maps the data type to the status argument of TaskReq.list; search sends null so that no
     * status filter is passed.
     */
    private String getReqStatus() {
        String reqStatus = null;
        if (mDataType == DATA_TYPE_IN_GOING)
            reqStatus = "1";
        else if (mDataType == DATA_TYPE_UN_START)
            reqStatus = "2"; //not start
        else if (mDataType == DATA_TYPE_HAS_COMPLETED)
            reqStatus = "3"; //has completed
        else if(mDataType == DATA_TYPE_SEARCH)
            reqStatus = null; //search can not request status

        return reqStatus;
    }

    /**
     * Does nothing before the first load. It inserts the task at row 0 without touching rec, so
     * the paging counts are unchanged.
     */
    public void addTopItem(JMTask jmTask) {
        if (mTaskData != null) {
            if (mTaskData.objects == null)
                mTaskData.objects = new ArrayList<JMTask>();

            mTaskData.objects.add(0, jmTask);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * loadData(true) does not start the spinner itself, so it is started here. If a non-search
     * load is already running, loadData returns early and that load's onCompleted stops the
     * spinner.
     */
    public void clearAndRefresh() {
        loadData(true);
        mSwipeLayout.setRefreshing(true);
    }


    /**
     * Only the rows are removed; rec keeps its old paging values, so isLoadNextPage still uses
     * them.
     */
    public void clearAll(){
        if (mTaskData != null) {
            if (mTaskData.objects != null) {
                mTaskData.objects.clear();
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public void setSwipeRefreshState(boolean isRefreshing) {
        mSwipeLayout.setRefreshing(isRefreshing);
    }

    /**
     * Search never shows the empty view, even with zero results.
     */
    public void checkIfshowEmptyView() {
        if (hasNoDatas() && mDataType != DATA_TYPE_SEARCH) {
            mEmptyViewLayout.setVisibility(View.VISIBLE);
        } else {
            mEmptyViewLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces all rows with the new response. The listener hears the row count only for a
     * non-empty, non-search list. The empty view is updated before the adapter refresh.
     */
    public void udpateAdapter(JMTasks jmTasks) {
        addNewTaskDataWithTaskWrap(jmTasks, true);
        final boolean isEmpty = hasNoDatas();
        if (!isEmpty && mDataType != DATA_TYPE_SEARCH && mOnDataLoadListener != null)
            mOnDataLoadListener.onDataLoaded(mTaskData.objects.size());

        checkIfshowEmptyView();
        mAdapter.notifyDataSetChanged();
    }

    private boolean hasNoDatas() {
        return mTaskData == null || mTaskData.objects == null || mTaskData.objects.size() == 0;
    }


    /**
     * Appends a page without touching the empty view or the data-loaded listener.
     */
    public void udpateAdapterForNextPage(JMTasks tasks) {
        addNewTaskDataWithTaskWrap(tasks, false);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A clean load, or the first load, starts from fresh containers; otherwise rows are appended
     * and rec is replaced by the response's, which is how pageno advances between pages. When the
     * selected section or its objects is null, nothing is added, and a clean load then leaves an
     * empty list.
     */
    private void addNewTaskDataWithTaskWrap(JMTasks tasks, boolean isClean) {
        if (isClean || mTaskData == null) {
            mTaskData = new JMabc();
            mTaskData.rec = new JMRec();
            mTaskData.objects = new ArrayList<>();
        }

        JMabc taskabc = getTaskByDataType(tasks);
        if (taskabc != null && taskabc.objects != null) {
            mTaskData.rec = taskabc.rec;
            mTaskData.objects.addAll(taskabc.objects);
        }
    }


    //根据类型获取任务数据
    private JMabc getTaskByDataType(JMTasks tasks) {
        // Returns null for a type outside the four constants. For search it merges the objects of
        // a, b and c in that order under a new JMRec rather than any section's paging record.
        JMabc result = null;
        if (mDataType == DATA_TYPE_IN_GOING)
            result = tasks.a;
        else if (mDataType == DATA_TYPE_UN_START)
            result = tasks.b;
        else if (mDataType == DATA_TYPE_HAS_COMPLETED)
            result = tasks.c;
        else if (mDataType == DATA_TYPE_SEARCH) {
            result = new JMabc();
            result.rec = new JMRec();
            result.objects = new ArrayList<JMTask>();

            //合并搜索的数据
            if (tasks.a != null && tasks.a.objects != null)
                result.objects.addAll(tasks.a.objects);

            if (tasks.b != null && tasks.b.objects != null)
                result.objects.addAll(tasks.b.objects);

            if (tasks.c != null && tasks.c.objects != null)
                result.objects.addAll(tasks.c.objects);
        }

        return result;
    }

    /**
     * Holds a row's views. The four avatar groups are laid out for one, two, three, and four or
     * more acceptors; exactly one group is made visible per row.
     */
    class ViewHolder {
        RoundProgressBar mRoundProgressBar1;
        TextView mTaskName;
        TextView mTaskDescription;
        TextView mTaskItems;
        TextView mTaskStopTime;
        TextView mTime;

        ImageView mHeadOne_1;
        ImageView mHeadTwo_1;
        ImageView mHeadTwo_2;
        ImageView mHeadThree_1;
        ImageView mHeadThree_2;
        ImageView mHeadThree_3;
        ImageView mHeadFour_1;
        ImageView mHeadFour_2;
        ImageView mHeadFour_3;
        ImageView mHeadFour_4;
    }

    /**
     * Refreshed on every getCount call and used by getView to recognise the last row.
     */
    private int dataCount = 0;
    BaseAdapter mAdapter = new BaseAdapter() {
        // Icon size in pixels, computed once from 16dp on first use and reused for every row.
        private int typeIconWidth = 0;

        @Override
        public int getCount() {
            // The list shows no rows until a response has created mTaskData.
            if (mTaskData == null)
                return 0;

            dataCount = mTaskData.objects.size();
            return dataCount;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // A new row is inflated and its views cached in a ViewHolder tag; recycled rows reuse
            // that holder instead of looking the views up again.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_task, null);
                holder = new ViewHolder();
                holder.mRoundProgressBar1 = (RoundProgressBar) convertView.findViewById(R.id.roundProgressBar1);
                // Sets the grey track and a default progress colour; getView sets the progress
                // colour again for each row from the task status.
                holder.mRoundProgressBar1.setCricleColor(0xFFD1D1D1);
                holder.mRoundProgressBar1.setCricleProgressColor(0xFFFF0000);
                holder.mTaskName = (TextView) convertView.findViewById(R.id.task_name);
                holder.mTaskDescription = (TextView) convertView.findViewById(R.id.description);
                holder.mTaskItems = (TextView) convertView.findViewById(R.id.task_items);
                holder.mTaskStopTime = (TextView) convertView.findViewById(R.id.task_stop_time);
                holder.mTime = (TextView) convertView.findViewById(R.id.time);
                holder.mHeadOne_1 = (ImageView) convertView.findViewById(R.id.iv_head_one_1);
                holder.mHeadTwo_1 = (ImageView) convertView.findViewById(R.id.iv_head_two_1);
                holder.mHeadTwo_2 = (ImageView) convertView.findViewById(R.id.iv_head_two_2);
                holder.mHeadThree_1 = (ImageView) convertView.findViewById(R.id.iv_head_three_1);
                holder.mHeadThree_2 = (ImageView) convertView.findViewById(R.id.iv_head_three_2);
                holder.mHeadThree_3 = (ImageView) convertView.findViewById(R.id.iv_head_three_3);
                holder.mHeadFour_1 = (ImageView) convertView.findViewById(R.id.iv_head_four_1);
                holder.mHeadFour_2 = (ImageView) convertView.findViewById(R.id.iv_head_four_2);
                holder.mHeadFour_3 = (ImageView) convertView.findViewById(R.id.iv_head_four_3);
                holder.mHeadFour_4 = (ImageView) convertView.findViewById(R.id.iv_head_four_4);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            //set data
            if (mTaskData != null) {
                JMTask task = mTaskData.objects.get(i);

                holder.mRoundProgressBar1.setCricleProgressColor(JMTask.getProgressColorByStatus(task.status));

                // Every avatar slot is hidden first, because a recycled row may still show the
                // group for a different number of acceptors.
                holder.mHeadOne_1.setVisibility(View.GONE);
                holder.mHeadTwo_1.setVisibility(View.GONE);
                holder.mHeadTwo_2.setVisibility(View.GONE);
                holder.mHeadThree_1.setVisibility(View.GONE);
                holder.mHeadThree_2.setVisibility(View.GONE);
                holder.mHeadThree_3.setVisibility(View.GONE);
                holder.mHeadFour_1.setVisibility(View.GONE);
                holder.mHeadFour_2.setVisibility(View.GONE);
                holder.mHeadFour_3.setVisibility(View.GONE);
                holder.mHeadFour_4.setVisibility(View.GONE);

                // A missing task or acceptor array returns here, before the texts are set and
                // before the next-page check at the end.
                if (task == null || task.accepts == null)
                    return convertView;

                String logo;
                if (task.accepts.length == 1) {
                    holder.mHeadOne_1.setVisibility(View.VISIBLE);
                    logo = task.accepts[0].avatar.avatar_l;
                    helper.setImageToView(4, logo, holder.mHeadOne_1,
                            R.drawable.default_avatar);
                } else if (task.accepts.length == 2) {
                    holder.mHeadTwo_1.setVisibility(View.VISIBLE);
                    holder.mHeadTwo_2.setVisibility(View.VISIBLE);
                    logo = task.accepts[0].avatar.avatar_l;
                    helper.setImageToView(4, logo, holder.mHeadTwo_1,
                            R.drawable.default_avatar);
                    logo = task.accepts[1].avatar.avatar_l;
                    helper.setImageToView(4, logo, holder.mHeadTwo_2,
                            R.drawable.default_avatar);
                } else if (task.accepts.length == 3) {
                    holder.mHeadThree_1.setVisibility(View.VISIBLE);
                    holder.mHeadThree_2.setVisibility(View.VISIBLE);
                    holder.mHeadThree_3.setVisibility(View.VISIBLE);
                    logo = task.accepts[0].avatar.avatar_l;
                    helper.setImageToView(4, logo, holder.mHeadThree_1,
                            R.drawable.default_avatar);
                    logo = task.accepts[1].avatar.avatar_l;
                    helper.setImageToView(4, logo, holder.mHeadThree_2,
                            R.drawable.default_avatar);
                    logo = task.accepts[2].avatar.avatar_l;
                    helper.setImageToView(4, logo, holder.mHeadThree_3,
                            R.drawable.default_avatar);
                } else if (task.accepts.length >= 4) {
                    holder.mHeadFour_1.setVisibility(View.VISIBLE);
                    holder.mHeadFour_2.setVisibility(View.VISIBLE);
                    holder.mHeadFour_3.setVisibility(View.VISIBLE);
                    holder.mHeadFour_4.setVisibility(View.VISIBLE);
                    logo = task.accepts[0].avatar.avatar_l;
                    helper.setImageToView(4, logo, holder.mHeadFour_1,
                            R.drawable.default_avatar);
                    logo = task.accepts[1].avatar.avatar_l;
                    helper.setImageToView(4, logo, holder.mHeadFour_2,
                            R.drawable.default_avatar);
                    logo = task.accepts[2].avatar.avatar_l;
                    helper.setImageToView(4, logo, holder.mHeadFour_3,
                            R.drawable.default_avatar);
                    logo = task.accepts[3].avatar.avatar_l;
                    helper.setImageToView(4, logo, holder.mHeadFour_4,
                            R.drawable.default_avatar);
                }

                holder.mTaskName.setText(task.name);

                if (typeIconWidth == 0) {
                    typeIconWidth = DeviceUtil.dip2px(getActivity(), 16);
                }

                // Type 1 gets the group icon and type 3 the batch icon. Other types clear the
                // drawable, since a recycled row may still carry one.
                if (task.type == 1) {
                    Drawable right = getContext().getResources()
                            .getDrawable(R.drawable.task_group_ic3);
                    right.setBounds(0, 0, typeIconWidth, typeIconWidth);
                    holder.mTaskName.setCompoundDrawables(null, null, right, null);
                } else if (task.type == 3) {
                    Drawable right = getContext().getResources()
                            .getDrawable(R.drawable.task_batch_ic3);
                    right.setBounds(0, 0, typeIconWidth, typeIconWidth);
                    holder.mTaskName.setCompoundDrawables(null, null, right, null);
                } else {
                    holder.mTaskName.setCompoundDrawables(null, null, null, null);
                }
                // Builds "creator <assigned-to text> name1、name2、" and then deletes the final
                // character. For example, acceptors A and B give "C <text> A、B".
                StringBuilder sb = new StringBuilder(task.creator.name);
                String ss = getResources().getString(R.string.task_creator_assigned_to_msg);
                sb.append(" " + ss + " ");
                for (JMUser u : task.accepts) {
                    sb.append(u.name + "、");
                }

                sb = sb.deleteCharAt(sb.length() - 1);
                holder.mTaskDescription.setText(sb.toString());

                // plan_complete_at is in seconds and is multiplied by 1000 for milliseconds, then
                // shown as yyyy/MM/dd in the device's default time zone.
                DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(task.plan_complete_at * 1000L);
                String ymd = formatter.format(calendar.getTime());

                holder.mTaskStopTime.setText(ymd);

                // created_at goes to TimeUtil.fromatSecond with the MM/dd pattern.
                String create =  TimeUtil.fromatSecond("MM/dd",task.created_at);
                holder.mTime.setText(create);

                // Shows completed and total to-dos, such as "3/5".
                holder.mTaskItems.setText(task.todos_complete_num + "/" + task.todos_num);
                // In-progress, not-started and search rows show task.progress when it is zero or
                // more, and completed rows always show 100. For example, a completed task with
                // progress 40 draws 100, and a search task with progress -1 draws 0.
                if (task.progress >= 0 && (mDataType == DATA_TYPE_IN_GOING || mDataType == DATA_TYPE_UN_START)) {
                    holder.mRoundProgressBar1.setProgress(task.progress);
                } else if (mDataType == DATA_TYPE_HAS_COMPLETED) {
                    holder.mRoundProgressBar1.setProgress(100);
                } else if (task.progress >= 0 && mDataType == DATA_TYPE_SEARCH) {
                    holder.mRoundProgressBar1.setProgress(task.progress);
                } else {
                    holder.mRoundProgressBar1.setProgress(0);
                }
            }

            // Drawing the last row, when not filtering and when rec reports more items, requests
            // the next page. Outside search, repeated draws while that page loads are ignored by
            // the isLoading check in loadData.
            if(i == dataCount - 1 && !isFiltrateMode && isLoadNextPage())
                loadData(false);

            return convertView;
        }
    };

    /**
     * Receives the row count after a clean, non-empty, non-search load.
     */
    public interface OnDataLoadListener {
        void onDataLoaded(int count);
    }

}

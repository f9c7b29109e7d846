/*
 * Shows the form submissions of one child task, either filled or unfilled, in a list loaded page
 * by page. onCreateView builds the views, creates a PageReqHelper and asks for the first page.
 * Binding the last row asks for the next one. Each response is appended to mFormDatas, and its
 * status counts are passed to the OnDatasBackListener. The empty view appears only on the filled
 * tab when nothing has come back.
 */
package com.synetix.joywok.task.batch.frags;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMFormData;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.TaskFormDatasWrap;
import com.synetix.joywok.net.PageReqHelper;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.RequestCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *     desc   : 表单任务列表
 * </pre>
 */
public class TaskFormListFrag extends Fragment {

    /**
     * The argument key selects which tab this fragment shows, and its value is sent to the server
     * as the filter and passed to each FormViewHolder.
     */
    public static final String EXTRA_FILL_STATUS = "fill_status";
    public static final int FILL_STATUS_FILLED = 1;//已填写
    public static final int FILL_STATUS_UNFILLED = 2;//未填写

    private static final int PAGE_SIZE = 20;

    private View mView = null;
    private RecyclerView mRecyclerView = null;
    private MyRecycAdapter mAdapter = null;

    private View mEmptyView = null;

    /**
     * A missing "fill_status" argument leaves this at FILL_STATUS_FILLED.
     */
    private int mFillStatus = FILL_STATUS_FILLED;//默认显示已填写

    /**
     * 数据所属子任务ID
     */
    private String mChildTaskId = null;
    /**
     * Read from the "my_node_grade" argument, kept at -1 when absent, and passed to every
     * FormViewHolder.
     */
    private int mNodeGrade = -1;

    /**
     * Public and read directly by callers. The adapter indexes it by row position, so its order is
     * the order shown.
     */
    public List<JMFormData> mFormDatas = new ArrayList<>();
    private PageReqHelper mPageReqHelper = null;

    ////////

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arg = getArguments();
        if (arg != null) {
            mFillStatus = arg.getInt(EXTRA_FILL_STATUS, mFillStatus);

            mChildTaskId = arg.getString("child_task_id");
            mNodeGrade = arg.getInt("my_node_grade", mNodeGrade);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.frag_batch_form_list, null);
        initViews();
        // A new helper is built each time the view is created, and the first page is requested at
        // once, even when no child task id was given.
        mPageReqHelper = new PageReqHelper(mPageReqCallback, PAGE_SIZE);
        mPageReqHelper.reqNextPage();
        return mView;
    }


    ////////////////////////////////////////////////////////////////////////////////
    //  Req
    ////////////////////////////////////////////////////////////////////////////////
    public interface OnDatasBackListener {
        void onDatasBack(int filledCount, int unfilledCount);
    }
    private OnDatasBackListener mOnDatasBackListener = null;

    public void setOnDatasBackListener(OnDatasBackListener mOnDatasBackListener) {
        this.mOnDatasBackListener = mOnDatasBackListener;
    }

    public int getDataCount() {
        return mAdapter != null ? mAdapter.getItemCount() : 0;
    }


    private PageReqHelper.PageReqCallback mPageReqCallback = new PageReqHelper.PageReqCallback() {
        @Override
        public void doClearOnNewDataOverrideCache() {
            // Clears without notifying the adapter. The notify in the next onPageBack that brings
            // rows redraws the list.
            if (mFormDatas != null) {
                mFormDatas.clear();
            }
        }

        @Override
        public void doRequest(int pageno, RequestCallback requestCallback) {
            TaskReq.batchFormList(getContext(), mChildTaskId, mFillStatus, pageno, PAGE_SIZE, requestCallback);
        }

        @Override
        public int onPageBack(BaseWrap baseWrap) {
            int dataCount = 0;
            if (baseWrap != null) {
                // The cast depends on getWrapClass returning TaskFormDatasWrap, which tells the
                // helper how to parse each response.
                TaskFormDatasWrap wrap = (TaskFormDatasWrap)baseWrap;
                if (wrap.formDatas != null) {
                    dataCount = wrap.formDatas.size();
                    mFormDatas.addAll(wrap.formDatas);
                    mAdapter.notifyDataSetChanged();
                }
                if (mOnDatasBackListener != null) {
                    // The listener gets data1 as the filled count and data2 as the unfilled count
                    // on every page, including pages with no rows, so a parent can show both tab
                    // totals.
                    mOnDatasBackListener.onDatasBack(wrap.jmStatus.data1, wrap.jmStatus.data2);
                }
            }
            // The empty view is shown only on the filled tab and only when this page and the whole
            // list are both empty. Nothing in this class hides it again.
            if (mFillStatus == FILL_STATUS_FILLED && dataCount == 0 && mFormDatas.size() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
            return dataCount;
        }

        @Override
        public Class getWrapClass() {
            return TaskFormDatasWrap.class;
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

        mEmptyView = mView.findViewById(R.id.lay_empty_view);
    }

    ////////////////////////////////////////////////////////////////////////////////
    //  Recyc Adapter
    ////////////////////////////////////////////////////////////////////////////////
    class MyRecycAdapter extends RecyclerView.Adapter<FormViewHolder> {
        @Override
        public FormViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every holder is told the tab's fill status and the node grade.
            return FormViewHolder.newInstance(getContext(), mFillStatus, mNodeGrade);
        }

        @Override
        public void onBindViewHolder(FormViewHolder holder, int position) {
            holder.bindData(mFormDatas.get(position));
            // Binding the last row asks for the next page. For example, with 20 rows loaded,
            // binding row 19 requests page 2.
            if (position == mFormDatas.size() - 1) {
                mPageReqHelper.reqNextPage();
            }
        }

        @Override
        public int getItemCount() {
            if (mFormDatas != null) {
                return mFormDatas.size();
            } else {
                return 0;
            }
        }
    }


}

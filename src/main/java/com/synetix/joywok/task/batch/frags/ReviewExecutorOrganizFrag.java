/*
 * Shows one level of an organisation tree as a list of departments followed by users, from which
 * reviewers or executors are chosen at either level. The list reads everything from a
 * SelectExecutorSet given through setSelectDataSet. Checking a department updates that set and
 * calls doOnSelectChanged; user rows use a UserCheckedChangeListener on the same set. The set
 * keeps mSelectChangedActions, to which this fragment adds an action that posts a list refresh.
 * Tapping a department row is passed to an OnClickDeptListener so the host can open that
 * department.
 */
package com.synetix.joywok.task.batch.frags;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.synetix.joywok.data.DeptStructItem;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.task.helper.SelectExecutorSet;

import java.util.List;

/**
 * 审阅者/执行者 选择器，部门和人员联级选择。
 */
public class ReviewExecutorOrganizFrag extends Fragment {

    /**
     * Departments take positions 0 to depts.size() - 1, and users take the positions after them.
     */
    private static final int ITEM_TYPE_DEPT = 1;
    private static final int ITEM_TYPE_USER = 2;

    public interface OnClickDeptListener {
        void onClickDept(DeptStructItem dept);
    }

    private View mView = null;
    private RecyclerView mRecycView = null;

    private SelectExecutorSet mDataSet = null;
    private OnClickDeptListener mOnClickDeptListener = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.comm_recycler_view, null);

        initViews();
        return mView;
    }

    public void setOnClickDeptListener(OnClickDeptListener listener) {
        mOnClickDeptListener = listener;
    }

    /**
     * Each call appends another action to the set and never removes one, so calling it twice
     * refreshes twice per change. The action checks isAdded because it can run while the fragment
     * is not attached.
     */
    public void setSelectDataSet(SelectExecutorSet ds) {
        mDataSet = ds;
        mDataSet.mSelectChangedActions.add(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    postRefresh();
                }
            }
        });

        // When the fragment is not yet added, no notify is made here; the adapter reads the set
        // once onCreateView attaches it.
        if (isAdded()) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void refresh() {
        if (isAdded()) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Posting defers notifyDataSetChanged until the current callback, such as a checkbox change
     * raised during a bind, has returned. It needs mRecycView, which exists only after
     * onCreateView.
     */
    public void postRefresh() {
        mRecycView.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void initViews() {
        mRecycView = mView.findViewById(R.id.recycler_view);
        mRecycView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecycView.setAdapter(mAdapter);
    }

    private RecyclerView.Adapter mAdapter = new RecyclerView.Adapter() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == ITEM_TYPE_DEPT) {
                View view = View.inflate(getContext(), R.layout.item_task_executor_organiz, null);
                holder = new DeptViewHolder(view);

            } else {
                holder = UserViewHolder.newInstance(getContext(), false, false);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // This uses the same position test as getItemViewType, so the cast below matches the
            // holder created for that type.
            if (mDataSet.mDeptStructItem.depts != null && (position < mDataSet.mDeptStructItem.depts.size())) {
                DeptStructItem dept = mDataSet.mDeptStructItem.depts.get(position);
                DeptViewHolder dept_holder = (DeptViewHolder) holder;
                dept_holder.onBind(dept);

            } else {
                // Users are indexed after the departments. For example, with 2 departments and 3
                // users, position 3 maps to users.get(1).
                int deptCount = (mDataSet.mDeptStructItem.depts != null) ? mDataSet.mDeptStructItem.depts.size() : 0;
                GlobalContact user = mDataSet.mDeptStructItem.users.get(position - deptCount);
                UserViewHolder user_holder = (UserViewHolder) holder;
                // A new listener is created on each bind, so the checkbox always updates the set
                // for the user now in this row.
                user_holder.onBind(user, mDataSet.isSelected(user), new UserCheckedChangeListener(mDataSet, user));
            }
        }

        @Override
        public int getItemViewType(int position) {
            return (mDataSet.mDeptStructItem.depts != null && (position < mDataSet.mDeptStructItem.depts.size()))
                    ? ITEM_TYPE_DEPT
                    : ITEM_TYPE_USER;
        }

        @Override
        public int getItemCount() {
            int count = 0;
            // Returns 0 until a data set with an mDeptStructItem is given, so the other adapter
            // methods, which read mDataSet without a null check, are not called before then.
            if (mDataSet != null && (mDataSet.mDeptStructItem != null)) {
                if (mDataSet.mDeptStructItem.depts != null) {
                    count += mDataSet.mDeptStructItem.depts.size();
                }
                if (mDataSet.mDeptStructItem.users != null) {
                    count += mDataSet.mDeptStructItem.users.size();
                }
            }
            return count;
        }
    };

    class DeptViewHolder extends RecyclerView.ViewHolder {

        private TextView  tvDeptName = null;
        private TextView  tvSubDepts = null;
        private CheckBox  cbSelect = null;
        private DeptStructItem mDept = null;

        private View laySubdepts = null;

        public DeptViewHolder(View itemView) {
            super(itemView);

            tvDeptName = itemView.findViewById(R.id.tv_dept_name);
            tvSubDepts = itemView.findViewById(R.id.tv_sub_depts);
            cbSelect = itemView.findViewById(R.id.cb_selected);

            laySubdepts = itemView.findViewById(R.id.lay_subdepts);
        }

        private void onBind(DeptStructItem dept) {
            mDept = dept;
            tvDeptName.setText(mDept.name);
            String subdepts = getSubDeptString();
            if (TextUtils.isEmpty(subdepts)) {
                laySubdepts.setVisibility(View.GONE);
            } else {
                tvSubDepts.setText(subdepts);
                laySubdepts.setVisibility(View.VISIBLE);
            }

            cbSelect.setOnCheckedChangeListener(null);  // 先置空。然后再设置，防止错乱
            // The box shows checked when any user under the department is selected, so a partly
            // selected department also appears checked.
            cbSelect.setChecked(mDataSet.hasSelectUsersUnderDept(dept));
            cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // The set is updated first and doOnSelectChanged runs afterwards, so the
                        // refresh it triggers sees the new selection.
                        mDataSet.doSelectDept(mDept);
                    } else {
                        mDataSet.doUnselectDept(mDept);
                    }

                    mDataSet.doOnSelectChanged();
                }
            });
            
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickDeptListener != null) {
                        mOnClickDeptListener.onClickDept(mDept);
                    }
                }
            });
        }

        /**
         * Lists the names of up to five sub-departments that have selected users, then appends the
         * count of all such sub-departments. For example, with 7 of them, 5 names are followed by
         * the count string for 7. If no sub-department qualifies, this falls back to the
         * department's directly selected users.
         */
        private String getSubDeptString() {
            StringBuffer sb = new StringBuffer();
            if (mDept.depts != null && (mDept.depts.size() > 0)) {
                int count = 0;
                for (DeptStructItem item : mDept.depts) {
                    if (mDataSet.hasSelectUsersUnderDept(item)) {
                        count++;
                        if (count <= 5) {
                            if (count > 1) {
                                sb.append(", ");
                            }
                            sb.append(item.name);
                        }
                    }
                }
                if (count > 0) {
                    sb.append(getString(R.string.task_organiz_num, count));
                }
            }
            if (sb.length() == 0) {
                getUnderDeptSelectUserString(sb);   // 本部门下用户
            }

            return sb.toString();
        }

        /**
         * Appends to the caller's buffer; getSubDeptString uses the buffer and ignores the
         * returned string. A department with a null or empty users list adds nothing.
         */
        private String getUnderDeptSelectUserString(StringBuffer sb) {
            if (mDept.users != null && (mDept.users.size() > 0)) {
                int count = 0;
                List<GlobalContact> selectUsers = mDataSet.getSelectUserDirectInDept(mDept);
                for (GlobalContact user : selectUsers) {
                    if (mDataSet.isSelected(user)) {
                        count++;
                        if (count <= 5) {
                            sb.append(user.name);
                            // A comma follows each of the first four names unless that name is the
                            // last entry of selectUsers. For example, with 3 selected users the
                            // result is "A, B, C", followed by the count string.
                            if (count < 5 && (count != selectUsers.size())) {
                                sb.append(", ");
                            }
                        }
                    }
                }
                if (count > 0) {
                    sb.append(getString(R.string.task_filt_user_num, count));
                }
            }

            return sb.toString();
        }
    }
}

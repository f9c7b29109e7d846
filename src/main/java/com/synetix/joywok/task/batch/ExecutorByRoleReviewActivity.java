/*
 * Shows the executors chosen by role for a batch task in two tabs, an organization tree and a
 * staff list, lets the user change the selection, and returns it. readArgs takes the users from
 * static fields on RoleSelectorActivity or from intent extras and picks one of two modes. At the
 * top level all users are held and their department tree is requested with TaskReq.deptsOfUids; at
 * sub-department level a single DeptStructItem is held. Both fragments share the one
 * SelectExecutorSet, so mCurrSelectUserIds is the single selection they read and change. Tapping a
 * department launches this activity again for it, and the child's result replaces that
 * department's part of the selection.
 */
package com.synetix.joywok.task.batch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.selector.RoleSelectorActivity;
import com.synetix.joywok.data.DeptStructItem;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.DeptStructWrap;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.task.batch.frags.ReviewExecutorOrganizFrag;
import com.synetix.joywok.task.batch.frags.ReviewExecutorStaffsFrag;
import com.synetix.joywok.task.helper.SelectExecutorSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 基于角色创建任务的执行人选择页面.
 */
public class ExecutorByRoleReviewActivity extends BaseActionBarActivity {
    private TabLayout mTabLayout = null;
    private ViewPager mViewPager = null;

    private ReviewExecutorOrganizFrag mOrganizFrag = null;
    private ReviewExecutorStaffsFrag mStaffsFrag = null;

    private SelectExecutorSet mDataSet = new SelectExecutorSet();

    /**
     * Set only at sub-department level when the department has no child departments. It must be
     * decided in readArgs before initViews, because the adapter's page count, pages and titles
     * read it.
     */
    private boolean hasNoDept = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_task_executor_review);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_task_executor);
        // A false return means either both or neither of the user list and the department were
        // supplied, so the screen closes without setting a result.
        if (!readArgs()) {
            finish();
        } else {
            initViews();
        }

    }

    public static final String EXTRA_REQ_TYPE = "request_type";
    public static final String EXTRA_CURRENT_DEPT_STRUCT = "current_dept_struct";
    public static final String EXTRA_ALL_SELECTED_USERS = "all_selected_users";
    public static final String EXTRA_SELECTED_USER_IDS = "selected_uids";
    /**
     * Marks a launch from doClickDeptItem. Any other value, including the default 0, makes Done
     * return contacts instead of uids.
     */
    private static final int REQ_TYPE_UIDS = 2;

    private static final int REQ_CODE_TO_SUB_DEPT = 11;

    /**
     * Static fields take precedence over extras and are cleared after reading, so each handoff is
     * consumed once. Returns true only when exactly one of the user list and the department struct
     * is present.
     */
    private boolean readArgs() {
        Intent data = getIntent();
        mDataSet.mAllUsers = RoleSelectorActivity.members;
        mDataSet.mOriginSelectUserIds = RoleSelectorActivity.selectUids;
        // Kept in the intent so a recreated screen still finds the handed-off members.
        if (mDataSet.mAllUsers != null) data.putExtra(EXTRA_ALL_SELECTED_USERS, (Serializable) mDataSet.mAllUsers);
        if (mDataSet.mOriginSelectUserIds != null) data.putExtra(EXTRA_SELECTED_USER_IDS, (Serializable) mDataSet.mOriginSelectUserIds);
        RoleSelectorActivity.members = null;
        RoleSelectorActivity.selectUids = null;
        // BatchTaskExecutorSelector and the sub-department launch pass them as extras instead.
        if (mDataSet.mAllUsers == null) mDataSet.mAllUsers = (ArrayList<GlobalContact>) data.getSerializableExtra(EXTRA_ALL_SELECTED_USERS);
        if (mDataSet.mOriginSelectUserIds == null) mDataSet.mOriginSelectUserIds = (ArrayList<String>) data.getSerializableExtra(EXTRA_SELECTED_USER_IDS);
        mDataSet.mDeptStructItem = (DeptStructItem) data.getSerializableExtra(EXTRA_CURRENT_DEPT_STRUCT);

        boolean hasData = false;
        // Top level: the users are sorted and their department tree is requested. With no
        // preselected ids every user starts selected. The current selection is a copy, so the
        // original list stays as passed.
        if (mDataSet.mAllUsers != null && mDataSet.mDeptStructItem == null) {
            hasData = true;
            mDataSet.sortAllUsers();
            reqDeptStructs();
            if (mDataSet.mOriginSelectUserIds == null) {
                mDataSet.mOriginSelectUserIds = getAllUids();
            }
            mDataSet.mCurrSelectUserIds = new ArrayList<>(mDataSet.mOriginSelectUserIds);

        } else if (mDataSet.mDeptStructItem != null && mDataSet.mAllUsers == null) {
            hasData = true;
            mDataSet.mAllUsers = mDataSet.mDeptStructItem.getAllUsers();
            mDataSet.sortAllUsers();
            if (mDataSet.mOriginSelectUserIds == null) {
                mDataSet.mOriginSelectUserIds = getAllUids();
            }
            mDataSet.mCurrSelectUserIds = new ArrayList<>(mDataSet.mOriginSelectUserIds);

            // A department with no children gets only the staff tab.
            if (mDataSet.mDeptStructItem.depts == null || mDataSet.mDeptStructItem.depts.size() == 0) {
                hasNoDept = true;
            }
        }
        return hasData;
    }

    private void reqDeptStructs_test() {
        mDataSet.mDeptStructItem = new DeptStructItem();
        mDataSet.mDeptStructItem.id = "000";
        mDataSet.mDeptStructItem.depts = new ArrayList<>();

        DeptStructItem[] tests = new DeptStructItem[12];
        for (int i = 0; i < tests.length; i++) {
            DeptStructItem item = new DeptStructItem();
            tests[i] = item;
            item.name = "dept_" + i;
            item.id = item.name;
            item.users = new ArrayList<>();
            item.depts = new ArrayList<>();
        }
        for (int i = 0; i < mDataSet.mAllUsers.size(); i++) {
            int index = i % tests.length;
            tests[index].users.add(mDataSet.mAllUsers.get(i));
        }
        for (int i = 0; i < tests.length; i++) {
            if (i % 4 == 0) {
                mDataSet.mDeptStructItem.depts.add(tests[i]);
            } else {
                int base = i / 4;
                tests[base * 4].depts.add(tests[i]);
            }
        }
        if (mOrganizFrag != null) {
            mOrganizFrag.refresh();
        }
    }

    /**
     * On success, replaces mDeptStructItem with a new root whose children are the returned
     * departments, then refreshes the organization tab if it exists. A null wrap leaves the tree
     * unchanged.
     */
    private void reqDeptStructs() {
        TaskReq.deptsOfUids(this, mDataSet.mAllUsers, new BaseReqCallback<DeptStructWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    mDataSet.mDeptStructItem = new DeptStructItem();
                    mDataSet.mDeptStructItem.depts = ((DeptStructWrap) wrap).jmDeptStructs;
                    if (mOrganizFrag != null) {
                        mOrganizFrag.refresh();
                    }
                }
            }

            @Override
            public Class getWrapClass() {
                return DeptStructWrap.class;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, R.id.menu_item_done, Menu.NONE, R.string.ok);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.contact_confirm_button, null);
        View buttonOK = v.findViewById(R.id.buttonOK);
        TextView mButtonOK = (TextView) buttonOK;
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doClickDone();
            }
        });
        item.setActionView(v);
        return true;
    }

    /**
     * At sub-department level, returns this department's id plus every selected uid found under
     * it, for the parent's doSubDeptBack. Otherwise returns the selected GlobalContact objects in
     * the sorted order of mAllUsers. Example: users A, B, C with selection [C, A] give [A, C].
     */
    private void doClickDone() {
        if (REQ_TYPE_UIDS == getIntent().getIntExtra(EXTRA_REQ_TYPE, 0)) {
            Intent intent = new Intent();
            intent.putExtra(RESULT_DEPT_STRUCT_ID, mDataSet.mDeptStructItem.id);
            intent.putStringArrayListExtra(RESULT_SELECT_UIDS, getSelectUidsUnderDept(mDataSet.mDeptStructItem));
            setResult(RESULT_OK, intent);
        } else {
            ArrayList<GlobalContact> contacts = new ArrayList<>();
            for (GlobalContact uid : mDataSet.mAllUsers) {
                if (mDataSet.mCurrSelectUserIds.contains(uid.id)) {
                    contacts.add(uid);
                }
            }
            Intent intent = new Intent();
            intent.putExtra(RESULT_SELECT_USERS, contacts);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    public static final String RESULT_SELECT_USERS = "select_users";
    public static final String RESULT_DEPT_STRUCT_ID = "dept_id";
    public static final String RESULT_SELECT_UIDS = "select_uids";

    private void initViews() {
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(mPageAdapter);
        // A limit of 3 is above the two pages, so both fragments stay alive while the user
        // switches tabs.
        mViewPager.setOffscreenPageLimit(3);
        mTabLayout.setupWithViewPager(mViewPager);

        if(hasNoDept){
            mTabLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Passes only the department and its currently selected uids, not the user list, so the
     * child's readArgs takes the sub-department branch.
     */
    private void doClickDeptItem(DeptStructItem deptItem) {
        Intent intent = new Intent(this, ExecutorByRoleReviewActivity.class);
        intent.putExtra(EXTRA_REQ_TYPE, REQ_TYPE_UIDS);
        intent.putExtra(EXTRA_CURRENT_DEPT_STRUCT, deptItem);
        intent.putExtra(EXTRA_SELECTED_USER_IDS, getSelectUidsUnderDept(deptItem));
        startActivityForResult(intent, REQ_CODE_TO_SUB_DEPT);
    }

    /**
     * Searches only the direct children of the current tree for the returned id. It clears that
     * department's selection through doUnselectDept and then adds the uids the child returned, so
     * the child's choice replaces the old one for that department. An empty deptId leaves
     * everything unchanged.
     */
    private void doSubDeptBack(Intent data) {
        String deptId = data.getStringExtra(RESULT_DEPT_STRUCT_ID);
        List<String> uids = data.getStringArrayListExtra(RESULT_SELECT_UIDS);
        if (TextUtils.isEmpty(deptId)) return;
        DeptStructItem reflItem = null;
        for (DeptStructItem deptItem : mDataSet.mDeptStructItem.depts) {
            if (deptId.equals(deptItem.id)) {
                reflItem = deptItem;
                break;
            }
        }
        mDataSet.doUnselectDept(reflItem);
        if (uids != null && uids.size() > 0) {
            mDataSet.mCurrSelectUserIds.addAll(uids);
        }
        mOrganizFrag.refresh();
        mStaffsFrag.refresh();
    }

    /**
     * With hasNoDept there is a single page, the staff list. Otherwise page 0 is the organization
     * tree and page 1 the staff list.
     */
    private PagerAdapter mPageAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

        final int[] tabtitles = new int[]{R.string.task_executor_review_tab_1, R.string.task_executor_review_tab_2};

        @Override
        public int getCount() {
            return hasNoDept ? 1 : tabtitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            if(hasNoDept){
               return getStaffFrag();
            }else{
                return position == 0
                        ? getOrganizFrag()
                        : getStaffFrag();
            }
        }

        // Each fragment is created once and cached in the activity fields, so doSubDeptBack and
        // reqDeptStructs can refresh it.
        private Fragment getOrganizFrag() {
            if (mOrganizFrag == null) {
                mOrganizFrag = new ReviewExecutorOrganizFrag();
                mOrganizFrag.setSelectDataSet(mDataSet);
                mOrganizFrag.setOnClickDeptListener(new ReviewExecutorOrganizFrag.OnClickDeptListener() {
                    @Override
                    public void onClickDept(DeptStructItem deptItem) {
                        doClickDeptItem(deptItem);
                    }
                });
            }
            return mOrganizFrag;
        }

        private Fragment getStaffFrag() {
            if (mStaffsFrag == null) {
                mStaffsFrag = new ReviewExecutorStaffsFrag();
                mStaffsFrag.setSelectDataSet(mDataSet);
            }
            return mStaffsFrag;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Example: with hasNoDept true, position 0 maps to tabtitles[1], which matches the
            // staff page that getItem returns.
            return getString(tabtitles[hasNoDept?1:position]);
        }

    };

    /**
     * Ids in the order of mAllUsers, used as the starting selection when none was passed.
     */
    private List<String> getAllUids() {
        List<String> uids = new ArrayList<>();
        for (GlobalContact contact : mDataSet.mAllUsers) {
            uids.add(contact.id);
        }
        return uids;
    }

    /**
     * Depth-first walk: the selected direct users of deptItem come first, then each child
     * department's result is appended. A user listed under two departments appears twice. Example:
     * department D with selected user u1 and child E with selected u2 gives [u1, u2]. deptItem
     * must not be null.
     */
    private ArrayList<String> getSelectUidsUnderDept(DeptStructItem deptItem) {
        ArrayList<String> result = new ArrayList<>();
        if (deptItem.users != null && deptItem.users.size() > 0) {
            for (GlobalContact contact : deptItem.users) {
                if (mDataSet.mCurrSelectUserIds.contains(contact.id)) {
                    result.add(contact.id);
                }
            }
        }
        if (deptItem.depts != null && deptItem.depts.size() > 0) {
            for (DeptStructItem item : deptItem.depts) {
                List<String> supUids = getSelectUidsUnderDept(item);
                if (supUids != null && supUids.size() > 0) {
                    result.addAll(supUids);
                }
            }
        }
        return result;
    }


    /**
     * Only an OK result from the sub-department screen changes the selection; any other result
     * leaves it as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_CODE_TO_SUB_DEPT) {
                doSubDeptBack(data);
            }
        }
    }
}

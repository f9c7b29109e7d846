/*
 * Lists the forms of one batch child task in two pager tabs, filled and unfilled, under a header
 * whose department and form labels come from the launching intent. Each tab fragment loads with
 * fill status 1 or 2 and reports its filled and unfilled counts, and the activity then redraws the
 * count text. On the unfilled tab, non-watchers see a one-key urge bar that sends a batch prompt
 * with status 2. The more menu offers an Excel summary: a progress dialog is shown, the file is
 * requested, and a returned attachment is opened in a preview.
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
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.FileDetailWrap;
import com.synetix.joywok.helper.DialogHelper;
import com.synetix.joywok.helper.PreviewHelper;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.task.batch.frags.TaskFormListFrag;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.view.AlertItem;
import com.synetix.joywok.view.MMAlert;

import java.util.ArrayList;
import java.util.List;

/**
 * 子任务下的表单列表
 */
public class TaskFormListActivity extends BaseActionBarActivity {

    /**
     * Extra keys shared with the launching screen for the department and form labels in the
     * header.
     */
    public static final String EXTRA_SHOW_DEPT_TEXT = "show_user_text";
    public static final String EXTRA_SHOW_FORM_TEXT = "show_task_text";

    private TextView tvDept = null;
    private TextView tvForm = null;
    private TextView tvCount = null;

    private TabLayout mTabLayout = null;
    private ViewPager mViewPager = null;

    private String mChildTaskId = null;
    private boolean isWatcher = false;
    /**
     * Stays -1 without the extra and is copied into each fragment's arguments.
     */
    private int mNodeGrade = -1;

    private View layOneKeyUrge = null;

    /**
     * Slot 0 is the filled tab and slot 1 the unfilled tab; the adapter keeps both in step with
     * the fragments actually shown.
     */
    private TaskFormListFrag[] mFrags = new TaskFormListFrag[2];

    /**
     * Totals from the last fragment report. Both start at 0, so the count text has values before
     * any data arrives.
     */
    private int mAllFormNum = 0;
    private int mFilledFormNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_batch_form_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.batch_task_title);

        readExtraArgs();

        // Without an id the screen cannot load forms, so it closes before any views are set up.
        if (TextUtils.isEmpty(mChildTaskId)) {
            Lg.e("TaskFormListActivity error arguments !");
            finish();
            return;
        }

        initViews();
    }

    private void readExtraArgs() {
        Intent intent = this.getIntent();
        mChildTaskId = intent.getStringExtra("child_task_id");
        isWatcher = intent.getBooleanExtra("I_am_watcher", false);
        mNodeGrade = intent.getIntExtra("my_node_grade", mNodeGrade);
    }

    private void initViews() {
        Intent intent = this.getIntent();
        // The header labels are set once from the intent and are not refreshed later.
        String depttext = intent.getStringExtra(EXTRA_SHOW_DEPT_TEXT);
        String formtext = intent.getStringExtra(EXTRA_SHOW_FORM_TEXT);

        tvDept = (TextView) this.findViewById(R.id.tv_1);
        tvDept.setText(depttext);
        tvForm = (TextView) this.findViewById(R.id.tv_2);
        tvForm.setText(formtext);
        tvCount = (TextView) this.findViewById(R.id.tv_3);
        // The first draw shows the initial zeros.
        updateCountText();

        mTabLayout = (TabLayout) this.findViewById(R.id.tab_layout);
        mViewPager = (ViewPager) this.findViewById(R.id.view_pager);
        mViewPager.setAdapter(mPageAdapter);
        mTabLayout.setupWithViewPager(mViewPager);

        layOneKeyUrge = findViewById(R.id.lay_one_key_urge);
        layOneKeyUrge.setVisibility(View.GONE);

        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                mViewPager.setCurrentItem(position);

                boolean showUrge = false;
                // Only the unfilled tab with at least one row shows the bar. Any other case,
                // including a watcher, hides it.
                if (!isWatcher && position == 1 && mFrags[position].getDataCount() > 0) {
                    showUrge = true;
                }

                layOneKeyUrge.setVisibility(showUrge ? View.VISIBLE : View.GONE);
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

    private void clickToUrge() {

        // Always status 2, whatever tab is selected; the bar appears only on the unfilled tab.
        int status = 2;

        // A reply whose isSuccess is false goes through onFailed, so both outcomes end in a toast.
        TaskReq.batchPrompt(this, mChildTaskId, status, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap.isSuccess()) {
                    Toast.makeText(TaskFormListActivity.this, R.string.common_operation_success, Toast.LENGTH_SHORT).show();
                } else {
                    onFailed(wrap.getErrorMsg());
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(TaskFormListActivity.this, R.string.common_operation_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private TaskFormListFrag.OnDatasBackListener mFormDataBackListener = new TaskFormListFrag.OnDatasBackListener() {
        @Override
        public void onDatasBack(int filledNum, int unfilledNum) {
            // Either fragment may call this, so the totals follow whichever reported last. For
            // example, filled 3 and unfilled 5 give a total of 8 with 3 filled.
            int allNum = filledNum + unfilledNum;
            if (!(mAllFormNum == allNum && mFilledFormNum == filledNum)) {
                mAllFormNum = allNum;
                mFilledFormNum = filledNum;
            }

            updateCountText();
        }
    };

    private void updateCountText() {
        // Posting through runOnUiThread lets a report from another thread update the view. The
        // runnable reads the fields when it runs, not when it is posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The total goes into the first placeholder and the filled count into the second.
                String countTxt = TaskFormListActivity.this.getString(R.string.task_form_fill_count, mAllFormNum, mFilledFormNum);
                tvCount.setText(countTxt);
            }
        });
    }

    private PagerAdapter mPageAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment is built once; position 0 gets fill_status 1 and position 1 gets 2,
            // matching the filled and unfilled titles.
            if (mFrags[position] == null) {
                mFrags[position] = new TaskFormListFrag();

                Bundle args = new Bundle();
                args.putInt("fill_status", position == 0 ? 1 : 2);
                args.putString("child_task_id", mChildTaskId);
                args.putInt("my_node_grade", mNodeGrade);

                mFrags[position].setArguments(args);

                mFrags[position].setOnDatasBackListener(mFormDataBackListener);
            }

            return mFrags[position];
        }

        // An existing fragment may be returned without getItem being called, so the slot and
        // listener are pointed at that instance.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TaskFormListFrag frag = (TaskFormListFrag) super.instantiateItem(container, position);
            mFrags[position] = frag;
            frag.setOnDatasBackListener(mFormDataBackListener);
            return frag;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int titleRes = position == 0 ? R.string.batch_form_filled : R.string.batch_form_unfilled;
            return TaskFormListActivity.this.getString(titleRes);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Up simply finishes this screen.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_more:
                doClickMore();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * 点击更多
     */
    private void doClickMore() {
        // Builds a two-entry sheet: the Excel entry has id 2 and cancel has id 3. The handler
        // looks up the chosen entry by index and switches on its id, so id 2 starts the Excel
        // build and id 3 matches no case.
        final List<AlertItem> items = new ArrayList<AlertItem>();
        AlertItem excelItem = new AlertItem(getApplicationContext(), R.string.task_batch_form_exel, 1).setId(2);
        AlertItem cancelItem = new AlertItem(getApplicationContext(), R.string.event_more_cancel,
                -1).setId(3);
        items.add(excelItem);
        items.add(cancelItem);

        MMAlert.showAlert2(this, null, items, new MMAlert.OnAlertSelectId() {
            @Override
            public void onClick(int whichButton) {

                switch (items.get(whichButton).getId()) {
                    case 1:
                        buildSummaryPdf();
                        break;
                    case 2:
                        buildSummaryExcel();
                        break;
                }
            }
        }, null);
    }

    /**
     * Holds the progress dialog from buildSummaryExcel until the request's onCompleted dismisses
     * it.
     */
    private AlertDialogPro alertDialogPro;

    private void buildSummaryPdf() {
    }

    private void buildSummaryExcel() {
        // The dialog is shown before the request is sent.
        alertDialogPro = DialogHelper.buildFormSummary(this, R.drawable.build_forms_excel_icon, R.string.task_batch_building_excel);

        TaskReq.batchexcel(this, mChildTaskId, fileDetailWrapBaseReqCallback);
    }

    /**
     * getWrapClass returns FileDetailWrap, and onSuccess casts the reply to that type to reach its
     * attachment.
     */
    BaseReqCallback<FileDetailWrap> fileDetailWrapBaseReqCallback = new BaseReqCallback<FileDetailWrap>() {
        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            // A reply with isSuccess false goes to onFailed, a successful reply opens its
            // attachment in the previewer, and a null reply does nothing.
            if (wrap != null && !wrap.isSuccess()) {
                onFailed(wrap.getErrorMsg());
            } else if (wrap != null) {
                FileDetailWrap fileDetailWrap = (FileDetailWrap) wrap;
                PreviewHelper.toPreviewFile(TaskFormListActivity.this, fileDetailWrap.jmAttachment);
            }
        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
            if (alertDialogPro != null) alertDialogPro.dismiss();
        }

        @Override
        public Class getWrapClass() {
            return FileDetailWrap.class;
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_more, menu);

        return true;
    }
}

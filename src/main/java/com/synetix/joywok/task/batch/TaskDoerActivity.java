/*
 * Shows one child task of a batch task and lets its executor accept it, fill in its form or text
 * result, attach files and submit it for confirmation. Data loads in reqData, where the fetched
 * child task and its attachments are stored; updateViews then derives the mode (edit or view) and
 * refreshes the status header, the header row, the sectioned list, the bottom action button and
 * the menu from that shared state. The list adapter and its view holders read mChildTask, mMode
 * and mAllAtttachments directly, so every change to those fields is followed by a refresh. File
 * picking and date picking go out through startActivityForResult and come back through
 * onActivityResult, which writes into the attachment list or the form item held in
 * tempTaskFormItem.
 */
package com.synetix.joywok.task.batch;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.activity.common.SelectFileActivity;
import com.synetix.joywok.contact.selector.TimePickerActivity2;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMBatchChildTask;
import com.synetix.joywok.data.JMBatchTaskFormItem;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.BatchChildTaskWrap;
import com.synetix.joywok.events.TaskEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.task.helper.JMTaskHelper;
import com.synetix.joywok.task.helper.TaskStatusHeaderHandler;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.TimeUtil;
import com.synetix.joywok.util.listener.MDialogListener;
import com.synetix.joywok.view.AlertItem;
import com.synetix.joywok.view.MMAlert;
import com.synetix.joywok.view.adapter.SectionedRecyclerViewAdapter_jw;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 处理任务的活动
 */
public class TaskDoerActivity extends BaseActionBarActivity {
    /**
     * Intent key for the main task's requirement object; its achievement flag forces at least one
     * attachment before completion, and its photo flag narrows the file picker.
     */
    public static final String EXTRA_MAIN_TASK_REQUIRE = "jm_task_require";

    private RecyclerView mRecyclerView = null;
    private MyRecycAdapter mAdapter = null;
    private ImageView imgHeader = null;
    private ImageView imgType = null;
    private TextView tvTitle = null;
    private TextView tvName = null;
    private TextView tvTime = null;
    private View layBottomAction = null;
    private ImageView ivBottomAction = null;
    private TextView tvBottomAction = null;

    /**
     * Required launch argument; onCreate finishes the activity at once when it is null or empty.
     */
    private String mChildTaskId = null;
    private int mNodeGrade = -1;
    /**
     * Null until the first load succeeds; most view code below dereferences it and so only runs
     * after reqData delivers a task.
     */
    private JMBatchChildTask mChildTask = null;
    /**
     * Rebuilt from mChildTask.attachments on every load, then grows with files the user picks;
     * reqCompleteTask sends the entries not in the server list as new files.
     */
    public ArrayList<JMAttachment> mAllAtttachments = new ArrayList<>();//全部附件（执行人上传的，外加task的）
    /**
     * Only MODE_EDIT or MODE_VIEW; checkInitMode recomputes it on every refresh, and the adapter
     * uses it to pick editable form fields, the delete option and the add-file footer.
     */
    private int mMode = MODE_VIEW;// 界面模式
    private boolean isExecutor = false;
    private TaskStatusHeaderHandler mTaskStatusHeaderHandler = null;
    /**
     * Set when a date form item is tapped and cleared by onActivityResult whatever the result, so
     * a cancelled picker leaves the item unchanged.
     */
    private JMBatchTaskFormItem tempTaskFormItem = null;//暂存的表单项数据
    private JMTask.JMTaskRequire mTaskRequire = null;
    /**
     * Recomputed on each load from root_status; when the root task is paused the bottom button is
     * hidden and the page stays in view mode.
     */
    private boolean enableActions = true;//是否能进行操作，如果主任务暂停则不能操作！

    /**
     * Reads the extras first because initViews and reqData both need the child task id; without an
     * id the page closes before any view is bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_batch_task_doer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.batch_task_title);
        readExtraArgs();
        if (TextUtils.isEmpty(mChildTaskId)) {
            Lg.e("TaskDoerActivity error arguments !");
            finish();
        } else {
            initViews();
            reqData();
        }


    }

    /**
     * Reads the child task id, the node grade (keeping -1 when absent) and the serialized main
     * task requirement, which may be null.
     */
    private void readExtraArgs() {
        Intent intent = getIntent();
        mChildTaskId = intent.getStringExtra("child_task_id");
        mNodeGrade = intent.getIntExtra("my_node_grade", mNodeGrade);
        mTaskRequire = (JMTask.JMTaskRequire) intent.getSerializableExtra(EXTRA_MAIN_TASK_REQUIRE);
    }

    /**
     * Fetches the child task; the cached response is passed through onSuccess, so cached and fresh
     * data go down the same refresh path.
     */
    private void reqData() {
        TaskReq.batchChildTaskInfo(this, mChildTaskId, 0, 0, 1, new BaseReqCallback<BatchChildTaskWrap>() {

            @Override
            public boolean onCachBack(BaseWrap wrap) {
                if (wrap != null)
                    onSuccess(wrap);
                return true;
            }

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                // A load that yields no task leaves the current state and views untouched.
                if (wrap == null) return;
                JMBatchChildTask task = ((BatchChildTaskWrap) wrap).jmBatchChildTask;
                if (task != null) {
                    // The combined list is cleared before copying the server attachments so that
                    // repeated loads do not duplicate them; files picked locally and not yet
                    // submitted are dropped here.
                    mAllAtttachments.clear();
                    mChildTask = task;
                    if (mChildTask.attachments != null)
                        mAllAtttachments.addAll(mChildTask.attachments);
                    // Any root status other than the paused one enables actions, including a null
                    // root_status.
                    enableActions = !"jw_task_pause".equals(mChildTask.root_status);
                    // updateViews and resetMenuVisible must run after mChildTask is set, because
                    // both read its status and roles.
                    updateViews();
                    resetMenuVisible();
                }
            }

            @Override
            public Class getWrapClass() {
                return BatchChildTaskWrap.class;
            }
        });
    }

    /**
     * 更新所有界面刷新
     */
    private void updateViews() {
        // Mode is computed first, because the adapter refresh and bottom button below both depend
        // on mMode and isExecutor.
        checkInitMode();
        updateStatusHeader();
        updateHeaderViews();
        mAdapter.notifyDataSetChanged();
        updateBottomAction();
        resetMenuVisible();
    }

    /**
     * Edit mode needs all three conditions: the user is an executor, the task status is
     * jw_task_ing, and the root task is not paused; any other combination falls back to view mode.
     */
    private void checkInitMode() {
        isExecutor = JMTaskHelper.amIExecutor(mChildTask);
        mMode = (isExecutor && mChildTask.status.equals("jw_task_ing") && enableActions) ? MODE_EDIT : MODE_VIEW;
    }

    private void updateStatusHeader() {
        // Created lazily on the first refresh and reused afterwards, so the header layout is bound
        // only once.
        if (mTaskStatusHeaderHandler == null)
            mTaskStatusHeaderHandler = new TaskStatusHeaderHandler(this, (LinearLayout) findViewById(R.id.lay_status_header));
        mTaskStatusHeaderHandler.updateStatusViwes(mChildTask);
    }

    /**
     * Shows the button only to an executor while actions are enabled: an unaccepted task offers
     * accept, an ongoing task offers submit (labelled as a form submit when sub_type is 1), and
     * every other status hides it and drops its listener.
     */
    private void updateBottomAction() {
        if (isExecutor && enableActions) {
            switch (mChildTask.status) {
                case "jw_task_unaccept":
                    ivBottomAction.setImageResource(R.drawable.task_icon_accept);
                    tvBottomAction.setText(R.string.task_accept);
                    layBottomAction.setVisibility(View.VISIBLE);
                    layBottomAction.setOnClickListener(clickBottomActionListener);
                    break;
                case "jw_task_ing":
                    ivBottomAction.setImageResource(R.drawable.task_icon_submit);
                    tvBottomAction.setText(mChildTask.sub_type == 1 ? R.string.task_submit_form : R.string.task_detail_action_complete);
                    layBottomAction.setVisibility(View.VISIBLE);
                    layBottomAction.setOnClickListener(clickBottomActionListener);
                    break;
                default:
                    layBottomAction.setVisibility(View.GONE);
                    layBottomAction.setOnClickListener(null);
                    break;
            }
        } else {
            layBottomAction.setVisibility(View.GONE);
            layBottomAction.setOnClickListener(null);
        }

    }

    /**
     * Re-reads the status at click time, so the action matches whatever updateViews last showed.
     */
    private View.OnClickListener clickBottomActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (mChildTask.status) {
                case "jw_task_unaccept":
                    reqAcceptTask();
                    break;
                case "jw_task_ing":
                    doOnClickSubmitComplete();
                    break;
            }

        }
    };

    /**
     * Withdraws the executor's completion; on a successful reply the task returns to jw_task_ing
     * locally, which puts the page back into edit mode.
     */
    private void reqCancelComplete() {
        TaskReq.executorCancelComplete(this, mChildTask.id, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap == null || !wrap.isSuccess()) return;
                mChildTask.status = "jw_task_ing";
                updateViews();
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                com.synetix.joywok.Toast.makeText(TaskDoerActivity.this, "ERROR!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Checks run in a fixed order: a required result with no attachments stops first, then a form
     * task must have every required field filled and is confirmed in a dialog, and a text task
     * goes straight to completion.
     */
    private void doOnClickSubmitComplete() {
        // Only an achievement value of exactly 1 makes an attachment mandatory; a missing
        // requirement never does.
        boolean mustSubmitResult = mTaskRequire != null && mTaskRequire.achievement == 1;
        if (mustSubmitResult && (mAllAtttachments == null || mAllAtttachments.size() == 0)) {
            showMustSubmitResultDialog();
        } else if (mChildTask.sub_type == 1) {
            if (checkFormDatas())
                showSubmitFormRemindDialog();
            else
                Toast.makeText(this, R.string.task_submit_unfill_required, Toast.LENGTH_SHORT).show();
        } else
            reqCompleteTask();
    }

    /**
     * Marks the task as ongoing locally before the server answers; a failed request or a reply
     * that is not a success sets it back to unaccepted and refreshes again.
     */
    private void reqAcceptTask() {
        TaskReq.acceptBatchTask(this, this.mChildTaskId, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(TaskDoerActivity.this, R.string.common_operation_fail, Toast.LENGTH_SHORT).show();
                mChildTask.status = "jw_task_unaccept";
                updateViews();
            }

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                // On success a status change event naming this child task, from unaccepted to
                // ongoing, is posted for any subscribed screen.
                if (wrap.isSuccess()) {
                    TaskEvent.BatchEventStatusChanged event = new TaskEvent.BatchEventStatusChanged();
                    List<String> ids = new ArrayList<>();
                    ids.add(mChildTaskId);
                    event.ids = ids;
                    event.statusBeforeChange = "jw_task_unaccept";
                    event.statusAfterChange = "jw_task_ing";
                    EventBus.getDefault().post(event);
                } else {
                    // Reuses onFailed so a rejected reply restores the unaccepted state the same
                    // way a network failure does.
                    onFailed(wrap.getErrorMsg());
                }
            }
        });
        mChildTask.status = "jw_task_ing";
        updateViews();
    }

    /**
     * Reloads only when the event lists this page's child task id, so changes to other tasks in
     * the batch are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskEvent(TaskEvent.BatchEventStatusChanged event) {
        if (mChildTaskId != null && event.ids.contains(mChildTaskId)) {
            reqData();
        }
    }

    /**
     * Splits the attachments into the server's list and the new ones before opening the work-hour
     * dialog. For example, with server files [A, B] and combined list [A, B, C], only C is passed
     * as new; with no server files the whole combined list is new.
     */
    private void reqCompleteTask() {
        List<JMAttachment> newfiles = new ArrayList<>();
        if (mChildTask.attachments == null || mChildTask.attachments.size() == 0) {
            newfiles.addAll(mAllAtttachments);
        } else {
            for (JMAttachment jmattach : mAllAtttachments) {
                // Membership uses contains, so it follows JMAttachment's equals.
                if (!mChildTask.attachments.contains(jmattach))
                    newfiles.add(jmattach);
            }
        }
        JMTaskHelper.showCompleteWorkHourDialog(this, mChildTaskId, mChildTask.attachments, newfiles, mChildTask.schema, new Runnable() {
            @Override
            public void run() {
                // Runs only through the dialog's callback, after which the task shows as awaiting
                // confirmation and leaves edit mode.
                mChildTask.status = "jw_task_confirm";
                updateViews();
            }
        });
    }

    /**
     * Single-button dialog with no listener; it only informs and the task stays unchanged.
     */
    private void showMustSubmitResultDialog() {
        DialogUtil.showDialog(this, R.drawable.img_forbid_submit, R.string.task_forbid_submit_remind_title, R.string.task_forbid_submit_remind_content, 0, R.string.common_ok, null);
    }

    /**
     * 显示表单项提交提示弹框
     */
    private void showSubmitFormRemindDialog() {
        // Completion starts only from onDone; cancelling leaves the form as filled.
        DialogUtil.showDialog(this, R.drawable.task_submit_remind_img, R.string.task_submit_form_remind_title, R.string.task_submit_form_remind_content, R.string.common_cancel, R.string.common_ok, new MDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onDone() {
                reqCompleteTask();
            }
        });
    }

    /**
     * Returns false as soon as one item marked required (getRequired() == 1) has an empty value; a
     * task without a schema always passes.
     */
    private boolean checkFormDatas() {
        boolean checkOk = true;//表单项填写符合要求标记
        if (mChildTask.schema != null && mChildTask.schema.schema != null) {
            List<JMBatchTaskFormItem> items = mChildTask.schema.schema;
            //表单项任意一个必填项为空则不让提交
            for (JMBatchTaskFormItem item : items) {
                if (item.getRequired() == 1
                        && TextUtils.isEmpty(item.value)) {
                    checkOk = false;
                    break;
                }
            }
        }
        return checkOk;
    }

    /**
     * The bottom action stays hidden until the first load, when updateBottomAction decides its
     * visibility.
     */
    private void initViews() {
        initHeaderViews();
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new MyRecycAdapter();
        mRecyclerView.setAdapter(mAdapter);
        layBottomAction = findViewById(R.id.lay_action);
        ivBottomAction = (ImageView) layBottomAction.findViewById(R.id.iv_action);
        tvBottomAction = (TextView) layBottomAction.findViewById(R.id.tv_action);
        layBottomAction.setVisibility(View.GONE);
    }

    private void initHeaderViews() {
        imgHeader = (ImageView) findViewById(R.id.iv_header);
        imgType = (ImageView) findViewById(R.id.iv_type);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvTime = (TextView) findViewById(R.id.tv_time);
    }

    /**
     * Takes the avatar and name from the first entry in accepts only; the time view is always
     * hidden here.
     */
    private void updateHeaderViews() {
        String avatar = mChildTask.accepts.get(0).avatar.avatar_l;//TODO 暂时只取第一个执行人
        JWDataHelper.shareDataHelper().setImageToViewWithRelativeUrl(avatar, imgHeader, R.drawable.default_avatar);
        imgType.setImageResource(mChildTask.sub_type == 1 ? R.drawable.batch_task_item_form_icon : R.drawable.batch_task_item_txt_icon);
        JMUser user = mChildTask.accepts.get(0);
        // The title joins the department name and the first executor's name with a comma, for
        // example a department "Sales" and name "Li" give "Sales, Li".
        tvTitle.setText(mChildTask.dept_name + ", " + user.name);
        tvName.setText(mChildTask.name);
        tvTime.setVisibility(View.GONE);
    }

    /**
     * A missing or zero result is ignored; otherwise the picked time is formatted as yyyy/MM/dd,
     * the same pattern the date item click listener parses back.
     */
    private void onPickDateBack(Intent data) {
        long timeMillis = data.getLongExtra("PickerResult", 0);
        if (timeMillis > 0) {
            String dateStr = TimeUtil.fromatMillisecond("yyyy/MM/dd", timeMillis);
            if (tempTaskFormItem != null) {
                tempTaskFormItem.value = dateStr;
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Opens the file selector; when the requirement's photo flag is 1 the selector gets 4 as its
     * item set, otherwise 7.
     */
    private void clickToAddFileResult() {
        Intent intent = new Intent(this, SelectFileActivity.class);
        intent.putExtra("extra_title", R.string.batch_submit_dialog_title_1);
        intent.putExtra("extra_title", R.string.batch_submit_dialog_title_2);
        boolean onlyTakePhoto = mTaskRequire != null ? mTaskRequire.photo == 1 : false;
        if (onlyTakePhoto)
            intent.putExtra("extra_select_items", 4);
        else
            intent.putExtra("extra_select_items", 7);
        startActivityForResult(intent, REQ_SELECT_FILE);
    }

    /**
     * Each returned file is first removed and then added again, so re-picking an existing file (by
     * equals) moves it to the end instead of duplicating it.
     */
    private void onSelectFilesBack(Intent data) {
        ArrayList<JMAttachment> files = (ArrayList<JMAttachment>) data.getSerializableExtra("extra_result_files");
        if (files != null) {
            for (JMAttachment file : files) {
                mAllAtttachments.remove(file);
            }
            mAllAtttachments.addAll(files);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Routes results by request code and ignores anything not RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_SELECT_FILE:
                    onSelectFilesBack(data);
                    break;
                case REQ_PICK_DATE:
                    onPickDateBack(data);
                    break;
            }
        }
        // Cleared for every result, including cancelled ones, so a stale form item cannot receive
        // a later date.
        tempTaskFormItem = null;
    }

    /**
     * 预览图片和附件
     *
     * @param file
     */
    private void previewAttatchments(JMAttachment file) {
        int position = mAllAtttachments.indexOf(file);
        Intent pintent = new Intent(this, PhotoBrowserActivity.class);
        pintent.putExtra("AttachmentList",
                mAllAtttachments);
        pintent.putExtra(
                "PhotoPreviewType",
                PhotoBrowserActivity.LOCAL_ADD_CLOUD_FILES_PREVIEW);
        pintent.putExtra("ImagePosition",
                position);
        String title = getResources().getString(
                R.string.chat_photo_list_title);
        pintent.putExtra("PhotoListTitle", title);
        startActivity(pintent);
    }

    /**
     * Removes the file from both lists so the server list and the new-file diff in reqCompleteTask
     * stay consistent.
     */
    private void deleteAttatchment(JMAttachment file) {
        if (mChildTask.attachments != null)
            mChildTask.attachments.remove(file);
        mAllAtttachments.remove(file);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The tapped row carries its attachment as the view tag, set in onBindItemViewHolder; delete
     * is offered only in edit mode.
     */
    private View.OnClickListener onFileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final JMAttachment file = (JMAttachment) v.getTag();
            List<String> items = new ArrayList<String>();
            final List<Integer> icons = new ArrayList<Integer>();
            items.add(getString(R.string.preview));
            icons.add(R.drawable.mail_file_preview);
            if (mMode == MODE_EDIT) {
                items.add(getString(R.string.file_delete));
                icons.add(R.drawable.delete_red);
            }
            MMAlert.showAlert(TaskDoerActivity.this, getString(R.string.email_fjcz), items, icons,
                    new MMAlert.OnAlertSelectId() {
                        @Override
                        public void onClick(int whichButton) {
                            // The choice is mapped through the icon list rather than by position,
                            // because the set of options depends on the mode.
                            int resId = icons.get(whichButton);
                            switch (resId) {
                                case R.drawable.mail_file_preview:
                                    previewAttatchments(file);
                                    break;
                                case R.drawable.delete_red:
                                    deleteAttatchment(file);
                                    break;
                            }
                        }
                    });
        }
    };

    private FormItemViewHolder newFormItemViewHolder() {
        View view = View.inflate(this, R.layout.item_batch_task_form_item, null);
        return new FormItemViewHolder(view);
    }

    /**
     * Held so the menu can be shown or hidden after later loads; null until onCreateOptionsMenu
     * runs.
     */
    private Menu mMenu = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id doubles as the item id, which onOptionsItemSelected matches.
        MenuItem item = menu.add(
                0,
                R.string.action_more,
                0,
                R.string.action_more);
        item.setIcon(R.drawable.abc_ic_menu_overflow_material);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        mMenu = menu;

        // Applies the current task state right away, since a load may have finished before the
        // menu was created.
        resetMenuVisible();

        return true;
    }

    /**
     * Toggles group 0, which holds the more item, visible only when one of the two action sheets
     * has something to offer.
     */
    private void resetMenuVisible() {
        if (mMenu == null) return;
        boolean showMenu = canShowDirectConfirmerActionSheet() || canShowExecutorActionSheet();
        mMenu.setGroupVisible(0, showMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.string.action_more:
                // A user who is both direct confirmer and executor gets the confirmer sheet.
                if (JMTaskHelper.amIDirectConfirmer(mChildTask)) {
                    showDirectConfirmerActionSheet();
                } else if (JMTaskHelper.amIExecutor(mChildTask)) {
                    showExecutorActionSheet();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * True only for the direct confirmer once the task is awaiting confirmation, completed or in
     * the overcom status; false before any load.
     */
    private boolean canShowDirectConfirmerActionSheet() {
        return mMenu != null && mChildTask != null && JMTaskHelper.amIDirectConfirmer(mChildTask) &&
                (("jw_task_confirm".equals(mChildTask.status)) ||
                        ("jw_task_complete".equals(mChildTask.status)) ||
                        ("jw_task_overcom".equals(mChildTask.status))
                );
    }

    private void showDirectConfirmerActionSheet() {
        JMTaskHelper.showCompleteOptionsActionSheet(this, mChildTask);
    }


    /**
     * True only for an executor while the task awaits confirmation, the one state where completion
     * can be withdrawn.
     */
    private boolean canShowExecutorActionSheet() {
        return mMenu != null && mChildTask != null && JMTaskHelper.amIExecutor(mChildTask) &&
                ("jw_task_confirm".equals(mChildTask.status));
    }

    private void showExecutorActionSheet() {
        List<AlertItem> items = new ArrayList<>();
        String title = null;

        if ("jw_task_confirm".equals(mChildTask.status)) {
            // Only the entry with id 1 triggers an action (cancelling the completion); the second
            // entry just closes the sheet.
            items.add(new AlertItem(this, R.string.task_detail_action_cancel_complete, 1).setId(1));
            items.add(new AlertItem(this, R.string.event_more_cancel, -1));
            MMAlert.showAlert2(this, title, items,
                    new MMAlert.OnAlertSelectId() {
                        @Override
                        public void onClick(int whichButton) {
                            switch (items.get(whichButton).getId()) {
                                case 1:
                                    reqCancelComplete();
                                    break;
                            }
                        }
                    }, null);
        }

    }

    /**
     * Builds the list from up to two sections: a form or text section chosen by sub_type, then an
     * attachment section. Section type values double as item view types.
     */
    class MyRecycAdapter extends SectionedRecyclerViewAdapter_jw<RecyclerView.ViewHolder, RecyclerView.ViewHolder, RecyclerView.ViewHolder> {
        public static final int SECTION_TYPE_FORM = 1;
        public static final int SECTION_TYPE_TEXT = 2;
        public static final int SECTION_TYPE_ATTACHMENT = 3;
        /**
         * Height of the blank spacer header above each section, 10dp converted to pixels.
         */
        private int headerHeight = 0;
        /**
         * Section order for the current state; getSectionCount rebuilds it and the other methods
         * index into it by section number.
         */
        private List<Integer> mSections = new ArrayList<>();

        MyRecycAdapter() {
            headerHeight = DeviceUtil.dip2px(TaskDoerActivity.this, 10.0F);
        }

        /**
         * Rebuilt on each call so it follows the latest mode and attachments. For example, a form
         * task in edit mode with no files gives [FORM, ATTACHMENT], the second section holding no
         * items but still carrying the add-file footer.
         */
        @Override
        protected int getSectionCount() {
            mSections.clear();
            if (mChildTask != null) {
                if (mChildTask.sub_type == 1) {
                    mSections.add(SECTION_TYPE_FORM);
                } else {
                    mSections.add(SECTION_TYPE_TEXT);
                }
                // The attachment section appears in edit mode even when empty, so the footer can
                // be reached; in view mode it appears only when there are files.
                if (mMode == MODE_EDIT || (mAllAtttachments.size() > 0))
                    mSections.add(SECTION_TYPE_ATTACHMENT);
            }
            return mSections.size();
        }

        @Override
        protected int getItemCountForSection(int section) {
            int result = 0;
            if (mChildTask != null) {
                switch (mSections.get(section)) {
                    case SECTION_TYPE_FORM:
                        // A form section has one row per schema item, and 0 rows when the schema
                        // or its list is null.
                        result = mChildTask.schema != null ? (mChildTask.schema.schema != null ? mChildTask.schema.schema.size() : 0) : 0;
                        break;
                    case SECTION_TYPE_TEXT:
                        result = 1;
                        break;
                    case SECTION_TYPE_ATTACHMENT:
                        result = mAllAtttachments.size();
                        break;
                }
            }
            return result;
        }

        @Override
        protected boolean hasHeaderInSection(int section) {
            return true;
        }

        /**
         * Only the attachment section in edit mode has a footer, which is the add-file button.
         */
        @Override
        protected boolean hasFooterInSection(int section) {
            int sType = mSections.get(section);
            return mMode == MODE_EDIT && sType == SECTION_TYPE_ATTACHMENT;
        }

        @Override
        protected int getSectionItemViewType(int section, int position) {
            return mSections.get(section);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
            // Each header is a transparent, full-width spacer of headerHeight pixels.
            View view = new View(TaskDoerActivity.this);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setLayoutParams(lp);
            return new MyHeaderViewHolder(view);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(TaskDoerActivity.this, R.layout.footer_task_submit_result, null);
            return new MyFooterViewHolder(view);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case SECTION_TYPE_FORM:
                    holder = newFormItemViewHolder();
                    break;
                case SECTION_TYPE_TEXT:
                    holder = TextViewHolder.newInstance(TaskDoerActivity.this);
                    break;
                case SECTION_TYPE_ATTACHMENT:
                    holder = AtachmentViewHolder.newInstance(TaskDoerActivity.this);
                    break;
            }
            return holder;
        }

        @Override
        protected void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {
        }

        @Override
        protected void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section) {
        }

        /**
         * Rows are bound from the same sources that getItemCountForSection counts, so the
         * positions line up with the schema list, the single content row and the combined
         * attachments.
         */
        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int section, int position) {
            switch (mSections.get(section)) {
                case SECTION_TYPE_FORM:
                    JMBatchTaskFormItem item = mChildTask.schema.schema.get(position);
                    ((FormItemViewHolder) holder).onBind(item, mMode == MODE_EDIT);
                    break;
                case SECTION_TYPE_TEXT:
                    ((TextViewHolder) holder).onBind(mChildTask.content);
                    break;
                case SECTION_TYPE_ATTACHMENT:
                    JMAttachment file = mAllAtttachments.get(position);
                    // The tag lets onFileClickListener recover which attachment was tapped.
                    holder.itemView.setTag(file);
                    ((AtachmentViewHolder) holder).onBind(file, onFileClickListener);
                    break;
            }
        }
    }

    class MyHeaderViewHolder extends RecyclerView.ViewHolder {
        public MyHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Tapping the footer opens the file selector, whose result onSelectFilesBack adds to the
     * attachment list.
     */
    class MyFooterViewHolder extends RecyclerView.ViewHolder {
        public MyFooterViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickToAddFileResult();
                }
            });
        }
    }

    /**
     * Binds one form item; in edit mode text items are typed into an EditText whose watcher writes
     * straight into the bound item, and date items open the date picker instead.
     */
    class FormItemViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName = null;
        private EditText etValue = null;
        private TextView tvValue = null;
        private View layValue = null;
        /**
         * The item currently bound; the text watcher writes into it, so it changes whenever the
         * holder is recycled.
         */
        private JMBatchTaskFormItem mFormItem = null;
        /**
         * When a currency field loses focus and is not blank, pads it to two decimal places: "12"
         * becomes "12.00", "12.5" becomes "12.50", and ".5" first gains a leading 0 and then a 0
         * at the end, giving "0.50".
         */
        private View.OnFocusChangeListener currencyFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {//特殊处理：货币保留2位小数
                } else if (!TextUtils.isEmpty(etValue.getText().toString().trim())) {
                    String text = etValue.getText().toString().trim();
                    int length = text.length();
                    int pIndex = text.indexOf('.');
                    StringBuffer sb = new StringBuffer(text);
                    // A leading point gets a 0 in front; length and pIndex move by one so the
                    // padding count below still measures the digits after the point.
                    if (pIndex == 0) {
                        sb.insert(0, '0');
                        length++;
                        pIndex++;
                    }
                    if (pIndex > 0) {
                        // Appends one 0 for each missing decimal digit up to two; for "12.5" the
                        // loop starts at 4-1-2 = 1 and adds one 0.
                        for (int i = (length - 1 - pIndex); i < 2; i++) {
                            sb.append('0');
                        }
                    } else {
                        sb.append(".00");
                    }

                    // The text is only reset when padding added characters; the reset runs through
                    // the watcher, which stores the padded value in the item.
                    if (sb.length() > length)
                        etValue.setText(sb.toString());
                }
            }
        };


        public FormItemViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            layValue = itemView.findViewById(R.id.lay_value);
            etValue = (EditText) itemView.findViewById(R.id.et_value);
            tvValue = (TextView) itemView.findViewById(R.id.tv_value);
            // The watcher is attached once per holder and reads mFormItem at each change, so it
            // always targets whichever item is bound.
            etValue.addTextChangedListener(mValueWatcher);
        }

        /**
         * Listeners and tags are cleared first because the holder is recycled, so a date or
         * currency setup from an earlier item cannot leak into this one.
         */
        public void onBind(JMBatchTaskFormItem formItem, boolean editable) {
            // Must be assigned before any setText below, because that call fires the watcher,
            // which writes into mFormItem.
            mFormItem = formItem;
            tvName.setText(formItem.title);
            etValue.setVisibility(editable ? View.VISIBLE : View.GONE);
            tvValue.setVisibility(editable ? View.GONE : View.VISIBLE);
            layValue.setOnClickListener(null);
            layValue.setTag(null);
            etValue.setOnFocusChangeListener(null);

            if (editable) {
                // Date items show read-only text even in edit mode; the row tag carries the item
                // so the click listener knows which one to update.
                if ("date".equals(formItem.type)) {
                    etValue.setVisibility(View.GONE);
                    tvValue.setVisibility(View.VISIBLE);
                    String value = formItem.value;
                    if (TextUtils.isEmpty(value)) value = getFormItemHint(formItem);
                    tvValue.setText(value);
                    layValue.setTag(formItem);
                    layValue.setOnClickListener(onDateFormItemClickListener);
                } else {
                    if (TextUtils.isEmpty(formItem.value)) {
                        // An empty value is set explicitly so recycled text from another item does
                        // not show, and the hint, with a required marker where needed, is shown
                        // instead.
                        etValue.setText("");
                        etValue.setHint(getFormItemHint(formItem));
                    } else {
                        etValue.setText(formItem.value);
                    }
                    etValue.setInputType(formItem.getEditInputType());
                }

                if ("currency".equals(mFormItem.type)) {//特殊处理：currency输入框失去焦点时只保留2位小数
                    etValue.setOnFocusChangeListener(currencyFocusChangeListener);
                }
            } else {
                // View mode shows the stored value as plain text, or nothing when it is empty.
                String value = formItem.value;
                if (TextUtils.isEmpty(value)) value = "";
                tvValue.setText(value);
            }
        }

        /**
         * Builds the hint from the type's display text and appends the required suffix when
         * getRequired() is 1.
         */
        private String getFormItemHint(JMBatchTaskFormItem formItem) {
            String hint = getString(R.string.task_form_edit_hint, formItem.getShowTypeText(TaskDoerActivity.this));
            if (formItem.getRequired() == 1) {
                hint += getString(R.string.task_form_edit_hint_required);
            }
            return hint;
        }

        private TextWatcher mValueWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Copies the typed text into the bound item after each change. For currency, a
            // trailing point is left out of the stored value ("12." stores "12"), more than two
            // decimals are cut from the field itself ("12.345" becomes "12.34"), and a leading
            // point gets a 0 in the stored value (".5" stores "0.5").
            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();

                if ("currency".equals(mFormItem.type)) {//特殊：currency最多2位小数
                    int pointIndex = s.toString().indexOf('.');//点的位置
                    if (pointIndex >= 0) {
                        int length = s.length();
                        if (length == pointIndex + 1) {
                            value = s.subSequence(0, length - 1).toString();
                        } else {
                            if (s.length() > pointIndex + 3) {
                                int start = pointIndex + 3;
                                // Deleting from the Editable changes the visible text too and
                                // fires this watcher again with the shortened text.
                                s.delete(start, s.length());
                                value = s.toString();
                            }
                        }

                        if (pointIndex == 0) {//开头就是"."，自动在前面补个0
                            value = "0" + value;
                        }
                    }
                }
                mFormItem.value = value;
            }
        };
    }

    /**
     * 点击表单项目选择时间
     */
    private View.OnClickListener onDateFormItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tempTaskFormItem = (JMBatchTaskFormItem) v.getTag();
            if (tempTaskFormItem != null) {
                //解析字符串成时间毫秒数
                long millis = 0;
                if (!TextUtils.isEmpty(tempTaskFormItem.value)) {
                    millis = TimeUtil.getMillisecond("yyyy/MM/dd", tempTaskFormItem.value);
                }
                // A value that is empty or parses to 0 falls back to the current time as the
                // picker's starting point.
                if (millis == 0) {
                    millis = System.currentTimeMillis();
                }
                Intent intent = new Intent(TaskDoerActivity.this, TimePickerActivity2.class);
                intent.putExtra("PickerType", TimePickerActivity2.PICKER_TYPE_ONLY_DATE);
                intent.putExtra("Limit", TimePickerActivity2.LIMIT_UNLIMITED);
                intent.putExtra("DefaultMillis", millis);
                startActivityForResult(intent, REQ_PICK_DATE);
            }
        }
    };

    /**
     * Request codes routed in onActivityResult: file selection and date picking.
     */
    public static final int REQ_SELECT_FILE = 11;
    public static final int REQ_PICK_DATE = 12;
    /**
     * Values of mMode; edit is chosen only by checkInitMode, and view is the default.
     */
    public static final int MODE_EDIT = 1;
    public static final int MODE_VIEW = 2;
}

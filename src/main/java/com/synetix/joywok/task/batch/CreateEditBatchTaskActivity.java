/*
 * Runs one screen that either creates a batch task or shows and edits an existing one, depending
 * on whether a JMTask arrives under the "BatchTask" extra. The form's state lives in fields: end
 * date, executor role and users, a text or form execution item, up to two confirmation-path roles,
 * and attachments. Sub-screens fill these fields through startActivityForResult, and
 * onActivityResult routes each request code to a setter that redraws its section and re-runs
 * checkRequired. In edit mode the task's creator and status choose between full editing, a partial
 * lock (some_not_editable) and read-only display (disable). The OK action view copies the fields
 * into the task through prepareData and sends a create or update request, and its callback either
 * lists unconfirmed users or returns the saved task and closes the screen.
 */
package com.synetix.joywok.task.batch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.activity.common.SelectFileActivity;
import com.synetix.joywok.contact.selector.BatchTaskExecutorSelector;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.contact.selector.RoleSelectorActivity;
import com.synetix.joywok.contact.selector.TimePickerActivity2;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMBatchTaskForm;
import com.synetix.joywok.data.JMNodes;
import com.synetix.joywok.data.JMRole;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.JMTaskWrap;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.helper.DialogHelper;
import com.synetix.joywok.helper.FileHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.task.AddTaskTodoActivity;
import com.synetix.joywok.task.helper.JMTaskHelper;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.FileUtil;
import com.synetix.joywok.util.TimeUtil;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.view.AlertItem;
import com.synetix.joywok.view.MMAlert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**创建 批量任务页面
 * 在详情页编辑
 */
public class CreateEditBatchTaskActivity extends BaseActionBarActivity {

    /**
     * Request codes for startActivityForResult. onActivityResult matches each one to the setter
     * that reads that screen's result, so the values must stay distinct from one another.
     */
    final public static int DATE_TIME_PICKER = 5;
    final public static int SELECT_EXECUTOR = 6;
    final public static int ADD_TASK_ITEM_TEXT = 7;
    final public static int ADD_TASK_ITEM_FORM = 8;
    final public static int ADD_CONFIRM_PATH = 9;
    final public static int MORE_ATTRIBUTES = 10;
    final public static int REQ_SELECT_FILE = 11;

    /**
     * The task being built or edited. In create mode it starts as a new JMTask. prepareData writes
     * the form fields into it before sending, and setMoreAttributes can replace the whole object.
     */
    private JMTask jmBatchTask;

    /**
     * Planned end time in milliseconds. A value of 0 means no date has been chosen, and
     * checkRequired then fails. It is converted to and from the task's plan_complete_at, which is
     * held in seconds.
     */
    private long endDate;

    /**
     * The executor choice is a role, a list of users, or both. checkRequired accepts the form when
     * either one is non-null, and the tag strip and the member count are drawn from both.
     */
    public JMRole exeRole;
    public ArrayList<GlobalContact> exeUsers;

    @BindView(R.id.toolbar_actionbar)
    Toolbar toolbarActionbar;
    @BindView(R.id.et_name)
    EditText etName;
    @BindView(R.id.textView_add_attachments)
    TextView textViewAddAttachments;
    @BindView(R.id.et_description)
    EditText etDescription;
    @BindView(R.id.textView_date_value)
    TextView textViewDateValue;
    @BindView(R.id.layout_executor)
    RelativeLayout layoutExecutor;
    @BindView(R.id.horizontalScrollView)
    HorizontalScrollView horizontalScrollView;
    @BindView(R.id.linearLayout_users)
    LinearLayout linearLayoutUsers;
    @BindView(R.id.textView_users)
    TextView textViewUsers;
    @BindView(R.id.textView_users_hint)
    TextView textViewUsersHint;
    @BindView(R.id.imageView_add_user_icon)
    ImageView imageViewAddUserIcon;
    @BindView(R.id.textView_user_num)
    TextView textViewUserNum;
    @BindView(R.id.layout_task_item)
    LinearLayout layoutTaskItem;
    @BindView(R.id.textView_task_item)
    TextView textViewTaskItem;
    @BindView(R.id.textView_add_task_item)
    TextView textViewAddTaskItem;
    @BindView(R.id.imageView_one)
    ImageView imageViewOne;
    @BindView(R.id.textView_one)
    TextView textViewOne;
    @BindView(R.id.layout_one)
    RelativeLayout layoutOne;
    @BindView(R.id.imageView_two)
    ImageView imageViewTwo;
    @BindView(R.id.textView_two)
    TextView textViewTwo;
    @BindView(R.id.layout_two)
    RelativeLayout layoutTwo;
    @BindView(R.id.layout_one_jt)
    RelativeLayout layoutOneJt;
    @BindView(R.id.layout_two_jt)
    RelativeLayout layoutTwoJt;
    @BindView(R.id.textView_more)
    TextView textViewMore;
    @BindView(R.id.textView_name)
    TextView textViewName;
    @BindView(R.id.textView_task_end_date)
    TextView textViewTaskEndDate;
    @BindView(R.id.imageView_date_icon)
    ImageView imageViewDateIcon;
    @BindView(R.id.textView_des)
    TextView textViewDes;
    @BindView(R.id.textView_attachments)
    TextView textViewAttachments;
    @BindView(R.id.layout_batch_task_date)
    RelativeLayout layoutBatchTaskDate;
    @BindView(R.id.file_list)
    LinearLayout fileViewContainer;
    @BindView(R.id.imageView_start)
    ImageView imageViewStart;
    @BindView(R.id.textView_start)
    TextView textViewStart;
    @BindView(R.id.imageView_end)
    ImageView imageViewEnd;
    @BindView(R.id.textView_end)
    TextView textViewEnd;
    @BindView(R.id.textView_path_confirmation)
    TextView textViewPathConfirmation;

    /**
     * Action-bar OK button, created only in onCreateOptionsMenu. Until it exists, checkRequired
     * cannot colour it and returns false.
     */
    private TextView mButtonOK;
    /**
     * some_not_editable puts the executor, execution item and confirmation paths behind a notice
     * dialog, while name, description and date stay editable. disable makes the whole screen
     * read-only and hides the OK item.
     */
    private boolean some_not_editable = false;
    private boolean disable = false;

    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    private int sub_type = 0;//1:form 2:text
    private String itemText;
    private JMBatchTaskForm form;

    /**
     * Which confirmation slot (1 or 2) the last tap addressed. addConfirmPath and
     * removeConfirmPath read it to decide whether to set or clear nodeOne or nodeTwo.
     */
    private int clickNodeNum;
    private JMRole nodeOne;
    private JMRole nodeTwo;

    /**
     * Entries for the add-execution-item dialog. selectId maps the tapped index back through this
     * list and compares entries by identity, so the order here is the order shown.
     */
    private List<AlertItem> items = new ArrayList<>();
    private AlertItem alertItemDes;
    private AlertItem alertItemText;
    private AlertItem alertItemForm;
    private AlertItem alertItemCancel;

    /**
     * Entries for the dialog shown when an existing confirmation path is tapped: remove or cancel.
     */
    private List<AlertItem> removePathItems = new ArrayList<>();
    private AlertItem alertItemRemovePath;

    /**
     * Every attachment shown on screen, both those loaded from the task and newly picked files.
     * The file rows, deletion and the upload diff in reqCreateTask and reqUpdateTask all work from
     * this list.
     */
    public ArrayList<JMAttachment> mAllAtttachments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_edit_batch_task);
        ButterKnife.bind(this);

        setSupportActionBar(toolbarActionbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.task_create_batch_title);

        // A missing extra gives null, which selects create mode below.
        jmBatchTask= (JMTask) getIntent().getSerializableExtra("BatchTask");

        // The alert items are built once and reused. alertItemCancel is shared by both dialogs.
        alertItemDes = new AlertItem(getApplicationContext(), R.string.task_create_add_task_item_alert_des, 2, R.color.grey_word);
        alertItemText = new AlertItem(getApplicationContext(), R.string.task_create_add_task_item_alert_text, 1);
        alertItemForm = new AlertItem(getApplicationContext(), R.string.task_create_add_task_item_alert_form, 1);
        alertItemCancel = new AlertItem(getApplicationContext(), R.string.event_more_cancel, -1);

        items.add(alertItemDes);
        items.add(alertItemText);
        items.add(alertItemForm);
        items.add(alertItemCancel);

        alertItemRemovePath = new AlertItem(this, R.string.task_remove_confirm_path, 1);
        removePathItems.add(alertItemRemovePath);
        removePathItems.add(alertItemCancel);


        if (jmBatchTask==null){
            //创建状态
            create();
        }else {
            //编辑状态
            edit();
        }
    }

    //创建
    private void create(){
        // A fresh task has an empty id, so the OK handler later sends it through reqCreateTask.
        jmBatchTask=new JMTask();
        // Re-runs checkRequired on every name change so the OK button's colour follows the name
        // field.
        etName.addTextChangedListener(watcher);
    }

    //编辑
    private void edit(){
        setTitle(R.string.task_batch_edit_detail);

        // The status checks run in order and the first match wins. A user other than the creator,
        // a paused task, or a completed or cancelled task gets read-only mode. In-progress,
        // confirming or overdue tasks get the partial lock. Unaccepted tasks stay fully editable,
        // and any other status is read-only.
        if (!helper.getUser().equals(jmBatchTask.creator) || "jw_task_pause".equals(jmBatchTask.status)) {
            disable();
        }else if ("jw_task_complete".equals(jmBatchTask.status) || "jw_task_cancle".equals(jmBatchTask.status)) {
            disable();
        }else if ("jw_task_ing".equals(jmBatchTask.status) || "jw_task_confirm".equals(jmBatchTask.status) || "jw_task_overdue".equals(jmBatchTask.status) || "jw_task_pause".equals(jmBatchTask.status)) {
            some_not_editable=true;
        }else if ("jw_task_unaccept".equals(jmBatchTask.status)){
            //未接受状态 可编辑
        }else {
            disable();
        }

        // setData runs after the mode is chosen because refreshNodePath hides empty path slots
        // only when disable or some_not_editable is already set.
        setData();
    }


    private void disable(){
        // Read-only mode swaps the labels to their display variants and hides the add and picker
        // icons. The click handlers check the flag and do nothing.
        setTitle(R.string.task_batch_detail);

        disable=true;
        etName.setEnabled(false);
        etDescription.setEnabled(false);

        textViewAttachments.setVisibility(View.GONE);
        textViewAddAttachments.setVisibility(View.GONE);


        textViewName.setText(R.string.task_batch_name_2);
        textViewTaskEndDate.setText(R.string.task_batch_end_date_2);
        textViewUsers.setText(R.string.task_batch_executor_2);
        textViewAddTaskItem.setText(R.string.task_batch_add_item_2);

        imageViewDateIcon.setVisibility(View.GONE);

        imageViewAddUserIcon.setVisibility(View.INVISIBLE);

        //item_layout
        textViewAddTaskItem.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

    }

    /**
     * Fills the form from jmBatchTask and sets the derived state (endDate, executors, item type,
     * nodes) that checkRequired and prepareData read later.
     */
    private void setData(){

        if (jmBatchTask!=null) {

            //name
            if (!StringUtils.isEmpty(jmBatchTask.name)){
                etName.setText(jmBatchTask.name);
            }
            if (!StringUtils.isEmpty(jmBatchTask.desc)){
                etDescription.setText(jmBatchTask.desc);
            }

            //attachments
            if (jmBatchTask.attachments != null && jmBatchTask.attachments.size() > 0) {
                mAllAtttachments.clear();
                if (jmBatchTask.attachments != null) {
                    mAllAtttachments.addAll(jmBatchTask.attachments);
                }
                updateFileViews();
            }


            //end date
            endDate=jmBatchTask.plan_complete_at*1000L;
            // endDate was just converted from plan_complete_at seconds. For example, 1700000000
            // becomes 1700000000000 ms. A zero value gives endDate 0, which checkRequired treats
            // as missing.
            String sdate = TimeUtil.fromatMillisecond("yyyy/MM/dd", endDate);
            textViewDateValue.setText(sdate);

            //exe
            if (jmBatchTask.accept_role!=null&&jmBatchTask.accept_role.size()>0){
                // Only the first entry of accept_role is kept as exeRole.
                exeRole= jmBatchTask.accept_role.get(0);
            }
            if (jmBatchTask.accepts!=null){
                exeUsers= GlobalContact.fromJMUsers(Arrays.asList(jmBatchTask.accepts));
            }
            addExecutorTag();

            // When the menu has not been built yet, mButtonOK is null and this call has no effect.
            // onCreateOptionsMenu calls it again after creating the button.
            checkRequired();

            //item
            sub_type=jmBatchTask.sub_type;
            // sub_type 1 takes the schema as the form and 2 takes content as the text. Any other
            // value leaves both null, so no item row is shown and checkRequired stays false.
            if (jmBatchTask.sub_type==1){
                form=jmBatchTask.schema;
            }else if (jmBatchTask.sub_type==2){
                itemText=jmBatchTask.content;
            }

            addTaskExecutionItem();

            //node
            if (jmBatchTask.confirm_nodes!=null){
                // The first two confirm_nodes fill the two path slots in order. Entries after the
                // second are not shown.
                if (jmBatchTask.confirm_nodes.size()>0){
                    nodeOne=jmBatchTask.confirm_nodes.get(0);
                }
                if (jmBatchTask.confirm_nodes.size()>1){
                    nodeTwo=jmBatchTask.confirm_nodes.get(1);
                }
            }
            refreshNodePath();
        }
    }

    /**
     * The form is valid when it has a non-empty name, a chosen end date, some executor (a role or
     * a user list, even an empty one) and an execution item (text or form). The method recolours
     * the OK button and returns the result. With no button yet it returns false without checking.
     */
    private boolean checkRequired(){
        boolean isValid = false;

        if (mButtonOK!=null) {
            String name = etName.getText().toString();

            if (!StringUtils.isEmpty(name) && endDate > 0 && (exeUsers!=null||exeRole!=null)&&(itemText!=null||form!=null)) {
                mButtonOK.setTextColor(0xFFFFFFFF);
                isValid = true;
            } else {
                mButtonOK.setTextColor(0xFF821D0C);
            }
        }

        return isValid;
    }

    /**
     * Copies the form state into jmBatchTask just before sending. It does not validate, so it runs
     * only after checkRequired has passed.
     */
    private void prepareData(){

        jmBatchTask.name = etName.getText().toString();

        jmBatchTask.desc = etDescription.getText().toString();

        // Converts milliseconds back to seconds with truncation: 1700000123456 becomes 1700000123.
        // The int cast holds second values up to Integer.MAX_VALUE.
        jmBatchTask.plan_complete_at= (int) (endDate/1000L);

        // jmRole is written even when null, so a role cleared in the selector is cleared on the
        // task as well.
        jmBatchTask.jmRole=exeRole;
        // accepts is overwritten when users were chosen; otherwise an earlier value is emptied.
        if (exeUsers!=null&&exeUsers.size()>0){
            JMUser [] users=new JMUser[exeUsers.size()];
            for (int i = 0; i < exeUsers.size(); i++) {
                users[i]=exeUsers.get(i).getUser();
            }
            jmBatchTask.accepts=users;
        }else if (jmBatchTask.accepts!=null){
            jmBatchTask.accepts=new JMUser[0];
        }

        // content and schema are both written whatever the type, and sub_type tells the receiver
        // which one counts.
        jmBatchTask.sub_type=sub_type;
        jmBatchTask.content=itemText;
        jmBatchTask.schema=form;

        ArrayList<JMRole> nodes=new ArrayList<>();
        if (nodeOne!=null){
            nodes.add(nodeOne);
        }
        if (nodeTwo!=null){
            nodes.add(nodeTwo);
        }
        // When both paths are cleared, an earlier confirm_nodes is replaced by the empty list.
        if (nodes.size()>0||jmBatchTask.confirm_nodes!=null){
            jmBatchTask.confirm_nodes=nodes;
        }

        // Attaches a default require object when none exists, so require is non-null in the
        // request.
        if (jmBatchTask.require == null){
            jmBatchTask.require = new JMTask.JMTaskRequire();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sns_post_menu, menu);

        // The OK item's view is replaced by an inflated action view, and its click is handled by
        // the listener set on mButtonOK.
        MenuItem item = menu.findItem(R.id.itemOK);
        View v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_confirm_button, null);
        mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.button_ok);
        mButtonOK.setTextColor(0xFF821D0C);
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Nothing is sent while the form is incomplete. The button colour set by
                // checkRequired is the only feedback.
                if (checkRequired()) {
                    prepareData();

                    // type 3 is set on every send, and the callback sets it again on the returned
                    // task.
                    jmBatchTask.type=3;
                    // An empty id means the task has never been saved, so it is created. Otherwise
                    // it is updated, but only when the current user is the creator and the task is
                    // not paused. In any other case the click sends nothing.
                    if (TextUtils.isEmpty(jmBatchTask.id)){
                        //创建
                        reqCreateTask(jmBatchTask);
                    }else {
                        //编辑
                        if (JMTaskHelper.amICreator(jmBatchTask) && !"jw_task_pause".equals(jmBatchTask.status)){
                            reqUpdateTask(jmBatchTask);
                        }
                    }
                }
            }
        });
        item.setActionView(v);

        // Colours the new button for the current state. This matters in edit mode, where setData
        // ran before the button existed.
        checkRequired();

        // In read-only mode the OK item is hidden, so no request can be started from this screen.
        if (disable){
            item.setVisible(false);
        }

        return true;
    }


    /**
     * Shows a waiting dialog, which onCompleted in the callback dismisses, then uploads only the
     * attachments the task does not already hold. Example: task.attachments [A, B] and
     * mAllAtttachments [B, C] give newfiles [C]. With no task attachments, all of [B, C] are sent.
     * The comparison relies on JMAttachment equality through contains.
     */
    private void reqCreateTask(final JMTask task) {
        DialogUtil.waitingDialog(this);
        List<JMAttachment> newfiles = new ArrayList<>();
        if (task.attachments == null || task.attachments.size() == 0) {
            newfiles.addAll(mAllAtttachments);
        } else {
            for (JMAttachment jmattach : mAllAtttachments) {
                if (!task.attachments.contains(jmattach)) {
                    newfiles.add(jmattach);
                }
            }
        }
        TaskReq.createBatchTask(this, task, newfiles, batchTaskWrapRequestCallback);
    }

    /**
     * Uses the same attachment diff as reqCreateTask, then sends an update. Both methods share
     * batchTaskWrapRequestCallback.
     */
    private void reqUpdateTask(final JMTask task) {
        DialogUtil.waitingDialog(this);
        List<JMAttachment> newfiles = new ArrayList<>();
        if (task.attachments == null || task.attachments.size() == 0) {
            newfiles.addAll(mAllAtttachments);
        } else {
            for (JMAttachment jmattach : mAllAtttachments) {
                if (!task.attachments.contains(jmattach)) {
                    newfiles.add(jmattach);
                }
            }
        }
        TaskReq.updateBatchTask(this, task, newfiles, batchTaskWrapRequestCallback);
    }

    /**
     * Handles both create and update responses. A reply with jmNodes lists unconfirmed users and
     * keeps the screen open so the paths can be changed. A reply with jmTask is treated as saved.
     */
    RequestCallback<JMTaskWrap> batchTaskWrapRequestCallback = new BaseReqCallback<JMTaskWrap>() {
        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            if (wrap != null) {
                JMTaskWrap batchTaskWrap = (JMTaskWrap) wrap;
                // Unconfirmed users from every node are merged into one list. The dialog appears
                // only when that list has at least one entry.
                if (batchTaskWrap.jmNodes != null) {
                    ArrayList<JMRole> arrayList = new ArrayList<>();
                    for (JMNodes node : batchTaskWrap.jmNodes) {
                        if (node.unconfirmusers != null) {
                            arrayList.addAll(node.unconfirmusers);
                        }
                    }
                    if (arrayList.size() > 0) {
                        DialogHelper.unConfirmUsersDialog(
                                CreateEditBatchTaskActivity.this, false, arrayList);
                    }
                } else if (batchTaskWrap.jmTask != null) {
                    batchTaskWrap.jmTask.type = 3;
                    Intent idata = new Intent();
                    // The saved task is returned with RESULT_OK under both the "BatchTask" and
                    // "JMTask" keys, so a caller reading either key gets it.
                    idata.putExtra("BatchTask", batchTaskWrap.jmTask);
                    idata.putExtra("JMTask", batchTaskWrap.jmTask);
                    setResult(RESULT_OK, idata);
                    // jmBatchTask.id separates edit from create. An edit only shows a toast. A new
                    // task opens its detail screen, using the id the server returned, before this
                    // screen finishes.
                    if (!StringUtils.isEmpty(jmBatchTask.id)){
                        Toast.makeText(CreateEditBatchTaskActivity.this,R.string.task_batch_edit_sucess,Toast.LENGTH_SHORT).show();
                    }else {
                        //创建成功 进入详情页
                        Intent intent = new Intent(CreateEditBatchTaskActivity.this, BatchTaskDetailActivity.class);
                        intent.putExtra("app_id", batchTaskWrap.jmTask.id);
                        startActivity(intent);
                    }
                    finish();
                }
            }
        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);
        }

        @Override
        public void onCompleted() {
            // Closes the waiting dialog opened by reqCreateTask or reqUpdateTask.
            super.onCompleted();
            DialogUtil.dismissDialog();
        }

        @Override
        public Class getWrapClass() {
            // Tells the request layer which wrap class to parse the response into. onSuccess casts
            // to that class.
            return JMTaskWrap.class;
        }
    };


    /**
     * Single click handler bound through Butterknife. layout_executor and executor_click both open
     * the executor selector.
     */
    @OnClick({R.id.textView_add_attachments, R.id.layout_batch_task_date, R.id.layout_executor,
            R.id.executor_click, R.id.textView_add_task_item,R.id.textView_task_item,R.id.imageView_one,R.id.imageView_two,R.id.textView_more})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textView_add_attachments:
                addAttachments();
                break;
            case R.id.layout_batch_task_date:
                endDate();
                break;
            case R.id.layout_executor:
                executor();
                break;
            case R.id.executor_click:
                executor();
                break;
            case R.id.textView_add_task_item:
                addTaskItem();
                break;
            case R.id.textView_task_item:
                clickTaskItem();
                break;
            case R.id.imageView_one:
                clickPathOne();
                break;
            case R.id.imageView_two:
                clickPathTwo();
                break;
            case R.id.textView_more:
                clickMore();
                break;
        }
    }

    /**
     * Opens the file picker. The picked files come back under REQ_SELECT_FILE and are merged by
     * onSelectFilesBack.
     */
    private void addAttachments(){
        Intent intent = new Intent(this, SelectFileActivity.class);
        intent.putExtra("extra_title", R.string.batch_submit_dialog_title_1);
        intent.putExtra("extra_title", R.string.batch_submit_dialog_title_2);
        int selectItems = 7;
        intent.putExtra("extra_select_items", selectItems);
        startActivityForResult(intent, REQ_SELECT_FILE);
    }

    /**
     * Opens a date-only picker limited to times after now. An existing endDate is passed as the
     * default so the picker opens on it, and the result arrives as PickerResult in setEndDate.
     */
    private void endDate(){
        if (disable){

        }else {
            Intent intent = new Intent(this, TimePickerActivity2.class);
            intent.putExtra("PickerType", TimePickerActivity2.PICKER_TYPE_ONLY_DATE);
            intent.putExtra("Limit", TimePickerActivity2.LIMIT_GREATER_THAN_CURRENT_TIME);
            if (endDate != 0) {
                intent.putExtra("DefaultMillis", endDate);
            }
            startActivityForResult(intent, DATE_TIME_PICKER);
        }
    }

    /**
     * Read-only mode ignores the tap, and the partial lock shows the not-editable notice.
     * Otherwise the selector opens with the current choice preselected.
     */
    private void executor(){
        if (disable){

        }else {
            if (some_not_editable){
                DialogHelper.batchTaskNotEdit(this);
            }else {
                Intent intent = new Intent(this, BatchTaskExecutorSelector.class);
                intent.putExtra("extra_title", this.getString(R.string.task_batch_select_executor));
                intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
                intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
                intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);
                intent.putExtra("extra_show_myself_item", false);

                // The preselection combines the role's selected members and the individual users.
                // It is handed over through the static ObjCache.sCachedSelectedContacts rather
                // than the intent. Two flags tell the selector that initial data exists and may be
                // removed.
                ArrayList<GlobalContact> userList = new ArrayList<>();
                if (exeRole != null && exeRole.selectMembers!=null) {
                    userList.addAll(exeRole.selectMembers);
                    // The role itself travels in the intent alongside its members.
                    intent.putExtra("JMRole", exeRole);
                }
                if (exeUsers != null) {
                    userList.addAll(exeUsers);
                }
                if (userList != null && userList.size() > 0) {
                    ObjCache.sCachedSelectedContacts = new ArrayList<>(userList);
                    intent.putExtra("extra_initial_has_selected_data", true);
                    intent.putExtra("extra_allow_rm_initial_selected_data", true);
                }
                startActivityForResult(intent, SELECT_EXECUTOR);
            }
        }

    }

    /**
     * Shows the add-item dialog built in onCreate. The choice is handled by selectId.
     */
    private void addTaskItem(){
        if (disable){

        }else {
            if (some_not_editable){
                DialogHelper.batchTaskNotEdit(this);
            }else {
                MMAlert.showAlert2(this, null, items, selectId, null);
            }
        }
    }

    private void clickTaskItem(){
        if (disable){

        }else {
            if (some_not_editable){
                DialogHelper.batchTaskNotEdit(this);
            }else {
                // Tapping the existing item reopens the editor for its type with the current
                // content: text goes to AddTaskTodoActivity and a form goes to CreateFormActivity.
                // With sub_type 0 the tap does nothing.
                if (sub_type==2){
                    //txt
                    Intent intent=new Intent(this,AddTaskTodoActivity.class);
                    if (!StringUtils.isEmpty(itemText)){
                        intent.putExtra("ItemText",itemText);
                    }
                    startActivityForResult(intent,ADD_TASK_ITEM_TEXT);
                }else if (sub_type==1){
                    //form
                    Intent intent = new Intent(this,CreateFormActivity.class);
                    intent.putExtra("BatchTaskForm",form);
                    startActivityForResult(intent, ADD_TASK_ITEM_FORM);
                }
            }}
    }

    private void clickPathOne(){
        if (disable){

        }else {
            if (some_not_editable){
                DialogHelper.batchTaskNotEdit(this);
            }else {
                // clickNodeNum must be set before the selector or the remove dialog opens, because
                // the result handlers read it to pick the slot.
                clickNodeNum=1;
                if (nodeOne==null){
                    // The first path needs an executor chosen first, because selectNode gives the
                    // role selector the executor list as its contacts.
                    if (exeRole==null&&exeUsers==null){
                        Toast.makeText(this,R.string.task_please_select_doers_first,Toast.LENGTH_SHORT).show();
                    }else {
                        selectNode();
                    }
                }else {
                    // An occupied slot offers removal instead of a new selection.
                    // removePathSelectId clears it through removeConfirmPath.
                    MMAlert.showAlert2(this, null, removePathItems, removePathSelectId, null);
                }
            }
        }
    }

    private void clickPathTwo(){
        if (disable){

        }else {
            if (some_not_editable){
                DialogHelper.batchTaskNotEdit(this);
            }else {
                // Unlike slot one, slot two has no executor check here. selectNode gives it
                // nodeOne.selectMembers as its contact list.
                clickNodeNum=2;
                if (nodeTwo==null){
                    selectNode();
                }else {
                    MMAlert.showAlert2(this, null, removePathItems, removePathSelectId, null);
                }
            }
        }
    }

    /**
     * Opens the role selector for the slot in clickNodeNum. It passes the roles already used as
     * executor or path under JMRoleList. The contact list depends on the slot: slot 1 gets
     * getExecutorList() and slot 2 gets nodeOne.selectMembers.
     */
    private void selectNode(){
        ArrayList<JMRole> execludeRoles=getexecludeRoles();

        Intent intent = new Intent(this, RoleSelectorActivity.class);
        if (execludeRoles != null) {
            intent.putExtra("JMRoleList", execludeRoles);
        }

        ArrayList<GlobalContact> userList = null;
        if(clickNodeNum == 1) {
            userList = getExecutorList();
        } else if(clickNodeNum == 2) {
            userList = nodeOne.selectMembers;
        }
        if (userList != null) {
            intent.putExtra("ContactList", userList);
        }

        intent.putExtra("RoleSelectorType", 1);
        startActivityForResult(intent, ADD_CONFIRM_PATH);
    }

    /**
     * Returns null instead of an empty list so that selectNode can skip the extra.
     */
    private ArrayList<JMRole> getexecludeRoles(){
        ArrayList<JMRole> execludeRoles=new ArrayList<>();
        if (exeRole!=null){
            execludeRoles.add(exeRole);
        }
        if (nodeOne!=null){
            execludeRoles.add(nodeOne);
        }
        if (nodeTwo!=null){
            execludeRoles.add(nodeTwo);
        }
        if (execludeRoles.size()<=0){
            execludeRoles=null;
        }

        return execludeRoles;
    }

    /**
     * Opens the extra-attributes screen with the whole task, plus the people already involved
     * under extra_execlude_data. Unlike the other handlers, it has no disable or partial-lock
     * check.
     */
    private void clickMore(){
        Intent intent=new Intent(this,BatchTaskMoreAttributesActivity.class);
        if (jmBatchTask!=null){
            intent.putExtra("BatchTask",jmBatchTask);
        }
        ArrayList<GlobalContact> userList = getExecutorList();
        if (userList!=null&&userList.size()>0){
            intent.putExtra("extra_execlude_data", userList);
        }
        startActivityForResult(intent,MORE_ATTRIBUTES);
    }

    /**
     * Collects everyone already involved: role-selected members, individual executors and the
     * members of both path roles. The executor role contributes selectMembers, while the path
     * roles contribute members. Duplicates are kept, and the result is null when nobody is found.
     */
    private ArrayList<GlobalContact> getExecutorList(){
        ArrayList<GlobalContact> userList = new ArrayList<>();
        if (exeRole != null && exeRole.selectMembers!=null) {
            userList.addAll(exeRole.selectMembers);
        }
        if (exeUsers != null) {
            userList.addAll(exeUsers);
        }
        if (nodeOne != null && nodeOne.members!=null) {
            userList.addAll(nodeOne.members);
        }
        if (nodeTwo != null && nodeTwo.members!=null) {
            userList.addAll(nodeTwo.members);
        }
        if (userList.size()<=0){
            userList=null;
        }

        return userList;
    }


    /**
     * Rebuilds every attachment row from mAllAtttachments, so it is called after each change to
     * the list. Deletion is the exception: fileClick edits the rows in place.
     */
    private void updateFileViews(){
        fileViewContainer.removeAllViews();

        textViewAddAttachments.setText(R.string.event_continue_add);

        // With at least one file, the section label moves into the first row (made visible for i
        // == 0). The standalone label becomes invisible but keeps its space.
        if (mAllAtttachments.size()>0){
            textViewAttachments.setVisibility(View.INVISIBLE);
            textViewAddAttachments.setText(R.string.event_continue_add);
        }

        for (int i = 0; i < mAllAtttachments.size(); i++) {
            JMAttachment att = mAllAtttachments.get(i);
            View view = View.inflate(getApplicationContext(), R.layout.item_batch_task_file, null);
            if (i==0){
                view.findViewById(R.id.textView_attachments).setVisibility(View.VISIBLE);
            }
            ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
            TextView tvName = (TextView) view.findViewById(R.id.text_name);
            TextView tvSize= (TextView) view.findViewById(R.id.textView_file_size);


            // Images show a remote preview when one exists, or a local image from att.url when
            // getFile_type_enum() returns -10. Other files show an icon chosen by extension and
            // the name plus extension. A file matching neither case keeps the inflated defaults.
            if ("jw_n_image".equals(att.file_type)) {
                if (att.preview != null) {
                    helper.setImageToView(4, att.preview.url, imageView, 0, helper.getLayoutSize(imageView));
                } else if (att.getFile_type_enum() ==-10) {
                    helper.setLocalImageToView(4, att.url, imageView, helper.getLayoutSize(imageView));
                }

                tvName.setText(att.name);
            } else if (att.ext_name!=null) {

                String ext = att.ext_name;
                int icon = FileHelper.getFileIcon(ext);

                imageView.setImageResource(icon);
                tvName.setText(att.name + "." + ext);
            }

            //多文件
            att.error_code=i;
            // error_code was just set to the row index. The attachment is tagged on the row so
            // that fileClick can find it.
            view.setTag(att);
            view.setOnClickListener(fileClick);

            fileViewContainer.addView(view);

            tvSize.setText(FileUtil.formatFileSize(att.file_size));
        }
    }

    //设置结束时间
    private void setEndDate(Intent data){
        // PickerResult is in milliseconds. A missing value gives 0, which leaves the form invalid.
        endDate = data.getLongExtra("PickerResult", 0);

        String sdate = TimeUtil.fromatMillisecond("yyyy/MM/dd", endDate);
        textViewDateValue.setText(sdate);
        checkRequired();
    }

    //设置执行人
    private void setExecutor(Intent data){

        // Both results replace the previous choice, and either may be null. When both are null,
        // checkRequired fails and path one cannot be added.
        exeRole = (JMRole) data.getSerializableExtra("JMRole");
        exeUsers = (ArrayList<GlobalContact>) data.getSerializableExtra("extra_result_list");

        addExecutorTag();

        checkRequired();
    }

    private void addExecutorTag(){    //给executor打标签

        // num counts all chosen people, role-selected members plus individual users, for the count
        // label, even when not every user fits as a tag.
        int num = 0;
        if (exeRole!=null&&exeRole.selectMembers!=null){
            num=num+exeRole.selectMembers.size();
        }

        if (exeUsers!=null){
            num=num+exeUsers.size();
        }

        linearLayoutUsers.removeAllViews();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        // The usable width is the scroll view's width minus 30 px. Before layout, getWidth()
        // returns 0, giving -30. The method then returns before updating the count label and is
        // re-run through the handler after 100 ms, repeating until the view has a width.
        int layoutwidth = horizontalScrollView.getWidth() - 30;
        if(layoutwidth < 0){
            // not laid out yet, retry shortly
            handler.sendEmptyMessageDelayed(0, 100);
            return ;
        }

        // A named role is shown as a single tag and takes priority. Individual users are drawn
        // only when there is no named role.
        if (exeRole!=null&&!TextUtils.isEmpty(exeRole.name)) {
            TextView v = (TextView) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.event_range_object_item, null);

            v.setText(exeRole.name);
            v.setBackgroundResource(R.drawable.oval_blue);
            v.setTextColor(0xFF5E8310);
            v.measure(width, height);
            int i = v.getMeasuredWidth() + (int) (5 * dm.density);
            linearLayoutUsers.addView(v);
        }else if (exeUsers!=null&&exeUsers.size()>0){
            // Users are added from left to right while they fit, each costing its measured width
            // plus 5 dp. Example at density 2 with a usable width of 370 and 100 px tags: 370-110
            // = 260, then 150, then 40, then -70 stops the loop, so three tags appear. The count
            // label still reports every user.
            for (GlobalContact contact : exeUsers) {
                TextView v = (TextView) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.event_range_object_item, null);
                v.setText(contact.name);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int leftmargin = (int) (5 * dm.density);
                params.leftMargin = leftmargin;

                v.setLayoutParams(params);
                v.setBackgroundResource(R.drawable.event_range_user);
                v.setTextColor(0xFFC77A09);
                // Each tag is capped at 100 dp before measuring, so one long name cannot fill the
                // strip.
                v.setMaxWidth(XUtil.dip2px(this, 100));
                v.measure(width, height);
                int w = v.getMeasuredWidth() + (int) (5 * dm.density);

                layoutwidth -= w;

                if (layoutwidth > 0) {
                    linearLayoutUsers.addView(v);
                } else {
                    break;
                }
            }

        }

        // The count message is a format string filled with num.
        String s=getString(R.string.task_batch_executor_num_msg);
        s=String.format(s,num);
        textViewUserNum.setText(s);

        // The placeholder hint is hidden once this point is reached, even when the count is 0.
        textViewUsersHint.setVisibility(View.GONE);
    }

    //更新事项
    private void addItemText(Intent data){
        // An empty result leaves the previous item and type untouched, and only the button colour
        // is refreshed.
        String s = data.getStringExtra("ItemText");
        if (!StringUtils.isEmpty(s)){
            itemText=s;
            sub_type=2;
            addTaskExecutionItem();
        }

        checkRequired();
    }

    /**
     * Choosing a form sets sub_type 1. addTaskExecutionItem then reads form.name, so the result
     * must carry a form.
     */
    private void addItemForm(Intent data){
        form = (JMBatchTaskForm) data.getSerializableExtra("BatchTaskForm");
        sub_type=1;
        addTaskExecutionItem();

        checkRequired();
    }

    /**
     * Shows the item row with the icon and label for the current type. sub_type 0 leaves the row
     * as laid out.
     */
    private void addTaskExecutionItem(){
        if (sub_type==2){
            textViewTaskItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.batch_task_item_txt_icon,0,0,0);
            textViewTaskItem.setText(itemText);
            layoutTaskItem.setVisibility(View.VISIBLE);
        }else if (sub_type==1){
            textViewTaskItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.batch_task_item_form_icon,0,0,0);
            textViewTaskItem.setText(form.name);
            layoutTaskItem.setVisibility(View.VISIBLE);
        }
    }

    //更多
    private void setMoreAttributes(Intent data){
        // The returned task replaces jmBatchTask entirely. On OK, prepareData writes the form
        // fields held in this activity into the new object again.
        jmBatchTask= (JMTask) data.getSerializableExtra("BatchTask");
    }


    //添加确认路径1，2
    private void addConfirmPath(Intent data){
        // The chosen role goes into the slot recorded in clickNodeNum. A null result clears that
        // slot.
        JMRole node= (JMRole) data.getSerializableExtra("JMRole");
        if (clickNodeNum==1){
            nodeOne=node;
        }else if (clickNodeNum==2){
            nodeTwo=node;
        }

        refreshNodePath();
    }

    private void removeConfirmPath(){
        if (clickNodeNum==1){
            nodeOne=null;
        }else if (clickNodeNum==2){
            nodeTwo=null;
        }

        refreshNodePath();
    }

    /**
     * The second slot and its arrow appear only when at least one path exists, so the user fills
     * path one before path two. Filled slots get the path icon and the role name, and empty slots
     * get the add icon and prompt.
     */
    private void refreshNodePath(){
        if (nodeOne==null&&nodeTwo==null){
            layoutTwo.setVisibility(View.GONE);
            layoutTwoJt.setVisibility(View.GONE);
        }else {
            layoutTwo.setVisibility(View.VISIBLE);
            layoutTwoJt.setVisibility(View.VISIBLE);
        }

        if (nodeOne!=null){
            imageViewOne.setImageResource(R.drawable.batch_task_path_item_icon);
            textViewOne.setText(nodeOne.name);
        }else {
            imageViewOne.setImageResource(R.drawable.batch_task_add_path_icon);
            textViewOne.setText(R.string.task_batch_add_path_msg);
        }

        if (nodeTwo!=null){
            imageViewTwo.setImageResource(R.drawable.batch_task_path_item_icon_2);
            textViewTwo.setText(nodeTwo.name);
        }else {
            imageViewTwo.setImageResource(R.drawable.batch_task_add_path_icon);
            textViewTwo.setText(R.string.task_batch_add_path_msg);
        }

        // In read-only and partial-lock modes, empty slots are hidden entirely because they cannot
        // be filled there.
        if (disable||some_not_editable){
            if (nodeOne==null){
                layoutOne.setVisibility(View.GONE);
                layoutOneJt.setVisibility(View.GONE);
            }
            if (nodeTwo==null){
                layoutTwo.setVisibility(View.GONE);
                layoutTwoJt.setVisibility(View.GONE);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are ignored. Every handler below reads data without a
        // null check.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case DATE_TIME_PICKER:
                    setEndDate(data);
                    break;

                case SELECT_EXECUTOR:
                    setExecutor(data);
                    break;

                case ADD_TASK_ITEM_TEXT:
                    addItemText(data);
                    break;

                case ADD_TASK_ITEM_FORM:
                    addItemForm(data);
                    break;

                case ADD_CONFIRM_PATH:
                    addConfirmPath(data);
                    break;

                case MORE_ATTRIBUTES:
                    setMoreAttributes(data);
                    break;

                case REQ_SELECT_FILE:
                    onSelectFilesBack(data);
                    break;

            }
        }
    }

    /**
     * Attached only in create mode. Its only action is to re-check the required fields as the name
     * changes.
     */
    TextWatcher watcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            checkRequired();

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };


    MMAlert.OnAlertSelectId selectId=new MMAlert.OnAlertSelectId() {
        @Override
        public void onClick(int whichButton) {
            // whichButton indexes items. The description and cancel entries match neither branch,
            // so tapping them does nothing.
            AlertItem item = items.get(whichButton);

            if (item == alertItemText) {
                Intent intent=new Intent(CreateEditBatchTaskActivity.this,AddTaskTodoActivity.class);
                if (!StringUtils.isEmpty(itemText)){
                    intent.putExtra("ItemText",itemText);
                }
                startActivityForResult(intent,ADD_TASK_ITEM_TEXT);
            }else if (item == alertItemForm) {
                Intent intent = new Intent(CreateEditBatchTaskActivity.this,CreateFormActivity.class);
                if (form!=null){
                    intent.putExtra("BatchTaskForm",form);
                }
                startActivityForResult(intent, ADD_TASK_ITEM_FORM);
            }
        }

    };

    MMAlert.OnAlertSelectId removePathSelectId=new MMAlert.OnAlertSelectId() {
        @Override
        public void onClick(int whichButton) {
            // Only the remove entry acts. Cancel leaves the path in place.
            AlertItem item = removePathItems.get(whichButton);

            if (item == alertItemRemovePath) {
                removeConfirmPath();
            }
        }

    };

    /**
     * Any message re-runs addExecutorTag. It is sent only as the delayed retry when the tag strip
     * has no width yet.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            addExecutorTag();
        }
    };

    View.OnClickListener fileClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row's tag holds its attachment, set in updateFileViews.
            final JMAttachment file = (JMAttachment) v.getTag();
            // Read-only mode skips the menu and opens the browser directly on the tapped file. The
            // position comes from indexOf, which uses equality.
            if (disable) {
                int position = mAllAtttachments.indexOf(file);
                Intent pintent = new Intent(CreateEditBatchTaskActivity.this, PhotoBrowserActivity.class);
                pintent.putExtra("AttachmentList", mAllAtttachments);
                pintent.putExtra("PhotoPreviewType", PhotoBrowserActivity.LOCAL_ADD_CLOUD_FILES_PREVIEW);
                pintent.putExtra("ImagePosition", position);
                String s = getResources().getString(R.string.chat_photo_list_title);
                pintent.putExtra("PhotoListTitle", s);
                startActivity(pintent);
            } else {

                // The chosen option is recognised by comparing label text, so the preview and
                // delete strings must differ.
                List<String> items = new ArrayList<>();
                items.add(getString(R.string.preview)); items.add(getString(R.string.file_delete));
                List<Integer> icons = new ArrayList<>();
                icons.add(R.drawable.mail_file_preview); icons.add(R.drawable.delete_red);
                MMAlert.showAlert(CreateEditBatchTaskActivity.this, getString(R.string.email_fjcz), items, icons, new MMAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int whichButton) {
                        if (whichButton < items.size()) {
                            String str = items.get(whichButton);
                            if (str.equals(getString(R.string.preview))) {

                                int position = mAllAtttachments.indexOf(file);
                                Intent pintent = new Intent(CreateEditBatchTaskActivity.this, PhotoBrowserActivity.class);
                                pintent.putExtra("AttachmentList", mAllAtttachments);
                                pintent.putExtra("PhotoPreviewType", PhotoBrowserActivity.LOCAL_ADD_CLOUD_FILES_PREVIEW);
                                pintent.putExtra("ImagePosition", position);
                                String s = getResources().getString(R.string.chat_photo_list_title);
                                pintent.putExtra("PhotoListTitle", s);
                                startActivity(pintent);

                            } else if (str.equals(getString(R.string.file_delete))) {
                                // Deletion edits the views in place instead of calling
                                // updateFileViews. The row is removed, and the section label moves
                                // to whichever row is now first, or back to the standalone label
                                // when none remain.
                                fileViewContainer.removeView(v);
                                mAllAtttachments.remove(file);

                                if (mAllAtttachments.size() == 0) {
                                    textViewAttachments.setVisibility(View.VISIBLE);
                                    textViewAddAttachments.setText(R.string.event_add_attachments);
                                }

                                if (fileViewContainer.getChildCount()>0){
                                    fileViewContainer.getChildAt(0).findViewById(R.id.textView_attachments).setVisibility(View.VISIBLE);
                                }

                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Merges picked files by removing each one and then appending them all, so a file picked again
     * replaces its earlier entry and moves to the end. Example: [A, B, C] plus [B, D] gives [A, C,
     * B, D]. A null result changes nothing.
     */
    private void onSelectFilesBack(Intent data) {
        ArrayList<JMAttachment> files = (ArrayList<JMAttachment>) data.getSerializableExtra("extra_result_files");
        if (files == null) return;
        //多文件选择是需要检查去除重复文件
        for (JMAttachment file : files) {
            mAllAtttachments.remove(file);
        }
        mAllAtttachments.addAll(files);

        updateFileViews();
    }
}

/*
 * Shows one task and, when the current user created it and it is not paused, lets them edit its
 * name, due date, priority, category, tags, description, assignees and watchers; other users get a
 * read-only detail layout where only following can change. The task arrives as the "JMTask" extra,
 * and setData copies it into the views and into the two contact lists. Edits change only those
 * views and lists, never the task itself apart from its follow flag. The OK button uses checkData
 * to compare them with the loaded task; if anything differs, reqUpdateTask sends the full set
 * built by getParams_2, and a successful reply is returned to the caller as the result before the
 * screen finishes. The date picker and the two contact selectors report back through
 * onActivityResult under request codes 96, 7 and 8.
 */
package com.synetix.joywok.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.selector.GlobalContactSelectorHelper;
import com.synetix.joywok.contact.selector.TimePickerActivity2;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.JMTaskWrap;
import com.synetix.joywok.entity.net.wrap.TaskCategoryWrap;
import com.synetix.joywok.entity.net.wrap.TaskFollowWrap;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.TimeUtil;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.view.MMAlert;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EditTaskActivity extends BaseActionBarActivity {

    /**
     * Task as loaded from the intent; it is the baseline checkData compares against, so edits must
     * not be written into it.
     */
    private JMTask task;

    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    private TextView mTaskName, mTaskStopTime, mTaskPriority;; // 任务名称， 任务完成时间
    private TextView mTaskType; // 任务类别
    private Button mIsFollow;
    private TextView mTaskSpace, mTaskTags, mTaskDescription;

    /**
     * Current watcher list, read directly by MemberAdapter and handed to both contact selectors;
     * replaced wholesale when selector 7 returns.
     */
    private ArrayList<GlobalContact> mUsers = new ArrayList<GlobalContact>(); // 观察者
    /**
     * Current assignee list, filled from task.accepts in setData and replaced when selector 8
     * returns.
     */
    private ArrayList<GlobalContact> mAssignedList = new ArrayList<GlobalContact>();
    private String mTaskStopDate;

    /**
     * Exists only for creators; onActivityResult code 7 calls it, so that result is only expected
     * on the creator layout.
     */
    private MemberAdapter mMemberAdapter;

    /**
     * Stays null until the category request answers from cache or network; alertTaskType shows
     * nothing before then.
     */
    private String[] categorys;
    private String[] spaces;

    private boolean isMyGroup = true; // 为 true 时观察者列表额外显示移除入口
    /**
     * Toggled by the remove tile; while true, tapping a watcher removes it instead of opening that
     * user's home page.
     */
    boolean mRemoveMode = false;
    private boolean isCreator = false;

    private LinearLayout mAssignedAvatar; // 员工
    private LinearLayout mObserversAvatar; // 观察者
    private GridView mObserversAvatarForCreator;
    private TextView mButtonOK;

    private LinearLayout mLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        task = (JMTask) getIntent().getSerializableExtra("JMTask");
        // Editing needs both conditions: the creator's id must match the signed-in user and the
        // status must not be "jw_task_pause"; a paused task opens read-only even for its creator.
        if (task.creator.id.equals(helper.getUser().id) && !"jw_task_pause".equals(task.status)) { //当前用户是创建者，而且没有任务没有暂停
            isCreator = true;
        } else {
            isCreator = false;
        }
        if (isCreator) {
            setContentView(R.layout.activity_edit_task_for_creator);
        } else {
            setContentView(R.layout.activity_edit_task);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (isCreator) {
            setTitle(R.string.task_edit_task_msg);
        } else {
            setTitle(R.string.task_detail_msg);
        }

        // Moves the initial focus onto the name row view when the screen opens.
        View view = findViewById(R.id.edit_name);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        init();
    }

    /**
     * Binds the views, then fills them from the task before starting the category request. The
     * creator-only listeners depend on isCreator already being set by onCreate.
     */
    public void init() {
        mLinearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        mTaskName = (TextView) findViewById(R.id.task_name);
        mTaskStopTime = (TextView) findViewById(R.id.task_stop_time);
        mTaskPriority = (TextView) findViewById(R.id.priority);
        mTaskType = (TextView) findViewById(R.id.task_type);
        mTaskTags = (TextView) findViewById(R.id.task_tags);
        mTaskDescription = (TextView) findViewById(R.id.task_description);
        mIsFollow = (Button) findViewById(R.id.bt_follow);

        mAssignedAvatar = (LinearLayout) findViewById(R.id.layoutAvatar);
        if (isCreator) {
            // Tapping the assignee avatar row opens the assignee selector through the shared
            // clickListener.
            mAssignedAvatar.setOnClickListener(clickListener);
            mObserversAvatarForCreator = (GridView) findViewById(R.id.avatarList);

        } else {
            mObserversAvatar = (LinearLayout) findViewById(R.id.observersAvatar);
        }

        mIsFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFollowButtonClick();
            }
        });

        setData();
        loadData();
        // Every direct child row of the form gets the same listener, which dispatches on view id;
        // rows whose id is not handled fall into the default branch and do nothing. A failure on
        // one child is logged and does not stop the loop.
        if (mLinearLayout != null && isCreator) {
            for (int i = 0; i < mLinearLayout.getChildCount(); i++) {
                try {
                    mLinearLayout.getChildAt(i).setOnClickListener(clickListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The waiting dialog opened here is closed by onCompleted in whichever follow callback runs;
     * an isfollow of 0 means the task is not followed yet.
     */
    private void onFollowButtonClick() {
        JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
        if (task.isfollow == 0) {
            followTask();
        } else {
            unfolowTask();
        }
    }

    private void followTask() {
        RequestCallback<TaskFollowWrap> followTaskCallback = new BaseReqCallback<TaskFollowWrap>() {

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                Toast.makeText(getApplicationContext(), R.string.follow_ok,
                        Toast.LENGTH_SHORT).show();
                // The local flag is updated only after the server confirms, so a failed request
                // leaves the button label unchanged.
                task.isfollow = 1;
                taskFollowStateChanged();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }

            @Override
            public Class getWrapClass() {
                return TaskFollowWrap.class;
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(getApplicationContext(), "ERROR",
                        Toast.LENGTH_SHORT).show();
            }
        };

        TaskReq.follow(this, task.id, followTaskCallback);
    }

    /**
     * Mirror of followTask: on success the flag goes back to 0 and the label and activity result
     * are refreshed.
     */
    private void unfolowTask() {
        RequestCallback<TaskFollowWrap> unfollowTaskCallback = new BaseReqCallback<TaskFollowWrap>() {

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                Toast.makeText(getApplicationContext(), R.string.unfollow_ok,
                        Toast.LENGTH_SHORT).show();
                task.isfollow = 0;
                taskFollowStateChanged();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }

            @Override
            public Class getWrapClass() {
                return TaskFollowWrap.class;
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(getApplicationContext(), "ERROR",
                        Toast.LENGTH_SHORT).show();
            }
        };

        TaskReq.unfollow(this, task.id, unfollowTaskCallback);
    }

    /**
     * Besides relabelling the button, stores the updated task as the activity result, so the
     * caller sees the new follow state even if the user leaves without saving an edit.
     */
    private void taskFollowStateChanged() {
        if (task.isfollow == 0) {
            mIsFollow.setText(R.string.task_detail_action_more_follow);
        } else {
            mIsFollow.setText(R.string.task_detail_action_more_unsubscribe);
        }

        Intent intent = new Intent();
        intent.putExtra("JMTask", task);
        setResult(RESULT_OK, intent);
    }

    public void loadData() {
        loadTaskCategory();
    }

    /**
     * The category list fills the type picker. A cached reply is passed straight to onSuccess, so
     * the picker can work before the network answers; a later network reply replaces the array
     * again.
     */
    private void loadTaskCategory() {
        RequestCallback<TaskCategoryWrap> taskCategoryCallback = new BaseReqCallback<TaskCategoryWrap>() {

            @Override
            public boolean onCachBack(BaseWrap wrap) {
                onSuccess(wrap);
                return true;
            }

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    categorys = ((TaskCategoryWrap) wrap).jmCategorys;
                }
            }

            @Override
            public Class getWrapClass() {
                return TaskCategoryWrap.class;
            }
        };

        TaskReq.category(this, taskCategoryCallback);
    }

    /**
     * Copies the task into the views. Description and tags are set only when non-empty, so a blank
     * value keeps whatever the layout shows.
     */
    public void setData() {
        mTaskName.setText(task.name);
        // plan_complete_at is treated as seconds and shown at date precision only; checkData later
        // compares against this same formatted string.
        String ymd = TimeUtil.fromatSecond("yyyy/MM/dd", (int) task.plan_complete_at);
        mTaskStopTime.setText(ymd);
        mTaskPriority.setText(task.level);
        mTaskType.setText(task.category);
        if (task.desc != null && !task.desc.trim().isEmpty()) {
            mTaskDescription.setText(task.desc);
        }

        if (task.tags != null && task.tags.length() > 0) {
            mTaskTags.setText(task.tags);
        }

        /* 担当人头像列表 */
        mAssignedAvatar.removeAllViews();
        // Both the avatar row and mAssignedList are rebuilt from task.accepts, so repeated calls
        // do not duplicate entries.
        mAssignedList.clear();

        for (JMUser u : task.accepts) {
            View v = View.inflate(this, R.layout.task_assigned_avatar, null);
            ImageView avatar = (ImageView) v.findViewById(R.id.avatarImage);
            TextView name = (TextView) v.findViewById(R.id.textviewName);
            name.setText(u.name);
            helper.setImageToView(4, u.avatar.avatar_l, avatar,
                    R.drawable.default_avatar);
            mAssignedAvatar.addView(v);
            mAssignedList.add(u.toGlobalContact());
        }

        /* 观察人头像列表 */
        if (isCreator) {
            // Creators get an editable grid backed by mUsers; the else branch draws a fixed row of
            // watcher avatars with no editing.
            mUsers.clear();
            if (task.watchers != null) {
                for (JMUser u : task.watchers) {
                    mUsers.add(u.toGlobalContact());
                }
            }

            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Columns are 80dp wide and as many as fit the screen width; for example, density 2 on
            // a 1080px screen gives 160px columns and 1080 / 160 = 6 columns.
            int columnWidth = (int) (80 * dm.density);
            int columnCount = dm.widthPixels / columnWidth;
            mObserversAvatarForCreator.setColumnWidth(columnWidth);
            mObserversAvatarForCreator.setNumColumns(columnCount);

            mMemberAdapter = new MemberAdapter(this, android.R.layout.simple_list_item_multiple_choice);
            mObserversAvatarForCreator.setAdapter(mMemberAdapter);
            mObserversAvatarForCreator.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions below mUsers.size() are watchers, position mUsers.size() is the
                    // add tile, and the next position is the remove tile. For 3 watchers, taps at
                    // 0–2 hit people, 3 adds and 4 toggles remove mode.
                    if (position < mUsers.size()) {
                        String jid = mUsers.get(position).id;
                        if (mRemoveMode) {
                            mUsers.remove(position);
                        }
                        if (!mRemoveMode) {
                            XUtil.startHomePage(EditTaskActivity.this, jid);
                        }
                    } else if (position == mUsers.size()) {
                        // Leaving remove mode before opening the selector means the grid shows
                        // normal tiles when the selection returns.
                        mRemoveMode = false;
                        selectUserForObserver();
                    } else {
                        mRemoveMode = !mRemoveMode;
                    }
                    // The adapter reads mUsers directly, so notifying is enough to show removals
                    // and mode changes.
                    mMemberAdapter.notifyDataSetChanged();
                }
            });
        } else {
            mObserversAvatar.removeAllViews();
            if (task.watchers != null) {
                for (JMUser u : task.watchers) {
                    View v = View.inflate(this, R.layout.task_observers_avatar, null);
                    ImageView avatar = (ImageView) v.findViewById(R.id.avatarImage);
                    TextView name = (TextView) v.findViewById(R.id.textviewName);
                    name.setText(u.name);
                    helper.setImageToView(4, u.avatar.avatar_l, avatar,
                            R.drawable.default_avatar);
                    mObserversAvatar.addView(v);
                }
            }
        }

        if (task.isfollow == 0) {
            mIsFollow.setText(R.string.task_detail_action_more_follow);
        } else {
            mIsFollow.setText(R.string.task_detail_action_more_unsubscribe);
        }
    }

    /**
     * Request code 7 sends the chosen watchers back to onActivityResult; the current watchers and
     * the assignee list are both passed to the selector.
     */
    private void selectUserForObserver() {
        GlobalContactSelectorHelper.selectUsers(this, 7, R.string.task_creator_observers_msg,
                mUsers, mAssignedList);
    }

    /**
     * Same selector with code 8 for assignees, with the two lists passed in the opposite order.
     */
    private void selectUserForExecutor() {
        GlobalContactSelectorHelper.selectUsers(this, 8, R.string.task_creator_assigned_to_msg,
                mAssignedList, mUsers);
    }

    /**
     * One listener for every form row, dispatching on view id. Each dialog writes only into its
     * TextView; nothing is sent until OK is pressed.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.edit_name: {// 更改任务名
                    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(EditTaskActivity.this);
                    builder.setTitle(R.string.task_creator_name_msg);

                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.chat_group_configure_name, null);
                    EditText edit = (EditText) view.findViewById(R.id.editTextName);
                    edit.setText(mTaskName.getText().toString());
                    builder.setView(view);

                    builder.setCancelable(true);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The name is trimmed, and an empty result is ignored so a task cannot
                            // be renamed to blank.
                            String name = edit.getText().toString().trim();
                            if (!StringUtils.isEmpty(name)) {
                                mTaskName.setText(name);
                            }
                        }
                    });

                    builder.show();
                }
                break;

                case R.id.edit_assign: // 担当
                case R.id.layoutAvatar:
                    selectUserForExecutor();
                    break;

                case R.id.edit_stop_time: // 更改任务完成日期
                    // The displayed date is parsed back to seconds and turned into milliseconds
                    // for the picker. If parsing yields zero or less, no DefaultMillis is sent,
                    // for example when the row shows no parseable date.
                    long defaultMillis = TimeUtil.getSecond("yyyy/MM/dd", mTaskStopTime.getText().toString());
                    if (defaultMillis > 0) {
                        defaultMillis *= 1000;
                    }
                    Intent intent = new Intent(EditTaskActivity.this,
                            TimePickerActivity2.class);
                    // The picker is limited to dates after now and returns milliseconds under
                    // "PickerResult" with request code 96.
                    intent.putExtra("PickerType", TimePickerActivity2.PICKER_TYPE_ONLY_DATE);
                    intent.putExtra("Limit", TimePickerActivity2.LIMIT_GREATER_THAN_CURRENT_TIME);
                    if (defaultMillis > 0) {
                        intent.putExtra("DefaultMillis", defaultMillis);
                    }
                    startActivityForResult(intent, 96);
                    break;
                case R.id.edit_priority: // 更改任务优先级
                    alertPriority();
                    break;
                case R.id.edit_type:
                    alertTaskType();
                    break;
                case R.id.edit_space:
                    alertTaskSpace();
                    break;
                case R.id.edit_tag: {// 标签
                    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(EditTaskActivity.this);
                    builder.setTitle(R.string.task_creator_add_tags_hint);

                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.chat_group_configure_name, null);
                    EditText edit = (EditText) view.findViewById(R.id.editTextName);
                    edit.setText(mTaskTags.getText().toString());
                    builder.setView(view);

                    builder.setCancelable(true);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Unlike the name, tags and description accept any text, including
                            // empty, and are not trimmed until checkData or getParams_2 reads
                            // them.
                            String name = edit.getText().toString();
                            mTaskTags.setText(name);
                        }
                    });

                    builder.show();
                    break;
                }

                case R.id.edit_description: { // 描述
                    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(EditTaskActivity.this);
                    builder.setTitle(R.string.task_creator_description);

                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.chat_group_configure_name, null);
                    EditText edit = (EditText) view.findViewById(R.id.editTextName);
                    edit.setText(mTaskDescription.getText().toString());
                    builder.setView(view);

                    builder.setCancelable(true);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = edit.getText().toString();
                            mTaskDescription.setText(name);
                        }
                    });
                    builder.show();
                    break;
                }
                case R.id.bt_follow:
                    onFollowButtonClick();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Any returned index at or past the end of the priority array is ignored and only logged.
     */
    public void alertPriority() {
        final String[] priority = getResources().getStringArray(
                R.array.task_priority_list);
        MMAlert.showAlert(EditTaskActivity.this,
                getResources().getString(R.string.task_creator_priority_msg), priority,
                new MMAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int whichButton) {
                        if (whichButton < priority.length) {
                            String s = priority[whichButton];
                            mTaskPriority.setText(s);
                        }
                        Lg.i("Position--->" + whichButton);
                    }
                });
    }

    public void alertTaskType() {
        if (categorys != null) {
            MMAlert.showAlert(EditTaskActivity.this, getResources()
                    .getString(R.string.task_creator_tasktype_msg),
                    categorys, new MMAlert.OnAlertSelectId() {
                        @Override
                        public void onClick(int whichButton) {
                            if (whichButton < categorys.length) {
                                String s = categorys[whichButton];
                                mTaskType.setText(s);
                            }
                            Lg.i("Position--->" + whichButton);
                        }
                    });
        }
    }

    public void alertTaskSpace() {
    }

    /**
     * Returns only the fields whose view text differs from the loaded task; the OK button uses its
     * size to decide whether anything changed, while the request itself is built by getParams_2.
     */
    public Hashtable<String, String> checkData() {
        String name = mTaskName.getText().toString().trim();
        String date = mTaskStopTime.getText().toString().trim();
        String priority = mTaskPriority.getText().toString().trim();
        String type = mTaskType.getText().toString().trim();
        String tags = mTaskTags.getText().toString().trim();
        String description = mTaskDescription.getText().toString().trim();
        Hashtable<String, String> params = new Hashtable<String, String>();
        if (!task.name.equals(name))
            params.put("name", name); // 更新任务名称

        // 编辑检查
        boolean isChange = false;
        // Assignees count as changed when the counts differ or any original id is missing from the
        // list; order does not matter, so [a,b] against [b,a] is unchanged.
        if (task.accepts.length == mAssignedList.size()) {    //用户被替换
            for (JMUser u : task.accepts) {
                boolean isUser = false;
                for (GlobalContact user : mAssignedList) {
                    if (u.id.equals(user.id)) {
                        isUser = true;
                    }
                }
                if (!isUser) {      //说明用户被替换了
                    isChange = true;
                    break;
                }
            }
        } else {  //用户个数不一样
            isChange = true;
        }

        if (isChange) {
            StringBuilder sb = new StringBuilder("[");
            for (GlobalContact assignedUser : mAssignedList) {
                // Each user becomes {"type":"jw_n_user","id":"…"} followed by a comma;
                // deleteCharAt drops the last comma before the closing bracket.
                sb.append("{\"type\":\"jw_n_user\",\"id\":\"" + assignedUser.id + "\"},");
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append("]");
            String accepts = sb.toString();
            params.put("accepts", accepts);
        }

        String ymd = TimeUtil.fromatSecond("yyyy/MM/dd", (int) task.plan_complete_at);
        // The comparison is at day level, so choosing the same date again adds nothing; a new date
        // is sent as the seconds value of that day.
        if (!ymd.equals(date)) {
            String taskStop = TimeUtil.getSecond("yyyy/MM/dd", date) + "";
            params.put("plan_complete_at", taskStop);
        }

        if (!priority.equals(task.level))
            params.put("level", priority); // 优先级

        if (!type.equals(task.category))
            params.put("category", type);

        // A null or empty original tag string is treated as "", so an unchanged empty tags row is
        // not reported as a change.
        String taskTag = "";
        if (task.tags != null && task.tags.length() > 0)
            taskTag = task.tags;
        if (!tags.equals(taskTag)) {
            // The text is split on commas into tag objects; for example, "a,b" becomes
            // [{"name":"a","type":"jw_n_tag"},{"name":"b","type":"jw_n_tag"}].
            String[] strs = tags.split(",");
            StringBuilder tagsb = new StringBuilder("[");
            for (String s : strs) {
                tagsb.append("{\"name\":\"" + s + "\",\"type\":\"jw_n_tag\"},");
            }
            tagsb.deleteCharAt(tagsb.length() - 1);
            tagsb.append("]");
            String jtags = tagsb.toString();
            params.put("tags", jtags);
        }
        if (!description.equals(task.desc))
            params.put("desc", description);

        isChange = false;
        // Watchers use the same rule as assignees, and a task with no watchers counts as changed
        // as soon as any watcher has been added.
        if (task.watchers != null) {
            if (task.watchers.length == mUsers.size()) {
                for (JMUser u : task.watchers) {
                    boolean isUser = false;
                    for (GlobalContact user : mUsers) {
                        if (u.id.equals(user.id)) {
                            isUser = true;
                        }
                    }
                    if (!isUser) {      //说明用户被替换了
                        isChange = true;
                        break;
                    }
                }
            } else {  //用户个数不一样
                isChange = true;
            }
        } else if (mUsers.size() != 0) {
            isChange = true;
        } else {
            isChange = false;
        }
        if (isChange) {
            StringBuilder wsb = new StringBuilder("[");
            for (GlobalContact watcher : mUsers) {
                wsb.append("{\"type\":\"jw_n_user\",\"id\":\"" + watcher.id + "\"},");
            }
            wsb.deleteCharAt(wsb.length() - 1);
            wsb.append("]");
            String watcher = wsb.toString();
            params.put("watcher", watcher);
        }
        return params;
    }

    // 无论用户是否修改，全部字段都发送
    public Hashtable<String, String> getParams_2() {
        // Unlike checkData, every field goes into the map whether edited or not. Assignees, tags
        // and watchers are left out only when empty, and the task id is always added.
        String name = mTaskName.getText().toString().trim();
        String date = mTaskStopTime.getText().toString().trim();
        String priority = mTaskPriority.getText().toString().trim();
        String type = mTaskType.getText().toString().trim();
        String tags = mTaskTags.getText().toString().trim();
        String description = mTaskDescription.getText().toString().trim();
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("name", name);

        if (mAssignedList != null && mAssignedList.size() > 0) {
            StringBuilder sb = new StringBuilder("[");
            for (GlobalContact assignedUser : mAssignedList) {
                sb.append("{\"type\":\"jw_n_user\",\"id\":\"" + assignedUser.id + "\"},");
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append("]");
            String accepts = sb.toString();
            params.put("accepts", accepts);
        }

        // The displayed yyyy/MM/dd text is converted to seconds, so the sent deadline is the start
        // of that day as TimeUtil computes it.
        String taskStop = TimeUtil.getSecond("yyyy/MM/dd", date) + "";
        params.put("plan_complete_at", taskStop);

        params.put("level", priority); // 优先级

        params.put("category", type);

        if (!tags.trim().isEmpty()) {
            String[] strs = tags.split(",");
            StringBuilder tagsb = new StringBuilder("[");
            for (String s : strs) {
                // 转义用户输入，保证生成合法的 JSON
                String escaped = s.replace("\\", "\\\\").replace("\"", "\\\"");
                tagsb.append("{\"name\":\"" + escaped + "\",\"type\":\"jw_n_tag\"},");
            }
            tagsb.deleteCharAt(tagsb.length() - 1);
            tagsb.append("]");
            String jtags = tagsb.toString();
            params.put("tags", jtags);
        }

        params.put("desc", description);

        if (mUsers != null && mUsers.size() > 0) {
            StringBuilder wsb = new StringBuilder("[");
            for (GlobalContact watcher : mUsers) {
                wsb.append("{\"type\":\"jw_n_user\",\"id\":\"" + watcher.id + "\"},");
            }
            wsb.deleteCharAt(wsb.length() - 1);
            wsb.append("]");
            String watcher = wsb.toString();
            params.put("watcher", watcher);
        }

        params.put("id", task.id);

        return params;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The OK menu item's action view is replaced by a custom white text button, which is
        // hidden for non-creators, so only creators can submit.
        getMenuInflater().inflate(R.menu.sns_post_menu, menu);
        MenuItem item = menu.findItem(R.id.itemOK);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.contact_confirm_button, null);
        mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.ok);
        mButtonOK.setTextColor(Color.WHITE);
        mButtonOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Hashtable<String, String> params = checkData();
                // Nothing is sent when checkData finds no difference; a toast says so instead.
                if (params.size() > 0) {
                    reqUpdateTask();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.task_edit_nodata_change, Toast.LENGTH_SHORT).show();
                }
            }
        });
        item.setActionView(v);
        if (!isCreator)
            mButtonOK.setVisibility(View.GONE);
        return true;
    }

    private void reqUpdateTask() {
        JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
        // All fields are sent, not just the changed ones. For a task whose type is 3 the batch
        // request builds its params from a task object, so the edits are copied into a copy of
        // the task; the loaded task stays as it was in case the request fails.
        Map<String, String> params = getParams_2();
        // Type 3 tasks are updated through the batch request with a full task object; every other
        // type is sent as a parameter map with the task id.
        if (task.type == 3) { // 任务包的编辑请求
            // Serializing the task to JSON and back through Gson produces a separate object, so
            // the assignments below leave the loaded task untouched.
            JMTask edited = ObjCache.GLOBAL_GSON.fromJson(ObjCache.GLOBAL_GSON.toJson(task), JMTask.class);
            edited.name = params.get("name");
            // The deadline is parsed from the view again because the batch request takes a numeric
            // field; tags keep the raw comma text rather than the JSON array in params.
            edited.plan_complete_at = TimeUtil.getSecond("yyyy/MM/dd", mTaskStopTime.getText().toString().trim());
            edited.category = params.get("category");
            edited.tags = mTaskTags.getText().toString().trim();
            edited.desc = params.get("desc");
            edited.accepts = JMUser.fromGlobalContacts(mAssignedList).toArray(new JMUser[0]);
            edited.watchers = JMUser.fromGlobalContacts(mUsers).toArray(new JMUser[0]);
            TaskReq.updateBatchTask(this, edited, null, updateTaskCallback);
        } else {
            TaskReq.updateNormalTask(this, task.id, params, updateTaskCallback); // 发送请求
        }
    }

    /**
     * One callback serves both update paths. A reply counts as success only if the wrapper reports
     * success and carries a task.
     */
    private BaseReqCallback<JMTaskWrap> updateTaskCallback = new BaseReqCallback<JMTaskWrap>() {

        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            boolean success = false;
            if (wrap != null && wrap.isSuccess()) {
                // This local shadows the field; it is the server's version of the task, and it is
                // what the caller receives as the result.
                JMTask task = ((JMTaskWrap) wrap).jmTask;
                if (task != null) {
                    success = true;
                    Toast.makeText(getApplicationContext(), R.string.task_edit_success_msg, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("JMTask", task);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

            if (!success) {
                // Any reply without a task goes through onFailed, so the user sees the same error
                // toast as for a network failure.
                onFailed("response error !");
            }
        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);
            Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
        }

        @Override
        public Class getWrapClass() {
            return JMTaskWrap.class;
        }

        // The waiting dialog opened in reqUpdateTask is closed here for both success and failure.
        @Override
        public void onCompleted() {
            super.onCompleted();
            JWDialog.dismissDialog(null);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request codes: 96 is the date picker, 7 the watcher selector and 8 the assignee
        // selector. A cancelled or empty selection keeps the current list.
        switch (requestCode) {
            case 96:
                if (resultCode == RESULT_OK) {
                    long date = intent.getLongExtra("PickerResult", 0);
                    // The picker returns milliseconds, which are formatted back into the same
                    // yyyy/MM/dd text that setData uses.
                    mTaskStopDate = TimeUtil.fromatMillisecond("yyyy/MM/dd", date);
                    mTaskStopTime.setText(mTaskStopDate);
                }
                break;
            case 7:
                if (resultCode == RESULT_OK) {
                    ArrayList<GlobalContact> users = (ArrayList<GlobalContact>) intent
                            .getSerializableExtra("extra_result_list");
                    // The return exits onActivityResult entirely, so an empty selection can never
                    // clear the watcher or assignee list through the selector.
                    if (users == null || users.size() == 0)
                        return;
                    if (users != null && users.size() > 0) {
                        // The field is replaced, not filled; the adapter reads mUsers on each
                        // call, so it picks up the new list without being rebuilt.
                        this.mUsers = users;
                        mMemberAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 8:
                if (resultCode == RESULT_OK) {
                    ArrayList<GlobalContact> users = (ArrayList<GlobalContact>) intent
                            .getSerializableExtra("extra_result_list");
                    if (users == null || users.size() == 0)
                        return;
                    if (users != null && users.size() > 0) {
                        // Assignee avatars are rebuilt the same way as in setData, but from
                        // GlobalContact entries instead of JMUser.
                        mAssignedList = users;
                        mAssignedAvatar.removeAllViews();
                        for (GlobalContact u : mAssignedList) {
                            View v = View.inflate(this,
                                    R.layout.task_assigned_avatar, null);
                            ImageView avatar = (ImageView) v
                                    .findViewById(R.id.avatarImage);
                            TextView name = (TextView) v
                                    .findViewById(R.id.textviewName);
                            name.setText(u.name);
                            helper.setImageToView(
                                    4,
                                    u.avatar.avatar_l, avatar,
                                    R.drawable.default_avatar);
                            mAssignedAvatar.addView(v);
                        }
                    }
                }
                break;

        }
    }

    /**
     * Grid adapter for the creator's watcher tiles. It keeps no list of its own; getCount and
     * getItem read the activity's mUsers and add synthetic add and remove tiles after the real
     * users.
     */
    public class MemberAdapter extends ArrayAdapter<GlobalContact> {

        /**
         * Sentinel ids that mark the synthetic tiles; getView uses them to choose the add or
         * remove icon instead of an avatar.
         */
        private static final String ITEM_ADD_ID = "id_add";
        private static final String ITEM_RM_ID = "id_remove";

        public MemberAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call and convertView is not reused. In remove mode,
            // every real user except the signed-in one shows the remove badge.
            GlobalContact user = getItem(position);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.chat_group_configure_avatar,
                    null);

            ImageView iv = (ImageView) view.findViewById(R.id.avatarImage);
            TextView tv = (TextView) view.findViewById(R.id.textviewName);
            ImageView rv = (ImageView) view.findViewById(R.id.removeImage);
            rv.setVisibility(View.GONE);

            if (null != user) {
                tv.setText(user.name);

                if (ITEM_ADD_ID.equals(user.id)) {
                    iv.setImageResource(R.drawable.member_add);
                } else if (ITEM_RM_ID.equals(user.id)) {
                    iv.setImageResource(R.drawable.member_remove);
                } else {
                    if (mRemoveMode && !user.id.equalsIgnoreCase(JWDataHelper.shareDataHelper().getUser().id)) {
                        rv.setVisibility(View.VISIBLE);
                    }
                    JWDataHelper.shareDataHelper().setImageToView(2, user.avatar.avatar_l, iv, R.drawable.default_avatar);
                }

            } else {
                tv.setText("");
                iv.setImageResource(R.drawable.default_avatar);
            }

            return view;
        }

        public ArrayList<GlobalContact> getUsers() {
            return mUsers;
        }

        @Override
        public int getCount() {
            // With isMyGroup true the count is watchers + 2 for the add and remove tiles, so 3
            // watchers give 5 cells; otherwise only the add tile is appended.
            return isMyGroup ? mUsers.size() + 2 : mUsers.size() + 1;
        }

        @Override
        public GlobalContact getItem(int position) {
            // Positions past the real users return newly built placeholder contacts whose names
            // come from string resources, matching the positions used by the grid's click handler.
            GlobalContact user;
            if (position < mUsers.size()) {
                user = mUsers.get(position);
            } else if (position == mUsers.size()) {
                user = new GlobalContact();
                user.id = ITEM_ADD_ID;
                user.name = getResources().getString(R.string.add_user);
            } else {
                user = new GlobalContact();
                user.id = ITEM_RM_ID;
                user.name = getResources().getString(R.string.remove_user);
            }
            return user;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

    }
}

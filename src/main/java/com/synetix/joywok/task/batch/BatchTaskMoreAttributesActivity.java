/*
 * Edits a batch task's extra properties (watchers, category, tag text and two completion switches)
 * and hands the edited task back to the caller as the "BatchTask" result extra. onCreate reads the
 * task from the intent and uses its creator and status to choose between a fully locked screen
 * (disable) and a screen where only the watcher list is read-only (some_not_editable). It then
 * fills the views. Categories load asynchronously into categorys and can only be picked once they
 * have arrived. Contacts picked elsewhere reach the watcher presenter through onActivityResult.
 * Leaving by back or by the home button runs prepare first, so the result is set before the
 * activity finishes.
 */
package com.synetix.joywok.task.batch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.TaskCategoryWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.presenter.AvataListPresenter;
import com.synetix.joywok.view.MMAlert;
import com.synetix.joywok.yochat.MUCActivity;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class BatchTaskMoreAttributesActivity extends BaseActionBarActivity {

    @BindView(R.id.toolbar_actionbar)
    Toolbar toolbarActionbar;
    @BindView(R.id.avatarList)
    MUCActivity.WrapContentGridView avatarList;
    @BindView(R.id.textView_type)
    TextView textViewType;
    @BindView(R.id.layout_type)
    RelativeLayout layoutType;
    @BindView(R.id.editText_label_value)
    EditText editTextLabelValue;
    @BindView(R.id.layout_label)
    RelativeLayout layoutLabel;
    @BindView(R.id.sc_must_submit)
    SwitchCompat scMustSubmit;
    @BindView(R.id.sc_only_take_pic)
    SwitchCompat scOnlyTakePic;
    private AvataListPresenter presenter;
    /**
     * Placeholder text given to the presenter for an empty watcher list.
     */
    private String strDefault;
    /**
     * Stays null until the category request answers; until then alertTaskType shows nothing.
     */
    private String[] categorys;
    /**
     * Category written into the result; it stays null if the task had none and the user never
     * picks one.
     */
    private String category;
    private JMTask jmBatchTask;
    /**
     * Contacts the presenter must leave out when users are added.
     */
    private ArrayList<GlobalContact> execludeList;
    /**
     * Set when the creator opens a task that is under way; it only makes the watcher list
     * read-only, and the type, tag and switches stay editable.
     */
    private boolean some_not_editable = false;
    /**
     * Set when nothing may change: toggles snap back, taps on the type row are ignored and the tag
     * field is disabled.
     */
    private boolean disable = false;
    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_more_attributes);
        ButterKnife.bind(this);
        setSupportActionBar(toolbarActionbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.event_more_properties);
        strDefault = getString(R.string.task_no_watcher);
        jmBatchTask = (JMTask) getIntent().getSerializableExtra("BatchTask");
        // A null task counts as a new one: watchers can be added and removed, nothing is locked,
        // and prepare creates a fresh JMTask later.
        if (jmBatchTask != null) {
            // Only a task with an id is treated as existing; an empty id skips the lock checks, so
            // both flags stay false.
            if (!StringUtils.isEmpty(jmBatchTask.id)) {
                // Anyone other than the creator gets a fully locked screen. For the creator,
                // paused, complete or cancelled tasks lock everything. In progress, awaiting
                // confirmation or overdue lock only the watchers. Unaccepted stays fully editable,
                // and any other status locks.
                if (helper.getUser().equals(jmBatchTask.creator)) {//创建者
                    if ("jw_task_pause".equals(jmBatchTask.status)) {
                        disable = true;
                    } else if ("jw_task_complete".equals(jmBatchTask.status) ||
                            "jw_task_cancle".equals(jmBatchTask.status)) {
                        disable = true;
                    } else if ("jw_task_ing".equals(jmBatchTask.status) ||
                            "jw_task_confirm".equals(jmBatchTask.status) ||
                            "jw_task_overdue".equals(jmBatchTask.status) ||
                            "jw_task_pause".equals(jmBatchTask.status)) {
                        some_not_editable = true;
                    } else if (!"jw_task_unaccept".equals(jmBatchTask.status)) {
                        disable = true;
                    }
                } else {
                    disable = true;
                }
                // The empty-tag hint is only set for existing tasks.
                editTextLabelValue.setHint(R.string.file_tag_null);
            }
            if (disable || some_not_editable) {
                presenter = new AvataListPresenter(this, AvataListPresenter.PERMISSIONS_SHOW_USER, strDefault, avatarList);
            } else {
                presenter = new AvataListPresenter(this, AvataListPresenter.PERMISSIONS_ADD_REMOVE_USER, strDefault, avatarList);
            }
            // The watcher array is copied into a list for the presenter; a null or empty array
            // leaves the presenter with no data, so it shows strDefault.
            if (jmBatchTask.watchers != null && jmBatchTask.watchers.length > 0) {
                ArrayList<JMUser> watchers = new ArrayList<>();
                for (JMUser u : jmBatchTask.watchers) {
                    watchers.add(u);
                }
                presenter.setData(watchers);
            }

            //文件标签
            if (!StringUtils.isEmpty(jmBatchTask.tags)) {
                editTextLabelValue.setText(jmBatchTask.tags);
            }
            if (!StringUtils.isEmpty(jmBatchTask.category)) {
                textViewType.setText(jmBatchTask.category);
                category = jmBatchTask.category;
            }
            //完成标准
            if (jmBatchTask.require != null) {
                // Only the value 1 turns a switch on; 0 or any other value leaves it off, and a
                // missing require leaves both at their layout defaults.
                scMustSubmit.setChecked(jmBatchTask.require.achievement == 1);
                scOnlyTakePic.setChecked(jmBatchTask.require.photo == 1);
            }
            // The switches stay enabled on a locked screen, but any toggle is reverted to the
            // stored value. The inner setChecked fires the listener again, but then isChecked
            // equals stored, so it stops after one round. A missing require counts as off.
            if (disable) {
                scMustSubmit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (disable) {
                            boolean stored = jmBatchTask.require != null && jmBatchTask.require.achievement == 1;
                            if (isChecked != stored) {
                                scMustSubmit.setChecked(stored);
                            }
                        }
                    }
                });
                scOnlyTakePic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (disable) {
                            boolean stored = jmBatchTask.require != null && jmBatchTask.require.photo == 1;
                            if (isChecked != stored) {
                                scOnlyTakePic.setChecked(stored);
                            }
                        }
                    }
                });
            }
        } else {
            presenter = new AvataListPresenter(this, AvataListPresenter.PERMISSIONS_ADD_REMOVE_USER, strDefault, avatarList);
        }
        // The exclusion list is read whether or not a task was passed.
        execludeList = (ArrayList<GlobalContact>) getIntent().getSerializableExtra("extra_execlude_data");
        if (execludeList != null) { //添加时排除的人员
            presenter.execludeList = execludeList;
        }
        // The request starts before the locked styling is applied; its reply only fills categorys
        // and touches no views.
        loadTaskCategory();
        if (disable) {
            disable();
        }
    }

    private void disable() {
        // Clears all four compound drawables of the type text and disables the tag field; taps on
        // the type row are blocked separately in onClick.
        textViewType.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        editTextLabelValue.setEnabled(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 71 with RESULT_OK is handled; a null or empty contact list adds
        // nothing.
        if (requestCode == 71) {
            if (resultCode == RESULT_OK) {
                ArrayList<GlobalContact> gList = (ArrayList<GlobalContact>) data.getSerializableExtra("extra_result_list");
                if (gList != null && gList.size() != 0) {
                    presenter.addGlobalContacts(gList);
                }
            }
        }
    }

    /**
     * 添加信息
     */
    private void prepare() {
        // Copies the tags, watchers, category and completion switches from the views into the
        // task, replacing what was there. A locked screen still returns its values, which match
        // the stored ones because the switches were reverted and the tag field was disabled. A
        // null task is first created here.
        if (jmBatchTask == null) {
            jmBatchTask = new JMTask();
        }
        jmBatchTask.tags = editTextLabelValue.getText().toString();
        ArrayList<JMUser> watchers = presenter.getDdata();
        // With no watchers the task gets an empty array, e.g. JMUser[0], never null.
        if (watchers == null) {
            watchers = new ArrayList<>();
        }
        JMUser[] ow = new JMUser[watchers.size()];
        jmBatchTask.watchers = watchers.toArray(ow);
        jmBatchTask.category = category;
        // require is always a new object, so the result carries 1 or 0 for both flags even if the
        // incoming task had no require.
        jmBatchTask.require = new JMTask.JMTaskRequire();
        jmBatchTask.require.achievement = (scMustSubmit.isChecked() ? 1 : 0);
        jmBatchTask.require.photo = (scOnlyTakePic.isChecked() ? 1 : 0);
        //赋值结果并返回.
        Intent data = new Intent();
        data.putExtra("BatchTask", jmBatchTask);
        // This only sets the result; the callers finish the activity afterwards.
        setResult(RESULT_OK, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // prepare must run before finish so the result is in place when the activity
                // closes.
                prepare();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // prepare runs before super.onBackPressed, which finishes the activity and delivers the
        // result.
        prepare();
        super.onBackPressed();
    }

    @OnClick(R.id.layout_type)
    public void onClick() { //选择任务类型
        if (!disable) {
            alertTaskType();
        }
    }

    private void loadTaskCategory() {
        // Cached and network responses both go through onSuccess, so a cached list is usable at
        // once and a later reply replaces it.
        RequestCallback<TaskCategoryWrap> callback = new BaseReqCallback<TaskCategoryWrap>() {
            @Override
            public boolean onCachBack(BaseWrap wrap) {
                onSuccess(wrap);
                return true;
            }

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                // A null wrap leaves any earlier category list in place.
                if (wrap != null) {
                    TaskCategoryWrap cwrap = (TaskCategoryWrap) wrap;
                    BatchTaskMoreAttributesActivity.this.categorys = cwrap.jmCategorys;
                }
            }

            @Override
            public Class getWrapClass() {
                return TaskCategoryWrap.class;
            }
        };
        TaskReq.category(this, callback);
    }

    public void alertTaskType() {
        if (categorys != null) {
            MMAlert.showAlert(this, getResources().getString(R.string.task_creator_tasktype_msg),
                    categorys, new MMAlert.OnAlertSelectId() {
                        @Override
                        public void onClick(int whichButton) {
                            // An index at or past the end of the list is ignored and leaves
                            // category unchanged; e.g. with three categories only 0 to 2 select
                            // one.
                            if (whichButton < categorys.length) {
                                String type = categorys[whichButton];
                                textViewType.setText(type);
                                category = type;
                            }
                        }
                    });
        }
    }
}

/*
 * Edits the extra properties of an event passed in under the "JMEvent" extra: registration
 * deadline, attendee cap, category, tags, description, visibility switches, two reminder switches
 * and an administrator list. Every control writes straight into that one JMEvent instance, and a
 * clone taken in onCreate is the baseline that finishConfirm compares against when the user leaves
 * through the home button or back. Saving returns the edited event in the result intent under the
 * same key. Category choices arrive asynchronously from EventReq into the spaces array, and
 * administrators are picked in GlobalContactSelectorActivity and shown through MemberAdapter. The
 * deadline picker and contact selector report back through onActivityResult with request codes 5
 * and 71.
 */
package com.synetix.joywok.app.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.contact.selector.TimePickerActivity2;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.data.JMEvent;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.EventTypeListWrap;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.EventReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.TimeUtil;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.view.AlertItem;
import com.synetix.joywok.view.MMAlert;
import com.synetix.joywok.yochat.MUCActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EventMorePropertyActivity extends BaseActionBarActivity {

    @BindView(R.id.textView_deadline_value)
    TextView textViewDeadlineValue;

    @BindView(R.id.textView_classification)
    TextView textViewClassification;

    @BindView(R.id.sw_invite_members)
    SwitchCompat swInviteMembers;

    @BindView(R.id.sw_hide_member_presence_information)
    SwitchCompat swHideMemberPresenceInformation;

    @BindView(R.id.sw_hide_signin_information)
    SwitchCompat swHideSigninInformation;

    @BindView(R.id.editText_maximum_number)
    EditText editTextMaximumNumber;

    @BindView(R.id.editText_label_value)
    EditText editTextLabelValue;

    @BindView(R.id.editText_desc)
    EditText editTextDesc;

    @BindView(R.id.layout_maximum_number)
    RelativeLayout layoutMaximumNumber;

    @BindView(R.id.layout_label)
    RelativeLayout layoutLabel;

    @BindView(R.id.sw_one_day_in_advance)
    SwitchCompat swOneDayInAdvance;

    @BindView(R.id.sw_8_the_same_day)
    SwitchCompat sw8TheSameDay;

    @BindView(R.id.avatarList)
    MUCActivity.WrapContentGridView avatarList;


    /**
     * Category labels for the classification dialog, filled by the event type callback with the
     * "no classification" label at index 0. It stays null until that callback runs, and in that
     * case tapping the classification row does nothing.
     */
    private String [] spaces;


    /**
     * Administrators shown in the grid. jmEvent.admins is pointed at this same list after every
     * change, so both always describe the same users.
     */
    private ArrayList<JMUser> mUserList = new ArrayList<>();
    private JMEvent jmEvent;
    private MemberAdapter mMemberAdapter;
    /**
     * When true, tapping a user tile removes that user instead of opening their home page, and
     * getView shows the remove badge on users other than the current one.
     */
    boolean mRemoveMode = false;
    /**
     * Set only here in the shown code, so the grid always carries the extra add and remove tiles.
     */
    private int mPermissions = PERMISSIONS_ADD_REMOVE_USER;
    private static final int PERMISSIONS_ADD_REMOVE_USER = 2;
    /**
     * Written by MemberAdapter.getCount and read by getItem to locate the control tiles, so
     * getItem is only correct after getCount has run on the current list.
     */
    private int mCount;

    /**
     * The two reminder entries that the switches edit: remind1 is one day early at 20:20, and
     * remind2 is the same day at 8:00.
     */
    private JMEvent.Remind remind1, remind2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_more_property);
        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle(R.string.event_more_properties);

        alertItemSaveEdit = new AlertItem(getApplicationContext(), R.string.event_save_edit, 1);
        alertItemDontSave = new AlertItem(getApplicationContext(), R.string.event_dont_save, 1);
        alertItemCancel = new AlertItem(getApplicationContext(), R.string.event_more_cancel, -1);

        items.add(alertItemSaveEdit);
        items.add(alertItemDontSave);
        items.add(alertItemCancel);

        // The caller must supply the event. Everything below dereferences jmEvent without a null
        // check.
        jmEvent = (JMEvent) getIntent().getSerializableExtra("JMEvent");
        remind1 =  new JMEvent.Remind();
        remind2 = new JMEvent.Remind();
        remind1.early_days = 1;
        remind1.time = "20:20";
        remind1.on_flag = 0;

        remind2.early_days = 0;
        remind2.time = "8:00";
        remind2.on_flag = 0;
        if (jmEvent.remind == null) {
            jmEvent.remind = new ArrayList<>();
            jmEvent.remind.add(remind1);
            jmEvent.remind.add(remind2);
        } else {
            // Matching uses Remind.equals. When the event already holds an equal entry, that
            // stored object replaces the default, so the switch listeners change the event's own
            // reminder rather than a detached copy.
            if (jmEvent.remind.contains(remind1)) {
                remind1 = jmEvent.remind.get(jmEvent.remind.indexOf(remind1));
            } else {
                // A missing reminder is appended with on_flag 0, which guarantees both entries
                // exist in jmEvent.remind before the switches are bound.
                jmEvent.remind.add(remind1);
            }
            if (jmEvent.remind.contains(remind2)) {
                remind2 = jmEvent.remind.get(jmEvent.remind.indexOf(remind2));
            } else {
                jmEvent.remind.add(remind2);
            }
        }

        // The snapshot is taken after the default reminders are added, so finishConfirm compares
        // against the normalized reminder list rather than the raw incoming one.
        oldEvent = jmEvent.clone();

        // The category list is requested before init so the dialog can be populated. Until the
        // callback fills spaces, the classification row stays inert.
        EventReq.eventTypeList(this, eventTypeListWrapBaseReqCallback);

        init();

    }

    private void init() {
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        // Each avatar cell is 80 dp wide. For example, at density 2.0 a cell is 160 px, and a 1080
        // px wide screen gives 1080 / 160 = 6 columns after integer division.
        final int cellwidth = (int) (80.0f * dm.density);
        final int colNum = dm.widthPixels / cellwidth;
        avatarList.setColumnWidth(cellwidth);
        avatarList.setNumColumns(colNum);
        mMemberAdapter = new MemberAdapter(this, android.R.layout.simple_list_item_multiple_choice);
        avatarList.setAdapter(mMemberAdapter);
        avatarList.setOnItemClickListener(mAvatarListItemListener);

        swInviteMembers.setChecked(jmEvent.invite_flag == 1);
        // Both hide switches are inverted relative to their flags: the switch is on whenever the
        // flag is not 1, and the listeners below write 0 when checked and 1 when unchecked.
        swHideMemberPresenceInformation.setChecked(jmEvent.attend_flag != 1);
        swHideSigninInformation.setChecked(jmEvent.sign_flag != 1);
        // The initial states are set before the listeners are attached, so restoring them does not
        // write back into the reminders.
        swOneDayInAdvance.setChecked(remind1.on_flag == 1 ? true : false);
        sw8TheSameDay.setChecked(remind2.on_flag == 1 ? true : false);

        swOneDayInAdvance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                remind1.on_flag = isChecked ? 1:0;
            }
        });
        sw8TheSameDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                remind2.on_flag = isChecked ? 1:0;
            }
        });

        if (jmEvent.apply_end_at > 0) {
            // apply_end_at is stored in seconds, so it is multiplied by 1000 to get milliseconds
            // for formatting. Zero or negative means no deadline, and the field keeps its layout
            // text.
            String string = TimeUtil.fromatMillisecond("yyyy/MM/dd HH:mm", jmEvent.apply_end_at * 1000L);
            textViewDeadlineValue.setText(string);
        }
        if (jmEvent.num_limit > 0) {
            // A limit of 0 means no limit and leaves the field empty. The watcher below maps an
            // empty field back to 0.
            editTextMaximumNumber.setText("" + jmEvent.num_limit);
        }

        if (jmEvent.category != null && !jmEvent.category.isEmpty()) {
            textViewClassification.setText(jmEvent.category);
        }else {
            textViewClassification.setText(R.string.event_classification_null);
        }


        if (jmEvent.tags != null && !jmEvent.tags.isEmpty()) {
            editTextLabelValue.setText(jmEvent.tags);
        }

        if (!StringUtils.isEmpty(jmEvent.description)) {
            editTextDesc.setText(jmEvent.description);
        }

        if (jmEvent.admins != null && jmEvent.admins.size() > 0) {
            addUsers(jmEvent.admins);
        }


        editTextMaximumNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() > 0) {
                    // The field is parsed on every keystroke, and clearing it resets the limit to
                    // 0.
                    jmEvent.num_limit = Integer.parseInt(s.toString());
                }else {
                    jmEvent.num_limit = 0;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editTextLabelValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Tags and description are stored trimmed, so text made only of spaces is saved as
                // an empty string.
                jmEvent.tags = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editTextDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                jmEvent.description = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        swInviteMembers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        swHideMemberPresenceInformation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    jmEvent.attend_flag = 0;
                }else {
                    jmEvent.attend_flag = 1;
                }
            }
        });

        swHideSigninInformation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    jmEvent.sign_flag = 0;
                }else {
                    jmEvent.sign_flag = 1;
                }

            }
        });

        // A "custom" share type hides the attendee cap row entirely. Any other value, including
        // null, shows it.
        if ("custom".equals(jmEvent.share_type)) {
            layoutMaximumNumber.setVisibility(View.GONE);
        } else {
            layoutMaximumNumber.setVisibility(View.VISIBLE);
        }

        //如果是同一天或者是隔一天则进行卡控
        long start_at = jmEvent.start_at * 1000L;
        long systime = System.currentTimeMillis();
        long systime2 = systime + 1000*3600*24L;

        String start_at_str = TimeUtil.fromatMillisecond("yyyy/MM/dd", start_at);
        String systime_str = TimeUtil.fromatMillisecond("yyyy/MM/dd", systime);
        String systime2_str = TimeUtil.fromatMillisecond("yyyy/MM/dd", systime2);

        // The reminder listeners are already attached at this point, so setChecked(false) also
        // writes on_flag 0 into remind1 and remind2. That way a disabled reminder cannot stay
        // switched on in the saved event.
        if (start_at_str.equals(systime_str)) {
            swOneDayInAdvance.setChecked(false);
            sw8TheSameDay.setChecked(false);
            swOneDayInAdvance.setEnabled(false);
            sw8TheSameDay.setEnabled(false);
        }else if (start_at_str.equals(systime2_str)) {
            swOneDayInAdvance.setChecked(false);
            swOneDayInAdvance.setEnabled(false);
        }
    }

    /**
     * 点击添加成员按钮
     */
    private void onClickAddMember() {
        // Leaving remove mode here means that returning from the selector shows tiles in normal
        // mode.
        mRemoveMode = false;

        Intent intent = new Intent(this, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", getResources().getString(R.string.event_add_administrator));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
        intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);
        intent.putExtra("extra_show_myself_item", false);

        if (mUserList != null && mUserList.size() > 0) {
            // The current administrators are handed over through the static ObjCache field rather
            // than the intent, so the selector can show them preselected and let the user remove
            // them.
            ObjCache.sCachedSelectedContacts = GlobalContact.fromJMUsers(mUserList);
            intent.putExtra("extra_initial_has_selected_data", true);
            intent.putExtra("extra_allow_rm_initial_selected_data", true);
        }

        // Request code 71 is the one onActivityResult uses to route the selector result to
        // addGlobalContacts.
        startActivityForResult(intent, 71);
    }

    private void removeUser(String jid) {
        // A new list is built without every entry whose id equals jid, so duplicates of that id
        // are all removed, and both mUserList and jmEvent.admins are repointed to the new list.
        ArrayList<JMUser> tmp = new ArrayList<>();
        for (JMUser u : mUserList) {
            if (!u.id.equals(jid)) {
                tmp.add(u);
            }
        }

        mUserList = tmp;
        jmEvent.admins = mUserList;
        mMemberAdapter.notifyDataSetChanged();
    }

    public void addGlobalContacts(List<GlobalContact> contacts) {
        // The selector result replaces the whole administrator list instead of merging with it,
        // because the initial selection already contained the existing administrators.
        mUserList.clear();

        for (GlobalContact gc : contacts) {
            // Each contact is resolved through the DAO by id, and contacts it returns null for are
            // silently dropped from the list.
            GlobalContact globalContact = GlobalContactDao.getInstance().queryOrReqUserById(this, gc.id);
            if (globalContact != null) {
                mUserList.add(globalContact.getUser());
            }

        }

        jmEvent.admins = mUserList;
        mMemberAdapter.notifyDataSetChanged();
    }

    /**
     * Unlike addGlobalContacts this appends to the current list. In the shown code it is only used
     * once, from init, to load the event's existing admins.
     */
    public void addUsers(List<JMUser> user_list) {
        for (JMUser u : user_list) {
            mUserList.add(u);
        }

        jmEvent.admins = mUserList;
        mMemberAdapter.notifyDataSetChanged();

    }



    @OnClick({R.id.layout_deadline, R.id.layout_classification})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_deadline:
                Intent intent = new Intent(this, TimePickerActivity2.class);
                intent.putExtra("PickerType", TimePickerActivity2.PICKER_TYPE_DATE_TIME);
                intent.putExtra("Limit", TimePickerActivity2.LIMIT_GREATER_THAN_CURRENT_TIME);
                // An existing deadline is passed in milliseconds as the picker's starting value.
                // Without one, the picker chooses its own default.
                if (jmEvent.apply_end_at > 0) {
                    intent.putExtra("DefaultMillis", jmEvent.apply_end_at*1000L);
                }
                // Request code 5 routes the picked time to the deadline branch of
                // onActivityResult.
                startActivityForResult(intent, 5);
                break;
            case R.id.layout_classification:
                if (spaces != null) {
                    MMAlert.showAlert(this, getString(R.string.event_classification), spaces, new MMAlert.OnAlertSelectId() {
                        @Override
                        public void onClick(int whichButton) {
                            String selectItem = spaces[whichButton];
                            textViewClassification.setText(selectItem);
                            // Index 0 is the "no classification" label inserted by the callback,
                            // so choosing it clears the category instead of storing that label.
                            if (whichButton == 0) {
                                jmEvent.category = "";
                            }else {
                                jmEvent.category = selectItem;
                            }

                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        long time;
        if (resultCode == RESULT_OK && requestCode == 5) {
            // The picker returns milliseconds. If the extra is missing, the time is 0, which is
            // never after the start time and is accepted as-is.
            time = data.getLongExtra("PickerResult", 0);
            long start_at = jmEvent.start_at * 1000L;
            // A deadline less than a minute after the start is snapped to the start time. For
            // example, with start_at = 1,000,000 ms, a pick of 1,030,000 ms differs by 30,000 ms
            // and becomes 1,000,000, whereas 1,100,000 ms is still later and is rejected below.
            if (time > start_at && time-start_at < 60000L) {
                time = start_at;
            }
            // A deadline after the event start is refused with a toast, and both the label and
            // apply_end_at keep their previous values.
            if (time > start_at) {
                Toast.makeText(this, R.string.event_enrollment_end_time_error, Toast.LENGTH_LONG).show();
                return;
            }
            String string = TimeUtil.fromatMillisecond("yyyy/MM/dd HH:mm", time);
            textViewDeadlineValue.setText(string);
            // Stored back in seconds to match the other event timestamps. The int cast truncates
            // any sub-second remainder.
            jmEvent.apply_end_at = (int) (time / 1000L);
            Lg.d("time--->" + jmEvent.apply_end_at);
        } else if (resultCode == RESULT_OK && requestCode == 71) {
            // Only a non-empty result replaces the administrators, so a selection with no contacts
            // leaves the current list untouched.
            List<GlobalContact> list = (ArrayList) data.getSerializableExtra("extra_result_list");
            if (list != null && list.size() != 0) {
                addGlobalContacts(list);
            }
        }
    }

    // 右上角的完成按钮
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sns_post_menu, menu);
        MenuItem more = menu.findItem(R.id.itemOK);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The menu item's normal rendering is replaced by a custom text button, which handles the
        // click itself, so onOptionsItemSelected never sees this item.
        View v = inflater.inflate(R.layout.contact_confirm_button, null);
        TextView mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.event_save);
        mButtonOK.setTextColor(Color.WHITE);

        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving returns the edited event directly, without running finishConfirm, because
                // the change check is only needed for leaving without saving.
                Intent intent = new Intent();
                intent.putExtra("JMEvent", jmEvent);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        more.setActionView(v);

        return true;
    }

    /**
     * Returns true when the event differs from the snapshot and the save, don't save or cancel
     * dialog has been shown, in which case the caller must not finish. It returns false when
     * nothing changed. Each group of fields is checked only while no change has been found yet.
     */
    private boolean finishConfirm() {
        boolean flag = true;
        //判断 与会者信息开关,签到开关,报名截止时间,报名人数限制 是否修改
        if ((jmEvent.attend_flag == oldEvent.attend_flag) && (jmEvent.sign_flag == oldEvent.sign_flag) && (jmEvent.apply_end_at == oldEvent.apply_end_at) && (jmEvent.num_limit == oldEvent.num_limit)) {
            flag = false;
        } else {
            flag = true;
        }
        if (!flag) {
            // Null and empty strings count as equal here, so a category that went from null to ""
            // is not reported as a change. The same rule applies to the description and tags
            // checks below.
            if (StringUtils.isEmpty(jmEvent.category) && StringUtils.isEmpty(oldEvent.category)) {
                flag = false;
            } else {
                if (!StringUtils.isEmpty(jmEvent.category) && !StringUtils.isEmpty(oldEvent.category) && jmEvent.category.equals(oldEvent.category)) {
                    flag = false;
                } else {
                    flag = true;
                }
            }
        }
        if (!flag) {
            if (StringUtils.isEmpty(jmEvent.description) && StringUtils.isEmpty(oldEvent.description)) {
                flag = false;
            } else {
                if (!StringUtils.isEmpty(jmEvent.description) && !StringUtils.isEmpty(oldEvent.description) && jmEvent.description.equals(oldEvent.description)) {
                    flag = false;
                } else {
                    flag = true;
                }
            }
        }
        if (!flag) {
            if (StringUtils.isEmpty(jmEvent.tags) && StringUtils.isEmpty(oldEvent.tags)) {
                flag = false;
            } else {
                if (!StringUtils.isEmpty(jmEvent.tags) && !StringUtils.isEmpty(oldEvent.tags) && jmEvent.tags.equals(oldEvent.tags)) {
                    flag = false;
                } else {
                    flag = true;
                }
            }
        }
        if (!flag) {
            // A missing or empty reminder list on either side is always treated as a change.
            if (jmEvent.remind == null || jmEvent.remind.size() <= 0 || oldEvent.remind == null || oldEvent.remind.size() <= 0) {
                flag = true;
            } else {
                if (jmEvent.remind.size() == oldEvent.remind.size()) {
                    calcReminds:
                    for (int i = 0; i < jmEvent.remind.size(); i++) {
                        // Reminders are compared position by position. A pair is unchanged only
                        // when Remind.equals holds and on_flag matches, and the first mismatch
                        // ends the loop with flag set to true.
                        if (jmEvent.remind.get(i).equals(oldEvent.remind.get(i))) {
                            if (jmEvent.remind.get(i).on_flag == oldEvent.remind.get(i).on_flag) {
                                flag = false;
                            } else {
                                flag = true;
                                break calcReminds;
                            }
                        } else {
                            flag = true;
                            break calcReminds;
                        }
                    }
                }
            }
        }
        if (!flag) {
            // Null and empty administrator lists count as the same. Otherwise the lists must have
            // equal sizes and JMUser.equals must hold at every index, so reordering the same users
            // counts as a change.
            if ((jmEvent.admins == null || jmEvent.admins.size() == 0) && (oldEvent.admins == null || oldEvent.admins.size() == 0)) {
                flag = false;
            } else {
                if (jmEvent.admins == null || oldEvent.admins == null) {
                    flag = true;
                } else if (jmEvent.admins.size() != oldEvent.admins.size()) {
                    flag = true;
                } else if (jmEvent.admins.size() == 0) {
                    flag = false;
                } else {
                    for (int i = 0; i < jmEvent.admins.size(); i++) {
                        if (!(jmEvent.admins.get(i).equals(oldEvent.admins.get(i)))) {
                            flag = true;
                            break;
                        } else {
                            flag = false;
                        }
                    }
                }
            }
        }
        //判断完毕,显示提示框 MMAlert
        if (flag) {
            // The dialog's choices are handled by selectId, and the activity stays open until the
            // user picks one.
            MMAlert.showAlert2(this, null, items, selectId, null);
            return true;
        }
        return false;
    }

    MMAlert.OnAlertSelectId selectId = new MMAlert.OnAlertSelectId() {
        @Override
        public void onClick(int whichButton) {
            // whichButton indexes items, which onCreate filled in the order save, don't save,
            // cancel. The matching below uses identity against those three objects.
            AlertItem selectItem = items.get(whichButton);
            if (selectItem == alertItemSaveEdit) {
                Intent intent = new Intent();
                intent.putExtra("JMEvent", jmEvent);
                setResult(RESULT_OK, intent);
                finish();
            } else if (selectItem == alertItemDontSave) {
                // Finishing without setResult leaves the caller's copy of the event as it was.
                finish();
            } else if (selectItem == alertItemCancel) {
            }
        }
    };

    private AlertItem alertItemSaveEdit, alertItemDontSave, alertItemCancel;
    private List<AlertItem> items = new ArrayList<>();

    BaseReqCallback<EventTypeListWrap> eventTypeListWrapBaseReqCallback = new BaseReqCallback<EventTypeListWrap>() {

        @Override
        public boolean onCachBack(BaseWrap baseWrap) {

            // Cached data is fed through the same path as a network response, so spaces may be
            // filled before the request completes.
            if (baseWrap != null) {
                onSuccess(baseWrap);
            }
            return true;
        }

        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            if (wrap != null) {
                EventTypeListWrap eventTypeListWrap = (EventTypeListWrap) wrap;
                // Every delivered list gets the "no classification" label inserted at index 0. The
                // classification dialog relies on this when it maps index 0 to an empty category.
                eventTypeListWrap.typeList.add(0, getString(R.string.event_classification_null));
                spaces = new String[eventTypeListWrap.typeList.size()];
                eventTypeListWrap.typeList.toArray(spaces);
            }
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
        }

        @Override
        public Class getWrapClass() {
            return EventTypeListWrap.class;
        }
    };


    /**
     * Grid adapter over mUserList. With the add/remove permission, it appends an add tile and,
     * when the list has users, a remove tile after them. Control tiles are placeholder users with
     * no id.
     */
    public class MemberAdapter extends ArrayAdapter<JMUser> {
        public MemberAdapter(Context context, int textViewResourceId) {

            super(context, textViewResourceId);

        }

        /**
         * A new view is inflated for every position. Type 0 marks a control tile drawn from its
         * local drawable, and type 1 marks a real user drawn from their large avatar.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            JMUser user = getItem(position);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.chat_group_configure_avatar, null);
            ImageView iv = (ImageView) view.findViewById(R.id.avatarImage);
            TextView tv = (TextView) view.findViewById(R.id.textviewName);
            ImageView rv = (ImageView) view.findViewById(R.id.removeImage);
            rv.setVisibility(View.GONE);
            if (user != null) {
                tv.setText(user.name);
                if (user.getType_enum() == 0) {
                    String url = "";
                    JWDataHelper.shareDataHelper().setImageToView(2, url, iv, user.local_drawable);
                } else {
                    if (mRemoveMode) {
                        // The remove badge is never shown on the signed-in user, and the click
                        // listener also refuses to remove that user.
                        if (!user.id.equalsIgnoreCase(JWDataHelper.shareDataHelper().getUser().id)) {
                            rv.setVisibility(View.VISIBLE);
                        }
                    }
                    JWDataHelper.shareDataHelper().setImageToView(2, user.avatar.avatar_l, iv, R.drawable.default_avatar);
                }
            } else {
                tv.setText("");
                iv.setImageResource(R.drawable.default_avatar);
            }
            return view;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public int getCount() {
            // With three administrators the count is 5: positions 0 to 2 are users, 3 is the add
            // tile and 4 is the remove tile. With none, the count is 0 + 2 - 1 = 1, and position 0
            // is the add tile only.
            if (mPermissions == PERMISSIONS_ADD_REMOVE_USER) {
                if (mUserList.size() > 0) {
                    mCount = mUserList.size() + 2;
                } else {
                    mCount = mUserList.size() + PERMISSIONS_ADD_REMOVE_USER - 1;
                }
            } else {
                mCount = mUserList.size();
            }
            return mCount;
        }

        public JMUser getItem(int position) {
            // Control tiles get a fresh placeholder user. Real users are returned from mUserList
            // itself, and their type is set to 1 on that shared object.
            JMUser user = new JMUser();
            user.setType_enum(0);
            if (mPermissions == PERMISSIONS_ADD_REMOVE_USER) {
                if (mUserList.size() > 0) {
                    // mCount - 2 is the add tile and mCount - 1 is the remove tile. For example,
                    // with mCount 5 these are positions 3 and 4.
                    if (position == mCount - PERMISSIONS_ADD_REMOVE_USER) {
                        user.setType_enum(0);
                        user.name = getResources().getString(R.string.add_user);
                        user.local_drawable = R.drawable.member_add;
                    } else if (position == mCount - 1) {
                        user.name = getResources().getString(R.string.remove_user);
                        user.local_drawable = R.drawable.member_remove;
                    } else {
                        user = mUserList.get(position);
                        user.setType_enum(1);
                    }
                } else {
                    if (position == mCount - 1) {
                        user.setType_enum(0);
                        user.name = getResources().getString(R.string.add_user);
                        user.local_drawable = R.drawable.member_add;
                    } else {
                        user = mUserList.get(position);
                        user.setType_enum(1);
                    }
                }
            } else {
                user = mUserList.get(position);
                user.setType_enum(1);
            }

            return user;
        }
    }

    private AdapterView.OnItemClickListener mAvatarListItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
            JMUser user = mMemberAdapter.getItem(position);
            // A null id marks a control tile, and the tile is identified by its drawable: add
            // opens the selector, and remove toggles remove mode.
            if (user.id == null) {
                if (user.local_drawable == R.drawable.member_add) {
                    onClickAddMember();
                } else if (user.local_drawable == R.drawable.member_remove) {
                    mRemoveMode = !mRemoveMode;
                }
            } else {
                String jid = user.id;
                // In remove mode a tap removes any user except the signed-in one. In normal mode
                // it opens that user's home page instead.
                if (mRemoveMode) {
                    if (!JWDataHelper.shareDataHelper().getUser().id.equals(jid)) {
                        removeUser(jid);
                    }
                }
                if (!mRemoveMode) {
                    XUtil.startHomePage(EventMorePropertyActivity.this, jid);
                }
            }
            // A refresh is always needed here, because toggling remove mode changes which badges
            // getView shows even when no user was removed.
            mMemberAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Snapshot of the event taken in onCreate, compared field by field in finishConfirm to decide
     * whether to prompt before leaving.
     */
    private JMEvent oldEvent;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button follows the same rule as back: it finishes directly when nothing
                // changed, and otherwise waits for the dialog.
                if (!finishConfirm()) {
                    finish();
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When finishConfirm returns true, the dialog is showing and its choice decides whether
        // the activity finishes, so the default back handling is skipped.
        if (finishConfirm()) {
            return;
        }
        super.onBackPressed();
    }
}

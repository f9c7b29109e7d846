/*
 * Lets the user create a schedule entry: they type a title, switch all-day on or off, and choose
 * start and finish times, a calendar and a reminder, each through a child activity started for a
 * result. onActivityResult writes each picked value into the shared fields mStartTime,
 * mFinishTime, mCalendar and mRemind, then refreshes the matching view through an update method.
 * Typing '@' or '#' in the input opens a contact or topic picker, and the returned text is spliced
 * in at the cursor. The toolbar confirm button runs checkData and then reqCreateSchedu, which
 * sends the fields as string parameters, posts a CalendarEvent on success and closes the screen.
 */
package com.synetix.joywok.activity.schedu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.selector.GlobalContactSelectorHelper;
import com.synetix.joywok.contact.selector.TimePickerActivity2;
import com.synetix.joywok.data.JMCalendar;
import com.synetix.joywok.data.JMScheduRemind;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.events.CalendarEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.ScheduleReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.sns.TopicListAcitivity;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.TimeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleCreateActivity extends BaseActionBarActivity {

    /**
     * 3,600,000 fits in an int. In the modulo and addition with the long time fields it is widened
     * to long, so nothing overflows.
     */
    private static final int ONE_HOUR_MILLIS = 3600 * 1000;
    /**
     * Each picker has its own request code, and onActivityResult uses it to tell the results
     * apart. REQ_INPUT_AT is public because it is handed to GlobalContactSelectorHelper.
     */
    private static final int REQ_START_TIME = 10;
    private static final int REQ_FINISH_TIME = 11;
    private static final int REQ_CALENDAR_BELONG = 12;
    private static final int REQ_REMIND = 13;
    public static final int REQ_INPUT_AT = 14;
    private static final int REQ_SELECT_TOPIC = 15;

    private TextView mButtonOK = null;
    private EditText mEtInput = null;
    private SwitchCompat mSwitchAllDay = null;
    private TextView mTvStartTime = null;
    private TextView mTvFinishTime = null;
    private TextView mTvRepetition = null;
    private View mLayCalendar = null;
    private ImageView mCalendarColorPoint = null;
    private TextView mTvScheduBelong = null;
    private View mLayRemind = null;
    private TextView mTvRemind = null;

    private long mStartTime = 0;
    /**
     * mStartTime is still 0 at this point. initTimes overwrites both fields in onCreate before any
     * view reads them.
     */
    private long mFinishTime = mStartTime;

    private JMCalendar mCalendar = null;
    private JMScheduRemind mRemind = null;

    /**
     * Reacts only to a single typed character. Multi-character inserts such as paste, or the
     * setText calls in doPickTopicBack and doSelectAtBack, change the length by more than one and
     * so never reopen a picker.
     */
    private TextWatcher watcher = new TextWatcher() {

        private String oldStr = "";

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //string inserted
            if (s.length() == oldStr.length() + 1 && s.length() > start + before) {
                char ch = s.charAt(start + before);
                if (ch == '@') {
                    atObj();
                } else if (ch == '#') {
                    pickTopic();
                }
            }

            // Updated on every change, including ones that were skipped, so the next length
            // comparison is against the current text.
            oldStr = s.toString();

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Handles taps on the views registered in initViews and sends each to its picker launcher.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_start: //起始时间
                    selectStartTime();
                    break;
                case R.id.tv_finish: //结束时间
                    selectFinishTime();
                    break;
                case R.id.lay_schedu_belong:
                    selectCalendar();
                    break;
                case R.id.lay_remind:
                    selectRemind();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_create_schedu);
        // initTimes must run before initViews, because initViews formats mStartTime and
        // mFinishTime right away.
        initTimes();
        initViews();

        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        // ORs the flag into the existing window flags so that flags already set are kept.
        localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                | localLayoutParams.flags);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.schedu_title_create);
    }

    /**
     * The itemOK entry is replaced by a custom action view. Confirm taps reach the button's own
     * listener, not onOptionsItemSelected. mButtonOK is assigned only here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sns_post_menu, menu);

        MenuItem item = menu.findItem(R.id.itemOK);
        View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.contact_confirm_button, null);
        mButtonOK = (TextView)v.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.ok);
        mButtonOK.setTextColor(getResources().getColor(R.color.theme_color_07));

        mButtonOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkData()) {
                    reqCreateSchedu();
                }
            }
        });
        item.setActionView(v);

        return true;
    }

    private void initTimes() {
        mStartTime = System.currentTimeMillis();
        // The time is floored to a whole hour counted from the epoch, e.g. 10:37:12 becomes
        // 10:00:00 and the finish is 11:00:00. This lands on the local hour only in time zones
        // whose offset is a whole number of hours.
        mStartTime = mStartTime - mStartTime % ONE_HOUR_MILLIS; //向前取整到整点
        mFinishTime = mStartTime + ONE_HOUR_MILLIS;  //结束时间开始时间加一小时
    }

    private void initViews() {

        mEtInput = (EditText) this.findViewById(R.id.et_input);

        mSwitchAllDay = (SwitchCompat) this.findViewById(R.id.sw_all_day);

        mTvStartTime = (TextView) this.findViewById(R.id.tv_start);
        mTvFinishTime = (TextView) this.findViewById(R.id.tv_finish);

        mLayCalendar = findViewById(R.id.lay_schedu_belong);
        mCalendarColorPoint = (ImageView) mLayCalendar.findViewById(R.id.iv_calendar_color);
        mTvScheduBelong = (TextView) mLayCalendar.findViewById(R.id.tv_schedu_belong);

        mLayRemind = findViewById(R.id.lay_remind);
        mTvRemind = (TextView) this.findViewById(R.id.tv_remind);

        mTvStartTime.setOnClickListener(mClickListener);
        mTvFinishTime.setOnClickListener(mClickListener);
        mLayCalendar.setOnClickListener(mClickListener);
        mLayRemind.setOnClickListener(mClickListener);

        // The stored millis do not change. Only the display format depends on the switch, through
        // getTimeText, so both labels are re-rendered.
        mSwitchAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateStartViews();
                updateFinishViews();
            }
        });

        mEtInput.addTextChangedListener(watcher);

        // First render of both times. It needs mSwitchAllDay to be found already, because
        // getTimeText reads it.
        updateStartViews();
        updateFinishViews();

    }

    /**
     * Opens the contact selector under REQ_INPUT_AT. The chosen contact comes back through
     * onActivityResult to doSelectAtBack.
     */
    public void atObj() {
        GlobalContactSelectorHelper.selectContactForAt(this,REQ_INPUT_AT,R.string.select_contacts_aite);
    }

    /**
     * The chosen topic comes back under REQ_SELECT_TOPIC in the "selected_topic" extra and is
     * inserted by doPickTopicBack.
     */
    private void pickTopic() {
        Intent intent = new Intent(this, TopicListAcitivity.class);
        intent.putExtra("select_mode", 1);
        startActivityForResult(intent, REQ_SELECT_TOPIC);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Inserts the topic plus "# " at the selection end. A null or empty topic is ignored. Example:
     * the text is "go #" with the cursor at 4 and the topic is "news". The topic becomes "news# "
     * (6 chars) and selectEnd is at least the length, so the result is "go #news# ".
     */
    private void doPickTopicBack(Intent data) {
        String topic = data.getStringExtra("selected_topic");
        if (topic != null && topic.length() > 0) {
            topic += "# ";
            int selectEnd = mEtInput.getSelectionEnd();
            String oldText = mEtInput.getText().toString();
            StringBuffer newSb = new StringBuffer();
            // Three cases: insert at the front, append at the end, or split the text at the cursor
            // and put the topic between the two halves.
            if (selectEnd == 0) {
                newSb.append(topic).append(oldText);
            } else if (selectEnd >= oldText.length()) {
                newSb.append(oldText).append(topic);
            } else {
                newSb.append(oldText.substring(0, selectEnd)).append(topic)
                        .append(oldText.substring(selectEnd, oldText.length()));
            }

            mEtInput.setText(newSb.toString());
            // Puts the cursor right after the inserted topic, at 4+6=10 in the example above.
            mEtInput.setSelection(topic.length() + selectEnd);
            DeviceUtil.showSoftInputKeyboard(mEtInput);
        }
    }

    private void selectCalendar() {
        Intent intent = new Intent(this, CalendarSelectActivity.class);
        startActivityForResult(intent, REQ_CALENDAR_BELONG);
    }

    private void selectStartTime() {

        boolean allDay = mSwitchAllDay.isChecked();
        Intent intent = new Intent(this, TimePickerActivity2.class);
        // All-day mode offers a date-only picker. The current start value seeds the picker, and
        // the result comes back as "PickerResult".
        intent.putExtra("PickerType", allDay ? TimePickerActivity2.PICKER_TYPE_ONLY_DATE : TimePickerActivity2.PICKER_TYPE_DATE_TIME);
        intent.putExtra("Limit", TimePickerActivity2.LIMIT_UNLIMITED);
        intent.putExtra("DefaultMillis", mStartTime);
        startActivityForResult(intent, REQ_START_TIME);
    }

    private void selectFinishTime() {
        boolean allDay = mSwitchAllDay.isChecked();
        Intent intent = new Intent(this, TimePickerActivity2.class);
        // Same as selectStartTime, but the picker is seeded with the current finish time and
        // answers under REQ_FINISH_TIME.
        intent.putExtra("PickerType", allDay ? TimePickerActivity2.PICKER_TYPE_ONLY_DATE : TimePickerActivity2.PICKER_TYPE_DATE_TIME);
        intent.putExtra("Limit", TimePickerActivity2.LIMIT_UNLIMITED);
        intent.putExtra("DefaultMillis", mFinishTime);
        startActivityForResult(intent, REQ_FINISH_TIME);
    }

    private void updateStartViews() {
        String startTimeStr = getTimeText(mStartTime);
        mTvStartTime.setText(startTimeStr);
    }

    private void updateFinishViews() {
        String startTimeStr = getTimeText(mFinishTime);
        mTvFinishTime.setText(startTimeStr);
    }

    /**
     * Does nothing while no calendar is chosen, so the layout's default content stays.
     */
    private void updateCalendarViews() {
        if (mCalendar != null) {
            int color = getResources().getColor(R.color.calendar_default);
            // Only a string of exactly 6 characters is tried; a '#' is prefixed so it parses as
            // RRGGBB, e.g. "3A7BD5" becomes #3A7BD5. Any other length, or a parse failure, keeps
            // the calendar_default color.
            if (mCalendar.color != null && mCalendar.color.length() == 6) {
                try {
                    color = Color.parseColor("#" + mCalendar.color);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mCalendarColorPoint.setImageDrawable(new ColorDrawable(color));
            mCalendarColorPoint.setVisibility(View.VISIBLE);

            boolean isMyCalendar = isMyOwnCalendar(mCalendar);
            // Another user's calendar is labeled with its owner's name, when known, as well as its own.
            String title = (isMyCalendar || mCalendar.user == null) ? mCalendar.name : getString(R.string.calendar_handled_title, mCalendar.user.name, mCalendar.name);
            mTvScheduBelong.setText(title);
        }
    }

    private void updateRemindViews() {
        // A reminder of type "none" counts as no reminder. mRemind is cleared so that
        // getRemindJsonStr later sends nothing.
        if (mRemind != null && !"none".equals(mRemind.type)) {
            mTvRemind.setText(mRemind.desc);
        } else {  //无提醒数据则用默认text
            mRemind = null;
            mTvRemind.setText(R.string.schedu_remind_null);
        }
    }

    /**
     * Picks the all-day or date-time format string from the switch state and formats the given
     * millis with it.
     */
    private String getTimeText(long millis) {
        boolean allDay = mSwitchAllDay.isChecked();
        String fromat = getString(allDay ? R.string.schedu_create_time_fromat_2
                : R.string.schedu_create_time_fromat_1);
        return TimeUtil.fromatMillisecond(fromat, millis);
    }

    private void selectRepetition() {
        // Started without a request code, so nothing is read back from it.
        Intent intent = new Intent(this, ScheduRepetitionActivity.class);

        startActivity(intent);

    }

    /**
     * Only the first selected contact is used. An empty or missing list leaves the text unchanged.
     */
    private void doSelectAtBack(Intent data) {
        List<GlobalContact> list = (ArrayList<GlobalContact>) data.getSerializableExtra("extra_result_list");
        if (list == null || list.size() == 0) {
            return;
        }

        GlobalContact u = list.get(0);
        String str = mEtInput.getText().toString();

        int position = mEtInput.getSelectionStart();
        boolean addAt = true;
        // No extra '@' is added when the character before the cursor is already '@', as it is
        // after the typed '@' that opened the picker. At position 0 an '@' is always added.
        if (position != 0 && (position <= 0 || str.charAt(position - 1) == '@')) {
            addAt = false;
        }
        String s = str.substring(0, position);
        // Example: the text is "hi @" with the cursor at 4 and the name is "Li". The result is "hi
        // @Li " and the cursor goes to 7.
        s += (addAt ? "@" : "") + u.name + " ";
        int cursor = s.length();
        s += str.substring(position);

        mEtInput.setText(s);
        mEtInput.setSelection(cursor);
        DeviceUtil.showSoftInputKeyboard(mEtInput);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled. A cancelled picker leaves every field and view as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_START_TIME) {
                mStartTime = data.getLongExtra("PickerResult", 0);
                updateStartViews();

                // Keeps the finish after the start by moving it to one hour past the new start.
                // Example: the range is 10:00–11:00 and 12:00 is picked as the start, so the
                // finish becomes 13:00. Picking 10:30 leaves 11:00 unchanged.
                if (mStartTime >= mFinishTime) {
                    mFinishTime = mStartTime + ONE_HOUR_MILLIS;
                    updateFinishViews();
                }
            } else if (requestCode == REQ_FINISH_TIME) {
                long finishTime = data.getLongExtra("PickerResult", 0);
                // The finish must be strictly later than the start. An equal or earlier pick is
                // rejected and the old finish stays.
                if (mStartTime < finishTime) {
                    mFinishTime = finishTime;
                    updateFinishViews();
                } else {
                    //提示开始时间要小于结束时间
                    Toast.makeText(this, R.string.calendar_endtime_warn, Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == REQ_CALENDAR_BELONG) {
                // A missing calendar extra keeps the previous selection.
                JMCalendar calendar = (JMCalendar) data.getSerializableExtra("select_calendar");
                if (calendar != null) {
                    mCalendar = calendar;
                    updateCalendarViews();
                }
            } else if (requestCode == REQ_REMIND) {
                // A missing reminder extra keeps the previous reminder.
                Serializable s = data.getSerializableExtra("select_remind");
                if (s != null) {
                    JMScheduRemind r = (JMScheduRemind) s;
                    if (r != null) {
                        mRemind = r;
                        updateRemindViews();
                    }
                }
            } else if (requestCode == REQ_INPUT_AT) {
                doSelectAtBack(data);
            } else if (requestCode == REQ_SELECT_TOPIC) {
                doPickTopicBack(data);
            }


        }
    }

    private void selectRemind() {
        Intent intent = new Intent(this, ScheduRemindSelectActivity.class);
        startActivityForResult(intent, REQ_REMIND);
    }

    /**
     * Whitespace-only input is rejected because the text is trimmed before the emptiness test.
     */
    private boolean checkData() {
        String content = mEtInput.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.schedu_create_content_none, Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns a one-element JSON array such as [{"type":…,"time":…,"unit":…}]. It returns null
     * when no reminder is set or the JSON build fails, and the caller then omits the "remind"
     * parameter.
     */
    private String getRemindJsonStr() {
        String reStr = null;
        if (mRemind != null) {
            try {

                JSONArray reJson = new JSONArray();
                JSONObject obj = new JSONObject();
                obj.put("type", mRemind.type);
                obj.put("time", mRemind.time);
                obj.put("unit", mRemind.unit);
                reJson.put(obj);
                reStr = reJson.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return reStr;
    }

    /**
     * The waiting dialog opened here is closed in onCompleted.
     */
    private void reqCreateSchedu() {
        DialogUtil.waitingDialog(this);
        String content = mEtInput.getText().toString().trim();
        Map<String, String> params = new HashMap<String, String>();
        boolean isAllday = mSwitchAllDay.isChecked();
        params.put("title", content);
        // In all-day mode both ends are first passed through TimeUtil.getDayBeginTime.
        long start = isAllday ? TimeUtil.getDayBeginTime(mStartTime) : mStartTime;
        long end = isAllday ? TimeUtil.getDayBeginTime(mFinishTime) : mFinishTime;
        // Sent as whole seconds by integer division, e.g. 1700000000123 ms becomes "1700000000".
        params.put("start_time", String.valueOf(start / 1000));
        params.put("end_time", String.valueOf(end / 1000));

        // calendar_id is sent only when the user picked a calendar.
        if (mCalendar != null) {
            params.put("calendar_id", mCalendar.id);
        }

        params.put("day_flag", isAllday ? "1" : "0");

        String remindStr = getRemindJsonStr();
        if (!TextUtils.isEmpty(remindStr)) {
            params.put("remind", remindStr);
        }
        ScheduleReq.createSchedu(this, params, new BaseReqCallback<BaseWrap>() {

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap.isSuccess()) {
                    // The event carries the unadjusted millis held in the fields, not the
                    // day-begin or second values that were sent.
                    CalendarEvent.ScheduDataUpdated event = new CalendarEvent.ScheduDataUpdated(mStartTime,mFinishTime);
                    // type is 1 when no calendar was picked or the calendar is the user's own, and
                    // 0 for another user's calendar.
                    event.type = (mCalendar == null || isMyOwnCalendar(mCalendar)) ? 1 : 0;
                    EventBus.getDefault().post(event);
                    // The screen closes only on success. On any failure a toast is shown and the
                    // input stays, so the user can confirm again.
                    finish();
                } else {
                    Toast.makeText(ScheduleCreateActivity.this, R.string.app_request_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(ScheduleCreateActivity.this, R.string.app_request_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                DialogUtil.dismissDialog();
            }
        });
    }

    /**
     * Compares the logged-in user's id with the calendar owner's id. Returns false when the
     * calendar or its user is null.
     */
    private boolean isMyOwnCalendar(JMCalendar calendar) {
        String myId = JWDataHelper.shareDataHelper().getUser().id;
        return calendar != null && calendar.user != null ?
                myId.equals(calendar.user.id) : false;
    }
}

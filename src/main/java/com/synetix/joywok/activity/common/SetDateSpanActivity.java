/*
 * Lets the user set a start and an end moment, either as date and time or as date only, and
 * returns both as millisecond timestamps. onCreate reads the initial span and options from the
 * intent, lets saved state override them, and falls back to defaults when either value is zero.
 * Tapping a row records in dateType which side is being edited, highlights that row and opens
 * TimePickerActivity2; onActivityResult passes the picked time to setDate for that side. setDate
 * keeps the end after the start and pushes the end forward when a new start overtakes it. The OK
 * button validates once more before returning the span.
 */
package com.synetix.joywok.activity.common;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.selector.TimePickerActivity2;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.TimeUtil;

import java.util.Calendar;

/**
 * 设置activity的开始时间和结束时间
 */
public class SetDateSpanActivity extends BaseActionBarActivity {

    /**
     * Input extras give the initial start and end in millis, the date-only mode, whether the start
     * row can be edited, and whether the start may lie in the past. The RESULT_* keys carry the
     * chosen span back.
     */
    public static final String EXTRA_INIT_START_DATE = "init_start_date";
    public static final String EXTRA_INIT_END_DATE = "init_end_date";
    public static final String EXTRA_LIMIT_ONLY_DATE = "limit_only_date";
    public static final String EXTRA_ENABLE_MODIFY_START_DATE = "can_modify_start";
    public static final String EXTRA_START_CAN_EARLY_THAN_NOW = "start_can_early_than_now";
    public static final String RESULT_START_DATE = "result_start_date";
    public static final String RESULT_END_DATE = "result_end_date";
    @BindView(R.id.textView_start_date_1)
    TextView textViewStartDate1;
    @BindView(R.id.textView_start_date_2)
    TextView textViewStartDate2;
    @BindView(R.id.textView_start_date_3)
    TextView textViewStartDate3;
    @BindView(R.id.layout_start_date)
    RelativeLayout layoutStartDate;
    @BindView(R.id.textView_end_date_1)
    TextView textViewEndDate1;
    @BindView(R.id.textView_end_date_2)
    TextView textViewEndDate2;
    @BindView(R.id.textView_end_date_3)
    TextView textViewEndDate3;
    @BindView(R.id.layout_end_date)
    RelativeLayout layoutEndDate;
    private TextView mButtonOK;
    /**
     * The span in epoch millis; 0 means unset and triggers the defaults in onCreate.
     */
    private long startTime;
    private long endTime;
    private static final int REQ_CODE_PICK_TIME = 21;
    /**
     * 0 while the start is edited and 1 for the end. It is saved in state because the picker
     * result may arrive after recreation.
     */
    private int dateType;
    /**
     * Span length recorded when editing of the start begins; setDate uses it to move the end by
     * the same amount.
     */
    private long time_difference;
    private boolean onlySetDate = false;
    private boolean enableModifyStartDate = true;
    private boolean startDateCanEarlyThanNow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_date_event);
        ButterKnife.bind(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_set_date);
        Intent intent = getIntent();
        enableModifyStartDate = intent.getBooleanExtra(EXTRA_ENABLE_MODIFY_START_DATE, enableModifyStartDate);
        startDateCanEarlyThanNow = intent.getBooleanExtra(EXTRA_START_CAN_EARLY_THAN_NOW, startDateCanEarlyThanNow);
        startTime = intent.getLongExtra(EXTRA_INIT_START_DATE, startTime);
        endTime = intent.getLongExtra(EXTRA_INIT_END_DATE, endTime);
        onlySetDate = intent.getBooleanExtra(EXTRA_LIMIT_ONLY_DATE, onlySetDate);
        // Saved state overrides the intent extras so that rotation keeps the user's edits.
        // dateType and time_difference are restored too, because a picker result may still be
        // pending.
        if (savedInstanceState != null) {
            startTime = savedInstanceState.getLong("state_start_time", startTime);
            endTime = savedInstanceState.getLong("state_end_time", endTime);
            dateType = savedInstanceState.getInt("state_date_type", dateType);
            time_difference = savedInstanceState.getLong("state_time_difference", time_difference);
        }

        // If either value is unset, both are replaced with times on the date 24 hours from now:
        // 09:00 to 18:00, or 00:00 for both in date-only mode. Date-only mode accepts an equal
        // start and end. The one-day constant, 86,400,000, fits in an int.
        if (startTime == 0 || endTime == 0) {
            final int oneday = 1000 * 60 * 60 * 24;
            long date = System.currentTimeMillis() + oneday;
            final String sdate = TimeUtil.fromatMillisecond("yyyy/MM/dd", date);
            final String s1 = sdate + (onlySetDate ? " 00:00" : " 09:00");
            final String s2 = sdate + (onlySetDate ? " 00:00" : " 18:00");
            startTime = TimeUtil.getMillisecond("yyyy/MM/dd HH:mm", s1);
            endTime = TimeUtil.getMillisecond("yyyy/MM/dd HH:mm", s2);
        }

        // The start goes first so that, in date-only mode, the end is checked against the already
        // truncated start.
        setDate(startTime, 0);
        setDate(endTime, 1);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sns_post_menu, menu);

        MenuItem item = menu.findItem(R.id.itemOK);
        // Inflates a custom button and sets it as the OK item's action view; the system service is
        // looked up by the name "layout_inflater".
        final View v = ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.contact_confirm_button, null);
        mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.button_ok);
        mButtonOK.setTextColor(Color.WHITE);
        mButtonOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A start at or before now is rejected, but only when the start is editable and
                // past starts are not allowed. Next, the end must be after the start, or may equal
                // it in date-only mode; && binds tighter than ||, so each mode has its own test.
                // In date-time mode 09:00 to 09:00 fails.
                if (enableModifyStartDate && !startDateCanEarlyThanNow && startTime <= System.currentTimeMillis()) {
                    Toast.makeText(SetDateSpanActivity.this, R.string.event_start_date_error, Toast.LENGTH_LONG).show();
                } else if (onlySetDate && endTime < startTime || !onlySetDate && endTime <= startTime) {
                    Toast.makeText(SetDateSpanActivity.this, R.string.event_end_date_error, Toast.LENGTH_LONG).show();
                } else {
                    Intent data = new Intent();
                    data.putExtra(RESULT_START_DATE, startTime);
                    data.putExtra(RESULT_END_DATE, endTime);
                    setResult(RESULT_OK, data);
                    finish();
                }

            }
        });
        item.setActionView(v);

        return true;
    }

    @OnClick({R.id.layout_start_date, R.id.layout_end_date})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_start_date:
                // When the start is locked, a message is shown and dateType stays unchanged.
                if (!enableModifyStartDate) {
                    Toast.makeText(this,R.string.event_the_event_already_started, Toast.LENGTH_SHORT).show();
                } else {
                    dateType = 0;
                    selectDate(dateType);
                }
                break;
            case R.id.layout_end_date:
                dateType = 1;
                selectDate(dateType);
                break;
            default:
                break;
        }
    }

    /**
     * Highlights the edited row and dims the other one. The picker receives a type (date only or
     * date and time), a limit and the current value as its default. The limit is unlimited only
     * when past starts are allowed; otherwise it is "later than now" for both sides.
     */
    private void selectDate(int dateType) {
        long default_millis=0;
        if (dateType == 0) {
            default_millis=startTime;
            layoutStartDate.setBackgroundColor(getResources().getColor(R.color.event_blue));
            textViewStartDate1.setTextColor(-1);
            textViewStartDate2.setTextColor(-1);
            textViewStartDate3.setTextColor(-1);
            layoutEndDate.setBackgroundColor(Color.WHITE);
            textViewEndDate1.setTextColor(0xff494949);
            textViewEndDate2.setTextColor(0xff494949);
            textViewEndDate3.setTextColor(0xff494949);
            // Records the current span, clamped at zero, before a new start is picked; for example
            // 09:00 to 18:00 gives 9 hours.
            time_difference = this.endTime - this.startTime;
            if (time_difference < 0) {
                time_difference = 0;
            }
        } else if(dateType==1){
            default_millis=endTime;
            layoutStartDate.setBackgroundColor(Color.WHITE);
            textViewStartDate1.setTextColor(0xff494949);
            textViewStartDate2.setTextColor(0xff494949);
            textViewStartDate3.setTextColor(0xff494949);
            layoutEndDate.setBackgroundColor(getResources().getColor(R.color.event_blue));
            textViewEndDate1.setTextColor(-1);
            textViewEndDate2.setTextColor(-1);
            textViewEndDate3.setTextColor(-1);
        }
        Intent intent = new Intent(this, TimePickerActivity2.class);
        intent.putExtra("PickerType", onlySetDate ? TimePickerActivity2.PICKER_TYPE_ONLY_DATE : TimePickerActivity2.PICKER_TYPE_DATE_TIME);
        intent.putExtra("Limit", startDateCanEarlyThanNow ? TimePickerActivity2.LIMIT_UNLIMITED : TimePickerActivity2.LIMIT_GREATER_THAN_CURRENT_TIME);
        intent.putExtra("DefaultMillis", default_millis);
        startActivityForResult(intent, REQ_CODE_PICK_TIME);
    }

    /**
     * In date-only mode the time is cut to local midnight. The time and date texts of the chosen
     * side are set, while the first text view of each row is left alone. A start is always
     * accepted. An end is kept only if it is after the start, or equal to it in date-only mode;
     * otherwise a message is shown and the previous end stays.
     */
    private void setDate(long time, int date_type) {
        if(onlySetDate) {
            time = getDateWithoutTime(time);
        }
        final String sdate = TimeUtil.fromatMillisecond("yyyy/MM/dd", time);
        final String stime = TimeUtil.fromatMillisecond("HH:mm", time);
        if (date_type == 0) {
            startTime = time;
            textViewStartDate2.setText(stime);
            textViewStartDate3.setText(sdate);
            // The end moves only when the new start reaches it. With 09:00 to 18:00 and a new
            // start of 20:00, the end becomes 05:00 the next day. The recursive call passes the
            // end check because time_difference is above zero.
            if (time_difference > 0 && startTime >= endTime) {
                setDate(startTime + time_difference, 1);
            }
        } else if (date_type == 1) {
            if(time > startTime || (onlySetDate && time == startTime)) {
                endTime = time;
                textViewEndDate2.setText(stime);
                textViewEndDate3.setText(sdate);
            } else {
                Toast.makeText(this, R.string.event_end_date_error, Toast.LENGTH_LONG).show();
            }
        }


    }

    /**
     * Zeroes the time-of-day fields in the default time zone, giving local midnight of the same
     * day; for example 14:35 becomes 00:00 on the same date.
     */
    private long getDateWithoutTime(long datetime) {
        Calendar cale = Calendar.getInstance();
        cale.setTimeInMillis(datetime);
        cale.set(Calendar.HOUR, 0);
        cale.set(Calendar.HOUR_OF_DAY, 0);
        cale.set(Calendar.MINUTE, 0);
        cale.set(Calendar.SECOND, 0);
        cale.set(Calendar.MILLISECOND, 0);
        long result = cale.getTimeInMillis();
        // Logs the input and output millis at debug level.
        Lg.d("teststh/datetime/" + datetime + "/" + result);
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("state_start_time", startTime);
        outState.putLong("state_end_time", endTime);
        outState.putInt("state_date_type", dateType);
        outState.putLong("state_time_difference", time_difference);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQ_CODE_PICK_TIME) {
            // A missing "PickerResult" gives 0, which is passed to setDate for the side in
            // dateType.
            long time = data.getLongExtra("PickerResult", 0);
            setDate(time, dateType);
        }
    }

}

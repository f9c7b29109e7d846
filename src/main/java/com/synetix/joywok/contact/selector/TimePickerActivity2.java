/*
 * Lets the user pick a date, and in date-time mode then a time, and returns the result in
 * milliseconds under PICKER_RESULT. If the choice breaks the limit from the intent, it shows a
 * message and finishes instead. onCreate builds both dialogs from the default time and shows the
 * date dialog. onDateSet routes to dateTime(), which opens the time dialog, or to date(), which
 * returns the end of the picked day. A Handler poll keyed to the number counter finishes the
 * activity once neither dialog is visible, which covers dismissing a dialog without choosing.
 */
package com.synetix.joywok.contact.selector;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.helper.TimeHelper;
import com.synetix.joywok.util.TimeUtil;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.Calendar;

public class TimePickerActivity2 extends FragmentActivity implements
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {
    /**
     * Values for the LIMIT_TYPE extra. Any other value skips every check and accepts the choice.
     */
    public static final int LIMIT_GREATER_THAN_CURRENT_TIME = 1;
    public static final int LIMIT_LESS_THAN_CURRENT_TIME = 2;
    public static final int LIMIT_UNLIMITED = 3;
    /**
     * Values for the PICKER_TYPE extra. onDateSet handles only these two, so any other value opens
     * no time dialog and sends no result.
     */
    public static final int PICKER_TYPE_DATE_TIME = 0;
    public static final int PICKER_TYPE_ONLY_DATE = 1;
    public static final String PICKER_TYPE = "PickerType";
    public static final String DEFAULT_MILLIS = "DefaultMillis";
    public static final String LIMIT_TYPE = "Limit";
    public static final String PICKER_RESULT = "PickerResult";

    public static final String DATEPICKER_TAG = "datepicker";
    public static final String TIMEPICKER_TAG = "timepicker";
    private int type;
    private long default_millis;
    private int limit;

    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;

    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;

    private Calendar calendar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra(PICKER_TYPE, PICKER_TYPE_DATE_TIME);
        // Without this extra the current time is the default, and an explicit 0 also leaves the
        // calendar at the current time.
        default_millis = getIntent().getLongExtra(DEFAULT_MILLIS, System.currentTimeMillis());
        limit = getIntent().getIntExtra(LIMIT_TYPE, LIMIT_GREATER_THAN_CURRENT_TIME);

        calendar = Calendar.getInstance();

        if(default_millis != 0){
            calendar.setTimeInMillis(default_millis);
        }


        datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), isVibrate());
        timePickerDialog = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false, false);

        datePickerDialog.setVibrate(isVibrate());
        datePickerDialog.setYearRange(1902, 2037);
        datePickerDialog.setCloseOnSingleTapDay(isCloseOnSingleTapDay());
        // Shown only on a fresh start; after recreation the fragment manager restores a dialog
        // that was showing.
        if (savedInstanceState == null) {
            datePickerDialog.show(getSupportFragmentManager(), DATEPICKER_TAG);
        }


        // Restored dialogs are new fragment instances, so this activity is set again as their
        // listener, and they replace the dialogs created above. The saved date lets onTimeSet
        // still build the full time.
        if (savedInstanceState != null) {
            mYear = savedInstanceState.getInt("mYear");
            mMonth = savedInstanceState.getInt("mMonth");
            mDay = savedInstanceState.getInt("mDay");
            DatePickerDialog dpd = (DatePickerDialog) getSupportFragmentManager().findFragmentByTag(DATEPICKER_TAG);
            if (dpd != null) {
                dpd.setOnDateSetListener(this);
                datePickerDialog = dpd;
            }

            TimePickerDialog tpd = (TimePickerDialog) getSupportFragmentManager().findFragmentByTag(TIMEPICKER_TAG);
            if (tpd != null) {
                tpd.setOnTimeSetListener(this);
                timePickerDialog = tpd;
            }
        }





        // The first poll comes after one second and carries what 0, which matches number's
        // starting value.
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    private boolean isVibrate() {
        return true;
    }

    private boolean isCloseOnSingleTapDay() {
        return false;
    }

    private boolean isCloseOnSingleTapMinute() {
        return false;
    }

    @Override
    public void onDateSet(DatePickerDialog date, int year, int month, int day) {
        mYear = year;
        mMonth = month;
        mDay = day;

        switch (type){
            case PICKER_TYPE_DATE_TIME:
                dateTime();
                break;

            case PICKER_TYPE_ONLY_DATE:
                date();
                break;
        }
    }

    /**
     * Counts poll messages. Only a message whose what equals the current value continues the poll,
     * so raising it makes older pending messages stale.
     */
    private int number = 0;
    private void dateTime() {
        number++;
        Calendar mcalendar = Calendar.getInstance();
        // Uses the last second of the chosen day, so a day counts as later than now until that day
        // has fully passed.
        mcalendar.set(mYear,  mMonth,  mDay,  23,  59,  59);
        long ntime = mcalendar.getTimeInMillis();
        long systime = TimeHelper.getSystime();

        boolean boo = true;
        int strid = R.string.time_picker_error_msg_more_today;
        String nDate = TimeUtil.fromatMillisecond("yyyy/MM/dd", ntime);
        String sDate = TimeUtil.fromatMillisecond("yyyy/MM/dd", systime);
        // If the chosen day is today, the day check is skipped in every limit mode and onTimeSet
        // decides. For example, with LIMIT_LESS_THAN_CURRENT_TIME, today's 23:59:59 is later than
        // now, but the time dialog still opens.
        if(!nDate.equals(sDate)){
            if(limit == LIMIT_GREATER_THAN_CURRENT_TIME){
                boo = ntime > systime ? true:false;
                strid = R.string.time_picker_error_msg_more_today;
            }else if(limit == LIMIT_LESS_THAN_CURRENT_TIME){
                boo = ntime < systime ? true:false;
                strid = R.string.time_picker_error_msg_less_today;
            }else if (limit == LIMIT_UNLIMITED){
                boo = true;
            }
        }


        if(boo) {
            timePickerDialog.setVibrate(isVibrate());
            timePickerDialog.setCloseOnSingleTapMinute(isCloseOnSingleTapMinute());
            timePickerDialog.show(getSupportFragmentManager(), TIMEPICKER_TAG);
        }else{
            Toast.makeText(this, strid, Toast.LENGTH_LONG).show();
            finish();
        }

        // Starts a new poll chain. If number was 0, it becomes 1 above and 2 here, so a pending
        // what-0 message is ignored and only the what-2 poll, due in 500 ms, counts.
        handler.sendEmptyMessageDelayed(++number, 500);
    }

    private void date(){
        Calendar mcalendar = Calendar.getInstance();
        // The returned value is the last second of the chosen day. With
        // LIMIT_GREATER_THAN_CURRENT_TIME, today passes until its final second and yesterday
        // fails.
        mcalendar.set(mYear,  mMonth,  mDay,  23,  59,  59);
        long ntime = mcalendar.getTimeInMillis();
        long time = TimeHelper.getSystime();
        boolean boo = true;
        int strid = R.string.time_picker_error_msg_more_today;
        if(limit == LIMIT_GREATER_THAN_CURRENT_TIME){
            boo = ntime > time ? true:false;
            strid = R.string.time_picker_error_msg_more_today;
        }else if(limit == LIMIT_LESS_THAN_CURRENT_TIME){
            boo = ntime < time ? true:false;
            strid = R.string.time_picker_error_msg_less_today;
        }else if (limit == LIMIT_UNLIMITED){
            boo = true;
        }

        if(boo){
            Intent data = new Intent();
            data.putExtra(PICKER_RESULT, ntime);
            setResult(RESULT_OK, data);
            finish();
        }else{
            Toast.makeText(this, strid, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        mHour = hourOfDay;
        mMinute = minute;

        Calendar mcalendar = Calendar.getInstance();
        // Seconds and milliseconds are not set here, so they keep the current clock values from
        // getInstance().
        mcalendar.set(mYear,  mMonth,  mDay,  mHour,  mMinute);
        long ntime = mcalendar.getTimeInMillis();
        long systime = TimeHelper.getSystime();
        boolean boo = true;
        int strid = R.string.time_picker_error_msg_more_today;
        // The full date and time is checked here, so a pick of today in date-time mode is finally
        // judged by hour and minute.
        if(limit == LIMIT_GREATER_THAN_CURRENT_TIME){
            boo = ntime > systime ? true:false;
            strid = R.string.time_picker_error_msg_more_today;
        }else if(limit == LIMIT_LESS_THAN_CURRENT_TIME){
            boo = ntime < systime ? true:false;
            strid = R.string.time_picker_error_msg_less_today;
        }else if (limit == LIMIT_UNLIMITED){
            boo = true;
        }

        if(boo) {
            Intent data = new Intent();
            data.putExtra(PICKER_RESULT, ntime);
            setResult(RESULT_OK, data);
            finish();
        }else{
            Toast.makeText(this, strid, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private boolean isFinish = false;
    // Polls every 500 ms and finishes the activity once both pickers have been dismissed
    Handler handler = new Handler(){
        public void handleMessage(Message message){
            super.handleMessage(message);
            // Messages from a stale chain, or any that arrive after onDestroy has set isFinish,
            // are ignored.
            if(!isFinish && message.what == number){
                // No dialog showing means the user dismissed it, so the activity finishes with
                // whatever result was already set, or none.
                if(!datePickerDialog.isVisible() && !timePickerDialog.isVisible()){
                    finish();
                }else{
                    // Each re-post uses a new number, which keeps a single poll chain alive.
                    handler.sendEmptyMessageDelayed(++number, 500);
                }
            }
        }
    };



    @Override
    public void finish() {
        super.finish();
        // Every exit goes through finish(), so the fade transition applies to all of them.
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("TIME", "onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the picked date is saved, because hour and minute arrive fresh in onTimeSet.
        outState.putInt("mYear", mYear);
        outState.putInt("mMonth", mMonth);
        outState.putInt("mDay", mDay);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("TIME", "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler checks this flag first, so the poll stops calling finish once the activity
        // is destroyed.
        isFinish = true;
        Log.i("TIME", "onDestroy");
    }
}

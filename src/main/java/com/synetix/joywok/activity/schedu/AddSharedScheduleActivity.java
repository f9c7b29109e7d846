/*
 * Shows one schedule that another user shared and lets the current user add it to their own
 * calendar. onCreate reads the schedule id from the "app_id" extra and closes at once when it is
 * missing or empty. Otherwise reqScheduInfo fetches the schedule while a waiting dialog is shown.
 * showScheduInfo then fills the app bar and a single schedule card and decides whether to offer
 * the add button, and doAddScheduToMyCalendar sends the add request. mSchedule holds the loaded
 * schedule; once its add_flag is 1, further add requests are blocked.
 */
package com.synetix.joywok.activity.schedu;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMSchedule;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.ScheduleWrap;
import com.synetix.joywok.net.ScheduleReq;
import com.synetix.joywok.net.core.BaseReqCallback;

import java.util.Calendar;

/** 添加别人分享的日程 */
public class AddSharedScheduleActivity extends BaseActionBarActivity {
    /**
     * Key of an int extra. When the extra is absent, notifyKey keeps 0; the value 11 keeps the add
     * controls hidden.
     */
    public static final String INTENT_EXTRA_NOTIFY_KEY = "extra_notify_ket";

    private ViewGroup scheduViewContainer = null;
    private View remaindView = null;

    private View lay_add_schedu = null;
    private View lay_add_schedu_icon = null;
    private TextView lay_add_schedu_text = null;

    private String scheduId = null;
    private int notifyKey = 0;

    private JMSchedule mSchedule = null;

    /**
     * Initialised first with a null date, then called again with the schedule's start time once it
     * has loaded.
     */
    private ScheduAppbarInitiator appbarInitiator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_shared_schedu);

        View headerview = findViewById(R.id.app_bar);
        appbarInitiator = new ScheduAppbarInitiator(this, headerview);
        appbarInitiator.initAppbarViews(null);

        initViews();

        Intent intent = getIntent();
        scheduId = intent.getStringExtra("app_id");
        notifyKey = intent.getIntExtra(INTENT_EXTRA_NOTIFY_KEY, notifyKey);

        if (TextUtils.isEmpty(scheduId)) {
            finish();

        } else {
            //请求日程信息
            reqScheduInfo();
        }

    }

    private void initViews() {
        scheduViewContainer = (ViewGroup)findViewById(R.id.schedu_view_container);

        remaindView = findViewById(R.id.tv_add_remainder);

        lay_add_schedu = findViewById(R.id.lay_add_schedu);
        lay_add_schedu_icon = findViewById(R.id.lay_add_schedu_icon);
        lay_add_schedu_text = (TextView)findViewById(R.id.lay_add_schedu_text);

        // The reminder and the add button start hidden (INVISIBLE keeps their space), and the icon
        // starts gone. They stay that way until showScheduInfo knows whether the schedule is
        // already added.
        remaindView.setVisibility(View.INVISIBLE);
        lay_add_schedu_icon.setVisibility(View.GONE);
        lay_add_schedu.setVisibility(View.INVISIBLE);

        lay_add_schedu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAddScheduToMyCalendar();
            }
        });
    }

    private void reqScheduInfo() {
        JWDialog.showDialog(this, getResources().getString(R.string.app_waiting));
        // A success without a schedule, including a null wrap, shows the empty view. onFailed only
        // shows a toast. Both paths leave dismissing the waiting dialog to onCompleted.
        ScheduleReq.scheduInfo2(this, scheduId, new BaseReqCallback<ScheduleWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                boolean success = false;
                if (wrap != null) {
                    final JMSchedule schedu = ((ScheduleWrap) wrap).schedule;
                    if (schedu != null) {
                        success = true;
                        showScheduInfo(schedu);
                    }
                }
                if (!success) {
                    //显示空视图
                    showEmptyView();
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(AddSharedScheduleActivity.this.getApplicationContext(), "ERROR!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public Class getWrapClass() {
                return ScheduleWrap.class;
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }
        });
    }

    private void showEmptyView() {
        View lay_empty_view = findViewById(R.id.lay_empty_view);

        lay_empty_view.setVisibility(View.VISIBLE);
    }

    private void showScheduInfo(final JMSchedule schedu) {
        mSchedule = schedu;

        Calendar calendar = Calendar.getInstance();
        // start_time is in seconds and is multiplied as a long to get milliseconds; for example,
        // 1,500,000,000 becomes 1,500,000,000,000.
        calendar.setTimeInMillis((long)schedu.start_time * 1000L);
        appbarInitiator.initAppbarViews(calendar);

        ScheduAdapter scheduAdapter = new ScheduAdapter(this);
        // The adapter's holder is used only for its item view, which is added straight into the
        // container.
        View scheduView = scheduAdapter.bindData(mSchedule, null, false).itemView;
        scheduViewContainer.addView(scheduView);

        // With notify key 11, neither the reminder nor the add button is shown. Otherwise an
        // already added schedule goes straight to the added state, and any other schedule shows
        // both the reminder and the clickable add button.
        if (notifyKey != 11) {
            if (mSchedule.add_flag == 1) {
                doScheduHasAdded();
            } else {
                remaindView.setVisibility(View.VISIBLE);
                lay_add_schedu.setVisibility(View.VISIBLE);
            }
        }
    }

    private void doAddScheduToMyCalendar() {
        // Taps are ignored before the schedule loads and after it has been added, so no add
        // request is sent for a schedule already marked added.
        if (mSchedule == null || mSchedule.add_flag == 1) {
            return;
        }

        JWDialog.showDialog(this, getResources().getString(R.string.app_waiting));
        ScheduleReq.addScheduToMine(this, mSchedule.id, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);

                // Only a status code of 0 counts as added. A missing wrap or missing status is
                // treated as a failure.
                if (wrap != null && wrap.jmStatus != null
                        && wrap.jmStatus.code == 0) {
                    doScheduHasAdded();
                } else {
                    onAddFailed();
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(AddSharedScheduleActivity.this.getApplicationContext(), "ERROR!", Toast.LENGTH_SHORT).show();
                onAddFailed();
            }

            @Override
            public Class getWrapClass() {
                return BaseWrap.class;
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }
        });
    }

    private void doScheduHasAdded() {
        // Setting add_flag makes later taps return early. The row also stops being clickable,
        // loses its background and shows the success icon and text.
        mSchedule.add_flag = 1;
        lay_add_schedu_icon.setBackgroundResource(R.drawable.schedule_addsuccess);
        lay_add_schedu_text.setText(R.string.schedu_add_shared_add_success);
        lay_add_schedu_text.setTextColor(getResources().getColor(R.color.globle_color_blue));
        lay_add_schedu.setBackgroundColor(0);
        lay_add_schedu.setClickable(false);

        lay_add_schedu_icon.setVisibility(View.VISIBLE);
        lay_add_schedu.setVisibility(View.VISIBLE);
        remaindView.setVisibility(View.INVISIBLE);
    }

    private void onAddFailed() {
        // Only the icon and text change here. The button stays visible and clickable, so the user
        // can tap it to try again.
        lay_add_schedu_icon.setBackgroundResource(R.drawable.schedule_addfailed);
        lay_add_schedu_text.setText(R.string.schedu_add_shared_add_fail);

        lay_add_schedu_icon.setVisibility(View.VISIBLE);
    }

}

/*
 * Sets up a collapsing schedule app bar header. The constructor installs the header's toolbar as
 * the action bar with an empty title and finds the date texts; initAppbarViews writes the weekday,
 * the two-digit day and the month name. enableLinkage moves the three texts from their start
 * positions toward end positions as the bar collapses. calculateMove computes the end positions
 * after layout and stores them in each view's tag as ViewMoveData, and the offset listener skips
 * any view whose tag is not yet set.
 */
package com.synetix.joywok.activity.schedu;

import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.synetix.joywok.R;

import java.util.Calendar;
import java.util.Date;

public class ScheduAppbarInitiator {
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1, so SUNDAY (1) maps to index 0.
     */
    private static final String[] WEEK_DATE = {
            "Sun", // SUNDAY
            "Mon", // MONDAY
            "Tues", // TUESDAY
            "Wed", // WEDNESDAY
            "Thur", // THURSDAY
            "Fri", // FRIDAY
            "Sat" // SATURDAY
    };

    /**
     * Indexed directly by Calendar.MONTH, which is 0-based with JANUARY as 0.
     */
    private static final String[] MONTH = {
            "JANUARY", // JANUARY
            "FEBRUARY", // FEBRUARY
            "MARCH", // MARCH
            "APRIL", // APRIL
            "MAY", // MAY
            "JUNE", // JUNE
            "JULY", // JULY
            "AUGUST", // AUGUST
            "SEPTEMBER", // SEPTEMBER
            "OCTOBER", // OCTOBER
            "NOVEMBER", // NOVEMBER
            "DECEMBER", // DECEMBER
    };

    private Toolbar mToolbar = null;
    private TextView mWeekDayText = null;
    private TextView mMonthDayText = null;
    private TextView mMonthText = null;
    private AppBarLayout mAppBarLayout = null;
    public ScheduAppbarInitiator(AppCompatActivity activity, View headerView) {
        mToolbar = headerView.findViewById(R.id.toolbar);
        activity.setSupportActionBar(mToolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.setTitle("");
        mWeekDayText = headerView.findViewById(R.id.tv_week_day);
        mMonthDayText = headerView.findViewById(R.id.tv_month_day);
        mMonthText = headerView.findViewById(R.id.tv_month);
        mAppBarLayout = headerView.findViewById(R.id.app_bar);
    }
    
    public void initAppbarViews(Calendar cal) {
        // A null calendar means today.
        if (cal == null) {
            cal = Calendar.getInstance();
            cal.setTime(new Date());
        }
        // e.g. Wednesday has DAY_OF_WEEK 4, giving index 3, "Wed"; the clamp keeps the index from
        // going below 0.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (dayOfWeek < 0) {
            dayOfWeek = 0;
        }
        mWeekDayText.setText(WEEK_DATE[dayOfWeek]);
        int monthDay = cal.get(Calendar.DATE);
        // Zero-padded to two digits, e.g. 5 becomes "05".
        mMonthDayText.setText(String.format("%02d", monthDay));
        int month = cal.get(Calendar.MONTH);
        mMonthText.setText(MONTH[month]);
    }
    
    public void enableLinkage() {
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                /*
                 * verticalOffset, 从0逐渐变成负数, 最小值为appbar的总高度的负数 原理：首先获取appbar的总高度，然后计算偏移量占总高度的百分比
                 * percentage, 再通过这个百分比乘以移动距离，再加上初始位置， 即为当前应该位于的y值
                 */
                int maxScroll = appBarLayout.getTotalScrollRange();
                // e.g. with a total scroll range of 300 and an offset of -150 the percentage is
                // 0.5, so each text sits halfway between its start and end positions.
                float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;
                ViewMoveData td = (ViewMoveData) mMonthDayText.getTag();
                if (td != null) {
                    mMonthDayText.setY((td.finalY - td.initY) * percentage + td.initY);
                }
                td = (ViewMoveData) mWeekDayText.getTag();
                if (td != null) {
                    mWeekDayText.setX((td.finalX - td.initX) * percentage + td.initX);
                    mWeekDayText.setY((td.finalY - td.initY) * percentage + td.initY);
                }
                td = (ViewMoveData) mMonthText.getTag();
                if (td != null) {
                    mMonthText.setX((td.finalX - td.initX) * percentage + td.initX);
                    mMonthText.setY((td.finalY - td.initY) * percentage + td.initY);
                }
            }
        });
        // Posted so calculateMove runs after layout, when getX, getY and the heights hold measured
        // values instead of zeros.
        mAppBarLayout.post(new Runnable() {


            @Override
            public void run() {
                calculateMove();
            }
        });
    }
    
    private void calculateMove() {
        ViewMoveData md = new ViewMoveData();
        // The day number moves only vertically; its end Y centers it on the toolbar's middle line
        // at the bottom of the bar, i.e. bar height minus half the toolbar height minus half the
        // text height, using integer division on the heights.
        md.initY = mMonthDayText.getY();
        md.finalY = mAppBarLayout.getHeight() - mToolbar.getHeight() / 2 -
                + mMonthDayText.getHeight() / 2;
        mMonthDayText.setTag(md);

        md = new ViewMoveData();
        md.initX = mWeekDayText.getX();
        md.initY = mWeekDayText.getY();
        // The weekday text ends just right of the day number, with a 7 px gap.
        md.finalX = md.initX + mMonthDayText.getWidth() + 7;
        md.finalY = mAppBarLayout.getHeight() - mToolbar.getHeight() / 2
                - mWeekDayText.getHeight() / 2;
        mWeekDayText.setTag(md);

        ViewMoveData md2 = new ViewMoveData();
        md2.initX = mMonthText.getX();
        md2.initY = mMonthText.getY();
        // The month text ends after the weekday text, keeping half of its original horizontal
        // distance from it.
        md2.finalX = md.finalX + mWeekDayText.getWidth() + (md2.initX - md.initX) / 2;
        md2.finalY = mAppBarLayout.getHeight() - mToolbar.getHeight() / 2
                - mMonthText.getHeight() / 2;
        mMonthText.setTag(md2);
    }

    /* 
     * view移动"距离"实体类
     */
    class ViewMoveData {
        public float initX = 0;    // view初始位置x
        public float initY = 0;    // view初始位置y
        public float finalX = 0;    // view最终位置x
        public float finalY = 0;    // view最终位置y
    }
}

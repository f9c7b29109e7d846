/*
 * Shows a seven-day strip for the week that contains a given date and tracks which day in it is
 * selected. setWeekTime turns the date into seven day-of-month numbers with MonthDisplayHelper.
 * The cells show those numbers once inflated, so setWeekTime may be called before or after
 * onCreateView. A tap stores the index, repaints the selection, calls the optional listener and
 * posts a DaySelectedEvent on the default EventBus. Every attached instance, this one included,
 * receives that event in onWeekEvent and moves its own selection to match.
 */
package com.synetix.joywok.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.MonthDisplayHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synetix.joywok.R;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/** 顶部的周显示 */
public class ScheduWeekHeaderFragment extends Fragment {
    /**
     * View ids of the seven cells, Sunday first, to match the MonthDisplayHelper columns used in
     * initDatas. A position in this array is the day index used by every other member.
     */
    private static final int[] mDayRedioIds = new int[] {R.id.day_tv_0, R.id.day_tv_1, R.id.day_tv_2,
                                                        R.id.day_tv_3, R.id.day_tv_4, R.id.day_tv_5,
                                                        R.id.day_tv_6};

    /**
     * Cell views and their day-of-month numbers, both indexed like the id array. mDays stays all
     * zero until a week time is set.
     */
    private View[] mDayRedios = new View[mDayRedioIds.length];
    private int[] mDays = new int[mDayRedioIds.length];

    private View mView = null;

    /**
     * Selected cell, 0 to 6. It is kept even while no view exists, so initViews can apply it
     * later.
     */
    private int mCurrDayIndex = 0;
    private Calendar mWeekCalendar = null;

    private OnDaySelectListener mDaySelectListener = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The view is inflated once and then reused each time the fragment's view is created
        // again, so cell texts and selection survive.
        if (mView == null) {
            initViews(inflater);
        }

        return mView;
    }

    @Override
    public void onAttach(Context context) {
        // Registration lasts for the whole attachment and pairs with the unregister in onDetach.
        // EventBus throws if the same subscriber registers twice.
        super.onAttach(context);
        //注册事件
        EventBus.getDefault().register(this);
    }
    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    private void initViews(LayoutInflater inflater) {
        // Inflated without a parent. showDayTexts casts the cells to TextView, so each id must
        // name a TextView in this layout.
        mView = inflater.inflate(R.layout.frag_schedule_week_header, null);

        for (int i = 0; i < mDayRedioIds.length; i++) {
            mDayRedios[i] = mView.findViewById(mDayRedioIds[i]);
            mDayRedios[i].setOnClickListener(mDayClickListener);
        }

        // Days are shown here only if setWeekTime already ran; otherwise setWeekTime shows them
        // itself.
        if (mWeekCalendar != null) {
            showDayTexts();
        }

        updateDayViews();
    }

    private View.OnClickListener mDayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCurrDayIndex = getSelectDayIndex(v);
            updateDayViews();

            // The listener is called before the event is posted. The post also reaches this
            // fragment, where onWeekEvent sees the same index and does nothing.
            if (mDaySelectListener != null) {
                mDaySelectListener.onDaySelect(mCurrDayIndex);
            }
            //调用事件管理器，
            EventBus.getDefault().post(new DaySelectedEvent(mCurrDayIndex));
        }
    };

    public void setOnDaySelectListener(OnDaySelectListener listener) {
        mDaySelectListener = listener;
    }

    public void setWeekTime(Calendar calendar) {
        mWeekCalendar = calendar;
        initDatas();
        if (mView != null) {
            showDayTexts();
        }
    }

    public void setSelectDayIndex(int index) {
        // Indexes outside 0..6, and the current index, are ignored. With no view yet the index is
        // only stored, and initViews paints it.
        if (index < 0 || index > 6 || mCurrDayIndex == index) {
            return;
        }
        mCurrDayIndex = index;
        if (mView != null) {
            updateDayViews();
        }
    }

    private void initDatas() {
        if (mWeekCalendar != null) {
            int year = mWeekCalendar.get(Calendar.YEAR);
            int month = mWeekCalendar.get(Calendar.MONTH);
            int date = mWeekCalendar.get(Calendar.DATE);

            // The month is laid out in weeks that start on Sunday, and the row that holds the date
            // is the week shown. For example, if the 1st falls on a Wednesday it sits in row 0,
            // column 3; getDayAt then returns the last three days of the previous month for
            // columns 0 to 2, followed by 1 to 4.
            final MonthDisplayHelper mdHelper = new MonthDisplayHelper(year, month, 1);
            int thisDate = mWeekCalendar.get(Calendar.DATE);
            int thisRow = mdHelper.getRowOf(thisDate);
            int thisCol = mdHelper.getColumnOf(thisDate);

            // The passed Calendar is cleared and reset to the same date, so the caller's own
            // object ends up at the start of that day.
            mWeekCalendar.clear();
            mWeekCalendar.set(Calendar.YEAR, year);
            mWeekCalendar.set(Calendar.MONTH, month);
            mWeekCalendar.set(Calendar.DATE, date);

            long theDay = mWeekCalendar.getTimeInMillis();
            final long oneDay = 86400000L;

            if (thisCol != 0) {
                theDay -= oneDay * thisCol;
            }

            for (int i = 0;i < mDayRedioIds.length; i++) {
                mDays[i] = mdHelper.getDayAt(thisRow, i);
                theDay += oneDay;
            }
        }
    }

    /**
     * Each cell gets its number, and the current cell is marked selected. Other cells are not
     * unselected here; updateDayViews does that.
     */
    private void showDayTexts() {
        for (int i = 0; i < mDayRedioIds.length; i++) {
            ((TextView)mDayRedios[i]).setText(String.valueOf(mDays[i]));

            if (mCurrDayIndex == i) {
                mDayRedios[i].setSelected(true);
            }
        }
    }

    private void updateDayViews() {
        for (int i = 0; i < mDayRedios.length; i++) {
            mDayRedios[i].setSelected(mCurrDayIndex == i);
        }
    }

    /**
     * An id that matches no cell falls back to index 0.
     */
    private int getSelectDayIndex(View view) {
        for (int i = 0; i < mDayRedioIds.length; i++) {
            if (view.getId() == mDayRedioIds[i]) {
                return i;
            }
        }
        return 0;
    }
    /**
     * Delivered on the main thread. The inequality check skips the fragment's own posts, because
     * the click handler has already set the index.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWeekEvent(DaySelectedEvent event){
        if(mCurrDayIndex != event.selectIndex){
            setSelectDayIndex(event.selectIndex);
        }
    }

    public interface OnDaySelectListener {
        public void onDaySelect(int index);
    }

    public static class DaySelectedEvent{
        public int selectIndex = 0;
        public  DaySelectedEvent(int index){
            selectIndex = index;
        }
    }
}

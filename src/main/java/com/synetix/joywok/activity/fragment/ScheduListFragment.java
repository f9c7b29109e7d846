/*
 * Shows the schedules of one day in a list, with an empty-state message when there are none.
 * resetDatas sets the day and a type of 0 or 1, clears the list and requests that day's schedules
 * through ScheduleReq, or waits for onAttach when no context is known yet. A response replaces
 * mData only if type and day still match the request, and updateScheduViews then refreshes list
 * and empty state. EventBus events about changed schedules or a new type call resetDatas again
 * with the current day.
 */
package com.synetix.joywok.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.schedu.CalendarListActivity;
import com.synetix.joywok.activity.shortcut.ScheduTaskAdapter;
import com.synetix.joywok.data.JMSchedule;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.SchedusWrap;
import com.synetix.joywok.events.CalendarEvent;
import com.synetix.joywok.net.ScheduleReq;
import com.synetix.joywok.net.core.BaseReqCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScheduListFragment extends Fragment {

    private View mView = null;

    private View mEmptyLayout = null;
    private TextView mEmptyDescTv = null;
    private Context mContext = null;

    private RecyclerView mRecyclerView = null;
    private ScheduTaskAdapter mScheduAdapter = null;
    /**
     * Replaced as a whole by each accepted response, which supplies an empty list in place of
     * null, and read by the adapter on every bind.
     */
    private List<JMSchedule> mData = new ArrayList<>();

    private int mScheduType = 0;
    private long mDayTimestamp = 0;
    /**
     * Set by resetDatas when no context exists yet, so the request runs from onAttach instead.
     */
    private boolean delayReqOnAttach = false;
    /**
     * Only stored and handed back to resetDatas by the event handlers.
     */
    private int mPosition = -1;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.flag_schedu_list, null);
            initViews();
        }

        // Runs on every view creation so the empty state matches data that may have loaded while
        // no view existed.
        updateScheduViews();

        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        EventBus.getDefault().register(this);

        mContext = context;
        if (delayReqOnAttach) {
            delayReqOnAttach = false;
            doReqData();
        }
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    public void resetDatas(int position, int scheduType, long timestamp) {
        // Other types and a non-positive timestamp are ignored without clearing anything, which
        // also makes event-driven reloads do nothing before a day has been set.
        if ((scheduType == 0 || scheduType == 1) && timestamp > 0) {
            mPosition = position;
            mScheduType = scheduType;
            mDayTimestamp = timestamp;
            // The list empties at once so the previous day's rows never show under the new day.
            mData.clear();
            mRecyclerAdapter.notifyDataSetChanged();

            if (mContext != null) {
                doReqData();
            } else {
                delayReqOnAttach = true;
            }
        }
    }

    public void cleanDatas(){
        mData.clear();
        mRecyclerAdapter.notifyDataSetChanged();
    }

    private void doReqData() {
        // mDayTimestamp is in milliseconds, while the request takes seconds up to the next local
        // midnight, so a day with a clock change is 23 or 25 hours. Example: 1,700,000,000,000 ms
        // gives 1,700,000,000 to 1,700,086,400. Int seconds cover values up to 2,147,483,647.
        int starttimestamp = (int) (mDayTimestamp / 1000);
        Calendar dayEnd = Calendar.getInstance();
        dayEnd.setTimeInMillis(mDayTimestamp);
        dayEnd.add(Calendar.DAY_OF_MONTH, 1);
        int endtimestamp = (int) (dayEnd.getTimeInMillis() / 1000);
        // Type and day are captured so that a response arriving after resetDatas has moved on can
        // be recognised and dropped.
        final int reqType = mScheduType;
        final long reqDay = mDayTimestamp;
        List<String> calendars = CalendarListActivity.shownCalendars();
        if (calendars != null && calendars.isEmpty()) { // every calendar hidden; onCreateView shows it when no view exists yet
            if (mView != null) updateScheduViews();
            return;
        }
        ScheduleReq.scheduList2(mContext, mScheduType, starttimestamp, endtimestamp, calendars, new BaseReqCallback<SchedusWrap>() {
           @Override
           public boolean onCachBack(BaseWrap wrap) {
               if (wrap != null) {
                   onSuccess(wrap);
               }
               // Cached data is passed on like a live result when present; the returned flag goes
               // to the request layer.
               return true;
           }

           @Override
           public void onSuccess(BaseWrap wrap) {
               super.onSuccess(wrap);
               if (wrap != null && reqType == mScheduType && reqDay == mDayTimestamp) {

                   List<JMSchedule> schedus = ((SchedusWrap) wrap).schedus;
                   // A response with no list is treated as an empty day, so the empty message
                   // shows.
                   mData = schedus != null ? schedus : new ArrayList<JMSchedule>();

                   updateScheduViews();
               }
           }

           @Override
           public void onFailed(String msg) {
               super.onFailed(msg);
               // After a failure the views are refreshed so the empty state of the already cleared
               // list appears.
               updateScheduViews();
           }

           @Override
           public Class getWrapClass() {
               return SchedusWrap.class;
           }
       });
    }

    /**
     * Needs initViews to have run, since it writes to mEmptyLayout and mEmptyDescTv; type 0 gets
     * one empty text and every other type the other.
     */
    private void updateScheduViews() {
        mRecyclerAdapter.notifyDataSetChanged();
        if (mData == null || mData.size() <= 0) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            if (mScheduType == 0) {
                mEmptyDescTv.setText(R.string.today_empty_desc_group);
            } else {
                mEmptyDescTv.setText(R.string.today_empty_desc_mine);
            }
        } else {
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.recycler_view);
        mEmptyLayout = mView.findViewById(R.id.layout_empty_data);
        mEmptyDescTv = (TextView) mView.findViewById(R.id.tv_empty_data_desc);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setAdapter(mRecyclerAdapter);

        // Used only for bindData, which fills each row created by mRecyclerAdapter.
        mScheduAdapter = new ScheduTaskAdapter(mContext);
    }

    /**
     * Created with the fragment so resetDatas and cleanDatas can notify it before any view exists.
     */
    private RecyclerView.Adapter<ScheduTaskAdapter.MyViewHolder> mRecyclerAdapter
            = new RecyclerView.Adapter<ScheduTaskAdapter.MyViewHolder>(){

        @Override
        public ScheduTaskAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = View.inflate(mContext, R.layout.item_today_task, null);
            return new ScheduTaskAdapter.MyViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(ScheduTaskAdapter.MyViewHolder holder, int position) {
            JMSchedule data = mData.get(position);
            mScheduAdapter.bindData(data, holder, true, mDayTimestamp);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScheduDataUpdatedEvent(CalendarEvent.ScheduDataUpdated event) {
        // A type 1 list reacts only to events of type 1, while a type 0 list reacts to every type.
        if (mScheduType == 1 && event.type != mScheduType) return;

        // Reloads when the event starts less than a day after the shown day's start, which
        // includes every earlier start, or spans that start. Example with day start 0: an event at
        // 3 h reloads, one at 30 h does not.
        if ((event.startTime - mDayTimestamp) < (24 * 60 * 60 * 1000)
                || (event.startTime <= mDayTimestamp && event.endTime >= mDayTimestamp)) {
            resetDatas(mPosition, mScheduType, mDayTimestamp);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScheduTypeSelectedEvent(CalendarEvent.ScheduTypeSelecteChanged event) {
        // Only a real change of type reloads, and resetDatas then ignores any type other than 0
        // and 1.
        if (mScheduType != event.type) {
            resetDatas(mPosition, event.type, mDayTimestamp);
        }
    }
}

/*
 * Shows a paged, pull-to-refresh list of events for one type and category, fetched through
 * EventReq and drawn by an inline BaseAdapter. loadData picks the page number and sets the
 * isRequesting guard. The shared callback stores the reply's status and either replaces or extends
 * eventList. onCompleted clears the guard and replays any refresh asked for in the meantime. The
 * adapter draws status section headers and each row's join state, and it asks for the next page
 * when the last row is bound after a full page. Refreshes also come from the swipe gesture,
 * reloadData, clearAddRefresh and RefreshEventList messages on the EventBus, which is registered
 * in onCreate and unregistered in onDestroy.
 */
package com.synetix.joywok.app.event;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMEvent;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.EventsWrap;
import com.synetix.joywok.events.RefreshEvent;
import com.synetix.joywok.helper.DateTimeHelper;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.EventReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.TimeUtil;
import com.synetix.joywok.util.XUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventListFragment extends Fragment {
    public static final String EVENT_FRAGMENT_TYPE = "EventFragmentType";
    public static final String EVENTS_CATEGORY = "EventsCategory";

    private EventBus mBus;
    private SwipeRefreshLayout mSwipeLayout;
    private ListView listView;
    private View rootView;

    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    private List<JMEvent> eventList;
    private JMStatus jmStatus;
    /**
     * Page size sent with each request. A reply holding exactly this many events is taken to mean
     * another page may follow.
     */
    private int pagesize = 20;
    /**
     * Zero-based page of the request in flight. onSuccess compares it with 0 to choose between
     * replacing the list and appending to it.
     */
    private int pageno = 0;
    /**
     * Set in loadData and cleared in onCompleted, so at most one list request runs at a time.
     */
    private boolean isRequesting = false;
    /** A refresh asked for while a request was in flight (a new range or search); run in onCompleted. */
    private boolean isRefreshPending = false;
    /**
     * Set by onSuccess from the size of the last reply; getView reads it before loading more.
     */
    private boolean isNextPage = true;
    /**
     * Set by addCreateEvent so that the next bind of row 0 draws it without a section header,
     * once.
     */
    private boolean isCreateEvent = false;
    /**
     * Whether the current request is a refresh; onCachBack reads it to decide whether cached data
     * is shown.
     */
    private boolean isRefresh;

    /**
     * Server time in milliseconds, taken from jmStatus.systime in seconds times 1000. Until the
     * first reply it holds the device clock. Each row uses it for its relative time description.
     */
    private long systime = System.currentTimeMillis();

    /**
     * Row positions where getView last drew each status header; every reply resets them to -1.
     */
    private int section1 = -1, section2 = -1, section3 = -1;

    private RelativeLayout layoutSection;
    private TextView textViewSection;

    private String mCategory;
    private int type;

    /**
     * Search text reused by loadData(boolean) and clearAddRefresh.
     */
    public String search;

    /**
     * Pull-to-refresh restarts from page 0 with the current search text.
     */
    SwipeRefreshLayout.OnRefreshListener onRefreshLIstener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadData(true);
        }
    };

    /**
     * Type and category go into the arguments Bundle, where onCreate reads them back.
     */
    public static EventListFragment newInstance(int type, String category) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(EVENT_FRAGMENT_TYPE, type);
        bundle.putSerializable(EVENTS_CATEGORY, category);
        EventListFragment eventListFragment = new EventListFragment();
        eventListFragment.setArguments(bundle);
        return eventListFragment;
    }

    /**
     * Switches to another type and category and refetches from page 0. If a request is running,
     * loadData defers the refresh until it completes.
     */
    public void reloadData(int typ, String category) {
        this.type = typ;
        mCategory = category;
        loadData(true);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold the key set by newInstance, or unboxing the null Integer throws
        // a NullPointerException.
        type = (Integer) getArguments().getSerializable(EVENT_FRAGMENT_TYPE);
        mCategory = getArguments().getString(EVENTS_CATEGORY);
        mBus = EventBus.getDefault();
        mBus.register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_event_list, container, false);
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(onRefreshLIstener);
        mSwipeLayout.setProgressViewOffset(false, 0, XUtil.dip2px(getActivity(), 24.0f));

        listView = (ListView) rootView.findViewById(R.id.listView);
        // mAdapter is a field initializer, so it exists before the view does. Its count stays 0
        // until the first reply fills eventList.
        listView.setAdapter(mAdapter);
        layoutSection = (RelativeLayout) rootView.findViewById(R.id.layout_section);
        textViewSection = (TextView) rootView.findViewById(R.id.textView_section);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header views are added to the list, so the clicked position is an index into
                // eventList.
                JMEvent event = eventList.get(position);
                Intent intent = new Intent(getActivity(), EventActivity.class);
                intent.putExtra("JMEvent", event);
                startActivity(intent);
            }
        });

        // The first page is fetched only if the network check passes; otherwise the list stays
        // empty until a refresh.
        if (NetHelper.checkNetwork(getActivity(), true)) {
            loadData(false);
        }
        return rootView;
    }

    /**
     * Puts a new event at the top without a request. eventList must already be non-null, meaning a
     * reply with events has arrived.
     */
    public void addCreateEvent(JMEvent event) {
        eventList.add(0, event);
        isCreateEvent = true;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Refetches page 0, keeping type, category and search text.
     */
    public void clearAddRefresh() {
        loadData(true,search);
    }

    public void loadData(boolean refresh) {
        loadData(refresh, search);
    }

    public void loadData(boolean refresh, String search) {
        // A page load made during a request is dropped; a refresh waits for it to end.
        if (isRequesting) {
            Lg.d("isRequesting: true");
            // The OR keeps a pending refresh once it is set, so a later page load (false) cannot
            // cancel it.
            isRefreshPending |= refresh;
            return;
        }
        // Both values stay fixed until onCompleted, because the guard blocks new requests; the
        // callback relies on them.
        isRefresh = refresh;
        isRequesting = true;
        if (refresh) {
            // Example: after pages 0 and 1 are loaded, a refresh sets pageno to 0, so onSuccess
            // replaces the list instead of appending to it.
            pageno = 0;
        } else if (jmStatus != null) {
            pageno = jmStatus.pageno + 1;
            mSwipeLayout.setRefreshing(true);
        }

        EventReq.eventList(getActivity(), type, mCategory, search, pagesize, pageno, callback);
    }

    /**
     * One handler serves every list request. It reads pageno and isRefresh as the loadData call
     * that started the request set them.
     */
    BaseReqCallback<EventsWrap> callback = new BaseReqCallback<EventsWrap>() {
        @Override
        public boolean onCachBack(BaseWrap wrap) {
            // Cached data is shown only for page loads. For a refresh the cache is skipped, and
            // the list changes only when the network reply arrives.
            if (!isRefresh) {
                onSuccess(wrap);
            }
            return true;
        }

        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            if (wrap != null) {
                EventsWrap eventsWrap = (EventsWrap) wrap;
                jmStatus = eventsWrap.jmStatus;
                // systime arrives in seconds and is scaled to milliseconds, the same scale getView
                // gives the event times.
                systime = jmStatus.systime * 1000L;

                // Example with pagesize 20: a reply of 20 events keeps paging on, while 7 events
                // or a null list end it, so getView stops calling loadData(false).
                if (eventsWrap.events != null && eventsWrap.events.size() == pagesize) {
                    isNextPage = true;
                } else {
                    isNextPage = false;
                }
                // Page 0 replaces the list, even with null, which getCount treats as empty. Later
                // pages append to it.
                if (pageno == 0) {
                    eventList = eventsWrap.events;
                } else if (eventsWrap.events != null) {
                    eventList.addAll(eventsWrap.events);
                }

                // The content has changed, so the header positions are cleared and getView records
                // them again as rows are bound.
                section1 = -1;
                section2 = -1;
                section3 = -1;
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
            if (mSwipeLayout != null)
                mSwipeLayout.setRefreshing(false);
            // The empty view is attached only after the first request ends, so it does not appear
            // while that request is loading.
            if (listView != null && listView.getEmptyView() == null)
                listView.setEmptyView(rootView.findViewById(R.id.emptyview));
            // The guard is cleared before the pending refresh is replayed; otherwise loadData
            // would see it and defer the refresh again.
            isRequesting = false;
            if (isRefreshPending) {
                isRefreshPending = false;
                loadData(true);
            }
        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);

        }

        @Override
        public Class getWrapClass() {
            return EventsWrap.class;
        }
    };


    BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // eventList is null until the first successful reply.
            return eventList != null ? eventList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder = null;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_event, null);
                mHolder = new ViewHolder(convertView);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            JMEvent event = eventList.get(position);

            // A header goes on row 0 and wherever a row's status differs from the row above. For
            // example, statuses 1,1,3 give headers at rows 0 and 2.
            boolean showStatus = false;
            if (position == 0) {
                if (isCreateEvent) {
                    isCreateEvent = false;
                    showStatus = false;
                } else {
                    showStatus = true;
                }
            } else if (event.status != eventList.get(position - 1).status) {
                showStatus = true;
            }

            if (showStatus) {
                int s = 0;

                if (event.status == 1) {
                    s = R.string.event_begin_in_minute;
                    section1 = position;
                } else if (event.status == 2) {

                } else if (event.status == 3) {
                    s = R.string.event_has_ended;
                    section2 = position;
                } else if (event.status == 4) {
                    s = R.string.event_status_cancel;
                    section3 = position;
                }
                // s stays 0 for status 2 or any other unlisted status, and that row shows the
                // plain divider instead of a labelled header.
                if (s != 0) {
                    mHolder.textViewSection.setText(s);
                    mHolder.layoutSection.setVisibility(View.VISIBLE);
                    mHolder.viewSection.setVisibility(View.GONE);
                } else {
                    mHolder.layoutSection.setVisibility(View.GONE);
                    mHolder.viewSection.setVisibility(View.VISIBLE);
                }
            } else {
                mHolder.layoutSection.setVisibility(View.GONE);
                mHolder.viewSection.setVisibility(View.VISIBLE);
            }

            ImageManager.setImageToView(helper.getFullUrl(event.creator.avatar.avatar_l), mHolder.imageViewAvatar, R.drawable.default_avatar);
            ImageManager.setImageToView(helper.getFullUrl(event.logo), mHolder.imageViewTheme, R.drawable.default_gray_back, helper.getLayoutSize(mHolder.imageViewTheme),true);

            // Every branch sets the visibility explicitly, because recycled rows keep the state of
            // the row they last showed.
            if (event.status == 2) {
                mHolder.imageViewProcessing.setVisibility(View.VISIBLE);
                mHolder.imageViewProcessing.setImageResource(R.drawable.event_processing_icon);
            } else if (event.status == 4) {
                mHolder.imageViewProcessing.setVisibility(View.VISIBLE);
                mHolder.imageViewProcessing.setImageResource(R.drawable.event_status_cancelled_icon);
            } else {
                mHolder.imageViewProcessing.setVisibility(View.GONE);
            }

            String str = "";

            if (event.status == 1) {
                // For a user who has not joined, the raw server time is compared with
                // apply_end_at. The row shows "not involved" once applications have closed, and
                // "waiting for confirmation" otherwise or when there is no status yet.
                if (event.is_join == 0) {
                    //报名已结束
                    if (jmStatus!= null && jmStatus.systime > event.apply_end_at) {
                        str = getString(R.string.event_not_involved);
                    } else {
                        str = getString(R.string.event_waiting_for_your_confirmation);
                    }
                    mHolder.textViewState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    mHolder.textViewState.setTextColor(getResources().getColor(R.color.grey_word));
                    mHolder.textViewState.setText(str);
                } else if (event.is_join == 1) {
                    //已确认参与
                    str = getString(R.string.event_confirm_participation);
                    mHolder.textViewState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.confirm_participation_icon, 0, 0, 0);
                    mHolder.textViewState.setTextColor(0xff009036);
                    mHolder.textViewState.setText(str);
                } else if (event.is_join == 2) {
                    str = getString(R.string.event_confirm_not_to_participate);
                    mHolder.textViewState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.refused_to_participate_icon, 0, 0, 0);
                    mHolder.textViewState.setTextColor(getResources().getColor(R.color.event_red));
                    mHolder.textViewState.setText(str);
                } else if (event.is_join == 3) {
                    str = getString(R.string.event_to_be_determined);
                    mHolder.textViewState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    mHolder.textViewState.setTextColor(getResources().getColor(R.color.grey_word));
                    mHolder.textViewState.setText(str);
                }
            } else if (event.status == 2 || event.status == 3) {
                // Once an event is running or has ended, a user who has not joined always shows as
                // not involved, whatever the deadline was.
                if (event.is_join == 0) {
                    str = getString(R.string.event_not_involved);
                    mHolder.textViewState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    mHolder.textViewState.setTextColor(getResources().getColor(R.color.grey_word));
                    mHolder.textViewState.setText(str);
                } else if (event.is_join == 1) {
                    str = getString(R.string.event_confirm_participation);
                    mHolder.textViewState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.confirm_participation_icon, 0, 0, 0);
                    mHolder.textViewState.setTextColor(0xff009036);
                    mHolder.textViewState.setText(str);
                } else if (event.is_join == 2) {
                    str = getString(R.string.event_confirm_not_to_participate);
                    mHolder.textViewState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.refused_to_participate_icon, 0, 0, 0);
                    mHolder.textViewState.setTextColor(getResources().getColor(R.color.event_red));
                    mHolder.textViewState.setText(str);
                } else if (event.is_join == 3) {
                    str = getString(R.string.event_to_be_determined);
                    mHolder.textViewState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    mHolder.textViewState.setTextColor(getResources().getColor(R.color.grey_word));
                    mHolder.textViewState.setText(str);
                }
            } else if (event.status == 4) {
                //已取消
                str = getString(R.string.event_canceled);
                mHolder.textViewState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mHolder.textViewState.setTextColor(getResources().getColor(R.color.grey_word));
                mHolder.textViewState.setText(str);
            }


            mHolder.textViewName.setText(event.name);


            // Event times arrive in seconds and are scaled to milliseconds for formatting and for
            // DateTimeHelper, matching systime.
            long startTime = event.start_at * 1000L;
            long endTime = event.end_at * 1000L;


            String start_date = TimeUtil.fromatMillisecond("yyyy/MM/dd", startTime);
            String start_stime = TimeUtil.fromatMillisecond("HH:mm", startTime);
            String end_date = TimeUtil.fromatMillisecond("yyyy/MM/dd", endTime);
            String end_time = TimeUtil.fromatMillisecond("HH:mm", endTime);


            // An event that starts and ends on the same day shows one date and two clock times,
            // like "D 09:00~11:30". Otherwise both dates are shown.
            if (start_date.equals(end_date)) {
                str = start_date + " " + start_stime + "~" + end_time;
            } else {
                str = start_date + " " + start_stime + "~" + end_date + " " + end_time;
            }
            // 关于活动的时间描述
            String des = DateTimeHelper.getTimeDescription(getActivity(), systime, startTime, endTime);
            mHolder.textViewEventDateValue.setText(des);
            mHolder.textViewEventDateValue2.setText(str);


            if (event.address != null) {
                mHolder.textViewAddress.setText(event.address.address);
            } else {
                mHolder.textViewAddress.setText("");
            }

            // Binding the last row asks for the next page. The isRequesting check in loadData
            // stops repeated binds of that row from sending duplicate requests.
            if (position == eventList.size() - 1) {
                if (isNextPage) {
                    loadData(false);
                }
            }
            return convertView;
        }
    };

    /**
     * Delivered on the main thread, as the other callers of loadData are. It replaces only the
     * type and refreshes from page 0, keeping the category and search text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(RefreshEvent.RefreshEventList event) {
        type = event.mType;
        loadData(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mBus.unregister(this);
    }


    /**
     * Holds the row's child views so that recycled rows skip findViewById.
     */
    class ViewHolder {
        public View layoutSection;
        public TextView textViewSection;
        public ImageView imageViewTheme;
        public ImageView imageViewProcessing;
        public ImageView imageViewAvatar;
        public TextView textViewState;
        public TextView textViewName;
        public TextView textViewDate;
        public TextView textViewAddress;
        public TextView textViewEventDateValue;
        public TextView textViewEventDateValue2;
        public View viewSection;

        public ViewHolder(View view) {
            layoutSection = view.findViewById(R.id.layout_section);
            textViewSection = (TextView) view.findViewById(R.id.textView_section);
            imageViewTheme = (ImageView) view.findViewById(R.id.imageView_theme);
            imageViewProcessing = (ImageView) view.findViewById(R.id.imageView_processing);
            imageViewAvatar = (ImageView) view.findViewById(R.id.imageView_avatar);
            textViewState = (TextView) view.findViewById(R.id.textView_state);
            textViewName = (TextView) view.findViewById(R.id.textView_name);
            textViewDate = (TextView) view.findViewById(R.id.textView_date);
            textViewAddress = (TextView) view.findViewById(R.id.textView_address);
            textViewEventDateValue = (TextView) view.findViewById(R.id.textView_event_date_value);
            textViewEventDateValue2 = (TextView) view.findViewById(R.id.textView_event_date_value2);
            viewSection = view.findViewById(R.id.view_section);
        }
    }
}

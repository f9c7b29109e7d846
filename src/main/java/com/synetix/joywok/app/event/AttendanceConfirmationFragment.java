/*
 * Loads and lists one category of an event's members, chosen by the type argument, in pages of 20,
 * with pull-to-refresh and automatic loading of the next page when the last row is bound. loadData
 * sends EventReq.members. The callback replaces or extends userList depending on pageno, records
 * whether a full page came back, and passes the server's total to the NumCallBack set by the
 * hosting activity. isRequesting blocks overlapping requests and is cleared in onCompleted.
 */
package com.synetix.joywok.app.event;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.EventMembersWrap;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.EventReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.XUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AttendanceConfirmationFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back in onCreate, so the fragment must be
     * created through newInstance.
     */
    public static final String EVENT_ID = "EventID";
    public static final String ATTENDANCE_CONFIRMATION_TYPE = "AttendanceConfirmationType";

    private String event_id;
    private String type;// joined, pending or rejected
    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    private SwipeRefreshLayout mSwipeLayout;
    private View rootView;
    private ListView listView;
    private int pagesize = 20;
    /**
     * Page index sent with the next request: 0 for a fresh load, otherwise one past the pageno the
     * server last reported in jmStatus.
     */
    private int pageno = 0;
    private boolean isRequesting = false;
    /**
     * True while the last page returned was full, meaning more rows may exist; binding the last
     * row loads another page only while this holds.
     */
    private boolean isNextPage = true;
    private NumCallBack numCallBack;
    private JMStatus jmStatus;
    private List<JMUser> userList;

    SwipeRefreshLayout.OnRefreshListener onRefreshLIstener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // Pull-to-refresh requests page 0, which the callback treats as replacing the list
            // rather than adding to it.
            loadData(true);
        }
    };
    BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return userList != null ? userList.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = View.inflate(getActivity(), R.layout.item_event_user, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            JMUser user = userList
                    .get(i);
            if (holder.imageViewAvatar != null) {
                if (user.avatar != null) {

                    ImageManager.setImageToView(helper.getFullUrl(user.avatar.avatar_l), holder.imageViewAvatar, R.drawable.default_avatar);
                }
            }

            holder.textViewName.setText(user.name);
            // The holder's id is rewritten on every bind because row views are recycled for other
            // users, and the avatar click reads it when the click happens.
            holder.id = user.id;
            // The detail line joins the title and the first department with ", ", so title
            // "Engineer" and department "Sales" give "Engineer, Sales". Either one alone is shown
            // by itself, and with neither the line stays blank.
            String detail = "";
            if (!StringUtils.isEmpty(user.title)) {
                detail = user.title;
            }
            if (user.depts != null && user.depts.length > 0) {
                if (!StringUtils.isEmpty(detail)) {
                    detail = detail + ", " + user.depts[0].name;
                } else {
                    detail = user.depts[0].name;
                }
            }

            holder.textViewEmail.setText(detail);

            // load the next page
            if (i == userList.size() - 1 && isNextPage) {
                // Binding the last row while more pages may exist requests the next page. loadData
                // ignores the call while a request is running, so repeated binds of that row do
                // not stack requests.
                loadData(false);
            }
            return view;
        }
    };

    class ViewHolder {
        public ImageView imageViewAvatar;
        public TextView textViewName;
        public TextView textViewEmail;
        public String id;

        public ViewHolder(View view) {
            imageViewAvatar = (ImageView) view.findViewById(R.id.imageViewAvatar);
            textViewName = (TextView) view.findViewById(R.id.textViewName);
            textViewEmail = (TextView) view.findViewById(R.id.textViewDetail);
            imageViewAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Opens the home page of the user last bound to this row.
                    XUtil.startHomePage(getActivity(),id);
                }
            });
        }
    }


    public static AttendanceConfirmationFragment newInstance(String event_id, String type) {
        Bundle args = new Bundle();
        args.putSerializable(EVENT_ID, event_id);
        args.putSerializable(ATTENDANCE_CONFIRMATION_TYPE, type);

        AttendanceConfirmationFragment fragment = new AttendanceConfirmationFragment();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Must be set before the first load finishes for the tab label to update; the activity sets it
     * right after newInstance.
     */
    public void setNumCallBack(NumCallBack numCallBack){
        this.numCallBack = numCallBack;
    }
    public interface NumCallBack{
        void setNum(int num);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = (String) getArguments().getSerializable(ATTENDANCE_CONFIRMATION_TYPE);
        event_id = (String) getArguments().getSerializable(EVENT_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_attendance_confirmation, container, false);
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(onRefreshLIstener);
        mSwipeLayout.setProgressViewOffset(false, 0, XUtil.dip2px(getActivity(), 24));
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(mAdapter);

        if (NetHelper.checkNetwork(getActivity(), true)) {
            loadData(false);
        }

        return rootView;
    }

    public void loadData(boolean isFresh) {
        // Only one request runs at a time; a refresh or next-page call made meanwhile is dropped,
        // not queued.
        if (isRequesting) {
            Lg.d("isRequesting");
            return;
        }

        if (isFresh) {
            this.pageno = 0;
        } else {
            if (jmStatus != null) {
                // After the server reports pageno 0, the next call asks for page 1. Before any
                // response jmStatus is null, and pageno is left as it is.
                pageno = jmStatus.pageno + 1;
                mSwipeLayout.setRefreshing(true);
            }
        }
        isRequesting = true;
        EventReq.members(getActivity(), event_id, type, pagesize, pageno, eventMembersWrapBaseReqCallback);
    }

    BaseReqCallback<EventMembersWrap> eventMembersWrapBaseReqCallback = new BaseReqCallback<EventMembersWrap>() {
        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            if (wrap != null) {
                EventMembersWrap eventMembersWrap = (EventMembersWrap) wrap;
                jmStatus = eventMembersWrap.jmStatus;
                // A short page, such as 7 rows when pagesize is 20, ends paging, while exactly 20
                // keeps it open. A list of exactly 40 rows therefore takes one more request, which
                // returns an empty page.
                if (eventMembersWrap.userList.size() == pagesize) {
                    isNextPage = true;
                } else {
                    isNextPage = false;
                }
                // pageno still holds the value sent with this request, so page 0 replaces the list
                // and later pages are appended to it.
                if (pageno == 0) {
                    userList = eventMembersWrap.userList;
                } else {
                    userList.addAll(eventMembersWrap.userList);
                }

                mAdapter.notifyDataSetChanged();

                if (numCallBack != null) {
                    // Reports the server's total for this type, not the number of rows loaded so
                    // far.
                    numCallBack.setNum(eventMembersWrap.jmStatus.total_num);
                }
            }
        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);

        }

        @Override
        public void onCompleted() {
            super.onCompleted();
            // Runs after both success and failure, so either way the spinner stops and new
            // requests are allowed again.
            mSwipeLayout.setRefreshing(false);
            isRequesting = false;
            // The empty view is attached only after the first request ends, so it does not show
            // while the initial load is still running.
            if (listView.getEmptyView() == null) {
                listView.setEmptyView(rootView.findViewById(R.id.emptyview));
            }
        }

        @Override
        public Class getWrapClass() {
            return EventMembersWrap.class;
        }
    };

}

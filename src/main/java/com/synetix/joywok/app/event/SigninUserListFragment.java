/*
 * Lists event users in a swipe-refresh list whose header shows the total count. The hosting
 * activity pushes the list through setData, which stores it, refreshes the adapter and formats the
 * header text. The adapter then draws each user's avatar, name and a subtitle built from the title
 * and the first department. A refresh only stops the spinner and loads nothing.
 */
package com.synetix.joywok.app.event;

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
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.XUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SigninUserListFragment extends Fragment {

    private View rootView;
    private SwipeRefreshLayout mSwipeLayout;
    private ListView listView;
    private View headView;
    private TextView textViewNum;

    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    /**
     * Set only through setData; until then the adapter reports zero rows.
     */
    private List<JMUser> userList;

    private JMStatus jmStatus;

    /**
     * Intent extra key under which the hosting activity receives the ArrayList of users.
     */
    public static final String SIGNIN_USERS = "SigninUsers";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_attendance_confirmation, container, false);

        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(onRefreshLIstener);
        // The refresh spinner starts at the top and stops 24dp lower, converted to pixels for the
        // device.
        mSwipeLayout.setProgressViewOffset(false, 0, XUtil.dip2px(getActivity(), 24));

        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(mAdapter);

        headView = View.inflate(getActivity(), R.layout.item_attendance_head, null);
        textViewNum = (TextView) headView.findViewById(R.id.textView);
        // Added as a list header, so it takes list position 0 and shifts the row positions in
        // click callbacks by one.
        listView.addHeaderView(headView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        return rootView;
    }

    SwipeRefreshLayout.OnRefreshListener onRefreshLIstener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {

            // Nothing is reloaded; the spinner is simply stopped.
            mSwipeLayout.setRefreshing(false);

        }
    };


    BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return userList != null ? userList.size() : 0;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_event_user, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JMUser user = userList.get(position);
            // Avatar loading is skipped when the row layout has no avatar view or the user has no
            // avatar data.
            if (holder.imageViewAvatar != null && user.avatar != null) {
                ImageManager.setImageToView(helper.getFullUrl(user.avatar.avatar_l), (holder).imageViewAvatar, R.drawable.default_avatar);
            }
            holder.textViewName.setText(user.name);

            // The subtitle joins the title and the first department. For example, title Engineer
            // with department R&D gives "Engineer, R&D", a department alone gives "R&D", and
            // neither gives an empty string.
            String str = "";
            if (!StringUtils.isEmpty(user.title)) {
                str = user.title;
            }
            if (user.depts != null && user.depts.length > 0) {
                if (!StringUtils.isEmpty(str)) {
                    str += ", " + user.depts[0].name;
                } else {
                    str = user.depts[0].name;
                }
            }

            holder.textViewEmail.setText(str);
            return convertView;
        }
    };


    class ViewHolder {
        public ImageView imageViewAvatar;
        public TextView textViewName, textViewEmail;

        public ViewHolder(View view) {
            imageViewAvatar = (ImageView) view.findViewById(R.id.imageViewAvatar);
            textViewName = (TextView) view.findViewById(R.id.textViewName);
            textViewEmail = (TextView) view.findViewById(R.id.textViewDetail);
        }
    }


    public void setData(List<JMUser> users) {
        userList = users;
        mAdapter.notifyDataSetChanged();
        // users must not be null and textViewNum must already exist, so onCreateView has to have
        // run first. The list size fills the format string, for example 12 users puts 12 into
        // event_total_people.
        String s = getString(R.string.event_total_people);
        s = String.format(s, userList.size());

        textViewNum.setText(s);
    }


}

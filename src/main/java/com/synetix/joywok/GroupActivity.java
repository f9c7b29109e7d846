/*
 * Shows the user's groups in one list: joined groups first, then a divider row, then groups the
 * user has not joined. Loading runs through PageReqHelper. A helper built with a joined callback
 * requests pages of joined groups. When the last joined page arrives, the callback replaces
 * mPageReqHelper with one that pages through the other groups. The adapter asks the current helper
 * for more whenever its last row is drawn. A swipe refresh, or a resume while the static flag is
 * set, clears both lists and starts again from joined groups. The floating button leads through a
 * contact picker to a create-group screen.
 */
package com.synetix.joywok;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.data.JMGroup;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.GroupListWrap;
import com.synetix.joywok.events.GroupDataChangeEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.GroupsReq;
import com.synetix.joywok.net.PageReqHelper;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupActivity extends BaseActionBarActivity {

    /**
     * Being public and static, this flag is shared across instances and can be set from outside.
     * onResume resets it to false once consumed, so a full reload happens only after something
     * sets it to true again; onCreate sets it so the first resume always loads.
     */
    public static boolean reloadDadaOnResume = true;
    private static final int INTENT_REQ_SELECT_USERS = 1;
    private static final int PAGE_SIZE = 20;
    private List<JMGroup> joinedGroups = new ArrayList<>();
    private List<JMGroup> notJoinedGroups = new ArrayList<>();
    private PageReqHelper mPageReqHelper = null;
    private ListView listView;
    private TextView title;
    private SwipeRefreshLayout mSwipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.app_group);
        initView();

        reloadDadaOnResume = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (reloadDadaOnResume) {
            reloadDadaOnResume = false;
            reloadAllData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(GroupDataChangeEvent event) {

        // Type 1 moves the group from not joined to joined, type 2 moves it back, and type 3 only
        // drops it from joined. Each remove drops the first element that is equal by equals(), and
        // does nothing if none matches.
        if (mAdapter != null) {

            if (event.type == 1) {
                joinedGroups.add(event.mGroup);
                notJoinedGroups.remove(event.mGroup);
            } else if (event.type == 2) {
                joinedGroups.remove(event.mGroup);
                notJoinedGroups.add(event.mGroup);
            } else if (event.type == 3) {
                joinedGroups.remove(event.mGroup);
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    private void reloadAllData() {

        // Both lists are emptied and the list redrawn before the spinner starts, so stale rows
        // never show beside the new pages.
        joinedGroups.clear();
        notJoinedGroups.clear();
        mAdapter.notifyDataSetChanged();
        mSwipeRefresh.setRefreshing(true);
        // The new helper replaces any earlier one, so later reqNextPage calls from getView go to
        // this joined-groups sequence and not to an older one.
        mPageReqHelper = new PageReqHelper(new GroupPageReqCallback(true), PAGE_SIZE);
        mPageReqHelper.reqNextPage();
    }

    private void onLoadAllJoinedGroups() {
        // Called from inside a joined-groups callback; from here on mPageReqHelper serves only the
        // not-joined list, so scrolling past the end appends not-joined pages.
        mPageReqHelper = new PageReqHelper(new GroupPageReqCallback(false), PAGE_SIZE);
        mPageReqHelper.reqNextPage();
    }

    private class GroupPageReqCallback extends PageReqHelper.PageReqCallback {

        /**
         * Chooses both the list that pages are added to or cleared from, and the joined flag sent
         * in the groupList request.
         */
        private boolean isJoined = true;

        GroupPageReqCallback(boolean joined) {
            isJoined = joined;
        }

        @Override
        public void doClearOnNewDataOverrideCache() {
            // Clears only the list this callback feeds, so a reset of the not-joined pages keeps
            // the joined groups already shown.
            if (isJoined) {
                joinedGroups.clear();
            } else {
                notJoinedGroups.clear();
            }

            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void doRequest(int pageno, RequestCallback callback) {
            GroupsReq.groupList(GroupActivity.this, isJoined, pageno, PAGE_SIZE, callback);
        }

        @Override
        public int onPageBack(BaseWrap wrap) {
            // Stays 0 when wrap or its group list is null, so a failed or empty response returns
            // 0.
            int data_size = 0;
            mSwipeRefresh.setRefreshing(false);
            if (wrap != null) {
                List<JMGroup> data = ((GroupListWrap) wrap).jmGroups;

                if (data != null) {
                    data_size = data.size();
                    if (data_size > 0) {
                        // The header title is shown only once some page has brought at least one
                        // group.
                        title.setVisibility(View.VISIBLE);
                        if (isJoined) {
                            joinedGroups.addAll(data);
                        } else {
                            notJoinedGroups.addAll(data);
                        }

                        mAdapter.notifyDataSetChanged();
                    }
                }
                // Once all joined groups are loaded, continue with the groups not joined
                if (isJoined) {
                    // Treats pageno as zero-based. With data_num 45, page 0 ends at 20 and page 1
                    // at 40, so no switch yet; page 2 ends at 60, which is at least 45, so the
                    // not-joined load begins.
                    if ((wrap.jmStatus.pageno + 1) * PAGE_SIZE >= wrap.jmStatus.data_num) {
                        onLoadAllJoinedGroups();
                    }
                }

                // Returns PAGE_SIZE while rows remain past this page, otherwise the count actually
                // received. Example: data_num 45, pageno 2 with 5 groups returns 5, while pageno 1
                // returns 20.
                int page_start = (wrap.jmStatus.pageno + 1) * PAGE_SIZE;
                if (page_start < wrap.jmStatus.data_num) {
                    return PAGE_SIZE;
                }
            }
            return data_size;
        }

        @Override
        public Class getWrapClass() {
            return GroupListWrap.class;
        }
    }

    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Besides counting, this sets the header text when only one list has rows. The divider
            // row is counted only when both lists are non-empty: 3 joined and 4 others give 8
            // rows, with the divider at position 3.
            if (joinedGroups.size() == 0 && notJoinedGroups.size() != 0) {
                title.setText(getResources().getString(R.string.group_other));
                return notJoinedGroups.size();
            } else if (joinedGroups.size() != 0 && notJoinedGroups.size() == 0) {
                title.setText(getResources().getString(R.string.group_title_msg));
                return joinedGroups.size();
            } else if (joinedGroups.size() == 0 && notJoinedGroups.size() == 0) {
                return 0;
            } else {
                return joinedGroups.size() + notJoinedGroups.size() + 1;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            int cur = position;
            JMGroup jmGroup = null;
            // Rows below the joined count are joined groups. The row right after them is the
            // divider, unless there are no joined groups, in which case positions index the other
            // list directly.
            if (position < joinedGroups.size()) {
                jmGroup = joinedGroups.get(position);
            } else if (position == joinedGroups.size() && !(joinedGroups.size() == 0)) {
                // The divider is a fresh view with no ViewHolder tag. This lets the tag check
                // below avoid reusing it as a group row, and lets the click handler ignore it.
                return View.inflate(getApplicationContext(), R.layout.item_group_dividing, null);
            } else {
                // Skip the divider row between joined and not joined groups
                if (joinedGroups.size() > 0) {
                    // Example: with 3 joined groups, list position 5 becomes 5 - 4 = 1 and shows
                    // the second not-joined group.
                    position = position - (joinedGroups.size() + 1);
                }
                jmGroup = notJoinedGroups.get(position);
            }
            ViewHolder holder = null;
            // A recycled view without a tag is the divider, so a new item view is inflated rather
            // than cast.
            if (v == null || v.getTag() == null) {

                holder = new ViewHolder();
                v = View.inflate(getApplicationContext(), R.layout.item_group, null);
                holder.image = (ImageView) v.findViewById(R.id.image);
                holder.title = (TextView) v.findViewById(R.id.tv_title);
                holder.content1 = (TextView) v.findViewById(R.id.tv_content1);
                holder.content2 = (TextView) v.findViewById(R.id.tv_content2);
                holder.name = (TextView) v.findViewById(R.id.tv_name);
                holder.time = (TextView) v.findViewById(R.id.tv_time);
                v.setTag(holder);

            } else {
                holder = (ViewHolder) v.getTag();
            }
            holder.group = jmGroup;
            // Stores the index within the group's own list, not the list position, for not-joined
            // rows that follow a divider.
            holder.position = position;
            JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
            // Loads the group logo into the row image, with the default group avatar as the
            // fallback.
            dataHelper.setImageToView(2, holder.group.logo, holder.image, R.drawable.group_default_avatar, dataHelper.getLayoutSize(holder.image));

            String privacy = "";
            String type = "";
            if ("public".equals(holder.group.privacy)) {
                privacy = getResources().getString(R.string.group_public);
            } else {
                privacy = getResources().getString(R.string.group_private);
            }

            if (holder.group.type == 0) {
                type = getResources().getString(R.string.group_type);
            } else {
                type = getResources().getString(R.string.group_team_type);
            }
            holder.title.setText(holder.group.name);
            // The chosen format string takes the member count and the public or private label,
            // picked by the privacy and type fields above.
            holder.content1.setText(String.format(type, holder.group.members_num, privacy));
            holder.content2.setText(holder.group.tagline);
            if (holder.group.creator != null) {
                holder.name.setText(holder.group.creator.name);
            }
            // created_at is in seconds and is multiplied by 1000 to give the milliseconds the
            // formatter takes.
            holder.time.setText(TimeUtil.fromatMillisecond("yyyy/MM/dd", holder.group.created_at*1000l));

            // cur keeps the original list position because position may have been shifted above.
            // Drawing the final row asks the current helper for its next page, which gives endless
            // scrolling.
            if (getCount() == cur+1) {
                mPageReqHelper.reqNextPage();
            }
            return v;
        }
    };

    private void initView() {
        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        title = (TextView) findViewById(R.id.tv_msg);
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnScrollListener(new MyOnScrollListener());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only group rows carry a ViewHolder tag, so taps on the divider do nothing.
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder != null) {

                    Intent groupDetailIntent = new Intent(GroupActivity.this, GroupDetailActivity3.class);
                    // The detail screen gets the group id under the key "app_id".
                    groupDetailIntent.putExtra("app_id", holder.group.id);

                    startActivity(groupDetailIntent);
                    overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);

                }
            }
        });
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadAllData();
            }
        });

        View fab = findViewById(R.id.fabView);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectUsersForCreateGroup();
            }
        });

    }

    private void selectUsersForCreateGroup() {

        Intent selectUserIntent = new Intent(this, GlobalContactSelectorActivity.class);
        selectUserIntent.putExtra("extra_title", getResources().getString(R.string.new_group));
        // Opens the picker on users of the current domain in multi-select mode without the current
        // user; the answer comes back to onActivityResult under INTENT_REQ_SELECT_USERS.
        selectUserIntent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
        selectUserIntent.putExtra("extra_data_type", GlobalContact.DataType.USER);
        selectUserIntent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);
        selectUserIntent.putExtra("extra_show_myself_item", false);
        startActivityForResult(selectUserIntent, INTENT_REQ_SELECT_USERS);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and unknown request codes are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case INTENT_REQ_SELECT_USERS:
                    doSelectUserBackForNewGroup(data);

                    break;
            }
        }

        return;
    }

    // Opens the group settings to create a new group with the selected users
    private void doSelectUserBackForNewGroup(Intent data) {
        List<GlobalContact> list = (ArrayList) data.getSerializableExtra("extra_result_list");
        // A missing or empty selection opens nothing.
        if (list == null || list.size() == 0) {
            return;
        }

        // The array keeps the picker's order, with one user per selected contact.
        JMUser[] users = new JMUser[list.size()];
        int i = 0;
        for (GlobalContact contact : list) {
            users[i++] = contact.getUser();
        }

        // The group is only a draft passed to the settings screen as "show_group", with
        // is_create_group marking it as new, holding the picked members and public privacy.
        JMGroup jmGroup = new JMGroup();
        jmGroup.members = users;
        jmGroup.add_member = 2;
        jmGroup.privacy = "public";

        Intent intent = new Intent(this, GroupSettingActivity.class);
        jmGroup.privacy = "public";
        intent.putExtra("show_group", jmGroup);
        intent.putExtra("is_create_group", true);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow just closes this screen; other items go to the base class.
                GroupActivity.this.finish();
                r = true;
                break;

            default:
                r = super.onOptionsItemSelected(item);
                break;
        }

        return r;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the inflated menu be shown.
        getMenuInflater().inflate(R.menu.menu_null, menu);
        return true;
    }

    /**
     * Caches a group row's child views. It also keeps the bound group, which the click handler
     * reads to get the id to open.
     */
    class ViewHolder {
        JMGroup group;
        int position;
        ImageView image;
        TextView title, content1, content2, name, time;

    }

    class MyOnScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // The header text follows the top visible row. Example: with 3 joined groups, first
            // rows 0 to 3 (3 being the divider) keep the joined title, and from 4 on the
            // other-groups title shows; with no joined groups it always shows the other-groups
            // title.
            if (firstVisibleItem <= joinedGroups.size() && !(joinedGroups.size() == 0)) {
                title.setText(getResources().getString(R.string.group_title_msg));
            } else {
                title.setText(getResources().getString(R.string.group_other));
            }

        }
    }

}

/*
 * Shows recommended users as a vertical list that loads more pages as it scrolls. PageReqHelper
 * drives paging through mPageReqCallback: doRequest fetches a page of PAGE_SIZE users, onPageBack
 * appends the returned users to mUsers and refreshes the adapter, and
 * doClearOnNewDataOverrideCache empties the list. The first page is requested in onCreate, and
 * each further page is requested when the adapter binds the last row. A FollowChanged event
 * delivered on the main thread updates the follow state of a matching loaded user, so rows reflect
 * follow actions taken elsewhere.
 */
package com.synetix.joywok.activity.shortcut;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMRelation;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.UserListWrap;
import com.synetix.joywok.events.UserEvent;
import com.synetix.joywok.net.PageReqHelper;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.RequestCallback;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SuggestedUserListActivity extends BaseActionBarActivity {

    // view
    private RecyclerView mRecyclerView = null;
    // data
    private List<GlobalContact> mUsers = new ArrayList<>();
    // request
    private static final int PAGE_SIZE = 20;
    /**
     * Assigned in onCreate after the adapter is attached. This is safe because no row is bound,
     * and so reqNextPage is not reached from the adapter, until the first page has been appended.
     */
    private PageReqHelper mPageReqHelper = null;
    private PageReqHelper.PageReqCallback mPageReqCallback = new PageReqHelper.PageReqCallback() {
        @Override
        public void doRequest(int pageno, RequestCallback callback) {
            UsersReq.recommendList(SuggestedUserListActivity.this, pageno, PAGE_SIZE, callback);
        }

        @Override
        public void doClearOnNewDataOverrideCache() {
            mUsers.clear();
            mRecycAdapter.notifyDataSetChanged();
        }

        @Override
        public int onPageBack(BaseWrap respWrap) {
            // Returns the number of users in the page, or 0 when the wrap or its user list is
            // null; the cast relies on the wrap being the UserListWrap that getWrapClass reports.
            int realSize = 0;
            if (respWrap != null) {
                UserListWrap wrap = (UserListWrap) respWrap;
                List<GlobalContact> users = wrap.jmUsers;
                if (users != null) {
                    realSize = users.size();
                    if (realSize > 0) {
                        addUsers(users);
                    }
                }
            }
            return realSize;
        }

        @Override
        public Class getWrapClass() {
            return UserListWrap.class;
        }
    };
    // adapter
    private RecyclerView.Adapter mRecycAdapter = new RecyclerView.Adapter<UserItemHolder>() {
        @Override
        public UserItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type is not used, so all rows share one holder kind, created with the
            // argument 1.
            return UserItemHolder.newInstance(SuggestedUserListActivity.this, 1);
        }

        @Override
        public void onBindViewHolder(UserItemHolder holder, int position) {
            final GlobalContact user = mUsers.get(position);
            holder.doBind(user);

            // load next page
            if (position == (mUsers.size() - 1)) {
                // Reaching the last row requests another page: with 40 users loaded, binding
                // position 39 fires it. A full redraw that rebinds the last row, such as one
                // caused by a follow event, calls it again.
                mPageReqHelper.reqNextPage();
            }
        }

        @Override
        public int getItemCount() {
            return mUsers != null ? mUsers.size() : 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_suggested_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.recommend_header_1);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mRecycAdapter);

        mPageReqHelper = new PageReqHelper(mPageReqCallback, PAGE_SIZE);
        mPageReqHelper.reqNextPage();
    }

    ///////////////////////////////////////////////////////////////////////
    // data
    ///////////////////////////////////////////////////////////////////////

    private void addUsers(List<GlobalContact> list) {
        // New users go after the current ones in arrival order, and the adapter redraws the whole
        // list instead of only the inserted range.
        mUsers.addAll(list);
        mRecycAdapter.notifyDataSetChanged();
    }

    ///////////////////////////////////////////////////////////////////////
    // EventBus
    ///////////////////////////////////////////////////////////////////////
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(UserEvent.FollowChanged event) {
        // find the user
        GlobalContact theUser = null;
        // Only the first user whose id equals the event's uid is changed; when no loaded user
        // matches, nothing happens.
        if (mUsers != null && mUsers.size() > 0) {
            for (final GlobalContact user : mUsers) {
                if (user.id.equals(event.uid)) {
                    theUser = user;
                    break;
                }
            }
        }
        if (theUser == null)
            return;

        // A user without relation data gets a new JMRelation so that the follow state has
        // somewhere to be stored.
        if (theUser.relation == null) {
            theUser.relation = new JMRelation();
        }
        // followed true maps to 1 and false to 0. The list redraws only on a change, for example
        // followed true for a user whose following is 0.
        int following = event.followed ? 1 : 0;
        if (following != theUser.relation.following) {
            theUser.relation.following = following;
            mRecycAdapter.notifyDataSetChanged();
        }
    }
}

/*
 * Shows recommended groups as a vertical list that loads more pages as it scrolls. PageReqHelper
 * drives paging through mPageReqCallback: doRequest fetches a page of PAGE_SIZE groups, onPageBack
 * appends the returned groups to mGroups and refreshes the adapter, and
 * doClearOnNewDataOverrideCache empties the list. The first page is requested in onCreate, and
 * each further page is requested when the adapter binds the last row. A GroupDataChangeEvent
 * delivered on the main thread updates the join flag of a matching loaded group in place.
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
import com.synetix.joywok.data.JMGroup;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.GroupListWrap;
import com.synetix.joywok.events.GroupDataChangeEvent;
import com.synetix.joywok.net.GroupsReq;
import com.synetix.joywok.net.PageReqHelper;
import com.synetix.joywok.net.core.RequestCallback;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SuggestedGroupListActivity extends BaseActionBarActivity {
    // view
    private RecyclerView mRecyclerView = null;
    // data
    private List<JMGroup> mGroups = new ArrayList<>();
    // request
    private static final int PAGE_SIZE = 20;
    /**
     * Created in onCreate after the adapter is attached. That order works because the adapter
     * binds no row, and so never reaches reqNextPage, until the first page has come back.
     */
    private PageReqHelper mPageReqHelper = null;
    private PageReqHelper.PageReqCallback mPageReqCallback = new PageReqHelper.PageReqCallback() {
        @Override
        public void doRequest(int pageno, RequestCallback callback) {
            GroupsReq.recommendList(SuggestedGroupListActivity.this, pageno, PAGE_SIZE, callback);
        }

        @Override
        public void doClearOnNewDataOverrideCache() {
            mGroups.clear();
            mRecycAdapter.notifyDataSetChanged();
        }

        @Override
        public int onPageBack(BaseWrap respWrap) {
            // Returns how many groups the page held, counting 0 when the wrap or its list is null;
            // the cast matches the class that getWrapClass reports.
            int realSize = 0;
            if (respWrap != null) {
                GroupListWrap wrap = (GroupListWrap) respWrap;
                List<JMGroup> groups = wrap.jmGroups;
                if (groups != null) {
                    realSize = groups.size();
                    if (realSize > 0) {
                        addGroups(groups);
                    }
                }
            }
            return realSize;
        }

        @Override
        public Class getWrapClass() {
            return GroupListWrap.class;
        }
    };
    // adapter
    private RecyclerView.Adapter mRecycAdapter = new RecyclerView.Adapter<GroupItemHolder>() {
        @Override
        public GroupItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is ignored, so every row uses the same kind of holder, built with the
            // argument 2.
            return GroupItemHolder.newInstance(SuggestedGroupListActivity.this, 2);
        }

        @Override
        public void onBindViewHolder(GroupItemHolder holder, int position) {
            final JMGroup group = mGroups.get(position);
            holder.doBind(group);

            // load next page
            if (position == (mGroups.size() - 1)) {
                // Binding the last row asks for the next page: with 20 groups loaded, binding
                // position 19 triggers the request. Any redraw that rebinds the last row, such as
                // notifyDataSetChanged after an event, reaches this call again.
                mPageReqHelper.reqNextPage();
            }
        }

        @Override
        public int getItemCount() {
            return mGroups != null ? mGroups.size() : 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_suggested_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.recommend_header_2);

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

    private void addGroups(List<JMGroup> list) {
        // Appends after the existing rows, so rows keep the order in which pages arrive; the whole
        // list is redrawn rather than only the new range.
        mGroups.addAll(list);
        mRecycAdapter.notifyDataSetChanged();
    }

    ///////////////////////////////////////////////////////////////////////
    // EventBus
    ///////////////////////////////////////////////////////////////////////
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGroupChangeEvent(GroupDataChangeEvent event) {
        // find the group
        JMGroup theGroup = null;
        // Only the first group whose id equals the event's group id is updated; if no loaded group
        // matches, the event is ignored.
        if (mGroups != null && mGroups.size() > 0) {
            for (final JMGroup group : mGroups) {
                if (group.id.equals(event.mGroup.id)) {
                    theGroup = group;
                    break;
                }
            }
        }
        if (theGroup == null)
            return;

        // Event type 1 marks the group joined (flag 1), and every other type marks it not joined
        // (flag 0). The list redraws only when the flag changes, for example type 1 arriving for a
        // group whose flag is 0.
        int joinFlag = (event.type == 1) ? 1 : 0;
        if (theGroup.join_flag != joinFlag) {
            theGroup.join_flag = joinFlag;
            mRecycAdapter.notifyDataSetChanged();
        }
    }
}

/*
 * Shows the contacts of a SelectExecutorSet as a list grouped by initial letter, with a letter bar
 * on the side for jumping between groups. The adapter reads the set's sorted mAllUsers, builds one
 * header per first letter, and binds each row with the user's selection state and a
 * UserCheckedChangeListener for that user. setSelectDataSet hooks a runnable into the set's
 * mSelectChangedActions, so a change in selection from any source posts a redraw of the list. The
 * adapter exists from construction, so the set may be supplied before or after onCreateView; both
 * paths guard on isAdded().
 */
package com.synetix.joywok.task.batch.frags;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synetix.joywok.R;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.task.helper.SelectExecutorSet;
import com.synetix.joywok.view.IndexerBar;
import com.synetix.joywok.view.adapter.IndexerSectionedRecyclerAdapter;

import java.util.List;

/**
 * <pre>
 *     desc   : 参与人员选择框
 * </pre>
 */
public class ReviewExecutorStaffsFrag extends Fragment {


    private View mView = null;


    private RecyclerView mRecycView = null;
    private IndexerBar mIndexerBar = null;
    private SelectExecutorSet mDataSet = null;

    ////////////////////////////////////////////////////////////////////////////////
    //  Life-Cycler
    ////////////////////////////////////////////////////////////////////////////////
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params declared on the XML root are not applied;
        // the host container sizes the view.
        mView = inflater.inflate(R.layout.comm_recycler_view_indexer, null);
        initViews();
        return mView;
    }

    /**
     * Each call adds one more runnable to the set's change list and never removes earlier ones.
     * The runnable checks isAdded() so a selection change while the fragment is detached does not
     * touch its views.
     */
    public void setSelectDataSet(SelectExecutorSet ds) {
        mDataSet = ds;
        mDataSet.mSelectChangedActions.add(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    postRefresh();
                }
            }
        });
        // Before attachment no redraw is needed: once the view is built, the adapter reads the new
        // set when it binds rows.
        if (isAdded()) {
            mRecycAdapter.notifyDataSetChanged();
        }
    }

    public void refresh() {
        if (isAdded()) {
            mRecycAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Defers notifyDataSetChanged to the RecyclerView's message queue, so the redraw runs after
     * the selection callback that triggered it has returned, not in the middle of it.
     */
    public void postRefresh() {
        mRecycView.post(new Runnable() {
            @Override
            public void run() {
                mRecycAdapter.notifyDataSetChanged();
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////
    //  Views
    ////////////////////////////////////////////////////////////////////////////////
    private void initViews() {
        mRecycView = mView.findViewById(R.id.recycler_view);
        mRecycView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecycView.setAdapter(mRecycAdapter);

        mIndexerBar = mView.findViewById(R.id.indexer_bar);
        mIndexerBar.setOnTouchingLetterChangedListener(mIndexerTouchListener);
    }

    /**
     * Only the first character of the touched label is used. A negative section position means no
     * group has that letter, and the list stays where it is.
     */
    private IndexerBar.OnTouchingLetterChangedListener mIndexerTouchListener = new IndexerBar.OnTouchingLetterChangedListener() {
        @Override
        public void onTouchingLetterChanged(String s) {
            int pos = mRecycAdapter.getSectionPositionInAllWithIndex(s.charAt(0));
            if (pos >= 0) {
                mRecycView.getLayoutManager().scrollToPosition(pos);
            }
        }
    };

    /**
     * Built as a field initializer, so it already exists when setSelectDataSet or refresh is
     * called before the view is created.
     */
    private IndexerSectionedRecyclerAdapter<GlobalContact, UserViewHolder, RecyclerView.ViewHolder> mRecycAdapter = new IndexerSectionedRecyclerAdapter<GlobalContact, UserViewHolder, RecyclerView.ViewHolder>() {
        @Override
        public Context getContext() {
            return ReviewExecutorStaffsFrag.this.getContext();
        }

        @Override
        public List<GlobalContact> getSortedRawDatas() {
            // Until a data set is supplied, this returns null and the adapter has no rows to show.
            return mDataSet != null ? mDataSet.mAllUsers : null;
        }

        @Override
        public char getItemHeaderChar(GlobalContact user) {
            // Turns the first pinyin letter into a group key. For example, "zhang" gives 'z',
            // which becomes 'Z'. "123abc" gives '1', which is outside A–Z and becomes '#'. An
            // empty or null pinyin leaves 0, which also becomes '#'.
            char headerChar = 0;
            if (!TextUtils.isEmpty(user.pinyin)) {
                headerChar = user.pinyin.charAt(0);
            }
            if (headerChar >= 'a' && headerChar <= 'z') {
                // 32 is the ASCII distance between a lowercase letter and its uppercase form, so
                // 'z' (122) becomes 'Z' (90).
                headerChar = (char) (headerChar - 32);
            }
            if (headerChar < 'A' || headerChar > 'Z') {
                headerChar = '#';
            }
            return headerChar;
        }

        @Override
        protected boolean hasFooterInSection(int section) {
            // No group has a footer, so the two footer methods below are never given real work and
            // return null or do nothing.
            return false;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        protected UserViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            return UserViewHolder.newInstance(getContext(), true, true);
        }

        @Override
        protected void onBindSectionFooterViewHolder(RecyclerView.ViewHolder footer, int sectionPosition) {
        }

        // The position indexes mAllUsers directly, so the adapter's raw positions must follow the
        // same sorted list that getSortedRawDatas returns. Each bind creates a fresh listener
        // bound to this set and user.
        @Override
        protected void onBindItemViewHolderWithRawPosition(UserViewHolder holder, int position) {
            final GlobalContact user = mDataSet.mAllUsers.get(position);
            holder.onBind(user, mDataSet.isSelected(user), new UserCheckedChangeListener(mDataSet, user));
        }
    };

}

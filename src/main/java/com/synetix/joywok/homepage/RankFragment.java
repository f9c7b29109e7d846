/*
 * Shows a score ranking in a ListView with a header. The ranking type comes from the fragment
 * arguments, and the view's creation sends UsersReq.userScoreRanking with it. The callback stores
 * the list in mRanking and the user's own entry in myRanking, then refreshes the adapter and fills
 * the header. The adapter reads mRanking on every redraw. Cached and network answers take the same
 * onSuccess path, so a later answer replaces an earlier one.
 */
package com.synetix.joywok.homepage;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMRanking;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.RankingWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.support.ImageManager;

import java.util.List;

public class RankFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the ranking type and onCreate reads it back.
     */
    public static final String RANK_TYPE = "RankType";

    /**
     * Shared helper that turns image paths into full URLs and sizes image loads to their views.
     */
    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    /**
     * onCreate expects the arguments set here. The int is stored with putSerializable as a boxed
     * Integer, which getInt still reads back, so newInstance(2) leaves type as 2 for the request.
     */
    public static RankFragment newInstance(int type) {
        RankFragment rankFragment = new RankFragment();
        Bundle args = new Bundle();
        args.putSerializable(RANK_TYPE, type);
        rankFragment.setArguments(args);
        return rankFragment;
    }

    /**
     * Passed unchanged to the ranking request; set in onCreate, which runs before onCreateView
     * sends it.
     */
    private int type;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getArguments().getInt(RANK_TYPE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rank, container, false);

        listView = (ListView) v.findViewById(R.id.listView);
        listView.setAdapter(mAdapter);

        // The header is inflated without a parent and handed to the ListView, which wraps the
        // adapter for it, so positions given to getView still start at the first ranking entry.
        headerView = View.inflate(getActivity(), R.layout.header_view_rank, null);

        // The "top" views show the first ranking entry; the others show the user's own entry (see
        // setHeaderData).
        headerImageViewAvatarTop = (ImageView) headerView.findViewById(R.id.imageview_avatar_top);
        headerTextViewNameTop = (TextView) headerView.findViewById(R.id.textView_name_top);

        headerImageViewCover = (ImageView) headerView.findViewById(R.id.imageview);
        headerImageViewAvatar = (ImageView) headerView.findViewById(R.id.imageview_avatar);
        headerTextViewName = (TextView) headerView.findViewById(R.id.textView_name);
        headerTextViewRanking = (TextView) headerView.findViewById(R.id.textView_ranking);
        headerTextViewScore = (TextView) headerView.findViewById(R.id.textView_score);

        listView.addHeaderView(headerView);
        emptyListView = v.findViewById(R.id.empty_list_view);

        // Sent on every view creation, so a recreated view fetches the ranking again.
        UsersReq.userScoreRanking(getActivity(), type, callback);
        return v;
    }

    private View emptyListView;

    private View headerView;
    ListView listView;

    private ImageView headerImageViewAvatar;
    private TextView headerTextViewName;
    private TextView headerTextViewScore;
    private TextView headerTextViewRanking;
    private ImageView headerImageViewAvatarTop;
    private TextView headerTextViewNameTop;
    private ImageView headerImageViewCover;

    /**
     * Nothing is drawn while the list is null or empty, so in that case the user's own block also
     * stays unchanged even when myRanking is set. Otherwise the first entry fills the top name,
     * avatar and cover, and myRanking fills the lower avatar, name, rank text and score, with
     * placeholders shown while images load.
     */
    private void setHeaderData() {
        if (mRanking != null && mRanking.size() > 0) {
            JMRanking ranking = mRanking.get(0);

            String s = ranking.name;
            headerTextViewNameTop.setText(s);
            ImageManager.setImageToView(helper.getFullUrl(ranking.avatar.avatar_l), headerImageViewAvatarTop,
                    R.drawable.default_avatar, helper.getLayoutSize(headerImageViewAvatarTop), false);
            ImageManager.setImageToView(helper.getFullUrl(ranking.mobile_cover), headerImageViewCover,
                    R.drawable.default_gray_back, helper.getLayoutSize(headerImageViewCover), false);

            if (myRanking != null) {
                ImageManager.setImageToView(helper.getFullUrl(myRanking.avatar.avatar_l), headerImageViewAvatar,
                        R.drawable.default_avatar, helper.getLayoutSize(headerImageViewAvatar), false);
                headerTextViewName.setText(myRanking.name);
                String str = getString(R.string.person_home_ranking_msg);
                str = String.format(str, myRanking.rank);
                headerTextViewRanking.setText(str);
                // Appending to an empty string passes text to setText, which would take a bare int
                // as a resource id.
                headerTextViewScore.setText(myRanking.score + "");
            }
        }
    }

    /**
     * Both are null until the first answer and are replaced wholesale by each answer.
     */
    private List<JMRanking> mRanking;
    private JMRanking myRanking;

    /**
     * A cached answer is passed straight to onSuccess, so it renders exactly like a network one.
     */
    BaseReqCallback<RankingWrap> callback = new BaseReqCallback<RankingWrap>() {
        @Override
        public boolean onCachBack(BaseWrap wrap) {
            onSuccess(wrap);
            return true;
        }

        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            // An answer that arrives after the screen was left is dropped: a detached fragment
            // has no context to read its strings from.
            if (wrap != null && isAdded()) {
                RankingWrap rankingWrap = (RankingWrap) wrap;
                mRanking = rankingWrap.mRanking.ranking;
                myRanking = rankingWrap.mRanking.self;
                mAdapter.notifyDataSetChanged();
                setHeaderData();
            }
        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
            // The empty placeholder is attached only here, so an empty list shows no placeholder
            // until this callback runs.
            listView.setEmptyView(emptyListView);
        }

        @Override
        public Class getWrapClass() {
            return RankingWrap.class;
        }
    };

    /**
     * Rows map one to one onto mRanking. getCount returns 0 while mRanking is null, so getView is
     * not asked for rows before the first answer.
     */
    BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mRanking != null ? mRanking.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // A new row is inflated and its child views cached in a ViewHolder set as its tag; a
        // recycled row gets its holder back from the tag.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (null == convertView) {
                convertView = View.inflate(getActivity(), R.layout.item_rank, null);
                holder = new ViewHolder();
                holder.imageViewAvatar = (ImageView) convertView.findViewById(R.id.imageview_avatar);
                holder.textViewName = (TextView) convertView.findViewById(R.id.textView_name);
                holder.textViewLevel = (TextView) convertView.findViewById(R.id.textView_level);
                holder.textViewScore = (TextView) convertView.findViewById(R.id.textView_score);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Indexes mRanking directly; getCount keeps the position in range.
            JMRanking ranking = mRanking.get(position);
            ImageManager.setImageToView(helper.getFullUrl(ranking.avatar.avatar_l), holder.imageViewAvatar,
                    R.drawable.default_avatar, helper.getLayoutSize(holder.imageViewAvatar), false);
            holder.textViewName.setText(ranking.name);
            holder.textViewLevel.setText(ranking.rank);
            holder.textViewScore.setText("" + ranking.score);

            return convertView;
        }
    };

    /**
     * Child views of one row, kept in its tag so recycled rows skip the lookups.
     */
    class ViewHolder {
        ImageView imageViewAvatar;
        TextView textViewName;
        TextView textViewLevel;
        TextView textViewScore;
    }

}

/*
 * Shows a two-column, sectioned list of hot topics, the user's own topics, spaces and an activity
 * stream, fed by public setters that the host calls. Each setter writes into a cache list and
 * schedules a debounced refresh on the root view; the refresh copies the caches into the display
 * lists and tells the inner adapter to redraw. The adapter rebuilds its section order from the
 * display lists in getSectionCount, and its other overrides map a section index back to a section
 * type through that order. Clicks on items, tags and footers start other activities, and binding
 * the last stream item notifies an optional listener so the host can load more.
 */
package com.synetix.joywok.activity.shortcut;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMActiveStream;
import com.synetix.joywok.data.JMSpace;
import com.synetix.joywok.sns.ActiveStreamHelper;
import com.synetix.joywok.sns.SNSItemView;
import com.synetix.joywok.sns.SnsClassificationActivity;
import com.synetix.joywok.sns.SnsDetailActivity;
import com.synetix.joywok.sns.TopicListAcitivity;
import com.synetix.joywok.thirdpart.HorizontalFlowLayout;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.view.adapter.SectionedRecyclerViewAdapter_jw;

import java.util.ArrayList;
import java.util.List;

public class TopicSectionFragment extends Fragment {

    /**
     * Root view kept across onCreateView calls, so the same inflated tree and adapter are reused
     * when the fragment's view is recreated; it is also the handler that runs the debounced
     * refresh.
     */
    private View mView = null;
    private RecyclerView mRecyclerView = null;
    private TopicRecycleAdapter mRecycAdapter = new TopicRecycleAdapter();

    /**
     * Display lists read by the adapter; they change only inside mRefreshTask, cleanActiveStreams
     * and the stream delete callback.
     */
    private ArrayList<JMSpace> mSpaces = null;
    private List<String> mHotTopics = null;
    private List<String> mMineTopics = null;
    private List<JMActiveStream> mActiveStreams = null;

    /**
     * 缓存用于异步刷新
     */
    private List<JMSpace> mCacheSpaces = null;
    private List<String> mCacheHotTopics = null;
    private List<String> mCacheMineTopics = null;
    private List<JMActiveStream> mCacheActiveStreams = null;

    /**
     * Created in onAttach, so it is available before any item holder is created or bound.
     */
    private ActiveStreamHelper mActiveStreamHelper = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActiveStreamHelper = new ActiveStreamHelper(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating only once means initViews also runs once, and the RecyclerView keeps its
        // layout manager and adapter between view recreations.
        if (mView == null) {
            mView = inflater.inflate(R.layout.frag_topic_section, null);
            initViews();
        }
        return mView;
    }

    /**
     * Calls getSectionCount, which also rebuilds the adapter's section order as a side effect;
     * true when every display list is null or empty.
     */
    public boolean isEmpty() {
        return mRecycAdapter.getSectionCount() == 0;
    }

    public interface OnSnsLastItemShowListener {
        void onSnsLastItemShow();
    }

    private OnSnsLastItemShowListener mSnsLastItemShowListener = null;

    public void setOnSnsLastItemShowListener(OnSnsLastItemShowListener listener) {
        mSnsLastItemShowListener = listener;
    }


    /**
     * The setters for spaces and topics replace the cache reference, while streams are appended;
     * none of them touch the display lists directly.
     */
    public void setSpacesData(List<JMSpace> spaces) {
        mCacheSpaces = spaces;
        delayUpdateView();
    }

    public void setHotTopicsData(List<String> topics) {
        mCacheHotTopics = topics;
        delayUpdateView();
    }

    public void setMineTopicsData(List<String> topics) {
        mCacheMineTopics = topics;
        delayUpdateView();
    }

    /**
     * Streams accumulate in the cache until the next refresh moves them all into mActiveStreams
     * and empties the cache, so several pages added within the delay are shown together, in call
     * order.
     */
    public void addActiveStreamsData(List<JMActiveStream> streams) {
        if (mCacheActiveStreams == null) {
            mCacheActiveStreams = new ArrayList<>();
        }
        mCacheActiveStreams.addAll(streams);

        delayUpdateView();
    }

    /**
     * Empties both the pending cache and the shown list; the adapter is notified only when a shown
     * list exists, since with none there is nothing on screen to clear.
     */
    public void cleanActiveStreams() {
        if (mCacheActiveStreams != null) {
            mCacheActiveStreams.clear();
        }

        if (mActiveStreams != null) {
            mActiveStreams.clear();
            mRecycAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Debounce: removing the pending task before posting means a burst of setter calls within 50
     * ms collapses into one refresh. If the view does not exist yet nothing is posted, so the
     * cached data only appears after a later setter call once the view is created.
     */
    private void delayUpdateView() {
        if (mView != null) {
            mView.removeCallbacks(mRefreshTask);
            mView.postDelayed(mRefreshTask, 50);
        }
    }

    private Runnable mRefreshTask = new Runnable() {
        @Override
        public void run() {
            // Skipped when the fragment is not added, since the adapter binding uses the
            // fragment's context and resources; the caches are left as they are for a later
            // refresh.
            if (isAdded()) {
                if (mCacheSpaces != null) {
                    // Copies the cached lists, so later changes to a list the host passed in do
                    // not reach the adapter until the next refresh. Spaces and topic caches are
                    // not cleared and are copied again on every refresh.
                    mSpaces = new ArrayList<JMSpace>(mCacheSpaces);
                }
                if (mCacheHotTopics != null) {
                    mHotTopics = new ArrayList<String>(mCacheHotTopics);
                }
                if (mCacheMineTopics != null) {
                    mMineTopics = new ArrayList<String>(mCacheMineTopics);
                }
                if (mCacheActiveStreams != null) {
                    if (mActiveStreams == null) {
                        mActiveStreams = new ArrayList<>();
                    }

                    // Streams are appended rather than replaced, then the cache is emptied so the
                    // same entries are not added twice by the next refresh.
                    mActiveStreams.addAll(mCacheActiveStreams);

                    mCacheActiveStreams.clear();
                }

                mRecycAdapter.notifyDataSetChanged();
            }
        }
    };

    private void initViews() {
        mRecyclerView = (RecyclerView)mView.findViewById(R.id.recycler_view);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), COLUMNS);
        // The span lookup takes the adapter, which decides the span of each position; stream items
        // use getItemSpanSizeForViewType to fill a whole row.
        SectionedRecyclerViewAdapter_jw.SectionedSpanSizeLookup lookup = new SectionedRecyclerViewAdapter_jw.SectionedSpanSizeLookup(mRecycAdapter, layoutManager);
        layoutManager.setSpanSizeLookup(lookup);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mRecycAdapter);
    }

    /**
     * Number of grid columns; also sets the cap of two rows per space and hot section, which is
     * COLUMNS * 2 = 4 items.
     */
    private static int COLUMNS = 2;

    class TopicRecycleAdapter extends SectionedRecyclerViewAdapter_jw<MyHeaderHolder, RecyclerView.ViewHolder, MyFooterHolder> {
        private static final int SECTION_TYPE_SPACE = 11;
        private static final int SECTION_TYPE_HOT = 12;
        private static final int SECTION_TYPE_MINE = 13;
        private static final int SECTION_TYPE_SNS = 14;

        private static final int ITEM_TYPE_SNS = 41;


        /**
         * Section types in display order, rebuilt on every getSectionCount call; every other
         * override indexes into it by section number.
         */
        private List<Integer> mSections = new ArrayList<Integer>();
        /**
         * Written by bindMineTopicData when the mine header is bound, and read by
         * hasFooterInSection, so it reflects the last binding of that header.
         */
        private boolean hasMoreMineTopics = false;

        @Override
        protected int getSectionCount() {
            // Order is fixed as hot, mine, space, stream, and a section appears only when its list
            // is non-null and non-empty.
            mSections.clear();
            // 增加分类下的热门
            if (mHotTopics != null && mHotTopics.size() > 0) {
                mSections.add(SECTION_TYPE_HOT);
            }
            if (mMineTopics != null && mMineTopics.size() > 0) {
                mSections.add(SECTION_TYPE_MINE);
            }
            //区域保留
            if (mSpaces != null && mSpaces.size() > 0) {
                mSections.add(SECTION_TYPE_SPACE);
            }

            if (mActiveStreams != null && mActiveStreams.size() > 0) {
                mSections.add(SECTION_TYPE_SNS);
            }

            return mSections.size();
        }

        @Override
        protected int getItemCountForSection(int section) {
            int itemCount = 0;
            int sectionType = mSections.get(section);
            if (sectionType == SECTION_TYPE_SPACE) {
                itemCount = 0;
                if (mSpaces != null) {
                    itemCount = mSpaces.size();
                    //最多显示2行
                    if (itemCount >= (COLUMNS * 2)) {
                        itemCount = COLUMNS * 2;
                    }

                    // Rounds an odd count up to an even one so the last row is complete; for
                    // example 3 spaces give 4 cells, and onBindItemViewHolder hides the fourth
                    // because position 3 is past the list's end.
                    if (itemCount > 0 && itemCount % 2 > 0) {
                        itemCount += 1;
                    }
                }
            } else if (sectionType == SECTION_TYPE_HOT) {
                itemCount = 0;
                if (mHotTopics != null) {
                    itemCount = mHotTopics.size();
                    //最多显示2行
                    if (itemCount >= (COLUMNS * 2)) {
                        itemCount = COLUMNS * 2;
                    }

                    if (itemCount > 0 && itemCount % 2 > 0) {
                        itemCount += 1;
                    }
                }
            } else if (sectionType == SECTION_TYPE_MINE) {
                // 我的话题只在头部里显示
                itemCount = 0;
            } else if (sectionType == SECTION_TYPE_SNS) {
                if (mActiveStreams != null) {
                    itemCount = mActiveStreams.size();
                }
            }

            return itemCount;
        }

        @Override
        protected boolean hasHeaderInSection(int section) {
            // Every section but the stream has a header; the mine section shows its topics
            // entirely inside the header.
            return mSections.get(section) != SECTION_TYPE_SNS;
        }

        @Override
        protected boolean hasFooterInSection(int section) {
            int sectionType = mSections.get(section);
            // Space and hot sections always get a show-all footer, the mine section only when its
            // header cut off some tags, and the stream section never.
            return sectionType == SECTION_TYPE_SPACE ? true : sectionType == SECTION_TYPE_HOT ? true : sectionType == SECTION_TYPE_MINE ? hasMoreMineTopics : sectionType == SECTION_TYPE_SNS ? false : false;
        }

        @Override
        protected int getSectionHeaderViewType(int section) {
            // The section type doubles as the header view type, which
            // onCreateSectionHeaderViewHolder and MyHeaderHolder switch on.
            return mSections.get(section);
        }

        @Override
        protected boolean isSectionHeaderViewType(int viewType) {
            // The stream type is left out because stream sections never have a header.
            return viewType == SECTION_TYPE_SPACE || viewType == SECTION_TYPE_HOT ||viewType == SECTION_TYPE_MINE;
        }

        @Override
        protected int getSectionItemViewType(int section, int position) {
            // Stream items get their own view type so onCreateItemViewHolder builds a stream
            // holder; other items use the base type and become TopicItemHolder.
            return (mSections.get(section) == SECTION_TYPE_SNS)?ITEM_TYPE_SNS:super.getSectionItemViewType(section, position);
        }

        @Override
        protected int getItemSpanSizeForViewType(int viewType) {
            // A stream item spans all COLUMNS columns, i.e. a full row, while topic and space
            // items keep the base span.
            return  (viewType == ITEM_TYPE_SNS ? COLUMNS : super.getItemSpanSizeForViewType(viewType));
        }


        @Override
        protected MyHeaderHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
            MyHeaderHolder holder = null;

            if (viewType == SECTION_TYPE_SPACE) {
                View view = View.inflate(getContext(), R.layout.item_section_image, null);
                holder = new MyHeaderHolder(view, viewType);
            } else if (viewType == SECTION_TYPE_HOT) {
                View view = View.inflate(getContext(), R.layout.item_section_image, null);
                holder = new MyHeaderHolder(view, viewType);
            } else if (viewType == SECTION_TYPE_MINE) {
                View view = View.inflate(getContext(), R.layout.item_search_bottom, null);
                holder = new MyHeaderHolder(view, viewType);
            } else {
                // Only reached for a header type other than the three listed; the holder is given
                // type 50, so none of its view fields are looked up.
                TextView test = new TextView(getContext());
                test.setText("testheader/" + viewType);
                holder = new MyHeaderHolder(test, 50);
            }

            return holder;
        }

        @Override
        protected MyFooterHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
            TextView foot = new TextView(getContext());
            return new MyFooterHolder(foot);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == ITEM_TYPE_SNS) {
                holder = mActiveStreamHelper.newHolderInstance();
            } else {
                View view = View.inflate(getContext(), R.layout.item_text, null);
                holder = new TopicItemHolder(view);
            }
            return holder;
        }


        @Override
        protected void onBindSectionHeaderViewHolder(MyHeaderHolder holder, int section) {
            int type = mSections.get(section);
            if (type == SECTION_TYPE_SPACE) {
                holder.mBackLayout.setBackgroundColor(0xFF00A6D9);
                holder.mSectionImage.setImageResource(R.drawable.sns_tags_icon);
                holder.mImageTextView.setText(R.string.app_search_sns_tags);
            } else if (type == SECTION_TYPE_HOT) {
                holder.mBackLayout.setBackgroundColor(0xFFF3BB47);
                holder.mSectionImage.setImageResource(R.drawable.hot_tags_icon);
                holder.mImageTextView.setText(R.string.app_search_hot_tags);
            } else if (type == SECTION_TYPE_MINE) {
                // The mine header is rebuilt from mMineTopics on each bind, which also updates
                // hasMoreMineTopics.
                bindMineTopicData(holder);
            }
        }
        @Override
        protected void onBindSectionFooterViewHolder(MyFooterHolder holder, int section) {
            final int type = mSections.get(section);
            // The listener is reset on every bind because footer holders are recycled across
            // sections; the section type is captured at bind time. The stream section has no
            // footer, so it has no branch here.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (type == SECTION_TYPE_SPACE) {
                        gotoClassifyList();
                    } else if (type == SECTION_TYPE_HOT) {
                        gotoTopicList();
                    } else if (type == SECTION_TYPE_MINE) {
                        gotoTopicList();
                    }
                }
            });
            holder.tv.setText(R.string.show_all_data);
        }
        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int section, int position) {
            //到了底部加载
            final int sectionType = mSections.get(section);

            if (sectionType == SECTION_TYPE_SPACE) {
                // Positions past the list's end come from the even rounding in
                // getItemCountForSection; they bind as a hidden cell with no click listener, and
                // recycled holders are restored to visible when bound to a real entry.
                final JMSpace space = mSpaces.size() > position ? mSpaces.get(position):null;
                TopicItemHolder myHolder = (TopicItemHolder)holder;

                if (space == null) {
                    myHolder.lay_content.setVisibility(View.GONE);
                    myHolder.itemView.setOnClickListener(null);
                } else {
                    myHolder.lay_content.setVisibility(View.VISIBLE);
                    myHolder.mTextView.setText(space.space);
                    myHolder.mTextNumber.setText("" + space.as_num);
                    myHolder.mTextNumber.setVisibility(View.VISIBLE);
                    myHolder.itemView.setOnClickListener(new SpaceClickListener(space));
                }
            } else if (sectionType == SECTION_TYPE_HOT) {
                final String topic = mHotTopics.size() > position ? mHotTopics.get(position):null;
                TopicItemHolder myHolder = (TopicItemHolder)holder;

                if (topic == null) {
                    myHolder.lay_content.setVisibility(View.GONE);
                    myHolder.itemView.setOnClickListener(null);
                } else {
                    myHolder.lay_content.setVisibility(View.VISIBLE);
                    // Hot topics are shown wrapped in # marks and without a count, unlike spaces,
                    // which show as_num.
                    myHolder.mTextView.setText("#" + topic + "#");
                    myHolder.mTextNumber.setVisibility(View.GONE);
                    holder.itemView.setOnClickListener(new TopicClickListener(topic));
                }
            } else if (sectionType == SECTION_TYPE_MINE) {

            } else if (sectionType == SECTION_TYPE_SNS) {
                final JMActiveStream stream = mActiveStreams.get(position);
                mActiveStreamHelper.bindActiveStreamItemView(stream, holder.itemView, false, mSnsItemListener);

                // Fires each time the last stream item is bound, including rebinding after
                // scrolling back, so the host should guard against loading the same page twice.
                if (position == mActiveStreams.size() - 1 && mSnsLastItemShowListener != null) {
                    mSnsLastItemShowListener.onSnsLastItemShow();
                }
            }
        }


        private void bindMineTopicData(final MyHeaderHolder holder) {
            holder.flYourTags.removeAllViews();

            Context context = getContext();
            // Measures the flow layout at exactly the screen width with unbounded height, so its
            // measured height grows as added tags wrap.
            int[] info = DeviceUtil.getScreenWH(context);
            int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(info[0], View.MeasureSpec.EXACTLY);
            int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            holder.flYourTags.measure(measureSpecWidth, measureSpecHeight);
            hasMoreMineTopics = false;
            int lineNum = 0;
            // Baseline height of the emptied layout; each later increase in measured height is
            // counted as one new line.
            int height = holder.flYourTags.getMeasuredHeight();

            int bgColor = getResources().getColor(R.color.background_08);
            Drawable bgDrawable = getResources().getDrawable(R.drawable.mail_shape);
            // Colours the shared shape once; each tag below gets its own drawable from that
            // shape's constant state, carrying this colour.
            if (bgDrawable instanceof GradientDrawable) {
                GradientDrawable shape = (GradientDrawable)bgDrawable;
                shape.setColor(bgColor);
            }

            for (final String topic : mMineTopics) {
                TextView tv = new TextView(context);
                int p1 = DeviceUtil.dip2px(context, 7);
                int p2 = DeviceUtil.dip2px(context, 10);
                tv.setPadding(p2, p1, p2, p1);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = DeviceUtil.dip2px(context, 10);
                params.bottomMargin = DeviceUtil.dip2px(context, 6);

                tv.setLayoutParams(params);
                tv.setText(topic);
                tv.setTextColor(0xFF494949);
                tv.setTextSize(13);
                tv.setBackgroundDrawable(bgDrawable.getConstantState().newDrawable());
                holder.flYourTags.addView(tv);

                // 重新测量，高度变大说明换行了
                holder.flYourTags.measure(measureSpecWidth, measureSpecHeight);
                int newHeight = holder.flYourTags.getMeasuredHeight();

                if (newHeight > height) {
                    lineNum++;
                    height = newHeight;
                }

                // The tag whose addition made lineNum reach 3 is removed and the loop stops,
                // leaving the remaining topics to the show-all footer; tags kept get a click
                // listener below, the removed one does not.
                if (lineNum == 3) {
                    holder.flYourTags.removeView(tv);
                    hasMoreMineTopics = true;
                    break;
                }
                tv.setOnClickListener(new TopicClickListener(topic));
            }
        }
    }

    private class TopicClickListener implements View.OnClickListener {
        /**
         * Topic passed as the extra to the classification screen when clicked.
         */
        String topic = null;
        TopicClickListener(final String topic) {
            this.topic = topic;
        }
        @Override
        public void onClick(View v) {
            gotoSnsClassificationActivityWithTopic(topic);
        }
    }

    private class SpaceClickListener implements View.OnClickListener {
        JMSpace space = null;
        SpaceClickListener(final JMSpace space) {
            this.space = space;
        }
        @Override
        public void onClick(View v) {
            gotoSnsClassificationActivityWithSpace(space);
        }
    }

    class MyFooterHolder extends RecyclerView.ViewHolder {
        TextView tv = null;
        public MyFooterHolder(TextView itemView) {
            super(itemView);
            tv = itemView;
            // Height is 38 dp, while the top and bottom margins are raw pixel values.
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtil.dip2px(TopicSectionFragment.this.getContext(), 38));
            lp.topMargin = 1;
            lp.bottomMargin = 3;
            tv.setLayoutParams(lp);
            tv.setText(R.string.show_all_data);
            tv.setGravity(Gravity.CENTER);
            tv.setBackgroundColor(0xFFFFFFFF);
        }
    }

    class TopicItemHolder extends RecyclerView.ViewHolder {
        View lay_content = null;
        TextView mTextView = null;
        TextView mTextNumber = null;

        public TopicItemHolder(View itemView) {
            super(itemView);
            lay_content = itemView.findViewById(R.id.lay_content);
            mTextView = (TextView)itemView.findViewById(R.id.text);
            mTextNumber = (TextView)itemView.findViewById(R.id.text_number);
        }
    }

    class MyHeaderHolder extends RecyclerView.ViewHolder {
        ImageView mSectionImage;
        View mBackLayout;
        TextView mImageTextView;
        HorizontalFlowLayout flYourTags;
        /**
         * The values 11, 12 and 13 match the adapter's space, hot and mine section types; only the
         * views used by that type are looked up, and the rest stay null.
         */
        int sectionType = 11;

        public MyHeaderHolder(View itemView, int sectiontype) {
            super(itemView);
            sectionType = sectiontype;

            if (sectionType == 11 || sectionType == 12) {
                mSectionImage = (ImageView)itemView.findViewById(R.id.image);
                mBackLayout = itemView.findViewById(R.id.back_layout);
                mImageTextView = (TextView)itemView.findViewById(R.id.textview);
            } else if (sectionType == 13) {
                flYourTags = (HorizontalFlowLayout)itemView.findViewById(R.id.layoutText);
            }
        }
    }

    private void gotoTopicList() {
        Intent intent = new Intent(getContext(), TopicListAcitivity.class);
        // Every footer that leads to the topic list, hot or mine, opens it with the same
        // select_mode value 2.
        intent.putExtra("select_mode", 2);
        startActivity(intent);
    }

    private void gotoClassifyList() {
        Intent intent = new Intent(getContext(), SnsClassifiesActivity.class);
        // Passes the current displayed spaces, not the cache, so it carries the last refreshed
        // list.
        intent.putExtra("extra_spaces", mSpaces);
        startActivity(intent);
    }

    private void gotoSnsClassificationActivityWithSpace(final JMSpace space)  {
        Intent intent = new Intent(getContext(), SnsClassificationActivity.class);
        intent.putExtra("JMSpace", space);
        startActivity(intent);
    }

    private void gotoSnsClassificationActivityWithTopic(final String topic) {
        Intent intent = new Intent(getContext(), SnsClassificationActivity.class);
        intent.putExtra("JMTopic", topic);
        startActivity(intent);
    }

    private SNSItemView.SnsItemListener mSnsItemListener = new SNSItemView.SnsItemListener() {
        @Override
        public void onDelete(JMActiveStream item) {
            // Removes the item from both the pending cache and the shown list, so a deleted stream
            // does not return when a pending refresh moves the cache.
            mCacheActiveStreams.remove(item);
            mActiveStreams.remove(item);
            mRecycAdapter.notifyDataSetChanged();
        }

        @Override
        public void onClick(JMActiveStream item) {
            Intent intent = new Intent(getActivity(), SnsDetailActivity.class);
            intent.putExtra("SnsItem", item);
            startActivity(intent);
        }
    };

}

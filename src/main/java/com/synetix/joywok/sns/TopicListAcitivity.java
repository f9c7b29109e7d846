/*
 * A screen that lists topics in sections. Depending on the select-mode extra, a tap either returns
 * the topic to the caller or opens its detail screen. initDatas requests the topic list; on
 * success, onReqTopicsSuccessed fills mHeaderList and mSectionedData with the user's topics, hot
 * topics, a "#" section for topics whose pinyin does not start with a Latin letter, and one
 * section per initial letter. The adapter and the indexer bar read only through getShowHeads and
 * getShowTopics, which switch to the search lists while the search view is attached. doSearch
 * rebuilds those search lists from the full data on every query change.
 */
package com.synetix.joywok.sns;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.Topics;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.TopicListWrap;
import com.synetix.joywok.net.TopicReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.tools.PinYinConverter;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.view.IndexerBar;
import com.synetix.joywok.view.adapter.SectionedRecyclerViewAdapter_jw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TopicListAcitivity extends BaseActionBarActivity {
    /**
     * Intent extra that picks SELECT_MODE_RETURN or SELECT_MODE_TO_DETAIL. When it is absent, the
     * field's default, SELECT_MODE_RETURN, is used.
     */
    public static final String INTENT_EXTRA_SELECT_MODE = "select_mode";
    /**
     * Result extra that carries the chosen topic string back to the caller in return mode.
     */
    public static final String INTENT_EXTRA_SELECTED_RESULT = "selected_topic";

    public static final int SELECT_MODE_RETURN = 1; //返回结果
    public static final int SELECT_MODE_TO_DETAIL = 2; //显示详情

    private RecyclerView mRecyclerView = null;
    private IndexerBar mIndexerBar = null;
    private ProgressBar mProgressBar = null;

    boolean isSearching = false;
    private Topics mTopics = null;

    /**
     * Maps a section header to its topics, while mHeaderList holds the display order. Every header
     * in mHeaderList must have an entry here, because getItemCountForSection reads the list
     * without a null check.
     */
    private Map<String, List<String>> mSectionedData = new Hashtable<>();
    private List<String> mHeaderList = new ArrayList<>();

    /**
     * The search counterparts of the two fields above. doSearch refills them, and detaching the
     * search view empties them.
     */
    private Map<String, List<String>> mSearchSectionedData = new Hashtable<>();
    private List<String> mSearchHeaderList = new ArrayList<>();

    private int mSelectMode = SELECT_MODE_RETURN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_list);

        mSelectMode = getIntent().getIntExtra(INTENT_EXTRA_SELECT_MODE, mSelectMode);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(mSelectMode == SELECT_MODE_RETURN ? R.string.title_select_topic : R.string.all_topics);
        initViews();
        initDatas();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem mSearchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
        // Searching happens on every text change. Returning false on submit leaves submission to
        // SearchView's default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                doSearch(newText);
                return true;
            }
        });
        // Attaching the search view switches the adapter to the search lists. Those lists are
        // empty at that moment, so the list shows nothing until a query is typed.
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                isSearching = true;
                mRecyclerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                isSearching = false;
                mSearchHeaderList.clear();
                mSearchSectionedData.clear();
                // Clearing the lists before notifying means the next search starts from an empty
                // result.
                mRecyclerAdapter.notifyDataSetChanged();
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle the menu items.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
            break;
            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void initViews() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mIndexerBar = (IndexerBar) findViewById(R.id.viewIndexer);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mRecyclerAdapter);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIndexerBar.getLayoutParams();
        // The indexer bar height is set to two thirds of the second value returned by
        // DeviceUtil.getScreenWH.
        params.height = DeviceUtil.getScreenWH(this)[1] * 2 / 3;

        mIndexerBar.setOnTouchingLetterChangedListener(mIndexerListener);
    }

    IndexerBar.OnTouchingLetterChangedListener mIndexerListener = new IndexerBar.OnTouchingLetterChangedListener() {
        @Override
        public void onTouchingLetterChanged(String key) {
            // The key is looked up in the header list currently shown. Letters with no
            // section do nothing.
            int index = getShowHeads().indexOf(key);
            if (index >= 0) {
                // A negative position from the adapter is ignored instead of being scrolled to.
                int position = mRecyclerAdapter.getSectionPositionInAll(index);
                if (position >= 0) {
                    LinearLayoutManager manager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                    manager.scrollToPositionWithOffset(position, 0);
                }
            }
        }
    };

    /**
     * Every section has a header and no footer. Headers and items share MyViewHolder, which
     * exposes only the TextView to fill.
     */
    private SectionedRecyclerViewAdapter_jw<MyViewHolder, MyViewHolder, MyViewHolder> mRecyclerAdapter = new SectionedRecyclerViewAdapter_jw<MyViewHolder, MyViewHolder, MyViewHolder>() {
        @Override
        protected int getSectionCount() {
            return getShowHeads().size();
        }

        @Override
        protected int getItemCountForSection(int section) {
            String key = getShowHeads().get(section);
            // Relies on every shown header having a list in the shown map. Both maps are filled
            // only together with their header lists.
            return getShowTopics().get(key).size();
        }

        @Override
        protected boolean hasHeaderInSection(int section) {
            return true;
        }

        @Override
        protected boolean hasFooterInSection(int section) {
            return false;
        }

        @Override
        protected MyViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
            View headerView = View.inflate(TopicListAcitivity.this, R.layout.file_section, null);
            TextView textView = (TextView) headerView.findViewById(R.id.section_text);
            return new MyViewHolder(headerView, textView);
        }

        @Override
        protected MyViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        protected MyViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            View itemView = View.inflate(TopicListAcitivity.this, R.layout.item_recyc_topic, null);
            TextView tex = (TextView) itemView.findViewById(R.id.textView);
            return new MyViewHolder(itemView, tex);
        }

        @Override
        protected void onBindSectionHeaderViewHolder(MyViewHolder holder, int section) {
            holder.textView.setText(getShowHeads().get(section));
        }

        @Override
        protected void onBindSectionFooterViewHolder(MyViewHolder holder, int section) {

        }

        @Override
        protected void onBindItemViewHolder(MyViewHolder holder, int section, int position) {
            String topic = getShowTopics().get(getShowHeads().get(section)).get(position);
            // The "#" prefix is for display only. The tag stores the bare topic, which the click
            // listener returns or opens.
            String topicStr = "#" + topic;

            holder.textView.setText(topicStr);
            holder.textView.setBackgroundColor(Color.WHITE);
            holder.itemView.setTag(topic);
            holder.itemView.setOnClickListener(mItemClickListener);
        }
    };

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String topic = (String) v.getTag();
            if(mSelectMode == SELECT_MODE_RETURN) {
                goBack(topic);
            } else {
                goDetail(topic);
            }
        }
    };

    /**
     * A topic is kept when its lowercased text starts with the lowercased query. When the query
     * starts with a-z but the topic does not, the topic's full pinyin is compared instead. For
     * example, "ab" matches "Abc" directly. Sections keep the order of mHeaderList, so a topic
     * listed under both the user's and a letter section shows in both.
     */
    private void doSearch(String text) {
        mSearchHeaderList.clear();
        mSearchSectionedData.clear();

        if(!TextUtils.isEmpty(text)) {
            PinYinConverter converter = PinYinConverter.shareConverter(TopicListAcitivity.this);

            // text is non-empty at this point, so charAt(0) has a character to read.
            char firstSC = text.toLowerCase().charAt(0);
            boolean sPY = (firstSC>='a' && firstSC<='z') ? true:false;
            String searStr = sPY ? (text.toLowerCase()) : (text);

            for(String key : mHeaderList) {
                List<String> topics = mSectionedData.get(key);
                if(topics != null) {
                    List<String> searTops = new ArrayList<>();
                    for(String topic : topics) {
                        char firstTC = topic.toLowerCase().charAt(0);
                        boolean tPY = (firstTC>='a' && firstTC<='z') ? true:false;

                        String tarTopic = (sPY && !tPY) ? (converter.getFullPinyin(topic).toLowerCase()) : (topic.toLowerCase());
                        boolean result = tarTopic.startsWith(searStr);

                        if(result) {
                            searTops.add(topic);
                        }
                    }

                    if(searTops.size() > 0) {
                        mSearchHeaderList.add(key);
                        mSearchSectionedData.put(key, searTops);
                    }
                }
            }
        }

        mRecyclerAdapter.notifyDataSetChanged();
    }
    /**
     * Shows the progress bar until the request's onCompleted hides it. onReqTopicsSuccessed
     * appends to mHeaderList without clearing it, so this is expected to run once per activity,
     * from onCreate.
     */
    private void initDatas() {
        mProgressBar.setVisibility(View.VISIBLE);
        TopicReq.topicList(this, new BaseReqCallback<TopicListWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if(wrap == null) {
                    return;
                }

               mTopics = ((TopicListWrap) wrap).topics;

                if(mTopics != null ) {
                    onReqTopicsSuccessed();
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Lg.w("load topic data failed!");
            }

            @Override
            public Class getWrapClass() {
                return TopicListWrap.class;
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Headers are appended in this order: the user's topics, hot topics, "#", then the letters
     * sorted A to Z. Sections are added only when their arrays are non-empty.
     */
    private void onReqTopicsSuccessed() {
        if(mTopics.participate != null && mTopics.participate.length > 0) {
            List<String> parts = arrayToList(mTopics.participate);
            String key = getString(R.string.topic_yours);
            mSectionedData.put(key, parts);
            mHeaderList.add(key);
        }
        if(mTopics.hot != null && mTopics.hot.length > 0) {
            List<String> hots = arrayToList(mTopics.hot);
            String key = getString(R.string.topic_hot);
            mSectionedData.put(key, hots);
            mHeaderList.add(key);
        }
        if(mTopics.all == null || mTopics.all.length == 0) {
            return;
        }

        List<String> allTopics = arrayToList(mTopics.all);
        final PinYinConverter pinYinConverter = PinYinConverter.shareConverter(this);
        // Sorting by full pinyin, ignoring case, puts topics with the same initial next to each
        // other, which the grouping loop below depends on.
        Collections.sort(allTopics, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                String lpy = pinYinConverter.getFullPinyin(lhs);
                String rpy = pinYinConverter.getFullPinyin(rhs);

                return lpy.compareToIgnoreCase(rpy);
            }
        });

        List<String> jingTopics = new ArrayList<>();

        Map<String, List<String>> azTopics = new HashMap<>();
        // '\0' never equals a letter, so the first lettered topic always opens a new group. Sorted
        // pinyin "apple", "avocado", "banana" gives A: [apple, avocado]; A is stored when banana
        // opens B, and B is stored after the loop.
        char tarKey = '\0';
        List<String> tarTopics = null;
        for(String topic : allTopics) {
            String pyTopic = pinYinConverter.getFullPinyin(topic);
            char fLet = pyTopic.toUpperCase().charAt(0);
            // Topics whose pinyin starts with anything other than A-Z go to the "#" list. They are
            // skipped without ending the current letter group.
            if(fLet < 'A' || fLet > 'Z') {
                jingTopics.add(topic);
                continue;
            }
            if(fLet == tarKey) {
                tarTopics.add(topic);
                continue;
            }

            if(tarTopics != null && tarTopics.size() > 0) {
                azTopics.put(String.valueOf(tarKey), tarTopics);
            }
            tarKey = fLet;
            tarTopics = new ArrayList<String>();
            tarTopics.add(topic);
        }
        if(tarTopics != null && tarTopics.size() > 0) {
            azTopics.put(String.valueOf(tarKey), tarTopics);
        }
        if(jingTopics.size() > 0) {
            mSectionedData.put("#", jingTopics);
            mHeaderList.add("#");
        }
        // HashMap keys have no order, so the letters are sorted before being appended after the
        // "#" header.
        Set<String> keySet = azTopics.keySet();
        List<String> keyList = new ArrayList<>(keySet);
        Collections.sort(keyList);
        mHeaderList.addAll(keyList);
        mSectionedData.putAll(azTopics);

        mRecyclerAdapter.notifyDataSetChanged();
    }

    private <T> List<T> arrayToList(T[] array) {
        List<T> result = new ArrayList<>();
        for(T t : array) {
            result.add(t);
        }
        return result;
    }

    /**
     * Both this getter and getShowTopics read isSearching, so the header list and the map always
     * come from the same mode.
     */
    private List<String> getShowHeads() {
        return isSearching ? mSearchHeaderList : mHeaderList;
    }

    private Map<String, List<String>> getShowTopics() {
        return isSearching ? mSearchSectionedData : mSectionedData;
    }

    /**
     * Returns the bare topic string under INTENT_EXTRA_SELECTED_RESULT with RESULT_OK and closes
     * the screen.
     */
    private void goBack(String selectTopic) {
        Intent data = new Intent();
        data.putExtra(INTENT_EXTRA_SELECTED_RESULT,selectTopic);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Uses the same "JMTopic" extra key as SnsTextView's topic span.
     */
    private void goDetail(String selectTopic) {
        Intent intent = new Intent(this, SnsClassificationActivity.class);
        intent.putExtra("JMTopic", selectTopic);
        startActivity(intent);
    }

    /**
     * textView is the section label for header holders and the topic text for item holders.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView textView = null;
        public MyViewHolder(View itemView, TextView textView) {
            super(itemView);
            this.textView = textView;
        }
    }
}

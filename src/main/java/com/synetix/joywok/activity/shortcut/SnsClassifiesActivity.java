/*
 * Lists the SNS spaces passed in through the INTENT_EXTRA_SPACES extra and lets the user filter
 * them from a search action. onCreate copies the extra into mShowSpaces, the list the
 * single-section adapter displays, while mOriginSpaces keeps the full set. doSearch rebuilds
 * mShowSpaces from the full set on every query change and asks the adapter to redraw. Opening the
 * search view sets isSearching, which hides the section header, and closing it restores the full
 * list. Tapping a row opens the classification screen for that space.
 */
package com.synetix.joywok.activity.shortcut;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMSpace;
import com.synetix.joywok.sns.SnsClassificationActivity;
import com.synetix.joywok.tools.PinYinConverter;
import com.synetix.joywok.view.adapter.SectionedRecyclerViewAdapter_jw;

import java.util.ArrayList;
import java.util.List;

/**
 * sns classify list
 */

public class SnsClassifiesActivity extends BaseActionBarActivity {

    /**
     * Key for an ArrayList of JMSpace passed as a Serializable extra; onCreate reads it back with
     * getSerializableExtra and casts it to ArrayList.
     */
    public static final String INTENT_EXTRA_SPACES = "extra_spaces";

    private RecyclerView mRecyclerView = null;
    private SectionedRecyclerViewAdapter_jw mRecycAdapter = new MyRecycAdapter();
    private PinYinConverter mPYConverter = null;

    /**
     * Full set of spaces from the intent. It stays null when the extra is missing or empty, which
     * leaves the list blank and turns searching into a no-op.
     */
    private List<JMSpace> mOriginSpaces = null;
    /**
     * Every assignment puts a new list here, either a copy or a filtered list, so filtering never
     * changes mOriginSpaces.
     */
    private List<JMSpace> mShowSpaces = null;
    //是否在搜索状态
    private boolean isSearching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sns_classify_list);

        //toolbar
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.app_search_sns_tags);

        //data
        ArrayList<JMSpace> spaces = (ArrayList<JMSpace>) getIntent().getSerializableExtra(INTENT_EXTRA_SPACES);
        if(spaces != null && spaces.size() > 0) {
            mOriginSpaces = spaces;
            mShowSpaces = new ArrayList<JMSpace>(mOriginSpaces);
        }

        //content
        mRecyclerView = (RecyclerView) this.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mRecycAdapter);

        //search
        mPYConverter = PinYinConverter.shareConverter(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem mSearchMenuItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
        // Filtering runs on every text change. Submitting adds nothing, since each keystroke has
        // already filtered the list.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                doSearch(s);
                return true;
            }
        });

        // Attaching and detaching the action view track the search being opened and closed.
        // Opening hides the header through hasHeaderInSection; closing drops any filter by copying
        // the full list back.
        searchView. addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){
            @Override
            public void onViewAttachedToWindow(View view) {
                isSearching = true;
                mRecycAdapter.notifyDataSetChanged();
            }
            @Override
            public void onViewDetachedFromWindow(View view) {
                isSearching = false;

                if(mOriginSpaces != null) {
                    mShowSpaces = new ArrayList<JMSpace>(mOriginSpaces);
                    mRecycAdapter.notifyDataSetChanged();
                }
            }
        });
        return true;
    }

    private void doSearch(String text) {
        if(mOriginSpaces == null) {
            return;
        }

        // An empty query, such as after clearing the field, shows the whole list again.
        if(text.length() == 0) {
            mShowSpaces = new ArrayList<>(mOriginSpaces);
            mRecycAdapter.notifyDataSetChanged();
        } else {
            String tempText = text.toLowerCase();

            List<JMSpace> tempList = new ArrayList<>();
            for (JMSpace info : mOriginSpaces) {
                // A space matches when its name contains the lower-cased query, or when the query
                // starts with a character below 128 and the converter's full pinyin of the name
                // contains the full pinyin of the query. For example, "Ab" is searched as "ab",
                // and because 'a' is below 128 the pinyin test also runs. A query that starts with
                // a character of 128 or above uses only the direct test.
                if (info.space.contains(tempText)
                        || (tempText.charAt(0) < 128
                        && mPYConverter.getFullPinyin(info.space).contains(mPYConverter.getFullPinyin(tempText)))) {
                    tempList.add(info);
                }
            }

            mShowSpaces = tempList;
            mRecycAdapter.notifyDataSetChanged();
        }
    }

    class MyRecycAdapter extends SectionedRecyclerViewAdapter_jw<
            MyHeaderHolder, MyItemHolder, RecyclerView.ViewHolder> {

        @Override
        protected int getSectionCount() {
            // One section only: an optional header above all spaces and no footer.
            return 1;
        }

        @Override
        protected int getItemCountForSection(int section) {
            return mShowSpaces != null ? mShowSpaces.size() : 0;
        }

        @Override
        protected boolean hasHeaderInSection(int section) {
            // The header is shown only while the search view is closed.
            return !isSearching;
        }

        @Override
        protected boolean hasFooterInSection(int section) {
            return false;
        }

        @Override
        protected MyHeaderHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
            return newHeaderHolder();
        }

        @Override
        protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        protected MyItemHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            return newItemHolder();
        }

        @Override
        protected void onBindSectionHeaderViewHolder(MyHeaderHolder holder, int section) {
        }

        @Override
        protected void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section) {

        }

        @Override
        protected void onBindItemViewHolder(MyItemHolder holder, int section, int position) {
            // position counts within the section, which spans the whole list because there is a
            // single section.
            final JMSpace space = mShowSpaces.get(position);
            holder.bindData(space);
        }
    }

    private MyHeaderHolder newHeaderHolder() {
        View headerview = View.inflate(this, R.layout.item_section_image, null);

        return new MyHeaderHolder(headerview);
    }

    class MyHeaderHolder extends RecyclerView.ViewHolder {
        ImageView mSectionImage;
        View mBackLayout;
        TextView mImageTextView;

        public MyHeaderHolder(View itemView) {
            super(itemView);
            mSectionImage = (ImageView) itemView.findViewById(R.id.image);
            mBackLayout = itemView.findViewById(R.id.back_layout);
            mImageTextView = (TextView) itemView.findViewById(R.id.textview);


            mBackLayout.setBackgroundColor(0xFF00A6D9);
            mSectionImage.setImageResource(R.drawable.sns_tags_icon);
            mImageTextView.setText(R.string.app_search_sns_tags);
        }
    }

    private MyItemHolder newItemHolder() {
        View view = View.inflate(this, R.layout.item_recyc_sns_classify, null);
        return new MyItemHolder(view);
    }

    class MyItemHolder extends RecyclerView.ViewHolder {
        TextView tv_name = null;
        TextView tv_user_count = null;
        TextView tv_sns_num = null;

        public MyItemHolder(View itemView) {
            super(itemView);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_user_count = (TextView) itemView.findViewById(R.id.tv_user_count);
            tv_sns_num = (TextView) itemView.findViewById(R.id.tv_sns_num);
        }

        /**
         * Both count strings are format patterns filled with one number each: the participant
         * count and the message count.
         */
        public void bindData(final JMSpace space) {
            tv_name.setText(space.space);
            String strSinple = SnsClassifiesActivity.this.getResources().getString(R.string.app_sns_classification_participate);
            strSinple = String.format(strSinple, space.participants_num);
            tv_user_count.setText(strSinple);
            strSinple = SnsClassifiesActivity.this.getResources().getString(R.string.app_sns_classification_messages);
            strSinple = String.format(strSinple, space.as_num);
            tv_sns_num.setText(strSinple);

            // A new listener is set on each bind so that a recycled row opens the space it
            // currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoSnsClassificationActivityWithSpace(space);
                }
            });
        }
    }

    private void gotoSnsClassificationActivityWithSpace(JMSpace space) {
        Intent intent = new Intent(this, SnsClassificationActivity.class);
        intent.putExtra("JMSpace",space);
        startActivity(intent);
    }
}

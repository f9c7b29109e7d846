/*
 * Shows a tabbed pager of ranking lists, one RankFragment per entry of the R.array.rank_types
 * string array. The adapter's page count and tab titles both come from that array, and each page's
 * position is the type handed to RankFragment.newInstance, so the array's order decides which
 * ranking each tab shows.
 */
package com.synetix.joywok.homepage;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;

/**
 * Work-point rankings, one page per ranking type (UsersReq.userScoreRanking types 0..5, titles in
 * R.array.rank_types in the same order).
 */
public class RankActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The array's length is the page count, so adding or removing an entry changes the number
        // of tabs.
        final String[] titles = getResources().getStringArray(R.array.rank_types);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // FragmentPagerAdapter keeps created fragments in the fragment manager and calls getItem
        // only for a position that has none yet.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The position is passed straight through as the ranking type, so page i shows
                // type i.
                return RankFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        // Builds one tab per page from getPageTitle and keeps tab selection and paging in step.
        tabs.setupWithViewPager(viewPager);
    }
}

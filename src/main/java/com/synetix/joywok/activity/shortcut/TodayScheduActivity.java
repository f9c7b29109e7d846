/*
 * Shows a day-by-day schedule browser: a pager of week strips sits above a pager of per-day
 * schedule lists, and shared fields keep the two in step. On a first visit a welcome screen is
 * shown instead; accepting it stores a preference flag and relaunches the activity into the real
 * view. Week page w and weekday column d (Sunday first) map to day page w*7+d, and today falls in
 * the middle week, page 50. Swiping either pager, tapping a day, or pressing "today" moves the
 * other pager through mCurrWeekPosition and mCurrSelectDayInWeek. Changes to the schedule type in
 * the segmented control are posted on the EventBus.
 */
package com.synetix.joywok.activity.shortcut;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.MonthDisplayHelper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.activity.fragment.ScheduListFragment;
import com.synetix.joywok.activity.fragment.ScheduWeekHeaderFragment;
import com.synetix.joywok.activity.schedu.CalendarListActivity;
import com.synetix.joywok.activity.schedu.ScheduleCreateActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.events.CalendarEvent;
import com.synetix.joywok.net.Paths;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.TimeUtil;
import com.synetix.joywok.view.adapter.FragmentInfinitiPagerAdapter;
import com.github.clans.fab.FloatingActionMenu;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

public class TodayScheduActivity extends BaseActionBarActivity {
    /**
     * Values for mScheduType: the segmented control maps its second button to SCHEDU_TYPE_MINE and
     * any other button to SCHEDU_TYPE_GROUP.
     */
    public static final int SCHEDU_TYPE_GROUP = 0;
    public static final int SCHEDU_TYPE_MINE = 1;

    /**
     * Weeks kept on each side of the current week, so the week pager has 50*2+1 = 101 pages and
     * the day pager has 101*7 = 707. Today's week is page 50 and its days start at day page 350.
     */
    private static final int MAX_WEEKS_BEFORE_AFTER = 50;
    /**
     * Week pager page currently shown; it starts at -1 so the first setPrimaryItem call always
     * counts as a change and aligns the day pager.
     */
    private int mCurrWeekPosition = -1;
    /**
     * Today's column 0..6 in a Sunday-first week, as computed by getThisWeekColumnInMonth.
     */
    private int mTodayIndexInWeek = 0;
    /**
     * Selected weekday column 0..6; it is kept equal to the day pager position modulo 7.
     */
    private int mCurrSelectDayInWeek = 0;
    private ViewPager mWeekHeaderPager = null;
    private ViewPager mSchedusPager = null;
    /**
     * Starts as SCHEDU_TYPE_GROUP and is handed to each day list fragment when that fragment is
     * added.
     */
    private int mScheduType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the welcome screen's use button writes this flag, so the welcome screen keeps
        // appearing until that button is pressed.
        boolean hasShow = Preferences.getBoolean("has_show_today_schedu", false);
        if (hasShow) {
            showTrueView();
        } else {
            showWelcome();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item gets a custom TextView as its action view, so the click is handled by the
        // view's own listener rather than by the menu item selection callback.
        MenuItem item = menu.add(Menu.NONE, R.id.menu_item_today, 0, R.string.menu_item_today);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        TextView textView = new TextView(this);
        textView.setText(R.string.menu_item_today);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = DeviceUtil.dip2px(TodayScheduActivity.this, 10);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        textView.setTextColor(getResources().getColor(R.color.theme_color_07));

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                gotoTodayPage();
            }
        });
        item.setActionView(textView);
        return true;
    }

    private void showTrueView() {
        setContentView(R.layout.act_today_schedu);
        Window window = getWindow();
        WindowManager.LayoutParams localLayoutParams = window.getAttributes();
        // ORs the translucent-status flag into the existing window flags without clearing the
        // others.
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.home_shortcut_today);

        initSegmentGroup();

        // Today's column must be known before the pagers are built, because the day pager's start
        // page and each week header's highlighted day are derived from it.
        mTodayIndexInWeek = getThisWeekColumnInMonth();
        mCurrSelectDayInWeek = mTodayIndexInWeek;

        initWeekHeaderView();
        initScheduPagerViews();
        initBottomViews();
        initFloatingMenu();
    }

    private void doOnScheduTypeSelectChanged() {

        //frag type select changed
        EventBus.getDefault().post(new CalendarEvent.ScheduTypeSelecteChanged(mScheduType));
    }

    /**
     * Maps a day-pager position to the start of that day. Today sits at mTodayIndexInWeek + 350.
     * For example, with today's column 3, position 353 is today and 360 is today + 7 days. Days
     * are added on a local calendar, so each page starts at local midnight.
     */
    private long getDayTimestampByPositionInAllDays(int position) {
        int positionOffset = position - (mTodayIndexInWeek + (MAX_WEEKS_BEFORE_AFTER * 7));
        long todayBegin = TimeUtil.getDayBeginTime(0L);
        Calendar dayCalendar = Calendar.getInstance();
        dayCalendar.setTimeInMillis(todayBegin);
        dayCalendar.add(Calendar.DAY_OF_MONTH, positionOffset);
        long timestamp = dayCalendar.getTimeInMillis();

        return timestamp;
    }

    private void initSegmentGroup() {
        SegmentedGroup segm = (SegmentedGroup) this.findViewById(R.id.segmented_group);
        segm.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int type = checkedId == R.id.segm_bt_2 ? SCHEDU_TYPE_MINE : SCHEDU_TYPE_GROUP;
                if (mScheduType != type) {
                    mScheduType = type;
                    doOnScheduTypeSelectChanged();
                }
            }
        });
    }

    private void initWeekHeaderView() {
        mWeekHeaderPager = (ViewPager) findViewById(R.id.view_pager);
        // The default middle page, 101 / 2 = 50, has offset zero in getCalendarByPosition and so
        // shows the current week.
        mWeekHeaderPager.setAdapter(mWeekHeaderAdapter2);

        //default
        mWeekHeaderPager.setCurrentItem(mWeekHeaderAdapter2.getCount() / 2);
    }

    private void initScheduPagerViews() {
        mSchedusPager = (ViewPager) findViewById(R.id.view_pager_list);
        mSchedusPager.setAdapter(mScheduPagerAdapter);

        // Position 350 + column is today's week at the selected weekday; with column 3 (Wednesday)
        // the pager opens on page 353.
        mSchedusPager.setCurrentItem(mCurrSelectDayInWeek + (MAX_WEEKS_BEFORE_AFTER * 7));
    }

    private int getThisWeekColumnInMonth() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        // MonthDisplayHelper lays out the month with Sunday as the first column, so getColumnOf
        // gives today's weekday index, from 0 for Sunday to 6 for Saturday.
        MonthDisplayHelper mdHelper = new MonthDisplayHelper(year, month, Calendar.SUNDAY);
        int nowDate = now.get(Calendar.DATE);
        return mdHelper.getColumnOf(nowDate);
    }

    private void initBottomViews() {
        View tv = findViewById(R.id.tv_today);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoTodayPage();
            }
        });

        tv = findViewById(R.id.tv_calendar);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoScheduListActivity();
            }
        });
    }

    private void gotoTodayPage() {
        // Recomputed here because the date may have changed since the activity was created.
        mTodayIndexInWeek = getThisWeekColumnInMonth();
        mCurrSelectDayInWeek = mTodayIndexInWeek;

        // Returns the week strip to the current week and tells the week header fragments to
        // highlight today's column.
        mWeekHeaderPager.setCurrentItem(mWeekHeaderAdapter2.getCount() / 2);
        EventBus.getDefault().post(new ScheduWeekHeaderFragment.DaySelectedEvent(mCurrSelectDayInWeek));

        // Built from mCurrWeekPosition. The week pager's setPrimaryItem updates that field when it
        // reports the middle page, and then moves the day pager to week 50 at the same column.
        int scheduListPosition = (mCurrWeekPosition * 7) + mCurrSelectDayInWeek;
        mSchedusPager.setCurrentItem(scheduListPosition);
    }

    private void gotoScheduListActivity() {
        Intent intent = new Intent(this, CalendarListActivity.class);
        startActivity(intent);
    }

    private void initFloatingMenu() {
        FloatingActionMenu fam = (FloatingActionMenu) findViewById(R.id.floatmenu);

        fam.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TodayScheduActivity.this, ScheduleCreateActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Week strip adapter: each page is a ScheduWeekHeaderFragment for the week that lies (position
     * - 50) weeks from the moment the adapter was created.
     */
    private FragmentInfinitiPagerAdapter mWeekHeaderAdapter2 = new FragmentInfinitiPagerAdapter(getSupportFragmentManager()) {
        // Captured once when the adapter is created; each page's week comes from shifting a clone
        // of it, so this instance is never changed.
        private Calendar nowCalendar = Calendar.getInstance();
        private int count = 0;

        @Override
        protected Fragment itemInstance() {
            return new ScheduWeekHeaderFragment();
        }

        @Override
        public int getCount() {
            // The count is computed on first use and cached; 0 means it has not been computed yet.
            if (count == 0) {
                //two years
                count = MAX_WEEKS_BEFORE_AFTER * 2 + 1;
            }
            return count;
        }

        @Override
        protected void onItemRemove(Fragment fragment, int position) {

        }

        @Override
        protected void onItemAdded(Fragment fragment, int position) {
            // Each new week fragment receives the shared day listener, the currently selected
            // column and the calendar for its own week.
            ScheduWeekHeaderFragment weekFrag = (ScheduWeekHeaderFragment) fragment;
            weekFrag.setOnDaySelectListener(mDaySelectListener);
            weekFrag.setSelectDayIndex(mCurrSelectDayInWeek);
            weekFrag.setWeekTime(getCalendarByPosition(position));
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            // When the visible week changes, the day pager jumps to the same weekday in that week.
            // For example, week 51 with column 2 gives day page 51*7+2 = 359.
            if (mCurrWeekPosition != position) {
                mCurrWeekPosition = position;
                int schedusPosition = (mCurrWeekPosition * 7) + mCurrSelectDayInWeek;
                mSchedusPager.setCurrentItem(schedusPosition, true);
            }
        }

        private Calendar getCalendarByPosition(int position) {
            Calendar copyCalendar = (Calendar) nowCalendar.clone();
            // Offset in weeks from the middle page. Position 48 gives -2, so one week is
            // subtracted twice.
            int length = position - (getCount() / 2);

            if (length != 0) {
                int symbol = length > 0 ? 1 : -1;
                int objLength = Math.abs(length);
                for (int i = 0; i < objLength; i++) {
                    copyCalendar.add(Calendar.WEEK_OF_YEAR, symbol);
                }
            }

            return copyCalendar;
        }
    };

    /**
     * Day list adapter with seven pages per week page: page p shows week p / 7 at column p % 7.
     */
    private FragmentInfinitiPagerAdapter mScheduPagerAdapter = new FragmentInfinitiPagerAdapter(getSupportFragmentManager()) {

        private int count = 0;
        // Last position handled; it starts at -1 so the first call is always processed.
        private int mCurrPosition = -1;

        @Override
        protected Fragment itemInstance() {
            return new ScheduListFragment();
        }

        @Override
        public int getCount() {
            if (count == 0) {
                count = mWeekHeaderAdapter2.getCount() * 7;
            }
            return count;
        }

        @Override
        protected void onItemAdded(Fragment fragment, int position) {
            // The fragment receives its position, the current schedule type and its day's start
            // time from getDayTimestampByPositionInAllDays.
            long timestamp = getDayTimestampByPositionInAllDays(position);
            ScheduListFragment scheFrag = (ScheduListFragment) fragment;
            scheFrag.resetDatas(position, mScheduType, timestamp);
        }

        @Override
        protected void onItemRemove(Fragment fragment, int position) {
            ((ScheduListFragment) fragment).cleanDatas();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Swiping the day pager updates the selected column and, when it crosses a week
            // boundary, the week pager. For example, going from page 356 to 357 moves from week 50
            // column 6 to week 51 column 0.
            if (mCurrPosition != position) {
                mCurrPosition = position;

                //must the same with Position in ScheduWeekHeaderFragment
                int dayIndex = mCurrPosition % 7;
                // Week header fragments learn of the new column through an EventBus post rather
                // than by direct calls.
                if (dayIndex != mCurrSelectDayInWeek) {
                    mCurrSelectDayInWeek = dayIndex;
                    EventBus.getDefault().post(new ScheduWeekHeaderFragment.DaySelectedEvent(mCurrSelectDayInWeek));
                }

                // The week pager's setPrimaryItem then updates mCurrWeekPosition. Because the
                // column already matches, the day position it computes (51*7+0 = 357 in the
                // example) equals the current page, so the day pager does not move again.
                if (mCurrWeekPosition != position / 7) {
                    int weekIndex = position / 7;
                    mWeekHeaderPager.setCurrentItem(weekIndex);
                }
            }
        }
    };

    /**
     * Attached to each week header fragment. A tapped day moves the day pager within the week
     * currently shown; the day pager then finds the column already matching and posts no event.
     */
    private ScheduWeekHeaderFragment.OnDaySelectListener mDaySelectListener = new ScheduWeekHeaderFragment.OnDaySelectListener() {
        @Override
        public void onDaySelect(int dayIndex) {
            if (mCurrSelectDayInWeek != dayIndex) {
                mCurrSelectDayInWeek = dayIndex;
                int scheduListPosition = (mCurrWeekPosition * 7) + mCurrSelectDayInWeek;
                mSchedusPager.setCurrentItem(scheduListPosition);
            }
        }
    };


    //show today_schedu welcome page
    private void showWelcome() {
        // The welcome layout gets no toolbar; it offers only the use, close and sync-guide
        // actions.
        setContentView(R.layout.act_today_schedu_wel);

        Window window = getWindow();
        WindowManager.LayoutParams localLayoutParams = window.getAttributes();
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags;

        View.OnClickListener useListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing the flag first makes the relaunched activity take the showTrueView path
                // in onCreate, and finish removes this welcome instance.
                Preferences.saveBoolean("has_show_today_schedu", true);
                Intent intent = new Intent(TodayScheduActivity.this, TodayScheduActivity.class);
                startActivity(intent);
                finish();
            }
        };

        findViewById(R.id.bt_use).setOnClickListener(useListener);
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing leaves the flag unset, so the welcome screen appears again on the next
                // visit.
                finish();
            }
        });

        findViewById(R.id.tv_sync_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoWebForSyncGuide();
            }
        });
    }

    private void gotoWebForSyncGuide() {
        // The guide URL is the static web host from Paths followed by a fixed path, and it is
        // opened inside WebViewActivity.
        StringBuffer urlSb = new StringBuffer(Paths.getStaticWebPageHost());
        urlSb.append("/mobihelp/calendar-sync-setting-android");

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(WebViewActivity.URL, urlSb.toString());
        startActivity(intent);
    }
}

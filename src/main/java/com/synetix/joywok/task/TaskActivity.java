/*
 * Shows three task lists in a swipeable pager with tab labels and a sliding underline. A drop-down
 * filter popup writes one shared flag into all three list fragments and reloads them. A search
 * action feeds its query into a separate search fragment shown in the body area. A floating button
 * offers creating a single task or a batch task. The pager's fragments are cached in fields from
 * instantiateItem, and mPosition, kept by the page listener, chooses the current one when a
 * filter, a search or an activity result needs to reload a list.
 */
package com.synetix.joywok.task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.task.batch.CreateEditBatchTaskActivity;
import com.synetix.joywok.view.AlertItem;
import com.synetix.joywok.view.MMAlert;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class TaskActivity extends BaseActionBarActivity {
    private ViewPager mViewPager;
    private FragmentManager fm;
    private TextView mTabMine;
    private TextView mTabContact;
    private TextView mTabChat;
    private ViewGroup mLayoutUnderLine;
    private TextView mTextSpinner;
    View layout;
    PopupWindow popupWindow;
    private TextView myFile;
    private TextView shareFile;
    private TextView publicFile;
    private TextView allFile;
    private TextView deleted;
    /**
     * Request code for the batch-creation screen; onActivityResult matches it to reload the
     * visible list.
     */
    public static final int CREATE_BATCH_TASK = 1;
    //遮板
    private View bodyMask;
    /**
     * Container body_layout that hosts searchFragment; it is shown only while the trimmed query is
     * non-empty.
     */
    private View searchLayout;
    private View mMovableUnderline;
    private SearchView searchView;
    private Menu menu;
    /**
     * A list fragment built with index 5, kept outside the pager, which receives mSearchKey and
     * reloads on each query change.
     */
    TaskFragment searchFragment;
    /**
     * Row order matters: selectId gets a row index and looks the item up here, so the add order in
     * onCreate fixes which index means which action.
     */
    private List<AlertItem> items = new ArrayList<>();
    private AlertItem alertItemCommonTask;
    private AlertItem alertItemBatchTask;
    private AlertItem alertItemCancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.task_main_title);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        fm = getSupportFragmentManager();
        // With three pages, a limit of two keeps every page on either side of the current one
        // alive, so all three fragments stay created once the pager has shown a page.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.addOnPageChangeListener(ViewPagerListener);

        mViewPager.setAdapter(new FragmentStatePagerAdapter(fm) {
            @Override
            public int getCount() {
                // Fixed at three pages, matching the three tab labels and the fragment1..fragment3
                // fields.
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    fragment1 = TaskFragment.newInstance(position);
                    return fragment1;
                } else if (position == 1) {
                    fragment2 = TaskFragment.newInstance(position);
                    return fragment2;
                } else if (position == 2) {
                    fragment3 = TaskFragment.newInstance(position);
                    return fragment3;
                }
                return fragment3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TaskFragment f = (TaskFragment) super.instantiateItem(container, position);
                if (position == 0) {
                    fragment1 = f;
                } else if (position == 1) {
                    fragment2 = f;
                } else if (position == 2) {
                    fragment3 = f;
                }
                return f;
            }
        });

        mLayoutUnderLine = (ViewGroup) findViewById(R.id.layout_underline);
        mMovableUnderline = findViewById(R.id.view_movable);

        mTabMine = (TextView) findViewById(R.id.textViewMine);
        mTabContact = (TextView) findViewById(R.id.textViewContact);
        mTabChat = (TextView) findViewById(R.id.textViewChat);
        mTextSpinner = (TextView) findViewById(R.id.tv_spinner);

        // The popup content is inflated once and reused; all five filter rows share clickListener.
        layout = View.inflate(this, R.layout.pop_filtrate_for_task, null);
        myFile = (TextView) layout.findViewById(R.id.tv_all);
        shareFile = (TextView) layout.findViewById(R.id.tv_yours);
        publicFile = (TextView) layout.findViewById(R.id.tv_you_assign);
        allFile = (TextView) layout.findViewById(R.id.tv_following);
        deleted = (TextView) layout.findViewById(R.id.tv_deleted);


        //遮板

        bodyMask = findViewById(R.id.body_mask);
        searchLayout = findViewById(R.id.body_layout);
        // Collapsing the search action detaches the SearchView, whose detach listener also hides
        // the mask; this relies on onCreateOptionsMenu having stored menu.
        bodyMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuItemCompat.collapseActionView(menu.findItem(R.id.action_search));
                bodyMask.setVisibility(View.GONE);
            }
        });


        myFile.setOnClickListener(clickListener);

        shareFile.setOnClickListener(clickListener);

        publicFile.setOnClickListener(clickListener);

        allFile.setOnClickListener(clickListener);

        deleted.setOnClickListener(clickListener);

        popupWindow = new PopupWindow(layout,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Returning false lets every touch reach the popup's normal handling.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // A PopupWindow needs a background drawable before an outside touch or the back key can
        // dismiss it.
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_launcher));

        mTextSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner label toggles the popup: it opens below the toolbar, or closes if
                // already showing.
                if (!popupWindow.isShowing()) {
                    popupWindow.setFocusable(true);
                    popupWindow.showAsDropDown(findViewById(R.id.toolbar_actionbar));
                } else {
                    popupWindow.dismiss();
                }

            }
        });

        findViewById(R.id.fabView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen row index is delivered to selectId.
                MMAlert.showAlert2(TaskActivity.this, null, items, selectId , null);
            }
        });

        //建立弹窗
        alertItemCommonTask = new AlertItem(getApplicationContext(), R.string.task_create_common_task, 1);
        alertItemBatchTask = new AlertItem(getApplicationContext(), R.string.task_create_batch_task, 1);
        alertItemCancel = new AlertItem(getApplicationContext(), R.string.event_more_cancel, -1);

        // The add order gives indexes 0 common, 1 batch, 2 cancel.
        items.add(alertItemCommonTask);
        items.add(alertItemBatchTask);
        items.add(alertItemCancel);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        // Each tab's underline is one third of the screen width. onPageScrolled uses this measured
        // width as its step: on a 1080 px screen the width is 360.
        mMovableUnderline.getLayoutParams().width = w_screen / 3;

        // FragmentManager re-adds a saved fragment to body_layout after recreation, so it is
        // looked up first. A new index-5 fragment is added only when none is found, which avoids
        // stacking two.
        if(searchFragment == null){
            searchFragment = (TaskFragment) fm.findFragmentById(R.id.body_layout);
        }
        if(searchFragment == null){
            searchFragment = TaskFragment.newInstance(5);
            fm.beginTransaction().add(R.id.body_layout, searchFragment).commit();
        }
    }

    MMAlert.OnAlertSelectId selectId = new MMAlert.OnAlertSelectId() {

        @Override
        public void onClick(int whichButton) {
            // The index selects the item; choosing cancel matches neither branch and does nothing.
            AlertItem item = items.get(whichButton);
            if(item == alertItemCommonTask){
                Intent intent = new Intent(TaskActivity.this, CreateTaskActivity.class);
                startActivity(intent);
            }else if(item == alertItemBatchTask){
                Intent intent = new Intent(TaskActivity.this, CreateEditBatchTaskActivity.class);
                // Started for a result so that onActivityResult can reload the current list after
                // a batch task is created.
                startActivityForResult(intent, CREATE_BATCH_TASK);
            }

        }
    };

    /**
     * Maps layoutYoChat to page 0, textViewMine to page 1 and textViewContact to page 2. This
     * agrees with onPageSelected, which highlights mTabChat, mTabMine and mTabContact for those
     * pages.
     */
    public void onAppTabClicked(View v) {
        int id = v.getId();
        v.setFocusable(true);
        if (id == R.id.layoutYoChat) {
            mViewPager.setCurrentItem(0);
        }
        if (id == R.id.textViewMine) {
            mViewPager.setCurrentItem(1);
        }
        if (id == R.id.textViewContact) {
            mViewPager.setCurrentItem(2);
        }
    }


    ViewPager.SimpleOnPageChangeListener ViewPagerListener = new ViewPager.SimpleOnPageChangeListener() {
        public void onPageSelected(int position) {
            // getCurrentFragment and onActivityResult both read this field to find the visible
            // page.
            mPosition = position;
            // All labels are dimmed to half-transparent white, then the selected page's label is
            // set to opaque white.
            mTabMine.setTextColor(0x80ffffff);
            mTabContact.setTextColor(0x80ffffff);
            mTabChat.setTextColor(0x80ffffff);
            if (position == 0) {
                mTabChat.setTextColor(0xffffffff);
            }
            if (position == 1) {
                mTabMine.setTextColor(0xffffffff);
            }
            if (position == 2) {
                mTabContact.setTextColor(0xffffffff);
            }
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // After onResume, the underline's measured width equals one tab width.
            int tabWidth = mMovableUnderline.getMeasuredWidth();
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mMovableUnderline.getLayoutParams();
            // Example: tab width 360, moving from page 0 with offset 0.5 gives round(360 × 0.5) =
            // 180 px left margin, so the underline sits halfway between the first and second tabs.
            int left = Math.round(tabWidth * (position + positionOffset));
            mlp.setMargins(left, 0, 0, 0);
            // Re-laying out the parent makes the new margin take effect during the drag.
            mLayoutUnderLine.requestLayout();

        }

        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Any position outside 0 to 2 falls back to the first page's fragment.
     */
    private TaskFragment getCurrentFragment() {
        if (mPosition == 0) {
            return fragment1;
        } else if (mPosition == 1) {
            return fragment2;
        } else if (mPosition == 2) {
            return fragment3;
        } else {
            return fragment1;
        }
    }

    private int mPosition = 0;
    private TaskFragment fragment1;
    private TaskFragment fragment2;
    private TaskFragment fragment3;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);
        // Stored so the mask's click handler can collapse the search item.
        this.menu = menu;
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Attach and detach follow the search action expanding and collapsing, so the mask covers
        // the lists only while searching.
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewDetachedFromWindow(View v) {
                bodyMask.setVisibility(View.GONE);
            }

            @Override
            public void onViewAttachedToWindow(View v) {
                bodyMask.setVisibility(View.VISIBLE);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String search) {
                // Trimmed first, so a query of only spaces counts as empty and hides the results
                // area.
                search = search.trim();
                if (!search.equals("") && !search.isEmpty()) {
                    searchLayout.setVisibility(View.VISIBLE);
                    try {
                        // The key is URL-encoded as UTF-8, so "a b" becomes "a+b". If encoding
                        // throws, the trimmed raw text is used.
                        search = URLEncoder.encode(search, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    searchFragment.mSearchKey = search;
                    // Every keystroke with non-empty text replaces the key and reloads the search
                    // fragment; submit only returns true.
                    searchFragment.clearAndRefresh();
                } else {
                    searchLayout.setVisibility(View.GONE);
                }
                // Returning false leaves the SearchView's own default handling of the change in
                // place.
                return false;
            }
        });
        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 999 only the fragment of the visible page is reloaded.
        if(requestCode == 999 && resultCode == RESULT_OK){
            if (mPosition == 0) {
                fragment1.clearAndRefresh();
            }
            if (mPosition == 1) {
                fragment2.clearAndRefresh();
            }
            if (mPosition == 2) {
                fragment3.clearAndRefresh();
            }
        }else if(requestCode == CREATE_BATCH_TASK && resultCode == RESULT_OK){
            // The batch result reloads the current list only when the returned intent carries a
            // BatchTask extra.
            JMTask task = (JMTask) data.getSerializableExtra("BatchTask");
            if(task != null){
                getCurrentFragment().clearAndRefresh();
            }
        }
    }
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Check marks are cleared on all five rows before the tapped row gets its red check
            // icon.
            myFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            shareFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            publicFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            allFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            deleted.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // Row to flag: tv_all "0", tv_yours "1", tv_you_assign "2", tv_following "3",
            // tv_deleted "4". An unmatched id leaves the flag empty.
            String flag = "";
            switch (v.getId()) {
                case R.id.tv_deleted:
                    deleted.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
                    mTextSpinner.setText(R.string.task_main_task_deleted);

                    flag = "4";
                    break;
                case R.id.tv_all:
                    myFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
                    mTextSpinner.setText(R.string.task_main_all_tasklist);

                    flag = "0";
                    break;

                case R.id.tv_yours:
                    shareFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
                    mTextSpinner.setText(R.string.task_main_your_tasklist);

                    flag = "1";
                    break;
                case R.id.tv_you_assign:
                    publicFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
                    mTextSpinner.setText(R.string.task_main_your_assigned_tasklist);

                    flag = "2";
                    break;
                case R.id.tv_following:
                    allFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
                    mTextSpinner.setText(R.string.task_main_your_attention_tasklist);

                    flag = "3";
                    break;

            }
            // The filter applies to all three pages at once: each gets the same flag and is
            // cleared and reloaded, so switching pages shows filtered data.
            if(fragment1 != null){

                fragment1.flag = flag;
                fragment2.flag = flag;
                fragment3.flag = flag;
                fragment1.clearAndRefresh();
                fragment2.clearAndRefresh();
                fragment3.clearAndRefresh();
            }

            // The popup closes after every selection, whether or not the pages were refreshed.
            popupWindow.dismiss();
        }
    };
}

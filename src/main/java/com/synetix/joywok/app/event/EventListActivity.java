/*
 * Shows an events screen in one of two modes, chosen by a stored flag: a welcome layout on the
 * first visit, or a tabbed list. The list has one pager tab per category read from preferences,
 * plus a leading "all" tab. A popup under the toolbar switches the range filter and posts a bus
 * refresh event. A search view overlays a separate list fragment in the body layout. Events
 * created in another screen come back through the activity result and go to the fragment of the
 * current tab.
 */
package com.synetix.joywok.app.event;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMEvent;
import com.synetix.joywok.events.RefreshEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class EventListActivity extends BaseActionBarActivity {

    /**
     * Range filter for the lists: popClick sets 0 for all, 1 for created and 2 for involved.
     * Fragments the pager creates later are built with the current value.
     */
    private int range = 0;    
    
    EventListFragment searchFragment;
    private Menu menu;    
    private View bodyMask,searchLayout;    
    
    private ViewPager mViewPager;
    private FragmentStatePagerAdapter mAdapter;
    private TabLayout mTabLayout;
    private ArrayList<String> category;
    /**
     * Fragments keyed by tab position, filled in getItem. A position whose fragment the pager
     * restored without calling getItem has no entry, so onActivityResult falls back to
     * instantiateItem.
     */
    private HashMap<Integer,EventListFragment> fragmentHashMap = new HashMap<>();
    private FragmentManager fm;
    private EventListFragment fragment1,fragment2,fragment3;
    
    private SearchView searchView;



    private TextView mTextSpinner;
    private View popupSpinnerLayout;
    private TextView textViewAll,textViewInvolved,textViewCreated;
    private PopupWindow popupWindow;
    
    /**
     * Request code that onActivityResult matches to recognise the create-event screen's result.
     */
    private static final int CREATE_EVENT = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // This flag is false until the welcome screen's button saves it as true, so the welcome
        // layout appears until the user presses that button.
        boolean hasShow = Preferences.getBoolean("has_show_events",false);
        
        if(hasShow){
            showTrueView();
        }else{
            showWelcome();
        }
        
        
       
        
    }
    
    private void showTrueView(){
        setContentView(R.layout.activity_event_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        // 显示返回键
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The stored value is a JSON string list. For example, ["A","B"] becomes the tabs "all",
        // "A", "B" once the localized "all" title is inserted at index 0. A JSON null or an empty
        // string leaves only the "all" tab.
        String json = Preferences.getString("EventsCategory","");
        if(!StringUtils.isEmpty(json)){
            Type type = new TypeToken<ArrayList<String>>() {}.getType();
            category = new Gson().fromJson(json,type);
            if (category == null) category = new ArrayList<>();
            category.add(0,this.getString(R.string.event_category_all));
            
        }else{
            category = new ArrayList<>();
            category.add(0,this.getString(R.string.event_category_all));
        }
        
        mViewPager = (ViewPager) this.findViewById(R.id.viewpager);
        fm = getSupportFragmentManager();
        mViewPager.addOnPageChangeListener(ViewPagerListener);
        mAdapter = new FragmentStatePagerAdapter(fm) {
            // Builds a new fragment for a tab. Position 0 passes an empty category, and other
            // positions pass their title; for example, position 2 uses category.get(2). The
            // fragment is also recorded in fragmentHashMap under its position.
            @Override
            public Fragment getItem(int position) {
                EventListFragment fragment = null; 
                if (fragment == null) {
                    if (position == 0) {
                        fragment = EventListFragment.newInstance(range,"");
                    } else {
                        fragment = EventListFragment.newInstance(range,getPageTitle(position).toString());
                    }
                } else {
                    if (position == 0) {
                        fragment.reloadData(range,"");
                    } else {
                        fragment.reloadData(range,getPageTitle(position).toString());
                    }
                   
                }
                fragmentHashMap.put(position, fragment);
                return fragment;
            }

            @Override
            public int getCount() {
                // Tab count equals the category list size, "all" included, so there is at least
                // one tab once showTrueView has run.
                return category != null ? category.size() : 0;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return category.get(position);
            }
        };

        mViewPager.setAdapter(mAdapter);
        mTabLayout = (TabLayout) this.findViewById(R.id.tab_layout);
        mTabLayout.setupWithViewPager(mViewPager);
        
        bodyMask = this.findViewById(R.id.body_mask);
        searchLayout = this.findViewById(R.id.body_layout);
        // Tapping the dimmed mask closes the expanded search item and hides the mask. This relies
        // on onCreateOptionsMenu having stored menu.
        bodyMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuItemCompat.collapseActionView(menu.findItem(R.id.action_search)); 
                bodyMask.setVisibility(View.GONE);
            }
        });
        
        // Posted so the tab layout's width is measured before it is compared with the screen
        // width.
        mTabLayout.post(mTabLayout_config);
        
        findViewById(R.id.fabView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EventListActivity.this,CreateEventActivity.class);
                startActivityForResult(intent,CREATE_EVENT);
            }
        });
        
        // After recreation, the fragment manager may already hold a search fragment in
        // body_layout. Reusing it avoids adding a second one on top.
        if (searchFragment == null) {
            searchFragment = (EventListFragment) fm.findFragmentById(R.id.body_layout);
        }
        if (searchFragment == null) {
            searchFragment = EventListFragment.newInstance(0,"");
            fm.beginTransaction().add(R.id.body_layout, searchFragment).commit();
        }
            
        initPop();
    }
    
    
    private void initPop(){
        
        mTextSpinner = (TextView) findViewById(R.id.tv_spinner);
        popupSpinnerLayout = View.inflate(this,R.layout.pop_event_layout,null);
        // Full screen width, with height fitted to the popup's content.
        popupWindow = new PopupWindow(popupSpinnerLayout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // Returning false leaves every touch to the popup's normal handling.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v,MotionEvent event) {
                return false;
            }
        });
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_launcher));
        mTextSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap on the spinner text toggles the popup open or closed below the toolbar.
                if(!popupWindow.isShowing()){
                    popupWindow.setFocusable(true);
                    popupWindow.showAsDropDown(findViewById(R.id.toolbar_actionbar));
                }else{
                    popupWindow.dismiss();
                }
            }
        });
        
        textViewAll = (TextView) popupSpinnerLayout.findViewById(R.id.tv_all);
        textViewInvolved = (TextView) popupSpinnerLayout.findViewById(R.id.tv_involved);
        textViewCreated = (TextView) popupSpinnerLayout.findViewById(R.id.tv_created);
        
        textViewAll.setOnClickListener(popClick);
        textViewInvolved.setOnClickListener(popClick);
        textViewCreated.setOnClickListener(popClick);
        
    }
    
    View.OnClickListener popClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears all three check marks first, so only the tapped option shows one afterwards.
            textViewAll.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            textViewInvolved.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            textViewCreated.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            
            // Keeps the prior value so a refresh is posted only on a real change.
            int originalRange = range;
            switch (v.getId()){
                case R.id.tv_all:
                    range = 0;
                    textViewAll.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.image_picker_select_red,0);
                    mTextSpinner.setText(R.string.app_event_title);
                    break;
                case R.id.tv_involved:
                    range = 2;
                    textViewInvolved.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.image_picker_select_red,0);
                    mTextSpinner.setText(R.string.app_event_tab_involved);
                    break;
                case R.id.tv_created:
                    range = 1;
                    textViewCreated.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.image_picker_select_red,0);
                    mTextSpinner.setText(R.string.app_event_tab_created);
                    break;
                default:
                    range = 0;
                    break;
            }
            
            // Choosing the already active option, such as "created" twice in a row, posts nothing
            // and only closes the popup.
            if(range!=originalRange){
                mBus.post(new RefreshEvent.RefreshEventList(range));
            }
            
            popupWindow.dismiss();
        }
    };
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        this.menu = menu;
        // While the search view is attached, which is while the search item is expanded, the mask
        // covers the list. It hides again when the view detaches.
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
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
            public boolean onQueryTextSubmit(String arg0) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String search) {
                // A query that trims to empty hides the search layout. Any other query, such as "
                // ab ", sets "ab" on the search fragment and reloads it on every keystroke.
                String s = search.trim();
                if (!s.equals("") && !s.isEmpty()){
                    searchLayout.setVisibility(View.VISIBLE);
                    searchFragment.search = s;
                    searchFragment.clearAddRefresh();
                }else{
                    searchLayout.setVisibility(View.GONE);
                }
                // Returning false leaves the search view's default handling of the change in
                // place.
                return false;
            }
        });
        return true;
    }
    /**
     * Index of the selected tab, updated by ViewPagerListener. onActivityResult uses it to pick
     * the fragment that receives a new event.
     */
    private int mPosition = 0;
    
    Runnable mTabLayout_config = new Runnable() {
        @Override
        public void run() {
            // If the tab strip is narrower than the screen, the tabs switch to fixed mode and
            // stretch to full width. Otherwise they scroll.
            if(mTabLayout.getWidth()<EventListActivity.this.getResources().getDisplayMetrics().widthPixels){
                mTabLayout.setTabMode(TabLayout.MODE_FIXED);
                ViewGroup.LayoutParams mParams = mTabLayout.getLayoutParams();
                mParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                mTabLayout.setLayoutParams(mParams);
            }else{
                mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            }
        }
    };
    
    ViewPager.SimpleOnPageChangeListener ViewPagerListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            mPosition = position;
        }
    };
    
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Only a successful result for CREATE_EVENT is handled. The new event is read from the
        // "JMEvent" extra.
        if(requestCode == CREATE_EVENT && resultCode == RESULT_OK){
            JMEvent event = (JMEvent) data.getSerializableExtra("JMEvent");
            EventListFragment current = fragmentHashMap.get(mPosition);
            if (current == null) {
                // instantiateItem returns the fragment the pager already holds for that position,
                // or creates one through getItem.
                current = (EventListFragment) mAdapter.instantiateItem(mViewPager, mPosition);
            }
            current.addCreateEvent(event);
        }
        
    }
    
    private void showWelcome(){
        setContentView(R.layout.layout_welcome_event);
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.bt_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.saveBoolean("has_show_events",true);
                // Starts this activity again so its onCreate reads the saved flag and builds the
                // list, then finishes the welcome instance.
                Intent intent = new Intent(EventListActivity.this,EventListActivity.class);
                startActivity(intent);
                finish();
            }
        });
        
        // Setting the status bar color needs API 21 or newer, so older devices keep their default
        // color.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(Color.WHITE);
        }
        
    }
    
}

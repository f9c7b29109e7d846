/*
 * Shows the social feed screen: the toolbar title works as a spinner that opens a popup list of
 * feed names, and picking one points the SnsFragment at the matching timeline URL. onCreate finds
 * the fragment and views, then setListener builds the popup, its adapter and the click handlers,
 * which share strs, urls and lastView. On resume, a delayed handler message loads the default
 * timeline once. Toolbar items and the ActionMenu open search, a person page or app settings, and
 * the two compose buttons start SnsPostActivity.
 */
package com.synetix.joywok.sns;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synetix.joywok.ActionMenu;
import com.synetix.joywok.AppSettingActivity;
import com.synetix.joywok.MyApp;
import com.synetix.joywok.PersonHomeActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.SearchActivity;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.yochat.PlayAudio;

public class SnsActivity extends BaseActionBarActivity {
    private String[] strs;
    private ImageView mInformation;
    private TextView mTextSpinner;
    private ListView lv_list;
    private PopupWindow popupWindow;
    private SnsAdapter snsAdapter;

    public ViewGroup group;
    /**
     * Holds a list position, not a view; it starts at 0, so the first row shows the marker before
     * any choice is made.
     */
    private int lastView; //记录上一个view

    SnsFragment mSnsList;


    //all是默认的
    private String[] urls = new String[]{"/api2/as/timeline?", "/api2/as/timeline?feature=3", "/api2/as/attimeline?", "/api2/as/pm?", "/api2/as/favorites?"};
    /**
     * Set once the first timeline load has been requested, so later onResume calls do not reload
     * it.
     */
    private boolean mDataLoaded = false;

    public static String TITLE = "title";
    public static String USERS = "users";

    TextView mButtonOK;

    /**
     * The message content is ignored; only its arrival triggers the one-time default load on the
     * main thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (!mDataLoaded) {
                mSnsList.setAppURL("/api2/as/timeline?", 5, "");
                mDataLoaded = true;
            }

        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sns_activity);

        //取toolbar用来作ActionBar
        Toolbar toolbar_actionbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar_actionbar);

        group = (ViewGroup) findViewById(R.id.group);

        NetHelper.checkNetwork(this, true);
        // The fragment must be looked up before its empty view is filled below, or there is nothing to act
        // on.
        mSnsList = (SnsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Fills the fragment's empty-state container with default_sns, which needs
        // mSnsList.getView() to be non-null at this point.
        View layout = getLayoutInflater().inflate(R.layout.default_sns, (ViewGroup) mSnsList.getView().findViewById(R.id.lay_empty_2));
        layout.findViewById(R.id.tv_post_sns).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent information = new Intent(SnsActivity.this, SnsPostActivity.class);
                startActivity(information);
                SnsActivity.this.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
        });


        mTextSpinner = (TextView) findViewById(R.id.tv_spinner);
        mInformation = (ImageView) findViewById(R.id.iv_information);

        strs = getResources().getStringArray(R.array.sns_list);
        // Must come after mTextSpinner, mInformation and strs are set, because setListener
        // attaches handlers to those views and the adapter counts strs.
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume, but the handler acts only the first time, and it runs 100 ms
        // after resume returns.
        handler.sendEmptyMessageDelayed(0, 100);
    }


    private void setListener() {

        View view = View.inflate(this, R.layout.pop_sns, null);
        lv_list = (ListView) view.findViewById(R.id.lv_list);

        popupWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves every touch to the popup's normal handling.
                return false;
            }
        });

        popupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ic_launcher));

        mTextSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap on the title toggles the popup below the toolbar; it is made focusable
                // before showing so it takes input while open.
                if (!popupWindow.isShowing()) {
                    popupWindow.setFocusable(true);
                    popupWindow.showAsDropDown(findViewById(R.id.toolbar_actionbar));
                } else {
                    popupWindow.dismiss();
                }
            }
        });

        snsAdapter = new SnsAdapter();

        lv_list.setAdapter(snsAdapter);
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears the marker on the row at lastView, shows it on the tapped row, then
                // records the position so getView redraws the same mark. For example, choosing row
                // 2 after row 0 hides row 0's marker and sets lastView to 2, and the title and
                // fragment then use strs[2] and urls[2].
                lv_list.getChildAt(lastView).findViewById(R.id.iv_selected).setVisibility(View.GONE);
                view.findViewById(R.id.iv_selected).setVisibility(View.VISIBLE);
                lastView = position;
                popupWindow.dismiss();
                mTextSpinner.setText(strs[position]);
                mSnsList.setAppURL(urls[position], 5, "");
            }
        });
        mInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent information = new Intent(SnsActivity.this, SnsPostActivity.class);
                // Unlike the empty-state button, this path adds SnsRefresh=true and stores this
                // activity in MyApp.snsActivity.
                information.putExtra("SnsRefresh", true);
                startActivity(information);
                SnsActivity.this.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                MyApp app = (MyApp) getApplication();
                app.snsActivity = SnsActivity.this;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case handled here returns true; only the default branch takes the superclass's
        // answer.
        boolean isSelected = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_search:
                Intent searchIntent = new Intent(this, SearchActivity.class);
                startActivity(searchIntent);
                break;
            case R.id.action_more:
                // The More item's own toolbar view anchors the ActionMenu popup, and
                // actionListener handles its choices.
                View v = findViewById(R.id.action_more);
                ActionMenu am = new ActionMenu(this);
                am.setListener(actionListener);
                am.showMoreMenu(v);

                break;
            default:
                isSelected = super.onOptionsItemSelected(item);
        }

        return isSelected;
    }

    /**
     * Choices arrive as string resource ids, plus -1 for the user page; any other id does nothing.
     */
    ActionMenu.ActionListener actionListener = new ActionMenu.ActionListener() {

        @Override
        public void onClick(int id) {
            switch (id) {
                case R.string.action_search:
                    Intent searchIntent = new Intent(SnsActivity.this, SearchActivity.class);
                    startActivity(searchIntent);
                    break;

                case -1://用户
                    Intent intent = new Intent(SnsActivity.this, PersonHomeActivity.class);
                    startActivity(intent);

                    break;
                case R.string.app_setting:
                    Intent it = new Intent(SnsActivity.this, AppSettingActivity.class);
                    startActivity(it);
                    break;
            }
        }
    };

    @Override
    public void finish() {
        super.finish();
        // Every close, including the Up button path, gets this fade pair, applied right after
        // super.finish.
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Builds the popup rows from strs; getItem and getItemId return fixed values, so clicks are
     * handled by position only.
     */
    class SnsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return strs.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call instead of reusing convertView, and makes the
            // marker visible only on the row at lastView.
            View view = View.inflate(getApplicationContext(), R.layout.sns_pop_item, null);
            TextView tv = (TextView) view.findViewById(R.id.text);
            tv.setText(strs[position]);
            ImageView img = (ImageView) view.findViewById(R.id.iv_selected);
            if (lastView == position) {
                img.setVisibility(View.VISIBLE);
                lastView = position;
            }
            return view;
        }
    }

    @Override
    protected void onDestroy() {
        PlayAudio.playAudio.onDestroy();//界面被销毁的时候将播放的语音停止
        super.onDestroy();
    }

}

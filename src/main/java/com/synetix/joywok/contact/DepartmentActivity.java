/*
 * Shows the department screen. A ContactListFragment in R.id.layout lists team groups. When a
 * group is picked, switchFragment overlays a second list for that group in layout2. isShowUser
 * records whether that overlay is showing. Both the toolbar Up button and the Back key hide the
 * overlay first, and close the activity only when it is already hidden.
 */
package com.synetix.joywok.contact;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMGroup;

/**
 * 部门信息类*/
public class DepartmentActivity extends BaseActionBarActivity{
    /**
     * Member list for the chosen group. It is created on the first switchFragment call and reused
     * after that.
     */
    ContactListFragment fragmenttab;
    /**
     * Group list that fills R.id.layout.
     */
    ContactListFragment fragmenttab3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.department_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.contact_department);

        layout = findViewById(R.id.layout2);
        String url ="/api2/groups?groupcat=team&type=all";
        // After the activity is recreated, the fragment manager already holds the earlier
        // fragment. Reusing it avoids adding a second, stacked copy.
        fragmenttab3 = (ContactListFragment) getSupportFragmentManager().findFragmentById(R.id.layout);
        boolean restored = fragmenttab3 != null;
        if(!restored){
            fragmenttab3 = new ContactListFragment();
        }
        // The URL and group-list flag are set whether the fragment is new or restored.
        fragmenttab3.setURL(url);
        fragmenttab3.isGroupList = true;
        if(!restored){
            getSupportFragmentManager().beginTransaction().add(R.id.layout, fragmenttab3).commitAllowingStateLoss();
        }
    }
    /**
     * Overlay container, assigned in onCreate. The Up and Back handlers rely on it.
     */
    View layout;
    boolean isShowUser;
    /**
     * On later calls the existing fragment gets the new group and initData reloads it.
     */
    public void switchFragment(JMGroup group){
        isShowUser = true;
        setTitle(group.name);
        layout.setVisibility(View.VISIBLE);
        // A clickable view consumes touches, so taps do not reach the group list underneath.
        layout.setClickable(true);
        if(fragmenttab == null){
            fragmenttab = new ContactListFragment();
            fragmenttab.group = group;
            getSupportFragmentManager().beginTransaction().add(R.id.layout2, fragmenttab).commitAllowingStateLoss();
        }else{
            fragmenttab.group = group;
            fragmenttab.initData();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if(isShowUser){
                    isShowUser = false;
                    setTitle(R.string.contact_department);
                    layout.setVisibility(View.GONE);
                }else{
                    this.finish();
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater =this.getMenuInflater();
        inflater.inflate(R.menu.menu_null, menu);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Back repeats the Up logic. Every other key goes to the superclass.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            if(isShowUser){
                isShowUser = false;
                setTitle(R.string.contact_department);
                layout.setVisibility(View.GONE);
            }else{
                this.finish();
            }
        }else {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }


}

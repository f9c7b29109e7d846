/*
 * Hosts a file list fragment under a toolbar and lets the user flip it between list and grid
 * layouts. onCreate builds and adds the fragment. onResume applies the current layout and loads
 * data only the first time. The menu's switch item toggles the layout. setLayoutManager reads the
 * shared showAsList flag and the stored menu item, pushes the flag to the fragment and keeps the
 * icon in step.
 */
package com.synetix.joywok.activity.shortcut;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.file.FileFragment;

public class SuggestedFileListActivity extends BaseActionBarActivity {
    // data
    private FileFragment mFileFragment = null;
    // view
    private boolean showAsList = false;
    /**
     * Set on the first onResume, so later resumes, such as returning from another screen, reapply
     * the layout without reloading; the flag is not saved, so a recreated activity loads again.
     */
    private boolean hasLoadData = false;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why setLayoutManager checks it before
     * changing the icon.
     */
    private MenuItem menuItemSwitchLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_suggested_files);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.recommend_header_3);

        // The fragment is configured before it is added. Its data is loaded in onResume, not here.
        // replace also removes a fragment restored with the activity, so no second list is added.
        mFileFragment = new FileFragment();
        mFileFragment.setSectionedMethod(0);
        mFileFragment.setSwipeRefreshEnable(false);
        mFileFragment.setFileRootType(10);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.lay_frag_container, mFileFragment);
        ft.commit();
    }


    @Override
    protected void onResume() {
        super.onResume();

        setLayoutManager();
        if (!hasLoadData) {
            hasLoadData = true;
            mFileFragment.reloadAllData();
        }
    }

    private void setLayoutManager() {
        mFileFragment.setLayoutListStyle(showAsList);

        // switch icon
        if (menuItemSwitchLayout != null) {
            // The icon shows the layout a tap would switch to: list mode shows the grid icon, and
            // grid mode shows the list icon.
            int iconRes = showAsList ? R.drawable.file_grid : R.drawable.file_list;
            menuItemSwitchLayout.setIcon(iconRes);
        }
    }

    private void switchListType() {
        showAsList = !showAsList;
        setLayoutManager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file, menu);

        menuItemSwitchLayout = menu.findItem(R.id.action_listType);

        MenuItem actionClean = menu.findItem(R.id.action_clean);
        // The shared file menu also carries clean and more actions, which this screen hides.
        actionClean.setVisible(false);
        MenuItem actionMore = menu.findItem(R.id.action_more);
        actionMore.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.action_listType:
                switchListType();
                handled = true;
                break;
            default:
                break;
        }

        // Any item other than the layout switch is passed to the superclass, whose answer becomes
        // the return value.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}

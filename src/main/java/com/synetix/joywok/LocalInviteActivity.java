/*
 * Hosts a LocalInviteFragment and configures it from the TYPE extra: phone invites with single
 * selection, email invites with multiple selection and the send button, or a folder picker. In
 * folder mode a row click returns the chosen folder as the activity result, the options menu adds
 * a search box that filters the fragment, and a FileFragmentRefreshEvent reloads the list. Any
 * other TYPE value leaves the fragment unconfigured and only sets the title.
 */
package com.synetix.joywok;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.events.FileFragmentRefreshEvent;
import com.synetix.joywok.file.CreateFolderActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalInviteActivity extends BaseActionBarActivity {
    /**
     * Intent extra keys read in onCreate.
     */
    public static String TYPE = "type";
    public static String TITLE = "title";
    public static String USERS = "users";
    public static String FOLDER = "folder";
    /**
     * Accepted values for the TYPE extra; a missing extra reads as 0, which matches none of them.
     */
    public static final int LOCAL_INVITE_PHONE = 1;
    public static final int LOCAL_INVITE_EMAIL = 2;
    public static final int SELECT_FOLDER = 3;
    public static final String INTENT_EXTRA_SELECT_GROUP = "select_group_id";

    TextView mButtonOK;
    public JMAttachment folder;
    public int type;
    public Button send;
    public String title;
    LocalInviteFragment mContactList;
    boolean isEnterprise;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_invite);
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        isEnterprise=getIntent().getBooleanExtra("isEnterprise",true);
        type = getIntent().getIntExtra(TYPE, 0);
        title = getIntent().getStringExtra(TITLE);
        folder = (JMAttachment) getIntent().getSerializableExtra(FOLDER);
        String selectGroup = getIntent().getStringExtra(INTENT_EXTRA_SELECT_GROUP);

        send = findViewById(R.id.bt_send);
        mContactList = (LocalInviteFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);

        if (type == LOCAL_INVITE_PHONE) {
            mContactList.setMultiSelect(false);
            mContactList.setContactMode(false);
            mContactList.setUserMode(true);
            mContactList.initDataPhone();
            // Phone mode hides the send button, while email mode keeps it for the multiple
            // selection.
            send.setVisibility(View.GONE);
        } else if (type == LOCAL_INVITE_EMAIL) {
            mContactList.setMultiSelect(true);
            mContactList.setContactMode(false);
            mContactList.setUserMode(true);
            mContactList.initDataEmail();
        } else if (type==SELECT_FOLDER){
            mContactList.setMultiSelect(false);
            // Rows are handled by lestener, which ends the activity with the picked folder as its
            // result.
            mContactList.setOnItemClickListener(lestener );
            mContactList.setUserMode(true);
            mContactList.goneSearch();
            // Inflates the default folder layout into the fragment's root and uses it as the
            // list's empty view, with its create-folder entry hidden.
            View.inflate(this, R.layout.default_folders_list, (ViewGroup) mContactList.rootView);
            View defaultView = mContactList.rootView.findViewById(R.id.default_local_invite);
            defaultView.findViewById(R.id.create_folder).setVisibility(View.GONE);
            mContactList.mListViewContact.setEmptyView(defaultView);

            mContactList.initDataFolder(defaultView,selectGroup);
            mContactList.pb.setVisibility(View.VISIBLE);
            View createFolder = defaultView.findViewById(R.id.create_folder);
            createFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoCreateFolder();
                }
            });
            send.setVisibility(View.GONE);
            // Set after the fragment setup; onCreateOptionsMenu reads it to decide whether to add
            // the search item.
            isSelectFolder=true;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(title);
    }
    private boolean isSelectFolder;

    private void gotoCreateFolder() {
        // Opens folder creation with the attachment from the FOLDER extra; it is started without
        // asking for a result.
        Intent intent = new Intent(this, CreateFolderActivity.class);
        intent.putExtra("show_type", 1);
        intent.putExtra("current_folder_attachment", folder);
        intent.putExtra("create_folder_root", 1);
        startActivity(intent);
    }

    /**
     * Reloads the fragment's list on the main thread when a FileFragmentRefreshEvent is posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(FileFragmentRefreshEvent event) {
        mContactList.refresh();
    }

    AdapterView.OnItemClickListener lestener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The row's ViewHolder supplies the folder name, and its userID field is used as the
            // folder id.
            LocalInviteFragment.ViewHolder holder = (LocalInviteFragment.ViewHolder) view.getTag();
            String name = holder.textViewName.getText().toString();
            String fid = holder.userID;
            JMAttachment att=new JMAttachment();
            att.name=name;
            att.id=fid;
            Intent data=new Intent();
            // The caller receives a JMAttachment holding only name and id under the "Folder"
            // extra.
            data.putExtra("Folder",att);
            setResult(RESULT_OK,data);
            finish();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public MenuItem searchItem;
    public SearchView searchView;
    @Override
    public void finish() {
        super.finish();
        // Every finish, including the home button and a folder pick, uses a fade-out instead of
        // the default transition.
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(isSelectFolder){
            getMenuInflater().inflate(R.menu.search, menu);
            searchItem = menu.findItem(R.id.action_search);
            searchView = (SearchView) searchItem.getActionView();
            if (mContactList != null){
                // The search item is hidden while the fragment reports an empty list; this is
                // decided only when the menu is created.
                if(mContactList.isEmpty){
                    searchItem.setVisible(false);
                }else {
                    searchItem.setVisible(true);
                }
            }
            searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {

                }

                @Override
                public void onViewDetachedFromWindow(View view) {

                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String arg0) {
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Each change is trimmed and passed to the fragment's search; returning false
                    // leaves default handling in place, while a submit is consumed without action.
                    s = s.trim();
                    mContactList.search(s);
                    return false;
                }
            });
        }
        return true;
    }
}

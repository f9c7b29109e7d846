/*
 * Hosts one FileFragment and keeps the toolbar title, the bottom upload and new-folder bar, and
 * the menu items in step with the fragment's root type and current folder. onCreate reads the
 * extras, reuses a restored fragment or adds a new one, and wires the buttons; the first onResume
 * loads data, either by id through FileReq.fileDetail or by reloading the fragment. Each event
 * that can alter the root, the folder or the layout (root menu choice, folder navigation, load
 * finish, list/grid toggle) ends in refreshViews, which derives title, bar visibility and menu
 * items from the fragment's state. Back first asks the fragment to step back through its history.
 */
package com.synetix.joywok.file;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.FileDetailWrap;
import com.synetix.joywok.net.FileReq;
import com.synetix.joywok.net.core.BaseReqCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 云文件: the cloud-drive screen around FileFragment. The title switches the root (1 mine, 2 shared
 * with me, 3 public, 4 all, 5 mail files, 8 recycle bin); back walks up the folder history; the
 * bottom bar uploads or creates a folder in the current folder; the menu toggles list/grid and
 * empties the recycle bin. Extras: "file_root_type", "current_folder" (JMAttachment), or "app_id"
 * to open one file or folder by id.
 */
public class FileActivity2 extends BaseActionBarActivity implements FileFragment.FileEventListener {
    public static final String EXTRA_FILE_ROOT_TYPE = "file_root_type";
    public static final String EXTRA_CURRENT_FOLDER = "current_folder";
    public static final String EXTRA_APP_ID = "app_id";
    /**
     * Root ids offered in the root menu, in menu order; each id also serves as the menu item id,
     * so onMenuItemClick can pass it straight to setFileRootType.
     */
    private static final int[] ROOTS = {1, 2, 3, 4, 5, 8};

    private FileFragment mFileFragment;
    private TextView mTitle;
    private View mBottomBar;
    private MenuItem mItemListType;
    private MenuItem mItemClean;
    /**
     * Starts as list; toggled by action_listType and pushed to the fragment in the first onResume
     * and on each toggle.
     */
    private boolean showAsList = true;
    /**
     * Guards onResume so data loads only on the first resume, not on every return to the screen.
     */
    private boolean hasLoadData = false;
    private String mAppId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mTitle = (TextView) findViewById(R.id.tv_file_root);
        mBottomBar = findViewById(R.id.layout_file_bottom);

        // Root defaults to 1 when the extra is absent.
        int root = getIntent().getIntExtra(EXTRA_FILE_ROOT_TYPE, 1);
        JMAttachment folder = (JMAttachment) getIntent().getSerializableExtra(EXTRA_CURRENT_FOLDER);
        mAppId = getIntent().getStringExtra(EXTRA_APP_ID);

        // After a configuration change the fragment manager has already re-added the fragment, so
        // it is looked up first; adding another would stack a second one in the container.
        mFileFragment = (FileFragment) getSupportFragmentManager().findFragmentById(R.id.lay_frag_container);
        boolean restored = mFileFragment != null;
        if (!restored) {
            mFileFragment = new FileFragment();
        }
        // These settings are applied to both a new and a restored fragment, so a restored one is
        // reset to the intent's root and folder.
        mFileFragment.setSectionedMethod(FileFragment.SECTIONED_METHOD_WHETHER_DIR);
        mFileFragment.setFileRootType(root);
        mFileFragment.setCurrentFolder(folder);
        mFileFragment.setFileEventListener(this);
        if (!restored) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.lay_frag_container, mFileFragment);
            ft.commit();
        }

        // only the drive's own roots can be switched
        if (mAppId == null && folder == null && root != 5) {
            // Whether this listener is set is also what onCreateOptionsMenu checks, through
            // hasOnClickListeners, to show action_more.
            mTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRootMenu(v);
                }
            });
        }
        TextView upload = (TextView) findViewById(R.id.tv_upload_file);
        upload.setText(R.string.file_upload);
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFileFragment.uploadFileToCurrentFolder();
            }
        });
        TextView create = (TextView) findViewById(R.id.tv_create_folder);
        create.setText(R.string.new_folder);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFileFragment.createFolderInCurrentFolder();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!hasLoadData) {
            // Set before loading so every later resume skips this block.
            hasLoadData = true;
            // The layout style reaches the fragment before the first load is started.
            mFileFragment.setLayoutListStyle(showAsList);
            // With an app id, no reload happens here; loadByAppId fills the fragment once the
            // detail request answers.
            if (mAppId != null) {
                loadByAppId();
            } else {
                mFileFragment.reloadAllData();
            }
            // Title and bar reflect the root at once, before any data arrives.
            refreshViews();
        }
    }

    /** Opens one file or folder by id: a folder is browsed, a file is listed alone. */
    private void loadByAppId() {
        FileReq.fileDetail(this, null, mAppId, new BaseReqCallback<FileDetailWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                // A null wrap, or an attachment without an id, ends the callback with nothing
                // added and the views left as they were.
                JMAttachment att = wrap == null ? null : ((FileDetailWrap) wrap).jmAttachment;
                if (att == null || att.id == null) {
                    return;
                }
                // file_type_enum 4 marks a folder, the same test SectionedFileRecyclerAdapter uses
                // for its view types.
                if (att.getFile_type_enum() == 4) {
                    mFileFragment.setCurrentFolder(att);
                    mFileFragment.reloadAllData();
                } else {
                    List<JMAttachment> list = new ArrayList<>();
                    list.add(att);
                    // A lone file is added as a one-item list, and updateNoDataView is called so
                    // the empty-state view reflects it.
                    mFileFragment.addAttachmentData(list);
                    mFileFragment.updateNoDataView();
                }
                refreshViews();
            }

            @Override
            public Class getWrapClass() {
                return FileDetailWrap.class;
            }
        });
    }

    /**
     * Maps root ids to titles; any id outside ROOTS, such as 6, gives an empty string, which
     * refreshViews treats as missing and replaces with the fragment's location.
     */
    private String rootName(int root) {
        switch (root) {
            case 1:
                return getString(R.string.file_myfile);
            case 2:
                return getString(R.string.file_sharefile);
            case 3:
                return getString(R.string.file_publicfile);
            case 4:
                return getString(R.string.file_allfile);
            case 5:
                return getString(R.string.mail_joymail_files);
            case 8:
                return getString(R.string.file_recycle_bin);
            default:
                return "";
        }
    }

    private void showRootMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        for (int i = 0; i < ROOTS.length; i++) {
            // Group 0, item id equal to the root, order equal to the index i, so items appear in
            // ROOTS order.
            popup.getMenu().add(0, ROOTS[i], i, rootName(ROOTS[i]));
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Reloads unless the same root is picked while already at its top level. Example:
                // at root 1 inside a subfolder, picking 1 reloads; at root 1 with no current
                // folder, picking 1 does nothing.
                if (item.getItemId() != mFileFragment.getFileRootType() || mFileFragment.getCurrentFolder() != null) {
                    mFileFragment.setFileRootType(item.getItemId());
                    mFileFragment.reloadAllData();
                    refreshViews();
                }
                // Returns true in both cases, marking the click as handled.
                return true;
            }
        });
        popup.show();
    }

    private void refreshViews() {
        int root = mFileFragment.getFileRootType();
        // The title is the root name only with no current folder; inside a folder, or for a root
        // with no name, it falls back to getCurrentLocation, and a null location shows as empty
        // text.
        String location = mFileFragment.getCurrentFolder() == null ? rootName(root) : null;
        if (location == null || location.length() == 0) {
            location = mFileFragment.getCurrentLocation();
        }
        mTitle.setText(location == null ? "" : location);
        // nothing can be added to mail files, the recycle bin or the merged lists
        boolean canAdd = root != 2 && root != 4 && root != 5 && root != 8
                && (root != 6 || mFileFragment.getCurrentFolder() != null);
        // Root 6 shows the bar only inside a folder: root 6 with no current folder gives canAdd
        // false, with a folder true; roots 1 and 3 always give true.
        mBottomBar.setVisibility(canAdd ? View.VISIBLE : View.GONE);
        // Menu items are null until onCreateOptionsMenu runs, which can come after the first
        // refreshViews from onResume; that method calls refreshViews again to catch up.
        if (mItemClean != null) {
            mItemClean.setVisible(root == 8);
        }
        if (mItemListType != null) {
            // The icon shows the mode a tap switches to: the grid icon while the list is shown.
            mItemListType.setIcon(showAsList ? R.drawable.file_grid : R.drawable.file_list);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file, menu);
        mItemListType = menu.findItem(R.id.action_listType);
        mItemClean = menu.findItem(R.id.action_clean);
        MenuItem more = menu.findItem(R.id.action_more);
        // action_more mirrors the title's clickability, so the menu offers the root menu only when
        // the title can switch roots.
        more.setVisible(mTitle.hasOnClickListeners());
        refreshViews();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back, so it too walks the folder history first.
                onBackPressed();
                return true;
            case R.id.action_listType:
                showAsList = !showAsList;
                mFileFragment.setLayoutListStyle(showAsList);
                refreshViews();
                return true;
            case R.id.action_clean:
                mFileFragment.cleanRecycleBin();
                return true;
            case R.id.action_more:
                showRootMenu(mTitle);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when doBackHistory returns false.
        if (!mFileFragment.doBackHistory()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onFolderChanged(int fileroot, JMAttachment newFolder) {
        // Both arguments are ignored; title and bar are recomputed from the fragment's own state.
        refreshViews();
    }

    @Override
    public void onLoadDataBegin() {
    }

    @Override
    public void onLoadDataFinish() {
        refreshViews();
    }
}

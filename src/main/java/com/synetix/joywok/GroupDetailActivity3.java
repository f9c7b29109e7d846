/*
 * Shows one group's detail screen. It has a header with the logo, name, privacy, type, member
 * count, tagline and creator. Below it are two tabs (timeline and files), a floating action menu,
 * and an options menu for group chat and settings. onCreate reads the group id and builds the
 * views and pager, then requests the group detail asynchronously. On success, setData fills the
 * header, points the tab fragments at the group, and initStyle switches the join-dependent
 * controls. mGroup is shared by nearly every method and is replaced by the join response and by
 * the settings screen's result. The actions that dereference it (posting, uploading, chat,
 * joining) assume it has already loaded.
 */
package com.synetix.joywok;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMGroup;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.db.GlobalContactSyncHelper;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.GroupOperateWrap;
import com.synetix.joywok.events.GroupDataChangeEvent;
import com.synetix.joywok.file.CreateFolderActivity;
import com.synetix.joywok.file.FileActivity2;
import com.synetix.joywok.file.FileFragment;
import com.synetix.joywok.file.SectionedFileRecyclerAdapter;
import com.synetix.joywok.file.UploadFileNormalActivity;
import com.synetix.joywok.helper.UIHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.GroupsReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.presenter.ObjCreateMUCPresenter;
import com.synetix.joywok.sns.SnsFragment;
import com.synetix.joywok.sns.SnsPostActivity;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.List;

public class GroupDetailActivity3 extends BaseActionBarActivity {

    /**
     * Header views, bound in initView and filled by setGroup.
     */
    TextView title;
    TextView content1;
    TextView content2;
    ImageView image;
    /**
     * Group id from the launching intent; used only for the initial detail request.
     */
    private String app_id;

    /**
     * Stays null until the detail request succeeds.
     */
    private JMGroup mGroup = null;

    TextView name;
    TextView time;

    /**
     * Rebuilt from mGroup.members on each setData call.
     */
    private ArrayList<JMUser> userList = new ArrayList<JMUser>();
    private Button addGroup;
    /**
     * Its getUser() is the current user, compared against the group's admins and creator in
     * setData.
     */
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    /**
     * Captured in onCreateOptionsMenu, so these can still be null when initStyle runs; every use
     * checks for that.
     */
    private MenuItem actionGroup;
    private MenuItem actionMucChat;

    private TabLayout mTabLayout = null;
    private ViewPager mViewPager = null;
    private FloatingActionMenu mFabMenu = null;

    /**
     * Both fragments are created lazily by the pager adapter, so either may still be null when the
     * detail response arrives.
     */
    private SnsFragment mSnsFrag = null;
    private FileFragment mFileFrag = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initView must run before the detail callback reaches initStyle, which calls
        // mFabMenu.setVisibility.
        setContentView(R.layout.group_detail_3);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        app_id = intent.getStringExtra("app_id");

        initView();
        initData();
    }

    private void initData() {
        // Dismissed in onCompleted whether the request succeeds or fails.
        JWDialog.showDialog(GroupDetailActivity3.this, 0, this.getResources().getString(R.string.app_waiting));
        GroupsReq.detail(this, app_id, new BaseReqCallback<GroupOperateWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                // If wrap is null, mGroup keeps its previous value.
                if (wrap != null) mGroup = ((GroupOperateWrap) wrap).jmGroup;
                if (mGroup != null && mGroup.id != null) {
                    setData();
                    // The timeline fragment may have been created before the group id was known,
                    // so its URL is set again now that it is.
                    if (mSnsFrag != null) mSnsFrag.setAppURL("/api2/as/apptimeline?count=20&app_type=group&app_id=" + mGroup.id, 5);
                    if (mFileFrag != null) {
                        // Reloading after setting the group id makes the file tab list this
                        // group's files.
                        mFileFrag.setGroupInfo(mGroup.id, null);
                        mFileFrag.reloadAllData();
                    }

                } else {
                    // A response without a group id is handled the same way as a failed request.
                    UIHelper.showDataIsNull(GroupDetailActivity3.this);
                }
            }

            @Override
            public void onFailed(String msg) {
                UIHelper.showDataIsNull(GroupDetailActivity3.this);
            }

            @Override
            public Class<GroupOperateWrap> getWrapClass() {
                return GroupOperateWrap.class;
            }

            @Override
            public void onCompleted() {
                JWDialog.dismissDialog(null);
            }
        });
    }

    /**
     * Requires a non-null mGroup. It may create the timeline fragment itself if the pager has not
     * asked for it yet.
     */
    public void setData() {
        if (mSnsFrag == null) {
            initSnsFragment();
        }

        // Records whether the current user matches an admin entry; setSticky runs once for each
        // matching entry. The creator check below runs only for a non-admin, for example a creator
        // who is not listed among the admins.
        boolean boo = false;
        if (mGroup.admin != null && mGroup.admin.length > 0) {
            for (GlobalContact u : mGroup.admin) {
                if (helper.getUser().id.equals(u.id)) {
                    boo = true;
                    mSnsFrag.setSticky(true, mGroup.id, mGroup.type);
                }
            }
        }
        // Compares the whole current user object with the creator using equals, not by id as the
        // admin loop does.
        if (!boo && helper.getUser().equals(mGroup.creator)) {
            mSnsFrag.setSticky(true, mGroup.id, mGroup.type);
        }

        // Cleared first so that calling setData again after joining does not duplicate members.
        userList.clear();

        if (mGroup.members != null) {
            List<String> uids = new ArrayList<>();
            for (JMUser user : mGroup.members) {
                userList.add(user);
                // Members without an id still go into userList but are left out of the contact
                // sync request.
                if (!TextUtils.isEmpty(user.id)) {
                    uids.add(user.id);
                }

            }
            GlobalContactSyncHelper.checkAndReqUsers(this, uids);
        }

        setTitle(mGroup.name);

        helper = JWDataHelper.shareDataHelper();
        // Looked up and given a new listener on every setData call. initStyle needs addGroup
        // non-null, so it is valid only after the first setData.
        addGroup = (Button) findViewById(R.id.button);
        addGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reqJoinGroup();
            }
        });

        // Passing null for the list and bitmap makes the header use members_num and load the logo
        // from group.logo.
        setGroup(mGroup, null, null);

        // Runs last because it reads addGroup, which is assigned just above.
        initStyle();
    }

    private void reqJoinGroup() {
        // Uses mGroup.id, which is loaded by the time the join button has a listener, since
        // setData sets the listener.
        JWDialog.showDialog(this, 0, getResources().getString(R.string.group_add_waiting));
        RequestCallback<GroupOperateWrap> callback = new BaseReqCallback<GroupOperateWrap>() {

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                // The success toast is shown before the response is checked, even when wrap is
                // null.
                Toast.makeText(GroupDetailActivity3.this.getApplicationContext(),
                        R.string.group_add_success, Toast.LENGTH_SHORT).show();

                if (wrap != null) {
                    JMGroup grp = ((GroupOperateWrap) wrap).jmGroup;

                    // The returned group replaces the current one only when it has an id.
                    // initStyle and the event below run either way.
                    if (grp != null && grp.id != null) {
                        mGroup = grp;

                        setData();
                        setGroup(mGroup, null, null);
                    }

                    initStyle();

                    // The event carries the new group, or the previous one if the response had no
                    // id.
                    GroupDataChangeEvent event = new GroupDataChangeEvent();
                    event.type = 1;
                    event.mGroup = mGroup;
                    mBus.post(event);
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                // The failure text is a fixed string, not the msg passed in.
                Toast.makeText(GroupDetailActivity3.this.getApplicationContext(),
                        "Error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public Class getWrapClass() {
                return GroupOperateWrap.class;
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }
        };
        GroupsReq.join(this, mGroup.id, callback);
    }

    /**
     * Binds the header views, attaches the two-page adapter and sets up the action menu.
     */
    private void initView() {

        image = (ImageView) findViewById(R.id.image);
        title = (TextView) findViewById(R.id.tv_title);
        content1 = (TextView) findViewById(R.id.tv_content1);
        content2 = (TextView) findViewById(R.id.tv_content2);
        name = (TextView) findViewById(R.id.tv_name);
        time = (TextView) findViewById(R.id.tv_time);

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);

        mViewPager.setAdapter(mPageAdapter);
        // Tab labels come from the adapter's getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager);

        initFabMenu();
    }

    @Override
    public void onBackPressed() {

        // While the action menu is open, back only closes it. A second press leaves the screen.
        if (mFabMenu != null && mFabMenu.isOpened()) {
            mFabMenu.close(true);
        } else {
            super.onBackPressed();
        }
    }

    private void initFabMenu() {
        mFabMenu = (FloatingActionMenu) findViewById(R.id.fab_menu);
        int[] titles = new int[]{R.string.new_sns, R.string.new_file, R.string.new_folder};
        int[] imgResIds = new int[]{R.drawable.fab_sns, R.drawable.fab_upload_file, R.drawable.fab_create_folder};
        // ARGB colors listed in the same order as titles and imgResIds; the pressed state reuses
        // the same array.
        int[] btnColorNormalIds = new int[]{0xff359B38, 0xffff462A, 0xffFEA701};
        int[] btnColorPressedIds = btnColorNormalIds;
        UIHelper.initFabMenu(this, mFabMenu, titles, imgResIds, btnColorNormalIds, btnColorPressedIds, fabItemClickListener);
    }

    /**
     * The cases are the drawable ids passed in imgResIds. A clicked view whose id matches none of
     * them only closes the menu.
     */
    View.OnClickListener fabItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mFabMenu.close(true);
            switch (v.getId()) {
                case R.drawable.fab_sns:
                    gotoSnsPostActivity();
                    break;
                case R.drawable.fab_upload_file:
                    gotoUploadFile();
                    break;
                case R.drawable.fab_create_folder:
                    gotoCreateFolder();
                    break;
            }
        }
    };

    private void gotoUploadFile() {
        // The root type 7 matches the value given to the file tab's setFileRootType and to
        // create_folder_root.
        UploadFileNormalActivity.open(this, REQ_CODE_UPLOAD_FILE, 7, null, mGroup);
    }

    private void gotoCreateFolder() {
        Intent intent = new Intent(this, CreateFolderActivity.class);
        intent.putExtra("show_type", 1);
        intent.putExtra("create_folder_root", 7);
        intent.putExtra("create_folder_group", mGroup);
        // onActivityResult handles only REQ_CODE_GO_SETTING, so this result has no effect there.
        startActivityForResult(intent, REQ_CODE_CREARE_FOLDER);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    private void initView_old() {

        setGroup(mGroup, null, null);
    }

    private void gotoSnsPostActivity() {
        int type;
        // Group type 0 opens the post screen with OpenType 10; any other type uses 16. The same
        // type split appears in setGroup and startMuc.
        if (mGroup.type == 0) {
            type = 10;
        } else {
            type = 16;
        }
        Intent intent = new Intent(this, SnsPostActivity.class);
        intent.putExtra("OpenType", type);
        intent.putExtra("app_id", this.mGroup.id);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Needs a non-null group and the views bound by initView. A non-null list overrides the member
     * count, and a non-null bitmap is shown instead of loading group.logo.
     */
    public void setGroup(JMGroup group, List<JMUser> list, Bitmap newbit) {
        JWDataHelper dataHelper = JWDataHelper.shareDataHelper();

        //logo
        if (newbit == null) {
            dataHelper.setImageToView(2, group.logo, image, R.drawable.group_default_avatar, dataHelper.getLayoutSize(image));
        } else {
            image.setImageBitmap(newbit);
        }
        //type content1
        String type = "";
        // Any privacy value other than "public", including null, shows the private label.
        if ("public".equals(group.privacy)) {
            type = this.getResources().getString(R.string.group_public);
        } else {
            type = this.getResources().getString(R.string.group_private);
        }
        String content1 = "";
        if (group.type == 0) {
            content1 = this.getResources().getString(R.string.group_type);
        } else {//dept
            content1 = this.getResources().getString(R.string.group_team_type);
        }
        this.title.setText(group.name);
        if (list == null) {
            // The format string takes the count and then the privacy label; for example 12 members
            // in a public group gives format(content1, 12, publicLabel).
            this.content1.setText(String.format(content1, group.members_num, type));
        } else {
            this.content1.setText(String.format(content1, list.size(), type));
        }

        this.content2.setText(group.tagline);
        //hide time
        this.time.setVisibility(View.GONE);

        // Changes the name view's existing layout params in place to a 10 dp left margin.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) name.getLayoutParams();
        lp.leftMargin = dip2px(10);

        // If there is no creator, the name view keeps whatever text it already had.
        if (group.creator != null) {
            name.setText(group.creator.name);
        }
    }

    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; for example 10 dp at density
        // 2.75 gives 27.5 + 0.5, which is 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    private void initStyle() {
        // Requires addGroup and mFabMenu to be non-null.
        if (mGroup.join_flag == 0) {//unjoined
            if (mGroup.type == 0) {
                // Only type 0 groups show the join button while not joined. For other types the
                // button keeps whatever visibility it already has.
                addGroup.setVisibility(View.VISIBLE);
            }
            mFabMenu.setVisibility(View.GONE);
            if (actionGroup != null) {
                actionGroup.setVisible(false);
            }
            if (actionMucChat != null) {
                actionMucChat.setVisible(false);
            }

        } else {//joined
            addGroup.setVisibility(View.GONE);
            mFabMenu.setVisibility(View.VISIBLE);
            if (actionGroup != null) {
                actionGroup.setVisible(true);
            }
            if (actionMucChat != null) {
                actionMucChat.setVisible(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.group_detail_menu, menu);
        actionGroup = menu.findItem(R.id.action_group);
        actionMucChat = menu.findItem(R.id.action_chat);

        // Before the group loads both items are shown. Once it loads, initStyle hides them if the
        // user has not joined.
        if (mGroup != null) {
            if (mGroup.join_flag == 0) {
                actionGroup.setVisible(false);
                actionMucChat.setVisible(false);
            } else {
                actionGroup.setVisible(true);
                actionMucChat.setVisible(true);
            }
        } else {
            actionGroup.setVisible(true);
            actionMucChat.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes through the overridden finish below, so it uses the fade transition.
                finish();
                break;

            case R.id.action_chat:
                startMuc();
                break;

            case R.id.action_group:
                // Settings opens only once a group with an id has loaded.
                if (mGroup != null && mGroup.id != null) {
                    gotoIntroduceActivity();
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void startMuc() {
        String type;
        // Chat type follows the group type: 0 gives a group chat, any other value a department
        // chat.
        if (mGroup.type == 0) {
            type = "jw_n_group";
        } else {
            type = "jw_n_dept";
        }
        new ObjCreateMUCPresenter(this).startMUCActivity(mGroup.name, mGroup.id, type);
    }

    private void gotoIntroduceActivity() {
        Intent intent = new Intent(this, GroupSettingActivity.class);
        intent.putExtra("show_group", mGroup);
        // The edited group comes back through onActivityResult under REQ_CODE_GO_SETTING.
        startActivityForResult(intent, REQ_CODE_GO_SETTING);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Request codes that onActivityResult uses to tell results apart.
     */
    private static final int REQ_CODE_CREARE_FOLDER = 11;
    private static final int REQ_CODE_UPLOAD_FILE = 12;
    private static final int REQ_CODE_GO_SETTING = 13;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQ_CODE_GO_SETTING: {
                if (data != null) {
                    // This local shadows the field; the field is assigned from it below.
                    JMGroup mGroup = (JMGroup) data.getSerializableExtra("show_group");
                    if (mGroup != null) {
                        this.mGroup = mGroup;

                        // Stays null when the returned group has no member list. setGroup then
                        // falls back to members_num.
                        List<JMUser> users = this.mGroup.members != null ? new ArrayList<JMUser>() : null;
                        // When present, the member list is passed on so the count comes from the
                        // returned members rather than members_num.
                        if (users != null) {
                            for (JMUser user : this.mGroup.members) {
                                users.add(user);
                            }
                        }

                        // Optional new header image; when it is null, setGroup reloads the logo
                        // from the group.
                        Bitmap bitmap = data.getParcelableExtra("group_header");

                        this.setGroup(this.mGroup, users, bitmap);
                        this.setTitle(this.mGroup.name);
                    } else { //所有跳入或跳出群组/团队的情况都立马结束
                        String msg = data.getStringExtra("group_setting_message");
                        // Only the "removed" message closes the screen; any other message leaves
                        // it open.
                        if ("removed".equals(msg)) {
                            finish();
                        }
                    }
                }
            }
            break;
        }
    }

    //Pager Methods
    private SnsFragment initSnsFragment() {
        // Created once and then reused, by whichever runs first, the pager or setData. The URL is
        // set here only if the group has already loaded; otherwise initData sets it.
        if (mSnsFrag == null) {
            mSnsFrag = new SnsFragment();
            mSnsFrag.isGroup = true;
            if (mGroup != null){
                mSnsFrag.setAppURL("/api2/as/apptimeline?count=20&app_type=group&app_id=" + mGroup.id, 5);
            }
        }
        return mSnsFrag;
    }

    private FileFragment initFileFragment() {
        // Each call replaces mFileFrag with a new fragment. The FragmentPagerAdapter normally asks
        // for each page only once.
        mFileFrag = new FileFragment();
        mFileFrag.setSectionedMethod(1);
        mFileFrag.setFileRootType(7);
        if (mGroup != null) {
            mFileFrag.setGroupInfo(mGroup.id, null);
        }
        // The list style and first load are posted to the pager's queue and so run after getItem
        // has returned the fragment.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                mFileFrag.setLayoutListStyle(true);
                mFileFrag.reloadAllData();
            }
        });
        // Load events and item clicks from the file tab go to the two listeners defined below.
        mFileFrag.setFileEventListener(mFileEventListener);
        mFileFrag.setFileFolderClickListener(mFileFolderClickListener);
        return mFileFrag;
    }

    /**
     * Two fixed pages: position 0 is the timeline and any other position is the file tab.
     */
    private PagerAdapter mPageAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int i) {
            return i == 0 ? initSnsFragment() : initFileFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int resId = position == 0 ? R.string.tab_group_activity : R.string.tab_group_file;
            return getString(resId);
        }
    };

    private FileFragment.FileEventListener mFileEventListener = new FileFragment.FileEventListener() {
        @Override
        public void onLoadDataBegin() {

        }

        @Override
        public void onLoadDataFinish() {
            // Refreshes the empty-list view after each load; the other two events are not used.
            mFileFrag.updateNoDataView();
        }

        @Override
        public void onFolderChanged(int folderType, JMAttachment folder) {

        }
    };

    private SectionedFileRecyclerAdapter.FileFolderClickListener mFileFolderClickListener = new SectionedFileRecyclerAdapter.FileFolderClickListener() {
        @Override
        public void onClickFolder(View view, JMAttachment folder) {
            Intent intent = new Intent(GroupDetailActivity3.this, FileActivity2.class);
            // An opened folder is shown in a separate file screen with root type 6, not the 7 used
            // by this screen's file tab.
            intent.putExtra("file_root_type", 6);
            intent.putExtra("current_folder", folder);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        }

        @Override
        public void onLongClickFolder(View view, JMAttachment folder) {
            // Long-pressing a folder or a file opens its detail view, while a plain tap on a file
            // previews it.
            mFileFrag.toFileDetail(folder);
        }

        @Override
        public void onClickFile(View view, JMAttachment file) {
            mFileFrag.previewFile(view, file);
        }

        @Override
        public void onLongClickFile(View view, JMAttachment file) {
            mFileFrag.toFileDetail(file);
        }
    };

    @Override
    public void finish() {
        // Every exit path, including home and "removed", gets this fade transition.
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }
}

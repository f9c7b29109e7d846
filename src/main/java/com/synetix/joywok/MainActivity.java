package com.synetix.joywok;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.activity.QRCaptureActivity;
import com.synetix.joywok.activity.fragment.AppFragment;
import com.synetix.joywok.activity.shortcut.RecommendActivity;
import com.synetix.joywok.activity.shortcut.TodayScheduActivity;
import com.synetix.joywok.activity.shortcut.TopicActivity;
import com.synetix.joywok.activity.shortcut.WaitTodoActivity;
import com.synetix.joywok.bind.BindDevicePresenter;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.contact.ContactListFragment;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.contact.selector.GlobalContactSelectorHelper;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.ProtalWidget;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.WidgetListWrap;
import com.synetix.joywok.enums.NetEnv;
import com.synetix.joywok.events.FinishLoginActivityEvent;
import com.synetix.joywok.events.FinishSplashActivityEvent;
import com.synetix.joywok.events.LogoutEvent;
import com.synetix.joywok.events.PushEvent;
import com.synetix.joywok.events.RefreshEvent;
import com.synetix.joywok.events.ServerEvent;
import com.synetix.joywok.events.UserEvent;
import com.synetix.joywok.events.XmppEvent;
import com.synetix.joywok.file.UploadFileNormalActivity;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.helper.NotificationClickHelper;
import com.synetix.joywok.helper.PushHelper;
import com.synetix.joywok.helper.RandomFileGenerator;
import com.synetix.joywok.helper.UIHelper;
import com.synetix.joywok.helper.VersionCheckHelper;
import com.synetix.joywok.homepage.MyQRCodeActivity;
import com.synetix.joywok.homepage.MyWorkPointsActivity;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.JoyMailActivity;
import com.synetix.joywok.joymail.SendEmailActivity;
import com.synetix.joywok.net.WidgetReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.presenter.QRCodePresenter;
import com.synetix.joywok.protal.WidgetControler;
import com.synetix.joywok.sns.SnsFragment;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.view.DragDeleteTextView;
import com.synetix.joywok.xmpp.TempRoomUtil;
import com.synetix.joywok.xmpp.XmppBindHelper;
import com.synetix.joywok.yochat.ChatActivity;
import com.synetix.joywok.yochat.ChatFragment2;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.MUCActivity;
import com.synetix.joywok.yochat.VoiceGroupChatActivity;
import com.synetix.joywok.yochat.media.MediaChatState;
import com.synetix.joywok.yochat.media.singlechat.SingleChatActivity;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主界面. 显示导航标签：动态，聊天，通信录，我
 */
public class MainActivity extends BaseActionBarActivity {

    public static final String INTENT_EXTRA_FROM_YOCHAT_PUSH = "from_yochat_push";
    public static final String SWITCHING_DOMAIN = "SwitchingDomain";
    public static final int CREATE_NETWORK = 1;  //创建工作圈请求码
    public static final int EDIT_NETWOEK = 2;  //编辑工作圈请求码

    DrawerLayout drawerLayout;     //左侧slide切换
    Toolbar mActionBar;
    ActionBarDrawerToggle drawerToggle;
    private RelativeLayout rlMenu;   //左侧滑动布局
    private TextView[] mTabTvs = new TextView[4];
    DragDeleteTextView mUnreadBadge;
    private XmppBindHelper mXmppBindHelper = new XmppBindHelper(this, null);

    ViewGroup mLayoutUnderLine;
    View mMovableUnderline;

    ViewPager mPager = null;
    private PagerAdapter mPagerAdapter = null;

    private SnsFragment mSnsFrag = null;

    private ChatFragment2 mChatFrag = null;
    private ContactListFragment mContactPageFrag = null;
    private MineFragment mMinePageFrag = null;
    private AppFragment mAppFragment;

    Menu mMainMenu;

    private static final int INTENT_REQ_CHAT_USERS = 5;
    private static final int INTENT_REQ_SELECT_USERS_FOR_VOICE_MEETING = 6;
    private static final int INTENT_REQ_SELECT_USERS_FOR_VIDEO_MEETING = 7;
    private FloatingActionMenu fabView;
    public static boolean hasEnterprise = false;
    //用于版本升级提示框
    public static boolean upgradeTips = false;
    LeftMenuFragment leftMenuFragment;     //左侧边栏
    int mActionTitles[] = new int[] {
            R.string.new_invite, R.string.new_file,
                R.string.new_compose_email, R.string.new_group_video, R.string.new_group_voice,
                    R.string.new_chat, R.string.new_sns
    };
    int mActionIcons[] = new int[] {
            R.drawable.fab_invite, R.drawable.fab_upload_file_main,
                R.drawable.compose_email, R.drawable.start_group_video, R.drawable.start_group_voice,
                    R.drawable.fab_chat, R.drawable.fab_sns
    };
    int mColors[] = new int[] {
            0xff4288f5, 0xffff462a,
                0xff4cd5ae, 0xff9a59b5, 0xff00cf78,
                    0xfffea700, 0xff359b38
    };
    private ArrayList<Integer> mListActionTitle = new ArrayList<>();
    private ArrayList<Integer> mListActionIcon = new ArrayList<>();
    private ArrayList<Integer> mListActionColor = new ArrayList<>();
    private BindDevicePresenter bindDevicePresenter;
    private VersionCheckHelper mVersionCheckHelper = null;
    private NotificationClickHelper notificationClickHelper;
    private boolean isLogout = false;
    boolean mIsSupportedBade = true;
    private QRCodePresenter qrCodePresenter;

    public boolean closeFab() {

        boolean isClosed = false;
        if (fabView != null && fabView.isOpened()) {

            fabView.toggle(true);
            isClosed = true;
        }
        return isClosed;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Bind到XMPP服务
        mXmppBindHelper.bind();

        setContentView(R.layout.activity_main);

        // 通知栏点击跳转
        notificationClickHelper = new NotificationClickHelper(this);
        isLogout = notificationClickHelper.click(getIntent());
        if (isLogout) {
            return;
        }

        // 监听网络状态的改变
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mBroadcastReceiver, filter);

        int device_status = Preferences.getInteger(Preferences.KEY.DEVICE_STATUS, 0);

        if (device_status == 0) {
            bindDevicePresenter = new BindDevicePresenter(this, null);
            bindDevicePresenter.promptBindDeviceForMainActivity();
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        if (Config.HAS_DOMAIN_LIST_MENU) {
            initLeftMenuView();
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name,
                    R.string.app_name) {
            };
        }
        else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        mActionBar = (Toolbar) findViewById(R.id.toolbar_actionbar);

        setSupportActionBar(mActionBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(Config.HAS_DOMAIN_LIST_MENU);
        getSupportActionBar().setHomeButtonEnabled(Config.HAS_DOMAIN_LIST_MENU);

        mVersionCheckHelper = new VersionCheckHelper(this);
        mVersionCheckHelper.checkVersion(this);

        hasEnterprise = false;
        JMUser user = JWDataHelper.shareDataHelper().getUser();
        if (user != null) {
            for (JMDomain domain : user.domain) {
                if ("jw_domain_enterprise".equals(domain.type)) {
                    hasEnterprise = true;
                }
            }
        }

        mPager = (ViewPager) findViewById(R.id.viewpager);

        mMovableUnderline = findViewById(R.id.view_movable);
        mLayoutUnderLine = (ViewGroup) findViewById(R.id.layout_underline);

        //tabs
        mTabTvs[0] = (TextView) findViewById(R.id.textViewSns);
        mTabTvs[1] = (TextView) findViewById(R.id.textViewChat);
        mTabTvs[2] = (TextView) findViewById(R.id.textViewContact);
        mTabTvs[3] = (TextView) findViewById(R.id.textViewMine);

        //unread badges
        mUnreadBadge = (DragDeleteTextView) findViewById(R.id.textViewBadge);
        mUnreadBadge.setConnectedColor(getResources().getColor(R.color.unread_badge_red_dark));
        mUnreadBadge.setOnDragListener(new DragDeleteTextView.OnDragListener() {

            @Override
            public void onDragDelete(DragDeleteTextView view) {

                JWDBHelper.shareDBHelper().cleanAllUnreadCount();

            }
        });

        mPager.setOffscreenPageLimit(3);

        ViewPager.OnPageChangeListener pagerListener = new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                int w = mMovableUnderline.getMeasuredWidth();

                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mMovableUnderline.getLayoutParams();
                int left = Math.round(w * (position + positionOffset));
                lp.setMargins(left, 0, 0, 0);
                mLayoutUnderLine.requestLayout();
            }

            @Override
            public void onPageSelected(int position) {
                for (TextView tab : mTabTvs) {
                    tab.setTextColor(0x80FFFFFF);
                }

                mTabTvs[position].setTextColor(0xFFFFFFFF);

                if (position == 0) {
                    reqWidgetList();
                }
                else if (position == 2) {     //通信录
                    if(mContactPageFrag != null){
                        mContactPageFrag.updateMyFollowUids();
                    }
                }
            }
        };

        FragmentManager fm = getSupportFragmentManager();

        // 移除已存在的Fragment
        List<Fragment> frags = fm.getFragments();
        if (frags != null && frags.size() > 0) {
            FragmentTransaction trans = fm.beginTransaction();
            for (Fragment frag : frags) {
                trans.remove(frag);
            }
            trans.commit();
        }

        setPagerAdapter();

        mPager.setOnPageChangeListener(pagerListener);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(JWDBHelper.BROADCAST_UPDATE_CONTACT);

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        JWChatTool.loadContactData();

        initFabView();

        cleanMapSnapCache();

        mBus.post(new PushEvent.StartPush());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(RefreshEvent.CheckVersion event) {

        int forceupdate = Preferences.getInteger(Preferences.KEY.FORCEUPDATE, 0);
        if (mVersionCheckHelper != null) {
            if (!upgradeTips) {
                MyApp app = (MyApp) getApplication();
                mVersionCheckHelper.checkVersion(app.getTopActivity());
            }
            else {
                if (forceupdate == 1) {
                    MyApp app = (MyApp) getApplication();
                    mVersionCheckHelper.checkVersion(app.getTopActivity());
                }
            }
        }
    }

    private void setPagerAdapter() {

        FragmentManager fm = getSupportFragmentManager();

        List<Fragment> frags = fm.getFragments();
        if (frags != null && frags.size() > 0) {
            FragmentTransaction trans = fm.beginTransaction();
            for (Fragment frag : frags) {
                if ((frag instanceof MineFragment) || (frag instanceof AppFragment)) {
                    trans.remove(frag);
                }
            }
            trans.commit();
        }

        mPagerAdapter = new FragmentStatePagerAdapter(fm) {


            @Override
            public Fragment getItem(int arg0) {
                Fragment fragment = null;

                switch (arg0) {
                case 0:
                    if (mSnsFrag == null) {
                        mSnsFrag = new SnsFragment();
                        mSnsFrag.setHasFilterHeader(true);
                        loadSnsData();
                        addShortcutHeaderView();
                    }

                    fragment = mSnsFrag;
                    break;

                case 1:
                    if (mChatFrag == null) {
                        mChatFrag = new ChatFragment2();
                        mChatFrag.setOnEmptyCreateChatListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clickFabForChat();
                            }
                        });
                    }

                    fragment = mChatFrag;
                    break;

                case 2:

                    if (mContactPageFrag == null) {
                        mContactPageFrag = ContactListFragment.newInstance(1, null, null);
                    }
                    fragment = mContactPageFrag;
                    break;

                case 3:
                    if ("jw_domain_enterprise".equals(JWDataHelper.shareDataHelper().getCurrentDomain().type)) {
                        if (mAppFragment == null) {
                            mAppFragment = new AppFragment();
                        }
                        fragment = mAppFragment;
                    }
                    else {
                        if (mMinePageFrag == null) {
                            mMinePageFrag = new MineFragment();
                        }
                        // 有企业网络时才显示 JoyMail
                        if (mMinePageFrag != null && mMinePageFrag.mail != null) {
                            mMinePageFrag.mail.setVisibility(hasEnterprise ? View.VISIBLE : View.GONE);
                        }
                        fragment = mMinePageFrag;
                    }

                    break;
                }

                return fragment;
            }

            @Override
            public int getCount() {
                return mTabTvs.length;
            }


            @Override
            public int getItemPosition(Object object) {
                int retv = POSITION_UNCHANGED;
                if (object instanceof AppFragment) {
                    if (!isCurrEnterpriseDomain()) {
                        retv = POSITION_NONE;
                    }
                }
                else if (object instanceof MineFragment) {
                    if (!isCurrEnterpriseDomain()) {
                        retv = POSITION_UNCHANGED;
                    }
                    else {
                        retv = POSITION_NONE;
                    }
                }
                else {
                    retv = super.getItemPosition(object);
                }

                return retv;
            }

            @Override
            public Parcelable saveState() {
                return null;
            }

        };
        mPager.setAdapter(mPagerAdapter);
    }

    private boolean isCurrEnterpriseDomain() {
        return "jw_domain_enterprise".equals(JWDataHelper.shareDataHelper().getCurrentDomain().type);
    }

    private void cleanMapSnapCache() {

        new Thread() {


            public void run() {
                super.run();
                RandomFileGenerator.cleanRandomFiles("shotmap");
            }

        }.start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerEvent(ServerEvent.JMEmailEnableChange event) {

        mListActionTitle.clear();
        mListActionIcon.clear();
        mListActionColor.clear();

        initFabView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerEvent(RefreshEvent.RefreshMainFab event) {

        initFabView();
    }

    public void initFabView() {

        mListActionTitle.clear();
        mListActionIcon.clear();
        mListActionColor.clear();

        for (int i = 0; i < mActionTitles.length; i++) {
            mListActionTitle.add(mActionTitles[i]);
            mListActionIcon.add(mActionIcons[i]);
            mListActionColor.add(mColors[i]);
        }

        fabView = (FloatingActionMenu) findViewById(R.id.menu1);

        boolean enableJWEmail = Preferences.getBoolean("enable_jw_email", false);

        if (! enableJWEmail || ! hasEnterprise) {    //判断是否用JoyMail 未使用时隐藏
            int emaiPos = mListActionTitle.indexOf(R.string.new_compose_email);
            mListActionTitle.remove(emaiPos);
            mListActionIcon.remove(emaiPos);
            mListActionColor.remove(emaiPos);
        }

        if (isCurrEnterpriseDomain()) {

            if (Config.JM_CFG != null && Config.JM_CFG.domain_config != null && Config.JM_CFG.domain_config.invited_users == 0) {
                int invitePos = mListActionTitle.indexOf(R.string.new_invite);
                mListActionTitle.remove(invitePos);
                mListActionIcon.remove(invitePos);
                mListActionColor.remove(invitePos);
            }

        }
        else {

            JMDomain domain = JWDataHelper.shareDataHelper().getCurrentDomain();
            if (domain.role != null && domain.role.equals("2") && "0".equals(domain.add_member)) {
                int invitePos = mListActionTitle.indexOf(R.string.new_invite);
                mListActionTitle.remove(invitePos);
                mListActionIcon.remove(invitePos);
                mListActionColor.remove(invitePos);
            }

        }

        UIHelper.initFabMenu(this, fabView, mListActionTitle, mListActionIcon, mListActionColor,
                mListActionColor, fabItemClickListener);

    }

    View.OnClickListener fabItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            fabView.toggle(false);

            int iconId = (Integer) v.getTag();

            switch (iconId) {
            case R.drawable.fab_invite:                //邀请
                gotoInviteActivity();
                break;

            case R.drawable.fab_upload_file_main:     //上传文件
                UploadFileNormalActivity.open(MainActivity.this, 0, 0, null, null);
                break;

            case R.drawable.compose_email:            //写邮件
                JoyMailActivity.checkMail(MainActivity.this, new JoyMailActivity.CheckMailCallBack() {


                    @Override
                    public void run() {

                        Intent intent = new Intent(MainActivity.this, SendEmailActivity.class);
                        startActivity(intent);
                    }

                });
                break;

            case R.drawable.start_group_video:       //视频会议
                clickFabForVideoChat();
                break;

            case R.drawable.start_group_voice:       //语音会议
                clickFabForVoiceChat();
                break;

            case R.drawable.fab_chat:               //新建聊天
                clickFabForChat();
                break;

            case R.drawable.fab_sns:               //新建动态
                Intent information = new Intent(MainActivity.this, SnsPostActivity.class);
                startActivity(information);
                break;

            }
        }
    };

    private void clickFabForChat() {

        Intent intent = new Intent(MainActivity.this, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title",
                getResources().getString(R.string.chat_select_user));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_ALL_DOMAIN);
        intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);
        intent.putExtra("extra_show_myself_item", false);

        startActivityForResult(intent, INTENT_REQ_CHAT_USERS);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    private void clickFabForVoiceChat() {

        GlobalContactSelectorHelper.selectUsersForMUC(MainActivity.this, INTENT_REQ_SELECT_USERS_FOR_VOICE_MEETING,
                R.string.new_group_voice, null, 23, true);
    }

    private void clickFabForVideoChat() {

        GlobalContactSelectorHelper.selectUsersForMUC(MainActivity.this, INTENT_REQ_SELECT_USERS_FOR_VIDEO_MEETING,
                R.string.new_group_video, null, 8, true);
    }

    class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetHelper.hasNetwork(context)) {
                // 通讯录已有数据时不重新加载
                if (mContactPageFrag != null && mContactPageFrag.mAdapter != null) {
                    if (mContactPageFrag.mAdapter.getCount() == 0) {
                        mContactPageFrag.initData();        //初始化通讯录数据
                    }
                }
            }
        }
    }

    MyBroadcastReceiver mBroadcastReceiver;

    private boolean isResume = false;       //是否已经执行过 onResume

    @Override
    protected void onResume() {

        super.onResume();

        if (isLogout) {
            return;
        }

        updateUnreadBadge();

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        int w = metrics.widthPixels;
        mMovableUnderline.getLayoutParams().width = w / 4;

        if (!isResume) {
            isResume = true;
            mBus.post(new FinishLoginActivityEvent());
            mBus.post(new FinishSplashActivityEvent());
        }

        if (mPager != null && mPager.getCurrentItem() == 0) {
            reqWidgetList();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        String newDomainId = intent.getStringExtra(SWITCHING_DOMAIN);
        if (newDomainId != null) {
            if (leftMenuFragment != null) leftMenuFragment.refreshDomainList(newDomainId);
        }

        if (intent.getBooleanExtra(INTENT_EXTRA_FROM_YOCHAT_PUSH, false)
            && mPager != null) { // 如果是yochat的推送，需要切到对应的聊天页签
            mPager.setCurrentItem(1);
        }
        notificationClickHelper.click(intent);
    }

    private void gotoInviteActivity() {

        Intent intent = new Intent(MainActivity.this, InviteActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    public void refreshFragmentOnDomainChanged() {

        mPagerAdapter.notifyDataSetChanged();

        if (mSnsFrag != null) {
            loadSnsData();
        }

        if (mContactPageFrag != null) {
            mContactPageFrag.initData();
        }

        if (mMinePageFrag != null) {
            mMinePageFrag.refresh();
        }

        initFabView();
    }

    private void loadSnsData() {

        mSnsFrag.setAppURL("/api2/as/timeline?", 5);

    }

    private void initLeftMenuView() {

        //get the width of the screen
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int outerwidth = dm.widthPixels;
        rlMenu = (RelativeLayout) findViewById(R.id.rlDrawer);
        ViewGroup.LayoutParams layoutlp = rlMenu.getLayoutParams();

        //set the drawerLayout's width as 4/5 of the width of the whole screen
        layoutlp.width = 4 * (outerwidth / 5);
        rlMenu.setLayoutParams(layoutlp);
        leftMenuFragment = new LeftMenuFragment();
        FragmentTransaction tran = getSupportFragmentManager().beginTransaction();

        tran.replace(R.id.rlDrawer, leftMenuFragment);

        tran.commitAllowingStateLoss();

        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int arg0) {
            }

            @Override
            public void onDrawerSlide(View arg0, float arg1) {
            }

            @Override
            public void onDrawerOpened(View arg0) {

                leftMenuFragment.refresh();
            }

            @Override
            public void onDrawerClosed(View arg0) {
            }
        });
    }

    private void updateUnreadBadge() {

        int num = JWDBHelper.shareDBHelper().getTotalUnread();
        if (num > 0) {
            String numStr;
            if (num > 99) {
                numStr = "99+";
            }
            else {
                numStr = String.valueOf(num);
            }

            mUnreadBadge.setText(numStr);
            mUnreadBadge.setVisibility(View.VISIBLE);
        }
        else {
            mUnreadBadge.setVisibility(View.GONE);
        }

        //不支持桌面角标的设备不再设置
        if (mIsSupportedBade) {
            setBadgeNum(num);
        }
    }

    /**
     * 华为桌面上图标数字
     */
    public void setBadgeNum(int num) {
        try {
            Bundle bundle = new Bundle();
            if (num < 0) {
                num = 0;
            }
            String packageName = this.getPackageName();
            bundle.putString("package", packageName);
            bundle.putString("class", packageName + ".SplashScreenActivity");
            bundle.putInt("badgenumber", num);
            this.getContentResolver()
                    .call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null,
                    bundle);
        } catch (Exception e) {
            mIsSupportedBade = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retv = true;

        if (drawerToggle == null || ! drawerToggle.onOptionsItemSelected(item)) {

            switch (item.getItemId()) {

            case R.id.action_more: {
                View v = findViewById(R.id.action_more);
                ActionMenu am = new ActionMenu(this);
                am.setListener(actionListener);
                am.showMoreMenu(v);
                break;
            }
            case R.id.action_search: {

                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                break;
            }

            case R.id.action_qrcode: {

                Intent openCameraIntent = new Intent(this, QRCaptureActivity.class);
                startActivity(openCameraIntent);
                break;
            }

            default:
                retv = super.onOptionsItemSelected(item);
                break;

            }
        }

        return retv;
    }

    ActionMenu.ActionListener actionListener = new ActionMenu.ActionListener() {

        @Override
        public void onClick(int resId) {

            Intent go_intent;
            switch (resId) {
            case R.string.action_settings:
                go_intent = new Intent(MainActivity.this, AppSettingActivity.class);
                startActivity(go_intent);
                break;
            case R.string.person_home_my_qrcode:
                Intent intentQRCode = new Intent(MainActivity.this, MyQRCodeActivity.class);
                startActivity(intentQRCode);
                break;
            case R.string.person_home_work_points:
                Intent intentWorkPoints = new Intent(MainActivity.this, MyWorkPointsActivity.class);
                startActivity(intentWorkPoints);
                break;
            case -1:
                XUtil.startHomePage(MainActivity.this, null);
                break;
            default:
                break;

            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(UserEvent.ShowAllSns event) {
        if (mShortcutHeaderView != null && mSnsFrag != null) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onXmppEvent(XmppEvent.ReceivedNewTodo event) {
        Preferences.saveBoolean("has_unread_todo_msg", event.unread > 0);
        updateUnreadFlagView(event.unread > 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        this.mMainMenu = menu;
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean retv = false;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            mMainMenu.performIdentifierAction(R.id.action_more, 0);
            retv = true;
        }
        else {
            retv = super.onKeyUp(keyCode, event);
        }
        return retv;
    }

    @Override
    public void onBackPressed() {
        if (closeFab()) {
            return;
        }

        boolean boo = this.moveTaskToBack(false);
        if (boo == false) {
            super.onBackPressed();
        }
    }

    public ViewGroup mRootView;
    public ViewGroup dialogView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {

            switch (requestCode) {

            case CREATE_NETWORK:
                if (resultCode == RESULT_OK) {
                    JMDomain domain = (JMDomain) intent.getSerializableExtra("JMDomain");
                    leftMenuFragment.createDomainResult(domain);
                    showDialog(this);
                }
                break;

            case EDIT_NETWOEK:
                if (resultCode == RESULT_OK) {
                    JMDomain domain = (JMDomain) intent.getSerializableExtra("JMDomain");
                    if (leftMenuFragment != null) leftMenuFragment.refreshDomain(domain);

                    if (mMinePageFrag != null) {
                        mMinePageFrag.refresh(domain);
                    }

                }
                break;

            case INTENT_REQ_CHAT_USERS:
                selectUserBackForChat(intent);
                break;

            case INTENT_REQ_SELECT_USERS_FOR_VOICE_MEETING:
            case INTENT_REQ_SELECT_USERS_FOR_VIDEO_MEETING:

                selectUserBackForGroupChat(intent, requestCode);
                break;
            }
        }
    }

    private void selectUserBackForChat(Intent data) {

        final List<GlobalContact> users = (ArrayList<GlobalContact>) data.getSerializableExtra(
                "extra_result_list");
        if (users == null || users.size() == 0) {
            return;
        }

        if (users.size() > 1) {

            AsyncTask<Void, Void, YoChatContact> task = new AsyncTask<Void, Void, YoChatContact>() {

                @Override
                protected YoChatContact doInBackground(Void... params) {

                    YoChatContact c = TempRoomUtil.createRoomWithContacts(MainActivity.this, users,
                            mXmppBindHelper);
                    return c;
                }

                @Override
                protected void onPostExecute(YoChatContact contact) {
                    super.onPostExecute(contact);

                    if (contact != null) {
                        Intent itt = new Intent(MainActivity.this, MUCActivity.class);
                        itt.putExtra("ChatContact", contact);
                        startActivity(itt);
                    }
                    else {
                        Toast.makeText(MainActivity.this, R.string.chat_group_create_error, Toast.LENGTH_SHORT).show();
                    }
                }
            };

            task.execute();
        }
        else {
            ChatActivity.chatWithUser(this, users.get(0));
        }
    }

    private void selectUserBackForGroupChat(Intent data, final int reqCode) {

        final ArrayList<GlobalContact> contacts = (ArrayList<GlobalContact>) data.getSerializableExtra(
                "extra_result_list");
        if (contacts == null || contacts.size() == 0) {
            return;
        }

        if (contacts.size() > 1) {

            AsyncTask<Void, Void, YoChatContact> task = new AsyncTask<Void, Void, YoChatContact>() {

                @Override
                protected YoChatContact doInBackground(Void... params) {

                    YoChatContact c = TempRoomUtil.createRoomWithContacts(MainActivity.this, contacts,
                            mXmppBindHelper);
                    return c;
                }

                @Override
                protected void onPostExecute(YoChatContact contact) {
                    super.onPostExecute(contact);

                    if (contact != null) {

                        if (reqCode == INTENT_REQ_SELECT_USERS_FOR_VOICE_MEETING) {

                            if (! MediaChatState.inChating()) {      //判断是否已在通话中

                                Intent mintent = new Intent(MainActivity.this, VoiceGroupChatActivity.class);
                                mintent.putExtra("org.appspot.apprtc.ROOMNAME", contact.bareJID);

                                ArrayList<JMUser> users = JMUser.fromGlobalContacts(contacts);
                                mintent.putExtra("InviteUsers", users);

                                startActivity(mintent);
                                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                            }

                        }
                        else if (reqCode == INTENT_REQ_SELECT_USERS_FOR_VIDEO_MEETING) {

                            Intent itt = new Intent(MainActivity.this, MUCActivity.class);
                            itt.putExtra("ChatContact", contact);
                            itt.putExtra("open_action", 11);
                            startActivity(itt);
                            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }
                    else {
                        Toast.makeText(MainActivity.this, R.string.chat_group_create_error, Toast.LENGTH_SHORT).show();
                    }
                }
            };

            task.execute();

        }
        else {
            boolean mute = false;
            if (reqCode == INTENT_REQ_SELECT_USERS_FOR_VOICE_MEETING) {
                mute = true;
            }

            if (! MediaChatState.inChating()) {

                SingleChatActivity.startTwoPersonChat(this, JWChatTool.getJIDFromUID(contacts.get(0).id), false, mute);
            }

        }
    }

    // 设置弹出的dialog，
    public void showDialog(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootView = (ViewGroup) activity.findViewById(android.R.id.content);
        dialogView = (ViewGroup) inflater.inflate(R.layout.joymail_dialog, null);
        dialogView.setClickable(true);
        Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.in_translate_top);
        ImageView image = (ImageView) dialogView.findViewById(R.id.image);
        dialogView.findViewById(R.id.layout_anim).setAnimation(anim);
        String language = activity.getResources().getConfiguration().locale.toString();

        language = Locale.getDefault().getDisplayLanguage();
        language = Locale.getDefault().getLanguage();
        if ("zh".equals(language)) {
            image.setImageResource(R.drawable.create_network_after_invite_zh);
        }
        else {
            image.setImageResource(R.drawable.create_network_after_invite_en);
        }
        mRootView.addView(dialogView);
        anim.startNow();
        View later = dialogView.findViewById(R.id.laterset);
        View setup = dialogView.findViewById(R.id.nowset);
        later.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                mRootView.removeView(dialogView);
            }
        });
        setup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mRootView.removeView(dialogView);
                Intent intent = new Intent(MainActivity.this, InviteActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    private View mShortcutHeaderView = null;

    private void addShortcutHeaderView() {
        
        if (mShortcutHeaderView == null) {
            mShortcutHeaderView = View.inflate(this, R.layout.header_home_shortcut, null);
        }
        else {
            return;    //已经添加过
        }

        mSnsFrag.addHeaderView(1, mShortcutHeaderView);

        mShortcutHeaderView.findViewById(R.id.shortcut_today).setOnClickListener(mShortcutClickListener);
        mShortcutHeaderView.findViewById(R.id.shortcut_wait_todo).setOnClickListener(mShortcutClickListener);
        mShortcutHeaderView.findViewById(R.id.shortcut_topic).setOnClickListener(mShortcutClickListener);
        View recommend = mShortcutHeaderView.findViewById(R.id.shortcut_recommend);
        View kanban = mShortcutHeaderView.findViewById(R.id.shortcut_board);
        if (Config.APP_NET_ENV == NetEnv.saic) {
            recommend.setVisibility(View.GONE);
            kanban.setVisibility(View.VISIBLE);
            kanban.setOnClickListener(mShortcutClickListener);
        }
        else {
            recommend.setOnClickListener(mShortcutClickListener);
        }

        boolean hasUnreadMsg = Preferences.getBoolean("has_unread_todo_msg", false);
        updateUnreadFlagView(hasUnreadMsg);
    }

    private WidgetControler mWidgetControler = null;

    private void initPortalWidgetHeaderView() {

        if (mWidgetControler == null) {
            mWidgetControler = new WidgetControler(this);
            mWidgetControler.setOnWidgetsScrollListener(new WidgetControler.OnWidgetsScrollListener() {

                @Override
                public void onScrollStart() {
                    mSnsFrag.setSwipeRefreshEnable(false);
                }

                @Override
                public void onScrollStop() {
                    mSnsFrag.setSwipeRefreshEnable(true);
                }
            });
        }
    }

    /**
     * get widget list from server
     */
    private void reqWidgetList() {

        if (Config.OPEN_PROTAL_WIDGET) {
            WidgetReq.widgetList(this, new BaseReqCallback<WidgetListWrap>() {

                @Override
                public boolean onCachBack(BaseWrap wrap) {

                    if (wrap != null) {
                        WidgetListWrap wlwrap = (WidgetListWrap) wrap;
                        resetWidgetsData(wlwrap.protalWidgets, wrap.jmStatus.md5);
                    }

                    return true;
                }

                @Override
                public void onSuccess(BaseWrap wrap) {
                    super.onSuccess(wrap);

                    if (wrap != null) {
                        WidgetListWrap wlwrap = (WidgetListWrap) wrap;
                        resetWidgetsData(wlwrap.protalWidgets, wrap.jmStatus.md5);
                    }
                }

                @Override
                public Class getWrapClass() {
                    return WidgetListWrap.class;
                }
            });
        }
    }

    private void resetWidgetsData(List<ProtalWidget> protalWidgets, String md5) {

        if (mWidgetControler == null) {
            initPortalWidgetHeaderView();
        }

        if (mWidgetControler.needRefresh(md5)) {

            View widgetview = mWidgetControler.getView();
            int result = mWidgetControler.resetData(protalWidgets, md5);
            if (result == 1) {
                mSnsFrag.addHeaderViewWithAnimation2(2, widgetview);
                mWidgetControler.setAddToParent(true);
            }
            else if (result == 2) {
                mSnsFrag.removeHeaderViewWithAnimation(widgetview);
                mWidgetControler.setAddToParent(false);
                mWidgetControler.release();
                mWidgetControler = null;
            }
        }
    }

    private View.OnClickListener mShortcutClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            doClickShortcut(v);
        }
    };

    private boolean isDoubleClick = false;
    private final int doubleClickTime = 500;
    private long[] mDoubleClick = new long[2];

    public void onAppTabClicked(View v) {

        v.setFocusable(true);

        int currentPage = mPager.getCurrentItem();


        int idx = -1;

        for (int i = 0; i < mTabTvs.length; i++) {
            if (mTabTvs[i].equals(v)) {
                idx = i;
                mPager.setCurrentItem(i);
                break;
            }
        }
        //currentPage 点击之前的页面
        if (idx == 0 && currentPage == 0) {
            mSnsFrag.scrollToTop();
        }
        else if (idx == 1 && currentPage == 1) {
            clickChatTab();
        }
    }


    /**
     * 单击：返回顶部
     * 双击：交给聊天页处理
     */
    private void clickChatTab() {
        System.arraycopy(mDoubleClick, 1, mDoubleClick, 0, mDoubleClick.length - 1);
        mDoubleClick[mDoubleClick.length - 1] = SystemClock.uptimeMillis();
        if (mDoubleClick[0] >= (SystemClock.uptimeMillis() - doubleClickTime)) {//双击
            //执行双击事件
            isDoubleClick = true;
            mChatFrag.doubleClick();
        }
        else {//单击
            isDoubleClick = false;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (! isDoubleClick) {//延时双击，如果是单击事件
                        mChatFrag.scrollToTop();
                    }
                }
            }, doubleClickTime);

        }
    }

    private void updateUnreadFlagView(boolean hasUnread) {

        if (mShortcutHeaderView != null) {
            View unreadFrag = mShortcutHeaderView.findViewById(R.id.ic_red_unread_flag);
            unreadFrag.setVisibility(hasUnread ? View.VISIBLE : View.GONE);
        }
    }

    private void doClickShortcut(View view) {

        Intent intent = null;
        switch (view.getId()) {
        case R.id.shortcut_today:
            intent = new Intent(this, TodayScheduActivity.class);
            break;

        case R.id.shortcut_wait_todo:
            intent = new Intent(this, WaitTodoActivity.class);
            Preferences.saveBoolean("has_unread_todo_msg", false);
            updateUnreadFlagView(false);
            break;

        case R.id.shortcut_topic:
            intent = new Intent(this, TopicActivity.class);
            break;

        case R.id.shortcut_recommend:
            intent = new Intent(this, RecommendActivity.class);
            break;
        case R.id.shortcut_board:
            intent = new Intent(this, com.synetix.joywok.OpenWebViewActivity.class);

            String url = "https://portal.example/UrlProxy/board.jsp";

            intent.putExtra(OpenWebViewActivity.URL, url);
            break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        if (!isLogout) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

            unregisterReceiver(mBroadcastReceiver);

            mXmppBindHelper.unbind();

            if (mVersionCheckHelper != null) {
                mVersionCheckHelper.release();
                mVersionCheckHelper = null;
            }
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            updateUnreadBadge();
        }
    };

    private boolean isFirstSyncContact = true;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerEvent(ServerEvent.GlobalContactSync event) {

        if (isFirstSyncContact) {
            isFirstSyncContact = false;

            if (event.state == 1) {
                if (isResume) {
                    if (! com.synetix.joywok.JWDialog.isShowing()) {

                    }
                }
            }
        }

        if (event.state != 1) {
        }
    }


    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(LogoutEvent event) {
        //不支持桌面角标的设备不再设置
        if (mIsSupportedBade) {
            setBadgeNum(0);
        }

        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(PushEvent.HWPushMessage event) {

        Toast.makeText(this, event.message, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(PushEvent.StartPush event) {

        PushHelper.init(getApplicationContext());
    }

}

/*
 * Shows one mail folder or tag as a list of mail threads grouped by date, with swipe actions, and
 * runs list actions such as delete, star, mark done, snooze and move. onCreate reads the folder
 * type, tag id and colour from the intent and fills the list from the cached first page; a handler
 * message half a second later fetches page 0 from the network, and the next page is requested when
 * the last row is bound. Each page result goes through udpateAdapter, which rebuilds the static
 * mails list; listAddTag then regroups it into newMailsList with header rows, and SlideAdapter
 * renders that list. Multi-selection lives in the static selectMails list, and changeToolBar
 * mirrors it in the toolbar and menu items. Many members are static so that static helpers, nested
 * holders and per-row CallBack objects can all change the same list; actions update that list
 * alongside the MailReq request they send.
 */
package com.synetix.joywok.joymail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.R;
import com.synetix.joywok.SelectPicActivity;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.selector.TimePickerActivity2;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMAvatar;
import com.synetix.joywok.data.JMMailbox;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmail;
import com.synetix.joywok.data.JMmailcategory;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.MailBoxWrap;
import com.synetix.joywok.entity.net.wrap.MailListWrap;
import com.synetix.joywok.entity.net.wrap.MailSyncWrap;
import com.synetix.joywok.entity.net.wrap.MailsyncNumsWrap;
import com.synetix.joywok.events.CloseJoyMailActivityEvent;
import com.synetix.joywok.events.CloseMailListActivityEvent;
import com.synetix.joywok.events.EmailEvent;
import com.synetix.joywok.file.FileActivity2;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.helper.StringHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.MailReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.sns.SnsFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts the whole mail list screen; the listener interfaces it declares for item click and click
 * have empty bodies here, because the real row click handling is installed in initView, while
 * onSlide keeps at most one row slid open.
 */
public class MailListActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, SlideView.OnSlideListener {
    /**
     * Number of mails asked for per page; together with the page number kept in mDataStatus it
     * decides which slice of the folder a request returns.
     */
    public static final int PAGE_SIZE = 20;
    /**
     * Request code for the date-time picker opened from CallBack.later; onActivityResult sends the
     * picked time to clickBack.customTime.
     */
    public static final int DATE_TIME_PICKER = 96;
    /**
     * Request code for SelectPicActivity menus opened by CallBack.more and by the toolbar's more
     * item; the result code that comes back is the drawable id of the chosen entry, which
     * onActivityResult switches on.
     */
    public static final int PIC_RESULT = 0x42;
    public static final int RECIEVE_EMAIL = 100;
    /**
     * When true, the next onResume reloads page 0 and sets the flag back to false, so each setting
     * causes one reload.
     */
    public static boolean resumeRefresh = false;

    /**
     * The row last reported as slid open by onSlide; a slide event from any other row shrinks this
     * one first.
     */
    private SlideView mLastSlideViewWithStatusOn;

    /**
     * Root content view and the move-to overlay that showTagView adds to it; closeView removes
     * previewLayout from mRootView, so both fields must come from the same showTagView call.
     */
    public static ViewGroup mRootView;
    public static ViewGroup previewLayout;
    private static final String TAG = "MainActivity";
    /**
     * Original icon of the action_one menu item, saved in onCreateOptionsMenu so changeToolBar can
     * restore it when the selection becomes empty.
     */
    public static Drawable icon;
    /**
     * Folder type from the intent, default 1. onCreate uses it as type - 1 into an eight-entry
     * drawable array, and many branches test it: 1 enables automatic sync and the move-to entry, 2
     * to 4 use the delete-only menu, 3 treats rows as drafts, 5 turns selection off and offers
     * clearing the trash, 7 and 8 change snooze and done behaviour.
     */
    public static int type = 0;

    /**
     * Static handles to toolbar and menu items so the static changeToolBar can reach them;
     * onCreateOptionsMenu sets only deleteMenu for types 2 to 4 and only oneMenu, left, right and
     * searchView for the other types.
     */
    public static MenuItem deleteMenu;
    public static Toolbar toolbar;
    public static MenuItem oneMenu;
    public static MenuItem left, right;
    public static SearchView searchView;
    /**
     * Flat list of mail rows in server order, the source that listAddTag groups; a refresh
     * replaces it and a next page appends to it.
     */
    public static ArrayList<MessageItem> mails = new ArrayList<MessageItem>();
    /**
     * Rows chosen in multi-select mode; while it is not empty, the toolbar changes and most
     * actions work on all selected rows instead of the touched row.
     */
    public static ArrayList<MessageItem> selectMails = new ArrayList<MessageItem>();
    private static JWDataHelper helper = JWDataHelper.shareDataHelper();
    private ListViewCompat mListView;
    /**
     * The current instance, kept statically so static methods and nested static classes can reach
     * resources and the title; listAddTag returns early while it is null.
     */
    private static MailListActivity activity;
    /**
     * Tag id from the intent, null for a plain folder; when set it hides the files item, allows
     * the move-to entry and lets the toolbar take the tag colour.
     */
    private static String category;
    private SwipeRefreshLayout mSwipeLayout;

    /**
     * Background colours for the sender-initial circle of unregistered senders: getView uses index
     * 0 to 25 for a first letter A to Z and index 26 for any other first character.
     */
    public static int[] colors = new int[]{
            -12928528,//A
            -88320,//B
            -45013,//C
            -57506,//D
            -6661707,//E
            -14176671,//F
            -13264677,//G
            -47574,//H
            -9382700,//I
            -932849,//J

            -16724104,//K
            -955241,//L
            -2641691,//M
            -4802250,//N
            -359573,//O
            -145509,//P
            -10643791,//Q
            -4662914,//R
            -9677264,//S
            -5421233,//T

            -12552625,//U
            -10520432,//V
            -6198226,//W
            -5590339,//X
            -1223322,//Y
            -10642196,//Z
            -11760412,//#

    };

    private static String activityTitle;
    public static String today;

    /**
     * Day-level pattern shared by grouping and row binding; two times that format to the same
     * string fall on the same local calendar day.
     */
    public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Milliseconds in one day, 24 * 60 * 60 * 1000 = 86,400,000; every day offset in this class is
     * a fixed multiple of it.
     */
    public static long oneDay = 24 * 60 * 60 * 1000;
    /**
     * Toolbar colour parsed from the intent's hex string; 0 means no colour was given, and
     * onCreate then keeps the default toolbar background.
     */
    private static int parseColor = 0;

    /**
     * The row most recently opened or acted on; single-row actions such as star, mark read, move
     * and remove use it when nothing is selected.
     */
    public static MessageItem touchItem;
    /**
     * Per-group buckets that listAddTag refills on every call; titleClickListener reads them by
     * group id 1 to 5 to mark a whole group done.
     */
    private static ArrayList<MessageItem> todayList = new ArrayList<MessageItem>();
    private static ArrayList<MessageItem> threeList = new ArrayList<MessageItem>();
    private static ArrayList<MessageItem> weekList = new ArrayList<MessageItem>();
    private static ArrayList<MessageItem> monthList = new ArrayList<MessageItem>();
    private static ArrayList<MessageItem> atherList = new ArrayList<MessageItem>();
    /**
     * What the adapter shows: header rows and mails in group order, rebuilt by listAddTag.
     * Positions from the ListView and in CallBack index this list, not mails.
     */
    private static ArrayList<MessageItem> newMailsList = new ArrayList<MessageItem>();
    /**
     * First seven characters of today, yyyy/MM, compared with the same prefix of a mail's date for
     * the this-month group.
     */
    private static String tMonth;
    /**
     * Midnight at the start of today in local time, in milliseconds; the base for the
     * last-two-days and this-week limits.
     */
    private static long longToday;
    /**
     * week is the day of the week with Monday as 1 and Sunday as 7; touchPosition is where
     * touchItem sat in mails before it was unstarred in the starred folder.
     */
    public static int touchPosition = 0, week;
    /**
     * Paging status of the last page applied; its pageno gives the next page number and its md5 is
     * compared on refresh.
     */
    private JMStatus mDataStatus;
    private boolean openJoyMail = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview_delete_main);
        SendEmailActivity.getEmailQm(this);

        NetHelper.checkNetwork(this,true);

        // The compose button first goes through JoyMailActivity.checkMail; sendemailBack opens
        // SendEmailActivity when that check runs its callback.
        findViewById(R.id.iv_postemail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JoyMailActivity.checkMail(MailListActivity.this,sendemailBack);
            }
        });

        // Set before initView and before any request is started, because static helpers such as
        // listAddTag return early while it is null and changeToolBar reads resources through it.
        activity = this;

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(onRefreshLIstener);
        // Passes each touch on the refresh layout to the list as well, so the list's own touch
        // handling sees the gesture; returning false still lets the refresh layout handle it.
        mSwipeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mListView.onTouchEvent(event);
                return false;
            }
        });

        activityTitle = getIntent().getStringExtra("title");
        type = getIntent().getIntExtra("type", 1);
        category = getIntent().getStringExtra("category");
        String tagColor = getIntent().getStringExtra("color");
        openJoyMail = getIntent().getBooleanExtra("openJoyMail", false);

        // initView must run before the empty-state view and toolbar are set up, because it creates
        // the adapter that every later callback notifies.
        initView();

        // The colour extra is hex without the leading '#', so "FF8800" becomes "#FF8800";
        // Color.parseColor throws IllegalArgumentException for text it cannot read.
        if (tagColor != null) {
            String ss = "#" + tagColor;
            parseColor = Color.parseColor(ss);
        }

        nviewMsg = (TextView) findViewById(R.id.tv_null_msg);

        // Empty-state images in folder type order, read as Msgs[type - 1]; type 1 takes the first
        // entry and types 5 and 6 show the same drawable.
        int[] Msgs = new int[]{
                R.drawable.null_inbox,
                R.drawable.null_sent,
                R.drawable.null_drafts,
                R.drawable.null_starred,

                R.drawable.null_trash,
                R.drawable.null_trash,
                R.drawable.null_snoozed,
                R.drawable.null_done,
        };

        // A type outside 1 to 8 has no entry and throws ArrayIndexOutOfBoundsException here.
        nviewMsg.setCompoundDrawablesWithIntrinsicBounds(0, Msgs[type - 1], 0, 0);

        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        // The tag colour is used only when a tag id came with it; a colour alone leaves the
        // default toolbar.
        if (parseColor != 0 && category != null) {
            toolbar.setBackgroundColor(parseColor);
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(activityTitle);

        today = formatter.format(new Date());
        // Example: a today string in the form yyyy/MM/dd keeps its yyyy/MM part, which listAddTag
        // compares with the same part of each mail's date.
        tMonth = today.substring(0, 7);

        // Parsing the formatted day back gives midnight at the start of today in local time; if it
        // fails, longToday keeps its old value.
        try {
            Date date = formatter.parse(today);
            longToday = date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; subtracting 1 and turning
        // 0 into 7 gives Monday 1 through Sunday 7.
        Calendar rightNow = Calendar.getInstance();
        week = rightNow.get(Calendar.DAY_OF_WEEK) - 1;//周日为第一天

        if(week == 0){
            week = 7;
        }

        // loadCache shows only the cached page; the network copy of page 0 comes from handler
        // message 0 about 500 ms later.
        loadCache();

        handler.sendEmptyMessageDelayed(0, 500);

        // When the mail account check runs its callback, message 1 lets the handler decide whether
        // to start an automatic sync.
        JoyMailActivity.CheckMailCallBack mailListBack = new JoyMailActivity.CheckMailCallBack() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        };
        JoyMailActivity.checkMail(this, mailListBack);

    }

    /**
     * Drives the sync chain by a counter: -1 starts it with the spinner on and asks how many mails
     * need syncing, a positive x fetches one mail and its answer calls back here with x - 1, and 0
     * ends the chain by reloading page 0. Example: a count of 2 runs sync, sync, then
     * loadNextPage(true).
     */
    public void synchronize(int x) {
        if (x == 0) {
            loadNextPage(true);//不用sync方式获取
            if (mSwipeLayout != null) mSwipeLayout.setRefreshing(false);
        } else {
            if (x == -1) {
                //刚进入时
                if (mSwipeLayout != null) mSwipeLayout.setRefreshing(true);//显示刷新
            }
            reqSync_old(x);
        }
    }

    //ion方式
    private void reqSync_ion(final int x) {

        // A positive x fetches one mail through MailReq.sync; zero or below asks only for the
        // count; each answer goes to the int overload of doOnReqSyncBack, and a failure only stops
        // the spinner.
        if (x > 0) {
            //更新具体邮件
            MailReq.sync(this, new BaseReqCallback<MailSyncWrap>() {

                @Override
                public void onSuccess(BaseWrap wrap) {
                    super.onSuccess(wrap);
                    //邮件详细信息返回成功
                    JMmail mail = wrap != null ? ((MailSyncWrap) wrap).mail : null;

                    doOnReqSyncBack(x, 0, mail);
                }

                @Override
                public Class getWrapClass() {
                    return MailSyncWrap.class;
                }

                @Override
                public void onFailed(String msg) {
                    super.onFailed(msg);
                    if (mSwipeLayout != null) mSwipeLayout.setRefreshing(false);//停止刷新
                }
            });

        } else {
            //验证同步条目
            MailReq.syncNums(this, new BaseReqCallback<MailsyncNumsWrap>() {
                @Override
                public void onSuccess(BaseWrap wrap) {
                    super.onSuccess(wrap);
                    //返回成功
                    int i = wrap != null ? ((MailsyncNumsWrap) wrap).num : 0;
                    // A missing wrap counts as zero mails to sync, which stops the spinner instead
                    // of starting the chain.
                    doOnReqSyncBack(x, i, null);
                }

                @Override
                public void onFailed(String msg) {
                    super.onFailed(msg);
                    //返回失败
                    if (mSwipeLayout != null) mSwipeLayout.setRefreshing(false);//停止刷新

                }

                @Override
                public Class getWrapClass() {

                    return MailsyncNumsWrap.class;
                }
            });
        }
    }

    /**
     * Builds the relative URL for the JWDataHelper call: the count endpoint for x of zero or less,
     * the single-mail sync endpoint for a positive x; both answers arrive as a Hashtable for
     * doOnReqSyncBack, and a network failure only stops the spinner.
     */
    private void reqSync_old(final int x) {

        String url = "/api2/mail/syncmailnums?";
        if (x > 0) {
            //只更新部分邮件
            url = "/api2/mail/sync?";
        }

        helper.getJWData(this, url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                doOnReqSyncBack(x, data);
            }

            @Override
            public void onFail() {
                super.onFail();
                if (mSwipeLayout != null) mSwipeLayout.setRefreshing(false);//停止刷新
            }

        });

    }

    /**
     * Continues the sync chain: after the count request, a positive count starts that many
     * single-mail steps; after a mail request, a returned mail continues with x - 1 and a missing
     * mail stops the spinner and the chain.
     */
    private void doOnReqSyncBack(int x, int syncNums, JMmail mail) {

        // Answers that arrive after onDestroy are dropped, so nothing touches the cleared lists or
        // the views of a finished screen.
        if (destroy) {
            return;
        }

        if (x == -1) {
            if (syncNums > 0) {
                synchronize(syncNums);
            } else {
                if (mSwipeLayout != null) mSwipeLayout.setRefreshing(false);//停止刷新
            }
        } else if (x > 0) {
            if (mail != null) {
                MessageItem item = new MessageItem();
                item.mail = mail;
                synchronize(x - 1);
            } else {
                if (mSwipeLayout != null) mSwipeLayout.setRefreshing(false);//停止刷新
            }
        }
    }

    /**
     * Same chain for the Hashtable answer: the count arrives as a string under JMMailsyncnums and
     * the mail under JMmail.
     */
    private void doOnReqSyncBack(int x, Hashtable<String, Object> data) {
        if (destroy) {
            return;
        }
        if (x == -1) {
            String s = (String) data.get("JMMailsyncnums");
            // An empty or missing count stops the spinner and returns here.
            if (s == null || s.trim().isEmpty()) {
                if (mSwipeLayout != null) mSwipeLayout.setRefreshing(false);//停止刷新
                return;
            }
            // A count that is not a number, for example "abc", throws NumberFormatException and
            // shows a dialog that can open the mail configuration; the spinner is not stopped on
            // that path.
            try {
                int i = Integer.parseInt(s);
                if (i > 0) {
                    synchronize(i);
                } else {
                    if (mSwipeLayout != null) mSwipeLayout.setRefreshing(false);//停止刷新
                }
            } catch (Exception e) {
                e.printStackTrace();
                new AlertDialogPro.Builder(MailListActivity.this)
                        .setTitle(R.string.mail_failed_sync)
                        .setMessage(R.string.mail_sailed_sync_message)
                        .setPositiveButton(R.string.email_configure, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                JoyMailActivity.configEmail(MailListActivity.this);
                            }
                        }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
            }
        } else if (x > 0) {
            JMmail mail = (JMmail) data.get("JMmail");
            if (mail != null) {
                MessageItem item = new MessageItem();
                item.mail = mail;

                synchronize(x - 1);
            } else {
                if (mSwipeLayout != null) mSwipeLayout.setRefreshing(false);//停止刷新
            }
        }
    }

    /**
     * Each receive event raises recieve_num and posts that value 300 ms later; the handler acts
     * only on the message whose what still equals recieve_num, so a burst of events gives one
     * reload. Example: events at 0 ms and 100 ms post 101 and 102; when 101 arrives recieve_num is
     * already 102, so only 102 reloads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(EmailEvent.ExchangeRecieveEmail event) {
        recieve_num++;
        handler.sendEmptyMessageDelayed(recieve_num, 300);
    }

    JoyMailActivity.CheckMailCallBack sendemailBack = new JoyMailActivity.CheckMailCallBack() {
        @Override
        public void run() {
            Intent intent = new Intent(MailListActivity.this, SendEmailActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Pull-to-refresh reloads page 0 directly, without the sync count check, and also leaves
     * multi-select mode by clearing selectMails and resetting the toolbar.
     */
    SwipeRefreshLayout.OnRefreshListener onRefreshLIstener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadNextPage(true);//下拉刷新--不需要sync更新验证
            selectMails.clear();
            changeToolBar();
        }
    };

    public int mScrollState;
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mScrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    /**
     * Notifying on every resume redraws rows from the shared mail objects, so changes made to them
     * while this screen was hidden, such as read counts or stars, show up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (resumeRefresh) {
            resumeRefresh = false;
            loadNextPage(true);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * True from the start of a page request until its result is applied or fails; getView checks
     * it so binding the last row does not start a second next-page request.
     */
    private boolean isLoading = false;
    /**
     * Set when a page comes back empty; getView stops asking for further pages until a refresh
     * clears it.
     */
    private boolean isListEnd = false;

    private void loadNextPage(boolean isRefresh) {
        loadNextPage(isRefresh, null, false);
    }

    private void loadNextPage(boolean isRefresh, String search) {
        loadNextPage(isRefresh, search, false);
    }

    /**
     * Requests one page of this folder or tag sorted by updated_at: a refresh asks for page 0 and
     * replaces the list, otherwise the page after mDataStatus.pageno is appended. search narrows
     * the request, and loadCache lets a cached copy be applied before the network answer; every
     * result goes through udpateAdapter.
     */
    private void loadNextPage(final boolean isRefresh, final String search, final boolean loadCache) {
        isLoading = true;

        RequestCallback<MailListWrap> reqMailsCallback = new BaseReqCallback<MailListWrap>() {

            @Override
            public boolean onCachBack(BaseWrap wrap) {
                if (loadCache && wrap != null) {//无网络时返回缓存内容,搜索不用
                    JMStatus status = wrap.jmStatus;
                    List<JMmail> mailList = ((MailListWrap) wrap).mailList;
                    // An empty or status-less cached page is skipped, so it cannot clear a list
                    // that is already showing, as an empty refresh would in udpateAdapter.
                    if (status != null && mailList != null && mailList.size() > 0) {
                        udpateAdapter(isRefresh, status, mailList);
                    }
                }

                // Without a network no request is sent and no answer clears isLoading.
                boolean reqNet = NetHelper.checkNetwork(MailListActivity.this, true);
                if (!reqNet) {
                    isLoading = false;
                }
                return reqNet;
            }

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (destroy) {
                    return;
                }
                if (wrap != null) {
                    MailListWrap mlWrap = (MailListWrap) wrap;
                    udpateAdapter(isRefresh, mlWrap.jmStatus, mlWrap.mailList);
                    // The empty-state view is attached only after a page comes back empty or null,
                    // and only once; from then on ListView shows it whenever the adapter has no
                    // rows.
                    if ((mlWrap.mailList == null || mlWrap.mailList.size() == 0)
                            && mListView.getEmptyView() == null) {//列表为空时显示空提示
                        mListView.setEmptyView(nviewMsg);
                    }
                } else {
                    isLoading = false;
                    if (mListView.getEmptyView() == null) {
                        mListView.setEmptyView(nviewMsg);
                    }
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                isLoading = false;
            }

            @Override
            public Class getWrapClass() {
                return MailListWrap.class;
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
            }
        };

        // Example: once page 2 has been applied, a call with isRefresh false asks for page 3; with
        // no status yet it asks for page 0.
        int pageno = 0;//刷新时为0
        if (!isRefresh && mDataStatus != null) {
            pageno = mDataStatus.pageno + 1;
        }

        if (mSwipeLayout != null) mSwipeLayout.setRefreshing(true);
        MailReq.mailList(this, type, PAGE_SIZE, pageno, "updated_at", search, category, reqMailsCallback);
        // isListEnd is reset only after a refresh request is sent; if that refresh comes back
        // empty, udpateAdapter sets it again.
        if (isRefresh) {
            isListEnd = false;
        }
    }

    /**
     * Reads page 0 of the folder from the cache only: onCachBack applies any cached mails as a
     * refresh and returns false, and no onSuccess is overridden, so a network answer changes
     * nothing here.
     */
    private void loadCache() {
        MailReq.mailList(this, type, PAGE_SIZE, 0, "updated_at", null, category, new BaseReqCallback<MailListWrap>() {
            @Override
            public boolean onCachBack(BaseWrap wrap) {
                if (wrap != null) {
                    MailListWrap mlWrap = (MailListWrap) wrap;
                    if (mlWrap.mailList != null && mlWrap.mailList.size() > 0) {
                        udpateAdapter(true, mlWrap.jmStatus, mlWrap.mailList);
                    }
                }

                return false;
            }

            @Override
            public Class getWrapClass() {
                return MailListWrap.class;
            }
        });
    }

    /**
     * list加分组标签
     */
    public static synchronized void listAddTag() {
        // Without a live activity there are no resources for the group titles, so grouping is
        // skipped and newMailsList keeps its old content.
        if (activity == null) {
            return;
        }
        List<MessageItem> mlist = new ArrayList<MessageItem>();
        mlist.addAll(mails);

        todayList.clear();
        threeList.clear();
        weekList.clear();
        monthList.clear();
        atherList.clear();

        // Each mail goes to exactly one bucket, tested in order: same calendar day as today, after
        // midnight two days ago, this week from Monday (only from Thursday on), same month, and
        // earlier.
        for (MessageItem item : mlist) {
            JMmail m = item.mail;
            // updated_at is in seconds; multiplying by 1000L in long arithmetic gives milliseconds
            // without int overflow.
            long cTime = m.updated_at * 1000L;
            String time = formatter.format(new Date(cTime));
            // The preview stored in text is the label-filtered content cut to its first 50
            // characters; a shorter string is kept whole.
            String s = StringHelper.filterLabel(m.content);
            if (s.length() > 50) {
                m.text = s.substring(0, 50);
            } else {
                m.text = s;
            }

            if(time.equals(today)){//今天
                todayList.add(item);
            }else{
                // Example: with today's midnight at T, a mail at T minus 1 day plus 1 hour or at T
                // minus 2 days plus 1 hour goes here, while one at T minus 2 days minus 1 hour
                // falls to the later tests.
                if(cTime > longToday - oneDay * 2){//近两天
                    threeList.add(item);
                }else{

                    // From Thursday (week 4) on, the this-week group reaches back to Monday
                    // midnight, start = longToday - oneDay * (week - 1); on Friday (week 5) that
                    // is 4 days before today's midnight. On Monday to Wednesday the last-two-days
                    // group already reaches at least back to Monday, so this test is skipped.
                    if(week > 3){//大于周三,本星期
                        long start = longToday - (oneDay*(week - 1 ));
                        if(cTime > start){
                            weekList.add(item);
                        }else{
                            if(tMonth.equals(time.substring(0, 7))){//本月
                                monthList.add(item);
                            }else{//其他
                                atherList.add(item);
                            }
                        }
                    }else{
                        if(tMonth.equals(time.substring(0, 7))){//本月
                            monthList.add(item);
                        }else{//其他
                            atherList.add(item);
                        }
                    }
                }
            }
        }
        // The new list is built separately and assigned at the end, so the adapter never sees a
        // half-built list; a header is added only for a group that has mails.
        ArrayList<MessageItem> mailsList = new ArrayList<MessageItem>();
        Resources re = activity.getResources();

        addTag(mailsList, todayList, re.getString(R.string.mail_group_today), 1);
        addTag(mailsList, threeList, re.getString(R.string.mail_group_last3days), 2);
        addTag(mailsList, weekList, re.getString(R.string.mail_group_thisweek), 3);
        addTag(mailsList, monthList, re.getString(R.string.mail_group_thismonth), 4);
        addTag(mailsList, atherList, re.getString(R.string.mail_group_earlier), 5);

        newMailsList = mailsList;
    }

    /**
     * A header row is a MessageItem with mail null, title set and id holding the group number 1 to
     * 5; getView and the click listeners tell headers from mails by mail == null.
     */
    public static void addTag(ArrayList<MessageItem> mailsList, List<MessageItem> list, String title, int id) {
        if (list != null && list.size() > 0) {
            MessageItem item1 = new MessageItem();
            item1.title = title;
            item1.id = id;
            mailsList.add(item1);
            mailsList.addAll(list);
        }
    }

    /**
     * md5 of the last refresh applied; a refresh that returns no mails with the same md5 leaves
     * the list as it is.
     */
    public String md5 = "";

    /**
     * Applies one page result. A destroyed screen, a missing activity or a null status only ends
     * loading. On refresh, an empty page either changes nothing (same md5) or clears the list (new
     * md5). A non-empty page is trimmed on a worker thread and then replaces mails on refresh or
     * is appended for a next page; an empty page marks the end of the list.
     */
    private void udpateAdapter(final boolean isRefresh, JMStatus status, final List<JMmail> mailList) {
        if (destroy || activity == null || status == null) {

            isLoading = false;
            if (mSwipeLayout != null) mSwipeLayout.setRefreshing(false);//停止刷新
            return;
        }

        isLoading = false;
        mDataStatus = status;

        if (isRefresh) {
            // The md5 is stored only on the path that continues, so a refresh with new mails
            // always records the latest value.
            if (md5.equals(mDataStatus.md5) && (mailList == null || mailList.size() == 0)) {
                if (mSwipeLayout != null) mSwipeLayout.setRefreshing(false);//停止刷新
                return;
            } else {
                if (mailList == null || mailList.size() == 0) {
                    //返回的列表为空
                    mails.clear();
                    listAddTag();
                    adapter.notifyDataSetChanged();
                }
                md5 = mDataStatus.md5;
            }
        }

        // Content trimming runs on a worker thread. The list update, regrouping, notify and the
        // spinner stop go back to the UI thread.
        if (mailList != null && mailList.size() > 0) {

            new Thread() {

                public void run() {
                    super.run();
                    List<JMmail> mailList2 = mailList;
                    final ArrayList<MessageItem> mails2 = new ArrayList<MessageItem>();
                    for (int i = 0; i < mailList2.size(); i++) {
                        // Content is cut to 1000 characters before tag removal, which bounds the
                        // work of removeTag; listAddTag later keeps 50 characters of the result
                        // for the preview. The change is made on the mail objects themselves.
                        if (mailList2.get(i).content.length() > 1000) {
                            mailList2.get(i).content = mailList2.get(i).content.substring(0, 1000);
                        }
                        mailList2.get(i).content = MailActivity.removeTag(mailList2.get(i).content);
                    }

                    if (isRefresh) {
                        for (JMmail m : mailList2) {
                            MessageItem item = new MessageItem();
                            item.mail = m;
                            mails2.add(item);
                        }
                    } else {
                        for (JMmail m : mailList2) {
                            MessageItem item = new MessageItem();
                            item.mail = m;
                            mails2.add(item);
                        }
                    }

                    // mails and the adapter change only on the UI thread; the worker built mails2
                    // separately, so the shown list is untouched while content is trimmed.
                    MailListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isRefresh) {
                                mails = mails2;
                            } else {
                                mails.addAll(mails2);
                            }
                            listAddTag();
                            adapter.notifyDataSetChanged();
                            if (mSwipeLayout != null) mSwipeLayout.setRefreshing(false);//停止刷新

                        }
                    });

                }
            }.start();

        } else {
            if (mSwipeLayout != null) mSwipeLayout.setRefreshing(false);//停止刷新
            // Any empty or null page, whether refresh or next page, marks the end, so getView
            // stops requesting more until a refresh clears the flag.
            isListEnd = true;
        }

    }

    /**
     * Starts at 100 so every message posted for a receive event is above 100 and never equals
     * handler codes 0 or 1.
     */
    private int recieve_num = 100;

    /**
     * Creates the adapter and sets row click, scroll and long-click handling; ListView positions
     * are used directly as indexes into newMailsList.
     */
    public void initView() {
        mListView = (ListViewCompat) findViewById(R.id.list);

        adapter = new SlideAdapter();
        mListView.setAdapter(adapter);

        //list点击事件
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // A click that ends a row swipe is ignored, so swiping a row does not also open
                // it.
                if (SlideView.isScroll) return;

                final MessageItem messageItem = newMailsList.get(position);
                if (messageItem.mail != null) {
                    // Rows open only outside multi-select mode; while any row is selected, a click
                    // on a mail does nothing.
                    if (selectMails.size() == 0) {

                        // A thread with more than one mail opens the secondary list, a draft (type
                        // 3) reopens the editor after the account check, and any other mail opens
                        // the reader and is marked read.
                        if (messageItem.mail.emails_num > 1) {
                            touchItem = messageItem;

                            Intent intent = new Intent(getApplicationContext(), MailListSecondaryActivity.class);
                            intent.putExtra("JMmail", messageItem.mail);
                            intent.putExtra("isSecond", true);
                            MailListActivity.this.startActivity(intent);
                            MailListActivity.this.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                        } else if (type == 3) {
                            JoyMailActivity.checkMail(MailListActivity.this, new JoyMailActivity.CheckMailCallBack() {
                                @Override
                                public void run() {
                                    Intent inten = new Intent(getApplicationContext(), SendEmailActivity.class);
                                    inten.putExtra("DraftMail", messageItem.mail);
                                    MailListActivity.this.startActivity(inten);
                                }
                            });
                        } else {
                            touchItem = messageItem;
                            Intent intent = new Intent(getApplicationContext(), MailActivity.class);

                            intent.putExtra("JMmail", messageItem.mail);

                            MailListActivity.this.startActivity(intent);
                            MailListActivity.this.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                            // readAll with showToast false sends the read request only if
                            // unread_num is above 0; the next line then zeroes the count so the
                            // redraw drops the unread mark.
                            readAll(touchItem.mail, false);
                            messageItem.mail.unread_num = 0;

                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        mListView.setOnScrollListener(onScrollListener);

        //longlist点击事件
        if (type != 5) {//不是垃圾箱，长按条目实现多选操作

            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // A long press on a header row still returns true, so it is consumed without
                    // any effect.
                    MessageItem item = newMailsList.get(position);

                    if (item.mail != null) {
                        if (SlideView.isScroll) {//滑动时,停止长击事件
                            return true;
                        }

                        // A long press acts like tapping the avatar: it flips the avatar and
                        // toggles this row's selection through the row's ViewHolder.
                        ViewHolder holder = (ViewHolder) view.getTag();
                        if (holder != null) {
                            holder.headImageClick();
                        }

                    }
                    return true;
                }
            });
        }
    }

    public void setListener() {

    }

    public void readAll(final JMmail mail) {
        readAll(mail, true);
    }

    /**
     * Does nothing when the mail has no unread items; the id goes out as a one-element JSON array
     * string, so an im_id of abc becomes ["abc"].
     */
    public void readAll(final JMmail mail, boolean showToast) {
        if (mail.unread_num > 0) {
            MailReq.setImAllRead(this, "[\"" + mail.im_id + "\"]");
            mail.unread_num = 0;
            adapter.notifyDataSetChanged();
            if (showToast)
                Toast.makeText(this.getApplicationContext(), R.string.mail_asread_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Automatic sync runs only when the stored MailType preference is "1"; it starts the chain at
     * -1 with the spinner shown. The local string type hides the folder type field inside this
     * method.
     */
    public void isSyn() {
        String type = Preferences.getString("MailType", "");
        if ("1".equals(type)) {//自动同步
            synchronize(-1);
        }
    }

    /**
     * Message codes: 0 loads page 0, 1 may start automatic sync in the inbox type (1), and values
     * above 100 are receive events thinned out by recieve_num; nothing runs after onDestroy.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (destroy) {
                return;
            }
            if (msg.what == 0) {
                loadNextPage(true, null, false);
                return;
            }
            if (msg.what == 1) {
                if (type == 1) {
                    //自动同步
                    isSyn();
                }
            }
            if (msg.what > 100) {//接邮件
                if (msg.what == recieve_num) {
                    loadNextPage(true);//--不需要验证sync
                    selectMails.clear();
                    changeToolBar();
                }
            }
        }
    };

    /**
     * Renders newMailsList; each row is a SlideView wrapping item_mail with a ViewHolder as its
     * tag, and header rows and mail rows share that layout, switching between layoutTitle and
     * layoutCount.
     */
    public class SlideAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        SlideAdapter() {
            super();
            mInflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return newMailsList.size();
        }

        @Override
        public Object getItem(int position) {

            return position < newMailsList.size() ? newMailsList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final long startTime = System.nanoTime();

            SlideView slideView = (SlideView) convertView;
            // For a position past the end of newMailsList, a reused view is returned as it is, and
            // a new view is returned without a holder.
            if (position >= newMailsList.size()) {
                if (slideView == null) {
                    View itemView = mInflater.inflate(R.layout.item_mail, null);

                    slideView = new SlideView(MailListActivity.this);
                    slideView.setContentView(itemView);
                }
            } else {

                MessageItem item = newMailsList.get(position);
                ViewHolder holder;

                //视图为空或已删除时新建
                if (slideView == null || slideView.isDelete) {
                    View itemView = mInflater.inflate(R.layout.item_mail, null);

                    slideView = new SlideView(MailListActivity.this);
                    slideView.setContentView(itemView);

                    // Avatar and initial clicks toggle selection everywhere except the trash (type
                    // 5).
                    holder = new ViewHolder(slideView, type != 5);
                    slideView.setTag(holder);
                } else {
                    // Height and visibility are reset because a reused view may still carry values
                    // set while it showed an earlier row.
                    slideView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    slideView.setVisibility(View.VISIBLE);

                    holder = (ViewHolder) slideView.getTag();
                }

                if (item.mail == null) {//标签条目
                    holder.layoutCount.setVisibility(View.GONE);
                    holder.layoutTitle.setVisibility(View.VISIBLE);
                    holder.tv.setText(item.title);

                    // The group header's edit button carries the group id for titleClickListener
                    // in the inbox or a tag view; in other folders it is hidden.
                    if (type == 1 || category != null) {
                        holder.edit.setTag(item.id);
                    } else {
                        holder.edit.setVisibility(View.GONE);
                    }
                } else {//邮件条目
                    holder.layoutCount.setVisibility(View.VISIBLE);
                    holder.layoutTitle.setVisibility(View.GONE);

                    final JMmail mail = item.mail;

                    // A mail without senders gets a placeholder user with blank name and avatar,
                    // stored on the mail itself, so every later sender[0] access in this method
                    // finds a value.
                    if (mail.sender == null
                            || mail.sender.length == 0) {
                        JMUser user = new JMUser();
                        JMAvatar ava = new JMAvatar();
                        ava.avatar_l = "";
                        user.avatar = ava;
                        user.type = "";
                        user.name = " ";
                        JMUser[] users = new JMUser[1];
                        users[0] = user;
                        mail.sender = users;
                    }

                    holder.message = item;
                    // Conversations show the comment and mail counts and up to three participant
                    // avatars; ivHead1 starts with the sender and is replaced by the first shared
                    // object when there is one.
                    if (mail.emails_num > 1) {//多人会话
                        holder.layoutBottom.setVisibility(View.VISIBLE);
                        holder.tvComment.setText("" + mail.comments_num);
                        holder.tvEmailsNum.setText("" + mail.emails_num);
                        holder.ivHead3.setVisibility(View.GONE);
                        holder.ivHead2.setVisibility(View.GONE);
                        holder.ivHead1.setVisibility(View.GONE);
                        if (mail.sender[0].avatar != null) {
                            holder.ivHead1.setVisibility(View.VISIBLE);
                            helper.setImageToView(2, mail.sender[0].avatar.avatar_l, holder.ivHead1,
                                    R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead1));
                        }
                        if (mail.share_objs != null && mail.share_objs.length > 0) {
                            holder.ivHead1.setVisibility(View.VISIBLE);
                            if (mail.share_objs[0].avatar != null) {
                                helper.setImageToView(2, mail.share_objs[0].avatar.avatar_l, holder.ivHead1,
                                        R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead1));
                            }

                            if (mail.share_objs.length > 1) {
                                holder.ivHead2.setVisibility(View.VISIBLE);
                                if (mail.share_objs[1].avatar != null) {
                                    helper.setImageToView(2, mail.share_objs[1].avatar.avatar_l, holder.ivHead2,
                                            R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead2));
                                }
                            }
                            if (mail.share_objs.length > 2) {
                                holder.ivHead3.setVisibility(View.VISIBLE);
                                if (mail.share_objs[2].avatar != null) {
                                    helper.setImageToView(2, mail.share_objs[2].avatar.avatar_l, holder.ivHead3,
                                            R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead3));
                                }
                            }
                        }
                    } else {
                        holder.layoutBottom.setVisibility(View.GONE);
                    }

                    holder.head.setImageResource(R.drawable.default_avatar);
                    // Unregistered senders get a coloured initial (key and key2) instead of a
                    // photo, registered ones use head and head2; the holder's flip fields are
                    // pointed at the pair in use so headImageClick turns the right views.
                    if (mail.sender[0].type.equals("unreg_user")) {//未注册用户
                        holder.setWidth(35);
                        holder.mContainer = holder.container2;

                        holder.container.setVisibility(View.GONE);
                        holder.container2.setVisibility(View.VISIBLE);

                        holder.mImageView1 = holder.key;
                        holder.mImageView2 = holder.key2;

                        // mIndex parity records which face is up: even shows the normal face, odd
                        // the selected face; setting it from selectMails keeps reused views
                        // showing the right face.
                        if (selectMails.contains(item)) {
                            holder.mIndex = 1;
                            holder.mStartAnimView = holder.mImageView2;//第一次显示key2

                            holder.key.setVisibility(View.GONE);
                            holder.key2.setVisibility(View.VISIBLE);
                        } else {
                            holder.mIndex = 0;
                            holder.mStartAnimView = holder.mImageView1;//第一次显示key

                            holder.key.setVisibility(View.VISIBLE);
                            holder.key2.setVisibility(View.GONE);
                        }

                        // Example: a name "bob" becomes 'B', x = 66 - 65 = 1 and colors[1] is
                        // used; a name starting with a digit keeps x = 26, and an empty name takes
                        // colors[0] with no letter.
                        char[] chars = mail.sender[0].name.toUpperCase().toCharArray();

                        if (chars != null && chars.length > 0) {

                            String k = chars[0] + "";
                            int x = 26;
                            if (chars[0] >= 'A' && chars[0] <= 'Z') {
                                x = chars[0] - 65;
                            }
                            holder.key.setBackgroundColor(colors[x]);
                            holder.key.setText(k);

                        } else {
                            holder.key.setBackgroundColor(colors[0]);
                            holder.key.setText("");
                        }

                    } else {//已注册用户
                        holder.setWidth(45);
                        holder.mContainer = holder.container;

                        holder.container.setVisibility(View.VISIBLE);
                        holder.container2.setVisibility(View.GONE);

                        holder.mImageView1 = holder.head;
                        holder.mImageView2 = holder.head2;

                        if (selectMails.contains(item)) {
                            holder.mIndex = 1;
                            holder.mStartAnimView = holder.mImageView2;

                            holder.head.setVisibility(View.GONE);
                            holder.head2.setVisibility(View.VISIBLE);
                        } else {
                            holder.mIndex = 0;
                            holder.mStartAnimView = holder.mImageView1;

                            holder.head.setVisibility(View.VISIBLE);
                            holder.head2.setVisibility(View.GONE);
                        }

                        holder.head.setImageResource(R.drawable.default_avatar);
                        if (mail.sender[0].avatar != null) {
                            helper.setImageToView(2, mail.sender[0].avatar.avatar_l, holder.head,
                                    R.drawable.default_avatar, helper.getLayoutSize(holder.head));
                        }
                    }

                    // An empty or null subject is replaced with the no-subject text, stored on the
                    // mail object itself.
                    if (mail.subject == null || mail.subject.equals("")) {
                        mail.subject = getResources().getString(R.string.mail_nosubject);
                    }

                    // Unread mails get a dot drawable on the left of the title; mails with
                    // attachments get a clip drawable on the right.
                    int leftIcon = 0;
                    if (mail.unread_num > 0) {
                        leftIcon = R.drawable.email_shape;
                    }

                    // When attaches_num is 0 it is taken from the length of attaches_list, if that
                    // list exists.
                    if (mail.attaches_num == 0) {
                        if (mail.attaches_list != null) {
                            mail.attaches_num = mail.attaches_list.length;
                        }
                    }

                    if (mail.attaches_num > 0) {
                        holder.title.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, R.drawable.email_accessory, 0);
                    } else {
                        holder.title.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, 0, 0);
                    }
                    holder.title.setText(mail.subject);

                    helper.toTimeAgo(longToday);
                    // The row shows month and day only: the yyyy/MM/dd string with its first five
                    // characters cut gives MM/dd.
                    long cTime = mail.updated_at * 1000L;
                    String time = formatter.format(new Date(cTime));
                    time = time.substring(5);//截去年
                    time = time.replace("-", "/");
                    holder.time.setText(time);

                    if (mail.recipient != null) {
                        StringBuilder sb = new StringBuilder();
                        String name = mail.sender[0].name;
                        if (name == null) {
                            name = "";
                        }
                        // Sender name, two spaces, then the recipient names separated by commas. Only the
                        // sender part (0 to name.length()) is coloured.
                        sb.append(name + "  ");
                        for (JMUser u : mail.recipient) {
                            // A comma goes before every recipient except the first, found by
                            // reference comparison; sender S with recipients R1 and R2 gives "S
                            // R1, R2".
                            if (u != mail.recipient[0]) sb.append(", ");
                            sb.append(u.name);
                        }

                        SpannableStringBuilder builder = new SpannableStringBuilder(sb.toString());
                        ForegroundColorSpan redSpan = new ForegroundColorSpan(0xFF494949);

                        builder.setSpan(redSpan, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        holder.recipient.setText(builder);
                    }

                    // The time view carries the mail so the snoozed-folder click listener can show
                    // that mail's snooze time.
                    holder.time.setTag(mail);
                    holder.content.setText(mail.text);

                    //保存
                    item.slideView = slideView;
                    // shrink closes any swipe state left from an earlier row; the slide view then
                    // gets a new CallBack bound to this position and item, which the row's swipe
                    // actions and onActivityResult use.
                    item.slideView.shrink();
                    item.slideView.activity = MailListActivity.this;
                    CallBack back = new CallBack(position, item, MailListActivity.this);
                    item.slideView.back = back;

                    //列表滑到结尾处
                    if (position == newMailsList.size() - 1) {
                        // Binding the last row starts the next page, unless the last page came
                        // back empty or a page request is still pending.
                        if (!isListEnd && !isLoading) {
                            loadNextPage(false);//不需要从server端验证
                        }
                    }

                    // Drafts (3), starred (4), done (8) and snoozed (7) folders show a folder icon
                    // in place of the time; only the snoozed folder adds a click that shows the
                    // snooze time.
                    switch (type) {
                        case 3:
                            holder.time.setText("");
                            holder.time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mail_draft_small_icon, 0, 0, 0);
                            break;
                        case 4:
                            holder.time.setText("");
                            holder.time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mail_marked_small_icon, 0, 0, 0);
                            break;
                        case 8:
                            holder.time.setText("");
                            holder.time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email_done_small_icon, 0, 0, 0);
                            break;
                        case 7:
                            holder.time.setText("");
                            holder.time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.later_smal_icon, 0, 0, 0);
                            holder.time.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    JMmail mail = (JMmail) v.getTag();
                                    if (mail != null) {
                                        // snoozed_at is in seconds and is turned into milliseconds
                                        // for MailActivity.formatter.
                                        long ttt = mail.snoozed_at * 1000L;
                                        String time = MailActivity.formatter.format(new Date(ttt));
                                        String s = MailListActivity.this.getResources().getString(R.string.mail_snoozed_msg);
                                        new AlertDialogPro.Builder(activity).setTitle(R.string.email_prompt).setMessage(s + " " + time).
                                                setPositiveButton(R.string.app_iknow, null).show();
                                    }
                                }
                            });
                            break;
                    }
                    // Microseconds spent binding this row, logged once per getView call.
                    long val = (System.nanoTime() - startTime) / 1000L;
                    Log.e("Test", "Position:----------->" + position + ":" + val);
                }
            }

            return slideView;
        }

    }

    /**
     * Per-row action handler made in getView for one position and item. remove and processed run a
     * hide animation and then drop the row found at the stored position; later, more and
     * customTime handle snooze and the options menu. It reads the activity's static lists and
     * type, so it acts on whichever list is showing.
     */
    public static class CallBack {
        private int position;
        private MessageItem messageItem;
        private Activity activity;
        private AlertDialogPro.Builder builder;
        private AlertDialogPro diglog;
        private TextView tomorrowTime;
        private View lToday, lTomorrow, lNextWeek;
        private String[] WEEKS = {};
        /**
         * Minute-level format used to parse today's date plus a fixed hour, such as 09:00 or
         * 21:00, into milliseconds.
         */
        public static SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");//设置显示格式

        /**
         * When the hide animation ends, the item is read again from newMailsList at the stored
         * position, so that position must still point at this row. isDelete true also sends the
         * server delete, by draft id in type 3 and by im_id otherwise, and shows a toast; false
         * only drops the row locally.
         */
        public void remove(final boolean isDelete) {

            SnsFragment.animHideShowView(messageItem.slideView, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    MessageItem item = newMailsList.get(position);
                    // Marking the view deleted makes getView inflate a new row instead of reusing
                    // this one.
                    item.slideView.isDelete = true;

                    mails.remove(item);
                    listAddTag();
                    adapter.notifyDataSetChanged();

                    if (isDelete) {
                        if (type == 3) {
                            MailReq.removeDraft(activity, "[\"" + item.mail.id + "\"]", null);
                        } else {
                            MailReq.remove(activity, 1, item.mail.im_id, null);
                        }

                        Toast.makeText(activity, R.string.mail_isdeleted, Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            }, 0, false, 200);

        }

        public void remove() {
            remove(true);
        }

        /**
         * Removes the row and sends the done request with 1 in the done folder (type 8) and 0
         * elsewhere; the toast text differs the same way.
         */
        public void processed() {

            SnsFragment.animHideShowView(messageItem.slideView, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    MessageItem item = newMailsList.get(position);
                    mails.remove(item);
                    listAddTag();
                    adapter.notifyDataSetChanged();

                    MailReq.complete(activity, item.mail.im_id, type == 8 ? 1 : 0, null);

                    int msg = R.string.mail_count_success;
                    if (type == 8) {
                        msg = R.string.mail_cancel_count_success;
                    }
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            }, 0, false, 200);

        }

        public CallBack(int position, MessageItem messageItem, Activity activity) {
            this.position = position;
            this.messageItem = messageItem;
            this.activity = activity;
        }

        /**
         * Shows the snooze dialog with today-evening, tomorrow, next-week and custom choices; each
         * fixed choice goes to leaterEmailListener and the custom one opens the picker.
         */
        public void later() {
            builder = new AlertDialogPro.Builder(activity);
            builder.setTitle(R.string.mail_snooze_until);

            View v = View.inflate(activity, R.layout.mail_later_view, null);
            tomorrowTime = (TextView) v.findViewById(R.id.tv_tomorrow_time);

            lToday = v.findViewById(R.id.ll_today);
            lTomorrow = v.findViewById(R.id.ll_tomorrow);
            lNextWeek = v.findViewById(R.id.ll_nextweek);

            lToday.setOnClickListener(leaterEmailListener);
            lTomorrow.setOnClickListener(leaterEmailListener);
            lNextWeek.setOnClickListener(leaterEmailListener);

            String str = activity.getResources().getString(R.string.mail_moveto_tomorrow);

            // Sunday (week 7) is turned into index 0 of the mail_week array; Monday to Saturday
            // keep 1 to 6.
            int tom = week;
            if (week == 7) {
                tom = 0;
            }
            WEEKS = activity.getResources().getStringArray(R.array.mail_week);
            str = String.format(str, WEEKS[tom]);
            tomorrowTime.setText(str);

            View timeL = v.findViewById(R.id.tv_custom_time);
            timeL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed and this CallBack is stored in clickBack, because
                    // the picked time arrives in onActivityResult, which has no other link to this
                    // row.
                    diglog.dismiss();
                    clickBack = CallBack.this;
                    Intent intent = new Intent(activity, TimePickerActivity2.class);
                    intent.putExtra("PickerType", TimePickerActivity2.PICKER_TYPE_DATE_TIME);
                    intent.putExtra("Limit", TimePickerActivity2.LIMIT_GREATER_THAN_CURRENT_TIME);
                    CallBack.this.activity.startActivityForResult(intent, DATE_TIME_PICKER);
                }
            });

            builder.setView(v);
            diglog = builder.show();
        }

        /**
         * Snooze times are today at 21:00, tomorrow at 09:00, or next Monday at 09:00, made by
         * parsing today's date with the hour and adding whole days; lateType 1, 2 or 3 tells the
         * request which choice was made. Example for next week: on Wednesday (week 3) 8 - 3 = 5
         * days are added, landing on Monday; on Sunday (7) one day is added.
         */
        View.OnClickListener leaterEmailListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long longTod = 0;
                int h24 = 9;//上午9点

                String tod = today;

                int lateType = 1;

                switch (v.getId()) {
                    case R.id.ll_today:
                        h24 = 21;//21点
                        tod += " " + h24 + ":00";
                        lateType = 1;
                        try {
                            Date date = mFormatter.parse(tod);
                            longTod = date.getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.ll_tomorrow:
                        tod += " " + h24 + ":00";
                        lateType = 2;
                        try {
                            Date date = mFormatter.parse(tod);
                            longTod = date.getTime();
                            longTod += oneDay;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.ll_nextweek:
                        tod += " " + h24 + ":00";
                        lateType = 3;
                        try {
                            Date date = mFormatter.parse(tod);
                            longTod = date.getTime();
                            longTod += (oneDay * (8 - week));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        break;
                    default:
                        break;
                }
                // With a selection, every selected id goes out in a JSON array and each mail's
                // snoozed_at is set in seconds; with no selection, only this row's im_id goes out
                // on its own, not in an array.
                StringBuilder sb = new StringBuilder();
                if (selectMails.size() > 0) {
                    sb.append("[");
                    for (MessageItem messageItem : selectMails) {
                        JMmail mm = messageItem.mail;
                        sb.append("\"" + mm.im_id + "\",");
                        mm.snoozed_at = longTod / 1000;
                        // Outside the snoozed folder, snoozed mails leave the list; inside it they
                        // stay and only their time changes.
                        if (type != 7) {
                            mails.remove(messageItem);
                        }
                    }
                    // Drops the trailing comma, so ["a","b", becomes ["a","b" before the closing
                    // bracket is added.
                    sb = sb.deleteCharAt(sb.length() - 1);
                    sb.append("]");

                    if (type != 7) {
                        listAddTag();
                        adapter.notifyDataSetChanged();
                        selectMails.clear();
                        changeToolBar();
                    }
                } else {
                    // The single-row case removes touchItem from mails, then remove(false)
                    // animates this row out and drops it from the list without a server delete.
                    sb.append(messageItem.mail.im_id);
                    if (type != 7) {
                        mails.remove(touchItem);
                        remove(false);
                    }
                }

                // The server takes seconds, so milliseconds are divided by 1000; if parsing failed
                // above, 0 is sent.
                longTod /= 1000;
                String imId = sb.toString();
                MailUtil.reqMailSnooze(activity, imId, lateType, longTod);
                diglog.dismiss();

            }
        };

        /**
         * Builds the row's options menu: mark-read only when unread, star or clear-star by the
         * current star flag, and move-to only in the inbox or a tag view; the icon list matches
         * the text list entry by entry.
         */
        public void more() {
            String title = activity.getResources().getString(R.string.mail_more_setup);

            ArrayList<String> strList = new ArrayList<>();
            ArrayList<Integer> imgIds = new ArrayList<>();

            if (messageItem.mail.unread_num > 0) {//未读
                strList.add(activity.getResources().getString(R.string.mail_mark_as_read));
                imgIds.add(R.drawable.yidu_icon);
            }

            String str = activity.getResources().getString(R.string.mail_star);
            int icon = R.drawable.star_icon;
            if (messageItem.mail.star == 1) {
                str = activity.getResources().getString(R.string.mail_clear_star);
                icon = R.drawable.clear_star_icon;
            }
            strList.add(str);
            imgIds.add(icon);

            if (type == 1 || category != null) {
                strList.add(activity.getResources().getString(R.string.mail_move_to));
                imgIds.add(R.drawable.move_to_icon);
            }

            // touchItem is set because onActivityResult receives only the chosen entry's drawable
            // id and uses touchItem to know the row.
            touchItem = messageItem;

            Intent intent = new Intent(activity, SelectPicActivity.class);
            intent.putExtra("requestCode", SelectPicActivity.CUSTOM_CLICK);

            intent.putExtra("title", title);
            intent.putExtra("strList", strList);
            intent.putExtra("imgIds", imgIds);
            activity.startActivityForResult(intent, PIC_RESULT);
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        /**
         * Same steps as leaterEmailListener for a time picked in milliseconds, sent with snooze
         * type 4; the dialog was already dismissed when the picker opened.
         */
        public void customTime(long longTod) {
            StringBuilder sb = new StringBuilder();
            if (selectMails.size() > 0) {
                sb.append("[");
                for (MessageItem messageItem : selectMails) {
                    JMmail mm = messageItem.mail;
                    sb.append("\"" + mm.im_id + "\",");
                    mm.snoozed_at = longTod / 1000;
                    if (type != 7) {
                        mails.remove(messageItem);
                    }
                }
                sb = sb.deleteCharAt(sb.length() - 1);
                sb.append("]");

                if (type != 7) {
                    listAddTag();
                    adapter.notifyDataSetChanged();
                    selectMails.clear();
                    changeToolBar();
                }
            } else {
                sb.append(messageItem.mail.im_id);
                if (type != 7) {
                    mails.remove(touchItem);
                    remove(false);
                }
            }

            longTod /= 1000;
            String imId = sb.toString();
            MailUtil.reqMailSnooze(activity, imId, 4, longTod);
        }
    }

    /**
     * One list row: a mail row has mail set, while a group header has mail null with title and id
     * 1 to 5; slideView links the row to the view showing it for CallBack animations.
     */
    public static class MessageItem {
        public JMmail mail;
        public SlideView slideView;
        public String msg;
        public String title;
        public int iconRes;
        public String time;
        public int id;
    }

    public static SlideAdapter adapter;
    public static boolean isShowTagView;

    /**
     * 邮件列表Item
     */
    public static class ViewHolder {
        /**
         * The two faces of the avatar flip: mImageView1 the normal face, mImageView2 the selected
         * face, mStartAnimView the face shown now, and mContainer the view whose post runs the
         * swap.
         */
        View mImageView1 = null, mImageView2 = null,
                mStartAnimView = null, mContainer = null;

        int mDuration = 500;
        /**
         * Rotation centre in pixels, set by setWidth from the avatar size in dp; mDepthZ of 0
         * keeps the flip without depth movement.
         */
        float mCenterX = 0f, mCenterY = 0f, mDepthZ = 0.0f;
        int mIndex = 0;

        public ImageView head;
        public View head2;
        public TextView title;
        public TextView time;
        public TextView recipient;
        public TextView content;
        public View layoutBottom;
        public TextView tvComment;
        public TextView tvEmailsNum;
        public ImageView ivHead1;
        public ImageView ivHead2;
        public ImageView ivHead3;

        public CircleView key;
        public View key2;
        public View container;
        public View container2;
        View layoutTitle, layoutCount;
        TextView tv;
        ImageView edit;

        public MessageItem message;

        /**
         * Same as the two-argument constructor with avatar and initial clicks always wired.
         */
        ViewHolder(View view) {
            head = (ImageView) view.findViewById(R.id.iv_head);
            head2 = view.findViewById(R.id.imageView2);
            title = (TextView) view.findViewById(R.id.tv_title);
            time = (TextView) view.findViewById(R.id.tv_time);
            recipient = (TextView) view.findViewById(R.id.tv_recipient);
            content = (TextView) view.findViewById(R.id.tv_content);
            layoutBottom = view.findViewById(R.id.layout_bottom);
            tvComment = (TextView) view.findViewById(R.id.tv_comment);
            tvEmailsNum = (TextView) view.findViewById(R.id.tv_emails_num);
            ivHead1 = (ImageView) view.findViewById(R.id.iv_head1);
            ivHead2 = (ImageView) view.findViewById(R.id.iv_head2);
            ivHead3 = (ImageView) view.findViewById(R.id.iv_head3);

            key = (CircleView) view.findViewById(R.id.tv_key);
            key2 = view.findViewById(R.id.tv_key2);

            container = view.findViewById(R.id.container);
            container2 = view.findViewById(R.id.container2);

            layoutTitle = view.findViewById(R.id.layout_title);
            layoutCount = view.findViewById(R.id.layout_count);
            tv = (TextView) view.findViewById(R.id.title);

            edit = (ImageView) view.findViewById(R.id.group_edit);
            if (edit != null) {
                edit.setOnClickListener(titleClickListener);
            }

            head.setOnClickListener(clickListener);
            head2.setOnClickListener(clickListener);
            key.setOnClickListener(clickListener);
            key2.setOnClickListener(clickListener);

            mImageView1 = head;
            mImageView2 = head2;

            mContainer = container;
            mStartAnimView = mImageView1;
        }

        /**
         * loadList false leaves the avatars and initials without click listeners; getView passes
         * false only in the trash, where rows cannot be selected.
         */
        ViewHolder(View view, boolean loadList) {
            head = (ImageView) view.findViewById(R.id.iv_head);
            head2 = view.findViewById(R.id.imageView2);
            title = (TextView) view.findViewById(R.id.tv_title);
            time = (TextView) view.findViewById(R.id.tv_time);
            recipient = (TextView) view.findViewById(R.id.tv_recipient);
            content = (TextView) view.findViewById(R.id.tv_content);
            layoutBottom = view.findViewById(R.id.layout_bottom);
            tvComment = (TextView) view.findViewById(R.id.tv_comment);
            tvEmailsNum = (TextView) view.findViewById(R.id.tv_emails_num);
            ivHead1 = (ImageView) view.findViewById(R.id.iv_head1);
            ivHead2 = (ImageView) view.findViewById(R.id.iv_head2);
            ivHead3 = (ImageView) view.findViewById(R.id.iv_head3);

            key = (CircleView) view.findViewById(R.id.tv_key);
            key2 = view.findViewById(R.id.tv_key2);

            container = view.findViewById(R.id.container);
            container2 = view.findViewById(R.id.container2);

            layoutTitle = view.findViewById(R.id.layout_title);
            layoutCount = view.findViewById(R.id.layout_count);
            tv = (TextView) view.findViewById(R.id.title);

            edit = (ImageView) view.findViewById(R.id.group_edit);
            if (edit != null) {
                edit.setOnClickListener(titleClickListener);
            }

            if (loadList) {
                head.setOnClickListener(clickListener);
                head2.setOnClickListener(clickListener);
                key.setOnClickListener(clickListener);
                key2.setOnClickListener(clickListener);
            }

            mImageView1 = head;
            mImageView2 = head2;

            mContainer = container;
            mStartAnimView = mImageView1;
        }

        public void setWidth(int num) {
            mCenterX = helper.dip2px(num) / 2;
            mCenterY = helper.dip2px(num) / 2;
        }

        /**
         * Marks every mail of one date group done after confirmation: the header's tag is the
         * group id 1 to 5, which picks the bucket. The group's mails leave the list first, then
         * one complete request carries all their ids.
         */
        View.OnClickListener titleClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int id = (Integer) v.getTag();
                new AlertDialogPro.Builder(activity).setTitle(R.string.mail_all_count_title)
                        .setMessage(R.string.mail_all_count_msg)
                        .setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ArrayList<MessageItem> list = new ArrayList<>();
                                switch (id) {
                                    case 1:
                                        list.addAll(todayList);
                                        break;
                                    case 2:
                                        list.addAll(threeList);
                                        break;
                                    case 3:
                                        list.addAll(weekList);
                                        break;
                                    case 4:
                                        list.addAll(monthList);
                                        break;
                                    case 5:
                                        list.addAll(atherList);
                                        break;
                                }
                                StringBuilder sb = new StringBuilder();
                                if (list.size() > 0) {
                                    sb.append("[");
                                    for (MessageItem messageItem : list) {
                                        JMmail mm = messageItem.mail;
                                        sb.append("\"" + mm.im_id + "\",");
                                        mails.remove(messageItem);
                                    }
                                    sb = sb.deleteCharAt(sb.length() - 1);
                                    sb.append("]");

                                    listAddTag();
                                    adapter.notifyDataSetChanged();
                                }

                                String imId = sb.toString();
                                MailReq.complete(activity, imId, 0, new BaseReqCallback<BaseWrap>() {

                                    @Override
                                    public void onSuccess(BaseWrap wrap) {
                                        super.onSuccess(wrap);
                                        Toast.makeText(activity, R.string.mail_count_success, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailed(String msg) {
                                        super.onFailed(msg);
                                        Toast.makeText(activity, "Error！", Toast.LENGTH_SHORT).show();
                                    }

                                });
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
            }
        };

        /**
         * Starts the flip and toggles selection by the face shown now: an even mIndex (normal
         * face) adds the row, an odd one removes it. mIndex changes only when the first half of
         * the flip ends, so two clicks before then see the same parity.
         */
        public void headImageClick() {
            applyRotation(mStartAnimView, 0, 90);
            if (mIndex % 2 == 0) {
                if (!selectMails.contains(message)) {
                    selectMails.add(message);
                    changeToolBar();
                }
            } else {
                selectMails.remove(message);
                if (activity != null) {
                    activity.setTitle("Selected(" + selectMails.size() + ")");
                    changeToolBar();
                }
            }
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headImageClick();
            }
        };

        /**
         * First half of the flip, 0 to 90 degrees with acceleration; when it ends, DisplayNextView
         * posts SwapViews to bring up the other face.
         */
        private void applyRotation(View animView, float start, float end) {
            float centerX = mCenterX;
            float centerY = mCenterY;

            Rotate3dAnimation rotation =
                    new Rotate3dAnimation(start, end, centerX, centerY, mDepthZ, true);
            rotation.setDuration(mDuration);
            rotation.setInterpolator(new AccelerateInterpolator());
            rotation.setAnimationListener(new DisplayNextView());

            animView.startAnimation(rotation);
        }

        private final class DisplayNextView implements Animation.AnimationListener {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {

                mContainer.post(new SwapViews());
            }

            public void onAnimationRepeat(Animation animation) {
            }
        }

        /**
         * Hides both faces, raises mIndex and shows the face that matches the new parity, then
         * turns it from -90 back to 0 degrees to finish the flip. Example: mIndex 0 becomes 1 and
         * mImageView2, the selected face, is shown.
         */
        private final class SwapViews implements Runnable {

            public void run() {
                mImageView1.setVisibility(View.GONE);
                mImageView2.setVisibility(View.GONE);
                mIndex++;

                if (mIndex % 2 == 0) {
                    mStartAnimView = mImageView1;
                } else {
                    mStartAnimView = mImageView2;
                }

                mStartAnimView.setVisibility(View.VISIBLE);
                mStartAnimView.requestFocus();

                Rotate3dAnimation rotation =
                        new Rotate3dAnimation(-90, 0, mCenterX, mCenterY, mDepthZ, false);
                rotation.setDuration(mDuration);
                rotation.setInterpolator(new DecelerateInterpolator());

                mStartAnimView.startAnimation(rotation);
            }
        }
    }

    /**
     * Mirrors selectMails in the toolbar. The trash (5) is left alone; types 2 to 4 only show or
     * hide the delete item and swap colours. Other types show search and files with no selection,
     * or done, delete and more while selecting. It needs onCreateOptionsMenu to have set the menu
     * items first.
     */
    public static void changeToolBar() {

        if (type == 5) return;

        if (type == 2 || type == 3 || type == 4) {
            if (selectMails.size() == 0) {
                activity.setTitle(activityTitle);
                if (toolbar != null) {
                    toolbar.setTitleTextColor(0xFFFFFFFF);
                    toolbar.setBackgroundColor(0xFFD94334);
                }
                deleteMenu.setVisible(false);
            } else {
                if (activity != null) {
                    activity.setTitle("Selected(" + selectMails.size() + ")");
                }

                if (toolbar != null) {
                    toolbar.setBackgroundColor(0xFFF7F7F7);
                    toolbar.setTitleTextColor(0xFF494949);
                }
                deleteMenu.setVisible(true);
            }

            return;
        }

        if (selectMails.size() == 0) {
            if (left != null && right != null) {
                left.setTitle(R.string.action_search);
                right.setTitle(R.string.mail_joymail_files);
            }
            activity.setTitle(activityTitle);
            if (left != null && right != null) {
                if (left != null && right != null) {
                    oneMenu.setVisible(false);
                    oneMenu.setIcon(icon);
                    left.setIcon(R.drawable.abc_ic_search_api_material);
                    right.setIcon(R.drawable.mail_file_icon);

                    if (type == 8) {
                        left.setVisible(true);
                    }
                }

            }

            if (toolbar != null) {
                toolbar.setBackgroundColor(0xFFD94334);
                toolbar.setTitleTextColor(0xFFFFFFFF);
                activity.setTitle(activityTitle);
                toolbar.setBackgroundColor(0xFFD94334);

                // In a tag view the tag colour replaces the default background and the files item
                // stays hidden.
                if (category != null) {
                    toolbar.setBackgroundColor(parseColor);
                    right.setVisible(false);
                }

            }

            MenuItemCompat.collapseActionView(left);

        } else {
            //多邮件选
            left.setTitle(R.string.mail_done_count);
            right.setTitle(R.string.chat_more);

            MenuItemCompat.collapseActionView(left);

            String s = activity.getResources().getString(R.string.mail_selected);
            // mail_selected is a format string that takes the count, so three selected rows fill
            // in 3.
            s = String.format(s, selectMails.size());
            if (activity != null) {
                activity.setTitle(s);
            }

            // Removing the action view stops the search box from opening while this item means
            // done; action_tow puts it back when there is no selection.
            left.setActionView(null);
            if (left != null && right != null) {
                oneMenu.setVisible(true);
                left.setIcon(R.drawable.maillist_processed_gray);
                oneMenu.setIcon(R.drawable.mail_delete_icon);
                right.setIcon(R.drawable.mail_more_icon);
                if (type == 8) {
                    left.setVisible(false);
                }
            }
            if (toolbar != null) {
                toolbar.setBackgroundColor(0xFFF7F7F7);
                toolbar.setTitleTextColor(0xFF494949);
            }

        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Keeps at most one row open: a slide event from a different row shrinks the last open one,
     * and the reported open state records the new row.
     */
    @Override
    public void onSlide(View view, int status) {
        if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
            mLastSlideViewWithStatusOn.shrink();
        }

        // 2: 滑开状态
        if (status == 2) {
            mLastSlideViewWithStatusOn = (SlideView) view;
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Types 2 to 4 get a menu with delete only; the others get action_one (delete while
     * selecting), action_tow (search, or done while selecting) and action_create_email (files,
     * clear trash, or more). Every search text change reloads page 0; clearing the text reloads
     * with the cache allowed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (type == 2 || type == 3 || type == 4) {
            getMenuInflater().inflate(R.menu.only_delete_menu, menu);
            deleteMenu = menu.findItem(R.id.action_delete);
            deleteMenu.setVisible(false);
        } else {
            getMenuInflater().inflate(R.menu.mail_create, menu);
            oneMenu = menu.findItem(R.id.action_one);
            left = menu.findItem(R.id.action_tow);
            right = menu.findItem(R.id.action_create_email);

            if (type == 5) {
                right.setIcon(R.drawable.total_elimination);
                right.setTitle(R.string.mail_clear_trash);
            }

            if (category != null) {
                right.setVisible(false);
            }

            oneMenu.setVisible(false);
            icon = oneMenu.getIcon();

            searchView = (SearchView) menu.findItem(R.id.action_tow).getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String arg0) {
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String search) {
                    String s = search.trim();
                    if (s.equals("") || s.isEmpty()) {
                        loadNextPage(true, null, true);
                    } else {
                        loadNextPage(true, s);
                    }
                    return false;
                }
            });

        }

        return true;
    }

    /**
     * For PIC_RESULT the result code is the drawable id of the chosen entry, set up in more and in
     * the toolbar's more item. Star, snooze and move act on the selection when there is one;
     * clear-star and mark-read act on touchItem.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case PIC_RESULT:
                switch (resultCode) {
                    case R.drawable.clear_star_icon://取消星标
                        star(activity, touchItem.mail, false);
                        break;
                    case R.drawable.star_icon://加星标
                        if (selectMails.size() > 0) {
                            star(selectMails);
                        } else {
                            star(activity, touchItem.mail, true);
                        }
                        break;
                    case R.drawable.mail_leater_icon:
                        if (selectMails.size() > 0) { //全部选择情况在此处理
                            // Snoozing a selection reuses the first selected row's CallBack to
                            // open the dialog; the dialog then reads the whole selection.
                            MessageItem messageItem = selectMails.get(0);
                            messageItem.slideView.back.later();
                        }
                        break;
                    case R.drawable.move_to_icon://移动标签
                        showTagView(activity, false);
                        break;
                    case R.drawable.yidu_icon:
                        readAll(touchItem.mail);
                        break;
                }
                break;
            case DATE_TIME_PICKER:
                if (resultCode == RESULT_OK) {
                    // The picker returns milliseconds, or 0 if the extra is missing.
                    long l = intent.getLongExtra("PickerResult", 0);
                    clickBack.customTime(l);
                }
                break;
        }
    }

    private TextView nviewMsg;

    private static CallBack clickBack;

    /**
     * Removes touchItem and regroups; does nothing when the list is empty or no adapter exists.
     */
    public static void removeTouchItem() {
        if (mails.size() > 0 && adapter != null) {
            mails.remove(touchItem);
            listAddTag();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Mailbox info whose tags fill the move-to overlay; in a tag view the current tag is filtered
     * out before it is stored.
     */
    public static JMMailbox box;

    /**
     * 显示标签选择页
     *
     * @param activity
     * @param finishActivity ： 如果在详情页打开，关闭时需要finish当前页
     */
    public static void showTagView(final Activity activity, final boolean finishActivity) {

        // Marks the overlay open so the back key and closeView know there is a view to remove.
        isShowTagView = true;

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The overlay is added on top of the activity's own content view, not started as a new
        // screen.
        mRootView = (ViewGroup) activity.findViewById(android.R.id.content);

        previewLayout = (ViewGroup) inflater.inflate(R.layout.mail_tag_layout, null);
        previewLayout.setClickable(true);

        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
        previewLayout.setAnimation(anim);

        mRootView.addView(previewLayout);
        anim.startNow();

        Toolbar mToolbar = (Toolbar) previewLayout.findViewById(R.id.toolbar_actionbar);

        mToolbar.setTitle(R.string.mail_move_to);
        mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeView();
            }
        });

        ListView list = (ListView) previewLayout.findViewById(R.id.list);

        // Outside the plain inbox, an extra header row offers the inbox as a target; its view has
        // no tag.
        if (category != null || type != 1) {
            View view = View.inflate(activity, R.layout.item_mail_tag, null);
            TextView color = (TextView) view.findViewById(R.id.tv_key);
            TextView text = (TextView) view.findViewById(R.id.tv_text);

            color.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mail_inbox, 0, 0, 0);
            text.setText(R.string.mail_inbox_count);

            list.addHeaderView(view);
        }
        final BaseAdapter bAdapter = new BaseAdapter() {
            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public int getCount() {

                // The count is 0 until boxinfo has delivered a mailbox.
                return box == null ? 0 : box.mailtags.length;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = View.inflate(activity, R.layout.item_mail_tag, null);
                CircleView color = (CircleView) view.findViewById(R.id.tv_key);
                TextView text = (TextView) view.findViewById(R.id.tv_text);

                String ss = "#" + box.mailtags[position].color;
                int parseColor = Color.parseColor(ss);

                color.setBackgroundColor(parseColor);
                text.setText(box.mailtags[position].name);
                view.setTag(box.mailtags[position].id);

                return view;
            }
        };
        list.setOnItemClickListener(new TagViewListItemViewClickListener(list, finishActivity, activity));

        MailReq.boxinfo(activity, new BaseReqCallback<MailBoxWrap>() {

            @Override
            public Class getWrapClass() {
                return MailBoxWrap.class;
            }

            // A cached mailbox is applied at once through the same onSuccess path; the method then
            // returns true.
            @Override
            public boolean onCachBack(BaseWrap wrap) {
                if (wrap != null) {
                    onSuccess(wrap);
                }
                return true;
            }

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap == null) {
                    return;
                }
                JMMailbox mbox = ((MailBoxWrap) wrap).mailbox;
                if (mbox == null) {
                    return;
                }

                // In a tag view the current tag is dropped: the new array is one shorter and the
                // other tags are copied in order, so tags [a, b, c] with category b give [a, c].
                if (category != null) {

                    int x = mbox.mailtags.length - 1;
                    JMmailcategory[] tags = new JMmailcategory[x];

                    int i = 0;
                    for (JMmailcategory tag : mbox.mailtags) {
                        if (!category.equals(tag.id)) {
                            tags[i] = tag;
                            i++;
                        }
                    }
                    mbox.mailtags = tags;
                    box = mbox;
                } else {
                    box = mbox;
                }

                bAdapter.notifyDataSetChanged();

            }
        });

        list.setAdapter(bAdapter);

    }

    /**
     * Does nothing unless the overlay is open; the fade-out is started and the view is removed
     * right away.
     */
    public static void closeView() {
        if (isShowTagView) {
            isShowTagView = false;

            Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext()
                    , R.anim.fade_out);
            previewLayout.setAnimation(anim);
            anim.startNow();

            mRootView.removeView(previewLayout);
        }
    }

    /**
     * Handles a tag choice in the move-to overlay. With a selection it moves all selected mails to
     * the tapped target at once; otherwise it asks whether to move only touchItem or also add a
     * rule for its sender.
     */
    private static class TagViewListItemViewClickListener implements AdapterView.OnItemClickListener {

        private ListView listView = null;
        private boolean finishActivity = false;
        private Activity activity = null;

        TagViewListItemViewClickListener(ListView listView, boolean finishActivity, Activity activity) {
            this.listView = listView;
            this.finishActivity = finishActivity;
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (selectMails.size() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                for (MessageItem messageItem : selectMails) {
                    JMmail mm = messageItem.mail;
                    sb.append("\"" + mm.im_id + "\",");
                    mails.remove(messageItem);
                }
                sb = sb.deleteCharAt(sb.length() - 1);
                sb.append("]");
                selectMails.clear();
                changeToolBar();
                listAddTag();
                adapter.notifyDataSetChanged();
                // Each tag row's tag is its tag id; the inbox header has none, so the target sent
                // for it is null.
                String category_id = (String) view.getTag();
                String im_id = sb.toString();
                reqMoveMail(category_id, im_id);
                closeView();
                if (finishActivity) {
                    this.activity.finish();
                }
                return;
            }

            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(activity);
            builder.setTitle(R.string.mail_ismove_confirm);
            String s = activity.getResources().getString(R.string.mail_ismove_confirm_msg);

            // With the inbox header at position 0 the tag indexes shift down by one.
            if (listView.getHeaderViewsCount() > 0) {
                if (position == 0) {
                    s = String.format(s, activity.getResources().getString(R.string.mail_inbox_count));
                } else {
                    s = String.format(s, box.mailtags[position - 1].name);
                }
            } else {
                s = String.format(s, box.mailtags[position].name);
            }

            builder.setMessage(s);

            View v = View.inflate(activity, R.layout.mail_move_dialog, null);
            builder.setView(v);

            final AlertDialogPro show = builder.show();

            TextView onlyone = (TextView) v.findViewById(R.id.tv_onlyone);
            TextView allmove = (TextView) v.findViewById(R.id.tv_allmove);
            TextView cancel = (TextView) v.findViewById(R.id.tv_cancel);

            final Object tag = view.getTag();

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    show.dismiss();
                    String tid = (String) tag;
                    StringBuilder sb = new StringBuilder();
                    // allmove adds a sender rule, then falls through to move touchItem and into
                    // the default cleanup; onlyone falls into the same cleanup; cancel breaks
                    // first, so the overlay stays open.
                    switch (v.getId()) {
                        case R.id.tv_cancel:
                            break;
                        case R.id.tv_allmove:
                            mails.remove(touchItem);
                            if (tid != null) {
                                // The rule uses the first sender's email and needs a tag id, so it
                                // is skipped for the inbox row.
                                reqMoveAll(touchItem.mail.sender[0].email, tid);
                            }
                        case R.id.tv_onlyone:
                            mails.remove(touchItem);
                            sb.append("[\"" + touchItem.mail.im_id + "\"]");
                            String im_id = sb.toString();
                            reqMoveMail(tid, im_id);
                        default:
                            closeView();
                            listAddTag();
                            adapter.notifyDataSetChanged();
                            if (finishActivity) {
                                activity.finish();
                            }
                            break;
                    }
                }

            };

            onlyone.setOnClickListener(listener);
            allmove.setOnClickListener(listener);
            cancel.setOnClickListener(listener);

        }

        private void reqMoveAll(String email, String category_id) {
            MailReq.rule(activity, email, category_id, null);
        }

        private void reqMoveMail(String category_id, String im_id) {
            RequestCallback<BaseWrap> callback = new BaseReqCallback<BaseWrap>() {

                @Override
                public void onSuccess(BaseWrap wrap) {
                    super.onSuccess(wrap);
                    Toast.makeText(activity, R.string.mail_move_success, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailed(String msg) {
                    super.onFailed(msg);
                    Toast.makeText(activity, "Error!", Toast.LENGTH_SHORT).show();
                }
            };
            MailReq.move(activity, im_id, category_id, callback);
        }
    }

    /**
     * Sets the star flag locally and sends it. In the starred folder (type 4) unstarring removes
     * touchItem and stores its index in touchPosition, and starring it again puts it back there;
     * for example, unstarring at index 3 and starring again restores index 3.
     */
    public static void star(final Activity activity, JMmail mail, final boolean isStar) {

        mail.star = isStar ? 1 : 0;
        if (type == 4 && touchItem != null) {
            if (isStar) {
                mails.add(touchPosition, touchItem);
            } else {
                touchPosition = mails.indexOf(touchItem);
                mails.remove(touchItem);
            }
            listAddTag();
            adapter.notifyDataSetChanged();
        }

        if (touchItem != null) {
            touchItem.mail.star = isStar ? 1 : 0;
        }

        MailReq.star(activity, mail.im_id, isStar, new BaseReqCallback<BaseWrap>() {

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (isStar) {
                    Toast.makeText(activity, R.string.mail_star_succeed,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.mail_clear_star_succeed, Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    /**
     * 星标
     *
     * @param mails
     */
    public void star(List<MessageItem> mails) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // The parameter hides the static mails field, so clear() below empties the passed list;
        // onActivityResult passes selectMails, which ends multi-select before changeToolBar runs.
        for (MessageItem messageItem : mails) {
            JMmail mm = messageItem.mail;
            sb.append("\"" + mm.im_id + "\",");
            mm.star = 1;
        }
        sb = sb.deleteCharAt(sb.length() - 1);
        sb.append("]");
        mails.clear();
        changeToolBar();
        adapter.notifyDataSetChanged();

        MailReq.star(this, sb.toString(), true, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                Toast.makeText(getApplicationContext(), R.string.mail_star_succeed, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * home and the system back key share the openJoyMail step: post CloseJoyMailActivityEvent and
     * start JoyMailActivity before this screen finishes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (openJoyMail) {
                    mBus.post(new CloseJoyMailActivityEvent());
                    Intent mail = new Intent(MailListActivity.this, JoyMailActivity.class);
                    MailListActivity.this.startActivity(mail);
                }

                finish();
                return true;
            case R.id.action_one:
            case R.id.action_delete:
                // Drafts (type 3) are deleted by id, other mails by im_id; the rows leave the list
                // before the request is sent.
                if (selectMails.size() > 0) {

                    StringBuilder sb = new StringBuilder();
                    sb.append("[");
                    for (MessageItem messageItem : selectMails) {
                        JMmail mm = messageItem.mail;
                        if (type == 3) {
                            sb.append("\"" + mm.id + "\",");
                        } else {
                            sb.append("\"" + mm.im_id + "\",");
                        }

                        mails.remove(messageItem);
                    }
                    sb = sb.deleteCharAt(sb.length() - 1);
                    sb.append("]");
                    selectMails.clear();
                    changeToolBar();
                    listAddTag();
                    adapter.notifyDataSetChanged();

                    removeMail(activity, sb.toString(), false);
                }
                return true;
            // action_tow means done while selecting and search otherwise; the search view is
            // attached again here because changeToolBar removed it in selection mode.
            case R.id.action_tow:
                if (selectMails.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("[");
                    for (MessageItem messageItem : selectMails) {
                        JMmail mm = messageItem.mail;
                        sb.append("\"" + mm.im_id + "\",");
                        mails.remove(messageItem);
                    }
                    sb = sb.deleteCharAt(sb.length() - 1);
                    sb.append("]");
                    selectMails.clear();
                    changeToolBar();
                    listAddTag();
                    adapter.notifyDataSetChanged();

                    String imId = sb.toString();
                    MailReq.complete(this, imId, 0, new BaseReqCallback<BaseWrap>() {

                        @Override
                        public void onSuccess(BaseWrap wrap) {
                            super.onSuccess(wrap);
                            Toast.makeText(MailListActivity.this, R.string.mail_count_success, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailed(String msg) {
                            super.onFailed(msg);
                            Toast.makeText(MailListActivity.this, "Error！", Toast.LENGTH_SHORT).show();
                        }

                    });
                    return true;
                }
                left.setActionView(searchView);
                MenuItemCompat.expandActionView(left);
                return true;

            // With a selection this opens the selection menu (snooze, star, move); in the trash
            // (5) it offers clearing the trash; otherwise it opens the mail files screen.
            case R.id.action_create_email:
                if (selectMails.size() > 0) {
                    String title = getResources().getString(R.string.mail_more_setup);
                    ArrayList<String> strList = new ArrayList<>();
                    ArrayList<Integer> imgIds = new ArrayList<>();
                    strList.add(getResources().getString(R.string.mail_snoozed_more));
                    strList.add(getResources().getString(R.string.mail_star));
                    strList.add(getResources().getString(R.string.mail_move_to));
                    imgIds.add(R.drawable.mail_leater_icon);
                    imgIds.add(R.drawable.star_icon);
                    imgIds.add(R.drawable.move_to_icon);
                    Intent intent = new Intent(getApplicationContext(), SelectPicActivity.class);
                    intent.putExtra("requestCode", SelectPicActivity.CUSTOM_CLICK);
                    intent.putExtra("title", title);
                    intent.putExtra("strList", strList);
                    intent.putExtra("imgIds", imgIds);
                    startActivityForResult(intent, PIC_RESULT);

                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else if (type == 5) {//垃圾箱
                    if (mails.size() > 0) {
                        new AlertDialogPro.Builder(this).setTitle(R.string.mail_clear_trash_tip_title)
                                .setMessage(R.string.mail_clear_trash_tip_msg)
                                .setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //点击清空执行删除操作
                                        MailReq.clean(activity, new BaseReqCallback<BaseWrap>() {

                                            @Override
                                            public void onSuccess(BaseWrap wrap) {
                                                super.onSuccess(wrap);
                                                Toast.makeText(activity, R.string.mail_clear_trash_success, Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onFailed(String msg) {
                                                super.onFailed(msg);
                                                Toast.makeText(activity, "Error!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        // The local list is emptied as soon as the clean request
                                        // is sent, without waiting for its answer.
                                        mails.clear();
                                        listAddTag();
                                        adapter.notifyDataSetChanged();
                                    }
                                }).setNegativeButton(R.string.cancel, null).show();
                    }
                } else {
                    Intent intent = new Intent(this, FileActivity2.class);
                    intent.putExtra("file_root_type", 5);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends one delete request for the id string, through removeDraft for drafts and remove
     * otherwise; removeTouch also drops touchItem from the list locally.
     */
    public static void removeMail(final Activity activity, String im_id, boolean removeTouch) {
        BaseReqCallback<BaseWrap> callback = new BaseReqCallback<BaseWrap>() {

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                Toast.makeText(activity, R.string.mail_isdeleted, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(activity, "Error！", Toast.LENGTH_SHORT).show();
            }
        };

        if (type == 3) {
            MailReq.removeDraft(activity, im_id, callback);
        } else {
            MailReq.remove(activity, 1, im_id, callback);
        }

        if (removeTouch && mails != null && adapter != null) {
            mails.remove(touchItem);
            listAddTag();
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(CloseMailListActivityEvent event) {
        finish();
    }

    /**
     * Back closes the move-to overlay first; only when no overlay is open does the key get the
     * default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && isShowTagView) {
            closeView();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onBackPressed() {
        if (openJoyMail) {
            mBus.post(new CloseJoyMailActivityEvent());
            Intent mail = new Intent(MailListActivity.this, JoyMailActivity.class);
            MailListActivity.this.startActivity(mail);
        }
        super.onBackPressed();
    }

    private boolean destroy = false;

    /**
     * The static lists outlive this screen, so they are cleared here; the destroy flag makes
     * handler messages and late network answers return before touching them.
     */
    @Override
    protected void onDestroy() {
        destroy = true;
        mails.clear();
        todayList.clear();
        threeList.clear();
        weekList.clear();
        monthList.clear();
        atherList.clear();
        newMailsList.clear();
        selectMails.clear();
        super.onDestroy();
    }
}

/*
 * Lets the user pick or view users, departments and other contact objects, configured entirely by
 * intent extras. onCreate validates the extras in obtainAndCheckExtraArgs and finishes early if
 * any is unsupported; otherwise it builds the views and calls loadDatas, which preselects initial
 * contacts, fetches common-use objects over the network and loads database rows on a background
 * thread. Those rows are filtered, sorted and handed to the adapter. mResultData is the shared
 * selection: the adapter draws check marks from it, while selectContact and unSelectContact keep
 * it in step with the avatar strip or name-chip header. Typing filters local rows by prefix and,
 * for domain sources, pages more matches from the server. doOnClickDone delivers the selection
 * either by starting returnIntent or through setResult.
 */
package com.synetix.joywok.contact.selector;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.RxBaseActionBarActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMDepartment;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.CommonObjsWrap;
import com.synetix.joywok.entity.net.wrap.GlobalContactWrap;
import com.synetix.joywok.enums.NetEnv;
import com.synetix.joywok.events.UserEvent;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.helper.ContactOperationVerifyHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.thirdpart.HorizontalFlowLayout;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.view.IndexerBar;
import com.jakewharton.rxbinding.widget.RxTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

//联系人选择界面
public class GlobalContactSelectorActivity extends RxBaseActionBarActivity {

    /**
     * Label for the OK action view, read from EXTAR_BUTTON_TEXT; when empty, onCreateOptionsMenu
     * falls back to the menu_ok string.
     */
    private String buttonText;
    /**
     * Read from EXTAR_SHOW_SHARE_SCOPE_GROUPING; any value other than 1 or 2 means
     * shareScopeHeaderInit adds no team/task/project header.
     */
    private int scopeGrouping = 0;// 0:隐藏 1:分组：有带(用于选择)图标 2:分组：无@图标(用于@)

    // data source.
    public final static int DATA_SRC_ALL_DOMAIN = 1;// 所有跟域相关的signOn用户
    public final static int DATA_SRC_CUR_DOMAIN = 2;// 当前跟域的用户(相较于常用联系人、最近联系人等，这个范围大些)
    public final static int DATA_SRC_OTHER_DOMAIN = 3;// 其他跟域的用户
    public static final int DATA_SRC_EXT_DOMAIN = 4;//外部跟域
    /**
     * With this source the list comes from ObjCache.sCachedCandidateContacts instead of the
     * database, shouldNotFilterOut skips the exclusion and parentless-department rules, and
     * isDataSrcSupportReqSearch turns off server search.
     */
    public final static int DATA_SRC_EXT_INPUT = 5;//这是用于处理好候选者后，让用户继续选择，不需要select the candidate
    /**
     * 可由调用者自行去加载联系人数据，这里只是为了提供更丰富的界面选择内容（数据库本地联系人只包含鉴权用户）
     */

    // select mode.
    public final static int SELECT_MODE_SIGLE = 1;// 单选
    /**
     * In SIGLE and VIEW_DETAIL modes there is no OK menu: a tap either returns the tapped contact
     * at once or opens its home page. MUL_IMG shows selected avatars in a horizontal strip, and
     * MUL_TXT shows name chips in a list header.
     */
    public final static int SELECT_MODE_VIEW_DETAIL = 2;// 查看详情
    public final static int SELECT_MODE_MUL_IMG = 3;// 多选，图片展示
    public final static int SELECT_MODE_MUL_TXT = 4;// 多选，文字展示
    // describe type.
    public final static int DESC_TYPE_TITLE = 1;// 描述是职位
    public final static int DESC_TYPE_EMAIL = 2;// 描述是邮箱
    // extral keys.
    public final static String EXTRA_DATA_SOURCE = "extra_data_source";
    public static final String EXTRA_DATA_TYPE_MASK = "extra_data_type";
    public static final String EXTRA_SELECT_MODE = "extra_select_mode";
    public final static String EXTRA_DESC_TYPE = "extra_describe_type";
    /**
     * Zero, the default, means no limit; the check in onGlobalContactItemClickListener only runs
     * when this is non-zero.
     */
    public final static String EXTRA_MAX_SELECT_COUNT = "extra_max_select_count";// 最大可选择数量
    /**
     * Number formatted into the limit-reached toast; when the caller leaves it at 0 but sets a
     * positive EXTRA_MAX_SELECT_COUNT, the select count is copied in.
     */
    public final static String EXTAR_MAX_COUNT = "extra_max_count";// 达到最大选择数量时的提示信息使用(与 EXTRA_MAX_SELECT_COUNT 配搭使用)
    /**
     * Only a boolean flag: the actual list is taken from the static
     * ObjCache.sCachedSelectedContacts, which is then set to null so it cannot be reused.
     */
    public final static String EXTRA_INITIAL_HAS_SELECTED_DATA = "extra_initial_has_selected_data";//默认已选数据
    public static final String EXTRA_ALLOW_RM_INITIAL_SELECTED_DATA = "extra_allow_rm_initial_selected_data";//是否允许去掉初始数据(默认false)
    /**
     * Holds contact ids, compared with GlobalContact.id in shouldNotFilterOut.
     */
    public static final String EXTRA_EXECLUDE_DATA = "extra_execlude_data"; // 排除列表数据(比如传入当前用户自己和候选对象列表即可)
    public final static String EXTRA_SHOW_COMMON_USE_OBJS = "extra_show_common_use_objs";//显示常用联系人
    public final static String EXTRA_SHOW_PUBLIC_ITEM = "extra_show_public_item";//是否显示公共item(多招模式下需要)
    public final static String EXTRA_SHOW_MYSELF_ITEM = "extra_show_myself_item";//是否显示自己的item
    /**
     * When present, doOnClickDone puts the result list on this intent and starts it; back and up
     * also start it before finishing.
     */
    public static final String EXTRA_RESULT_INTENT = "extra_result_intent";// 结果Intent(通过startActivity)
    /**
     * Result extra carrying an ArrayList of GlobalContact, used both for this activity's own
     * result and when reading a sub-selector's result in onActivityResult.
     */
    public static final String EXTRA_RESULT_LIST = "extra_result_list";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTAR_BUTTON_TEXT = "extra_button_text";
    public static final String EXTAR_SHOW_INDEXER_BAR = "extra_show_indexer_bar";
    public static final String EXTAR_LAYOUT_SELECTED = "extra_layout_selected";
    public static final String EXTAR_SHOW_SHARE_SCOPE_GROUPING = "extra_share_scope_grouping";
    public static final String EXTRA_COMMONLY_USED_TYPE = "extra_commonly_used_type";//常用对象类型
    // others.
    private static final int SELECT_CONTACT = 1;
    private static final int AT_CONTACT = 2;

    /**
     * Defaults used when the caller omits the matching extra.
     */
    private int mDataSrc = DATA_SRC_ALL_DOMAIN;
    private int mDataTypeMask = GlobalContact.DataType.ALL;
    private int mSelectMode = SELECT_MODE_SIGLE;
    private int mMaxSelectCount = 0;
    private int mMaxCount = 0;
    /**
     * When false, contacts in mInitialSelectedData cannot be unselected and are stripped from the
     * returned list.
     */
    protected boolean mAllowRmInitialSelectedData = false;
    private boolean mShowCommonUseObjs = false;
    private boolean mShowPublicItem = false;
    private boolean mShowMyselfItem = true;
    private boolean mShowLayoutSelected = true;//显示已选view

    private int mDescType = DESC_TYPE_TITLE;
    private String commonlyUsedType = null;

    /**
     * Contacts preselected on entry; unSelectContact refuses to drop them unless removal is
     * allowed, and setCommonUseObjs reselects any of them found among common-use objects.
     */
    protected List<GlobalContact> mInitialSelectedData = null;
    private List<String> mExecludeData = null;
    /**
     * Only filled for DATA_SRC_EXT_INPUT, where it replaces the database query as the list source.
     */
    private List<GlobalContact> mCandidateData = null;// 候选数据。

    /**
     * Created only in the multi-select modes by onCreateOptionsMenu, so it is null in single and
     * view-detail modes.
     */
    protected TextView mButtonOK = null;
    protected ListView mListViewContact = null;

    /**
     * Flow layout of name chips inside the list header added in initViews; each chip's tag holds
     * its contact.
     */
    private HorizontalFlowLayout mSelectedNamesLayout = null;// used when SELECT_MODE_MUL_TXT.
    /**
     * Strip of avatar images; it is hidden whenever mSelectedImgsLayout has no children.
     */
    protected HorizontalScrollView mSelectedImgsScrollView = null;// used when SELECT_MODE_MUL_IMG.
    private LinearLayout mSelectedImgsLayout = null;// used when SELECT_MODE_MUL_IMG.

    private GlobalContactAdapter mContactAdapter = null;
    protected IndexerBar mIndexerBar = null;
    /**
     * Contacts that setMyTeamFront moved to the top because the current user belongs to them; also
     * handed to the adapter.
     */
    protected ArrayList<GlobalContact> myTeams = null;

    /**
     * Current user, compared by id in shouldNotFilterOut so the user's own row follows
     * mShowMyselfItem.
     */
    private JMUser mUser = null;
    /**
     * The live selection; the same list is passed to the adapter and to the helper selectors, so
     * every change must go through selectContact or unSelectContact to keep the header views in
     * step.
     */
    protected ArrayList<GlobalContact> mResultData = new ArrayList<GlobalContact>();

    protected Intent returnIntent = null;// TODO: maybe a better way exist ?

    private boolean showIndexerBar = true;
    protected View layoutSelected;
    /**
     * Jumps the list to the first row whose pinyin starts with the touched letter.
     */
    private IndexerBar.OnTouchingLetterChangedListener onIndexerTouchListener = new IndexerBar.OnTouchingLetterChangedListener() {

        @Override
        public void onTouchingLetterChanged(String s) {
            // "#" jumps to the top. Any other letter scans adapter rows in order and skips
            // common-use objects, which sit outside the alphabetical run. Example: rows [common
            // "li", "zhao", "bai"] and letter "b" stop at i = 2.
            if (!s.equalsIgnoreCase("#")) {
                int i = 0;
                for (; i < mContactAdapter.getCount(); ++i) {
                    GlobalContact user = mContactAdapter.getItem(i);
                    if (!mContactAdapter.isCommonUseObj(user) && !TextUtils.isEmpty(user.pinyin)
                            && user.pinyin.substring(0, 1).equalsIgnoreCase(s)) {
                        break;
                    }
                }
                if (i < mContactAdapter.getCount()) {
                    // ListView positions count header views, so the adapter index is shifted by
                    // the header count; when no row matches, nothing scrolls.
                    mListViewContact.setSelection(i + mListViewContact.getHeaderViewsCount());
                }
            } else {
                mListViewContact.setSelection(0);
            }
        }
    };
    //搜索框显示/分享到哪显示 开始
    protected View handerShareScope;

    /**
     * Adds a header with team, task and project entries. Mode 1 opens the matching selector for
     * choosing; mode 2 relabels the entries and opens the @ selector.
     */
    private void shareScopeHeaderInit() {
        if (scopeGrouping == 1 || scopeGrouping == 2) {
            handerShareScope = View.inflate(this, R.layout.head_view_select_share_scope, null);
            mListViewContact.addHeaderView(handerShareScope);
            TextView tvTeam, tvTask, tvProject;
            tvTeam = (TextView) handerShareScope.findViewById(R.id.textView_team);
            tvTask = (TextView) handerShareScope.findViewById(R.id.textView_task);
            tvProject = (TextView) handerShareScope.findViewById(R.id.textView_project);
            if (scopeGrouping == 2) {
                tvTeam.setText(R.string.app_sns_at_team_group);
                tvTask.setText(R.string.app_sns_at_task);
                tvProject.setText(R.string.app_sns_at_project);
            }
            tvTeam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scopeGrouping == 1) {
                        // Passes the current selection so the sub-selector can show it; its result
                        // comes back under SELECT_CONTACT and is merged in onActivityResult.
                        GlobalContactSelectorHelper.selectTeamGroup(GlobalContactSelectorActivity.this, 1, mResultData);
                    } else if (scopeGrouping == 2) {
                        // The @ result comes back under AT_CONTACT and is forwarded unchanged as
                        // this activity's own result.
                        GlobalContactSelectorHelper.atTeamGroup(GlobalContactSelectorActivity.this, 2);
                    }
                }
            });
            tvTask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scopeGrouping == 1) {
                        GlobalContactSelectorHelper.selectTask(GlobalContactSelectorActivity.this, 1, mResultData);
                    } else if (scopeGrouping == 2) {
                        GlobalContactSelectorHelper.atTask(GlobalContactSelectorActivity.this, 2);
                    }
                }
            });
            tvProject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scopeGrouping == 1) {
                        GlobalContactSelectorHelper.selectProject(GlobalContactSelectorActivity.this, 1, mResultData);
                    } else if (scopeGrouping == 2) {
                        GlobalContactSelectorHelper.atProject(GlobalContactSelectorActivity.this, 2);
                    }
                }
            });
        }
    }
    //搜索框显示/分享到哪显示 结束

    private AdapterView.OnItemClickListener onGlobalContactItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads through the ListView's wrapping adapter because position counts header rows;
            // header views added with addHeaderView(View) carry no data, so tapping them yields
            // null and is ignored.
            GlobalContact contact = (GlobalContact) parent.getAdapter().getItem(position);
            if (contact != null) {
                if (mSelectMode == SELECT_MODE_VIEW_DETAIL) {
                    XUtil.startHomePage(GlobalContactSelectorActivity.this, contact.id);
                } else if (!"jw_n_user".equals(contact.type) || checkPrivilege(contact)) {
                    if (mSelectMode == SELECT_MODE_SIGLE) {
                        // Single mode appends directly, bypassing selectContact, and finishes at
                        // once with that one contact.
                        mResultData.add(contact);
                        doOnClickDone();
                    } else {
                        // multi-select.
                        if (mContactAdapter.isItemChecked(view)) {
                            unSelectContact(contact);
                        } else {
                            // select.
                            if (mMaxSelectCount != 0 && mResultData != null && mResultData.size() >= mMaxSelectCount) {// 达到最大，不允许选择
                                String cc = getResources().getString(R.string.group_voice_max_selected);
                                cc = String.format(cc, mMaxCount);
                                Toast.makeText(getApplicationContext(), cc, Toast.LENGTH_SHORT).show();
                            } else {
                                selectContact(contact);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Shared by avatar and chip views: tapping one unselects the contact stored in its tag,
     * subject to unSelectContact's initial-data rule.
     */
    private View.OnClickListener mSelectedItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            GlobalContact user = (GlobalContact) (view.getTag());
            unSelectContact(user);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.object_selector_2);

        // On unsupported extras the caller's return intent, if any, is started so control goes
        // back to it before this screen closes.
        if (!obtainAndCheckExtraArgs()) {
            if (returnIntent != null) {
                startActivity(returnIntent);
            }
            finish();
        } else {
            initViews();

            // The user must be set before loadDatas, because the filter run on loaded rows
            // compares against it.
            mUser = JWDataHelper.shareDataHelper().getUser();
            loadDatas();
        }
    }

    /**
     * New contacts added elsewhere trigger a full reload; reselecting the initial data is harmless
     * because selectContact ignores contacts already selected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(UserEvent.GlobalContactAddUsers event) {
        if (event != null){
            if (event.contacts != null && event.contacts.size()>0){
                loadDatas();
            }
        }
    }

    private void loadDatas() {
        // Initial selections only matter in the multi modes; user avatars are fixed before the
        // contact is shown in the avatar strip or chip list.
        if ((mSelectMode == SELECT_MODE_MUL_IMG || mSelectMode == SELECT_MODE_MUL_TXT) &&
                mInitialSelectedData != null && mInitialSelectedData.size() > 0) {
            for (GlobalContact user : mInitialSelectedData) {
                if ("jw_n_user".equals(user.type)) {
                    user.fixUserAvatar();
                }
                selectContact(user);
            }
        }

        if (mShowCommonUseObjs) {
            asynLoadCommonUseObjs();
        }
        asynLoadDatasFromDataSrc();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = true;

        // Single and view-detail modes keep the default menu; the multi modes add an always-shown
        // custom OK view.
        if (mSelectMode == SELECT_MODE_SIGLE || mSelectMode == SELECT_MODE_VIEW_DETAIL) {
            ret = super.onCreateOptionsMenu(menu);
        } else {
            MenuItem item = menu.add("ok");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            View v = View.inflate(this, R.layout.contact_confirm_button, null);
            mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
            if (!StringUtils.isEmpty(buttonText)) {
                mButtonOK.setText(buttonText);
            } else {
                mButtonOK.setText(R.string.menu_ok);
            }

            // The text colour marks whether anything is selected: white when there is a selection,
            // the other colour when empty. selectContact, unSelectContact and doOnClickDone switch
            // it later.
            if (mResultData != null && mResultData.size() > 0) {
                mButtonOK.setTextColor(0xffffffff);
            } else {
                mButtonOK.setTextColor(0xff7d0000);
            }

            mButtonOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    doOnClickDone();
                }
            });
            item.setActionView(v);
        }

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        // Up behaves like back: the return intent is started first so the caller's screen is
        // reopened.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (returnIntent != null) {
                    startActivity(returnIntent);
                }
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onBackPressed() {
        if (returnIntent != null) {
            startActivity(returnIntent);
        }
        super.onBackPressed();
    }

    /**
     * Checks run in order (source, type mask, select mode) and each runs only if the earlier ones
     * passed; the first failure logs a warning and makes the method return false.
     */
    private boolean obtainAndCheckExtraArgs() {
        boolean ret = true;

        Intent intent = getIntent();
        returnIntent = intent.getParcelableExtra(EXTRA_RESULT_INTENT);
        mDataSrc = intent.getIntExtra(EXTRA_DATA_SOURCE, mDataSrc);
        if (mDataSrc != DATA_SRC_ALL_DOMAIN && mDataSrc != DATA_SRC_CUR_DOMAIN &&
                mDataSrc != DATA_SRC_OTHER_DOMAIN && mDataSrc != DATA_SRC_EXT_DOMAIN
                && mDataSrc != DATA_SRC_EXT_INPUT) {
            ret = false;
            Lg.w("GlobalContactSelectorActivity/data source not support !");
        }

        if (ret) {
            mDataTypeMask = intent.getIntExtra(EXTRA_DATA_TYPE_MASK, mDataTypeMask);
            // A mask of 0 or above GlobalContact.DataType.ALL is rejected.
            if (mDataTypeMask == 0 || mDataTypeMask > GlobalContact.DataType.ALL) {
                ret = false;
                Lg.w("GlobalContactSelectorActivity/data type not support !");
            }
        }

        if (ret) {
            mSelectMode = intent.getIntExtra(EXTRA_SELECT_MODE, mSelectMode);
            if (mSelectMode != SELECT_MODE_SIGLE && mSelectMode != SELECT_MODE_VIEW_DETAIL &&
                    mSelectMode != SELECT_MODE_MUL_IMG && mSelectMode != SELECT_MODE_MUL_TXT) {
                ret = false;
                Lg.w("GlobalContactSelectorActivity/select mode not support !");
            }
        }

        if (ret) {
            mDescType = intent.getIntExtra(EXTRA_DESC_TYPE, mDescType);

            mMaxSelectCount = intent.getIntExtra(EXTRA_MAX_SELECT_COUNT, mMaxSelectCount);
            mMaxCount = intent.getIntExtra(EXTAR_MAX_COUNT, mMaxCount);
            // Example: EXTRA_MAX_SELECT_COUNT 5 with no EXTAR_MAX_COUNT makes the toast report 5.
            if (mMaxCount == 0 && mMaxSelectCount > 0) {
                mMaxCount = mMaxSelectCount;
            }
            mAllowRmInitialSelectedData = intent.getBooleanExtra(EXTRA_ALLOW_RM_INITIAL_SELECTED_DATA, mAllowRmInitialSelectedData);
            mShowCommonUseObjs = intent.getBooleanExtra(EXTRA_SHOW_COMMON_USE_OBJS, mShowCommonUseObjs);
            mShowPublicItem = intent.getBooleanExtra(EXTRA_SHOW_PUBLIC_ITEM, mShowPublicItem);
            mShowMyselfItem = intent.getBooleanExtra(EXTRA_SHOW_MYSELF_ITEM, mShowMyselfItem);
            mShowLayoutSelected = intent.getBooleanExtra(EXTAR_LAYOUT_SELECTED, mShowLayoutSelected);

            buttonText = intent.getStringExtra(EXTAR_BUTTON_TEXT);

            showIndexerBar = intent.getBooleanExtra(EXTAR_SHOW_INDEXER_BAR, showIndexerBar);

            returnIntent = intent.getParcelableExtra(EXTRA_RESULT_INTENT);
            scopeGrouping = intent.getIntExtra(EXTAR_SHOW_SHARE_SCOPE_GROUPING, scopeGrouping);
            commonlyUsedType = intent.getStringExtra(EXTRA_COMMONLY_USED_TYPE);

            // fill initial data.
            switch (mDataSrc) {
                case DATA_SRC_EXT_INPUT:
                    if (ObjCache.sCachedCandidateContacts != null) {
                        mCandidateData = ObjCache.sCachedCandidateContacts;
                        ObjCache.sCachedCandidateContacts = null;
                    }

                    if (mCandidateData == null) {
                        mCandidateData = new ArrayList<GlobalContact>();
                    }
                    // nobreak
                case DATA_SRC_CUR_DOMAIN:
                case DATA_SRC_ALL_DOMAIN:
                case DATA_SRC_OTHER_DOMAIN:
                case DATA_SRC_EXT_DOMAIN:
                    boolean hasData = intent.getBooleanExtra(EXTRA_INITIAL_HAS_SELECTED_DATA, false);
                    // The cached selection is used only when the caller sets the flag, and is
                    // consumed (set to null) either way it is taken.
                    if (hasData && ObjCache.sCachedSelectedContacts != null) {
                        mInitialSelectedData = ObjCache.sCachedSelectedContacts;
                        ObjCache.sCachedSelectedContacts = null;
                    }
                    mExecludeData = intent.getStringArrayListExtra(EXTRA_EXECLUDE_DATA);
                    break;
                default:
                    break;
            }
        }

        return ret;
    }

    /**
     * Only the "jw_n_task" and "jw_n_project" types get a custom empty view; it is inflated into
     * root_layout and registered with the list so it shows while the adapter is empty.
     */
    private void setEmptyView() {
        if (!StringUtils.isEmpty(commonlyUsedType)) {
            if ("jw_n_task".equals(commonlyUsedType)) {
                View.inflate(this, R.layout.empty_view_layout, (ViewGroup) findViewById(R.id.root_layout));
                View emptyView = findViewById(R.id.empty_layout);
                mListViewContact.setEmptyView(emptyView);
                ImageView imageView = (ImageView) emptyView.findViewById(R.id.imageView);
                TextView textView = (TextView) emptyView.findViewById(R.id.textView);
                imageView.setImageResource(R.drawable.empty_task_icon);
                textView.setText(R.string.app_sns_empty_view_task_des);
            } else if ("jw_n_project".equals(commonlyUsedType)) {
                View.inflate(this, R.layout.empty_view_layout, (ViewGroup) findViewById(R.id.root_layout));
                View emptyView = findViewById(R.id.empty_layout);
                mListViewContact.setEmptyView(emptyView);
                ImageView imageView = (ImageView) emptyView.findViewById(R.id.imageView);
                TextView textView = (TextView) emptyView.findViewById(R.id.textView);
                imageView.setImageResource(R.drawable.empty_project_icon);
                textView.setText(R.string.app_sns_empty_view_project_des);
            }
        }
    }

    private void initViews() {
        // action bar.
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        setTitle(title);

        final EditText editText = (EditText) findViewById(R.id.editTextSearch);
        // Search text is throttled so doSearch runs only after 200 ms without further typing; the
        // subscription is tied to the activity lifecycle and delivers on the main thread.
        RxTextView.textChanges(editText)
                .compose(this.<CharSequence>bindToLifecycle())
                .throttleWithTimeout(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CharSequence>() {
                    @Override
                    public void call(CharSequence charSequence) {
                        doSearch(charSequence.toString().trim());
                    }
                });

        mListViewContact = (ListView) findViewById(R.id.listViewContact);
        mIndexerBar = (IndexerBar) findViewById(R.id.viewIndexer);
        mIndexerBar.setOnTouchingLetterChangedListener(onIndexerTouchListener);
        layoutSelected = findViewById(R.id.layout_selected);

        if (!showIndexerBar) {
            mIndexerBar.setVisibility(View.GONE);
        }

        if (!mShowLayoutSelected) {
            layoutSelected.setVisibility(View.GONE);
        }

        // The avatar strip lives in the activity layout, while the name chips go into a header
        // view, so they scroll with the list.
        if (mSelectMode == SELECT_MODE_MUL_IMG) {
            mSelectedImgsScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewAvatar);
            mSelectedImgsLayout = (LinearLayout) findViewById(R.id.layoutAvatar);
        } else if (mSelectMode == SELECT_MODE_MUL_TXT) {
            View headView = View.inflate(this, R.layout.header_contact_selector_names, null);
            mSelectedNamesLayout = (HorizontalFlowLayout) headView.findViewById(R.id.layoutText);
            mListViewContact.addHeaderView(headView);
        }
        // Added after the names header, so the share-scope header sits below it.
        shareScopeHeaderInit();

        boolean isSingleMode = (mSelectMode == SELECT_MODE_SIGLE || mSelectMode == SELECT_MODE_VIEW_DETAIL);
        // The adapter receives mResultData itself, which is how it knows which rows to draw as
        // checked.
        mContactAdapter = new GlobalContactAdapter(this, isSingleMode, mResultData, mDescType);
        mListViewContact.setAdapter(mContactAdapter);
        mListViewContact.setOnItemClickListener(onGlobalContactItemClickListener);

        mListViewContact.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // When the last row becomes visible during a server-backed search that has more
                // pages, and no common-used type is set, the next page is requested;
                // doReqSearchPageDatas ignores the call while a page is already loading.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (isDataSrcSupportReqSearch()) {
                        if (mContactAdapter.isCurSearch() && !mCurSearchInfo.loadAll && StringUtils.isEmpty(commonlyUsedType))
                            doReqSearchPageDatas();
                    }
                }
            }
        });

        if (!StringUtils.isEmpty(commonlyUsedType)) {
            mContactAdapter.commonlyUsedType = commonlyUsedType;
        }

        setEmptyView();
    }

    /**
     * Delegates to ContactOperationVerifyHelper; only user contacts reach this check from the item
     * click handler.
     */
    private boolean checkPrivilege(GlobalContact item) {
        return ContactOperationVerifyHelper.checkContactPrivilege(this, item, true);
    }

    /**
     * Adds a contact to the selection and to the matching header view; contacts already present,
     * by List.contains, are ignored.
     */
    protected void selectContact(GlobalContact item) {
        if (!mResultData.contains(item)) {
            mResultData.add(item);

            if (mSelectMode == SELECT_MODE_MUL_IMG) {
                addContactToAvatarList(item);
            } else if (mSelectMode == SELECT_MODE_MUL_TXT) {
                addUserToTextList(item);

                // In MUL_TXT mode with the public item shown, picking any non-user object drops
                // the public item, so the two are never selected together; this is skipped in the
                // NetEnv.longone environment.
                if (Config.APP_NET_ENV != NetEnv.longone) {
                    if (mShowPublicItem && !"jw_n_user".equals(item.type)) {
                        GlobalContact publicUser = mContactAdapter.getPublicItem();
                        if (publicUser != null && mResultData.contains(publicUser) && !item.equals(publicUser)) {
                            unSelectContact(publicUser);
                        }
                    }
                }
            }

            mContactAdapter.notifyDataSetChanged();

            if (mButtonOK != null) {
                mButtonOK.setTextColor(0xffffffff);
            }
        }
    }

    /**
     * Removal happens only if the contact is selected and is either not an initial selection or
     * removal is allowed. Example: an initial contact with mAllowRmInitialSelectedData false stays
     * selected.
     */
    protected void unSelectContact(GlobalContact item) {
        if (mResultData.contains(item) &&
                (mInitialSelectedData == null || !mInitialSelectedData.contains(item) || mAllowRmInitialSelectedData)) {// 默认项不能删除，除非允许

            mResultData.remove(item);

            if (mSelectMode == SELECT_MODE_MUL_IMG) {
                removeUserToAvatarList(item);
            } else if (mSelectMode == SELECT_MODE_MUL_TXT) {
                removeUserToTextList(item);
            }

            mContactAdapter.notifyDataSetChanged();

            if (mResultData.size() == 0) {
                mButtonOK.setTextColor(0xff7d0000);
            }
        }
    }

    /**
     * Builds a 45 dp square avatar with a 10 px right margin; the tag holds the contact so the
     * click listener and removeUserToAvatarList can find it.
     */
    private void addContactToAvatarList(GlobalContact item) {
        int size = DeviceUtil.dip2px(this, 45);

        ImageView iv = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.rightMargin = 10;
        iv.setLayoutParams(params);
        iv.setTag(item);

        Animation translateAnimation = AnimationUtils.loadAnimation(this, R.anim.shade);
        iv.startAnimation(translateAnimation);

        mSelectedImgsLayout.addView(iv);
        mSelectedImgsScrollView.setVisibility(View.VISIBLE);

        JWDataHelper dataModel = JWDataHelper.shareDataHelper();
        int defaultId = item.getDefaultImgSrc();
        // Users load avatar_l; other objects load their logo, or fall back to the default avatar
        // drawable when the logo is empty.
        if ("jw_n_user".equals(item.type)) {
            dataModel.setImageToView(2, item.avatar_l, iv, defaultId,
                    dataModel.getLayoutSize(iv));
        } else {
            if (!TextUtils.isEmpty(item.logo)) {
                dataModel.setImageToView(2, item.logo, iv,
                        defaultId,
                        dataModel.getLayoutSize(iv));
            } else {
                iv.setImageResource(R.drawable.default_avatar);
            }
        }

        iv.setOnClickListener(mSelectedItemClickListener);

        // Scrolling is posted 30 ms later so the new child is laid out first; the x value lies far
        // past any content width, so the strip ends at its right edge.
        mSelectedImgsScrollView.postDelayed(new Runnable() {

            @Override
            public void run() {
                mSelectedImgsScrollView.scrollTo(10000000, 0);
            }
        }, 30);
    }

    /**
     * Builds a name chip. Non-public contacts whose type is outside mDataTypeMask get no chip, yet
     * they stay in mResultData because selectContact has already added them.
     */
    private void addUserToTextList(GlobalContact item) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView textView = (TextView) inflater.inflate(R.layout.object_selector_item, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = DeviceUtil.dip2px(this, 6);
        params.rightMargin = DeviceUtil.dip2px(this, 2);
        textView.setLayoutParams(params);
        textView.setTag(item);
        textView.setText(item.name);

        if (!mContactAdapter.isPublicItem(item)) {
            boolean typeExistInMask = false;
            for (String type : GlobalContact.parseIntTypeMask(mDataTypeMask)) {
                if (type.equals(item.type)) {
                    typeExistInMask = true;
                    break;
                }
            }
            if (!typeExistInMask) return;
        } else { //public
            // The public item is styled green and gets a chip only when mShowPublicItem is set.
            textView.setBackgroundResource(R.drawable.background_round_corner_green);

            if (!mShowPublicItem) return;
        }

        mSelectedNamesLayout.addView(textView);
        mSelectedNamesLayout.setVisibility(View.VISIBLE);

        textView.setOnClickListener(mSelectedItemClickListener);
    }

    /**
     * Matches children by contact id, ignoring case; the strip is hidden once its last avatar is
     * removed.
     */
    private void removeUserToAvatarList(GlobalContact item) {
        for (int i = 0; i < mSelectedImgsLayout.getChildCount(); ++i) {
            View child = mSelectedImgsLayout.getChildAt(i);
            GlobalContact user = (GlobalContact) (child.getTag());
            if (user.id.equalsIgnoreCase(item.id)) {
                mSelectedImgsLayout.removeViewAt(i);
                if (mSelectedImgsLayout.getChildCount() == 0) {
                    mSelectedImgsScrollView.setVisibility(View.GONE);
                    return;
                }
            }
        }
    }

    /**
     * Removes the first chip whose contact id matches ignoring case, and hides the layout when no
     * chips remain.
     */
    private void removeUserToTextList(GlobalContact item) {
        for (int i = 0; i < mSelectedNamesLayout.getChildCount(); ++i) {
            View child = mSelectedNamesLayout.getChildAt(i);
            GlobalContact user = (GlobalContact) (child.getTag());
            if (item.id.equalsIgnoreCase(user.id)) {
                mSelectedNamesLayout.removeViewAt(i);
                if (mSelectedNamesLayout.getChildCount() == 0) {
                    mSelectedNamesLayout.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    /**
     * Loads from the database on an io thread; an empty or null result becomes an error that goes
     * to the throwable hook. Otherwise the items are flattened, filtered with shouldNotFilterOut,
     * given fixed avatars, collected by toSortedList in GlobalContact's natural order, and passed
     * to setDatas on the main thread.
     */
    private void asynLoadDatasFromDataSrc() {

        Observable.create(new Observable.OnSubscribe<List<GlobalContact>>() {

            @Override
            public void call(Subscriber<? super List<GlobalContact>> subscriber) {
                List<GlobalContact> datas = doLoadContactsFromDb();
                if (datas != null && datas.size() != 0) {
                    subscriber.onNext(datas);
                    subscriber.onCompleted();
                } else {
                    Lg.e("GlobalContactSelectorActivity/No data loaded.");
                    subscriber.onError(new Throwable("No data loaded."));
                }
            }
        }).subscribeOn(Schedulers.io())
                .compose(GlobalContactSelectorActivity.this.<List<GlobalContact>>bindToLifecycle())
                .observeOn(Schedulers.computation())
                .flatMap(new Func1<List<GlobalContact>, Observable<GlobalContact>>() {

                    @Override
                    public Observable<GlobalContact> call(List<GlobalContact> globalContacts) {
                        return Observable.from(globalContacts);
                    }
                })
                .filter(new Func1<GlobalContact, Boolean>() {

                    @Override
                    public Boolean call(GlobalContact globalContact) {
                        return shouldNotFilterOut(globalContact);
                    }
                })
                .map(new Func1<GlobalContact, GlobalContact>() {

                    @Override
                    public GlobalContact call(GlobalContact globalContact) {
                        if ("jw_n_user".equals(globalContact.type)) {
                            globalContact.fixUserAvatar();
                        }
                        return globalContact;
                    }
                }).toSortedList().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<GlobalContact>>() {
                    @Override
                    public void call(List<GlobalContact> data) {
                        GlobalContactSelectorActivity.this.setDatas(data);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        GlobalContactSelectorActivity.this.throwable();
                    }
                });
    }

    /**
     * Hook called after a load error, including the no-data case; it does nothing here and exists
     * for subclasses to override.
     */
    protected void throwable(){}

    /**
     * With no common-used type this requests the general common-use list; otherwise it requests
     * frequent objects of that type.
     */
    private void asynLoadCommonUseObjs() {
        if (StringUtils.isEmpty(commonlyUsedType)) {
            UsersReq.commonUseObjs(this, new BaseReqCallback<CommonObjsWrap>() {

                @Override
                public boolean onCachBack(BaseWrap baseWrap) {
                    // The cached response is routed through onSuccess, so cached and fresh data
                    // both reach commonUse; the second call replaces the adapter's common-use
                    // list.
                    onSuccess(baseWrap);
                    return true;
                }

                @Override
                public void onSuccess(BaseWrap wrap) {
                    super.onSuccess(wrap);
                    commonUse(wrap);
                }

                @Override
                public Class getWrapClass() {
                    return CommonObjsWrap.class;
                }
            });
        } else {
            UsersReq.offenobjs(this, commonlyUsedType, new BaseReqCallback<CommonObjsWrap>() {

                @Override
                public boolean onCachBack(BaseWrap baseWrap) {
                    onSuccess(baseWrap);
                    return true;
                }

                @Override
                public void onSuccess(BaseWrap wrap) {
                    super.onSuccess(wrap);
                    commonUse(wrap);
                }

                @Override
                public Class getWrapClass() {
                    return CommonObjsWrap.class;
                }
            });
        }
    }

    /**
     * Keeps only objects with a non-empty id before filtering and display.
     */
    private void commonUse(BaseWrap wrap) {
        if (wrap != null) {
            List<GlobalContact> commonObjsList = ((CommonObjsWrap) wrap).commonObjs;
            List<GlobalContact> temp = new ArrayList<>();
            for (GlobalContact c : commonObjsList) {
                if (!StringUtils.isEmpty(c.id)) {
                    temp.add(c);
                }
            }
            setCommonUseObjs(temp);
        }
    }

    /**
     * Filters the list in place, fixes user avatars, gives it to the adapter, then reselects any
     * initial contacts that appear in it.
     */
    private void setCommonUseObjs(List<GlobalContact> commonObjs) {
        if (commonObjs == null) {
            commonObjs = new ArrayList<GlobalContact>();
        }

        for (int i = 0; i < commonObjs.size(); ++i) {
            GlobalContact user = commonObjs.get(i);
            if (!shouldNotFilterOut(user)) {
                // remove(Object) shifts later items left, so i is stepped back to avoid skipping
                // one. Example: removing index 1 of [a,b,c] re-checks c at index 1.
                commonObjs.remove(user);
                --i;
            }
        }

        for (GlobalContact user : commonObjs) {
            if ("jw_n_user".equals(user.type)) {
                user.fixUserAvatar();
            }
        }

        mContactAdapter.setCommonUseObjs(commonObjs, mShowPublicItem);

        if (mInitialSelectedData != null && mInitialSelectedData.size() > 0) {
            for (GlobalContact user : commonObjs) {
                if (mInitialSelectedData.contains(user)) {
                    selectContact(user);
                }
            }
        }
    }

    /**
     * Runs on the io thread. For EXT_INPUT it returns the candidate list itself, so the later
     * pipeline reads that list's items directly.
     */
    private List<GlobalContact> doLoadContactsFromDb() {
        List<GlobalContact> datas = null;

        String curDomainId = JWDataHelper.shareDataHelper().getCurrentDomain().id;
        GlobalContactDao dao = GlobalContactDao.getInstance();

        switch (mDataSrc) {
            case DATA_SRC_ALL_DOMAIN:
                datas = dao.queryGlobalContactByTypeMask(mDataTypeMask);
                break;
            case DATA_SRC_CUR_DOMAIN:
                datas = dao.queryGlobalContactsInDomain(curDomainId, mDataTypeMask);
                break;
            case DATA_SRC_OTHER_DOMAIN:
                datas = dao.queryGlobalContactsNotInDomain(curDomainId, mDataTypeMask);
                break;
            case DATA_SRC_EXT_DOMAIN:
                datas = dao.getExternalGlobalContact(mDataTypeMask);
                break;
            case DATA_SRC_EXT_INPUT:
                if (mCandidateData != null) {
                    datas = mCandidateData;
                }
                break;
            default:
                break;
        }

        return datas;
    }

    /**
     * Decides whether a contact may be shown or added. Empty ids are always dropped; the current
     * user follows mShowMyselfItem. For sources other than EXT_INPUT, a non-empty exclusion list
     * drops listed ids; only when that list is empty are departments without a parent_id dropped.
     */
    private boolean shouldNotFilterOut(GlobalContact contact) {
        boolean ret = true;

        if (TextUtils.isEmpty(contact.id)) {
            ret = false;
        } else if (mUser != null && contact.id.equals(mUser.id)) {
            ret = mShowMyselfItem;
        } else if (mDataSrc != DATA_SRC_EXT_INPUT) {
            // execluded.
            if (mExecludeData != null && mExecludeData.size() > 0) {
                if (mExecludeData.contains(contact.id)) {
                    ret = false;
                }
            } else if (contact.type.equals("jw_n_dept") && StringUtils.isEmpty(contact.parent_id)) {// 没有上级部门的部门不显示
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Empty results leave the adapter's earlier data in place.
     */
    private void setDatas(List<GlobalContact> datas) {
        if (datas == null || datas.size() == 0) return;
        // 常用团队中，自己所在的团队排在前列
        if ("jw_n_deptgroup".equals(commonlyUsedType)) {
            setMyTeamFront(datas);
        }
        mContactAdapter.setDbContactDatas(datas);
    }

    /**
     * Moves contacts whose id matches one of the user's departments to the front, keeping their
     * relative order. Removing at i and inserting at myTeamIndex, which is at most i, leaves every
     * later item at its old index, so the loop skips nothing. Example: [a,b,c] with c matching
     * becomes [c,a,b].
     */
    private void setMyTeamFront(List<GlobalContact> datas) {
        JMDepartment[] depts = JWDataHelper.shareDataHelper().getUser().depts;
        if (depts == null || depts.length <= 0) return;
        int size = datas.size();
        myTeams = new ArrayList<>();
        int myTeamIndex = 0;
        for (int i = 0; i < size; i++) {
            GlobalContact c = datas.get(i);
            if (containsDept(depts, c)) {
                datas.remove(c);
                datas.add(myTeamIndex, c);
                myTeamIndex++;
                myTeams.add(c);
            }
        }
        if (myTeams.size() > 0) {
            mContactAdapter.setMyTeams(myTeams);
        }
    }

    /**
     * Compares by exact id with each of the user's departments.
     */
    private boolean containsDept(JMDepartment[] depts, GlobalContact c) {
        boolean flag = false;
        for (JMDepartment d : depts) {
            if (c.id.equals(d.id)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Copies the selection and, unless removal is allowed, strips the initial contacts so only
     * newly chosen ones are returned. Example: initial [a] plus chosen [b] returns [b]; if only
     * [a] is selected, nothing is returned and the screen stays open.
     */
    protected void doOnClickDone() {
        if (mResultData != null && mResultData.size() > 0) {
            ArrayList<GlobalContact> data = new ArrayList<GlobalContact>(mResultData);

            if (!mAllowRmInitialSelectedData && mInitialSelectedData != null && mInitialSelectedData.size() > 0) {
                for (int i = 0; i < data.size(); ++i) {
                    GlobalContact user = data.get(i);
                    if (mInitialSelectedData.contains(user)) {
                        data.remove(user);
                        --i;
                    }
                }
            }

            if (data.size() != 0) {
                if (mButtonOK != null) {
                    mButtonOK.setTextColor(0xff7d0000);
                }

                // A return intent gets the list and is started as a new activity; otherwise the
                // list is set as this activity's result.
                if (returnIntent != null) {
                    returnIntent.putExtra(EXTRA_RESULT_LIST, data);
                    startActivity(returnIntent);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_RESULT_LIST, data);
                    setResult(RESULT_OK, intent);
                }

                finish();
            }
        }
    }

    /**
     * Cancels any server search still running for the previous key and resets paging state before
     * handling the new key.
     */
    protected void doSearch(final String sKey) {
        if (!TextUtils.isEmpty(mCurSearchInfo.key)) {
            UsersReq.cancelSearchGlobalContact(this);
        }
        mCurSearchInfo.resetKey(sKey);
        if (TextUtils.isEmpty(sKey)) {
            mContactAdapter.showDbAndCommonDatas();
            mListViewContact.setSelection(0);
            if (showIndexerBar) {
                mIndexerBar.setVisibility(View.VISIBLE);
            }
            // The share-scope header is removed first so restoring it never adds it twice; it is
            // hidden while a search is shown.
            if (handerShareScope != null) {
                mListViewContact.removeHeaderView(handerShareScope);
                mListViewContact.addHeaderView(handerShareScope);
            }
        } else {
            if (handerShareScope != null) {
                mListViewContact.removeHeaderView(handerShareScope);
            }
            final String s = sKey.toLowerCase();
            List<GlobalContact> datas = mContactAdapter.getDbContactDatas();

            List<GlobalContact> svSearchDatas = new ArrayList<GlobalContact>();

            if (datas != null && datas.size() > 0) {
                for (GlobalContact contact : datas) {
                    // Local matches are contacts whose pinyin or name starts with the lowercased
                    // key. Example: "zh" matches pinyin "zhangsan" but not "lizhi".
                    if (contact.pinyin != null && contact.pinyin.toLowerCase().startsWith(s) ||
                            contact.name != null && contact.name.toLowerCase().startsWith(s)) {
                        svSearchDatas.add(contact);
                    }
                }
                if (svSearchDatas.size() >= 0) {
                    mContactAdapter.showSearchDatas(svSearchDatas);

                    mListViewContact.setSelection(0);

                    if (showIndexerBar) {
                        mIndexerBar.setVisibility(View.GONE);
                    }
                }
            }

            refreshOnSearch();
            // Server paging is used only for the domain sources, while the
            // "global_contact_loaded_all" preference is false, when fewer than a page of local
            // matches was found, and when no common-used type is set. With no local matches, the
            // adapter is cleared first so only server rows show.
            if (isDataSrcSupportReqSearch() && !Preferences.getBoolean("global_contact_loaded_all", false) && svSearchDatas.size() < SEARCH_PAGE_SIZE && StringUtils.isEmpty(commonlyUsedType)) {
                if (svSearchDatas.size() == 0) {
                    mContactAdapter.clear();
                }
                doReqSearchPageDatas();
            }
        }
    }

    /**
     * The external-domain and external-input sources are limited to local search.
     */
    private boolean isDataSrcSupportReqSearch() {
        return (mDataSrc == DATA_SRC_CUR_DOMAIN || mDataSrc == DATA_SRC_OTHER_DOMAIN || mDataSrc == DATA_SRC_ALL_DOMAIN);
    }

    /**
     * Paging state for the current search key; doSearch resets it on every key change.
     */
    private SearchInfo mCurSearchInfo = new SearchInfo();

    /**
     * pageno is the last page the server reported (-1 before any), loadAll is set once a short
     * page arrives, and inSearchingPage is the page in flight (-1 when idle).
     */
    class SearchInfo {

        String key = null;
        int pageno = -1;
        boolean loadAll = false;
        int inSearchingPage = -1;

        public void resetKey(String sKey) {
            key = sKey;
            pageno = -1;
            loadAll = false;
            inSearchingPage = -1;
        }
    }

    private static final int SEARCH_PAGE_SIZE = 20;

    private void doReqSearchPageDatas() {
        // Nothing is requested without a key, after the final page, or while another page is still
        // in flight.
        if (TextUtils.isEmpty(mCurSearchInfo.key) || mCurSearchInfo.loadAll || mCurSearchInfo.inSearchingPage >= 0) return;

        final String fkey = mCurSearchInfo.key;
        // Requests the page after the last one received, so the first request asks for page 0.
        mCurSearchInfo.inSearchingPage = mCurSearchInfo.pageno + 1;
        // The boolean limits the server search to the current domain when that source is in use.
        UsersReq.searchGlobalContact(this, fkey, SEARCH_PAGE_SIZE, mCurSearchInfo.inSearchingPage, mDataSrc == DATA_SRC_CUR_DOMAIN, new BaseReqCallback<GlobalContactWrap>() {

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    handleSearchResult(fkey, (GlobalContactWrap) (wrap));
                }
            }

            @Override
            public Class getWrapClass() {
                return GlobalContactWrap.class;
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                // Clears the in-flight marker when the request completes, allowing the next page
                // request.
                mCurSearchInfo.inSearchingPage = -1;
            }
        });
    }

    /**
     * Results for a key that is no longer current are dropped, so late replies cannot mix into a
     * newer search.
     */
    private void handleSearchResult(String key, GlobalContactWrap wrap) {
        // ignore results of an outdated search key.
        if (key.equals(mCurSearchInfo.key) && (wrap.globalCantactObjs != null)) {
            mCurSearchInfo.pageno = wrap.jmStatus.pageno;

            List<GlobalContact> users = new ArrayList<GlobalContact>();
            users.addAll(wrap.globalCantactObjs.getFixedGlobalContact());
            // A page shorter than SEARCH_PAGE_SIZE marks the end. Example: 13 results on page 2
            // set loadAll, and no further pages are requested.
            mCurSearchInfo.loadAll = users.size() < SEARCH_PAGE_SIZE;

            if (users.size() > 0) {
                // Removes server results already in the adapter, from local matches or earlier
                // pages, then applies the same filter as local data.
                int nowCount = mContactAdapter.getCount();
                for (int i = 0; i < nowCount; ++i) {
                    GlobalContact user = mContactAdapter.getItem(i);
                    if (users.contains(user)) {
                        users.remove(user);
                    }
                }

                for (int i = 0; i < users.size(); ++i) {
                    GlobalContact user = users.get(i);
                    if (!shouldNotFilterOut(user)) {
                        users.remove(i);
                        --i;
                    }
                }
            }

            if (key.equals(mCurSearchInfo.key)) {
                if (users.size() > 0) {
                    mContactAdapter.addAll(users);
                    mContactAdapter.notifyDataSetChanged();
                    refreshOnSearch();
                }

                int showCount = mContactAdapter.getCount();

                // Keeps requesting pages until at least 20 rows are shown or the server runs out,
                // so a page with only duplicates does not stall the list.
                if (!mCurSearchInfo.loadAll && showCount < SEARCH_PAGE_SIZE) {
                    doReqSearchPageDatas();
                }
            }
        }
    }

    /**
     * Redraws the list 300 ms later, after pending adapter changes have settled.
     */
    private void refreshOnSearch() {
        mListViewContact.postDelayed(new Runnable() {
            @Override
            public void run() {
                mContactAdapter.notifyDataSetChanged();
            }
        }, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Syncs with the sub-selector's list: contacts it added are selected and contacts
                // it dropped are unselected, the latter still subject to the initial-data rule.
                case SELECT_CONTACT:
                    ArrayList<GlobalContact> listDatas = (ArrayList<GlobalContact>) data.getSerializableExtra(GlobalContactSelectorActivity.EXTRA_RESULT_LIST);
                    if (listDatas != null) {
                        // The original selection is copied first, so the removal loop only checks
                        // contacts that were selected before this merge.
                        ArrayList<GlobalContact> orgDatas = new ArrayList<GlobalContact>(mResultData);
                        for (GlobalContact contact : listDatas) {
                            if (!mResultData.contains(contact)) {
                                selectContact(contact);
                            }
                        }

                        for (GlobalContact contact : orgDatas) {
                            if (!listDatas.contains(contact)) {
                                unSelectContact(contact);
                            }
                        }
                    }
                    break;
                case AT_CONTACT:
                    // The @ result is passed back unchanged as this activity's result, and the
                    // screen closes.
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                default:
                    break;
            }

        }
    }
}

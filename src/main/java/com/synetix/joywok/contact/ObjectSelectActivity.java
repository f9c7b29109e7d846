/*
 * Shows a pick list of users, or of country entries in country mode, and returns the chosen ones
 * to the caller as an activity result. onCreate reads the intent extras to choose a source: a
 * cached and then fetched user list, group member ids looked up in the local contact store, or a
 * built-in country table. Each entry is sorted by its uppercase full pinyin, and that pinyin is
 * stored in the entry's url field, which then drives the section headers, the letter indexer and
 * the search. A tap either returns at once or toggles the entry in mSelectedObjects, which is
 * mirrored in an avatar strip or a row of text chips depending on the select mode. Searching swaps
 * the list's adapter between mAdapter and a filtered mSearchAdapter.
 */
package com.synetix.joywok.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.JWDialog;
import com.synetix.joywok.PersonHomeActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.thirdpart.HorizontalFlowLayout;
import com.synetix.joywok.tools.PinYinConverter;
import com.synetix.joywok.view.IndexerBar;
import com.synetix.joywok.yochat.JWChatTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class ObjectSelectActivity extends BaseActionBarActivity {
    /**
     * Selection modes. SINGLE returns on the first tap. The multi modes toggle checkboxes, and
     * MULTI_AVATAR and MULTI_TEXT also mirror the selection in an avatar strip or a chip row.
     */
    public static final int SELECT_MODE_SINGLE = 0;
    public static final int SELECT_MODE_MULTI_NORMAL = 1;
    public static final int SELECT_MODE_MULTI_AVATAR = 2;
    public static final int SELECT_MODE_MULTI_TEXT = 3;

    /**
     * Source types read from the SOURCE_TYPE extra. onCreate maps each one to a different list
     * endpoint, and unknown values fall back to the global list.
     */
    public static final int SOURCE_TYPE_CURRENT = 0;
    public static final int SOURCE_TYPE_GLOBAL = 1;
    public static final int SOURCE_TYPE_EXTERNAL = 2;

    /**
     * Also used as a SOURCE_TYPE value. It loads the country table instead of users, skips all
     * fetching, and a tap returns the single entry under the "JMUser" extra.
     */
    public static final int SELECTED_COUNTRY = 10;

    /**
     * Intent extra keys. USERS carries the preselected users in and the selection back out in the
     * result.
     */
    public static final String USERS = "SelectedUsers";
    public static final String OBJECT_TYPE = "ObjectType";
    public static final String ALLOW_REMOVE = "AllowRemove";
    public static final String SOURCE_TYPE = "SourceType";
    public static final String TITLE = "Title";
    public static final String SELECT_MODE = "SelecteMode";
    public static final String GROUP_CHAT_USERID = "GroupChatUserID";
    public static final String SHOW_FAVORITE_OBJ = "FavoriteObjects";
    public static final String MAX_PERSON = "MaxPerson";

    /**
     * Set in onCreate before any sort or search runs, since every comparator and the url keys
     * depend on it.
     */
    PinYinConverter converter;
    private EditText editTextSearch;

    RelativeLayout mLayoutSearch;

    ListView mListViewContact;

    TextView mButtonOK;

    /**
     * Set by the OK button so that repeated taps return the result only once before the activity
     * closes.
     */
    boolean isRuning = false;

    /**
     * Holds only the entries matching the current query and is rebuilt from mAdapter on every
     * keystroke.
     */
    ContactAdapter mSearchAdapter;

    ContactAdapter mAdapter;

    /**
     * Users chosen in this session, plus the passed-in ones when removal is allowed. This is what
     * returnObjects sends back, and it is never null after onCreate.
     */
    private ArrayList<JMUser> mSelectedObjects;
    /**
     * Preselected users passed in when ALLOW_REMOVE is false. They show as checked and in the
     * strip without a remove listener, and they are not part of the result.
     */
    private ArrayList<JMUser> mInputObjects;

    /**
     * Ids of group members. When present, the list is built from the local contact store instead
     * of the network.
     */
    private ArrayList<String> mMemberList;
    /**
     * Upper bound on mSelectedObjects in multi modes; 0, the default, means no bound.
     */
    private int maxPerson;

    /**
     * An empty string means that neither the cache is read nor a fetch is started.
     */
    String mURL;
    /**
     * Bit mask ANDed with each user's getType_enum(); only users sharing a bit with it are listed.
     * It defaults to 1.
     */
    int mObjectType;

    /**
     * Read when the activity object is constructed, before onCreate. It is used to drop the
     * current user from fetched lists.
     */
    private JMUser myself = JWDataHelper.shareDataHelper().getUser();

    int mSourceType = SOURCE_TYPE_CURRENT;
    boolean mAllowRemove = true;
    int mSelectMode = SELECT_MODE_SINGLE;

    /**
     * Favorites shown at the top of the list. Their url is forced to "000" so they group under the
     * '#' section.
     */
    private ArrayList<JMUser> mFavoriteObjects = new ArrayList<>();

    /**
     * Non-favorite entries in display order, kept apart so the favorites refresh can rebuild the
     * adapter as favorites first, then these.
     */
    private ArrayList<JMUser> mObjects = new ArrayList<>();

    private boolean showFavoriteObjects = false;

    LinearLayout mLayoutAvatar;
    HorizontalFlowLayout mLayoutText;
    HorizontalScrollView mScrollViewAvatar;
    /**
     * Raw pixels, not dp, placed to the left of each avatar in the strip.
     */
    final int mAvatarMargin = 10;


    // scroll to end
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // HorizontalScrollView clamps the x offset to its scroll range, so this huge value
            // always lands at the right end and shows the newest avatar.
            mScrollViewAvatar.scrollTo(10000000, 0);
        }
    };

    // 监听输入的文字变化
    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The whole current text is searched again on every edit, including deletions down to
            // empty, which restores the full list.
            String keyword = s.toString();
            search(keyword);
        }
    };

    InputFilter filter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // If the inserted chunk contains a newline, the whole chunk is dropped by returning an
            // empty replacement. Returning null keeps the input as typed.
            for (int i = start; i < end; i++) {
                if (source.charAt(i) == '\n') {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                    return "";
                }
            }
            return null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.object_selector);

        // action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // load input
        Intent inputIntent = getIntent();
        String name = inputIntent.getStringExtra(TITLE);
        setTitle(name);

        editTextSearch = (EditText) findViewById(R.id.editTextSearch);
        editTextSearch.addTextChangedListener(watcher);

        // A missing extra gives 0, which disables the selection limit in onItemClick.
        this.maxPerson = inputIntent.getIntExtra(MAX_PERSON, 0);
        // init datasource
        showFavoriteObjects = inputIntent.getBooleanExtra(SHOW_FAVORITE_OBJ, false);

        // SELECTED_COUNTRY gets an empty URL, so the cache and fetch steps below skip it and the
        // country table is built instead.
        mSourceType = inputIntent.getIntExtra(SOURCE_TYPE, SOURCE_TYPE_CURRENT);
        if (mSourceType == SOURCE_TYPE_CURRENT) {
            mURL = "/api2/users/objlist?";
        } else if (mSourceType == SOURCE_TYPE_EXTERNAL) {
            mURL = "/api2/users/allobjlist?ext=2";
        } else if (mSourceType == SOURCE_TYPE_GLOBAL) {
            mURL = "/api2/users/allobjlist?";
        } else if (mSourceType == SELECTED_COUNTRY) {
            mURL = "";
        } else {
            mURL = "/api2/users/allobjlist?";
        }


        // A member list overrides any source URL with an empty string, so nothing is fetched and
        // showGroupUsers fills the list at the end of onCreate.
        mMemberList = (ArrayList<String>) inputIntent.getSerializableExtra(GROUP_CHAT_USERID);

        if (mMemberList != null) {
            mURL = "";
        }

        mObjectType = inputIntent.getIntExtra(OBJECT_TYPE, 1);

        // With removal allowed, the passed users become the editable selection and are returned
        // again. Otherwise they are locked into mInputObjects.
        mAllowRemove = inputIntent.getBooleanExtra(ALLOW_REMOVE, true);
        if (mAllowRemove) {
            mSelectedObjects = (ArrayList<JMUser>) inputIntent.getSerializableExtra(USERS);
        } else {
            mInputObjects = (ArrayList<JMUser>) inputIntent.getSerializableExtra(USERS);
        }

        // Both lists are made non-null here because getView, addUser and loadSelectedUser call
        // contains and iterate on them without checks.
        if (mInputObjects == null) {
            mInputObjects = new ArrayList<JMUser>();
        }
        if (mSelectedObjects == null) {
            mSelectedObjects = new ArrayList<JMUser>();
        }
        mSelectMode = inputIntent.getIntExtra(SELECT_MODE, SELECT_MODE_SINGLE);

        mListViewContact = (ListView) findViewById(R.id.listViewContact);

        IndexerBar indexerBar = (IndexerBar) findViewById(R.id.viewIndexer);
        indexerBar.setOnTouchingLetterChangedListener(indexerTouch);
        // setting layout for indexerBar
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // The indexer bar is sized to half the screen height in pixels, for example 960 px on a
        // 1920 px tall display.
        int height = metric.heightPixels; // 屏幕高度

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indexerBar.getLayoutParams();
        params.height = height / 2;

        mLayoutSearch = (RelativeLayout) findViewById(R.id.layoutSearch);
        // add search layout as header
        ViewGroup v = (ViewGroup) mLayoutSearch.getParent();
        v.removeView(mLayoutSearch);
        // A ListView lays out its header rows with AbsListView.LayoutParams, so the box's original
        // parent-specific params are replaced first.
        AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        mLayoutSearch.setLayoutParams(headerParams);
        if (mSelectMode == SELECT_MODE_MULTI_TEXT) {
            mLayoutSearch.setPadding(30, 0, 30, 30);
        }
        // -1 is 0xFFFFFFFF, opaque white.
        mLayoutSearch.setBackgroundColor(-1);
        mListViewContact.addHeaderView(mLayoutSearch);

        mLayoutAvatar = (LinearLayout) findViewById(R.id.layoutAvatar);
        mLayoutText = (HorizontalFlowLayout) findViewById(R.id.layoutText);
        mScrollViewAvatar = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewAvatar);

        mSearchAdapter = new ContactAdapter(this, android.R.layout.simple_list_item_multiple_choice);
        mAdapter = new ContactAdapter(this, android.R.layout.simple_list_item_multiple_choice);
        mListViewContact.setAdapter(mAdapter);

        mListViewContact.setOnItemClickListener(onItemClickListenerObjectSelector);

        converter = PinYinConverter.shareConverter(this);

        // Cached favorites are added before the cached users below, which keeps them at the top of
        // the adapter.
        if (showFavoriteObjects) {
            initFavoriteObjects();
        }

        boolean online = NetHelper.checkNetwork(this, true);
        {
            JWDataHelper helper = JWDataHelper.shareDataHelper();
            // A cached list is shown at once. With no cache but a network connection, a waiting
            // dialog stays up until the listener dismisses it.
            if (!"".equals(mURL)) {
                Hashtable<String, Object> objs = helper.getJWDataCache(mURL);
                if (objs != null) {
                    ArrayList<JMUser> users = (ArrayList<JMUser>) objs.get("JMUsers");
                    if (users != null) {
                        Collections.sort(users, new Comparator<JMUser>() {
                            @Override
                            public int compare(JMUser lhs, JMUser rhs) {
                                String namel = converter.getFullPinyin(lhs.name).toUpperCase();
                                String namer = converter.getFullPinyin(rhs.name).toUpperCase();
                                return namel.compareTo(namer);
                            }
                        });
                    }

                    if (users != null) {
                        for (JMUser user : users) {
                            // Drops the current user and any type outside the mask. For example,
                            // with mObjectType 1, type 3 is kept (3 & 1 = 1) and type 2 is dropped
                            // (2 & 1 = 0).
                            if (!user.id.equals(myself.id) && (user.getType_enum() & mObjectType) != 0x00) {
                                // The url field is overwritten with the uppercase pinyin, which
                                // becomes the section letter and the first search key.
                                user.url = converter.getFullPinyin(user.name).toUpperCase();
                                mAdapter.add(user);
                                mObjects.add(user);
                            }
                        }
                    }
                } else if (online) {
                    JWDialog.showDialog(this, 0, this.getResources().getString(R.string.app_waiting));
                }
            }

            // On success the whole list is replaced: favorites first, then the filtered users,
            // with mObjects rebuilt to match. A missing or empty result leaves the cached list on
            // screen.
            HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {

                    // Called whether or not the waiting dialog was shown, because a cache hit
                    // skips showing it.
                    JWDialog.dismissDialog(null);

                    ArrayList<JMUser> retUsers = (ArrayList<JMUser>) data.get("JMUsers");

                    if (retUsers != null) {

                        Collections.sort(retUsers, new Comparator<JMUser>() {
                            @Override
                            public int compare(JMUser lhs, JMUser rhs) {
                                String namel = converter.getFullPinyin(lhs.name).toUpperCase();
                                String namer = converter.getFullPinyin(rhs.name).toUpperCase();
                                return namel.compareTo(namer);
                            }
                        });

                        if (retUsers != null && retUsers.size() > 0) {
                            // Change notifications are paused during the bulk rebuild so the list
                            // redraws once, at the notifyDataSetChanged below.
                            mAdapter.setNotifyOnChange(false);
                            mAdapter.clear();
                            mObjects.clear();

                            if (showFavoriteObjects) {
                                for (JMUser user : mFavoriteObjects) {
                                    mAdapter.add(user);
                                }
                            }


                            for (JMUser user : retUsers) {
                                if (!user.id.equals(myself.id) && (user.getType_enum() & mObjectType) != 0x00) {
                                    user.url = converter.getFullPinyin(user.name).toUpperCase();
                                    mAdapter.add(user);
                                    mObjects.add(user);
                                }
                            }
                            mAdapter.setNotifyOnChange(true);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onFail() {
                    JWDialog.dismissDialog(null);
                    Log.w("", "load user list failed!");
                }
            };
            // The global source goes through the fetch variant without the domain id; every other
            // source with a URL uses the plain fetch.
            if (mSourceType == SOURCE_TYPE_GLOBAL) {
                if (online && !"".equals(mURL)) {
                    helper.getMD5JWDataAddNotDomainId(mURL, listener);
                }
            } else {
                if (online && !"".equals(mURL)) {
                    helper.getMD5JWData(mURL, listener);
                }
            }

            if (mSourceType == SELECTED_COUNTRY) {
                // A caller-supplied list is used exactly as given, unsorted. The table below is
                // sorted only when it is built here.
                ArrayList<JMUser> users = (ArrayList<JMUser>) getIntent().getSerializableExtra("JMUsers");
                if (users == null) {
                    users = new ArrayList<JMUser>();
                    String countryCode = "93#355#213#684#376#244#672#1869#54#374#61#43#994#226#973#1246#880#375#32#501#229#1441#1242#975#267#591#387#47#55#246#673#359#226#257#855#237#1#238#1345#236#235#56#86#61#61#57#269#242#243#682#506#225#385#53#357#420#45#253#1767#1809#593#20#503#240#291#372#251#500#298#679#358#33#594#689#33#389#241#220#995#49#233#350#44#30#299#1473#590#1671#502#224#245#592#509#61#504#852#36#354#91#62#98#964#353#972#972#39#1876#81#962#7#254#686#850#82#965#996#856#371#961#423#231#218#266#370#352#853#261#265#60#960#223#356#692#596#222#230#262#52#691#377#373#212#976#1664#258#95#264#674#977#31#599#687#64#505#227#234#683#672#1670#47#968#92#680#507#675#595#51#63#872#48#351#1787#974#262#40#7#250#500#1869#1758#1784#685#378#239#966#221#248#232#65#386#421#252#27#34#94#290#508#249#597#47#268#46#41#963#886#992#255#66#228#690#676#1868#216#90#993#1649#688#256#380#971#1#1#598#998#678#379#58#84#1284#1340#681#210#967#260#263";
                    // The codes and the localized names are both split on '#' and paired by index.
                    // The resource must therefore list the names in the same order, with at least
                    // as many entries as there are codes.
                    String[] countryCodeSplit = countryCode.split("#");
                    String strCountryNumber = getResources().getString(R.string.registered_country_list);
                    String[] countryNumberArray = strCountryNumber.split("#");
                    for (int i = 0; i < countryCodeSplit.length; i++) {
                        String cname = countryNumberArray[i];
                        String ccode = countryCodeSplit[i];
                        JMUser user = new JMUser();
                        user.name = cname;
                        user.id = ccode;
                        // Every entry whose code is "500" is left out of the table.
                        if (user.id.equals("500")) {
                            continue;
                        }
                        users.add(user);
                    }
                    Collections.sort(users, new Comparator<JMUser>() {
                        @Override
                        public int compare(JMUser lhs, JMUser rhs) {
                            String namel = converter.getFullPinyin(lhs.name).toUpperCase();
                            String namer = converter.getFullPinyin(rhs.name).toUpperCase();
                            return namel.compareTo(namer);
                        }
                    });
                }
                // Country entries skip the type-mask filter and get their url from the pinyin of
                // the name.
                for (JMUser user : users) {
                    user.url = converter.getFullPinyin(user.name).toUpperCase();
                    mAdapter.add(user);
                    mObjects.add(user);
                }
                mAdapter.notifyDataSetChanged();
            }

            // Runs after the list is filled, but it only builds the avatar strip or chip row,
            // which do not depend on the list contents.
            loadSelectedUser();

            if (mMemberList != null) {
                showGroupUsers();
            }
        }
    }

    /**
     * Looks up each member id in the local contact store and skips ids with no stored user. Unlike
     * the network path, it does not drop the current user, only types outside mObjectType. If no
     * member resolves, the adapter is left unchanged.
     */
    public void showGroupUsers() {
        ArrayList<JMUser> retUsers = new ArrayList<>();
        for (String id : mMemberList) {
            com.synetix.joywok.entity.db.GlobalContact contact = com.synetix.joywok.dao.GlobalContactDao.getInstance().queryContact(id);
            JMUser user = contact != null ? contact.getUser() : null;
            if (user != null) {
                retUsers.add(user);
            }
        }

        Collections.sort(retUsers, new Comparator<JMUser>() {
            @Override
            public int compare(JMUser lhs, JMUser rhs) {
                String namel = converter.getFullPinyin(lhs.name).toUpperCase();
                String namer = converter.getFullPinyin(rhs.name).toUpperCase();
                return namel.compareTo(namer);
            }
        });

        if (retUsers != null && retUsers.size() > 0) {
            mAdapter.setNotifyOnChange(false);
            mAdapter.clear();
            mObjects.clear();

            if (showFavoriteObjects) {
                for (JMUser user : mFavoriteObjects) {
                    mAdapter.add(user);
                }
            }

            for (JMUser user : retUsers) {
                if ((user.getType_enum() & mObjectType) != 0x00) {
                    user.url = converter.getFullPinyin(user.name).toUpperCase();
                    mAdapter.add(user);
                    mObjects.add(user);
                }
            }

            mAdapter.setNotifyOnChange(true);
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Shows cached favorites at once, then fetches fresh ones. Entries with type 0 are dropped.
     * The url "000" places them under the '#' section, because '0' is outside A–Z, and getView
     * relabels that header as favorites. On a non-empty fetch result the adapter is rebuilt as the
     * new favorites followed by mObjects.
     */
    private void initFavoriteObjects() {
        JWDataHelper helper = JWDataHelper.shareDataHelper();
        String url = "/api2/users/favoriteobjs?";
        Hashtable<String, Object> objs = helper.getJWDataCache(url);
        if (objs != null) {
            ArrayList<JMUser> users = (ArrayList<JMUser>) objs.get("JMUsers");
            if (users != null) {
                for (JMUser user : users) {
                    if (user.getType_enum() != 0) {
                        user.url = "000";
                        mAdapter.add(user);
                        mFavoriteObjects.add(user);
                    }
                }
            }
        }

        HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                ArrayList<JMUser> retUsers = (ArrayList<JMUser>) data.get("JMUsers");
                if (retUsers != null && retUsers.size() > 0) {
                    mAdapter.setNotifyOnChange(false);
                    mAdapter.clear();
                    mFavoriteObjects.clear();
                    for (JMUser user : retUsers) {
                        if (user.getType_enum() != 0) {
                            user.url = "000";
                            mFavoriteObjects.add(user);
                            mAdapter.add(user);
                        }
                    }
                    for (JMUser user : mObjects) {
                        mAdapter.add(user);
                    }
                    mAdapter.setNotifyOnChange(true);
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
        helper.getMD5JWData("/api2/users/favoriteobjs?", listener);
    }

    /**
     * Country mode returns the tapped entry, the external source opens that person's home page,
     * and every other source selects the entry or toggles it.
     */
    AdapterView.OnItemClickListener onItemClickListenerObjectSelector = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            if (mSourceType == SELECTED_COUNTRY) {
                // parent's adapter wraps the header, so the position includes the search row and
                // maps straight to the right entry.
                JMUser user = (JMUser) parent.getAdapter().getItem(position);
                Intent data = new Intent();
                data.putExtra("JMUser", user);
                setResult(RESULT_OK, data);
                finish();
            } else if (mSourceType == SOURCE_TYPE_EXTERNAL) {
                JMUser user = (JMUser) parent.getAdapter().getItem(position);
                // The header row has no JMUser, so a tap on the search box yields null here.
                if (user == null) {
                    return;
                }
                Intent intent = new Intent(ObjectSelectActivity.this, PersonHomeActivity.class);
                intent.putExtra(PersonHomeActivity.UID, user.id);
                startActivity(intent);
            } else {

                JMUser user = (JMUser) parent.getAdapter().getItem(position);
                if (user != null) {
                    // The holder's checkbox was bound by getView from the selection lists, so it
                    // reflects whether this user is currently selected or locked.
                    ViewHolder holder = (ViewHolder) view.getTag();
                    if (mSelectMode == SELECT_MODE_SINGLE) {
                        // In single mode, the tapped user is appended after any passed-in users
                        // and the result returns immediately.
                        mSelectedObjects.add(user);
                        returnObjects();
                    } else {
                        // A checked row that is only in mInputObjects reaches removeUser, finds
                        // nothing to remove, and stays checked.
                        if (holder.checkBox1.isChecked()) {
                            removeUser(user);
                        } else {
                            // Only mSelectedObjects counts toward the limit. For example, with
                            // maxPerson 9 and 9 already chosen, a tenth tap shows the toast and
                            // adds nothing.
                            if (maxPerson != 0 && mSelectedObjects != null && mSelectedObjects.size() >= maxPerson) {
                                String tip = getResources().getString(R.string.group_voice_max_selected);
                                tip = String.format(tip, maxPerson);
                                Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
                            } else {
                                addUser(user);
                            }
                        }
                    }
                }
            }

        }
    };

    IndexerBar.OnTouchingLetterChangedListener indexerTouch = new IndexerBar.OnTouchingLetterChangedListener() {

        @Override
        public void onTouchingLetterChanged(String s) {
            // Jumps to the first row whose url starts with the touched letter, ignoring case. '#'
            // jumps to position 0, the search header. If no row matches, the list does not move.
            if (!s.equalsIgnoreCase("#")) {

                int i;
                // The scan starts after the header, because the header position has no JMUser to
                // read.
                for (i = mListViewContact.getHeaderViewsCount(); i < mListViewContact.getCount(); i++) {
                    JMUser user = (JMUser) mListViewContact.getItemAtPosition(i);
                    if (user.url.substring(0, 1).equalsIgnoreCase(s)) {
                        break;
                    }
                }
                if (i < mListViewContact.getCount()) {
                    mListViewContact.setSelection(i);
                }
            } else {
                mListViewContact.setSelection(0);
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // mButtonOK exists only in the multi modes. addUser and removeUser, which recolour it, are
        // reached only from those modes.
        if (mSelectMode == SELECT_MODE_SINGLE) {
            getMenuInflater().inflate(R.menu.object_selector_sigle, menu);
        } else {
            getMenuInflater().inflate(R.menu.object_selector, menu);

            MenuItem item = menu.findItem(R.id.action_more);

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = layoutInflater.inflate(R.layout.contact_confirm_button, null);
            mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
            mButtonOK.setText(R.string.menu_ok);
            // The text is white (-1) when something is selected and 0xFF7D0000 otherwise. addUser
            // and removeUser keep it in step later.
            if (mSelectedObjects != null && mSelectedObjects.size() > 0) {
                mButtonOK.setTextColor(-1);
            } else {
                mButtonOK.setTextColor(0xFF7D0000);
            }
            mButtonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSelectedObjects.size() > 0) {

                        // The flag is never cleared, because returnObjects finishes the activity.
                        if (isRuning == false) {
                            mButtonOK.setTextColor(0xFF7D0000);
                            isRuning = true;
                            returnObjects();
                        }
                    }
                }
            });
            item.setActionView(v);
        }
        // The search action is hidden, but its view is still wired to search(), just like the
        // header's text box.
        menu.findItem(R.id.action_search).setVisible(false);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String arg0) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String search) {
                search(search);
                return false;
            }
        });


        return true;
    }

    /**
     * Lower-cases the query and tests each entry of mAdapter, favorites included, against the url
     * pinyin, the name, the full pinyin of the name, and then the first characters. The first test
     * that matches adds the entry once. For example, url "ZHANGSAN" with the query "san" matches
     * because "zhangsan".indexOf("san") is 5. An empty query puts the full adapter back.
     */
    public void search(String search) {
        String s = search.toLowerCase();
        mSearchAdapter.clear();
        PinYinConverter converter = PinYinConverter.shareConverter(this);
        if (s.length() > 0) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                JMUser user = mAdapter.getItem(i);
                if (user.url.toLowerCase().indexOf(s) > -1) {
                    mSearchAdapter.add(user);
                } else if (user.name.toLowerCase().indexOf(s) > -1) {
                    mSearchAdapter.add(user);
                } else if (converter.getFullPinyin(user.name.toLowerCase()).indexOf(s) > -1) {
                    mSearchAdapter.add(user);
                } else if (converter.getFirstCharacters(user.name.toLowerCase()).indexOf(s) > -1) {
                    mSearchAdapter.add(user);
                }
            }
            // Swapping adapters replaces the list contents, and the header stays because it
            // belongs to the ListView.
            mListViewContact.setAdapter(mSearchAdapter);
        } else {
            mListViewContact.setAdapter(mAdapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void finish() {
        // Every exit path, including returnObjects and the home button, goes through here and gets
        // the fade transition.
        super.finish();
        overridePendingTransition(android.R.anim.fade_in,
                R.anim.fade_out);
    }

    /**
     * The result holds only mSelectedObjects, under the same USERS key that brought the
     * preselection in. Locked input users are not included.
     */
    private void returnObjects() {
        Intent intent = new Intent();
        intent.putExtra(USERS, mSelectedObjects);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void addUser(JMUser user) {
        // Ignores users that are already selected or locked, using JMUser equality. Both adapters
        // are notified so the checkboxes update whichever one is showing.
        if (!mSelectedObjects.contains(user) && !mInputObjects.contains(user)) {
            mSelectedObjects.add(user);
            if (mSelectMode == SELECT_MODE_MULTI_AVATAR) {
                addUserToAvatarList(user, true);
            }
            if (mSelectMode == SELECT_MODE_MULTI_TEXT) {
                addUserToTextList(user, true);
            }
            mAdapter.notifyDataSetChanged();
            mSearchAdapter.notifyDataSetChanged();
            mButtonOK.setTextColor(-1);
        }
    }

    private void removeUser(JMUser user) {
        // Does nothing unless the user was in mSelectedObjects, which leaves locked input users
        // untouched.
        if (mSelectedObjects.remove(user)) {
            if (mSelectMode == SELECT_MODE_MULTI_AVATAR) {
                removeUserFromAvatarList(user);
            }

            if (mSelectMode == SELECT_MODE_MULTI_TEXT) {
                removeUserFromTextList(user);
            }

            if (mSelectedObjects.size() == 0) {
                mButtonOK.setTextColor(0xFF7D0000);
            }
            mAdapter.notifyDataSetChanged();
            mSearchAdapter.notifyDataSetChanged();
        }


    }

    // 往List中导入联系人
    private void loadSelectedUser() {
        // Locked users are added first, without remove listeners, then the editable ones with
        // listeners. In single and normal multi modes nothing is built.
        for (JMUser user : mInputObjects) {
            if (mSelectMode == SELECT_MODE_MULTI_AVATAR) {
                addUserToAvatarList(user, false);
            }
            if (mSelectMode == SELECT_MODE_MULTI_TEXT) {
                addUserToTextList(user, false);
            }
        }

        for (JMUser user : mSelectedObjects) {
            if (mSelectMode == SELECT_MODE_MULTI_AVATAR) {
                addUserToAvatarList(user, true);
            }
            if (mSelectMode == SELECT_MODE_MULTI_TEXT) {
                addUserToTextList(user, true);
            }
        }
    }

    /**
     * Creates a name chip in the flow layout. The margins are given in dp and scaled by density;
     * at density 2 the top margin is 20 px and the right margin 4 px. The user stored as the tag
     * is what the remove click and removeUserFromTextList read.
     */
    private void addUserToTextList(JMUser user, boolean allowRemove) {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView v = (TextView) layoutInflater.inflate(R.layout.object_selector_item, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) (10.0f * dm.density);
        params.rightMargin = (int) (2.0f * dm.density);
        v.setLayoutParams(params);
        v.setTag(user);
        v.setText(user.name);

        // The chip whose name equals the localized share_public string gets the green rounded
        // background.
        if (getResources().getString(R.string.share_public).equals(user.name)) {
            v.setBackgroundResource(R.drawable.background_round_corner_green);
        }

        mLayoutText.addView(v);
        if (allowRemove) {
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    JMUser user = (JMUser) v.getTag();
                    removeUser(user);
                }
            });
        }
    }

    private void removeUserFromTextList(JMUser user) {
        for (int i = 0; i < mLayoutText.getChildCount(); i++) {
            View v = mLayoutText.getChildAt(i);
            JMUser u = (JMUser) v.getTag();
            // Matches by id ignoring case and removes only the first matching chip.
            if (user.id.equalsIgnoreCase(u.id)) {
                mLayoutText.removeViewAt(i);
                break;
            }
        }
    }

    /**
     * Shows the strip and appends a 45 dp square avatar, which is 135 px at density 3. It loads
     * the large avatar image, or the default one when the user has none, then schedules the scroll
     * to the end.
     */
    private void addUserToAvatarList(JMUser user, boolean allowRemove) {

        mScrollViewAvatar.setVisibility(View.VISIBLE);

        int avatarWidth = dip2px(45);
        ImageView imageAvatar = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(avatarWidth, avatarWidth);
        layoutParams.leftMargin = mAvatarMargin;
        imageAvatar.setLayoutParams(layoutParams);
        imageAvatar.setTag(user);

        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this, R.anim.shade);
        imageAvatar.startAnimation(hyperspaceJumpAnimation);

        mLayoutAvatar.addView(imageAvatar);

        JWDataHelper helper = JWDataHelper.shareDataHelper();
        if (user.avatar != null) {
            helper.setImageToView(2, user.avatar.avatar_l, imageAvatar, R.drawable.default_avatar, helper.getLayoutSize(imageAvatar));
        } else {
            imageAvatar.setImageResource(R.drawable.default_avatar);
        }

        if (allowRemove) {
            imageAvatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    JMUser user = (JMUser) v.getTag();

                    removeUser(user);
                }
            });
        }

        // Delayed by 20 ms so the scroll runs after the new view has been laid out and the scroll
        // range includes it.
        handler.sendEmptyMessageDelayed(0, 20);
    }

    private void removeUserFromAvatarList(JMUser user) {
        for (int i = 0; i < mLayoutAvatar.getChildCount(); i++) {
            View v = mLayoutAvatar.getChildAt(i);
            JMUser u = (JMUser) v.getTag();
            int index = i;
            // Avatars are matched by id ignoring case. The strip is hidden once its last avatar is
            // gone.
            if (u.id.equalsIgnoreCase(user.id)) {
                mLayoutAvatar.removeViewAt(index);
                if (mLayoutAvatar.getChildCount() == 0) {
                    mScrollViewAvatar.setVisibility(View.GONE);
                }
            }
        }
    }

    public int dip2px(float dpValue) {
        float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 45 dp at density 1.5 gives 67.5 + 0.5 = 68.
        return (int) (dpValue * scale + 0.5f);
    }

    public class ContactAdapter extends ArrayAdapter<JMUser> {

        public ContactAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            JMUser user = getItem(position);

            // New rows are inflated from contact_item and their holder is cached as the row tag.
            // The avatar is hidden here, once per row, because the source type never changes
            // within the activity.
            if (convertView == null) {
                holder = new ViewHolder();

                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.contact_item, null);

                // 布局控件
                holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
                holder.textViewDetail = (TextView) convertView.findViewById(R.id.textViewDetail);
                holder.textViewSection = (TextView) convertView.findViewById(R.id.textViewSection);
                holder.checkBox1 = (CheckBox) convertView.findViewById(R.id.checkBox1);
                holder.imageViewAvatar = (ImageView) convertView.findViewById(R.id.imageViewAvatar);
                holder.imageViewLineTop = (ImageView) convertView.findViewById(R.id.imageViewLineTop);
                holder.userID = user.id;

                convertView.setTag(holder);

                if (mSourceType == SELECTED_COUNTRY) {
                    holder.imageViewAvatar.setVisibility(View.GONE);
                }

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Clears the image left over on a recycled row before the new image is set.
            holder.imageViewAvatar.setImageBitmap(null);

            // The checkbox shows checked for both selected and locked users. In single mode its
            // visibility is left as the layout defines it.
            if (mSelectMode != SELECT_MODE_SINGLE) {
                holder.checkBox1.setVisibility(View.VISIBLE);
                if (mSelectedObjects.contains(user) || mInputObjects.contains(user)) {
                    holder.checkBox1.setChecked(true);
                } else {
                    holder.checkBox1.setChecked(false);
                }
            }

            // The large avatar is used when an avatar object exists, and the logo otherwise. The
            // detail line is shown only in the avatar case.
            if (user.avatar != null) {
                JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
                dataHelper.setImageToView(2, user.avatar.avatar_l, holder.imageViewAvatar, R.drawable.default_avatar, dataHelper.getLayoutSize(holder.imageViewAvatar));

                holder.textViewDetail.setVisibility(View.VISIBLE);
            } else {
                JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
                dataHelper.setImageToView(2, user.logo, holder.imageViewAvatar, R.drawable.default_avatar, dataHelper.getLayoutSize(holder.imageViewAvatar));

                holder.textViewDetail.setVisibility(View.GONE);
            }

            // Underscores in names are displayed as spaces.
            String name = user.name.replace("_", " ");
            holder.textViewName.setText(name);

            // With departments, the detail reads as title, a full-width comma, then the first
            // department name, or the department alone when the title is empty.
            if (user.depts != null && user.depts.length > 0) {
                if (user.title != null && !user.title.equals("") && !user.title.isEmpty()) {
                    holder.textViewDetail.setText(user.title + "，" + user.depts[0].name);
                } else {
                    holder.textViewDetail.setText(user.depts[0].name);
                }

            } else if (user.depts == null || user.depts.length == 0) {
                holder.textViewDetail.setText(user.title);
            }

            // Decides the section header. Row 0 shows its first letter, or '#' when that letter is
            // outside A–Z. A later row shows its letter only when it differs from the previous
            // row's letter and lies in A–Z. For example, favorites with "000" give '#' on the
            // first row and no header on the next; a following "ANNA" differs from '0' and gets
            // 'A'.
            char c = 0x00;
            if (position == 0) {
                c = user.url.charAt(0);
                if (c < 'A' || c > 'Z') {
                    c = '#';
                }
            } else {
                int p = position - 1;
                c = user.url.charAt(0);
                JMUser userPre = getItem(p);
                char cPre = userPre.url.charAt(0);
                if (c == cPre) {
                    c = 0x00;
                } else if (c < 'A' || c > 'Z') {
                    c = 0x00;
                }
            }

            if (c > 0x00) {
                holder.textViewSection.setText(c + "");
                holder.textViewSection.setVisibility(View.VISIBLE);
                holder.imageViewLineTop.setVisibility(View.VISIBLE);
                // When favorites are shown, the '#' header is relabeled with the favorites string.
                if (showFavoriteObjects && c == '#') {
                    holder.textViewSection.setText(R.string.favorite);
                }
            } else {
                holder.textViewSection.setVisibility(View.GONE);
                holder.imageViewLineTop.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // A single view type lets any recycled row be reused for any entry.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

    /**
     * Child views of one list row, cached as the row's tag by getView. onItemClick reads checkBox1
     * from it to decide whether to add or remove.
     */
    public static class ViewHolder {

        public TextView textViewName;
        public TextView textViewDetail;
        public TextView textViewSection;
        public ImageView imageViewAvatar;
        public ImageView imageViewLineTop;
        public CheckBox checkBox1;
        public String userID;
        public int position;
    }
}

/*
 * Runs a combined search screen. As the user types in the toolbar search view, searchData matches
 * local users, public and app subscriptions, chat conversations and groups by name, pinyin
 * initials or full pinyin, and lists them in one sectioned ContactAdapter. Submitting the query,
 * or tapping the search row, hides the keyboard, shows a four-page tabbed area and hands the query
 * to the current page's fragment; the query is then saved to a cached recent-search list.
 * mSearchStr carries the last typed query to search(), which also runs whenever the user switches
 * tabs. The adapter's section headers and the row click handler both work out categories from the
 * sizes of five lists that searchData fills in one fixed order.
 */
package com.synetix.joywok;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.data.JMSubscription;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.file.FileFragment;
import com.synetix.joywok.fragment.SearchObjectsFragment;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.MailListSearchFragment;
import com.synetix.joywok.sns.SnsFragment;
import com.synetix.joywok.tools.PinYinConverter;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.yochat.ChatActivity;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.PubsubActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Tapping a recent-search row calls setQuery on searchView, and that field is assigned only in
 * onCreateOptionsMenu.
 */
public class SearchActivity extends BaseActionBarActivity {

    private View mBodyLayout;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    private SearchView searchView;

    private Toolbar mActionBar;
    /**
     * Shared data helper; its cache holds the recent-search string under SEARCH_TAGS.
     */
    private JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
    /**
     * Holds mixed row objects in the order searchData appends them: users, public subscriptions,
     * app subscriptions, chat messages, groups.
     */
    private ContactAdapter mSearchAdapter;

    /**
     * These five lists hold the same items as mSearchAdapter, in the same order. Their sizes mark
     * where each section starts for getView and for the click listener, so they must be cleared
     * together with the adapter.
     */
    private List<GlobalContact> userList = new ArrayList<>();
    private List<JMSubscription> pubList = new ArrayList<>();
    private List<JMSubscription> appList = new ArrayList<>();
    private List<ChatMessage> chatList = new ArrayList<>();
    private List<GlobalContact> groupList = new ArrayList<>();

    private ListView mListViewContact;
    private View tv_default_msg2;
    private TextView mTextDefault;
    private TextView mSearchSns;
    /**
     * Last non-empty, trimmed query from onQueryTextChange; it stays null until the user types
     * something.
     */
    private String mSearchStr;
    /**
     * Tab titles from resources, read in onCreate before the pager asks for page titles.
     */
    private String[] mTabs;

    private SnsFragment mSnsFrag;
    private FileFragment mFileFrag;
    private MailListSearchFragment mMailFragment;
    private SearchObjectsFragment mObjectsFragment;

    /**
     * Index of the selected pager page, kept by onPageSelected so searchSns queries the visible
     * tab; it starts at 0.
     */
    private int mPosition;

    private RelativeLayout snsLayout;

    private RelativeLayout mLayoutTag;
    /**
     * Cache key for the joined recent-search string.
     */
    public static final String SEARCH_TAGS = "SearchTags";
    // Separator between recent search tags in the cached string
    private String split = "<##joywok##>";
    public static final String SEARCH_SNS = "Search_sns";

    /**
     * Four fixed pages. getItem returns the fields through the init methods, so the pager and
     * search() always act on the same fragment instances.
     */
    private PagerAdapter mPageAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position) {


            // Page 0 is the SnsFragment stream search, 1 files, 2 mail and 3 objects; any other
            // index falls through to the objects fragment.
            return position == 0 ? initSnsFragment() : position == 1 ? initFileFragment() : position == 2 ? initMailListFragment() : initObjectsFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Falls back to a fixed title when mTabs is missing or has fewer than four entries.
            return mTabs != null && position < mTabs.length ? mTabs[position] : "AAA";
        }
    };
    private TextView searchNumber;

    /**
     * Builds the views, creates all four page fragments, attaches the header views and loads the
     * recent-search list; the search view itself is set up later, in onCreateOptionsMenu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_search);

        // Pages restored by the fragment manager are dropped so the pager asks getItem for the
        // fields built below.
        if (savedInstanceState != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            List<Fragment> restored = getSupportFragmentManager().getFragments();
            if (restored != null) {
                for (Fragment f : restored) {
                    if (f != null && f.getId() == R.id.view_pager) {
                        ft.remove(f);
                    }
                }
            }
            // executePendingTransactions applies the removal at once, before setAdapter below, so
            // the pager finds no old fragments tied to its container id.
            ft.commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        // The layout id only satisfies the ArrayAdapter constructor; getView inflates
        // contact_item_search itself.
        mSearchAdapter = new ContactAdapter(this, android.R.layout.simple_list_item_multiple_choice);

        mActionBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActionBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        snsLayout = (RelativeLayout) findViewById(R.id.rl_sns);

        tv_default_msg2 = findViewById(R.id.tv_default_msg2);
        mTabs = getResources().getStringArray(R.array.app_search_tab);

        mBodyLayout = findViewById(R.id.body_layout);
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // A limit of 3 keeps all four pages alive, so switching tabs does not destroy a fragment's
        // loaded results.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mPageAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        // Each newly selected page re-runs search() with the current mSearchStr, so a tab shows
        // results for the latest query once it is opened.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                mPosition = position;
                search(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The fragments are created here rather than waiting for the pager, because mSnsFrag is
        // needed for addSearchHeaderView just below and search() may reach any page.
        initSnsFragment();
        initFileFragment();
        initMailListFragment();
        initObjectsFragment();

        // Result-count header for the stream page. It starts at zero width and height, so it takes
        // no space when added.
        searchNumber = new TextView(this);
        // Padding is 15dp on the sides, 12dp on top and 3dp on the bottom; at density 2.0,
        // dip2px(15) gives 30 pixels.
        searchNumber.setPadding(dip2px(15), dip2px(12), dip2px(15), dip2px(3));
        searchNumber.setTextColor(0xff999999);
        searchNumber.setTextSize(16);
        searchNumber.setGravity(Gravity.CENTER_VERTICAL);

        searchNumber.setHeight(0);
        searchNumber.setWidth(0);
        mSnsFrag.addSearchHeaderView(searchNumber);


        mTextDefault = (TextView) findViewById(R.id.tv_default_msg);
        mListViewContact = (ListView) findViewById(R.id.listViewContact);
        mSearchSns = (TextView) findViewById(R.id.search_sns);
        mLayoutTag = (RelativeLayout) findViewById(R.id.layoutTag);

        // Must run after mTextDefault is found above, because resetRecentSrearchTags changes its
        // visibility.
        initRecentSearchView();
        mListViewContact.setOnItemClickListener(new MyOnItemClickListener());

        mSearchSns.setOnClickListener(searchSmsListener);
    }


    /**
     * Sends mSearchStr to the fragment of the given page; positions outside 0 to 3 do nothing. The
     * cases are not in numeric order, but each position still maps to its own fragment.
     */
    private void search(int position) {

        switch (position) {
            case 0:
                // Stream search goes through an API path with a page size of 20; the other
                // arguments are passed to the fragment as they are.
                mSnsFrag.setAppURL("/api2/as/search?pagesize=20", 5, mSearchStr);

                break;
            case 1:
                mFileFrag.setSearch(mSearchStr);
                // The query has to be set before reloadAllData so the reload uses it.
                mFileFrag.reloadAllData();

                break;
            case 3:
                mObjectsFragment.search(mSearchStr);

                break;
            case 2:
                mMailFragment.searchMail(mSearchStr);
                break;

        }
    }

    /**
     * Each init method creates its fragment once and returns the same instance afterwards, both
     * for the pager's getItem and for the direct calls in onCreate.
     */
    private SnsFragment initSnsFragment() {
        if (mSnsFrag == null) {
            mSnsFrag = new SnsFragment();
            // Keeps the stream fragment from showing its empty view when a search finds nothing.
            mSnsFrag.canShowEmptyViewOnNoData=false;
        }
        return mSnsFrag;
    }

    private FileFragment initFileFragment() {
        if (mFileFrag == null) {
            mFileFrag = new FileFragment();
            mFileFrag.setSectionedMethod(1);
            mFileFrag.setFileRootType(9);
            // Puts the file fragment into search mode before the pager first shows it.
            mFileFrag.isSearch = true;
        }
        return mFileFrag;
    }

    private MailListSearchFragment initMailListFragment() {
        if (mMailFragment == null) {
            mMailFragment = MailListSearchFragment.newInstance();
            // This local TextView hides the field of the same name and becomes the mail list's
            // header. It is padded 12dp at the bottom, where the stream header uses 3dp.
            TextView searchNumber = new TextView(this);
            searchNumber.setPadding(dip2px(15), dip2px(12), dip2px(15), dip2px(12));
            searchNumber.setTextColor(0xff999999);
            searchNumber.setTextSize(16);
            searchNumber.setGravity(Gravity.CENTER_VERTICAL);

            searchNumber.setHeight(0);
            searchNumber.setWidth(0);
            mMailFragment.addHeadView(searchNumber);
        }
        return mMailFragment;
    }

    private SearchObjectsFragment initObjectsFragment() {
        if (mObjectsFragment == null) {
            mObjectsFragment = SearchObjectsFragment.newInstance();

        }
        return mObjectsFragment;
    }

    /**
     * Recent-search list view and its parsed entries, newest first; both are null until
     * initRecentSearchView and resetRecentSrearchTags have run.
     */
    private ListView mRecentSearchLV = null;
    private List<String> mRecentSearchStrs = null;

    public void initRecentSearchView() {
        mRecentSearchLV = (ListView) findViewById(R.id.lv_recent_search);
        resetRecentSrearchTags();
    }

    /**
     * Rebuilds the recent-search list from the cache. With saved entries it hides both default
     * messages and shows the list. With nothing saved it shows tv_default_msg2 and hides the list.
     * It runs again after every save.
     */
    public void resetRecentSrearchTags() {
        String savedSearchs = readRecentSearchTags();
        boolean hasRecentData = false;

        if (!TextUtils.isEmpty(savedSearchs)) {
            // Pieces that come out empty are dropped in the loop below, so an entry never shows as
            // a blank row.
            String[] tags = savedSearchs.split(split);
            if (tags != null && tags.length > 0) {
                hasRecentData = true;
                tv_default_msg2.setVisibility(View.GONE);
                mTextDefault.setVisibility(View.GONE);
                mRecentSearchLV.setVisibility(View.VISIBLE);
                mRecentSearchStrs = new ArrayList<>();
                for (String tag : tags) {
                    if (!TextUtils.isEmpty(tag)) {
                        mRecentSearchStrs.add(tag);
                    }
                }
                // The header is added only once, because this method runs again after every save
                // and would otherwise stack extra headers.
                if (mRecentSearchLV.getHeaderViewsCount() == 0) {
                    View mRecentSearchHeader = View.inflate(this, R.layout.item_tag, null);
                    TextView textView = (TextView) mRecentSearchHeader.findViewById(R.id.text);
                    textView.setText(R.string.history_search);
                    textView.setTextColor(getResources().getColor(R.color.text_color_01));
                    // Passing false for isSelectable makes the "history" header row not clickable.
                    mRecentSearchLV.addHeaderView(mRecentSearchHeader, null, false);
                }

                // The click listener and adapter are replaced on every rebuild, so they always
                // read the newly built mRecentSearchStrs.
                if (mRecentSearchStrs.size() > 0) {
                    mRecentSearchLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The header shifts row positions by its count. With one header,
                            // position 1 gives i = 0, the newest entry.
                            int i = position - mRecentSearchLV.getHeaderViewsCount();
                            if (i >= 0) {
                                // Passing true submits the query. This fills the contact list
                                // through onQueryTextChange and runs searchSns, which saves the
                                // entry again and moves it to the front.
                                searchView.setQuery(mRecentSearchStrs.get(i), true);
                            }
                        }
                    });
                    mRecentSearchLV.setAdapter(new BaseAdapter() {
                        @Override
                        public int getCount() {
                            return mRecentSearchStrs.size();
                        }

                        @Override
                        public String getItem(int position) {
                            return mRecentSearchStrs.get(position);
                        }

                        @Override
                        public long getItemId(int position) {
                            // Row ids are not used, so every row returns 0.
                            return 0;
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // A new row is inflated on every call and convertView is not reused.
                            View view = View.inflate(SearchActivity.this, R.layout.item_tag, null);
                            TextView textView = (TextView) view.findViewById(R.id.text);
                            textView.setText(getItem(position));
                            return view;
                        }
                    });
                }
            }
        }

        if (!hasRecentData) {
            tv_default_msg2.setVisibility(View.VISIBLE);
            mRecentSearchLV.setVisibility(View.GONE);
        }
    }

    /**
     * Moves newSearch to the front, joins all entries with the separator, writes the result to the
     * cache and rebuilds the list. Example: with [b, a], saving "a" gives [a, b], stored as "a",
     * separator, "b".
     */
    private void saveRecentSearchTags(String newSearch) {
        if (mRecentSearchStrs == null) {
            mRecentSearchStrs = new ArrayList<>();
        }
        // contains and remove compare with equals, so an exact duplicate query keeps only one
        // entry, now at the front.
        if (mRecentSearchStrs.contains(newSearch)) {
            mRecentSearchStrs.remove(newSearch);
        }
        mRecentSearchStrs.add(0, newSearch);

        StringBuffer tags = new StringBuffer();
        for (int i = 0; i < mRecentSearchStrs.size(); i++) {
            String tag = mRecentSearchStrs.get(i);
            // Each entry is trimmed before storing; mSearchStr is already trimmed when it is set.
            tags.append(tag.trim());
            if (i < (mRecentSearchStrs.size() - 1)) {
                tags.append(split);
            }
        }

        // The stored bytes are decoded as UTF-8 by readRecentSearchTags.
        dataHelper.addCacheItem(SearchActivity.SEARCH_TAGS, tags.toString().getBytes());
        resetRecentSrearchTags();
    }

    /**
     * Returns null when nothing is cached or when decoding throws; resetRecentSrearchTags treats
     * both cases as no history.
     */
    private String readRecentSearchTags() {
        String saveSearchStrs = null;
        byte[] bytes = dataHelper.getCacheItem(SearchActivity.SEARCH_TAGS);
        if (bytes != null) {
            try {
                saveSearchStrs = new String(bytes, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return saveSearchStrs;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar up arrow closes the activity.
            case android.R.id.home:
                SearchActivity.this.finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Appends matches to both the per-category lists and mSearchAdapter in a fixed category order,
     * which the section logic depends on. A name matches when its lowercase form, its pinyin
     * initials or its full pinyin contains the lowercased query, so a Latin-letter query can match
     * a Chinese name.
     */
    private void searchData(String search) {
        String s = search.toLowerCase();
        GlobalContact jmUser;
        JMSubscription jms;
        ChatMessage chat;
        GlobalContact gro;
        // Users come first, so the users section always starts at position 0.
        List<GlobalContact> userContacts = GlobalContactDao.getInstance().queryGlobalContactByTypeMask(GlobalContact.DataType.USER);
        if (userContacts != null && userContacts.size() > 0) {
            for (GlobalContact aUser : userContacts) {
                jmUser = aUser;
                PinYinConverter converter = PinYinConverter.shareConverter(this);
                if ((jmUser.name.toLowerCase().indexOf(s) > -1) || (converter.getFirstCharacters(jmUser.name.toLowerCase()).indexOf(s) > -1) || (converter.getFullPinyin(jmUser.name.toLowerCase()).indexOf(s) > -1)) {
                    userList.add(jmUser);
                    mSearchAdapter.add(jmUser);
                }
            }
        }

        // Public subscriptions come second; their order inside the section follows the map's key
        // iteration.
        Map<String, JMSubscription> pubSubMap = JWChatTool.getPubSubscriptionMap();
        if (pubSubMap != null && pubSubMap.size() > 0) {
            Set<String> keySet2 = pubSubMap.keySet();
            for (String st : keySet2) {
                jms = pubSubMap.get(st);
                PinYinConverter converter = PinYinConverter.shareConverter(this);
                if ((jms.name.toLowerCase().indexOf(s) > -1) || (converter.getFirstCharacters(jms.name.toLowerCase()).indexOf(s) > -1) || (converter.getFullPinyin(jms.name.toLowerCase()).indexOf(s) > -1)) {
                    pubList.add(jms);
                    mSearchAdapter.add(jms);
                }
            }
        }

        // App subscriptions come third and are matched the same way as public ones.
        Map<String, JMSubscription> appSubMap = JWChatTool.getAppSubscriptionMap();
        if (appSubMap != null && appSubMap.size() > 0) {
            Set<String> keySet3 = appSubMap.keySet();
            for (String st : keySet3) {
                jms = appSubMap.get(st);
                PinYinConverter converter = PinYinConverter.shareConverter(this);
                if ((jms.name.toLowerCase().indexOf(s) > -1) || (converter.getFirstCharacters(jms.name.toLowerCase()).indexOf(s) > -1) || (converter.getFullPinyin(jms.name.toLowerCase()).indexOf(s) > -1)) {
                    appList.add(jms);
                    mSearchAdapter.add(jms);
                }
            }
        }

        // Chat conversations come fourth. Besides the name, a conversation can match on its last
        // message body.
        List<YoChatContact> list = JWDBHelper.shareDBHelper().queryAllYoChatContact();
        if (list != null && list.size() > 0) {
            for (YoChatContact contact : list) {
                String name = contact.name;
                String msgBody = contact.messageBody;
                PinYinConverter converter = PinYinConverter.shareConverter(this);
                // Conversations with an empty name or empty message body are skipped, even when
                // the other field would match.
                if ((!StringUtils.isEmpty(name)) && (!StringUtils.isEmpty(msgBody))) {
                    if ((msgBody.toLowerCase().indexOf(s) > -1) || (name.toLowerCase().indexOf(s) > -1) || (converter.getFirstCharacters(name.toLowerCase()).indexOf(s) > -1) || (converter.getFullPinyin(name.toLowerCase()).indexOf(s) > -1)) {
                        chat = new ChatMessage();
                        chat.avatar = contact.avatar;
                        chat.name = name;
                        chat.msg = contact.messageBody;
                        chat.bareJID = contact.bareJID;
                        // The system account's conversation is always left out of the results.
                        if (!("system@app." + JWChatTool.DOMAIN).equals(chat.bareJID)) {
                            chatList.add(chat);
                            mSearchAdapter.add(chat);
                        }
                    }
                }
            }
        }

        // Groups come last; a group with a null name is skipped.
        List<GlobalContact> groupContacts = GlobalContactDao.getInstance().queryGlobalContactByTypeMask(GlobalContact.DataType.GROUP);
        if (groupContacts != null && groupContacts.size() > 0) {
            PinYinConverter converter = PinYinConverter.shareConverter(this);
            for (GlobalContact aGro : groupContacts) {
                gro = aGro;
                String name = gro.name;
                if (name != null) {

                    if ((gro.name.toLowerCase().indexOf(s) > -1) || (converter.getFirstCharacters(name.toLowerCase()).indexOf(s) > -1) || (converter.getFullPinyin(name.toLowerCase()).indexOf(s) > -1)) {
                        groupList.add(gro);
                        mSearchAdapter.add(gro);
                    }
                }
            }
        }
    }

    /**
     * Runs the tab search for the query: hides the keyboard, shows the tabbed area, searches the
     * current page and then records the query as a recent search.
     */
    private void searchSns() {
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }

        // The tabbed area stays hidden while typing (see onQueryTextChange) and appears only here.
        snsLayout.setVisibility(View.VISIBLE);

        search(mPosition);

        saveRecentSearchTags(mSearchStr);
    }


    /**
     * Click handler for the "search for" row shown under the typed query; it does the same as
     * submitting.
     */
    View.OnClickListener searchSmsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            searchSns();
        }
    };

    /**
     * Sets up the search field each time the menu is built. It expands the field at once and
     * finishes the activity when the field is detached, so closing the search field leaves the
     * screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        SearchView.SearchAutoComplete autoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        autoComplete.setTextColor(Color.WHITE);
        // Expanding on creation opens the field ready for input as soon as the screen appears.
        MenuItemCompat.expandActionView(menu.findItem(R.id.action_search));
        // Detaching happens when the action view collapses, so collapsing search acts like
        // pressing back.
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewDetachedFromWindow(View v) {
                SearchActivity.this.finish();
            }

            @Override
            public void onViewAttachedToWindow(View v) {
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled here.
                searchSns();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                String keyword = newText.trim();
                // Any non-empty trimmed text runs a new local search; empty text shows the
                // recent-search tag area instead.
                if (!keyword.equals("") && !keyword.isEmpty()) {
                    mListViewContact.setVisibility(View.VISIBLE);
                    mTextDefault.setVisibility(View.GONE);
                    mLayoutTag.setVisibility(View.GONE);
                    // The adapter and all five lists are cleared before searchData, so the section
                    // start positions are counted from an empty state.
                    mSearchAdapter.clear();
                    userList.clear();
                    pubList.clear();
                    appList.clear();
                    chatList.clear();
                    groupList.clear();

                    searchData(keyword);
                    mListViewContact.setAdapter(mSearchAdapter);
                    mSearchSns.setVisibility(View.VISIBLE);
                    mSearchSns.setText(SearchActivity.this.getResources().getString(R.string.app_search_msg) + " “" + keyword + "”");
                    // The query is stored for search() and searchSns, which run later on submit or
                    // tab change.
                    mSearchStr = keyword;
                    // Typing hides the tabbed results again until the next submit.
                    snsLayout.setVisibility(View.GONE);
                } else {
                    mListViewContact.setVisibility(View.GONE);
                    mSearchSns.setVisibility(View.GONE);
                    mTextDefault.setVisibility(View.GONE);
                    mLayoutTag.setVisibility(View.VISIBLE);
                    snsLayout.setVisibility(View.GONE);
                }

                // Returning false leaves the default handling of the text change in place.
                return false;
            }
        });

        return true;
    }

    /**
     * Opens the item behind the tapped contact row and then finishes the search screen.
     */
    class MyOnItemClickListener implements AdapterView.OnItemClickListener {

        // 重写该方法实现单击事件
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Object obj = mSearchAdapter.getItem(position);
            if (obj instanceof GlobalContact) {
                GlobalContact contactObj = (GlobalContact) obj;
                // GlobalContact rows open a user home page or a group detail page, depending on
                // the type string; other types open nothing.
                if ("jw_n_user".equals(contactObj.type)) {
                    XUtil.startHomePage(SearchActivity.this, contactObj.id);
                } else if ("jw_n_group".equals(contactObj.type)) {
                    Intent intent = new Intent(SearchActivity.this, GroupDetailActivity3.class);
                    intent.putExtra("app_id", contactObj.id);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                }

            } else if (obj instanceof JMSubscription) {
                // Both subscription kinds are JMSubscription, so the row position decides which
                // one it is. Example: with 2 users, 3 public and 1 app, positions 2 to 4 are
                // public and position 5 is app.
                if (position >= userList.size() && position < userList.size() + pubList.size()) {//公众号
                    JMSubscription sub = (JMSubscription) mSearchAdapter.getItem(position);
                    PubsubActivity.pubsubWithItem(SearchActivity.this, sub, "pubsub.app." + JWChatTool.DOMAIN);
                } else if (position >= userList.size() + pubList.size() && position < userList.size() + pubList.size() + appList.size()) {//应用号
                    JMSubscription sub = (JMSubscription) mSearchAdapter.getItem(position);
                    PubsubActivity.pubsubWithItem(SearchActivity.this, sub, "app.app." + JWChatTool.DOMAIN);
                }

            } else if (obj instanceof ChatMessage) {
                ChatMessage msg = (ChatMessage) mSearchAdapter.getItem(position);
                // Chat rows are routed by the contents of their JID: pubsub and app JIDs open
                // PubsubActivity, and all others open ChatActivity.
                if (msg.bareJID.contains("pubsub.app." + JWChatTool.DOMAIN)) {
                    Intent intent = new Intent(getApplicationContext(), PubsubActivity.class);
                    intent.putExtra("BareJID", msg.bareJID);
                    startActivity(intent);
                } else if (msg.bareJID.contains("app.app." + JWChatTool.DOMAIN)) {
                    Intent intent = new Intent(getApplicationContext(), PubsubActivity.class);
                    intent.putExtra("BareJID", msg.bareJID);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SearchActivity.this, ChatActivity.class);

                    intent.putExtra("BareJID", msg.bareJID);
                    startActivity(intent);
                }
            }
            // The activity finishes after every tap, including taps that started nothing.
            SearchActivity.this.finish();

        }
    }


    /**
     * Row model for a matched conversation, copied from a YoChatContact in searchData.
     */
    static class ChatMessage {
        String name;
        String msg;
        String avatar;
        String bareJID;
    }

    /**
     * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView textViewSection;
        ImageView imageViewAvatar;
        TextView textViewName;
        TextView textViewDetail;
    }

    /**
     * Draws every kind of result in one layout. A section title is shown on the row where each
     * category starts, and that position comes from the sizes of the five lists.
     */
    public class ContactAdapter extends ArrayAdapter<Object> {
        public ContactAdapter(Context context, int resource) {
            super(context, resource);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.contact_item_search, null);
                holder = new ViewHolder();
                holder.textViewSection = (TextView) convertView.findViewById(R.id.textViewSection);
                holder.imageViewAvatar = (ImageView) convertView.findViewById(R.id.imageViewAvatar);
                holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
                holder.textViewDetail = (TextView) convertView.findViewById(R.id.textViewDetail);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Recycled rows may still show a section title or detail line from an earlier item, so
            // both are hidden first and shown again only where needed.
            holder.textViewSection.setVisibility(View.GONE);
            holder.textViewDetail.setVisibility(View.GONE);

            Object obj = getItem(position);
            JWDataHelper dataHelper = JWDataHelper.shareDataHelper();

            if (obj instanceof GlobalContact) {
                GlobalContact contactObj = (GlobalContact) obj;
                if ("jw_n_user".equals(contactObj.type)) {
                    // Users start at position 0, so the contacts title goes on the first row.
                    if (position == 0) {
                        holder.textViewSection.setVisibility(View.VISIBLE);
                        holder.textViewSection.setText(R.string.contacts);
                    }
                    dataHelper.setImageToView(2, contactObj.avatar.avatar_l, holder.imageViewAvatar, R.drawable.default_avatar, dataHelper.getLayoutSize(holder.imageViewAvatar));
                    holder.textViewName.setText(contactObj.name);

                } else if ("jw_n_group".equals(contactObj.type)) {
                    // Groups start after users, public, app and chat rows. Example: sizes 2, 1, 0
                    // and 3 put the groups title at position 6.
                    if (position == userList.size() + pubList.size() + appList.size() + chatList.size()) {
                        holder.textViewSection.setVisibility(View.VISIBLE);
                        holder.textViewSection.setText(R.string.app_group);
                    }
                    dataHelper.setImageToView(2, contactObj.logo, holder.imageViewAvatar, contactObj.getDefaultImgSrc(), dataHelper.getLayoutSize(holder.imageViewAvatar));
                    holder.textViewName.setText(contactObj.name);
                    holder.textViewDetail.setText(contactObj.tagline != null ? contactObj.tagline : "");
                    holder.textViewDetail.setVisibility(View.VISIBLE);
                }
            } else if (obj instanceof JMSubscription) {
                JMSubscription jms = (JMSubscription) obj;
                if (position == userList.size()) {
                    holder.textViewSection.setVisibility(View.VISIBLE);
                    holder.textViewSection.setText(R.string.contact_sub_account);
                }
                // If there are no public subscriptions, both checks are true at the same position,
                // and the app-account title set second is the one shown. Example: 2 users and 0
                // public gives the app title at position 2.
                if (position == pubList.size() + userList.size()) {
                    holder.textViewSection.setVisibility(View.VISIBLE);
                    holder.textViewSection.setText(R.string.contact_app_account);
                }
                dataHelper.setImageToView(2, jms.logo, holder.imageViewAvatar, R.drawable.default_avatar, dataHelper.getLayoutSize(holder.imageViewAvatar));
                // Subscription names are shown in lowercase.
                holder.textViewName.setText(jms.name.toLowerCase());

            } else if (obj instanceof ChatMessage) {
                ChatMessage chat = (ChatMessage) obj;
                // Chat rows start after users, public subscriptions and app subscriptions.
                if (position == pubList.size() + userList.size() + appList.size()) {
                    holder.textViewSection.setVisibility(View.VISIBLE);
                    holder.textViewSection.setText(R.string.chat_list);
                }
                dataHelper.setImageToView(2, chat.avatar, holder.imageViewAvatar, R.drawable.default_avatar, dataHelper.getLayoutSize(holder.imageViewAvatar));
                holder.textViewName.setText(chat.name);
                holder.textViewDetail.setText(chat.msg);
                holder.textViewDetail.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * There is only one view type, so any recycled row already carries a ViewHolder.
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }

    /**
     * Converts dp to pixels, with the 0.5 added to round to the nearest pixel. Example: 15dp at
     * density 1.5 gives 22.5 + 0.5 = 23.
     */
    public int dip2px(float dpValue) {
        final float scale = this.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}

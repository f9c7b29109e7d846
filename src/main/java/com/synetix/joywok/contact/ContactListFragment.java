/*
 * Shows a contact list in one of three scenes read from the arguments Bundle: the main contacts
 * page loaded from the local contact database for the current domain, a group-member list passed
 * in as JMUsers, or chat participants fetched by sns key. onCreateView checks the arguments, wires
 * the list, letter index bar, pull-to-refresh and an optional header, then calls initData, which
 * picks the loader for the scene. Each loader ends by filling the shared ContactAdapter, which
 * draws a letter section row when the pinyin initial changes. EventBus events received between
 * onCreate and onDestroy trigger reloads or refresh the followed-users list that long clicks read.
 */
package com.synetix.joywok.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.contact.selector.ExtDomainContactActivity;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.data.JMRelation;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.FollowUsersWrap;
import com.synetix.joywok.entity.net.wrap.SnsParticipantWrap;
import com.synetix.joywok.events.GlobalContactUserListRefreshEvent;
import com.synetix.joywok.events.ServerEvent;
import com.synetix.joywok.events.UserEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.AsReq;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.service.GlobalContactSyncService;
import com.synetix.joywok.tools.PinYinConverter;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.view.IndexerBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactListFragment extends Fragment {

    /**
     * Scene codes stored under LIST_TYPE; readAndCheckParameters accepts only these three values
     * and initData dispatches on them.
     */
    public static final int APPLY_SCENE_MAIN_CONTACTS = 1;
    public static final int APPLY_SCENE_GROUP_MEMBERS = 2;
    public static final int APPLY_SCENE_REQ_SNS_PARTICIPANTS = 3;//群参与人员

    /**
     * Bundle keys written by newInstance and read back by readAndCheckParameters.
     */
    public static final String LIST_TYPE = "UserListType";
    public static final String USER_LIST = "JMUserList";
    public static final String INENT_EXTRA_SNS_KEY = "extra_sns_key";


    /**
     * Reused if the ListView already has an adapter, otherwise created in onCreateView; every
     * loader clears and refills it.
     */
    public ContactAdapter mAdapter;

    ListView mListViewContact;
    PinYinConverter converter;
    ContactHeaderView header;
    JWDataHelper helper;
    private int mSceneType;


    /**
     * Set only in the participants scene; an empty key makes readAndCheckParameters fail, so
     * nothing is loaded.
     */
    private String mSnsKey = null;//群聊的sns_key

    private List<String> mFollowUids = null;
    /**
     * Filled by updateMyFollowUids after a follow change event; while it is null, long clicks mark
     * every contact as not followed.
     */
    private List<JMUser> mFollowUsers = null;

    private SwipeRefreshLayout mSwipeLayout;
    SwipeRefreshLayout.OnRefreshListener onRefreshLIstener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A sync is always requested; only the group-member scene sets mUserList, and it has
            // nothing else to reload, so its spinner stops at once, while the other scenes rerun
            // initData and their loaders stop it.
            GlobalContactSyncService.startForSync(getContext());
            if (mUserList != null) {
                mSwipeLayout.setRefreshing(false);
            } else {
                initData();
            }
        }
    };


    /**
     * The user list and sns key are stored only when present; readAndCheckParameters treats a
     * missing list as empty and a missing key as invalid.
     */
    public static ContactListFragment newInstance(int sceneType, ArrayList<JMUser> userList, String snsKey) {
        ContactListFragment frg = new ContactListFragment();
        Bundle b = new Bundle();
        b.putSerializable(ContactListFragment.LIST_TYPE, sceneType);
        if (userList != null) {
            b.putSerializable(ContactListFragment.USER_LIST, userList);
        }
        if (!TextUtils.isEmpty(snsKey)) {
            b.putSerializable(INENT_EXTRA_SNS_KEY, snsKey);
        }
        frg.setArguments(b);
        return frg;
    }


    /**
     * Input of the group-member scene; onRefresh also uses it being non-null to recognise that
     * scene.
     */
    private ArrayList<JMUser> mUserList;//通讯录群成员使用


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contact_list_fragment,
                container, false);

        mListViewContact = (ListView) v.findViewById(R.id.listViewContact);

        Bundle b = getArguments();
        // With invalid arguments the bare layout is returned: no listeners, adapter or data load.
        if (readAndCheckParameters(b)) {

            //字母索引
            IndexerBar indexViewer = (IndexerBar) v.findViewById(R.id.viewIndexer);
            indexViewer.setOnTouchingLetterChangedListener(indexerTouchListener);


            //滑动view
            mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
            mSwipeLayout.setOnRefreshListener(onRefreshLIstener);
            mSwipeLayout.setProgressViewOffset(false, 0, XUtil.dip2px(getActivity(), 24));

            //字母索引高度设为屏幕高度的一半
            DisplayMetrics metric = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
            int height = metric.heightPixels;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indexViewer.getLayoutParams();
            // On a 1920-pixel-high screen the index bar becomes 960 pixels high.
            params.height = height / 2;

            mAdapter = (ContactAdapter) mListViewContact.getAdapter();
            if (mAdapter == null) {
                mAdapter = new ContactAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice);
            }

            helper = JWDataHelper.shareDataHelper();

            mListViewContact.setOnItemClickListener(onItemClickListenerContact);
            mListViewContact.setOnItemLongClickListener(onItemLongClickListener);

            //通讯录首页显示头部View
            if (mSceneType == APPLY_SCENE_MAIN_CONTACTS) {
                // Only the main contacts page gets a header, so header stays null in the other
                // scenes and every use of it checks for null.
                header = new ContactHeaderView(getActivity());
                header.setClickable(false);//屏蔽headview集联的点击事件
                // Added before setAdapter; the header row carries no item, so clicks on it give a
                // null contact, which both click listeners ignore.
                mListViewContact.addHeaderView(header);
            }

            mListViewContact.setAdapter(mAdapter);
            // Needed before initData, because updateAdapter sorts and fills pinyin with this
            // converter.
            converter = PinYinConverter.shareConverter(getActivity());


            initData();
        }


        return v;
    }


    private boolean readAndCheckParameters(Bundle b) {
        mSceneType = (Integer) b.getSerializable(LIST_TYPE);
        switch (mSceneType) {
            case APPLY_SCENE_MAIN_CONTACTS:
                break;
            case APPLY_SCENE_GROUP_MEMBERS:
                //群成员
                mUserList = (ArrayList<JMUser>) b.getSerializable(USER_LIST);
                if (mUserList == null) {
                    // An absent list becomes empty, so initData still takes the group-member path
                    // and simply shows no rows.
                    mUserList = new ArrayList<>();
                }
                break;
            case APPLY_SCENE_REQ_SNS_PARTICIPANTS:
                mSnsKey = b.getString(INENT_EXTRA_SNS_KEY);
                if (TextUtils.isEmpty(mSnsKey)) {
                    return false;
                }
                break;
            default:
                Lg.e("don't support the apply scene !!");
                return false;
        }
        return true;
    }


    /**
     * Runs on the main thread; reloads only on the main page, the one scene backed by the contact
     * database.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(GlobalContactUserListRefreshEvent event) {
        if (this.mSceneType == APPLY_SCENE_MAIN_CONTACTS) {
            initData();
        }
    }

    /**
     * Keeps mFollowUsers current so later long clicks show the right follow state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerEvent(ServerEvent.UserFollowChanged event) {
        updateMyFollowUids();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerEvent(UserEvent.GlobalContactAddUsers event) {
        if (this.mSceneType == APPLY_SCENE_MAIN_CONTACTS) {
            initData();
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //通知刷新页面
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Does nothing unless the fragment is added. Sets the header for the domain type (enterprise
     * shows department and external-contacts entries, any other type shows the follow entries),
     * hides the approval entry, then starts the scene's loader.
     */
    public void initData() {
        if (isAdded()) {
            JMDomain domain = helper.getCurrentDomain();
            if ("jw_domain_enterprise".equals(domain.type)) {
                setViewForEnterDomain();
                if (header != null) {
                    header.showAppLayout();
                }
            } else {
                setViewForExtDomain();
                if (header != null) {
                    header.hintAppLayout();
                }
            }

            if (header != null && header.mApproval != null) {
                header.mApproval.setVisibility(View.GONE);
            }

            switch (mSceneType) {
                case APPLY_SCENE_MAIN_CONTACTS:
                    //更新数据
                    initMainPageData(domain.id);
                    break;
                case APPLY_SCENE_GROUP_MEMBERS:
                    //通讯录群成员
                    updateAdapter(null);
                    break;
                case APPLY_SCENE_REQ_SNS_PARTICIPANTS:
                    //聊天中通讯录
                    reqSnsParticipant();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Requests the chat participants; a cached result, when one is given, goes through the same
     * onSuccess path as the network reply.
     */
    private void reqSnsParticipant() {
        AsReq.participants(getContext(), mSnsKey, new BaseReqCallback<SnsParticipantWrap>() {
            @Override
            public boolean onCachBack(BaseWrap wrap) {
                if (wrap != null) {
                    onSuccess(wrap);
                }
                return true;
            }

            @Override
            public void onSuccess(BaseWrap wrap) {

                // Results arriving after the fragment is detached are dropped.
                if (isDetached()) {
                    return;
                }
                if (wrap == null) {
                    return;
                }

                SnsParticipantWrap snsParticipantWrap = (SnsParticipantWrap) wrap;
                List<GlobalContact> participants = snsParticipantWrap.participants;
                // Each participant is given type jw_n_user because updateAdapter keeps only that
                // type; an empty result leaves the current rows as they are.
                if (participants != null && participants.size() > 0) {
                    for (GlobalContact gc : participants) {
                        gc.type = "jw_n_user";
                        gc.fixUserAvatar();
                    }
                    updateAdapter(participants);
                }
            }

            @Override
            public Class getWrapClass() {
                return SnsParticipantWrap.class;
            }

            @Override
            public void onFailed(String msg) {
                Lg.e("request participants failed/" + msg);
            }

            @Override
            public void onCompleted() {
                mSwipeLayout.setRefreshing(false);
            }
        });
    }


    /**
     * Reads the domain's contacts from the local database on an AsyncTask and shows them on the
     * main thread; an empty domain id loads nothing.
     */
    private void initMainPageData(String domainId) {
        if (TextUtils.isEmpty(domainId)) {
            return;
        }

        AsyncTask<String, Void, List<GlobalContact>> loadDataTask = new AsyncTask<String, Void, List<GlobalContact>>() {
            @Override
            protected List<GlobalContact> doInBackground(String... params) {
                String domainId = params[0];
                List<GlobalContact> users = GlobalContactDao.getInstance().queryUsersInDomain(domainId);
                if (users != null) {
                    for (GlobalContact gc : users) {
                        // Avatar fix-up also runs in the background, before the list reaches the
                        // adapter.
                        gc.fixUserAvatar();
                    }
                }
                return users;
            }

            @Override
            protected void onPostExecute(List<GlobalContact> globalContacts) {
                super.onPostExecute(globalContacts);
                if (isDetached()) {
                    return;
                }
                // An empty or missing result keeps the old rows on screen and starts a full
                // contact sync instead.
                if (globalContacts != null && globalContacts.size() > 0) {
                    refreshData(globalContacts);
                } else {
                    Activity activity = getActivity();
                    if (activity != null) {
                        GlobalContactSyncService.startForSync(getActivity());//数据库返回为空，请求全量globalcontact
                    }
                }
                mSwipeLayout.setRefreshing(false);
            }
        };

        loadDataTask.execute(domainId);
    }

    /**
     * Replaces the rows with datas as given, without the null removal, sorting or type filter of
     * updateAdapter; null or empty input leaves the list unchanged.
     */
    public void refreshData(List<GlobalContact> datas) {
        if (mAdapter != null && datas != null && datas.size() > 0) {
            mAdapter.clear();
            mAdapter.addAll(datas);
            mAdapter.setNotifyOnChange(true);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches the users the current user follows; only a reply with status code 0 replaces
     * mFollowUsers, any other reply keeps the previous list.
     */
    public void updateMyFollowUids() {
        UsersReq.follows(getActivity(), new BaseReqCallback<FollowUsersWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);

                if (wrap != null && wrap.jmStatus != null && wrap.jmStatus.code == 0) {
                    FollowUsersWrap followUsersWrap = (FollowUsersWrap) wrap;
                    mFollowUsers = followUsersWrap.jmUsers;
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public Class getWrapClass() {
                return FollowUsersWrap.class;
            }

        }, false);
    }


    /**
     * Enterprise domain: shows the department and external-contacts entries and hides both follow
     * entries; the click listener is set again on each initData, replacing the previous one.
     */
    private void setViewForEnterDomain() {
        if (header != null) {
            header.mDepartmentLayout.setVisibility(View.VISIBLE);
            header.mExternalContactsLayout.setVisibility(View.VISIBLE);

            header.mExternalContactsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the external-domain user list in view-detail mode.
                    Intent i = new Intent(getActivity(), ExtDomainContactActivity.class);
                    i.putExtra("extra_title", getResources().getString(R.string.contact_external));
                    i.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_EXT_DOMAIN);
                    i.putExtra("extra_data_type", GlobalContact.DataType.USER);
                    i.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_VIEW_DETAIL);
                    getActivity().startActivity(i);
                    getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                }
            });
            header.mFollowedLayout.setVisibility(View.GONE);
            header.mFollowingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Any non-enterprise domain gets the opposite visibility to setViewForEnterDomain.
     */
    private void setViewForExtDomain() {
        if (header != null) {
            header.mDepartmentLayout.setVisibility(View.GONE);
            header.mExternalContactsLayout.setVisibility(View.GONE);
            header.mFollowedLayout.setVisibility(View.VISIBLE);
            header.mFollowingLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Uses the given list when non-null, otherwise the group members converted from mUserList.
     * Null entries are removed in place, the rest sorted by uppercase full pinyin of the name, and
     * only jw_n_user entries are added; a null or empty result leaves the rows unchanged.
     */
    public void updateAdapter(List<GlobalContact> userListReq) {

        List<GlobalContact> userList = null;
        if (userListReq != null) {
            userList = userListReq;
        } else if (mUserList != null) {
            userList = GlobalContact.fromJMUsers(mUserList);
        }

        if (userList != null) {
            //校验传递进来的数据有效性
            for (int i = 0; i < userList.size(); i++) {
                if (userList.get(i) == null) {
                    userList.remove(i);
                    // Steps back after a removal so the element shifted into slot i is checked
                    // too; [a, null, null, b] becomes [a, b].
                    --i;
                }
            }
            if (userList.size() > 0) {
                // Compares full pinyin in upper case, so a name starting "LI" sorts before one
                // starting "WANG" whatever the case of the source.
                Collections.sort(userList, new Comparator<GlobalContact>() {

                    @Override
                    public int compare(GlobalContact lhs, GlobalContact rhs) {
                        String namel = converter.getFullPinyin(lhs.name).toUpperCase();
                        String namer = converter.getFullPinyin(rhs.name).toUpperCase();
                        return namel.compareTo(namer);
                    }
                });
                // Notification stays off while clearing and refilling, so the list redraws once,
                // at the notifyDataSetChanged below.
                mAdapter.setNotifyOnChange(false);
                mAdapter.clear();
                for (GlobalContact user :
                        userList) {
                    if ("jw_n_user".equals(user.type)) {
                        //非真实用户类型不能显示
                        if (TextUtils.isEmpty(user.pinyin)) {
                            // getView and the index bar read the first character of pinyin, so it
                            // is filled here for entries that lack it.
                            user.pinyin = converter.getFullPinyin(user.name).toLowerCase();
                        }
                        mAdapter.add(user);
                    }
                }
                mAdapter.setNotifyOnChange(true);
                mAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Opens the tapped contact's home page by id.
     */
    AdapterView.OnItemClickListener onItemClickListenerContact = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Adapter adapter = adapterView.getAdapter();
            GlobalContact user = (GlobalContact) adapter.getItem(i);
            if (user != null) {
                XUtil.startHomePage(getActivity(), user.id);
            }
        }
    };


    /**
     * Contact of the latest long click, kept after the handler returns.
     */
    private GlobalContact clickContact;
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            Adapter adapter = parent.getAdapter();
            clickContact = (GlobalContact) adapter.getItem(position);
            if (clickContact == null) {
                return false;
            }
            // Copies the follow state from mFollowUsers into the contact's relation before the
            // action menu opens; a contact not found there is shown as not followed.
            if (clickContact.relation == null) {
                clickContact.relation = new JMRelation();
            }
            JMUser followerUser = findFollowUsersById(clickContact.id);
            if (followerUser != null) {
                clickContact.relation.following = followerUser.relation.following;
            } else {
                clickContact.relation.following = 0;
            }
            return ContactOperation.doLongClickUser(getActivity(), clickContact);
        }
    };

    /**
     * Row views cached in each row's tag so recycled rows skip the lookups; userID is set only
     * when a row is first inflated and is left as is on reuse.
     */
    static class ViewHolder {
        TextView textViewName;
        TextView textViewDetail;
        TextView textViewSection;
        CheckBox checkBox1;
        ImageView imageViewAvatar;
        ImageView imageViewLineTop;

        String userID;

    }


    /**
     * Linear search by id; returns null for an empty id or when no follow list has been loaded.
     */
    private JMUser findFollowUsersById(String id) {
        if (mFollowUsers == null || mFollowUsers.size() <= 0 || TextUtils.isEmpty(id)) {
            return null;
        }
        for (int i = 0; i < mFollowUsers.size(); i++) {
            JMUser user = mFollowUsers.get(i);
            if (id.equals(user.id)) {
                return user;
            }
        }
        return null;
    }


    /**
     * Single view type; each row shows an avatar, the name with underscores as spaces, a "title,
     * department" line and, when the pinyin initial differs from the previous row's, a section
     * letter.
     */
    public class ContactAdapter extends ArrayAdapter<GlobalContact> {

        public ContactAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }


        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            View v = convertView;
            final GlobalContact user = getItem(position);
            ViewHolder cache;
            if (v == null) {
                cache = new ViewHolder();
                v = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_item, null);
                cache.textViewName = (TextView) v.findViewById(R.id.textViewName);
                cache.textViewDetail = (TextView) v.findViewById(R.id.textViewDetail);
                cache.textViewSection = (TextView) v.findViewById(R.id.textViewSection);
                cache.checkBox1 = (CheckBox) v.findViewById(R.id.checkBox1);
                cache.imageViewAvatar = (ImageView) v.findViewById(R.id.imageViewAvatar);
                cache.imageViewLineTop = (ImageView) v.findViewById(R.id.imageViewLineTop);

                cache.userID = user.id;
                v.setTag(cache);
            } else {
                cache = (ViewHolder) v.getTag();
            }

            // A recycled row is reset first so the previous contact's avatar is not shown while
            // the new image loads.
            cache.imageViewAvatar.setImageBitmap(null);
            cache.checkBox1.setVisibility(View.GONE);

            // Avatar source order: the contact's own avatar_l, then avatar.avatar_l, then the
            // default drawable.
            if (!TextUtils.isEmpty(user.avatar_l)) {
                helper.setImageToView(2, user.avatar_l, cache.imageViewAvatar, R.drawable.default_avatar);
            } else if (user.avatar != null && !TextUtils.isEmpty(user.avatar.avatar_l)) {
                helper.setImageToView(2, user.avatar.avatar_l, cache.imageViewAvatar, R.drawable.default_avatar);
            } else {
                cache.imageViewAvatar.setImageResource(R.drawable.default_avatar);
            }

            // A missing name is replaced in the item itself, so later redraws show the same
            // placeholder.
            if (user.name == null) user.name = "null:" + user.id;
            String name = user.name.replace("_", " ");
            cache.textViewName.setText(name);


            String title = "";
            if (!StringUtils.isEmpty(user.title)) {
                title = user.title;
            }

            // Title "Engineer" with department "R&D" gives "Engineer, R&D"; a department alone
            // gives just "R&D".
            if (!TextUtils.isEmpty(user.dept_name)) {
                if (!StringUtils.isEmpty(title)) {
                    title = title + ", ";
                }
                title = title + user.dept_name;
            }
            cache.textViewDetail.setText(title);
            cache.textViewDetail.setVisibility(View.VISIBLE);


            char sect = 0;

            // The first row always gets a section: a lowercase initial is made uppercase ('l' - 32
            // = 'L'); anything else, including empty pinyin, becomes '#'.
            if (position == 0) {

                if (user.pinyin.length() > 0) {
                    sect = user.pinyin.charAt(0);
                }

                if (sect >= 'a' && sect <= 'z') {
                    sect -= 32;
                } else {
                    sect = '#';
                }
            } else {
                // Later rows compare first characters with the previous row: the same character
                // means no section; a new lowercase letter shows in upper case; a new non-letter
                // shows none. Previous "li", current "wang" gives 'W'; previous "li", current "lu"
                // gives none.
                int p = position - 1;

                if (user.pinyin.length() > 0) {
                    sect = user.pinyin.charAt(0);
                }
                GlobalContact userPre = getItem(p);

                char sectPre = 0;
                if (userPre.pinyin.length() > 0) sectPre = userPre.pinyin.charAt(0);
                if (sect == sectPre) {
                    sect = 0;
                } else {
                    if (sect >= 'a' && sect <= 'z') {
                        sect -= 32;
                    } else {
                        sect = 0;
                    }
                }

            }

            // sect 0 means no section for this row; the divider line above follows the same rule.
            if (sect > 0) {
                cache.textViewSection.setText(sect + "");
                cache.textViewSection.setVisibility(View.VISIBLE);
                cache.imageViewLineTop.setVisibility(View.VISIBLE);
            } else {
                cache.textViewSection.setVisibility(View.GONE);
                cache.imageViewLineTop.setVisibility(View.GONE);
            }


            return v;

        }


    }

    /**
     * Scrolls to the first row whose pinyin starts with the touched letter, ignoring case; "#"
     * goes to the top and a letter with no match leaves the list where it is.
     */
    IndexerBar.OnTouchingLetterChangedListener indexerTouchListener = new IndexerBar.OnTouchingLetterChangedListener() {

        @Override
        public void onTouchingLetterChanged(String s) {

            if (!s.equalsIgnoreCase("#")) {
                int i = 0;
                for (; i < mAdapter.getCount(); i++) {
                    GlobalContact user = mAdapter.getItem(i);
                    if (user.pinyin != null && user.pinyin.length() > 0 && user.pinyin.substring(0, 1).equalsIgnoreCase(s)) {
                        break;
                    }

                }
                // i equals getCount only when no row matched; the header count is added because
                // setSelection counts header rows as positions.
                if (i < mAdapter.getCount()) {
                    mListViewContact.setSelection(i + mListViewContact.getHeaderViewsCount());
                }
            } else {
                mListViewContact.setSelection(0);
            }
        }
    };

}

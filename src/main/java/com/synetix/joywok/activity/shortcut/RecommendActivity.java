/*
 * Shows a recommendations screen in a two-column grid, with sections for suggested users, groups,
 * files and an activity stream, or shows a one-time welcome page first. Four requests run in
 * parallel, and each can answer from cache and then from the network. Each result is stored in a
 * "cached" list, then a short delayed refresh task copies those lists into the displayed lists and
 * redraws the adapter. The adapter rebuilds its section list from whichever displayed lists are
 * non-empty. Binding the last stream item asks for the next stream page. When all four requests
 * have answered and no section has data, an empty view is shown.
 */
package com.synetix.joywok.activity.shortcut;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMActiveStream;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMGroup;
import com.synetix.joywok.data.JMRelation;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.ActiveStreamListWrap;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.FileListWrap;
import com.synetix.joywok.entity.net.wrap.GroupListWrap;
import com.synetix.joywok.entity.net.wrap.UserListWrap;
import com.synetix.joywok.events.UserEvent;
import com.synetix.joywok.file.FileRecycViewHolder2;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.AsReq;
import com.synetix.joywok.net.FileReq;
import com.synetix.joywok.net.GroupsReq;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.sns.ActiveStreamHelper;
import com.synetix.joywok.sns.SNSItemView;
import com.synetix.joywok.sns.SnsDetailActivity;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.view.adapter.SectionedRecyclerViewAdapter_jw;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecommendActivity extends BaseActionBarActivity {

    /**
     * Page size for the stream request; a network page shorter than this marks the stream as fully
     * loaded.
     */
    private static final int SNS_PAGE_SIZE = 20;

    /**
     * Grid span count: full-width rows use both spans, file cells use one, so files sit two per
     * row.
     */
    private static final int COLUMNS = 2;

    /**
     * Section ids stored in mSections; they also pick the header title and the footer's target
     * screen.
     */
    private static final int SECTION_TYPE_USER = 11;
    private static final int SECTION_TYPE_GROUP = 12;
    private static final int SECTION_TYPE_FILE = 13;
    private static final int SECTION_TYPE_SNS = 14;

    /**
     * View types returned by getSectionItemViewType; they pick the holder class and the span
     * width.
     */
    private static final int ITEM_TYPE_USER = 21;
    private static final int ITEM_TYPE_GROUP = 22;
    private static final int ITEM_TYPE_FILE = 23;
    private static final int ITEM_TYPE_SNS = 24;

    /**
     * Displayed lists (mUsers and the others) are only written by mRefreshTask and read by the
     * adapter; network results go into the mCached* lists first.
     */
    private RecyclerView mRecyclerView = null;
    private RecommendRecycleAdapter mRecycAdapter = new RecommendRecycleAdapter();
    private RecyclerView usersRecycView = null;
    private List<GlobalContact> mUsers = null;
    private List<JMGroup> mGroups = null;
    private List<JMAttachment> mFiles = null;
    private List<JMActiveStream> mActiveStreams = null;

    /**
     * Latest results from the requests. The refresh task copies them into the displayed lists;
     * stream results are moved over and then cleared.
     */
    private List<GlobalContact> mCachedUsers = null;
    private List<JMGroup> mCachedGroups = null;
    private List<JMAttachment> mCachedFiles = null;
    private List<JMActiveStream> mCachedActiveStreams = null;

    /**
     * At most this many groups and files are shown inline; larger lists get a "show all" footer
     * instead.
     */
    private static final int MAX_GROUP_COUNT = 2;
    private static final int MAX_FILE_COUNT = 4;

    private ActiveStreamHelper mActiveStreamHelper = null;
    private JWDataHelper jwDataHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is set by the welcome page's use button, so the welcome page appears until the
        // user taps it once.
        boolean hasShow = Preferences.getBoolean("has_show_recemmend", false);
        if(hasShow){
            showTrueView();
            jwDataHelper = JWDataHelper.shareDataHelper();
        }else{
            showWelcome();
        }


    }

    /**
     * Sets up the real screen and starts all four requests. It runs only when the welcome flag is
     * set, so mRecyclerView stays null on the welcome page.
     */
    private void showTrueView(){
        setContentView(R.layout.act_recommend);

        {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.home_shortcut_recommend);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        GridLayoutManager layoutManager = new GridLayoutManager(this, COLUMNS);
        // The span lookup asks the adapter for each position's width, so headers, footers and
        // full-width items can span both columns.
        SectionedRecyclerViewAdapter_jw.SectionedSpanSizeLookup lookup =
                new SectionedRecyclerViewAdapter_jw.
                SectionedSpanSizeLookup(mRecycAdapter, layoutManager);
        layoutManager.setSpanSizeLookup(lookup);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mRecycAdapter);
        mActiveStreamHelper = new ActiveStreamHelper(this);

        reqDatas();
    }

    /**
     * Removing any pending run before posting merges several results that arrive within 50 ms into
     * one refresh. On the welcome page mRecyclerView is null, so nothing is scheduled.
     */
    private void delayUpdateView(){
        if(mRecyclerView != null){
            mRecyclerView.removeCallbacks(mRefreshTask);
            mRecyclerView.postDelayed(mRefreshTask, 50);
        }
    }

    /**
     * The request callbacks only call this with a non-empty list, so the null check only guards
     * other callers.
     */
    private void setRcmdUsers(List<GlobalContact> users){
        mCachedUsers = users;
        if(mCachedUsers != null){
            delayUpdateView();
        }
    }

    private void setRcmdGroups(List<JMGroup> groups){
        mCachedGroups = groups;
        if(mCachedGroups != null){
            delayUpdateView();
        }
    }

    private void setRcmdFiles(List<JMAttachment> files){
        mCachedFiles = files;
        if(mCachedFiles != null){
            delayUpdateView();
        }
    }

    /**
     * Appends rather than replaces, because the stream is paged; the refresh task moves these
     * items into mActiveStreams and then empties this cache.
     */
    public void addActiveStreamsData(List<JMActiveStream> streams){
        if (mCachedActiveStreams == null){
            mCachedActiveStreams = new ArrayList<JMActiveStream>();
        }
        mCachedActiveStreams.addAll(streams);
        delayUpdateView();
    }

    /**
     * Called before the first network page is added, so cached or earlier items are not shown
     * twice. The adapter is notified only if something was displayed.
     */
    public void cleanActiveStreams(){
        if(mCachedActiveStreams != null){
            mCachedActiveStreams.clear();
        }
        if(mActiveStreams != null){
            mActiveStreams.clear();
            mRecycAdapter.notifyDataSetChanged();
        }
    }

    /********************************
     * req datas
     ********************************/
    private void reqDatas(){
        reqRcmdUsers();
        reqRcmdGroups();
        reqRcmdFiles();
        reqActiveStream();
    }

    /**
     * Each flag records that its request has answered at least once; checkAndShowEmptyViews waits
     * until all four are true.
     */
    private boolean hasReqUsers = false;
    private boolean hasReqGroups = false;
    private boolean hasReqFiles = false;
    private boolean hasReqStreams = false;

    private void reqRcmdUsers(){
        UsersReq.recommendList(this, 0, 10,
                new BaseReqCallback<UserListWrap>(){
            // A cached answer goes through the same path as a network answer, so the first one to
            // arrive fills the screen. Returning true is the value this callback gives back to the
            // request layer.
            @Override
            public boolean onCachBack(BaseWrap bw) {
                onSuccess(bw);
                return true;
            }

            @Override
            public void onSuccess(BaseWrap bw) {
                super.onSuccess(bw);
                if(bw != null){
                    List<GlobalContact> users = ((UserListWrap) bw).jmUsers;
                    // An empty or missing list leaves the previous users in place rather than
                    // clearing them.
                    if(users != null && users.size() > 0){
                        setRcmdUsers(users);
                    }
                }
                // Set even when the wrap is null, so a failed or empty answer still counts toward
                // the empty-view check.
                hasReqUsers = true;
                checkAndShowEmptyViews();
            }

            @Override
            public Class getWrapClass() {
                return UserListWrap.class;
            }
        });
    }

    private void reqRcmdGroups(){
        GroupsReq.recommendList(this, 0,
                20,
                new BaseReqCallback<GroupListWrap>(){
            // Same cache-as-success pattern as the user request.
            @Override
            public boolean onCachBack(BaseWrap bw) {
                onSuccess(bw);
                return true;
            }

            @Override
            public void onSuccess(BaseWrap bw) {
                super.onSuccess(bw);
                if(bw != null){
                    List<JMGroup> groups = ((GroupListWrap) bw).jmGroups;
                    if(groups != null && groups.size() > 0){
                        setRcmdGroups(groups);
                    }
                }
                hasReqGroups = true;
                checkAndShowEmptyViews();
            }

            @Override
            public Class getWrapClass() {
                return GroupListWrap.class;
            }
        });
    }

    private void reqRcmdFiles(){
        FileReq.getRecommendFiles(this, 0,
                new BaseReqCallback<FileListWrap>(){
            // Same cache-as-success pattern. Only the first MAX_FILE_COUNT files are shown inline.
            @Override
            public boolean onCachBack(BaseWrap bw) {
                onSuccess(bw);
                return true;
            }

            @Override
            public void onSuccess(BaseWrap bw) {
                super.onSuccess(bw);
                if(bw != null){
                    List<JMAttachment> files = ((FileListWrap) bw).jmAttachments;
                    if(files != null && files.size() > 0){
                        setRcmdFiles(files);
                    }
                }
                hasReqFiles = true;
                checkAndShowEmptyViews();
            }

            @Override
            public Class getWrapClass() {
                return FileListWrap.class;
            }
        });
    }

    /**
     * Paging state: the next cursor comes from the last network page, isSnsLoadAll stops further
     * paging, and isReqSns blocks a second request while one is in flight.
     */
    private String mSnsNextCursor = null;
    private boolean isSnsLoadAll = false;
    private boolean isReqSns = false;

    private void reqActiveStream(){

        // Binding the last item calls this on every scroll to the end. This guard turns repeat
        // calls into no-ops until the running request completes or paging ends.
        if(isSnsLoadAll || isReqSns){
            return;
        }
        isReqSns = true;
        AsReq.recommendTimeline(this, mSnsNextCursor, 
                SNS_PAGE_SIZE, new BaseReqCallback<ActiveStreamListWrap>(){

                    @Override
                    public boolean onCachBack(BaseWrap bw) {
                        handleActivityStreamResult(true, bw);
                        return true;
                    }

                    @Override
                    public void onSuccess(BaseWrap bw) {
                        super.onSuccess(bw);
                        handleActivityStreamResult(false, bw);
                        // Only the first network answer counts toward the empty-view check; later
                        // pages skip it.
                        if(!hasReqStreams){
                            hasReqStreams = true;
                            checkAndShowEmptyViews();
                        }
                    }

                    @Override
                    public void onCompleted() {
                        // isReqSns is cleared here and not in onSuccess, so a later page can be
                        // requested once this request has finished.
                        super.onCompleted();
                        isReqSns = false;
                    }

                    @Override
                    public Class getWrapClass() {
                        return ActiveStreamListWrap.class;
                    }
                });
    }

    /**
     * Cached answers only append items. Network answers also advance the cursor and can end
     * paging, so a stale cache page never changes the paging state.
     */
    private void handleActivityStreamResult(boolean isCache, BaseWrap activityStreamWrap) {

        // An empty cursor means this network answer is the first page, so anything shown from
        // cache is cleared first.
        if (!isCache && TextUtils.isEmpty(mSnsNextCursor)) {
            cleanActiveStreams();
        }

        if (activityStreamWrap == null) {
            return;
        }

        List<JMActiveStream> jmActiveStreams = ((ActiveStreamListWrap) activityStreamWrap).jmActiveStreams;
        if (jmActiveStreams == null) {
            return;
        }

        int size = jmActiveStreams.size();
        if(!isCache){
            // Example: a network page of 13 items is below 20, so isSnsLoadAll becomes true and no
            // further page is requested. A full page of 20 keeps paging on.
            if(size < SNS_PAGE_SIZE){
                isSnsLoadAll = true;
            }
            mSnsNextCursor = activityStreamWrap.jmStatus.next_cursor;
        }
        // An empty page adds nothing and schedules no refresh.
        if(size > 0){
            addActiveStreamsData(jmActiveStreams);
        }
    }

    /*************************************************
     ********************* views *********************
     *************************************************/

    class RecommendRecycleAdapter extends SectionedRecyclerViewAdapter_jw<MyHeaderHolder, RecyclerView.ViewHolder, MyFooterHolder>{

        /**
         * Section ids for the current displayed data, in a fixed order (users, groups, files,
         * stream). Empty lists are left out, so section indexes shift with the data.
         */
        private List<Integer> mSections = new ArrayList<Integer>();

        @Override
        protected int getSectionCount() {
            mSections.clear();
            if(mUsers != null && mUsers.size() > 0){
                mSections.add(SECTION_TYPE_USER);
            }
            if(mGroups != null && mGroups.size() > 0){
                mSections.add(SECTION_TYPE_GROUP);
            }
            if(mFiles != null && mFiles.size() > 0){
                mSections.add(SECTION_TYPE_FILE);
            }
            if(mActiveStreams != null && mActiveStreams.size() > 0){
                mSections.add(SECTION_TYPE_SNS);
            }
            return mSections.size();
        }

        private int getSectionType(int section){
          return mSections.get(section) ;
        }

        @Override
        protected int getItemCountForSection(int section) {
            int result = 0;
            switch (getSectionType(section)){
                case SECTION_TYPE_USER:
                    //单个RecyclerView, 将整个item全部显示完
                    result = 1;
                    break;
                case SECTION_TYPE_GROUP:
                    if(mGroups.size() >= MAX_GROUP_COUNT){
                        result = MAX_GROUP_COUNT;
                    }else{
                        result = mGroups.size();
                    }
                    break;
                // Files are capped at four and then padded to a multiple of COLUMNS. Example: 3
                // files give 3 % 2 = 1, so the count becomes 4 and the last cell is bound with a
                // null file.
                case SECTION_TYPE_FILE:
                    if(mFiles.size() >= MAX_FILE_COUNT){
                        result = MAX_FILE_COUNT;
                    }else{
                        result = mFiles.size();
                    }
                    if(result > 0 && (result % COLUMNS > 0)){
                        result += 1;
                    }
                    break;
                // The stream is not capped; more items come through paging when the last one is
                // bound.
                case SECTION_TYPE_SNS:
                    result = mActiveStreams.size();
                    break;
            }

            return result;
        }

        @Override
        protected boolean hasHeaderInSection(int section) {
            return true;
        }

        /**
         * The footer is the "show all" link. A user section exists only when mUsers is non-empty,
         * so its footer always shows, while groups and files get one only when items were cut. The
         * stream never has a footer.
         */
        @Override
        protected boolean hasFooterInSection(int section) {
            boolean result = false;
            switch (getSectionType(section)){
                case SECTION_TYPE_USER:
                    result = (mUsers.size() > 0);
                    break;
                case SECTION_TYPE_GROUP:
                    result = (mGroups.size() > MAX_GROUP_COUNT);
                    break;
                case SECTION_TYPE_FILE:
                    result = (mFiles.size() > MAX_FILE_COUNT);
                    break;
                case SECTION_TYPE_SNS:
                    result = false;
                    break;

            }
            return result;
        }

        @Override
        protected int getSectionItemViewType(int section, int position) {
            int result = 0;
            switch (getSectionType(section)){
                case SECTION_TYPE_USER:
                    result = ITEM_TYPE_USER;
                    break;
                case SECTION_TYPE_GROUP:
                    result = ITEM_TYPE_GROUP;
                    break;
                case SECTION_TYPE_FILE:
                    result = ITEM_TYPE_FILE;
                    break;
                case SECTION_TYPE_SNS:
                    result = ITEM_TYPE_SNS;
                    break;
            }
            return result;
        }

        @Override
        protected int getItemSpanSizeForViewType(int viewType) {
            int span = 1;
            switch (viewType){
                case ITEM_TYPE_USER: //fall through
                case ITEM_TYPE_GROUP:
                case ITEM_TYPE_SNS:
                    span = COLUMNS;
                    break;
            }
            return span;
        }

        @Override
        protected MyHeaderHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(RecommendActivity.this,
                    R.layout.item_recyc_recommend_header, null);
            return new MyHeaderHolder(view);
        }

        /**
         * The footer view is built in code as a plain TextView; MyFooterHolder sets its size and
         * text.
         */
        @Override
        protected MyFooterHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
            TextView foot = new TextView(RecommendActivity.this);
            return new MyFooterHolder(foot);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType){
                // The user item's holder creates a nested list and also stores its view in
                // usersRecycView.
                case ITEM_TYPE_USER:
                    holder = newUsersHolder();
                    break;
                case ITEM_TYPE_GROUP:
                    holder = GroupItemHolder.newInstance(RecommendActivity.this, 1);
                    break;
                case ITEM_TYPE_FILE:
                    holder = FileRecycViewHolder2.newInstance(RecommendActivity.this);
                    break;
                case ITEM_TYPE_SNS:
                    holder = mActiveStreamHelper.newHolderInstance();
                    break;
            }
            return holder;
        }

        @Override
        protected void onBindSectionHeaderViewHolder(MyHeaderHolder holder, int section) {
            // The section index is passed so the first header can drop its top margin.
            holder.onBind(section, getSectionType(section));
        }

        @Override
        protected void onBindSectionFooterViewHolder(MyFooterHolder holder, int section) {
            int sectionType = mSections.get(section);
            holder.doBind(sectionType);
        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int section, int position) {
            switch (getSectionItemViewType(section, position)){
                // The nested adapter reads mUsers directly, so rebinding just tells it to redraw
                // from the current list.
                case ITEM_TYPE_USER:
                    RcmdUsersHolder usersHolder = (RcmdUsersHolder)holder;
                    usersHolder.userAdapter.notifyDataSetChanged();
                    break;
                case ITEM_TYPE_GROUP:
                    GroupItemHolder groupHolder = (GroupItemHolder)holder;
                    groupHolder.doBind(mGroups.get(position));
                    break;
                case ITEM_TYPE_FILE:
                    // Padding cells from getItemCountForSection have no file; they are bound with
                    // null.
                    JMAttachment file = null;

                    if(mFiles.size() > position){
                        file = mFiles.get(position);
                    }
                    FileRecycViewHolder2 frHolder = (FileRecycViewHolder2)holder;
                    frHolder.bindData(file, new FileClickListener(frHolder, file));
                    break;
                case ITEM_TYPE_SNS:
                    // True is passed for position 0 to mark the first stream item.
                    JMActiveStream stream = mActiveStreams.get(position);
                    mActiveStreamHelper.bindActiveStreamItemView(stream,
                            holder.itemView,
                            (position == 0),
                            mSnsItemListener);
                    // Binding the last item triggers the next page request; reqActiveStream
                    // ignores the call while a request is running or after the last page.
                    if(position == (mActiveStreams.size() - 1)){
                        reqActiveStream();
                    }
                    break;
            }
        }
    }

    private SNSItemView.SnsItemListener mSnsItemListener = new SNSItemView.SnsItemListener() {
        @Override
        public void onDelete(JMActiveStream item) {
            // The item is removed from both lists, so it does not come back when the refresh task
            // moves cached items over.
            mCachedActiveStreams.remove(item);
            mActiveStreams.remove(item);
            mRecycAdapter.notifyDataSetChanged();
        }

        @Override
        public void onClick(JMActiveStream item) {
            Intent intent = new Intent(RecommendActivity.this, SnsDetailActivity.class);
            intent.putExtra("SnsItem", item);
            startActivity(intent);
        }
    };

    /**
     * Keeps the layout's original top margin so it can restore it for every header except the
     * first.
     */
    class MyHeaderHolder extends RecyclerView.ViewHolder{
        View layView = null;
        TextView tvTitle = null;
        int oriLayTopMargin = 0;
        public MyHeaderHolder(View itemView) {
            super(itemView);
            layView = itemView.findViewById(R.id.lay_header);
            tvTitle = (TextView)itemView.findViewById(R.id.tv_title);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)layView.getLayoutParams();
            // Read once here. onBind overwrites the same params object, so reading it later could
            // return 0.
            oriLayTopMargin = mlp 	.topMargin;

        }

        public void onBind(int secPosition, int secType){
            int topMargin;
            // The first section's header sits flush with the top of the list; later ones keep the
            // gap from the layout.
            if(secPosition == 0){
                topMargin = 0;
            }else{
                topMargin = oriLayTopMargin;
            }
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)layView.getLayoutParams();
            mlp.topMargin = topMargin;

            switch (secType){
                case SECTION_TYPE_USER:
                    tvTitle.setText(R.string.recommend_header_1);
                    break;
                case SECTION_TYPE_GROUP:
                    tvTitle.setText(R.string.recommend_header_2);
                    break;
                case SECTION_TYPE_FILE:
                    tvTitle.setText(R.string.recommend_header_3);
                    break;
                case SECTION_TYPE_SNS:
                    tvTitle.setText(R.string.recommend_header_4);
                    break;
            }
        }
    }

    /**
     * Wraps the horizontal user list. The constructor also sets the activity's usersRecycView, so
     * that field refers to the most recently created holder.
     */
    class RcmdUsersHolder extends RecyclerView.ViewHolder{

        RcmdUserAdapter userAdapter = new RcmdUserAdapter();

        public RcmdUsersHolder(View itemView) {
            super(itemView);
            usersRecycView = (RecyclerView) itemView.findViewById(R.id.recycler_view);
            LinearLayoutManager lm = new LinearLayoutManager(RecommendActivity.this);
            lm.setOrientation(LinearLayoutManager.HORIZONTAL);
            usersRecycView.setLayoutManager(lm);
            usersRecycView.setAdapter(userAdapter);
        }
    }

    /**
     * Item count and binding both read mUsers, which holds at least one user whenever this section
     * exists.
     */
    class RcmdUserAdapter extends RecyclerView.Adapter<UserItemHolder>{

        @Override
        public UserItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return UserItemHolder.newInstance(RecommendActivity.this, 2);
        }

        @Override
        public void onBindViewHolder(UserItemHolder holder, int position) {
            GlobalContact user = mUsers.get(position);
            holder.doBind(user);
        }

        @Override
        public int getItemCount() {
            return mUsers.size();
        }
    }

    private RcmdUsersHolder newUsersHolder(){
        View usersView = View.inflate(this,
                R.layout.item_recyc_recommend_users, null);
        return new RcmdUsersHolder(usersView);
    }

    /**
     * Acts only once all four requests have answered. The one-second delay lets the 50 ms refresh
     * task fill the displayed lists first. The empty view is only ever made visible here, never
     * hidden again.
     */
    private void checkAndShowEmptyViews(){
        if(hasReqUsers && hasReqGroups && hasReqFiles && hasReqStreams){
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // getSectionCount rebuilds mSections from the displayed lists, so zero means
                    // every list is null or empty.
                    if(mRecycAdapter.getSectionCount() == 0){
                        findViewById(R.id.layout_empty_data).setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Shown on first visit only. Choosing "use" stores the flag and restarts this activity so
     * onCreate takes the real-screen path; closing leaves the flag unset.
     */
    private void showWelcome(){
        setContentView(R.layout.act_recommend_wel);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

        findViewById(R.id.bt_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.saveBoolean("has_show_recemmend",true);
                Intent intent = new Intent(RecommendActivity.this, RecommendActivity.class);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Keeps the follow state of a shown recommended user in step with follow changes made
     * elsewhere. It is delivered on the main thread, where the adapter can be touched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(UserEvent.FollowChanged event){
        GlobalContact theUser = null;
        if(mUsers != null && mUsers.size() > 0){
            for(GlobalContact user:mUsers){
                // Matching is by user id; only the first match is updated.
                if(user.id.equals(event.uid)){
                    theUser = user;
                    break;
                }
            }
        }
        if(theUser != null){
            // A user with no relation object gets one, so the following field can be set.
            if(theUser.relation == null){
                theUser.relation = new JMRelation();
            }
            int followedValue = event.followed ? 1 : 0;

            // The value is stored as 1 or 0. The redraw happens only when it actually changes, so
            // repeated events cost nothing.
            if(followedValue != theUser.relation.following){
                theUser.relation.following = followedValue;
                mRecycAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds the holder and file that were bound together. Padding cells pass a null file.
     */
    class FileClickListener implements FileRecycViewHolder2.onFileOperaListener{
        FileRecycViewHolder2 mHolder = null;
        JMAttachment mFile = null;
         FileClickListener(FileRecycViewHolder2 holder, JMAttachment file){
             mHolder = holder;
            mFile = file;
        }

        @Override
        public void onClick(View v) {
            // Builds the same first-four list the section shows, so the file opened is shown with
            // its visible neighbours.
            ArrayList<JMAttachment> showFiles = new ArrayList<>();
            int maxCount = mFiles.size() >= MAX_FILE_COUNT ? MAX_FILE_COUNT : mFiles.size();
            for(int i = 0; i < maxCount; i ++){
                showFiles.add(mFiles.get(i));
            }
            mHolder.generalClickFile(mFile, showFiles);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes long presses, which then do nothing.
            return true;
        }
    }

    private void clickShowAllUsers(){
        Intent intent = new Intent(this, SuggestedUserListActivity.class);
        startActivity(intent);
    }

    private void clickShowAllGroups(){
        Intent intent = new Intent(this, SuggestedGroupListActivity.class);
        startActivity(intent);
    }

    private void clickShowAllFiles(){
        Intent intent = new Intent(this, SuggestedFileListActivity.class);
        startActivity(intent);
    }

    /**
     * Footer for capped sections. The section type is stored at bind time because holders are
     * reused across sections.
     */
    class MyFooterHolder extends RecyclerView.ViewHolder{
        private TextView tv = null;
        private int mSectionType = 0;

        public MyFooterHolder(TextView itemView) {
            super(itemView);
            tv = itemView;
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    DeviceUtil.dip2px(RecommendActivity.this, 38));
            lp.bottomMargin = 3;
            tv.setLayoutParams(lp);
            tv.setText(R.string.show_all_data);
            tv.setGravity(Gravity.CENTER);
            tv.setBackgroundColor(0xffffffff);
        }

        /**
         * The listener is set again on every bind, but it reads mSectionType when clicked, so it
         * follows the latest bind.
         */
        public void doBind(int sectionType){
            mSectionType = sectionType;
            itemView.setOnClickListener(listener);
        }

        private View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // A stream section type matches no case, so a click does nothing.
              switch (mSectionType){
                  case SECTION_TYPE_USER:
                      clickShowAllUsers();
                      break;
                  case SECTION_TYPE_GROUP:
                      clickShowAllGroups();
                      break;
                  case SECTION_TYPE_FILE:
                      clickShowAllFiles();
                      break;
              }
            }
        };
    }

    /**
     * Runs on the UI thread after delayUpdateView. It skips the work once the activity is
     * finishing, to avoid touching views being torn down.
     */
    private Runnable mRefreshTask = new Runnable() {
        @Override
        public void run() {
           if(!isFinishing()){
               if(mCachedUsers != null){
                   // Users, groups and files are copied into new lists, so the adapter keeps its
                   // own lists apart from the cached ones.
                   mUsers = new ArrayList<GlobalContact>(mCachedUsers);
               }
               if(mCachedGroups != null){
                   mGroups = new ArrayList<JMGroup>(mCachedGroups);
               }
               if(mCachedFiles != null){
                   mFiles = new ArrayList<JMAttachment>(mCachedFiles);
               }
               // Stream items are moved, not copied: they are appended to what is shown and the
               // cache is emptied, so each batch is added only once.
               if(mCachedActiveStreams != null){
                   if(mActiveStreams == null){
                       mActiveStreams = new ArrayList<JMActiveStream>();
                   }
                   mActiveStreams.addAll(mCachedActiveStreams);
                   mCachedActiveStreams.clear();
               }
               mRecycAdapter.notifyDataSetChanged();
           }
        }
    };
}

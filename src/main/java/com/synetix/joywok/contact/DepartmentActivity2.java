/*
 * Browses a domain's department tree one level at a time. Each level's subdepartments and members
 * arrive from DepartReq.struct in pages of PAGE_SIZE and are kept in a DataScene, and the
 * breadcrumb list pathList stores the scene of each level passed. Going back through a crumb
 * therefore shows stored lists without refetching, unless that scene's backReloadData flag is set.
 * Tapping a department row builds a fresh scene and pushes a crumb, while tapping a crumb pops
 * crumbs through removePath and doBack. The search box filters the shown level's loaded lists into
 * mDataSceneForSearch, which the sectioned adapter reads instead while isSearching is set.
 */
package com.synetix.joywok.contact;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synetix.joywok.GroupDetailActivity3;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.DataScene;
import com.synetix.joywok.data.Department;
import com.synetix.joywok.data.JMDepartment;
import com.synetix.joywok.data.JMPath;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.DepartStructWrap;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.helper.UIHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.DepartReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.presenter.ObjCreateMUCPresenter;
import com.synetix.joywok.tools.PinYinConverter;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.view.adapter.SectionedRecyclerViewAdapter_jw;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DepartmentActivity2 extends BaseActionBarActivity {
    /**
     * Page size sent as "pagesize". It is also the divisor in hasPageCount, which turns the number
     * of held rows into pages when deciding whether another page may be asked for.
     */
    private static final int PAGE_SIZE = 20;
    private RecyclerView mRecyclerView = null;
    private ProgressBar mProgressBar = null;
    private MenuItem mSearchMenuItem = null;
    private HorizontalScrollView horizontalScrollView;
    private LinearLayout linearLayoutPath;
    private EditText editTextSearch;
    /**
     * Breadcrumbs in display order: index 0 is always the contacts title crumb, and the last entry
     * is the level on screen. Each crumb's dataScene is what clickPath and doBack switch back to.
     */
    private ArrayList<JMPath> pathList;
    /**
     * Running position used only inside refreshPath's loop to tag each crumb view with its index.
     */
    private int index;
    private View emptyView;
    private View layoutBottom;
    private View layoutGroupSpace;
    private View layoutGroupChat;

    /**
     * The level on screen. Every fetch, title and empty-state check reads it, and navigation
     * replaces it rather than clearing it, so scenes kept in pathList retain their loaded rows.
     */
    private DataScene mDataScene = new DataScene();
    /**
     * Filtered copy rebuilt by doSearch on each keystroke. Its lists only reference objects from
     * mDataScene's lists.
     */
    private DataScene mDataSceneForSearch = new DataScene();
    /**
     * Picks which scene the adapter reads through getShowDataScene, and stops scroll-driven paging
     * while true.
     */
    private boolean isSearching = false;
    private JWDataHelper mJWDataHelper = null;

    /**
     * Departments of the signed-in user, copied once in onCreate. isMyTeamButNotRoot matches the
     * shown department against them.
     */
    private List<JMDepartment> myTeams = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_department);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Order matters: views must exist before initPath calls refreshPath, mJWDataHelper must be
        // set before initPath reads the current domain, and initPath must set mDataScene's
        // department before requestPageData reads its gid.
        initMyTeams();
        initViews();

        mJWDataHelper = JWDataHelper.shareDataHelper();
        initPath();
        requestPageData();
    }

    /**
     * Copies the user's departments into myTeams. A null or empty array leaves the list empty,
     * which keeps the bottom bar hidden.
     */
    private void initMyTeams() {
        JMDepartment[] departments = JWDataHelper.shareDataHelper().getUser().depts;
        if (departments != null && departments.length > 0) {
            for (JMDepartment dept : departments) {
                myTeams.add(dept);
            }
        }
    }

    /**
     * Builds the starting breadcrumbs from the optional "DeptPath" extra, then always puts the
     * contacts title crumb in front. With no extra, the result is [contacts, domain].
     */
    private void initPath() {
        pathList = (ArrayList<JMPath>) getIntent().getSerializableExtra("DeptPath");
        JMPath path_0 = new JMPath();
        path_0.name = getString(R.string.contact_title);
        JMPath path_1 = new JMPath();
        path_1.id = mJWDataHelper.getCurrentDomain().name;
        path_1.name = mJWDataHelper.getCurrentDomain().name;
        // With no path passed in, the domain crumb owns the root scene, whose department stays
        // null and is requested with an empty gid. Otherwise only the last passed crumb gets a
        // scene, built from that crumb's name and id. The earlier crumbs keep the scenes that
        // the caller gave them.
        if (pathList == null || pathList.size() == 0) {
            pathList = new ArrayList<JMPath>();
            path_1.dataScene = mDataScene;
            pathList.add(0, path_1);
        } else {
            mDataScene.mDepartment = new Department();
            JMPath path = pathList.get(pathList.size() - 1);
            mDataScene.mDepartment.name = path.name;
            mDataScene.mDepartment.gid = path.id;
            path.dataScene = mDataScene;
        }
        pathList.add(0, path_0);
        refreshPath();
    }

    /**
     * Pushes a crumb for a newly entered department scene. The crumb's name and id come from that
     * department, and it becomes the last, unclickable crumb.
     */
    private void addPath(DataScene dataScene) {
        JMPath path = new JMPath();
        path.name = dataScene.mDepartment.name;
        path.id = dataScene.mDepartment.gid;
        path.dataScene = dataScene;

        pathList.add(path);
        refreshPath();
    }

    /**
     * index is the clicked crumb's position. mDataScene is set to the scene of the crumb just
     * after it, so doBack removes that crumb and everything later and shows the clicked one.
     * Example: for [contacts, domain, A, B], clicking domain (index 1) picks A's scene, removes A
     * and B, and shows domain. When the picked scene has no department, or nothing with a scene
     * remains, doBack returns false and the activity finishes.
     */
    private void clickPath(int index) {
        if (isSearching) {
            isSearching = false;
            if (editTextSearch != null) {
                editTextSearch.setText("");
            }
        }
        mDataScene = pathList.get(index + 1).dataScene;
        boolean result = doBack();
        if (!result) {
            finish();
        }
    }


    /**
     * Finds the crumb for dataScene with pathList.indexOf on a new JMPath carrying the
     * department's name and gid, so the match depends on JMPath's equals. It then drops that crumb
     * and every later one. Example: a match at index 2 of 4 removes 4 - 2 = 2 entries. A scene
     * without a department returns false and leaves the path untouched. A department with no
     * matching crumb still refreshes and returns true.
     */
    private boolean removePath(DataScene dataScene) {
        boolean result = false;
        JMPath path = new JMPath();
        if (dataScene.mDepartment != null) {
            path.name = dataScene.mDepartment.name;
            path.id = dataScene.mDepartment.gid;
            int index = pathList.indexOf(path);
            if (index >= 0) {
                int removeCount = pathList.size() - index;
                for (int i = 0; i < removeCount; i++) {
                    pathList.remove(pathList.size() - 1);
                }
            }
            refreshPath();
            result = true;
        }
        return result;
    }

    /**
     * Scene of the last crumb, or null when the path is empty. The contacts title crumb never gets
     * a scene, so when it is the only crumb left this is null.
     */
    private DataScene getLast() {
        return pathList.size() > 0 ? pathList.get(pathList.size() - 1).dataScene : null;
    }

    /**
     * Rebuilds every crumb view from pathList. Only non-final crumbs get a click listener tagged
     * with their index, and the final one is greyed and loses its drawable. The delayed message
     * then lets the handler scroll the bar so the newest crumb is in view.
     */
    private void refreshPath() {
        linearLayoutPath.removeAllViews();
        index = 0;
        for (JMPath jmPath : pathList) {
            View view = View.inflate(DepartmentActivity2.this, R.layout.item_path, null);
            TextView textView = (TextView) view.findViewById(R.id.textView);
            if (index == pathList.size() - 1) {
                textView.setTextColor(getResources().getColor(R.color.grey_word));
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                view.setTag(index);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPath((Integer) v.getTag());
                    }
                });
            }
            if (!StringUtils.isEmpty(jmPath.name)) {
                textView.setText(jmPath.name);
            } else {
                textView.setText("NULL");
            }
            linearLayoutPath.addView(view);
            index++;
        }
        handler.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * Shows the empty view when the shown level has neither departments nor users, then updates
     * the bottom bar. It reads mDataScene, not the search scene, so an empty search result does
     * not show it.
     */
    private void refreshEmptyView() {
        if (mDataScene.mDepartmentList.size() == 0 && mDataScene.mUserList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        refreshView();
    }

    /**
     * The bottom bar with group space and group chat appears only for a department the user
     * belongs to. layoutBottom is null-checked because onCreateOptionsMenu may also call this.
     */
    private void refreshView() {
        if (layoutBottom != null) {
            int visibility = View.GONE;
            if (isMyTeamButNotRoot()) {
                visibility = View.VISIBLE;
            }
            layoutBottom.setVisibility(visibility);
        }
    }

    /**
     * True only when the shown department has a non-empty gid equal to the id of one of the user's
     * departments with level above 0. A match with level 0 or below does not count.
     */
    private boolean isMyTeamButNotRoot() {
        boolean result = false;
        if (myTeams == null || myTeams.size() <= 0) {
            return result;
        }
        if (mDataScene.mDepartment == null || TextUtils.isEmpty(mDataScene.mDepartment.gid)) {
            return result;
        }
        for (JMDepartment dept : myTeams) {
            if (dept.level > 0 && mDataScene.mDepartment.gid.equals(dept.id)) {
                return true;
            }
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the title on every return to the screen. mDataScene may have changed through
        // navigation since the title was last set.
        changeTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_detail:
                gotoDetail();
                break;
            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Opens a group chat for the shown department. It is reached only from the bottom bar, which
     * isMyTeamButNotRoot shows only when mDataScene.mDepartment is non-null.
     */
    private void startMuc() {
        String type = "jw_n_dept";
        new ObjCreateMUCPresenter(this).startMUCActivity(mDataScene.mDepartment.name, mDataScene.mDepartment.gid, type);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_departdetail, menu);
        refreshView();
        return true;
    }

    private void initViews() {
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //最后一个可见的ITEM
                if (!isSearching) {
                    int lastShowPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    //总的ITEM数量
                    int count = mRecyclerView.getAdapter().getItemCount();
                    if (lastShowPosition == count - 1) {
                        loadNextPage();
                    }
                }
            }
        });
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        editTextSearch = (EditText) findViewById(R.id.editTextSearch);
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        linearLayoutPath = (LinearLayout) findViewById(R.id.linearLayout_path);
        emptyView = findViewById(R.id.empty_view);
        layoutBottom = findViewById(R.id.layout_bottom);
        layoutGroupSpace = findViewById(R.id.layout_group_space);
        layoutGroupChat = findViewById(R.id.layout_group_chat);


        // At the root, the scene has no department or gid, so the tap does nothing. Otherwise the
        // department gid is passed as "app_id".
        layoutGroupSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDataScene.mDepartment == null || TextUtils.isEmpty(mDataScene.mDepartment.gid)) {
                    return;
                } else {
                    Intent intent = new Intent(DepartmentActivity2.this, GroupDetailActivity3.class);
                    intent.putExtra("app_id", mDataScene.mDepartment.gid);
                    startActivity(intent);
                }
            }
        });
        layoutGroupChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMuc();
            }
        });
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                doSearch(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Rebuilds mDataSceneForSearch from the shown level's loaded rows, then redraws. Clearing the
     * text while not searching returns early. Clearing it while searching turns searching off and
     * copies the full lists. When the query starts with a Latin letter and a name does not, the
     * name's full pinyin is compared instead, so a Latin query can match a name in Chinese
     * characters. Matching is a case-insensitive substring test, and each name must be non-empty
     * for charAt(0).
     */
    private void doSearch(String newText) {
        if (!StringUtils.isEmpty(newText)) {
            isSearching = true;
        } else {
            if (!isSearching) {
                return;
            } else {
                isSearching = false;
            }
        }
        mDataSceneForSearch.mDepartmentList.clear();
        mDataSceneForSearch.mUserList.clear();
        if (TextUtils.isEmpty(newText)) {
            mDataSceneForSearch.mDepartmentList.addAll(mDataScene.mDepartmentList);
            mDataSceneForSearch.mUserList.addAll(mDataScene.mUserList);
        } else {
            char firstSC = newText.toLowerCase().charAt(0);
            boolean sPY = (firstSC >= 'a' && firstSC <= 'z');
            String searStr = sPY ? newText.toLowerCase() : newText;
            PinYinConverter pinYinConverter = PinYinConverter.shareConverter(this);
            for (Department depart : mDataScene.mDepartmentList) {
                char firstTC = depart.name.toLowerCase().charAt(0);
                boolean tPY = (firstTC >= 'a' && firstTC <= 'z');
                String tarStr = (sPY && !tPY) ?
                        pinYinConverter.getFullPinyin(depart.name).toLowerCase() :
                        depart.name.toLowerCase();
                if (tarStr.contains(searStr)) {
                    mDataSceneForSearch.mDepartmentList.add(depart);
                }
            }

            for (JMUser user : mDataScene.mUserList) {
                char firstTC = user.name.toLowerCase().charAt(0);
                boolean tPY = (firstTC >= 'a' && firstTC <= 'z');
                String tarStr = (sPY && !tPY) ?
                        pinYinConverter.getFullPinyin(user.name).toLowerCase() :
                        user.name.toLowerCase();
                if (tarStr.contains(searStr)) {
                    mDataSceneForSearch.mUserList.add(user);
                }
            }
        }
        mRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Opens department details. The root level sends no "department_id" extra.
     */
    private void gotoDetail() {
        Intent intent = new Intent(this, DepartDetailActivity.class);
        if (mDataScene.mDepartment != null && !TextUtils.isEmpty(mDataScene.mDepartment.gid)) {
            intent.putExtra("department_id", mDataScene.mDepartment.gid);
        }
        startActivity(intent);
        DepartmentActivity2.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Title is the shown department's name, or the domain name at the root, whose scene has no
     * department.
     */
    private void changeTitle() {
        if (mDataScene.mDepartment != null) {
            setTitle(mDataScene.mDepartment.name);
        } else {
            setTitle(mJWDataHelper.getCurrentDomain().name);
        }
    }

    /**
     * Fetches page mCurrentPage of the shown level and shows the progress bar until the request
     * completes.
     */
    private void requestPageData() {
        // An empty gid requests the domain root. The answer goes to the scene it was asked for,
        // even when another scene is shown by the time it arrives.
        final DataScene dataScene = mDataScene;
        String s = (mDataScene.mDepartment != null) ? mDataScene.mDepartment.gid : "";
        mProgressBar.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<>();
        params.put("pagesize", String.valueOf(PAGE_SIZE));
        params.put("pageno", String.valueOf(mDataScene.mCurrentPage));
        DepartReq.struct(DepartmentActivity2.this, s, params, new BaseReqCallback<DepartStructWrap>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
                DepartmentActivity2.this.mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public Class getWrapClass() {
                return DepartStructWrap.class;
            }

            @Override
            public void onSuccess(BaseWrap baseWrap) {
                super.onSuccess(baseWrap);
                if (baseWrap != null) {
                    DepartStructWrap dsWrap = ((DepartStructWrap) baseWrap);
                    List<Department> depts = (dsWrap.departStruct != null) ? dsWrap.departStruct.depts : null;
                    List<JMUser> users = (dsWrap.departStruct != null) ? dsWrap.departStruct.users : null;
                    // dataScene is the scene captured when the request was made, not the current
                    // mDataScene. The reply therefore fills the level it was asked for.
                    doReqDeptStructBack(dataScene, dsWrap.jmStatus, depts, users);
                }
            }

            @Override
            public void onFailed(String errMsg) {
                super.onFailed(errMsg);
                // Rolls the page counter back to the last page actually held (pages count from
                // 0), so the next scroll to the bottom asks for the failed page again. With 40
                // items held, that is 40 / 20 - 1 = 1.
                dataScene.mCurrentPage = hasPageCount(dataScene) - 1;
                Lg.w("load department data failed!");
            }
        });
    }

    /**
     * Appends a page's rows to dataScene. mTotalNum becomes the larger of the server total and the
     * rows held, so loadNextPage never sees a total below the held count. It clears backReloadData
     * so that going back to this level later does not refetch. It also redraws and refreshes the
     * empty view for mDataScene, which may be a different scene by now.
     */
    private void doReqDeptStructBack(DataScene dataScene, JMStatus jmStatus, List<Department> depts, List<JMUser> users) {
        boolean needRefresh = false;
        if (depts != null) {
            dataScene.mDepartmentList.addAll(depts);
            needRefresh = true;
        }
        if (users != null) {
            dataScene.mUserList.addAll(users);
            needRefresh = true;
        }
        if (needRefresh) {
            if (jmStatus != null) {
                dataScene.mTotalNum = Math.max(jmStatus.total_num, dataScene.mDepartmentList.size() + dataScene.mUserList.size());
            }
            mRecyclerAdapter.notifyDataSetChanged();
        }
        refreshEmptyView();
        dataScene.backReloadData = false;
    }

    // Scrolls the path bar to its right end, retrying until the new crumbs are laid out
    Handler handler = new Handler() {
        // Runs on the main thread, posted by refreshPath and by itself.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean boo = horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
            Lg.d("boo--->" + boo);
            // Tries again every 100 ms as long as fullScroll reports no scroll and the new crumbs
            // still wait for their layout. Once laid out, no scroll means the bar already fits or
            // is at its right end.
            if (!boo && horizontalScrollView.isLayoutRequested()) {
                handler.sendEmptyMessageDelayed(0, 100);
            }
        }
    };

    /**
     * Asks for the next page only when the total is unknown (0) or larger than the rows held, and
     * mCurrentPage differs from the pages held. Example: with 40 rows held, hasPageCount is 2.
     * mCurrentPage 1 becomes 2 and page 2 is requested. While that request is in flight,
     * mCurrentPage 2 equals the count of 2, so further scrolls send no duplicate request.
     */
    private void loadNextPage() {
        int hasTotal = mDataScene.mDepartmentList.size() + mDataScene.mUserList.size();
        if ((mDataScene.mTotalNum == 0 || mDataScene.mTotalNum > hasTotal) && mDataScene.mCurrentPage != hasPageCount(mDataScene)) {
            mDataScene.mCurrentPage++;
            requestPageData();
        }
    }

    /**
     * Number of pages held, rounded up. For example, 45 rows give 45 / 20 = 2 plus 1 for the
     * remainder, so 3. Zero rows give 0.
     */
    private int hasPageCount(DataScene dataScene) {
        int hasTotal = dataScene.mDepartmentList.size() + dataScene.mUserList.size();
        int hasPage = hasTotal / PAGE_SIZE;
        if (hasTotal % PAGE_SIZE > 0) {
            hasPage++;
        }
        return hasPage;
    }

    /**
     * Drops mDataScene's crumb and everything after it, then fades the list out and swaps to the
     * scene of the new last crumb. That scene's stored rows are shown as they are, or are fetched
     * again when backReloadData is set. It returns false when removePath fails or no crumb with a
     * scene remains, which callers treat as leaving the screen.
     */
    private boolean doBack() {
        boolean result = false;
        if (removePath(mDataScene)) {
            final DataScene dataScene = getLast();
            if (dataScene != null) {
                UIHelper.animationFadeOut(DepartmentActivity2.this, mRecyclerView, new Runnable() {
                    @Override
                    public void run() {
                        mDataScene = dataScene;
                        changeTitle();
                        mRecyclerAdapter.notifyDataSetChanged();
                        UIHelper.animationFadeIn(DepartmentActivity2.this, mRecyclerView, null);
                        if (mDataScene.backReloadData) {
                            requestPageData();
                        } else {
                            refreshEmptyView();
                        }
                    }
                });
                result = true;
            }
        }
        return result;
    }

    private void doClickUser(JMUser user) {
        XUtil.startHomePage(DepartmentActivity2.this, user.id);
    }

    private boolean doLongClickUser(JMUser user) {
        return ContactOperation.doLongClickUser(DepartmentActivity2.this, GlobalContact.getContact(user));
    }

    /**
     * Ends any search first so the new level is not filtered. The scene swap runs in the fade-out
     * callback. A fresh DataScene is set before requestPageData so the request captures it, and
     * the redraw then shows an empty list until the page arrives.
     */
    private void doClickDepartment(final Department depart) {
        if (isSearching) {
            isSearching = false;
            if (mSearchMenuItem != null) {
                MenuItemCompat.collapseActionView(mSearchMenuItem);
            }
            if (editTextSearch != null) {
                editTextSearch.setText("");
            }
        }

        Runnable animEndTask = new Runnable() {
            @Override
            public void run() {
                mDataScene = new DataScene();
                mDataScene.mDepartment = depart;

                mRecyclerAdapter.notifyDataSetChanged();
                changeTitle();
                requestPageData();
                UIHelper.animationFadeIn(DepartmentActivity2.this, mRecyclerView, null);
                addPath(mDataScene);
            }
        };
        UIHelper.animationFadeOut(DepartmentActivity2.this, mRecyclerView, animEndTask);
    }

    /**
     * Every adapter callback reads its data through this, so search results and the real level
     * never mix within one layout pass.
     */
    private DataScene getShowDataScene() {
        return isSearching ? mDataSceneForSearch : mDataScene;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView = null;
        TextView textView = null;
        TextView textView2 = null;
        ImageView imageViewJt;

        public ItemViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            textView = (TextView) itemView.findViewById(R.id.textView);
            textView2 = (TextView) itemView.findViewById(R.id.textView2);
            imageViewJt = (ImageView) itemView.findViewById(R.id.imageView_jt);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * One instance per bound row, holding either a department or a user. A click enters the
     * department or opens the user's home page. A long click is consumed only for users.
     */
    class MyItemListener implements View.OnClickListener, View.OnLongClickListener {
        Department mDepart = null;
        JMUser mUser = null;

        MyItemListener(Department depart) {
            mDepart = depart;
            if (mUser != null) {
                throw new IllegalStateException("mDepart and mUser can't have a object at the same time.");
            }
        }

        MyItemListener(JMUser user) {
            mUser = user;
            if (mDepart != null) {
                throw new IllegalStateException("mDepart and mUser can't have a object at the same time.");
            }
        }

        @Override
        public void onClick(View v) {
            if (mDepart != null) {
                doClickDepartment(mDepart);
            } else {
                doClickUser(mUser);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            boolean result = false;
            if (mUser != null) {
                result = true;
                doLongClickUser(mUser);
            }
            return result;
        }
    }

    private RecyclerView.Adapter mRecyclerAdapter = new SectionedRecyclerViewAdapter_jw<HeaderViewHolder, ItemViewHolder, RecyclerView.ViewHolder>() {

        // Zero, one or two sections. Departments come first when present, users second.
        @Override
        protected int getSectionCount() {
            DataScene dataScene = getShowDataScene();
            int count = 0;
            if (dataScene.mDepartmentList.size() > 0) {
                count++;
            }
            if (dataScene.mUserList.size() > 0) {
                count++;
            }
            return count;
        }

        @Override
        protected int getItemCountForSection(int section) {
            DataScene dataScene = getShowDataScene();
            return (section == 0) ? (dataScene.mDepartmentList.isEmpty() ? dataScene.mUserList.size() : dataScene.mDepartmentList.size()) : dataScene.mUserList.size();
        }

        @Override
        protected boolean hasHeaderInSection(int section) {
            DataScene dataScene = getShowDataScene();
            return (dataScene.mDepartmentList.size() > 0 || dataScene.mUserList.size() > 0);
        }

        @Override
        protected boolean hasFooterInSection(int section) {
            return false;
        }

        @Override
        protected HeaderViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
            View header = View.inflate(DepartmentActivity2.this, R.layout.dept_section, null);
            return new HeaderViewHolder(header);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        protected ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(DepartmentActivity2.this, R.layout.item_recyc_department, null);
            return new ItemViewHolder(view);
        }

        @Override
        protected void onBindSectionHeaderViewHolder(HeaderViewHolder holder, int section) {

        }

        @Override
        protected void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section) {

        }

        @Override
        protected void onBindItemViewHolder(ItemViewHolder holder, int section, int position) {
            if (section == 0) {
                DataScene dataScene = getShowDataScene();
                if (dataScene.mDepartmentList.isEmpty()) {
                    bindUserItem(holder, position);
                } else {
                    bindDepartmentItem(holder, position);
                }
            } else {
                bindUserItem(holder, position);
            }
        }

        // A user row shows the title when present, otherwise the description. It gets a long-click
        // listener and hides the arrow, which department rows show.
        private void bindUserItem(ItemViewHolder holder, int position) {
            DataScene dataScene = getShowDataScene();
            JMUser user = dataScene.mUserList.get(position);
            String img = user.avatar.avatar_l;
            String name = user.name;
            String desc = user.desc;
            MyItemListener itemListener = new MyItemListener(user);
            holder.itemView.setOnLongClickListener(itemListener);//加长安监听
            desc = !StringUtils.isEmpty(user.title) ? user.title : desc;
            bindItemView(holder, img, name, desc, itemListener);
            holder.imageViewJt.setVisibility(View.GONE);
        }

        // Guards the position against the department list. An out-of-range position binds nothing
        // and is reported with the user id, the position and the scene.
        private void bindDepartmentItem(ItemViewHolder holder, int position) {
            DataScene dataScene = getShowDataScene();
            if (position < dataScene.mDepartmentList.size()) {
                Department department = dataScene.mDepartmentList.get(position);
                String img = department.logo;
                String name = department.name;
                String desc = department.description;
                MyItemListener itemListener = new MyItemListener(department);
                // Clears any long-click listener left from an earlier user binding, since holders
                // are reused across both row kinds.
                holder.itemView.setOnLongClickListener(null);
                bindItemView(holder, img, name, desc, itemListener);
                holder.imageViewJt.setVisibility(View.VISIBLE);
            } else {
                //上报错误
                Map<String, Object> errmap = new HashMap<String, Object>();
                errmap.put("uid", JWDataHelper.shareDataHelper().getUser().id);
                errmap.put("bindDepartmentItem", "position/" + position);
                errmap.put("dataScene", dataScene);
                reportError(errmap);
            }
        }

        // Serializes the map with the shared Gson instance and reports it through MobclickAgent on
        // an IO thread, off the main thread.
        private void reportError(final Map<String, Object> errmap) {
            Observable.just(0)
                    .observeOn(Schedulers.io())
                    .subscribe(new Action1<Integer>() {

                        @Override
                        public void call(Integer integer) {
                            MobclickAgent.reportError(DepartmentActivity2.this, ObjCache.GLOBAL_GSON.toJson(errmap));
                        }
                    });
        }

        // Binds the shared row layout. The image is loaded only for a non-null URL. The second
        // line is hidden when the text is empty. The click listener replaces any earlier one on
        // the reused view.
        private void bindItemView(ItemViewHolder holder, String img, String name, String desc, MyItemListener itemListener) {
            if (img != null) {
                mJWDataHelper.setImageToView(2, img, holder.imageView, R.drawable.default_avatar, mJWDataHelper.getLayoutSize(holder.imageView));
            }
            holder.textView.setText(name);
            if (TextUtils.isEmpty(desc)) {
                holder.textView2.setVisibility(View.GONE);
            } else {
                holder.textView2.setVisibility(View.VISIBLE);
                holder.textView2.setText(desc);
            }
            holder.itemView.setOnClickListener(itemListener);
        }
    };
}

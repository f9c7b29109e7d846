package com.synetix.joywok.activity.shortcut;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.synetix.joywok.OpenWebViewActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.app.event.EventActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMProxy;
import com.synetix.joywok.data.Todo;
import com.synetix.joywok.data.TodoCategory;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.TodoListWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.PageReqHelper;
import com.synetix.joywok.net.TodoReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.task.TaskDetailActivity;
import com.synetix.joywok.task.batch.BatchTaskDetailActivity;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.TimeUtil;
import com.synetix.joywok.util.XUtil;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

public class WaitTodoActivity extends BaseActionBarActivity {

    /**
     * Tab types; TYPE_FINISH is chosen by the second segment button, and any other button counts
     * as waiting.
     */
    private static final int TYPE_WAITING = 1; //待办
    private static final int TYPE_FINISH = 2;    //已完成
    /**
     * Page size sent to the server and given to each PageReqHelper.
     */
    private static final int TODO_PAGE_SIZE = 20;
    /**
     * Request code for the category filter screen; its result is handled in onActivityResult.
     */
    public static final int REQ_CODE_FILTRATE = 11;

    private int mTodoType = TYPE_WAITING;
    private RecyclerView mRecyclerView = null;
    private SwipeRefreshLayout mSwipeLayout;
    private View mEmptyLayout = null;
    /**
     * Items loaded for the waiting and the finished tab; page results are appended to these, and a
     * fresh first page clears them.
     */
    private List<Todo> mUncompleteTodos = new ArrayList();
    private List<Todo> mCompleteTodos = new ArrayList();
    /**
     * Selected filter categories; null until the filter screen first returns a result, and an
     * empty list means no filter.
     */
    private ArrayList<TodoCategory> mFiltrateCategory = null;
    /**
     * Sort order sent with every page request; it starts false and flips on each tap of the order
     * item, which also swaps that item's icon.
     */
    private boolean mOrderAsc = false;
    private PageReqHelper mUncompleteReqHelper = null;
    private PageReqHelper mCompleteReqHelper = null;
    private int mUncompleteReqGen = 0;
    private int mCompleteReqGen = 0;
    /**
     * Set in onCreateOptionsMenu; the icon update methods assume the menu has already been
     * created.
     */
    private MenuItem mOrderMenuItem = null;
    private MenuItem mFiltrateMenuItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The welcome page keeps showing until its use button stores this flag; closing the page
        // stores nothing, so it shows again on the next visit.
        boolean hasShow = Preferences.getBoolean("has_show_wait_todo", false);
        if (hasShow) {
            showTrueView();
        } else {
            showWelcome();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.todos_order_filtrate, menu);
        mOrderMenuItem = menu.findItem(R.id.menu_item_order);
        mFiltrateMenuItem = menu.findItem(R.id.menu_item_filter);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_item_filter:
                doOnMenuFiltrateClick();
                break;
            case R.id.menu_item_order:
                doOnMenuOrderClick();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQ_CODE_FILTRATE) {
            // A missing extra becomes an empty list, so the filter is cleared and
            // updateMenuFiltrateView can read its size.
            ArrayList<TodoCategory> cates = (ArrayList<TodoCategory>) data.getSerializableExtra("category_filtrate");
            if (cates == null) {
                cates = new ArrayList<>();
            }
            mFiltrateCategory = cates;
            // Reloads both tabs so paging restarts with the new categories, since doRequest reads
            // mFiltrateCategory for every page.
            reqData();
            updateMenuFiltrateView();
        }
    }

    private void doOnMenuOrderClick() {

        // Toggles the order and reloads both tabs from the first page in the new order.
        mOrderAsc = !mOrderAsc;
        updateMenuOrderView();
        reqData();
    }

    private void doOnMenuFiltrateClick() {
        Intent intent = new Intent(this, TodoFiltrateActivity.class);
        // The current filter is passed only when it holds at least one category.
        if (mFiltrateCategory != null && mFiltrateCategory.size() > 0) {
            intent.putExtra("curr_filtrate", mFiltrateCategory);
        }
        startActivityForResult(intent, REQ_CODE_FILTRATE);
    }

    private void updateMenuOrderView() {
        mOrderMenuItem.setIcon(mOrderAsc ? R.drawable.todos_order_1 : R.drawable.todos_order_2);
    }

    private void updateMenuFiltrateView() {
        // Expects mFiltrateCategory to be non-null, which holds because it is called only right
        // after onActivityResult sets it.
        mFiltrateMenuItem.setIcon(mFiltrateCategory.size() > 0 ? R.drawable.todos_filrater_2 : R.drawable.todos_filrater_1);
    }

    private void showTrueView() {
        setContentView(R.layout.act_wait_todo);
        final WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        // ORs the translucent-status flag into the window's existing flags so the other flags are
        // kept.
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.home_shortcut_wait_todo2);
        // Views are set up before the first request because page callbacks call doUpdateDataViews,
        // which needs mEmptyLayout and the adapter.
        initSegmentGroup();
        initViews();
        reqData();
    }

    private void reqData() {
        // Raising both counters first makes every callback of the old helpers stale, so their late
        // pages neither clear nor append to the lists.
        mUncompleteReqGen++;
        mCompleteReqGen++;
        mUncompleteReqHelper = new PageReqHelper(new TodoReqCallback(false), TODO_PAGE_SIZE);
        mCompleteReqHelper = new PageReqHelper(new TodoReqCallback(true), TODO_PAGE_SIZE);
        mUncompleteReqHelper.reqNextPage();
        mCompleteReqHelper.reqNextPage();
    }

    SwipeRefreshLayout.OnRefreshListener onRefreshLIstener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            reReqCurrTypeData();
        }
    };

    /**
     * Refresh reloads only the visible tab; the other tab keeps its list and its helper.
     */
    private void reReqCurrTypeData() {
        if (mTodoType == TYPE_WAITING) {
            mUncompleteReqGen++;
            mUncompleteReqHelper = new PageReqHelper(new TodoReqCallback(false), TODO_PAGE_SIZE);
            mUncompleteReqHelper.reqNextPage();
        } else {
            mCompleteReqGen++;
            mCompleteReqHelper = new PageReqHelper(new TodoReqCallback(true), TODO_PAGE_SIZE);
            mCompleteReqHelper.reqNextPage();
        }
    }

    private void initViews() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mEmptyLayout = findViewById(R.id.layout_empty_data);
        mSwipeLayout.setOnRefreshListener(onRefreshLIstener);
        // Sets the refresh spinner's end offset to 24 dp, converted to pixels for this screen.
        mSwipeLayout.setProgressViewOffset(false, 0, XUtil.dip2px(this, 24));
    }

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Todo todo = (Todo) v.getTag();
            doOnItemClick(todo);
        }
    };

    private View.OnLongClickListener mItemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            Todo todo = (Todo) v.getTag();
            doOnItemLongClick(todo);
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        }
    };


    private void doUpdateDataViews() {

        // Shows the empty layout when the selected tab's list is empty. With a filter active, only
        // the second line shows, with the filtered message. Otherwise the first line shows, and
        // the second line shows the default message on the waiting tab but is hidden, still
        // keeping its space, on the finished tab.
        if ((mTodoType == TYPE_WAITING && mUncompleteTodos.size() == 0) || (mTodoType == TYPE_FINISH && mCompleteTodos.size() == 0)) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            TextView textView1 = (TextView) mEmptyLayout.findViewById(R.id.tv_empty_desc_1);
            TextView textView2 = (TextView) mEmptyLayout.findViewById(R.id.tv_empty_desc_2);
            if (mFiltrateCategory != null && mFiltrateCategory.size() > 0) {
                textView1.setVisibility(View.GONE);
                textView2.setVisibility(View.VISIBLE);
                textView2.setText(R.string.wait_todo_empty_desc_2);
            } else {
                textView1.setVisibility(View.VISIBLE);
                textView2.setVisibility(mTodoType == TYPE_WAITING ? View.VISIBLE : View.INVISIBLE);
                textView2.setText(R.string.wait_todo_empty_desc);
            }
        } else {
            mEmptyLayout.setVisibility(View.GONE);
        }
        // Redraws the rows and stops the refresh spinner whether or not the list is empty.
        mRecyclerAdapter.notifyDataSetChanged();
        if (null != mSwipeLayout) {
            mSwipeLayout.setRefreshing(false);
        }

    }

    private void doOnItemClick(Todo todo) {

        // Opens the item according to its app type; an unknown type, or a third-party application
        // without a URL, opens nothing.
        if ("jw_app_task".equals(todo.app_type)) { //任务

            gotoTask(todo);

        } else if ("jw_app_events".equals(todo.app_type)) {
            gotoEvents(todo);
        } else if ("jw_n_application".equals(todo.app_type) && !TextUtils.isEmpty(todo.url)) { //打开第三方链接
            gotoWebview(todo);
        }

        // An unread item that is still waiting (status 0, read flag 0) is marked read after the
        // click, whatever screen was opened.
        if (todo.status == 0 && todo.read_flag == 0) {
            doSetReadTodo(todo);
        }

    }

    private void doOnItemLongClick(final Todo todo) {

        // Only items with status 0 offer the ignore action; the single menu entry ignores the item
        // whichever index is reported.
        if (todo.status == 0) {
            DialogUtil.showMenuDialog(this, 0,
                    new String[]{getString(R.string.ignore)},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doSetIgnoreTodo(todo);
                        }
                    }
            );
        }

    }

    private void doSetReadTodo(final Todo todo) {
        // Marks the item read locally before the server answers, so the bold text goes at once; a
        // failed request sets the flag back and redraws.
        todo.read_flag = 1;
        mRecyclerAdapter.notifyDataSetChanged();
        TodoReq.setRead(this, todo.id, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
            }

            @Override
            public void onFailed(String message) {
                super.onFailed(message);
                todo.read_flag = 0;
                mRecyclerAdapter.notifyDataSetChanged();
            }
        });
    }

    private void doSetIgnoreTodo(final Todo todo) {

        // The ignore request has an empty callback, so its outcome is not checked, and the item is
        // removed from the visible tab's list straight away.
        TodoReq.setIgnore(this, todo.id, new BaseReqCallback<BaseWrap>() {
        });

        if (mTodoType == TYPE_WAITING) {
            mUncompleteTodos.remove(todo);
        } else {
            mCompleteTodos.remove(todo);
        }
        mRecyclerAdapter.notifyDataSetChanged();
    }

    private void gotoTask(Todo todo) {
        if (!TextUtils.isEmpty(todo.appid)) {
            Intent intent;
            // A flag of 3 opens the batch task detail and any other value opens the single task
            // detail; nothing opens without an app id.
            if (todo.flag == 3) {
                intent = new Intent(this, BatchTaskDetailActivity.class);
            } else {
                intent = new Intent(this, TaskDetailActivity.class);
            }
            intent.putExtra("app_id", todo.appid);
            startActivity(intent);
        }
    }

    private void gotoEvents(Todo todo) {
        if (!TextUtils.isEmpty(todo.appid)) {
            Intent intent = new Intent(this, EventActivity.class);
            intent.putExtra("JMEventID", todo.appid);
            startActivity(intent);
        }
    }

    private void gotoWebview(Todo todo) {
        Intent intent = new Intent(this, OpenWebViewActivity.class);
        intent.putExtra(OpenWebViewActivity.URL, todo.url);
        // A proxy link, when present, is passed along with the URL as a JMProxy with flag 1.
        if (!TextUtils.isEmpty(todo.proxy)) {
            JMProxy proxy = new JMProxy();
            proxy.flag = 1;
            proxy.link = todo.proxy;
            intent.putExtra(OpenWebViewActivity.JM_PROXY, proxy);
        }
        startActivity(intent);
    }


    private void initSegmentGroup() {

        SegmentedGroup segm = (SegmentedGroup) findViewById(R.id.segmented_group);
        segm.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int type = checkedId == R.id.segm_bt_2 ? TYPE_FINISH : TYPE_WAITING;
                // Switching tabs only redraws from the list already loaded; it sends no request.
                if (mTodoType != type) {
                    mTodoType = type;
                    doUpdateDataViews();
                }
            }
        });
    }

    /**
     * The adapter keeps no data of its own; it reads whichever list belongs to the selected tab.
     */
    private RecyclerView.Adapter<MyViewHolder> mRecyclerAdapter = new RecyclerView.Adapter<MyViewHolder>() {

        private List<Todo> mData = null;

        @Override
        public int getItemCount() {
            // getItemCount also picks mData, which onBindViewHolder reads, so binding relies on
            // the count having been taken after the last tab change.
            mData = mTodoType == TYPE_WAITING ? mUncompleteTodos : mCompleteTodos;
            return mData != null ? mData.size() : 0;
        }

        @Override
        public WaitTodoActivity.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(WaitTodoActivity.this, R.layout.item_recyc_wait_todo, null);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            Todo todo = mData.get(position);
            holder.bindData(todo);
            // Binding the last row of the waiting tab asks its helper for the next page; for
            // example, with 20 items, binding position 19 triggers it. The finished tab is paged
            // only by reqData and refresh, which fetch its first page.
            if (position == mData.size() - 1 && mTodoType == TYPE_WAITING) {
                mUncompleteReqHelper.reqNextPage();
            }
        }
    };


    private class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView titleTv = null;
        private TextView timeTv = null;
        private TextView contentTv = null;
        private TextView fromTv = null;
        private ImageView imageView = null;

        public MyViewHolder(View itemView) {
            super(itemView);

            titleTv = (TextView) itemView.findViewById(R.id.tv_title);
            timeTv = (TextView) itemView.findViewById(R.id.tv_time);
            contentTv = (TextView) itemView.findViewById(R.id.tv_content);
            fromTv = (TextView) itemView.findViewById(R.id.tv_from);
            imageView = (ImageView) itemView.findViewById(R.id.iv_image);
        }

        public void bindData(Todo todo) {
            titleTv.setText(TextUtils.isEmpty(todo.title) ? "" : todo.title);
            timeTv.setText(TimeUtil.fromatSecond("MM/dd HH:mm", todo.created_at));
            contentTv.setText(TextUtils.isEmpty(todo.desc) ? "" : todo.desc);
            boolean setBold = false;
            // Content is bold only for an unread item that is still waiting, the same condition
            // that marks the item read on click.
            if (todo.status == 0 && todo.read_flag == 0) {
                setBold = true;
            }
            contentTv.getPaint().setFakeBoldText(setBold);

            String iconUrl = null;
            if (todo.userinfo != null && todo.userinfo.avatar != null) {
                todo.userinfo.type = "jw_n_user";
                todo.userinfo.fixUserAvatar();
                iconUrl = todo.userinfo.avatar_l;
            }
            // Falls back to the app logo when the user avatar is empty, and to the default avatar
            // when neither exists.
            if (TextUtils.isEmpty(iconUrl) && todo.appsinfo != null && !TextUtils.isEmpty(todo.appsinfo.logo)) {
                iconUrl = todo.appsinfo.logo;
            }

            if (!TextUtils.isEmpty(iconUrl)) {
                JWDataHelper.shareDataHelper().setImageToView(2, iconUrl, imageView, R.drawable.default_avatar);
            } else {
                imageView.setImageResource(R.drawable.default_avatar);
            }

            String from = "";
            if (todo.appsinfo != null && !TextUtils.isEmpty(todo.appsinfo.name)) {
                from = String.format(getString(R.string.todo_from), todo.appsinfo.name);
            }

            fromTv.setText(from);

            itemView.setTag(todo);
            itemView.setOnClickListener(mItemClickListener);
            itemView.setOnLongClickListener(mItemLongClickListener);
        }

    }

    /**
     * 待办分页请求回调
     */
    private class TodoReqCallback extends PageReqHelper.PageReqCallback {

        /**
         * Selects the list and generation counter this callback belongs to; true means the
         * finished tab.
         */
        private boolean completed = false;
        private final int gen;

        TodoReqCallback(boolean completed) {
            this.completed = completed;
            // Takes the generation at construction, so a callback must be made after its counter
            // is raised, as reqData and reReqCurrTypeData do.
            this.gen = completed ? mCompleteReqGen : mUncompleteReqGen;
        }

        /**
         * A callback of a helper that reqData or a refresh has replaced changes no list.
         */
        private boolean isStale() {
            return gen != (completed ? mCompleteReqGen : mUncompleteReqGen);
        }

        @Override
        public void doClearOnNewDataOverrideCache() {
            // A stale callback must not clear the list, or an old reply could empty the list the
            // new helper is filling.
            if (isStale()) {
                return;
            }
            if (completed) {
                mCompleteTodos.clear();
            } else {
                mUncompleteTodos.clear();
            }
        }

        @Override
        public void doRequest(int pageno, RequestCallback callback) {

            String categories = null;
            // Joins the selected category keys with commas; for example, keys a, b and c give
            // "a,b,c". With no filter, categories stays null.
            if (mFiltrateCategory != null && mFiltrateCategory.size() > 0) {
                StringBuffer buf = new StringBuffer();
                int size = mFiltrateCategory.size();
                for (int i = 0; i < size; i++) {
                    buf.append(mFiltrateCategory.get(i).key);
                    if (i != size - 1) {
                        buf.append(",");
                    }
                }
                if (buf.length() > 0) {
                    categories = buf.toString();
                }
            }
            // Every page request sends the order and filter as they stand when that page is
            // requested.
            TodoReq.todoList2(WaitTodoActivity.this, completed, mOrderAsc, categories, pageno, TODO_PAGE_SIZE, callback);
        }

        @Override
        public Class getWrapClass() {
            return TodoListWrap.class;
        }

        @Override
        public int onPageBack(BaseWrap wrap) {
            // A stale reply adds nothing and returns 0 as its page size.
            if (isStale()) {
                return 0;
            }
            int theSize = 0;
            if (wrap != null) {
                List<Todo> todos = ((TodoListWrap) wrap).todos;
                if (todos != null) {
                    theSize = todos.size();
                    if (theSize > 0) {
                        if (completed) {
                            mCompleteTodos.addAll(todos);
                        } else {
                            mUncompleteTodos.addAll(todos);
                        }
                    }
                }
            }
            doUpdateDataViews();
            return theSize;
        }
    }

    /**
     * 新手显示的待办欢迎页
     */
    private void showWelcome() {
        setContentView(R.layout.act_wait_todo_wel);
        final WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the flag, then starts a fresh copy of this screen and closes this one, so
                // onCreate runs again and shows the real view.
                Preferences.saveBoolean("has_show_wait_todo", true);
                Intent intent = new Intent(WaitTodoActivity.this, WaitTodoActivity.class);
                startActivity(intent);
                finish();
            }
        };

        findViewById(R.id.bt_use).setOnClickListener(listener);
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

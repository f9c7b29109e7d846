package com.synetix.joywok.task;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMTodo;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.TaskTodoListWrap;
import com.synetix.joywok.entity.net.wrap.TaskTodoWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.view.RoundProgressBar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TaskTodoActivity extends BaseActionBarActivity {

    private JMTask mTask;
    private JMUser myself;
    private ArrayList<JMTodo> mTodos;
    private ListView mListView;
    private View mDefaultLayout;
    private View mAddTodo;
    private View mHeadView;
    /**
     * Set only after the server confirms a completion, so the next addSection call can tell that a
     * completion just happened.
     */
    private boolean isDone = false;

    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    private TaskOperating mTaskOperating;
    /**
     * The value 3 is set only for the creator of a task in jw_task_unaccept; it keeps the add
     * button visible but disables both checkboxes.
     */
    private int powerType = 0; //等于0 表示无权限，等于1 表示接收人的权限，等于2表示创建人权限
    private HeadHolder headHolder = new HeadHolder();
    /**
     * Generation counter for the header animation thread; each setHeadData call increments it so
     * older threads see a mismatch and stop.
     */
    private int mNumber = 0;
    /**
     * Cleared by either network callback of loadData; the delayed handler message reads it.
     */
    private boolean isLoading = true; //默认第一次进来是加载着状态
    private SwipeRefreshLayout mSwipeLayout;

    /**
     * Runs 500 ms after the first load starts and shows the spinner only if that load is still
     * pending, so a fast response never flashes it.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (isLoading) {
                mSwipeLayout.setRefreshing(true);
            }
        }
    };

    /**
     * A pull-to-refresh passes type 1, so cached data is not applied and only the network result
     * replaces the list.
     */
    SwipeRefreshLayout.OnRefreshListener onRefreshLIstener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadData(1);
        }
    };

    /**
     * Divider entry shared across reloads; addSection removes and re-inserts this same instance so
     * the list never holds two of them.
     */
    private JMTodo sectionTodo = new JMTodo();
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_todo);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.task_todo_activity_title);

        myself = helper.getUser();
        mTask = (JMTask)getIntent().getSerializableExtra(JMTask.class.getSimpleName());
        mTask.isShowAnim = false;
        mTaskOperating = new TaskOperating(TaskTodoActivity.this, mTask);
        // Must run before init, because init and the adapter read powerType to set the add button
        // and the checkboxes.
        checkType();
        init();
    }


    /**
     * Computes powerType from whether the current user is an assignee (1) or the creator (2), then
     * narrows it by task status: running or overdue tasks keep it, unaccepted tasks give 3 to the
     * creator and 0 to others, and every other status gives 0.
     */
    public void checkType(){
        int type = 0;
        for(JMUser user : mTask.accepts){
            if(myself.id.equals(user.id)){
                type = 1;
            }
        }

        // Assignee takes precedence, so a user who is both assignee and creator gets 1 here.
        if(type == 0){
            if(myself.id.equals(mTask.creator.id)){
                type = 2;
            }
        }
        if("jw_task_ing".equals(mTask.status) || "jw_task_overdue".equals(mTask.status)){
            powerType = type;
        }else if("jw_task_unaccept".equals(mTask.status)){
            // In the unaccepted case the creator check is repeated without the assignee guard, so
            // a creator who is also an assignee still gets 3.
            if(myself.id.equals(mTask.creator.id)){
                type = 2;
            }
            if(type == 2){
                powerType = 3;
            }else{
                powerType = 0;
            }
        }else{
            powerType = 0;
        }
    }

    /**
     * Wires the views, adds the header above the list, starts the first load, and hides the add
     * button for users without permission.
     */
    public void init(){

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(onRefreshLIstener);

        mAddTodo = findViewById(R.id.fabView);
        mDefaultLayout = findViewById(R.id.default_layout);
        mListView = (ListView)findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);

        mHeadView =  View.inflate(this, R.layout.task_todo_headview, null);
        initHeadView(mHeadView);
        mListView.addHeaderView(mHeadView);
        loadData(0);
        handler.sendEmptyMessageDelayed(0, 500L);
        if(powerType == 0){
            mAddTodo.setVisibility(View.GONE);
        }
        mAddTodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TaskTodoActivity.this, AddTaskTodoActivity.class);
                intent.putExtra(JMTask.class.getSimpleName(), mTask);
                // Uses the same request code as the detail screen, so onActivityResult reloads
                // after either one reports a change.
                startActivityForResult(intent, TODOS_CHANGED);
            }
        });
    }


    /**
     * Colors the progress ring by task status, then fills the avatar group that matches the
     * assignee count; statuses not listed leave the ring's color untouched.
     */
    public void initHeadView(View convertView){
        headHolder.mRoundProgressBar1 = (RoundProgressBar)convertView.findViewById(R.id.roundProgressBar1);
        headHolder.mRoundProgressBar1.setCricleColor(0xFFD1D1D1);
        if("jw_task_ing".equals(mTask.status) || "jw_task_confirm".equals(mTask.status)){
            headHolder.mRoundProgressBar1.setCricleProgressColor(0xFF269220);
        }
        else if("jw_task_overdue".equals(mTask.status) || "jw_task_overcom".equals(mTask.status)){
            headHolder.mRoundProgressBar1.setCricleProgressColor(0xFFEB3B00);
        }
        else if("jw_task_complete".equals(mTask.status)){
            headHolder.mRoundProgressBar1.setCricleProgressColor(0xFF3E71DC);
        }
        else if("jw_task_unaccept".equals(mTask.status) || "jw_task_pause".equals(mTask.status)){
            headHolder.mRoundProgressBar1.setCricleProgressColor(0xFF999999);
        }

        headHolder.mTaskName = (TextView)convertView.findViewById(R.id.task_name);
        headHolder.mTaskDescription = (TextView)convertView.findViewById(R.id.description);

        headHolder.mHeadOne_1  = (ImageView) convertView.findViewById(R.id.iv_head_one_1);
        headHolder.mHeadTwo_1 = (ImageView) convertView.findViewById(R.id.iv_head_two_1);
        headHolder.mHeadTwo_2 = (ImageView) convertView.findViewById(R.id.iv_head_two_2);
        headHolder.mHeadThree_1 = (ImageView) convertView.findViewById(R.id.iv_head_three_1);
        headHolder.mHeadThree_2 = (ImageView) convertView.findViewById(R.id.iv_head_three_2);
        headHolder.mHeadThree_3 = (ImageView) convertView.findViewById(R.id.iv_head_three_3);
        headHolder.mHeadFour_1 = (ImageView) convertView.findViewById(R.id.iv_head_four_1);
        headHolder.mHeadFour_2 = (ImageView) convertView.findViewById(R.id.iv_head_four_2);
        headHolder.mHeadFour_3 = (ImageView) convertView.findViewById(R.id.iv_head_four_3);
        headHolder.mHeadFour_4 = (ImageView) convertView.findViewById(R.id.iv_head_four_4);

        headHolder.mHeadOne_1.setVisibility(View.GONE);
        headHolder.mHeadTwo_1.setVisibility(View.GONE);
        headHolder.mHeadTwo_2.setVisibility(View.GONE);
        headHolder.mHeadThree_1.setVisibility(View.GONE);
        headHolder.mHeadThree_2.setVisibility(View.GONE);
        headHolder.mHeadThree_3.setVisibility(View.GONE);
        headHolder.mHeadFour_1.setVisibility(View.GONE);
        headHolder.mHeadFour_2.setVisibility(View.GONE);
        headHolder.mHeadFour_3.setVisibility(View.GONE);
        headHolder.mHeadFour_4.setVisibility(View.GONE);

        // Each layout group has a fixed number of slots; with five or more assignees only the
        // first four are shown.
        if(mTask.accepts.length == 1){
            headHolder.mHeadOne_1.setVisibility(View.VISIBLE);
            String logo = mTask.accepts[0].avatar.avatar_l;
            helper.setImageToView(4, logo, headHolder.mHeadOne_1, R.drawable.default_avatar);
        }else if(mTask.accepts.length == 2){
            headHolder.mHeadTwo_1.setVisibility(View.VISIBLE);
            headHolder.mHeadTwo_2.setVisibility(View.VISIBLE);
            String logo = mTask.accepts[0].avatar.avatar_l;
            helper.setImageToView(4, logo, headHolder.mHeadTwo_1, R.drawable.default_avatar);
            logo = mTask.accepts[1].avatar.avatar_l;
            helper.setImageToView(4, logo, headHolder.mHeadTwo_2, R.drawable.default_avatar);
        }else if(mTask.accepts.length == 3){
            headHolder.mHeadThree_1.setVisibility(View.VISIBLE);
            headHolder.mHeadThree_2.setVisibility(View.VISIBLE);
            headHolder.mHeadThree_3.setVisibility(View.VISIBLE);
            String logo = mTask.accepts[0].avatar.avatar_l;
            helper.setImageToView(4, logo, headHolder.mHeadThree_1, R.drawable.default_avatar);
            logo = mTask.accepts[1].avatar.avatar_l;
            helper.setImageToView(4, logo, headHolder.mHeadThree_2, R.drawable.default_avatar);
            logo = mTask.accepts[2].avatar.avatar_l;
            helper.setImageToView(4, logo, headHolder.mHeadThree_3, R.drawable.default_avatar);
        }else if(mTask.accepts.length >= 4){
            headHolder.mHeadFour_1.setVisibility(View.VISIBLE);
            headHolder.mHeadFour_2.setVisibility(View.VISIBLE);
            headHolder.mHeadFour_3.setVisibility(View.VISIBLE);
            headHolder.mHeadFour_4.setVisibility(View.VISIBLE);
            String logo = mTask.accepts[0].avatar.avatar_l;
            helper.setImageToView(4, logo, headHolder.mHeadFour_1, R.drawable.default_avatar);
            logo = mTask.accepts[1].avatar.avatar_l;
            helper.setImageToView(4, logo, headHolder.mHeadFour_2, R.drawable.default_avatar);
            logo = mTask.accepts[2].avatar.avatar_l;
            helper.setImageToView(4, logo, headHolder.mHeadFour_3, R.drawable.default_avatar);
            logo = mTask.accepts[3].avatar.avatar_l;
            helper.setImageToView(4, logo, headHolder.mHeadFour_4, R.drawable.default_avatar);
        }

        // mTodos is still null at this point, so this only draws the header from the counts
        // carried in the intent's task.
        addSection();

    }

    /**
     * Restarts the ring animation from 0 to the task's progress and rewrites the name and summary
     * text.
     */
    public void setHeadData(){
        mNumber++;
        final int num = mNumber;
        final int progress = mTask.progress;
        mTask.isShowAnim = true;
        // Animates the progress ring; a newer call bumps mNumber and stops this one
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Steps one percent every 20 ms, so a progress of 75 takes about 1.5 s to reach
                // its value.
                int p = 0;
                while (p < progress) {
                    p = p + 1;
                    if(num != mNumber){
                        break;
                    }
                    headHolder.mRoundProgressBar1.setProgress(p);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        t.start();

        headHolder.mTaskName.setText(mTask.name);
        String s = getResources().getString(R.string.task_todo_msg);
        s = String.format(s, mTask.todos_complete_num + "/" + mTask.todos_num);
        s = s + "， ";

        String ss = getResources().getString(R.string.task_toto_progress_msg);
        ss = String.format(ss,mTask.progress);

        ss = ss + "%";
        s = s + ss;

        headHolder.mTaskDescription.setText(s);
    }


        public void addSection(){

        if(mTodos != null){
            // Removed before scanning so the divider is neither counted nor found as a completed
            // entry.
            mTodos.remove(sectionTodo);
            int position = -1;
            for(int i=0; i< mTodos.size(); i++){
                if(mTodos.get(i).status == 1){
                    position = i;
                    break;
                }
            }

            if(position != -1){
                mTodos.add(position, sectionTodo);
                if(isDone){
                    isDone =false;
                    if(position == 0){
                        mTaskOperating.complete(null);
                    }
                }
            }

            if(position != -1){
                mTask.todos_num = mTodos.size()-1;
                mTask.todos_complete_num = mTask.todos_num - position;
                float f = (float)mTask.todos_complete_num/(float)mTask.todos_num;
                // Adding 0.5 before the int cast rounds half up, so 2 of 3 (66.67) becomes 67 and
                // 1 of 3 becomes 33.
                mTask.progress = (int) (f*100+0.5);
            }else{
                mTask.todos_num = mTodos.size();
                mTask.todos_complete_num = 0;
                mTask.progress = 0;
            }
        }
        setHeadData();
    }

    public boolean todoCancelPower(JMTodo todo){
        if(powerType == 0 || powerType == 3){
            return false;
        }else if(myself.id.equals(mTask.creator.id) || myself.id.equals(todo.creator_id)
                || (todo.doer != null && myself.id.equals(todo.doer.id)) ){
            return true;
        }
        return false;
    }


    /**
     * type 0 is the first load and accepts cached data; any other value waits for the network
     * only.
     */
    public void loadData(final int type) {
        TaskReq.todoList(this, mTask.id, new BaseReqCallback<TaskTodoListWrap>() {
            @Override
            public boolean onCachBack(BaseWrap baseWrap) {
                // An empty cached list is ignored so it cannot replace the list or show the empty
                // view before the network reply.
                if(type == 0 && baseWrap != null){

                    List<JMTodo> todos = ((TaskTodoListWrap)baseWrap).jmTodos;
                    if(todos != null && todos.size() > 0 ){
                        mTodos = new ArrayList<JMTodo>(todos);
                        todosDataSetChanged();
                    }
                }

                return true;
            }

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                // Clearing the flag here keeps the delayed handler from turning the spinner on
                // after the reply.
                isLoading = false;
                mSwipeLayout.setRefreshing(false);
                if(wrap != null){

                    List<JMTodo> todos = ((TaskTodoListWrap)wrap).jmTodos;
                    // A missing list leaves the current mTodos and header untouched; an empty one
                    // clears them.
                    if(todos != null){
                        mTodos = new ArrayList<JMTodo>(todos);
                        todosDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                isLoading = false;
                mSwipeLayout.setRefreshing(false);
            }

            @Override
            public Class getWrapClass() {
                return TaskTodoListWrap.class;
            }
        });
    }

    /**
     * Sorts, places the divider, toggles the empty view and redraws the list. Every change to
     * mTodos goes through here.
     */
    public void todosDataSetChanged(){
        if(mTodos != null && mTodos.size() > 0){
            Collections.sort(mTodos, new Comparator<JMTodo>() {
                @Override
                public int compare(JMTodo arg0, JMTodo arg1) {
                    return (arg0.status - arg1.status);
                }
            });
            addSection();
            mDefaultLayout.setVisibility(View.GONE);
        }else{
            mDefaultLayout.setVisibility(View.VISIBLE);
            // Still called when empty so the header drops to 0 of 0.
            addSection();
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Request code shared by the add and detail screens; the two keys name the extras sent to the
     * detail screen.
     */
    public static final int TODOS_CHANGED = 66;
    public static final String TODO_POSITION = "TodoPosition";
    public static final String TODO_LIST = "TodoList";
    /**
     * Counts include the divider entry. getItem and getItemId are unused placeholders returning
     * null and 0.
     */
    BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mTodos != null?mTodos.size():0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if(convertView == null || convertView.getTag() == null){
                holder = new ViewHolder();
                convertView = View.inflate(TaskTodoActivity.this,R.layout.item_task_todo,null);
                holder.mLayoutUndone = convertView.findViewById(R.id.layout_undone);
                holder.mLayoutComplete = convertView.findViewById(R.id.layout_complete);
                holder.mCheckBox1 = (CheckBox)convertView.findViewById(R.id.checkBox1);
                holder.mCheckBox2 = (CheckBox)convertView.findViewById(R.id.checkBox2);
                holder.mTextTodo1 = (TextView)convertView.findViewById(R.id.text_todo1);
                holder.mTextTodo2 = (TextView)convertView.findViewById(R.id.text_todo2);
                holder.mCompleteDate = (TextView)convertView.findViewById(R.id.complete_date);
                holder.mTextTodo2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //设置中间线
                holder.mTextTodo2.getPaint().setAntiAlias(true); //设置抗锯齿
                convertView.setTag(holder);

                holder.mCheckBox1.setOnCheckedChangeListener(checkedCompleteListener);
                holder.mCheckBox2.setOnCheckedChangeListener(checkedUncompleteListener);

                // powerType does not change after onCreate, so setting clickability once per
                // inflated row holds for every position it is reused for. Level 1 can tick and
                // untick, level 2 can only untick.
                if(powerType == 0) {
                    holder.mCheckBox1.setClickable(false);
                    holder.mCheckBox2.setClickable(false);
                }else if(powerType == 1){
                    holder.mCheckBox1.setClickable(true);
                    holder.mCheckBox2.setClickable(true);
                }else if(powerType == 2){
                    holder.mCheckBox1.setClickable(false);
                    holder.mCheckBox2.setClickable(true);
                }else if(powerType == 3){
                    holder.mCheckBox1.setClickable(false);
                    holder.mCheckBox2.setClickable(false);
                }


                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position the row was last bound to from its holder, since the
                        // listener is attached once and the row is reused.
                        ViewHolder hol = (ViewHolder) v.getTag();
                        if(hol != null){
                            Intent intent = new Intent(TaskTodoActivity.this, TaskTodoDetailActivity.class);
                            intent.putExtra(TODO_POSITION, hol.position);
                            // Sends the whole list, including the divider entry, together with the
                            // clicked index.
                            intent.putExtra(TODO_LIST, mTodos);
                            intent.putExtra(JMTask.class.getSimpleName(), mTask);
                            startActivityForResult(intent, TODOS_CHANGED);
                        }
                    }
                });
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            holder.position = position;
            holder.mCheckBox1.setTag(position);
            holder.mCheckBox2.setTag(position);
            final JMTodo todo = mTodos.get(position);
            // An entry with no id is drawn as the divider, using a new view instead of the
            // holder's row.
            if(todo.id == null){
                convertView = View.inflate(TaskTodoActivity.this,R.layout.task_todo_section,null);
                TextView tv = (TextView)convertView.findViewById(R.id.text);

                String s = getResources().getString(R.string.task_todo_completed_msg);
                // Entries after the divider are the completed ones; with 6 entries and the divider
                // at index 2 this shows 3.
                s = String.format(s,mTodos.size() - position - 1);
                tv.setText(s);
            }else{
                if(todo.status == 0){
                    // Unchecking triggers checkedCompleteListener with false, which it ignores, so
                    // rebinding never sends a request.
                    holder.mCheckBox1.setChecked(false);
                    holder.mLayoutUndone.setVisibility(View.VISIBLE);
                    holder.mLayoutComplete.setVisibility(View.GONE);
                    holder.mTextTodo1.setText(todo.content);
                }else if(todo.status == 1){
                    if(todoCancelPower(todo)){
                        holder.mCheckBox2.setChecked(true);
                        holder.mCheckBox2.setClickable(true);
                    }else{
                        holder.mCheckBox2.setChecked(false);
                        holder.mCheckBox2.setClickable(false);
                    }
                    holder.mLayoutUndone.setVisibility(View.GONE);
                    holder.mLayoutComplete.setVisibility(View.VISIBLE);
                    holder.mTextTodo2.setText(todo.content);

                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Calendar calendar = Calendar.getInstance();
                    // complete_at is in seconds, so it is multiplied by 1000 for Calendar, which
                    // uses milliseconds, and then shown in the device's default time zone.
                    calendar.setTimeInMillis((long) todo.complete_at * 1000L);
                    String ymd = formatter.format(calendar.getTime());
                    if(todo.doer != null){
                        holder.mCompleteDate.setText(todo.doer.name + " " + ymd);
                    }else{
                        holder.mCompleteDate.setText(ymd);
                    }
                }
            }

            return convertView;
        }
    };

    class ViewHolder{
        View mLayoutUndone;
        View mLayoutComplete;
        CheckBox mCheckBox1;
        CheckBox mCheckBox2;
        TextView mTextTodo1;
        TextView mTextTodo2;
        TextView mCompleteDate;

        int position;

    }

    class HeadHolder{
        RoundProgressBar mRoundProgressBar1;
        TextView mTaskName;
        TextView mTaskDescription;
        ImageView mHeadOne_1;
        ImageView mHeadTwo_1;
        ImageView mHeadTwo_2;
        ImageView mHeadThree_1;
        ImageView mHeadThree_2;
        ImageView mHeadThree_3;
        ImageView mHeadFour_1;
        ImageView mHeadFour_2;
        ImageView mHeadFour_3;
        ImageView mHeadFour_4;

    }

    CompoundButton.OnCheckedChangeListener checkedCompleteListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                final int position = (Integer) buttonView.getTag();
                final JMTodo doto = mTodos.get(position);
                JWDialog.showDialog(TaskTodoActivity.this, 0, getResources().getString(R.string.app_waiting));
                TaskReq.completeTodo(TaskTodoActivity.this, mTask.id, doto.id, new BaseReqCallback<TaskTodoWrap>() {
                    @Override
                    public void onSuccess(BaseWrap wrap) {
                        super.onSuccess(wrap);
                        if(wrap != null){
                            JMTodo to = ((TaskTodoWrap)wrap).jmTodo;
                            if(to != null){
                                isDone = true;
                                mTodos.remove(position);
                                mTodos.add(position,to);
                                todosDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String msg) {
                        super.onFailed(msg);
                        // The box stays ticked and the list unchanged after a failure; only a
                        // toast is shown.
                        Toast.makeText(getApplicationContext(),"ERROR",Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public Class getWrapClass() {
                        return TaskTodoWrap.class;
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        JWDialog.dismissDialog(null);
                    }
                });
                // Set as soon as the request is sent, without waiting for the reply.
                setResult(RESULT_OK);
            }
        }
    };

    CompoundButton.OnCheckedChangeListener checkedUncompleteListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(!isChecked){
                final int position = (Integer) buttonView.getTag();
                final JMTodo todo = mTodos.get(position);
                if(todoCancelPower(todo)){
                    todo.status = 0;
                    todosDataSetChanged();
                    JWDialog.showDialog(TaskTodoActivity.this, 0, getResources().getString(R.string.app_waiting));
                    TaskReq.uncompleteTodo(TaskTodoActivity.this, mTask.id, todo.id,new BaseReqCallback<BaseWrap>() {
                        @Override
                        public void onCompleted() {
                            super.onCompleted();
                            JWDialog.dismissDialog(null);
                        }

                        @Override
                        public void onSuccess(BaseWrap wrap) {
                            super.onSuccess(wrap);
                            // A reply that arrives but reports failure is routed to onFailed so
                            // the local change is undone.
                            if (wrap != null && !wrap.isSuccess()) {
                                onFailed(wrap.getErrorMsg());
                            }
                        }

                        @Override
                        public Class getWrapClass() {
                            return BaseWrap.class;
                        }

                        @Override
                        public void onFailed(String msg) {
                            super.onFailed(msg);
                            todo.status = 1;
                            todosDataSetChanged();
                            Toast.makeText(getApplicationContext(),"ERROR",Toast.LENGTH_SHORT).show();
                        }
                    } );
                    setResult(RESULT_OK);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A change made on the add or detail screen triggers a network-only reload and is passed
        // on to this screen's caller.
        if(requestCode == TODOS_CHANGED && resultCode == RESULT_OK){
            loadData(1);
            setResult(RESULT_OK);
        }
    }
}

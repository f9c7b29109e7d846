package com.synetix.joywok.task;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMTodo;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.TaskTodoWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 项目与任务 -> 项目 -> Todo 项
 */
public class TaskTodoDetailActivity extends BaseActionBarActivity {
    private ImageView mDelete;
    private ImageView mUpdate;
    private ImageView mComplete;
    private ImageView mCancelComplete;
    private ImageView mUp;
    private ImageView mDown;
    private TextView mTextContent;
    private TextView mTextCreator;
    private TextView mTextComplete;
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    private int mPosition;
    private JMUser myself;
    private ArrayList<JMTodo> mTodos;
    private JMTodo mTodo;
    private JMTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo_detail);
        // Falls back to the first entry when the extra is absent.
        mPosition = getIntent().getIntExtra("TodoPosition", 0);
        mTodos = (ArrayList<JMTodo>) getIntent().getSerializableExtra("TodoList");
        mTask = (JMTask) getIntent().getSerializableExtra("JMTask");
        init();
    }

    public void init() {

        myself = helper.getUser();
        // A tap on the background closes the screen, while the action buttons handle their own
        // taps.
        findViewById(R.id.root_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mDelete = (ImageView) findViewById(R.id.iv_delete);
        mUpdate = (ImageView) findViewById(R.id.iv_update);
        mComplete = (ImageView) findViewById(R.id.iv_complete);
        mCancelComplete = (ImageView) findViewById(R.id.iv_cancel_complete);
        mUp = (ImageView) findViewById(R.id.iv_up);
        mDown = (ImageView) findViewById(R.id.iv_down);
        mTextContent = (TextView) findViewById(R.id.text_content);
        mTextCreator = (TextView) findViewById(R.id.text_todo_creator);
        mTextComplete = (TextView) findViewById(R.id.text_todo_complete);

        mDelete.setOnClickListener(clickListener);
        mUpdate.setOnClickListener(clickListener);
        mComplete.setOnClickListener(clickListener);
        mCancelComplete.setOnClickListener(clickListener);
        mUp.setOnClickListener(clickListener);
        mDown.setOnClickListener(clickListener);
        setData();
    }

    public void setData() {
        JMTodo todo = mTodos.get(mPosition);

        // An entry without an id (the divider row) is dropped from the list, and the entry that
        // moves into the same index is shown; past the end the dropped entry is still shown.
        if (todo.id == null) {
            mTodos.remove(todo);
            if (mPosition < mTodos.size()) {
                todo = mTodos.get(mPosition);
            }
        }

        mTodo = todo;
        todoCancelPower(todo);
        mTextContent.setText(todo.content);
        // The creator line is only written when the contact lookup returns a user; otherwise the
        // previous text stays.
        GlobalContact user =  GlobalContactDao.getInstance().queryOrReqUserById(this, todo.creator_id);
        if (user != null) {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Calendar calendar = Calendar.getInstance();
            // created_at is in seconds, and the 1000L factor turns it into milliseconds using long
            // arithmetic.
            calendar.setTimeInMillis(todo.created_at * 1000L);
            String ymd = formatter.format(calendar.getTime());
            String s = getResources().getString(R.string.task_todo_add_item_msg);
            s = String.format(s, user.name, ymd);
            mTextCreator.setText(s);
        }
        if (todo.status == 1 && todo.doer != null) {
            mTextComplete.setVisibility(View.VISIBLE);
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(todo.complete_at * 1000L);
            String ymd = formatter.format(calendar.getTime());
            String s = getResources().getString(R.string.task_todo_completed_item_msg);
            s = String.format(s, todo.doer.name, ymd);
            mTextComplete.setText(s);
        } else {
            mTextComplete.setVisibility(View.GONE);
        }

    }


    public void todoCancelPower(JMTodo todo) {
        mDelete.setVisibility(View.GONE);
        mUpdate.setVisibility(View.GONE);
        mComplete.setVisibility(View.GONE);
        mCancelComplete.setVisibility(View.GONE);

        if ("jw_task_ing".equals(mTask.status) || "jw_task_overdue".equals(mTask.status)) {  //如果状态 == 进行中或已逾期
            //todo 已经完成
            if (todo.status == 1) {
                //如果当前用户是 任务的创建者、todo的创建者 或 todo的完成者
                if (myself.id.equals(mTask.creator.id) || myself.id.equals(todo.creator_id) || (todo.doer != null && todo.doer.id.equals(myself.id))) {
                    mCancelComplete.setVisibility(View.VISIBLE);
                }
            }
            //todo没有完成
            else if (todo.status == 0) {
                //如果 todo的创建者 == 当前用户
                if (myself.id.equals(todo.creator_id)) {
                    mDelete.setVisibility(View.VISIBLE);
                    mUpdate.setVisibility(View.VISIBLE);
                }
                //如果是负责人，完成todo
                for (JMUser dog : mTask.accepts) {
                    if (myself.id.equals(dog.id)) {
                        mComplete.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if ("jw_task_unaccept".equals(mTask.status) && todo.status == 0) { //如果状态 == 未接受
            //如果 todo的创建者 == 当前用户
            if (myself.id.equals(todo.creator_id)) {
                mDelete.setVisibility(View.VISIBLE);
                mUpdate.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows a waiting dialog, then sends the delete for mTodo.id. On a non-null reply the entry is
     * removed and the previous one is shown: deleting index 2 of 5 leaves 4 entries and shows
     * index 1. Deleting index 0 gives -1 and finishes the screen. onCompleted dismisses the
     * dialog.
     */
    private void deleteTodo() {
        JWDialog.showDialog(TaskTodoDetailActivity.this, 0, getResources().getString(R.string.app_waiting));
        TaskReq.deleteTodo(this, mTodo.id, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    Toast.makeText(getApplicationContext(),R.string.task_confirm_deletion_todo_msg_success,Toast.LENGTH_SHORT).show();
                    // remove(int) removes by index, so the entry at the current position goes, not
                    // a matching object.
                    mTodos.remove(mPosition);
                    mPosition--;
                    if (mPosition >= 0) {
                        setData();
                    } else {
                        finish();
                    }
                }
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }
        });
    }


    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set on every button, even up and down, so the caller is always told the list may
            // have changed.
            setResult(RESULT_OK);
            switch (v.getId()) {
                case R.id.iv_delete:
                    new AlertDialogPro.Builder(TaskTodoDetailActivity.this).setMessage(R.string.task_confirm_deletion_todo_msg).setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteTodo();
                        }
                    }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
                    break;
                case R.id.iv_update:
                    Intent intent = new Intent(TaskTodoDetailActivity.this, AddTaskTodoActivity.class);
                    intent.putExtra("JMTask", mTask);
                    intent.putExtra("JMTodo", mTodo);
                    startActivityForResult(intent, 66);
                    break;
                case R.id.iv_complete: //完成
                    JWDialog.showDialog(TaskTodoDetailActivity.this, 0, getResources().getString(R.string.app_waiting));
                    TaskReq.completeTodo(TaskTodoDetailActivity.this, mTask.id, mTodo.id, new BaseReqCallback<TaskTodoWrap>() {
                        @Override
                        public void onSuccess(BaseWrap wrap) {
                            super.onSuccess(wrap);
                            if (wrap != null) {
                                // The cast relies on the reply being a TaskTodoWrap, the class
                                // getWrapClass names.
                                JMTodo to = ((TaskTodoWrap) wrap).jmTodo;

                                if (to != null) {
                                    mTodos.remove(mPosition);
                                    mTodos.add(mPosition, to);
                                    setData();
                                }
                            }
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

                        @Override
                        public void onFailed(String msg) {
                            super.onFailed(msg);
                            Toast.makeText(getApplicationContext(),"ERROR",Toast.LENGTH_SHORT).show();
                        }
                    });

                    break;
                case R.id.iv_cancel_complete:
                    // The status is set to 0 locally and the view is redrawn right after the
                    // request is sent, without waiting for the reply. A failure shows a toast
                    // and restores the local status to 1.
                    final JMTodo todo = mTodo;
                    todo.status = 0;
                    JWDialog.showDialog(TaskTodoDetailActivity.this, 0, getResources().getString(R.string.app_waiting));
                    TaskReq.uncompleteTodo(TaskTodoDetailActivity.this, mTask.id, todo.id, new BaseReqCallback<BaseWrap>() {
                        @Override
                        public void onCompleted() {
                            super.onCompleted();
                            JWDialog.dismissDialog(null);
                        }

                        @Override
                        public void onSuccess(BaseWrap wrap) {
                            super.onSuccess(wrap);
                            // A reply that arrives but reports failure is sent to onFailed, so the
                            // local status is restored as well.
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
                            Toast.makeText(getApplicationContext(),"ERROR",Toast.LENGTH_SHORT).show();
                            todo.status = 1;
                            setData();
                        }
                    });

                    setData();
                    break;
                case R.id.iv_down:
                    if (mPosition < mTodos.size() - 1) {
                        mPosition++;
                    }
                    setData();
                    break;

                case R.id.iv_up:
                    // Stops at the first entry, mirroring the down button.
                    if (mPosition > 0) {
                        mPosition--;
                    }
                    setData();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 66 && resultCode == RESULT_OK) {
            if (data != null) {
                JMTodo todo = (JMTodo) data.getSerializableExtra("JMTodo");
                if (todo != null) {
                    mTodos.remove(mPosition);
                    mTodos.add(mPosition, todo);
                    setData();
                    setResult(RESULT_OK);
                }
            }

        }
    }
}

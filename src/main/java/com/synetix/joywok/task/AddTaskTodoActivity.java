package com.synetix.joywok.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMTodo;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.JMTaskTodoWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;

import org.apache.commons.lang3.StringUtils;

public class AddTaskTodoActivity extends BaseActionBarActivity {
    private EditText mEditText;
    private ImageView mCancel,mDone;
    private JMTask mTask = null;
    private JMTodo mTodo = null;
    private String mText = null;
    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_task_todo);
        // Any of these extras may be missing, and the resulting nulls decide which branch the done
        // button takes.
        mTask = (JMTask)getIntent().getSerializableExtra("JMTask");
        mTodo = (JMTodo)getIntent().getSerializableExtra("JMTodo");
        mText = getIntent().getStringExtra("ItemText");
        init();
    }

    public void init() {
        // A tap outside the editor closes the screen only when the trimmed text is empty.
        // Otherwise it just hides the keyboard, so typed text is never dropped silently.
        findViewById(R.id.root_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = mEditText.getText().toString().trim();
                if (content.isEmpty()) {
                    finish();
                }
                else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        mEditText = (EditText)findViewById(R.id.edit_text);
        mCancel = (ImageView)findViewById(R.id.iv_cancel);
        mDone = (ImageView)findViewById(R.id.iv_done);
        mCancel.setOnClickListener(clickListener);
        mDone.setOnClickListener(clickListener);

        if (mTodo != null) {
            mEditText.setText(mTodo.content);
            mEditText.setHint(R.string.task_edit_todo_item);
        }
        else if (!StringUtils.isEmpty(mText)) {
            mEditText.setText(mText);
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_cancel:
                {
                    String text = mEditText.getText().toString().trim();
                    // Whitespace-only text counts as empty and closes the screen without asking.
                    // Any other text first needs the discard confirmation.
                    if (text.isEmpty()) {
                        finish();
                        break;
                    }
                    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(AddTaskTodoActivity.this);
                    builder.
                            setMessage(R.string.task_discard_edits).
                            setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).
                            setNegativeButton(getResources().getString(R.string.cancel), null).
                            show();
                }
                    break;
                case R.id.iv_done:
                {
                    String content = mEditText.getText().toString().trim();
                    if (mTodo == null && mTask != null && !content.isEmpty()) {
                        reqAddTaskTodo(content);
                    }
                    else if (mTodo != null && !content.isEmpty() && !content.equals(mTodo.content)) {
                        reqUpdateTaskTodo(content);
                    }
                    else if (mTodo == null && mTask == null) {
                        Intent intent = new Intent();
                        intent.putExtra("ItemText", content);
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                }
                    break;
            }
        }
    };

    private void reqAddTaskTodo(String content) {
        // The dialog opens before the request starts and is closed only in onCompleted below.
        JWDialog.showDialog(this, 0,getResources().getString(R.string.app_waiting));
        TaskReq.addTaskTodo(this,mTask.id,content,new BaseReqCallback<BaseWrap> () {

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                // A null wrap, or one that does not report success, leaves the screen open with no
                // toast. Only onFailed shows the error toast.
                if (wrap != null && wrap.isSuccess()) {
                    Toast.makeText(getApplicationContext(),R.string.task_add_todo_item_success, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onFailed(String message) {
                super.onFailed(message);
                Toast.makeText(getApplicationContext(),"ERROR!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }
        });
    }

    private void reqUpdateTaskTodo(String content) {
        JWDialog.showDialog(this, 0,getResources().getString(R.string.app_waiting));
        // The callback is typed to JMTaskTodoWrap, and getWrapClass names that class. The cast in
        // onSuccess depends on the response having that type.
        TaskReq.updateTaskTodo(this, mTodo.id, content, new BaseReqCallback<JMTaskTodoWrap>() {

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null && wrap.isSuccess()) {
                    JMTaskTodoWrap jmTaskTodo = ((JMTaskTodoWrap)wrap);
                    JMTodo todo = jmTaskTodo.jmTodo;
                    if (todo != null) {
                        Toast.makeText(getApplicationContext(), R.string.task_edit_todo_item_success, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("JMTodo",todo);
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                }
            }

            @Override
            public Class getWrapClass() {
                return JMTaskTodoWrap.class;
            }

            @Override
            public void onFailed(String message) {
                super.onFailed(message);
                Toast.makeText(getApplicationContext(), "ERROR!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }
        });
    }

}

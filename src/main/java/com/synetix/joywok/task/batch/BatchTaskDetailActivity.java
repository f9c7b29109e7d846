package com.synetix.joywok.task.batch;

import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.app.event.EventFileListActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.JMTaskWrap;
import com.synetix.joywok.events.TaskEvent;
import com.synetix.joywok.helper.FileHelper;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.task.TaskDetailActivity;
import com.synetix.joywok.task.helper.JMTaskHelper;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.FileUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 *  批量任务详情
 */
public class BatchTaskDetailActivity extends TaskDetailActivity {

    /**
     * These extra keys are the same literals that BatchConfirmorListActivity reads in
     * readExtraArgs.
     */
    public static final String EXTRA_CHILD_TASK_ID = "child_task_id";
    public static final String EXTRA_IS_WATCHER = "I_am_watcher";
    public static final String EXTRA_MY_BATCH_NODE_GRADE = "my_node_grade";

    /**
     * Null until onTaskDataSet runs; the click and navigation handlers read it without checks.
     */
    private JMTask mBatchTask = null;
    private boolean isWatcher = false;

    @Override
    protected void readLaunchArgs() {
        // Only app_id is read from the intent; it is the key that reqTaskWithId uses to load the
        // batch task.
        app_id = getIntent().getStringExtra( "app_id" );
    }

    @Override
    protected void onTodosClick() {

        // grade 0: doer, 1: executor, otherwise confirmor
        if (mBatchTask.grade == 0) {
            gotoDoerActivity();
        } else if (mBatchTask.grade == 1){
            gotoDoerListActivity();
        } else {
            gotoBatchConfirmorList();
        }
    }

    @Override
    protected void startTask(String taskId) {

        // The waiting dialog is dismissed in onCompleted.
        DialogUtil.waitingDialog(this);
        // The taskId argument is not used here; the request is keyed by mBatchTask.child_id.
        TaskReq.acceptBatchTask(this, mBatchTask.child_id, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText( BatchTaskDetailActivity.this , R.string.common_operation_fail ,Toast.LENGTH_SHORT ).show();
                // Resets the status to unaccepted, undoing the in-progress value set after the
                // request was sent.
                mTask.status = "jw_task_unaccept";
            }

            @Override
            public void onSuccess(BaseWrap baseWrap) {
                super.onSuccess(baseWrap);
                if (baseWrap.isSuccess()) {

                    reqTaskWithId();
                } else {
                    // A reply that reports failure goes through onFailed, so it gets the same
                    // toast and status reset as a network failure.
                    this.onFailed(baseWrap.getErrorMsg());
                }
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                DialogUtil.dismissDialog();
            }
        });
        // The status is marked in progress right after the request is sent, before any reply
        // arrives.
        mTask.status = "jw_task_ing";
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskEvent(TaskEvent.BatchEventStatusChanged tce) {

        reqTaskWithId();
    }

    @Override
    protected  void updateAttachmentsViews(View layView)
    {
        // The attachment block is hidden when the list is null or empty.
        if (mBatchTask.attachments != null && mBatchTask.attachments.size() != 0) {
            layView.setVisibility(View.VISIBLE);
            JMAttachment file = mBatchTask.attachments.get(0);
            ImageView imageView = (ImageView) layView.findViewById(R.id.iv_file_icon);

            int imegeResorceId = FileHelper.getFileIcon(file.ext_name);
            // The preview URL is preferred, and file.icon is used when there is no preview or its
            // URL is empty. The type-based icon from FileHelper is passed as the fallback image.
            String relaUrl = null;
            if (file.preview != null) {
                relaUrl = file.preview.url;

            }
            if (TextUtils.isEmpty(relaUrl)) {
                relaUrl = file.icon;
            }
            ImageManager.setImageToView(jwDataHelper.getFullUrl(relaUrl), imageView, imegeResorceId, null, true);

            TextView tvName = (TextView) layView.findViewById(R.id.tv_file_name);
            tvName.setText(file.name);

            TextView tvSize = (TextView) layView.findViewById(R.id.tv_file_size);
            tvSize.setText(FileUtil.formatFileSize(file.file_size));

            TextView tvMore = (TextView) layView.findViewById(R.id.tv_more_file);

            // Example: with 3 attachments the first file is shown and the "more" text is formatted
            // with 2.
            if ( mBatchTask.attachments.size() == 1) {
                tvMore.setVisibility(View.GONE);
            } else {
                tvMore.setVisibility(View.VISIBLE);
                String moretext = getString(R.string.gen_more_file_msg,mBatchTask.attachments.size()-1);
                tvMore.setText(moretext);
            }

            // A tap opens the full attachment list, not only the file shown.
            layView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickAttachments();

                }
            });
        } else {
            layView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void reqTaskWithId() {

        // The task is looked up by app_id, not by a task id.
        TaskReq.batchTaskInfo(this, app_id, new BaseReqCallback<JMTaskWrap>() {

            // A cached response is fed through onSuccess, so the screen can fill from cache before
            // the network reply arrives.
            @Override
            public boolean onCachBack(BaseWrap baseWrap) {
                if (baseWrap != null) {
                    onSuccess(baseWrap);
                }
                return true;
            }

            @Override
            public void onSuccess(BaseWrap baseWrap) {
                super.onSuccess(baseWrap);
                if (baseWrap != null) {
                    JMTask tmpTask = ((JMTaskWrap) baseWrap).jmTask;

                    if (tmpTask != null) {
                        setDataWithTask(tmpTask);
                    }
                }
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public Class getWrapClass() {
                return JMTaskWrap.class;
            }
        });
    }

    @Override
    protected void onTaskDataSet( JMTask task ) {
        mBatchTask = task;
        // The watcher flag is worked out again on every data set and is passed to the list
        // screens.
        isWatcher = JMTaskHelper.amIWatcher(task);
    }

    private void onClickAttachments() {
        Intent intent = new Intent(this, EventFileListActivity.class);
        // The whole attachments list is passed under the "FileList" key.
        intent.putExtra( "FileList" ,mBatchTask.attachments);
        startActivity(intent);
    }

    private void gotoBatchConfirmorList() {
        Intent intent = new Intent(this,BatchConfirmorListActivity.class);
        intent.putExtra( EXTRA_CHILD_TASK_ID , mBatchTask.child_id);
        intent.putExtra(EXTRA_IS_WATCHER , isWatcher );
        intent.putExtra( EXTRA_MY_BATCH_NODE_GRADE , mBatchTask.grade);
        startActivity(intent);
    }

    private void gotoDoerListActivity() {

        Intent intent = new Intent( this , TaskDoerListActivity.class);
        intent.putExtra( EXTRA_CHILD_TASK_ID , mBatchTask.child_id );
        intent.putExtra( EXTRA_IS_WATCHER , isWatcher );
        intent.putExtra( EXTRA_MY_BATCH_NODE_GRADE , mBatchTask.grade );
        startActivity(intent);
    }

    private void gotoDoerActivity() {

        Intent intent = new Intent( this ,TaskDoerActivity.class);
        intent.putExtra( EXTRA_CHILD_TASK_ID , mBatchTask.child_id );
        intent.putExtra( EXTRA_MY_BATCH_NODE_GRADE , mBatchTask.grade );
        // The doer screen gets the task's require value but no watcher flag.
        intent.putExtra("jm_task_require" ,mBatchTask.require);

        startActivity(intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ) {
            case R.id.action_edit: {

                // Opens the edit screen with the current batch task, using request code 999.
                Intent intent = new Intent(getApplicationContext(), CreateEditBatchTaskActivity.class);
                intent.putExtra("BatchTask" ,mBatchTask);
                startActivityForResult(intent,999);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

}

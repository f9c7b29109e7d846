/*
 * Builds the status banner at the top of a task detail screen and shows at most one of three
 * banners for either a main task or a batch child task. The constructor inflates a header layout
 * into the given container; each `updateStatusViwes` overload stores its task in a shared field,
 * clears the other task field, calls `hideAll`, and then picks a banner from status strings. The
 * two verify banners come from ViewStubs that are inflated on first use and only shown or hidden
 * after that. The click handlers read `jmTask`, `jmChildTask` and the callback as set by the most
 * recent update call.
 */
package com.synetix.joywok.task.helper;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMBatchChildTask;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.task.TaskOperating;

import java.util.ArrayList;
import java.util.List;

public class TaskStatusHeaderHandler {
    /**
     * Root of the inflated header; the accept banner and both ViewStubs are looked up inside it.
     */
    private View mView = null;

    private ViewStub mAskVerifyStub = null;//任务发起者显示的审核视图
    private ViewStub mWaitOrCancel_VerifyStub = null;//其他人（子任务确认者）显示的审核视图


    /**
     * Part of the inflated layout itself, so it is never null, unlike the two stub-backed views
     * below, which stay null until their stub is first inflated.
     */
    private View mAcceptView = null;//接受/取消任务视图

    private View mAskVerifyView = null;//翻译为，任务审查人员的验证视图（即完成/未完成）
    private View mWaitOrCancel_VerifyView = null;//翻译为，等待任务审查人员的审核结果视图

    private Context mContext = null;
    /**
     * After either update overload runs, at most one of these two fields is non-null;
     * `setTaskDone`, `setTaskUndone` and `resetWaitVerifyView` branch on which one it is.
     */
    private JMTask jmTask = null;
    private JMBatchChildTask jmChildTask = null;

    /**
     * Set only by the JMTask overload and passed to TaskOperating when a complete or uncomplete
     * button is clicked.
     */
    private TaskOperating.TaskStatusChange mStatusChangeCallback = null;

    public TaskStatusHeaderHandler(Context context, LinearLayout container) {
        mContext = context;

        // Clearing the container first means a new handler built on the same container leaves a
        // single header in it.
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }

        mView = View.inflate(mContext, R.layout.inc_task_status_header, null);

        container.addView(mView);

        mAcceptView = mView.findViewById(R.id.accept_layout);
        // A ViewStub can be inflated only once because it replaces itself in the hierarchy, so the
        // inflated results are cached in the view fields and null-checked before every use.
        mAskVerifyStub = (ViewStub) mView.findViewById(R.id.vs_task_ask_verify);
        mWaitOrCancel_VerifyStub = (ViewStub) mView.findViewById(R.id.vs_task_wait_verify);
    }

    /**
     * Main-task entry point. For example, status "jw_task_unaccept" with type 3 matches no branch,
     * so every banner stays hidden after `hideAll`.
     */
    public void updateStatusViwes(JMTask jmTask, TaskOperating.TaskStatusChange callback, View.OnClickListener onAcceptListener) {
        this.jmTask = jmTask;
        jmChildTask = null;
        mStatusChangeCallback = callback;

        //全部隐藏，再单独显示
        hideAll();

        if ("jw_task_unaccept".equals(jmTask.status) && jmTask.type != 3) {
            updateUnAcceptTaskStatusView(onAcceptListener);
        } else if ("jw_task_confirm".equals(jmTask.status)) {
            updateUnConfirmTaskStatusView();
        }
        //暂停
        else if("jw_task_pause".equals(jmTask.status)){
            updatePausedTaskStatusView();
        }
    }

    /**
     * Shared by both overloads. The child overload has already nulled `jmTask`, so it shows the
     * short paused text, while the task overload shows the longer pause message.
     */
    private void updatePausedTaskStatusView() {
        mAcceptView.setVisibility(View.VISIBLE);
        final TextView mTextAccept = (TextView) mAcceptView.findViewById(R.id.text_accept);
        final View mAcceptChahao = mAcceptView.findViewById(R.id.chahao_accept);
        if (jmTask == null){
            mTextAccept.setText(R.string.task_has_paused);
        }else {
            String str = mContext.getString(R.string.task_detail_status_pause_msg);
            mTextAccept.setText(str);
        }
        mTextAccept.setTextColor(Color.WHITE);
        // Same text and background colors as the wait-to-accept banner in
        // `updateUnAcceptTaskStatusView`.
        mTextAccept.setBackgroundColor(0xFFFF9A38);
        mAcceptChahao.setVisibility(View.VISIBLE);
        // The close button hides only the accept banner, and the next update call may show it
        // again.
        mAcceptChahao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAcceptView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Only the creator gets the verify buttons. For anyone else the accept banner is hidden again,
     * which `hideAll` has already done.
     */
    private void updateUnConfirmTaskStatusView() {
        if (JMTaskHelper.amICreator(jmTask)) {
            //只有任务的发起者能看到
            if (mAskVerifyView == null) {
                mAskVerifyView = mAskVerifyStub.inflate();
            } else {
                mAskVerifyView.setVisibility(View.VISIBLE);
            }
            View mComplete = mAskVerifyView.findViewById(R.id.tv_complete);
            View mUncomplete = mAskVerifyView.findViewById(R.id.tv_uncomplete);
            // Listeners are set here on every call, as showAskView sets its own on every call, so
            // the two buttons act on the task shown last.
            mComplete.setOnClickListener(completeClickListener);
            mUncomplete.setOnClickListener(completeClickListener);
        } else {
            mAcceptView.setVisibility(View.GONE);
        }
    }

    /**
     * The executor gets a clickable "accept" text and no close button. Everyone else sees a
     * wait-to-accept notice that they can close.
     */
    private void updateUnAcceptTaskStatusView(View.OnClickListener onAcceptListener) {

        mAcceptView.setVisibility(View.VISIBLE);
        final TextView mTextAccept = (TextView) mAcceptView.findViewById(R.id.text_accept);
        final View mAcceptChahao = mAcceptView.findViewById(R.id.chahao_accept);
        if (JMTaskHelper.amIExecutor(jmTask)) {

            String accept = mContext.getString(R.string.task_accept);
            mTextAccept.setTextColor(0xFF494949);
            mTextAccept.setBackgroundColor(0xFFBCDFFE);

            SpannableString result = new SpannableString(accept);
            // The span covers the whole string, so tapping anywhere in the text forwards to
            // `onAcceptListener` through MyURLSpan type 0.
            result.setSpan(new MyURLSpan(0, onAcceptListener), 0, accept.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTextAccept.setText(result);
            // A ClickableSpan receives taps only when the TextView has LinkMovementMethod set.
            mTextAccept.setMovementMethod(LinkMovementMethod.getInstance());
            mAcceptChahao.setVisibility(View.GONE);
        } else {
            mTextAccept.setText(R.string.task_wait_accept);
            mTextAccept.setTextColor(Color.WHITE);
            mTextAccept.setBackgroundColor(0xFFFF9A38);
            mAcceptChahao.setVisibility(View.VISIBLE);
            mAcceptChahao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAcceptView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Child-task entry point. `root_status` is checked before the child's own status, so a paused
     * root shows the pause banner even when the child is "jw_task_confirm".
     */
    public void updateStatusViwes(JMBatchChildTask childTask) {
        jmTask = null;
        jmChildTask = childTask;
        hideAll();

        if("jw_task_pause".equals(childTask.root_status)){
            updatePausedTaskStatusView();
        }else{
            boolean isDirectConfirmer = JMTaskHelper.amIDirectConfirmer(childTask);
            if("jw_task_confirm".equals(childTask.status)){
                if(isDirectConfirmer){
                    showAskView();
                }else {
                    showWaitView();
                }
            }else if("jw_task_unaccept".equals(childTask.status) && childTask.grade == 0){
                showWaitView();
            }
        }
    }

    /**
     * Shows the complete and uncomplete buttons for a child task, rebinding them to `setTaskDone`
     * and `setTaskUndone`. It then hides the wait banner so only one verify banner is visible.
     */
    private void showAskView() {
        if (mAskVerifyView == null) {
            mAskVerifyView = mAskVerifyStub.inflate();
        } else {
            mAskVerifyView.setVisibility(View.VISIBLE);
        }
        View setDoneView = mAskVerifyView.findViewById(R.id.tv_complete);
        View setUndoneView = mAskVerifyView.findViewById(R.id.tv_uncomplete);
        setDoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTaskDone();
            }
        });
        setUndoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTaskUndone();
            }
        });
        if (mWaitOrCancel_VerifyView != null) {
            mWaitOrCancel_VerifyView.setVisibility(View.GONE);
        }
    }

    private void showWaitView() {
        if (mWaitOrCancel_VerifyView == null) {
            mWaitOrCancel_VerifyView = mWaitOrCancel_VerifyStub.inflate();
        } else {
            mWaitOrCancel_VerifyView.setVisibility(View.VISIBLE);
        }

        // Must run after the stub is inflated, because it reads children of
        // `mWaitOrCancel_VerifyView`.
        resetWaitVerifyView();
        if (mAskVerifyView != null) {
            mAskVerifyView.setVisibility(View.GONE);
        }
    }

    //子任务设为完成
    private void setTaskDone() {
        if (jmChildTask != null) {
            List<String> ids = new ArrayList<>();
            ids.add(jmChildTask.id);
            JMTaskHelper.showConfirmCompleteDialog(mContext, ids, new Runnable() {
                @Override
                public void run() {
                    hideAll();
                }
            });
        } else if(jmTask != null){
        }
    }

    //子任务设为未完成
    private void setTaskUndone() {
        if (jmChildTask != null) {
            List<String> ids = new ArrayList<>();
            ids.add(jmChildTask.id);
            JMTaskHelper.showConfirmUnCompleteDialog(mContext, ids, new Runnable() {
                @Override
                public void run() {
                    hideAll();
                }
            });
        } else if(jmTask != null){
        }
    }

    /**
     * The wait view is reused across calls, so its background and click listener are reset each
     * time before the text is set.
     */
    private void resetWaitVerifyView() {
        TextView tvWait = (TextView) mWaitOrCancel_VerifyView.findViewById(R.id.tv_task_wait_text);
        tvWait.setBackgroundColor(mContext.getResources().getColor(R.color.theme_color_13));
        tvWait.setOnClickListener(null);
        if (jmChildTask != null) {
            switch (jmChildTask.status) {
                case "jw_task_unaccept":
                    if (jmChildTask.grade == 0) {
                        tvWait.setText(R.string.task_wait_accept);
                    }
                    break;
                case "jw_task_confirm":
                    // Starts empty, so a missing confirms list or an empty first name still
                    // formats the message, with "" as the argument.
                    String confirm = "";
                    // 取第一个确认者的名字
                    if (jmChildTask.confirms != null && jmChildTask.confirms.size() > 0) {
                        if (TextUtils.isEmpty(jmChildTask.confirms.get(0).name)) {
                            confirm = "";
                        } else {
                            confirm = jmChildTask.confirms.get(0).name;
                        }
                    }
                    String waitText = mContext.getString(R.string.task_detail_status_complete_msg, confirm);
                    tvWait.setText(waitText);
                    break;
            }
        }else if(jmTask != null){
        }
    }

    //确认完成/未完成
    View.OnClickListener completeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TaskOperating mTaskOperating = new TaskOperating(mContext, jmTask);
            mTaskOperating.checkPower();
            switch (v.getId()) {
                case R.id.tv_complete:
                    mTaskOperating.confirmCompletion(mStatusChangeCallback, true);
                    break;
                case R.id.tv_uncomplete:
                    mTaskOperating.unfinishedHome(mStatusChangeCallback);
                    break;
            }
        }
    };

    /**
     * Span used on the accept text. Only type 0 with a non-null listener does anything on click.
     */
    public class MyURLSpan extends ClickableSpan {

        private int mType;//点击类型
        private View.OnClickListener onAcceptListener = null;

        public MyURLSpan(int type, View.OnClickListener listener) {
            this.mType = type;
            onAcceptListener = listener;
        }

        @Override
        public void onClick(View widget) {

            if (mType == 0 && onAcceptListener != null) {
                onAcceptListener.onClick(widget);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Draws the span text in a fixed color with no underline, replacing the default link
            // style.
            super.updateDrawState(ds);
            ds.setColor(0xFF4174D9);
            ds.setUnderlineText(false);
        }
    }

    /**
     * The stub-backed views are hidden only if they were inflated; until then they are null.
     */
    private void hideAll() {
        mAcceptView.setVisibility(View.GONE);
        if(mAskVerifyView != null){
            mAskVerifyView.setVisibility(View.GONE);
        }
        if(mWaitOrCancel_VerifyView != null){
            mWaitOrCancel_VerifyView.setVisibility(View.GONE);
        }
    }
}

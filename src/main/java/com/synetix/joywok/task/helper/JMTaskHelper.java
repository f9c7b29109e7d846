/*
 * Answers role questions about the signed-in user for a task and drives the completion dialogs for
 * batch child tasks. Each role check compares the current user's id from JWDataHelper against the
 * ids in one of the task's member collections, and returns false when the user, the task or that
 * collection is missing or empty. The action sheet chooses its options from the child task's
 * status and hands the chosen action to the confirm, mark-unfinished or cancel-confirm dialog.
 * Each of those three dialogs sends one TaskReq call and shows a toast with the outcome; on
 * success it posts a BatchEventStatusChanged event and then runs the optional callback.
 */
package com.synetix.joywok.task.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMBatchChildTask;
import com.synetix.joywok.data.JMBatchTaskForm;
import com.synetix.joywok.data.JMRole;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.events.TaskEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.view.AlertItem;
import com.synetix.joywok.view.MMAlert;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class JMTaskHelper {
    /**
     * Returns true when the current user's id matches a member of any confirm node; the labeled
     * break leaves both loops at the first match, and nodes whose member list is null or empty are
     * skipped.
     */
    public static boolean amIConfirmer(JMTask task) {
        boolean amIConfirmer = false;
        JMUser user = JWDataHelper.shareDataHelper().getUser();
        if (user != null && task != null && task.confirm_nodes != null && task.confirm_nodes.size() > 0) {
            outer:
            for (JMRole confirmNode : task.confirm_nodes) {
                if (confirmNode.members != null && confirmNode.members.size() > 0) {
                    for (GlobalContact member : confirmNode.members) {
                        if (user.id.equals(member.id)) {
                            amIConfirmer = true;
                            break outer;
                        }
                    }
                }
            }
        }
        return amIConfirmer;
    }

    /**
     * Checks only the child task's direct confirms list, whereas amIConfirmer searches the members
     * of each confirm node.
     */
    public static boolean amIDirectConfirmer(JMBatchChildTask task) {
        boolean amIConfirmer = false;
        JMUser user = JWDataHelper.shareDataHelper().getUser();
        if (user != null && task != null && task.confirms != null && task.confirms.size() > 0) {
            for (JMUser confirme : task.confirms) {
                if (user.id.equals(confirme.id)) {
                    amIConfirmer = true;
                    break;
                }
            }
        }
        return amIConfirmer;
    }

    public static boolean amICreator(JMTask task) {
        boolean amICreator = false;
        JMUser user = JWDataHelper.shareDataHelper().getUser();
        if (user != null && task != null && task.creator != null) {
            // A non-empty creator_id takes precedence; otherwise creator.id is compared. Because
            // of the check above, a task whose creator object is null never counts as created by
            // the user, even when creator_id is set.
            String creatorId = TextUtils.isEmpty(task.creator_id) ? ((task.creator != null) ? task.creator.id : null) : task.creator_id;
            if (user.id.equals(creatorId)) {
                amICreator = true;
            }
        }
        return amICreator;
    }

    /**
     * This overload takes a JMTask, whose accepts field is an array; the JMBatchChildTask overload
     * below walks a list. Both stop at the first matching id.
     */
    public static boolean amIExecutor(JMTask task) {
        boolean amIExecutor = false;
        JMUser user = JWDataHelper.shareDataHelper().getUser();
        if (user != null && task != null && task.accepts != null && task.accepts.length > 0) {
            for (JMUser executor : task.accepts) {
                if (user.id.equals(executor.id)) {
                    amIExecutor = true;
                    break;
                }
            }
        }
        return amIExecutor;
    }

    public static boolean amIExecutor(JMBatchChildTask task) {
        boolean amIExecutor = false;
        JMUser user = JWDataHelper.shareDataHelper().getUser();
        if (user != null && task != null && task.accepts != null && task.accepts.size() > 0) {
            for (JMUser executor : task.accepts) {
                if (user.id.equals(executor.id)) {
                    amIExecutor = true;
                    break;
                }
            }
        }
        return amIExecutor;
    }

    /**
     * Performs the same id scan over the watchers array, returning false for a null or empty
     * array.
     */
    public static boolean amIWatcher(JMTask task) {
        boolean amIWatcher = false;
        JMUser user = JWDataHelper.shareDataHelper().getUser();
        if (user != null && task != null && task.watchers != null && task.watchers.length > 0) {
            for (JMUser watcher : task.watchers) {
                if (user.id.equals(watcher.id)) {
                    amIWatcher = true;
                    break;
                }
            }
        }
        return amIWatcher;
    }

    /**
     * Shows an action sheet whose options depend on the child task's status. For jw_task_confirm
     * it offers confirm completion or mark unfinished; for jw_task_complete or jw_task_overcom it
     * offers only cancelling the confirmation. Any other status shows nothing.
     */
    public static void showCompleteOptionsActionSheet(final Context context, final JMBatchChildTask childTask) {
        List<AlertItem> itemsList = null;
        String msg = null;
        if ("jw_task_confirm".equals(childTask.status)) {
            msg = context.getString(R.string.task_detail_creator_confirm_msg);
            itemsList = new ArrayList<>();

            // The item ids are compile-time constant locals, which lets the anonymous callback use
            // them as case labels.
            final int actionIdConfirmCompletion = 1;
            final int actionIdUnfinishedHome = 2;

            itemsList.add(new AlertItem(context, R.string.task_detail_action_more_confirm_completion, 1).setId(actionIdConfirmCompletion));
            itemsList.add(new AlertItem(context, R.string.task_detail_action_more_unfinished_home, 1).setId(actionIdUnfinishedHome));
            // The cancel item is added last and never has setId called on it.
            itemsList.add(new AlertItem(context, R.string.event_more_cancel, -1));

            // Copied into a final local so the anonymous callback can capture it; whichButton is
            // used as an index into this list to read the chosen item's id.
            final List<AlertItem> items = itemsList;
            MMAlert.OnAlertSelectId onAlertSelectId = new MMAlert.OnAlertSelectId() {
                @Override
                public void onClick(int whichButton) {
                    switch (items.get(whichButton).getId()) {
                        case actionIdConfirmCompletion: {
                            // Both actions wrap the single child id in a list because the confirm
                            // and unfinished dialogs accept batches of ids; neither passes a
                            // success callback.
                            List<String> ids = new ArrayList<>();
                            ids.add(childTask.id);
                            showConfirmCompleteDialog(context, ids, null);
                            break;
                        }
                        case actionIdUnfinishedHome: {
                            List<String> ids = new ArrayList<>();
                            ids.add(childTask.id);
                            showConfirmUnCompleteDialog(context, ids, null);
                        }
                        break;
                        default:
                            break;
                    }

                }
            };
            MMAlert.showAlert2(context, msg, itemsList, onAlertSelectId, null);

        } else if ("jw_task_complete".equals(childTask.status) || "jw_task_overcom".equals(childTask.status)) {
            msg = context.getString(R.string.task_has_verfirm_completed);
            itemsList = new ArrayList<>();
            // Tasks in these two statuses get a single cancel-confirmation option plus the cancel
            // item; the request it leads to takes one id rather than a list.
            final int actionIdCancelComfirmCompletion = 3;
            itemsList.add(new AlertItem(context, R.string.task_detail_action_cancel_confirm_complete, 1).setId(actionIdCancelComfirmCompletion));
            itemsList.add(new AlertItem(context, R.string.event_more_cancel, -1));

            final List<AlertItem> items = itemsList;
            MMAlert.OnAlertSelectId onAlertSelectId = new MMAlert.OnAlertSelectId() {
                @Override
                public void onClick(int whichButton) {
                    switch (items.get(whichButton).getId()) {
                        case actionIdCancelComfirmCompletion:
                            showCancelConfirmCompleteDialog(context, childTask.id, null);
                            break;
                        default:
                            break;
                    }
                }
            };
            MMAlert.showAlert2(context, msg, itemsList, onAlertSelectId, null);

        }
    }


    /**
     * Prompts for a number in the editTextName field, then submits executor completion with that
     * number, both attachment lists and the form. Blank input returns without sending a request.
     * On success only successcallback runs; unlike the batch dialogs, no success toast is shown
     * and no event is posted.
     */
    public static void showCompleteWorkHourDialog(final Context context, final String id,
                                                  final List<JMAttachment> existAttachs,
                                                  final List<JMAttachment> attachments,
                                                  final JMBatchTaskForm form,
                                                  final Runnable successcallback) {
        AlertDialogPro.Builder alert = new AlertDialogPro.Builder(context);

        alert.setTitle(R.string.task_task_complete_success);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogFrame = inflater.inflate(R.layout.chat_group_configure_name, null);

        final EditText edit = (EditText) dialogFrame.findViewById(R.id.editTextName);


        edit.setHint(R.string.task_task_complete_hint);
        // Uses a number-only keyboard; the entered text is passed to executorComplete as a string
        // and is not parsed here.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);

        alert.setView(dialogFrame);

        alert.setCancelable(true);

        alert.setNegativeButton(R.string.cancel, null);


        alert.setPositiveButton(R.string.menu_ok,
                new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        String number = edit.getText().toString().trim();
                        if (StringUtils.isEmpty(number)) {
                            return;
                        }

                        TaskReq.executorComplete(context, id, existAttachs, attachments, form, number, new BaseReqCallback<BaseWrap>() {

                            @Override
                            public void onCompleted() {
                                super.onCompleted();
                                DialogUtil.dismissDialog();
                            }

                            @Override
                            public void onFailed(String msg) {
                                super.onFailed(msg);
                                Toast.makeText(context, R.string.common_operation_fail, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(BaseWrap data) {
                                super.onSuccess(data);

                                // A null response, or one that reports failure, is routed to
                                // onFailed, so the user sees the same failure toast as for a
                                // request that failed outright.
                                if (data != null && data.isSuccess()) {
                                    if (successcallback != null) {
                                        successcallback.run();
                                    }
                                } else {
                                    onFailed(data != null ? data.getErrorMsg() : null);
                                }
                            }
                        });

                    }
                });

        alert.show();
    }


    /**
     * Shows a confirm-completion dialog with a memo field and three rating choices tracked by
     * ComfirmDialogViewHolder, then sends both to confirmBatchTask for every id given. The holder
     * is stored as the view's tag and read back in the click handler.
     */
    public static void showConfirmCompleteDialog(final Context context, final List<String> ids, final Runnable successCallback) {

        final View dialogView = View.inflate(context, R.layout.task_complete_dialog, null);
        final ComfirmDialogViewHolder viewHolder = new ComfirmDialogViewHolder(dialogView);
        dialogView.setTag(viewHolder);

        AlertDialogPro.Builder alert = new AlertDialogPro.Builder(context);
        alert.setTitle(R.string.task_detail_action_more_confirm_completion);
        alert.setView(dialogView);
        alert.setCancelable(true);
        alert.setNegativeButton(R.string.cancel, null);
        alert.setPositiveButton(R.string.menu_ok, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                EditText mMemoEdit = (EditText) dialogView.findViewById(R.id.editTextName);
                String msg = mMemoEdit.getText().toString().trim();
                try {
                    // The memo is URL-encoded as UTF-8 before sending; if encoding throws, the
                    // trimmed raw text is sent instead.
                    msg = URLEncoder.encode(msg, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ComfirmDialogViewHolder tagHolder = (ComfirmDialogViewHolder) dialogView.getTag();
                // The holder already URL-encodes its comment, so it is not encoded again here; msg
                // carries the memo and comment carries the rating text.
                String comment = tagHolder.getComment();

                TaskReq.confirmBatchTask(context, ids, msg, comment, new BaseReqCallback<BaseWrap>() {
                    @Override
                    public void onSuccess(BaseWrap data) {
                        super.onSuccess(data);
                        if (data != null && data.isSuccess()) {
                            Toast.makeText(context, R.string.common_operation_success, Toast.LENGTH_SHORT).show();

                            // On success, listeners are told that these ids moved from
                            // jw_task_confirm to jw_task_complete; the event is posted before the
                            // caller's callback runs.
                            TaskEvent.BatchEventStatusChanged event = new TaskEvent.BatchEventStatusChanged();
                            event.ids = ids;
                            event.statusBeforeChange = "jw_task_confirm";
                            event.statusAfterChange = "jw_task_complete";
                            EventBus.getDefault().post(event);

                            if (successCallback != null) {
                                successCallback.run();
                            }

                        } else {
                            onFailed(data != null ? data.getErrorMsg() : null);
                        }
                    }

                    @Override
                    public void onFailed(String msg) {
                        super.onFailed(msg);
                        Toast.makeText(context, R.string.common_operation_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        alert.show();

    }

    /**
     * Tracks which of three rating labels was tapped and keeps the matching text, URL-encoded, in
     * mComment. The constructor preselects the well-done text, so getComment returns that text
     * when the user taps nothing.
     */
    private static class ComfirmDialogViewHolder implements View.OnClickListener {
        private TextView mWellDone;
        private TextView mDone;
        private TextView mAlmostDone;
        public String mComment = null;

        public ComfirmDialogViewHolder(View view) {
            mWellDone = (TextView) view.findViewById(R.id.tv_well_done);
            mDone = (TextView) view.findViewById(R.id.tv_done);
            mAlmostDone = (TextView) view.findViewById(R.id.tv_almost_done);

            mWellDone.setOnClickListener(this);
            mDone.setOnClickListener(this);
            mAlmostDone.setOnClickListener(this);

            // The default is URL-encoded like a tapped choice.
            try {
                mComment = URLEncoder.encode(view.getResources().getString(R.string.task_complete_comments_well_done), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public String getComment() {
            return mComment;
        }

        @Override
        public void onClick(View v) {
            // Every label is first reset to its plain icon, so only the tapped label ends up with
            // the task_edit_done mark on its right.
            mWellDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_well_done_icon, 0, 0, 0);
            mDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_done_icon, 0, 0, 0);
            mAlmostDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_almost_done_icon, 0, 0, 0);

            Resources res = v.getContext().getResources();

            switch (v.getId()) {
                case R.id.tv_well_done:
                    mComment = res.getString(R.string.task_complete_comments_well_done);
                    mWellDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_well_done_icon, 0, R.drawable.task_edit_done, 0);
                    break;
                case R.id.tv_done:
                    mComment = res.getString(R.string.task_complete_comments_done);
                    mDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_done_icon, 0, R.drawable.task_edit_done, 0);
                    break;
                case R.id.tv_almost_done:
                    mComment = res.getString(R.string.task_complete_comments_almost_done);
                    mAlmostDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_almost_done_icon, 0, R.drawable.task_edit_done, 0);
                    break;
            }

            // Each case first loads the raw resource text and then encodes it once here, so
            // repeated taps never stack encodings.
            try {
                mComment = URLEncoder.encode(mComment, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for confirmation, then cancels the confirmation of one child task. On success it wraps
     * that id in a new list and posts an event moving it from jw_task_confirm to jw_task_ing.
     */
    public static void showCancelConfirmCompleteDialog(final Context context, final String id, final Runnable successCallback) {
        AlertDialogPro.Builder alert = new AlertDialogPro.Builder(context);
        alert.setMessage(R.string.task_cancel_batch_confirm_ask);
        alert.setCancelable(true);
        alert.setNegativeButton(R.string.cancel, null);
        alert.setPositiveButton(R.string.menu_ok, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                TaskReq.cancelConfirmBatchTask(context, id, new BaseReqCallback<BaseWrap>() {
                    @Override
                    public void onSuccess(BaseWrap data) {
                        super.onSuccess(data);
                        if (data != null && data.isSuccess()) {
                            Toast.makeText(context, R.string.common_operation_success, Toast.LENGTH_SHORT).show();
                            TaskEvent.BatchEventStatusChanged event = new TaskEvent.BatchEventStatusChanged();
                            List<String> ids = new ArrayList<>();
                            ids.add(id);
                            event.ids = ids;
                            event.statusBeforeChange = "jw_task_confirm";
                            event.statusAfterChange = "jw_task_ing";
                            EventBus.getDefault().post(event);

                            if (successCallback != null) {
                                successCallback.run();
                            }
                        } else {
                            onFailed(data != null ? data.getErrorMsg() : null);
                        }
                    }

                    @Override
                    public void onFailed(String msg) {
                        super.onFailed(msg);
                        Toast.makeText(context, R.string.common_operation_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        alert.show();
    }

    /**
     * Collects a reason, URL-encodes it and marks all the given ids unfinished. Empty input is
     * still sent, unlike the work-hour dialog, which refuses blank input.
     */
    public static void showConfirmUnCompleteDialog(final Context context, final List<String> ids, final Runnable successCallback) {
        AlertDialogPro.Builder alert = new AlertDialogPro.Builder(context);

        alert.setTitle(R.string.task_detail_action_more_unfinished_home);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogFrame = inflater.inflate(R.layout.chat_group_configure_name, null);

        // Reuses the same layout and editTextName field as the work-hour dialog, with a different
        // hint and no number-only input type.
        final EditText edit = (EditText) dialogFrame.findViewById(R.id.editTextName);
        edit.setHint(R.string.task_detail_action_more_unfinished_home_hint);

        alert.setView(dialogFrame);

        alert.setCancelable(true);

        alert.setNegativeButton(R.string.cancel, null);

        alert.setPositiveButton(R.string.menu_ok,
                new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        String msg = edit.getText().toString().trim();
                        try {
                            msg = URLEncoder.encode(msg, "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        TaskReq.setBatchTaskUncomplete(context, ids, msg, new BaseReqCallback<BaseWrap>() {
                            @Override
                            public void onSuccess(BaseWrap data) {
                                super.onSuccess(data);
                                if (data != null && data.isSuccess()) {
                                    Toast.makeText(context, R.string.common_operation_success, Toast.LENGTH_SHORT).show();
                                    TaskEvent.BatchEventStatusChanged event = new TaskEvent.BatchEventStatusChanged();
                                    // Success reports the same jw_task_confirm to jw_task_ing
                                    // change as cancelling a confirmation, but for every id in the
                                    // batch.
                                    event.ids = ids;
                                    event.statusBeforeChange = "jw_task_confirm";
                                    event.statusAfterChange = "jw_task_ing";
                                    EventBus.getDefault().post(event);

                                    if (successCallback != null) {
                                        successCallback.run();
                                    }
                                } else {
                                    onFailed(data != null ? data.getErrorMsg() : null);
                                }
                            }

                            @Override
                            public void onFailed(String msg) {
                                super.onFailed(msg);
                                Toast.makeText(context, R.string.common_operation_fail, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                });

        alert.show();
    }
}

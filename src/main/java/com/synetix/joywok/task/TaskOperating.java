/*
 * Works out which actions the current user may take on one task and carries them out through
 * dialogs and server requests. checkPower finds the user's role from the task, stores it in
 * moreType and fills three lists of string resource ids; getMList then returns the list for that
 * role, for the caller to show as a menu. Each action method shows an input or waiting dialog and
 * sends a TaskReq request with the task id. On an accepted reply it shows a toast and calls the
 * caller's TaskStatusChange. Follow and unfollow instead set the task's follow flag and rebuild
 * the lists themselves, so the instance keeps the task, the context, the completion dialog's views
 * and the chosen rating between calls.
 */
package com.synetix.joywok.task;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.TaskFollowWrap;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.task.helper.JMTaskHelper;
import com.synetix.joywok.util.DialogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TaskOperating {
    /**
     * Role codes kept in moreType: 0 when the user is neither creator nor executor, 1 for executor
     * only, 2 for creator only, 3 for a user who is both.
     */
    public static final int OPTION_TYPE_DEFAULT = 0;
    public static final int OPTION_TYPE_ACCEPT = 1;
    public static final int OPTION_TYPE_ONLY_CREATOR = 2;
    public static final int OPTION_TYPE_CREATOR_ACCEPTS = 3;

    /**
     * Menu entries as string resource ids, one list per role. They stay empty until the first
     * checkPower call, and every later call clears and rebuilds all three.
     */
    public List<Integer> more_list_watchers = new ArrayList<>();
    public List<Integer> more_list_accepts = new ArrayList<>();
    public List<Integer> more_list_creator = new ArrayList<>();

    /**
     * Set only by checkPower in this class; getMList reads it to pick a list, and getMoreList
     * reads it to decide which list gets the extra items.
     */
    public int moreType = OPTION_TYPE_DEFAULT;

    //完成任务选择框相关
    private EditText mMemoEdit;
    //显示评论view
    private TextView mWellDone;
    private TextView mDone;
    private TextView mAlmostDone;
    /**
     * These views are null until initCompleteDialog inflates a fresh completion layout, which
     * happens on each confirmCompletion call with flag true; oneClickListener and that dialog's OK
     * handler both read them.
     */
    private View mCompleteDialog;
    //选择的评论
    private String mComment = "";

    /**
     * Used for every dialog, toast, resource lookup and request this class makes.
     */
    private Context mActivity;
    /**
     * The task acted on. getMoreList reads its status, type, to-do counts and follow flag, and
     * follow and unfollow change its isfollow field in place.
     */
    public JMTask mTask;

    /**
     * Builds no menu; checkPower has to run before getMList returns anything but empty lists.
     */
    public TaskOperating(Context activity, JMTask task) {
        mActivity = activity;
        mTask = task;
    }

    /**
     * Creator-only and creator-and-executor share more_list_creator, whose executor items are
     * added only in the second case; any moreType value other than the four constants yields null.
     */
    public List<Integer> getMList() {
        return moreType == OPTION_TYPE_DEFAULT ? more_list_watchers :
                moreType == OPTION_TYPE_ACCEPT ? more_list_accepts : moreType == OPTION_TYPE_ONLY_CREATOR || moreType ==
                        OPTION_TYPE_CREATOR_ACCEPTS ? more_list_creator : null;
    }

    /**
     * Resets to DEFAULT first so that a user holding neither role does not keep a type from an
     * earlier call. For example, a creator who is also the executor gets 3, and an executor who
     * did not create the task gets 1.
     */
    public void checkPower() {
        moreType = TaskOperating.OPTION_TYPE_DEFAULT;
        boolean isCreator = JMTaskHelper.amICreator(mTask);
        boolean isExecutor = JMTaskHelper.amIExecutor(mTask);
        if (isCreator) {
            if (isExecutor) {
                moreType = TaskOperating.OPTION_TYPE_CREATOR_ACCEPTS;
            } else {
                moreType = TaskOperating.OPTION_TYPE_ONLY_CREATOR;
            }
        } else if (isExecutor) {
            moreType = TaskOperating.OPTION_TYPE_ACCEPT;
        }

        // The lists must be rebuilt after moreType changes, since getMoreList picks which list
        // gets role items from it.
        getMoreList();

    }

    //获取可用操作菜单
    private void getMoreList() {
        // Clearing first keeps repeated calls, such as the ones made after follow or unfollow,
        // from duplicating entries.
        more_list_watchers.clear();
        more_list_accepts.clear();
        more_list_creator.clear();
        // A follow flag of 0 gives the follow item and 1 gives the unsubscribe item; any other
        // value leaves 0 as the first entry of every list.
        int follow = 0;
        if (mTask.isfollow == 0) {
            follow = R.string.task_detail_action_more_follow;
        } else if (mTask.isfollow == 1) {
            follow = R.string.task_detail_action_more_unsubscribe;
        }
        // The follow toggle sits at index 0 of every list, and the executor inserts further down
        // rely on that position.
        more_list_watchers.add(follow);
        more_list_accepts.add(follow);
        more_list_creator.add(follow);
        // With the default role the lists keep only the follow toggle.
        if (moreType != OPTION_TYPE_DEFAULT) {
            if (moreType == OPTION_TYPE_ACCEPT) {
                //完工       子任务都完工之后,creator未确认之前才可以操作"jw_task_ing","jw_task_overdue"
                if (mTask.type != 3) {
                    // Tasks whose type is 3 get neither executor item. With 2 of 3 to-dos done
                    // nothing is added, even on an ongoing task.
                    if ((mTask.todos_num == mTask.todos_complete_num) && ("jw_task_ing".equals(mTask.status)
                            || "jw_task_overdue".equals(mTask.status))) {
                        more_list_accepts.add(R.string.task_detail_action_complete);
                    }
                    //受理人取消完工状态
                    if ("jw_task_confirm".equals(mTask.status)) {
                        more_list_accepts.add(R.string.task_detail_action_cancel_complete);
                    }
                }
            } else if (moreType == OPTION_TYPE_ONLY_CREATOR || moreType == OPTION_TYPE_CREATOR_ACCEPTS) {
                //创建者确认完工确定
                if ("jw_task_confirm".equals(mTask.status)) {
                    // For a creator-only user on jw_task_confirm the list becomes [follow, confirm
                    // completion, unfinished home, pause, delete].
                    more_list_creator.add(R.string.task_detail_action_more_confirm_completion);
                    more_list_creator.add(R.string.task_detail_action_more_unfinished_home);
                }
                //暂停 restart
                if ("jw_task_complete".equals(mTask.status) || "jw_task_overcom".equals(mTask.status)
                        || "jw_task_unaccept".equals(mTask.status)) {
                    //do nothing
                } else if ("jw_task_pause".equals(mTask.status)) {
                    more_list_creator.add(R.string.task_detail_action_more_restart_task);
                } else {
                    // Every status outside the first group and not paused gets pause,
                    // jw_task_confirm included.
                    more_list_creator.add(R.string.task_detail_action_more_pause_task);
                }
                if ("jw_task_complete".equals(mTask.status) || "jw_task_overcom".equals(mTask.status)) {
                    if (mTask.type != 3) {
                        // Cancelling a confirmed completion is offered only on jw_task_complete or
                        // jw_task_overcom, and not for type 3 tasks.
                        more_list_creator.add(R.string.task_detail_action_cancel_confirm_complete);
                    }
                }
                //待受理
                if ("jw_task_unaccept".equals(mTask.status)) {
                    // jw_task_unaccept skips the pause and restart branch above but still gets
                    // pause here, so a creator-only user sees [follow, pause, delete].
                    more_list_creator.add(R.string.task_detail_action_more_pause_task);
                }
                //删除
                more_list_creator.add(R.string.task_detail_action_more_delete);
                //既是受理人 也是 创建人
                if (moreType == OPTION_TYPE_CREATOR_ACCEPTS) {
                    // The ongoing-or-overdue condition and the confirm condition cannot both hold,
                    // so at most one executor item is inserted. On jw_task_ing with 3 of 3 to-dos
                    // done the list becomes [follow, complete, pause, delete].
                    if (mTask.type != 3) {
                        if ((mTask.todos_num == mTask.todos_complete_num)
                                && ("jw_task_ing".equals(mTask.status) || "jw_task_overdue".equals(mTask.status))) {
                            // Both insertions go to index 1, directly after the follow entry at
                            // index 0, so the executor actions come before the creator actions.
                            // Here completing is offered only when all to-dos are done, for
                            // example 3 of 3, but not 0 of 3 or 1 of 3.
                            more_list_creator.add(1, R.string.task_detail_action_complete);
                        }
                        //受理人取消完工状态
                        if ("jw_task_confirm".equals(mTask.status)) {
                            // On jw_task_confirm this gives [follow, cancel complete, confirm
                            // completion, unfinished home, pause, delete].
                            more_list_creator.add(1, R.string.task_detail_action_cancel_complete);
                        }
                    }
                }
            }
        }
    }

    //取消关注
    public void unfollow() {
        // On success the local flag drops to 0 and checkPower rebuilds every list, so index 0
        // becomes the follow item. On failure the flag and the lists stay as they were.
        RequestCallback<TaskFollowWrap> callback = new BaseReqCallback<TaskFollowWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                Toast.makeText(mActivity, R.string.unfollow_ok, Toast.LENGTH_SHORT).show();
                //刷新关注/取消关注
                mTask.isfollow = 0;
                checkPower();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }

            @Override
            public Class getWrapClass() {
                return TaskFollowWrap.class;
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(mActivity, "ERROR", Toast.LENGTH_SHORT).show();
            }
        };
        // Shown before the request is sent; the callback's onCompleted removes it.
        JWDialog.showDialog(mActivity, 0, mActivity.getResources().getString(R.string.app_waiting));
        TaskReq.unfollow(mActivity, mTask.id, callback);
    }

    //关注
    public void follow() {
        // Same as unfollow, except a success sets the flag to 1, so index 0 becomes the
        // unsubscribe item.
        RequestCallback<TaskFollowWrap> callback = new BaseReqCallback<TaskFollowWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);

                Toast.makeText(mActivity, R.string.follow_ok, Toast.LENGTH_SHORT).show();
                //刷新，关注/取消关注
                mTask.isfollow = 1;
                checkPower();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }

            @Override
            public Class getWrapClass() {
                return TaskFollowWrap.class;
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(mActivity, "ERROR", Toast.LENGTH_SHORT).show();
            }
        };
        JWDialog.showDialog(mActivity, 0, mActivity.getResources().getString(R.string.app_waiting));
        TaskReq.follow(mActivity, mTask.id, callback);
    }

    /**
     * Each action method passes its listener to a callback that calls this once the server reports
     * success; a null listener is skipped.
     */
    public interface TaskStatusChange {
        void callBack();
    }

    //完工确认
    public void complete(final TaskStatusChange change) {

        // Asks the executor for a number and sends it with the completion request. The entry is
        // trimmed, and a blank entry sends nothing.
        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mActivity);
        builder.setTitle(R.string.task_task_complete_success);
        LayoutInflater factory = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View textEntryView = factory.inflate(R.layout.chat_group_configure_name, null);
        final EditText edit = (EditText) textEntryView.findViewById(R.id.editTextName);
        edit.setHint(R.string.task_task_complete_hint);
        // Restricts the field to digits, the form the server receives as the number argument.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(textEntryView);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String number = edit.getText().toString().trim();
                if (!StringUtils.isEmpty(number)) {
                    reqCompleteTask2(number, change);
                }

            }
        });
        builder.show();
    }

    /**
     * Success here is judged by wrap.isSuccess(). A null or unsuccessful wrap goes to onFailed,
     * which shows the same failure toast whatever message it gets.
     */
    private void reqCompleteTask2(String number, final TaskStatusChange change) {
        TaskReq.executorComplete(mActivity, mTask.id, null, null, null, number, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
                DialogUtil.dismissDialog();
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(mActivity, R.string.common_operation_fail, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null && wrap.isSuccess()) {
                    Toast.makeText(mActivity, R.string.task_task_complete_success, Toast.LENGTH_SHORT).show();
                    if (change != null) {
                        change.callBack();
                    }
                } else {
                    onFailed(wrap != null ? wrap.getErrorMsg() : null);
                }
            }
        });
    }

    //取消完工确认
    public void cancelComplete(final TaskStatusChange change) {
        // Only status code 0 shows the toast and calls back; this method adds no toast or callback
        // for other codes, though onCompleted still removes the waiting dialog.
        JWDialog.showDialog(mActivity, 0, mActivity.getResources().getString(R.string.app_waiting));
        TaskReq.executorCancelComplete(mActivity, mTask.id, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    JMStatus status = wrap.jmStatus;
                    if (status.code == 0) {
                        Toast.makeText(mActivity, R.string.task_cancel_complete_success, Toast.LENGTH_SHORT).show();
                        if (change != null) {
                            change.callBack();
                        }
                    }
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(mActivity, "ERROR!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public Class getWrapClass() {
                return BaseWrap.class;
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }
        });
    }

    //确认完工(创建者)
    public void confirmCompletion(final TaskStatusChange change, final boolean flag) {
        // flag true is the creator confirming, with a dialog that first collects a memo and a
        // rating. flag false cancels a confirmed completion at once, with no memo or comment and a
        // different success toast.
        if (flag) {
            // mComment lives on the instance and falls back to the well-done text only when empty,
            // so a rating picked in an earlier dialog is kept if the user taps none this time.
            if (TextUtils.isEmpty(mComment)) {
                mComment = mActivity.getResources().getString(R.string.task_complete_comments_well_done);
            }
            // Inflates a new layout and rebinds the view fields before the builder uses
            // mCompleteDialog.
            initCompleteDialog();
            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mActivity);
            builder.setTitle(R.string.task_detail_action_more_confirm_completion);
            builder.setView(mCompleteDialog);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // If encoding throws, the raw trimmed memo is sent; otherwise "a b" is sent as
                    // "a+b".
                    String memo = mMemoEdit.getText().toString().trim();
                    try {
                        memo = URLEncoder.encode(memo, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The comment is the rating picked in this dialog, URL-encoded when sent, for
                    // example "a b&c" becomes "a+b%26c".
                    String encodedComment = mComment;
                    try {
                        encodedComment = URLEncoder.encode(mComment, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    reqComplete(mActivity, mTask.id, flag, memo, encodedComment, change, R.string
                            .task_confirm_task_completion);
                }
            });
            builder.show();
        } else {
            reqComplete(mActivity, mTask.id, flag, null, null, change, R.string.task_cancel_confirm_task_completion);
        }
    }

    /**
     * Builds the form map: flag becomes "true" or "false", and memo and comment are put in only
     * when non-null, so the cancel path sends flag alone.
     */
    private void reqComplete(final Context context, String taskId, boolean flag, String memo, String comment, final
    TaskStatusChange change, final int successToast) {
        Map<String, String> params = new HashMap<>();
        params.put("flag", String.valueOf(flag));
        if (memo != null) {
            params.put("memo", memo);
        }
        if (comment != null) {
            params.put("comment", comment);
        }
        JWDialog.showDialog(context, 0, context.getResources().getString(R.string.app_waiting));
        TaskReq.complete(context, taskId, params, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    JMStatus status = wrap.jmStatus;
                    if (status.code == 0) {
                        // A successToast of 0 or below suppresses the toast but still lets the
                        // callback run.
                        if (successToast > 0) {
                            Toast.makeText(context, successToast, Toast.LENGTH_SHORT).show();
                        }
                        if (change != null) {
                            change.callBack();
                        }
                    }
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(context, "ERROR!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public Class getWrapClass() {
                return BaseWrap.class;
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }
        });
    }

    /**
     * Must run before oneClickListener can fire or the confirm dialog's OK is pressed, since both
     * read the fields set here.
     */
    public void initCompleteDialog() {
        mCompleteDialog = LayoutInflater.from(mActivity).inflate(R.layout.task_complete_dialog, null);
        mMemoEdit = (EditText) mCompleteDialog.findViewById(R.id.editTextName);
        mWellDone = (TextView) mCompleteDialog.findViewById(R.id.tv_well_done);
        mDone = (TextView) mCompleteDialog.findViewById(R.id.tv_done);
        mAlmostDone = (TextView) mCompleteDialog.findViewById(R.id.tv_almost_done);

        mWellDone.setOnClickListener(oneClickListener);
        mDone.setOnClickListener(oneClickListener);
        mAlmostDone.setOnClickListener(oneClickListener);
    }

    /**
     * Each tap first resets all three labels to their own icon, then puts the check drawable on
     * the right of the tapped one and stores its text as mComment, so only one label shows the
     * mark. The four drawable arguments are left, top, right and bottom.
     */
    View.OnClickListener oneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mWellDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_well_done_icon, 0, 0, 0);
            mDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_done_icon, 0, 0, 0);
            mAlmostDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_almost_done_icon, 0, 0, 0);
            switch (v.getId()) {
                case R.id.tv_well_done:
                    mComment = mActivity.getResources().getString(R.string.task_complete_comments_well_done);
                    mWellDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_well_done_icon, 0, R.drawable
                            .task_edit_done, 0);
                    break;
                case R.id.tv_done:
                    mComment = mActivity.getResources().getString(R.string.task_complete_comments_done);
                    mDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_done_icon, 0, R.drawable
                            .task_edit_done, 0);
                    break;
                case R.id.tv_almost_done:
                    mComment = mActivity.getResources().getString(R.string.task_complete_comments_almost_done);
                    mAlmostDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_almost_done_icon, 0, R
                            .drawable.task_edit_done, 0);
                    break;
            }
        }
    };

    //未完工回家
    public void unfinishedHome(final TaskStatusChange change) {
        // Lets the creator send the task back as not finished, with a reason typed into the
        // dialog.
        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mActivity);
        builder.setTitle(R.string.task_detail_action_more_unfinished_home);
        LayoutInflater factory = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View textEntryView = factory.inflate(R.layout.chat_group_configure_name, null);
        final EditText edit = (EditText) textEntryView.findViewById(R.id.editTextName);
        edit.setHint(R.string.task_detail_action_more_unfinished_home_hint);
        builder.setView(textEntryView);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String str = edit.getText().toString().trim();
                try {
                    // Encoding keeps a blank entry empty, so the check below still blocks it; "not
                    // done" is sent as "not+done".
                    str = URLEncoder.encode(str, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!str.isEmpty()) {
                    reqUnCompleteTask(mTask.id, str, change);
                }
            }
        });
        builder.show();
    }

    private void reqUnCompleteTask(String taskId, String memo, final TaskStatusChange change) {
        // Only status code 0 shows the toast and calls back; other codes only remove the waiting
        // dialog.
        JWDialog.showDialog(mActivity, 0, mActivity.getResources().getString(R.string.app_waiting));
        TaskReq.uncomplete(mActivity, taskId, memo, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    JMStatus status = wrap.jmStatus;
                    if (status.code == 0) {
                        Toast.makeText(mActivity, R.string.task_detail_action_more_unfinished_home_success, Toast
                                .LENGTH_SHORT).show();
                        if (change != null) {
                            change.callBack();
                        }
                    }
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(mActivity, "ERROR!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }
        });
    }

    //暂停任务
    public void pauseTask(final TaskStatusChange change) {
        // Serves both places where pause is added, the jw_task_unaccept one included, and sends at
        // once without asking the user to confirm.
        JWDialog.showDialog(mActivity, 0, mActivity.getResources().getString(R.string.app_waiting));
        TaskReq.pause(mActivity, mTask.id, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    JMStatus status = wrap.jmStatus;
                    if (status.code == 0) {
                        Toast.makeText(mActivity, R.string.task_detail_action_more_pause_task_success, Toast
                                .LENGTH_SHORT).show();
                        if (change != null) {
                            change.callBack();
                        }
                    }
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(mActivity, "ERROR!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }
        });
    }

    //重新开始任务
    public void restartTask(final TaskStatusChange change) {
        JWDialog.showDialog(mActivity, 0, mActivity.getResources().getString(R.string.app_waiting));
        TaskReq.restart(mActivity, mTask.id, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    JMStatus status = wrap.jmStatus;
                    // A null status counts as failure here, with no toast or callback.
                    if (status != null && status.code == 0) {
                        Toast.makeText(mActivity, R.string.task_detail_action_more_restart_task_success, Toast
                                .LENGTH_SHORT).show();
                        if (change != null) {
                            change.callBack();
                        }
                    }
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(mActivity, "ERROR!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }
        });

    }

    //删除任务
    public void deleteTask(final TaskStatusChange change) {
        // Nothing is sent until the user presses the positive button; the negative button only
        // closes the dialog.
        new AlertDialogPro.Builder(mActivity)
                .setMessage(R.string.task_remove_desc)
                .setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        reqDeleteTask(mTask.id, change);
                    }
                })
                .setNegativeButton(mActivity.getResources().getString(R.string.cancel), null).show();
    }

    private void reqDeleteTask(String taskId, final TaskStatusChange change) {
        JWDialog.showDialog(mActivity, 0, mActivity.getResources().getString(R.string.app_waiting));
        // As in restartTask, the toast and callback need a non-null status with code 0.
        TaskReq.delete(mActivity, taskId, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    JMStatus status = wrap.jmStatus;
                    if (status != null && status.code == 0) {
                        Toast.makeText(mActivity, R.string.task_remove_success, Toast.LENGTH_SHORT).show();
                        if (change != null) {
                            change.callBack();
                        }
                    }
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(mActivity, "ERROR!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }
        });
    }

}

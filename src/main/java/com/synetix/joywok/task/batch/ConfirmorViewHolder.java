/*
 * Shows one child task of a batch task as a list row. The row holds the progress or a completed
 * mark, the department and first accepter's name, the to-do counts and that accepter's avatar.
 * Tapping the row opens a screen chosen by the child task's grade. The child task id is passed
 * along with the node grade and watcher flag fixed at construction. Holders are re-bound as rows
 * scroll, so onBind resets each view it changes, and the click listener reads whichever task was
 * bound last.
 */
package com.synetix.joywok.task.batch;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMBatchChildTask;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.JWDataHelper;

class ConfirmorViewHolder extends RecyclerView.ViewHolder {

    private Context mContext = null;
    private TextView tvProgress = null;
    private ImageView ivComplete = null;
    private TextView tvName = null;
    private TextView tvDesc = null;
    private View tvMarkBoard = null;
    private ImageView imageView = null;
    private JWDataHelper jwDataHelper = JWDataHelper.shareDataHelper();
    private JMBatchChildTask mChildTask = null;
    private boolean isWatcher = false;
    /**
     * Passed unchanged as my_node_grade to every screen this row opens.
     */
    private int mNodeGrade = -1;

    public ConfirmorViewHolder(Context context, View itemView, boolean iswatcher, int grade) {
        super(itemView);
        mContext = context;
        isWatcher = iswatcher;
        mNodeGrade = grade;
        tvProgress = itemView.findViewById(R.id.tv_progress);
        ivComplete = itemView.findViewById(R.id.iv_complete);
        tvMarkBoard = itemView.findViewById(R.id.tv_mark_board);
        tvName = itemView.findViewById(R.id.tv_name);
        tvDesc = itemView.findViewById(R.id.tv_desc);
        imageView = itemView.findViewById(R.id.iv_head_img);
    }

    public static ConfirmorViewHolder newInstance(Context context, boolean iswatcher, int grade) {
        // Inflated without a parent, so the root's layout parameters from the XML are not applied
        // here.
        View view = View.inflate(context, R.layout.item_batch_task_confirmor, null);
        return new ConfirmorViewHolder(context, view, iswatcher, grade);
    }

    public void onBind(JMBatchChildTask childTask) {
        mChildTask = childTask;
        int color = JMTask.getProgressColorByStatus(childTask.status);

        // Reset on every bind because a recycled holder keeps its last visibility; the mark board
        // reappears only for jw_task_confirm.
        tvMarkBoard.setVisibility(View.GONE);
        if ("jw_task_complete".equals(childTask.status)) {
            tvProgress.setVisibility(View.GONE);
            ivComplete.setVisibility(View.VISIBLE);
        } else {
            if ("jw_task_confirm".equals(childTask.status)) {
                tvMarkBoard.setVisibility(View.VISIBLE);
            }
            tvProgress.setVisibility(View.VISIBLE);
            ivComplete.setVisibility(View.GONE);
            tvProgress.setTextColor(color);
            // Progress 40, for example, shows "40%" in the color for the task's status.
            tvProgress.setText(childTask.progress + "%");
        }

        // Requires at least one accepter; only the first is shown, and an empty list throws here.
        JMUser user = mChildTask.accepts.get(0);
        tvName.setText(mChildTask.dept_name + ", " + user.name);


        // The format receives the completed, total, confirmed and again completed to-do counts, in
        // that order.
        String desc = mContext.getString(R.string.task_batch_child_count, childTask.todos_complete_num,
                childTask.todos_num, childTask.todos_confirmed_num, childTask.todos_complete_num);

        tvDesc.setText(desc);

        String avatar = childTask.accepts.get(0).avatar.avatar_l;
        jwDataHelper.setImageToViewWithRelativeUrl(avatar, imageView, R.drawable.default_avatar);

        // The same listener is reused on every bind and reads mChildTask when clicked, so it
        // always acts on the current task.
        itemView.setOnClickListener(mItemClickListener);

    }

    // The child task's grade decides which screen opens
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mChildTask.grade == 0) {
                gotoDoerActivity();
            } else if (mChildTask.grade == 1) {
                gotoDoerListActivity();
            } else {
                // Any grade other than 0 or 1, negatives included, opens the confirmor list.
                gotoBatchConfirmorList();
            }
        }
    };


    private void gotoBatchConfirmorList() {
        Intent intent = new Intent(mContext, BatchConfirmorListActivity.class);
        intent.putExtra("child_task_id", mChildTask.id);
        intent.putExtra("I_am_watcher", isWatcher);
        intent.putExtra("my_node_grade", mNodeGrade);
        mContext.startActivity(intent);
    }


    private void gotoDoerListActivity() {
        Intent intent = new Intent(mContext, TaskDoerListActivity.class);
        intent.putExtra("child_task_id", mChildTask.id);
        intent.putExtra("I_am_watcher", isWatcher);
        intent.putExtra("my_node_grade", mNodeGrade);
        mContext.startActivity(intent);
    }

    /**
     * Unlike the two list screens, the single-doer screen gets no watcher flag.
     */
    private void gotoDoerActivity() {
        Intent intent = new Intent(mContext, TaskDoerActivity.class);
        intent.putExtra("child_task_id", mChildTask.id);
        intent.putExtra("my_node_grade", mNodeGrade);
        mContext.startActivity(intent);
    }
}

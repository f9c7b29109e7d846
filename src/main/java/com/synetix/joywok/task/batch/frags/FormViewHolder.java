/*
 * Binds one form entry of a batch task in one of two layouts chosen by fillStatus. A value of 1
 * selects the filled layout, which lists up to three schema fields with their titles and values;
 * any other value selects the unfilled layout, which shows only the department, the acceptor and
 * the form name. newInstance passes the same fillStatus to the constructor, and bindData branches
 * on it again, because the filled-only views are looked up only when it is 1. bindData stores the
 * JMFormData, which the row click later reads to open the doer screen.
 */
package com.synetix.joywok.task.batch.frags;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMBatchTaskFormItem;
import com.synetix.joywok.data.JMFormData;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.task.batch.TaskDoerActivity;
import com.synetix.joywok.util.TimeUtil;

class FormViewHolder extends RecyclerView.ViewHolder {
    private Context mContext = null;
    private int fillStatus = 1;

    private ImageView imageView = null;
    private TextView textView1 = null;
    private TextView textView2 = null;
    private TextView tvMore = null;

    private LinearLayout formItemContainer = null;

    private JMFormData mFormdata = null;

    private int mNodeGrade = -1;

    public FormViewHolder(Context context, int fillStatus, View itemView, int grade) {
        super(itemView);

        mContext = context;
        mNodeGrade = grade;
        this.fillStatus = fillStatus;

        imageView = itemView.findViewById(R.id.iv_head);
        textView1 = itemView.findViewById(R.id.tv_1);
        textView2 = itemView.findViewById(R.id.tv_2);

        // For any status other than 1, formItemContainer and tvMore stay null; only
        // updateFilledViews uses them, and it runs only for status 1.
        if (fillStatus == 1) {
            formItemContainer = itemView.findViewById(R.id.lay_form_container);
            tvMore = itemView.findViewById(R.id.tv_show_more);
        }
    }

    static FormViewHolder newInstance(Context context, int fillStatus, int grade) {
        View view =
                View.inflate(context,
                        (fillStatus == 1) ? R.layout.item_task_form_list_filled
                        : R.layout.item_task_form_list_unfilled,
                        null);
        return new FormViewHolder(context, fillStatus, view, grade);
    }

    public void bindData(JMFormData from) {
        mFormdata = from;

        // accept and its avatar must be non-null in both layouts.
        String avatar = mFormdata.accept.avatar.avatar_l;
        JWDataHelper.shareDataHelper().setImageToViewWithRelativeUrl(avatar, imageView, R.drawable.default_avatar);

        if (fillStatus == 1) {
            updateFilledViews();
        } else {
            updateUnfilledViews();
        }
    }

    private void updateFilledViews() {
        textView1.setText(mFormdata.dept_name);
        String time = TimeUtil.fromatSecond("yyyy-MM-dd HH:mm", mFormdata.completed_at);
        textView2.setText(mFormdata.accept.name + ", " + time);

        // Holders are recycled, so the rows from the previous bind are cleared first; without
        // this, field rows would pile up.
        formItemContainer.removeAllViews();
        int formItemCount = mFormdata.form_data.schema.size();
        // At most three fields are added. For example, with 5 schema fields, rows 0 to 2 are
        // added, hasMore becomes true and the "show more" text appears.
        for (int index = 0; (index < formItemCount) && (index < 3); index++) {
            JMBatchTaskFormItem item = mFormdata.form_data.schema.get(index);
            addFormItem(item);
        }

        boolean hasMore = false;
        if (formItemCount > 3) {
            hasMore = true;
        }
        tvMore.setVisibility(hasMore ? View.VISIBLE : View.GONE);

        // The row is clickable only when fields were cut off. Passing null otherwise clears a
        // listener left over from an earlier bind of this holder.
        itemView.setOnClickListener(hasMore ? mItemClickListener : null);
    }

    private void addFormItem(JMBatchTaskFormItem item) {
        View view = View.inflate(mContext, R.layout.item_batch_task_form_item_2, null);

        TextView tv1 = view.findViewById(R.id.tv_1);
        TextView tv2 = view.findViewById(R.id.tv_2);

        // A null title or value is shown as "--".
        tv1.setText((item.title != null) ? item.title : "--");
        tv2.setText((item.value != null) ? item.value : "--");

        formItemContainer.addView(view);
    }

    private void updateUnfilledViews() {
        textView1.setText(mFormdata.dept_name + ", " + mFormdata.accept.name);
        textView2.setText(mFormdata.form_data.name);
    }

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            gotoDoerActivity();
        }
    };

    /**
     * Uses the form entry's id as the child_task_id extra.
     */
    private void gotoDoerActivity() {
        Intent intent = new Intent(mContext, TaskDoerActivity.class);
        intent.putExtra("child_task_id", mFormdata.id);
        intent.putExtra("my_node_grade", mNodeGrade);
        mContext.startActivity(intent);
    }

}

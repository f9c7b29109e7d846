/*
 * Builds and binds one row for a child task in a batch-task list. The row shows the first
 * acceptor's avatar, a form or text type icon, the department and user name, the task name, the
 * completion time and a preview of the attachments. onBind stores the task and refreshes the views
 * from it; the row click and the attachment-area click later read that stored task to open the
 * doer screen or the attachment list. The selection checkbox reports to a MySelectListener
 * supplied by the caller. The node grade is fixed when the holder is created and is passed on
 * unchanged to the doer screen.
 */
package com.synetix.joywok.task.batch.frags;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.app.event.EventFileListActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMBatchChildTask;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.FileHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.task.batch.TaskDoerActivity;
import com.synetix.joywok.util.FileUtil;
import com.synetix.joywok.util.TimeUtil;

class DoerViewHolder extends RecyclerView.ViewHolder {

    private Context mContext = null;
    /**
     * Set by onBind and read by both click handlers, so a row must be bound before it can be
     * clicked.
     */
    private JMBatchChildTask mTask = null;

    private CheckBox checkBox = null;
    private ImageView imgHeader = null;
    private ImageView imgType = null;
    private TextView  tvTitle = null;
    private TextView  tvName = null;
    private TextView  tvTime = null;
    private View layAttachments = null;

    /**
     * Stays -1 only if no grade is given; it is sent as the my_node_grade extra when the row is
     * clicked.
     */
    private int mNodeGrade = -1;

    public DoerViewHolder(Context context, View itemView, int grade) {
        super(itemView);

        mContext = context;
        mNodeGrade = grade;

        checkBox = itemView.findViewById(R.id.checkbox);
        imgHeader = itemView.findViewById(R.id.iv_header);
        imgType = itemView.findViewById(R.id.iv_type);
        tvTitle = itemView.findViewById(R.id.tv_title);
        tvName = itemView.findViewById(R.id.tv_name);
        tvTime = itemView.findViewById(R.id.tv_time);
        layAttachments = itemView.findViewById(R.id.inc_lay_attachments);

        // The row listener is attached once here and not in onBind, because it reads mTask at
        // click time and so follows whatever task was bound last.
        itemView.setOnClickListener(mItemClickListener);
    }

    static DoerViewHolder newInstance(Context context, int grade) {
        View view = View.inflate(context, R.layout.item_batch_task_doer, null);
        return new DoerViewHolder(context, view, grade);
    }

    public void onBind(JMBatchChildTask task, boolean isSelectMode, boolean selected, MySelectListener checkListener) {
        mTask = task;

        checkBox.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
        // The old listener is detached before setChecked so that restoring the state of a recycled
        // row does not report a change for another position; it is attached again afterwards.
        // Outside select mode the box is always unchecked, whatever selected says.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isSelectMode && selected);
        checkBox.setOnCheckedChangeListener(checkListener);

        // accepts must hold at least one user; only the first acceptor is shown, here and in the
        // title.
        String avatar = mTask.accepts.get(0).avatar.avatar_l;
        JWDataHelper.shareDataHelper().setImageToViewWithRelativeUrl(avatar, imgHeader, R.drawable.default_avatar);

        // sub_type 1 gets the form icon; any other value gets the text icon.
        imgType.setImageResource((mTask.sub_type == 1) ? R.drawable.batch_task_item_form_icon
                : R.drawable.batch_task_item_txt_icon);

        JMUser user = mTask.accepts.get(0);
        tvTitle.setText(mTask.dept_name + ", " + user.name);
        tvName.setText(mTask.name);
        // A completed_at of zero or less counts as not completed and hides the time view.
        if (mTask.completed_at > 0) {
            tvTime.setText(TimeUtil.fromatSecond("yyyy-MM-dd HH:mm", mTask.completed_at));
            tvTime.setVisibility(View.VISIBLE);
        } else {
            tvTime.setVisibility(View.GONE);
        }

        // 附件
        updateAttachmentsViews();
    }

    /**
     * Only the first attachment is shown in full, and the rest are summarised. For example, with 3
     * attachments the first one's icon, name and size are shown, and tv_more_file is filled with
     * the message for 2 more. With none, the block is hidden and the method returns before
     * touching any child views.
     */
    protected void updateAttachmentsViews() {
        if (mTask.attachments == null || mTask.attachments.size() == 0) {
            layAttachments.setVisibility(View.GONE);
            return;
        }
        layAttachments.setVisibility(View.VISIBLE);

        JMAttachment file = mTask.attachments.get(0);

        ImageView imageView = layAttachments.findViewById(R.id.iv_file_icon);

        // The preview URL is preferred; a missing preview or an empty URL falls back to file.icon,
        // and the extension-based icon is passed as the default image.
        int defaultIcon = FileHelper.getFileIcon(file.ext_name);
        String relaUrl = null;
        if (file.preview != null) {
            relaUrl = file.preview.url;
        }
        if (TextUtils.isEmpty(relaUrl)) {
            relaUrl = file.icon;
        }
        String url = JWDataHelper.shareDataHelper().getFullUrl(relaUrl);
        ImageManager.setImageToView(url, imageView, defaultIcon);

        TextView tvName = layAttachments.findViewById(R.id.tv_file_name);
        tvName.setText(file.name);

        TextView tvSize = layAttachments.findViewById(R.id.tv_file_size);
        tvSize.setText(FileUtil.formatFileSize(file.file_size));

        TextView tvMore = layAttachments.findViewById(R.id.tv_more_file);
        if (mTask.attachments.size() == 1) {
            tvMore.setVisibility(View.GONE);
        } else {
            tvMore.setVisibility(View.VISIBLE);
            String moretext = mContext.getString(R.string.gen_more_file_msg, (mTask.attachments.size() - 1));
            tvMore.setText(moretext);
        }

        // The listener is set again on each bind, but the attachment list is read when the click
        // happens.
        layAttachments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAttachments();
            }
        });
    }

    /**
     * Hands the task's whole attachment list to the file-list screen under the "FileList" key.
     */
    private void onClickAttachments() {
        Intent intent = new Intent(mContext, EventFileListActivity.class);
        intent.putExtra("FileList", mTask.attachments);
        mContext.startActivity(intent);
    }

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            gotoDoerActivity();
        }
    };

    /**
     * Opens the doer screen for the bound child task, passing its id and this holder's node grade.
     */
    private void gotoDoerActivity() {
        Intent intent = new Intent(mContext, TaskDoerActivity.class);
        intent.putExtra("child_task_id", mTask.id);
        intent.putExtra("my_node_grade", mNodeGrade);
        mContext.startActivity(intent);
    }
}

/*
 * Holds one attachment row in a list of files submitted for a batch task. newInstance inflates the
 * row layout, the constructor looks up the icon, name and size views, and onBind fills them from a
 * JMAttachment and attaches the caller's click listener to the whole row.
 */
package com.synetix.joywok.task.batch;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.helper.FileHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.FileUtil;

/**
 * 批量任务提交中的附件条目
 */

class AtachmentViewHolder extends RecyclerView.ViewHolder {

    private ImageView ivType = null;
    private TextView tvName = null;
    private TextView tvSize = null;
    private Context mContext = null;
    private JWDataHelper jwDataHelper = null;

    public AtachmentViewHolder(Context context, View itemView) {
        super(itemView);
        mContext = context;
        ivType = (ImageView) itemView.findViewById(R.id.iv_file_type);
        tvName = (TextView) itemView.findViewById(R.id.tv_file_name);
        tvSize = (TextView) itemView.findViewById(R.id.tv_file_size);
        jwDataHelper = JWDataHelper.shareDataHelper();
    }

    static AtachmentViewHolder newInstance(Context context) {
        // Inflated with no parent, so the row is not attached to any view here.
        View view = View.inflate(context, R.layout.item_batch_task_submit_file, null);
        return new AtachmentViewHolder(context, view);
    }

    public void onBind(JMAttachment file, View.OnClickListener clickListener) {
        // Images show their preview through a relative URL. Without a preview, a local file is
        // loaded only when getFile_type_enum() returns -10; otherwise the default image is
        // shown.
        if ("jw_n_image".equals(file.file_type)) {
            if (file.preview != null) {
                jwDataHelper.setImageToViewWithRelativeUrl(file.preview.url, ivType, R.drawable.default_img);
            } else if (file.getFile_type_enum() == -10)
                jwDataHelper.setLocalImageToView(file.url, ivType, R.drawable.default_img);
            else
                ivType.setImageResource(R.drawable.default_img);
        } else {
            // Non-image files load their icon from file.icon made into a full URL, falling back to
            // an icon chosen by the file extension.
            int defaultIcon = FileHelper.getFileIcon(file.ext_name);
            ImageManager.setImageToView(JWDataHelper.shareDataHelper().getFullUrl(file.icon), ivType, defaultIcon);
        }
        tvName.setText(file.name);
        // The raw file_size is turned into readable text by FileUtil.
        tvSize.setText(FileUtil.formatFileSize(file.file_size));
        // The listener is set on every bind, so a reused holder takes the listener of its new
        // item.
        itemView.setOnClickListener(clickListener);
    }
}

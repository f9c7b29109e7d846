/*
 * Uploads one chosen file as a new version of an existing file passed in the launching intent,
 * filling in the header, count and upload hooks of the UploadFileActivity base. The header shows
 * the current file's preview or icon and its full name, and limits selection to a single file. On
 * success the first returned attachment goes back to the caller under the_file.
 */
package com.synetix.joywok.file;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import java.util.Hashtable;
import java.util.List;

public class UploadFileVersionActivity extends UploadFileActivity {
    public static final String INTENT_EXTRA_CURRENT_FILE = "curent_file";

    private JMAttachment mFile = null;

    @Override
    protected int getTitleRes() {
        return R.string.file_update_version;
    }

    @Override
    protected View onHeaderViewCreate() {
        View v = View.inflate(this, R.layout.inc_upload_file_version, null);
        ImageView imageView = (ImageView) v.findViewById(R.id.iv_preview);
        TextView textView = (TextView) v.findViewById(R.id.tv_name);
        mFile = (JMAttachment) getIntent().getSerializableExtra(INTENT_EXTRA_CURRENT_FILE);
        // Without a current file the screen finishes, but the header view is still returned and
        // single selection is still set.
        if (mFile == null) {
            finish();
        } else {

            JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
            if (mFile.preview != null) {
                dataHelper.setImageToView(2, mFile.preview.url, imageView, R.drawable.logo,
                        dataHelper.getLayoutSize(imageView));
            } else {
                dataHelper.setImageToView(2, mFile.icon, imageView, R.drawable.logo,
                        dataHelper.getLayoutSize(imageView));
                // audio files get a dedicated placeholder
                if (mFile.getFile_type_enum() == 2) {
                    imageView.setImageResource(R.drawable.mp3_bg_3);
                }
            }

            // Shown as name plus extension; for example, name "report" and ext_name "pdf" give
            // "report.pdf".
            textView.setText(mFile.name + "." + mFile.ext_name);
        }

        setIsOneFileOnly(true);
        return v;
    }

    /**
     * This header has no count text, so a change in selection count updates nothing.
     */
    @Override
    protected void onSelectCountChanged(int count) {
    }

    @Override
    protected void doUpload(List<String> ids) {
        HttpUtil.HttpUtilListener httpUtilListener = new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> tdata) {

                mButtonOK.setClickable(true);

                List<JMAttachment> jmAttachments = (List<JMAttachment>) tdata.get("JMAttachments");
                // The button is re-enabled first. The screen closes with a result only when the
                // reply holds at least one attachment, and only the first one is returned.
                if (jmAttachments != null && jmAttachments.size() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("the_file", jmAttachments.get(0));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void onFail() {
                super.onFail();
                mButtonOK.setClickable(true);
            }
        };

        mButtonOK.setClickable(false);
        // Only the first selected id is sent, which matches the single-file limit set in the
        // header.
        FileOperateTool.uploadNewFileVersion(this, mFile.id, ids.get(0), httpUtilListener);
    }
}

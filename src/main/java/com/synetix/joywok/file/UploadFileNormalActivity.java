/*
 * Lets the user choose files and a destination, then uploads the files there. It fills in the
 * header, count and upload hooks of the UploadFileActivity base. The destination starts from the
 * intent built by open, as a root number, a folder and a group. Picking a folder in
 * LocalInviteActivity or creating one in CreateFolderActivity can replace it, and both report back
 * through onActivityResult. mUploadFolder is shared by the picker, the result handlers and
 * doUpload, so the latest chosen or created folder is the one the upload uses.
 */
package com.synetix.joywok.file;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.synetix.joywok.LocalInviteActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMGroup;
import com.synetix.joywok.events.FileFragmentRefreshEvent;

import java.io.Serializable;
import java.util.List;

public class UploadFileNormalActivity extends UploadFileActivity {
    public static final String INTENT_EXTRA_UPLOAD_FILE_ROOT = "upload_file_root";
    public static final String INTENT_EXTRA_UPLOAD_FOLDER = "upload_folder";
    public static final String INTENT_EXTRA_UPLOAD_GROUP = "upload_group";

    /**
     * Fallback root used when the intent has no root extra, which open leaves out for a fileRoot
     * of zero or less.
     */
    private int mFileRoot = 1;
    public JMAttachment mUploadFolder = null;
    private JMGroup mGroup = null;

    public TextView mTitle;
    public TextView mFolderName;

    public static final int REQUEST_CODE_SELECT_FOLDER = 11;
    public static final int REQUEST_CODE_CREATE_FOLDER = 12;

    @Override
    protected int getTitleRes() {
        return R.string.new_file;
    }

    @Override
    protected View onHeaderViewCreate() {

        Intent intent = getIntent();
        // The extras are read here, so mFileRoot, mUploadFolder and mGroup hold their intent
        // values only once the header has been built.
        mFileRoot = intent.getIntExtra(INTENT_EXTRA_UPLOAD_FILE_ROOT, mFileRoot);
        mUploadFolder = (JMAttachment) intent.getSerializableExtra(INTENT_EXTRA_UPLOAD_FOLDER);
        mGroup = (JMGroup) intent.getSerializableExtra(INTENT_EXTRA_UPLOAD_GROUP);

        View view = View.inflate(this, R.layout.inc_upload_file_normal, null);
        mTitle = (TextView) view.findViewById(R.id.tv_title);
        mFolderName = (TextView) view.findViewById(R.id.tv_upload_folder);

        //设置默认目录文件夹
        if (mFileRoot == 3) {
            // Label priority: root 3 shows the fixed file_publicfile label even when a folder was
            // passed. A group name shows only with root 7. Otherwise the folder name shows, and
            // with no folder the file_myfile label. For example, root 7 with no group and no
            // folder falls through to file_myfile.
            mFolderName.setText(R.string.file_publicfile);
        } else if (mGroup != null && mFileRoot == 7) {
            mFolderName.setText(mGroup.name);
        } else if (mUploadFolder != null) {
            mFolderName.setText(mUploadFolder.name);
        } else {
            mFolderName.setText(R.string.file_myfile);
        }

        mFolderName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UploadFileNormalActivity.this, LocalInviteActivity.class);
                intent.putExtra(LocalInviteActivity.TITLE, getResources().getString(R.string.select_folder));
                intent.putExtra(LocalInviteActivity.TYPE, LocalInviteActivity.SELECT_FOLDER);
                intent.putExtra(LocalInviteActivity.FOLDER, mUploadFolder);
                intent.putExtra("select_group_id", mGroup != null ? mGroup.id : null);
                startActivityForResult(intent, REQUEST_CODE_SELECT_FOLDER);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        return view;
    }

    @Override
    protected void onSelectCountChanged(int count) {
        String msg = getResources().getString(R.string.file_upload_msg);
        // The index of "%d" is taken from the unformatted template, so it is correct only if no
        // format specifier comes before it. Example: template "Upload %d files" gives index 7, and
        // count 12 formats to "Upload 12 files", so characters 7 up to 9 ("12") turn red.
        int index = msg.indexOf("%d");

        msg = String.format(msg, count);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(msg);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
        spannableStringBuilder.setSpan(foregroundColorSpan, index, index + String.valueOf(count).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mTitle.setText(spannableStringBuilder);
    }


    @Override
    protected void doUpload(List<String> ids) {
        // Both callbacks re-enable the OK button that doUpload disables, so a failed upload can be
        // tried again. Only success sets RESULT_OK, posts a FileFragmentRefreshEvent on the bus
        // and closes the screen.
        Runnable successCall = new Runnable() {
            @Override
            public void run() {
                mButtonOK.setClickable(true);
                setResult(RESULT_OK);
                mBus.post(new FileFragmentRefreshEvent());
                finish();
            }
        };

        Runnable failCall = new Runnable() {
            @Override
            public void run() {
                mButtonOK.setClickable(true);
            }
        };

        // Disabled before the call so a second tap cannot start a duplicate upload while this one
        // runs.
        mButtonOK.setClickable(false);
        FileOperateTool.uploadFiles(this, mFileRoot, mUploadFolder, mGroup, ids, successCall, failCall);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, leaving the current destination as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SELECT_FOLDER:
                    onSelectFolderBack(data);
                    break;
                case REQUEST_CODE_CREATE_FOLDER:
                    onCreateFolderBack(data);
                    break;
                default:
                    break;
            }
        }
    }

    private void onSelectFolderBack(Intent data) {
        // An OK result from the folder picker with no data opens the create-folder flow instead of
        // changing the destination. A result without a Folder extra leaves the destination
        // unchanged.
        if (data == null) {
            gotoCreateFolder();

        } else {
            Serializable serializable = data.getSerializableExtra("Folder");
            if (serializable != null) {
                mUploadFolder = (JMAttachment) serializable;
                mFolderName.setText(mUploadFolder.name);
            }
        }
    }

    private void onCreateFolderBack(Intent data) {
        if (data != null) {
            Serializable serializable = data.getSerializableExtra("the_created_folder");
            if (serializable != null) {
                mUploadFolder = (JMAttachment) serializable;
                mFolderName.setText(mUploadFolder.name);
            }
        }
    }

    /**
     * 去新建文件夹
     */
    private void gotoCreateFolder() {
        Intent intent = new Intent(this, CreateFolderActivity.class);
        // A group is sent in preference to the current folder, so CreateFolderActivity receives at
        // most one of the two.
        intent.putExtra("show_type", 1);
        intent.putExtra("create_folder_root", mFileRoot);

        if (mGroup != null) {
            intent.putExtra("create_folder_group", mGroup);
        } else if (mUploadFolder != null) {
            intent.putExtra("current_folder_attachment", mUploadFolder);
        }

        startActivityForResult(intent, REQUEST_CODE_CREATE_FOLDER);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Only a positive fileRoot is sent, so zero or less falls back to root 1. A folder is sent in
     * preference to a group, so passing both drops the group. A positive requestCode starts the
     * screen for a result; any other value starts it plainly.
     */
    public static void open(Activity activity, int requestCode, int fileRoot, JMAttachment uploadFolder, JMGroup group) {
        Intent intent = new Intent(activity, UploadFileNormalActivity.class);
        if (fileRoot > 0) {
            intent.putExtra(INTENT_EXTRA_UPLOAD_FILE_ROOT, fileRoot);
        }
        if (uploadFolder != null) {
            intent.putExtra(INTENT_EXTRA_UPLOAD_FOLDER, uploadFolder);
        } else if (group != null) {
            intent.putExtra(INTENT_EXTRA_UPLOAD_GROUP, group);
        }

        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
        activity.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }
}

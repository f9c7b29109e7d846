/*
 * Shows a source chooser over a blank activity so the caller can pick attachments from a camera
 * shot, an in-app image picker or cloud files, and returns them as a list of JMAttachment.
 * onCreate reads the title and a bit mask of allowed sources, and showDialog builds one alert row
 * for each allowed bit. Each row starts another activity with its own request code.
 * onActivityResult routes each OK result to a handler that turns it into attachments in
 * mResultFiles, and returnFiles sends that list back. Dismissing the dialog, a non-OK result or a
 * touch on the empty view finishes the activity without files.
 */
package com.synetix.joywok.activity.common;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.file.SelectCloudFileActivity;
import com.synetix.joywok.image.ImagePickerActivity;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.view.AlertItem;
import com.synetix.joywok.view.MMAlert;
import com.synetix.joywok.yochat.JWChatTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectFileActivity extends BaseActionBarActivity {
    /**
     * Intent extra keys: a string resource id for the dialog title, the bit mask of allowed
     * sources, and the key under which the ArrayList<JMAttachment> result is returned.
     */
    public static final String EXTRA_TITLE_SRC = "extra_title";
    public static final String EXTRA_SELECT_ITEMS = "extra_select_items";
    public static final String EXTRA_RESULT_FILES = "extra_result_files";
    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them.
     */
    private static final int REQ_SELECT_CLOUD_FILE = 2;
    private static final int REQ_PICK_LOCAL_FILE = 3;
    private static final int REQ_TAKE_FILE = 4;
    /**
     * Bit flags for EXTRA_SELECT_ITEMS, which can be ORed together; for example SELECT_ITEM_ALBUM
     * | SELECT_ITEM_TAKE_PICTURE = 5 shows only the camera and album rows. The value 4 rather than
     * 3 keeps the bits from overlapping.
     */
    public static final int SELECT_ITEM_ALBUM = 1;
    public static final int SELECT_ITEM_CLOUD_FILE = 2;
    public static final int SELECT_ITEM_TAKE_PICTURE = 4;
    private static final String STATE_PHOTO_URI = "state_photo_uri";
    /**
     * Content URI of the MediaStore row the camera writes into. It is saved in onSaveInstanceState
     * because the activity may be recreated while the camera runs. onTakePhotoBack reads it, and a
     * failed capture deletes the row.
     */
    private Uri photoUri = null;
    /**
     * Collects the chosen attachments until returnFiles sends them back.
     */
    private ArrayList<JMAttachment> mResultFiles = new ArrayList<JMAttachment>();


    private int mTitleRes = R.string.email_xzfj;
    /**
     * All three sources are allowed when the caller passes no mask.
     */
    private int mSelectItems = SELECT_ITEM_ALBUM | SELECT_ITEM_CLOUD_FILE | SELECT_ITEM_TAKE_PICTURE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring photoUri lets a camera result that arrives after recreation still find its
        // row.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable(STATE_PHOTO_URI);
        }

        // A full-size view with a transparent background (color 0) is the content; -1 is
        // MATCH_PARENT. Only the dialog shows, and touches on this view reach onTouchEvent.
        View view = new View(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1, -1);
        view.setLayoutParams(lp);
        view.setBackgroundColor(0);
        setContentView(view);
        WindowManager.LayoutParams localLayoutParams = getWindow()
                .getAttributes();
        // ORs one more bit into the window flags and keeps every flag already set.
        localLayoutParams.flags = 67108864 | localLayoutParams.flags;

        Intent intent = getIntent();
        mTitleRes = intent.getIntExtra(EXTRA_TITLE_SRC, mTitleRes);
        int selectItems = intent.getIntExtra(EXTRA_SELECT_ITEMS, mSelectItems);
        // The requested mask is accepted when it shares at least one bit with the current mask of
        // 7; for example 6 keeps the cloud and camera rows. A mask of 8 gives 8 & 7 = 0, so the
        // activity logs an error and finishes without setting a result.
        if ((mSelectItems & selectItems) > 0) {
            mSelectItems = selectItems;
            showDialog();
        } else {
            Lg.e("SelectFileActivity/selectItems do not supported !");
            finish();
        }


    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // photoUri may be null here if no photo was started.
        outState.putParcelable(STATE_PHOTO_URI, photoUri);
    }

    /**
     * Adds rows in the order camera, album, cloud and tags them with ids 3, 1 and 2, which differ
     * from the SELECT_ITEM bits. The click handler switches on the id rather than the position
     * because positions shift with the mask; with mask 3 the album row sits at position 0.
     */
    private void showDialog() {
        final List<AlertItem> items = new ArrayList<AlertItem>();
        if ((mSelectItems & SELECT_ITEM_TAKE_PICTURE) > 0) {
            items.add(new AlertItem(this, R.string.take_picture, 0).setLeftIcon(R.drawable.take_pictures_blue).setId(3));
        }
        if ((mSelectItems & SELECT_ITEM_ALBUM) > 0) {
            items.add(new AlertItem(this, R.string.photo_album, 0).setLeftIcon(R.drawable.img_red_).setId(1));
        }
        if ((mSelectItems & SELECT_ITEM_CLOUD_FILE) > 0) {
            items.add(new AlertItem(this, R.string.email_add_cloudfile, 0).setLeftIcon(R.drawable.jw_cloud_file).setId(2));
        }

        MMAlert.showAlert2(this, getString(mTitleRes), items,
                new MMAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int whichButton) {
                        // A position at or past the end of the list is ignored.
                        if (whichButton < items.size()) {
                            switch (items.get(whichButton).getId()) {
                                case 1:
                                    pickPhoto();
                                    break;
                                case 2:
                                    pickCloudFile();
                                    break;
                                case 3:
                                    takePhoto();
                                    break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // finish() runs without setResult, so the caller gets Android's default
                        // RESULT_CANCELED.
                        finish();
                    }
                });
    }

    /**
     * Needs mounted external storage. It inserts an empty row into the MediaStore images table to
     * get a URI and passes it as EXTRA_OUTPUT, so the camera writes the full-size image there. The
     * URI is kept in photoUri. Without storage the user sees a message and the activity cancels.
     */
    private void takePhoto() {
        // 1、判断是否存在SD卡
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            // 2、启动系统照相程序
            Intent openCameraIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            // 3、准备一个地址来存储拍到（生成）的照片
            ContentValues values = new ContentValues();
            photoUri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(openCameraIntent, REQ_TAKE_FILE);
        } else {
            Toast.makeText(this, R.string.sdcard_non_existent,
                    Toast.LENGTH_LONG).show();
            cancel();
        }
    }

    private void pickPhoto() {
        // The picker's selected MediaStore image ids come back as a long array under "ids", which
        // onPickPhotoBack reads.
        Intent intetImage = new Intent(this, ImagePickerActivity.class);
        startActivityForResult(intetImage, REQ_PICK_LOCAL_FILE);
    }

    private void pickCloudFile() {
        Intent file = new Intent(this, SelectCloudFileActivity.class);
        // Passes the boolean "Done" extra to the cloud picker; its selection comes back under
        // "SelectFiles".
        file.putExtra("Done", true);
        startActivityForResult(file, REQ_SELECT_CLOUD_FILE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the blank view, rather than the dialog, cancels the activity.
        cancel();
        return super.onTouchEvent(event);
    }


    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {

        // Any non-OK result ends the flow. For the camera, the placeholder row that takePhoto
        // inserted is deleted so no empty image entry is left in MediaStore.
        if (resultCode != RESULT_OK) {
            if (requestCode == REQ_TAKE_FILE && photoUri != null) {
                getContentResolver().delete(photoUri, null, null);
            }
            cancel();
            return;
        }
        switch (requestCode) {
            case REQ_SELECT_CLOUD_FILE:
                onSelectCloudFileBack(data);
                break;
            case REQ_PICK_LOCAL_FILE:
                onPickPhotoBack(data);
                break;
            case REQ_TAKE_FILE:
                onTakePhotoBack(data);
                break;
            // An unknown request code cancels.
            default:
                cancel();

        }
    }

    /**
     * Queries the DATA column (the file path) of the row behind photoUri and builds one image
     * attachment named after the last path segment; for example "/sdcard/DCIM/a.jpg" gives
     * "a.jpg". If the row or the path is missing, no file is added and returnFiles then cancels.
     */
    private void onTakePhotoBack(Intent data) {
        String[] pojo = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(photoUri, pojo, null, null, null);
        if (cursor != null && cursor.moveToFirst()
                && cursor.getString(cursor.getColumnIndexOrThrow(pojo[0])) != null) {
            int columnIndex = cursor.getColumnIndexOrThrow(pojo[0]);
            cursor.moveToFirst();
            String picPath = cursor.getString(columnIndex);
            JMAttachment file = new JMAttachment();
            file.file_type = "jw_n_image";
            file.id = Integer.toString(JWChatTool.generateViewId());
            file.name = picPath.substring(picPath.lastIndexOf("/") + 1);
            file.url = picPath;
            File lfile = new File(picPath);
            // File.length() returns 0 when no file exists at the path; the long is narrowed to
            // int.
            file.file_size = (int) lfile.length();
            file.setFile_type_enum(-10);
            // Removing and then adding replaces any entry equal to this one, as judged by
            // JMAttachment.equals, so the list holds it once and puts it at the end.
            mResultFiles.remove(file);
            mResultFiles.add(file);
        }
        returnFiles();
    }

    private void onPickPhotoBack(Intent data) {
        // For each returned id, builds the content URI .../images/media/<id>, reads its file path
        // and adds an image attachment that also carries local_img_id. Ids with no row or a null
        // path are skipped.
        long[] ids = data.getExtras().getLongArray("ids"); // 多张图片的id
        for (long id : ids) {
            Uri imageUri = Uri.withAppendedPath(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    Long.toString(id));
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor metaCursor = getApplicationContext()
                    .getContentResolver()
                    .query(imageUri, projection, null, null,
                            null);
            if (metaCursor != null) {
                try {
                    if (metaCursor.moveToFirst()) {
                        String url = metaCursor.getString(
                                0);
                        if (url != null) {
                            JMAttachment file = new JMAttachment();
                            file.file_type = "jw_n_image";
                            file.id = Integer.toString(JWChatTool.generateViewId());
                            file.name = url.substring(url.lastIndexOf("/") + 1);
                            file.url = url;
                            file.setFile_type_enum(-10);
                            file.local_img_id = id;
                            File lfile = new File(url);
                            file.file_size = (int) lfile.length();
                            mResultFiles.remove(file);
                            mResultFiles.add(file);

                        }
                    }
                } finally {
                    // Closing in finally releases the cursor even if building the attachment
                    // throws.
                    metaCursor.close();
                }
            }
        }

        returnFiles();
    }

    private void onSelectCloudFileBack(Intent data) {
        // Cloud files arrive as a serializable ArrayList. Each one is first removed from
        // mResultFiles so addAll adds no duplicates. A null list adds nothing.
        ArrayList<JMAttachment> files = (ArrayList<JMAttachment>) data
                .getSerializableExtra("SelectFiles");
        if (files != null) {
            for (JMAttachment file : files) {
                mResultFiles.remove(file);
            }
            mResultFiles.addAll(files);
        }

        returnFiles();

    }

    /**
     * Returns the list under EXTRA_RESULT_FILES with RESULT_OK only when it is non-empty;
     * otherwise the result is RESULT_CANCELED. The activity finishes in both cases.
     */
    private void returnFiles() {
        Intent data = new Intent();
        if (mResultFiles.size() > 0) {
            data.putExtra(EXTRA_RESULT_FILES, mResultFiles);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Sets RESULT_CANCELED explicitly, then finishes.
     */
    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}

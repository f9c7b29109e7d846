package com.synetix.joywok.presenter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.helper.FileHelper;
import com.synetix.joywok.image.ImagePickerActivity;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.view.MMAlert;
import com.synetix.joywok.yochat.JWChatTool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectFilePresenter {
    public static final int SELECT_PHOTO = 10;
    public static final int PIC_BY_TAKE_PHOTO = 11;
    /**
     * Images added by this instance, from resource URL to compressed file path; null until the
     * first add, emptied by clearData.
     */
    private HashMap<String, String> picList;
    /**
     * Static, so it is shared by all instances; nothing in this class clears it, so entries from
     * earlier selections and downloads stay for the life of the process.
     */
    public static HashMap<String, String> dataMap;
    /**
     * Row created in the media store by takePhoto; the camera writes its picture there, and
     * doPhoto or cancelPhoto reads it.
     */
    private Uri photoUri;
    public Activity mActivity;
    /**
     * Picker limit; -1 or 0 sends no MaxCount extra.
     */
    public int count = -1;

    public SelectFilePresenter(Activity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * 选择图片
     */
    public void selectImage() {
        final List<String> items = new ArrayList<>();
        items.add(mActivity.getString(R.string.take_picture));
        items.add(mActivity.getString(R.string.photo_album));
        final List<Integer> icons = new ArrayList<>();
        icons.add(R.drawable.take_pictures_blue);
        icons.add(R.drawable.img_red_);

        MMAlert.showAlert(mActivity, mActivity.getString(R.string.email_xzfj), items,
                icons, new MMAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int whichButton) {
                        // Indexes at or beyond the item count, and any that are not 0 or 1, do
                        // nothing.
                        if (whichButton < items.size()) {
                            switch (whichButton) {
                                case 0:
                                    takePhoto();
                                    break;
                                case 1:
                                    pickPhoto();
                                    break;
                            }
                        }
                    }
                });

    }

    /**
     * 照相
     */
    public void takePhoto() {
        // Without mounted external storage no image row is made, and a toast is shown instead.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 判断SD卡是否挂载
            Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            // Inserting an empty ContentValues creates the target row first, so the camera writes
            // into a known URI passed as EXTRA_OUTPUT.
            photoUri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            mActivity.startActivityForResult(takeIntent, PIC_BY_TAKE_PHOTO);// 启动照相程序
        } else {
            Toast.makeText(mActivity, R.string.sdcard_non_existent, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 选择相册
     */
    public void pickPhoto() {
        Intent intetImage = new Intent(mActivity, ImagePickerActivity.class);
        if (count > 0) {
            intetImage.putExtra("MaxCount",count);
        }
        mActivity.startActivityForResult(intetImage, SELECT_PHOTO);
    }

    /** A cancelled camera leaves the empty row inserted for it; the row is deleted. */
    public void cancelPhoto(int requestCode) {
        if (requestCode == PIC_BY_TAKE_PHOTO && photoUri != null) {
            mActivity.getContentResolver().delete(photoUri, null, null);
            photoUri = null;
        }
    }

    /**
     * 添加数据
     */
    public void doPhoto(int requestCode, Intent data) {
        if (requestCode == PIC_BY_TAKE_PHOTO) {
            String[] pojo = {MediaStore.Images.Media.DATA};
            // managedQuery leaves the cursor to the activity to manage, which is why this branch
            // does not close it, unlike the picker branch.
            Cursor cursor = mActivity.managedQuery(photoUri, pojo, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(pojo[0]);
                String picPath = cursor.getString(columnIndex);
                // A row with no file path ends the call without adding anything.
                if (picPath == null) {
                    return;
                }
                //压缩图片
                JMAttachment attachment = new JMAttachment();
                attachment.file_type = "jw_n_image";
                attachment.id = Integer.toString(JWChatTool.generateViewId());
                // The name is the text after the last slash, e.g. /sdcard/DCIM/a.jpg gives a.jpg.
                attachment.name = picPath.substring(picPath.lastIndexOf("/") + 1);
                // The attachment points at the compressed copy, and file_size is that copy's
                // length cast to int.
                String path = FileHelper.compressImage(picPath);
                attachment.url = path;
                File file = new File(path);
                attachment.file_size = (int) file.length();
                attachment.setFile_type_enum(-10);
                addFile(attachment);
            }
        } else if (requestCode == SELECT_PHOTO) {
            // The picker returns media store ids in the ids long array; each id becomes a content
            // URI such as .../images/media/42, which is queried for its file path.
            Bundle bundle = data.getExtras();
            long[] ids = bundle.getLongArray("ids");
            for (long id : ids) {
                Uri imageuri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cr = mActivity.getApplicationContext().getContentResolver().query(imageuri, proj, null, null, null);
                if (cr != null) {
                    try {
                        if (cr.moveToFirst()) {
                            String src = cr.getString(0);
                            if (src != null) {
                                JMAttachment attachment = new JMAttachment();
                                attachment.file_type = "jw_n_image";
                                attachment.id = Integer.toString(JWChatTool.generateViewId());
                                attachment.name = src.substring(src.lastIndexOf("/") + 1);
                                attachment.setFile_type_enum(-10);
                                // local_img_id keeps the picker's id, which the camera branch does
                                // not set.
                                attachment.local_img_id = id;
                                String path = FileHelper.compressImage(src);
                                attachment.url = path;
                                File file = new File(path);
                                attachment.file_size = (int) file.length();
                                addFile(attachment);
                            }
                        }
                    } finally {
                        // finally closes the cursor even if compression throws.
                        cr.close();
                    }
                }
            }
        }
    }

    private void addFile(JMAttachment data) {
        if (picList == null) {
            picList = new HashMap<>();
        }

        if (dataMap == null) {
            dataMap = new HashMap<>();
        }
        // The key is the MD5 of the compressed path, so adding the same path twice overwrites one
        // entry instead of making two.
        String md5 = XUtil.getMD5(data.url);

        dataMap.put("joywok://resource/" + md5,data.url);
        picList.put("joywok://resource/" + md5, data.url);
    }


    public static String addDownloadFile(String filename) {
        if (dataMap == null) {
            dataMap = new HashMap<>();
        }
        String url = "joywok://resource/" + XUtil.getMD5(filename);
        dataMap.put(url,filename);
        return url;
    }

    public void clearData() {
        if (picList != null) {
            picList.clear();
        }
    }

    /**
     * Returns the live map, or null if nothing was added yet.
     */
    public HashMap<String, String> getPicList() {
        return picList;
    }
}

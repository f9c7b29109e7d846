/*
 * Runs upload and download requests from web pages one at a time. Each direction keeps a queue of
 * IDs and a matching queue of bridge callbacks. Each public call adds to its queues and starts the
 * queue; a finished request answers the oldest callback, clears its busy flag and starts the next
 * one. Upload IDs are turned into file paths through SelectFilePresenter.dataMap, and downloaded
 * files are registered through SelectFilePresenter.addDownloadFile so the page gets back a local
 * ID. The waiting dialog is dismissed when a request fails or a queue runs empty.
 */
package com.synetix.joywok.presenter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.synetix.joywok.OpenWebViewActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.entity.net.wrap.AppUploadFileWrap;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.net.FileReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.DownloadCallback;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.Lg;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.koushikdutta.ion.HeadersResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class AppFilePresenter {
    /**
     * Public and not assigned in this class; its value is passed to errMsgOk and errMsgFail when
     * building download replies.
     */
    public String downloadFunction;
    public boolean isDownloading = false;
    /**
     * Callbacks are answered in first-in, first-out order and are matched to requests by position
     * in downloadIDList, not by ID.
     */
    private ArrayList<CallBackFunction> downloadCallBackList = new ArrayList<CallBackFunction>();
    private ArrayList<String> downloadIDList = new ArrayList<String>();


    public String uploadFunction;
    public boolean isUploading = false;
    private ArrayList<CallBackFunction> uploadCallBackList = new ArrayList<CallBackFunction>();
    private ArrayList<String> uploadIDList = new ArrayList<String>();

    /**
     * Set from the Content-Disposition header of the current download and used to rename the
     * finished file. One field is shared by all downloads, so it holds the last headers seen.
     */
    private String fileName;//下载文件的文件名
    private String code;
    private Activity mActivity;

    public AppFilePresenter(Activity activity, String code) {
        this.mActivity = activity;
        this.code = code;
    }

    /**
     * 调用上传文件接口
     *
     * @param localID
     * @param showProgressTips 0-不显示进度  1-显示进度
     * @param backFunction
     */
    public void uploadAppFile(String localID, int showProgressTips, CallBackFunction backFunction) {
        // Both queues grow together here, so callbacks and IDs stay lined up by index. The dialog
        // opens only when no upload is running, so a request that joins a busy queue does not open
        // it again.
        uploadCallBackList.add(backFunction);
        uploadIDList.add(localID);
        if (!isUploading && showProgressTips == 1) DialogUtil.waitingDialog(mActivity);
        upload();
    }

    /**
     * One callback serves every upload, so it always answers the head of uploadCallBackList. A
     * reply with a file_id sends {serverId: id} through errMsgOk. A reply without one shows a
     * toast, dismisses the dialog and sends a failure.
     */
    BaseReqCallback<AppUploadFileWrap> uploadCallback = new BaseReqCallback<AppUploadFileWrap>() {
        @Override
        public void onSuccess(BaseWrap respWrap) {
            super.onSuccess(respWrap);
            if (respWrap != null) {
                AppUploadFileWrap appUploadFileWrap = (AppUploadFileWrap) respWrap;
                if (uploadCallBackList.size() > 0 && appUploadFileWrap != null && appUploadFileWrap.file_id != null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("serverId", appUploadFileWrap.file_id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String errMsg = OpenWebViewActivity.errMsgOk(jsonObject, uploadFunction);
                    CallBackFunction function = uploadCallBackList.remove(0);
                    function.onCallBack(errMsg);
                    // The flag must be cleared before upload(), or its guard returns early and the
                    // queue stops.
                    isUploading = false;
                    upload();
                } else {
                    Toast.makeText(mActivity, R.string.app_request_failed, Toast.LENGTH_SHORT).show();
                    DialogUtil.dismissDialog();
                    if (uploadCallBackList.size() > 0) uploadCallBackList.remove(0).onCallBack(OpenWebViewActivity.errMsgFail(null, uploadFunction));
                    isUploading = false;
                    upload();
                }
            }
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
        }

        // A request failure answers the oldest upload callback with a failure and moves the queue
        // on.
        @Override
        public void onFailed(String errMeg) {
            super.onFailed(errMeg);
            Toast.makeText(mActivity, R.string.app_request_failed, Toast.LENGTH_SHORT).show();
            DialogUtil.dismissDialog();
            if (uploadCallBackList.size() > 0) uploadCallBackList.remove(0).onCallBack(OpenWebViewActivity.errMsgFail(null, uploadFunction));
            isUploading = false;
            upload();
        }

        @Override
        public Class getWrapClass() {
            return AppUploadFileWrap.class;
        }
    };

    private void upload() {
        // Only one upload is in flight at a time, and onSuccess or onFailed restarts the queue.
        if (isUploading) {
            return;
        }
        // A null dataMap or an empty queue ends the run and dismisses the dialog. An ID with no
        // mapped path fails its callback at once and recurses to the next ID without setting the
        // busy flag.
        if (SelectFilePresenter.dataMap != null && uploadIDList.size() > 0) {
            String localID = uploadIDList.remove(0);
            String fileName = SelectFilePresenter.dataMap.get(localID);
            if (fileName != null) {
                // The flag is set before the request, so any upload() call made while the request
                // runs returns early.
                isUploading = true;
                FileReq.uploadAppFile(mActivity, code, fileName, uploadCallback);
            } else {
                if (uploadCallBackList.size() > 0) uploadCallBackList.remove(0).onCallBack(OpenWebViewActivity.errMsgFail(null, uploadFunction));
                upload();
            }
        } else {
            DialogUtil.dismissDialog();
        }
    }

    /**
     * 调用下载文件接口
     *
     * @param serverID
     * @param showProgressTips 0-不显示进度  1-显示进度
     * @param backFunction
     */
    public void downloadAppFile(String serverID, int showProgressTips, CallBackFunction backFunction) {
        // An empty ID is dropped without calling backFunction. The dialog check depends only on
        // isDownloading, so it runs the same before or after enqueueing.
        if (!StringUtils.isEmpty(serverID)) {
            if (!isDownloading && showProgressTips == 1)
                DialogUtil.waitingDialog(mActivity);
            downloadCallBackList.add(backFunction);
            downloadIDList.add(serverID);
            download();
        }
    }

    /**
     * One callback serves every download. onCompleted relies on onHeaders having set fileName for
     * the rename.
     */
    DownloadCallback callback = new DownloadCallback() {
        @Override
        public void onProgress(long downloaded, long total) {
            super.onProgress(downloaded, total);
        }

        @Override
        public void onCompleted(Exception e, File result) {
            super.onCompleted(e, result);
            // When a name was found in the header, the file is renamed to it in the same
            // directory; for example, a temp file in /x becomes /x/a.pdf. The final file is then
            // inserted into the image media store and sent to the media scanner, and the oldest
            // download callback gets {localId: id}.
            if (e == null) {
                Toast.makeText(mActivity, R.string.img_save_success, Toast.LENGTH_SHORT).show();

                File file2 = null;
                if (fileName != null) {
                    file2 = new File(result.getParent(), fileName);
                    result.renameTo(file2);
                } else {
                    file2 = result;
                }

                try {
                    String filePath = file2.getAbsolutePath();
                    String fileName = file2.getName();
                    if (filePath != null && fileName != null) {
                        MediaStore.Images.Media.insertImage(mActivity.getContentResolver(),
                                filePath, fileName, null);
                    }
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
                mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                        .parse("file://" + file2.getAbsolutePath())));

                if (downloadCallBackList.size() > 0) {
                    JSONObject jsonObject = new JSONObject();

                    String localId = SelectFilePresenter.addDownloadFile(file2.getAbsolutePath());
                    try {
                        jsonObject.put("localId", localId);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                    String errMsg = OpenWebViewActivity.errMsgOk(jsonObject, downloadFunction);
                    CallBackFunction function = downloadCallBackList.remove(0);
                    function.onCallBack(errMsg);
                    // The flag is cleared before download() so the next queued ID is sent.
                    isDownloading = false;
                    download();
                }
            } else {
                // Any exception fails the oldest download callback, dismisses the dialog and moves
                // the queue on.
                Lg.d("onCompleted--->Error");
                e.printStackTrace();
                Toast.makeText(mActivity, R.string.app_request_failed, Toast.LENGTH_SHORT).show();
                DialogUtil.dismissDialog();
                if (downloadCallBackList.size() > 0) downloadCallBackList.remove(0).onCallBack(OpenWebViewActivity.errMsgFail(null, downloadFunction));
                isDownloading = false;
                download();
            }
        }

        @Override
        public void onHeaders(HeadersResponse headers) {
            super.onHeaders(headers);
            String fileStr = headers.getHeaders().get("Content-Disposition");
            // The name is reset first, so a response without a usable header does not reuse the
            // previous download's name.
            fileName = null;
            if (fileStr != null) {
                // Splitting 'attachment; filename="a.pdf"' on quotes gives two pieces, so the name
                // is a.pdf. getName() drops any directory part. An empty name, ".", or ".." clears
                // fileName. Any other header shape leaves fileName null.
                String[] list = fileStr.split("\"");
                if (list.length == 2) {
                    String name = new File(list[1]).getName();
                    if (!StringUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)) {
                        fileName = name;
                    } else {
                        fileName = null;
                    }
                }
            }
        }
    };

    /**
     * Only one download runs at a time, and an empty queue dismisses the dialog.
     */
    private void download() {
        if (isDownloading) {
            return;
        }
        if (downloadIDList.size() > 0) {
            String serverID = downloadIDList.remove(0);
            isDownloading = true;
            FileReq.downloadAppFile(mActivity, code, serverID, callback);
        } else {
            DialogUtil.dismissDialog();
        }
    }
}

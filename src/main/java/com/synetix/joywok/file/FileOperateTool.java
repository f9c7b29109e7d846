/*
 * Wraps file actions on JMAttachment items in confirmation dialogs, wait dialogs and toasts before
 * handing them to network requests. Deleting and clearing the recycle bin first ask the user. They
 * then show a wait dialog, call FileReq, forward success or failure to the caller's
 * RequestCallback, and dismiss the wait dialog in onCompleted. Uploading sends paths through
 * JWDataHelper.putJWData in batches of at most ten, calling itself again until the caller's list
 * is empty, while uploading a new version sends one file against an existing file id. All methods
 * are static and keep no state between calls.
 */
package com.synetix.joywok.file;

import android.content.Context;
import android.content.DialogInterface;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMGroup;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.FileReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.util.Lg;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FileOperateTool {
    
   /**
    * The title depends on whether the attachment is a folder (file type enum 4), and the message
    * on inBin. In the recycle bin both kinds share the permanent-deletion alert; otherwise folders
    * and files get their own confirmation. Nothing is sent until the positive button is pressed,
    * and cancel only closes the dialog. callback is passed on to reqRemoveFile, which calls it
    * without a null check, so the caller must supply one.
    */
   public static void reqDeleteAttachment(final Context context, final JMAttachment attachment, boolean inBin, final RequestCallback<BaseWrap> callback){
       final boolean isFolder = attachment.getFile_type_enum() == 4;
       
       int titleRes, mesRes;
       if (isFolder) {
           titleRes = R.string.folder_delete;
           if (inBin) {
               mesRes = R.string.file_delete_premanent_alert;
           } else {
               mesRes = R.string.folder_delete_affirm;
           }
       } else {
           titleRes = R.string.file_delete_f;
           if (inBin) {
               mesRes = R.string.file_delete_premanent_alert;
           } else {
               mesRes = R.string.file_delete_affirm;
           }
       }
       
       final AlertDialogPro.Builder builder = new AlertDialogPro.Builder(context);
       builder.setTitle(titleRes)
       .setMessage(mesRes)
       .setPositiveButton(context.getResources()
               .getString(R.string.chat_delete_item),
               new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
               reqRemoveFile(context, isFolder, attachment.id, callback);
           }
       })
       .setNegativeButton(context.getResources().getString(R.string.cancel), null)
       .show()
       ;
   }
   
   /**
    * Shows the wait dialog, then hands fid and isFolder to FileReq.removeFile. getWrapClass
    * returns the caller's wrap class, so the response is parsed into the type the caller expects.
    * Success and failure are forwarded only after the base class handling has run.
    */
   private static void reqRemoveFile(final Context context, final boolean isFolder, final String fid, final RequestCallback<BaseWrap> callback){
       JWDialog.showDialog(context, 0, context.getResources()
               .getString(R.string.file_delete_wait));
       FileReq.removeFile(context, isFolder, fid, new BaseReqCallback<BaseWrap>() {
           @Override
           public void onSuccess(BaseWrap wrap) {
               super.onSuccess(wrap);
               callback.onSuccess(wrap);
           }
           
           @Override
           public Class getWrapClass() {
               return callback.getWrapClass();
           }
           
           @Override
           public void onFailed(String msg) {
               super.onFailed(msg);
               callback.onFailed(msg);
           }
           
           @Override
           public void onCompleted() {
               super.onCompleted();
               // Closes the wait dialog opened at the start of reqRemoveFile; it is not touched in
               // onSuccess or onFailed.
               JWDialog.dismissDialog(null);
           }
       });
   }
   
   /**
    * Asks for confirmation before emptying the recycle bin. Unlike reqRemoveFile, callback may be
    * null here because each forward is guarded.
    */
   public static void reqClearRecycleBin(final Context context, final RequestCallback<BaseWrap> callback){
       AlertDialogPro.Builder builder = new AlertDialogPro.Builder(context);
       builder.setTitle(R.string.common_attention)
       .setMessage(R.string.file_recycle_clear_attention)
       .setPositiveButton(context.getResources()
               .getString(R.string.common_ok),
               new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
                // The wait dialog opens only after the user confirms, and it is closed in
                // onCompleted below.
                JWDialog.showDialog(context, 0, context.getResources()
                        .getString(R.string.file_delete_wait));
                FileReq.clearRecycleBin(context, new BaseReqCallback<BaseWrap>() {
                    @Override
                    public void onSuccess(BaseWrap wrap) {
                        super.onSuccess(wrap);
                        if (callback != null) {
                            callback.onSuccess(wrap);
                        }
                    }
                    
                    @Override
                    public void onFailed(String msg) {
                        super.onFailed(msg);
                        if (callback != null) {
                            callback.onFailed(msg);
                        }
                    }
                    
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        JWDialog.dismissDialog(null);
                    }
                });
               
           }
       })
       .setNegativeButton(context.getResources().getString(R.string.cancel), null)
       .show()
       ;
   }
   
   /**
    * 上传文件
    * 
    * @param context
    * @param fileRootType 文件根目录类型
    * @param folder 文件所在的目标文件夹
    * @param group 群组
    * @param urls 文件路径
    * @param successTask 上传成功执行的任务
    * @param failTask 上传失败执行的任务
    */
   public static void uploadFiles(final Context context, final int fileRootType, final JMAttachment folder, final JMGroup group, final List<String> urls, final Runnable successTask, final Runnable failTask){
       // Root type 3 marks the upload with public_folder=1. Root type 7 adds the group as app_type
       // and app_id, but only when a group is given; otherwise no scope parameter is sent.
       // folder_id is added only when a target folder exists.
       Hashtable<String, String> params = new Hashtable<>();
       if (fileRootType == 3) {
           params.put("public_folder", "1");
       }else if (fileRootType == 7 && group != null) {
           params.put("app_type", "jw_app_group");
           params.put("app_id", group.id);
       }
       
       if(folder != null){
           params.put("folder_id", folder.id);
       }
       ArrayList<String> nurls = new ArrayList<>();
       // Takes the first ten paths off urls, or all of them when there are ten or fewer, so urls
       // must be a modifiable list and is changed in place. What remains in it is the work still
       // to do. For 23 paths the batches are 10, 10 and 3; exactly 10 paths take the else branch
       // in one batch.
       if (urls.size() > 10) {//一次最多上传10个
           for (int i = 0; i < 10; i++) {
               nurls.add(urls.remove(0));
           }
       }else {
           nurls.addAll(urls);
           urls.clear();
       }
       
       Hashtable<String,List<String>> files = new Hashtable<>();
       files.put("pic[]", nurls);
       Toast.makeText(context, R.string.file_upload_waiting, Toast.LENGTH_SHORT).show();
       // Each batch is posted with its paths under the multipart key pic[] and the parameters
       // built above, and the waiting toast shows once per batch.
       JWDataHelper.shareDataHelper().putJWData("/api2/files/upload?", params, files, new HttpUtil.HttpUtilListener(){
           @Override
           public void onSuccessJson(Hashtable<String, Object> data) {
               JMStatus status = (JMStatus) data.get("JMStatus");
               // A zero status code means this batch succeeded. With no paths left, the success
               // toast and successTask run once; otherwise the method recurses with the same
               // arguments and the shortened urls. The 23-path example therefore makes three
               // requests and one success call.
               if (status != null && status.code == 0) {
                   if (urls == null || urls.size() == 0) {
                       Toast.makeText(context, R.string.file_upload_success, Toast.LENGTH_LONG).show();
                       if (successTask != null) {
                           successTask.run();
                       }
                   }else {//继续上传urls中剩余的文件
                       uploadFiles(context, fileRootType, folder, group, urls, successTask, failTask);
                   }
               }else if (status != null && status.code == 20122) {
                   Toast.makeText(context, R.string.file_folder_failed_error, Toast.LENGTH_LONG).show();
                   if (failTask != null) {
                       failTask.run();
                   }
               }else {
                   // Without a status there is no server message, so the literal Error is shown.
                   String errorMsg = "Error";
                   if (status != null) {
                        errorMsg = status.errmemo;
                   }
                   Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                   if (failTask != null) {
                       failTask.run();
                   }
               }
           }
           
           @Override
           public void onFail() {
               // A request failure also ends the chain, with the remaining paths left in urls.
               Toast.makeText(context, R.string.file_folder_failed_error, Toast.LENGTH_LONG).show();
               if (failTask != null) {
                   failTask.run();
               }
           }
       });
   
   }
   
   /**
    * Uploads a single file as a new version of currFileId, using the same pic[] key and toasts as
    * uploadFiles; listener may be null.
    */
   public static void uploadNewFileVersion(final Context context, String currFileId, String newFileUrl, final HttpUtil.HttpUtilListener listener) {
       Hashtable<String, String> params = new Hashtable<>();
       params.put("fid", currFileId);
       
       ArrayList<String> nurls = new ArrayList<>();
       nurls.add(newFileUrl);
       
       Hashtable<String,List<String>> files = new Hashtable<>();
       files.put("pic[]", nurls);
       Toast.makeText(context, R.string.file_upload_waiting, Toast.LENGTH_SHORT).show();
       JWDataHelper.shareDataHelper().putJWData("/api2/files/uploadver?", params, files, new HttpUtil.HttpUtilListener() {
         
        @Override
        public void onSuccessJson(Hashtable<String, Object> data) {
            Lg.d("FileOperateTool/uploadNewFileVersion/" + new Gson().toJson(data));
            JMStatus status = (JMStatus) data.get("JMStatus");
            // Only status 20122 counts as a failure here, and it is passed to listener.onFail. Any
            // other status, including a missing one, shows the success toast and is passed to
            // listener.onSuccessJson.
            if (status != null && status.code == 20122) {
                Toast.makeText(context, R.string.file_folder_failed_error, Toast.LENGTH_LONG).show();
                if (listener != null) {
                    listener.onFail();
                }
            }else {
                Toast.makeText(context, R.string.file_upload_success, Toast.LENGTH_LONG).show();
                if (listener != null) {
                    listener.onSuccessJson(data);
                }
            }
        }
        
        @Override
        public void onFail() {
            Toast.makeText(context, R.string.file_folder_failed_error, Toast.LENGTH_LONG).show();
            if (listener != null) {
                listener.onFail();
            }
        }
    });
   }
}

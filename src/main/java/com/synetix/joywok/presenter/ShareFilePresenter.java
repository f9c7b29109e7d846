/*
 * Offers share actions for one attachment: save to a cloud folder, send to a chat contact, forward
 * to SNS, send by mail, or post a link to WeChat. The constructor registers the app with the
 * WeChat SDK using the wx_app_id string. Cloud saving and contact choice take two steps:
 * saveToCloudFile and shareToYouChat start a picker for a result with SELECT_COLOUD_FOLDER or
 * SELECT_USER. The host activity must then pass the returned data to resultSelectCouldFolder or
 * resultShareToYouChat. The WeChat share first asks the server for a file link, then builds a web
 * page message from it and sends it to a chat session.
 */
package com.synetix.joywok.presenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.common.SelectCloudFolderActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.FileDetailWrap;
import com.synetix.joywok.entity.net.wrap.FilelinkWrap;
import com.synetix.joywok.image.PhotoBrowserSlider;
import com.synetix.joywok.joymail.JoyMailActivity;
import com.synetix.joywok.joymail.SendEmailActivity;
import com.synetix.joywok.net.FileReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.sns.SnsForwardActivity;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.yochat.ChatActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.util.ArrayList;
import java.util.Date;

public class ShareFilePresenter {
    public static final int SELECT_USER = 1000;
    public static final int SELECT_COLOUD_FOLDER = 1001;
    private Activity activity;
    private IWXAPI api;
    private JMAttachment jmAttachment;

    public ShareFilePresenter(Activity activity, JMAttachment jmAttachment) {
        this.activity = activity;
        this.jmAttachment = jmAttachment;

        String appID = activity.getString(R.string.wx_app_id);
        api = WXAPIFactory.createWXAPI(activity, appID, true);
        api.registerApp(appID);
    }

    /**
     * Handles the save-to-cloud response: status code 0 shows the success toast, any other wrap
     * the failure toast, and a request failure the generic one. onCompleted closes the waiting
     * dialog opened in resultSelectCouldFolder.
     */
    RequestCallback<FileDetailWrap> fileDetailWrapRequestCallback = new BaseReqCallback<FileDetailWrap>() {
        @Override
        public void onSuccess(BaseWrap baseWrap) {
            super.onSuccess(baseWrap);
            if (baseWrap != null && baseWrap.jmStatus != null && baseWrap.jmStatus.code == 0) {
                Toast.makeText(activity,R.string.task_batch_save_to_cloud_sucess,Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity,R.string.task_batch_save_to_cloud_failed,Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailed(String errorString) {
            super.onFailed(errorString);
            Toast.makeText(activity, R.string.app_request_failed,Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
            DialogUtil.dismissDialog();
        }

        @Override
        public Class getWrapClass() {
            return FileDetailWrap.class;
        }
    };
    /**
     * Passed to JoyMailActivity.checkMail in shareToJoyMail; when run it opens the mail composer
     * with the attachment and a fade transition.
     */
    JoyMailActivity.CheckMailCallBack back = new JoyMailActivity.CheckMailCallBack() {
        @Override
        public void run() {
            Intent sendemail = new Intent(activity, SendEmailActivity.class);
            sendemail.putExtra("JMAttachment", jmAttachment);
            activity.startActivity(sendemail);
            activity.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        }
    };    /**
     * 存到云盘
     */
    public void saveToCloudFile() {
        Intent intent = new Intent(activity, SelectCloudFolderActivity.class);
        activity.startActivityForResult(intent, SELECT_COLOUD_FOLDER);
    }

    /**
     * 分享到有聊
     */
    public void shareToYouChat() {
        Intent createItent = new Intent(activity, GlobalContactSelectorActivity.class);
        // The picker is asked to hide the current user; resultShareToYouChat reads
        // extra_result_list from its result and uses only the first entry.
        createItent.putExtra("extra_title",
                activity.getResources().getString(R.string.select_contacts));
        createItent.putExtra("extra_data_source",
                1);
        createItent.putExtra("extra_data_type",
                GlobalContact.DataType.USER);
        createItent.putExtra("extra_select_mode",
                1);
        createItent.putExtra("extra_show_myself_item",
                false);
        activity.startActivityForResult(createItent, SELECT_USER);
    }



    /**
     * 分享到SNS
     */
    public void shareToSns() {
        Intent intent = new Intent(activity, SnsForwardActivity.class);
        intent.putExtra("JMAttachment", jmAttachment);
        activity.startActivity(intent);
    }

    /**
     * 通过joymail发送
     */
    public void shareToJoyMail() {
        JoyMailActivity.checkMail(activity, back);
    }

    /**
     * 分享到微信
     */
    public void shareToWeiXin() {
        // The waiting dialog is closed in onCompleted of the link request, whatever its outcome.
        JWDialog.showDialog(activity, 0, activity.getResources().getString(R.string.app_waiting));
        RequestCallback<FilelinkWrap> callback = new BaseReqCallback<FilelinkWrap>() {
            @Override
            public void onSuccess(BaseWrap baseWrap) {
                super.onSuccess(baseWrap);
                // A null wrap, null status or non-zero code shares nothing, and the dialog still closes.
                if (baseWrap != null && baseWrap.jmStatus != null && baseWrap.jmStatus.code == 0) {
                    String link = ((FilelinkWrap) baseWrap).fileLink;
                    shareFileToWeixinWithLink(jmAttachment, link);
                }
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }

            @Override
            public Class getWrapClass() {
                return FilelinkWrap.class;
            }
        };
        // The link is requested by attachment id; on success it goes to shareFileToWeixinWithLink.
        FileReq.filelink(activity, jmAttachment.id, callback);
    }

    public void resultSelectCouldFolder(JMAttachment data) {
        // A null result sends nothing; otherwise the attachment is copied into the folder given by
        // data.id.
        if (data != null) {
            DialogUtil.waitingDialog(activity);
            FileReq.addTmpFileToApp(activity, jmAttachment.id, data.id, fileDetailWrapRequestCallback);
        }
    }

    public void resultShareToYouChat(Intent data) {
        ArrayList<GlobalContact> selectedList = (ArrayList) data.getSerializableExtra("extra_result_list");
        // A null or empty selection does nothing; with several contacts, only the first gets the
        // chat.
        if (selectedList == null || selectedList.size() == 0) {
            return;
        }

        GlobalContact user = selectedList.get(0);
        ChatActivity.chatWithUser(activity, user, jmAttachment);
    }

    private void shareFileToWeixinWithLink(JMAttachment jmAttachment, String link) {
        // 初始化一个WXWebpageObject对象
        String fileLink = link;
        // Quote characters in the returned link are removed and the path is appended to
        // Config.HOST_NAME plus /api2, e.g. "\"/file/x\"" becomes HOST_NAME/api2/file/x.
        fileLink = fileLink.replaceAll("\"", "");
        fileLink = Config.HOST_NAME + "/api2" + fileLink;
        String description = "";
        // A null or empty description stays as empty text in the message.
        if (jmAttachment.description != null && !"".equals(jmAttachment.description)) {
            description = jmAttachment.description;
        }

        WXWebpageObject localWebpage = new WXWebpageObject();

        localWebpage.webpageUrl = fileLink;
        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(localWebpage);
        msg.title = jmAttachment.name;
        msg.description = description;

        // The thumbnail is a built-in icon chosen by file extension and decoded from resources,
        // not a preview of the file.
        int bitMapId = PhotoBrowserSlider.getIcon(jmAttachment.ext_name);

        Bitmap localBitmap = BitmapFactory.decodeResource(activity.getResources(), bitMapId);
        msg.thumbData = Util.bmpToByteArray(localBitmap, true);
        // 构造一个Req
        String sysTime = "" + new Date().getTime();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(sysTime);
        // transaction用于唯一标识一个请求（可自定义）
        req.message = msg;
        // WXSceneSession sends the message to a chat conversation.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        // 调用api接口发送数据到微信
        api.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // A null type gives just the current milliseconds; otherwise the type is put before them.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}

/*
 * Static helpers for two mail actions: snoozing a mail through MailReq, and sending a reply. For a
 * reply, JSON-array strings are built for the sender, recipients, cc and attachments, the quoted
 * original is added to the content, and everything is posted through JWDataHelper. Both report
 * their result with toasts. reqMailSnooze also manages a waiting dialog and closes the calling
 * screen in one case.
 */
package com.synetix.joywok.joymail;

import android.app.Activity;
import android.content.Context;

import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmail;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.MailReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.yochat.JWChatTool;

import java.util.Hashtable;
import java.util.List;

public class MailUtil {
    /**
     * This branch applies when the caller is not MailListActivity and MailListActivity.type is 7.
     * It shows a waiting dialog and sets resumeRefresh. The callbacks recheck the same condition:
     * on success they close the caller, and on failure they only dismiss the dialog.
     */
    public static void reqMailSnooze(final Activity curActivity, String imId, int type, long longTod) {
        if (!(curActivity instanceof MailListActivity) && MailListActivity.type == 7) {
            MailListActivity.resumeRefresh = true;
            JWDialog.showDialog(curActivity, 0, curActivity.getResources().getString(R.string.app_waiting));
        }
        MailReq.snooze(curActivity, imId, type, longTod, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                Toast.makeText(curActivity, R.string.mail_snooze_success, Toast.LENGTH_SHORT).show();
                if (!(curActivity instanceof MailListActivity) && MailListActivity.type == 7) {

                    JWDialog.dismissDialog(null);
                    curActivity.finish();
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(curActivity, "Error!", Toast.LENGTH_SHORT).show();
                if (!(curActivity instanceof MailListActivity) && MailListActivity.type == 7) {
                    JWDialog.dismissDialog(null);
                }
            }
        });
    }

    /**
     * If selectUsers is empty, an error toast is shown and nothing is sent. cc and fileList are
     * iterated, so they must not be null. mail supplies id, im_id and the quoted original.
     */
    public static void reply(final Context context, String emailType,
                             List<JMUser> selectUsers, List<JMUser> cc,
                             List<JMAttachment> fileList,
                             String subject , String content,JMmail mail) {


        if (selectUsers.size() == 0) {

            Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context,R.string.email_send_ing,Toast.LENGTH_SHORT).show();

            StringBuilder sender = new StringBuilder();
            sender.append("[");

            JWDataHelper helper = JWDataHelper.shareDataHelper();

            JMUser us = helper.getUser();

            // The sender array always holds one entry, the current user from helper, with email
            // and name escaped by jsonEsc.
            sender.append("{\"email\":\"" + jsonEsc(us.email) + "\",\"name\":\"" + jsonEsc(us.name) + "\"}");


            sender.append("]");

            // Recipient
            StringBuilder recipient = new StringBuilder();
            recipient.append("[");

            for (JMUser user : selectUsers) {
                // Each recipient sends only its email. The trailing comma is then deleted, so two
                // users give [{"email":"a"},{"email":"b"}].
                recipient.append("{\"email\":\"" + jsonEsc(user.email) + "\"},");
            }
            // delete ","
            if (selectUsers.size() > 0) {
                recipient.deleteCharAt(recipient.length() - 1);
            }
            recipient.append("]");


            // cc

            StringBuilder ccSb = new StringBuilder();
            ccSb.append("[");

            // With no cc users nothing is deleted and the value stays "[]".
            for (JMUser user : cc) {
                ccSb.append("{\"email\":\"" + jsonEsc(user.email) + "\"},");
            }
            // delete ","
            if (cc.size() > 0) {
                ccSb.deleteCharAt(ccSb.length() - 1);
            }
            ccSb.append("]");


            // file
            StringBuilder attaches_list = new StringBuilder();
            attaches_list.append("[");
            // Attachments are sent by id only, using the same trailing-comma removal.
            for (JMAttachment att : fileList) {
                attaches_list.append("{\"id\":\"" + att.id + "\"},");
            }
            // delete ","
            if (fileList.size() > 0) {
                attaches_list.deleteCharAt(attaches_list.length() - 1);
            }
            attaches_list.append("]");


            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("emailType", emailType);
            params.put("id",mail.id);
            params.put("im_id",mail.im_id);
            params.put("sender", sender.toString());
            params.put("recipient", recipient.toString());
            params.put("cc", ccSb.toString());
            params.put("attaches_list", attaches_list.toString());
            params.put("subject", subject);
            // content join signature
             String s = content + "<br><br>" + SendEmailActivity.jmSign + "<br><br>" ;
          
              // Adds a quote header with the relative time of the original's created_at (seconds,
              // times 1000) and its first sender's name.
              s += "在"+helper.toTimeAgo(mail.created_at*1000l)+" "+mail.sender[0].name+"写到："+"<br>";
            
            String replacement = "<br>";
            s += mail.content;    

            // Every newline in the reply, signature and quoted text becomes <br>, because the
            // content is sent as HTML.
            s = s.replaceAll("\n",replacement);

            
            params.put("content",s);

            Lg.i("params:" + params);

            String url = "/api2/mail/reply?";
            
            // The reply counts as sent only when the parsed response holds a non-null JMStatus.
            helper.putJWData(url, params, null, new HttpUtil.HttpUtilListener() {

                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    super.onSuccessJson(data);

                    JMStatus status = (JMStatus) data.get("JMStatus");

                    if (status != null) {
                        JWChatTool.notifyMessage(R.drawable.logo, "Success!!");
                        Toast.makeText(context, R.string.app_email_send_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.app_email_send_fail, Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onFail() {
                    super.onFail();
                    Toast.makeText(context, R.string.app_email_send_fail, Toast.LENGTH_SHORT).show();
                }
            });


        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again; a"b\c becomes a\"b\\c.
     */
    private static String jsonEsc(String s) {
        return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}

/*
 * Opens the group chat room tied to an object, creating the room on the server when needed.
 * startMUCActivity stores the name, type and id and derives the room JID; if a matching contact is
 * already stored locally, MUCActivity opens at once. Otherwise it binds the XMPP service, and once
 * connected it reads the room's configuration form, treating a missing name or an XMPP error as
 * "no room". A missing room is requested from the server, and a successful reply opens
 * MUCActivity. The stored fields must be set before binding, because both asynchronous callbacks
 * read them.
 */
package com.synetix.joywok.presenter;

import android.content.Context;
import android.content.Intent;

import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.Toast;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.JMobjchatWrap;
import com.synetix.joywok.net.JoychatReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.xmpp.XmppBindHelper;
import com.synetix.joywok.yochat.MUCActivity;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.FormField;

public class ObjCreateMUCPresenter {
    private Context mContext;
    private XmppBindHelper mXmppBindHelper;
    private String name;
    private String bareJID;
    private String obj_id;
    private String type;

    public ObjCreateMUCPresenter(Context context) {
        mContext = context;
    }

    /**
     * The contact passed to MUCActivity is built from the stored name and bareJID, not from the
     * response body; a status code other than 0 shows the server's errmemo.
     */
    BaseReqCallback<JMobjchatWrap> callback = new BaseReqCallback<JMobjchatWrap>() {
        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            if (wrap != null && wrap.jmStatus != null && wrap.jmStatus.code == 0) {
                JMobjchatWrap jWrap = (JMobjchatWrap) wrap;
                YoChatContact yoChatContact = new YoChatContact();
                yoChatContact.name = name;
                yoChatContact.bareJID = bareJID;
                Intent itt = new Intent(mContext, MUCActivity.class);
                itt.putExtra("ChatContact", yoChatContact);
                mContext.startActivity(itt);
            } else if (wrap != null) {
                Toast.makeText(mContext, wrap.errmemo, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
            // Closes the waiting dialog that createMUC opened, whether the request succeeded or
            // failed.
            DialogUtil.dismissDialog();
        }

        @Override
        public Class getWrapClass() {
            return JMobjchatWrap.class;
        }
    };

    public void startMUCActivity(String chatName, String chatId, String chatType) {
        name = chatName;
        type = chatType;
        // For example, chat id "ABC123" becomes "abc123@conference." followed by the chat domain.
        bareJID = chatId.toLowerCase() + "@conference." + JWChatTool.DOMAIN;
        obj_id = chatId;

        // The local lookup matches on the JID, and a hit skips the XMPP round trip entirely.
        YoChatContact yoChatContact = JWDBHelper.shareDBHelper().getContactLikeBareJid(bareJID);
        if (yoChatContact != null) {
            Intent itt = new Intent(mContext, MUCActivity.class);
            itt.putExtra("ChatContact", yoChatContact);
            mContext.startActivity(itt);
        } else {
            mXmppBindHelper = new XmppBindHelper(mContext, xmppBindListener);
            mXmppBindHelper.bind();
        }
    }

    private XmppBindHelper.ServiceConnectListener xmppBindListener = new XmppBindHelper.ServiceConnectListener() {
        @Override
        public void onConnected() {
            // Assumes the room exists unless the form shows an empty name or the server replies
            // with an XMPP error.
            boolean isExist = true;
            MultiUserChat mRoom = mXmppBindHelper.getMultiUserChat(bareJID);
            try {
                FormField field = mRoom.getConfigurationForm().getField("muc#roomconfig_roomname");
                List<String> values = field.getValues();
                String sname = "";
                if (values.size() > 0) {
                    sname = values.get(0);
                }
                if (StringUtils.isEmpty(sname)) {
                    isExist = false;
                }
            } catch (XMPPException.XMPPErrorException e) {
                XMPPError error = e.getXMPPError();
                String s = error.toString();
                Lg.d(s);
                isExist = false;
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
                Toast.makeText(mContext, "NoResponseException", Toast.LENGTH_SHORT).show();
                return;
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
                Toast.makeText(mContext, "NotConnectedException", Toast.LENGTH_SHORT).show();
                return;
            } catch (Exception e) {
                Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT).show();
                return;
            } finally {
                // Runs on every path, including the early returns, so the service is never left
                // bound.
                mXmppBindHelper.unbind();
            }

            if (isExist) {
                YoChatContact yoChatContact = new YoChatContact();
                yoChatContact.name = name;
                yoChatContact.bareJID = bareJID;
                Intent itt = new Intent(mContext, MUCActivity.class);
                itt.putExtra("ChatContact", yoChatContact);
                mContext.startActivity(itt);
            } else {
                createMUC();
            }
        }

        @Override
        public void onDisconnected() {

        }
    };

    private void createMUC() {
        DialogUtil.waitingDialog(mContext);
        JoychatReq.objCreateChat(mContext, type, obj_id, callback);
    }
}

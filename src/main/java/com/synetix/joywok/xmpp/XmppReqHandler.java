/*
 * Sends outgoing XMPP traffic in response to EventBus request events, each handled on a background
 * thread: chat messages with a JSON or status extension, room joins, room invitations and message
 * withdrawals. setConnection must run before events arrive, because it supplies both the
 * connection and the database helper used for storing. start and stop register and unregister the
 * subscriber. Outgoing chat messages converge on sendMessage. Withdrawals are asynchronous: an IQ
 * is sent with a WithdrawListener, which later updates the database and posts a ResultWithdraw
 * with the outcome.
 */
package com.synetix.joywok.xmpp;

import android.content.Context;
import android.text.TextUtils;

import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.R;
import com.synetix.joywok.cfg.XmppStatusCode;
import com.synetix.joywok.dao.YoChatMessageDao;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.enums.JsonExtType;
import com.synetix.joywok.events.XmppEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.service.AudioPlayService;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.xmpp.exts.StatusExtension;
import com.synetix.joywok.xmpp.exts.WithdrawIQ;
import com.synetix.joywok.xmpp.exts.jwjson.JsonExtension;
import com.synetix.joywok.yochat.JWChatTool;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * 消息的发送处理
 *
 * 主要通过EventBus进行事件的处理
 * 功能：聊天发送消息/出席Presence/被邀加入群/撤回
 *
 */

public class XmppReqHandler {

    /**
     * Used for localized text and for stopping audio playback during a withdrawal.
     */
    private Context mContext = null;
    private XMPPConnection mXMPPConnection = null;
    /**
     * Set only by setConnection, and null until then.
     */
    private JWDBHelper mDbHelper = null;

    public XmppReqHandler(Context context) {
        mContext = context;
    }

    /**
     * Can be called again after a reconnect; the handlers always read the current field values.
     */
    public void setConnection(XMPPConnection connection) {
        mXMPPConnection = connection;
        mDbHelper = JWDBHelper.shareDBHelper();
    }

    public void start() {
        EventBus.getDefault().register(this);
    }

    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * 发送聊天消息事件
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSendJWJsonReq(XmppEvent.ReqSendJWJson event) {
        boolean needInsertDb = false;
        // A row is stored only when requested and the body is non-empty; for example, insertDb
        // true with an empty body sends the message without storing it.
        if (event.insertDb && !StringUtils.isEmpty(event.body)) {
            needInsertDb = true;
        }

        switch (event.statusCode) {
            // These conference and call-timeout codes go out with a StatusExtension carrying the
            // code; everything else, including invitations, goes out with a JsonExtension typed by
            // jwtype.
            case XmppStatusCode.CODE_CONFERENCE_JOINED:
            case XmppStatusCode.CODE_CONFERENCE_CANCEL:
            case XmppStatusCode.CODE_CONFERENCE_REJECT:
            case XmppStatusCode.CODE_CONFERENCE_FINISH:
            case XmppStatusCode.CODE_CONFERENCE_SYNC:
            case XmppStatusCode.CODE_VIDEO_CALL_TIMEOUT:
                sendStatusMessage(event.toJid, event.statusCode, event.body, event.json, needInsertDb, event.needReceipt);
                break;
            case XmppStatusCode.CODE_CONFERENCE_INVITE:
                sendJWJsonMessage(event.toJid, event.jwtype, event.body, event.json, needInsertDb, event.needReceipt);
                break;
            default:
                sendJWJsonMessage(event.toJid, event.jwtype, event.body, event.json, needInsertDb, event.needReceipt);
                break;
        }
    }

    //发出请求加入群
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSendPresenceReq(XmppEvent.ReqSendMUCPresence event) {
        // Without a live connection the request is logged and dropped, and no result event is
        // posted.
        if (null != mXMPPConnection && mXMPPConnection.isConnected()) {
            if (!TextUtils.isEmpty(event.mucJid)) {
                try {
                    EntityBareJid entityJid = JidCreate.entityBareFrom(event.mucJid);
                    MultiUserChatManager mucMgr = MultiUserChatManager.getInstanceFor(mXMPPConnection);
                    MultiUserChat muc = mucMgr.getMultiUserChat(entityJid);
                    if (null != muc) {
                        // The room nickname is the user id, which XmppMessageReceiver relies on to
                        // skip the user's own group messages.
                        Resourcepart nickname = Resourcepart.from(JWDataHelper.shareDataHelper().getUser().id);
                        muc.join(nickname);
                    }
                } catch (Exception e) {
                    // Any failure, such as a bad room JID or a join error, is only printed.
                    e.printStackTrace();
                }
            }
        } else {
            Lg.e("XmppReqHandler/onSendPresenceReq/connection invalid !");
        }
    }

    //邀请入群
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSendMUCInviteReq(XmppEvent.ReqSendMUCInvite event) {
        if (null != mXMPPConnection && mXMPPConnection.isConnected()) {
            // With an empty room address or an empty user list nothing is sent.
            if (!TextUtils.isEmpty(event.mucJid) && null != event.users && event.users.size() > 0) {
                EntityBareJid entityJid = null;
                try {
                    entityJid = JidCreate.entityBareFrom(event.mucJid);
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                }
                if (null != entityJid) {
                    MultiUserChatManager mucMgr = MultiUserChatManager.getInstanceFor(mXMPPConnection);
                    MultiUserChat muc = mucMgr.getMultiUserChat(entityJid);
                    JWDBHelper jwdbHelper = JWDBHelper.shareDBHelper();
                    if (null != muc) {
                        List<String> jidList = new ArrayList<String>();
                        String jids = "";
                        for (GlobalContact user : event.users) {
                            // Builds a space-separated string alongside the JID list; for users
                            // whose JIDs are a and b the string is "a b".
                            String jid = JWChatTool.getJIDFromUID(user.id);

                            if (jids.equalsIgnoreCase("")) {
                                jids = jid;
                            } else {
                                jids = jids + " " + jid;
                            }

                            jidList.add(jid);
                        }

                        try {
                            List<EntityBareJid> entityBareJidList = new ArrayList<EntityBareJid>();
                            for (String jid : jidList) {
                                entityBareJidList.add(JidCreate.entityBareFrom(jid));
                            }
                            // Ownership is granted before the notice is sent; if granting throws,
                            // the notice is neither stored nor sent.
                            muc.grantOwnership(entityBareJidList); //将被邀请的用户设为owner

                            Message addMessage = muc.createMessage();
                            // The notice carries CODE_MUC_INVITE and the space-separated JIDs, so
                            // receivers can tell who was added.
                            StatusExtension statusExtension = new StatusExtension(XmppStatusCode.CODE_MUC_INVITE, jids);
                            addMessage.setBody(event.body);
                            addMessage.addExtension(statusExtension);

                            if (event.insertDb) {
                                // Stored before sending, but unlike sendMessage no row is marked
                                // failed if the send throws.
                                jwdbHelper.addMessage(true, 0, addMessage, false);
                            }
                            muc.sendMessage(addMessage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            Lg.e("XmppReqHandler/onSendMUCInviteReq/connection invalid !");
        }
    }

    /**
     * Callback for a single withdraw IQ; it keeps the request so that every ResultWithdraw it
     * posts can be matched to that request. The result code is the server's item code on a result
     * IQ, and -2 on an error IQ or an exception.
     */
    private class WithdrawListener implements StanzaListener, ExceptionCallback {

        private XmppEvent.ReqSendWithdraw reqEvent = null;

        public WithdrawListener(XmppEvent.ReqSendWithdraw event) {
            reqEvent = event;
        }

        @Override
        public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
            // Stanzas of other classes are ignored, and any WithdrawIQ whose type is not result is
            // treated as an error.
            if (packet instanceof WithdrawIQ) {
                WithdrawIQ wiq = (WithdrawIQ) packet;
                if (wiq.getType() == IQ.Type.result) {
                    doOnIqResult(wiq);
                } else {
                    doOnIqError(wiq);
                }
            }
        }

        private void doOnIqResult(WithdrawIQ wiq) {
            List<?> items = wiq.getItems();
            // Only the first item is read, matching the single stanza id the request sends, so a
            // result must carry at least one item.
            WithdrawIQ.Item item = (WithdrawIQ.Item) items.get(0);
            int code = item.getCode();
            // Only code 200 changes the database; the code is posted in every case, so the
            // requester also sees a refusal code.
            if (code == 200) {
                try {
                    // If JID creation fails the database is left unchanged, but the result is
                    // still posted.
                    updateDbOnWithdrawResult(item, JidCreate.from(wiq.getWithdrawTo()));
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                }
            }

            XmppEvent.ResultWithdraw result = new XmppEvent.ResultWithdraw();
            result.code = code;
            result.request = reqEvent;
            EventBus.getDefault().post(result);
        }

        //成功 删除 插入一条自己撤回消息
        private void updateDbOnWithdrawResult(WithdrawIQ.Item item, Jid toJid) {
            // If no local copy is found, nothing is changed.
            YoChatMessage originMsg = YoChatMessageDao.getInstance().queryChatMessageWithStanzaId(item.getId());

            if (null != originMsg) {
                if (originMsg.type == YoChatMessage.MESSAGE_TYPE_AUDIO) {
                    // Audio of an audio message is stopped before its row is deleted.
                    AudioPlayService.cancelPlayAudio(XmppReqHandler.this.mContext, originMsg.geneId);
                }

                // Saved before the delete so that the replacement notice keeps the original
                // message's timestamp.
                long timestamp = originMsg.timestamp;

                XmppReqHandler.this.mDbHelper.deleteMessage(originMsg);// 删除原始消息

                String body = XmppReqHandler.this.mContext.getString(R.string.withdrawed_message_you);// 插入一条自己撤回消息
                Message message = new Message(toJid, body);

                // The notice's JSON payload holds CODE_WITHDRAW_MSG and the withdrawn stanza id.
                JSONObject json = new JSONObject();
                try {
                    json.put("code", XmppStatusCode.CODE_WITHDRAW_MSG);
                    json.put("msgid", item.getId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JsonExtension jsonExt = new JsonExtension(JsonExtType.status, json.toString());
                message.addExtension(jsonExt);
                // Stored locally as a status row with the original timestamp; it is never sent
                // over the connection.
                XmppReqHandler.this.mDbHelper.addMessage(true, YoChatMessage.MESSAGE_TYPE_STATUS, message, false, timestamp, false);
            }
        }

        private void doOnIqError(WithdrawIQ wiq) {
            Lg.e("smack/XmppReqHandler/Withdraw/doOnIqError/" + wiq.getError());
            XmppEvent.ResultWithdraw result = new XmppEvent.ResultWithdraw();
            result.code = -2;
            result.request = reqEvent;
            EventBus.getDefault().post(result);
        }

        @Override
        public void processException(Exception exception) {
            Lg.e("smack/XmppReqHandler/WithdrawException/" + exception.getMessage());
            XmppEvent.ResultWithdraw result = new XmppEvent.ResultWithdraw();
            result.code = -2;
            result.request = reqEvent;
            EventBus.getDefault().post(result);
        }
    }

    /**
     * 撤回功能
     * @param reqEvent
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onReqSendWithdraw(XmppEvent.ReqSendWithdraw reqEvent) {
        if (null != mXMPPConnection && mXMPPConnection.isConnected()) {
            List<String> msgStanzaIds = new ArrayList<String>();
            msgStanzaIds.add(reqEvent.stanzaId);// 撤销IQ

            try {
                WithdrawIQ iq = null;
                // The sender is built from the user id with a fixed domain and the Android
                // resource, not read from the connection.
                Jid from = JidCreate.from(JWDataHelper.shareDataHelper().getUser().id + "@joywok.com/Android");
                Jid to = JidCreate.from(reqEvent.toJid);
                // Room addresses get groupchat and all others get chat; the type is carried inside
                // the IQ.
                Message.Type type = JWChatTool.isGroupChatJID(reqEvent.toJid) ? Message.Type.groupchat : Message.Type.chat;
                iq = WithdrawIQ.createRequestWithdraw(from, to, msgStanzaIds, type);

                WithdrawListener withdrawlistener = new WithdrawListener(reqEvent);
                //30s
                mXMPPConnection.sendIqWithResponseCallback(iq, withdrawlistener, withdrawlistener, 30000);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed send is reported by the listener's timeout. Only a request that was
                // never sent is reported here.
                if (!(e instanceof SmackException.NotConnectedException) && !(e instanceof InterruptedException)) {
                    XmppEvent.ResultWithdraw result = new XmppEvent.ResultWithdraw();
                    result.code = -2;
                    result.request = reqEvent;
                    EventBus.getDefault().post(result);
                }
            }
        } else {
            Lg.e("XmppReqHandler/onReqSendWithdraw/connection invalid !");
            XmppEvent.ResultWithdraw result = new XmppEvent.ResultWithdraw();
            // -1 tells the requester there was no connection, which is distinct from the -2
            // failure code.
            result.code = -1;
            result.request = reqEvent;
            EventBus.getDefault().post(result);
        }
    }

    /**
     * 发送聊天消息
     * @param gidOrDuid
     * @param jwtype
     * @param text
     * @param json
     * @param insertDb
     * @param needReceipt
     */
    private void sendJWJsonMessage(String gidOrDuid, JsonExtType jwtype, String text, JSONObject json, boolean insertDb, boolean needReceipt) {
        if (null != mXMPPConnection && mXMPPConnection.isConnected()) {
            Jid to = null;
            //Smack will throws XmppStringprepException
            try {
                to = JidCreate.from(gidOrDuid);
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }

            if (null != to) {
                Message msg = null;

                // An empty text gives a message without a body; the JSON payload still travels in
                // the extension.
                if (!TextUtils.isEmpty(text)) {
                    msg = new Message(to, text);
                } else {
                    msg = new Message(to);
                }

                Message.Type type = JWChatTool.isGroupChatJID(gidOrDuid) ? Message.Type.groupchat : Message.Type.chat;
                msg.setType(type);

                // A null JSON object becomes an empty payload string.
                String body = json != null ? json.toString() : "";
                JsonExtension ext = new JsonExtension(jwtype, body);
                msg.addExtension(ext);

                sendMessage(msg, insertDb, false);
            } else {
                Lg.e("XmppReqHandle/onSendJWJsonReq/error/invalid tojid !");
            }
        } else {
            Lg.e("XmppReqHandler/sendJWJsonMessage/connection invalid !");
        }
    }

    /**
     * 发送状态消息
     * @param gidOrDuid
     * @param satusCode
     * @param text
     * @param json
     * @param insertDb
     * @param needReceipt
     */
    private void sendStatusMessage(String gidOrDuid, int satusCode, String text, final JSONObject json, boolean insertDb, boolean needReceipt) {

        // Unlike sendJWJsonMessage there is no connection check here; without a connection
        // sendMessage stores the row if asked and then marks it failed.
        Jid to = null;
        //Smack will throws XmppStringprepException
        try {
            to = JidCreate.from(gidOrDuid);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }

        if (null == to) {
            Lg.e("XmppReqHandle/sendStatusMessage/error/invalid tojid !");
        } else {
            StatusExtension extension = new StatusExtension(satusCode, json);
            Message msg = null;

            // Only null omits the body; an empty string is still set as the body.
            if (null != text) {
                msg = new Message(to, text);
            } else {
                msg = new Message(to);
            }

            Message.Type type = JWChatTool.isGroupChatJID(gidOrDuid) ? Message.Type.groupchat : Message.Type.chat;
            msg.setType(type);
            msg.addExtension(extension);

            sendMessage(msg, insertDb, needReceipt);
        }

    }

    /**
     * The order matters: store first to get a row id, then send, then mark the row unsent if
     * sending failed or there was no connection.
     */
    private void sendMessage(Message message, boolean insertDb, boolean needReceipt) {
        // Stays 0 when nothing is stored, which disables the failure marking below.
        long rowId = 0;

        if (insertDb) {
            rowId = mDbHelper.addMessage(true, 0, message, needReceipt);
        }

        boolean ret = false;
        // ret stays false when there is no connection, so a stored row is marked failed.
        if (null != mXMPPConnection && mXMPPConnection.isConnected()) {
            try {
                mXMPPConnection.sendStanza(message);
                ret = true;
            } catch (Exception e) {
                Lg.e("XmppReqHandler/send message/got a exception !");
                e.printStackTrace();
            }
        }

        if (insertDb) {
            if (!ret && rowId > 0) {
                //发送失败则将数据库消息置为未发送状态
                YoChatMessage chatMessage = JWDBHelper.shareDBHelper().queryChatMessageForMessageId((int) rowId);
                chatMessage.state = YoChatMessage.MESSAGE_STATE_FAILED;
                mDbHelper.updateMessage(chatMessage, true);
            }
        }
    }
}

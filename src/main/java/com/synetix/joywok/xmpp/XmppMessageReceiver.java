/*
 * Handles incoming message stanzas from the XMPP connection and routes each one by its type. Chat
 * and groupchat messages pass a validity filter and then go to doOnReceiveChatMessage. That method
 * unwraps carbon copies and sends read receipts to the shared StatusReceiptMsgHandler. Other
 * messages are passed to the JSON or status extension handlers, which decide whether to store
 * them, and the stored ones are written through MessageStorage. Normal-type messages carry either
 * an inner pubsub event message, which is fed back into the same chat path, or a MUC user item,
 * which is posted on the EventBus; error messages are only logged.
 */
package com.synetix.joywok.xmpp;

import com.synetix.joywok.events.XmppEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.xmpp.exts.StatusExtension;
import com.synetix.joywok.xmpp.exts.StatusReceiptManager;
import com.synetix.joywok.xmpp.exts.jwjson.JsonExtension;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;

/**
 *
 * xmpp的消息处理
 */
public class XmppMessageReceiver implements StanzaListener {

    /**
     * Service handed to the extension handlers and to MessageStorage for every message that is
     * stored.
     */
    private XMPPService mXmppService = null;
    /**
     * One receipt handler serves the whole life of the receiver, so received receipts, receipt
     * requests and the refresh on connect all go through the same instance.
     */
    private StatusReceiptMsgHandler mStatusReceiptMsgHandler = null;

    public XmppMessageReceiver(XMPPService xmppService) {
        mXmppService = xmppService;

        mStatusReceiptMsgHandler = new StatusReceiptMsgHandler();
    }

    @Override
    public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
        if (packet instanceof Message) {
            // 如果是消息
            Message message = (Message) packet;
            //消息类型
            Message.Type msgType = message.getType();

            if (msgType == Message.Type.chat || msgType == Message.Type.groupchat) {// 一对一聊天消息或者群组消息
                // Messages addressed to the Web resource, and group echoes of the user's own
                // messages, stop here.
                if (checkValid(message)) {
                    doOnReceiveChatMessage(message, msgType);
                }
            } else if (msgType == Message.Type.normal) {// normal类型：事件消息或群成员变更
                // An inner event message takes precedence; the MUC user item is examined only when
                // there is none.
                Message innerEventMsg = PubsubEventHandler.getInnerEventMessage(message);
                if (null != innerEventMsg) {
                    processInnerEventMessage(message, innerEventMsg);
                } else {
                    MUCUser mucUser = MUCUser.from(message);
                    // A MUC user extension without an item is dropped.
                    if (null != mucUser && null != mucUser.getItem()) {
                        processMUCUserItem(message, mucUser);
                    }
                }
            } else if (msgType == Message.Type.error) {
                Lg.e("XmppMessageReceiver/smack/error message/" + packet.toXML());
            }
        }
    }

    /**
     * 处理innerEvent消息
     * @param message
     * @param innerEventMessage
     */
    public void processInnerEventMessage(Message message, Message innerEventMessage) {
        // The delay marker sits on the outer wrapper, so it is copied onto the inner message and
        // downstream code sees the inner message as delayed. The inner message's own type is
        // passed on, not the outer normal type.
        ExtensionElement delayExten = message.getExtension("urn:xmpp:delay");
        if (null != delayExten) {
            innerEventMessage.addExtension(delayExten);
        }
        doOnReceiveChatMessage(innerEventMessage, innerEventMessage.getType());
    }

    public void processMUCUserItem(Message message, MUCUser mucUser) {
        XmppEvent.ReceivedMUCUserItemEvent event = new XmppEvent.ReceivedMUCUserItemEvent();

        // A sender with no localpart posts nothing; for a room address such as room@host the group
        // id is room.
        Localpart localpart = message.getFrom().getLocalpartOrNull();
        if (null != localpart) {
            event.groupId = localpart.toString();
            event.mucUser = mucUser;
            EventBus.getDefault().post(event);
        }
    }

    public void onXmppConnected(XMPPConnection conn) {
        // Runs the receipt handler's check-and-update pass each time the connection is
        // established.
        mStatusReceiptMsgHandler.checkReceiptAndUpdateMessageReadReceipt();// 刷新消息阅读回执
    }

    private boolean checkValid(Message message) {
        boolean valid = false;
        Jid toJid = message.getTo();
        // A message with no recipient is never valid.
        if (toJid != null) {
            Resourcepart res = toJid.getResourceOrEmpty();
            // Only a resource of exactly Web, matched case-sensitively, is skipped; every other
            // resource, including an empty one, passes.
            if (res == null || !"Web".equals(res.toString())) { // 发往Web端的消息不需要进行处理
                valid = true;
                if (message.getType() == Message.Type.groupchat) {
                    Jid fromJid = message.getFrom();
                    // In a room the sender's resource is the nickname, which XmppReqHandler sets
                    // to the user id when joining; for example, room/42 is dropped when the
                    // current user id is 42.
                    String uid = fromJid.getResourceOrEmpty().toString();
                    if (isUidMyself(uid)) {//不处理自己的消息
                        valid = false;
                    }
                }
            }
        }
        return valid;
    }

    private void doOnReceiveChatMessage(Message message, Message.Type msgType) {
        //消息拓展
        CarbonExtension car = CarbonExtension.from(message);
        // Read from the outer stanza before any unwrapping, so for a carbon the wrapper's delay is
        // the one that is kept and copied inward.
        ExtensionElement delayExten = message.getExtension("urn:xmpp:delay");
        boolean carbon = false;
        //消息转发
        if (car != null) {
            // Carbons are accepted only from the user's own bare JID; a carbon from another
            // account is logged and dropped.
            if (!isFromOwnAccount(message)) {
                Lg.e("XmppMessageReceiver/carbon from other account ignored/" + message.getFrom());
                return;
            }
            //实体消息
            message = (Message) car.getForwarded().getForwardedPacket();
            if (delayExten != null) {
                message.addExtension(delayExten);
            }
            carbon = true;
        }

        // A status receipt is handled instead of stored, and nothing below runs for it.
        StatusReceiptManager.StatusReceipt statusReceipt = StatusReceiptManager.checkReceipt(message);
        if (statusReceipt != null) {
            //已读回执
            mStatusReceiptMsgHandler.onReceiptReceived(message, msgType, statusReceipt, carbon);
        } else {
            String sender = message.getFrom().toString();//发消息人
            String sTo = message.getFrom().getDomain().toString();
            // Type handed to the extension handler and to storage: 0 by default, 4 for the
            // broadcast sender, and possibly replaced by the JSON handler.
            int status = 0;
            if (sender.equalsIgnoreCase("system@app.joywok.com")) { // 广播处理
                status = 4;
            } else if (sTo.equalsIgnoreCase("conference.joywok.com")) { // 群(聊天室)处理
                // Room messages that carry a subject are not stored.
                if (message.getSubject() != null) {// 带主题的群消息不入库
                    return;
                }
            } else if (sTo.equalsIgnoreCase("joywok.com")) { // 说明是单聊都不处理
            }

            boolean delay = false;
            if (delayExten != null) {
                delay = true;
            }
            // Both flags default to true, so a message with neither extension is stored and
            // counted as unread when it has a body.
            boolean canInsertDb = true;// 是否入库标识位
            boolean updateUnreadCount = true;// 更新未读计数标识位
            //jwjson extension
            JsonExtension jsonExtension = (JsonExtension) message.getExtension("urn:xmpp:json:0");
            if (jsonExtension != null) {
                JsonExtensionHandler extHandler = new JsonExtensionHandler(mXmppService, status);
                canInsertDb = extHandler.handlerExtension(message, jsonExtension, delay, carbon);
                status = extHandler.getMessageType();
                updateUnreadCount = extHandler.canIncreaseUnReadCount();
            } else {
                StatusExtension statusExtension = (StatusExtension) message.getExtension("http://joywok.synetix.com/status");
                if (null != statusExtension) {
                    String fromJid = message.getFrom().toString();
                    String toJid = message.getTo().toString();
                    StatusExtensionHandler extHandler = new StatusExtensionHandler(mXmppService);
                    canInsertDb = extHandler.handlerExtension(message, statusExtension, fromJid, toJid, delay, carbon);
                    updateUnreadCount = extHandler.canIncreaseUnReadCount();
                }
            }
            //插入DB
            if (canInsertDb && message.getBody() != null) {
                boolean needReceipt = (StatusReceiptManager.checkRequest(message) != null);
                if (needReceipt) {
                    // The receipt request is answered before the message is stored.
                    mStatusReceiptMsgHandler.onReceiptRequest(message.getStanzaId());// 处理消息送达
                }
                MessageStorage.insertDb(mXmppService, message, status, carbon, needReceipt, updateUnreadCount);
            }
        }
    }

    private boolean isFromOwnAccount(Message message) {
        // A missing sender counts as the user's own account, so such a carbon is unwrapped.
        Jid from = message.getFrom();
        if (from == null) {
            return true;
        }
        String ownJid = JWChatTool.getJIDFromUID(JWDataHelper.shareDataHelper().getUser().id);
        // Compares bare JIDs case-insensitively, so any resource of the user's own account
        // matches.
        return from.asBareJid().toString().equalsIgnoreCase(ownJid);
    }

    private boolean isUidMyself(String uid) {
        boolean ret = false;
        // Exact, case-sensitive match against the current user's id.
        if (uid.equals(JWDataHelper.shareDataHelper().getUser().id)) {
            ret= true;
        }
        return ret;
    }
}

/*
 * Lets bound clients use the XMPP connection held by an XMPPService through an Android Binder.
 * Every method reads the connection from the service at call time and never caches it, so each
 * call sees the connection the service currently holds. Most methods check for a null connection
 * before using it. Callers can disconnect, get the roster or a multi-user chat for the current
 * connection, or send a raw stanza. They can also send a delivery receipt, which afterwards
 * updates the matching stored message in the local database.
 */
package com.synetix.joywok.xmpp;

import android.os.Binder;

import com.synetix.joywok.dao.YoChatMessageDao;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.xmpp.exts.StatusReceiptManager;

import java.sql.SQLException;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class XmppBinder extends Binder {

    /**
     * Service that owns the connection; it is set once by the constructor, and every method reads
     * the connection from it.
     */
    private XMPPService mXmppService = null;

    public XmppBinder(XMPPService xmppService) {
        mXmppService = xmppService;
    }

    protected void disconnectXMPP(boolean stopService) {
        mXmppService.disconnectXMPP(stopService);

    }

    /**
     * Roster.getInstanceFor keeps one roster per connection, so repeated calls on the same
     * connection return the same roster.
     */
    protected Roster getRoster() {
        return Roster.getInstanceFor(mXmppService.getConnection());
    }

    /**
     * Returns null when the service has no connection yet or when the string cannot be turned into
     * a bare entity JID; a parse failure is only printed.
     */
    protected MultiUserChat getMultiUserChat(String jid) {
        MultiUserChat chat = null;
        AbstractXMPPConnection conn = mXmppService.getConnection();
        if (conn == null) {
            Lg.w("The XMPPConnection is null, maybe not initialized !");
        } else {
            EntityBareJid entityJid = null;
            try {
                entityJid = JidCreate.entityBareFrom(jid);
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }
            if (entityJid != null) {
                chat = MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(entityJid);
            }
        }

        return chat;
    }

    /**
     * Returns false without sending when there is no connected connection. Otherwise it returns
     * true once the connection accepts the stanza. Send failures reach the caller as the declared
     * exceptions, not as false.
     */
    protected boolean sendStanza(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException {
        AbstractXMPPConnection xmppConnection=mXmppService.getConnection();
        if (xmppConnection==null || !xmppConnection.isConnected()){
            Lg.e("XmppBinder/sendStanza/error: the connection is null..");
            return false;
        }

        mXmppService.getConnection().sendStanza(stanza);

        return true;
    }

    //发送receipt数据包
    public void sendDeliveryReceived(YoChatMessage yoChatMessage , String type ) {
        // Without a connection the receipt is not built and nothing in the database changes.
        AbstractXMPPConnection mConnection = mXmppService.getConnection();
        if (mConnection==null){
            Lg.e("XmppBinder/sendStanza/error: the connection is null..");
            return ;
        }
        // The original stanza id is read before the receipt is built because it is the key for
        // finding the stored message afterwards.
        String originId = yoChatMessage.stanzaId;

        Message ack = StatusReceiptManager.receiptMessageFor(yoChatMessage, "10",type);

        // When receiptMessageFor gives no receipt, nothing is sent and no stored message is
        // touched.
        if (ack == null) {
            Lg.w("Received message stanza with receipt request but no stanza ID set. Message: " + yoChatMessage);
            return;
        }


        // Becomes true only after sendStanza returns without an exception; a disconnected
        // connection or a send failure leaves it false and skips the database update.
        boolean isDelay = false;
        if (mConnection != null && mConnection.isConnected()) {

            try {
                mConnection.sendStanza(ack);
                isDelay = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        if (isDelay) { // 回执发送成功,若有原始消息则更新其回执状态
            // queryOriginMessage may find nothing for the id. A database failure during the update
            // is printed, not rethrown, so the caller never learns the update failed.
            YoChatMessage originMessage = YoChatMessageDao.getInstance().queryOriginMessage(originId);
            if (originMessage != null) {
                try {
                    YoChatMessageDao.getInstance().updateMessageReadReceipt(originMessage, false);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}

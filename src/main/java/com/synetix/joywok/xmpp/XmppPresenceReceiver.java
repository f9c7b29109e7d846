/*
 * Handles incoming presence stanzas and turns room departures into EventBus events. An errored
 * presence with condition registration_required from a room address means this client is no longer
 * in that room. An unavailable MUC presence whose item has no affiliation and no role means
 * another member left. Both cases post a MUCPresenceEvent of type removed_from_room, and a
 * presence without a MUC user extension posts a contact status refresh instead.
 */
package com.synetix.joywok.xmpp;

import com.synetix.joywok.enums.XmppEventType;
import com.synetix.joywok.events.JMUserStatusEvent;
import com.synetix.joywok.events.MUCPresenceEvent;
import com.synetix.joywok.yochat.JWChatTool;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MUCRole;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jivesoftware.smackx.muc.packet.MUCUser;

/**
 * <div>这个类专门用于处理Presence消息<div/>
 */

public class XmppPresenceReceiver implements StanzaListener {

    private Gson gson = null;

    @Override
    public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
        // The cast assumes this listener is registered for presence stanzas only; any other stanza
        // type throws ClassCastException.
        Presence presence = (Presence) packet;

        if (null == gson) {
            GsonBuilder builder = new GsonBuilder();
            builder.setPrettyPrinting();
            gson = builder.create();
        }

        XMPPError error = presence.getError();
        // Errored presences never reach the extension handling.
        if (null != error) {// 处理错误消息
            onPresenceError(presence, error);
        } else {// 处理扩展信息（群成员变更、用户状态）
            handlePresenceExtensions(presence);
        }
    }

    private void onPresenceError(Presence presence, XMPPError error) {
        if (error.getCondition() == XMPPError.Condition.registration_required) {
            String from = presence.getFrom().toString();
            // Errors from senders that are not rooms are ignored; the removed user is the
            // recipient of the presence, that is, this client.
            if (JWChatTool.isGroupChatJID(from)) {
                String fromJid = JWChatTool.getBareJID(from);
                String toJid = JWChatTool.getBareJID(presence.getTo().toString());
                onRemoveFromRoom(fromJid, toJid);
            }
        }
    }

    private void handlePresenceExtensions(Presence presence) {
        ExtensionElement extenElem = presence.getExtension("http://jabber.org/protocol/muc#user");
        // Any presence with a MUC user extension takes this branch even when it leads to no event,
        // so room presences never trigger a status refresh.
        if (null != extenElem && extenElem instanceof MUCUser) {
            onReceiveExten_MUCUser(presence, (MUCUser) extenElem);
        } else {
            this.clientStatus(presence);
        }
    }

    private void clientStatus(Presence presence){
        String type = presence.getType().toString();
        String from = presence.getFrom().toString();
        // Presences whose sender string contains /Android or /IOS post nothing; the match is
        // case-sensitive, and the presence type is not consulted.
        if(!from.contains("/Android") && !from.contains("/IOS")) {
        EventBus.getDefault().post(new JMUserStatusEvent.Refresh());
        }
    }


    private void onReceiveExten_MUCUser(Presence presence, MUCUser mucUser) {
        if (presence.getType() == Presence.Type.unavailable) {
            if (null != mucUser.getItem()) {
                MUCItem mUCItem = mucUser.getItem();
                // Only this combination counts as a departure; an unavailable item with role none
                // but affiliation member, for example, posts nothing.
                if (mUCItem.getAffiliation() == MUCAffiliation.none
                        && mUCItem.getRole() == MUCRole.none) {// 这是别人退出群时候发送的消息
                    String from = presence.getFrom().toString();
                    // The item must expose the member's real JID, since that is the user reported
                    // as removed.
                    if (JWChatTool.isGroupChatJID(from) && null != mUCItem.getJid()) {
                        String fromJid = JWChatTool.getBareJID(from);
                        String rmJid = JWChatTool.getBareJID(mUCItem.getJid().toString());

                        onRemoveFromRoom(fromJid, rmJid);
                    }
                }
            }
        }
    }

    private void onRemoveFromRoom(String roomJid, String rmUserJid) {
        EventBus.getDefault().post(new MUCPresenceEvent(roomJid, rmUserJid, XmppEventType.removed_from_room));
    }

}

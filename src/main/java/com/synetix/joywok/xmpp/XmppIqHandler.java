/*
 * Fetches details of a multi-user chat room from the server and stores them as a local ChatRoom
 * record. doHandlerRoomReq reads the room name and description from the room configuration form.
 * It takes a source app value from the description when the description holds JSON, and collects
 * the user ids of the room owners. When at least one owner is found, the room is saved through
 * ChatRoomHelper and announced on the EventBus as an XmppEvent.ResultRoomInfo. A list of room JIDs
 * in progress makes a repeated request for the same room return at once while the room is being
 * fetched and for 2000 ms afterwards.
 */
package com.synetix.joywok.xmpp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.synetix.joywok.data.JMObjChatRoom;
import com.synetix.joywok.entity.db.ChatRoom;
import com.synetix.joywok.events.XmppEvent;
import com.synetix.joywok.helper.ChatRoomHelper;
import com.synetix.joywok.util.Lg;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.FormField;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class XmppIqHandler {

    /**
     * JIDs of rooms with a request under way. An entry is added once the room object is obtained,
     * and removed 2000 ms after that request finishes.
     */
    private List<String> mExecutingRoomReqJids = new ArrayList<>();

    /**
     * Handler on the main looper, so the delayed removal from the in-progress list runs on the
     * main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public void doHandlerRoomReq(final Context context, AbstractXMPPConnection mXMPPConnection, final String roomJid){
        // A request is dropped here when there is no connection, or when the same room is still in
        // the in-progress list.
        if (null == mXMPPConnection || mExecutingRoomReqJids.contains(roomJid)){
            return;
        }

        MultiUserChat mulUserChat = null;
        try {
            EntityBareJid entityJid = JidCreate.entityBareFrom(roomJid);
            mulUserChat = MultiUserChatManager.getInstanceFor(mXMPPConnection).getMultiUserChat(entityJid);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }

        if (null == mulUserChat){
            String msg = "XMPPService/obtain MultiUserChat failed/roomJid=" + roomJid;
            Lg.e(msg);
            return;
        }
        // The JID is added only after the room object was found, so a bad JID or a missing
        // connection never leaves an entry behind.
        mExecutingRoomReqJids.add(roomJid);

        String roomName = null;
        try {
            // A missing field throws a NullPointerException that the catch absorbs, as does a
            // failed form request, and roomName stays null. The form is requested again below for
            // the description.
            FormField field = mulUserChat.getConfigurationForm().getField("muc#roomconfig_roomname");
            List<String> names = field.getValues();
            if (names.size() > 0){
                roomName = names.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String source_app = null;
        try {
            FormField field = mulUserChat.getConfigurationForm().getField("muc#roomconfig_roomdesc");
            List<String> descs = field.getValues();
            if (descs.size() > 0){
                String desc = descs.get(0);
                // Only a description beginning with "{" is parsed as JSON; plain text leaves
                // source_app null.
                if (desc.startsWith("{")){
                    JMObjChatRoom jmObj = new Gson().fromJson(desc, JMObjChatRoom.class);
                    source_app = jmObj.source_app;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != roomName){//群聊名称为jid时忽略
            if (roomJid.startsWith(roomName)){
                roomName = null;
            }
        }

        List<Affiliate> affilist = null;
        try {
            affilist = mulUserChat.getOwners();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Nothing is stored or posted if the owner list could not be fetched or is empty.
        if (null != affilist && affilist.size() > 0){
            List<String> userIdList = new ArrayList<>();
            for (Affiliate affi : affilist){
                Jid userJid = affi.getJid();
                // Keeps only the local part of each owner JID as the user id.
                userIdList.add(userJid.getLocalpartOrNull().toString());
            }

            if (userIdList.size() > 0){
                ChatRoom room = new ChatRoom();
                room.jid = roomJid;
                room.name = roomName;
                room.type = source_app;
                // chat_num counts owners only, since getOwners is the only member list queried.
                room.chat_num = userIdList.size();
                room.setMemberIds(userIdList);

                ChatRoomHelper.mInstance.storeChatRoom(context, room);
                EventBus.getDefault().post(new XmppEvent.ResultRoomInfo(room));
            }
        }

        // The removal is scheduled on every path past the add, so the room becomes requestable
        // again 2000 ms after this request ends.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mExecutingRoomReqJids.remove(roomJid);
            }
        }, 2000);
    }


}

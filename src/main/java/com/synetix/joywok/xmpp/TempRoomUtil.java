/*
 * Creates a persistent, members-only group chat room for a list of contacts and returns a
 * YoChatContact describing it, or null if any step throws. The room is created under the current
 * user's id as nickname, then configured, then every contact is made an owner and invited. Finally
 * a creation notice is saved locally and sent to the room.
 */
package com.synetix.joywok.xmpp;

import android.content.Context;

import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.R;
import com.synetix.joywok.cfg.XmppStatusCode;
import com.synetix.joywok.data.JMObjChatRoom;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.xmpp.exts.StatusExtension;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

public class TempRoomUtil {
    public static YoChatContact createRoomWithContacts(
            Context context,
            List<GlobalContact> contacts,
            XmppBindHelper helper) {
        YoChatContact deChat = new YoChatContact();
        // A lower-cased UUID without dashes gives 32 hex characters, which become the room's local
        // part on the conference subdomain.
        String chatId = UUID.randomUUID().toString().toLowerCase();
        chatId = chatId.replace("-", "");
        String bareCjid = chatId + "@" + "conference." + JWChatTool.DOMAIN;
        deChat.bareJID = bareCjid;
        MultiUserChat muc;
        muc = helper.getMultiUserChat(bareCjid);


        try {
            JMUser creator = JWDataHelper.shareDataHelper().getUser();

            String ownName = JWDataHelper.shareDataHelper().getUser().id;

            // The room must exist before the configuration form, ownership grants and invites
            // below can apply to it.
            muc.create(Resourcepart.from(ownName));

            List<String> users = new ArrayList<String>();

            int count = 0;
            // first three names, used as the room name
            String members = "";
            // all names, used in the creation message body
            String names = "";
            String memberJids = "";
            for (GlobalContact c : contacts) {
                String jid = JWChatTool.getJIDFromUID(c.id);
                users.add(jid);

                // Example with contacts A, B, C, D: members becomes "A、B、C", names becomes
                // "A、B、C、D", and memberJids becomes the four JIDs joined by single spaces.
                if (count < 3) {
                    if (members.equals("")) {
                        members = c.name;
                    } else {
                        members = members + "、" + c.name;
                    }
                }

                if (names.equals("")) {
                    names = c.name;
                } else {
                    names = names + "、" + c.name;
                }
                if (memberJids.equals("")) {
                    memberJids = jid;
                } else {
                    memberJids = memberJids + " " + jid;
                }
                count++;
            }

            FormField ff1 = new FormField("muc#roomconfig_persistentroom");
            ff1.setType(FormField.Type.bool);
            // Data-form boolean fields take "1" as true.
            ff1.addValue("1");

            FormField ff2 = new FormField("muc#roomconfig_membersonly");
            ff2.setType(FormField.Type.bool);
            ff2.addValue("1");

            FormField ff3 = new FormField("muc#roomconfig_roomdesc");
            ff3.setType(FormField.Type.text_single);
            ff3.setLabel("Room description");
            ff3.addValue(getRoomDesc(creator));

            FormField ff4 = new FormField("muc#roomconfig_roomname");
            ff4.setType(FormField.Type.text_single);
            ff4.addValue(members);


            // The hidden FORM_TYPE field identifies the submitted form as the MUC room
            // configuration form.
            FormField ff0 = new FormField("FORM_TYPE");
            ff0.setType(FormField.Type.hidden);
            ff0.addValue("http://jabber.org/protocol/muc#roomconfig");

            Form cfgFrom = new Form(DataForm.Type.submit);
            cfgFrom.addField(ff0);
            cfgFrom.addField(ff1);
            cfgFrom.addField(ff2);
            cfgFrom.addField(ff3);
            cfgFrom.addField(ff4);

            muc.sendConfigurationForm(cfgFrom);

            List<EntityBareJid> listJid = new ArrayList<EntityBareJid>();
            for (String smp : users) {
                EntityBareJid jid = JidCreate.entityBareFrom(smp);
                listJid.add(jid);
            }
            // All contacts are made owners before any invitation goes out, so a failed grant skips
            // every invite.
            muc.grantOwnership(listJid);
            for (EntityBareJid jid : listJid) {
                muc.invite(jid, null);
            }
            // The avatar field holds the space-separated member JIDs, and the name matches the
            // room name sent in the form.
            deChat.avatar = memberJids;
            deChat.name = members;

            Message msg = muc.createMessage();
            StatusExtension stateExt = new StatusExtension(XmppStatusCode.CODE_MUC_CREATE, memberJids);
            String groupCreateBody = context.getResources().getString(R.string.chat_group_chat_create);
            // The template is filled with the creator's name first, then all member names. The
            // status extension carries the creation code and the member JIDs.
            msg.setBody(String.format(groupCreateBody, creator.name, names));
            msg.addExtension(stateExt);
            // 自己发送消息写入到本地
            saveOutgoingMessageToDb(0, msg);
            muc.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            deChat = null;
        }
        return deChat;
    }


    /**
     * The room description is a JSON object holding the creator's id, a fixed source string and
     * empty app and object ids.
     */
    private static String getRoomDesc(JMUser creator) {
        JMObjChatRoom room = new JMObjChatRoom();
        room.creator_id = creator.id;
        room.source = "joywok";
        room.source_app = "";
        room.oid = "";
        return ObjCache.GLOBAL_GSON.toJson(room);
    }

    /**
     * The returned value is not used by the caller.
     */
    private static long saveOutgoingMessageToDb(int what, Message msg) {
        return JWDBHelper.shareDBHelper().addMessage(true, what, msg, false);
    }
}

package com.synetix.joywok;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.dao.YoChatContactDao;
import com.synetix.joywok.dao.YoChatMessageDao;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMSubscription;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.db.DbHelper;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.helper.TimeHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.service.GlobalContactSyncService;
import com.synetix.joywok.xmpp.XMPPService;
import com.synetix.joywok.xmpp.exts.jwjson.JsonExtension;
import com.synetix.joywok.yochat.JWChatTool;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class JWDBHelper {
    private static JWDBHelper dbHelper = null;
    private Context mContext;
    private int msgType = 0;
    public SharedPreferences mDefaultSharedPreferences;

    public static String BROADCAST_UPDATE_MESSAGE = "com.synetix.joywok.yochat.UPDATE_MESSAGE";
    public static String BROADCAST_UPDATE_CONTACT = "com.synetix.joywok.yochat.UPDATE_CONTACT";

    public String mActiveChat;

    public static void initDBHelper(Context context) {
        if (dbHelper == null) {
            dbHelper = new JWDBHelper(context);
        }
    }

    private JWDBHelper(Context context) {
        mContext = context;
        mDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public static JWDBHelper shareDBHelper() {
        return dbHelper;
    }

    public String getActiveChat() {
        return mActiveChat;
    }

    public void setActiveChat(String bareJID) {
        mActiveChat = bareJID;
        YoChatContact c = getContact(bareJID);
        if (c != null) {
            c.unreadCount = 0;
            updateContactInfo(c, true);
        }
    }

    public synchronized void updateContact(String bareJID, String messageJID, boolean isOutgoing, String message, long timestamp, boolean increaseUnreadCount) {

        if (message == null) {
            return;
        }

        boolean isNewContact = false;
        int unreadCount = 0;
        YoChatContact contact = getContact(bareJID);
        if (contact == null) {

            isNewContact = true;
            contact = new YoChatContact();
            if (!isOutgoing && increaseUnreadCount) {
                unreadCount = 1;
            }
        } else {
            if (mActiveChat != null && mActiveChat.equalsIgnoreCase(bareJID)) {
                unreadCount = 0;
            } else {
                unreadCount = contact.unreadCount;
                if (!isOutgoing && increaseUnreadCount) {
                    unreadCount = contact.unreadCount + 1;
                }
            }
            if (TextUtils.isEmpty(contact.avatar) && JWChatTool.getDomainFromJID(bareJID).equalsIgnoreCase(JWChatTool.DOMAIN)) {
                String uid = JWChatTool.getIdFromJID(bareJID);
                GlobalContactSyncService.startForReqUser(mContext, uid);
            }
        }

        contact.bareJID = bareJID;
        contact.messageFromJID = messageJID;
        contact.isOutgoing = isOutgoing;
        contact.messageBody = message;
        contact.timestamp = timestamp;
        contact.unreadCount = unreadCount;


        if (isNewContact) {
            contact.avatar = "";
            contact.name = "";
            contact.draft = "";

            if (JWChatTool.getDomainFromJID(bareJID).equalsIgnoreCase(JWChatTool.DOMAIN)) {
                String uid = JWChatTool.getIdFromJID(bareJID);
                GlobalContact user = GlobalContactDao.getInstance().queryOrReqUserById(mContext, uid);
                if (user != null) {
                    contact.avatar = user.avatar_l;
                    contact.name = user.name;
                }
            } else if (JWChatTool.isGroupChatJID(bareJID)) {
                XMPPService.startServiceForRoomInfo(mContext, bareJID);
            } else if (JWChatTool.getDomainFromJID(bareJID).equalsIgnoreCase("app.app." + JWChatTool.DOMAIN)) {
                String localpart = JWChatTool.getIdFromJID(bareJID);
                JMSubscription app = JWChatTool.getAppSubscriptionById(localpart);
                if (app != null) {
                    contact.avatar = app.logo;
                    contact.name = app.name;
                }
            } else if (JWChatTool.getDomainFromJID(bareJID).equalsIgnoreCase("pubsub.app." + JWChatTool.DOMAIN)) {
                String localpart = JWChatTool.getIdFromJID(bareJID);
                JMSubscription pub = JWChatTool.getPubSubscriptionById(localpart);
                if (pub != null) {
                    contact.avatar = pub.logo;
                    contact.name = pub.name;
                }
            }

            addContact(contact);
        } else {
            updateContactInfo(contact, true);
        }
    }

    public int getTotalUnread() {
        List<YoChatContact> list = YoChatContactDao.getInstance().queryAllForUnread();
        int sum = 0;
        if (list != null) {
            for (YoChatContact c : list) {
                if (!c.disableNotify) {
                    sum += c.unreadCount;
                }
            }
        }
        return sum;
    }

    public YoChatContact getContact(String bareJID) {
        return YoChatContactDao.getInstance().getContact(bareJID);
    }

    public void joyChatTop(String bareJID, boolean isTop) {
        YoChatContact yoChatContact = getContact(bareJID);
        if (yoChatContact != null) {
            yoChatContact.isTop = isTop;
            yoChatContact.topTimestamp = TimeHelper.getSystime();
            updateContactInfo(yoChatContact, true);
        }
    }

    public void joyChatTop(YoChatContact contact, boolean isTop) {
        YoChatContact yoChatContact = getContact(contact.bareJID);
        if (yoChatContact == null) {
            shareDBHelper().addContact(contact);
            yoChatContact = contact;
            yoChatContact.timestamp = TimeHelper.getSystime();

        }
        if (yoChatContact != null) {
            yoChatContact.isTop = isTop;
            yoChatContact.topTimestamp = TimeHelper.getSystime();
            updateContactInfo(yoChatContact, true);
        }
    }

    public List<YoChatContact> queryAllYoChatContact() {
        return YoChatContactDao.getInstance().queryAll();
    }

    public YoChatContact getContactLikeBareJid(String bareJID) {
        return YoChatContactDao.getInstance().getContactLikeBareJid(bareJID);
    }


    public void updateContactInfo(YoChatContact contact, boolean sendBroadcast) {
        if (contact != null) {
            YoChatContactDao.getInstance().updateContactInfo(contact);
            if (sendBroadcast) {
                sendBroadcastForUpdateContact();
            }
        }
    }

    public void addContact(YoChatContact contact) {
        YoChatContactDao.getInstance().addContact(contact);
        sendBroadcastForUpdateContact();
    }

    public void resendMessage(YoChatMessage message) {
        String bareJID = message.bareJID;
        YoChatMessage chatMessage = message;
        chatMessage.timestamp = TimeHelper.getSystime();
        chatMessage.state = 0;
        YoChatMessageDao.getInstance().updateMessage(chatMessage);

        updateContact(bareJID, chatMessage.fromJID, chatMessage.isOutgoing, chatMessage.msgBody, chatMessage.timestamp, false);

        Intent broadcast = new Intent();
        broadcast.putExtra("ResendMessage", chatMessage);
        broadcast.setAction(BROADCAST_UPDATE_MESSAGE);
        LocalBroadcastManager.getInstance(DbHelper.getInstance().mAppContext).sendBroadcast(broadcast);
    }

    public void updateMessage(YoChatMessage message, boolean broadcast) {
        YoChatMessageDao.getInstance().updateMessage(message);
        if (broadcast) {
            Intent intent = new Intent();
            intent.putExtra("UpdatedMessage", message);
            intent.setAction(BROADCAST_UPDATE_MESSAGE);
            LocalBroadcastManager.getInstance(DbHelper.getInstance().mAppContext).sendBroadcast(intent);
        }
    }

    public YoChatMessage queryChatMessageForMessageId(long id) {
        return YoChatMessageDao.getInstance().queryChatMessageForMessageId(id);
    }

    public long addMessage(boolean isOutgoing, int messageType, Message packet, boolean needReceipt) {

        return addMessage(isOutgoing, messageType, packet, needReceipt, 0, true);
    }

    public long addMessage(boolean isOutgoing, int messageType, Message packet, boolean needReceipt, long timestamp, boolean increaseUnreadCount) {


        YoChatMessage message = new YoChatMessage();
        message.isOutgoing = isOutgoing;
        message.type = messageType;
        message.msgPacket = packet.toXML().toString();
        message.state = 0;
        message.stanzaId = packet.getStanzaId();
        if (needReceipt) {
            message.readReceipt = 0;
        }
        if (timestamp > 0) {
            message.timestamp = timestamp;
        } else {
            ExtensionElement delay = packet.getExtension("urn:xmpp:delay");
            if (delay != null) {
                message.timestamp = getDelayMilliSecond(delay);
            } else {
                message.timestamp = TimeHelper.getSystime();
            }
        }
        String bareJID;
        if (isOutgoing) {
            JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
            JMUser user = dataHelper.getUser();
            bareJID = user.id + "@" + JWChatTool.DOMAIN;
            message.bareJID = packet.getTo().asBareJid().toString();
            message.fromJID = bareJID;

            message.hasRead = true;
        } else {
            message.hasRead = !increaseUnreadCount;
            message.bareJID = packet.getFrom().asBareJid().toString();

            if (packet.getType() == Message.Type.groupchat) {
                message.fromJID = packet.getFrom().getResourceOrEmpty().toString();
            } else {
                message.fromJID = packet.getFrom().asBareJid().toString();
            }
        }

        message.msgBody = packet.getBody();

        long messageID = YoChatMessageDao.getInstance().addChatMessage(message);
        //更新联系人
        YoChatMessage lastMsg = YoChatMessageDao.getInstance().queryFirstForBareJID(message.bareJID);
        updateContact(lastMsg.bareJID, lastMsg.fromJID, isOutgoing, lastMsg.msgBody, lastMsg.timestamp, increaseUnreadCount);
        Intent broadcast = new Intent();
        broadcast.putExtra("NewMessage", message);
        broadcast.setAction(BROADCAST_UPDATE_MESSAGE);
        LocalBroadcastManager.getInstance(DbHelper.getInstance().mAppContext).sendBroadcast(broadcast);
        return messageID;
    }

    private long getDelayMilliSecond(ExtensionElement delay) {
        DelayInformation delayInfo = (DelayInformation) delay;
        return delayInfo.getStamp().getTime();
    }

    public void deleteMessage(YoChatMessage[] msgs, String bareJID) {
        deleteMessage(msgs, bareJID, true);
    }

    public void deleteMessage(YoChatMessage message) {
        YoChatMessage[] messages = {message};
        String bareJID = message.bareJID;
        deleteMessage(messages, bareJID);
    }

    public void deleteMessage(YoChatMessage[] msgs, String bareJID, boolean sendBroadcast) {
        long[] msgIds = new long[msgs.length];
        int inComingCount = 0;
        for (int index = 0; index < msgs.length; index++) {
            YoChatMessage msg = msgs[index];
            msgIds[index] = msg.geneId;
            if (!msg.isOutgoing) {
                inComingCount++;
            }
            YoChatMessageDao.getInstance().deleteMessage(msg);
        }

        YoChatMessage message = YoChatMessageDao.getInstance().queryFirstForBareJID(bareJID);
        YoChatContact contact = getContact(bareJID);
        if (message == null) {
            contact.messageFromJID = "";
            contact.messageBody = "";
            contact.timestamp = 0;

        } else {
            contact.messageFromJID = message.fromJID;
            contact.isOutgoing = message.isOutgoing;
            contact.messageBody = message.msgBody;
            contact.timestamp = message.timestamp;
        }
        if (inComingCount > 0) {

            if (mActiveChat != null && mActiveChat.equalsIgnoreCase(bareJID)) {
                contact.unreadCount = 0;
            } else {
                contact.unreadCount = contact.unreadCount > inComingCount ? (contact.unreadCount - inComingCount) : 0;
            }
        }

        updateContactInfo(contact, true);

        if (sendBroadcast) {
            Intent broadcast = new Intent();
            broadcast.putExtra("DeletedMessageIDs", msgIds);
            broadcast.setAction(BROADCAST_UPDATE_MESSAGE);
            LocalBroadcastManager.getInstance(DbHelper.getInstance().mAppContext).sendBroadcast(broadcast);
        }
    }

    public void clearMessage(String jid) {
        YoChatMessageDao.getInstance().deleteMessageForBareJID(jid);

        YoChatContact contact = getContact(jid);
        contact.bareJID = jid;
        contact.messageBody = "";
        contact.timestamp = 0;
        updateContactInfo(contact, true);

        Intent broadcast = new Intent();
        broadcast.putExtra("ClearMessage", true);
        broadcast.setAction(BROADCAST_UPDATE_MESSAGE);
        LocalBroadcastManager.getInstance(DbHelper.getInstance().mAppContext).sendBroadcast(broadcast);
    }

    public boolean cleanUnreadCount(String bareJID) {
        boolean result = false;
        YoChatContactDao dao = YoChatContactDao.getInstance();
        if (dao != null) {
            YoChatContact contact = dao.getContact(bareJID);
            if (contact != null && contact.unreadCount > 0) {
                contact.unreadCount = 0;
                if (dao.updateContactInfo(contact) > 0) {
                    result = true;
                } else {
                    result = false;
                }
                if (result) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_UPDATE_CONTACT);
                    LocalBroadcastManager.getInstance(DbHelper.getInstance().mAppContext).sendBroadcast(broadcast);
                }
            }
        }
        return result;
    }

    //清除所有联系人的未读消息
    public boolean cleanAllUnreadCount() {
        boolean result = false;
        YoChatContactDao dao = YoChatContactDao.getInstance();
        if (dao != null) {
            List<YoChatContact> contacts = dao.queryAll();
            if (contacts != null && contacts.size() > 0) {
                for (YoChatContact contact : contacts) {
                    if (contact.unreadCount > 0) {
                        contact.unreadCount = 0;
                        int rows = dao.updateContactInfo(contact);
                        if (!result && rows > 0) {
                            result = true;
                        }
                    }
                }
                //更新列表
                if (result) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_UPDATE_CONTACT);
                    LocalBroadcastManager.getInstance(DbHelper.getInstance().mAppContext).sendBroadcast(broadcast);
                }
            }
        }
        return result;
    }

    public boolean deleteContactUidLike(String uid) {
        boolean boo = YoChatContactDao.getInstance().deleteContactLikeBareJid(uid);
        boolean boo2 = YoChatMessageDao.getInstance().deleteMessageForLikeBareJID(uid);
        return boo || boo2;
    }

    public void deleteContact(String jid) {
        YoChatContactDao.getInstance().deleteContactForBareJid(jid);
        YoChatMessageDao.getInstance().deleteMessageForBareJID(jid);
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_UPDATE_CONTACT);
        LocalBroadcastManager.getInstance(DbHelper.getInstance().mAppContext).sendBroadcast(broadcast);
    }

    public long getRecentMessageID(String bareJID) {
        YoChatMessage message = YoChatMessageDao.getInstance().queryFirstForBareJID(bareJID);
        return (message != null ? message.geneId : 0);
    }

    //取数据库的一部分用
    public List<YoChatMessage> getMessages(String bareJID, long startTime, int count) {
        return YoChatMessageDao.getInstance().getMessages(bareJID, startTime, count);
    }

    //取某个时间点上的消息
    public List<YoChatMessage> getMessages(String bareJID, long timestemp) {
        YoChatMessageDao YDao = YoChatMessageDao.getInstance();
        return YDao.getMessages(bareJID, timestemp);
    }

    //取某条消息
    public YoChatMessage getMessage(long gid) {
        return YoChatMessageDao.getInstance().queryChatMessageForMessageId(gid);
    }

    public JMAttachment getFileFromYoChatMessage(YoChatMessage ycMessage) {
        final String messagePacket = ycMessage.msgPacket;
        if (messagePacket == null) {
            return null;
        }
        JsonExtension extension = null;
        try {
            XmlPullParser xmppParse = XmlPullParserFactory.newInstance().newPullParser();
            xmppParse.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            xmppParse.setInput(new StringReader(messagePacket));
            if (xmppParse.next() == XmlPullParser.START_TAG) {
                if (xmppParse.getName().equals("message")) {
                    Message message = (Message) PacketParserUtils.parseStanza(xmppParse);
                    extension = (JsonExtension) message.getExtension("urn:xmpp:json:0");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (extension == null) {
            return null;
        }
        String jsonBody = extension.getJson();
        if (jsonBody == null || jsonBody.length() <= 0)
            return null;

        JSONObject jsonObj = null;

        try {
            jsonObj = new JSONObject(jsonBody);
            // app and pubsub messages wrap the payload in an object named by "type"
            if (msgType == 3) {
                String type = jsonObj.getString("type");
                jsonObj = jsonObj.getJSONObject(type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObj == null) {
            return null;
        }
        String type = jsonObj.optString("type");
        if ("file".equals(type)) {
            JSONObject fileJson = jsonObj.optJSONObject("file");
            if (fileJson != null) {
                return ObjCache.GLOBAL_GSON.fromJson(JMAttachment.replaseJson(fileJson.toString()), JMAttachment.class);
            }
        }
        return null;
    }

    public int getFileList(String bareJID, ArrayList<JMAttachment> fileList, long ychatId) {
        int retVal = -1;
        bareJID = JWChatTool.getBareJID(bareJID);
        msgType = 1;
        if (bareJID.contains("@pubsub.app." + JWChatTool.DOMAIN) ||
                bareJID.contains("@app.app." + JWChatTool.DOMAIN)) {
            msgType = 3;
        }
        List<YoChatMessage> list = YoChatMessageDao.getInstance().getMessagesForBareJIDAndMessageType(bareJID, msgType);
        int i = 0;
        for (YoChatMessage m : list) {
            JMAttachment file = getFileFromYoChatMessage(m);
            if (file != null) {
                fileList.add(file);
                if (ychatId > 0) {
                    if (m.geneId == ychatId) {
                        retVal = i;
                    }
                }
                i++;
            }
        }

        return retVal;
    }

    private void sendBroadcastForUpdateContact() {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_UPDATE_CONTACT);
        LocalBroadcastManager.getInstance(DbHelper.getInstance().mAppContext).sendBroadcast(broadcast);
    }

}

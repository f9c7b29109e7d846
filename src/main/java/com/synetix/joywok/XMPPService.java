/*
 * Runs the app's XMPP chat connection as an Android service. startService reads the server from
 * preferences, builds a Smack TCP connection with required security mode, logs in on a background
 * thread and starts a keep-alive thread. Incoming message stanzas pass through receiveListener,
 * which unwraps carbon copies, classifies the sender, reads the JSON and status extensions, stores
 * the message through JWDBHelper and passes it to notifyMessage. The make*Message methods build
 * outgoing stanzas with a placeholder body plus a JSON extension, and sendMessage sends them,
 * marking the stored row when sending fails. The connection, roster, user name and JSON mapper are
 * static and shared with the nested KeepAliveTask and with callers of the static getters.
 */
package com.synetix.joywok;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMGeography;
import com.synetix.joywok.data.JMLink;
import com.synetix.joywok.data.JMNotification;
import com.synetix.joywok.data.JMSubscription;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMVideoChat;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.yochat.ChatActivity;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.JsonExtension;
import com.synetix.joywok.yochat.MUCActivity;
import com.synetix.joywok.yochat.NoticeActivity;
import com.synetix.joywok.yochat.PubsubActivity;
import com.synetix.joywok.yochat.StatusExtension;
import com.synetix.joywok.yochat.VideoChatActivity;
import com.synetix.joywok.yochat.VoiceChatActivity;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.android.AndroidSmackInitializer;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PlainStreamElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;

public class XMPPService extends Service {
    /**
     * Target screens for notifyMessage. receiveListener picks one from the sender's domain or from
     * the JSON type. UNSUPPORT makes notifyMessage return without showing anything.
     */
    private final static int ACTIVITY_TYPE_CHAT = 0;
    private final static int ACTIVITY_TYPE_GROUPCHAT = 1;
    private final static int ACTIVITY_TYPE_SYSTEM = 2;
    private final static int ACTIVITY_TYPE_PUB = 3;
    private final static int ACTIVITY_TYPE_APP = 4;
    private final static int ACTIVITY_TYPE_UNSUPPORT = -1;

    private static final String APP_JID_NAME = "app";
    private static final String PUB_JID_NAME = "pubsub";
    private static final String APP_DOMAIN = "app.im.example";
    private static final String FILE_ATTACHMENT = "file";

    /**
     * Bare domain for one-to-one chat JIDs. getJIDFromUid and startService append it to user ids,
     * and receiveListener treats senders on it as plain chat.
     */
    public static final String domainName = "im.example";
    public static final String MUC_DOMAIN = "conference.im.example";
    public static final String GROUPCHAT_DOMAIN = "conference.im.example";
    public static final String SYSTEM_JID = "system@app.im.example";
    /**
     * Derived from a name plus the app domain, so APP_JID_NAME "app" gives "app." followed by
     * APP_DOMAIN.
     */
    public static final String APP_JID_DOMAIN = APP_JID_NAME + "." + APP_DOMAIN;
    public static final String PUB_JID_DOMAIN = PUB_JID_NAME + "." + APP_DOMAIN;

    /**
     * Static so KeepAliveTask can read it. It starts true, startService clears it once the login
     * thread is launched, and disconnect sets it again. While it is true the keep-alive loop sends
     * nothing.
     */
    private static boolean mDisconnected = true;
    /**
     * Created lazily by createMapper on first use and shared by parsing and serializing code.
     * makeMessage and makeCloudFileMessage switch it to omit null fields, and that setting then
     * applies to every later write.
     */
    private static ObjectMapper mMapper = null;
    JWDBHelper dbHelper;
    /**
     * Title, text and target of the notification being built; notifyMessage overwrites all three
     * for each message.
     */
    private String notiName;
    private String notiContent;
    private Intent notiIntent;

    /**
     * Static state filled in while the service connects: connListener refreshes mRoster, and
     * startService sets mUserName and xmppConnection. All of them stay null until then.
     */
    static Roster mRoster = null;
    static String mUserName = null;
    static XMPPService mService = null;
    static AbstractXMPPConnection xmppConnection = null;

    public static AbstractXMPPConnection getConnection() {
        return xmppConnection;
    }

    /**
     * Builds a bare chat JID by appending '@' and domainName, so a uid of "42" yields "42@"
     * followed by that domain.
     */
    public static String getJIDFromUid(String Uid) {
        return Uid + '@' + domainName;
    }

    public static String getUserName() {
        return mUserName;
    }

    /**
     * Defaults only; startService replaces both from preferences before it builds the connection.
     */
    String hostName = "192.168.1.73";
    int port = 5222;

    /**
     * Registered as a synchronous listener for message stanzas, so it runs on the connection's
     * reader thread in arrival order. It decides which messages are dropped, rewritten, stored and
     * notified.
     */
    StanzaListener receiveListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            Message message = (Message) packet;
            // A carbon copy wraps a message sent or received by another client of the same
            // account. The inner forwarded message replaces the wrapper so the rest of the method
            // sees the real type and extensions.
            CarbonExtension carbon = CarbonExtension.from(message);
            if (carbon != null) {
                Forwarded forward = carbon.getForwarded();
                message = (Message) forward.getForwardedPacket();
            }
            Message.Type t = message.getType();
            if (t == Message.Type.chat || t == Message.Type.groupchat) {
                String jid = packet.getFrom();
                String domain = JWChatTool.getDomainFromJID(jid);
                // Defaults are the unsupported screen and msgType 0, unless a later branch
                // recognises the sender or the JSON payload.
                int activity = ACTIVITY_TYPE_UNSUPPORT;
                int msgType = 0;
                JMNotification messageNotication = null;
                // The system sender is checked before any domain test. A JID on the app domain
                // that is not the system JID stays UNSUPPORT until the JSON type marks it as pub
                // or app.
                if (jid.equalsIgnoreCase(SYSTEM_JID)) {
                    activity = ACTIVITY_TYPE_SYSTEM;
                    msgType = 4;
                } else if (domain.equalsIgnoreCase(GROUPCHAT_DOMAIN)) {
                    // In a room JID the resource is the occupant nickname. reconnectionSuccessful
                    // sets that nickname to the user id, so comparing the resource with the
                    // current user id detects our own message reflected back by the room.
                    String userjid = JWChatTool.getResourceFromJID(jid);
                    String subject = message.getSubject();
                    // Skip subject changes and the room's echo of our own messages (unless it is a carbon copy)
                    if (subject != null || JWDataHelper.shareDatahelper().getUser().id.equalsIgnoreCase(userjid) && carbon == null) {
                        return;
                    }
                    activity = ACTIVITY_TYPE_GROUPCHAT;
                } else if (domain.equalsIgnoreCase(domainName)) {
                    activity = ACTIVITY_TYPE_CHAT;
                }
                // The cast relies on startService having registered JsonExtension.Provider for
                // this element and namespace.
                JsonExtension ext = (JsonExtension) message.getExtension("urn:xmpp:json:0");
                if (mMapper == null) {
                    createMapper();
                }
                if (ext != null) {
                    String json = ext.getJson();
                    try {
                        // The payload names its kind in "type" and carries the details in a
                        // sibling field of the same name, e.g. {"type":"geo","geo":{...}}, so node
                        // is that sibling.
                        JsonNode rootNode = mMapper.readTree(json);
                        String type = rootNode.path("type").textValue();
                        JsonNode node = rootNode.path(type);
                        if (type.equalsIgnoreCase(PUB_JID_NAME) || type.equalsIgnoreCase(APP_JID_NAME)) {
                            if (!domain.equalsIgnoreCase(APP_DOMAIN)) {
                                return;
                            }
                            domain = APP_DOMAIN;
                            String openid = JWChatTool.getUserFromJID(jid);
                            domain = openid + "." + domain;
                            String pubid = node.path("id").asText().toLowerCase();
                            String newjid = pubid + "@" + domain;
                            message.setFrom(newjid);
                            if (type.equalsIgnoreCase(PUB_JID_NAME))
                                activity = ACTIVITY_TYPE_PUB;
                            else
                                activity = ACTIVITY_TYPE_APP;
                            msgType = 3;
                        } else if (type.equalsIgnoreCase("notice")) {
                            // Notices of every app_type are dropped here, before storage or
                            // notification.
                            String app_type = node.path("app_type").asText();
                            String pubid = node.path("id").asText().toLowerCase();
                            if (app_type.equalsIgnoreCase("jw_n_subscribe")) {
                                return;
                            }
                            return;
                        } else if (type.equalsIgnoreCase("notication")) {//JMNotification
                            messageNotication = mMapper.treeToValue(node, JMNotification.class);
                        } else if (type.equalsIgnoreCase(FILE_ATTACHMENT)) {
                            JsonNode fileNode = rootNode.path(FILE_ATTACHMENT);
                            if (fileNode != null) {
                                JMAttachment attachment = mMapper.treeToValue(fileNode, JMAttachment.class);
                                // msgType follows file_type_enum: 2 gives 2; 0, 1 and 41 give 1;
                                // any other value leaves msgType at 0.
                                if (attachment.file_type_enum == 2)
                                    msgType = 2;
                                if ((attachment.file_type_enum == 0) || (attachment.file_type_enum == 1) || (attachment.file_type_enum == 41)) {
                                    msgType = 1;
                                }
                            }
                        } else if (type.equalsIgnoreCase("geo")) {
                            msgType = 5;
                        } else if (type.equalsIgnoreCase("videochat")) {
                            // Messages marked with delayed delivery are ignored, so a call request
                            // stored while offline does not open a call screen on connect.
                            if (message.hasExtension("delay", "urn:xmpp:delay")) {
                                return;
                            }
                            JsonNode videoChatNode = rootNode.path("videochat");
                            if (videoChatNode != null) {
                                JMVideoChat videoChat = mMapper.treeToValue(videoChatNode, JMVideoChat.class);
                                // When no call screen is active, an invite opens one and any other
                                // action is discarded. When a call is active, the parsed message
                                // is broadcast locally for that screen to handle. In both cases
                                // nothing is stored or notified.
                                if (!VideoChatActivity.inChat() && !VoiceChatActivity.inChat()) {
                                    if (videoChat.action.equalsIgnoreCase("invite") || videoChat.action.equalsIgnoreCase("audioinvite")) {
                                        // A room id selects the audio call screen in incoming
                                        // audio mode, with the sender's user part as convener.
                                        // Without a room id, the video screen uses the sender JID
                                        // as room name and switches to audio mode for audioinvite.
                                        if (videoChat.roomid != null && videoChat.roomid.length() > 0) {
                                            Intent intent = new Intent(XMPPService.this, VoiceChatActivity.class);
                                            intent.putExtra("org.appspot.apprtc.ROOMNAME", videoChat.roomid);
                                            intent.putExtra("org.appspot.apprtc.CALLIN", true);
                                            intent.putExtra("org.appspot.apprtc.AUDIOMODE", true);
                                            String users = JWChatTool.getUserFromJID(message.getFrom());
                                            intent.putExtra("org.appspot.apprtc.CONVENER", users);
                                            // NEW_TASK is needed to start an activity from a
                                            // service context.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        } else {
                                            Intent intent = new Intent(XMPPService.this, VideoChatActivity.class);
                                            intent.putExtra("org.appspot.apprtc.ROOMNAME", jid);
                                            intent.putExtra("org.appspot.apprtc.CALLIN", true);
                                            if (videoChat.action.equalsIgnoreCase("audioinvite")) {
                                                intent.putExtra("org.appspot.apprtc.AUDIOMODE", true);
                                            }
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    }
                                    return;
                                } else {
                                    Intent intent = new Intent();
                                    intent.putExtra("VideoChatMessage", videoChat);
                                    intent.putExtra("org.appspot.apprtc.ROOMNAME", jid);
                                    intent.setAction("com.synetix.joywok.VIDEOCHAT");
                                    LocalBroadcastManager.getInstance(XMPPService.this).sendBroadcast(
                                            intent);
                                    return;
                                }
                            }
                        } else if (type.equalsIgnoreCase("link")) {
                            msgType = 6;
                        } else {
                            return;
                        }

                    } catch (IOException e) {
                        // A payload that fails to parse is only logged. The message then continues
                        // with the activity and msgType set so far and can still be stored by its
                        // body.
                        e.printStackTrace();
                    }
                }

                // Status codes rewrite the displayed body and inform an open call screen. The cast
                // relies on the provider registered in startService.
                StatusExtension status = (StatusExtension) message.getExtension("http://joywok.synetix.com/status");
                if (status != null) {
                    int code = status.getCode();
                    String content = null;
                    switch (code) {
                        // Codes 115 and 117 replace the body with the in-call text.
                        case 115:
                        case 117:
                            message.setBody(getResources().getString(R.string.video_chatting));
                            break;
                        // Code 120 is only broadcast, and only to the audio call screen; the body
                        // is left untouched.
                        case 120:
                            if (VoiceChatActivity.inChat()) {
                                Intent intent = new Intent();
                                intent.putExtra("VideoChatEndCode", code);
                                intent.putExtra("org.appspot.apprtc.ROOMNAME", jid);
                                intent.setAction("com.synetix.joywok.VIDEOCHAT");
                                LocalBroadcastManager.getInstance(XMPPService.this).sendBroadcast(
                                        intent);
                            }
                            break;
                        // Codes 123, 121 and 122 fall through on purpose. Each case sets content
                        // only if an earlier case has not, and all three then share the body
                        // rewrite below. For 123 with duration 125, the text becomes the duration
                        // label plus " 02:05"; 121 gives the cancel text and 122 the reject text.
                        case 123:
                            int duration = status.getDuration();
                            String vd = String.format(" %02d:%02d",
                                    duration / 60, duration % 60);
                            content = getResources().getString(R.string.video_duration);
                            content += vd;
                        case 121:
                            if (content == null) {
                                content = getResources().getString(R.string.video_cancel);
                            }
                        case 122:
                            if (content == null) {
                                content = getResources().getString(R.string.video_reject);
                            }
                            // Existing bodies are removed so that setBody leaves the status text
                            // as the only body.
                            Collection<Message.Body> bodies = message.getBodies();
                            for (Message.Body body : bodies) {
                                message.removeBody(body);
                            }
                            message.setBody(content);
                            if (VideoChatActivity.inChat()) {
                                Intent intent = new Intent();
                                intent.putExtra("VideoChatEndCode", code);
                                intent.putExtra("org.appspot.apprtc.ROOMNAME", jid);
                                intent.setAction("com.synetix.joywok.VIDEOCHAT");
                                LocalBroadcastManager.getInstance(XMPPService.this).sendBroadcast(
                                        intent);
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Messages with no body after the rewrites above are neither stored nor notified.
                if (message.getBody() != null) {
                    // Carbon copies are stored with first argument 1 and never notified. Other
                    // messages are stored with 0 and notified when the NOTIFY preference, default
                    // true, allows it.
                    if (carbon != null) {
                        dbHelper.addMessage(1, msgType, message);
                    } else {
                        dbHelper.addMessage(0, msgType, message);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XMPPService.this);
                        boolean notify = prefs.getBoolean("NOTIFY", true);
                        if (notify) {
                            notifyMessage((Message) packet, activity, messageNotication);
                        }
                    }
                }
            }
        }
    };

    /**
     * Replaced on each AcquireWakeLock call.
     */
    private PowerManager.WakeLock m_wakeLockObj = null;
    private final IBinder mBinder = new XMPPServiceBinder();

    public XMPPService() {
        super();
    }

    /**
     * Lets bound clients in the same process reach the service instance directly.
     */
    public class XMPPServiceBinder extends Binder {
        public XMPPService getService() {
            return XMPPService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Refreshes the shared roster on connect and on login, logs the other lifecycle events, and
     * rejoins the open group chat after an automatic reconnection.
     */
    ConnectionListener connListener = new ConnectionListener() {
        @Override
        public void connected(XMPPConnection xmppConnection) {
            mRoster = Roster.getInstanceFor(xmppConnection);
            Log.w("", String.format("connected:roster count %d", mRoster.getEntryCount()));
        }

        @Override
        public void authenticated(XMPPConnection xmppConnection, boolean b) {
            mRoster = Roster.getInstanceFor(xmppConnection);
            Log.w("", String.format("authenticated:roster count %d", mRoster.getEntryCount()));
        }

        @Override
        public void connectionClosed() {
            Log.w("", "connectionClosed");
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Log.w("", "connectionClosedOnError");
        }

        @Override
        public void reconnectingIn(int i) {
            Log.w("", "reconnectingIn");
        }

        @Override
        public void reconnectionFailed(Exception e) {
            Log.w("", "reconnectionFailed");
        }

        @Override
        public void reconnectionSuccessful() {
            Log.w("", "reconnectionSuccessful");
            // Room occupancy is tied to the session's presence, so the room in the active chat is
            // joined again after reconnecting. The nickname is the user id, the same id
            // receiveListener uses to spot its own echoes. Join failures are only logged.
            String activeChat = JWDBHelper.shareDBHelper().getActiveChat();
            if (activeChat != null) {
                if (JWChatTool.isGroupChatJID(activeChat)) {
                    MultiUserChatManager chatManager = MultiUserChatManager.getInstanceFor(xmppConnection);
                    MultiUserChat multiUserChat = chatManager.getMultiUserChat(activeChat);
                    try {
                        multiUserChat.join(JWDataHelper.shareDatahelper().getUser().id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Returns true as soon as one roster entry has a JID on the group chat domain, and false when
     * the roster has not been loaded yet.
     */
    public static boolean haveGroupChat() {
        boolean rc = false;
        if (mRoster == null) {
            return false;
        }
        Collection<RosterEntry> entries = mRoster.getEntries();
        for (RosterEntry contact : entries) {
            String jid = contact.getUser();
            if (JWChatTool.getDomainFromJID(jid).equalsIgnoreCase(GROUPCHAT_DOMAIN)) {
                rc = true;
                break;
            }
        }
        return rc;
    }

    /**
     * Escapes a value for placement inside an already quoted JSON string. quoteAsString adds
     * backslashes but no outer quotes, so a"b becomes a\"b. A null stays null, and String.format
     * then writes the word null.
     */
    private static String escapeJson(String value) {
        return value == null ? null : new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }

    /**
     * Chooses groupchat or chat type from the JID and escapes the text with JWChatTool.escapeXML
     * before setting it as the body.
     */
    public Message makeMessage(String text, String jid) {
        Message message;
        if (JWChatTool.isGroupChatJID(jid)) {
            message = new Message(jid, Message.Type.groupchat);
        } else {
            message = new Message(jid, Message.Type.chat);
        }
        message.setBody(JWChatTool.escapeXML(text));
        return message;
    }

    /**
     * The body is a fixed placeholder for clients that do not read the JSON. The link's URL fills
     * both its id and url fields, and every value goes through escapeJson.
     */
    public Message makeLinkMessage(JMLink link, String jid) {
        Message message;
        if (JWChatTool.isGroupChatJID(jid)) {
            message = new Message(jid, Message.Type.groupchat);
        } else {
            message = new Message(jid, Message.Type.chat);
        }
        message.setBody(getResources().getString(R.string.chat_link_chat));
        String text = String.format("{\"type\":\"link\",\"link\":{\"url\":{\"id\":\"%s\",\"url\":\"%s\"},\"subject\":\"%s\",\"logo\":\"%s\",\"uploadStatus\":\"unavailable\"}}", escapeJson(link.url.url), escapeJson(link.url.url), escapeJson(link.subject), escapeJson(link.logo));
        JsonExtension jsonExt = new JsonExtension(text);
        message.addExtension(jsonExt);
        return message;
    }

    /**
     * On any send failure, the stored message is marked with MessageState 1. The stanza id must be
     * the numeric database row id, because it is parsed as a long to find the row.
     */
    public void sendMessage(Message msg) {
        try {
            xmppConnection.sendStanza(msg);
        } catch (Exception e) {
            ContentValues newValue = new ContentValues();
            newValue.put("MessageState", 1);
            dbHelper.updateMessage(Long.parseLong(msg.getStanzaId()), newValue);
        }
    }

    /**
     * Builds one of three payloads. A geo message is built when loc is given, using jsonloc only
     * for the preview image. Otherwise the result is audio when file_type_enum is 2, or a
     * serialized image attachment when it is 0. For any other enum value the message has neither
     * body nor extension.
     */
    public Message makeMessage(JMGeography loc, JMAttachment jsonloc, String jid) {
        Message message;
        if (JWChatTool.isGroupChatJID(jid)) {
            message = new Message(jid, Message.Type.groupchat);
        } else {
            message = new Message(jid, Message.Type.chat);
        }
        if (loc != null) {
            message.setBody(getResources().getString(R.string.chat_location_message));

            // %f writes six decimals, so latitude 31.2 appears as 31.200000. Only the place name
            // is escaped.
            String text = String.format("{\"type\":\"geo\", \"geo\":{\"location\":{\"preview\":{\"width\":%d, \"height\":%d, \"url\":\"%s\"}, \"file_type\":\"%s\", \"id\":\"%s\"}, \"share_geo\":{\"latitude\":%f, \"longitude\":%f, \"name\":\"%s\"}}}"
                    , jsonloc.preview.width, jsonloc.preview.height, jsonloc.preview.url, "jw_n_image", jsonloc.id, loc.latitude, loc.longitude, escapeJson(loc.name));

            JsonExtension jsonExt = new JsonExtension(text);
            message.addExtension(jsonExt);
        } else if (jsonloc.file_type_enum == 2) {
            message.setBody(getResources().getString(R.string.chat_audio_message));

            String text = String.format("{\"type\":\"file\", \"file\":{\"aac\":\"%s\", \"mp3\":\"%s\", \"audio_time\":%d, \"file_type\":\"%s\", \"id\":\"%s\"}}",
                    jsonloc.aac, jsonloc.mp3, jsonloc.audio_time, "jw_n_audio", jsonloc.id);
            JsonExtension jsonExt = new JsonExtension(text);
            message.addExtension(jsonExt);
        } else if (jsonloc.file_type_enum == 0) {
            if (mMapper == null)
                createMapper();
            JsonNode attachmentNode = mMapper.valueToTree(jsonloc);
            String attachmentJson = "";
            try {
                // Omitting null fields keeps unset attachment properties out of the JSON. If
                // serialization fails, attachmentJson stays empty and the "file" key is followed
                // by nothing.
                mMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                attachmentJson = mMapper.writeValueAsString(jsonloc);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String text = "{\"type\":\"file\", \"file\":" + attachmentJson + "}";
            message.setBody(getResources().getString(R.string.chat_image_message));

            JsonExtension jsonExt = new JsonExtension(text);
            message.addExtension(jsonExt);
        }
        return message;
    }

    /**
     * Format templates for outgoing payloads, and the argument order must match each one. For
     * example, IMAGE_JSON takes width, height, url, file type, id, created_at and allow_download.
     */
    private final String IMAGE_JSON = "{\"type\":\"file\", \"file\":{\"preview\":{\"width\":%d, \"height\":%d, \"url\":\"%s\"}, \"file_type\":\"%s\", \"id\":\"%s\",\"created_at\":\"%d\",\"allow_download\":%d}}";
    private final String AUDIO_JSON = "{\"type\":\"file\", \"file\":{\"aac\":\"%s\", \"mp3\":\"%s\", \"audio_time\":%d, \"file_type\":\"%s\", \"id\":\"%s\"}}";
    private final String LOCATION_JSON = "{\"type\":\"geo\", \"geo\":{\"location\":{\"preview\":{\"width\":%d, \"height\":%d, \"url\":\"%s\"}, \"file_type\":\"%s\", \"id\":\"%s\"}, \"share_geo\":{\"latitude\":%f, \"longitude\":%f, \"name\":\"%s\"}}}";
    private final String LINK_JSON = "{\"type\":\"link\",\"link\":{\"url\":{\"id\":\"%s\",\"url\":\"%s\"},\"subject\":\"%s\",\"logo\":\"%s\",\"uploadStatus\":\"unavailable\"}}";

    public Message makeLocationMessage(String url, JMGeography loc, String jid) {
        Message message;
        if (JWChatTool.isGroupChatJID(jid)) {
            message = new Message(jid, Message.Type.groupchat);
        } else {
            message = new Message(jid, Message.Type.chat);
        }

        message.setBody(getResources().getString(R.string.chat_location_message));


        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;


        Bitmap bm = BitmapFactory.decodeFile(url.substring(7), options);

        int width = options.outWidth;
        int height = options.outHeight;

        String date = new Date().toString();
        String text = String.format(LOCATION_JSON, width, height, url, "jw_n_image", date, loc.latitude, loc.longitude, escapeJson(loc.name));
        JsonExtension jsonExt = new JsonExtension(text);
        message.addExtension(jsonExt);

        return message;
    }

    /**
     * Sends the given url as the aac source with an empty mp3 field. The duration goes into
     * audio_time, and the id field holds the current date text.
     */
    public Message makeAudioMessage(String url, int duration, String jid) {
        Message message;
        if (JWChatTool.isGroupChatJID(jid)) {
            message = new Message(jid, Message.Type.groupchat);
        } else {
            message = new Message(jid, Message.Type.chat);
        }

        message.setBody(getResources().getString(R.string.chat_audio_message));

        String text = String.format(AUDIO_JSON, url, "", duration, "jw_n_audio", new Date().toString());
        JsonExtension jsonExt = new JsonExtension(text);
        message.addExtension(jsonExt);

        return message;
    }

    public Message makeImageMessage(String url, String jid) {
        Message message;
        if (JWChatTool.isGroupChatJID(jid)) {
            message = new Message(jid, Message.Type.groupchat);
        } else {
            message = new Message(jid, Message.Type.chat);
        }

        message.setBody(getResources().getString(R.string.chat_image_message));

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        String uri = url;
        if (url.indexOf("file://") == 0)
            uri = url.substring(7);
        Bitmap bm = BitmapFactory.decodeFile(uri, options);

        int width = options.outWidth;
        int height = options.outHeight;

        String date = new Date().toString();
        String text = String.format(IMAGE_JSON, width, height, url, "jw_n_image", date, 0, 1);
        JsonExtension jsonExt = new JsonExtension(text);
        message.addExtension(jsonExt);

        return message;
    }

    /**
     * Returns null for file_type_enum 2, so callers must check the result. Value 3 gets the video
     * placeholder body and every other value gets the image one. app_type and allow_download are
     * set on the caller's attachment before serialization so they appear in the JSON.
     */
    public Message makeCloudFileMessage(JMAttachment jsonloc, String jid) {
        Message message;
        if (JWChatTool.isGroupChatJID(jid)) {
            message = new Message(jid, Message.Type.groupchat);
        } else {
            message = new Message(jid, Message.Type.chat);
        }
        int rid = R.string.chat_image_message;
        if (jsonloc.file_type_enum == 2) {
            return null;
        }
        if (jsonloc.file_type_enum == 3) {
            rid = R.string.chat_video_message;
        }
        message.setBody(getResources().getString(rid));
        jsonloc.app_type = "jw_app_joychat";
        jsonloc.allow_download = true;

        if (mMapper == null)
            createMapper();
        JsonNode attachmentNode = mMapper.valueToTree(jsonloc);
        String attachmentJson = "";
        try {
            mMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            attachmentJson = mMapper.writeValueAsString(jsonloc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String text = "{\"type\":\"file\", \"file\":" + attachmentJson + "}";
        JsonExtension jsonExt = new JsonExtension(text);
        message.addExtension(jsonExt);
        return message;
    }

    /**
     * Writes a bare newline on the XMPP stream every delay milliseconds while the service is
     * marked connected, so the connection carries traffic even when idle.
     */
    static class KeepAliveTask implements Runnable {

        /**
         * Static so that only one loop runs per process. A task started by a later startService
         * call sees it set and returns at once.
         */
        static boolean isRunning = false;
        private Thread thread;
        private PlainStreamElement keepAliveElement = new PlainStreamElement() {

            // Whitespace between stanzas is allowed on an XMPP stream, so this keep-alive sends no
            // stanza at all.
            public CharSequence toXML() {
                return "\n";
            }
        };
        private int delay;

        public KeepAliveTask(int delay) {
            this.delay = delay;
        }

        protected void setThread(Thread thread) {
            this.thread = thread;
        }

        /**
         * With delay 30000 the loop wakes every 30 seconds.
         */
        public void run() {
            if (isRunning) {
                return;
            }

            isRunning = true;

            while (isRunning) {
                try {
                    Thread.sleep(delay);
                    if (!mDisconnected) {
                        AbstractXMPPConnection conn = getConnection();

                        conn.send(this.keepAliveElement);
                        Log.w("KeepAlive", "Running...");
                    }
                } catch (Exception e) {
                    // Any failure, such as a send on a closed or missing connection, asks the
                    // system to start this service again. That runs onStartCommand and rebuilds
                    // the connection, while this loop keeps running.
                    Log.w("KeepAlive", "Restart...");
                    Context ctx = JWChatTool.getApplicationContext();
                    Intent i = new Intent(ctx, XMPPService.class);

                    ctx.startService(i);
                }
            }
        }
    }

    /**
     * Vibrates for 300 ms when VIBRATE allows it, even in the foreground, then posts a
     * notification only while the app is in the background. The activity type picks the screen and
     * the name and avatar shown. Chat uses contact data, group chat uses the sender's avatar with
     * a "from" prefix, pub and app use the subscription name and logo, and system messages use the
     * parsed JMNotification.
     */
    void notifyMessage(Message msg, int activity, JMNotification messageNotication) {
        String jid = msg.getFrom();
        String userName = JWChatTool.getBareJID(jid);
        String body = msg.getBody();
        // Contacts whose ContactDisableNoti is 1 get neither vibration nor notification.
        if (getDisableNoti(userName) == 1)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean vibrate = prefs.getBoolean("VIBRATE", true);
        if (vibrate) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(300);
        }

        if (ActivityLifeCycleHandler.isApplicationInForeground()) {
            return;
        }


        ContentValues user = JWDBHelper.shareDBHelper().getContact(userName);
        Bitmap bitmap = null;
        String user_name = "";
        String imgUrl = "";
        // For pub and app messages, the user part of the rewritten sender is the lowercase public
        // id set in receiveListener, which getPubFromID and getAppFromID look up.
        String toJID = JWChatTool.getUserFromJID(jid);
        JWDataHelper dataHelper = JWDataHelper.shareDatahelper();
        {
            imgUrl = user.getAsString("ContactAvatar");
            user_name = user.getAsString("ContactName");
        }
        if (activity == ACTIVITY_TYPE_CHAT) {
            notiIntent = new Intent(getApplicationContext(), ChatActivity.class);
        } else if (activity == ACTIVITY_TYPE_GROUPCHAT) {
            notiIntent = new Intent(getApplicationContext(), MUCActivity.class);
            JMUser usr = JWChatTool.getChatUserFromJidUser(JWChatTool.getResourceFromJID(jid));
            user_name = getResources().getString(R.string.chat_from) + " " + user_name;
            if (usr != null) {
                imgUrl = usr.avatar.avatar_l;
            }
        } else if (activity == ACTIVITY_TYPE_SYSTEM) {
            notiIntent = NoticeActivity.systemNofity(getApplicationContext(), messageNotication);
            if (notiIntent == null)
                return;
        } else if (activity == ACTIVITY_TYPE_PUB) {
            notiIntent = new Intent(getApplicationContext(), PubsubActivity.class);
            final JMSubscription subscription = JWChatTool.getPubFromID(toJID);
            if (subscription != null) {
                user_name = subscription.name;
                // The logo path is relative, so "/api2" is prefixed before the result is passed to
                // getImageBitmap.
                imgUrl = "/api2" + subscription.logo;
            }
        } else if (activity == ACTIVITY_TYPE_APP) {
            notiIntent = new Intent(getApplicationContext(), PubsubActivity.class);
            final JMSubscription subscription = JWChatTool.getAppFromID(toJID);
            if (subscription != null) {
                user_name = subscription.name;
                imgUrl = "/api2" + subscription.logo;
            }
        } else {
            return;
        }

        if (imgUrl != null && !imgUrl.equals("")) {
            bitmap = JWDataHelper.shareDatahelper().getImageBitmap(0, imgUrl);
        }
        notiIntent.putExtra("ChatContact", user);
        if (user_name.equalsIgnoreCase(""))
            user_name = getResources().getString(R.string.chat_new_contact);
        // Without a logged-in user, tapping the notification opens the login screen instead.
        if (dataHelper.getUser() == null)
            notiIntent = new Intent(getApplicationContext(), LoginActivity.class);

        notiName = user_name;
        notiContent = body;
        // A parsed notification overrides the title, text and large icon chosen above, and adds
        // its domain id to the intent.
        if (messageNotication != null) {
            notiName = messageNotication.content;
            notiContent = messageNotication.desc;
            bitmap = JWDataHelper.shareDatahelper().getImageBitmap(0, messageNotication.author.avatar.avatar_l);
            notiIntent.putExtra("DomainID", messageNotication.domain_id);
        }
        // Millisecond time modulo 100000 gives a value from 0 to 99999; for example, 1700000012345
        // becomes 12345. It is the PendingIntent request code and, for system messages, the
        // notification id. Two notifications share it only when their times differ by a multiple
        // of 100000 ms.
        int NID = (int) (System.currentTimeMillis() % 100000);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), NID,
                notiIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder n = new NotificationCompat.Builder(this)
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(notiName)
                .setContentText(notiContent)
                .setContentIntent(contentIntent)
                .setTicker(notiName + ":" + notiContent);
        // A 10 ms wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE
        // keeps it lit after the timeout.
        AcquireWakeLock(10L);

        if (activity != ACTIVITY_TYPE_SYSTEM) {
            // The unread count is shown only when it is above 1.
            int count = user.getAsInteger("UnreadCount");
            if (count > 1) {
                n.setContentInfo(String.valueOf(count));
            } else {
                n.setContentInfo("");
            }
        }
        Notification N = n.build();

        N.flags = Notification.FLAG_AUTO_CANCEL;
        N.defaults = Notification.DEFAULT_SOUND;

        // System messages each get their own id. Other messages reuse the contact's ContactID, so
        // a newer message from the same contact replaces its earlier notification.
        if (activity == ACTIVITY_TYPE_SYSTEM) {
            mNotificationManager.notify(NID, N);
        } else {
            mNotificationManager.notify(user.getAsInteger("ContactID"), N);
        }
    }

    /**
     * Creates a new lock on each call and acquires it with a timeout, so the system releases it
     * after the given milliseconds without an explicit release.
     */
    public void AcquireWakeLock(long Miliseconds) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        m_wakeLockObj = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                "TAG");

        m_wakeLockObj.acquire(Miliseconds);
    }

    @Override
    public void onCreate() {
        // Smack's Android setup must run before startService builds any connection configuration.
        AndroidSmackInitializer smackInitializer = new AndroidSmackInitializer();
        smackInitializer.initialize();
    }

    /**
     * Setting mDisconnected stops the keep-alive thread from writing to the closed connection.
     * startService must have run first, since xmppConnection is null until then.
     */
    public void disconnect() {
        xmppConnection.disconnect();
        mDisconnected = true;
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Can be called repeatedly. An existing connection loses both listeners and is disconnected
     * before the new one is built, so stanzas are not handled twice. Any exception ends setup at
     * that point and is only logged; for example, a non-numeric IM_SERVER_PORT makes parseInt
     * throw before any connection is built.
     */
    public void startService() {
        try {

            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            hostName = myPrefs.getString("IM_SERVER", "");
            port = Integer.parseInt(myPrefs.getString("IM_SERVER_PORT", "5333"));
            JWDataHelper dataHelper = JWDataHelper.shareDatahelper();
            JMUser user = dataHelper.getUser();
            // The full user name with domain and the session token form the login credentials.
            mUserName = user.id + "@" + domainName;

            // These registrations let receiveListener cast getExtension results to JsonExtension
            // and StatusExtension.
            ProviderManager.addExtensionProvider("json", "urn:xmpp:json:0", new JsonExtension.Provider());
            ProviderManager.addExtensionProvider("x", "http://joywok.synetix.com/status", new StatusExtension.Provider());
            // New connections do not reconnect on their own. Instead, the restart path in
            // KeepAliveTask starts the service again.
            ReconnectionManager.setEnabledPerDefault(false);

            XMPPTCPConnectionConfiguration.Builder b = XMPPTCPConnectionConfiguration.builder();
            ((XMPPTCPConnectionConfiguration.Builder) b
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setCompressionEnabled(false)
                    .setHost(hostName).setPort(port)
                    .setServiceName(domainName)
                    .setUsernameAndPassword(mUserName, dataHelper.getToken())).setResource("Android");
            XMPPTCPConnectionConfiguration config = b.build();

            if (xmppConnection != null) {
                xmppConnection.removeSyncStanzaListener(receiveListener);
                xmppConnection.removeConnectionListener(connListener);
                xmppConnection.disconnect();
            }
            xmppConnection = new XMPPTCPConnection(config);

            StanzaFilter filter = StanzaTypeFilter.MESSAGE;
            xmppConnection.addSyncStanzaListener(receiveListener, filter);
            xmppConnection.addConnectionListener(connListener);

            KeepAliveTask task = new KeepAliveTask(30000);
            Thread runner = new Thread(task);
            task.setThread(runner);
            runner.setDaemon(true);
            runner.setName("Yochat Keep Alive");
            runner.start();

            // connect and login are network calls, so they run off the main thread; their failures
            // are only logged.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        xmppConnection.connect();
                        xmppConnection.login();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
            // Cleared before connect finishes; the keep-alive loop first sleeps its full delay
            // before sending.
            mDisconnected = false;

            Notification notification = new Notification();
            // Running in the foreground makes it less likely that the system kills the service
            // while it is connected.
            startForeground(123, notification);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Without the shared database helper nothing can be stored, so the service returns without
        // connecting.
        dbHelper = JWDBHelper.shareDBHelper();
        if (dbHelper == null) {
            return START_STICKY_COMPATIBILITY;
        }
        startService();
        // START_STICKY asks the system to recreate the service after it is killed. Recreation runs
        // this method again and reconnects.
        return START_STICKY;
    }

    /**
     * Unknown properties and invalid subtypes are tolerated, so server payloads with extra fields
     * still map to JMNotification, JMAttachment and JMVideoChat.
     */
    public void createMapper() {
        mMapper = new ObjectMapper();
        mMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mMapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
    }

    /**
     * Returns 0 when the contact is missing or its ContactDisableNoti value is null; otherwise it
     * returns the stored value.
     */
    public int getDisableNoti(String jid) {
        Integer disableNoti = 0;
        ContentValues contact = dbHelper.getContact(jid);
        if (contact != null) {
            disableNoti = contact.getAsInteger("ContactDisableNoti");

        }
        if (disableNoti == null)
            disableNoti = 0;
        return disableNoti;
    }
}

/*
 * Builds outgoing Smack Message stanzas for chat: receipts, plain text, event shares, locations,
 * audio, images, links and cloud files. Each builder parses the target JID and chooses groupchat
 * or chat by JWChatTool.isGroupChatJID. Most builders set a localized text body from the Android
 * resources. For rich content they attach a JsonExtension whose JSON comes from one of the format
 * templates below or from Gson. Each message that is returned gets a fresh id from generateNewId
 * as its last step. copyLocationMessage instead copies the JSON extension out of a stored message
 * packet so the message can be resent.
 */
package com.synetix.joywok.xmpp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMEvent;
import com.synetix.joywok.data.JMGeography;
import com.synetix.joywok.data.JMLink;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.enums.JsonExtType;
import com.synetix.joywok.helper.GsonHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.xmpp.exts.jwjson.JsonExtension;
import com.synetix.joywok.yochat.JWChatTool;
import com.google.gson.Gson;

import java.io.StringReader;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 【申明】本类属性、方法适用XMPP,不适用于HTTP
 */
public class XmppMessageMaker {

    /**
     * Audio payload. The placeholders take, in order: aac url, mp3 url, duration as an integer,
     * file type and id.
     */
    private static final String AUDIO_JSON = "{\"type\":\"file\", \"file\":{\"aac\":\"%s\", \"mp3\":\"%s\", \"audio_time\":%d, " +
            "\"file_type\":\"%s\", \"id\":\"%s\"}}";

    /**
     * Event payload. user, created_at and events are inserted without quotes, so each argument
     * must already be valid JSON text.
     */
    private static final String EVENTS_JSON = "{\"type\":\"events\",\"user\":%s,\"created_at\":%s,\"events\":%s}";

    /**
     * Image payload. The placeholders take preview width and height, url, file type, id,
     * created_at and allow_download; created_at ends up as a quoted string even though it is
     * filled by %d.
     */
    private static final String IMAGE_JSON = "{\"type\":\"file\", \"file\":{\"preview\":{\"width\":%d, \"height\":%d, \"url\":\"%s\"}, " +
            "\"file_type\":\"%s\", \"id\":\"%s\",\"created_at\":\"%d\",\"allow_download\":%d}}";

    /**
     * Link payload. The first two placeholders receive the id and the url, and uploadStatus is
     * always unavailable.
     */
    private static final String LINK_JSON = "{\"type\":\"link\",\"link\":{\"url\":{\"id\":\"%s\",\"url\":\"%s\"},\"subject\":\"%s\",\"logo\":\"%s\",\"uploadStatus\":\"unavailable\"}}";

    /**
     * Location payload with its own preview image. The %f coordinates print six decimals; for
     * example, latitude 31.2304 becomes 31.230400.
     */
    private static final String LOCATION_JSON = "{\"type\":\"geo\", \"geo\":{\"location\":{\"preview\":{\"width\":%d, \"height\":%d, \"url\":\"%s\"}, " +
            "\"file_type\":\"%s\", \"id\":\"%s\"}, \"share_geo\":{\"latitude\":%f, \"longitude\":%f, \"name\":\"%s\", \"address\":\"%s\"}}}";

    /**
     * 位置分享
     */
    private static final String LOCATION_JSON_ATTACHMENT = "{\"type\":\"geo\", \"geo\":{\"location\":%s, \"share_geo\":{\"latitude\":%f, \"longitude\":%f, \"name\":\"%s\", \"address\":\"%s\"}}}";

    /**
     * 制作回执信息
     */
    public static Message makeReceiptMessage(String bareJID) {
        // Receipt messages are always of type chat, even for a group JID, and carry no body.
        Message ms = null;
        try {
            Jid toJid = JidCreate.from(bareJID);
            ms = new Message(toJid, Message.Type.chat);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        ms.setStanzaId(generateNewId());
        return ms;
    }


    /** 根据消息内容制作消息体
     */

    public static Message makeMessage(String msg, String bareJID) {
        // Plain text: msg goes into the body unchanged, with no JSON extension.
        Message ms = null;
        try {
            Jid toJid = JidCreate.from(bareJID);
            ms = new Message(toJid, JWChatTool.isGroupChatJID(bareJID) ? Message.Type.groupchat : Message.Type.chat);
            ms.setBody(msg);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        ms.setStanzaId(generateNewId());
        return ms;
    }

    public static Message makeEvents(Context context,JMEvent events, String bareJID) {
        Message ms = null;
        try{
            Jid toJid = JidCreate.from(bareJID);
            ms = new Message(toJid, JWChatTool.isGroupChatJID(bareJID) ? Message.Type.groupchat : Message.Type.chat);
            ms.setBody(context.getString(R.string.chat_events));
            JWDataHelper shareDataHelper = JWDataHelper.shareDataHelper();
            Gson gson = GsonHelper.gsonInstance();
            JMUser user = shareDataHelper.getUser();
            // The user object is built by hand. id and name are inserted between quotes as they
            // are. The avatar is serialized by Gson, so a null avatar becomes the literal null.
            String baseUserFormatJson = "{\"id\":\"%s\",\"name\":\"%s\",\"avatar\":%s}";
            String userJson = String.format(baseUserFormatJson, user.id, user.name,gson.toJson(user.avatar));
            // created_at is in whole seconds; for example, 1234567 ms gives 1234.
            long createdAt = System.currentTimeMillis()/1000L;
            String createdAtJson = (createdAt + "");
            String eventsJson = gson.toJson(events);
            String json = String.format(EVENTS_JSON, userJson,createdAtJson,eventsJson);
            ms.addExtension(new JsonExtension(JsonExtType.events, json));
        }catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        ms.setStanzaId(generateNewId());
        return ms;
    }

    /**
     * Chooses the payload in order of precedence. A non-null geo comes first and embeds the
     * attachment as the location. Next is an audio attachment, then an image. Any other attachment
     * type gets neither body nor extension, only the id.
     */
    public static Message makeMessage(Context context, JMGeography geo, JMAttachment file, String bareJID) {
        Resources res = context.getResources();
        Message ms = null;
        try {
            Jid toJid = JidCreate.from(bareJID);
            ms = new Message(toJid, JWChatTool.isGroupChatJID(bareJID) ? Message.Type.groupchat : Message.Type.chat);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        if (ms != null) {
            if (geo != null) {
                ms.setBody(res.getString(R.string.chat_location_message));
                Gson gson = GsonHelper.gsonInstance();
                String strGeo = gson.toJson(file);
                // Locale.US keeps a decimal point in the coordinates whatever the device locale
                // is; a locale that uses commas would print 31,230400 and break the JSON number.
                String json = String.format(Locale.US, LOCATION_JSON_ATTACHMENT, strGeo, geo.latitude, geo.longitude, geo.name, geo.address);

                ms.addExtension(new JsonExtension(JsonExtType.geo, json));
            } else if (file.getFile_type_enum() == JMAttachment.JMFileTypeAudio) {
                ms.setBody(res.getString(R.string.chat_audio_message));
                // audio_time is cast to int to fit %d, which drops any fraction.
                String json = String.format(AUDIO_JSON, file.aac, file.mp3, (int) file.audio_time, "jw_n_audio", file.id);
                ms.addExtension(new JsonExtension(JsonExtType.file, json));
            } else if (file.getFile_type_enum() == JMAttachment.JMFileTypeImage) {
                Gson gson = GsonHelper.gsonInstance();
                String str = gson.toJson(file);
                // The image case wraps the whole serialized attachment instead of filling a
                // template, so every field Gson writes for the attachment is sent.
                String json = "{\"type\":\"file\", \"file\":" + str + "}";
                ms.setBody(res.getString(R.string.chat_image_message));
                ms.addExtension(new JsonExtension(JsonExtType.file, json));
            }
        }
        ms.setStanzaId(generateNewId());
        return ms;
    }

    public static Message makeLinkMessage(Context context,JMLink link, String bareJID) {
        Message ms = null;
        try {
            Jid toJid = JidCreate.from(bareJID);
            ms = new Message(toJid, JWChatTool.isGroupChatJID(bareJID) ? Message.Type.groupchat : Message.Type.chat);
            ms.setBody(context.getResources().getString(R.string.chat_link_chat));
            // Each value is escaped, so a quote or backslash in the url, subject or logo cannot
            // end the JSON string early.
            String json = String.format(LINK_JSON, jsonEscape(link.url.url), jsonEscape(link.url.url), jsonEscape(link.subject), jsonEscape(link.logo));
            ms.addExtension(new JsonExtension(JsonExtType.link, json));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        ms.setStanzaId(generateNewId());
        return ms;
    }

    public static Message makeLocationMessage(Context context, String path, JMGeography geo,  String bareJID) {
        Message ms = null;
        try {
            Jid toJid = JidCreate.from(bareJID);
            ms = new Message(toJid, JWChatTool.isGroupChatJID(bareJID) ? Message.Type.groupchat : Message.Type.chat);
            ms.setBody(context.getResources().getString(R.string.chat_location_message));
            // inJustDecodeBounds reads only the image size without allocating pixels. If decoding
            // fails, Android reports -1 for width and height, and that value goes into the JSON.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path.substring(7), options);
            // The id field receives the text of the current Date, not a numeric id.
            String json = String.format(Locale.US, LOCATION_JSON, options.outWidth, options.outHeight, path,
                    "jw_n_image", new Date().toString(), geo.latitude, geo.longitude, geo.name, geo.address);
            ms.addExtension(new JsonExtension(JsonExtType.geo, json));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        ms.setStanzaId(generateNewId());
        return ms;
    }

    /** 重新发送强制拷贝一个原消息的地理位置内容。
     */
    public static Message copyLocationMessage(Context context,YoChatMessage yoChatMessage, String bareJID){
        Message ms = null;
        try {
            Jid toJid = JidCreate.from(bareJID);
            ms = new Message(toJid, JWChatTool.isGroupChatJID(bareJID) ? Message.Type.groupchat : Message.Type.chat);
            ms.setBody(context.getResources().getString(R.string.chat_location_message));

            // Copies the JSON extension from the stored packet, so the resent message keeps the
            // original location payload. If the packet is empty, cannot be parsed or is not a
            // message, the new message has only the body.
            String msgpacketXml = yoChatMessage.msgPacket;
            if(!TextUtils.isEmpty(msgpacketXml)){
                try {
                    XmlPullParser xmppParse = XmlPullParserFactory.newInstance().newPullParser();
                    xmppParse.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
                    xmppParse.setInput(new StringReader(msgpacketXml));
                    int tokenType = xmppParse.next();
                    String name = xmppParse.getName();
                    // The first parser event must be the start tag of message; any other first
                    // event skips the copy.
                    if(tokenType == xmppParse.START_TAG && name.equals("message")){
                        Message parseMsgObj = (Message)PacketParserUtils.parseStanza(xmppParse);
                        if(parseMsgObj != null){
                            // Looks up the extension by the namespace urn:xmpp:json:0; the cast
                            // assumes the parser produced a JsonExtension for it.
                            JsonExtension extension = (JsonExtension) parseMsgObj.getExtension("urn:xmpp:json:0");
                            if(extension != null ){
                                ms.addExtension(extension);
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        ms.setStanzaId(generateNewId());
        return ms;
    }

    public static Message makeAudioMessage(Context context, String path, int time, String bareJID) {
        Message ms = null;
        try {
            Jid toJid = JidCreate.from(bareJID);
            ms = new Message(toJid, JWChatTool.isGroupChatJID(bareJID) ? Message.Type.groupchat : Message.Type.chat);
            ms.setBody(context.getResources().getString(R.string.chat_audio_message));
            // The local path goes in as aac, mp3 stays empty, and the id is the text of the
            // current Date.
            String json = String.format(AUDIO_JSON, path, "", time, "jw_n_audio", new Date().toString());
            ms.addExtension(new JsonExtension(JsonExtType.file, json));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        ms.setStanzaId(generateNewId());
        return ms;
    }

    public static Message makeImageMessage(Context context, String path, String bareJID) {
        Message ms = null;
        try {
            Jid toJid = JidCreate.from(bareJID);
            ms = new Message(toJid, JWChatTool.isGroupChatJID(bareJID) ? Message.Type.groupchat : Message.Type.chat);
            ms.setBody(context.getResources().getString(R.string.chat_image_message));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            String localPath=path;
            if (path.indexOf("file://")==0){
                localPath=path.substring(7);
            }
            BitmapFactory.decodeFile(localPath, options);
            String json = String.format(IMAGE_JSON, options.outWidth, options.outHeight, path, "jw_n_image",
                    new Date().toString(),0,1);
            ms.addExtension(new JsonExtension(JsonExtType.file, json));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        ms.setStanzaId(generateNewId());
        return ms;
    }

    public static Message makeCloudFileMessage(Context context, JMAttachment atta, String bareJID) {
        Message ms = null;
        try {
            Jid toJid = JidCreate.from(bareJID);
            ms = new Message(toJid, JWChatTool.isGroupChatJID(bareJID) ? Message.Type.groupchat : Message.Type.chat);
            int resId = R.string.chat_image_message;
            // Video gets the video text, documents and unknown types the file text, and audio is
            // refused. Any other type keeps the image text.
            switch (atta.getFile_type_enum()) {
                case JMAttachment.JMFileTypeVideo:
                    resId = R.string.chat_video_message;
                    break;
                case JMAttachment.JMFileTypeDoc:
                case JMAttachment.JMFileTypeUnknown:
                    resId = R.string.chat_file_message;
                    break;
                case JMAttachment.JMFileTypeAudio:
                    return null;

            }

            ms.setBody(context.getResources().getString(resId));
            // The attachment is modified in place before serialization, so the caller's object
            // keeps these values. created_at is divided by 1000, for example 123456000 becomes
            // 123456, and a second call on the same object divides it again.
            atta.app_type = "jw_app_joychat";
            atta.allow_download = 1;
            atta.setCreated_at(atta.getCreated_at() / 1000);
            // -1 << 9 evaluates to -512, meaning every bit from bit 9 upward is set.
            atta.trans_flag = -1 << 9;
            atta.description = "";
            atta.folder_name = "";
            if(atta.user!=null) {
                atta.user.setType_enum(1);
            }
            Gson gson = GsonHelper.gsonInstance();
            String str = gson.toJson(atta);
            String json = "{\"type\":\"file\", \"file\":" + str + "}";
            ms.addExtension(new JsonExtension(JsonExtType.file, json));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        ms.setStanzaId(generateNewId());
        return ms;
    }

    /**
     * Escapes a value for use inside a quoted JSON string. null stays null.
     */
    private static String jsonEscape(String s) {
        if (s == null) {
            return null;
        }
        // Gson writes the string as a quoted JSON literal with escapes, and the outer quotes are
        // then cut off; for example, a"b becomes "a\"b" and then a\"b. A null result is printed by
        // String.format as the text null.
        String quoted = GsonHelper.gsonInstance().toJson(s);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * 消息id
     */
    private static String generateNewId() {
        // A UUID without hyphens has 32 hex characters. Its first two are replaced by "ad", so
        // every id has 32 characters and starts with ad.
        String key = UUID.randomUUID().toString().replaceAll("-", "");
        return "ad" + key.substring(2);
    }
}

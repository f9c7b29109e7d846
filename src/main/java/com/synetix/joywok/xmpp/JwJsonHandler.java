package com.synetix.joywok.xmpp;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.MyApp;
import com.synetix.joywok.R;
import com.synetix.joywok.cfg.XmppStatusCode;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.dao.YoChatMessageDao;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMNotification;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.JMEntappWrap;
import com.synetix.joywok.enums.JsonExtType;
import com.synetix.joywok.enums.MediaCallAction;
import com.synetix.joywok.enums.MediaCallType;
import com.synetix.joywok.events.EmailEvent;
import com.synetix.joywok.events.QRCodeEvent;
import com.synetix.joywok.events.ServerEvent;
import com.synetix.joywok.events.XmppEvent;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.helper.GsonHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.AppaccountReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.service.AudioPlayService;
import com.synetix.joywok.service.GlobalContactSyncService;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.VoiceGroupChatActivity;
import com.synetix.joywok.yochat.media.MUCVideoActivity;
import com.synetix.joywok.yochat.media.MUCVideoRingingActivity;
import com.synetix.joywok.yochat.media.MediaChatState;
import com.synetix.joywok.yochat.media.singlechat.SingleChatActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.util.XmppDateTime;

/**
 * Each handled message overwrites the two mutable fields, so a caller must read the results before
 * passing the next message to the same instance.
 */
public class JwJsonHandler {

    private Context mContext = null;
    /**
     * Handlers assign a YoChatMessage.MESSAGE_TYPE_* constant here. It stays -1 for jwmsg codes,
     * notice and notication payloads, file payloads of other kinds, and unmatched type names.
     */
    private int mMessageType = -1;  //-1 means no type was set by the json extension
    /**
     * Cleared by status handling and by audiochat/videochat payloads. No handler sets it back;
     * only resetMessageType restores it.
     */
    private boolean increaseUnreadCount = true;

    public JwJsonHandler(Context context) {
        this.mContext = context;
    }

    /**
     * Get json extension parse after message type
     *
     */
    public int getMessageType() {
        return mMessageType;
    }

    /**
     * Reset message type before handle json extension
     *
     */
    public void resetMessageType() {
        // Both fields are reset together, because otherwise a cleared unread flag or a leftover
        // type from the previous message would carry over.
        mMessageType = -1;
        increaseUnreadCount = true;
    }

    /**
     * Any message handler wanna handle new message,
     * it MUST check whether unread count CAN increase.
     *
     */
    public boolean canIncreaseUnReadCount() {
        return  increaseUnreadCount;
    }

    /**
     * Entry
     *
     */
    public boolean handle(Message message, JsonExtType jwtype, JSONObject json, boolean isOffline, boolean isCarbonSend) {
        boolean result = true;
        if (jwtype == JsonExtType.status) {
            // Status extensions are typed as status before any code-specific handling, whatever
            // the code turns out to be.
            mMessageType = YoChatMessage.MESSAGE_TYPE_STATUS;
            //STATUS
            int code = json.optInt("code");
            result = handleStatusJson(message, code, json,isOffline,isCarbonSend);
        } else if (jwtype == JsonExtType.jwmsg) {
            //JWMSG
            int code = json.optInt("code");
            // handleJwmsgJson returns false on every path, so jwmsg extensions are never
            // displayed.
            result = handleJwmsgJson(code, json);
        } else {
            //common
            String type = jwtype.name();
            result = handleJsonByType(message, type, json);
        }
        return result;
    }

    /**
     * Handle json by type.
     *
     */
    public boolean handleJsonByType(Message message, String type, JSONObject jsonObj) {
        boolean result = true; // true :display
        // read all json and find type ,that is message type.

        JSONObject typeObj = jsonObj.optJSONObject(type);

        //common
        if (type.equalsIgnoreCase("pubsub") || type.equalsIgnoreCase("app")) {
                // Reported as displayable only when the sender is on the app subdomain; in that
                // case the sender JID is also rewritten.
                result = handleByType_pubsub_app(type, message, typeObj);

        } else if (type.equalsIgnoreCase("notice")) {
                result =  handleByType_notice(message, typeObj);
        } else if(type.equalsIgnoreCase("notication")){
                result =  handleByType_notication(typeObj);
        } else if (type.equalsIgnoreCase("file")) {
                result =  handleByType_file(typeObj);
        } else if (type.equalsIgnoreCase("geo")) {
                result =  handleByType_geo(typeObj);
        } else if (type.equalsIgnoreCase("audiochat") || type.equalsIgnoreCase("videochat")) {
                // Group media messages are stored as status entries and one-to-one ones as text,
                // and neither raises the unread count. handleByType_mediachat returns false on
                // every path, so the payload itself is never displayed.
                mMessageType = message.getType() == Message.Type.groupchat?YoChatMessage.MESSAGE_TYPE_STATUS:YoChatMessage.MESSAGE_TYPE_TEXT;
                increaseUnreadCount = false;
                result = handleByType_mediachat(type, message, typeObj);

        } else if (type.equalsIgnoreCase("link")) {
                result =  handleByType_link(typeObj);
        } else if (type.equalsIgnoreCase("jwmsg")) {
            // Unlike the other branches, this one reads the code from the outer object rather than
            // from the nested typeObj.
            result = handleJwmsgJson(jsonObj.optInt("code"), jsonObj);
        }else if (type.equalsIgnoreCase("events")) {
            result = handleByType_events( typeObj);
        }

        // Unmatched type names return true with mMessageType left as it was, normally -1 after a
        // reset.
        return result;
    }

    /**
     * Special type
     *
     */
    public boolean handleJwmsgJson(int code, JSONObject json) {
        // result is never set to true, so every jwmsg code is reported as not displayable and is
        // handled only by its side effects.
        boolean result = false;
        switch (code) {
            case XmppStatusCode.CODE_QRCODE_LOGIN:
                qrcodeLogin(json);
                break;
            case XmppStatusCode.CODE_TODO_UPDATE:
                JSONObject todos = json.optJSONObject("todos");
                if(todos != null) {
                    // A missing "unread_num" posts a count of 0.
                    int unread = todos.optInt("unread_num");
                    EventBus.getDefault().post(new XmppEvent.ReceivedNewTodo(unread));
                }
                break;
            case XmppStatusCode.CODE_PHONE_LOSE:
                String deviceid = json.optString("device_id");
                // Only the device whose id matches the payload's "device_id" logs out. The XMPP
                // service is told to disconnect first, then the session is logged out, then local
                // data is deleted.
                if(DeviceUtil.getDeviceId(mContext).equals(deviceid)){
                    //只处理本设备的登出
                    XMPPService.startServiceForDisconnectXMPP(mContext);
                    MyApp.logout();
                    MyApp.deleteJoywokData();
                }

                break;
            default:

                break;
        }
        return result;
    }

    /**
     * Parse JMMessageBody to StatusMsgInfo.
     *
     */
    public boolean handleStatusJson(Message message, int code, JSONObject json, boolean isOffline, boolean isCarbonSend) {
        // Every status code leaves the message displayable unless its case sets result to false.
        // Status messages never raise the unread count.
        boolean result = true;   //return true will display
        increaseUnreadCount = false;
        boolean isGroupMessage = message.getType() == Message.Type.groupchat;
        //parse status type and parse status body

        switch (code) {
            //系统消息 创建群聊消息
            case XmppStatusCode.CODE_MUC_CREATE:
                String createMucBody = StatusBodyBuilder.buildCreateMUC(mContext,json);
                // A null from the builder leaves the original body in place, and the message is
                // still shown.
                if (createMucBody != null){
                    resetMessageBody(message, createMucBody);
                }
                break;

            // 系统消息 邀请成员入群
            case XmppStatusCode.CODE_MUC_INVITE:
                String inviteMucBody = StatusBodyBuilder.buildInviteIntoMUC(mContext,json);
                if (inviteMucBody != null){
                    resetMessageBody(message, inviteMucBody);
                }
                break;

            // 系统消息 退出群聊
            case XmppStatusCode.CODE_MUC_QUIT:
                String quitMucBody= StatusBodyBuilder.buildQuitMUC(mContext,json);
                if (quitMucBody != null){
                    resetMessageBody(message, quitMucBody);
                }
                break;

            // 系统消息 重命名聊天
            case XmppStatusCode.CODE_MUC_RENAME:
                String renameMucBody = StatusBodyBuilder.buildRenameMUC(mContext,json);
                if (renameMucBody != null){
                    resetMessageBody(message, renameMucBody);
                }
                break;

            // 系统消息 移除群成员
            case XmppStatusCode.CODE_MUC_REMOVE:
                String removeMucBody = StatusBodyBuilder.buildRemoveFromMUC(mContext,json);
                if (removeMucBody != null){
                    resetMessageBody(message, removeMucBody);
                }
                break;

            // 系统消息 加入语音 (旧版群聊)
            case XmppStatusCode.CODE_AUDIO_CHATTING:
                resetBodyFor_oldAudioJoinedMuc(message);
                break;
            // 系统消息 加入视频/语音 (群聊)
            case XmppStatusCode.CODE_CONFERENCE_JOINED:
                try {
                    resetBodyForJoinedMUC(message, isGroupMessage, json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            // 系统消息 取消视频/语音 (群聊)
            case XmppStatusCode.CODE_VIDEO_CALL_TIMEOUT:
                // A cancellation sent by the current account is hidden. The media-chat event is
                // still posted for any sender as long as the message is not offline.
                if (isFromMyAccount(message.getFrom())){
                    result = false;
                } else {
                    String s = null;
                    if (isGroupMessage){
                        s = StatusBodyBuilder.buildConferenceCancel(mContext,json);
                    }

                    // One-to-one cancellations, and group ones the builder could not describe,
                    // fall back to the generic cancelled text.
                    resetMessageBody(message, s==null?mContext.getString(R.string.video_cancelled):s);
                }
                if (!isOffline){
                    sendMediaChatEvent(code,message.getFrom(),message.getTo(),json);
                }
                break;

            // 系统消息 拒接视频/语音
            case XmppStatusCode.CODE_CONFERENCE_REJECT:
                if (isFromMyAccount(message.getFrom())) {
                    result = false;
                } else {
                    String refuseBody = null;
                    if (isGroupMessage){
                        refuseBody = StatusBodyBuilder.buildConferenceRefuse(mContext,json);
                    }
                    // Fallback text for groups uses the sender's contact name, or the placeholder
                    // "[]" when the contact is unknown.
                    if (refuseBody == null){
                        if (isGroupMessage){
                            GlobalContact sender = getMessageFrom(message);
                            String name = sender!=null?sender.name:"[]";
                            // Expects "type" to name a MediaCallType constant; valueOf throws
                            // IllegalArgumentException for an empty or unknown string.
                            MediaCallType mediaType = MediaCallType.valueOf(json.optString("type"));
                            String muctype =mContext.getString(mediaType==MediaCallType.audiochat?R.string.muc_conference_voice:R.string.muc_conference_video);
                            refuseBody = mContext.getString(R.string.muc_refuse_conference, name, muctype);
                        }else {
                            refuseBody = mContext.getString(R.string.video_rejected);
                        }
                    }
                    resetMessageBody(message, refuseBody);
                }
                if (!isOffline){
                    sendMediaChatEvent(code,message.getFrom(),message.getTo(),json);
                }
                break;

            // 系统消息 结束 视频/语音
            case XmppStatusCode.CODE_CONFERENCE_FINISH:
                String newbody = null;
                if (isGroupMessage) {
                    newbody = StatusBodyBuilder.buildConferenceLeave(mContext, json);
                }
                if (newbody == null) {
                    // The media type defaults to videochat when "type" is empty.
                    MediaCallType mediaType = getMediaTypeFromJsonNode(json);
                    JSONObject typeJson = json.optJSONObject(mediaType.name());
                    // The duration is read from the object named after the media type, falling
                    // back to a top-level "time". For example,
                    // {"type":"audiochat","audiochat":{"time":65}} gives 65, which
                    // JWChatTool.getTimeString then formats.
                    int callDuration = typeJson != null ? typeJson.optInt("time") : json.optInt("time");
                    String durationStr = JWChatTool.getTimeString(callDuration);
                    if (isGroupMessage) {
                        GlobalContact sender = getMessageFrom(message);
                        String name = sender != null ? sender.name : "";
                        String muctype = mContext.getString(mediaType == MediaCallType.videochat ? R.string.muc_conference_video: R.string.muc_conference_voice);
                        newbody = mContext.getString(R.string.muc_leave_conference, name, muctype, durationStr);
                    } else {
                        newbody = mContext.getString(R.string.chat_media_over, durationStr);
                    }
                }
                // Unlike cancel and reject, a finish notice is shown regardless of who sent it.
                resetMessageBody(message, newbody);
                if (!isOffline){
                    sendMediaChatEvent(code,message.getFrom(),message.getTo(),json);
                }
                break;

            // 系统消息 取消视频/语音
            case XmppStatusCode.CODE_CONFERENCE_CANCEL:
                if (isFromMyAccount(message.getFrom())) {
                    result = false;
                } else {
                    String cancelBody = null;
                    if (isGroupMessage){
                        cancelBody = StatusBodyBuilder.buildConferenceCancel(mContext,json);
                    }
                    if (cancelBody == null) {
                        if (isGroupMessage) {
                            GlobalContact sender = getMessageFrom(message);
                            String name = sender != null ? sender.name : "[]";
                            MediaCallType mediaType = MediaCallType.valueOf(json.optString("type"));
                            String muctype = mContext.getString(mediaType == MediaCallType.audiochat ? R.string.muc_conference_voice : R.string.muc_conference_video);
                            cancelBody = mContext.getString(R.string.muc_canceled_conference, name, muctype);
                        } else {
                            cancelBody = mContext.getString(R.string.video_cancelled);
                        }
                    }
                    resetMessageBody(message, cancelBody);
                }
                if (!isOffline){
                    sendMediaChatEvent(code,message.getFrom(),message.getTo(),json);
                }
                break;
            case XmppStatusCode.CODE_WITHDRAW_MSG: //撤回消息
                // The withdraw handler stores its own replacement entry and returns false, so the
                // incoming message itself is not displayed.
                result = handleWithdrawMessage(message, json, isCarbonSend);
                break;
            //新邮件
            case XmppStatusCode.CODE_EXCHANGE_MAIL:
                // New-mail notices never appear in chat; they only post an event.
                result = false;
                EventBus.getDefault().post(new EmailEvent.ExchangeRecieveEmail());
                break;

            case XmppStatusCode.CODE_VIDEO_LEAVE:
            case XmppStatusCode.CODE_VIDEO_SETTING:
                //以上情况无需处理
                result = false;
                break;
            case XmppStatusCode.CODE_CONFERENCE_SYNC:
                // Sync messages from the current account are hidden but otherwise left unchanged.
                // The event is skipped for offline messages and for senders whose full JID ends in
                // "Android".
                if (isFromMyAccount(message.getFrom())) {
                    result = false;
                }
                if (!isOffline && !isFromMyDevice(message.getFrom())){
                    sendMediaChatEvent(code,message.getFrom(),message.getTo(),json);
                }
                break;
            case XmppStatusCode.CODE_CONFERENCE_INVITE:
                // optString returns an empty string when "type" is missing. The nested lookup then
                // returns null, and handleByType_mediachat returns false at its null check.
                String type = json.optString("type");

                if (type != null) {
                    JSONObject typeJSON = json.optJSONObject(type);
                    result = handleByType_mediachat(type, message, typeJSON);
                } else {
                    result = false;
                }
                break;

            default:
                break;
        }
        return result;
    }

    /**
     * Parse JMMessageBody (raw text in this case) to StatusMsgInfo.
     *
     */
    public boolean handleStatusWithText(Message message, int code, String text, boolean isOffline, boolean isCarbonSend) {
        boolean result = true;
        // The same rules as handleStatusJson apply, but the payload is raw text, and only create,
        // quit and remove codes are rewritten.
        increaseUnreadCount = false;

        switch (code) {
            case XmppStatusCode.CODE_MUC_CREATE:
                // A create notice needs the sender's contact. If the sender is unknown, the body
                // is left unchanged.
                GlobalContact fromUser = getMessageFrom(message);
                if (fromUser != null){
                    String createMucBody = StatusBodyBuilder.buildCreateMUC(mContext,fromUser,text);
                    if (createMucBody != null){
                        resetMessageBody(message, createMucBody);
                    }
                }
                break;

            case XmppStatusCode.CODE_MUC_QUIT:
                String quitMucBody = StatusBodyBuilder.buildQuitMUC(mContext,text);
                if (quitMucBody != null){
                    resetMessageBody(message, quitMucBody);
                }
                break;

            case XmppStatusCode.CODE_MUC_REMOVE:
                String removeMucBody = StatusBodyBuilder.buildRemoveFromMUC(mContext,text);
                if (removeMucBody != null){
                    resetMessageBody(message, removeMucBody);
                }
                break;

            default:

                break;
        }
        return result;

    }

    /**
     * Handle an incoming audio/video chat invitation.
     */
    public boolean handleByType_mediachat(String type, Message message, JSONObject mediachatJSON) {
        //过滤系统消息和重复消息 start
        if (null == mediachatJSON) {
            // Without a payload object there is nothing to act on, and the message is hidden.
            return false;
        }
        // Delayed invitations are checked for age against their delay stamp. For example, a stamp
        // 30 s old gives s = 30000, which exceeds 27000 ms, so the invitation is dropped. Messages
        // with no delay extension always pass.
        if (message.hasExtension("delay", "urn:xmpp:delay" )) {
            DelayInformation delay = (DelayInformation) message
                    .getExtension("urn:xmpp:delay");
            Date date = delay.getStamp();
            long s = System.currentTimeMillis() - date.getTime();

            if (s > 27000) {//忽略延迟超过27秒的邀请
                return false;
            }
        }
        //过滤系统消息和重复消息 end
        if(MediaChatState.inChating())
        {
            // An invitation that arrives while a call is already in progress is ignored and never
            // opens a second call screen.
            return false;
        }
        // message from myself
        String senderJid = message.getFrom().toString();
        // Invitations echoed back from the current user's own account are ignored.
        if(isFromMyself(senderJid))
        {
            return false;
        }
        //parse status type and parse status body
        String action = mediachatJSON.optString("action");
        if(TextUtils.isEmpty(action))
        {
            return  false;
        }
        // The sender is read from "sender", or from the object named by "type", before branching,
        // and is used only by the one-to-one path.
        GlobalContact sender = parseSenderFromJson(mediachatJSON);
        parseMembersFromJson(mediachatJSON);

        if(type.equalsIgnoreCase(MediaCallType.audiochat.name()))
        {
            if(action.equals(MediaCallAction.invite.name()))
            {
                String roomid = mediachatJSON.optString("roomid");
                // An empty roomid marks a one-to-one call. Any roomid routes to the group screen
                // for that media type.
                if(TextUtils.isEmpty(roomid))
                {
                    gotoTwoChatActivity(sender, senderJid, true);
                }
                else
                {
                    gotoMulVoiceChat( roomid, senderJid, mediachatJSON);
                }

            }
        }
        else if(type.equalsIgnoreCase(MediaCallType.videochat.name()))
        {
            if(action.equals(MediaCallAction.invite.name()))
            {
                String roomid = mediachatJSON.optString("roomid");

                if(TextUtils.isEmpty(roomid))
                {
                    gotoTwoChatActivity(sender, senderJid, false);
                }
                else
                {
                    gotoMUCVideoChat( roomid, mediachatJSON);
                }
            }
        }

        // Every path returns false, including a successful launch, so invitations never become
        // chat entries. Actions other than invite are parsed and then ignored.
        return false;
    }

    /**
     * Removes the recalled message locally and stores a status note in its place. It always
     * returns false, so the incoming withdraw stanza itself is not displayed.
     */
    private boolean handleWithdrawMessage(Message message, JSONObject json, boolean isCarbonSend){
        String originMsgId = json.optString("msgid");
        String originStamp = json.optString("stamp");

        // The recalled message is found by its stanza id from "msgid". When it was never stored
        // locally, nothing is deleted.
        YoChatMessage originMsg = YoChatMessageDao.getInstance().queryChatMessageWithStanzaId(originMsgId);

        long timestamp = 0;
        if(originMsg != null){
            //如果被撤回的消息是音频则停止播放
            if(originMsg.type == YoChatMessage.MESSAGE_TYPE_AUDIO) {
                // A recalled voice message that is currently playing is stopped before its record
                // disappears.
                AudioPlayService.cancelPlayAudio(mContext, originMsg.geneId);
            }

            // The note takes the original message's timestamp, so it is stored with the same time
            // as the message it replaces.
            timestamp = originMsg.timestamp;
            //删除数据库记录
            JWDBHelper.shareDBHelper().deleteMessage(originMsg);
        }

        // When no local original exists, the time comes from the payload's XEP-0082 "stamp". A
        // parse failure leaves it at 0.
        if(timestamp == 0 && !TextUtils.isEmpty(originStamp)){
            Date date = null;
            try {
                date = XmppDateTime.parseXEP0082Date(originStamp);
                timestamp = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        String newbody = null;
        // A carbon copy of a message sent by this account from another client always gets the "you
        // withdrew" wording.
        if (isCarbonSend){
            newbody = mContext.getString(R.string.withdrawed_message_you);
        }else {
            //使用消息的发送方id看下是否是自己发的，所以单聊和群聊要区分
            Jid senderJid = message.getFrom();
            String senderUid;
            // In group chat the sender's user id is the resource of the room JID; in one-to-one
            // chat it is the localpart. The OrThrow calls throw when that part is absent.
            if(message.getType() == Message.Type.groupchat){
                senderUid = senderJid.getResourceOrThrow().toString();
            }else {
                senderUid = senderJid.getLocalpartOrThrow().toString();
            }

            boolean isFromMe = JWDataHelper.shareDataHelper().getUser().id.equals(senderUid);

            if(isFromMe){
                newbody = mContext.getString(R.string.withdrawed_message_you);
            }else {
                GlobalContact sender = GlobalContactDao.getInstance().queryContact(senderUid);
                String name;
                if(sender != null){
                    name = sender.name;
                }else {
                    // An unknown sender is shown as "[]", and a background request is started to
                    // fetch the contact.
                    name = "[]";
                    GlobalContactSyncService.startForReqUser(mContext, senderUid);
                }
                newbody = mContext.getString(R.string.withdrawed_message_other, name);
            }
        }
        resetMessageBody(message, newbody);

        //保存撤回提示消息
        MessageStorage.insertDb(mContext, message, YoChatMessage.MESSAGE_TYPE_STATUS, isCarbonSend, false, timestamp, false);

        return false;
    }

    private boolean isFromMyself(String fromFullJid)
    {
        JMUser user = JWDataHelper.shareDataHelper().getUser();

        // Compared by prefix: this is true when the full JID string begins with the current user's
        // id.
        return fromFullJid.startsWith(user.id);
    }

    private void gotoTwoChatActivity(GlobalContact sender, String senderJid, boolean isAudio)
    {
        // Checked again here so that a call started between parsing and launch is not interrupted.
        if(!MediaChatState.inChating())
        {
            SingleChatActivity.startTwoPersonChat(mContext, sender, senderJid, true, isAudio);
        }
    }

    private void gotoMulVoiceChat( String roomId, String fromJid,JSONObject videochatJson)
    {
        if(MediaChatState.inChating())
        {
            return;
        }

        // A missing or empty member list aborts with a log entry, and no call screen opens.
        JSONArray membersJson = videochatJson.optJSONArray("members");
        Type JMUserListType = new TypeToken<List<JMUser>>() {
        }.getType();


        List<JMUser> userList = membersJson == null ? null : ObjCache.GLOBAL_GSON.fromJson(membersJson.toString(), JMUserListType);
        if (userList == null || userList.size() == 0) {
            Lg.e("JsonExtensionHandler/gotoMUCVideoChat/arguments parse error !");
            return;
        }else
        {
            // Members are converted to contacts so they can travel in the intent as an ArrayList
            // extra.
            ArrayList<GlobalContact> members = GlobalContact.fromJMUsers(userList);

            Intent intent = new Intent(mContext, VoiceGroupChatActivity.class);
            intent.putExtra("org.appspot.apprtc.ROOMNAME", roomId);
            intent.putExtra("org.appspot.apprtc.CALLIN", true);
            intent.putExtra("org.appspot.apprtc.CONVENER", JWChatTool.getUserFromJID(fromJid));
            intent.putExtra("extra_members",members);
            // NEW_TASK is required because the handler's context is not necessarily an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            mContext.startActivity(intent);
        }
    }
    private void gotoMUCVideoChat(String roomJid, JSONObject videochatJson) {
        JSONObject senderJson = videochatJson.optJSONObject("sender");
        JSONArray membersJson = videochatJson.optJSONArray("members");

        // Both "sender" and "members" are required for a group video invitation; if either is
        // missing, the invitation is logged and dropped.
        if (senderJson == null || membersJson == null) {
            Lg.e("JsonExtensionHandler/gotoMUCVideoChat/arguments error !");
            return;
        }

        JMUser senderUser = ObjCache.GLOBAL_GSON.fromJson(senderJson.toString(), JMUser.class);

        Type JMUserListType = new TypeToken<List<JMUser>>() {
        }.getType();

        List<JMUser> userList = ObjCache.GLOBAL_GSON.fromJson(membersJson.toString(), JMUserListType);

        // Gson can yield null or an empty list for the members array; either aborts without
        // opening the ringing screen.
        if (senderUser == null || userList == null || userList.size() == 0) {
            Lg.e("JsonExtensionHandler/gotoMUCVideoChat/arguments parse error !");
            return;
        }
        GlobalContact sender = GlobalContact.getContact(senderUser);
        ArrayList<GlobalContact> members = GlobalContact.fromJMUsers(userList);

        Intent intent = new Intent(mContext, MUCVideoRingingActivity.class);
        intent.putExtra("extra_member_join_mode", MUCVideoActivity.MEMBER_JOIN_MODE_INVITE);
        intent.putExtra("extra_gJid", roomJid);
        intent.putExtra("extra_inviter", sender);
        intent.putExtra("extra_members", members);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        mContext.startActivity(intent);
    }

    private MediaCallType getMediaTypeFromJsonNode(JSONObject json) {
        MediaCallType mediaType = MediaCallType.videochat;
        if (json != null) {
            String type = json.optString("type");
            if (!TextUtils.isEmpty(type)) {
                // A non-empty but unknown type makes valueOf throw.
                mediaType = MediaCallType.valueOf(type);
            }
        }
        return mediaType;
    }
    //兼容旧版本的群语音加入消息
    private void resetBodyFor_oldAudioJoinedMuc(Message message) {
        // The old format carries no sender, so the placeholder "[]" stands in for the joiner's
        // name.
        String muctype = mContext.getString(R.string.muc_conference_voice);
        String newbody = mContext.getString(R.string.muc_joined_conference, "[]", muctype);
        resetMessageBody(message, newbody);
    }

    private void resetBodyForJoinedMUC(Message message, boolean isGroupMessage, JSONObject json) throws JSONException{

        // A null payload leaves the body untouched.
        if (json != null){
            String newBody = null;
            if (isGroupMessage){
                newBody = StatusBodyBuilder.buildConferenceJoined(mContext,json);
            }
            if (newBody == null){
                // The fallback text expects "type" to name a MediaCallType constant.
                String type = json.optString("type");
                MediaCallType mediaType = MediaCallType.valueOf(type);
                String muctype = mContext.getString(mediaType==MediaCallType.videochat?R.string.muc_conference_video:R.string.muc_conference_voice);
                GlobalContact fromUser = getMessageFrom(message);
                String s = fromUser!=null?fromUser.name:"[]";
                newBody =  mContext.getString(R.string.muc_joined_conference, s, muctype);
            }
            resetMessageBody(message, newBody);
        }
    }

    private boolean isFromMyAccount(Jid from) {
        String fromFullJid = from.toString();
        JMUser user = JWDataHelper.shareDataHelper().getUser();
        // The same prefix test as isFromMyself, applied to a Jid.
        return fromFullJid.startsWith(user.id);
    }

    private boolean isFromMyDevice(Jid from){
        // Tests only whether the full JID string ends with "Android", which in practice matches on
        // the resource.
        return from.toString().endsWith("Android");
    }

    private void sendMediaChatEvent(int statusCode, Jid from, Jid to, JSONObject json){
        // The event carries the status code, both JIDs and the raw payload as strings, so
        // subscribers can parse the JSON themselves.
        XmppEvent.ReceivedStatusMsg event = new XmppEvent.ReceivedStatusMsg();
        event.statusCode = statusCode;
        event.fromJid = from.toString();
        event.toJid = to.toString();
        event.json = json.toString();
        EventBus.getDefault().post(event);
    }

    private void resetMessageBody(Message message, String newBody){
        // All existing bodies, including any language-tagged ones, are removed first, so only the
        // new body remains.
        Set<Message.Body> bodies = message.getBodies();
        for(Message.Body b : bodies){
            message.removeBody(b);
        }

        message.setBody(newBody);

    }

    //MARK: - QR Code
    private void qrcodeLogin(JSONObject jsonObject){
        //save salt
        String salt = jsonObject.optString("salt");
        // Assumes the payload contains a "user" object.
        String uid = jsonObject.optJSONObject("user").optString("id");
        // The salt is saved before the event is posted, so a subscriber handling the event can
        // already read it from Preferences.
        Preferences.saveString(Preferences.KEY.SALT, salt);
        //post an event for auto login in device
        EventBus.getDefault().post(new QRCodeEvent.QRCodeDeviceLoginEvent(uid));
    }


    /**
     * Handle json by type pubsub and app  服务号消息
     *
     */
    private boolean handleByType_pubsub_app(String type, Message message, JSONObject appJSON) {

        Jid jid = message.getFrom();

        boolean result = false;
        // Only senders on "app." plus JWChatTool.DOMAIN qualify; any other domain returns false
        // and leaves the JID unchanged.
        if(jid.getDomain().toString().equalsIgnoreCase("app." + JWChatTool.DOMAIN)) {

            String newDomain = "app." + JWChatTool.DOMAIN;


            String senderID = jid.getLocalpartOrNull().toString();

            newDomain = senderID+"."+newDomain;

            String id = appJSON.optString("id");

            id = id.toLowerCase();


            message.setFrom(id + "@" + newDomain);

            // Accepted service-account messages are stored with the pub type.
            mMessageType = YoChatMessage.MESSAGE_TYPE_PUB;
            result = true;

        }else {
            result = false;
        }

        return result;

    }

    /**
     * Handle json by type notice
     * Include subscribe and application notices
     *
     */
    private boolean handleByType_notice(Message message, JSONObject noticeJSON) {
        // Notice payloads always return false, so they are never displayed and act only through
        // the requests below.
        boolean result = false;
        String appType = noticeJSON.optString("app_type");
        if ("jw_n_subscribe".equals(appType)) {
            //获取已关注和未关注的服务号列表
            JWChatTool.requestSubscriptionMap(true, null);
            JWChatTool.requestSubscriptionMap(false, null);
        } else if ("jw_n_application".equals(appType)) {

            // Only live application notices, those without a delay extension, trigger an
            // enterprise-app sync; delayed ones are skipped.
            ExtensionElement delay = message.getExtension("urn:xmpp:delay");
            boolean hasDelay = delay == null ? false : true;

            if (!hasDelay) {
                syncEnterpriseApp();
            }
        }
        return result;
    }

    /**
     * Handle json by type notication
     *
     */
    private boolean handleByType_notication(JSONObject noticationJSON) {
        boolean result = false;
        Gson gson = GsonHelper.gsonInstance();
        // Displayed only when Gson produces a notification object; the parsed object itself is not
        // kept.
        JMNotification mJMNotification = gson.fromJson(noticationJSON.toString(), JMNotification.class);
        if(mJMNotification != null) {
            result = true;
        }
        return result;
    }

    /**
     * Handle json by type file
     *
     */
    private boolean handleByType_file(JSONObject fileJSON) {
        boolean result = false;

        if (fileJSON != null) {
            Gson gson = GsonHelper.gsonInstance();

            // The raw JSON is passed through JMAttachment.replaseJson before Gson maps it.
            String json = JMAttachment.replaseJson(fileJSON.toString());

            JMAttachment file = gson.fromJson(json, JMAttachment.class);

            // Audio files become audio entries. Image, doc and unknown files become file entries.
            // Any other file type returns false with mMessageType unchanged.
            if (file.getFile_type_enum() == JMAttachment.JMFileTypeAudio) {
                mMessageType = YoChatMessage.MESSAGE_TYPE_AUDIO;
                result = true;
            }

            int fileType = file.getFile_type_enum();
            if (fileType == JMAttachment.JMFileTypeImage || fileType == JMAttachment.JMFileTypeDoc || fileType == JMAttachment.JMFileTypeUnknown) {
                mMessageType = YoChatMessage.MESSAGE_TYPE_FILE;
                result = true;
            }
        }
        return result;
    }

    /**
     * Handle json by type geo
     *
     */
    private boolean handleByType_geo(JSONObject geoJSON) {
        // The payload is not inspected; any geo extension is shown as a location entry.
        mMessageType = YoChatMessage.MESSAGE_TYPE_LOCATION;
        return true;
    }

    /**
     * Handle json by type link
     *
     */
    private boolean handleByType_link(JSONObject linkJSON) {
        mMessageType = YoChatMessage.MESSAGE_TYPE_LINK;
        return true;
    }

    /**
     * Handle json by type events
     *
     */
    private boolean handleByType_events(JSONObject eventJSON) {
        mMessageType = YoChatMessage.MESSAGE_TYPE_EVENTS;
        return true;
    }

    /**
     * Sync for enterpriseapp.
     *
     */
    private void syncEnterpriseApp() {
        // The request is asynchronous. The update event is posted only on success with a non-null
        // wrap.
        AppaccountReq.entapps(mContext, new BaseReqCallback<JMEntappWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    //通知企业号更新
                    ServerEvent.EnterpriseApps event = new ServerEvent.EnterpriseApps();
                    event.jmEntappWrap = (JMEntappWrap) wrap;
                    EventBus.getDefault().post(event);
                }
            }
        });
    }

    /**
     * Look up the contact who sent the message.
     *
     */
    private GlobalContact getMessageFrom(Message message){
        GlobalContact user = null;
        Jid from = message.getFrom();
        if (from != null){
            String fromStr = from.toString();
            String id;
            // In group JIDs the member is identified by the resource; in other JIDs the id is
            // taken from the JID itself.
            boolean isGroup = JWChatTool.isGroupChatJID(fromStr);
            if (isGroup){
                id = JWChatTool.getResourceFromJID(fromStr);
            }else{
                id = JWChatTool.getIdFromJID(fromStr);
            }
            // An empty id skips the database lookup and returns null.
            if (!TextUtils.isEmpty(id)){
                user = GlobalContactDao.getInstance().queryContact(id);
            }
        }
        return user;
    }

    /*
    * Below are private methods for helpers.
    *
    */
    private GlobalContact parseSenderFromJson(JSONObject json){
        GlobalContact sender = null;
        // sender在视频、语音下的sender字段中
        JSONObject senderJson = json.optJSONObject("sender");
        // The sender may sit at the top level or under the object named by "type", as in
        // {"type":"videochat","videochat":{"sender":{...}}}.
        if(senderJson == null){
            String chatType = json.optString("type");
            if(!TextUtils.isEmpty(chatType)){
                JSONObject typeJson = json.optJSONObject(chatType);
                if(typeJson != null){
                    senderJson = typeJson.optJSONObject("sender");
                }
            }
        }
        if(senderJson != null){
            sender = parseOrQueryContactJson(senderJson);
        }

        return sender;
    }

    private List<GlobalContact> parseMembersFromJson(JSONObject json){
        List<GlobalContact> members = null;
        //members在视频、语音下的members字段中
        JSONArray memJsonArr = json.optJSONArray("members");
        // Member lookup follows the same two-level rule as the sender.
        if(memJsonArr == null){
            String chatType = json.optString("type");
            if(!TextUtils.isEmpty(chatType)){
                JSONObject typeJson = json.optJSONObject(chatType);
                if(typeJson != null){
                    memJsonArr = typeJson.optJSONArray("members");
                }
            }
        }

        // An absent or empty array yields null rather than an empty list.
        if(memJsonArr != null && memJsonArr.length() > 0){
            members = parseOrQueryContactList(memJsonArr);
        }
        return members;
    }

    private List<GlobalContact> parseOrQueryContactList(JSONArray userJsonArr){
        List<GlobalContact> result = new ArrayList<>();
        for(int i = 0, length = userJsonArr.length(); i < length; i++ ){
            JSONObject userJson = userJsonArr.optJSONObject(i);
            GlobalContact user = parseOrQueryContactJson(userJson);
            // Entries without an "id" produce no contact and are skipped, so the list can be
            // shorter than the array.
            if(user != null){
                result.add(user);
            }
        }
        return result;
    }

    private GlobalContact parseOrQueryContactJson(JSONObject userJson){
        GlobalContact user = null;

        String id = userJson.optString("id");
        // Entries without an "id" return null.
        if(!TextUtils.isEmpty(id)){
            //先从数据中检索
            user = GlobalContactDao.getInstance().queryOrReqUserById(mContext, id);
            if(user == null){
                //如果在数据库中不存在
                String name = userJson.optString("name");
                String email = userJson.optString("email");

                // When no stored contact exists, a contact is built from the payload's own fields,
                // marked with type "jw_n_user".
                user = new GlobalContact();
                user.id = id;
                user.name = name != null?name:"";
                user.email = email;
                user.type = "jw_n_user";

                JSONObject avatar = userJson.optJSONObject("avatar");
                if(avatar != null){
                    user.avatar_l = avatar.optString("avatar_l");
                    user.avatar_s = avatar.optString("avatar_s");
                    // Runs only after both avatar URLs are set from the payload.
                    user.fixUserAvatar();
                }
            }
        }

        return user;
    }
}

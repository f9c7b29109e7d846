/*
 * Builds and dispatches call-signalling status messages for one-to-one and group audio/video
 * sessions. Each send method pairs a JSON payload from JwJsonBuilder with a readable body from
 * SignalBodyBuilder, fills an XmppEvent.ReqSendJWJson and posts it on the default EventBus, so
 * sending happens wherever that event is handled. The constructor captures the current user, their
 * contact record, the target JID and whether that JID is a group; resetAVMode is the only later
 * change, and it switches the media type used by every message built after it. Messages differ by
 * status code, target and insertDb: invites and the self-sync are not stored, while timeout,
 * cancel, reject, finish and joined are.
 */
package com.synetix.joywok.yochat.media;

import android.content.Context;

import com.synetix.joywok.R;
import com.synetix.joywok.cfg.XmppStatusCode;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.enums.JsonExtType;
import com.synetix.joywok.enums.MediaCallType;
import com.synetix.joywok.events.XmppEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.xmpp.exts.jwjson.JwJsonBuilder;
import com.synetix.joywok.yochat.JWChatTool;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 媒体会话信号发送器（群或个人）
 * 消息构造，状态消息发送，消息入库
 */
public class MediaSignalSender {

    public static final String SYNC_TYPE_ACCEPT = "accept"; // 同步类型－同意
    public static final String SYNC_TYPE_IGNORE = "ignore"; // 同步类型－忽略

    private Context mContext = null; // 上下文
    private JMUser mUser = null; // 当前用户对象
    private GlobalContact mContact = null; // 当前用户联系人对象
    private String remoteJid = null; // 目标JID。当是群聊时表示群的JID，当是单聊时表示对端用户的JID
    private MediaCallType mediaType = MediaCallType.videochat; // 会话类型：语音或视频
    private boolean isMuc = false; // 是否是群聊会话

    /**
     * 构造函数
     */
    public MediaSignalSender(Context context, String jid, MediaCallType type) {
        mContext = context;
        // User and contact are looked up once here; later sends reuse these objects rather than
        // querying again.
        mUser = JWDataHelper.shareDataHelper().getUser();
        mContact = GlobalContact.getContact(mUser);
        remoteJid = jid;
        mediaType = type;
        // Decided from the shape of the JID; cancel, reject and finish pass this flag to their
        // body builders so the text differs for group and one-to-one calls.
        isMuc = JWChatTool.isGroupChatJID(jid);
    }

    /**
     * 构造函数
     */
    public MediaSignalSender(Context context, String jid, boolean isAudioMode) {
        // A true flag maps to audiochat and false to videochat.
        this(context, jid, isAudioMode ? MediaCallType.audiochat : MediaCallType.videochat);
    }

    /**
     * 重新设置音视频模式
     */
    public void resetAVMode(boolean isAudioMode) {
        // Affects only messages built after this call; events already posted keep the type they
        // were built with.
        mediaType = (isAudioMode ? MediaCallType.audiochat : MediaCallType.videochat);
    }

    //================================================================================================================
    //==============                                  个人消息发送
    //================================================================================================================

    /**
     * 发送JSON邀请给任意用户。仅发送，不入库。用于个聊时发出音视频请求
     */
    public void sendInviteForOneUser() {
        final int code = XmppStatusCode.CODE_CONFERENCE_INVITE;
        // 2、构造消息
        JSONObject json = JwJsonBuilder.buildInvite(mediaType, mContact, null, null);
        String body = SignalBodyBuilder.buildInvite(mContext, mediaType, mUser.name, false);
        // 3、发送
        if (json != null) {
            XmppEvent.ReqSendJWJson event = new XmppEvent.ReqSendJWJson();
            event.jwtype = JsonExtType.status;
            event.toJid = remoteJid;
            event.body = body;
            event.statusCode = code;
            event.json = json;
            event.insertDb = false; // 仅发邀请不入库
            event.needReceipt = false;
            EventBus.getDefault().post(event);
        }
    }

    /**
     * 发送同步消息给自己的多点登录设备。
     */
    public void sendSync(String type) {
        final int code = XmppStatusCode.CODE_CONFERENCE_SYNC;
        // 1、找出自己的多个设备JID
        String toJid = JWChatTool.getJIDFromUID(mUser.id);
        JSONObject json = JwJsonBuilder.buildSync(mediaType, type);
        // 2、发送消息，无需入库
        XmppEvent.ReqSendJWJson event = new XmppEvent.ReqSendJWJson();
        event.jwtype = JsonExtType.status;
        event.toJid = toJid;
        event.statusCode = code;
        event.json = json;
        event.insertDb = false;
        event.needReceipt = false;
        EventBus.getDefault().post(event);
    }

    /**
     * 客户端通知服务器超时，需要记录一条会话消息
     */
    public void sendTimeout() {
        final int code = XmppStatusCode.CODE_VIDEO_CALL_TIMEOUT;
        // 2、构造消息
        JSONObject json = JwJsonBuilder.buildTimeout(mediaType);
        String body = SignalBodyBuilder.buildTimeout(mContext);
        // 3. 发送给服务器
        XmppEvent.ReqSendJWJson event = new XmppEvent.ReqSendJWJson();
        event.jwtype = JsonExtType.status;
        event.toJid = remoteJid;
        event.body = body;
        event.statusCode = code;
        event.json = json;
        // Stored, so the timed-out call leaves a record in the conversation.
        event.insertDb = true;
        event.needReceipt = false;
        EventBus.getDefault().post(event);
    }

    /**
     * 取消主动会话。属于主动通知被叫方。
     */
    public void sendCancel() {
        final int code = XmppStatusCode.CODE_CONFERENCE_CANCEL;
        // 2、构造消息
        JSONObject json = JwJsonBuilder.buildCancel(mediaType, mContact);
        // The body depends on isMuc, so a cancel in a group and in a one-to-one chat reads
        // differently.
        String body = SignalBodyBuilder.buildCancel(mContext, isMuc, mediaType, mContact);
        // 3、发送
        XmppEvent.ReqSendJWJson event = new XmppEvent.ReqSendJWJson();
        event.jwtype = JsonExtType.status;
        event.toJid = remoteJid;
        event.body = body;
        event.statusCode = code;
        event.json = json;
        event.insertDb = true;
        event.needReceipt = false;
        EventBus.getDefault().post(event);
    }

    /**
     * 【被动】拒绝音视频请求
     */
    public void sendReject() {
        final int code = XmppStatusCode.CODE_CONFERENCE_REJECT;
        // 2、构造消息
        JSONObject json = JwJsonBuilder.buildRefuse(mediaType, mContact);
        String body = SignalBodyBuilder.buildReject(mContext, mediaType, mContact, isMuc);
        // 3、发送
        XmppEvent.ReqSendJWJson event = new XmppEvent.ReqSendJWJson();
        event.jwtype = JsonExtType.status;
        event.toJid = remoteJid;
        event.body = body;
        event.statusCode = code;
        event.json = json;
        event.insertDb = true;
        event.needReceipt = false;
        EventBus.getDefault().post(event);
    }

    /**
     * 点击挂断，附带通话时长
     */
    public void sendLeaving(int time) {
        final int code = XmppStatusCode.CODE_CONFERENCE_FINISH;
        // 2、构造消息
        JSONObject json = JwJsonBuilder.buildFinish(mediaType, time, mContact);
        String body = SignalBodyBuilder.buildFinish(mContext, mContact, isMuc, mediaType, time);
        // 3、发送
        XmppEvent.ReqSendJWJson event = new XmppEvent.ReqSendJWJson();
        event.jwtype = JsonExtType.status;
        event.toJid = remoteJid;
        event.body = body;
        event.statusCode = code;
        event.json = json;
        event.insertDb = true;
        event.needReceipt = false;
        EventBus.getDefault().post(event);
    }


    //================================================================================================================
    //==============                                  群聊视频消息发送
    //================================================================================================================

    /**
     * 加入会议
     */
    public void sendJoinedConference() {
        final int code = XmppStatusCode.CODE_CONFERENCE_JOINED;
        // 2、发送消息
        JSONObject json = JwJsonBuilder.buildJoinedConference(mediaType, mContact);
        // 3、发送
        XmppEvent.ReqSendJWJson event = new XmppEvent.ReqSendJWJson();
        event.jwtype = JsonExtType.status;
        event.toJid = remoteJid;
        // The body is built inline here, unlike the other methods, which build it into a local
        // first.
        event.body = SignalBodyBuilder.buildJoinedConference(mContext, mContact, mediaType);
        event.statusCode = code;
        event.json = json;
        event.insertDb = true;
        event.needReceipt = false;
        EventBus.getDefault().post(event);
    }

    /**
     * 发送邀请到群成员。会先判断是否需要添加到群中，然后逐个发送视频邀请。
     *
     * @param invitors 被邀请人
     */
    public void sendInviteForMucConference(List<GlobalContact> members, List<GlobalContact> invitors, boolean needAdd) {
        // Only self is removed below, and it is removed from this copy, so the caller's list is
        // left unchanged.
        final List<GlobalContact> membersCopy = new ArrayList<>(members); // 复制数组避免修改原始数据
        // 1、排除自己
        int count = membersCopy.size();
        // Removes at most one entry and stops at once, so the index shift after remove never
        // matters; for example members [A, me, B] become [A, B].
        for (int i = 0; i < count; i++) {
            if (mUser.id.equals(membersCopy.get(i).id)) {
                membersCopy.remove(i);
                break;
            }
        }
        // 1、判断是否需要添加到群中
        if (needAdd) {
            XmppEvent.ReqSendMUCInvite event = new XmppEvent.ReqSendMUCInvite();
            event.mucJid = remoteJid;
            event.users = invitors;
            String names = "";
            // Joins invitee names with "、"; for invitors Li and Wang, names becomes "Li、Wang".
            for (GlobalContact user : event.users) {
                if (names.equalsIgnoreCase("")) {
                    names = user.name;
                } else {
                    names += "、" + user.name;
                }
            }
            // The format string takes the current user's name first and the joined invitee names
            // second.
            event.body = String.format(mContext.getString(R.string.chat_group_chat_add), mUser.name, names);
            event.insertDb = true;
            EventBus.getDefault().post(event);
        }

        // 3、发送邀请消息，逐个创建接收者的JID并发送
        Observable.from(invitors).observeOn(Schedulers.computation()).subscribe(new Action1<GlobalContact>() {
            @Override
            public void call(GlobalContact user) {
                sendMucConferenceToUser(user, membersCopy);
            }
        });
    }

    /**
     * 内部发送，仅发送JSON
     */
    private void sendMucConferenceToUser(GlobalContact friend, List<GlobalContact> members) {
        final int code = XmppStatusCode.CODE_CONFERENCE_INVITE;
        // 1、创建对端JID
        String toJid = JWChatTool.getJIDFromUID(friend.id);
        // 2、构造消息
        JSONObject json = JwJsonBuilder.buildInvite(mediaType, mContact, remoteJid, members);
        String body = SignalBodyBuilder.buildInvite(mContext, mediaType, mUser.name, true);
        // 4、发送
        if (json != null) {
            XmppEvent.ReqSendJWJson event = new XmppEvent.ReqSendJWJson();
            event.jwtype = JsonExtType.status;
            event.statusCode = code;
            event.toJid = toJid;
            event.body = body;
            event.json = json;
            event.insertDb = false; // 不入库
            event.needReceipt = false;
            EventBus.getDefault().post(event);
        }
    }



}

/*
 * Turns a push payload into either a system notification or a launched screen. Both constructors
 * copy the message text into shared fields and call parseMessage, which splits the JSON "jw"
 * string into a notice id, key, message id and argument. handleMessage then dispatches on the
 * event type to the arrival or click path. Each path calls generateIntentForMsgKey, which maps the
 * key to an Intent stored in mIntent. The arrival path wraps that Intent in a notification, or
 * starts call and invite screens directly. The click path launches it. Without a stored login
 * token the arrival path shows nothing, and the click path opens the login screen instead.
 */
package com.synetix.joywok.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.synetix.joywok.GroupDetailActivity3;
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.schedu.AddSharedScheduleActivity;
import com.synetix.joywok.app.event.EventActivity;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.file.FileActivity2;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.CommentEmail;
import com.synetix.joywok.joymail.MailActivity;
import com.synetix.joywok.joymail.MailListSecondaryActivity;
import com.synetix.joywok.net.NoticeReq;
import com.synetix.joywok.sns.SnsDetailActivity;
import com.synetix.joywok.sns.SnsFileComment;
import com.synetix.joywok.task.TaskDetailActivity;
import com.synetix.joywok.task.batch.BatchTaskDetailActivity;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.yochat.ChatActivity;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.MUCActivity;
import com.synetix.joywok.yochat.VoiceGroupChatActivity;
import com.synetix.joywok.yochat.media.MUCVideoActivity;
import com.synetix.joywok.yochat.media.MUCVideoRingingActivity;
import com.synetix.joywok.yochat.media.MediaChatState;
import com.synetix.joywok.yochat.media.singlechat.SingleChatActivity;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小米推送消息处理类
 */
public class PushMessageHandler {

    /**
     * Event codes passed to the first constructor and compared in handleMessage. Any other value
     * makes handleMessage do nothing.
     */
    public static final int EVENT_PUSH_ARRIVED  = 1;
    public static final int EVENT_PUSH_CLICK    = 2;

    private Context mContext            = null;
    private MiPushMessage mPushMsg      = null;
    /**
     * The default 0 matches neither event constant.
     */
    private int mEventType              = 0;

    private String mTitle;      //标题
    private String mDes;        //描述
    private String mTicker;     //tickerText
    private String mContent;

    /**
     * The fields below are filled by parseMessage. They keep these defaults when the content is
     * empty, lacks a "jw" string, or has fewer than three values.
     */
    private String msgNoticeId  = null;
    /**
     * Set to 1 only by parseMessage, when a CHAT id contains a slash. generateIntentForMsgKey
     * reads it to build a group chat contact for unknown senders.
     */
    private int chatType        = 0; //0:personal chat type. 1:group chat type
    /**
     * The default -1 fails the msgKey > 0 test in handleMessage, so an unparsed message is ignored
     * there.
     */
    private int msgKey          = -1;
    private int subtype         = 0;
    private String msgId        = null;
    private String msgArg       = null;

    /**
     * Written at the end of generateIntentForMsgKey. It stays null when that method returns early
     * for a call key during an active call, so every caller checks it before launching.
     */
    private Intent mIntent      = null;

    /**
     * 构造方法
     * @param context
     * @param pushMsg  小米推送消息
     * @param event    事情类型
     */
    public PushMessageHandler(Context context, MiPushMessage pushMsg, int event) {
        mPushMsg = pushMsg;
        mContext = context;
        this.mContent = pushMsg.getContent();
        mEventType = event;

        mTitle      = pushMsg.getTitle();
        mDes        = pushMsg.getDescription();
        // Extras are optional. Without them mTicker stays null, which the StringUtils.isEmpty test
        // in sendNotificationOnArrived treats like an empty ticker.
        if( pushMsg.getExtra() != null ){
            mTicker = pushMsg.getExtra().get(  "ticker" );
        }

        // Must run after mContent is assigned, since parsing reads only that field.
        parseMessage();
    }

    /**
     * Builds a handler from raw JSON text with no push message object. mPushMsg stays null, so
     * clearNotification is skipped and generateNotificationId falls back to 0 for an empty msgId.
     * The event is always treated as a click.
     */
    public PushMessageHandler(Context context, String message){
        mContext = context;
        this.mContent   = message;
        mEventType      = EVENT_PUSH_CLICK;

        mTitle      = "";
        mDes        = "";
        mTicker     = "";

        parseMessage();
    }

    /**
     * 将mPushMsg.mContent.jw数据进行分割, 格式:
     *     jw:消息唯一id,notice_key,消息id,参数
     *     对应 : [消息唯一id]  0
     *           [notify_key]  1
     *           [消息id]      2
     *           [参数]        3
     */
    private void parseMessage() {
        // Null or empty content leaves every parsed field at its default.
        if( mContent == null || mContent.length() == 0 ){
            return;
        }


        try {
            JSONObject jsonObject = new JSONObject(mContent);

            // getString throws JSONException when "jw" is absent or null; the catch below then
            // leaves the defaults in place.
            String jwMsg = jsonObject.getString("jw");
            if( jwMsg != null && jwMsg.length() > 0 ) {
                // Example: "n1,5,u42,d7" gives msgNoticeId "n1", msgKey 5, msgId "u42" and msgArg
                // "d7".
                String[] values = jwMsg.split(",");
                // Fewer than three values leave every field at its default.
                if( values != null && values.length >= 3 ){

                    msgNoticeId = values[0];
                    msgKey      = Integer.parseInt( values[1] );
                    // Only TASK reads a fifth field; it picks the batch task screen when the
                    // value is 3.
                    if (msgKey == MsgKey.TASK && values.length >= 5) {
                        subtype = Integer.parseInt( values[4] );
                    }

                    msgId       = values[2];
                    // A missing fourth value yields an empty string rather than null, so extras
                    // built from msgArg are never null.
                    msgArg      = (values.length >= 4) ? values[3] : "";

                    // Only the part after the first slash is kept, and the message is flagged as a
                    // group chat. Example: "g/room1" becomes msgId "room1" with chatType 1.
                    if (msgKey == MsgKey.CHAT && (msgId != null && msgId.contains("/"))) {
                        msgId       = msgId.substring(msgId.indexOf("/")+1, msgId.length());

                        chatType    = 1; //group chat flag
                    }
                }
            }
        } catch (JSONException e) {
            // Only JSON errors are caught here.
            e.printStackTrace();
        }
    }

    /**
     * 对消息进行处理
     */
    public void handleMessage() {
        // Keys of zero or below, including the unparsed default -1, are dropped.
        if( msgKey > 0 ){
            if( mEventType == EVENT_PUSH_ARRIVED ){
                handleNoticeMessageOnArrived( false );
            }else if( mEventType == EVENT_PUSH_CLICK ){
                handleNoticeMessageOnClick();
            }
        }
    }

    /**
     * message arrived
     */
    public Notification handleNoticeMessageOnArrived( boolean getNotification ) {
        // Returns a Notification only when getNotification is true and the ordinary notification
        // branch builds one. Every other path returns null.
        Notification noty = null;
        if( mPushMsg != null ) {
            // Removes the notification the push SDK posted under its own id, so only the one built
            // here remains.
            MiPushClient.clearNotification(mContext, mPushMsg.getNotifyId());
        }

        // An empty token means no user is logged in, so nothing is shown or launched.
        String token = Preferences.getString(Preferences.KEY.TOKEN, "");
        if( token.length() == 0 ){
            return noty;
        }

        //以下情况，不显示通知
        if (msgKey == MsgKey.CHAT_AUDIO_TWO
                || msgKey == MsgKey.CHAT_VIDEO_TWO
                || msgKey == MsgKey.CHAT_AUDIO_MUT
                || msgKey == MsgKey.MUC_VIDEO_INVITE) {

            // Call and invite keys start their screen at once instead of posting a notification.
            // When a call is already active, generateIntentForMsgKey leaves mIntent null and
            // nothing happens.
            generateIntentForMsgKey();
            if (mIntent != null) {
                mIntent.putExtra("app_id",msgId);
                mIntent.putExtra("DomainID",msgArg);
                mIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                mContext.startActivity( mIntent );
                // The notice is marked read as soon as its screen is shown.
                reqSetNoticeRead( msgNoticeId );
            }
        } else if( !MsgKey.notifyOnArrived(msgKey) || !canSendNotification() ){
            return noty;
        } else {
            generateIntentForMsgKey();
            // The large icon is loaded before the Intent is checked, because the floating window
            // below needs it too.
            Bitmap bmp = getNotificationBitmap();
            if (mIntent != null) {
                noty = sendNotificationOnArrived(mIntent, bmp, getNotification);

                // 低于 5.0 时用悬浮框显示通知
                if ( Build.VERSION.SDK_INT < 21 ) {
                    startFloatService(bmp, mTitle, mDes);
                }
            }
        }

        return noty;
    }

    private boolean canSendNotification() {
        boolean notify = Preferences.getBoolean(Preferences.KEY.NOTIFY, true);
        // The per-chat do-not-disturb flag is checked only for chat messages (CHAT) and only
        // when the global flag is on; the global flag defaults to on.
        if (notify) { //The global notification flag is true, and then determine whether the individual chat has been configured don't disturb flag
            if (msgKey == MsgKey.CHAT && msgId != null) {
                // The contact is matched by a bare-JID lookup on the raw msgId. A missing contact
                // leaves notifications on.
                YoChatContact chat = JWDBHelper.shareDBHelper().getContactLikeBareJid(msgId);
                if (chat != null && chat.disableNotify) {
                    notify = false;
                }
            }
        }

        return notify;
    }

    /**
     * 启功悬浮框
     * @param bmp
     * @param title
     * @param text
     */
    private void startFloatService( Bitmap bmp, String title, String text ){
        // The service receives the bitmap, title and text under the keys "bitmap", "title" and
        // "content".
        Intent floatIntent = new Intent(mContext, FloatNotifyService.class);
        floatIntent.putExtra("bitmap", bmp);
        floatIntent.putExtra("title", title);
        floatIntent.putExtra("content", text);
        mContext.startService(floatIntent);
    }

    /**
     * 发送通知栏通知
     * @param intent   :点击通知后对应的Intent
     * @param largeBmp :通知栏通知大图标
     * @param getNotification   :
     *              TRUE : 返回创建的通知
     *              FALSE: 发送通知并返回null
     */
    private Notification sendNotificationOnArrived( Intent intent, Bitmap largeBmp, boolean getNotification ){
        //设置通知的事件消息
        int notifyId = generateNotificationId();
        // Using notifyId as the request code keeps PendingIntents for different messages distinct.
        // Otherwise a later message could reuse an earlier PendingIntent and its extras.
        // FLAG_ONE_SHOT lets each one fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                notifyId, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationManager mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notice_logo_52)
                .setContentTitle( mTitle )
                .setContentText( mDes )
                .setContentIntent(contentIntent)
                .setPriority(Notification.PRIORITY_HIGH);

        //显示ticker
        if( !StringUtils.isEmpty( mTicker ) ){
            mBuilder.setTicker(mTicker);
        }

        //设置大图标
        if( largeBmp != null ) {
            mBuilder.setLargeIcon(largeBmp);
        }

        Notification noty = mBuilder.build();
        // These assignments replace, not add to, the flags and defaults set by the builder. The
        // result is an auto-cancel notification that plays the default sound.
        noty.flags = Notification.FLAG_AUTO_CANCEL;
        noty.defaults = Notification.DEFAULT_SOUND;

        // When getNotification is true, the caller gets the unposted notification and must post it
        // itself.
        if( !getNotification ){
            //发送通知消息
            mNotificationManager.notify(notifyId, noty);
            noty = null;
        }

        return noty;
    }

    /**
     * 返回消息ID
     * 从msgID中按间隔取字符生成通知ID:
     *   长度不小于6，取6个字符 , 不足6个,取所有字符
     * @return
     */
    private int generateNotificationId(){
        int id = 0;
        // With no msgId the id comes from the push SDK. The string constructor has no push
        // message, so it gets 0.
        if( msgId == null || msgId.length() == 0 ){
            if( mPushMsg != null ) {
                id = mPushMsg.getNotifyId();
            }
            return id;
        }

        //获取取样字符数量
        int msgIdCount = 6;
        // Together with the check below, this makes the sample count min(6, msgId length).
        int cutCount = 8;
        if( msgId.length() < cutCount ){
            cutCount = msgId.length();
        }

        if( msgIdCount <= 0 || msgIdCount > cutCount ){
            msgIdCount = cutCount;
        }

        // Characters are sampled at evenly spaced positions. Math.max keeps a one-character id
        // from dividing by zero. Example: "abcdefghij" samples 6 characters with interval 10/5 =
        // 2.
        int interval = msgId.length() / Math.max(msgIdCount - 1, 1);
        char[] cids = new char[msgIdCount];

        //获取ID对应的char
        for( int i=0; i<msgIdCount; i++ ){
            // Clamps the last index. In the example above, indices 0, 2, 4, 6, 8, 10 become 0, 2,
            // 4, 6, 8, 9, which read a, c, e, g, i, j.
            int cIndex = Math.min(interval * i, msgId.length() - 1);
            cids[i] = msgId.charAt(cIndex);
        }

        //取出的字符按位移累加, msgKey 放在高位
        int shift = 21 / Math.max(msgIdCount - 1, 1);
        int newId = 0;
        for( int i=0; i<msgIdCount; i++ ){
            newId += cids[i] << (i*shift);
        }

        id = msgKey << 29 | newId;

        return id;
    }


    /**
     * 获取通知布局文件中的显示图片
     * 1,如果是聊天消息，查找对应的聊天对象头像
     * 2,否则显示缺省图标
     * @return
     */
    private Bitmap getNotificationBitmap(){
        //获取当前通知图标
        Bitmap bmp = null;

        // Only chat messages try the contact avatar. Every other key, and every failed lookup,
        // uses the app's notification logo.
        if( msgKey == MsgKey.CHAT ){
            JWDBHelper db = JWDBHelper.shareDBHelper();
            if( db != null ){
                // The raw msgId is first converted to a JID here, whereas the chat branches
                // elsewhere match the raw msgId.
                String jid = JWChatTool.getJIDFromUID(msgId);
                YoChatContact contact = JWDBHelper.shareDBHelper().getContact( jid );
                if( contact != null ){
                    String avatar = contact.avatar;
                    if( avatar != null && avatar.length() > 0 ){
                        // A null result from the image cache falls through to the default logo
                        // below.
                        bmp = JWDataHelper.shareDataHelper().getCachedImageBitmap(avatar);
                    }
                }
            }

            if( bmp == null ){
                bmp = BitmapFactory.decodeResource( mContext.getResources(), R.drawable.notice_logo_52 );
            }

        }else{
            bmp = BitmapFactory.decodeResource( mContext.getResources(), R.drawable.notice_logo_52 );
        }

        return bmp;
    }

    /**
     * message click
     */
    private void handleNoticeMessageOnClick() {
        String token = Preferences.getString(Preferences.KEY.TOKEN, "");
        if( token.length() == 0 ){ //未登录
            // makeRestartActivityTask clears the existing task and starts the login screen as its
            // root.
            Intent intent = new Intent(mContext, LoginActivity.class);
            ComponentName cn = intent.getComponent();
            intent = Intent.makeRestartActivityTask(cn);
            mContext.startActivity(intent);

        }else{
            generateIntentForMsgKey();
            if( mIntent != null ){
                // setFlags replaces any flags the Intent already had. FLAG_ACTIVITY_NEW_TASK is
                // required because mContext need not be an Activity.
                mIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity( mIntent );
                // The notice is marked read only after its screen was actually launched.
                reqSetNoticeRead( msgNoticeId );
            }
        }
    }

    /**
     * 请求将notice_id已经读的状态
     * @param noticeId
     */
    private void reqSetNoticeRead( String noticeId ){
        // Null or empty notice ids send no request.
        if( noticeId == null || noticeId.length() <= 0 ){
            return;
        }

        NoticeReq.setRead(mContext, noticeId, null);
    }

    private void generateIntentForMsgKey(){
        Intent intent = null;
        // Computed once for every key. Only the call keys and the chat fallback below use it.
        String chatJid = JWChatTool.getJIDFromUID(msgId);
        //点击通知跳转到对应界面
        switch (msgKey){
            case MsgKey.SYS:
                intent = XUtil.getStartHomePageIntent(mContext, msgId);
                break;
            case MsgKey.APP_AS:
                intent = new Intent(mContext, SnsDetailActivity.class);
                intent.putExtra("app_id",msgId);
                intent.putExtra("DomainID",msgArg);
                break;
            case MsgKey.FILE:
                intent = new Intent(mContext, FileActivity2.class);
                intent.putExtra("file_root_type", 6);
                intent.putExtra("app_id",msgId);
                break;
            case MsgKey.FILE_COMMENT:
                intent = new Intent(mContext, SnsFileComment.class);
                intent.putExtra("app_id",msgId);
                intent.putExtra("DomainID",msgArg);
                break;
            case MsgKey.GROUP:
                intent = new Intent(mContext, GroupDetailActivity3.class);
                intent.putExtra("app_id",msgId);
                intent.putExtra("DomainID",msgArg);
                break;
            case MsgKey.TASK:
                //点击通知跳转到对应界面
                if (subtype == 3) {
                    intent = new Intent(mContext, BatchTaskDetailActivity.class);
                } else {
                    intent = new Intent(mContext, TaskDetailActivity.class);
                }
                intent.putExtra("app_id",msgId);
                break;
            case MsgKey.SCHEDU_REMIND:
                intent = new Intent(mContext, AddSharedScheduleActivity.class);
                intent.putExtra("app_id",msgId);
                intent.putExtra("DomainID",msgArg);
                // Both schedule keys open the same screen and pass msgKey, under this key name, so
                // the screen can tell a reminder from a share.
                intent.putExtra("extra_notify_ket",msgKey);
                break;
            case MsgKey.SCHEDU:
                intent = new Intent(mContext, AddSharedScheduleActivity.class);
                intent.putExtra("app_id",msgId);
                intent.putExtra("DomainID",msgArg);
                intent.putExtra("extra_notify_ket",msgKey);
                break;
            case MsgKey.NET_WORK_INVITE:
                intent = new Intent( mContext, MainActivity.class );
                // This key carries only the domain from msgArg, with no message id.
                intent.putExtra("SwitchingDomain",msgArg);
                break;
            case MsgKey.MAIL_RECEIVE:
                intent = new Intent( mContext, MailActivity.class );
                intent.putExtra("app_id",msgId);
                break;
            case MsgKey.CHAT:
                // Resolution order: a locally stored chat contact, then the global directory for
                // one-to-one chats or a built conference JID for groups, and finally the main
                // screen.
                JWDBHelper db = JWDBHelper.shareDBHelper();
                if( db != null ){
                    YoChatContact contact = db.getContactLikeBareJid( msgId );
                    if( contact != null ){
                        // A plain domain JID opens one-to-one chat and a conference JID opens
                        // group chat. When neither matches, intent stays null and the main-screen
                        // fallback applies.
                        if( contact.bareJID.contains( "@" + JWChatTool.DOMAIN ) ){
                            intent = new Intent(mContext, ChatActivity.class);
                        }else if( contact.bareJID.contains( "@conference." + JWChatTool.DOMAIN ) ){
                            intent = new Intent(mContext, MUCActivity.class);
                        }

                        if( intent != null ){
                            intent.putExtra("ChatContact", contact);
                        }
                    } else {
                        if (chatType == 0) {//单聊
                            // For an unknown sender, a minimal contact is built from the directory
                            // entry: its JID, name and large avatar. If no entry is found, only an
                            // error is logged.
                            GlobalContact cq = GlobalContactDao.getInstance().queryContact(msgId);
                            if (cq != null) {
                                intent = new Intent(mContext, ChatActivity.class);
                                YoChatContact ct = new YoChatContact();
                                ct.bareJID = JWChatTool.getJIDFromUID(cq.id);
                                ct.name = cq.name;
                                ct.avatar = cq.avatar_l;
                                intent.putExtra("ChatContact", ct);
                            } else {
                                Lg.e("Did not find this user:" + msgId);
                            }
                        } else if (chatType == 1) {//群聊
                            // msgId here already had its "prefix/" part removed by parseMessage.
                            String bjid = msgId + "@conference." + JWChatTool.DOMAIN;
                            intent = new Intent(mContext, MUCActivity.class);
                            YoChatContact ct = new YoChatContact();
                            ct.bareJID = bjid;
                            intent.putExtra("ChatContact", ct);
                        }
                    }
                }

                // Also covers a null database helper and any chat that could not be resolved. The
                // main screen gets the JID and a flag saying the launch came from a push.
                if( intent == null ){
                    intent = new Intent(mContext, MainActivity.class);
                    intent.putExtra("BareJID", chatJid);
                    intent.putExtra("from_yochat_push", true);
                }
                break;
            case MsgKey.CHAT_VIDEO_TWO:
                // Returning early skips the assignment to mIntent at the end, so no ringing screen
                // is launched while another call is active. CHAT_AUDIO_TWO, CHAT_AUDIO_MUT and
                // MUC_VIDEO_INVITE follow the same rule.
                if (!MediaChatState.inChating()) {
                    intent = new Intent(mContext, SingleChatActivity.class);
                    // One-to-one call: the room is the caller's JID, and AUDIOMODE false makes it
                    // a video call.
                    intent.putExtra("org.appspot.apprtc.ROOMNAME", chatJid);
                    intent.putExtra("org.appspot.apprtc.CALLIN", true);
                    intent.putExtra("org.appspot.apprtc.AUDIOMODE", false);
                    break;
                }
                return;
            case MsgKey.CHAT_AUDIO_TWO:
                if (!MediaChatState.inChating()) {
                    intent = new Intent(mContext, SingleChatActivity.class);
                    intent.putExtra("org.appspot.apprtc.ROOMNAME", chatJid);
                    intent.putExtra("org.appspot.apprtc.CALLIN", true);
                    intent.putExtra("org.appspot.apprtc.AUDIOMODE", true);
                    break;
                }
                return;
            case MsgKey.CHAT_AUDIO_MUT:
                if (!MediaChatState.inChating()) {
                    intent = new Intent(mContext, VoiceGroupChatActivity.class);
                    // Group voice call: the room name comes from msgArg and the convener from
                    // msgId.
                    intent.putExtra("org.appspot.apprtc.ROOMNAME", msgArg);
                    intent.putExtra("org.appspot.apprtc.CALLIN", true);
                    intent.putExtra("org.appspot.apprtc.CONVENER",chatJid);
                    break;
                }
                return;
            case MsgKey.MAIL_COMMENT:
                intent = new Intent( mContext, CommentEmail.class );
                intent.putExtra("app_id",msgId);
                break;
            case MsgKey.MAIL_SHARE:
                intent = new Intent( mContext, MailListSecondaryActivity.class );
                intent.putExtra("app_id",msgId);
                break;
            case MsgKey.MUC_VIDEO_INVITE:
                if (!MediaChatState.inChating()) {
                    intent = new Intent(mContext, MUCVideoRingingActivity.class);
                    intent.putExtra("extra_member_join_mode", MUCVideoActivity.MEMBER_JOIN_MODE_PROACTIVE);
                    // The group JID is built from msgArg, and msgId identifies the inviter.
                    intent.putExtra("extra_gJid", JWChatTool.getJIDFromGroupId( msgArg ));
                    intent.putExtra("extra_inviter_id", msgId);
                    break;
                }
                return;
            case MsgKey.EVENTS_REMIND:
                intent = new Intent(mContext, EventActivity.class);
                intent.putExtra("JMEventID",msgId);
                break;
            default:
                // Unknown keys still produce an Intent, so a click always opens at least the main
                // screen.
                Lg.w("MyMiPushMessageReceiver/undefined message_key/"+msgKey);

                intent = new Intent(mContext, MainActivity.class);
                break;
        }

        // Reached only through a break. The early returns above leave mIntent unchanged.
        mIntent = intent;
    }

}

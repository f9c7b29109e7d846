package com.synetix.joywok.cfg;

/**
 * Shared protocol constants: JSON message type names and the numeric status codes carried in XMPP
 * messages. Every numeric code here is distinct, so one number maps to one meaning.
 */
public class XmppStatusCode {
	//message protocl
	public static final String JSON_TYPE_link = "link";
	public static final String JSON_TYPE_file = "file";
	public static final String JSON_TYPE_geo = "geo";
	public static final String JSON_TYPE_app = "app";
	public static final String JSON_TYPE_pubsub = "pubsub";
	public static final String JSON_TYPE_notice = "notice";
	public static final String JSON_TYPE_events = "events";
	public static final String JSON_TYPE_notication = "notication";
	public static final String JSON_TYPE_videochat = "videochat";
	public static final String JSON_TYPE_audiochat = "audiochat";
	public static final String JSON_TYPE_jwmsg = "jwmsg";
	//status code 100-400
	public static final int CODE_EXCHANGE_MAIL = 201;// exchange mail
	public static final int CODE_COMMAND_LOGOUT = 254;//command Logout
	public static final int CODE_UN_AUTH_LOGIN = 253;//un official login
	public static final int CODE_AUTH_LOGIN = 252;//jw login
	public static final int CODE_QR_ACCOUNT_INFO = 251;//QR account info
	public static final int CODE_QRCODE_LOGIN = 133;//QRCODE Login
	public static final int CODE_TODO_UPDATE = 141;//Todo xmpp update
	public static final int CODE_PHONE_LOSE = 131;//phone lose
	//Conference protocol
	public static final int CODE_CONFERENCE_INVITE = 127; //invite
	public static final int CODE_CONFERENCE_SYNC = 125; //sync
	public static final int CODE_CONFERENCE_FINISH = 123;//finish
	public static final int CODE_CONFERENCE_REJECT = 122;//reject
	public static final int CODE_CONFERENCE_CANCEL = 121; //cancel
	public static final int CODE_CONFERENCE_JOINED = 115; //joined
	//视频聊天
	public static final int CODE_VIDEO_CALL_TIMEOUT = 126; //timeout
	public static final int CODE_AUDIO_CHATTING = 117;
	public static final int CODE_VIDEO_SETTING = 124;
	public static final int CODE_VIDEO_LEAVE = 120;
	//group protocol
	public static final int CODE_MUC_CREATE = 110; //create
	public static final int CODE_MUC_INVITE = 111; //invite
	public static final int CODE_MUC_QUIT = 112;    //quit
	public static final int CODE_MUC_RENAME = 113; //rename
	public static final int CODE_MUC_REMOVE = 116; //remove
	public static final int CODE_WITHDRAW_MSG = 150; //withdraw message
}

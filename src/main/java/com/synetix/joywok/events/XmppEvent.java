/*
 * Groups XMPP-related events as plain public-field holders; the Req-prefixed classes describe
 * sends, and ResultWithdraw pairs an outcome code with the ReqSendWithdraw it answers.
 */
package com.synetix.joywok.events;

import com.synetix.joywok.entity.db.ChatRoom;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.enums.JsonExtType;

import java.util.List;

import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.json.JSONObject;

public class XmppEvent {

    /**
     * Both fields are null until assigned, since no constructor is declared.
     */
    public static class ReceivedMUCUserItemEvent {
        public String groupId = null;
        public MUCUser mucUser = null;
    }

    public static class ResultRoomInfo {
        public ChatRoom room = null;

        public ResultRoomInfo(ChatRoom room) {
            this.room = room;
        }
    }

    /**
     * Every field has a default (0, null, JsonExtType.undef or false), so a field left unset reads
     * as that default.
     */
    public static class ReqSendJWJson {
        public int statusCode = 0;
        public String toJid = null;
        public JsonExtType jwtype = JsonExtType.undef;
        public String body = null;
        public JSONObject json = null;
        public boolean insertDb = false;
        public boolean needReceipt = false; //是否需要回执.
    }

    public static class ReqSendReceipt {

        public YoChatMessage yoChatMessage;

        public  ReqSendReceipt (YoChatMessage yoChatMessage) {
            this.yoChatMessage = yoChatMessage;
        }
    }

    public static class ReqSendMUCInvite {

        public String mucJid = null;
        public String body = null;
        public List<GlobalContact> users = null;
        public boolean insertDb = false;

    }

    public static class ReqSendMUCPresence {

        public String mucJid = null;
    }

    public static class ReceivedStatusMsg {

        public int statusCode = 0;
        public String toJid = null;
        public String fromJid = null;
        public String json = null;
    }


    public static class ReqSendWithdraw {
        public String toJid = null;
        public String stanzaId = null;
        public long msgId = 0;
    }


    public static class ResultWithdraw {

        /**
         * Negative codes mark failures; code starts at 0, so an unset code reads as neither of
         * these.
         */
        public static final int CODE_CONN_ERROR = -1;
        public static final int CODE_SERV_ERROR = -2;

        public int code = 0;
        /**
         * Links the result back to the withdraw request it reports on; null until assigned.
         */
        public ReqSendWithdraw request = null;
    }

    public static class ReceivedNewTodo {
        /**
         * Holds the count given to the constructor; the default is never kept, because the only
         * constructor assigns it.
         */
        public int unread = 0;

        public ReceivedNewTodo(int unread) {
            this.unread = unread;
        }
    }

}

/*
 * Applies incoming status receipts to stored chat messages by adjusting each message's readReceipt
 * value. Receipts that cannot be applied yet are parked in the receipt table so they can be
 * replayed later. A receipt is matched to its message by origin id, and updateMessageReadReceipt
 * does the counting, the database write and the refresh event for both the live and the replay
 * path. On replay, applied one-to-one receipts are deleted, while applied group receipts are kept
 * with handle flag 0.
 */
package com.synetix.joywok.xmpp;

import android.text.TextUtils;

import com.synetix.joywok.dao.MessageReceiptDao;
import com.synetix.joywok.dao.YoChatMessageDao;
import com.synetix.joywok.entity.db.ChatRoom;
import com.synetix.joywok.entity.db.MessageReceipt;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.events.RefreshEvent;
import com.synetix.joywok.helper.ChatRoomHelper;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.xmpp.exts.StatusReceiptManager;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Message;

public class StatusReceiptMsgHandler {

    /**
     * The message type and carbon flag are ignored; only the stanza and the receipt payload are
     * used.
     */
    public void onReceiptReceived(Message message, Message.Type type, final StatusReceiptManager.StatusReceipt statusReceipt, boolean isCarbon) {
        doReceiveReceipt(message, statusReceipt);
    }

    public void onReceiptRequest(String originId) {

    }


    /**
     * Synchronized on the handler instance, so concurrent calls run one at a time and each sees
     * the count left by the previous one.
     */
    private synchronized void doReceiveReceipt(Message message, final StatusReceiptManager.StatusReceipt statusReceipt) {
        try {
            final String originId = statusReceipt.getId();
            YoChatMessage originMsg = YoChatMessageDao.getInstance().queryOriginMessage(originId);
            boolean isAdd = false;
            boolean isUpdate = false;
            // No local message has this origin id yet, so the receipt is stored with handle flag 1
            // for a later replay.
            if (originMsg == null) {
                isAdd = true;
            }else {
                if (originMsg.readReceipt == -1) {
                    //NONETHING
                }else {
                    String type = statusReceipt.getType();
                    if ("chat".equals(type)) {
                        // In one-to-one chat only 0 moves to 1, and any other value counts as
                        // already applied. The receipt is stored only when the database write
                        // changed no row.
                        if (originMsg.readReceipt == 0) {
                            isUpdate = updateMessageReadReceipt(originMsg, false);
                        }else {
                            isUpdate = true;
                        }
                        if (!isUpdate) {
                            isAdd = true;
                        }else {
                            isAdd = false;
                        }
                    }else if ("groupchat".equals(type)) {
                        // Group receipts are stored whenever the count is non-negative, with flag
                        // 0 if the count was saved and 1 otherwise. Receipt types other than chat
                        // and groupchat are ignored.
                        if (originMsg.readReceipt >= 0) {
                            isAdd = true;
                            isUpdate = updateMessageReadReceipt(originMsg, true);
                            // At -2 all receipts for this message were just deleted, so this one
                            // is not added either.
                            if (originMsg.readReceipt == -2) {
                                isAdd = false;
                            }
                        }
                    }
                }
            }

            if (isAdd) {
                addReceipt(message, originId, statusReceipt, isUpdate);
            }
        }catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flag true, meaning the receipt was already applied, maps to handle flag 0, and false maps to
     * 1. getLocalpartOrThrow throws if the sender address has no local part.
     */
    private void addReceipt(Message message, String originId, StatusReceiptManager.StatusReceipt statusReceipt, boolean flag) {
        String receiptId = message.getStanzaId();
        String fromUid = message.getFrom().getLocalpartOrThrow().toString();
        MessageReceipt msgReceipt = new MessageReceipt(receiptId,originId, fromUid, statusReceipt.getCode()
                , System.currentTimeMillis());
        msgReceipt.setGroupId(statusReceipt.getJid());
        msgReceipt.setHandleFlag(flag == true?0:1);
        MessageReceiptDao.getInstance().createReceipt(msgReceipt);
    }

    public void checkReceiptAndUpdateMessageReadReceipt() {
        try {
            List<MessageReceipt> receiptMsgs = MessageReceiptDao.getInstance().queryReceipts();
            if (receiptMsgs != null && receiptMsgs.size() > 0) {
                for (MessageReceipt receiptMsg:receiptMsgs) {
                    rehandleReceiptMessage(receiptMsg);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same rules as a live receipt. Group or chat is decided by whether groupId is empty,
     * and a receipt whose message is still missing is left as it is.
     */
    private void rehandleReceiptMessage(MessageReceipt receiptMsg) throws SQLException {
        YoChatMessage originMsg = YoChatMessageDao.getInstance().queryOriginMessage(receiptMsg.originId);
        boolean isGroupChat = !TextUtils.isEmpty(receiptMsg.groupId);
        boolean isUpdate = false;
        if (originMsg != null) {
                // Values that need no change, such as -1, a non-zero chat value or a negative
                // group value like -2, still count as handled, so the receipt is cleaned up below.
                if (originMsg.readReceipt == -1) {
                isUpdate = true;
                }else {
                    if (isGroupChat) {
                        if (originMsg.readReceipt >= 0) {
                            isUpdate = updateMessageReadReceipt(originMsg, true);
                        }else {
                            isUpdate = true;
                        }
                    }else {
                        if (originMsg.readReceipt == 0) {
                            isUpdate = updateMessageReadReceipt(originMsg, false);
                        }else {
                            isUpdate = true;
                        }
                    }
                }
        }
        if (isUpdate) {
            if (isGroupChat) {
                receiptMsg.handleFlag = 0;
                MessageReceiptDao.getInstance().updateReceipt(receiptMsg);
            }else {
                MessageReceiptDao.getInstance().deleteReceipt(receiptMsg);
            }
        }
    }



    private boolean updateMessageReadReceipt(YoChatMessage originMsg, boolean isGroup) throws SQLException {
        boolean isUpdate = false;
        if (isGroup) {
            originMsg.readReceipt += 1;
            ChatRoom room = ChatRoomHelper.mInstance.loadRoomFromDb(originMsg.bareJID);
            // Example: with chat_num 4, a count of 2 becomes 3, which reaches 4 - 1, so the
            // message is set to -2 and every receipt stored for its stanza id is deleted. If the
            // room is not found locally, the count just keeps growing.
            if (room != null && originMsg.readReceipt >= room.chat_num - 1) {
                originMsg.readReceipt = -2;
                int del = MessageReceiptDao.getInstance().deleteReceiptForOriginId(originMsg.stanzaId);
                Lg.d("DeleteMessageReceipt--->" + del);
            }
        }else {
            originMsg.readReceipt = 1;
        }
            int updateMessage = YoChatMessageDao.getInstance().updateMessage(originMsg);

            // True only when a row was written. The in-memory message keeps its new value even
            // when the write changes nothing.
            if (updateMessage > 0) {
                isUpdate = true;
                sendMessageUpdateEvent(originMsg);
            }else {
                isUpdate = false;
            }

        return isUpdate;
    }

    /**
     * Static, so the refresh can be posted without a handler instance.
     */
    public static void sendMessageUpdateEvent(YoChatMessage originMsg) {
        EventBus.getDefault().post(new RefreshEvent.RefreshChatMessageStatus(originMsg));

    }
}

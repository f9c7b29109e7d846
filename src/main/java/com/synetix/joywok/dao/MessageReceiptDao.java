/*
 * Stores and looks up message receipt rows keyed by origin_id, with a handle_flag column used to
 * pick receipts to process. getInstance lazily fetches the ORMLite Dao from DbHelper.
 * deleteReceiptForOriginId checks that the Dao exists and logs otherwise; the other methods call
 * it directly inside try blocks that print any exception.
 */
package com.synetix.joywok.dao;

import com.synetix.joywok.db.DbHelper;
import com.synetix.joywok.entity.db.MessageReceipt;
import com.synetix.joywok.util.Lg;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class MessageReceiptDao {
    /**
     * Eager instance; the Dao is attached later by init.
     */
    private static MessageReceiptDao mInstance = new MessageReceiptDao();
    private Dao<MessageReceipt, Integer> messageReceiptDaoOpe;

    private MessageReceiptDao() {}

    private void init() {
        try {
            messageReceiptDaoOpe = DbHelper.getInstance().getMessageReceiptDao();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean initialized() {
        return messageReceiptDaoOpe != null;
    }

    /**
     * Keeps retrying init until DbHelper supplies a Dao.
     */
    public static MessageReceiptDao getInstance() {
        if (!mInstance.initialized()) {
            mInstance.init();
        }
        return mInstance;
    }

    /**
     * Deletes every receipt with this origin_id and returns how many rows went, or 0 if none
     * matched or the delete failed.
     */
    public int deleteReceiptForOriginId(String originId) {
        int count = 0;
        if (!initialized()) {
            Lg.e("YoChatMessageDao not initialized !");
        } else {
            try {
                DeleteBuilder<MessageReceipt, Integer> deleteBuilder =
                        messageReceiptDaoOpe.deleteBuilder();
                Where<MessageReceipt, Integer> where = deleteBuilder.where();
                where.eq("origin_id", originId);
                where.prepare();
                count = deleteBuilder.delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Inserts one receipt; any failure is printed and not reported back.
     */
    public void createReceipt(MessageReceipt receipt) {
        try {
            messageReceiptDaoOpe.create(receipt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteReceipt(MessageReceipt receipt) {
        try {
            messageReceiptDaoOpe.delete(receipt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateReceipt(MessageReceipt receipt) {
        try {
            messageReceiptDaoOpe.update(receipt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the rows whose handle_flag equals 1, or null if the query throws.
     */
    public List<MessageReceipt> queryReceipts() {
        List<MessageReceipt> receiptMsgs = null;
        try {
            receiptMsgs = messageReceiptDaoOpe.queryForEq("handle_flag", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return receiptMsgs;
    }

    /**
     * Matches the origin_id column against the given stanza id; returns null on SQL failure.
     */
    public List<MessageReceipt> queryReceiptsForOriginID(String stanzaId) {
        List<MessageReceipt> msgs = null;
        try {
            msgs = messageReceiptDaoOpe.queryForEq("origin_id", stanzaId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return msgs;
    }
}

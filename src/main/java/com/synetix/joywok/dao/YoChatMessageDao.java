/*
 * Persists chat messages through an ORMLite Dao for YoChatMessage, with paged history queries per
 * BareJID, lookups by StanzaID or MessageID, read-receipt updates, an unplayed-audio query and
 * deletes. As in the contact store, one eagerly created instance fetches the Dao from DbHelper,
 * and getInstance retries while it is null. Most methods check that the Dao exists and turn a
 * SQLException into a null, false or -1 result. updateMessageReadReceipt skips that check and
 * throws SQLException to its caller.
 */
package com.synetix.joywok.dao;

import com.synetix.joywok.db.DbHelper;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.xmpp.StatusReceiptMsgHandler;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class YoChatMessageDao {

    /**
     * Null until init obtains it from DbHelper; initialized() tests exactly this field.
     */
    private Dao<YoChatMessage, Integer> messageDaoOpe;

    private static YoChatMessageDao mInstance = new YoChatMessageDao();

    private YoChatMessageDao() {
    }

    /**
     * Retries init on every call while the Dao is still null, so the database can become available
     * after earlier failed attempts.
     */
    public static YoChatMessageDao getInstance() {
        if (!mInstance.initialized()) {
            mInstance.init();
        }
        return mInstance;
    }

    // helper
    private void init() {
        try {
            messageDaoOpe = DbHelper.getInstance().getYoChatMessageDao();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean initialized() {
        return messageDaoOpe != null;
    }

    //; search
    public List<YoChatMessage> getMessages(String bareJID, long startTime, int limit) {
        if (!initialized()) {
            Lg.e("YoChatMessageDao not initialized !");
            return null;
        }

        List<YoChatMessage> messages = null;

        QueryBuilder<YoChatMessage, Integer> qb = messageDaoOpe.queryBuilder();
        try {
            Where<YoChatMessage, Integer> where = qb.orderBy("Timestamp", false).limit(limit).where();
            where.eq("BareJID", bareJID);
            where.and();
            where.lt("Timestamp", startTime);

            messages = where.query();
            if (messages != null) {
                Collections.reverse(messages);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return messages;
    }

    /**
     * Returns every message at or after timestemp with no limit; the descending query reversed in
     * place yields ascending order, so stored 10, 20, 30 with timestemp 20 gives 20, 30.
     */
    public List<YoChatMessage> getMessages(String bareJID, long timestemp) {
        if (!initialized()) {
            Lg.e("YoChatMessageDao not initialized !");
            return null;
        }

        List<YoChatMessage> messages = null;

        QueryBuilder<YoChatMessage, Integer> qb = messageDaoOpe.queryBuilder();
        try {
            Where<YoChatMessage, Integer> where = qb.orderBy("Timestamp", false).where();
            where.eq("BareJID", bareJID);
            where.and();
            where.ge("Timestamp", timestemp);

            messages = where.query();

            if (messages != null) {
                Collections.reverse(messages);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }


        return messages;
    }

    //查询原始发送的消息
    public YoChatMessage queryOriginMessage(String stanzaId) {
        if (!initialized()) {
            Lg.e("YoChatMessageDao not initialized !");
            return null;
        }
        List<YoChatMessage> originMsgs = null;
        try {
            // Uses queryForEq on StanzaID and returns the first match; an empty list, a null list
            // or a SQLException all lead to null.
            originMsgs = messageDaoOpe.queryForEq("StanzaID", stanzaId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (originMsgs != null && originMsgs.size() > 0) {
            return originMsgs.get(0);
        }

        return null;
    }

    /**
     * Group chats add one per call, so a count of 2 becomes 3, while one-to-one chats set it to 1
     * however often they are called. The in-memory object is changed before the write, even if the
     * update then matches no row. Only an update count above 0 passes the changed message to
     * StatusReceiptMsgHandler.sendMessageUpdateEvent and returns true.
     */
    public boolean updateMessageReadReceipt(YoChatMessage originMsg, boolean isGroupChat) throws SQLException {
        //如果为群聊，则需要累加
        if (isGroupChat) {
            originMsg.readReceipt++;
        } else {
            originMsg.readReceipt = 1;
        }
        int result = messageDaoOpe.update(originMsg);
        if (result > 0) {
            StatusReceiptMsgHandler.sendMessageUpdateEvent(originMsg);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sorted ascending by Timestamp, so the oldest message of that type comes first; no limit is
     * applied.
     */
    public List<YoChatMessage> getMessagesForBareJIDAndMessageType(String bareJID, int messageType) {
        if (!initialized()) {
            Lg.e("YoChatMessageDao not initialized !");
            return null;
        }

        List<YoChatMessage> messages = null;

        QueryBuilder<YoChatMessage, Integer> qb = messageDaoOpe.queryBuilder();
        try {
            Where<YoChatMessage, Integer> where = qb.orderBy("Timestamp", true).where();
            where.eq("BareJID", bareJID);
            where.and();
            where.eq("MessageType", messageType);

            messages = where.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return messages;
    }

    //; add
    /**
     * @param _message
     * @return id of new message, -1 if failed, 0 if the dao is not initialized
     */
    public long addChatMessage(YoChatMessage _message) {
        if (!initialized()) {
            Lg.e("YoChatMessageDao not initialized !");
            return 0;
        }

        try {
            // geneId is read after create, so an id ORMLite filled in during the insert is what
            // the caller receives.
            if (messageDaoOpe.create(_message) == 1)
                return _message.geneId;
            else
                return -1;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return -1;
    }

    //; delete
    public boolean deleteMessage(YoChatMessage message) {
        // ORMLite deletes the row matching the message's id; true only when exactly one row was
        // removed.
        boolean result = false;
        if (!initialized()) {
            Lg.e("YoChatMessageDao not initialized !");
        } else {
            try {
                int entryCount = messageDaoOpe.delete(message);
                if (entryCount == 1) {
                    result = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * True only when exactly one row was deleted; zero or several matches return false, though any
     * matching rows are still removed. The parameter is an int here, while
     * queryChatMessageForMessageId takes a long.
     */
    public boolean deleteMessageForMessageId(int messageID) {
        boolean result = false;
        if (!initialized()) {
            Lg.e("YoChatMessageDao not initialized !");
        } else {
            try {
                DeleteBuilder<YoChatMessage, Integer> db = messageDaoOpe.deleteBuilder();
                Where<YoChatMessage, Integer> where = db.where();
                where.eq("MessageID", messageID);
                where.prepare();

                int entryCount = db.delete();
                if (entryCount == 1) {
                    result = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same exactly-one-row rule, matching on StanzaID equality.
     */
    public boolean deleteMessageWithStanzaId(String stanzaId) {
        boolean result = false;
        if (!initialized()) {
            Lg.e("YoChatMessageDao not initialized !");
        } else {
            try {
                DeleteBuilder<YoChatMessage, Integer> db = messageDaoOpe.deleteBuilder();
                Where<YoChatMessage, Integer> where = db.where();
                where.eq("StanzaID", stanzaId);
                where.prepare();

                int entryCount = db.delete();
                if (entryCount == 1) {
                    result = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Removes the whole conversation for bareJID, but a true result needs exactly one deleted row,
     * so a conversation of five messages is emptied yet reports false.
     */
    public boolean deleteMessageForBareJID(String bareJID) {
        boolean result = false;
        if (!initialized()) {
            Lg.e("YoChatMessageDao not initialized !");
        } else {
            try {
                DeleteBuilder<YoChatMessage, Integer> db = messageDaoOpe.deleteBuilder();
                Where<YoChatMessage, Integer> where = db.where();
                where.eq("BareJID", bareJID);
                where.prepare();

                int entryCount = db.delete();
                if (entryCount == 1) {
                    result = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The argument goes to LIKE as given with no % appended, so the caller must supply any
     * wildcards; otherwise only rows whose whole BareJID matches the pattern are deleted.
     */
    public boolean deleteMessageForLikeBareJID(String bareJID) {
        boolean result = false;
        if (!initialized()) {
            Lg.e("YoChatMessageDao not initialized !");
        } else {
            try {
                DeleteBuilder<YoChatMessage, Integer> db = messageDaoOpe.deleteBuilder();
                Where<YoChatMessage, Integer> where = db.where();
                where.like("BareJID", bareJID);
                where.prepare();

                int entryCount = db.delete();
                if (entryCount == 1) {
                    result = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    //; update
    public int updateMessage(YoChatMessage message) {
        if (!initialized()) {
            Lg.e("YoChatMessageDao not initialized !");
            return -1;
        }

        try {
            // Returns ORMLite's count of rows updated by id; -1 means the Dao is missing or the
            // update threw, so 0 is distinct and means no row matched.
            return messageDaoOpe.update(message);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return -1;
    }

    public YoChatMessage queryFirstForBareJID(String bareJID) {
        if (!initialized()) {
            Lg.e("YoChatMessageDao not initialized !");
            return null;
        }

        // Descending order makes queryForFirst return the newest message of the conversation.
        QueryBuilder<YoChatMessage, Integer> qb = messageDaoOpe.queryBuilder().orderBy("Timestamp", false);
        try {
            Where<YoChatMessage, Integer> where = qb.where();
            where.eq("BareJID", bareJID);
            return where.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public YoChatMessage queryChatMessageForMessageId(long messageID) {
        if (!initialized()) {
            Lg.e("YoChatMessageDao not initialized !");
            return null;
        }

        // Returns the first row whose MessageID equals the long argument, or null when none
        // matches or the query fails.
        QueryBuilder<YoChatMessage, Integer> qb = messageDaoOpe.queryBuilder();
        try {
            Where<YoChatMessage, Integer> where = qb.where();
            where.eq("MessageID", messageID);
            return where.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public YoChatMessage queryChatMessageWithStanzaId(String stanzaId) {
        if (!initialized()) {
            Lg.e("YoChatMessageDao not initialized !");
            return null;
        }

        // Gives the same first StanzaID match as queryOriginMessage, built with a query builder
        // instead of queryForEq.
        QueryBuilder<YoChatMessage, Integer> qb = messageDaoOpe.queryBuilder();
        try {
            Where<YoChatMessage, Integer> where = qb.where();
            where.eq("StanzaID", stanzaId);
            return where.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public List<YoChatMessage> queryUnplayedIncomingAudioMessage(String barejid, long fromTime) {
        if (!initialized()) {
            Lg.e("YoChatMessageDao not initialized !");
            return null;
        }

        List<YoChatMessage> unplayed = null;

        QueryBuilder<YoChatMessage, Integer> qb = messageDaoOpe.queryBuilder();
        try {
            // incoming audio messages (type 2) whose read state is below 2
            Where<YoChatMessage, Integer> where = qb.where();
            where.eq("BareJID", barejid)
                    .and()
                    .eq("IsOutgoing", false)
                    .and()
                    .eq("MessageType", 2)
                    .and()
                    .lt("ReadState", 2)
                    .and()
                    .ge("Timestamp", fromTime);
            // The chained and() calls join all five conditions; fromTime is inclusive, and with no
            // orderBy the row order is left to the database.
            unplayed = where.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return unplayed;
    }

    public void cleanAllData() {
        if (!initialized()) {
            Lg.e("YoChatMessageDao not initialized !");
            return;
        }
        try {
            // A delete builder without a where clause removes every stored message.
            messageDaoOpe.deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}

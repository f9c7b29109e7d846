/*
 * Stores chat contacts through an ORMLite Dao keyed by Integer: insert, update, exact and prefix
 * lookups and deletes on the BareJID column, and newest-first listings by Timestamp, optionally
 * only the unread ones. One eagerly created instance holds the Dao, which getInstance fetches from
 * DbHelper and keeps trying to fetch while it is null. Each data method first checks that the Dao
 * exists and otherwise calls Lg.e and returns 0, false, null or nothing. SQLExceptions are printed
 * and mapped to a failure value instead of reaching the caller.
 */
package com.synetix.joywok.dao;

import com.synetix.joywok.db.DbHelper;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.util.Lg;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class YoChatContactDao {

    /**
     * Null until init succeeds; initialized() treats null as the database being unavailable.
     */
    private Dao<YoChatContact, Integer> contactDaoOpe;

    private static YoChatContactDao mInstance = new YoChatContactDao();

    private YoChatContactDao() {
    }

    /**
     * Retries init on each call while the Dao is still null, so a database that was unavailable
     * earlier can still be picked up; once set, the Dao is reused.
     */
    public static YoChatContactDao getInstance() {
        if (!mInstance.initialized()) {
            mInstance.init();
        }
        return mInstance;
    }

    // helper
    private void init() {
        // Any exception is printed and leaves contactDaoOpe null, so the failure shows up later
        // through the uninitialized path rather than here.
        try {
            contactDaoOpe = DbHelper.getInstance().getYoChatContactDao();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean initialized() {
        return contactDaoOpe != null;
    }

    /**
     * Returns 0 when the Dao is missing and -1 when the insert fails or throws; contact.id is read
     * after create, so an id ORMLite filled in during the insert reaches the caller.
     */
    public int addContact(YoChatContact contact) {
        if (!initialized()) {
            Lg.e("YoChatContactDao not initialized !");
            return 0;
        }

        try {
            if (contactDaoOpe.create(contact) == 1) {
                return contact.id;
            } else
                return -1;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return -1;
    }

    public void deleteContact(YoChatContact contact) {
        if (!initialized()) {
            Lg.e("YoChatContactDao not initialized !");
            return;
        }

        try {
            contactDaoOpe.delete(contact);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The % appended to uid makes this a prefix match, e.g. "abc" matches both "abc" and "abc/x".
     * The result is true only when exactly one row was removed, so two matches are both deleted
     * yet false is returned.
     */
    public boolean deleteContactLikeBareJid(String uid) {
        boolean result = false;
        if (!initialized()) {
            Lg.e("YoChatContactDao not initialized !");
        } else {
            try {
                DeleteBuilder<YoChatContact, Integer> db = contactDaoOpe.deleteBuilder();
                Where<YoChatContact, Integer> where = db.where();
                where.like("BareJID", uid + "%");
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
     * Exact BareJID match, with the same exactly-one-row rule for a true result.
     */
    public boolean deleteContactForBareJid(String bareJID) {
        boolean result = false;
        if (!initialized()) {
            Lg.e("YoChatContactDao not initialized !");
        } else {
            try {
                DeleteBuilder<YoChatContact, Integer> db = contactDaoOpe.deleteBuilder();
                Where<YoChatContact, Integer> where = db.where();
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
     * Synchronized on the instance; returns ORMLite's count of rows updated by id, and 0 both when
     * the Dao is missing and on error.
     */
    public synchronized int updateContactInfo(YoChatContact contact) {
        if (!initialized()) {
            Lg.e("YoChatContactDao not initialized !");
            return 0;
        }

        try {
            return contactDaoOpe.update(contact);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public List<YoChatContact> queryAll() {
        if (!initialized()) {
            Lg.e("YoChatContactDao not initialized !");
            return null;
        }

        // Passing false sorts descending, so the newest Timestamp comes first.
        QueryBuilder<YoChatContact, Integer> qb = contactDaoOpe.queryBuilder();
        try {
            return qb.orderBy("Timestamp", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public List<YoChatContact> queryAllForUnread() {
        if (!initialized()) {
            Lg.e("YoChatContactDao not initialized !");
            return null;
        }

        // Newest first as in queryAll, keeping only contacts whose UnreadCount is strictly above
        // 0.
        QueryBuilder<YoChatContact, Integer> feedsBuilder = contactDaoOpe.queryBuilder();
        try {
            feedsBuilder.orderBy("Timestamp", false);

            Where<YoChatContact, Integer> where = feedsBuilder.where();
            where.gt("UnreadCount", 0);

            return where.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public YoChatContact getContact(String bareJID) {
        if (!initialized()) {
            Lg.e("YoChatContactDao not initialized !");
            return null;
        }

        // No order is set, so when several rows share a BareJID the one returned depends on the
        // database; null means no match, no Dao or an error.
        QueryBuilder<YoChatContact, Integer> qb = contactDaoOpe.queryBuilder();
        try {
            Where<YoChatContact, Integer> where = qb.where();
            where.eq("BareJID", bareJID);
            return where.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public YoChatContact getContactLikeBareJid(String uid) {
        if (!initialized()) {
            Lg.e("YoChatContactDao not initialized !");
            return null;
        }

        QueryBuilder<YoChatContact, Integer> qb = contactDaoOpe.queryBuilder();
        try {
            // Same prefix pattern as deleteContactLikeBareJid, returning only the first match.
            Where<YoChatContact, Integer> where = qb.where();
            where.like("BareJID", uid + "%");
            return where.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void cleanAllData() {
        if (!initialized()) {
            Lg.e("YoChatContactDao not initialized !");
            return;
        }

        try {
            // With no where clause the delete removes every contact row.
            contactDaoOpe.deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}

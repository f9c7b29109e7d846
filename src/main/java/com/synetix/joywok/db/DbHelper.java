/*
 * Creates, upgrades and hands out the app's single ORMLite-backed SQLite database, and caches one
 * DAO per entity table. init builds the shared instance and getInstance returns it, so init must
 * run first or callers get null; release and close drop it again. A new database goes through
 * onCreate, which creates all nine tables and seeds a system contact. An existing one goes through
 * onUpgrade, which applies every versioned step above the stored version in ascending order. The
 * DAO getters fill their fields lazily, close resets those fields, and cleanAllData rebuilds every
 * table empty.
 */
package com.synetix.joywok.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.entity.db.ChatRoom;
import com.synetix.joywok.entity.db.Domain;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.KeyValue;
import com.synetix.joywok.entity.db.MessageReceipt;
import com.synetix.joywok.entity.db.RelaContactDomain;
import com.synetix.joywok.entity.db.Statistics;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.util.Lg;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Database helper class used to create the database and provide DAO instances on API.
 * 注意：DB 相关操作不能写在 DbHelper 内部，需写在外部独立的 API 类中。
 */
public class DbHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file
    private static final String DATABASE_NAME = "Joywok.db";
    // any time you make changes to your database objects, you may have to increase the database
    // version
    private static final int DATABASE_VERSION = 11;

    /**
     * Process-wide instance: null until init runs, and null again after release or close.
     */
    private static DbHelper sDbHelper = null;

    public Context mAppContext;
    /**
     * Each cached DAO is filled on first use by its matching getter and cleared in close.
     */
    private Dao<YoChatContact, Integer> yoChatContactDao = null;
    private Dao<YoChatMessage, Integer> yoChatMessageDao = null;
    private Dao<MessageReceipt, Integer> messageReceiptDao = null;
    private Dao<Domain, String> mDomainDao = null;
    private Dao<GlobalContact, String> mGlobalContactDao = null;
    private Dao<RelaContactDomain, Integer> relaContactDomainDao = null;
    private Dao<ChatRoom, String> groupChatDao = null;
    private Dao<KeyValue, String> keyValueDao = null;
    private Dao<Statistics, Integer> statisticsDao = null;

    private DbHelper(Context context) {
        // Passing DATABASE_VERSION makes the Android open helper call onCreate for a new file, or
        // onUpgrade when the stored version is lower.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mAppContext = context;
    }

    /**
     * Synchronized so that concurrent callers cannot build two helpers. A new helper is built only
     * when none exists or the current one reports that it is not open.
     */
    public synchronized static void init(Context context) {
        if (sDbHelper == null || !sDbHelper.isOpen()) {
            sDbHelper = new DbHelper(context);
            // 数据库打开后先查询一次通讯录
            GlobalContactDao.getInstance().queryContact("");
        }
    }

    /**
     * Unlike init, this is not synchronized, and it closes only an open helper. close itself
     * already resets sDbHelper, so the assignment after it repeats that reset.
     */
    public static void release() {
        if (sDbHelper != null && sDbHelper.isOpen()) {
            sDbHelper.close();
            sDbHelper = null;
        }
    }

    /**
     * Returns null before init and after release or close, so callers depend on init having run.
     */
    public static DbHelper getInstance() {
        return sDbHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Runs only for a new database file, so it builds the whole current schema at once instead
        // of replaying the upgrade steps.
        createTables();
    }

    private void createTables() {
        try {
            // An SQLException from any create skips every step after it, including the system
            // contact seed; it is only logged, not rethrown.
            TableUtils.createTable(connectionSource, YoChatContact.class);
            TableUtils.createTable(connectionSource, YoChatMessage.class);
            TableUtils.createTable(connectionSource, ChatRoom.class);
            TableUtils.createTable(connectionSource, KeyValue.class);
            // new added at v5
            TableUtils.createTable(connectionSource, Domain.class);
            TableUtils.createTable(connectionSource, GlobalContact.class);
            TableUtils.createTable(connectionSource, RelaContactDomain.class);
            // new added at v8 YoChatMessage receipt.
            TableUtils.createTable(connectionSource, MessageReceipt.class);
            //create table for statistics at v9
            TableUtils.createTable(connectionSource, Statistics.class);
            // Seeding happens on first creation and again whenever cleanAllData calls
            // createTables.
            createSysContactOnCreate();
        } catch (SQLException e) {
            Lg.e("DbHelper/Can't create database/" +  e.getMessage());
            e.printStackTrace();
        }
    }

    private void dropTables() {
        try {
            // The true argument tells ORMLite to ignore errors such as a missing table, so
            // dropping a partly built schema carries on to the remaining tables.
            TableUtils.dropTable(connectionSource, YoChatContact.class, true);
            TableUtils.dropTable(connectionSource, YoChatMessage.class, true);
            TableUtils.dropTable(connectionSource, ChatRoom.class, true);
            TableUtils.dropTable(connectionSource, KeyValue.class, true);
            // new added at v5
            TableUtils.dropTable(connectionSource, Domain.class, true);
            TableUtils.dropTable(connectionSource, GlobalContact.class, true);
            TableUtils.dropTable(connectionSource, RelaContactDomain.class, true);
            TableUtils.dropTable(connectionSource, MessageReceipt.class, true);
            TableUtils.dropTable(connectionSource, Statistics.class, true);
        } catch (SQLException e) {
            Lg.e("DbHelper/Can't drop database/" +  e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connection, int oldVersion, int newVersion) {
        // Each step has its own if rather than else-if, so an old database replays every later
        // step in order. For example, oldVersion 7 runs V8, V9, V10 and V11.
        if (oldVersion < 3) {
            upgradeToV3(db, connection);
        }

        if (oldVersion < 4) {
            upgradeToV4(db, connection);
        }

        if (oldVersion < 5) {
            upgradeToV5(db, connection);
        }

        if (oldVersion < 6) {
            // From V6 on, steps receive oldVersion so they can tell whether a table predates this
            // upgrade pass and needs an ALTER, or was just rebuilt from its entity class by an
            // earlier step.
            upgradeToV6(db, connection, oldVersion);
        }

        if (oldVersion < 7) {
            upgradeToV7(db, connection, oldVersion);
        }

        if (oldVersion < 8) {
            upgradeToV8(db, connection, oldVersion);
        }

        if (oldVersion < 9) {
            upgradeToV9(db, connection);
        }

        if (oldVersion < 10) {
            //update to v10 add YoChatMessage field ReadState
            upgradeToV10(db, connection, oldVersion);
        }

        if (oldVersion < 11) {
            upgradeToV11(db, connection, oldVersion);
        }

    }

    private void upgradeToV3(SQLiteDatabase db, ConnectionSource connection) {
        // new added in v3
        try {
            TableUtils.createTable(connection, ChatRoom.class);
        } catch (SQLException e) {
            Lg.e("DbHelper/Can't upgradeToV3/" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void upgradeToV4(SQLiteDatabase db, ConnectionSource connection) {
        // new added in v4
        try {
            TableUtils.createTable(connection, KeyValue.class);
        } catch (SQLException e) {
            Lg.e("DbHelper/Can't upgradeToV4/" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void upgradeToV5(SQLiteDatabase db, ConnectionSource connection) {
        // new added in v5
        try {
            TableUtils.createTable(connection, Domain.class);
            TableUtils.createTable(connection, GlobalContact.class);
            TableUtils.createTable(connection, RelaContactDomain.class);
            // ChatRoom is dropped and recreated, which discards its rows; the new table takes its
            // columns from the entity class.
            TableUtils.dropTable(connection, ChatRoom.class, true);
            TableUtils.createTable(connection, ChatRoom.class);
        } catch (SQLException e) {
            Lg.e("DbHelper/Can't upgradeToV5/" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void upgradeToV6(SQLiteDatabase db, ConnectionSource connection, int oldVersion) {
        // new added in v6
        try {
            // The three contact tables are rebuilt empty, and the saved contact update time is
            // reset to 0 to match the emptied tables.
            TableUtils.dropTable(connection, Domain.class, true);
            TableUtils.dropTable(connection, GlobalContact.class, true);
            TableUtils.dropTable(connection, RelaContactDomain.class, true);
            TableUtils.createTable(connection, Domain.class);
            TableUtils.createTable(connection, GlobalContact.class);
            TableUtils.createTable(connection, RelaContactDomain.class);
            Preferences.saveInteger(Preferences.KEY.GLOBAL_CONTACT_UPDATED_TIME, 0);

            // add type for ChatRoom
            if (oldVersion >= 5) {
                // When oldVersion is below 5, upgradeToV5 has just rebuilt ChatRoom from the
                // entity class in this same pass, so the ALTER runs only for older ChatRoom
                // tables.
                final String alterSql = "ALTER TABLE ChatRoom ADD COLUMN type VARCHAR(0);";
                getGroupChatDao().executeRaw(alterSql);
            }
        } catch (SQLException e) {
            Lg.e("DbHelper/Can't upgradeToV6/" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void upgradeToV7(SQLiteDatabase db, ConnectionSource connection, int oldVersion) {
        // new added in v7
        try {
            // No earlier step recreates YoChatContact, so every older database needs these two
            // columns added by ALTER.
            getYoChatContactDao().executeRaw("ALTER TABLE YoChatContact ADD COLUMN IsTop SMALLINT;");
            getYoChatContactDao().executeRaw("ALTER TABLE YoChatContact ADD COLUMN TopTimestamp BIGINT;");
        } catch (SQLException e) {
            Lg.e("DbHelper/Can't upgradeToV7/" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void upgradeToV8(SQLiteDatabase db, ConnectionSource connection, int oldVersion) {
        // new added in v8
        try {
            TableUtils.createTable(connection, MessageReceipt.class);
            // %1$s is the table and %2$s the column. With YoChatMessage and StanzaID this yields
            // ALTER TABLE YoChatMessage ADD COLUMN StanzaID VARCHAR(0);.
            final String radioTemplate = "ALTER TABLE %1$s ADD COLUMN %2$s VARCHAR(0);";
            getYoChatMessageDao().executeRaw(String.format(radioTemplate, "YoChatMessage", "StanzaID"));
            final String template = "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER default(%3$d);";
            // Formatting with -1 produces INTEGER default(-1), so existing message rows read
            // ReadReceipt as -1.
            getYoChatMessageDao().executeRaw(String.format(template, "YoChatMessage", "ReadReceipt", -1));
            // Same rule as in upgradeToV6: below version 5, ChatRoom was rebuilt earlier in this
            // pass and already has its columns.
            if (oldVersion >= 5) {
                getGroupChatDao().executeRaw(String.format(template, "ChatRoom", "chat_num", 0));
            }
        } catch (SQLException e) {
            Lg.e("DbHelper/Can't upgradeToV8/" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void upgradeToV9(SQLiteDatabase db, ConnectionSource connection) {
        try {
            TableUtils.createTable(connection, Statistics.class);
        } catch (SQLException e) {
            Lg.e("DbHelper/Can't upgradeToV9/" + e.getMessage());
            // From V9 on, a failure is rethrown as a RuntimeException instead of only being
            // logged, which aborts the upgrade.
            throw new RuntimeException(e);
        }
    }

    private void upgradeToV10(SQLiteDatabase db, ConnectionSource connection, int oldVersion){
        try {
            final String radioTemplate = "ALTER TABLE %1$s ADD COLUMN %2$s INTERGER;";
            getYoChatMessageDao().executeRaw(String.format(radioTemplate, "YoChatMessage", "ReadState"));
        } catch (SQLException e) {
            Lg.e("DbHelper/Can't upgradeToV10/" + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    private void upgradeToV11(SQLiteDatabase db, ConnectionSource connection, int oldVersion) {
        //update to v11 add user_operation field to global_contacts
        if (oldVersion >= 6) {
            try {
                // When oldVersion is below 6, upgradeToV6 has already recreated the contact tables
                // from their entity classes in this pass, so the column is added only to older
                // tables.
                final String radioTemplate = "ALTER TABLE %1$s ADD COLUMN %2$s VARCHAR(0);";
                getGlobalContactDao().executeRaw(String.format(radioTemplate, "global_contacts", "user_operation"));
            } catch (SQLException e) {
                Lg.e("DbHelper/Can't upgradeToV11/" + e.getMessage());
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void close() {
        // Closes the connection only if it is open, then always clears the static instance and
        // every cached DAO, so the next getter call fetches a fresh DAO.
        if (isOpen()) {
            super.close();
        }

        sDbHelper = null;
        yoChatContactDao = null;
        yoChatMessageDao = null;
        mDomainDao = null;
        mGlobalContactDao = null;
        relaContactDomainDao = null;
        groupChatDao = null;
        keyValueDao = null;
        messageReceiptDao = null;
        statisticsDao = null;
    }

    /**
     * Drops and recreates every table, which also reseeds the system contact, then resets the
     * contact sync time to 0 through GlobalContactSyncHelper.
     */
    public void cleanAllData() {
        dropTables();
        createTables();
        GlobalContactSyncHelper.getInstance().setUpdatedTime(0);
    }

    //===================================================================================================
    // db helper method
    //===================================================================================================
    public Dao<YoChatContact, Integer> getYoChatContactDao() throws SQLException {
        // Each getter calls OrmLite's getDao once and reuses the result until close clears the
        // field.
        if (yoChatContactDao == null) {
            yoChatContactDao = getDao(YoChatContact.class);
        }
        return yoChatContactDao;
    }

    public Dao<MessageReceipt, Integer> getMessageReceiptDao() throws SQLException {
        if (messageReceiptDao == null) {
            messageReceiptDao = getDao(MessageReceipt.class);
        }
        return messageReceiptDao;
    }

    public Dao<YoChatMessage, Integer> getYoChatMessageDao() throws SQLException {
        if (yoChatMessageDao == null) {
            yoChatMessageDao = getDao(YoChatMessage.class);
        }
        return yoChatMessageDao;
    }

    public Dao<Domain, String> getDomainDao() throws SQLException {
        if (mDomainDao == null) {
            mDomainDao = getDao(Domain.class);
        }
        return mDomainDao;
    }

    public Dao<GlobalContact, String> getGlobalContactDao() throws SQLException {
        if (mGlobalContactDao == null) {
            mGlobalContactDao  = getDao(GlobalContact.class);
        }
        return mGlobalContactDao;
    }

    public Dao<RelaContactDomain, Integer> getRelaContactDomainDao() throws SQLException {
        if (relaContactDomainDao == null) {
            relaContactDomainDao = getDao(RelaContactDomain.class);
        }
        return relaContactDomainDao;
    }

    public Dao<ChatRoom, String> getGroupChatDao() throws SQLException {
        if (groupChatDao == null) {
            groupChatDao = getDao(ChatRoom.class);
        }
        return groupChatDao;
    }

    public Dao<KeyValue, String> getKeyValueDao() throws SQLException {
        if (keyValueDao == null) {
            keyValueDao = getDao(KeyValue.class);
        }
        return keyValueDao;
    }

    public Dao<Statistics, Integer> getStatisticsDao() throws SQLException {
        if (statisticsDao == null) {
            statisticsDao = getDao(Statistics.class);
        }
        return statisticsDao;
    }


    /**
     * Inserts a fixed system contact whose bareJID is system@app. followed by JWChatTool.DOMAIN.
     * Its texts are empty, its timestamp and unread count are zero, and notifications are not
     * disabled.
     */
    private void createSysContactOnCreate(){
        try {
            Dao<YoChatContact, Integer> contactDao = getYoChatContactDao();
            final YoChatContact contact = new YoChatContact();
            contact.bareJID = "system@app." + JWChatTool.DOMAIN;
            contact.name = "";
            contact.avatar = "";
            contact.messageFromJID = "";
            contact.messageBody = "";
            contact.isOutgoing = false;
            contact.timestamp = 0L;
            contact.unreadCount = 0;
            contact.disableNotify = false;
            contact.draft = "";

            // A failure here is only printed, not logged through Lg. It does not undo the tables,
            // which are already created by then.
            contactDao.create(contact);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


}

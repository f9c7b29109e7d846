/*
 * Maps one conversation entry in the YoChatContact table through ORMLite. Each row keeps the
 * peer's bare JID and the latest message, with its sender, body, direction and time. It also keeps
 * UI state per conversation: pinning and its time, unread count, muted notifications, priority,
 * type, whether names are shown, background and an unsent draft. The integer id is generated on
 * insert.
 */
package com.synetix.joywok.entity.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "YoChatContact")
public class YoChatContact implements Serializable {

    public static final String TABLE_NAME = "YoChatContact";
    public static final String FIELD_ID = "ContactID";
    public static final String FIELD_NAME = "ContactName";
    public static final String FIELD_AVATAR = "ContactAvatar";
    public static final String FIELD_BARE_JID = "BareJID";
    public static final String FIELD_MSG_FROM_JID = "MessageFromJID";
    public static final String FIELD_MSG_BODY = "MessageBody";
    public static final String FIELD_IS_OUTGOING = "IsOutgoing";
    public static final String FIELD_IS_TOP = "IsTop";
    public static final String FIELD_TIMESTAMP = "Timestamp";
    public static final String FIELD_TOP_TIMESTAMP = "TopTimestamp";
    public static final String FIELD_UNREAD_COUNT = "UnreadCount";
    public static final String FIELD_DRAFT = "ContactDraft";
    public static final String FIELD_DISABLE_NOTIFY = "ContactDisableNoti";
    public static final String FIELD_PRIORITY = "ContactPriority";
    public static final String FIELD_TYPE = "ContactType";
    public static final String FIELD_CAN_SHOWNAME = "ContactShowName";
    public static final String FIELD_BACKGROUNP = "ContactBackground";

    /**
     * Stays 0 until ORMLite inserts the row and writes back the key the database generated.
     */
    @DatabaseField(columnName = FIELD_ID, generatedId = true)
    public int id = 0;

    @DatabaseField(columnName = FIELD_NAME)
    public String name = null;

    @DatabaseField(columnName = FIELD_AVATAR)
    public String avatar = null;

    /**
     * The bare JID, the sender JID and the message body all reject null, so each must be set
     * before a create or update. An empty string is accepted where there is no message yet.
     */
    @DatabaseField(columnName = FIELD_BARE_JID, canBeNull = false)
    public String bareJID = null;

    @DatabaseField(columnName = FIELD_MSG_FROM_JID, canBeNull = false)
    public String messageFromJID = null;

    @DatabaseField(columnName = FIELD_MSG_BODY, canBeNull = false)
    public String messageBody = null;

    @DatabaseField(columnName = FIELD_IS_OUTGOING)
    public boolean isOutgoing = false;

    @DatabaseField(columnName = FIELD_TIMESTAMP)
    public long timestamp = 0;

    @DatabaseField(columnName = FIELD_IS_TOP)
    public boolean isTop = false; //置顶与否

    @DatabaseField(columnName = FIELD_TOP_TIMESTAMP)
    public long topTimestamp = 0; //置顶时的时间戳

    /**
     * Only stores the count. Increments and resets are left to the code that updates the row.
     */
    @DatabaseField(columnName = FIELD_UNREAD_COUNT)
    public int unreadCount = 0;

    @DatabaseField(columnName = FIELD_DISABLE_NOTIFY)
    public boolean disableNotify = false;

    @DatabaseField(columnName = FIELD_PRIORITY)
    public int priority = 0;

    @DatabaseField(columnName = FIELD_TYPE)
    public int type = 0;

    @DatabaseField(columnName = FIELD_CAN_SHOWNAME)
    public boolean canShowName = false;

    @DatabaseField(columnName = FIELD_BACKGROUNP)
    public String background = null;

    /**
     * Text typed but not sent in this conversation. null means there is no draft.
     */
    @DatabaseField(columnName = FIELD_DRAFT)
    public String draft = null;

}

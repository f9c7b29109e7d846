/*
 * Maps a read receipt for a chat message through ORMLite. A receipt ties the id of the original
 * message to the user who read it, optionally inside a group, with a status and timestamp. The
 * handled flag records whether local code has already acted on the receipt.
 */
package com.synetix.joywok.entity.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Chat Message Receipt,已读回执
 */
@DatabaseTable(tableName = "MessageReceipt")
public class MessageReceipt {
    public static final String TABLE_NAME = "MessageReceipt";
    public static final String FIELD_ID = "id";
    public static final String FIELD_ORIGIN_MSG_ID = "origin_id";
    public static final String FIELD_USER_ID = "user_id";
    public static final String FIELD_GROUP_ID = "group_id";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_TIMESTAMP = "timestamp";
    public static final String FIELD_HANDLE_FLAG = "handle_flag";
    
    public static final String RECEIPT_TYPE_CHAT = "chat";
    public static final String RECEIPT_TYPE_GROUP_CHAT = "groupchat";

    public static final int HANDLE_FLAG_HANDLED = 0;     // 已处理
    public static final int HANDLE_FLAG_UN_HANDLE = 1;   // 未处理

    @DatabaseField(columnName = FIELD_ID, id = true)
    public String id = null;

    /**
     * Together with userId it forms a unique combination, so the table holds at most one receipt
     * per message per user.
     */
    @DatabaseField(columnName = FIELD_ORIGIN_MSG_ID, canBeNull = false, uniqueCombo = true)
    public String originId = null;

    @DatabaseField(columnName = FIELD_USER_ID, canBeNull = false, uniqueCombo = true)
    public String userId = null;

    @DatabaseField(columnName = FIELD_GROUP_ID)
    public String groupId = null;

    @DatabaseField(columnName = FIELD_STATUS)
    public String status = null;

    @DatabaseField(columnName = FIELD_TIMESTAMP)
    public long timestamp = 0;

    @DatabaseField(columnName = FIELD_HANDLE_FLAG)
    public int handleFlag = 0; //0:已处理 1:未处理

    public MessageReceipt() {

    }

    /**
     * Leaves groupId null and handleFlag 0, which means handled. Callers use setGroupId and
     * setHandleFlag for other values.
     */
    public MessageReceipt(String id, String originId, String uid, String status, long timestamp) {
        this.id = id;
        this.originId = originId;
        this.userId = uid;
        this.status = status;
        this.timestamp = timestamp;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Normalizes any input to one of the two constants. 0 stays HANDLE_FLAG_HANDLED, and every
     * other value, such as 5 or -1, becomes HANDLE_FLAG_UN_HANDLE.
     */
    public void setHandleFlag(int flag) {
        this.handleFlag = (flag == 0) ? 0 : HANDLE_FLAG_UN_HANDLE;
    }
}

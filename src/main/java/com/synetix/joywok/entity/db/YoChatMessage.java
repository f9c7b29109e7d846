/*
 * Maps one chat message in the YoChatMessage table through ORMLite. Each row keeps the
 * conversation's bare JID, the sender JID, the raw packet, a parsed body, a type, a direction, a
 * timestamp, a delivery state, read-receipt progress and a local read state. tempMessage and
 * newMsgDividingLine have no column, so they exist only in memory. Equality and hashing use only
 * the generated row id.
 */
package com.synetix.joywok.entity.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "YoChatMessage")
public class YoChatMessage implements Serializable {

    public static final String TABLE_NAME = "YoChatMessage";
    public static final String FIELD_ID = "MessageID";
    public static final String FIELD_STANZA_ID = "StanzaID";
    public static final String FIELD_BareJID = "BareJID";
    public static final String FIELD_MSG_FROM_JID = "MessageFromJID";
    public static final String FIELD_MSG_BODY = "MessageBody";
    public static final String FIELD_PACKET = "MessagePacket";
    public static final String FIELD_TYPE = "MessageType";
    public static final String FIELD_IS_OUTGOING = "IsOutgoing";
    public static final String FIELD_TIMESTAMP = "Timestamp";
    public static final String FIELD_STATE = "MessageState";
    public static final String FIELD_READ_RECEIPT = "ReadReceipt";
    public static final String FIELD_HAS_READ = "ReadFlag";
    public static final String FIELD_READ_STATE = "ReadState";
    /**
     * Values for the type column. Only MESSAGE_TYPE_STATUS reaches 8, and the order does not match
     * the field groups in TempMessage.
     */
    public static final int MESSAGE_TYPE_TEXT = 0;
    public static final int MESSAGE_TYPE_FILE = 1;
    public static final int MESSAGE_TYPE_AUDIO = 2;
    public static final int MESSAGE_TYPE_PUB = 3;
    public static final int MESSAGE_TYPE_NOTIFICATION = 4;
    public static final int MESSAGE_TYPE_LOCATION = 5;
    public static final int MESSAGE_TYPE_LINK = 6;
    public static final int MESSAGE_TYPE_EVENTS = 7;
    public static final int MESSAGE_TYPE_STATUS = 8;
    public static final int MESSAGE_STATE_SUCCESS = 0;
    public static final int MESSAGE_STATE_FAILED = 1;
    public static final int MESSAGE_STATE_SEND_OBJ_FAILED = 2;

    /**
     * The special receipt values are negative: -1 when no receipt is needed, -2 when every
     * recipient has read. 0 means receipts are still outstanding.
     */
    public static final int READ_RECEIPT_NO_NEED = -1;
    public static final int READ_RECEIPT_UN_DONE = 0;
    public static final int READ_RECEIPT_ALL_READ = -2;

    public static final int READ_STATE_ORIGIN = 0; //初始状态
    public static final int READ_STATE_SHOWED = 1; //显示过
    /**
     * Audio and video count as read only once played, not when first shown. READ_STATE_SHOWED
     * alone is not enough for them.
     */
    public static final int READ_STATE_MEDIA_PLAYED = 2; //音频或视频播放过 才是已读

    /**
     * Stays 0 until inserted, and equals and hashCode depend on it.
     */
    @DatabaseField(columnName = FIELD_ID, generatedId = true)
    public long geneId = 0;

    /**
     * The only column here allowed to be null. The packet, body and both JIDs must be set before
     * saving.
     */
    @DatabaseField(columnName = FIELD_STANZA_ID, canBeNull = true)
    public String stanzaId = null;

    @DatabaseField(columnName = FIELD_BareJID, canBeNull = false)
    public String bareJID = null;

    @DatabaseField(columnName = FIELD_MSG_FROM_JID, canBeNull = false)
    public String fromJID = null;

    @DatabaseField(columnName = FIELD_PACKET, canBeNull = false)
    public String msgPacket = null;

    @DatabaseField(columnName = FIELD_TYPE)
    public int type = 0;

    @DatabaseField(columnName = FIELD_IS_OUTGOING)
    public boolean isOutgoing = false;

    @DatabaseField(columnName = FIELD_MSG_BODY, canBeNull = false)
    public String msgBody = null;

    @DatabaseField(columnName = FIELD_TIMESTAMP)
    public long timestamp = 0;

    @DatabaseField(columnName = FIELD_HAS_READ)
    public boolean hasRead = false;

    @DatabaseField(columnName = FIELD_STATE)
    public int state = MESSAGE_STATE_SUCCESS;

    /**
     * Defaults to needing no receipt. Code that wants receipts has to set READ_RECEIPT_UN_DONE.
     */
    @DatabaseField(columnName = FIELD_READ_RECEIPT)
    public int readReceipt = READ_RECEIPT_NO_NEED;

    @DatabaseField(columnName = FIELD_READ_STATE)
    public int readState = READ_STATE_ORIGIN;

    //临时消息实体
    public TempMessage tempMessage = new TempMessage();

    /**
     * 是否为新消息的临界线
     */
    public boolean newMsgDividingLine = false;

    @Override
    public boolean equals(Object o) {
        // The instanceof check already rejects null. Two messages are equal when their geneId
        // matches, whatever their contents. This means any two messages not yet inserted, both
        // with geneId 0, count as equal.
        if (o == null || !(o instanceof YoChatMessage)) {
            return false;
        }
        YoChatMessage other = (YoChatMessage) o;
        return this.geneId == other.geneId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int with XOR of its high and low halves, the same way
        // Long.hashCode does. For example, geneId 0x100000001 gives 1 ^ 1 = 0.
        return (int) (geneId ^ (geneId >>> 32));
    }

}

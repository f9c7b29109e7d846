/*
 * Maps the Statistics table through ORMLite. Each row holds a user id, a start and stop time, and
 * a status code. The row id is generated on insert.
 */
package com.synetix.joywok.entity.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Statistics")
public class Statistics {

    public static final String TABLE_NAME = "Statistics";

    public static final String FIELD_ID = "ContactID";
    public static final String FIELD_UID = "UserID";
    public static final String FIELD_START_TIME = "StartTime";
    public static final String FIELD_STOP_TIME = "StopTime";
    public static final String FIELD_STATUS = "Status";

    /**
     * Stays 0 until ORMLite inserts the row and writes the generated key back.
     */
    @DatabaseField(columnName = FIELD_ID, generatedId = true)
    public long geneId = 0;

    @DatabaseField(columnName = FIELD_UID)
    public String uid;

    /**
     * Both time columns reject null, but as primitive longs they always hold a value; an unset one
     * is saved as 0.
     */
    @DatabaseField(columnName = FIELD_START_TIME, canBeNull = false)
    public long startTime;

    @DatabaseField(columnName = FIELD_STOP_TIME, canBeNull = false)
    public long stopTime;

    @DatabaseField(columnName = FIELD_STATUS)
    public int status;

}

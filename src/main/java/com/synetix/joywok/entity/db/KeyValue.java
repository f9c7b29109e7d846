/*
 * Maps the KeyValues table through ORMLite as plain string pairs. The key column is the primary
 * key, so each key has at most one row.
 */
package com.synetix.joywok.entity.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "KeyValues")
public class KeyValue {

    public static final String TABLE_NAME = "KeyValues";

    public static final String FIELD_KEY = "key";
    public static final String FIELD_VALUE = "value";

    @DatabaseField(columnName = FIELD_KEY, id = true)
    public String key = null;

    @DatabaseField(columnName = FIELD_VALUE)
    public String value = null;

    public KeyValue() {

    }

    /**
     * Fills both columns directly. The no-argument constructor above leaves both null, which
     * ORMLite needs in order to build rows when it reads them.
     */
    public KeyValue(String k, String v) {
        this.key = k;
        this.value = v;
    }
}

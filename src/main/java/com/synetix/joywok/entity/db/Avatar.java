/*
 * ORMLite table holding a large and a small avatar URL pair under a generated integer key. The
 * large URL column is marked uniqueCombo, and it is the only column so marked.
 */
package com.synetix.joywok.entity.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Avatar.TABLE_NAME)
public class Avatar {

    public static final String FIELD_ID = "id";
    public static final String FIELD_LARGE = "avatar_l";
    public static final String FIELD_SMALL = "avatar_s";

    public static final String TABLE_NAME = "avatars";

    @DatabaseField(columnName = FIELD_ID, generatedId = true)
    private transient int id = 0;

    @DatabaseField(columnName = FIELD_LARGE, uniqueCombo = true)
    public String avatar_l = null;

    @DatabaseField(columnName = FIELD_SMALL)
    public String avatar_s = null;

}

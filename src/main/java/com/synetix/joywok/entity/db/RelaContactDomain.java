/*
 * Link table between contacts and domains. Each row pairs one domain id with one GlobalContact,
 * and together the two must be unique.
 */
package com.synetix.joywok.entity.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "rela_obj_domain")
public class RelaContactDomain {
    public static final String TABLE_NAME = "rela_obj_domain";
    public static final String FIELD_ID = "id";
    public static final String FIELD_DOMAIN = "domain_id";
    public static final String FIELD_CONTACT = "contact_id";

    /**
     * Generated by the database and excluded from Java serialization.
     */
    @DatabaseField(columnName = FIELD_ID, generatedId = true)
    private transient int id = 0;

    @DatabaseField(columnName = FIELD_DOMAIN, canBeNull = false, index = true, uniqueCombo = true)
    public String domainId = null;

    /**
     * ORMLite stores only the contact's id here. With foreignAutoRefresh false, a loaded row's
     * contact has just its id set until it is refreshed.
     */
    @DatabaseField(columnName = FIELD_CONTACT, foreign = true, foreignAutoRefresh = false, canBeNull = false, index = true,
                   uniqueCombo = true)
    public GlobalContact contact = null;
}

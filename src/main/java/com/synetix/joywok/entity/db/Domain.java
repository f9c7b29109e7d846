/*
 * ORMLite record for a domain. Only id, name, entdomainId and extraJson are real columns. logo,
 * type, descr, domain, privacy, uid and add_member travel inside extraJson through
 * serializeExtraField and deserializeExtraField. entdomain, apps, role and msg_num are held in
 * memory only.
 */
package com.synetix.joywok.entity.db;

import android.text.TextUtils;

import com.synetix.joywok.data.JMDomain;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = Domain.TABLE_NAME)
public class Domain {
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_ENTERPRISE_DOMAIN_ID = "entdomain_id";
    public final static String FIELD_EXTRA_JSON = "extra_json";

    public static final String TABLE_NAME = "domains";

    @DatabaseField(columnName = FIELD_ID, id = true)
    public String id = null;

    @DatabaseField(columnName = FIELD_NAME)
    public String name = null;

    @DatabaseField(columnName = FIELD_ENTERPRISE_DOMAIN_ID)
    public String entdomainId = null;

    @DatabaseField(columnName = FIELD_EXTRA_JSON)
    public String extraJson = null;

    public Domain entdomain = null;

    public String type = null;
    public String descr = null;
    public String privacy = null;
    public int add_member = 0;
    public String logo = null;
    public String domain = null;
    public String uid;

    public String apps = null;

    public int role = 0;
    public int msg_num = 0;


    /**
     * Must be called after changing any of the packed fields and before saving, or extraJson keeps
     * its old value. Empty strings are left out, but add_member is always written.
     */
    public void serializeExtraField() {
        JSONObject objs = new JSONObject();
        try {
            if (!TextUtils.isEmpty(logo)) {
                objs.put("logo", logo);
            }
            if (!TextUtils.isEmpty(type)) {
                objs.put("type", type);
            }

            if (!TextUtils.isEmpty(descr)) {
                objs.put("descr", descr);
            }

            if (!TextUtils.isEmpty(domain)) {
                objs.put("domain", domain);
            }

            if (!TextUtils.isEmpty(privacy)) {
                objs.put("privacy", privacy);
            }

            if (!TextUtils.isEmpty(uid)) {
                objs.put("uid", uid);
            }
            objs.put("add_member", add_member);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        extraJson = objs.toString();
    }

    /**
     * optString returns an empty string for a missing key, so fields absent from the JSON come
     * back as "" rather than null. A missing add_member becomes 0. A null or empty extraJson
     * leaves all fields unchanged.
     */
    public void deserializeExtraField() {
        if (!TextUtils.isEmpty(extraJson)) {
            try {
                JSONObject json = new JSONObject(extraJson);
                logo = json.optString("logo");
                type = json.optString("type");
                descr = json.optString("descr");
                domain = json.optString("domain");
                privacy = json.optString("privacy");
                uid = json.optString("uid");
                add_member = json.optInt("add_member");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies a JMDomain and packs the extra fields at once, so the result is ready to save.
     */
    public static Domain getDomain(JMDomain mDomain) {
        Domain domain = new Domain();
        domain.id = mDomain.id;
        domain.name = mDomain.name;
        if (mDomain.entdomain != null) {
            domain.entdomainId = mDomain.entdomain.id;
        }
        domain.logo = mDomain.logo;
        domain.type = mDomain.type;
        domain.descr = mDomain.descr;
        domain.domain = mDomain.domain;
        domain.privacy = mDomain.privacy;
        domain.uid = mDomain.uid;
        // add_member arrives as a string and is parsed as a decimal integer.
        domain.add_member = Integer.parseInt(mDomain.add_member);
        domain.serializeExtraField();
        return domain;
    }

}

/*
 * User record, also used for other addressable objects, with equality and hashing on the id
 * ignoring case. It derives a numeric object type from the type string, validates nested domains
 * and departments, and converts to and from GlobalContact.
 */
package com.synetix.joywok.data;

import android.util.Log;

import com.synetix.joywok.entity.db.GlobalContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JMUser extends JMData {
    private static final long serialVersionUID = 1L;
    /**
     * Type codes are distinct powers of two, with None as 0.
     */
    public static final int JMObjectTypeNone = 0;
    public static final int JMObjectTypeUser = 1;
    public static final int JMObjectTypeTask = 2;
    public static final int JMObjectTypeProject = 4;
    public static final int JMObjectTypeGroup = 8;
    public static final int JMObjectTypeDept = 16;

    public String id;
    public String name;
    public String pinyin = "";
    public String logo;
    public JMAvatar avatar;
    public JMDomain[] domain;
    public JMDepartment[] depts;
    public String level;
    public String title;
    public String email;
    public String desc;
    public String type;
    public String operation = null;

    /**
     * Cached numeric form of type; it stays JMObjectTypeNone until getType_enum, validateMember or
     * setType_enum sets it.
     */
    private int type_enum = JMObjectTypeNone;
    public JMRelation relation;
    public String url;
    public int local_drawable;
    public String tel;
    public String bindmobile;
    public String salt;
    public long group_voice_id;
    public JMRole roles;
    public JMDomain last_extdomain;
    public JMContact[] contact;

    /**
     * Null, another class or a null id on this side all give false.
     */
    public boolean equals(Object obj) {
        return obj != null && (JMUser.class.isAssignableFrom(obj.getClass()))
                && id != null && id.equalsIgnoreCase(((JMUser) obj).id);
    }

    /**
     * Lower-cases with Locale.ROOT to follow the case-insensitive equals; a null id hashes to 0.
     */
    public int hashCode() {
        return id == null ? 0 : id.toLowerCase(Locale.ROOT).hashCode();
    }

    public void setType_enum(int t) {type_enum = t;}

    /**
     * Resolves only while the cached value is None. Example: type "JW_N_TASK" gives 2, which is
     * cached. An unknown or null type returns 0 and is resolved again on the next call. A value
     * already set wins even if type later changes.
     */
    public int getType_enum() {
        if ((type_enum == JMObjectTypeNone) && (type != null)) {
            if (type.equalsIgnoreCase("jw_n_user")) {
                type_enum = JMObjectTypeUser;
            } else if (type.equalsIgnoreCase("jw_n_task")) {
                type_enum = JMObjectTypeTask;
            } else if (type.equalsIgnoreCase("jw_n_project")) {
                type_enum = JMObjectTypeProject;
            } else if (type.equalsIgnoreCase("jw_n_group")) {
                type_enum = JMObjectTypeGroup;
            } else if (type.equalsIgnoreCase("jw_n_dept")) {
                type_enum = JMObjectTypeDept;
            }
        }

        return type_enum;
    }

    /**
     * Unlike getType_enum, overwrites type_enum whenever type is non-null, and returns false on an
     * unknown type before touching domains, departments or the parent. A null type passes. Results
     * from nested domains and departments are ignored; only the parent's result decides the return
     * value.
     */
    @Override
    public boolean validateMember(){
        boolean ret = true;
        if (type != null) {
            if (type.equalsIgnoreCase("jw_n_user")) {
                type_enum = JMObjectTypeUser;
            } else if (type.equalsIgnoreCase("jw_n_task")) {
                type_enum = JMObjectTypeTask;
            } else if (type.equalsIgnoreCase("jw_n_project")) {
                type_enum = JMObjectTypeProject;
            } else if (type.equalsIgnoreCase("jw_n_group")) {
                type_enum = JMObjectTypeGroup;
            } else if (type.equalsIgnoreCase("jw_n_dept")) {
                type_enum = JMObjectTypeDept;
            } else {
                Log.v("", String.format("JM Validation: Invalid 'type' field in class %s.", getClass().getName()));
                return false;
            }
        }
        if(domain != null) {
            for (JMDomain d : domain) {
                d.validateMember();
            }
        }
        if(depts != null) {
            for (JMDepartment d : depts) {
                d.validateMember();
            }
        }
        ret = ret && super.validateMember();
        return ret;
    }

    /**
     * The contact is always typed jw_n_user, whatever this object's type is. avatar_l and avatar_s
     * come from the avatar when present, and the avatar and relation references are shared rather
     * than copied.
     */
    public GlobalContact toGlobalContact() {
        GlobalContact contact = new GlobalContact();
        contact.id = this.id;
        contact.type = "jw_n_user";
        contact.name = this.name;
        contact.pinyin = this.pinyin;
        contact.email = this.email;
        contact.title = this.title;
        contact.avatar = this.avatar;
        contact.avatar_l = avatar != null ? avatar.avatar_l : null;
        contact.avatar_s = avatar != null ? avatar.avatar_s : null;
        contact.operation = operation;
        contact.relation = relation;
        return contact;
    }

    /**
     * Returns an empty list for null or empty input; otherwise each contact's getUser result is
     * added in order.
     */
    public static ArrayList<JMUser> fromGlobalContacts(List<GlobalContact> contacts) {
        ArrayList<JMUser> jmUsers = new ArrayList<>();
        if (contacts != null && contacts.size() > 0) {
            for (GlobalContact contact : contacts) {
                jmUsers.add(contact.getUser());
            }
        }
        return jmUsers;
    }
}

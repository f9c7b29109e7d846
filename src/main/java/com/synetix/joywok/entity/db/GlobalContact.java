/*
 * Maps one row of the global_contacts table through ORMLite. A row is a user, department, group,
 * project or task, keyed by a string id and tagged by its type string. For user rows, the contact
 * array and avatar object have no column, so onPersistence copies them into contact_json and the
 * two avatar columns, and it has to run before a save for them to be kept. After a load,
 * getContactArray and fixUserAvatar rebuild those objects. getUser and getContact convert to and
 * from JMUser, and parseIntTypeMask turns DataType bits into type tags; equality follows the id
 * ignoring case, and sorting follows pinyin.
 */
package com.synetix.joywok.entity.db;

import android.text.TextUtils;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMAvatar;
import com.synetix.joywok.data.JMContact;
import com.synetix.joywok.data.JMDepartment;
import com.synetix.joywok.data.JMRelation;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.global.ObjCache;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 全局联系人的Model
 */
@DatabaseTable(tableName = "global_contacts")
public class GlobalContact implements Serializable, Comparable {
    
    /*
     * jw_n_user
        jw_n_dept
        jw_n_group
        jw_n_project
        jw_n_task
     */
    public static final String CONTACT_TYPE_USER = "jw_n_user";
    public static final String CONTACT_TYPE_DEPT = "jw_n_dept";
    public static final String CONTACT_TYPE_GROUP = "jw_n_group";
    public static final String CONTACT_TYPE_PROJECT = "jw_n_project";
    public static final String CONTACT_TYPE_TASK = "jw_n_task";
    public static final String CONTACT_TYPE_DEPTGROUP = "jw_n_deptgroup";

    public static final String TABLE_NAME = "global_contacts";
    public static final String FIELD_ID = "id";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_NAME_PINYIN = "name_pinyin";
    public static final String FIELD_CONTACT_JSON = "contact_json";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DEPT_PARENT = "parent_id";
    public static final String FIELD_LOGO = "logo";
    public static final String FIELD_AVATAR_LARGE = "avatar_l";
    public static final String FIELD_AVATAR_SMALL = "avatar_s";
    public static final String FIELD_TAL_LINE = "tagline";
    public static final String FIELD_DEPT_NAME = "dept_name";
    public static final String FIELD_USER_OPERATION = "user_operation";
    public static final String FIELD_NO_SAME_DOMAIN = "no_same_domain";

    /**
     * Bit flags, one per contact type, that callers can OR together and decode with
     * parseIntTypeMask. ALL is 0b11111, which is 31. CONTACT_TYPE_DEPTGROUP has no bit here, so no
     * mask can select it.
     */
    public static class DataType {
        public static int USER = 0b1;
        public static int DEPT = 0b10;
        public static int GROUP = 0b100;
        public static int PROJECT = 0b1000;
        public static int TASK = 0b10000;
        public static int ALL = USER | DEPT | GROUP | PROJECT | TASK;
    }

    /**
     * The string primary key. equals compares it ignoring case, and hashCode folds case to match.
     */
    @DatabaseField(columnName = FIELD_ID, id = true)
    public String id = null;

    @DatabaseField(columnName = FIELD_TYPE, canBeNull = false, index = true)
    public String type = null;

    @DatabaseField(columnName = FIELD_NAME, canBeNull = false, index = true)
    public String name = null;

    /**
     * This column cannot be null and is indexed. compareTo sorts by it, and an empty value sorts
     * last.
     */
    @DatabaseField(columnName = FIELD_NAME_PINYIN, canBeNull = false, index = true)
    public String pinyin = null;

    /**
     * The contact array in JSON form. onPersistence writes it only for user rows and only while it
     * is still empty, so once it is set, later changes to contact are not written back by that
     * method.
     */
    @DatabaseField(columnName = FIELD_CONTACT_JSON)
    public String contact_json = null;

    @DatabaseField(columnName = FIELD_EMAIL)
    public String email = null;

    @DatabaseField(columnName = FIELD_TITLE)
    public String title = null;

    @DatabaseField(columnName = FIELD_DEPT_PARENT)
    public String parent_id = null;

    @DatabaseField(columnName = FIELD_LOGO)
    public String logo =null;

    @DatabaseField(columnName = FIELD_AVATAR_LARGE)
    public String avatar_l = null;

    @DatabaseField(columnName = FIELD_AVATAR_SMALL)
    public String avatar_s = null;

    @DatabaseField(columnName = FIELD_TAL_LINE)
    public String tagline = null;

    @DatabaseField(columnName = FIELD_DEPT_NAME)
    public String dept_name = null;

    @DatabaseField(columnName = FIELD_USER_OPERATION)
    public String operation = null;

    @DatabaseField(columnName = FIELD_NO_SAME_DOMAIN)
    public boolean noSameDomain = false;

    /**
     * This field and the ones down to relation carry no DatabaseField annotation, so ORMLite
     * neither stores nor loads them. After a query they hold their defaults until code such as
     * fixUserAvatar or getContactArray fills them in.
     */
    public JMAvatar avatar = null;

    public int del_flag = 0;

    public List<String> domain_ids = null;

    //此字段不在数据库中保存，而作为临时转换数据表格等用之可使用，需要时在注意初始化
    public JMContact[] contact = null;

    public JMRelation relation = null;

    public GlobalContact() {

    }

    /**
     * Only acts on user rows. It serializes contact into contact_json when the JSON is empty and
     * contact is set. Whenever avatar is present, it overwrites avatar_l and avatar_s from it.
     */
    public void onPersistence() {
        if (CONTACT_TYPE_USER.equals(this.type)) {
            if (TextUtils.isEmpty(this.contact_json) && this.contact != null) {
                this.contact_json = ObjCache.GLOBAL_GSON.toJson(this.contact);
            }

            if (this.avatar != null) {
                this.avatar_l = this.avatar.avatar_l;
                this.avatar_s = this.avatar.avatar_s;
            }
        }
    }

    /**
     * Lazily decodes contact_json with the shared Gson into a JMContact array and caches it in
     * contact. Later calls return the cached array without parsing again. It returns null when
     * both contact and contact_json are empty.
     */
    public JMContact[] getContactArray() {
        if (this.contact == null && !TextUtils.isEmpty(this.contact_json)) {
            Type arrayType = new TypeToken<JMContact[]>() {
            }.getType();
            this.contact = ObjCache.GLOBAL_GSON.fromJson(this.contact_json, arrayType);
        }
        return this.contact;
    }

    /**
     * Keeps the avatar object and the two avatar columns in step for user rows. With no object, it
     * builds one from the columns, which may themselves be null. With an object but a null
     * avatar_l, it copies both sizes from the object into the columns. When both already exist,
     * nothing changes.
     */
    public void fixUserAvatar() {
        if (CONTACT_TYPE_USER.equals(this.type)) {
            if (this.avatar == null) {
                this.avatar = new JMAvatar();
                this.avatar.avatar_l = this.avatar_l;
                this.avatar.avatar_s = this.avatar_s;
            } else if (this.avatar_l == null) {
                this.avatar_l = this.avatar.avatar_l;
                this.avatar_s = this.avatar.avatar_s;
            }
        }
    }

    /**
     * Builds a new JMUser from this row. It decodes contacts through getContactArray, and a
     * missing avatar is first built by fixUserAvatar, so the call changes this object too. A
     * non-empty dept_name becomes a one-element depts array holding only that name; otherwise
     * depts is left as JMUser's default.
     */
    public JMUser getUser() {
        JMUser user = new JMUser();
        user.id = this.id;
        user.type = this.type;
        user.name = this.name;
        user.pinyin = this.pinyin;
        user.url = this.pinyin;
        user.contact = this.getContactArray();
        user.email = this.email;
        user.title = this.title;
        user.logo = this.logo;
        if (this.avatar == null) {
            this.fixUserAvatar();
        }
        user.avatar = this.avatar;
        user.relation = this.relation;
        user.operation = this.operation;
        if (!StringUtils.isEmpty(this.dept_name)) {
            JMDepartment dept = new JMDepartment();
            dept.name = this.dept_name;
            JMDepartment[] depts = { dept };
            user.depts = depts;
        }
        return user;
    }

    /**
     * Creates a user row from a JMUser. It copies only the avatar URLs into the columns and leaves
     * avatar null, so fixUserAvatar or getUser rebuilds the object later. contact_json stays empty
     * until onPersistence serializes contact.
     */
    public static GlobalContact getContact(JMUser user) {
        GlobalContact contact = new GlobalContact();
        contact.id = user.id;
        contact.type = CONTACT_TYPE_USER;
        contact.name = user.name;
        contact.pinyin = user.pinyin;
        contact.contact = user.contact;
        contact.email = user.email;
        contact.title = user.title;
        contact.logo = user.logo;
        if (user.avatar != null) {
            contact.avatar_l = user.avatar.avatar_l;
            contact.avatar_s = user.avatar.avatar_s;
        }
        contact.relation = user.relation;
        contact.operation = user.operation;
        return contact;
    }

    /**
     * Picks a placeholder drawable by type. Groups and projects share the group image. Any other
     * type, including jw_n_deptgroup and a null type, gives 0, so callers should treat 0 as having
     * no image.
     */
    public int getDefaultImgSrc() {
        int resID = R.drawable.group_default_avatar;
        if (CONTACT_TYPE_USER.equals(this.type)) {
            resID = R.drawable.default_avatar;
        } else if (CONTACT_TYPE_DEPT.equals(this.type)) {
            resID = R.drawable.app_department;
        } else if (CONTACT_TYPE_GROUP.equals(this.type) || CONTACT_TYPE_PROJECT.equals(this.type)) {
            resID = R.drawable.group_default_avatar;
        } else if (CONTACT_TYPE_TASK.equals(this.type)) {
            resID = R.drawable.task_icon;
        } else {
            resID = 0;
        }
        return resID;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // A null argument, or one that is not a GlobalContact or subclass, is unequal. Otherwise
        // the ids are compared ignoring case, so "AB12" equals "ab12".
        if (o != null) {
            if (GlobalContact.class.isAssignableFrom(o.getClass())) {
                GlobalContact other = (GlobalContact) o;
                result = this.id.equalsIgnoreCase(other.id);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: folds each character the same way equalsIgnoreCase does.
        int h = 0;
        if (this.id != null) {
            for (int i = 0; i < this.id.length(); i++) {
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(this.id.charAt(i)));
            }
        }
        return h;
    }

    /**
     * Orders by pinyin using String.compareTo, with empty or null pinyin last. If both are empty
     * the result is 0. If this one is non-empty and the other is empty, the result is -1. If this
     * one is empty and the other is not, the default 1 is kept. Any object that is not a
     * GlobalContact also gives 1.
     */
    @Override
    public int compareTo(Object o) {
        int result = 1;
        if (o instanceof GlobalContact) {
            GlobalContact other = (GlobalContact) o;
            boolean thisEmpty = TextUtils.isEmpty(this.pinyin);
            boolean otherEmpty = TextUtils.isEmpty(other.pinyin);
            if (thisEmpty && otherEmpty) {
                result = 0;
            } else if (!thisEmpty) {
                result = otherEmpty ? -1 : this.pinyin.compareTo(other.pinyin);
            }
        }
        return result;
    }

    /**
     * A null or empty input gives an empty list rather than null. Each user is converted in order
     * through JMUser.toGlobalContact.
     */
    public static ArrayList<GlobalContact> fromJMUsers(List<JMUser> users) {
        ArrayList<GlobalContact> result = new ArrayList<GlobalContact>();
        if (users != null && users.size() > 0) {
            for (JMUser user : users) {
                GlobalContact gc = user.toGlobalContact();
                result.add(gc);
            }
        }
        return result;
    }

    /**
     * Checks each DataType bit in a fixed order: user, dept, group, project, task. For example,
     * mask 5 (0b101) gives [jw_n_user, jw_n_group], and ALL gives all five tags. Zero or any
     * negative mask gives an empty list, because of the positive check.
     */
    public static List<String> parseIntTypeMask(int typeMask) {
        List<String> result = new ArrayList<String>();
        if (typeMask > 0) {
            if ((DataType.USER & typeMask) > 0) {
                result.add(CONTACT_TYPE_USER);
            }
            if ((DataType.DEPT & typeMask) > 0) {
                result.add(CONTACT_TYPE_DEPT);
            }
            if ((DataType.GROUP & typeMask) > 0) {
                result.add(CONTACT_TYPE_GROUP);
            }
            if ((DataType.PROJECT & typeMask) > 0) {
                result.add(CONTACT_TYPE_PROJECT);
            }
            if ((DataType.TASK & typeMask) > 0) {
                result.add(CONTACT_TYPE_TASK);
            }
        }
        return result;
    }
}

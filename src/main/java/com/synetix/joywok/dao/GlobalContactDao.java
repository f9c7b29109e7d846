/*
 * Reads and writes GlobalContact rows and answers contact searches with ORMLite query builders.
 * Domain membership lives in the rela_obj_domain relation table, so the in-domain and
 * out-of-domain queries join it on contact_id, and getExternalGlobalContact reads DomainDao first
 * to choose which domain to exclude. A type bitmask is turned into an IN filter on the type column
 * by one shared helper. Every result that is returned has fixUserAvatar applied to each contact.
 * The Dao is fetched lazily in getInstance, and every public query except getExternalGlobalContact
 * logs and returns null when it is missing.
 */
package com.synetix.joywok.dao;

import android.content.Context;
import android.text.TextUtils;

import com.synetix.joywok.db.DbHelper;
import com.synetix.joywok.entity.db.Domain;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.RelaContactDomain;
import com.synetix.joywok.service.GlobalContactSyncService;
import com.synetix.joywok.util.Lg;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.ColumnArg;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class GlobalContactDao {
    /**
     * Created eagerly, while the ORMLite Dao is only filled in by init.
     */
    private static GlobalContactDao mInstance = new GlobalContactDao();
    private Dao<GlobalContact, String> clobalContactDaoOpn;

    private GlobalContactDao() {}

    /**
     * Retries init on each call until DbHelper hands back a Dao.
     */
    public static GlobalContactDao getInstance() {
        if (!mInstance.initialized()) {
            mInstance.init();
        }
        return mInstance;
    }

    private void init() {
        try {
            clobalContactDaoOpn = DbHelper.getInstance().getGlobalContactDao();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean initialized() {
        return clobalContactDaoOpn != null;
    }

    /**
     * Deletes every contact row with no filter; returns the deleted count, or 0 on failure.
     */
    public int cleanAllData() {
        int count = 0;
        if (!initialized()) {
            Lg.e("GlobalContactDao not initialized !");
        } else {
            try {
                count = clobalContactDaoOpn.deleteBuilder().delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    //搜索联系人
    public List<GlobalContact> queryUsersLike(String like) {
        List<GlobalContact> result = null;
        if (!initialized()) {
            Lg.e("GlobalContactDao not initialized !");
        } else {
            try {
                QueryBuilder<GlobalContact, String> contactQB =
                        clobalContactDaoOpn.queryBuilder().orderBy("name_pinyin", true);
                Where<GlobalContact, String> where = contactQB.where();
                // An empty or null search term skips text matching and returns every jw_n_user
                // row, sorted by name_pinyin.
                if (TextUtils.isEmpty(like)) {
                    where.eq("type", "jw_n_user");
                } else {
                    Where<GlobalContact, String> w1 = where;
                    Where<GlobalContact, String> w2 = where;
                    // Wraps the term in SQL wildcards so it matches anywhere in the text, for
                    // example "li" becomes "%li%".
                    like = "%" + like + "%";
                    w1.eq("type", "jw_n_user").and().ne("no_same_domain", true);
                    w2.like("name", like).or().like("name_pinyin", like);
                    
                    where.and(w1, w2);
                }
                result = where.query();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Runs after the try block too, and fixGlobalContactAvatars ignores a null list when
            // the query failed.
            fixGlobalContactAvatars(result);
        }
        return result;
    }

    /**
     * USER mask shortcut; see queryGlobalContactsInDomain for the join.
     */
    public List<GlobalContact> queryUsersInDomain(String domainId) {
        return queryGlobalContactsInDomain(domainId, GlobalContact.DataType.USER);
    }

    // 获取域内的联系人
    public List<GlobalContact> queryGlobalContactsInDomain(String domainId, int typeMask) {
        List<GlobalContact> result = null;
        if (!initialized()) {
            Lg.e("GlobalContactDao not initialized !");
        } else {
            try {
                QueryBuilder<RelaContactDomain, Integer> relaQB =
                        DbHelper.getInstance().getRelaContactDomainDao().queryBuilder();
                relaQB.where().eq("domain_id", domainId);

                QueryBuilder<GlobalContact, String> contactQB = clobalContactDaoOpn.queryBuilder();
                // ColumnArg compares against the relation table's contact_id column, not a
                // literal, which is what ties each contact to its relation rows in the join.
                Where<GlobalContact, String> where = contactQB.where()
                        .eq("id", new ColumnArg("rela_obj_domain", "contact_id"));
                buildWhereOnGlobalContactByTypeMask(contactQB, where, typeMask);
                result = contactQB.join(relaQB).orderBy("name_pinyin", true).query();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            fixGlobalContactAvatars(result);
        }
        return result;
    }

    // 获取外域的联系人
    public List<GlobalContact> queryGlobalContactsNotInDomain(String domainId, int typeMask) {
        List<GlobalContact> result = null;
        if (!initialized()) {
            Lg.e("GlobalContactDao not initialized !");
        } else {
            try {
                QueryBuilder<RelaContactDomain, Integer> relaQB =
                        DbHelper.getInstance().getRelaContactDomainDao().queryBuilder();
                QueryBuilder<RelaContactDomain, Integer> subQB =
                        DbHelper.getInstance().getRelaContactDomainDao().queryBuilder();
                // Subquery lists every contact_id linked to domainId; those ids are then excluded
                // from the joined relation rows.
                subQB.selectColumns("contact_id").where().eq("domain_id", domainId);
                // groupBy keeps one relation row per contact; a contact in d2 and d3 would
                // otherwise appear twice when d1 is excluded.
                relaQB.groupBy("contact_id").where().notIn("contact_id", subQB);

                QueryBuilder<GlobalContact, String> contactQB = clobalContactDaoOpn.queryBuilder();
                Where<GlobalContact, String> where = contactQB.where()
                        .eq("id", new ColumnArg("rela_obj_domain", "contact_id")).and()
                        .ne("no_same_domain", true);
                buildWhereOnGlobalContactByTypeMask(contactQB, where, typeMask);
                result = contactQB.join(relaQB).orderBy("name_pinyin", true).query();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            fixGlobalContactAvatars(result);
        }
        return result;
    }

    /**
     * Returns null when the domain list cannot be read. Otherwise it takes the id of the first
     * domain of type jw_domain_enterprise and returns contacts outside that domain.
     */
    public List<GlobalContact> getExternalGlobalContact(int typeMask) {
        List<Domain> domains = DomainDao.getInstance().queryAll();
        if (null == domains) {
            return null;
        }
        String domainId = "";
        for (Domain domain : domains) {
            if (domain.type.equals("jw_domain_enterprise")) {
                domainId = domain.id;
                break;
            }
        }
        return queryGlobalContactsNotInDomain(domainId, typeMask);
    }

    // 获取所有联系人，根据字典排序
    public List<GlobalContact> queryGlobalContactByTypeMask(int typeMask) {
        List<GlobalContact> result = null;
        if (!initialized()) {
            Lg.e("GlobalContactDao not initialized !");
        } else {
            QueryBuilder<GlobalContact, String> contactQB = clobalContactDaoOpn.queryBuilder();
            try {
                Where<GlobalContact, String> where = contactQB.where().ne("no_same_domain", true);
                buildWhereOnGlobalContactByTypeMask(contactQB, where, typeMask);
                result = contactQB.orderBy("name_pinyin", true).query();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            fixGlobalContactAvatars(result);
        }
        return result;
    }

    // 根据类型搜索联系人
    private void buildWhereOnGlobalContactByTypeMask(QueryBuilder<GlobalContact, String> contactQB,
            Where<GlobalContact, String> where, int typeMask) throws SQLException {
        // Only masks strictly between 0 and ALL add a filter; 0, negative values and ALL or above
        // leave every type in the result.
        if (typeMask > 0 && typeMask < GlobalContact.DataType.ALL) {
            List<String> types = GlobalContact.parseIntTypeMask(typeMask);
            // A mask that parses to no type names adds no clause, so the query is not narrowed to
            // an empty IN list.
            if (types.size() > 0) {
                if (null == where) {
                    where = contactQB.where();
                } else {
                    where.and();
                }
                where.in("type", types);
            }
        }
    }

    // 根据ID列表搜索联系人
    public List<GlobalContact> queryGlobalContactByIds(List<String> ids) {
        List<GlobalContact> result = null;
        if (!initialized()) {
            Lg.e("GlobalContactDao not initialized !");
        } else {
            try {
                result = clobalContactDaoOpn.queryBuilder().where().in("id", ids).query();
            } catch (Exception e) {
                e.printStackTrace();
            }
            fixGlobalContactAvatars(result);
        }
        return result;
    }

    // 插入联系人
    public void createIfNotExist(GlobalContact contact) {
        if (!initialized()) {
            Lg.e("GlobalContactDao not initialized !");
        } else {

            // A null contact or an empty id or type is dropped silently, before any database
            // access.
            if (null == contact || TextUtils.isEmpty(contact.id)
                    || TextUtils.isEmpty(contact.type)) {
                return;
            }
            try {
                if (!clobalContactDaoOpn.idExists(contact.id)) {
                    clobalContactDaoOpn.create(contact);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    // 处理联系人头像
    private void fixGlobalContactAvatars(List<GlobalContact> contacts) {
        if (null != contacts && contacts.size() > 0) {
            for (GlobalContact contact : contacts) {
                contact.fixUserAvatar();
            }
        }
    }

    // 根据ID查询联系人，如果没找到返回null (ID 存在与否也可以通过  clobalContactDaoOpn.idExists(String id) 来判断)
    public GlobalContact queryContact(String cid) {
        GlobalContact contact = null;
        if (!initialized()) {
            Lg.e("GlobalContactDao not initialized !");
        } else {
            try {
                // queryForId returns null when no row has this id, and in that case no avatar fix
                // is attempted.
                contact = clobalContactDaoOpn.queryForId(cid);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (null != contact) {
                contact.fixUserAvatar();
            }
        }
        return contact;
    }

    // 如果用户不在本地，则去请求
    public GlobalContact queryOrReqUserById(Context context, String uid) {
        GlobalContact contact = null;
        // An empty uid returns null without touching the database or starting the service.
        if (!TextUtils.isEmpty(uid)) {
            if (!initialized()) {
                Lg.e("GlobalContactDao not initialized !");
            } else {
                try {
                    contact = clobalContactDaoOpn.queryForId(uid);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (null != contact) {
                    contact.fixUserAvatar();
                } else {
                    GlobalContactSyncService.startForReqUser(context, uid);
                }
            }
        }
        return contact;
    }

}

/*
 * Maintains the relation rows that link GlobalContact ids to domains in the rela_obj_domain table,
 * whose contact_id column holds a reference to a GlobalContact. Lookups and deletes pass a
 * GlobalContact, so ORMLite matches on that contact's id. Batch insert and batch delete each run
 * all their work inside one callBatchTasks call, and batch delete reuses removeDataForUserID for
 * each contact. The Dao is obtained lazily in getInstance, and each public method logs and returns
 * a default when it is missing.
 */
package com.synetix.joywok.dao;

import com.synetix.joywok.db.DbHelper;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.RelaContactDomain;
import com.synetix.joywok.util.Lg;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class RelaContactDomainDao {
    public static RelaContactDomainDao mInstance = new RelaContactDomainDao();

    private Dao<RelaContactDomain, Integer> relaContactDomainDaoOpn;

    private RelaContactDomainDao() {
    }

    /**
     * Retries init on every call until DbHelper supplies the Dao.
     */
    public static RelaContactDomainDao getInstance() {
        if (!mInstance.initialized()) {
            mInstance.init();
        }
        return mInstance;
    }

    private void init() {
        try {
            relaContactDomainDaoOpn = DbHelper.getInstance().getRelaContactDomainDao();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean initialized() {
        return relaContactDomainDaoOpn != null;
    }

    /**
     * contact_id stores a GlobalContact reference, so a stub that holds only the id is enough for
     * ORMLite to match on it. Returns null on failure.
     */
    public List<RelaContactDomain> queryByUserContactId(String cid) {
        List<RelaContactDomain> list = null;
        if (!initialized()) {
            Lg.e("RelaContactDomainDao not initialized !");
        } else {
            GlobalContact contact = new GlobalContact();
            contact.id = cid;
            try {
                list = relaContactDomainDaoOpn.queryForEq("contact_id", contact);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /*
     * 新增数据
     */
    public void addRelaContactDomainList(final List<RelaContactDomain> domains) {
        if (!initialized()) {
            Lg.e("RelaContactDomainDao not initialized !");
        } else {
            try {
                relaContactDomainDaoOpn.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (RelaContactDomain domain : domains) {
                            try {
                                relaContactDomainDaoOpn.createOrUpdate(domain);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 删除一组人的RelaContactDomain记录
    public void deleteRelaContactDomainList(final List<GlobalContact> uIDList) {
        if (!initialized()) {
            Lg.e("RelaContactDomainDao not initialized !");
        } else {
            try {
                relaContactDomainDaoOpn.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (GlobalContact contact : uIDList) {
                            removeDataForUserID(contact);
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
      * 删除数据
      */
    public int removeDataForUserID(GlobalContact contact) {
        int count = 0;
        if (!initialized()) {
            Lg.e("RelaContactDomainDao not initialized !");
        } else {
            DeleteBuilder<RelaContactDomain, Integer> deleteBuilder =
                    relaContactDomainDaoOpn.deleteBuilder();
            Where<RelaContactDomain, Integer> where = deleteBuilder.where();
            try {
                where.eq("contact_id", contact);
                where.prepare();
                count = deleteBuilder.delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return count;
    }
    
    /**
     * Empties the relation table and returns the number of rows deleted.
     */
    public int cleanAllData() {
        int count = 0;
        if (!initialized()) {
            Lg.e("RelaContactDomainDao not initialized !");
        } else {
            try {
                count = relaContactDomainDaoOpn.deleteBuilder().delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return count;
    }
}

/*
 * Keeps a single shared access object for the stored Domain rows and offers add, batch upsert,
 * delete, update, lookup by id, full listing and a wipe of the table. getInstance fetches the
 * ORMLite Dao from DbHelper the first time it succeeds. Every operation first checks that the Dao
 * was obtained; if it was not, it logs an error and returns false, null, 0 or nothing. SQL
 * failures are printed and end in the same default results, so callers never see an exception.
 */
package com.synetix.joywok.dao;

import com.synetix.joywok.db.DbHelper;
import com.synetix.joywok.entity.db.Domain;
import com.synetix.joywok.util.Lg;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class DomainDao {
    /**
     * Created eagerly when the class loads, but it holds no Dao until getInstance runs init.
     */
    public static DomainDao mInstance = new DomainDao();

    private Dao<Domain, String> domainDaoOpn;

    private DomainDao() {
    }

    /**
     * If DbHelper failed earlier, the Dao is still null, so each call here tries init again until
     * one succeeds.
     */
    public static DomainDao getInstance() {
        if (!mInstance.initialized()) {
            mInstance.init();
        }
        return mInstance;
    }

    /**
     * Any failure leaves the Dao null, so initialized() stays false and the public methods only
     * log.
     */
    private void init() {
        try {
            domainDaoOpn = DbHelper.getInstance().getDomainDao();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean initialized() {
        return domainDaoOpn != null;
    }

    /**
     * Returns true only when the insert reports exactly one affected row; a failed or duplicate
     * insert returns false.
     */
    public boolean addDomain(Domain domain) {
        boolean added = false;
        if (!initialized()) {
            Lg.e("DomainDao not initialized !");
        } else {
            try {
                int count = domainDaoOpn.create(domain);
                added = count == 1 ? true : false;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return added;
    }

    /**
     * Runs every upsert in one ORMLite batch, so rows whose id already exists are updated and not
     * duplicated. An exception from any row ends the loop, and the outer catch only prints it.
     */
    public void addDomains(final List<Domain> domains) {
        if (!initialized()) {
            Lg.e("DomainDao not initialized !");
        } else {
            try {
                domainDaoOpn.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Domain domain : domains) {
                            domainDaoOpn.createOrUpdate(domain);
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes by the entity's id and returns true only when exactly one row went away.
     */
    public boolean removeDomain(Domain domain) {
        boolean removed = false;
        if (!initialized()) {
            Lg.e("DomainDao not initialized !");
        } else {
            try {
                int count = domainDaoOpn.delete(domain);
                removed = count == 1 ? true : false;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return removed;
    }

    public void updateDomain(Domain domain) {
        if (!initialized()) {
            Lg.e("DomainDao not initialized !");
        } else {
            try {
                domainDaoOpn.update(domain);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first row whose id column matches, or null if there is none or the query fails.
     * Unlike queryAll, it does not call deserializeExtraField on the result.
     */
    public Domain getDomainForId(String id) {
        Domain domain = null;
        if (!initialized()) {
            Lg.e("DomainDao not initialized !");
        } else {
            try {
                QueryBuilder<Domain, String> queryBuilder = domainDaoOpn.queryBuilder();
                Where<Domain, String> where = queryBuilder.where();
                where.eq("id", id);
                domain = where.queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return domain;
    }

    /**
     * Each loaded Domain has deserializeExtraField called on it before it is returned. On a SQL
     * error the list is set back to null, so the caller gets null and not a partly processed list.
     */
    public List<Domain> queryAll() {
        List<Domain> list = null;
        if (!initialized()) {
            Lg.e("DomainDao not initialized !");
        } else {
            try {
                list = domainDaoOpn.queryForAll();
                for (Domain domain : list) {
                    domain.deserializeExtraField();
                }
            } catch (SQLException e) {
                e.printStackTrace();
                list = null;
            }
        }
        return list;
    }

    /**
     * A delete builder with no where clause removes every row; the count of deleted rows is
     * returned, and 0 on failure.
     */
    public int cleanAllData() {
        int count = 0;
        if (!initialized()) {
            Lg.e("DomainDao not initialized !");
        } else {
            try {
                count = domainDaoOpn.deleteBuilder().delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return count;
    }
}

/*
 * Applies a server contact sync batch to the local ORMLite database. updateGlobalContacts first
 * passes each category list through resetContactField, which tags rows with their type, splits off
 * rows flagged as deleted and builds contact-to-domain relation rows. It then marks which contacts
 * share a domain with the signed-in user, and finally runs updateDatabase inside one transaction.
 * The singleton keeps the signed-in user's contact in mSelf across calls. checkAndReqUsers
 * separately asks the sync service for any requested ids that are not yet stored locally.
 */
package com.synetix.joywok.db;

import android.content.Context;

import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.GlobalCantactObjs;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.RelaContactDomain;
import com.synetix.joywok.events.GlobalContactUserListRefreshEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.service.GlobalContactSyncService;
import com.synetix.joywok.util.Lg;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class GlobalContactSyncHelper {
    /**
     * Created eagerly and returned by getInstance, so every caller shares this object and its
     * mSelf.
     */
    public static GlobalContactSyncHelper helper = new GlobalContactSyncHelper();
    /**
     * The signed-in user's contact. It is read from the database at the start of each sync, or
     * else taken from the incoming users list by resetContactField.
     */
    private GlobalContact mSelf = null;

    public static GlobalContactSyncHelper getInstance() {

        return helper;
    }

    public boolean updateGlobalContacts(final GlobalCantactObjs contactObjs) {
        final List<RelaContactDomain> contactDomainRelas = new ArrayList<>();
        final List<GlobalContact> updateContacts = new ArrayList<>();
        final List<GlobalContact> deleteContacts = new ArrayList<>();

        JMUser selfUser = JWDataHelper.shareDataHelper().getUser();
        if (selfUser != null) {
            mSelf = GlobalContactDao.getInstance().queryContact(selfUser.id);
        }

        // Computed before resetContactField strips deleted rows. A batch whose users are all
        // flagged deleted therefore still posts the refresh event.
        boolean notifyEvent = (contactObjs.users != null ?  contactObjs.users.size() > 0 : false);
        //1.reset field
        resetContactField(contactObjs.users, "jw_n_user", deleteContacts, contactDomainRelas);
        resetContactField(contactObjs.depts, "jw_n_dept", deleteContacts, contactDomainRelas);
        resetContactField(contactObjs.groups, "jw_n_group", deleteContacts, contactDomainRelas);
        resetContactField(contactObjs.projects, "jw_n_project", deleteContacts, contactDomainRelas);
        resetContactField(contactObjs.tasks, "jw_n_task", deleteContacts, contactDomainRelas);

        //2. add all the contacts to analyze together
        List<GlobalContact> gContacts = contactObjs.getAllGlobalContacts();
        if (gContacts != null && gContacts.size() > 0) {
            updateContacts.addAll(gContacts);
        }

        //3.database option
        if (deleteContacts.size() != 0 || updateContacts.size() != 0
                || contactDomainRelas.size() != 0) {
            // noSameDomain is set before the rows are written, so the flag is stored with each
            // contact.
            if (mSelf != null) {
                setContactIfHasSameDomain(updateContacts);
            }
            boolean ret = false;
            try {
                // If updateDatabase throws, ORMLite rolls the transaction back and the
                // SQLException is caught below, leaving ret false.
                ret = TransactionManager.callInTransaction(
                        DbHelper.getInstance().getConnectionSource(), new Callable<Boolean>() {
                            public Boolean call() throws Exception {

                                return updateDatabase(deleteContacts, updateContacts,
                                        contactDomainRelas);
                            }
                        });
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // The refresh event is posted only when the batch carried users and the transaction
            // returned true.
            if (notifyEvent && ret) {
                EventBus.getDefault().post(new GlobalContactUserListRefreshEvent());
            }
            return ret;
        }
        // An empty batch counts as a successful sync.
        return true;
    }

    /**
     * Saves one contact and replaces all of its domain relations with one row per entry in
     * domain_ids. The work runs in a transaction and returns false if it fails with an
     * SQLException.
     */
    public boolean createUserWithDomainRela(final GlobalContact contact) {
        List<String> domainIds = contact.domain_ids;
        final List<RelaContactDomain> relas = new ArrayList<RelaContactDomain>();
        for (String str : domainIds) {
            RelaContactDomain rela = new RelaContactDomain();
            rela.domainId = str;
            rela.contact = contact;
            relas.add(rela);
        }
        contact.onPersistence();
        boolean ret = false;

        try {
            ret = TransactionManager.callInTransaction(
                    DbHelper.getInstance().getConnectionSource(), new Callable<Boolean>() {
                        public Boolean call() throws Exception {
                            Dao<GlobalContact, String> contactDao = DbHelper
                                    .getInstance()
                                    .getGlobalContactDao();
                            Dao<RelaContactDomain, Integer> domainDao = DbHelper
                                    .getInstance()
                                    .getRelaContactDomainDao();
                            // Old relation rows are deleted before the new ones are inserted, so a
                            // repeated call does not duplicate them.
                            DeleteBuilder<RelaContactDomain, Integer> builder = domainDao.deleteBuilder();
                            builder.where().eq("contact_id", contact);
                            builder.delete();
                            contactDao.createOrUpdate(contact);
                            for (RelaContactDomain rela : relas) {
                                domainDao.create(rela);
                            }
                            return true;
                        }
                    });
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

        return ret;
    }

    /**
     * Writes one sync batch. It deletes the flagged contacts, upserts or inserts the updated ones,
     * then inserts the relation rows. It must run inside the caller's transaction.
     */
    private boolean updateDatabase(final List<GlobalContact> deleteContacts,
                                   final List<GlobalContact> updateContacts,
                                   final List<RelaContactDomain> updateContactDomainRela) throws SQLException {
        Lg.i("GlobalContact/sync/del/" + deleteContacts.size() + "/update/" + updateContacts.size());
        Dao<GlobalContact, String> contactDao = DbHelper.getInstance()
                .getGlobalContactDao();
        Dao<RelaContactDomain, Integer> relaDao = DbHelper.getInstance()
                .getRelaContactDomainDao();
        // If both tables are empty, plain create is used and no per-contact relation cleanup runs.
        // Otherwise createOrUpdate is used.
        boolean hasInDb = false;
        List<GlobalContact> temp = contactDao.queryBuilder().limit(1)
                .query();
        //判断这个数据库中是否有数据，有数据就采用update的方式，没有数据就采用create的方式
        if (temp != null && temp.size() > 0) {
            hasInDb = true;
        } else {
            List<RelaContactDomain> tTemp = relaDao.queryBuilder().limit(1).query();
            if (tTemp != null && tTemp.size() > 0) {
                hasInDb = true;
            }
        }
        // Contacts are deleted in slices of 200. For example, 450 rows give the ranges [0,200),
        // [200,400) and [400,450), because max is capped at size.
        final int count = 200; //分批次进行删除
        if (hasInDb && deleteContacts != null && deleteContacts.size() > 0) {
            int size = deleteContacts.size();
            for (int i = 0; i < size; ) {
                int max = i + count > size ? size : i + count;
                List<GlobalContact> tempList = deleteContacts.subList(i, max);
                int re = contactDao.delete(tempList);
                Lg.i("GlobalContact/sync/del/start/" + i + "/end/" + max + "/result/" + re);
                i += count;
            }
            // Relation rows are removed one contact at a time, matched on the contact_id foreign
            // key.
            for (GlobalContact contact : deleteContacts) {
                DeleteBuilder<RelaContactDomain, Integer> builder = relaDao.deleteBuilder();
                builder.where().eq("contact_id", contact);
                builder.delete();
            }
        }

        if (updateContacts != null && updateContacts.size() > 0) {
            for (final GlobalContact contact : updateContacts) {
                if (!StringUtils.isEmpty(contact.id)) {
                    // After the upsert, this contact's old relations are dropped. The relation
                    // loop below re-adds the current ones, so relations are replaced rather than
                    // merged.
                    if (hasInDb) {
                        contactDao.createOrUpdate(contact);
                        DeleteBuilder<RelaContactDomain, Integer> builder = relaDao.deleteBuilder();
                        builder.where().eq("contact_id", contact);
                        builder.delete();
                    } else {
                        contactDao.create(contact);
                    }
                }
            }
        }

        // Relations whose contact is missing or has an empty id are skipped, matching the id check
        // on contacts above.
        if (updateContactDomainRela != null && updateContactDomainRela.size() > 0) {
            for (RelaContactDomain rela : updateContactDomainRela) {
                if (rela.contact != null && !StringUtils.isEmpty(rela.contact.id)) {
                    if (hasInDb) {
                        relaDao.createOrUpdate(rela);
                    } else {
                        relaDao.create(rela);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Prepares one category list in place. Deleted rows are moved to deleteContacts, and kept rows
     * get their type, a normalised pinyin and one relation per domain id appended to relas.
     */
    private void resetContactField(final List<GlobalContact> contacts, String type, List<GlobalContact> deleteContacts, List<RelaContactDomain> relas) {
        if (contacts == null || contacts.size() == 0) {
            return;
        }
        // Every stored department row is deleted straight away, before and apart from the sync
        // transaction, so the incoming department list replaces the old one.
        if ("jw_n_dept".equals(type)) {   //如果是部门数据，则清空之前的所有部门数据
            try {
                Dao<GlobalContact, String> contactDao = DbHelper.getInstance()
                        .getGlobalContactDao();
                DeleteBuilder<GlobalContact, String> builder = contactDao.deleteBuilder();
                builder.where().eq("type", "jw_n_dept");
                builder.delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        List<GlobalContact> tDeleteContacts = new ArrayList<>();
        JMUser selfUser = JWDataHelper.shareDataHelper().getUser();
        for (GlobalContact contact : contacts) {
            // If the signed-in user's contact was not found in the database, the matching incoming
            // row is used instead. This holds even if that row is flagged as deleted.
            if (mSelf == null && (selfUser != null && selfUser.id.equals(contact.id))) {
                mSelf = contact;
            }
            // Any non-zero del_flag marks the row for deletion, and it gets no type and no
            // relations.
            if (contact.del_flag != 0) {
                tDeleteContacts.add(contact);
                continue;
            }
            contact.type = type;
            // Pinyin is stored in lower case, and null becomes an empty string.
            contact.pinyin = contact.pinyin != null ? contact.pinyin.toLowerCase() : "";
            contact.onPersistence();
            if (contact.domain_ids != null && contact.domain_ids.size() > 0) {
                for (String str : contact.domain_ids) {
                    RelaContactDomain rcd = new RelaContactDomain();
                    rcd.domainId = str;
                    rcd.contact = contact;
                    relas.add(rcd);
                }
            }
        }
        // removeAll changes the caller's list, so contactObjs no longer holds the deleted rows.
        if (tDeleteContacts.size() > 0) {
            deleteContacts.addAll(tDeleteContacts);
            contacts.removeAll(tDeleteContacts);
        }
    }

    /**
     * Sets noSameDomain on every contact except the signed-in user. A contact with null domain_ids
     * is flagged as having no shared domain.
     */
    private void setContactIfHasSameDomain(final List<GlobalContact> updateContacts) {
        if (mSelf != null && mSelf.domain_ids != null) {
            for (GlobalContact contact : updateContacts) {
                if (mSelf.id.equals(contact.id)) {
                    continue;
                }
                boolean ret = hasSameDomain(mSelf.domain_ids, contact.domain_ids);
                contact.noSameDomain = !ret;
            }
        }
    }

    /**
     * Returns true as soon as any id in ids1 also appears in ids2. It returns false if either list
     * is null.
     */
    private boolean hasSameDomain(List<String> ids1, List<String> ids2) {
        boolean ret = false;
        if (ids1 != null && ids2 != null) {
            for (String gid : ids1) {
                if (ids2.contains(gid)) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Returns 0 until a sync time has been saved.
     */
    public int getUpdatedTime() {
        return Preferences.getInteger(Preferences.KEY.GLOBAL_CONTACT_UPDATED_TIME, 0);
    }

    public void setUpdatedTime(int time) {
        Preferences.saveInteger(Preferences.KEY.GLOBAL_CONTACT_UPDATED_TIME, time);
    }

    /**
     * 这个方法是同步请求用户数据，如果本地没有则去请求web
     *
     * @param context
     * @param uids
     */
    public static void checkAndReqUsers(Context context, List<String> uids) {
        if (context == null || uids == null || uids.size() == 0) {
            return;
        }
        // This copy is trimmed below, so the caller's uids list is never changed.
        List<String> tempUids = new ArrayList<>(uids);
        List<GlobalContact> dbList = GlobalContactDao.getInstance().queryGlobalContactByIds(uids);
        // The check compares counts only. For example, with uids [a,b,c] and two stored rows it
        // goes on, and with three stored rows it returns.
        if (dbList == null || dbList.size() >= uids.size()) { //如果数据库里面和传过来的数据都一样多，则不需要向服务器继续请求数据
            return;
        }
        for (GlobalContact contact : dbList) {
            if (tempUids.contains(contact.id)) {
                tempUids.remove(contact.id);
            }
        }
        // One request is started per missing id. With uids [a,b,c] and stored a and c, only b is
        // requested.
        for (String uid : tempUids) {
            GlobalContactSyncService.startForReqUser(context, uid);
        }
    }
}

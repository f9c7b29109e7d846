/*
 * Debug screen for the global-contact database. `onCreate` parses the "gcontacts.json" asset with
 * Gson into `contactObjs` and gets the two ORMLite DAOs from DbHelper. The button handlers then
 * share that state: one logs queries, one syncs `contactObjs` through GlobalContactSyncHelper, one
 * deletes every row, one runs a delete-user scenario, and one inflates the in-memory lists.
 * Because `onclick5` replaces the lists in `contactObjs`, any sync or test that runs after it
 * works on the enlarged data.
 */
package com.synetix.joywok.test;

import android.os.Bundle;
import android.view.View;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActivity;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.data.GlobalCantactObjs;
import com.synetix.joywok.db.DbHelper;
import com.synetix.joywok.db.GlobalContactSyncHelper;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.RelaContactDomain;
import com.synetix.joywok.util.Lg;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TestDbActivity extends BaseActivity {

    /**
     * Null if the asset could not be read, and replaced list by list by `onclick5`.
     */
    private GlobalCantactObjs contactObjs = null;
    /**
     * Pretty printing makes the JSON of contacts and relations readable in the logs.
     */
    private Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private Dao<GlobalContact, String> contactDao = null;
    private Dao<RelaContactDomain, Integer> relaDao = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_db_activity);

        // Try-with-resources closes the reader. Only IOException is caught, and in that case
        // `contactObjs` stays null.
        try (InputStreamReader reader = new InputStreamReader(getAssets().open("gcontacts.json"))) {
            contactObjs = gson.fromJson(reader, GlobalCantactObjs.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(contactObjs == null){
            Lg.e("teststhdb/format json data error...");
        }else {
            // Logs the size of each of the five parsed lists, in the order users, depts, groups,
            // projects, tasks.
            Lg.d("teststhdb/initdata/" + contactObjs.users.size());
            Lg.d("teststhdb/initdata/" + contactObjs.depts.size());
            Lg.d("teststhdb/initdata/" + contactObjs.groups.size());
            Lg.d("teststhdb/initdata/" + contactObjs.projects.size());
            Lg.d("teststhdb/initdata/" + contactObjs.tasks.size());
        }

        try {
            // Both DAOs come from the DbHelper singleton. A SQLException leaves them null, which
            // is logged just below.
            contactDao = DbHelper.getInstance().getGlobalContactDao();
            relaDao = DbHelper.getInstance().getRelaContactDomainDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if(contactDao == null || relaDao == null){
            Lg.e("teststhdb/get daos error...");
        }
    }

    /**
     * Logs the row counts of both tables, then the contacts that are not in the hard-coded domain
     * id for DataType.ALL, one name per line.
     */
    public void onclick1(View view){
        try {
            List<GlobalContact> allContacts = contactDao.queryForAll();
            // Logs "-1" when the query returns null, to tell that apart from an empty table.
            Lg.d("teststhdb/contact/" + (allContacts != null ? allContacts.size() : "-1"));

            List<RelaContactDomain> allRelas = relaDao.queryForAll();
            Lg.d("teststhdb/relas/" + (allRelas != null ? allRelas.size() : "-1"));

            List<GlobalContact> notInDomainContacts = GlobalContactDao.getInstance().queryGlobalContactsNotInDomain("XrVx3o58f62Pa5Ej", GlobalContact.DataType.ALL);
            Lg.d("teststhdb/notindomain/" + (notInDomainContacts != null ? notInDomainContacts.size() : "-1"));
            for (GlobalContact contact : notInDomainContacts) {
                Lg.d("teststhdb/notindomain/"+contact.name);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Syncs whatever `contactObjs` holds now and logs the result with the elapsed milliseconds.
     * After `onclick5` this covers the multiplied lists.
     */
    public void onclick2(View view){
        long start = System.currentTimeMillis();
        boolean success = GlobalContactSyncHelper.getInstance().updateGlobalContacts(contactObjs);
        Lg.d("teststhdb/insert/" + success + "/" + (System.currentTimeMillis()-start));
    }

    public void onclick3(View view){
        try {
            // A deleteBuilder with no where clause deletes every row, and delete() returns how
            // many rows were removed.
            int count = contactDao.deleteBuilder().delete();
            Lg.d("teststhdb/deleteContact/"+count);
            count = relaDao.deleteBuilder().delete();
            Lg.d("teststhdb/deleteRela/" + count);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void onclick4(View view){
        // Runs the delete scenario, which targets the id that `testAddUser` inserts.
        testDelUser();
    }

    /**
     * Builds a contact that reuses the id of the parsed user at index 1 but has a new name and
     * three domain ids. It syncs that contact alone and reads it back by id to log the stored
     * state. It needs at least two parsed users.
     */
    private void testModUser() {
        GlobalContact newUser = new GlobalContact();
        GlobalContact user = contactObjs.users.get(1);
        Lg.d("teststhdb/user/" + gson.toJson(user));
        newUser.id = user.id;
        newUser.name = "猪八戒";
        newUser.type = "jw_n_user";
        newUser.title = user.title;
        newUser.email = user.email;
        newUser.avatar = user.avatar;
        newUser.pinyin = user.pinyin;
        newUser.parent_id = user.parent_id;
        // A fresh list, so the domain ids of the parsed user are left unchanged.
        newUser.domain_ids = new ArrayList<>();
        newUser.domain_ids.add("did_a");
        newUser.domain_ids.add("did_b");
        newUser.domain_ids.add("did_c");

        GlobalCantactObjs newContactObjs = new GlobalCantactObjs();
        newContactObjs.users = new ArrayList<>();
        newContactObjs.users.add(newUser);

        boolean success = GlobalContactSyncHelper.getInstance().updateGlobalContacts(newContactObjs);
        Lg.d("teststhdb/update/" + success);

        try {
            GlobalContact qUser = contactDao.queryForId(user.id);
            Lg.d("teststhdb/queryuser/" + gson.toJson(qUser));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as `testModUser`, except it uses a fixed new id, so the sync meets a contact that is
     * not yet stored.
     */
    private void testAddUser() {
        GlobalContact newUser = new GlobalContact();
        GlobalContact user = contactObjs.users.get(1);
        newUser.id = "userid_hahahah";
        newUser.name = "孙悟空";
        newUser.type = "jw_n_user";
        newUser.title = user.title;
        newUser.email = user.email;
        newUser.avatar = user.avatar;
        newUser.pinyin = user.pinyin;
        newUser.parent_id = user.parent_id;
        newUser.domain_ids = new ArrayList<>();
        newUser.domain_ids.add("did_a");
        newUser.domain_ids.add("did_b");
        newUser.domain_ids.add("did_c");

        GlobalCantactObjs newContactObjs = new GlobalCantactObjs();
        newContactObjs.users = new ArrayList<>();
        newContactObjs.users.add(newUser);

        boolean success = GlobalContactSyncHelper.getInstance().updateGlobalContacts(newContactObjs);
        Lg.d("teststhdb/update/" + success);

        try {
            GlobalContact qUser = contactDao.queryForId(newUser.id);
            Lg.d("teststhdb/queryuser/" + gson.toJson(qUser));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a contact with only the fixed id and `del_flag` set to 1. It then logs the contact row
     * and the relation rows for that id, to show what the sync left behind.
     */
    private void testDelUser() {
        GlobalContact newUser = new GlobalContact();

        newUser.id = "userid_hahahah";
        newUser.del_flag = 1;

        GlobalCantactObjs newContactObjs = new GlobalCantactObjs();
        newContactObjs.users = new ArrayList<>();
        newContactObjs.users.add(newUser);

        boolean success = GlobalContactSyncHelper.getInstance().updateGlobalContacts(newContactObjs);
        Lg.d("teststhdb/update/" + success);

        try {
            GlobalContact qUser = contactDao.queryForId(newUser.id);
            Lg.d("teststhdb/queryuser/" + gson.toJson(qUser));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            // Passes the contact object itself as the value for the "contact_id" column. For a
            // foreign field, ORMLite matches on that object's id.
            List<RelaContactDomain> relas = relaDao.queryForEq("contact_id", newUser);
            Lg.d("teststhdb/queryrelas/" + gson.toJson(relas));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Multiplies each parsed list in memory: every user is copied 1000 times, every dept 50, every
     * group 100, every project 50 and every task 200. For example, 3 users become 3000 entries.
     */
    public void onclick5(View view){
        List<GlobalContact> newUsers = new ArrayList<>();
        List<GlobalContact> newDepts = new ArrayList<>();
        List<GlobalContact> newGrops = new ArrayList<>();
        List<GlobalContact> newPojs = new ArrayList<>();
        List<GlobalContact> newTasts = new ArrayList<>();

        for (GlobalContact contact : contactObjs.users) {
            for (int i = 0; i < 1000; i++) {
                GlobalContact insContact = new GlobalContact();
                // Each copy's id is the original id with the loop index appended. For example,
                // "u1" gives "u10" through "u1999".
                insContact.id = contact.id + i;
                insContact.title = contact.title;
                insContact.avatar = contact.avatar;
                // Every copy shares the original's `domain_ids` list object. The `type` and
                // `del_flag` fields are not copied.
                insContact.domain_ids = contact.domain_ids;
                insContact.email = contact.email;
                insContact.logo = contact.logo;
                insContact.name = contact.name;
                insContact.parent_id = contact.parent_id;
                insContact.pinyin = contact.pinyin;
                newUsers.add(insContact);
            }
        }

        for (GlobalContact contact : contactObjs.depts) {
            for (int i = 0; i < 50; i++) {
                GlobalContact insContact = new GlobalContact();
                insContact.id = contact.id + i;
                insContact.title = contact.title;
                insContact.avatar = contact.avatar;
                insContact.domain_ids = contact.domain_ids;
                insContact.email = contact.email;
                insContact.logo = contact.logo;
                insContact.name = contact.name;
                insContact.parent_id = contact.parent_id;
                insContact.pinyin = contact.pinyin;
                newDepts.add(insContact);
            }
        }

        for (GlobalContact contact : contactObjs.groups) {
            for (int i = 0; i < 100; i++) {
                GlobalContact insContact = new GlobalContact();
                insContact.id = contact.id + i;
                insContact.title = contact.title;
                insContact.avatar = contact.avatar;
                insContact.domain_ids = contact.domain_ids;
                insContact.email = contact.email;
                insContact.logo = contact.logo;
                insContact.name = contact.name;
                insContact.parent_id = contact.parent_id;
                insContact.pinyin = contact.pinyin;
                newGrops.add(insContact);
            }
        }

        for (GlobalContact contact : contactObjs.projects) {
            for (int i = 0; i < 50; i++) {
                GlobalContact insContact = new GlobalContact();
                insContact.id = contact.id + i;
                insContact.title = contact.title;
                insContact.avatar = contact.avatar;
                insContact.domain_ids = contact.domain_ids;
                insContact.email = contact.email;
                insContact.logo = contact.logo;
                insContact.name = contact.name;
                insContact.parent_id = contact.parent_id;
                insContact.pinyin = contact.pinyin;
                newPojs.add(insContact);
            }
        }

        for (GlobalContact contact : contactObjs.tasks) {
            for (int i = 0; i < 200; i++) {
                GlobalContact insContact = new GlobalContact();
                insContact.id = contact.id + i;
                insContact.title = contact.title;
                insContact.avatar = contact.avatar;
                insContact.domain_ids = contact.domain_ids;
                insContact.email = contact.email;
                insContact.logo = contact.logo;
                insContact.name = contact.name;
                insContact.parent_id = contact.parent_id;
                insContact.pinyin = contact.pinyin;
                newTasts.add(insContact);
            }
        }

        // Replaces the shared lists, so later handlers use the copies. For example, `users.get(1)`
        // in the user tests then returns the second copy of the first user.
        contactObjs.users = newUsers;
        contactObjs.depts = newDepts;
        contactObjs.groups = newGrops;
        contactObjs.projects = newPojs;
        contactObjs.tasks = newTasts;

        // Logs the five new sizes, in the same order as the `onCreate` log.
        Lg.d("teststh/" + contactObjs.users.size() + "/" + contactObjs.depts.size() + "/" + contactObjs.groups.size() + "/" + contactObjs.projects.size() + "/" + contactObjs.tasks.size());
    }
}

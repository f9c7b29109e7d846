package com.synetix.joywok.contact;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.PersonHomeActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.service.GlobalContactSyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import stubserver.RestServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h2000dp")
public class ContactsTest {
    private static final String CARA = "Cara Diaz";
    private static ServiceController<GlobalContactSyncService> sync;

    @BeforeClass
    public static void server() throws Exception {
        RestServer s = AppStart.server();
        AppStart.reset(); // what a test class before left behind (a DAO on its closed database)
        synchronized (ContactsTest.class) {
            if (System.getProperty("contactstest.cara") == null) {
                String cara = s.addAccount("cara@team.corp", "secret3", CARA);
                s.setTitle(cara, "Engineer");
                s.setDept(cara, "d1", s.addDept("d1", "Research Lab", null));
                System.setProperty("contactstest.cara", cara);
            }
        }
    }

    @After
    public void reset() throws Exception {
        if (sync != null) sync.destroy();
        sync = null;
        AppStart.reset();
    }

    /** The app's settings holder is static and still holds the settings of the test before (the contact sync time among them). */
    @Before
    public void freshSettings() throws Exception {
        java.lang.reflect.Field prefs = com.synetix.joywok.dao.Preferences.class.getDeclaredField("sPrefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        com.synetix.joywok.dao.Preferences.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the contact sync service the app asked the system to start, as the system would: one
     * instance, listed as running (Ion drops the answers of a service the system does not list).
     */
    private static void runSyncServices() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (i.getComponent() == null || !GlobalContactSyncService.class.getName().equals(i.getComponent().getClassName())) continue;
            if (sync == null) {
                sync = Robolectric.buildService(GlobalContactSyncService.class, i).create();
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = i.getComponent();
                shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                        .setServices(Collections.singletonList(info));
            }
            sync.withIntent(i).startCommand(0, 1);
        }
    }

    /** Logs Ann in, opens the contacts tab and waits until the synced people are listed. */
    private static ListView contactsTab() throws Exception {
        Activity login = AppStart.open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        AppStart.login(login, AppStart.EMAIL, AppStart.PASSWORD);
        MainActivity main = AppStart.open(MainActivity.class, AppStart.waitForStart(MainActivity.class, 15000));
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        ListView list = (ListView) main.findViewById(R.id.listViewContact);
        AppStart.waitUntil(() -> {
            runSyncServices();
            return position(list, CARA) >= 0;
        }, 20000);
        return list;
    }

    /** Whom Ann follows, as the server answers the app. */
    private static String myFollowingOnServer() throws Exception {
        java.net.URL url = new java.net.URL(AppStart.server().baseUrl() + "/api2/users/myfollowing?access_token="
                + com.synetix.joywok.dao.Preferences.getString(com.synetix.joywok.dao.Preferences.KEY.TOKEN, "") + "&domain_id=d1");
        try (java.io.InputStream in = url.openStream()) {
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static int position(ListView list, String name) {
        for (int p = 0; p < list.getCount(); p++) {
            Object o = list.getItemAtPosition(p);
            if (o instanceof GlobalContact && name.equals(((GlobalContact) o).name)) return p;
        }
        return -1;
    }

    /** Picks the row with the text in the dialog shown last. */
    private static void pickInLatestDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = findList(d.getWindow().getDecorView());
        for (int p = 0; p < lv.getCount(); p++) {
            View row = lv.getAdapter().getView(p, null, lv);
            if (has(row, text)) {
                lv.performItemClick(row, p, lv.getItemIdAtPosition(p));
                AppStart.idle();
                return;
            }
        }
        throw new AssertionError("no " + text + " in the dialog");
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private static boolean has(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (has(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void syncedPeopleShowInTheContactsTabAndATapOpensTheirHomePage() throws Exception {
        ListView list = contactsTab();
        int p = position(list, CARA);
        list.setSelection(p);
        AppStart.idle();
        assertTrue(AppStart.texts((Activity) list.getContext()).contains(CARA));

        list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, list.getItemIdAtPosition(p));
        Intent toHome = AppStart.waitForStart(PersonHomeActivity.class, 2000);
        Activity home = AppStart.open(PersonHomeActivity.class, toHome);
        AppStart.waitUntil(() -> AppStart.texts(home).contains("Engineer, Research Lab"), 10000);
        assertTrue(AppStart.texts(home).contains(CARA));
    }

    @Test
    public void followFromTheLongPressMenuThenUnfollowFromTheFollowList() throws Exception {
        ListView list = contactsTab();
        int p = position(list, CARA);
        list.getOnItemLongClickListener().onItemLongClick(list, null, p, list.getItemIdAtPosition(p));
        AppStart.idle();
        pickInLatestDialog(list.getContext().getString(R.string.contact_follow));
        AppStart.waitUntil(() -> myFollowingOnServer().contains(CARA), 10000);

        // "I follow" as PersonHomeActivity opens it
        Intent follows = new Intent(RuntimeEnvironment.getApplication(), FollowActivity.class).putExtra("type", 1);
        Activity following = AppStart.open(FollowActivity.class, follows);
        AppStart.waitUntil(() -> AppStart.texts(following).contains(CARA), 10000);

        ListView rows = (ListView) following.findViewById(R.id.listView);
        int row = 0;
        while (!has(rows.getChildAt(row), CARA)) row++;
        rows.getChildAt(row).findViewById(R.id.textView_follow_status).performClick();
        AppStart.idle();
        pickInLatestDialog(following.getString(R.string.contact_unfollow));
        AppStart.waitUntil(() -> !myFollowingOnServer().contains(CARA), 10000);
    }

    @Test
    public void organizationDrillsIntoADepartmentAndShowsItsDetail() throws Exception {
        Activity login = AppStart.open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        AppStart.login(login, AppStart.EMAIL, AppStart.PASSWORD);
        AppStart.waitForStart(MainActivity.class, 15000);

        // the "organization" entry of the contacts header
        DepartmentActivity2 org = AppStart.open(DepartmentActivity2.class,
                new Intent(RuntimeEnvironment.getApplication(), DepartmentActivity2.class));
        AppStart.waitUntil(() -> AppStart.texts(org).contains("Research Lab"), 10000);
        View dept = find(org.getWindow().getDecorView(), "Research Lab");
        while (!dept.hasOnClickListeners()) dept = (View) dept.getParent();
        dept.performClick();
        AppStart.waitUntil(() -> AppStart.texts(org).contains(CARA), 10000);

        org.onOptionsItemSelected(new RoboMenuItem(R.id.action_detail));
        Intent toDetail = AppStart.waitForStart(DepartDetailActivity.class, 2000);
        Activity detail = AppStart.open(DepartDetailActivity.class, toDetail);
        AppStart.waitUntil(() -> AppStart.texts(detail).contains("Research Lab"), 10000);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}

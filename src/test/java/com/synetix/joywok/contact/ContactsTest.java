/*
 * Robolectric tests drive the app's contact screens against a stub REST server while signed in as
 * Ann, and check lists, dialogs, started intents and what the server reports back. A one-time
 * class setup adds Cara to the server, with a title, a department shared with Ann and a mobile
 * number. Before each test the static settings holder is rebuilt, and after each test the sync
 * service controller is destroyed and AppStart is reset. Helpers search view trees depth-first for
 * exact texts to tap or pick, and drain service start requests so synced contacts reach the list.
 * Server-side effects are checked by calling the stub server directly over HTTP.
 */
package com.synetix.joywok.contact;

import static org.junit.Assert.assertEquals;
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

/**
 * A 2000dp-tall screen qualifier; several tests reach rows through getChildAt, which returns only
 * rows that are currently laid out.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h2000dp")
public class ContactsTest {
    /**
     * Cara's display name; it is matched exactly against GlobalContact names, view texts and the
     * server's following answer.
     */
    private static final String CARA = "Cara Diaz";
    /**
     * The single running sync service, built on first demand by runSyncServices and torn down by
     * reset; null means none is running yet.
     */
    private static ServiceController<GlobalContactSyncService> sync;
    /**
     * Assigned in the class setup and used by call and by tests that add accounts, departments and
     * articles.
     */
    private static RestServer server;

    @BeforeClass
    public static void server() throws Exception {
        // The local copy keeps the setup calls short; the static field is what the other helpers
        // read.
        RestServer s = server = AppStart.server();
        AppStart.reset(); // what a test class before left behind (a DAO on its closed database)
        // The system property marks that Cara is already set up, so later runs in the same JVM
        // skip this block and the follow test can read her id back from it; the class lock keeps
        // two setups from racing.
        synchronized (ContactsTest.class) {
            if (System.getProperty("contactstest.cara") == null) {
                // addAccount returns Cara's id, which later serves as head of the lab and as the
                // target of setTitle and setDept.
                String cara = s.addAccount("cara@team.corp", "secret3", CARA);
                s.setTitle(cara, "Engineer");
                // Ann's id comes from the JMUser object in her own login answer, as the app would
                // get it.
                String ann = idOf(call("/api2/account/login", "email=ann%40team.corp&password=secret"), "JMUser");
                // The department is created with type "Temporary", Cara as leader and Ann as
                // deputy; the organization test reads back exactly these three values.
                String lab = s.addDept("d1", "Research Lab", null, "temporary", "Temporary", cara, ann);
                s.setDept(cara, "d1", lab);
                s.setDept(ann, "d1", lab); // one of Ann's teams
                // The number is stored by Cara herself through her own token; the long-press call
                // test later expects this exact number, 555-0100.
                call("/api2/users/moduser", "access_token=" + tokenOf(call("/api2/account/login", "email=cara%40team.corp&password=secret3"))
                        + "&mobile=555-0100");
                // Set only after every call succeeded, so a failed setup leaves the property unset
                // and the next run tries again.
                System.setProperty("contactstest.cara", cara);
            }
        }
    }

    @After
    public void reset() throws Exception {
        // Destroying the service and clearing the field makes runSyncServices build a new instance
        // and register it as running again in the next test.
        if (sync != null) sync.destroy();
        sync = null;
        AppStart.reset();
    }

    /** The app's settings holder is static and still holds the settings of the test before (the contact sync time among them). */
    @Before
    public void freshSettings() throws Exception {
        // The field is private and static, so reflection is the only way to clear it.
        java.lang.reflect.Field prefs = com.synetix.joywok.dao.Preferences.class.getDeclaredField("sPrefs");
        prefs.setAccessible(true);
        // A null target is used because the field is static; init then finds no holder and builds
        // one on the current application.
        prefs.set(null, null);
        com.synetix.joywok.dao.Preferences.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the contact sync service the app asked the system to start, as the system would: one
     * instance, listed as running (Ion drops the answers of a service the system does not list).
     */
    private static void runSyncServices() {
        Intent i;
        // Drains the queue of started services; each intent is taken once, so those that are
        // skipped are gone for good.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Other services, and intents without a component, are dropped unrun.
            if (i.getComponent() == null || !GlobalContactSyncService.class.getName().equals(i.getComponent().getClassName())) continue;
            // Only the first matching intent builds the service; every later intent reuses the
            // same instance, as the system would.
            if (sync == null) {
                sync = Robolectric.buildService(GlobalContactSyncService.class, i).create();
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = i.getComponent();
                // Registering it as the single running service is what makes Ion deliver answers
                // to it, as the Javadoc above explains.
                shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                        .setServices(Collections.singletonList(info));
            }
            // Every delivery passes flags 0 and start id 1, whatever the number of intents before
            // it.
            sync.withIntent(i).startCommand(0, 1);
        }
    }

    /** Logs Ann in, opens the contacts tab and waits until the synced people are listed. */
    private static ListView contactsTab() throws Exception {
        Activity login = AppStart.open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        AppStart.login(login, AppStart.EMAIL, AppStart.PASSWORD);
        // Waits up to 15 s for the login screen to ask for MainActivity, then creates that
        // activity from the intent it sent.
        MainActivity main = AppStart.open(MainActivity.class, AppStart.waitForStart(MainActivity.class, 15000));
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        ListView list = (ListView) main.findViewById(R.id.listViewContact);
        // Each poll first runs any sync requests the app has made since, so the list fills from
        // sync answers; the wait gives up after 20 s.
        AppStart.waitUntil(() -> {
            runSyncServices();
            return position(list, CARA) >= 0;
        }, 20000);
        return list;
    }

    /** Calls the server as a person would from their own phone. */
    private static String call(String path, String query) throws Exception {
        // setDoOutput makes the request a POST whose body is the form-encoded query.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        try (java.io.OutputStream os = c.getOutputStream()) {
            os.write(query.getBytes("UTF-8"));
        }
        // getInputStream throws on an HTTP error status, so a failed server call fails the test
        // here.
        try (java.io.InputStream in = c.getInputStream()) {
            // The \A delimiter makes the whole body one token; an empty body would make next throw
            // NoSuchElementException.
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static String tokenOf(String login) {
        // Takes the first "access_token" string value; for {"access_token" : "t9"} it returns t9,
        // and null when there is none.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"access_token\"\\s*:\\s*\"([^\"]+)\"").matcher(login);
        return m.find() ? m.group(1) : null;
    }

    /** The id of the object under the key (JMUser of a login, JMGroup of a new group). */
    private static String idOf(String json, String key) {
        // The lazy [^}]*? stays inside the object under the key, so for
        // {"JMUser":{"name":"Ann","id":"u1"}} it yields u1, but it finds nothing if a nested
        // object comes before the id.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + key + "\"\\s*:\\s*\\{[^}]*?\"id\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** Whom Ann follows, as the server answers the app. */
    private static String myFollowingOnServer() throws Exception {
        // Uses the token the app stored at sign-in; before sign-in the token is empty.
        java.net.URL url = new java.net.URL(AppStart.server().baseUrl() + "/api2/users/myfollowing?access_token="
                + com.synetix.joywok.dao.Preferences.getString(com.synetix.joywok.dao.Preferences.KEY.TOKEN, "") + "&domain_id=d1");
        try (java.io.InputStream in = url.openStream()) {
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static int position(ListView list, String name) {
        // Scans adapter items, not views, so it finds rows that are not laid out; only
        // GlobalContact items with an exactly equal name count, and -1 means no match.
        for (int p = 0; p < list.getCount(); p++) {
            Object o = list.getItemAtPosition(p);
            if (o instanceof GlobalContact && name.equals(((GlobalContact) o).name)) return p;
        }
        return -1;
    }

    /** Picks the row with the text in the dialog shown last. */
    private static void pickInLatestDialog(String text) {
        // getLatestDialog covers dialogs created through the Android Dialog class, and the
        // dialog's list is found inside its decor view.
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = AppStart.find(d.getWindow().getDecorView(), ListView.class);
        for (int p = 0; p < lv.getCount(); p++) {
            // Rows are built straight from the adapter with no recycled view, so matching does not
            // depend on the dialog's list having been laid out.
            View row = lv.getAdapter().getView(p, null, lv);
            if (has(row, text)) {
                // The item id is passed along so the dialog's listener sees what a real tap would
                // send; idle then runs what the pick started.
                lv.performItemClick(row, p, lv.getItemIdAtPosition(p));
                AppStart.idle();
                return;
            }
        }
        throw new AssertionError("no " + text + " in the dialog");
    }

    private static boolean has(View v, String text) {
        // Only an exact whole-text match counts, so a label that merely contains the text is not a
        // match.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            // Depth-first over all children; the first match anywhere in the subtree ends the
            // search.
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
        // Selecting the row and idling scrolls it into the laid-out window, which the texts check
        // and getChildAt both need.
        list.setSelection(p);
        AppStart.idle();
        assertTrue(AppStart.texts((Activity) list.getContext()).contains(CARA));

        // getChildAt counts from the first visible row, so the adapter position is shifted by
        // getFirstVisiblePosition.
        list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, list.getItemIdAtPosition(p));
        Intent toHome = AppStart.waitForStart(PersonHomeActivity.class, 2000);
        Activity home = AppStart.open(PersonHomeActivity.class, toHome);
        // The home page joins Cara's title and department, both set in the class setup, into one
        // line that arrives after a server answer.
        AppStart.waitUntil(() -> AppStart.texts(home).contains("Engineer, Research Lab"), 10000);
        assertTrue(AppStart.texts(home).contains(CARA));
    }

    @Test
    public void theIndexBarLandsOnTheFirstPersonOfTheLetter() throws Exception {
        ListView list = contactsTab();
        View bar = ((Activity) list.getContext()).findViewById(R.id.viewIndexer);
        // The touch falls at 3.5/27 of the bar's height, the middle of the fourth of 27 equal
        // bands.
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, bar.getHeight() * 3.5f / 27, 0)); // C
        int w = list.getWidth(); // laid out as a window of one row, so that the list can scroll to the letter
        // A width of 100px leaves room for just one row, so the first visible position shows where
        // the list scrolled to.
        list.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, w, 100);
        // The expected row is found by adapter position, so the check holds however many rows come
        // before Cara.
        assertEquals(position(list, CARA), list.getFirstVisiblePosition());
    }

    /** Signs Ann in and taps the named account in the account list of the given type, as a person does. */
    private static void openAccount(int type, String name) throws Exception {
        // Signs in directly rather than through the login screen, as the Javadoc's wording
        // suggests.
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        Activity accounts = AppStart.open(AccountActivity.class, new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class)
                .putExtra(AccountActivity.ACCOUNT_TYPE, type));
        // Waits for the account list's server answer to show the name before it looks for the row.
        AppStart.waitUntil(() -> AppStart.texts(accounts).contains(name), 10000);
        ListView rows = (ListView) accounts.findViewById(R.id.lv_personal_list);
        int row = 0;
        while (!has(rows.getChildAt(row), name)) row++;
        // The adapter position is the child index shifted by the first visible row; the item id is
        // given as 0.
        rows.performItemClick(rows.getChildAt(row), rows.getFirstVisiblePosition() + row, 0);
    }

    @Test
    public void aPublicAccountsDetailSaysWhoGetsItAndServesItsPastArticles() throws Exception {
        // The new account's id is needed to publish articles to it.
        String news = server.addPubAccount("d1", "Lab News", "News of the lab", 1);
        server.publishArticles("d1", news, new String[]{"Kickoff", "We start on Monday"});
        openAccount(AccountActivity.PUB_ACCOUNT, "Lab News");
        Activity detail = AppStart.open(SubAccountDetailActivity.class, AppStart.waitForStart(SubAccountDetailActivity.class, 2000));
        // The detail screen must show the company-wide scope and the top-subscription text.
        assertTrue(AppStart.texts(detail).contains(detail.getString(R.string.company_all)));
        assertTrue(AppStart.texts(detail).contains(detail.getString(R.string.app_sub_top)));

        detail.findViewById(R.id.tv_history).performClick();
        // The history entry opens a web view; the test reads its URL extra and fetches the page
        // itself instead of rendering it.
        String url = AppStart.waitForStart(com.synetix.joywok.OpenWebViewActivity.class, 2000).getStringExtra(com.synetix.joywok.OpenWebViewActivity.URL);
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            // The article's title and body must appear in the page, in this exact markup.
            assertTrue(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h2>Kickoff</h2><p>We start on Monday</p>"));
        }
    }

    @Test
    public void anAppAccountsDetailSaysWhatItIsForAndWhoGetsIt() throws Exception {
        // An app account with a home address and a description, which the detail screen must show.
        server.addAppAccount("d1", "Leave App", "http://leave.team.corp/", "Leave requests and approvals");
        openAccount(AccountActivity.APP_ACCOUNT, "Leave App");
        com.synetix.joywok.yochat.PubsubActivity chat = AppStart.open(com.synetix.joywok.yochat.PubsubActivity.class,
                AppStart.waitForStart(com.synetix.joywok.yochat.PubsubActivity.class, 2000));
        // The detail screen is reached through the chat screen's options menu, selected directly
        // by its id.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.detail));
        Activity detail = AppStart.open(SubAccountDetailActivity.class, AppStart.waitForStart(SubAccountDetailActivity.class, 2000));
        // Description and scope are read from their own text views, so each must match exactly.
        assertEquals("Leave requests and approvals", ((TextView) detail.findViewById(R.id.tv_detail)).getText().toString());
        assertEquals(detail.getString(R.string.company_all), ((TextView) detail.findViewById(R.id.tv_scope_value)).getText().toString());
    }

    @Test
    public void followFromTheLongPressMenuThenUnfollowFromTheFollowList() throws Exception {
        ListView list = contactsTab();
        int p = position(list, CARA);
        // The listener is called directly with a null view, so it must work from the position and
        // item id alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, p, list.getItemIdAtPosition(p));
        AppStart.idle();
        // Picks the follow entry in the long-press dialog; the server must then list Cara among
        // those Ann follows.
        pickInLatestDialog(list.getContext().getString(R.string.contact_follow));
        // Polls the server's own answer, so the check holds only if the app's request reached it.
        AppStart.waitUntil(() -> myFollowingOnServer().contains(CARA), 10000);

        // "I follow" as PersonHomeActivity opens it
        Intent follows = new Intent(RuntimeEnvironment.getApplication(), FollowActivity.class).putExtra("type", FollowActivity.YOU_FOLLOW);
        // Opened with the same "type" extra as the Javadoc's person home page uses.
        Activity following = AppStart.open(FollowActivity.class, follows);
        AppStart.waitUntil(() -> AppStart.texts(following).contains(CARA), 10000);

        ListView rows = (ListView) following.findViewById(R.id.listView);
        int row = 0;
        while (!has(rows.getChildAt(row), CARA)) row++;
        // The follow-status view inside Cara's row opens the unfollow dialog.
        rows.getChildAt(row).findViewById(R.id.textView_follow_status).performClick();
        AppStart.idle();
        pickInLatestDialog(following.getString(R.string.contact_unfollow));
        // Ends only when the server no longer lists Cara; the wait fails after 10 s.
        AppStart.waitUntil(() -> !myFollowingOnServer().contains(CARA), 10000);
    }

    /** The row of the person in the follow list, found afresh (a later answer binds the rows again). */
    private static TextView followStatusOf(ListView rows, String name) {
        // Relocates the row by text on every call instead of keeping a view reference.
        int row = 0;
        while (!has(rows.getChildAt(row), name)) row++;
        return (TextView) rows.getChildAt(row).findViewById(R.id.textView_follow_status);
    }

    @Test
    public void unfollowingSomeoneWhoDoesNotFollowMeBackOffersToFollowAgain() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        // The follow is made straight on the server as Ann, so the list shows it on first load.
        call("/api2/users/follow", "access_token=" + com.synetix.joywok.dao.Preferences.getString(com.synetix.joywok.dao.Preferences.KEY.TOKEN, "")
                + "&domain_id=d1&uid=" + System.getProperty("contactstest.cara"));
        Activity following = AppStart.open(FollowActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FollowActivity.class).putExtra("type", FollowActivity.YOU_FOLLOW));
        AppStart.waitUntil(() -> AppStart.texts(following).contains(CARA), 10000);
        // Gives later answers time to bind the rows again before the status is read.
        AppStart.settle(500);
        ListView rows = (ListView) following.findViewById(R.id.listView);
        // Before unfollowing, the status must read as already followed.
        assertEquals(following.getString(R.string.person_home_follow_true), followStatusOf(rows, CARA).getText().toString());

        // Looked up again because the rows may have been bound again since the last lookup.
        followStatusOf(rows, CARA).performClick();
        AppStart.idle();
        pickInLatestDialog(following.getString(R.string.contact_unfollow));
        AppStart.waitUntil(() -> !myFollowingOnServer().contains(CARA), 10000);
        // Lets the list take in the unfollow before the row's label is read.
        AppStart.idle();
        // Cara does not follow Ann: the row offers to follow her again
        assertEquals(following.getString(R.string.person_home_follow), followStatusOf(rows, CARA).getText().toString());
    }

    @Test
    public void organizationDrillsIntoADepartmentAndShowsItsDetail() throws Exception {
        // Passing no path opens the organization at its top level.
        DepartmentActivity2 org = organization(null); // the "organization" entry of the contacts header
        AppStart.waitUntil(() -> AppStart.texts(org).contains("Research Lab"), 10000);
        View dept = AppStart.find(org.getWindow().getDecorView(), "Research Lab");
        while (!dept.hasOnClickListeners()) dept = (View) dept.getParent();
        dept.performClick();
        // Cara appears only once the lab's members have loaded.
        AppStart.waitUntil(() -> AppStart.texts(org).contains(CARA), 10000);

        // The detail screen is opened through the options item, selected directly by its id.
        org.onOptionsItemSelected(new RoboMenuItem(R.id.action_detail));
        Intent toDetail = AppStart.waitForStart(DepartDetailActivity.class, 2000);
        Activity detail = AppStart.open(DepartDetailActivity.class, toDetail);
        AppStart.waitUntil(() -> AppStart.texts(detail).contains("Research Lab"), 10000);
        assertTrue(AppStart.texts(detail).contains(detail.getString(R.string.depart_detail_type, "Temporary"))); // the type it was made with
        assertTrue(AppStart.texts(detail).contains(detail.getString(R.string.depart_detail_leader, CARA))); // and its head and deputy
        assertTrue(AppStart.texts(detail).contains(detail.getString(R.string.depart_detail_deputy, "Ann Lee")));
    }

    /** Taps the view that shows the text (or the row around it that listens for taps). */
    private static void tap(Activity a, String text) {
        // The text doubles as the failure message, so a failed tap names what was not found.
        assertTrue(text, tap(a.getWindow().getDecorView(), text));
        AppStart.idle();
    }

    private static boolean tap(View v, String text) {
        // Only visible text views with the exact text qualify, so hidden copies of a label are
        // passed over.
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            // Climbs to the first ancestor with a click listener and taps it; if none handles
            // taps, the search goes on elsewhere.
            for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
                if (t.hasOnClickListeners()) return t.performClick();
            }
        }
        if (v instanceof ViewGroup) {
            // Depth-first, so the first qualifying view in child order wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void theContactsHeaderLabelsEachEntryAndOpensItsScreen() throws Exception {
        Activity main = (Activity) contactsTab().getContext();
        // All six header labels must be on screen at once.
        for (int id : new int[]{R.string.contact_sub_account, R.string.contact_app_account, R.string.contact_department,
                R.string.contact_my_teams, R.string.contact_external, R.string.contact_statistics}) {
            assertTrue(main.getString(id), AppStart.texts(main).contains(main.getString(id)));
        }
        tap(main, main.getString(R.string.contact_sub_account));
        // The public-account entry must ask for the public account type; 0 stands for no type
        // extra.
        assertEquals(AccountActivity.PUB_ACCOUNT, AppStart.waitForStart(AccountActivity.class, 2000).getIntExtra(AccountActivity.ACCOUNT_TYPE, 0));
        tap(main, main.getString(R.string.contact_org_chart));
        // The org chart entry opens the organization with no extras, as organization(null) does.
        assertEquals(null, AppStart.waitForStart(DepartmentActivity2.class, 2000).getExtras());
        tap(main, "Research Lab"); // my team
        // The team entry passes a path whose last crumb is the team itself.
        java.util.List<?> path = (java.util.List<?>) AppStart.waitForStart(DepartmentActivity2.class, 2000).getSerializableExtra("DeptPath");
        assertEquals("Research Lab", ((com.synetix.joywok.data.JMPath) path.get(path.size() - 1)).name);
        tap(main, main.getString(R.string.contact_external));
        AppStart.waitForStart(com.synetix.joywok.contact.selector.ExtDomainContactActivity.class, 2000);
        tap(main, main.getString(R.string.contact_statistics));
        AppStart.waitForStart(com.synetix.joywok.WebViewActivity.class, 2000);
    }

    @Test
    public void theLongPressMenuCallsTheNumberAColleagueStored() throws Exception {
        ListView list = contactsTab();
        int p = position(list, CARA);
        // The listener is invoked with a null view, as in the follow test.
        list.getOnItemLongClickListener().onItemLongClick(list, null, p, list.getItemIdAtPosition(p));
        AppStart.idle();
        // The first pick opens the call choice, the second picks Cara's stored number.
        pickInLatestDialog(list.getContext().getString(R.string.contact_call));
        pickInLatestDialog("555-0100");
        Intent i;
        // Skips activities started earlier until the dial intent appears.
        do i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); while (!Intent.ACTION_CALL.equals(i.getAction()));
        assertEquals("tel:555-0100", i.getDataString());
    }

    @Test
    public void aScannedCardOfAColleagueFollowsThemAndOpensTheirHomePage() throws Exception {
        // Bob's id comes from his own login answer; the card is opened with it, as a scan would
        // do.
        String bob = idOf(call("/api2/account/login", "email=bob%40team.corp&password=secret2"), "JMUser");
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        // what the app opens for a scanned business card
        Activity card = AppStart.open(com.synetix.joywok.homepage.QRCodeUserInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), com.synetix.joywok.homepage.QRCodeUserInfoActivity.class).putExtra("UserID", bob));
        // The card says that Bob and Ann are in the same network, filled in with the current
        // domain's name.
        String shared = String.format(card.getString(R.string.person_home_qrcode_network_same_str), "Bob Stone",
                com.synetix.joywok.http.JWDataHelper.shareDataHelper().getCurrentDomain().name);
        AppStart.waitUntil(() -> AppStart.texts(card).contains(shared), 10000);

        tap(card, card.getString(R.string.contact_follow));
        // The follow tapped on the card must reach the server.
        AppStart.waitUntil(() -> myFollowingOnServer().contains("Bob Stone"), 10000);
        tap(card, card.getString(R.string.person_home_enter));
        // Entering from the card opens Bob's home page with his id.
        assertEquals(bob, AppStart.waitForStart(PersonHomeActivity.class, 2000).getStringExtra(PersonHomeActivity.UID));
    }

    @Test
    public void workPointsCompareMeWithColleaguesAndTheRankingsListUsByKind() throws Exception {
        // A post from Ann gives her work points, so the compare message can appear.
        call("/api2/as/post", "access_token=" + tokenOf(call("/api2/account/login", "email=ann%40team.corp&password=secret"))
                + "&domain_id=d1&content=Hello+team");
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        Activity home = AppStart.open(PersonHomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), PersonHomeActivity.class));
        tap(home, home.getString(R.string.person_home_work_points));
        Activity points = AppStart.open(com.synetix.joywok.homepage.MyWorkPointsActivity.class,
                AppStart.waitForStart(com.synetix.joywok.homepage.MyWorkPointsActivity.class, 2000));
        // Ann has posted, Bob and Cara have not
        String ahead = String.format(points.getString(R.string.person_home_work_points_exceed_msg), "100");
        AppStart.waitUntil(() -> AppStart.texts(points).contains(ahead), 10000);

        tap(points, points.getString(R.string.person_home_ranking_list));
        Activity rank = AppStart.open(com.synetix.joywok.homepage.RankActivity.class,
                AppStart.waitForStart(com.synetix.joywok.homepage.RankActivity.class, 2000));
        ((ViewPager) rank.findViewById(R.id.viewpager)).setCurrentItem(3, false); // profile completion: Cara filled in most
        AppStart.waitUntil(() -> {
            // Searches the loaded fragments for the one with RankType 3 whose top entry is Cara.
            for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) rank).getSupportFragmentManager().getFragments()) {
                if (f.getArguments().getInt("RankType") == 3 && f.getView() != null
                        && CARA.equals(((TextView) f.getView().findViewById(R.id.textView_name_top)).getText().toString())) {
                    // Her ranking text must read as place 2, formatted the way the app formats it.
                    return ((TextView) f.getView().findViewById(R.id.textView_ranking)).getText().toString()
                            .equals(String.format(rank.getString(R.string.person_home_ranking_msg), "2"));
                }
            }
            // Keeps polling while that page has not loaded or shows someone else at the top.
            return false;
        }, 10000);
    }

    @Test
    public void searchAndTheGroupPickerFindAGroupIAmIn() throws Exception {
        // The nanoTime suffix keeps the group name unique on a server that keeps its data between
        // runs.
        String group = "Chess Club " + System.nanoTime();
        String made = call("/api2/groups/create", "access_token=" + tokenOf(call("/api2/account/login", "email=ann%40team.corp&password=secret"))
                + "&domain_id=d1&privacy=public&member_uids=%5B%5D&name=" + java.net.URLEncoder.encode(group, "UTF-8"));
        String gid = idOf(made, "JMGroup");
        Activity main = (Activity) contactsTab().getContext();

        com.synetix.joywok.SearchActivity search = AppStart.open(com.synetix.joywok.SearchActivity.class, new Intent(main, com.synetix.joywok.SearchActivity.class));
        // Sets the query without submitting it, so the list must filter as the user types.
        searchView(search.getWindow().getDecorView()).setQuery("chess", false);
        AppStart.idle();
        ListView found = (ListView) search.findViewById(R.id.listViewContact);
        // The tap needs only the position; a null view is passed.
        found.performItemClick(null, position(found, group), 0);
        // The group detail screen must receive the created group's id as app_id.
        assertEquals(gid, AppStart.waitForStart(com.synetix.joywok.GroupDetailActivity3.class, 2000).getStringExtra("app_id"));

        // the team and group picker, as a post's share scope opens it
        com.synetix.joywok.contact.selector.GlobalContactSelectorHelper.selectTeamGroup(main, 1, new java.util.ArrayList<>());
        Activity picker = AppStart.open(com.synetix.joywok.contact.selector.GlobalContactSelectorActivity.class,
                AppStart.waitForStart(com.synetix.joywok.contact.selector.GlobalContactSelectorActivity.class, 2000));
        // The picker lists the new group once its server answer arrives.
        AppStart.waitUntil(() -> position((ListView) picker.findViewById(R.id.listViewContact), group) >= 0, 10000);
    }

    private static android.support.v7.widget.SearchView searchView(View v) {
        // Depth-first; the first SearchView found is returned, or null when there is none.
        if (v instanceof android.support.v7.widget.SearchView) return (android.support.v7.widget.SearchView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.support.v7.widget.SearchView f = searchView(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void leavingTheRankingsBeforeTheirAnswerArrivesDropsTheAnswer() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        // setup takes the activity through create, start and resume, which start its first ranking
        // requests.
        org.robolectric.android.controller.ActivityController<com.synetix.joywok.homepage.RankActivity> rank = Robolectric.buildActivity(
                com.synetix.joywok.homepage.RankActivity.class, new Intent(RuntimeEnvironment.getApplication(), com.synetix.joywok.homepage.RankActivity.class)).setup();
        AppStart.idle(); // its first pages ask for their rankings
        // The activity is torn down before idle work can deliver those answers.
        rank.pause().stop().destroy();
        // The test passes as long as delivering answers to the destroyed screen throws nothing.
        AppStart.settle(3000); // the answers arrive after the screen is gone
    }

    /** Signs Ann in and opens the organization, as the contacts header does: at the top, or on a team's path. */
    private static DepartmentActivity2 organization(java.util.ArrayList<com.synetix.joywok.data.JMPath> path) throws Exception {
        Activity login = AppStart.open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        AppStart.login(login, AppStart.EMAIL, AppStart.PASSWORD);
        // Only waits for the main screen to be asked for; it is never opened.
        AppStart.waitForStart(MainActivity.class, 15000);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DepartmentActivity2.class);
        // With no path the intent has no extras, the same as the header's org chart entry sends.
        if (path != null) i.putExtra("DeptPath", path);
        return AppStart.open(DepartmentActivity2.class, i);
    }

    @Test
    public void membersThatArriveAfterGoingBackStayOutOfTheLevelShownAndThePathBarComesToRest() throws Exception {
        DepartmentActivity2 org = organization(null);
        AppStart.waitUntil(() -> AppStart.texts(org).contains("Research Lab"), 10000);
        // The top level's title is the domain name, which its crumb shows as well.
        String domain = org.getTitle().toString();
        // The taps and waits run while the server object is held; the checks after the block look
        // at whatever arrived once it was released.
        synchronized (server) { // a slow network: the lab's members are still on their way
            tap(org, "Research Lab");
            // The title switches to the lab as soon as it is tapped, before its members arrive.
            AppStart.waitUntil(() -> "Research Lab".equals(org.getTitle().toString()), 5000);
            tap(org, domain); // back to the top by its crumb
            AppStart.waitUntil(() -> domain.equals(org.getTitle().toString()), 5000);
        }
        // Lets any late answer be applied before the level is checked.
        AppStart.settle(1500);
        assertTrue(AppStart.texts(org).contains("Research Lab"));
        // The lab's members must not show on the top level; the list of texts serves as the
        // failure message.
        assertTrue(AppStart.texts(org).toString(), !AppStart.texts(org).contains(CARA));

        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the crumbs fit: nothing is left to scroll
        // No message of type 0 may still be pending on the activity's handler.
        assertTrue("the path bar keeps retrying", !org.handler.hasMessages(0));
        AppStart.show("organization-top", org);
    }

    /** Scrolls the list to its last row and lets it settle there, as a finger does. */
    private static void scrollToEnd(Activity a, android.support.v7.widget.RecyclerView list) {
        // Jumps to the last row, then lays the window out at 1080×1920 px so the list has a size
        // to scroll within.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // A one-pixel scroll runs the list's scroll listeners the way a finger's movement would.
        list.smoothScrollBy(0, 1);
    }

    @Test
    public void aPageOfADepartmentThatFailedToLoadIsAskedForAgainOnTheNextScroll() throws Exception {
        String workshop = server.addDept("d1", "Workshop", null);
        // Twenty-one benches under the workshop, one more than the first page holds.
        for (int i = 1; i <= 21; i++) server.addDept("d1", "Bench " + i, workshop);
        com.synetix.joywok.data.JMPath crumb = new com.synetix.joywok.data.JMPath();
        crumb.id = workshop;
        crumb.name = "Workshop";
        java.util.ArrayList<com.synetix.joywok.data.JMPath> path = new java.util.ArrayList<>();
        path.add(crumb);
        DepartmentActivity2 org = organization(path);
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) org.findViewById(R.id.recyclerView);
        // A header row plus 20 benches makes 21 items after the first page.
        AppStart.waitUntil(() -> list.getAdapter().getItemCount() == 21, 10000); // the header and the first 20 benches

        View progress = org.findViewById(R.id.progressBar);
        // The host is a static setting, so it is saved here and restored in the finally block for
        // the tests that follow.
        String host = com.synetix.joywok.cfg.Config.HOST_NAME;
        try {
            // Port 1 on the local host takes no connections, so the page request fails.
            com.synetix.joywok.cfg.Config.HOST_NAME = "http://127.0.0.1:1"; // the network is down
            scrollToEnd(org, list);
            // The progress bar shows at once, before the request fails.
            assertEquals("the next page is asked for", View.VISIBLE, progress.getVisibility());
            // After the failure the bar hides again and no row has been added.
            AppStart.waitUntil(() -> progress.getVisibility() == View.GONE, 10000);
        } finally {
            com.synetix.joywok.cfg.Config.HOST_NAME = host;
        }
        // With the host restored, the next scroll asks for the same page again.
        scrollToEnd(org, list);
        // The 21st bench arrives: 21 items plus one makes 22.
        AppStart.waitUntil(() -> list.getAdapter().getItemCount() == 22, 10000);
        AppStart.show("department-second-page", org);
    }
}

/*
 * Exercises the main screen's apps tab, the web-app bridge, search, colleague suggestions and
 * portal widgets under Robolectric, against a stub server started once per class. Most tests log
 * in through LoginActivity and open the MainActivity intent it starts. Rows inside RecyclerViews
 * carry no unique ids, so recursive helpers walk the view tree and match rows by their text. shown
 * lays the window out before collecting texts, and tick runs due main-looper posts; both are
 * called inside AppStart.waitUntil conditions so each poll sees current rows. Data added to the
 * shared server carries System.nanoTime in its names so waits match only the current test's data.
 */
package com.synetix.joywok.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.GroupActivity;
import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.OpenWebViewActivity;
import com.synetix.joywok.PersonHomeActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.SearchActivity;
import com.synetix.joywok.activity.shortcut.RecommendActivity;
import com.synetix.joywok.app.event.EventListActivity;
import com.synetix.joywok.file.FileActivity2;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.MailListActivity;
import com.synetix.joywok.task.TaskListActivity;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    /**
     * Starts the stub server once before any test in the class.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppStart.server();
    }

    /**
     * Runs AppStart.reset after every test, failed or not.
     */
    @After
    public void closeDatabase() throws Exception {
        AppStart.reset();
    }

    /**
     * Logs in with the shared account and returns the intent that starts MainActivity; callers
     * open it to get the main screen.
     */
    private static Intent loginToMain() throws Exception {
        Activity login = AppStart.open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        AppStart.login(login, AppStart.EMAIL, AppStart.PASSWORD);
        return AppStart.waitForStart(MainActivity.class, 15000);
    }

    /** Lays the screen out at phone size (so lists build their rows) and returns its texts. */
    private static List<String> shown(Activity a) {
        // Measures and lays out the decor view at exactly 1080 by 1920 pixels; list views create
        // child rows only in a layout pass, so texts inside them would otherwise be missing.
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return AppStart.texts(a);
    }

    /** The grid cell (the clickable row view) that shows this name. */
    private static View cell(View v, String name) {
        // Only direct children of a RecyclerView, the item views, are tested against
        // R.id.textView; the search is depth-first, so the first match in child order wins, and
        // null means nothing shows the name.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            if (g.getParent() instanceof RecyclerView) {
                TextView t = (TextView) g.findViewById(R.id.textView);
                if (t != null && name.equals(t.getText().toString())) return g;
            }
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = cell(g.getChildAt(i), name);
                if (r != null) return r;
            }
        }
        return null;
    }

    @Test
    public void appsTabOpensEachCollaborationAppAndAnEnterpriseAppAsWebAppForTheUser() throws Exception {
        // The nanoTime suffixes keep both app names unique on the shared server.
        String crm = "CRM " + System.nanoTime(), broken = "Broken " + System.nanoTime();
        AppStart.server().addAppAccount("d1", crm, "http://crm.team.corp/home?lang=en", "Customers and deals");
        // This app is added with an empty home link.
        AppStart.server().addAppAccount("d1", broken, "", "An app without a home page");

        MainActivity main = AppStart.open(MainActivity.class, loginToMain());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
        AppStart.waitUntil(() -> shown(main).contains(crm), 10000);
        assertTrue(shown(main).contains(main.getString(R.string.title_app_collab)));
        // the domain's mail app brings the compose-mail button into the main screen's menu
        assertNotNull(tagged(main.getWindow().getDecorView(), R.drawable.compose_email));
        // The two arrays pair by index: clicking each app's cell must start the screen at the same
        // index within 2000 ms.
        String[] apps = {"Groups", "Cloud files", "Tasks", "Mail", "Events"};
        Class<?>[] screens = {GroupActivity.class, FileActivity2.class, TaskListActivity.class, MailListActivity.class, EventListActivity.class};
        for (int i = 0; i < apps.length; i++) {
            cell(main.getWindow().getDecorView(), apps[i]).performClick();
            AppStart.waitForStart(screens[i], 2000);
        }

        // an app without a link tells the person it cannot start
        cell(main.getWindow().getDecorView(), broken).performClick();
        AppStart.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        // A null next-started activity shows the app without a link opened nothing beyond the
        // dialog.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        d.dismiss();

        cell(main.getWindow().getDecorView(), crm).performClick();
        Intent web = AppStart.waitForStart(OpenWebViewActivity.class, 2000);
        String uid = JWDataHelper.shareDataHelper().getUser().id;
        // The uid is appended with & because the home link already has a query; e.g. "...?lang=en"
        // becomes "...?lang=en&uid=" + uid.
        assertEquals("http://crm.team.corp/home?lang=en&uid=" + uid, web.getStringExtra(OpenWebViewActivity.URL));
    }

    /**
     * Depth-first search for the first view whose tag equals tag; calling equals on the non-null
     * argument lets untagged views be skipped without error. Here the tag is a drawable resource
     * id boxed as an Integer.
     */
    private static View tagged(View v, Object tag) {
        if (tag.equals(v.getTag())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = tagged(((ViewGroup) v).getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Calls a handler of the web app's bridge the way the page's script does, and returns the page's answer. */
    private static JSONObject callFromPage(BridgeWebView web, String handler, String data, String callbackId) throws Exception {
        // The shadow gives the object registered under "JWNativeBridge" and the last script the
        // page evaluated.
        ShadowWebView sw = shadowOf(web);
        Object side = sw.getJavascriptInterface("JWNativeBridge");
        // The method is found and made accessible by reflection, so the call works even if the
        // bridge object's class is not public.
        java.lang.reflect.Method toNative = side.getClass().getMethod("toNative", String.class);
        toNative.setAccessible(true);
        // Builds the message a page script would send: handler name, data as a JSON string, and a
        // callback id.
        toNative.invoke(side, new JSONObject().put("handlerName", handler).put("data", data).put("callbackId", callbackId).toString());
        // Waits until the last evaluated script mentions this callback id, so an answer to an
        // earlier call is never read.
        AppStart.waitUntil(() -> String.valueOf(sw.getLastEvaluatedJavascript()).contains(callbackId), 10000);
        String js = sw.getLastEvaluatedJavascript();
        // Takes the text between "_fromNative(" and the last ")", a JSON string literal;
        // JSONTokener.nextValue unquotes it to the message text, which is parsed as an object, and
        // its "responseData" is itself JSON text holding errMsg and the result.
        String arg = js.substring(js.indexOf("_fromNative(") + "_fromNative(".length(), js.lastIndexOf(")"));
        JSONObject msg = new JSONObject((String) new JSONTokener(arg).nextValue());
        return new JSONObject(msg.getString("responseData"));
    }

    @Test
    public void webAppBridgeAnswersUserInfoTitleAndAuthCodes() throws Exception {
        loginToMain();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), OpenWebViewActivity.class);
        open.putExtra(OpenWebViewActivity.URL, "http://crm.team.corp/home");
        com.synetix.joywok.data.JMProxy proxy = new com.synetix.joywok.data.JMProxy();
        // A proxy with flag 0 and a link goes with the page; the link is later expected on pages
        // opened from this one.
        proxy.flag = 0;
        proxy.link = "proxy.team.corp:3128";
        open.putExtra(OpenWebViewActivity.JM_PROXY, proxy);
        OpenWebViewActivity web = AppStart.open(OpenWebViewActivity.class, open);
        assertEquals("http://crm.team.corp/home", shadowOf(web.webview).getLastLoadedUrl());
        // The shadow WebView runs no page, so onPageFinished is called directly before the bridge
        // is used.
        shadowOf(web.webview).getWebViewClient().onPageFinished(web.webview, "http://crm.team.corp/home");

        JSONObject info = callFromPage(web.webview, "getInfo", "{}", "cb_1");
        assertEquals("getInfo:ok", info.getString("errMsg"));
        assertEquals("Ann Lee", info.getJSONObject("info").getString("name"));
        assertEquals(AppStart.EMAIL, info.getJSONObject("info").getString("email"));

        assertEquals("setTitle:ok", callFromPage(web.webview, "setTitle", "{\"title\":\"Orders\"}", "cb_2").getString("errMsg"));
        // The title reaches the toolbar only after the main looper runs, so it is idled first.
        AppStart.idle();
        assertEquals("Orders", web.mToolbar.getTitle().toString());

        JSONObject auth = callFromPage(web.webview, "AuthCode", "{\"appId\":\"crm\",\"url\":\"http://crm.team.corp/home\"}", "cb_3");
        assertEquals("AuthCode:ok", auth.getString("errMsg"));
        String uid = JWDataHelper.shareDataHelper().getUser().id;
        // The server records who a code was issued to as "uid|appId"; e.g. user u1 and app "crm"
        // give "u1|crm".
        assertEquals(uid + "|crm", AppStart.server().authCodeOwner(auth.getString("code")));

        // without an app id the server refuses and the page hears of the failure
        assertEquals("AuthCode:fail", callFromPage(web.webview, "AuthCode", "{\"url\":\"x\"}", "cb_4").getString("errMsg"));

        // a page opened from the page gets the user's id and the same proxy
        assertEquals("newWebView:ok", callFromPage(web.webview, "newWebView", "{\"url\":\"http://crm.team.corp/orders?id=7\"}", "cb_5").getString("errMsg"));
        Intent next = AppStart.waitForStart(OpenWebViewActivity.class, 2000);
        // As with the home link, the uid is appended with & because the opened link already has a
        // query.
        assertEquals("http://crm.team.corp/orders?id=7&uid=" + uid, next.getStringExtra(OpenWebViewActivity.URL));
        assertEquals("proxy.team.corp:3128", ((com.synetix.joywok.data.JMProxy) next.getSerializableExtra(OpenWebViewActivity.JM_PROXY)).link);

        // a document the page previews opens in the viewer, which shows the words of the file behind its url
        String name = "notes-" + System.nanoTime();
        // Writes a text file into the cache directory and passes it to AppStart.myFilesWith; its
        // stored record is then found by its unique name to get the server-relative "url".
        java.io.File notes = new java.io.File(web.getCacheDir(), name + ".txt");
        java.nio.file.Files.write(notes.toPath(), "Orders ship on Friday".getBytes("UTF-8"));
        AppStart.myFilesWith(notes);
        String url = null;
        for (java.util.Map<String, Object> f : AppStart.server().records("d1", "files")) if (name.equals(f.get("name"))) url = (String) f.get("url");
        // The preview request carries the absolute url, the server's base url plus the stored
        // path.
        JSONObject doc = new JSONObject().put("url", AppStart.server().baseUrl() + url).put("name", notes.getName()).put("type", "txt");
        assertEquals("previewDoc:ok", callFromPage(web.webview, "previewDoc", doc.toString(), "cb_6").getString("errMsg"));
        String viewer = AppStart.waitForStart(com.synetix.joywok.WebViewActivity.class, 2000).getStringExtra(com.synetix.joywok.WebViewActivity.URL);
        assertTrue(viewer, viewer.contains("/api2/docviewer/tpviewer?"));
        // Fetches the viewer url from the stub server; the "\A" delimiter makes the scanner read
        // the whole stream as one token.
        try (java.util.Scanner page = new java.util.Scanner(new java.net.URL(viewer).openStream(), "UTF-8")) {
            assertTrue(page.useDelimiter("\\A").next().contains("Orders ship on Friday"));
        }
    }

    /**
     * Reads the stub server's private "users" map by reflection, keyed by user id with maps
     * holding "name"; returns the first id whose name matches, or null. The cast of that map is
     * unchecked, hence the suppressed warning.
     */
    @SuppressWarnings("unchecked")
    private static String uidOf(String name) throws Exception {
        java.lang.reflect.Field f = stubserver.RestServer.class.getDeclaredField("users");
        f.setAccessible(true);
        for (java.util.Map.Entry<String, java.util.Map<String, Object>> e
                : ((java.util.Map<String, java.util.Map<String, Object>>) f.get(AppStart.server())).entrySet()) {
            if (name.equals(e.getValue().get("name"))) return e.getKey();
        }
        return null;
    }

    @Test
    public void searchFindsPostsAndPeopleAndOpensAPersonsHomePage() throws Exception {
        loginToMain();
        // The post holds the query word plus a nanoTime, so the wait matches this post only.
        String text = "Kickoff with bob " + System.nanoTime();
        com.synetix.joywok.sns.SnsPostActivity compose = AppStart.open(com.synetix.joywok.sns.SnsPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), com.synetix.joywok.sns.SnsPostActivity.class));
        ((android.widget.EditText) compose.findViewById(R.id.edit_text)).setText(text);
        compose.findViewById(R.id.buttonOK).performClick();
        // Sending the post finishes the compose screen, which the wait takes as the post being
        // stored.
        AppStart.waitUntil(compose::isFinishing, 15000);

        SearchActivity search = AppStart.open(SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        SearchView box = AppStart.find(search.getWindow().getDecorView(), SearchView.class);
        box.setQuery("bob", false);
        TextView searchAll = (TextView) search.findViewById(R.id.search_sns);
        // The search-all row must echo the typed query.
        assertTrue(searchAll.getText().toString().contains("bob"));
        searchAll.performClick();
        // tick always returns true, so it only runs due posts on each poll before the text check.
        AppStart.waitUntil(() -> tick() && shown(search).contains(text), 10000);
        ((ViewPager) search.findViewById(R.id.view_pager)).setCurrentItem(3);
        AppStart.waitUntil(() -> shown(search).contains("Bob Stone"), 10000);

        ListView objects = null;
        // Takes the list from the SearchObjectsFragment; if several were attached, the last one
        // wins.
        for (android.support.v4.app.Fragment f : search.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.synetix.joywok.fragment.SearchObjectsFragment) objects = (ListView) f.getView().findViewById(R.id.listview);
        }
        // Only rows built at the moment are scanned; a child index plus getFirstVisiblePosition
        // gives the adapter position, and the click subtracts it again to get the child.
        int row = -1;
        for (int i = 0; i < objects.getChildCount(); i++) {
            TextView name = (TextView) objects.getChildAt(i).findViewById(R.id.textViewName);
            if (name != null && "Bob Stone".equals(name.getText().toString())) row = objects.getFirstVisiblePosition() + i;
        }
        objects.performItemClick(objects.getChildAt(row - objects.getFirstVisiblePosition()), row, row);
        Intent home = AppStart.waitForStart(PersonHomeActivity.class, 2000);
        // The home page must start with the uid the stub server holds under that person's name.
        assertEquals(uidOf("Bob Stone"), home.getStringExtra(PersonHomeActivity.UID));
    }

    /** The first colleague row that offers to follow (tv_follow shows the given label). */
    private static View followRow(View v, String label) {
        // Works like cell but returns the first item view whose tv_follow shows label,
        // depth-first.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            if (g.getParent() instanceof RecyclerView) {
                TextView t = (TextView) g.findViewById(R.id.tv_follow);
                if (t != null && label.equals(t.getText().toString())) return g;
            }
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = followRow(g.getChildAt(i), label);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The suggested colleague's row (one with a follow button) that shows this name; posts may show it elsewhere. */
    private static View colleagueRow(View v, String name) {
        // Requires a tv_follow in the row, so a post elsewhere that shows the same name is not
        // matched.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            if (g.getParent() instanceof RecyclerView && g.findViewById(R.id.tv_follow) != null) {
                TextView t = (TextView) g.findViewById(R.id.tv_name);
                if (t != null && name.equals(t.getText().toString())) return g;
            }
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = colleagueRow(g.getChildAt(i), name);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Lets the screen's short delayed posts (debounced list refreshes) run. */
    private static boolean tick() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return true;
    }

    @Test
    public void recommendShortcutSuggestsColleaguesAndFollowsOneFromTheRow() throws Exception {
        // Adds another account with unique email and name before logging in.
        AppStart.server().addAccount("cara" + System.nanoTime() + "@team.corp", "pw", "Cara " + System.nanoTime());
        MainActivity main = AppStart.open(MainActivity.class, loginToMain());
        AppStart.settle(1000);
        // Lays the main screen out before its shortcut is clicked.
        shown(main);
        main.findViewById(R.id.shortcut_recommend).performClick();
        Intent toRecommend = AppStart.waitForStart(RecommendActivity.class, 2000);

        // The first RecommendActivity shows a welcome page; its use button starts a second
        // instance that holds the suggestions.
        RecommendActivity welcome = AppStart.open(RecommendActivity.class, toRecommend);
        welcome.findViewById(R.id.bt_use).performClick();
        RecommendActivity rec = AppStart.open(RecommendActivity.class, AppStart.waitForStart(RecommendActivity.class, 2000));
        String follow = rec.getString(R.string.person_home_follow), followed = rec.getString(R.string.person_home_follow_true);
        // shown(rec) is called for its layout pass, so rows exist before followRow looks for one
        // still offering to follow.
        AppStart.waitUntil(() -> tick() && shown(rec) != null && followRow(rec.getWindow().getDecorView(), follow) != null, 10000);
        View row = followRow(rec.getWindow().getDecorView(), follow);
        String name = ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
        // Clicking lay_follow follows; the wait then needs the name still shown and some row now
        // carrying the followed label.
        row.findViewById(R.id.lay_follow).performClick();
        try {
            AppStart.waitUntil(() -> tick() && shown(rec).contains(name)
                    && followRow(rec.getWindow().getDecorView(), followed) != null, 5000);
            AppStart.settle(1000);

            // the server now counts the colleague as followed, so a new visit no longer suggests them
            RecommendActivity again = AppStart.open(RecommendActivity.class, new Intent(RuntimeEnvironment.getApplication(), RecommendActivity.class));
            // A fresh visit must not list that colleague with a follow button; it either shows
            // another row to follow or the empty-data view.
            AppStart.waitUntil(() -> tick() && shown(again) != null && colleagueRow(again.getWindow().getDecorView(), name) == null
                    && (followRow(again.getWindow().getDecorView(), follow) != null
                        || again.findViewById(R.id.layout_empty_data).getVisibility() == View.VISIBLE), 10000);
        } finally {
            // leave the shared server as other tests expect it: Ann follows nobody new
            new java.net.URL(AppStart.server().baseUrl() + "/api2/users/unfollow?domain_id=d1&uid=" + uidOf(name) + "&access_token="
                    + com.synetix.joywok.dao.Preferences.getString(com.synetix.joywok.dao.Preferences.KEY.TOKEN, "")).openStream().close();
        }
    }

    /**
     * Runs this test on a 360 by 640 dp xxhdpi screen.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void portalWidgetsShowAboveTheStreamScrollAndOpenTheirPage() throws Exception {
        String title = "Sales up " + System.nanoTime();
        // Two news widgets are added; only the first carries the unique title and is clicked
        // later.
        AppStart.server().addWidget("d1", "widget_news", "http://portal.team.corp/news/1", java.util.Collections.singletonMap("title", title));
        AppStart.server().addWidget("d1", "widget_news", "http://portal.team.corp/news/2", java.util.Collections.singletonMap("title", "Hiring"));
        MainActivity main = AppStart.open(MainActivity.class, loginToMain());
        AppStart.waitUntil(() -> tick() && shown(main).contains(title), 10000);
        // the row scrolls to the second card, and the stream's pull-to-refresh rests meanwhile
        android.widget.HorizontalScrollView cards = (android.widget.HorizontalScrollView) main.findViewById(R.id.horizontal_scroll_view);
        // The scroll view's single child is the whole card row; scrollTo clamps to the furthest
        // reachable position, so getScrollX ends above zero when the row is wider than the view.
        cards.scrollTo(cards.getChildAt(0).getWidth(), 0);
        // Walks up the parents to the enclosing SwipeRefreshLayout, which must be disabled while
        // the row is scrolled.
        View swipe = cards;
        while (!(swipe instanceof android.support.v4.widget.SwipeRefreshLayout)) swipe = (View) swipe.getParent();
        assertTrue(cards.getScrollX() > 0 && !swipe.isEnabled());
        // Finds the title's text view, then climbs to the nearest ancestor with a click listener,
        // the widget card.
        View v = textView(main.getWindow().getDecorView(), title);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        Intent web = AppStart.waitForStart(OpenWebViewActivity.class, 2000);
        assertEquals("http://portal.team.corp/news/1", web.getStringExtra(OpenWebViewActivity.URL));
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly; null when there is
     * none.
     */
    private static TextView textView(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView r = textView(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }
}

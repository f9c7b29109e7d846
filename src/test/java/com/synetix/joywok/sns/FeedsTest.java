package com.synetix.joywok.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.SearchActivity;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.activity.shortcut.TodoFiltrateActivity;
import com.synetix.joywok.activity.shortcut.WaitTodoActivity;
import com.synetix.joywok.app.event.EventActivity;
import com.synetix.joywok.data.JMAddress;
import com.synetix.joywok.data.JMEvent;
import com.synetix.joywok.data.JMSpace;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.JMTaskWrap;
import com.synetix.joywok.file.FileOperateTool;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.net.EventReq;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.task.TaskDetailActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The stream's filter popup, and the space and topic timelines with their "post here". */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    /**
     * Runs once before any test of the class; the helpers below reach the records through the same
     * AppStart.server() call.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppStart.server();
    }

    /**
     * JUnit runs this after every test, including one that failed, so each test starts from what
     * AppStart.reset leaves.
     */
    @After
    public void closeDatabase() throws Exception {
        AppStart.reset();
    }

    /**
     * Matches on exact content, so callers give each text a nanoTime suffix; null means the server
     * has no such post yet, which is what the waitUntil conditions poll on.
     */
    private static Map<String, Object> post(String content) throws Exception {
        return row("posts", "content", content);
    }

    /**
     * Scans the records of the table in domain "d1" in the order records returns them and gives
     * the first whose field equals the value. value.equals means a record with a null field never
     * matches. It also means a null value argument would throw.
     */
    private static Map<String, Object> row(String table, String key, String value) throws Exception {
        for (Map<String, Object> p : AppStart.server().records("d1", table)) {
            if (value.equals(p.get(key))) return p;
        }
        return null;
    }

    /** Shares with a comment through the forward screen, opened as the screen that shares it opens it. */
    private static void share(Intent toForward, String text) throws Exception {
        // Built directly with setup().visible() instead of AppStart.open, so the window, toolbar
        // and options menu exist before the text is typed.
        SnsForwardActivity forward = Robolectric.buildActivity(SnsForwardActivity.class, toForward).setup().visible().get();
        AppStart.idle();
        ((EditText) forward.findViewById(R.id.edit_text)).setText(text);
        // The menu is rebuilt and the looper idled after the text is set, so the itemOK action
        // view looked up next is the current one.
        forward.invalidateOptionsMenu();
        AppStart.idle();
        // The OK button lives inside the menu item's action view in the toolbar, not in the
        // content layout, so it is reached through StreamTest.toolbar.
        StreamTest.toolbar(forward.getWindow().getDecorView()).getMenu().findItem(R.id.itemOK).getActionView().findViewById(R.id.buttonOK).performClick();
        // Returns only when the server holds a post with exactly this text, or fails after 15 s;
        // the text must be unique for the wait to mean anything.
        AppStart.waitUntil(() -> post(text) != null, 15000);
    }

    /** Writes text in the composer and sends it; waits until the server has it. */
    private static void compose(SnsPostActivity compose, String text) throws Exception {
        ((EditText) compose.findViewById(R.id.edit_text)).setText(text);
        // After the click the send is asynchronous; nothing is stored until the first wait below
        // succeeds.
        compose.findViewById(R.id.buttonOK).performClick();
        AppStart.waitUntil(() -> post(text) != null, 15000);
        // The server record is awaited first, then the composer finishing, which shows the screen
        // closed itself after a successful send.
        AppStart.waitUntil(compose::isFinishing, 5000);
    }

    private static void postFromStream(String text) throws Exception {
        // An intent with no extras opens the composer as the stream does, with no space or topic
        // attached.
        compose(AppStart.open(SnsPostActivity.class, new Intent(RuntimeEnvironment.getApplication(), SnsPostActivity.class)), text);
    }

    @Test
    public void favoritesFilterShowsOnlyFavoritedPosts() throws Exception {
        // Both texts carry nanoTime, so a post left by another test never matches these checks.
        String kept = "Keep this recipe " + System.nanoTime();
        String other = "Bus is late " + System.nanoTime();
        Intent toMain = AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        postFromStream(kept);
        postFromStream(other);
        Map<String, Object> p = post(kept);
        // The server record's _favs field is cast to a mutable Set, and the favorite is added
        // there directly, without going through the app.
        @SuppressWarnings("unchecked")
        Set<String> favs = (Set<String>) p.get("_favs");
        // The key added is the post's own uid, the logged-in user who wrote it.
        favs.add((String) p.get("uid")); // Ann has this one among her favorites

        MainActivity main = AppStart.open(MainActivity.class, toMain);
        AppStart.settle(1500);
        // Checking the other post is visible before filtering shows that its later absence comes
        // from the filter.
        assertTrue(StreamTest.shown(main).contains(other));
        main.findViewById(R.id.sns_filter).performClick();
        AppStart.idle();
        ListView filters = popupList(main);
        String[] names = main.getResources().getStringArray(R.array.sns_list);
        // The popup offers one entry per string in the sns_list array.
        assertEquals(names.length, filters.getAdapter().getCount());
        // The view argument is null; position 5 is the same index whose name is compared with the
        // title below.
        filters.performItemClick(null, 5, 0); // "Favorites"
        // Both conditions must hold together: the other post disappears and the favorite stays
        // listed.
        AppStart.waitUntil(() -> !StreamTest.shown(main).contains(other) && StreamTest.shown(main).contains(kept), 15000);
        assertEquals(names[5], ((TextView) main.findViewById(R.id.sns_filter_title)).getText().toString());
    }

    @Test
    public void postHereInASpaceIsStoredInItAndListedOnlyThere() throws Exception {
        String inside = "Sketches for the lobby " + System.nanoTime();
        String outside = "Parking notice " + System.nanoTime();
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        postFromStream(outside);
        JMSpace space = new JMSpace();
        // The modulo keeps the name short (for example "Design 4821"), but unlike the nanoTime
        // texts it can repeat across runs.
        space.space = "Design " + (System.nanoTime() % 10000);
        Intent toSpace = new Intent(RuntimeEnvironment.getApplication(), SnsClassificationActivity.class);
        toSpace.putExtra("JMSpace", space); // as the spaces list opens it
        SnsClassificationActivity screen = AppStart.open(SnsClassificationActivity.class, toSpace);
        AppStart.settle(1000);
        // The title of a space timeline is the space name unchanged.
        assertEquals(space.space, ((TextView) screen.findViewById(R.id.textViewTitle)).getText().toString());
        screen.findViewById(R.id.layout_send_sns).performClick();
        // waitForStart returns the intent the button launched, so the composer is opened with
        // whatever extras the space screen put on it.
        Intent toCompose = AppStart.waitForStart(SnsPostActivity.class, 2000);
        compose(AppStart.open(SnsPostActivity.class, toCompose), inside);
        // The stored post carries the space name in its "space" field.
        assertEquals(space.space, post(inside).get("space"));

        // Reopening with the same intent makes the timeline load again from the server.
        SnsClassificationActivity again = AppStart.open(SnsClassificationActivity.class, toSpace);
        AppStart.waitUntil(() -> listed(again).contains(inside), 15000);
        // The post made from the plain stream is not on the space timeline.
        assertFalse(listed(again).contains(outside));
    }

    @Test
    public void topicSpanOpensTheTopicTimelineAndPostHereCarriesTheTopic() throws Exception {
        // The topic has no spaces, for example "Picnic12345", so it sits whole between the two #
        // marks.
        String topic = "Picnic" + (System.nanoTime() % 100000);
        String outside = "Printer is fixed " + System.nanoTime();
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        postFromStream(outside);
        // The topic post is made before the timeline opens, so it must already be listed there.
        postFromStream("#" + topic + "# who brings the blanket");
        Intent toTopic = new Intent(RuntimeEnvironment.getApplication(), SnsClassificationActivity.class);
        toTopic.putExtra("JMTopic", topic); // as a #topic# span in a post opens it
        SnsClassificationActivity screen = AppStart.open(SnsClassificationActivity.class, toTopic);
        AppStart.settle(1500);
        // The title of a topic timeline wraps the topic in # marks.
        assertEquals("#" + topic + "#", ((TextView) screen.findViewById(R.id.textViewTitle)).getText().toString());
        screen.findViewById(R.id.layout_send_sns).performClick();
        SnsPostActivity compose = AppStart.open(SnsPostActivity.class, AppStart.waitForStart(SnsPostActivity.class, 2000));
        EditText edit = compose.findViewById(R.id.edit_text);
        // The composer opens prefilled with the topic in # marks plus a trailing space, ready for
        // the user's words.
        assertEquals("#" + topic + "# ", edit.getText().toString());
        String text = edit.getText() + "I bring two";
        compose(compose, text);

        SnsClassificationActivity again = AppStart.open(SnsClassificationActivity.class, toTopic);
        AppStart.waitUntil(() -> listed(again).contains(text), 15000);
        List<String> seen = listed(again);
        // The earlier post that only mentioned the topic is listed too; the list is printed if the
        // check fails.
        assertTrue(seen.toString(), seen.contains("#" + topic + "# who brings the blanket"));
        assertFalse(seen.contains(outside));
    }

    @Test
    public void eventSharedToTheStreamShowsItsCardThatOpensTheEvent() throws Exception {
        Intent toMain = AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        MainActivity main = AppStart.open(MainActivity.class, toMain);
        JMEvent event = new JMEvent();
        event.name = "Harbour walk " + System.nanoTime();
        event.share_type = "public";
        event.share_scope = new ArrayList<>();
        event.address = new JMAddress();
        event.address.address = "Pier 3";
        event.creator = JWDataHelper.shareDataHelper().getUser();
        // Times are whole seconds since the epoch in int; the event starts one day (86400 s) ahead
        // and lasts two hours (7200 s).
        event.start_at = (int) (System.currentTimeMillis() / 1000) + 86400;
        event.end_at = event.start_at + 7200;
        // The listener is not inspected; the test learns of success by polling the events table.
        EventReq.create(main, event, new HttpUtil.HttpUtilListener());
        AppStart.waitUntil(() -> row("events", "name", event.name) != null, 15000);
        // The id comes from the server record, so the shared event carries the same id the card
        // must open.
        event.id = (String) row("events", "name", event.name).get("id");
        String text = "Join us " + System.nanoTime();
        share(new Intent(main, SnsForwardActivity.class).putExtra("JMEvent", event), text); // as the event page's share sheet does

        MainActivity again = AppStart.open(MainActivity.class, toMain);
        AppStart.settle(1500);
        // The row is found by the comment text typed in the forward screen; the event card shows
        // inside that row.
        SNSItemView row = StreamTest.row(again, text);
        assertEquals(event.name, ((TextView) row.findViewById(R.id.textView_name)).getText().toString());
        assertEquals("Pier 3", ((TextView) row.findViewById(R.id.textView_address)).getText().toString());
        assertTrue(row.findViewById(R.id.layout_event_sns).isShown());
        row.findViewById(R.id.layout_event_sns).performClick();
        // Tapping the card starts EventActivity with the event's id in JMEventID.
        assertEquals(event.id, AppStart.waitForStart(EventActivity.class, 2000).getStringExtra("JMEventID"));
    }

    /** The titles of the to-do rows shown, top to bottom, that end with the suffix. */
    private static List<String> todoTitles(Activity a, String suffix) {
        // The return value is dropped; the call only lays the screen out so the rows exist before
        // AppStart.texts reads them.
        StreamTest.shown(a);
        List<String> out = new ArrayList<>();
        // Keeps only texts ending in the suffix and cuts it off; "Review budget 12345" with suffix
        // " 12345" gives "Review budget".
        for (String t : AppStart.texts(a)) if (t.endsWith(suffix)) out.add(t.substring(0, t.length() - suffix.length()));
        return out;
    }

    private static View todoRow(Activity a, String title) {
        // Only the RecyclerView's attached children are searched, so the wanted row must be laid
        // out on screen; each child must have a tv_title view.
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) a.findViewById(R.id.recycler_view);
        for (int k = 0; k < list.getChildCount(); k++) {
            if (title.equals(((TextView) list.getChildAt(k).findViewById(R.id.tv_title)).getText().toString())) return list.getChildAt(k);
        }
        // Fails the test when no attached row has exactly this title.
        throw new AssertionError("no to-do " + title);
    }

    @Test
    public void toDosListGivenTasksEventInvitationsAndAppToDosInTheChosenOrderAndCategory() throws Exception {
        MainActivity main = AppStart.open(MainActivity.class, AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD));
        // The contact list is built from the logged-in user before the account switch below, so
        // the tasks and invitations are addressed to that user.
        List<GlobalContact> ann = java.util.Collections.singletonList(GlobalContact.getContact(JWDataHelper.shareDataHelper().getUser()));
        String n = " " + System.nanoTime();
        // From here until the second signIn, requests are made as the second account.
        AppStart.signIn("bob@team.corp", "secret2"); // Bob gives Ann a task, then invites her to an event
        TaskReq.createNormalTask(main, "Review budget" + n, "", "0", new String[]{""}, ann, new ArrayList<>(), new BaseReqCallback<JMTaskWrap>());
        AppStart.waitUntil(() -> row("tasks", "name", "Review budget" + n) != null, 10000);
        JMEvent event = new JMEvent();
        event.name = "Team lunch" + n;
        event.share_type = "public";
        event.share_scope = new ArrayList<>();
        event.start_at = (int) (System.currentTimeMillis() / 1000) + 86400;
        event.end_at = event.start_at + 3600;
        EventReq.create(main, event, new HttpUtil.HttpUtilListener());
        AppStart.waitUntil(() -> row("events", "name", event.name) != null, 10000);
        EventReq.invite(main, (String) row("events", "name", event.name).get("id"), ann, new BaseReqCallback<BaseWrap>());
        // The invitation counts as stored once the event record has an "_invited" field.
        AppStart.waitUntil(() -> row("events", "name", event.name).get("_invited") != null, 10000);
        // addAppAccount returns an account id that appTodo needs to attach the to-do to that app.
        String crm = AppStart.server().addAppAccount("d1", "CRM", "http://crm.team.corp/home", "Customers and deals");
        AppStart.server().appTodo("d1", crm, ann.get(0).id, "Approve order" + n, "Order 7 waits for you", "http://crm.team.corp/orders/7");
        // Signs back in as the first user, whose to-do list is opened next.
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);

        com.synetix.joywok.dao.Preferences.saveBoolean("has_show_wait_todo", true);
        WaitTodoActivity todos = AppStart.open(WaitTodoActivity.class, new Intent(main, WaitTodoActivity.class));
        // Waits for exactly three rows with this run's suffix, one per kind.
        AppStart.waitUntil(() -> todoTitles(todos, n).size() == 3, 10000);
        // The app to-do was created last and so comes first; the task was created first and comes
        // last.
        assertEquals(java.util.Arrays.asList("Approve order", "Team lunch", "Review budget"), todoTitles(todos, n)); // newest first
        // The menu item is passed as a RoboMenuItem straight to onOptionsItemSelected, with no
        // toolbar click.
        todos.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_item_order));
        // Once the oldest item comes first, the full order is checked reversed.
        AppStart.waitUntil(() -> todoTitles(todos, n).get(0).equals("Review budget"), 10000);
        assertEquals(java.util.Arrays.asList("Review budget", "Team lunch", "Approve order"), todoTitles(todos, n));

        todoRow(todos, "Approve order" + n).performClick();
        // The app to-do opens a web view on the URL it was created with.
        assertEquals("http://crm.team.corp/orders/7", AppStart.waitForStart(com.synetix.joywok.OpenWebViewActivity.class, 2000).getStringExtra(com.synetix.joywok.OpenWebViewActivity.URL));

        todos.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_item_filter));
        Intent toFilter = AppStart.waitForStart(TodoFiltrateActivity.class, 2000);
        TodoFiltrateActivity filter = AppStart.open(TodoFiltrateActivity.class, toFilter);
        // The filter screen loads its categories; the Events checkbox is looked up by its text
        // once it appears.
        AppStart.waitUntil(() -> AppStart.find(filter.getWindow().getDecorView(), "Events") != null, 10000);
        AppStart.show("todo-filter", filter);
        ((android.widget.CheckBox) AppStart.find(filter.getWindow().getDecorView(), "Events")).setChecked(true);
        filter.findViewById(R.id.tv_done).performClick();
        // The filter's result intent is handed back to the to-do list by hand through
        // receiveResult with RESULT_OK, as the list's onActivityResult would receive it.
        org.robolectric.Shadows.shadowOf(todos).receiveResult(toFilter, Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(filter).getResultIntent());
        // With only Events checked, one row remains.
        AppStart.waitUntil(() -> todoTitles(todos, n).size() == 1, 10000);
        assertEquals("Team lunch", todoTitles(todos, n).get(0));
        AppStart.show("todos-events", todos);
        todoRow(todos, "Team lunch" + n).performClick();
        // The event row opens EventActivity with the id of the event stored on the server.
        assertEquals(row("events", "name", event.name).get("id"), AppStart.waitForStart(EventActivity.class, 2000).getStringExtra("JMEventID"));
    }

    @Test
    public void documentSharedToTheStreamOpensAPreviewWithItsWords() throws Exception {
        Intent toMain = AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        MainActivity main = AppStart.open(MainActivity.class, toMain);
        String name = "plan-" + System.nanoTime() + ".docx";
        File doc = new File(main.getCacheDir(), name);
        // Writes a minimal .docx: a zip with the single entry word/document.xml holding one
        // paragraph; &amp; is the XML escape for "&".
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(doc))) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write("<w:document><w:body><w:p><w:r><w:t>Spring &amp; summer plan</w:t></w:r></w:p></w:body></w:document>".getBytes("UTF-8"));
        }
        List<String> paths = new ArrayList<>();
        paths.add(doc.getAbsolutePath());
        AtomicBoolean done = new AtomicBoolean();
        // The callback sets done, which the test polls; the other arguments are null.
        FileOperateTool.uploadFiles(main, 1, null, null, paths, () -> done.set(true), null);
        AppStart.waitUntil(done::get, 10000);
        com.synetix.joywok.data.JMAttachment file = new com.synetix.joywok.data.JMAttachment();
        // The file is stored under its name without ".docx", so "plan-123.docx" is looked up as
        // "plan-123".
        file.id = (String) row("files", "name", name.replace(".docx", "")).get("id");
        file.name = name;
        String text = "Our plan " + System.nanoTime();
        share(new Intent(main, SnsForwardActivity.class).putExtra("JMAttachment", file), text); // as the file list's share does

        MainActivity again = AppStart.open(MainActivity.class, toMain);
        AppStart.settle(1500);
        ((ViewGroup) StreamTest.row(again, text).findViewById(R.id.layoutFileList)).getChildAt(0).performClick();
        PhotoBrowserActivity browser = AppStart.open(PhotoBrowserActivity.class, AppStart.waitForStart(PhotoBrowserActivity.class, 2000));
        View shownPage = ((ViewGroup) browser.findViewById(R.id.viewpager)).getChildAt(0); // the document's page shows its icon
        assertNotNull(((android.widget.ImageView) shownPage.findViewById(R.id.imageview)).getDrawable());
        browser.findViewById(R.id.tv_download).performClick(); // shown as "preview" for a document
        String url = AppStart.waitForStart(WebViewActivity.class, 2000).getStringExtra(WebViewActivity.URL);
        // The preview URL points to the document viewer for this file id.
        assertTrue(url, url.contains("/api2/docviewer/viewer?id=" + file.id));
        // Fetches the viewer page over the network; the "\\A" delimiter makes next() return the
        // whole stream at once.
        try (java.util.Scanner page = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
            String html = page.useDelimiter("\\A").next();
            // The page is expected to keep the text in its escaped form.
            assertTrue(html, html.contains("Spring &amp; summer plan"));
        }
    }

    @Test
    public void objectSearchFindsTasksAndDepartmentsByName() throws Exception {
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        // For example "Budget4821"; the task and the department both start with it.
        String word = "Budget" + System.nanoTime() % 100000;
        AppStart.server().addDept("d1", word + " office", null);
        List<GlobalContact> me = new ArrayList<>();
        me.add(GlobalContact.getContact(JWDataHelper.shareDataHelper().getUser()));
        AtomicReference<JMTask> task = new AtomicReference<>();
        // The callback overrides onSuccess to keep the created task, and getWrapClass so the reply
        // is parsed as JMTaskWrap.
        TaskReq.createNormalTask(RuntimeEnvironment.getApplication(), word + " plan", "", "0", new String[]{""}, me, new ArrayList<>(),
                new BaseReqCallback<JMTaskWrap>() {
                    public void onSuccess(BaseWrap wrap) { task.set(((JMTaskWrap) wrap).jmTask); }
                    public Class getWrapClass() { return JMTaskWrap.class; }
                });
        AppStart.waitUntil(() -> task.get() != null, 10000);

        SearchActivity search = AppStart.open(SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        // The query is lowercased, while the stored names are capitalised; false sets the text
        // without submitting it.
        searchBox(search.getWindow().getDecorView()).setQuery(word.toLowerCase(), false);
        search.findViewById(R.id.search_sns).performClick();
        StreamTest.shown(search); // the results with their tabs are drawn before one is tapped
        ((ViewPager) search.findViewById(R.id.view_pager)).setCurrentItem(3); // objects
        // Every poll first runs tick, which idles the main looper 100 ms and always returns true,
        // so only the text check decides.
        AppStart.waitUntil(() -> tick() && StreamTest.shown(search).containsAll(java.util.Arrays.asList(word + " plan", word + " office")), 10000);
        ListView objects = null;
        // If several SearchObjectsFragment instances are attached, the last one wins; if none is
        // attached, objects stays null and the loop below throws.
        for (android.support.v4.app.Fragment f : search.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.synetix.joywok.fragment.SearchObjectsFragment) objects = (ListView) f.getView().findViewById(R.id.listview);
        }
        // Only attached children are scanned; the adapter position is the first visible position
        // plus the child index.
        for (int i = 0; i < objects.getChildCount(); i++) {
            TextView name = (TextView) objects.getChildAt(i).findViewById(R.id.textViewName);
            if (name != null && (word + " plan").equals(name.getText().toString())) {
                objects.performItemClick(objects.getChildAt(i), objects.getFirstVisiblePosition() + i, 0);
            }
        }
        // The task opens TaskDetailActivity with its id in the app_id extra.
        assertEquals(task.get().id, AppStart.waitForStart(TaskDetailActivity.class, 2000).getStringExtra("app_id"));
    }

    /**
     * Returns true so it can be chained with && ahead of a waitUntil condition and advance the
     * looper on each poll.
     */
    private static boolean tick() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return true;
    }

    /**
     * Depth-first search returning the first SearchView found, or null when the tree has none.
     */
    private static SearchView searchBox(View v) {
        if (v instanceof SearchView) return (SearchView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SearchView r = searchBox(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The posts the timeline lists, top to bottom. */
    private static List<String> listed(Activity a) {
        // Lays the screen out first so the adapter's rows are populated before reading.
        StreamTest.shown(a);
        android.widget.ListAdapter rows = ((ListView) a.findViewById(R.id.listView)).getAdapter();
        List<String> out = new java.util.ArrayList<>();
        // A null adapter yields an empty list; items that are not JMActiveStream, such as other
        // row types, are skipped.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            Object item = rows.getItem(i);
            if (item instanceof com.synetix.joywok.data.JMActiveStream) out.add(((com.synetix.joywok.data.JMActiveStream) item).content);
        }
        return out;
    }

    /** The list of the popup window the screen shows. */
    private static ListView popupList(Activity a) {
        // The shadow window manager lists every root view added to the window manager, so popup
        // windows appear beside the activity's decor view.
        ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
        for (View root : wm.getViews()) {
            ListView l = AppStart.find(root, ListView.class);
            // The first root other than the activity's own decor view that contains a ListView is
            // taken as the popup.
            if (l != null && root != a.getWindow().getDecorView()) return l;
        }
        throw new AssertionError("no popup list is shown");
    }
}

/*
 * Exercises the mail screens end to end against the stub server: replying and forwarding from the
 * mail page, keeping a draft when compose is left by the up button or the back key, the sent box
 * layout, and mail search with paging and an early exit. Each test signs in, drives activities
 * opened through AppStart, and checks either the server's stored mail records, found by subject
 * and box through copy, or the drawn list rows, found through rowOf, listOf and texts. Robolectric
 * does not launch an activity that a click starts. The tests take the next started intent from the
 * shadow and open it themselves, and they answer screens that return a result with receiveResult.
 * Subjects carry System.nanoTime(), so records from other tests never match.
 */
package com.synetix.joywok.joymail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmail;
import com.synetix.joywok.SearchActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.http.JWDataHelper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Answering a mail from the mail page, and keeping an unsent mail as a draft. */
@RunWith(RobolectricTestRunner.class)
public class MailboxTest {
    @BeforeClass
    public static void server() throws Exception {
        AppStart.server();
    }

    @After
    public void closeDatabase() throws Exception {
        AppStart.reset();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the first stored record in d1's mails with this subject and _box (inbox, sent or
     * draft here), or null; the loop stops at the first match, so with duplicate subjects the
     * earliest listed row wins.
     */
    private static Map<String, Object> copy(String subject, String box) throws Exception {
        for (Map<String, Object> row : AppStart.server().records("d1", "mails")) {
            if (subject.equals(row.get("subject")) && box.equals(row.get("_box"))) return row;
        }
        return null;
    }

    /**
     * Sets the recipient, subject and body fields directly, with no focus changes, and leaves
     * sending or leaving to the caller.
     */
    private static SendEmailActivity compose(String to, String subject, String body) {
        SendEmailActivity compose = AppStart.open(SendEmailActivity.class, new Intent(app(), SendEmailActivity.class));
        ((EditText) compose.findViewById(R.id.edit)).setText(to);
        ((EditText) compose.findViewById(R.id.edit_theme)).setText(subject);
        ((EditText) compose.findViewById(R.id.edit_contents)).setText(body);
        return compose;
    }

    /**
     * type picks the box: these tests use 1 for the inbox, 2 for sent and 3 for drafts; the title
     * is passed along as an extra.
     */
    private static MailListActivity box(int type, String title) {
        return AppStart.open(MailListActivity.class, new Intent(app(), MailListActivity.class).putExtra("type", type).putExtra("title", title));
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null when there is none;
     * unlike texts it does not skip hidden views.
     */
    static ListView listOf(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = listOf(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /**
     * Appends the text of each visible TextView in depth-first order; a view that is not VISIBLE
     * hides its whole subtree.
     */
    static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** The list position whose row shows the subject, waiting for the list to load; -1 if none. */
    private static int rowOf(MailListActivity a, String subject) throws Exception {
        ListView list = listOf(a.getWindow().getDecorView());
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each pass rebuilds every row view from the adapter, so a row matches as soon as the
            // adapter holds it, whether or not it is scrolled on screen.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                List<String> t = new ArrayList<>();
                texts(list.getAdapter().getView(i, null, list), t);
                if (t.contains(subject)) return i;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the list loads after a delay
            Thread.sleep(50);
        }
        return -1;
    }

    @Test
    public void replyFromTheMailPageGoesBackToTheSenderInTheSameThread() throws Exception {
        String subject = "Budget " + System.nanoTime();
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        compose("bob@team.corp", subject, "Please check the numbers.").onOptionsItemSelected(new RoboMenuItem(R.id.action_mail_send));
        // Waiting for the inbox copy makes sure the mail exists before the test switches to the
        // recipient's account.
        AppStart.waitUntil(() -> copy(subject, "inbox") != null, 10000);

        AppStart.signIn("bob@team.corp", "secret2");
        MailListActivity inbox = box(1, "Inbox");
        int row = rowOf(inbox, subject);
        assertTrue("Bob's inbox lists the mail", row >= 0);
        ListView list = listOf(inbox.getWindow().getDecorView());
        // performItemClick takes the row view, its position and its id; the position also serves
        // as the id here.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The click starts MailActivity through an intent, which waitForStart returns within five
        // seconds; the test then opens that intent by hand.
        Intent toMail = AppStart.waitForStart(MailActivity.class, 5000);

        MailActivity page = AppStart.open(MailActivity.class, toMail);
        assertEquals(subject, ((TextView) page.findViewById(R.id.tv_subject)).getText().toString());
        page.findViewById(R.id.tv_reply).performClick();
        Intent toReply = shadowOf(page).getNextStartedActivity();
        assertNotNull("reply opens the compose screen", toReply);
        SendEmailActivity reply = AppStart.open(SendEmailActivity.class, toReply);
        // The expected reply subject is the reply-prefix string resource followed directly by the
        // original subject.
        String reSubject = reply.getString(R.string.email_reply_email_subject) + subject;
        assertEquals(reSubject, ((EditText) reply.findViewById(R.id.edit_theme)).getText().toString());
        ((EditText) reply.findViewById(R.id.edit_contents)).setText("Numbers look fine.");
        reply.onOptionsItemSelected(new RoboMenuItem(R.id.action_mail_send));

        AppStart.waitUntil(() -> copy(reSubject, "inbox") != null, 10000);
        Map<String, Object> annsCopy = copy(reSubject, "inbox");
        assertTrue(String.valueOf(annsCopy.get("content")).startsWith("Numbers look fine."));
        // Both inbox copies must carry the same im_id, the field this test uses to tie the answer
        // to the first mail's thread.
        assertEquals("the answer joins the first mail's thread", copy(subject, "inbox").get("im_id"), annsCopy.get("im_id"));
    }

    @Test
    public void theSentBoxShowsTheSentMailOnScreenBelowItsToolbar() throws Exception {
        String subject = "Minutes " + System.nanoTime();
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        compose("bob@team.corp", subject, "Notes from today.").onOptionsItemSelected(new RoboMenuItem(R.id.action_mail_send));
        // Here the test waits for the sender's sent copy rather than the inbox copy, because the
        // sent box is what it checks.
        AppStart.waitUntil(() -> copy(subject, "sent") != null, 10000);

        MailListActivity sent = box(2, "Sent");
        assertTrue("the sent box lists it", rowOf(sent, subject) >= 0);
        AppStart.waitUntil(() -> sent.findViewById(R.id.laterset) != null, 5000); // the setup offer follows the mail check's answer
        sent.findViewById(R.id.laterset).performClick(); // no mailbox of her own set up yet: later
        AppStart.show("mail_sent", sent); // lays the screen out as a phone does
        android.graphics.Rect row = new android.graphics.Rect(), bar = new android.graphics.Rect();
        View shown = AppStart.find(sent.getWindow().getDecorView(), subject);
        // getGlobalVisibleRect returns false when no part of the view is on screen, and otherwise
        // fills row with its visible bounds.
        assertTrue("a row on screen shows it", shown != null && shown.getGlobalVisibleRect(row));
        sent.findViewById(R.id.toolbar_actionbar).getGlobalVisibleRect(bar);
        // bar.top == 0 puts the toolbar at the very top of the window, and row.top >= bar.bottom
        // means the row starts at or below the toolbar's lower edge, so the toolbar covers none of
        // it.
        assertTrue("below the toolbar: " + row + " " + bar, bar.top == 0 && row.top >= bar.bottom);
    }

    @Test
    public void leavingAWrittenMailSavesItAsADraftInTheDraftsBox() throws Exception {
        String subject = "Offsite ideas " + System.nanoTime();
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        SendEmailActivity compose = compose("bob@team.corp", subject, "Lake, or the mountains?");
        // android.R.id.home is the toolbar's up button, used here to leave the compose screen.
        compose.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Leaving starts a screen that asks whether to keep the mail and returns a result; the
        // shadow records the intent instead of showing it.
        Intent ask = shadowOf(compose).getNextStartedActivity();
        assertNotNull("leaving asks whether to keep the mail", ask);
        assertFalse("the screen waits for the answer", compose.isFinishing());
        // R.drawable.save_draft serves as the result code the asking screen returns for keeping
        // the mail as a draft.
        shadowOf(compose).receiveResult(ask, R.drawable.save_draft, new Intent());
        // Both must hold: the draft record is stored, and the compose screen finishes only after
        // the answer.
        AppStart.waitUntil(() -> copy(subject, "draft") != null && compose.isFinishing(), 10000);
        // The draft's _owner must be the signed-in user's id.
        assertEquals(JWDataHelper.shareDataHelper().getUser().id, copy(subject, "draft").get("_owner"));
        assertTrue("nothing reached Bob", copy(subject, "inbox") == null && copy(subject, "sent") == null);

        assertTrue("the drafts box lists it", rowOf(box(3, "Drafts"), subject) >= 0);
    }

    @Test
    public void theBackKeyKeepsTheScreenUntilTheDraftAnswer() throws Exception {
        String subject = "Parking " + System.nanoTime();
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        SendEmailActivity compose = compose("bob@team.corp", subject, "Level two is closed.");
        // A full back press is a down event followed by an up event, and the test expects the same
        // ask-then-save outcome as with the up button.
        compose.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        compose.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse("the screen waits for the answer", compose.isFinishing());
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivity(), R.drawable.save_draft, new Intent());
        AppStart.waitUntil(() -> copy(subject, "draft") != null && compose.isFinishing(), 10000);
    }

    @Test
    public void aForwardedMailIsEditedAsTextAndSentOn() throws Exception {
        String subject = "Agenda " + System.nanoTime();
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        compose("bob@team.corp", subject, "First the budget, then the trip.").onOptionsItemSelected(new RoboMenuItem(R.id.action_mail_send));
        AppStart.waitUntil(() -> copy(subject, "inbox") != null, 10000);

        AppStart.signIn("bob@team.corp", "secret2");
        // Opens the mail page straight from the stored record's id, passed as app_id, without
        // going through the inbox list.
        MailActivity page = AppStart.open(MailActivity.class, new Intent(app(), MailActivity.class).putExtra("app_id", (String) copy(subject, "inbox").get("id")));
        // The page's details arrive after a request, so the subject field is polled until it shows
        // the subject.
        AppStart.waitUntil(() -> subject.equals(((TextView) page.findViewById(R.id.tv_subject)).getText().toString()), 10000);
        page.findViewById(R.id.tv_forward).performClick();
        SendEmailActivity forward = AppStart.open(SendEmailActivity.class, shadowOf(page).getNextStartedActivity());
        WebView shown = (WebView) forward.findViewById(R.id.webview);
        // getJavascriptInterface returns null when no object was registered under the name java.
        assertNull("the forwarded mail's page is given no way into the app", shadowOf(shown).getJavascriptInterface("java"));
        forward.findViewById(R.id.tv_edit).performClick(); // a double tap on the mail offers to edit it as text
        forward.findViewById(R.id.tv_edit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        String body = ((EditText) forward.findViewById(R.id.edit_contents)).getText().toString();
        assertTrue(body, body.contains("First the budget, then the trip."));

        ((EditText) forward.findViewById(R.id.edit)).setText(AppStart.EMAIL);
        // The subject is read from the field as the screen filled it, because the forward prefix
        // comes from the app, not the test.
        String fwSubject = ((EditText) forward.findViewById(R.id.edit_theme)).getText().toString();
        forward.onOptionsItemSelected(new RoboMenuItem(R.id.action_mail_send));
        AppStart.waitUntil(() -> copy(fwSubject, "inbox") != null, 10000);
        assertTrue(String.valueOf(copy(fwSubject, "inbox").get("content")).contains("First the budget, then the trip."));
    }

    @Test
    public void aDraftKeptOpenForItsSubjectStaysADraftAndIsSentLater() throws Exception {
        String subject = "Room booking " + System.nanoTime();
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        SendEmailActivity compose = compose("bob@team.corp", subject, "Room four at ten.");
        compose.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivity(), R.drawable.save_draft, new Intent());
        AppStart.waitUntil(() -> copy(subject, "draft") != null && compose.isFinishing(), 10000);

        JMmail draft = new JMmail(); // as the drafts box hands it over
        draft.id = (String) copy(subject, "draft").get("id");
        draft.subject = subject;
        draft.content = "Room four at ten.";
        // recipient is an array; one JMUser with an email and a name stands for the addressee.
        draft.recipient = new JMUser[]{new JMUser()};
        draft.recipient[0].email = "bob@team.corp";
        draft.recipient[0].name = "Bob";
        // The DraftMail extra opens compose with the draft's fields already in place.
        SendEmailActivity edit = AppStart.open(SendEmailActivity.class, new Intent(app(), SendEmailActivity.class).putExtra("DraftMail", draft));
        ((EditText) edit.findViewById(R.id.edit_theme)).setText("");
        edit.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), R.drawable.save_draft, new Intent());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // no subject: keep writing
        // settle gives any save time to run; the draft record must still be there afterwards.
        AppStart.settle(1000);
        assertNotNull("the draft is still there", copy(subject, "draft"));

        ((EditText) edit.findViewById(R.id.edit_theme)).setText(subject);
        // With the subject restored, sending delivers the draft to the recipient's inbox.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_mail_send));
        AppStart.waitUntil(() -> copy(subject, "inbox") != null, 10000);
    }

    /** Sends a mail as the signed-in person would from another phone, through the server's send call. */
    private static void mail(String recipients, String subject) throws Exception {
        // Posts a form-encoded body with the stored token; recipients is a JSON array of objects
        // with an email field, URL-encoded like the subject, and the content is always Hello.
        HttpURLConnection c = (HttpURLConnection) new URL(AppStart.server().baseUrl() + "/api2/mail/send").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(("access_token=" + Preferences.getString(Preferences.KEY.TOKEN, null) + "&recipient=" + URLEncoder.encode(recipients, "UTF-8")
                    + "&subject=" + URLEncoder.encode(subject, "UTF-8") + "&content=Hello").getBytes("UTF-8"));
        }
        // Reading the response makes the request complete; for an error status getInputStream
        // throws, which fails the calling test.
        c.getInputStream().close();
    }

    /** Types the word into the search screen and opens its mail tab, which searches it; returns the tab's list. */
    private static ListView searchMail(SearchActivity search, String word) throws Exception {
        // With submit set to false, setQuery only fills the search field.
        AppStart.find(search.getWindow().getDecorView(), SearchView.class).setQuery(word, false);
        search.findViewById(R.id.search_sns).performClick(); // shows the result tabs
        AppStart.show("mail_search_tabs", search); // laid out before one is chosen
        ((ViewPager) search.findViewById(R.id.view_pager)).setCurrentItem(2, false); // mail
        // Returns the list of the first MailListSearchFragment among the attached fragments, or
        // null if none is attached.
        for (android.support.v4.app.Fragment f : search.getSupportFragmentManager().getFragments()) {
            if (f instanceof MailListSearchFragment) return (ListView) f.getView().findViewById(R.id.list);
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mailSearchRowsSeparateTheRecipientsAndASearchWithoutMatchesShowsNoMail() throws Exception {
        String word = "Kickoff" + System.nanoTime();
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        // Two recipients, so the row must list both; the expected row text is the sender's name,
        // two spaces, then the recipient names joined by a comma and a space.
        mail("[{\"email\":\"ann@team.corp\"},{\"email\":\"bob@team.corp\"}]", word);
        SearchActivity search = AppStart.open(SearchActivity.class, new Intent(app(), SearchActivity.class));
        ListView list = searchMail(search, word);
        AppStart.waitUntil(() -> list.getAdapter().getCount() == 2, 10000); // the count header and the mail
        AppStart.show("mail_search", search);
        List<String> row = new ArrayList<>();
        // Position 1 skips the count header at position 0.
        texts(list.getAdapter().getView(1, null, list), row);
        assertTrue(row.toString(), row.contains("Ann Lee  Ann Lee, Bob Stone"));
        MailListActivity inbox = box(1, "Inbox"); // the inbox row reads the same
        ListView rows = listOf(inbox.getWindow().getDecorView());
        row.clear();
        texts(rows.getAdapter().getView(rowOf(inbox, word), null, rows), row);
        assertTrue(row.toString(), row.contains("Ann Lee  Ann Lee, Bob Stone"));

        // A word that matches nothing is typed, and the same search button runs the search again.
        AppStart.find(search.getWindow().getDecorView(), SearchView.class).setQuery("Nomatch" + System.nanoTime(), false);
        search.findViewById(R.id.search_sns).performClick(); // searches the mail tab again
        AppStart.waitUntil(() -> list.getAdapter().getCount() == 1, 10000); // the old mail is gone
        AppStart.show("mail_search_none", search);
        // With no results, the no-mail text appears somewhere in the window.
        assertTrue(AppStart.texts(search).contains(search.getString(R.string.app_search_null_mail)));
    }

    @Test
    public void theLastSearchRowDrawnTwiceWhileTheNextPageLoadsAddsThatPageOnce() throws Exception {
        String word = "Rollout" + System.nanoTime();
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        for (int i = 0; i < 201; i++) mail("[{\"email\":\"ann@team.corp\"}]", word + " " + i); // a full page of 200 and one more
        SearchActivity search = AppStart.open(SearchActivity.class, new Intent(app(), SearchActivity.class));
        ListView list = searchMail(search, word);
        AppStart.waitUntil(() -> list.getAdapter().getCount() == 201, 10000); // the header and the first page
        list.getAdapter().getView(200, null, list); // the last row: the next page is asked for
        list.getAdapter().getView(200, null, list); // drawn again before that page arrives
        // The count only has to grow before the test settles; the final 202 is the header, the
        // first 200 and the one extra, so drawing the last row twice did not add that page twice.
        AppStart.waitUntil(() -> list.getAdapter().getCount() > 201, 10000);
        AppStart.settle(1000);
        assertEquals(202, list.getAdapter().getCount());
    }

    @Test
    public void leavingTheSearchBeforeItsMailAnswerIsShownKeepsTheAppRunning() throws Exception {
        String word = "Standup" + System.nanoTime();
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        mail("[{\"email\":\"ann@team.corp\"}]", word);
        ListView first = searchMail(AppStart.open(SearchActivity.class, new Intent(app(), SearchActivity.class)), word);
        AppStart.waitUntil(() -> first.getAdapter().getCount() == 2, 10000); // the answer is kept for the next search
        // A second search screen is built only through setup, so its lifecycle can be torn down by
        // hand.
        ActivityController<SearchActivity> again = Robolectric.buildActivity(SearchActivity.class, new Intent(app(), SearchActivity.class)).setup();
        AppStart.idle();
        searchMail(again.get(), word);
        again.get().finish(); // back, before the kept answer is shown
        // The screen is paused, stopped and destroyed before the kept answer comes back; the test
        // passes if settling afterwards ends without an error.
        again.pause().stop().destroy();
        AppStart.settle(1500); // the answer arrives
    }
}

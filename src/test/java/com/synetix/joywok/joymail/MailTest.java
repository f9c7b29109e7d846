/*
 * Drives the compose screen under Robolectric to send a mail from the default account to a second
 * account, then signs in as that account and checks that its inbox list shows the mail. The stub
 * server from AppStart is started once for the class, and AppStart.reset runs after each test.
 * Each subject carries System.nanoTime(), so rows left by earlier runs never match. Delivery is
 * checked twice: first by polling the server's stored mail records for an inbox copy, then by
 * polling the drawn list rows until the subject appears or ten seconds pass.
 */
package com.synetix.joywok.joymail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Writing a mail to a colleague, and the colleague's inbox. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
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
     * Scans the stored mail records of d1 for the first row whose subject matches and whose _box
     * is inbox, returning null if none does; the box test keeps the sender's own copy from
     * matching.
     */
    private static Map<String, Object> bobsCopy(String subject) throws Exception {
        for (Map<String, Object> row : AppStart.server().records("d1", "mails")) {
            if (subject.equals(row.get("subject")) && "inbox".equals(row.get("_box"))) return row;
        }
        return null;
    }

    /** The texts of every row the mail list's adapter gives, as the list would draw them. */
    private static List<String> rows(MailListActivity a) {
        List<String> out = new ArrayList<>();
        ListView list = AppStart.find(a.getWindow().getDecorView(), ListView.class);
        // Each row view is built fresh with a null convertView and walked for its text; when no
        // ListView is found the result is simply empty, so the caller's poll keeps waiting instead
        // of failing.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) collect(list.getAdapter().getView(i, null, list), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so only text a
        // user could see is collected.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void aMailWrittenToBobReachesHisInbox() throws Exception {
        String subject = "Quarterly plan " + System.nanoTime();
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        SendEmailActivity compose = AppStart.open(SendEmailActivity.class, new Intent(app(), SendEmailActivity.class));
        assertEquals(compose.getString(R.string.email_setmail), compose.getTitle().toString());
        compose.findViewById(R.id.edit).requestFocus();
        ((EditText) compose.findViewById(R.id.edit)).setText("bob@team.corp");
        compose.findViewById(R.id.edit_theme).requestFocus(); // leaving the field makes the address a recipient
        // The address now shows as text of its own in the window, which proves the recipient was
        // accepted before anything is sent.
        assertTrue(AppStart.texts(compose).contains("bob@team.corp"));
        ((EditText) compose.findViewById(R.id.edit_theme)).setText(subject);
        ((EditText) compose.findViewById(R.id.edit_contents)).setText("See you on Monday.");
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.action_mail_send));
        // Sending is asynchronous, so the loop idles the main looper and sleeps until the
        // recipient's inbox copy exists or ten seconds pass.
        long sendEnd = System.currentTimeMillis() + 10000;
        while (bobsCopy(subject) == null && System.currentTimeMillis() < sendEnd) {
            AppStart.idle();
            Thread.sleep(50);
        }
        // On a timeout the message carries the latest toast text, so a failure shows what the
        // screen last told the user.
        assertTrue("sent; toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), bobsCopy(subject) != null);
        // startsWith rather than equals lets the stored content carry more text after the typed
        // body.
        assertTrue(String.valueOf(bobsCopy(subject).get("content")).startsWith("See you on Monday."));

        AppStart.signIn("bob@team.corp", "secret2");
        Intent inbox = new Intent(app(), MailListActivity.class);
        // type 1 opens the list as the inbox; MailboxTest uses 2 for the sent box and 3 for
        // drafts.
        inbox.putExtra("type", 1);
        inbox.putExtra("title", "Inbox");
        MailListActivity list = AppStart.open(MailListActivity.class, inbox);
        long end = System.currentTimeMillis() + 10000;
        while (!rows(list).contains(subject) && System.currentTimeMillis() < end) {
            // The list loads after a delay, so each pass advances main-looper time by 600 ms as
            // well as sleeping 50 ms of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Thread.sleep(50);
        }
        assertTrue("Bob's inbox shows " + subject + ": " + rows(list), rows(list).contains(subject));
    }
}

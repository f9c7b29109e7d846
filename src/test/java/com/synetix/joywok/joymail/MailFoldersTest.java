/*
 * The tests switch between accounts with AppStart.signIn, drive the mail screens, and check the
 * outcome in the stub server's "mails" and "mail_settings" records. The helpers form a chain.
 * annSendsBob composes a mail and waits for the recipient's inbox copy. box keeps exactly one
 * MailListActivity alive at a time. rowOf polls a list's adapter until a row shows a text. swipe
 * scrolls that row onto a laid-out screen to reach the action callback held by its SlideView.
 * Controllers opened through box are kept in the instance list and destroyed after each test,
 * before AppStart.reset.
 */
package com.synetix.joywok.joymail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMmailcategory;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.MailCategoryWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.MailReq;
import com.synetix.joywok.net.core.BaseReqCallback;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Row actions of the mail list (done, snooze, move to a category with a rule), comments on a mail, and the mailbox setup. */
@RunWith(RobolectricTestRunner.class)
public class MailFoldersTest {
    @BeforeClass
    public static void server() throws Exception {
        AppStart.server();
    }

    /**
     * Only box adds to this list, and it empties the list each time, so at most one controller is
     * held.
     */
    private final List<ActivityController<MailListActivity>> opened = new ArrayList<>();

    /**
     * The mail lists share static rows and close them in onDestroy: a list left open by a test
     * before is closed first, as leaving it on a phone would, and so are the ones opened here.
     */
    @After
    public void closeDatabase() throws Exception {
        for (ActivityController<MailListActivity> c : opened) c.pause().stop().destroy();
        AppStart.reset();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The server keeps one record per side of a mail, told apart by "_box": the tests read "inbox"
     * for the recipient's copy and "sent" for the sender's. Returns the first match, or null.
     */
    private static Map<String, Object> copy(String subject, String box) throws Exception {
        for (Map<String, Object> row : AppStart.server().records("d1", "mails")) {
            if (subject.equals(row.get("subject")) && box.equals(row.get("_box"))) return row;
        }
        return null;
    }

    /** The signed-in account sends a mail to Bob, waiting until Bob's copy is stored. */
    private static void annSendsBob(String subject) throws Exception {
        SendEmailActivity compose = AppStart.open(SendEmailActivity.class, new Intent(app(), SendEmailActivity.class));
        ((EditText) compose.findViewById(R.id.edit)).setText("bob@team.corp");
        ((EditText) compose.findViewById(R.id.edit_theme)).setText(subject);
        ((EditText) compose.findViewById(R.id.edit_contents)).setText("Text of " + subject);
        // Sending is triggered through the options menu handler, as the toolbar's send item would
        // do.
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.action_mail_send));
        AppStart.waitUntil(() -> copy(subject, "inbox") != null, 10000);
    }

    /** Opens a box as the only one on screen: the box screens share their static mail lists. */
    private MailListActivity box(int type, String title) {
        // Earlier screens are destroyed before the new one is built, so their onDestroy has run on
        // the shared lists before the new box fills them.
        for (ActivityController<MailListActivity> c : opened) c.pause().stop().destroy();
        opened.clear();
        ActivityController<MailListActivity> c = Robolectric.buildActivity(MailListActivity.class,
                new Intent(app(), MailListActivity.class).putExtra("type", type).putExtra("title", title)).setup();
        opened.add(c);
        AppStart.idle();
        return c.get();
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by the given time and runs the tasks that come due,
        // which lets delayed posts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The list position whose row shows the text, waiting for the list to load; -1 if none. */
    private static int rowOf(ListView list, String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // getView with a null convertView builds a fresh row for each adapter position, so
            // rows that are not on screen are searched too.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                List<String> t = new ArrayList<>();
                MailboxTest.texts(list.getAdapter().getView(i, null, list), t);
                if (t.contains(text)) return i;
            }
            idleFor(600); // the list loads after a delay
            Thread.sleep(50);
        }
        // Returns -1 only after 10 seconds of real time without a match.
        return -1;
    }

    /** Lays the screen out as on a phone, so that lists hold their rows. */
    private static void layout(android.app.Activity a) {
        View root = a.getWindow().getDecorView();
        // Measures the window at exactly 1080 by 1920 pixels; without a layout the list has no
        // height and creates no children.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The row actions the swipe on a row calls. */
    private static MailListActivity.CallBack swipe(MailListActivity a, String subject) throws Exception {
        ListView list = MailboxTest.listOf(a.getWindow().getDecorView());
        int row = rowOf(list, subject);
        assertTrue("the list shows " + subject, row >= 0);
        layout(a);
        // The first layout gives the list a size, the selection scrolls to the row, and the second
        // layout turns that row into a child.
        list.setSelection(row); // scrolled to the row
        layout(a);
        // getChildAt indexes on-screen children, not adapter positions, so the row is looked for
        // again among the children by its subject.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> t = new ArrayList<>();
            MailboxTest.texts(list.getChildAt(i), t);
            if (t.contains(subject)) return ((SlideView) list.getChildAt(i)).back;
        }
        throw new AssertionError("no row on screen shows " + subject);
    }

    @Test
    public void doneAndSnoozedMailsLeaveTheInboxForTheirBoxes() throws Exception {
        // Nanosecond suffixes keep the subjects unique on a server shared by every test.
        String done = "Invoice " + System.nanoTime(), later = "Newsletter " + System.nanoTime();
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        annSendsBob(done);
        annSendsBob(later);

        AppStart.signIn("bob@team.corp", "secret2");
        MailListActivity inbox = box(1, "Inbox");
        // The done action alone must raise the success toast within 600 ms of looper time.
        swipe(inbox, done).processed();
        idleFor(600);
        assertEquals(inbox.getString(R.string.mail_count_success), ShadowToast.getTextOfLatestToast());
        // Integer.valueOf(1).equals passes only if the server stores "_done" as an Integer 1; a
        // Long 1 would keep the wait going until it fails.
        AppStart.waitUntil(() -> Integer.valueOf(1).equals(copy(done, "inbox").get("_done")), 10000);

        swipe(inbox, later).later();
        // Snoozing must first show a dialog asking until when; the tomorrow choice is taken.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotNull("snoozing asks until when", ask);
        ask.findViewById(R.id.ll_tomorrow).performClick();
        idleFor(600);
        // Expected seconds for tomorrow at 9:00 local time. If today's 9:00 falls at T
        // milliseconds, the value is (T + 86400000) / 1000.
        long tomorrow9 = (new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(
                new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + " 9:00").getTime() + 86400000L) / 1000;
        // The stored "snoozed_at" may be any Number and is compared as a long.
        AppStart.waitUntil(() -> ((Number) copy(later, "inbox").get("snoozed_at")).longValue() == tomorrow9, 10000);
        AppStart.waitUntil(() -> inbox.getString(R.string.mail_snooze_success).equals(ShadowToast.getTextOfLatestToast()), 10000);

        List<String> inboxRows = new ArrayList<>();
        ListView list = MailboxTest.listOf(inbox.getWindow().getDecorView());
        // Gathers the texts of every adapter row, on screen or not.
        for (int i = 0; i < list.getAdapter().getCount(); i++) MailboxTest.texts(list.getAdapter().getView(i, null, list), inboxRows);
        assertTrue("both left the inbox", !inboxRows.contains(done) && !inboxRows.contains(later));
        // Each box call destroys the screen before it, so the inbox is closed once the Done box
        // opens.
        assertTrue("done box lists it", rowOf(MailboxTest.listOf(box(8, "Done").getWindow().getDecorView()), done) >= 0);
        assertTrue("snoozed box lists it", rowOf(MailboxTest.listOf(box(7, "Snoozed").getWindow().getDecorView()), later) >= 0);
    }

    @Test
    public void movingAllOfASendersMailMakesARuleForTheCategory() throws Exception {
        String first = "Receipt A " + System.nanoTime(), second = "Receipt B " + System.nanoTime();
        String shop = "shop" + System.nanoTime() + "@team.corp"; // a sender of its own: the rule files all its mail
        // A fresh sender account is registered on each run, so the rule can only match mail sent
        // in this test.
        AppStart.server().addAccount(shop, "secret3", "Corner Shop");
        AppStart.signIn(shop, "secret3");
        annSendsBob(first);
        annSendsBob(second);

        AppStart.signIn("bob@team.corp", "secret2");
        // The remainder keeps the last five digits, so a nanoTime ending in 1234567 gives "Finance
        // 34567".
        String name = "Finance " + System.nanoTime() % 100000;
        AtomicReference<JMmailcategory> made = new AtomicReference<>();
        // The category is made through the app's own request class; the holder lets its callback
        // hand the result to the waiting lambda.
        MailReq.addCategory(app(), name, new BaseReqCallback<MailCategoryWrap>() {
            public Class getWrapClass() { return MailCategoryWrap.class; }
            public void onSuccess(BaseWrap wrap) { made.set(((MailCategoryWrap) wrap).jMmailcategory); }
        });
        AppStart.waitUntil(() -> made.get() != null, 10000);

        MailListActivity inbox = box(1, "Inbox");
        swipe(inbox, first).more();
        // The more action must start the option sheet, whose result is fed back here.
        Intent sheet = shadowOf(inbox).getNextStartedActivity();
        assertNotNull("more opens the option sheet", sheet);
        // The move icon's drawable id is passed as the result code, which picks the move option.
        shadowOf(inbox).receiveResult(sheet, R.drawable.move_to_icon, new Intent());
        ViewGroup content = (ViewGroup) inbox.findViewById(android.R.id.content);
        // The category list is looked for in the last child of the content frame, the overlay
        // added on top.
        ListView tags = (ListView) content.getChildAt(content.getChildCount() - 1).findViewById(R.id.list); // the overlay on top
        int row = rowOf(tags, name);
        assertTrue("the categories are offered", row >= 0);
        tags.performItemClick(tags.getAdapter().getView(row, null, tags), row, row);
        // The dialog's move-all choice moves every mail from this sender and makes the rule for
        // the category.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_allmove).performClick();

        String cat = made.get().id;
        AppStart.waitUntil(() -> cat.equals(copy(first, "inbox").get("_category")), 10000);
        // The second mail was never picked, so only the rule can move it.
        AppStart.waitUntil(() -> cat.equals(copy(second, "inbox").get("_category")), 10000); // by the rule
        AppStart.waitUntil(() -> inbox.getString(R.string.mail_move_success).equals(ShadowToast.getTextOfLatestToast()), 10000);

    }

    @Test
    public void aCommentOnAMailIsSeenByTheOtherSide() throws Exception {
        String subject = "Venue " + System.nanoTime();
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        annSendsBob(subject);
        // The sender's own copy id, used below to open the comments from that side.
        String annsId = (String) copy(subject, "sent").get("id");

        AppStart.signIn("bob@team.corp", "secret2");
        // The recipient opens the inbox copy by its id and waits until its subject shows.
        MailActivity page = AppStart.open(MailActivity.class, new Intent(app(), MailActivity.class).putExtra("app_id", (String) copy(subject, "inbox").get("id")));
        AppStart.waitUntil(() -> subject.equals(((TextView) page.findViewById(R.id.tv_subject)).getText().toString()), 10000);
        page.findViewById(R.id.tv_comment).performClick();
        Intent toComments = shadowOf(page).getNextStartedActivity();
        // Checks the comment button targets CommentEmail before that screen is opened from the
        // same intent.
        assertEquals(CommentEmail.class.getName(), toComments.getComponent().getClassName());
        CommentEmail comments = AppStart.open(CommentEmail.class, toComments);
        ((EditText) comments.findViewById(R.id.editTextContent)).setText("The hall on Main St. is free.");
        comments.findViewById(R.id.buttonSend).performClick();
        // The layout runs inside every poll, so rows added by the reply get laid out and their
        // texts can be found.
        AppStart.waitUntil(() -> { layout(comments); return AppStart.texts(comments).contains("The hall on Main St. is free."); }, 10000);

        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        // The sender opens comments straight from its sent copy's id and must see the recipient's
        // comment.
        CommentEmail annSees = AppStart.open(CommentEmail.class, new Intent(app(), CommentEmail.class).putExtra("app_id", annsId));
        AppStart.waitUntil(() -> { layout(annSees); return AppStart.texts(annSees).contains("The hall on Main St. is free."); }, 10000);
    }

    @Test
    public void mailboxSetupNeedsAPasswordAndTheMailLogin() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        MailAllocation setup = AppStart.open(MailAllocation.class, new Intent(app(), MailAllocation.class));
        ((EditText) setup.findViewById(R.id.text_name)).setText(AppStart.EMAIL);
        ((EditText) setup.findViewById(R.id.et_pop3)).setText("pop.team.corp");
        ((EditText) setup.findViewById(R.id.et_pop3_port)).setText("995");
        ((EditText) setup.findViewById(R.id.et_post_server)).setText("smtp.team.corp");
        ((EditText) setup.findViewById(R.id.et_post_sport)).setText("465");
        assertTrue("the password is masked", ((EditText) setup.findViewById(R.id.et_password)).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        ((EditText) setup.findViewById(R.id.et_password)).setText("  ");
        setup.findViewById(R.id.textView_done).performClick();
        assertEquals("Invalid password !", ShadowToast.getTextOfLatestToast());

        ((EditText) setup.findViewById(R.id.et_password)).setText("not-it");
        setup.findViewById(R.id.textView_done).performClick();
        // A wrong password reaches the server, whose refusal shows as a toast while the screen
        // stays open.
        AppStart.waitUntil(() -> "mail login failed".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(!setup.isFinishing());

        ((EditText) setup.findViewById(R.id.et_password)).setText(AppStart.PASSWORD);
        setup.findViewById(R.id.textView_done).performClick();
        // Only the right password lets the screen finish, followed by the success toast.
        AppStart.waitUntil(setup::isFinishing, 10000);
        assertEquals(setup.getString(R.string.email_allocation_success), ShadowToast.getTextOfLatestToast());
        Map<String, Object> set = null;
        for (Map<String, Object> k : AppStart.server().records("d1", "mail_settings")) {
            // Keeps the last settings record whose id matches the signed-in user; if none matches,
            // set stays null and the asserts below throw.
            if (JWDataHelper.shareDataHelper().getUser().id.equals(k.get("id"))) set = k;
        }
        assertEquals("pop.team.corp", set.get("pop3"));
        // The port typed as text must be stored as a number.
        assertEquals(465, ((Number) set.get("sport")).intValue());
    }
}

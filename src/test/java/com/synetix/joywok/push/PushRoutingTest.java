/*
 * Checks where tapping a push leads: each test feeds a JSON body carrying a jw string to
 * PushMessageHandler and reads which activity Robolectric recorded as started, or, for arrival,
 * which notification is built. Because click reads the started-activity queue after every tap, and
 * login() empties it first, each assertion sees only the screen that one tap opened. A push
 * arriving as a synetix link is opened through MainActivity instead, and the test then waits for
 * the detail screen that the main screen goes on to start.
 */
package com.synetix.joywok.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.helper.NotificationClickHelper;
import com.synetix.joywok.sns.SnsDetailActivity;
import com.synetix.joywok.task.TaskDetailActivity;
import com.synetix.joywok.task.batch.BatchTaskDetailActivity;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.MUCActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push payload (jw = notice id, msgKey, item id[, arg[, subtype]]) leads to the screen of its key. */
@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {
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

    private static void login() throws Exception {
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        while (shadowOf(app()).getNextStartedActivity() != null) { } // forget the screens the login opened
    }

    /** Taps a push with this jw payload; returns the screen it opens (null if none). */
    private static Intent click(String jw) {
        // The jw string is pasted unescaped into the JSON body, so the payloads used here hold
        // only letters, digits, commas and slashes.
        new PushMessageHandler(app(), "{\"jw\":\"" + jw + "\"}").handleMessage();
        AppStart.idle();
        // Returns the first screen started since the last read, or null when the tap started
        // nothing, which the bad-payload test asserts.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The main screen opened by a push that arrives as a link. */
    private static Intent link(String jw) {
        Intent i = new Intent(app(), MainActivity.class);
        // Only this synetix scheme routes: the same path and jw under http in the bad-payload test
        // opens nothing.
        i.setData(Uri.parse("synetix://push/hwpush_detail?jw=" + jw));
        return i;
    }

    private static String screen(Intent i) {
        assertNotNull("a screen is opened", i);
        // Fails with a readable message, rather than a NullPointerException on getComponent, when
        // the tap opened nothing.
        return i.getComponent().getClassName();
    }

    @Test
    public void tapOnAPushOpensTheScreenOfItsKey() throws Exception {
        login();
        // Read in the class comment's field order: notice n1, key 2, item as9, arg d1; the item
        // becomes app_id and the arg becomes DomainID on the post detail screen.
        Intent post = click("n1,2,as9,d1");
        assertEquals(SnsDetailActivity.class.getName(), screen(post));
        assertEquals("as9", post.getStringExtra("app_id"));
        assertEquals("d1", post.getStringExtra("DomainID"));

        // Key 7 with an empty arg opens the single task; adding a fifth field, subtype 3, after an
        // arg x sends the same key to the batch task screen.
        Intent task = click("n2,7,t5,");
        assertEquals(TaskDetailActivity.class.getName(), screen(task));
        assertEquals("t5", task.getStringExtra("app_id"));
        assertEquals(BatchTaskDetailActivity.class.getName(), screen(click("n3,7,t6,x,3")));

        // Key 16 with a room/ item opens group chat: g7 becomes the bare JID g7@conference plus
        // the chat domain, carried in a YoChatContact extra.
        Intent room = click("n4,16,room/g7,x");
        assertEquals(MUCActivity.class.getName(), screen(room));
        assertEquals("g7@conference." + JWChatTool.DOMAIN, ((YoChatContact) room.getSerializableExtra("ChatContact")).bareJID);

        // a chat with someone the phone does not know yet: the main screen routes by JID
        Intent chat = click("n5,16,nobody" + System.nanoTime() + ",x");
        assertEquals(MainActivity.class.getName(), screen(chat));
        assertTrue(chat.getBooleanExtra("from_yochat_push", false));

        // a tap arriving as a link to the main screen (synetix://.../hwpush_detail?jw=...)
        AppStart.open(MainActivity.class, link("n6,2,as10,d1"));
        // The link opens MainActivity first; waitForStart waits up to 5000 ms for the post detail
        // screen and returns its intent.
        assertEquals("as10", AppStart.waitForStart(SnsDetailActivity.class, 5000).getStringExtra("app_id"));
    }

    @Test
    public void badPayloadsOpenNothingAndUnknownKeysOpenTheMainScreen() throws Exception {
        login();
        // Two fields leave out the item id, so nothing opens.
        assertNull(click("n1,2")); // too few fields
        new PushMessageHandler(app(), "{\"other\":\"n1,2,as1,d1\"}").handleMessage();
        new NotificationClickHelper(app()).click(new Intent(Intent.ACTION_VIEW, Uri.parse("http://push/hwpush_detail?jw=n1,2,as1,d1")));
        AppStart.idle();
        // One null check after idling covers both the body without a jw key and the view intent
        // with the http scheme.
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Key 99 is unknown, but the payload has all three required fields, so the fallback is the
        // main screen rather than nothing.
        assertEquals(MainActivity.class.getName(), screen(click("n7,99,x,y")));
    }

    @Test
    public void tapWhenLoggedOutOpensTheLoginScreen() throws Exception {
        // No login() call here, so both the tapped push and the link end at the login screen
        // instead of the post.
        assertEquals(LoginActivity.class.getName(), screen(click("n1,2,as9,d1")));
        AppStart.open(MainActivity.class, link("n1,2,as9,d1"));
        AppStart.waitForStart(LoginActivity.class, 5000);
    }

    @Test
    public void arrivalNotifiesOnlyForNotifyingKeysWhileNotificationsAreOn() throws Exception {
        login();
        // Unlike handleMessage, this returns the Notification it builds, or null when it builds
        // none; the tap target is read from its content PendingIntent.
        Notification n = new PushMessageHandler(app(), "{\"jw\":\"n1,2,as9,d1\"}").handleNoticeMessageOnArrived(true);
        assertNotNull(n);
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SnsDetailActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("as9", opens.getStringExtra("app_id"));

        // Key 11 is a valid payload but builds no notification.
        assertNull(new PushMessageHandler(app(), "{\"jw\":\"n2,11,s1,d1\"}").handleNoticeMessageOnArrived(true));
        // With the NOTIFY preference off, key 2, which notified above, builds none either.
        Preferences.saveBoolean(Preferences.KEY.NOTIFY, false);
        assertNull(new PushMessageHandler(app(), "{\"jw\":\"n3,2,as9,d1\"}").handleNoticeMessageOnArrived(true));
    }
}

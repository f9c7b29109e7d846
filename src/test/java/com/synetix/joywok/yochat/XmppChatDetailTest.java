/*
 * Opens the detail screen for Ann's chat with Bob and checks two actions against the app's local
 * database: clearing the history and muting notifications. Reaching the screen depends on the
 * contact sync service, so the test runs that service by hand whenever the app asks to start it.
 * That happens through otherServiceStarted during login, or by draining started services after
 * each menu tap. One service controller is built per test, reused for every later start command,
 * and destroyed after the test.
 */
package com.synetix.joywok.yochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.service.GlobalContactSyncService;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Collections;

/** The chat's detail screen (from a one to one chat's menu): clearing the history with Bob, and muting him. */
@RunWith(RobolectricTestRunner.class)
public class XmppChatDetailTest extends XmppOnline {
    /**
     * Null until the first sync start, then reused for every later start within the same test.
     */
    private ServiceController<GlobalContactSyncService> sync;

    @After
    public void stopSync() {
        // Only a test that actually started the sync has a service to destroy.
        if (sync != null) sync.destroy();
    }

    @Override
    protected void otherServiceStarted(Intent i) {
        // Service starts other than the contact sync are left alone.
        if (GlobalContactSyncService.class.getName().equals(i.getComponent().getClassName())) runSync(i); // login's sync
    }

    /**
     * Runs the contact sync service the app asked the system to start (it fetches Bob's card), as the system
     * would: one instance, listed as running (Ion drops the answers of a service the system does not list).
     */
    private void runSyncService() {
        // Drains every queued start, so a sync requested twice receives two start commands.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (GlobalContactSyncService.class.getName().equals(i.getComponent().getClassName())) runSync(i);
        }
    }

    private void runSync(Intent i) {
        if (sync == null) {
            // On the first start the service is created and listed as the only running service in
            // the activity manager's shadow; setServices replaces the whole running list with this
            // one entry.
            sync = Robolectric.buildService(GlobalContactSyncService.class, i).create();
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = i.getComponent();
            shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                    .setServices(Collections.singletonList(info));
        }
        // Each start, the first included, delivers its intent as a start command with flags 0 and
        // start id 1.
        sync.withIntent(i).startCommand(0, 1);
    }

    /** Bob writes to Ann; Ann opens their chat and its detail screen through the chat's detail menu item. */
    private ChatDetailActivity detailOfChatWithBob() throws Exception {
        MainActivity main = annOnline();
        bobOnline();
        // Bob's message to Ann's JID makes the chat exist before Ann opens it.
        Message m = new Message(JidCreate.from(JWChatTool.getJIDFromUID(JWDataHelper.shareDataHelper().getUser().id)), Message.Type.chat);
        m.setBody("Lunch at noon?");
        bob.sendStanza(m);
        String bobJid = JWChatTool.getJIDFromUID(bobUid);
        // Waits for both the contact row and a stored message, so the chat has history to clear.
        AppStart.waitUntil(() -> JWDBHelper.shareDBHelper().getContact(bobJid) != null
                && !JWDBHelper.shareDBHelper().getMessages(bobJid, 0).isEmpty(), 10000);

        ChatActivity chat = chatWithBob(main);
        Intent[] detail = new Intent[1];
        AppStart.waitUntil(() -> { // the menu item waits for Bob's contact card, as a second tap would
            // Each poll taps the menu item, runs any sync it asked for and lets the main looper
            // settle. The loop ends only when the tap has started ChatDetailActivity.
            chat.onOptionsItemSelected(new RoboMenuItem(R.id.detail));
            runSyncService();
            AppStart.settle(100);
            Intent i = shadowOf(chat).getNextStartedActivity();
            // Keeps the last started intent whatever it is, and only a ChatDetailActivity intent
            // ends the wait.
            detail[0] = i;
            return i != null && ChatDetailActivity.class.getName().equals(i.getComponent().getClassName());
        }, 10000);
        return AppStart.open(ChatDetailActivity.class, detail[0]);
    }

    @Test
    public void annClearsHerHistoryWithBob() throws Exception {
        ChatDetailActivity detail = detailOfChatWithBob();
        String bobJid = JWChatTool.getJIDFromUID(bobUid);
        // Bob's full name appears only once the synced card has reached the app.
        assertEquals("Bob Stone", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());

        detail.findViewById(R.id.textViewClear).performClick();
        // Lets the clearing finish on the main looper before the database is read.
        AppStart.idle();
        assertTrue(JWDBHelper.shareDBHelper().getMessages(bobJid, 0).isEmpty());
        assertEquals("the chat list keeps Bob without his last message", "", JWDBHelper.shareDBHelper().getContact(bobJid).messageBody);
    }

    @Test
    public void annMutesBobAndTheSwitchShowsItNextTime() throws Exception {
        ChatDetailActivity detail = detailOfChatWithBob();
        String bobJid = JWChatTool.getJIDFromUID(bobUid);
        CompoundButton notify = (CompoundButton) detail.findViewById(R.id.sw_news);
        assertTrue("notifications are on at first", notify.isChecked());

        // The flag is checked right after the click without any wait, so the switch must write it
        // at once.
        notify.performClick();
        assertTrue(JWDBHelper.shareDBHelper().getContact(bobJid).disableNotify);
        // A second screen built from the same intent reads the setting back, which shows it was
        // stored and not just held by the first screen.
        ChatDetailActivity again = AppStart.open(ChatDetailActivity.class, detail.getIntent());
        assertFalse(((CompoundButton) again.findViewById(R.id.sw_news)).isChecked());
    }
}

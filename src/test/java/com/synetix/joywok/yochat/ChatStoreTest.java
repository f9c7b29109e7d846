/*
 * Tests the local chat store (JWDBHelper) and the chat screens with no XMPP server. Incoming
 * messages are built as Smack Message objects and written straight into the store with addMessage.
 * The tests then check unread counts, the chat tab's rows and the chat screen's send path. The
 * peer's JID is resolved once in class setup and used to find that contact in the store and the
 * list.
 */
package com.synetix.joywok.yochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.http.JWDataHelper;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import stubserver.RestServer;

/** The local chat store and the chat screens, with no XMPP server. */
@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest {
    /**
     * Bare JID of the peer account, derived from its server id; messages arrive from this JID plus
     * a resource.
     */
    private static String bobJid;

    @BeforeClass
    public static void server() throws Exception {
        RestServer s = AppStart.server();
        // byEmail is a private lookup on RestServer, so it is called through reflection to get the
        // peer's id.
        java.lang.reflect.Method byEmail = RestServer.class.getDeclaredMethod("byEmail", String.class);
        byEmail.setAccessible(true);
        bobJid = JWChatTool.getJIDFromUID((String) byEmail.invoke(s, "bob@team.corp"));
    }

    @After
    public void closeDatabase() throws Exception {
        AppStart.reset();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A chat message from Bob's phone to Ann, as Smack hands it over. */
    private static Message fromBob(String body) throws Exception {
        // Addressed to the signed-in user's JID and sent from the peer's JID plus "/phone". The
        // store must reduce that sender to the bare JID for bobRow and getContact to find the
        // chat.
        String me = JWChatTool.getJIDFromUID(JWDataHelper.shareDataHelper().getUser().id);
        Message m = new Message(JidCreate.from(me), Message.Type.chat);
        m.setFrom(JidCreate.from(bobJid + "/phone"));
        m.setBody(body);
        return m;
    }

    private static ListView chatList(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Returns the list of the first ChatFragment2 found, and fails the test if the chat
            // tab has no such fragment.
            if (f instanceof ChatFragment2) return (ListView) f.getView().findViewById(R.id.listViewChats);
        }
        throw new AssertionError("the chat tab is not there");
    }

    private static int bobRow(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Throws instead of returning -1, so the waiting loop in the first test catches the
            // AssertionError as "not yet".
            if (bobJid.equals(((YoChatContact) list.getAdapter().getItem(i)).bareJID)) return i;
        }
        throw new AssertionError("Bob's chat is not in the list");
    }

    private static View row(ListView list, int i) {
        // Inflates a fresh row each time, so the result reflects the adapter's current data
        // without a layout pass.
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void receivedMessagesAppearInTheChatTabWithTheirUnreadCountUntilCleaned() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        MainActivity main = AppStart.open(MainActivity.class, new Intent(app(), MainActivity.class));
        JWDBHelper db = JWDBHelper.shareDBHelper();
        db.addMessage(false, YoChatMessage.MESSAGE_TYPE_TEXT, fromBob("Are you in?"), false);
        db.addMessage(false, YoChatMessage.MESSAGE_TYPE_TEXT, fromBob("Lunch at noon?"), false);
        AppStart.idle();

        // Two incoming messages give a total of 2 unread. The row shows the later text, with a
        // badge of "2".
        assertEquals(2, db.getTotalUnread());
        ListView list = chatList(main);
        AppStart.waitUntil(() -> { // the chat list reloads on the store's broadcast
            try {
                return bobRow(list) >= 0;
            } catch (AssertionError notYet) {
                return false;
            }
        }, 10000);
        View row = row(list, bobRow(list));
        assertEquals("Lunch at noon?", ((TextView) row.findViewById(R.id.textViewMessage)).getText().toString());
        TextView badge = (TextView) row.findViewById(R.id.textViewBadge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        // The first clean returns true; a second clean on a chat with nothing unread returns
        // false. The badge then hides.
        assertTrue(db.cleanUnreadCount(bobJid));
        assertFalse("nothing left to clean", db.cleanUnreadCount(bobJid));
        AppStart.idle();
        assertEquals(0, db.getTotalUnread());
        assertEquals(View.GONE, row(list, bobRow(list)).findViewById(R.id.textViewBadge).getVisibility());
    }

    @Test
    public void openingAChatReadsItAndATextSentWithoutConnectionIsStoredAsFailed() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        JWDBHelper db = JWDBHelper.shareDBHelper();
        db.addMessage(false, YoChatMessage.MESSAGE_TYPE_TEXT, fromBob("Ping"), false);
        YoChatContact bob = db.getContact(bobJid);
        // A single incoming message leaves the contact with an unread count of 1, which opening
        // ChatActivity brings to 0.
        assertEquals(1, bob.unreadCount);

        Intent open = new Intent(app(), ChatActivity.class);
        open.putExtra(ChatActivity.CHAT_CONTACT, bob);
        ChatActivity chat = AppStart.open(ChatActivity.class, open);
        assertEquals("opening the chat reads it", 0, db.getContact(bobJid).unreadCount);

        ((EditText) chat.findViewById(R.id.editTextContent)).setText("Pong");
        chat.findViewById(R.id.buttonSend).performClick();
        // The text is stored by the sending thread, so the test polls until the contact's last
        // message body changes.
        AppStart.waitUntil(() -> "Pong".equals(db.getContact(bobJid).messageBody), 5000); // stored by the sending thread
        YoChatMessage sent = db.getMessage(db.getRecentMessageID(bobJid));
        assertNotNull(sent);
        assertTrue(sent.isOutgoing);
        assertEquals("Pong", sent.msgBody);
        // With no connection, the stored outgoing message must end in the failed state, and the
        // input box must be cleared.
        AppStart.waitUntil(() -> db.getMessage(sent.geneId).state == YoChatMessage.MESSAGE_STATE_FAILED, 5000);
        assertEquals("", ((EditText) chat.findViewById(R.id.editTextContent)).getText().toString());
    }
}

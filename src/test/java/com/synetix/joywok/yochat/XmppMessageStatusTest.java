/*
 * Tests read receipts and withdrawn messages end to end against the servers that XmppOnline
 * starts. Each test brings Ann online through the app first, then Bob as a plain Smack connection.
 * It drives one side, then waits on Ann's database through JWDBHelper, on the rendered list rows,
 * or on queues that Bob's stanza listeners fill, each with a timeout. The static cleoUid is the
 * only state kept between tests; the bob connection and bobUid come from the base class and are
 * set by bobOnline.
 */
package com.synetix.joywok.yochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.xmpp.exts.StatusExtension;
import com.synetix.joywok.xmpp.exts.jwjson.JsonExtension;
import org.robolectric.shadows.ShadowDialog;
import com.synetix.joywok.xmpp.exts.StatusReceiptManager;
import org.json.JSONObject;
import com.synetix.joywok.http.JWDataHelper;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Read receipts and withdrawn messages between the app (Ann) and a plain XMPP client (Bob) over a real XMPP server. */
@RunWith(RobolectricTestRunner.class)
public class XmppMessageStatusTest extends XmppOnline {
    /**
     * Static so that Cleo's account is added to the REST server only once per test class; later
     * tests reuse the stored id.
     */
    private static String cleoUid;

    /** Bob sends Ann a one to one message asking for a read receipt. */
    private Message bobAsksForReceipt(String text) throws Exception {
        String ann = JWChatTool.getJIDFromUID(JWDataHelper.shareDataHelper().getUser().id);
        Message m = new Message(JidCreate.from(ann), Message.Type.chat);
        m.setBody(text);
        StatusReceiptManager.addRequest(m);
        bob.sendStanza(m);
        return m;
    }

    @Test
    public void annReadingBobsMessageSendsHimOneReadReceipt() throws Exception {
        MainActivity main = annOnline();
        bobOnline();
        LinkedBlockingQueue<StatusReceiptManager.StatusReceipt> receipts = new LinkedBlockingQueue<>();
        // The filter passes only messages for which checkReceipt finds a receipt, so the queue
        // holds nothing but receipts and the test can wait on it with timeouts.
        bob.addAsyncStanzaListener(p -> receipts.add(StatusReceiptManager.checkReceipt((Message) p)),
                p -> p instanceof Message && StatusReceiptManager.checkReceipt((Message) p) != null);
        Message sent = bobAsksForReceipt("Did you read the plan?");
        String bobJid = JWChatTool.getJIDFromUID(bobUid);
        JWDBHelper db = JWDBHelper.shareDBHelper();
        // An unread count of 1 shows the app has stored Bob's message without displaying it. The
        // poll on the next line then checks that merely receiving a message sends no receipt.
        AppStart.waitUntil(() -> db.getContact(bobJid) != null && db.getContact(bobJid).unreadCount == 1, 10000);
        assertNull("no receipt before Ann sees the message", receipts.poll(500, TimeUnit.MILLISECONDS));

        // Opening the conversation marks the message as read, and this is what should make the app
        // send the receipt.
        ChatActivity chat = chatWithBob(main);
        AppStart.settle(300);
        StatusReceiptManager.StatusReceipt got = receipts.poll(10, TimeUnit.SECONDS);
        assertNotNull("Bob gets a read receipt", got);
        assertEquals(sent.getStanzaId(), got.getId());
        assertEquals(StatusReceiptManager.CODE_HAS_READ, got.getCode());
        assertEquals("chat", got.getType());

        // showing the chat again does not send a second receipt
        AppStart.waitUntil(() -> db.getMessages(bobJid, 0).get(0).readReceipt == 1, 5000);
        chat.finish();
        chatWithBob(main);
        AppStart.settle(300);
        // A one-second poll that returns null shows the reopened chat sent no second receipt.
        assertNull("one receipt a message", receipts.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void bobWithdrawsHisMessageAndAnnKeepsOnlyANotice() throws Exception {
        annOnline();
        bobOnline();
        String ann = JWChatTool.getJIDFromUID(JWDataHelper.shareDataHelper().getUser().id);
        String bobJid = JWChatTool.getJIDFromUID(bobUid);
        // Bob's contact entry gives the app the name it puts in the withdrawal notice, "Bob Stone
        // withdrew a message".
        JMUser known = new JMUser(); // Bob is in Ann's contacts
        known.id = bobUid;
        known.name = "Bob Stone";
        known.pinyin = "bob stone";
        GlobalContactDao.getInstance().createIfNotExist(GlobalContact.getContact(known));
        Message oops = new Message(JidCreate.from(ann), Message.Type.chat);
        oops.setBody("Salary list attached");
        bob.sendStanza(oops);
        JWDBHelper db = JWDBHelper.shareDBHelper();
        // The withdrawal names oops by its stanza id, so the test waits until the app has stored
        // that one message before sending it.
        AppStart.waitUntil(() -> db.getContact(bobJid) != null && db.getMessages(bobJid, 0).size() == 1, 10000);

        Message withdraw = new Message(JidCreate.from(ann), Message.Type.chat);
        withdraw.setBody("withdraw");
        // Code 150 with the original's msgid, the same code and field the third test expects the
        // app itself to send when Ann withdraws.
        withdraw.addExtension(new StatusExtension(150, new JSONObject().put("msgid", oops.getStanzaId())));
        bob.sendStanza(withdraw);
        // Requiring the count to stay 1 while the body changes shows the original row was replaced
        // by the notice, not joined by a second row.
        AppStart.waitUntil(() -> db.getMessages(bobJid, 0).size() == 1
                && !"Salary list attached".equals(db.getMessages(bobJid, 0).get(0).msgBody), 10000);
        List<YoChatMessage> left = db.getMessages(bobJid, 0);
        assertEquals(1, left.size());
        assertEquals("Bob Stone withdrew a message", left.get(0).msgBody);
        assertEquals("Bob Stone withdrew a message", db.getContact(bobJid).messageBody);
    }

    /**
     * Depth-first search of a view tree that returns the first ListView found, or null if there is
     * none; used to reach the item list inside the long-press dialog.
     */
    private static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        // The instanceof check in the loop condition stops the loop at once for views that are not
        // groups, so leaf views fall through to null.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            ListView found = listIn(((android.view.ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void annWithdrawsHerMessageAndBobIsToldWhichOne() throws Exception {
        MainActivity main = annOnline();
        LinkedBlockingQueue<Message> inbox = bobOnline();
        ChatActivity chat = chatWithBob(main);
        ((EditText) chat.findViewById(R.id.editTextContent)).setText("Wrong file, sorry");
        chat.findViewById(R.id.buttonSend).performClick();
        // Bob's inbox takes only messages with a body, so this first item is the text Ann just
        // sent.
        Message sent = inbox.poll(10, TimeUnit.SECONDS);
        assertNotNull("Bob receives the message", sent);

        AppStart.settle(300);
        ListView list = (ListView) chat.findViewById(R.id.listViewChat);
        // The last adapter position is the newest row; a null convertView makes the adapter build
        // a fresh row.
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        // A long press on the bubble opens a dialog menu; idle lets it show before ShadowDialog
        // reads the latest dialog.
        row.findViewById(R.id.imageViewBubble).performLongClick();
        AppStart.idle();
        ListView menu = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        int withdraw = -1;
        // Finds the withdraw entry by comparing each item's text with the string resource; it
        // stays -1 if no entry matches.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (chat.getString(R.string.chat_withdraw_item).equals(String.valueOf(menu.getAdapter().getItem(i)))) withdraw = i;
        }
        assertTrue("the menu of a message just sent offers to withdraw it", withdraw >= 0);
        menu.performItemClick(null, withdraw, withdraw);

        // The inbox filter requires a body, so the withdrawal notice reaches this queue only
        // because it carries one alongside its JSON extension.
        Message notice = inbox.poll(10, TimeUnit.SECONDS);
        assertNotNull("Bob is told", notice);
        JSONObject json = ((JsonExtension) notice.getExtension(JsonExtension.NAMESPACE)).getJsonObj();
        assertEquals(150, json.getInt("code"));
        assertEquals(sent.getStanzaId(), json.getString("msgid"));
        String bobJid = JWChatTool.getJIDFromUID(bobUid);
        JWDBHelper db = JWDBHelper.shareDBHelper();
        AppStart.waitUntil(() -> db.getMessages(bobJid, 0).size() == 1
                && "You withdrew a message".equals(db.getMessages(bobJid, 0).get(0).msgBody), 10000);
        AppStart.settle(300);
        // The row is rebuilt from the adapter after settling, so it shows the notice that replaced
        // Ann's text.
        TextView shown = (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.textViewChat);
        assertEquals("You withdrew a message", shown.getText().toString());
    }

    @Test
    public void bobsReceiptInAGroupOfThreeShowsOneStillUnread() throws Exception {
        if (cleoUid == null) cleoUid = rest.addAccount("cleo.r@team.corp", "secret4", "Cleo Park");
        MainActivity main = annOnline();
        bobOnline();
        // The main screen's chat button is found by its icon tag; it starts a contact picker for a
        // result, which the shadow captures on the next line.
        tagged(main.getWindow().getDecorView(), R.drawable.fab_chat).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        ArrayList<GlobalContact> picked = new ArrayList<>();
        for (String[] u : new String[][]{{bobUid, "Bob Stone"}, {cleoUid, "Cleo Park"}}) {
            JMUser user = new JMUser();
            user.id = u[0];
            user.name = u[1];
            user.pinyin = u[1].toLowerCase();
            GlobalContact c = GlobalContact.getContact(user);
            GlobalContactDao.getInstance().createIfNotExist(c); // Ann picks them from her contacts
            picked.add(c);
        }
        // Returning Bob and Cleo as the picked contacts, with Ann as creator, gives a room of
        // three, which the owner and chat_num checks confirm.
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("extra_result_list", picked));
        Intent toRoom = AppStart.waitForStart(MUCActivity.class, 15000);
        deliverXmppStarts(); // the chat list asks for the new room's information
        String roomJid = ((YoChatContact) toRoom.getSerializableExtra("ChatContact")).bareJID;
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom(roomJid));
        muc.join(Resourcepart.from(bobUid));
        // Drains room messages until a one-second wait yields nothing, so the next nextMessage
        // returns the test's message and not the creation notice.
        while (muc.nextMessage(1000) != null) { } // the creation notice
        assertEquals("all three are owners", 3, muc.getOwners().size());

        MUCActivity room = AppStart.open(MUCActivity.class, toRoom);
        AppStart.settle(1500);
        assertEquals(3, com.synetix.joywok.helper.ChatRoomHelper.mInstance.loadRoomFromDb(roomJid).chat_num);
        room.findViewById(R.id.imageViewReceipt).performClick(); // ask for read receipts
        ((EditText) room.findViewById(R.id.editTextContent)).setText("Please confirm");
        room.findViewById(R.id.buttonSend).performClick();
        AppStart.idle();
        Message got = muc.nextMessage(10000);
        assertNotNull("Bob gets the room message", got);
        assertEquals("Please confirm", got.getBody());
        assertNotNull("it asks for a receipt", StatusReceiptManager.checkRequest(got));

        // Describes Ann's room message as the app would record it, so receiptMessageFor builds the
        // same groupchat read receipt the app sends.
        YoChatMessage read = new YoChatMessage(); // Bob's client answers as the app answers
        read.stanzaId = got.getStanzaId();
        read.bareJID = roomJid;
        read.fromJID = JWDataHelper.shareDataHelper().getUser().id;
        bob.sendStanza(StatusReceiptManager.receiptMessageFor(read, StatusReceiptManager.CODE_HAS_READ, "groupchat"));
        ListView list = (ListView) room.findViewById(R.id.listViewChat);
        List<TextView> status = new ArrayList<>();
        // The list is rebuilt on every poll and passes only when exactly one status label is
        // visible and it reads "1 unread", Cleo being the one who has not read.
        AppStart.waitUntil(() -> {
            status.clear();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textViewChatStatus);
                if (t != null && t.getVisibility() == View.VISIBLE) status.add(t);
            }
            return status.size() == 1 && "1 unread".equals(status.get(0).getText().toString());
        }, 10000);

        status.get(0).performClick();
        ReceiptDetailActivity detail = AppStart.open(ReceiptDetailActivity.class, AppStart.waitForStart(ReceiptDetailActivity.class, 5000));
        // Skips the first text of the detail screen; the next four show Bob under "Read (1)" and
        // Cleo under "1 unread".
        assertEquals("[Read (1), Bob Stone, 1 unread, Cleo Park]", AppStart.texts(detail).subList(1, 5).toString());
    }
}

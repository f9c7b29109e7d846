/*
 * Exercises the group information screen in a Robolectric run against live XMPP connections, with
 * Bob as a second Smack client who checks what the app sends. Each test logs Ann into the app and
 * gets a room, either by having the app create one with Bob and Cleo or by using a room Bob
 * already made with her. It then opens MUCInformationActivity through the room's person menu item
 * and acts on that screen. Results are checked on Bob's side (the body of the room's next text
 * message, the room name the server reports, the owner list) or in the app's local database. The
 * helpers are meant to run in order: annMakesARoom gives the room intent, bobEnters joins Bob and
 * drains old traffic, openInfo opens both screens, and next waits for Bob's message while driving
 * the app's main looper.
 */
package com.synetix.joywok.yochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.http.JWDataHelper;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The group's information screen over a real XMPP server: rename the room, add a member, quit the room. */
@RunWith(RobolectricTestRunner.class)
public class XmppRoomInfoTest extends XmppOnline {
    /**
     * Static, so an account made by an earlier test in the same loaded class is reused; each stays
     * null until the first test that needs it creates it.
     */
    private static String cleoUid, danUid;

    /**
     * Builds a contact-picker result entry with only id and name set; every other GlobalContact
     * field keeps its default.
     */
    private static GlobalContact contact(String id, String name) {
        GlobalContact c = new GlobalContact();
        c.id = id;
        c.name = name;
        return c;
    }

    /** Ann starts a group chat with Bob and Cleo from the chat list; Bob enters the room. Returns the room's start intent. */
    private Intent annMakesARoom(MainActivity main) throws Exception {
        // The null check creates Cleo's account on first use only and skips a second registration.
        if (cleoUid == null) cleoUid = rest.addAccount("cleo.i@team.corp", "secret4", "Cleo Park");
        tagged(main.getWindow().getDecorView(), R.drawable.fab_chat).performClick();
        // This is null if the click started no activity for result, and then pick.intent below
        // throws a NullPointerException.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        ArrayList<GlobalContact> picked = new ArrayList<>();
        picked.add(contact(bobUid, "Bob Stone"));
        picked.add(contact(cleoUid, "Cleo Park"));
        // The picked contacts reach the main activity as a Serializable ArrayList under
        // extra_result_list, as the picker would return them; the returned intent is the one that
        // starts MUCActivity, with 15000 ms as the wait bound.
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("extra_result_list", picked));
        return AppStart.waitForStart(MUCActivity.class, 15000);
    }

    /**
     * Bob joins under his uid as the room nickname, so he receives the room's later messages.
     */
    private static MultiUserChat bobEnters(XMPPTCPConnection bob, String roomJid, String bobUid) throws Exception {
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom(roomJid));
        muc.join(Resourcepart.from(bobUid));
        // Each poll waits up to one second and the loop ends at the first empty one; without this
        // drain, next() could return a message sent before the action under test.
        while (muc.nextMessage(1000) != null) { } // earlier notices
        return muc;
    }

    /** Opens the room as the app does, then its information screen through the room's person menu item. */
    private MUCInformationActivity openInfo(Intent toRoom) throws Exception {
        MUCActivity room = AppStart.open(MUCActivity.class, toRoom);
        AppStart.settle(1500);
        // RoboMenuItem carries just the id, so the room's handler sees R.id.action_person as if
        // the toolbar item had been tapped.
        room.onOptionsItemSelected(new RoboMenuItem(R.id.action_person));
        return AppStart.open(MUCInformationActivity.class, AppStart.waitForStart(MUCInformationActivity.class, 10000));
    }

    /** The room's next message with a text for Bob, while the app's main looper runs. */
    private static Message next(MultiUserChat muc) throws Exception {
        // The deadline is 10 seconds from now, with a 50 ms sleep between polls.
        long end = System.currentTimeMillis() + 10000;
        for (Message m; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Runs the app's pending main-looper work on each round, so whatever the app posts
            // there can proceed while this thread waits.
            AppStart.idle();
            // pollMessage does not block, and messages without a body are skipped.
            if ((m = muc.pollMessage()) != null && m.getBody() != null) return m; // not the server's notices
        }
        // Reached only after 10 seconds with no text message; callers assert non-null.
        return null;
    }

    /**
     * Removes every non-digit and parses the rest: for example "Members 3" gives "3" and so 3,
     * while two numbers such as "3/50" join into 350 and text with no digit throws
     * NumberFormatException.
     */
    private static int members(TextView total) {
        return Integer.parseInt(total.getText().toString().replaceAll("\\D", ""));
    }

    @Test
    public void annRenamesHerRoomAndBobSeesTheNewName() throws Exception {
        MainActivity main = annOnline();
        bobOnline();
        Intent toRoom = annMakesARoom(main);
        String roomJid = ((YoChatContact) toRoom.getSerializableExtra("ChatContact")).bareJID;
        MultiUserChat muc = bobEnters(bob, roomJid, bobUid);
        MUCInformationActivity info = openInfo(toRoom);

        // Tapping the edit control must open a support AlertDialog, because the cast below fails
        // on any other dialog type.
        info.findViewById(R.id.edit_group_name).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextName)).setText("Launch crew");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // The header must show the new name right after the positive button and one idle.
        assertEquals("Launch crew", ((TextView) info.findViewById(R.id.groupName)).getText().toString());

        Message notice = next(muc);
        assertNotNull("Bob is told of the new name", notice);
        assertEquals("Ann Lee renamed the group chat to Launch crew", notice.getBody());
        // Reads the name from the server's room info, so the rename is shown to have reached the
        // server and not only the local view.
        assertEquals("Launch crew", MultiUserChatManager.getInstanceFor(bob).getRoomInfo(muc.getRoom()).getName());
    }

    @Test
    public void annMutesTheRoomSheJustMadeFromItsSettings() throws Exception {
        MainActivity main = annOnline();
        bobOnline();
        Intent toRoom = annMakesARoom(main);
        String roomJid = ((YoChatContact) toRoom.getSerializableExtra("ChatContact")).bareJID;
        MUCInformationActivity info = openInfo(toRoom);
        CompoundButton notify = (CompoundButton) info.findViewById(R.id.switchNotification);
        assertTrue("notifications are on at first", notify.isChecked());

        // Bob never joins here; the check reads the local contact row for the room JID straight
        // after the click.
        notify.performClick();
        assertTrue(JWDBHelper.shareDBHelper().getContact(roomJid).disableNotify);
    }

    @Test
    public void annAddsDanToHerRoomAndHeBecomesAnOwner() throws Exception {
        if (danUid == null) danUid = rest.addAccount("dan.i@team.corp", "secret5", "Dan Ruiz");
        MainActivity main = annOnline();
        bobOnline();
        Intent toRoom = annMakesARoom(main);
        String roomJid = ((YoChatContact) toRoom.getSerializableExtra("ChatContact")).bareJID;
        MultiUserChat muc = bobEnters(bob, roomJid, bobUid);
        MUCInformationActivity info = openInfo(toRoom);
        TextView total = (TextView) info.findViewById(R.id.total_user_list);
        // Taken before the add, so the final check can require exactly one more member.
        int before = members(total);

        GridView grid = (GridView) info.findViewById(R.id.avatarList);
        int add = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The loop keeps overwriting add, so if several cells carry ITEM_ID_ADD the last one
            // is used.
            if (MUCInformationActivity.MemberAdapter.ITEM_ID_ADD.equals(((GlobalContact) grid.getAdapter().getItem(i)).id)) add = i;
        }
        assertTrue("the grid offers an add cell", add >= 0);
        // Clicks with no view and passes the cell index as both position and id.
        grid.performItemClick(null, add, add);
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertNotNull("the add cell opens the contact picker", pick);
        ArrayList<GlobalContact> picked = new ArrayList<>();
        picked.add(contact(danUid, "Dan Ruiz"));
        // Delivers Dan as the picker's result to the information screen, the same way the room was
        // created earlier.
        shadowOf(info).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("extra_result_list", picked));
        AppStart.idle();

        Message notice = next(muc);
        assertNotNull("Bob is told of the new member", notice);
        assertEquals("Ann Lee added Dan Ruiz to the group chat", notice.getBody());
        List<String> owners = new ArrayList<>();
        for (Affiliate a : muc.getOwners()) owners.add(a.getJid().toString());
        // Dan's owner entry is matched by the JID that JWChatTool builds from his uid.
        assertTrue(owners.toString(), owners.contains(JWChatTool.getJIDFromUID(danUid)));
        assertEquals(before + 1, members(total));
    }

    @Test
    public void annQuitsBobsRoomAndLosesHerPlaceInIt() throws Exception {
        MainActivity main = annOnline();
        bobOnline();
        // Ann's JID is taken from the logged-in user's id, to check the owner list after she
        // leaves.
        String annJid = JWChatTool.getJIDFromUID(JWDataHelper.shareDataHelper().getUser().id);
        MultiUserChat muc = bobsRoomWithAnn("Bob's room", bobUid);
        String roomJid = muc.getRoom().toString();

        // The app did not make this room, so its contact is built by hand with only bareJID and
        // name, the fields the intent needs here.
        YoChatContact contact = new YoChatContact();
        contact.bareJID = roomJid;
        contact.name = "Bob's room";
        Intent toRoom = new Intent(main, MUCActivity.class).putExtra("ChatContact", contact);
        MUCInformationActivity info = openInfo(toRoom);
        View quit = info.findViewById(R.id.buttonQuit);
        assertEquals("a member may quit", View.VISIBLE, quit.getVisibility());
        quit.performClick();

        Message notice = next(muc);
        assertNotNull("Bob is told Ann left", notice);
        assertEquals("Ann Lee left the group chat", notice.getBody());
        // Allows up to 10 seconds for the screen to finish after the quit.
        AppStart.waitUntil(info::isFinishing, 10000);
        List<String> owners = new ArrayList<>();
        for (Affiliate a : muc.getOwners()) owners.add(a.getJid().toString());
        // Ann's JID must be gone from the owners once she has quit.
        assertFalse(owners.toString(), owners.contains(annJid));
    }

    @Test
    public void annsQuitFailsWhileHerConnectionIsDownAndTheRoomStaysOpen() throws Exception {
        MainActivity main = annOnline();
        bobOnline();
        YoChatContact contact = new YoChatContact();
        contact.bareJID = bobsRoomWithAnn("Bob's room", bobUid).getRoom().toString();
        contact.name = "Bob's room";
        MUCInformationActivity info = openInfo(new Intent(main, MUCActivity.class).putExtra("ChatContact", contact));
        // Drops the app's own connection through XMPPService, so the quit runs while it is
        // disconnected.
        com.synetix.joywok.xmpp.XMPPService.getConnection().disconnect(); // her connection drops
        info.findViewById(R.id.buttonQuit).performClick();
        AppStart.settle(3000);
        // After a 3000 ms settle the screen must still be open, because the quit did not go
        // through.
        assertFalse("she is still a member, so the group's screen stays", info.isFinishing());
    }
}

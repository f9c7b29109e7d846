/*
 * Exercises the app's chat as Ann against a live XMPP server, with Bob as a plain Smack client
 * provided by XmppOnline, plus a stub REST server and Janus server. Most tests make Bob or Ann
 * act, then wait for the result in one of four places: the app's database, its chat list, Bob's
 * message queue, or the media server's event polls. Call tests first register a ringtone with the
 * MediaPlayer shadow. The group voice tests reach the audio bridge over plain HTTP through janus
 * and joinBridge. cleoUid is kept in a static field so that Cleo's account is added to the server
 * only once.
 */
package com.synetix.joywok.yochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.xmpp.PubsubEventHandler;
import com.synetix.joywok.xmpp.XMPPService;
import com.synetix.joywok.xmpp.exts.StatusExtension;
import com.synetix.joywok.xmpp.exts.jwjson.JsonExtension;
import com.synetix.joywok.yochat.media.singlechat.SingleChatActivity;
import com.synetix.joywok.enums.JsonExtType;
import com.synetix.joywok.enums.MediaCallType;
import com.synetix.joywok.support.JanusVideoHelper;
import com.synetix.joywok.xmpp.exts.jwjson.JwJsonBuilder;
import org.webrtc.VideoRenderer;
import org.json.JSONObject;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Chat between the app (Ann) and a plain XMPP client (Bob) over a real XMPP server: one to one, and a group room. */
@RunWith(RobolectricTestRunner.class)
public class XmppChatTest extends XmppOnline {
    /**
     * Null until the group chat test first adds Cleo's account, and set only then.
     */
    private static String cleoUid;

    /**
     * Searches every ChatFragment2's chat list for a row whose bareJID matches and builds that
     * row's view; the room test also uses it with a room JID. It throws rather than returning
     * null, so callers that wait for the row catch the error and retry.
     */
    private static View bobRow(MainActivity main, String bobJid) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof ChatFragment2)) continue;
            ListView list = (ListView) f.getView().findViewById(R.id.listViewChats);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (bobJid.equals(((YoChatContact) list.getAdapter().getItem(i)).bareJID)) {
                    return list.getAdapter().getView(i, null, list);
                }
            }
        }
        throw new AssertionError("Bob's chat is not in the chat list");
    }

    @Test
    public void aMessageFromBobIsStoredAndListedWithAnUnreadCount() throws Exception {
        MainActivity main = annOnline();
        bobOnline();
        String ann = JWChatTool.getJIDFromUID(JWDataHelper.shareDataHelper().getUser().id);
        Message m = new Message(JidCreate.from(ann), Message.Type.chat);
        m.setBody("Lunch at noon?");
        bob.sendStanza(m);

        String bobJid = JWChatTool.getJIDFromUID(bobUid);
        JWDBHelper db = JWDBHelper.shareDBHelper();
        // An unread count of exactly 1 shows the single message was counted once.
        AppStart.waitUntil(() -> db.getContact(bobJid) != null && db.getContact(bobJid).unreadCount == 1, 10000);
        assertEquals("Lunch at noon?", db.getContact(bobJid).messageBody);
        AppStart.waitUntil(() -> { // the chat list reloads on the store's broadcast
            // bobRow never returns null; the catch turns its not-found error into another poll.
            try {
                return bobRow(main, bobJid) != null;
            } catch (AssertionError notYet) {
                return false;
            }
        }, 10000);
        View row = bobRow(main, bobJid);
        assertEquals("Lunch at noon?", ((TextView) row.findViewById(R.id.textViewMessage)).getText().toString());
        TextView badge = (TextView) row.findViewById(R.id.textViewBadge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void annTypesInTheChatWithBobAndBobReceivesIt() throws Exception {
        MainActivity main = annOnline();
        // bobOnline returns the queue of messages that Bob receives, which the test polls after
        // Ann sends.
        LinkedBlockingQueue<Message> inbox = bobOnline();
        ChatActivity chat = chatWithBob(main);

        ((EditText) chat.findViewById(R.id.editTextContent)).setText("See you at noon");
        chat.findViewById(R.id.buttonSend).performClick();
        // Runs pending main looper work so that the send has gone out before the queue is polled.
        AppStart.idle();
        Message got = inbox.poll(10, TimeUnit.SECONDS);
        assertNotNull("Bob receives the message", got);
        assertEquals("See you at noon", got.getBody());
        // The sender's localpart must be Ann's user id, the same id that JWChatTool turns into her
        // JID.
        assertEquals(JWDataHelper.shareDataHelper().getUser().id, got.getFrom().getLocalpartOrNull().toString());
    }

    @Test
    public void annStartsAGroupChatWithTwoColleaguesAndBobIsInvitedIntoTheRoom() throws Exception {
        // Cleo is added only when cleoUid is still null; if the test runs again, the stored id is
        // reused.
        if (cleoUid == null) cleoUid = rest.addAccount("cleo@team.corp", "secret4", "Cleo Park");
        MainActivity main = annOnline();
        bobOnline();
        LinkedBlockingQueue<String> invites = new LinkedBlockingQueue<>();
        // Invitations are recorded by room JID so they can be compared with the room the app
        // opens.
        MultiUserChatManager.getInstanceFor(bob).addInvitationListener(
                (conn, room, inviter, reason, password, message, invitation) -> invites.add(room.getRoom().toString()));
        LinkedBlockingQueue<Message> copies = new LinkedBlockingQueue<>();
        // Keeps only messages that wrap an inner pubsub event message, and queues that inner
        // message. The filter and the listener both unwrap it with getInnerEventMessage.
        bob.addAsyncStanzaListener(p -> copies.add(PubsubEventHandler.getInnerEventMessage((Message) p)),
                p -> p instanceof Message && PubsubEventHandler.getInnerEventMessage((Message) p) != null);

        // The new chat button is found through tagged by its drawable.
        tagged(main.getWindow().getDecorView(), R.drawable.fab_chat).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("the new chat button opens the contact picker", pick);
        ArrayList<GlobalContact> picked = new ArrayList<>();
        for (String[] u : new String[][]{{bobUid, "Bob Stone"}, {cleoUid, "Cleo Park"}}) {
            GlobalContact c = new GlobalContact();
            c.id = u[0];
            c.name = u[1];
            picked.add(c);
        }
        // The picker's result is fed back as if Bob and Cleo had been chosen; extra_result_list
        // carries the list of GlobalContact objects.
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("extra_result_list", picked));
        Intent toRoom = AppStart.waitForStart(MUCActivity.class, 15000);
        YoChatContact room = (YoChatContact) toRoom.getSerializableExtra("ChatContact");
        // The room name joins the picked names in pick order with the 、 separator, here Bob Stone
        // then Cleo Park.
        assertEquals("Bob Stone、Cleo Park", room.name);

        assertEquals("Bob is invited to the new room", room.bareJID, invites.poll(10, TimeUnit.SECONDS));
        Message created = copies.poll(10, TimeUnit.SECONDS); // Bob is not in the room: the server hands him a copy
        assertNotNull("Bob gets the room's creation message", created);
        // The copy's sender is the room JID with Ann's user id as the resource, which is her
        // nickname in the room.
        assertEquals(room.bareJID + "/" + JWDataHelper.shareDataHelper().getUser().id, created.getFrom().toString());
        assertEquals("Ann Lee started a group chat with Bob Stone、Cleo Park", created.getBody());
        // The server's own room info must carry the name the app chose.
        assertEquals("Bob Stone、Cleo Park", MultiUserChatManager.getInstanceFor(bob).getRoomInfo(JidCreate.entityBareFrom(room.bareJID)).getName());
    }

    @Test
    public void aRoomBobMakesWithAnnReachesHerChatsAndRoster() throws Exception {
        MainActivity main = annOnline();
        bobOnline();
        String annJid = JWChatTool.getJIDFromUID(JWDataHelper.shareDataHelper().getUser().id);
        // Bob's room as the app makes rooms, with a creation notice
        MultiUserChat muc = bobsRoomWithAnn("Launch crew", null);
        String roomJid = muc.getRoom().toString();
        Message created = muc.createMessage();
        created.setBody("Bob Stone started a group chat with Ann Lee");
        created.addExtension(new StatusExtension(110, annJid));
        muc.sendMessage(created);

        JWDBHelper db = JWDBHelper.shareDBHelper();
        // The room gets a contact row keyed by its JID, in the same way a person does.
        AppStart.waitUntil(() -> db.getContact(roomJid) != null, 10000);
        assertEquals("Bob Stone started a group chat with Ann Lee", db.getContact(roomJid).messageBody);
        AppStart.waitUntil(() -> { // the chat list reloads on the store's broadcast
            try {
                return bobRow(main, roomJid) != null;
            } catch (AssertionError notYet) {
                return false;
            }
        }, 10000);
        // This is the roster of Ann's connection in the app, where the room must appear as an
        // entry.
        Roster roster = Roster.getInstanceFor(XMPPService.getConnection());
        AppStart.waitUntil(() -> roster.getEntry(JidCreate.entityBareFrom(roomJid)) != null, 10000);

        // Revoking Ann's membership must remove the room from her roster, so this second wait
        // checks for null.
        muc.revokeMembership(JidCreate.from(annJid)); // and out again
        AppStart.waitUntil(() -> roster.getEntry(JidCreate.entityBareFrom(roomJid)) == null, 10000);
    }

    @Test
    public void whatBobSendsWhileAnnIsAwayReachesHerWhenSheIsBack() throws Exception {
        annOnline();
        bobOnline();
        // The disconnect start is only queued here; deliverXmppStarts then runs it.
        XMPPService.startServiceForDisconnectXMPP(app()); // the app went to the background
        deliverXmppStarts();
        // A null connection also counts as disconnected.
        AppStart.waitUntil(() -> XMPPService.getConnection() == null || !XMPPService.getConnection().isConnected(), 10000);
        Message m = new Message(JidCreate.from(JWChatTool.getJIDFromUID(JWDataHelper.shareDataHelper().getUser().id)), Message.Type.chat);
        m.setBody("Are you back?");
        bob.sendStanza(m);
        // The pause gives Bob's message time to reach the server while Ann is still offline.
        Thread.sleep(500);

        XMPPService.startServiceAndConnectXMPP(app()); // and to the front
        deliverXmppStarts();
        String bobJid = JWChatTool.getJIDFromUID(bobUid);
        JWDBHelper db = JWDBHelper.shareDBHelper();
        // This limit is longer than most of the waits, because reconnecting comes before the
        // message can arrive.
        AppStart.waitUntil(() -> db.getContact(bobJid) != null && "Are you back?".equals(db.getContact(bobJid).messageBody), 15000);
        // The message that waited for Ann still counts once as unread.
        assertEquals(1, db.getContact(bobJid).unreadCount);
    }

    /**
     * Registers the raw video_tone resource with the MediaPlayer shadow, with a 3000 ms duration
     * and no preparation delay, so a call screen's player can prepare it. Each call test calls
     * this before its call screen opens.
     */
    static void ringTone() {
        android.net.Uri tone = android.net.Uri.parse("android.resource://" + app().getPackageName() + "/raw/video_tone");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Test
    public void annCallsBobAndHisPhoneRings() throws Exception {
        MainActivity main = annOnline();
        LinkedBlockingQueue<Message> inbox = bobOnline();
        ChatActivity chat = chatWithBob(main);
        ringTone();
        // The add button shows the extra actions, where the voice call button sits.
        chat.findViewById(R.id.imageViewAdd).performClick();
        chat.findViewById(R.id.buttonVoice).performClick();
        // The call screen is built from the intent that the chat started.
        AppStart.open(SingleChatActivity.class, AppStart.waitForStart(SingleChatActivity.class, 2000));

        Message invite = inbox.poll(10, TimeUnit.SECONDS); // once the media server has the call, the invite leaves
        assertNotNull("Bob's phone gets the call invite", invite);
        // The call data is in the JsonExtension's JSON object, not in the message body.
        JSONObject json = ((JsonExtension) invite.getExtension(JsonExtension.NAMESPACE)).getJsonObj();
        assertEquals(127, json.getInt("code"));
        assertEquals("audiochat", json.getString("type"));
    }

    @Test
    public void annHangsUpHerRingingCallToBobAndTheRingerIsFreed() throws Exception {
        MainActivity main = annOnline();
        bobOnline();
        ChatActivity chat = chatWithBob(main);
        ringTone();
        java.util.List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from this point is captured, so players.get(0) is the first
        // one created after the listener was set.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        chat.findViewById(R.id.imageViewAdd).performClick();
        chat.findViewById(R.id.buttonVoice).performClick();
        org.robolectric.android.controller.ActivityController<SingleChatActivity> screen =
                org.robolectric.Robolectric.buildActivity(SingleChatActivity.class, AppStart.waitForStart(SingleChatActivity.class, 2000)).setup();
        assertEquals("it rings", ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        screen.get().findViewById(R.id.iv_hangup).performClick();
        // The END state is checked only after this full teardown.
        screen.pause().stop().destroy();
        assertEquals("the ringer's player is released", ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void annAnswersBobsCallAndHerHangUpSendsTheFinishWithItsLength() throws Exception {
        annOnline();
        LinkedBlockingQueue<Message> inbox = bobOnline();
        ringTone();
        // Released when Bob's media helper reports JANUS_EVENT_REGISTERED. The invite is sent only
        // after that, so Ann's answer has a registered peer.
        java.util.concurrent.CountDownLatch registered = new java.util.concurrent.CountDownLatch(1);
        JanusVideoHelper[] bobsMedia = new JanusVideoHelper[1]; // Bob's phone on the media gateway: it registers and accepts Ann's answer
        // The callback drives Bob's side: once connected it registers as bobUid, and once an
        // incoming answer is prepared it accepts it. The remaining callbacks do nothing, and the
        // render callbacks return null.
        bobsMedia[0] = new JanusVideoHelper(null, null, bobUid, new JanusVideoHelper.OnJanusCallback() {
            public void onEvent(int event) {
                if (event == JANUS_EVENT_CONNECTED) bobsMedia[0].registerUser(bobUid);
                if (event == JANUS_EVENT_REGISTERED) registered.countDown();
                if (event == JANUS_EVENT_INCOME_ANSWER_PREPARED) bobsMedia[0].acceptIncomingCall();
            }
            public void onError(int code, String message) { }
            public void updateLocalStream() { }
            public void updateRemoteStream() { }
            public VideoRenderer.Callbacks getRemoteRender() { return null; }
            public VideoRenderer.Callbacks getLocalRender() { return null; }
        });
        bobsMedia[0].initializeMediaContext(app(), true, false, false);
        bobsMedia[0].start();
        GlobalContact bobC = new GlobalContact();
        bobC.id = bobUid;
        bobC.name = "Bob Stone";
        Message invite = new Message(JidCreate.from(JWChatTool.getJIDFromUID(JWDataHelper.shareDataHelper().getUser().id)), "Bob Stone is calling");
        invite.setType(Message.Type.chat);
        // The invite comes from the app's own builder, for an audiochat with Bob as caller. The
        // group invite below passes a room JID and members in the two places that are null here.
        invite.addExtension(new JsonExtension(JsonExtType.status, JwJsonBuilder.buildInvite(MediaCallType.audiochat, bobC, null, null).toString()));
        assertTrue("Bob's phone registers before it calls", registered.await(10, TimeUnit.SECONDS));
        bob.sendStanza(invite);
        org.robolectric.android.controller.ActivityController<SingleChatActivity> screen =
                org.robolectric.Robolectric.buildActivity(SingleChatActivity.class, AppStart.waitForStart(SingleChatActivity.class, 10000)).setup();
        SingleChatActivity call = screen.get();
        call.findViewById(R.id.iv_accept_call).performClick();
        // Once the clock shows 00:01, idling two more seconds on the main looper moves it on
        // before Ann hangs up.
        AppStart.waitUntil(() -> "00:01".contentEquals(((TextView) call.findViewById(R.id.tv_timer)).getText()), 10000); // connected: the clock runs
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        call.findViewById(R.id.iv_hang_up).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue("hanging up closes the call screen", call.isFinishing());
        screen.pause().stop().destroy(); // and the system ends it, so the next call finds no call going on
        Message finish = inbox.poll(10, TimeUnit.SECONDS);
        assertNotNull("Bob gets the end of the call", finish);
        StatusExtension status = (StatusExtension) finish.getExtension(StatusExtension.NAMESPACE);
        assertEquals(123, status.getCode());
        // The expected duration of 3 is one second to reach 00:01 plus the two seconds idled
        // before hanging up.
        assertEquals(3, status.getDuration());
    }

    /** Bob's phone on the media server's Janus interface: posts a request, or polls his session's next event (post null). */
    /** A phone joins the room's audio bridge under display: its session and handle. */
    private static long[] joinBridge(long room, String display) throws Exception {
        // Each step takes the new id from the reply's data: create gives the session, and attach
        // gives the audiobridge handle on that session.
        long session = janus("", new JSONObject().put("janus", "create").put("transaction", "c")).getJSONObject("data").getLong("id");
        long handle = janus("/" + session, new JSONObject().put("janus", "attach").put("plugin", "janus.plugin.audiobridge").put("transaction", "a")).getJSONObject("data").getLong("id");
        // The join is posted on the handle's path. Its result arrives later as an event, which the
        // callers poll for on the session.
        janus("/" + session + "/" + handle, new JSONObject().put("janus", "message").put("transaction", "j")
                .put("body", new JSONObject().put("request", "join").put("room", room).put("display", display)));
        return new long[] {session, handle};
    }

    /**
     * With a null post this is a GET, which the doc comment above describes as polling the
     * session's next event; with a body, setDoOutput turns the request into a JSON POST. Either
     * way the reply is read whole and parsed as one JSON object.
     */
    private static JSONObject janus(String path, JSONObject post) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(rest.baseUrl() + "/janus" + path).openConnection();
        if (post != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(post.toString().getBytes("UTF-8"));
        }
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Bob invites Ann to a voice call in his room, and she answers on the call screen, which then lists him. */
    private VoiceGroupChatActivity annAnswersBobsVoiceCall(String roomJid) throws Exception {
        // Ann's contact is built from her signed-in user, so that both members go into the invite.
        GlobalContact bobC = new GlobalContact(), annC = GlobalContact.getContact(JWDataHelper.shareDataHelper().getUser());
        bobC.id = bobUid;
        bobC.name = "Bob Stone";
        Message invite = new Message(JidCreate.from(JWChatTool.getJIDFromUID(annC.id)), "Bob Stone invites you to a voice call");
        invite.setType(Message.Type.chat);
        // Unlike the one to one invite, this one carries the room JID and both members.
        invite.addExtension(new JsonExtension(JsonExtType.status, JwJsonBuilder.buildInvite(MediaCallType.audiochat, bobC, roomJid, java.util.Arrays.asList(bobC, annC)).toString()));
        bob.sendStanza(invite);
        VoiceGroupChatActivity call = AppStart.open(VoiceGroupChatActivity.class, AppStart.waitForStart(VoiceGroupChatActivity.class, 10000));
        call.findViewById(R.id.imageViewAnswer).performClick();
        // Waits for Bob's name among the call screen's participants before returning the screen.
        AppStart.waitUntil(() -> AppStart.find(call.findViewById(R.id.recyclerView), "Bob Stone") != null, 10000);
        return call;
    }

    @Test
    public void bobCallsTheRoomAnnAnswersAndEachIsListedInTheOthersCall() throws Exception {
        annOnline();
        bobOnline();
        ringTone();
        String roomJid = bobsRoomWithAnn("Launch crew", null).getRoom().toString();
        // Bob's phone joins the room's audio bridge, then invites Ann
        long room = janus("/gateway?jw_type=audio&jw_id=" + roomJid.replace("@conference." + JWChatTool.DOMAIN, ""), null).getJSONObject("message").getLong("room");
        long[] bob = joinBridge(room, bobUid);
        long session = bob[0], handle = bob[1];
        // The first poll on Bob's session returns the result of his join.
        assertEquals("joined", janus("/" + session, null).getJSONObject("plugindata").getJSONObject("data").getString("audiobridge"));
        VoiceGroupChatActivity call = annAnswersBobsVoiceCall(roomJid); // Ann's screen lists Bob
        // Bob's next event lists Ann as the first participant, displayed under her user id.
        JSONObject ann = janus("/" + session, null).getJSONObject("plugindata").getJSONObject("data") // and Bob's phone hears of Ann
                .getJSONArray("participants").getJSONObject(0);
        assertEquals(JWDataHelper.shareDataHelper().getUser().id, ann.getString("display"));

        call.findViewById(R.id.imageViewHangup).performClick(); // she hangs up: Bob's phone hears she left
        // After she hangs up, Bob's next event names Ann's participant id as leaving.
        assertEquals(ann.getLong("id"), janus("/" + session, null).getJSONObject("plugindata").getJSONObject("data").getLong("leaving"));

        // another phone joins and finds Bob; his phone stops polling, and after the session timeout it hears him leave
        long other = joinBridge(room, "u1")[0];
        // A new phone finds Bob first in its participant list, with his handle as the participant
        // id.
        assertEquals(handle, janus("/" + other, null).getJSONObject("plugindata").getJSONObject("data").getJSONArray("participants").getJSONObject(0).getLong("id"));
        // Bob's session is no longer polled, so it expires after 500 ms; the 800 ms sleep below
        // lets that pass.
        System.setProperty("janus.session_timeout", "500"); // the media server's 60 s, shortened
        try {
            Thread.sleep(800);
            assertEquals(handle, janus("/" + other, null).getJSONObject("plugindata").getJSONObject("data").getLong("leaving"));
        } finally {
            System.clearProperty("janus.session_timeout"); // the tests after keep the 60 s
        }
    }

    @Test
    public void whenBobHangsUpAnnIsAloneAndHerPhoneLeavesTheCall() throws Exception {
        annOnline();
        bobOnline();
        ringTone();
        String roomJid = bobsRoomWithAnn("Launch crew", null).getRoom().toString();
        long room = janus("/gateway?jw_type=audio&jw_id=" + roomJid.replace("@conference." + JWChatTool.DOMAIN, ""), null).getJSONObject("message").getLong("room");
        long[] phone = new long[1]; // the session of Bob's phone, then of one that joins after the call
        // Joins as bobUid, stores the new session in phone[0], and returns the participants that
        // the joining phone sees.
        java.util.concurrent.Callable<org.json.JSONArray> join = () -> {
            phone[0] = joinBridge(room, bobUid)[0];
            return janus("/" + phone[0], null).getJSONObject("plugindata").getJSONObject("data").getJSONArray("participants");
        };
        // Bob's phone joins the bridge before the invite is sent to Ann.
        join.call();
        VoiceGroupChatActivity call = annAnswersBobsVoiceCall(roomJid);

        // Destroying Bob's session is how he hangs up.
        janus("/" + phone[0], new JSONObject().put("janus", "destroy").put("transaction", "d")); // Bob hangs up
        AppStart.waitUntil(call::isFinishing, 10000); // Ann is alone: her call ends
        // Each retry joins again and destroys that probe session at once, so the probe never
        // lingers. The wait ends when a new phone finds nobody, which means Ann's phone has left
        // too.
        AppStart.waitUntil(() -> { // and her phone is gone from it: one who joins now finds nobody
            org.json.JSONArray there = join.call();
            janus("/" + phone[0], new JSONObject().put("janus", "destroy").put("transaction", "d"));
            return there.length() == 0;
        }, 5000);
    }

    @Test
    public void annSendsBobAPictureWithItsSize() throws Exception {
        MainActivity main = annOnline();
        LinkedBlockingQueue<Message> inbox = bobOnline();
        GlobalContact contact = new GlobalContact();
        contact.id = bobUid;
        contact.name = "Bob Stone";
        // chatWithUser opens a chat with a picture path. AppStart.picture makes a 120 by 80 image,
        // which is the size the preview must report.
        ChatActivity.chatWithUser(main, contact, AppStart.picture(app(), "whiteboard", 120, 80).getAbsolutePath());
        AppStart.open(ChatActivity.class, AppStart.waitForStart(ChatActivity.class, 2000));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700)); // the editor sends it a moment after
        AppStart.waitUntil(() -> !inbox.isEmpty(), 10000); // the upload's answer comes on the main looper
        Message got = inbox.poll();
        // The width and height sit under file.preview in the message's JSON.
        JSONObject preview = ((JsonExtension) got.getExtension(JsonExtension.NAMESPACE)).getJsonObj().getJSONObject("file").getJSONObject("preview");
        assertEquals(120, preview.getInt("width"));
        assertEquals(80, preview.getInt("height"));
    }

    @Test
    public void aPictureWhoseChatIsLeftWhileItUploadsIsKeptUnsentForAResend() throws Exception {
        MainActivity main = annOnline();
        bobOnline();
        GlobalContact contact = new GlobalContact();
        contact.id = bobUid;
        contact.name = "Bob Stone";
        ChatActivity.chatWithUser(main, contact, AppStart.picture(app(), "poster", 120, 80).getAbsolutePath());
        Intent start = AppStart.waitForStart(ChatActivity.class, 2000);
        // The chat is built, sends the picture and is destroyed, all before the monitor on rest is
        // released.
        synchronized (rest) { // a slow network: the picture is still uploading when Ann leaves the chat
            org.robolectric.android.controller.ActivityController<ChatActivity> chat = org.robolectric.Robolectric.buildActivity(ChatActivity.class, start).setup();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700)); // the editor sends it a moment after
            chat.pause().stop().destroy();
        }
        String jid = JWChatTool.getJIDFromUID(contact.id);
        AppStart.waitUntil(() -> {
            // Reads one message row for Bob's chat, and the wait ends when that row is marked
            // MESSAGE_STATE_FAILED.
            java.util.List<com.synetix.joywok.entity.db.YoChatMessage> rows = JWDBHelper.shareDBHelper().getMessages(jid, Long.MAX_VALUE, 1);
            return rows.size() == 1 && rows.get(0).state == com.synetix.joywok.entity.db.YoChatMessage.MESSAGE_STATE_FAILED;
        }, 10000);
    }

    @Test
    public void annSharesAPlaceFromAPhoneInGermanAndBobGetsItsCoordinates() throws Exception {
        MainActivity main = annOnline();
        LinkedBlockingQueue<Message> inbox = bobOnline();
        ChatActivity chat = chatWithBob(main);
        // Saved and restored in finally, so the German default locale does not carry over to later
        // tests.
        java.util.Locale before = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY); // numbers are written with a decimal comma
        try {
            chat.findViewById(R.id.buttonLocation).performClick();
            // The location button starts the place picker for a result, which is taken from the
            // shadow.
            ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
            com.synetix.joywok.data.JMGeography office = new com.synetix.joywok.data.JMGeography();
            office.latitude = 31.25;
            office.longitude = 121.5;
            office.name = "Office";
            // The picker's answer puts the place under SharedLocation and a map picture path under
            // ScreentShot.
            shadowOf(chat).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("SharedLocation", office)
                    .putExtra("ScreentShot", AppStart.picture(app(), "map", 60, 40).getAbsolutePath()));
            AppStart.waitUntil(() -> !inbox.isEmpty(), 10000); // sent once the map picture is uploaded
        } finally {
            java.util.Locale.setDefault(before);
        }
        JSONObject place = ((JsonExtension) inbox.poll().getExtension(JsonExtension.NAMESPACE)).getJsonObj()
                .getJSONObject("geo").getJSONObject("share_geo");
        // Both coordinates must come back within 1e-9 as 31.25 and 121.5, even though the locale
        // writes numbers with a decimal comma.
        assertEquals(31.25, place.getDouble("latitude"), 1e-9);
        assertEquals(121.5, place.getDouble("longitude"), 1e-9);
    }
}

package com.synetix.joywok.yochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synetix.joywok.AppStart;
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.AccountReq;
import com.synetix.joywok.xmpp.XMPPService;
import com.synetix.joywok.xmpp.XmppBinder;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.dns.DNSResolver;
import org.jivesoftware.smack.util.dns.HostAddress;
import org.jivesoftware.smack.util.dns.SRVRecord;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.RestServer;

/** Chat between the app (Ann) and a plain XMPP client (Bob) over a real XMPP server: one to one, and a group room. */
@RunWith(RobolectricTestRunner.class)
public class XmppChatTest {
    private static XmppServer xmpp;
    private static RestServer rest;
    private ServiceController<XMPPService> service;
    private XMPPTCPConnection bob;
    private String bobUid;
    private static String cleoUid;

    @BeforeClass
    public static void servers() throws Exception {
        xmpp = XmppServer.start();
        System.setProperty("app.xmpp_port", String.valueOf(xmpp.port));
        rest = AppStart.server();
        rest.setXmppPort(xmpp.port); // the REST server may have been started by a test class before
        rest.onLogin((uid, token) -> xmpp.register(uid, token));
    }

    @AfterClass
    public static void stopXmpp() throws Exception {
        rest.onLogin(null);
        xmpp.stop();
        System.clearProperty("app.xmpp_port");
    }

    @After
    public void closeAll() throws Exception {
        if (bob != null) bob.disconnect();
        if (service != null) service.destroy();
        AppStart.reset();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Ann logs in through the app, opens the main screen, and the XMPP service is started as the app starts it. */
    private MainActivity annOnline() throws Exception {
        JWDataHelper.shareDataHelper().clear();
        AtomicInteger result = new AtomicInteger(-1);
        AccountReq.login(app(), null, AppStart.EMAIL, AppStart.PASSWORD, new AccountReq.LoginCallback() {
            @Override
            public void onLoginSuccess() {
                result.set(0);
            }

            @Override
            public void onCacheLogin() {
            }

            @Override
            public void onLoginFailed(int failCode) {
                result.set(failCode);
            }
        });
        AppStart.waitUntil(() -> result.get() >= 0, 15000);
        assertEquals("login", 0, result.get());
        // the system creates the service on the app's start request after login, and later delivers the
        // requests made when the main screen shows; Robolectric hands bound screens the binder we give it
        Intent created = nextXmppStart();
        assertNotNull("the app starts the XMPP service after login", created);
        service = Robolectric.buildService(XMPPService.class, created).create().startCommand(0, 1);
        // Smack looks host names up with Android's DNS settings (getprop), which the JVM has not: use the JVM's
        DNSUtil.setDNSResolver(new DNSResolver(false) {
            @Override
            protected List<SRVRecord> lookupSRVRecords0(String name, List<HostAddress> failed, ConnectionConfiguration.DnssecMode mode) {
                return new ArrayList<>();
            }
        });
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), XMPPService.class),
                new XmppBinder(service.get()));
        MainActivity main = AppStart.open(MainActivity.class, new Intent(app(), MainActivity.class));
        for (Intent i; (i = nextXmppStart()) != null; ) service.get().onStartCommand(i, 0, 2);
        AppStart.waitUntil(() -> XMPPService.getConnection() != null && XMPPService.getConnection().isAuthenticated(), 15000);
        return main;
    }

    private static Intent nextXmppStart() {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (XMPPService.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /** Bob logs in through the REST API and connects a plain XMPP client with his user id and token. */
    private LinkedBlockingQueue<Message> bobOnline() throws Exception {
        String q = "/api2/account/login?email=" + URLEncoder.encode("bob@team.corp", "UTF-8") + "&password=secret2";
        JsonObject r;
        try (InputStreamReader in = new InputStreamReader(new URL(rest.baseUrl() + q).openStream(), "UTF-8")) {
            r = new JsonParser().parse(in).getAsJsonObject();
        }
        bobUid = r.getAsJsonObject("JMUser").get("id").getAsString();
        String token = r.getAsJsonObject("JMStatus").get("access_token").getAsString();
        bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("127.0.0.1").setPort(xmpp.port).setXmppDomain(xmpp.domain)
                .setUsernameAndPassword(bobUid, token).setResource("phone")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        LinkedBlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
        bob.addAsyncStanzaListener(p -> inbox.add((Message) p), p -> p instanceof Message && ((Message) p).getBody() != null);
        bob.connect().login();
        return inbox;
    }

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
        AppStart.waitUntil(() -> db.getContact(bobJid) != null && db.getContact(bobJid).unreadCount == 1, 10000);
        assertEquals("Lunch at noon?", db.getContact(bobJid).messageBody);
        AppStart.waitUntil(() -> { // the chat list reloads on the store's broadcast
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
        LinkedBlockingQueue<Message> inbox = bobOnline();
        JMUser user = new JMUser();
        user.id = bobUid;
        user.name = "Bob Stone";
        ChatActivity.chatWithUser(main, user);
        ChatActivity chat = AppStart.open(ChatActivity.class, AppStart.waitForStart(ChatActivity.class, 2000));

        ((EditText) chat.findViewById(R.id.editTextContent)).setText("See you at noon");
        chat.findViewById(R.id.buttonSend).performClick();
        AppStart.idle();
        Message got = inbox.poll(10, TimeUnit.SECONDS);
        assertNotNull("Bob receives the message", got);
        assertEquals("See you at noon", got.getBody());
        assertEquals(JWDataHelper.shareDataHelper().getUser().id, got.getFrom().getLocalpartOrNull().toString());
    }

    private static View tagged(View v, Object tag) {
        if (tag.equals(v.getTag())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = tagged(g.getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void annStartsAGroupChatWithTwoColleaguesAndBobIsInvitedIntoTheRoom() throws Exception {
        if (cleoUid == null) cleoUid = rest.addAccount("cleo@team.corp", "secret4", "Cleo Park");
        MainActivity main = annOnline();
        bobOnline();
        LinkedBlockingQueue<String> invites = new LinkedBlockingQueue<>();
        MultiUserChatManager.getInstanceFor(bob).addInvitationListener(
                (conn, room, inviter, reason, password, message, invitation) -> invites.add(room.getRoom().toString()));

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
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("extra_result_list", picked));
        Intent toRoom = AppStart.waitForStart(MUCActivity.class, 15000);
        YoChatContact room = (YoChatContact) toRoom.getSerializableExtra("ChatContact");
        assertEquals("Bob Stone、Cleo Park", room.name);

        assertEquals("Bob is invited to the new room", room.bareJID, invites.poll(10, TimeUnit.SECONDS));
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom(room.bareJID));
        muc.join(Resourcepart.from(bobUid)); // members only: Bob may enter as one of its owners
        Message created = muc.nextMessage(10000);
        assertNotNull("the room keeps the creation message", created);
        assertEquals("Ann Lee started a group chat with Bob Stone、Cleo Park", created.getBody());
        assertEquals("Bob Stone、Cleo Park", MultiUserChatManager.getInstanceFor(bob).getRoomInfo(muc.getRoom()).getName());
    }
}

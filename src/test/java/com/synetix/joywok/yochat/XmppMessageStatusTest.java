package com.synetix.joywok.yochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.xmpp.exts.StatusExtension;
import com.synetix.joywok.xmpp.exts.StatusReceiptManager;
import org.json.JSONObject;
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

/** Read receipts and withdrawn messages between the app (Ann) and a plain XMPP client (Bob) over a real XMPP server. */
@RunWith(RobolectricTestRunner.class)
public class XmppMessageStatusTest {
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
        bob.addAsyncStanzaListener(p -> receipts.add(StatusReceiptManager.checkReceipt((Message) p)),
                p -> p instanceof Message && StatusReceiptManager.checkReceipt((Message) p) != null);
        Message sent = bobAsksForReceipt("Did you read the plan?");
        String bobJid = JWChatTool.getJIDFromUID(bobUid);
        JWDBHelper db = JWDBHelper.shareDBHelper();
        AppStart.waitUntil(() -> db.getContact(bobJid) != null && db.getContact(bobJid).unreadCount == 1, 10000);
        assertNull("no receipt before Ann sees the message", receipts.poll(500, TimeUnit.MILLISECONDS));

        JMUser user = new JMUser();
        user.id = bobUid;
        user.name = "Bob Stone";
        ChatActivity.chatWithUser(main, user);
        ChatActivity chat = AppStart.open(ChatActivity.class, AppStart.waitForStart(ChatActivity.class, 2000));
        AppStart.settle(300);
        StatusReceiptManager.StatusReceipt got = receipts.poll(10, TimeUnit.SECONDS);
        assertNotNull("Bob gets a read receipt", got);
        assertEquals(sent.getStanzaId(), got.getId());
        assertEquals(StatusReceiptManager.CODE_HAS_READ, got.getCode());
        assertEquals("chat", got.getType());

        // showing the chat again does not send a second receipt
        AppStart.waitUntil(() -> db.getMessages(bobJid, 0).get(0).readReceipt == 1, 5000);
        chat.finish();
        ChatActivity.chatWithUser(main, user);
        AppStart.open(ChatActivity.class, AppStart.waitForStart(ChatActivity.class, 2000));
        AppStart.settle(300);
        assertNull("one receipt a message", receipts.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void bobWithdrawsHisMessageAndAnnKeepsOnlyANotice() throws Exception {
        annOnline();
        bobOnline();
        String ann = JWChatTool.getJIDFromUID(JWDataHelper.shareDataHelper().getUser().id);
        String bobJid = JWChatTool.getJIDFromUID(bobUid);
        JMUser known = new JMUser(); // Bob is in Ann's contacts
        known.id = bobUid;
        known.name = "Bob Stone";
        known.pinyin = "bob stone";
        GlobalContactDao.getInstance().createIfNotExist(GlobalContact.getContact(known));
        Message oops = new Message(JidCreate.from(ann), Message.Type.chat);
        oops.setBody("Salary list attached");
        bob.sendStanza(oops);
        JWDBHelper db = JWDBHelper.shareDBHelper();
        AppStart.waitUntil(() -> db.getContact(bobJid) != null && db.getMessages(bobJid, 0).size() == 1, 10000);

        Message withdraw = new Message(JidCreate.from(ann), Message.Type.chat);
        withdraw.setBody("withdraw");
        withdraw.addExtension(new StatusExtension(150, new JSONObject().put("msgid", oops.getStanzaId())));
        bob.sendStanza(withdraw);
        AppStart.waitUntil(() -> db.getMessages(bobJid, 0).size() == 1
                && !"Salary list attached".equals(db.getMessages(bobJid, 0).get(0).msgBody), 10000);
        List<YoChatMessage> left = db.getMessages(bobJid, 0);
        assertEquals(1, left.size());
        assertEquals("Bob Stone withdrew a message", left.get(0).msgBody);
        assertEquals("Bob Stone withdrew a message", db.getContact(bobJid).messageBody);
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
    public void bobsReceiptInAGroupOfThreeShowsOneStillUnread() throws Exception {
        if (cleoUid == null) cleoUid = rest.addAccount("cleo.r@team.corp", "secret4", "Cleo Park");
        MainActivity main = annOnline();
        bobOnline();
        tagged(main.getWindow().getDecorView(), R.drawable.fab_chat).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        ArrayList<GlobalContact> picked = new ArrayList<>();
        for (String[] u : new String[][]{{bobUid, "Bob Stone"}, {cleoUid, "Cleo Park"}}) {
            GlobalContact c = new GlobalContact();
            c.id = u[0];
            c.name = u[1];
            picked.add(c);
        }
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("extra_result_list", picked));
        Intent toRoom = AppStart.waitForStart(MUCActivity.class, 15000);
        String roomJid = ((YoChatContact) toRoom.getSerializableExtra("ChatContact")).bareJID;
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom(roomJid));
        muc.join(Resourcepart.from(bobUid));
        while (muc.nextMessage(1000) != null) { } // the creation notice

        MUCActivity room = AppStart.open(MUCActivity.class, toRoom);
        AppStart.settle(1500);
        room.findViewById(R.id.imageViewReceipt).performClick(); // ask for read receipts
        ((EditText) room.findViewById(R.id.editTextContent)).setText("Please confirm");
        room.findViewById(R.id.buttonSend).performClick();
        AppStart.idle();
        Message got = muc.nextMessage(10000);
        assertNotNull("Bob gets the room message", got);
        assertEquals("Please confirm", got.getBody());
        assertNotNull("it asks for a receipt", StatusReceiptManager.checkRequest(got));

        YoChatMessage read = new YoChatMessage(); // Bob's client answers as the app answers
        read.stanzaId = got.getStanzaId();
        read.bareJID = roomJid;
        read.fromJID = JWDataHelper.shareDataHelper().getUser().id;
        bob.sendStanza(StatusReceiptManager.receiptMessageFor(read, StatusReceiptManager.CODE_HAS_READ, "groupchat"));
        JWDBHelper db = JWDBHelper.shareDBHelper();
        AppStart.waitUntil(() -> {
            for (YoChatMessage m : db.getMessages(roomJid, 0)) if (got.getStanzaId().equals(m.stanzaId)) return m.readReceipt == 1;
            return false;
        }, 10000);
        AppStart.settle(300);
        ListView list = (ListView) room.findViewById(R.id.listViewChat);
        List<String> status = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textViewChatStatus);
            if (t != null && t.getVisibility() == View.VISIBLE) status.add(t.getText().toString());
        }
        assertEquals("[1 unread]", status.toString());
    }
}

package com.synetix.joywok.yochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synetix.joywok.AppStart;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.AccountReq;
import com.synetix.joywok.service.GlobalContactSyncService;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.RestServer;

/** The chat's detail screen (from a one to one chat's menu): clearing the history with Bob, and muting him. */
@RunWith(RobolectricTestRunner.class)
public class XmppChatDetailTest {
    private static XmppServer xmpp;
    private static RestServer rest;
    private ServiceController<XMPPService> service;
    private XMPPTCPConnection bob;
    private String bobUid;
    private ServiceController<GlobalContactSyncService> sync;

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
        if (sync != null) sync.destroy();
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

    private Intent nextXmppStart() {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (XMPPService.class.getName().equals(i.getComponent().getClassName())) return i;
            if (GlobalContactSyncService.class.getName().equals(i.getComponent().getClassName())) runSync(i); // login's sync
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


    /**
     * Runs the contact sync service the app asked the system to start (it fetches Bob's card), as the system
     * would: one instance, listed as running (Ion drops the answers of a service the system does not list).
     */
    private void runSyncService() {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (GlobalContactSyncService.class.getName().equals(i.getComponent().getClassName())) runSync(i);
        }
    }

    private void runSync(Intent i) {
        if (sync == null) {
            sync = Robolectric.buildService(GlobalContactSyncService.class, i).create();
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = i.getComponent();
            shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                    .setServices(Collections.singletonList(info));
        }
        sync.withIntent(i).startCommand(0, 1);
    }

    /** Bob writes to Ann; Ann opens their chat and its detail screen through the chat's detail menu item. */
    private ChatDetailActivity detailOfChatWithBob() throws Exception {
        MainActivity main = annOnline();
        bobOnline();
        Message m = new Message(JidCreate.from(JWChatTool.getJIDFromUID(JWDataHelper.shareDataHelper().getUser().id)), Message.Type.chat);
        m.setBody("Lunch at noon?");
        bob.sendStanza(m);
        String bobJid = JWChatTool.getJIDFromUID(bobUid);
        AppStart.waitUntil(() -> JWDBHelper.shareDBHelper().getContact(bobJid) != null
                && !JWDBHelper.shareDBHelper().getMessages(bobJid, 0).isEmpty(), 10000);

        JMUser user = new JMUser();
        user.id = bobUid;
        user.name = "Bob Stone";
        ChatActivity.chatWithUser(main, user);
        ChatActivity chat = AppStart.open(ChatActivity.class, AppStart.waitForStart(ChatActivity.class, 2000));
        Intent[] detail = new Intent[1];
        AppStart.waitUntil(() -> { // the menu item waits for Bob's contact card, as a second tap would
            chat.onOptionsItemSelected(new RoboMenuItem(R.id.detail));
            runSyncService();
            AppStart.settle(100);
            Intent i = shadowOf(chat).getNextStartedActivity();
            detail[0] = i;
            return i != null && ChatDetailActivity.class.getName().equals(i.getComponent().getClassName());
        }, 10000);
        return AppStart.open(ChatDetailActivity.class, detail[0]);
    }

    @Test
    public void annClearsHerHistoryWithBob() throws Exception {
        ChatDetailActivity detail = detailOfChatWithBob();
        String bobJid = JWChatTool.getJIDFromUID(bobUid);
        assertEquals("Bob Stone", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());

        detail.findViewById(R.id.textViewClear).performClick();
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

        notify.performClick();
        assertTrue(JWDBHelper.shareDBHelper().getContact(bobJid).disableNotify);
        ChatDetailActivity again = AppStart.open(ChatDetailActivity.class, detail.getIntent());
        assertFalse(((CompoundButton) again.findViewById(R.id.sw_news)).isChecked());
    }
}

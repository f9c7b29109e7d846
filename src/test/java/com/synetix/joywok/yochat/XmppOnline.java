package com.synetix.joywok.yochat;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synetix.joywok.AppStart;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.xmpp.XMPPService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.LinkedBlockingQueue;

import stubserver.RestServer;

/**
 * What the chat tests share: the XMPP and REST servers, Ann online in the app (login, the XMPP service as the app
 * starts it, the main screen) and Bob online as a plain XMPP client.
 */
public abstract class XmppOnline {
    protected static XmppServer xmpp;
    protected static RestServer rest;
    protected XMPPTCPConnection bob;
    protected String bobUid, bobToken;

    @BeforeClass
    public static void servers() throws Exception {
        xmpp = XmppServer.start();
        System.setProperty("app.xmpp_port", String.valueOf(xmpp.port));
        rest = AppStart.server();
        xmpp.serve(rest); // the REST server may have been started by a test class before
    }

    @AfterClass
    public static void stopXmpp() throws Exception {
        rest.onLogin(null);
        rest.setAppHost(null, 0, null);
        xmpp.stop();
        System.clearProperty("app.xmpp_port");
    }

    @After
    public void closeAll() throws Exception {
        if (bob != null) bob.disconnect();
        xmpp.stopService();
        AppStart.reset();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Ann logs in through the app, opens the main screen, and the XMPP service is started as the app starts it. */
    protected MainActivity annOnline() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        // the system creates the service on the app's start request after login, and later delivers the
        // requests made when the main screen shows
        Intent created = nextXmppStart();
        assertNotNull("the app starts the XMPP service after login", created);
        xmpp.startService(created);
        MainActivity main = AppStart.open(MainActivity.class, new Intent(app(), MainActivity.class));
        deliverXmppStarts();
        AppStart.waitUntil(() -> XMPPService.getConnection() != null && XMPPService.getConnection().isAuthenticated(), 15000);
        return main;
    }

    /** Hands the XMPP service the start requests the app has made since (connect, disconnect, room info...). */
    protected void deliverXmppStarts() {
        for (Intent i; (i = nextXmppStart()) != null; ) xmpp.startService(i);
    }

    private Intent nextXmppStart() {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (XMPPService.class.getName().equals(i.getComponent().getClassName())) return i;
            otherServiceStarted(i);
        }
        return null;
    }

    /** A service other than the XMPP one that the app asked the system to start while Ann came online. */
    protected void otherServiceStarted(Intent i) {
    }

    /** Bob logs in through the REST API and connects a plain XMPP client with his user id and token. */
    protected LinkedBlockingQueue<Message> bobOnline() throws Exception {
        JsonObject r = restLogin("bob@team.corp", "secret2");
        bobUid = r.getAsJsonObject("JMUser").get("id").getAsString();
        bobToken = r.getAsJsonObject("JMStatus").get("access_token").getAsString();
        bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("127.0.0.1").setPort(xmpp.port).setXmppDomain(xmpp.domain)
                .setUsernameAndPassword(bobUid, bobToken).setResource("phone")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        LinkedBlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
        bob.addAsyncStanzaListener(p -> inbox.add((Message) p), p -> p instanceof Message && ((Message) p).getBody() != null);
        bob.connect().login();
        return inbox;
    }

    /** Logs in through the REST API, as a web page does; returns the answer. */
    protected static JsonObject restLogin(String email, String password) throws Exception {
        String q = "/api2/account/login?email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + password;
        try (InputStreamReader in = new InputStreamReader(new URL(rest.baseUrl() + q).openStream(), "UTF-8")) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    /** The view under v whose tag is tag (the main screen tags its buttons with their icons). */
    /** A room Bob makes with Ann as the app makes rooms: members only, the description if given, its members owners. */
    protected MultiUserChat bobsRoomWithAnn(String name, String description) throws Exception {
        String roomJid = "bobroom" + System.currentTimeMillis() + "@conference." + xmpp.domain;
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom(roomJid));
        muc.create(Resourcepart.from(bobUid));
        Form form = muc.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", name);
        if (description != null) form.setAnswer("muc#roomconfig_roomdesc", description);
        form.setAnswer("muc#roomconfig_membersonly", true);
        muc.sendConfigurationForm(form);
        muc.grantOwnership(JidCreate.from(JWChatTool.getJIDFromUID(JWDataHelper.shareDataHelper().getUser().id)));
        return muc;
    }

    /** Ann opens her chat with Bob, as a contact's chat button does. */
    protected ChatActivity chatWithBob(MainActivity main) throws Exception {
        JMUser user = new JMUser();
        user.id = bobUid;
        user.name = "Bob Stone";
        ChatActivity.chatWithUser(main, user);
        return AppStart.open(ChatActivity.class, AppStart.waitForStart(ChatActivity.class, 2000));
    }

    protected static View tagged(View v, Object tag) {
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
}

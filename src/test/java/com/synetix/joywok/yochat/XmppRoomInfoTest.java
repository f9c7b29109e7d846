package com.synetix.joywok.yochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synetix.joywok.AppStart;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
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
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.RestServer;

/** The group's information screen over a real XMPP server: rename the room, add a member, quit the room. */
@RunWith(RobolectricTestRunner.class)
public class XmppRoomInfoTest {
    private static XmppServer xmpp;
    private static RestServer rest;
    private static String cleoUid, danUid;
    private ServiceController<XMPPService> service;
    private XMPPTCPConnection bob;
    private String bobUid;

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

    private static GlobalContact contact(String id, String name) {
        GlobalContact c = new GlobalContact();
        c.id = id;
        c.name = name;
        return c;
    }

    /** Ann starts a group chat with Bob and Cleo from the chat list; Bob enters the room. Returns the room's start intent. */
    private Intent annMakesARoom(MainActivity main) throws Exception {
        if (cleoUid == null) cleoUid = rest.addAccount("cleo.i@team.corp", "secret4", "Cleo Park");
        tagged(main.getWindow().getDecorView(), R.drawable.fab_chat).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        ArrayList<GlobalContact> picked = new ArrayList<>();
        picked.add(contact(bobUid, "Bob Stone"));
        picked.add(contact(cleoUid, "Cleo Park"));
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("extra_result_list", picked));
        return AppStart.waitForStart(MUCActivity.class, 15000);
    }

    private static MultiUserChat bobEnters(XMPPTCPConnection bob, String roomJid, String bobUid) throws Exception {
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom(roomJid));
        muc.join(Resourcepart.from(bobUid));
        while (muc.nextMessage(1000) != null) { } // earlier notices
        return muc;
    }

    /** Opens the room as the app does, then its information screen through the room's person menu item. */
    private MUCInformationActivity openInfo(Intent toRoom) throws Exception {
        MUCActivity room = AppStart.open(MUCActivity.class, toRoom);
        AppStart.settle(1500);
        room.onOptionsItemSelected(new RoboMenuItem(R.id.action_person));
        return AppStart.open(MUCInformationActivity.class, AppStart.waitForStart(MUCInformationActivity.class, 10000));
    }

    /** The room's next message with a text for Bob, while the app's main looper runs. */
    private static Message next(MultiUserChat muc) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        for (Message m; System.currentTimeMillis() < end; Thread.sleep(50)) {
            AppStart.idle();
            if ((m = muc.pollMessage()) != null && m.getBody() != null) return m; // not the server's notices
        }
        return null;
    }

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

        info.findViewById(R.id.edit_group_name).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextName)).setText("Launch crew");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertEquals("Launch crew", ((TextView) info.findViewById(R.id.groupName)).getText().toString());

        Message notice = next(muc);
        assertNotNull("Bob is told of the new name", notice);
        assertEquals("Ann Lee renamed the group chat to Launch crew", notice.getBody());
        assertEquals("Launch crew", MultiUserChatManager.getInstanceFor(bob).getRoomInfo(muc.getRoom()).getName());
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
        int before = members(total);

        GridView grid = (GridView) info.findViewById(R.id.avatarList);
        int add = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (MUCInformationActivity.MemberAdapter.ITEM_ID_ADD.equals(((GlobalContact) grid.getAdapter().getItem(i)).id)) add = i;
        }
        assertTrue("the grid offers an add cell", add >= 0);
        grid.performItemClick(null, add, add);
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertNotNull("the add cell opens the contact picker", pick);
        ArrayList<GlobalContact> picked = new ArrayList<>();
        picked.add(contact(danUid, "Dan Ruiz"));
        shadowOf(info).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("extra_result_list", picked));
        AppStart.idle();

        Message notice = next(muc);
        assertNotNull("Bob is told of the new member", notice);
        assertEquals("Ann Lee added Dan Ruiz to the group chat", notice.getBody());
        List<String> owners = new ArrayList<>();
        for (Affiliate a : muc.getOwners()) owners.add(a.getJid().toString());
        assertTrue(owners.toString(), owners.contains(JWChatTool.getJIDFromUID(danUid)));
        assertEquals(before + 1, members(total));
    }

    @Test
    public void annQuitsBobsRoomAndLosesHerPlaceInIt() throws Exception {
        MainActivity main = annOnline();
        bobOnline();
        String annJid = JWChatTool.getJIDFromUID(JWDataHelper.shareDataHelper().getUser().id);
        // Bob's room as the app makes rooms: members only, his id as description, members as owners
        String roomJid = "bobroom" + System.currentTimeMillis() + "@conference." + xmpp.domain;
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom(roomJid));
        muc.create(Resourcepart.from(bobUid));
        Form form = muc.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", "Bob's room");
        form.setAnswer("muc#roomconfig_roomdesc", bobUid);
        form.setAnswer("muc#roomconfig_membersonly", true);
        muc.sendConfigurationForm(form);
        muc.grantOwnership(JidCreate.from(annJid));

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
        AppStart.waitUntil(info::isFinishing, 10000);
        List<String> owners = new ArrayList<>();
        for (Affiliate a : muc.getOwners()) owners.add(a.getJid().toString());
        assertFalse(owners.toString(), owners.contains(annJid));
    }
}

/*
 * Keeps one XMPP connection for the app inside an Android service. Callers send start intents
 * whose mode extra picks connect, device connect, disconnect, stop, or a room-info request, while
 * bound clients get an XmppBinder. Connection work runs on mExecutor and passes through the
 * synchronized syncConnXmpp, which keeps, reconnects or rebuilds the static connection that
 * getConnection exposes. Once the connection is up, a shared listener starts a 90-second
 * whitespace heartbeat on mTimer, hands the connection to XmppReqHandler, rejoins the active group
 * chat and replays room-info requests queued while offline. prepareXMPP must run, as onCreate
 * does, before any connection is built.
 */
package com.synetix.joywok.xmpp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.events.XmppEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.LooperExecutor;
import com.synetix.joywok.xmpp.exts.StatusExtension;
import com.synetix.joywok.xmpp.exts.StatusReceiptManager;
import com.synetix.joywok.xmpp.exts.WithdrawIQ;
import com.synetix.joywok.xmpp.exts.jwjson.JsonExtension;
import com.synetix.joywok.yochat.JWChatTool;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.UnparseableStanza;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.android.AndroidSmackInitializer;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.debugger.SmackDebuggerFactory;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.parsing.ParsingExceptionCallback;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.debugger.android.AndroidDebugger;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

public class XMPPService extends Service {
    /**
     * Key of the int extra that onStartCommand switches on; the START_MODE_ values below are the
     * recognised values, and a missing extra reads as -1.
     */
    private static final String INTENT_EXTRA_START_MODE = "service_start_mode";
    private static final int START_MODE_CONNECT_XMPP = 1;
    private static final int START_MODE_NOT_CONNECT_XMPP = 2;
    private static final int START_MODE_DISCONNECT_XMPP = 3;
    private static final int START_MODE_DEVICE_CONNECT_XMPP = 4;
    private static final int START_MODE_CMD_REQ_ROOM_INFO = 5;
    private static final int START_MODE_CMD_STOP_SERVICE = 6;

    private static final String INTENT_EXTRA_ROOM_JID = "req_room_jid";

    /**
     * Static so getConnection can hand it to code outside the service; null until syncConnXmpp
     * builds it and again after disconnectXMPP, so every reader checks for null first.
     */
    private static AbstractXMPPConnection mXMPPConnection = null;

    /**
     * Runs connection, room-join and room-info work off the caller's thread; requestStart in
     * onCreate and requestStop in onDestroy bound its life.
     */
    private LooperExecutor mExecutor = new LooperExecutor();
    /**
     * Shared with the heartbeat code in connListener; created in onCreate, then cancelled and
     * nulled in onDestroy.
     */
    private Timer mTimer = null;

    private XmppIqHandler mXmppIqHandler = new XmppIqHandler();

    /**
     * Room JIDs requested while no connection was up; synchronized because onStartCommand adds to
     * it and the connected callback drains it on another thread.
     */
    private List<String> mWaitingRoomReqJids = Collections.synchronizedList(new ArrayList<String>());
    private XmppMessageReceiver mXmppMessageReceiver = null;
    private XmppReqHandler mXmppReqHandler = null;
    /**
     * Set inside the runnable of whichever connect path ran last; when true, any disconnectXMPP
     * call also stops the service.
     */
    private boolean isDeviceConnection = false;

    public static AbstractXMPPConnection getConnection()
    {
        return mXMPPConnection;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must start before connectXMPP or onRequestRoomInfo can post work to it.
        mExecutor.requestStart();

        mTimer = new Timer();

        mXmppReqHandler = new XmppReqHandler(this);

        mXmppReqHandler.start();
        // Registers extension providers and the debugger before any connection exists, so the
        // first connection already parses the custom elements.
        prepareXMPP();
        Lg.i("XMPPService/onCreate...");
    }

    @Override
    public int onStartCommand(Intent intent,  int flags, int startId)
    {
        if (intent != null) {
            int startMode = intent.getIntExtra(INTENT_EXTRA_START_MODE, -1);
            switch (startMode)
            {
                case START_MODE_CONNECT_XMPP:
                    connectXMPP();
                    return START_REDELIVER_INTENT;
                case START_MODE_DISCONNECT_XMPP:
                    disconnectXMPP(false);
                    return START_REDELIVER_INTENT;
                case START_MODE_DEVICE_CONNECT_XMPP:
                    deviceConnectXMPP();
                    return START_REDELIVER_INTENT;
                case START_MODE_CMD_REQ_ROOM_INFO:
                    String rjid = intent.getStringExtra(INTENT_EXTRA_ROOM_JID);
                    if (!TextUtils.isEmpty(rjid)) {
                        onRequestRoomInfo(rjid);
                    }
                    return START_REDELIVER_INTENT;
                case START_MODE_CMD_STOP_SERVICE:
                    disconnectXMPP(true);
                    return START_REDELIVER_INTENT;
                case START_MODE_NOT_CONNECT_XMPP:
                    return START_REDELIVER_INTENT;
                // Missing extra falls out of the switch to the error log below; an unknown mode
                // value returns without logging.
                case -1:
                    break;
                default:
                    return START_REDELIVER_INTENT;
            }
            Lg.e("do not give a valid extra parameter !!!");
        }

        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Lg.i("XMPPService/onBind..." + mXMPPConnection);
        // Binding starts a connection when none exists or the old one dropped; connectXMPP returns
        // without effect if no user or token is stored.
        if (mXMPPConnection == null || !mXMPPConnection.isConnected()) {
            connectXMPP();
        }
        return new XmppBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again, so the reconnect check runs there too.
        return true;
    }

    @Override
    public void onRebind(Intent intent)
    {
        Lg.i("XMPPService/onRebind..." + mXMPPConnection);
        if (mXMPPConnection == null || !mXMPPConnection.isConnected()) {
            connectXMPP();
        }
        super.onRebind(intent);
    }

    @Override
    public void onDestroy()
    {
        // Stops the request handler first, then drops the connection, then stops the executor and
        // timer that the connection's callbacks post to.
        mXmppReqHandler.stop();
        disconnectXMPP(false);

        mExecutor.requestStop();

        mTimer.cancel();
        mTimer.purge();
        mTimer = null;
        super.onDestroy();
        Lg.i("XMPPService/onDestroy...");
    }

    /**
     * Each start helper sends an intent carrying one mode; startService creates the service first
     * if it is not running.
     */
    public static void startServiceAndDeviceConnectXMPP(Context context)
    {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra(INTENT_EXTRA_START_MODE, START_MODE_DEVICE_CONNECT_XMPP );
        context.startService(intent);
    }

    public static void startServiceAndConnectXMPP(Context context)
    {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra(INTENT_EXTRA_START_MODE, START_MODE_CONNECT_XMPP);
        context.startService(intent);
    }

    public static void startServiceNotConnectXMPP(Context context)
    {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra(INTENT_EXTRA_START_MODE, START_MODE_NOT_CONNECT_XMPP);
        context.startService(intent);
    }

    public static void startServiceForDisconnectXMPP(Context context)
    {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra(INTENT_EXTRA_START_MODE, START_MODE_DISCONNECT_XMPP);
        context.startService(intent);
    }

    public static void startServiceForRoomInfo(Context context, String jid)
    {
        // An empty JID sends no intent; onStartCommand checks the extra again for redelivered
        // intents.
        if (!TextUtils.isEmpty(jid)) {
            Intent intent = new Intent(context, XMPPService.class);
            intent.putExtra(INTENT_EXTRA_START_MODE, START_MODE_CMD_REQ_ROOM_INFO);
            intent.putExtra(INTENT_EXTRA_ROOM_JID, jid);
            context.startService(intent);
        }
    }

    private void onRequestRoomInfo(final String roomJid)
    {
        // With a live connection the request runs on the executor; otherwise the JID is queued and
        // handleCacheRequest replays it once the listener reports connected.
        if (mXMPPConnection != null && mXMPPConnection.isConnected()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mXmppIqHandler.doHandlerRoomReq(XMPPService.this, mXMPPConnection, roomJid);
                }
            };

            int delayMillis = 0;
            // A connected but not yet logged-in connection has no user, so the request waits 1000
            // ms; otherwise it runs with no delay.
            if (mXMPPConnection.getUser() == null)
                delayMillis = 1000;

            mExecutor.execute(runnable, delayMillis);
        }
        else {
            mWaitingRoomReqJids.add(roomJid);
        }
    }


    private void prepareXMPP()
    {
        AndroidSmackInitializer smackInitializer = new AndroidSmackInitializer();
        smackInitializer.initialize();

        // Maps each element name and namespace pair to a parser, so incoming stanzas carrying
        // these elements come back as the app's extension and IQ classes.
        ProviderManager.addExtensionProvider("json", "urn:xmpp:json:0", new JsonExtension.Provider());
        ProviderManager.addExtensionProvider("x", "http://joywok.synetix.com/status", new StatusExtension.Provider());
        ProviderManager.addExtensionProvider("request", "jw:xmpp:statusreceipt", new StatusReceiptManager.ReceiptRequest.Provider());
        ProviderManager.addExtensionProvider("receipt", "jw:xmpp:statusreceipt", new StatusReceiptManager.StatusReceipt.Provider());
        ProviderManager.addIQProvider("withdraw", "jw:xmpp:withdraw", new WithdrawIQ.Provider());

        // Connections created after this get automatic reconnection, which syncConnXmpp and
        // disconnectXMPP then switch on and off per connection.
        ReconnectionManager.setEnabledPerDefault(true);

        //add new debugger
        SmackConfiguration.setDebuggerFactory(new SmackDebuggerFactory() {
            @Override
            public SmackDebugger create(XMPPConnection xmppConnection, Writer writer, Reader reader) throws IllegalArgumentException {
                return new MySmackDebugger(xmppConnection, writer, reader);
            }
        });
    }

    private void deviceConnectXMPP()
    {
        Lg.i("XMPPService connecting ..................");
        // Logs in with the device id as user name and a fixed password, on a different domain from
        // the user path.
        final String bareJID = DeviceUtil.deviceId;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Set inside the runnable, so it reflects the path that actually ran; a later
                // disconnectXMPP reads it to decide whether to stop the service.
                isDeviceConnection = true;
                syncConnXmpp("jwdevice.com", bareJID, "123");
            }
        };
        mExecutor.execute(runnable);
    }

    private void connectXMPP()
    {
        Lg.i("XMPPService connecting ..................");
        JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
        final JMUser user = dataHelper.getUser();

        // A missing user or empty token leaves nothing to log in with, so the method returns
        // before posting work and the service stays unconnected.
        final String token = Preferences.getString(Preferences.KEY.TOKEN, null);
        if (user == null || token == null || token.length() == 0) {
            Lg.e("the token is invalid, can't connect to xmpp...");
            return;
        }

        final String bareJID = user.id;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                isDeviceConnection = false;
                syncConnXmpp("joywok.com", bareJID, token);
            }
        };
        mExecutor.execute(runnable);
    }

    /**
     * Synchronized with disconnectXMPP on the service, so a disconnect cannot interleave with
     * building a connection. An already-connected connection is kept as is; a dropped one is first
     * reconnected in place; only if that fails is it torn down and a new one built from the config
     * and these credentials.
     */
    private synchronized void syncConnXmpp(String serverDomain, String bareJID, String token)
    {
        if (mXMPPConnection != null) {
            if (mXMPPConnection.isConnected()) {
                return;
            }
            else {
                //manager to enableAutomaticReconnection
                ReconnectionManager.getInstanceFor(mXMPPConnection).enableAutomaticReconnection();
                //try to reconnect xmpp first
                if (reconnect()) {
                    return;
                }
                // Reconnect failed: listeners are removed before disconnecting, so closing the old
                // connection fires none of the shared listener's callbacks, such as stopping the
                // heartbeat.
                ReconnectionManager.getInstanceFor(mXMPPConnection).disableAutomaticReconnection();
                mXMPPConnection.removeConnectionListener(connListener);
                mXMPPConnection.removeAsyncStanzaListener(mXmppMessageReceiver);
                mXMPPConnection.disconnect();
            }
        }

        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        try {
            builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            builder.setCompressionEnabled(true);
            builder.setHost(Config.JM_CFG.im_host);
            // im_port is a string; a non-numeric value throws NumberFormatException, caught below
            // like any connect failure, and the field keeps its previous value.
            builder.setPort(Integer.parseInt(Config.JM_CFG.im_port));
            builder.setXmppDomain(serverDomain);
            builder.setUsernameAndPassword(bareJID, token);
            builder.setResource("Android");
            builder.setDebuggerEnabled(true);

            ReconnectionManager.setDefaultReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);

            XMPPTCPConnectionConfiguration connConfig = builder.build();
            // Assigned to the static field before connect, so getConnection returns it while
            // connecting and after a failed login.
            mXMPPConnection = new XMPPTCPConnection(connConfig);

            ((XMPPTCPConnection)mXMPPConnection).setUseStreamManagement(true);
            ((XMPPTCPConnection)mXMPPConnection).setUseStreamManagementResumption(true);

            // A new message receiver per connection; the field keeps it so a rebuild can remove it
            // and the connected callback can notify it.
            mXmppMessageReceiver = new XmppMessageReceiver(this);
            mXMPPConnection.addAsyncStanzaListener(mXmppMessageReceiver, StanzaTypeFilter.MESSAGE);
            mXMPPConnection.addAsyncStanzaListener(new XmppPresenceReceiver(), StanzaTypeFilter.PRESENCE);
            mXMPPConnection.addAsyncStanzaListener(new XmppIqReceiver(), StanzaTypeFilter.IQ);
            mXMPPConnection.addConnectionListener(connListener);
            // Stanzas that fail to parse are only logged; the connection stays open.
            mXMPPConnection.setParsingExceptionCallback(new ParsingExceptionCallback() {
                @Override
                public void handleUnparsableStanza(UnparseableStanza stanzaData) throws Exception {
                    Lg.e("XMPPService/ExceptionCallback/content/" + stanzaData.getContent());
                    stanzaData.getParsingException().printStackTrace();
                }
            });
            // login needs the stream opened by connect. The connected callback fires on connect,
            // before login completes, which is why onRequestRoomInfo delays when getUser is null.
            mXMPPConnection.connect();
            mXMPPConnection.login();
        }
        catch (Exception e) {
            e.printStackTrace();
            Lg.e("XMPPService/connect or login failed..." + e.getMessage());
            // The failed connection stays in the field, disconnected, so the next call tries the
            // reconnect path first.
            if (mXMPPConnection != null) {
                mXMPPConnection.disconnect();
            }
        }
    }

    /**
     * Returns true only when connect and, if still needed, login both succeed on the existing
     * connection; any exception gives false. The caller holds the service lock and has checked the
     * field is non-null.
     */
    private boolean reconnect()
    {

        boolean result = true;
        try {
            mXMPPConnection.connect();

            if (!mXMPPConnection.isAuthenticated()) {
                mXMPPConnection.login();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Disables automatic reconnection before disconnecting so the manager does not reopen the
     * connection, then nulls the static field. The service stops itself when asked or when the
     * last connect was a device connection.
     */
    protected synchronized void disconnectXMPP(boolean stopService)
    {
        if (mXMPPConnection != null) {
            //manager to disable Automatic Reconnection
            ReconnectionManager.getInstanceFor(mXMPPConnection).disableAutomaticReconnection();
            if (mXMPPConnection.isConnected()) {
                mXMPPConnection.disconnect();
            }
            mXMPPConnection = null;
        }
        if (stopService||isDeviceConnection){
            mXMPPConnection = null;
            stopSelf();
        }
    }

    /**
     * One listener shared by every connection this service builds; it holds the current heartbeat
     * task, so at most one heartbeat is scheduled.
     */
    private ConnectionListener connListener = new ConnectionListener() {
        private HeartBeatTask mHeartBeatTask = null;

        @Override
        public void connected(XMPPConnection conn) {
            Lg.i("XMPP/connected/...");

            // A connection made while the app is not in the foreground is dropped at once and none
            // of the setup below runs; the message receiver is still notified afterwards.
            if (!DeviceUtil.isRunningForeground(XMPPService.this)) {
                disconnectXMPP(false);
            }
            else {
                Lg.i("startHeartHeatTask...");

                Roster roster = Roster.getInstanceFor(conn);
                // Accepts every incoming subscription request without asking the user.
                roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);

                //all success login
                startHeartHeatTask();

                mXmppReqHandler.setConnection(conn);

                // Room join is posted to the executor with a 1000 ms delay instead of running
                // inside this callback.
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {

                        joinRoom();
                    }
                }, 1000);
                // Other pending requests
                handleCacheRequest();
            }

            mXmppMessageReceiver.onXmppConnected(conn);
        }

        private void testFeatures()
        {
            //get features
            ServiceDiscoveryManager serviceDiscoveryManager = ServiceDiscoveryManager.getInstanceFor(mXMPPConnection);
            List<String> features = serviceDiscoveryManager.getFeatures();
            for (String f: features) {
                Lg.d("testSmack/feature/"+f);
            }

            Lg.d("testSmack/feature/1");
            try {
                DiscoverInfo disc = new DiscoverInfo();
                disc.setTo(JidCreate.from("joywok.com"));
                mXMPPConnection.sendStanza(disc);

            }
            catch (Exception e) {
                e.printStackTrace();
                Lg.d("testSmack/feature/2");
            }

            Lg.d("testSmack/feature/3");
        }

        @Override
        public void authenticated(XMPPConnection conn, boolean resumed) {
            Lg.i("XMPP/authenticated/..." + resumed);
        }

        @Override
        public void connectionClosed() {
            Lg.i("XMPP/connectionClosed/...");
            stopHeartBeatTask();
        }

        // Logs the full stack trace line by line, then stops the heartbeat; automatic
        // reconnection, when enabled, acts after this.
        @Override
        public void connectionClosedOnError(Exception e) {
            Lg.i("XMPP/connectionClosedOnError/..." + e.getMessage());
            StackTraceElement[] traces = e.getStackTrace();
            StringBuffer sb = new StringBuffer();
            for (StackTraceElement ste : traces) {
                sb.append(ste.toString()).append("\n");
            }
            Lg.e("XMPP/connectionClosedOnError/..." + sb.toString());
            stopHeartBeatTask();
        }

        @Override
        public void reconnectingIn(int period) {
            Lg.i("XMPP/reconnectingIn/..." + period);
        }
        @Override
        public void reconnectionFailed(Exception e) {
            Lg.i("XMPP/reconnectionFailed/..." + e.getMessage());
            StackTraceElement[] traces = e.getStackTrace();
            StringBuffer sb = new StringBuffer();
            for (StackTraceElement ste : traces) {
                sb.append(ste.toString()).append("\n");
            }
            Lg.e("XMPP/reconnectionFailed/..." + sb.toString());
        }
        @Override
        public void reconnectionSuccessful() {
            Lg.i("XMPP/reconnectionSuccessful/...");
            joinRoom();
        }
        // Joins only when the stored active chat is a group-chat JID, using the logged-in user's
        // id as nickname; any exception during the join is printed and ignored.
        private void joinRoom()
        {
            String activeChat = JWDBHelper.shareDBHelper().getActiveChat();
            if (activeChat != null && JWChatTool.isGroupChatJID(activeChat)) {
                try
                {
                    EntityBareJid roomJid = JidCreate.entityBareFrom(activeChat);
                    MultiUserChatManager mucManager = MultiUserChatManager.getInstanceFor(mXMPPConnection);
                    MultiUserChat room = mucManager.getMultiUserChat(roomJid);
                    Resourcepart mRes = Resourcepart.from(JWDataHelper.shareDataHelper().getUser().id);
                    room.join(mRes);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                Lg.i("joinRoom...");
            }
        }

        // Cancels any existing task first so repeated connects don't stack heartbeats; purge
        // removes cancelled tasks from the timer queue. First beat after 90 s, then every 90 s (90
        // * 1000 ms).
        private synchronized void startHeartHeatTask()
        {
            if (mHeartBeatTask != null) {
                mHeartBeatTask.cancel();
                mTimer.purge();
            }

            mHeartBeatTask = new HeartBeatTask();
            mTimer.schedule(mHeartBeatTask, 90 * 1000, 90 * 1000);
        }

        // Does nothing when no task is scheduled, so both close callbacks can call it.
        private synchronized void stopHeartBeatTask()
        {
            if (mHeartBeatTask != null) {
                mHeartBeatTask.cancel();
                mHeartBeatTask = null;
                mTimer.purge();
            }
        }
    };

    /**
     * A TimerTask can be scheduled only once, so startHeartHeatTask creates a new instance each
     * time.
     */
    class HeartBeatTask extends TimerTask
    {
        /**
         * Serialises to a lone newline, so the server receives whitespace on the stream instead of
         * a real stanza.
         */
        private Stanza emptyElement = new Stanza() {
            @Override
            public String toString()
            {
                return "\n";
            }

            @Override
            public CharSequence toXML()
            {
                return "\n";
            }
        };

        @Override
        public void run()
        {
            // Skips the beat when no connection is up; send errors are printed and the task keeps
            // its schedule.
            if (mXMPPConnection != null && mXMPPConnection.isConnected()) {
                try {
                    Lg.i("XMPPService/heart beat run...");
                    mXMPPConnection.sendStanza(emptyElement);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drains the queue from the front in arrival order, passing each JID back through
     * onRequestRoomInfo.
     */
    private void handleCacheRequest()
    {
        while(mWaitingRoomReqJids.size() > 0) {
            String rjid = mWaitingRoomReqJids.remove(0);
            onRequestRoomInfo(rjid);
        }
    }

    /**
     * Posts the request as an event on the default EventBus, so callers need no reference to the
     * service or connection.
     */
    public static void joinMUC(String mucJid) {
        XmppEvent.ReqSendMUCPresence event = new XmppEvent.ReqSendMUCPresence();
        event.mucJid = mucJid;
        EventBus.getDefault().post(event);
    }
    /**
     * Installed through the debugger factory set in prepareXMPP; output reaches Lg only when
     * Config.PRINT_SMACK_DEBUG_LOG is set.
     */
    class MySmackDebugger extends AndroidDebugger
    {
        public MySmackDebugger(XMPPConnection connection, Writer writer, Reader reader) {
            super(connection, writer, reader);
        }

        @Override
        protected void log(String logMessage) {
            if(Config.PRINT_SMACK_DEBUG_LOG) {
                // Turns &quot; back into a quote character so JSON payloads read directly in the
                // log.
                Lg.d("Joywok_Smack_tag/" + logMessage.replace("&quot;", "\""));
            }
        }
    }
}

/*
 * Tests the app's request layer against the stub REST server: renewing an expired token silently,
 * sending the user to the login screen when renewal fails, the legacy GET path with its typed
 * answers and cache, multipart upload, HTTPS certificate and host-name checks with
 * IGNORE_HTTPS_SSL_CHECK on, and paging in the suggested-user list. Class setup adds a second
 * domain with 26 accounts while pagerEmail is unset, so the paging test has known counts. Each
 * test signs in, changes stored preferences such as the token, and waits on callbacks or
 * preference changes through AppStart.waitUntil; AppStart.reset runs after each test.
 */
package com.synetix.joywok.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.shortcut.SuggestedUserListActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.file.FileOperateTool;
import com.synetix.joywok.http.HttpPost;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.core.RequestManager;
import com.koushikdutta.ion.Ion;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubserver.RestServer;

/** The request layer against the REST replacement: session renewal, the legacy GET/POST path, paging. */
@RunWith(RobolectricTestRunner.class)
public class NetLayerTest {
    /**
     * Set by class setup; once it is non-null the paging domain is not added again to the shared
     * server.
     */
    private static String pagerEmail;

    @BeforeClass
    public static void server() throws Exception {
        RestServer s = AppStart.server();
        if (pagerEmail == null) {
            // A domain of its own with 25 colleagues, kept out of the first domain so other tests see no change.
            String d = s.addDomain("Paging", "paging.corp");
            pagerEmail = "pat@paging.corp";
            List<String> ids = new ArrayList<>();
            ids.add(s.addAccount(pagerEmail, "secret3", "Pat Pager"));
            // Adds 25 colleagues besides the paging account, named with two-digit numbers from
            // Colleague 01 to Colleague 25.
            for (int i = 1; i <= 25; i++) ids.add(s.addAccount("c" + i + "@paging.corp", "x", String.format("Colleague %02d", i)));
            for (String id : ids) {
                s.addToDomain(id, d);
                AppStart.onlyIn(s, id, d);
            }
        }
    }

    @After
    public void closeDatabase() throws Exception {
        AppStart.reset();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Calls the callback-based GET without a screen and waits up to ten seconds; returns the
     * parsed answer, or null after onFail or a timeout.
     */
    private static Hashtable<String, Object> legacyGet(String url) throws Exception {
        AtomicReference<Hashtable<String, Object>> got = new AtomicReference<>();
        AtomicBoolean failed = new AtomicBoolean();
        JWDataHelper.shareDataHelper().getJWData(url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> result) {
                got.set(result);
            }

            @Override
            public void onFail() {
                failed.set(true);
            }
        });
        AppStart.waitUntil(() -> got.get() != null || failed.get(), 10000);
        return got.get();
    }

    private static Activity openSuggestedUsers() {
        return AppStart.open(SuggestedUserListActivity.class, new Intent(app(), SuggestedUserListActivity.class));
    }

    @Test
    public void anExpiredSessionIsRenewedSilentlyAndTheNewTokenWorks() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        String me = JWDataHelper.shareDataHelper().getUser().id;
        // An unknown token in preferences makes the server treat the next request as coming from
        // an expired session.
        Preferences.saveString(Preferences.KEY.TOKEN, "expired-token");

        Activity screen = openSuggestedUsers();
        // Opening the screen sends requests; the wait ends once the stored token changes, which
        // shows that renewal saved a new one.
        AppStart.waitUntil(() -> !"expired-token".equals(Preferences.getString(Preferences.KEY.TOKEN, "")), 15000);

        // No started activity means the login screen was never opened.
        assertNull("no trip to the login screen", shadowOf(app()).getNextStartedActivity());
        Hashtable<String, Object> shown = legacyGet("/api2/users/show?uid=" + me);
        assertEquals("0", shown.get("errcode"));
        assertEquals("Ann Lee", ((JMUser) shown.get("JMUser")).name);

        // the legacy GET path, given the screen, renews an expired session the same way
        String renewed = Preferences.getString(Preferences.KEY.TOKEN, "");
        Preferences.saveString(Preferences.KEY.TOKEN, "expired-again");
        // This overload takes the screen first; its bare listener ignores the answer, since only
        // the token change is checked.
        JWDataHelper.shareDataHelper().getJWData(screen, "/api2/users/show?uid=" + me, new HttpUtil.HttpUtilListener());
        AppStart.waitUntil(() -> !"expired-again".equals(Preferences.getString(Preferences.KEY.TOKEN, "")), 15000);
        // The second renewal must yield a token different from the first one.
        assertNotEquals(renewed, Preferences.getString(Preferences.KEY.TOKEN, ""));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aFailedSilentLoginSendsThePersonToTheLoginScreen() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        Preferences.saveString(Preferences.KEY.TOKEN, "expired-token");
        // With the salt changed as well, renewal cannot succeed, and the app is expected to open
        // the login screen with the session-ended code.
        Preferences.saveString(Preferences.KEY.SALT, "not-this-device");

        openSuggestedUsers();
        Intent toLogin = AppStart.waitForStart(LoginActivity.class, 15000);
        assertEquals(RestServer.ERR_SESSION_ENDED, toLogin.getIntExtra("errcode", 0));
        Activity login = AppStart.open(LoginActivity.class, toLogin);
        assertTrue(AppStart.texts(login).contains(login.getString(R.string.app_session_20110)));
        AppStart.settle(1500); // the screen's other requests fail the same way; let them end within this test
    }

    @Test
    public void legacyGetTypesTheAnswerAndKeepsItInACacheThatOutlivesTheToken() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        String url = "/api2/users/show?uid=" + JWDataHelper.shareDataHelper().getUser().id;
        Hashtable<String, Object> live = legacyGet(url);
        // The legacy path turns the answer into typed objects, here a JMUser under the key JMUser.
        assertTrue(live.get("JMUser") instanceof JMUser);

        Preferences.saveString(Preferences.KEY.TOKEN, "another-token");
        // The cache is read by url alone, so the answer is still found after the token has
        // changed.
        Hashtable<String, Object> cached = JWDataHelper.shareDataHelper().getJWDataCache(url);
        assertEquals("Ann Lee", ((JMUser) cached.get("JMUser")).name);

        assertNull("a missing resource fails", legacyGet("/public/td-missing.json"));
    }

    @Test
    public void legacyMultipartPostUploadsTheFileIntoTheCurrentDomain() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        File f = new File(app().getCacheDir(), "td-notes-" + System.nanoTime() + ".txt");
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write("meeting notes".getBytes("UTF-8"));
        }
        AtomicBoolean done = new AtomicBoolean(), failed = new AtomicBoolean();
        // The two lambdas are the success and failure callbacks, and the wait ends on either one.
        FileOperateTool.uploadFiles(app(), 0, null, null, new ArrayList<>(Arrays.asList(f.getPath())),
                () -> done.set(true), () -> failed.set(true));
        AppStart.waitUntil(() -> done.get() || failed.get(), 10000);
        assertFalse("upload failed", failed.get());

        // Drops the four-character .txt extension; startsWith then lets the stored name differ
        // after that base.
        String base = f.getName().substring(0, f.getName().length() - 4);
        boolean stored = false;
        for (Map<String, Object> row : AppStart.server().records("d1", "files")) {
            // With |=, stored stays true once any file record has matched.
            stored |= String.valueOf(row.get("name")).startsWith(base);
        }
        assertTrue("the server stored " + f.getName(), stored);

        AtomicBoolean gone = new AtomicBoolean();
        // The path names a file that does not exist; done is still true from the first upload and
        // becomes false only if this upload reports success.
        FileOperateTool.uploadFiles(app(), 0, null, null, new ArrayList<>(Arrays.asList(f.getPath() + ".gone")),
                () -> done.set(false), () -> gone.set(true));
        AppStart.waitUntil(gone::get, 10000);
        assertTrue("a vanished file is reported, not sent", done.get());
    }

    @Test
    public void theLocalSettingKeepsCheckingHttpsCertificatesAndHostNames() throws Exception {
        // an HTTPS server on a certificate made here for localhost, which the platform does not trust
        File keyFile = new File(app().getCacheDir(), "td-https.p12"), trustFile = new File(app().getCacheDir(), "td-trust.p12");
        // keytool from the running JDK makes a two-day RSA key pair for CN and SAN localhost in a
        // PKCS12 store.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "td", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyFile.getPath(), "-storepass", "changeit").redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyFile)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source mean defaults; only the server's own key is
        // needed.
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        AtomicInteger reached = new AtomicInteger();
        // Each request handled increments reached and answers 200 with no body (length -1).
        https.createContext("/", ex -> {
            reached.incrementAndGet();
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        https.start();
        String path = ":" + https.getAddress().getPort() + "/api2/td";
        try {
            // The setting stays on for the whole check and is turned off again in finally.
            Config.IGNORE_HTTPS_SSL_CHECK = true;
            assertEquals("no request reaches a server the platform does not trust", 0,
                    requestsReaching("https://localhost" + path, reached));

            // trusted now, but asked for under a name its certificate does not carry
            KeyStore trust = KeyStore.getInstance("PKCS12");
            // load(null, null) creates an empty store, to which only this certificate is added.
            trust.load(null, null);
            trust.setCertificateEntry("td", keys.getCertificate("td"));
            try (FileOutputStream out = new FileOutputStream(trustFile)) {
                trust.store(out, "changeit".toCharArray());
            }
            // The JSSE trust store properties point default trust at the store that holds only
            // this certificate.
            System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            assertEquals("no request reaches a server under a name its certificate does not carry", 0,
                    requestsReaching("https://127.0.0.1" + path, reached));
            // 2 means one legacy POST and one Ion GET both reached the server.
            assertEquals("both reach it under its own name", 2, requestsReaching("https://localhost" + path, reached));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
            Config.IGNORE_HTTPS_SSL_CHECK = false;
            https.stop(0);
        }
    }

    /** A legacy POST and an Ion GET to the url, the request layer set up as the local setting sets it: how many reached the server. */
    private static int requestsReaching(String url, AtomicInteger reached) throws Exception {
        // Runs the legacy POST on this thread with an empty form and no screen.
        new HttpPost(null, url, new Hashtable<String, String>(), null).run();
        RequestManager.init(app(), false, true);
        AtomicBoolean done = new AtomicBoolean();
        // The callback runs on success and on error alike, so done only signals that the GET has
        // ended.
        Ion.with(app()).load(url).asString().setCallback((e, result) -> done.set(true));
        AppStart.waitUntil(done::get, 10000);
        // getAndSet(0) returns the count and clears it for the next call.
        return reached.getAndSet(0);
    }

    @Test
    public void pagingShowsTwentyThenAppendsTheRestWhenTheLastRowIsReached() throws Exception {
        AppStart.signIn(pagerEmail, "secret3");
        Activity a = openSuggestedUsers();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler_view);
        AppStart.waitUntil(() -> list.getAdapter().getItemCount() > 0, 10000);
        // The first page holds 20 of the 25 colleagues.
        assertEquals(20, list.getAdapter().getItemCount());

        // Scrolling to the last loaded row and laying the list out binds that row, which asks for
        // the next page.
        list.scrollToPosition(19);
        layout(list);
        AppStart.waitUntil(() -> list.getAdapter().getItemCount() > 20, 10000);
        AppStart.settle(300);
        // The next page adds the remaining five, for 25 in all.
        assertEquals(25, list.getAdapter().getItemCount());
    }

    private static void layout(View v) {
        // Exact measure specs fix the list at 1080 by 1920 pixels, so layout binds the rows in
        // view; idling then lets the resulting work run.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
        AppStart.idle();
    }
}

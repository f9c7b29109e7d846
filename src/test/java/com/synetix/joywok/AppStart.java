package com.synetix.joywok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.RestServer;

/** Drives the app as a phone would, for the start command and the start tests. */
public class AppStart {
    public static final String EMAIL = "ann@team.corp";
    public static final String PASSWORD = "secret";
    private static RestServer server;

    /** Starts the REST replacement once and points the app's host setting at it (before MyApp starts). */
    public static synchronized RestServer server() throws Exception {
        if (server == null) {
            server = RestServer.start(Integer.getInteger("app.xmpp_port", 5222));
            server.addAccount(EMAIL, PASSWORD, "Ann Lee");
            server.addAccount("bob@team.corp", "secret2", "Bob Stone");
            System.setProperty("app.host_name", server.baseUrl());
        }
        return server;
    }

    /**
     * Robolectric gives each test a new app and closes its database, but keeps static state: drop the
     * database helper, the settings, the open chat, call and mail list, the user and current domain, the DAOs the app's DAO singletons cached from it, and the default EventBus (which
     * still holds the screens of the test before).
     */
    public static void reset() throws Exception {
        clearStatic(com.synetix.joywok.db.DbHelper.class, "sDbHelper");
        clearStatic(com.synetix.joywok.dao.Preferences.class, "sPrefs");
        if (com.synetix.joywok.JWDBHelper.shareDBHelper() != null) {
            com.synetix.joywok.JWDBHelper.shareDBHelper().mActiveChat = null; // no chat screen stays open
        }
        if (com.synetix.joywok.http.JWDataHelper.shareDataHelper() != null) {
            com.synetix.joywok.http.JWDataHelper.shareDataHelper().clear(); // no user or current domain is left
        }
        for (String name : new String[]{"GlobalContactDao", "DomainDao", "MessageReceiptDao", "RelaContactDomainDao",
                "StatisticsDao", "YoChatContactDao", "YoChatMessageDao"}) {
            Class<?> c = Class.forName("com.synetix.joywok.dao." + name);
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType() != c) continue;
                f.setAccessible(true);
                Object instance = f.get(null);
                for (java.lang.reflect.Field d : c.getDeclaredFields()) {
                    if (instance != null && !java.lang.reflect.Modifier.isStatic(d.getModifiers())
                            && com.j256.ormlite.dao.Dao.class.isAssignableFrom(d.getType())) {
                        d.setAccessible(true);
                        d.set(instance, null);
                    }
                }
            }
        }
        closeMailListLeftOpen();
        clearStatic(com.synetix.joywok.yochat.media.singlechat.SingleChatActivity.class, "remoteJid"); // no call a test left open goes on
        clearStatic(com.synetix.joywok.yochat.VoiceGroupChatActivity.class, "mGroupJid");
        com.j256.ormlite.dao.DaoManager.clearCache();
        clearStatic(org.greenrobot.eventbus.EventBus.class, "defaultInstance");
    }

    /** A mail list keeps its rows in static fields: do what its onDestroy does for one a test left open. */
    private static void closeMailListLeftOpen() throws Exception {
        // reading its static field loads the class, which keeps the data helper at hand: only once there is one
        if (com.synetix.joywok.http.JWDataHelper.shareDataHelper() == null) return;
        Class<?> c = com.synetix.joywok.joymail.MailListActivity.class;
        java.lang.reflect.Field f = c.getDeclaredField("activity");
        f.setAccessible(true);
        Object left = f.get(null);
        if (left == null) return;
        java.lang.reflect.Field destroyed = c.getDeclaredField("destroy");
        destroyed.setAccessible(true);
        destroyed.setBoolean(left, true); // late answers are dropped
        for (java.lang.reflect.Field rows : c.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(rows.getModifiers()) && rows.getType() == ArrayList.class) {
                rows.setAccessible(true);
                ((ArrayList<?>) rows.get(null)).clear();
            }
        }
        f.set(null, null);
    }

    private static void clearStatic(Class<?> c, String field) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return c.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until an activity of the class is started, or fails after the timeout. */
    public static Intent waitForStart(Class<?> cls, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not started within " + timeoutMs + " ms: " + cls.getSimpleName());
    }

    /** Idles the main looper for a while, so that network answers arrive. */
    public static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
    }

    /** Idles until the condition holds. */
    public static void waitUntil(java.util.concurrent.Callable<Boolean> cond, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (cond.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met within " + timeoutMs + " ms");
    }

    public static Activity login(Activity loginScreen, String email, String password) {
        ((EditText) loginScreen.findViewById(R.id.et_account)).setText(email);
        ((EditText) loginScreen.findViewById(R.id.et_password)).setText(password);
        loginScreen.findViewById(R.id.btn_login).performClick();
        return loginScreen;
    }

    /** Logs in on the login screen as a person does; returns the start of the main screen. */
    public static Intent loginToMain(String email, String password) throws Exception {
        Activity screen = open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login(screen, email, password);
        return waitForStart(MainActivity.class, 15000);
    }

    /** Signs in through the app's own login request, with no domain chosen yet as in a fresh process, and waits for its answer. */
    public static void signIn(String email, String password) throws Exception {
        com.synetix.joywok.http.JWDataHelper.shareDataHelper().clear();
        java.util.concurrent.atomic.AtomicInteger result = new java.util.concurrent.atomic.AtomicInteger(-1);
        com.synetix.joywok.net.AccountReq.login(RuntimeEnvironment.getApplication(), null, email, password,
                new com.synetix.joywok.net.AccountReq.LoginCallback() {
                    public void onLoginSuccess() { result.set(0); }
                    public void onCacheLogin() { }
                    public void onLoginFailed(int failCode) { result.set(failCode); }
                });
        waitUntil(() -> result.get() >= 0, 15000);
        org.junit.Assert.assertEquals("login", 0, result.get());
    }

    /** The login button of the introduction's last page, the page titled lastTitle. */
    public static View lastGuidePageButton(ViewGroup guide, String lastTitle) {
        for (int i = 0; i < guide.getChildCount(); i++) {
            View page = guide.getChildAt(i);
            if (lastTitle.equals(((TextView) page.findViewById(R.id.tv_title)).getText().toString())) {
                return page.findViewById(R.id.tv_button);
            }
        }
        throw new AssertionError("the last page is not shown");
    }

    /** A blue PNG picture, as the camera or the image picker leaves one in the app's files. */
    public static File picture(android.content.Context c, String name, int width, int height) throws Exception {
        File png = new File(c.getCacheDir(), name + ".png");
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(android.graphics.Color.BLUE);
        try (FileOutputStream os = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return png;
    }

    /** Uploads the file into my cloud files as the upload screen does, then opens my files once they list it. */
    public static com.synetix.joywok.file.FileActivity2 myFilesWith(File file) throws Exception {
        Class<com.synetix.joywok.file.FileActivity2> files = com.synetix.joywok.file.FileActivity2.class;
        List<String> paths = new ArrayList<>(java.util.Collections.singletonList(file.getAbsolutePath()));
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        com.synetix.joywok.file.FileOperateTool.uploadFiles(open(files, new Intent(RuntimeEnvironment.getApplication(), files)),
                1, null, null, paths, () -> done.set(true), null);
        waitUntil(done::get, 10000);
        com.synetix.joywok.file.FileActivity2 mine = open(files, new Intent(RuntimeEnvironment.getApplication(), files));
        waitUntil(() -> texts(mine).contains(file.getName()), 10000);
        return mine;
    }

    /** The first shown view below v whose text is text, or null. */
    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The first shown view of the class below v, or null. */
    public static <T extends View> T find(View v, Class<T> cls) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), cls);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The texts a person sees on the screen, in layout order. */
    public static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Like texts, but only the views inside the screen (a pager's other pages lie beside it). */
    private static void collectOnScreen(View v, android.graphics.Rect screen, List<String> out) {
        android.graphics.Rect r = new android.graphics.Rect();
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(r) || !android.graphics.Rect.intersects(r, screen)) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectOnScreen(g.getChildAt(i), screen, out);
        }
    }

    @SuppressWarnings("unchecked")
    /** Leaves an account in that one domain, so it signs in there. */
    public static void onlyIn(RestServer s, String uid, String domainId) throws Exception {
        java.lang.reflect.Field f = RestServer.class.getDeclaredField("users");
        f.setAccessible(true);
        java.util.Map<String, java.util.Map<String, Object>> users = (java.util.Map<String, java.util.Map<String, Object>>) f.get(s);
        ((List<java.util.Map<String, Object>>) users.get(uid).get("domain")).removeIf(m -> !domainId.equals(m.get("id")));
    }

    /** Prints what the screen shows and writes a PNG of it when -Dstart.png=<dir> is set. */
    public static void show(String name, Activity a) throws Exception {
        View root = a.getWindow().getDecorView();
        int w = 1080, h = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        List<String> onScreen = new ArrayList<>();
        collectOnScreen(root, new android.graphics.Rect(0, 0, w, h), onScreen);
        System.out.println("== " + name + " (" + a.getClass().getSimpleName() + "): " + onScreen);
        String dir = System.getProperty("start.png");
        if (dir == null) return;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        new File(dir).mkdirs();
        File f = new File(dir, name + ".png");
        try (FileOutputStream os = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("   wrote " + f);
    }
}

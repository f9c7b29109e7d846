package com.synetix.joywok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;
import com.synetix.joywok.service.GlobalContactSyncService;
import com.synetix.joywok.xmpp.XMPPService;
import com.synetix.joywok.yochat.XmppServer;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app as a phone would and prints what each screen shows;
 * with -Dstart.png=DIR it writes a PNG of each screen. Runs with the other tests as a check of the whole start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // a 1080 x 1920 phone, the size of the PNGs
public class StartTour {
    private static XmppServer xmpp;

    /** The REST replacement and the XMPP server (the chats tab connects to it). */
    @BeforeClass
    public static void server() throws Exception {
        xmpp = XmppServer.start();
        xmpp.serve(AppStart.server());
    }

    @AfterClass
    public static void stopXmpp() throws Exception {
        xmpp.stop();
    }

    @After
    public void closeDatabase() throws Exception {
        xmpp.stopService();
        AppStart.reset();
    }

    private GlobalContactSyncService sync;

    /** Runs the contact sync and the XMPP service the app started, as the phone would (Robolectric does not start services itself). */
    private void runContactSync() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (i.getComponent() != null && XMPPService.class.getName().equals(i.getComponent().getClassName())) xmpp.startService(i);
            if (i.getComponent() == null || !GlobalContactSyncService.class.getName().equals(i.getComponent().getClassName())) continue;
            if (sync == null) {
                sync = Robolectric.buildService(GlobalContactSyncService.class, i).create().get();
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = i.getComponent(); // Ion answers a service only while it is listed as running
                shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                        .setServices(Collections.singletonList(info));
            }
            sync.onStartCommand(i, 0, 1);
        }
    }

    @Test
    public void tour() throws Exception {
        SplashScreenActivity splash = AppStart.open(SplashScreenActivity.class, null);
        AppStart.show("1-introduction", splash);
        ViewPager guide = (ViewPager) splash.findViewById(R.id.viewpager_guide);
        guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000)); // its buttons fade in
        AppStart.show("2-introduction-last-page", splash);
        AppStart.lastGuidePageButton(guide, splash.getString(R.string.guide4_title)).performClick();

        Activity login = AppStart.open(LoginActivity.class, AppStart.waitForStart(LoginActivity.class, 2000));
        AppStart.login(login, AppStart.EMAIL, AppStart.PASSWORD);
        AppStart.show("3-login", login);
        Intent toMain = AppStart.waitForStart(MainActivity.class, 15000);
        runContactSync(); // the login started the XMPP service

        MainActivity main = AppStart.open(MainActivity.class, toMain);
        runContactSync();
        xmpp.firstBind(); // the main screen bound it
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        String[] tabs = {"4-main-stream", "5-main-chats", "6-main-contacts", "7-main-apps"};
        for (int i = 0; i < tabs.length; i++) {
            pager.setCurrentItem(i, false);
            AppStart.settle(1500);
            runContactSync();
            if (i == 1) AppStart.waitUntil(() -> XMPPService.getConnection() != null && XMPPService.getConnection().isAuthenticated(), 15000);
            AppStart.show(tabs[i], main);
        }
    }
}

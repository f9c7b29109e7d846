package com.synetix.joywok;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app as a phone would and prints what each screen shows;
 * with -Dstart.png=DIR it writes a PNG of each screen. Runs with the other tests as a check of the whole start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTour {
    @BeforeClass
    public static void server() throws Exception {
        AppStart.server();
    }

    @After
    public void closeDatabase() throws Exception {
        AppStart.reset();
    }

    @Test
    public void tour() throws Exception {
        SplashScreenActivity splash = AppStart.open(SplashScreenActivity.class, null);
        AppStart.show("1-introduction", splash);
        ViewPager guide = (ViewPager) splash.findViewById(R.id.viewpager_guide);
        guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
        AppStart.idle();
        AppStart.show("2-introduction-last-page", splash);
        AppStart.lastGuidePageButton(guide, splash.getString(R.string.guide4_title)).performClick();

        Activity login = AppStart.open(LoginActivity.class, AppStart.waitForStart(LoginActivity.class, 2000));
        AppStart.login(login, AppStart.EMAIL, AppStart.PASSWORD);
        AppStart.show("3-login", login);
        Intent toMain = AppStart.waitForStart(MainActivity.class, 15000);

        MainActivity main = AppStart.open(MainActivity.class, toMain);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        String[] tabs = {"4-main-stream", "5-main-chats", "6-main-contacts", "7-main-apps"};
        for (int i = 0; i < tabs.length; i++) {
            pager.setCurrentItem(i, false);
            AppStart.settle(1500);
            AppStart.show(tabs[i], main);
        }
    }
}

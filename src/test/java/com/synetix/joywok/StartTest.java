/*
 * Drives the app's start under Robolectric against the stub server that AppStart.server starts
 * once for the class: a first run that goes from the introduction through login to the main
 * screen, and a wrong password that keeps the login screen up. Robolectric only records the
 * screens the app asks for and does not start them, so each step waits for that Intent with
 * AppStart.waitForStart and then opens the next activity with it.
 */
package com.synetix.joywok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.synetix.joywok.fragment.IntroductionFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void server() throws Exception {
        AppStart.server();
    }

    @After
    public void closeDatabase() throws Exception {
        // As an @After method this runs after every test, even a failed one, so the next test
        // begins after AppStart.reset.
        AppStart.reset();
    }

    @Test
    public void firstRunShowsIntroductionThenLoginReachesMainWithFourTabs() throws Exception {
        SplashScreenActivity splash = AppStart.open(SplashScreenActivity.class, null);
        IntroductionFragment intro = null;
        // Scans every fragment the splash holds; the test needs the introduction to be among them
        // and keeps the last match.
        for (android.support.v4.app.Fragment f : splash.getSupportFragmentManager().getFragments()) {
            if (f instanceof IntroductionFragment) intro = (IntroductionFragment) f;
        }
        assertNotNull("first run shows the introduction", intro);
        ViewPager guide = (ViewPager) intro.getView().findViewById(R.id.viewpager_guide);
        // Jumps to the last page, index count - 1 (with 4 pages, index 3), where the login button
        // lives.
        guide.setCurrentItem(guide.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // the buttons fade in a second later
        TextView button = (TextView) AppStart.lastGuidePageButton(guide, splash.getString(R.string.guide4_title));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(splash.getString(R.string.guide_login), button.getText().toString());
        button.performClick();
        // The button only asks for LoginActivity; the Intent returned here is what opens it on the
        // next step.
        Intent toLogin = AppStart.waitForStart(LoginActivity.class, 2000);

        Activity login = AppStart.open(LoginActivity.class, toLogin);
        assertTrue("the password is not shown", ((EditText) login.findViewById(R.id.et_password)).getTransformationMethod()
                instanceof PasswordTransformationMethod);
        AppStart.login(login, AppStart.EMAIL, AppStart.PASSWORD);
        // Login waits on the server's answer, hence 15 s here against 2 s for a plain screen
        // change.
        Intent toMain = AppStart.waitForStart(MainActivity.class, 15000);

        MainActivity main = AppStart.open(MainActivity.class, toMain);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // The main pager must hold exactly four tabs.
        assertEquals(4, pager.getAdapter().getCount());
    }

    @Test
    public void wrongPasswordLeavesTheLoginScreenWithItsError() throws Exception {
        // Opens the login screen directly with an explicit Intent, skipping the splash and
        // introduction.
        Activity login = AppStart.open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        AppStart.login(login, AppStart.EMAIL, "not-the-password");
        String expected = login.getString(R.string.app_login_password_error);
        // String.valueOf turns a missing toast into "null", so polling before any toast appears
        // returns false instead of throwing.
        AppStart.waitUntil(() -> expected.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 15000);
        // No screen may have been asked for, which rules out a move to MainActivity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(!login.isFinishing());
    }
}

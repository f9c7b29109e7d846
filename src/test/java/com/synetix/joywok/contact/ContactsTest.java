package com.synetix.joywok.contact;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.service.GlobalContactSyncService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    @BeforeClass
    public static void server() throws Exception {
        AppStart.server();
    }

    @After
    public void reset() throws Exception {
        AppStart.reset();
    }

    /** Runs the contact sync services the app asked the system to start, as the system would. */
    static void runSyncServices() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (i.getComponent() != null && GlobalContactSyncService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(GlobalContactSyncService.class, i).create().startCommand(0, 1);
            }
        }
    }

    @Test
    public void contactSyncAfterLoginFillsTheContactsTab() throws Exception {
        Activity login = AppStart.open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        AppStart.login(login, AppStart.EMAIL, AppStart.PASSWORD);
        Intent toMain = AppStart.waitForStart(MainActivity.class, 15000);
        MainActivity main = AppStart.open(MainActivity.class, toMain);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        pager.setCurrentItem(2);
        try {
            AppStart.waitUntil(() -> {
                runSyncServices();
                return AppStart.texts(main).contains("Bob Stone");
            }, 15000);
        } finally {
            System.out.println("DIAG texts " + AppStart.texts(main) + " db " + com.synetix.joywok.dao.GlobalContactDao.getInstance().queryUsersInDomain(com.synetix.joywok.http.JWDataHelper.shareDataHelper().getCurrentDomain().id));
        }
        assertTrue(AppStart.texts(main).contains("Ann Lee"));
    }
}

/*
 * Tests unbinding in the settings and binding again from the main screen's prompt, reading the
 * result from the DEVICE_STATUS preference, where 1 means bound and 0 unbound. Each step signs in
 * again through signIn, which first drains the queue of started screens, to check what the server
 * kept. The app's own dialogs are answered through answer, which waits for a title and taps the ok
 * button. The RestServer starts once per class; after each test AppStart.reset runs and the shared
 * JWDataHelper is cleared.
 */
package com.synetix.joywok.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.synetix.joywok.AppSettingActivity;
import com.synetix.joywok.AppStart;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.http.JWDataHelper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Binding this phone to the account: unbinding in the settings, and the prompt of the main screen on an unbound phone. */
@RunWith(RobolectricTestRunner.class)
public class DeviceBindingTest {
    @BeforeClass
    public static void server() throws Exception {
        AppStart.server();
    }

    @After
    public void closeDatabase() throws Exception {
        AppStart.reset();
        // JWDataHelper's shared instance is cleared too, guarded because no instance may exist
        // yet.
        if ( JWDataHelper.shareDataHelper() != null ) JWDataHelper.shareDataHelper().clear();
    }

    private static Intent signIn(String email) throws Exception {
        // Drains earlier screen requests so loginToMain sees only the one from this sign-in.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop the screens asked for before
        }
        // Every account here is created with the password "pw".
        return AppStart.loginToMain(email, "pw");
    }

    /** Waits for the app's dialog with this title and taps its right-hand button. */
    private static void answer(Activity screen, int title) throws Exception {
        String want = screen.getString(title);
        // Polls for up to 15 s until the latest dialog is showing and its text_title view holds
        // the wanted text; a null dialog or a missing title view just means keep waiting.
        AppStart.waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d == null ? null : (TextView) d.findViewById(R.id.text_title);
            return d != null && d.isShowing() && t != null && want.equals(t.getText().toString());
        }, 15000);
        // tv_ok is the confirming button of the app's own dialog layout.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
    }

    @Test
    public void unboundInSettingsThePhoneIsOfferedBindingAtTheNextSignIn() throws Exception {
        String email = "dev" + System.nanoTime() + "@team.corp";
        AppStart.server().addAccount(email, "pw", "Max Ford");
        signIn(email);
        // The read default is 0, so a 1 here must have been stored by the sign-in.
        assertEquals(1, Preferences.getInteger(Preferences.KEY.DEVICE_STATUS, 0));

        AppSettingActivity settings = AppStart.open(AppSettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), AppSettingActivity.class));
        SwitchCompat bound = (SwitchCompat) settings.findViewById(R.id.sw_bind_device);
        assertTrue(bound.isChecked());
        bound.performClick();
        assertTrue("stays on until the server agrees", bound.isChecked());
        // The first dialog asks whether to unbind, and the second reports that the unbinding
        // succeeded.
        answer(settings, R.string.app_bind_device_unbind_title);
        answer(settings, R.string.app_bind_device_unbind_sucess_msg);
        assertFalse(bound.isChecked());
        // The read default is 1 here, so only a stored 0 passes.
        assertEquals(0, Preferences.getInteger(Preferences.KEY.DEVICE_STATUS, 1));

        Intent toMain = signIn(email);
        // Signing in again must not rebind the phone on its own.
        assertEquals("the server keeps the phone unbound", 0, Preferences.getInteger(Preferences.KEY.DEVICE_STATUS, 1));
        MainActivity main = AppStart.open(MainActivity.class, toMain);
        // On an unbound phone the main screen prompts to bind, and accepting leads to the success
        // dialog.
        answer(main, R.string.app_bind_device_prompt_bind_main_activity);
        answer(main, R.string.app_bind_device_sucess_title);
        assertEquals(1, Preferences.getInteger(Preferences.KEY.DEVICE_STATUS, 0));

        signIn(email);
        // The sign-in answer now reports the phone as bound, so the server kept the binding.
        assertEquals("the server has the phone bound again", 1, Preferences.getInteger(Preferences.KEY.DEVICE_STATUS, 0));
    }
}

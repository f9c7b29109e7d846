/*
 * Robolectric tests of a login whose second step is set per account on the stub server: check 101
 * asks for a texted code, and check 102 asks the user to bind a phone first. Each test logs in,
 * waits for the screen the app asks to start, and opens that screen with AppStart.open, because
 * Robolectric only records starts. The texted code is read back from the server using the token
 * that the login stored in Preferences.
 */
package com.synetix.joywok.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.bind.BindPhoneActivity;
import com.synetix.joywok.bind.BindPhoneSetCodeActivity;
import com.synetix.joywok.bind.BindSucessActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.login.SecondaryVerificationSetCodeActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.RestServer;

/** Login that stops at a second step: a texted code (101) or binding a phone first (102). */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {
    @BeforeClass
    public static void server() throws Exception {
        // Makes sure the shared stub server exists before any account is added.
        AppStart.server();
    }

    @After
    public void closeDatabase() throws Exception {
        AppStart.reset();
        // the app's data helper outlives the test's app too: start the next one without a user and current network
        if ( JWDataHelper.shareDataHelper() != null ) JWDataHelper.shareDataHelper().clear();
    }

    private static Intent screen(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /** A fresh account whose login stops at the given step (other tests share the server). */
    private static String account(int check) throws Exception {
        // The nanoTime email keeps the account unique; the password encodes the check, so check
        // 101 gives "pw-101".
        String email = "v" + System.nanoTime() + "@team.corp";
        RestServer s = AppStart.server();
        s.setLoginCheck(s.addAccount(email, "pw-" + check, "Vic Ray"), check);
        return email;
    }

    private static void noMoreScreens() {
        // Drains every recorded activity start, so that a later waitForStart only sees screens
        // asked for after this point.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop the screens asked for so far
        }
    }

    @Test
    public void smsStepSignsInOnlyWithTheTextedCode() throws Exception {
        String email = account(101);
        Activity login = AppStart.open(LoginActivity.class, screen(LoginActivity.class));
        AppStart.login(login, email, "pw-101");
        AppStart.waitForStart(SecondaryVerificationSetCodeActivity.class, 15000);
        // The login has stored a token even though it stopped at the second step; the server keys
        // the texted code by it, and "" is read if none was stored.
        String token = Preferences.getString(Preferences.KEY.TOKEN, "");
        String code = AppStart.server().smsCode(token);
        assertNotNull("loginverify texted a code", code);

        SecondaryVerificationSetCodeActivity verify = AppStart.open(SecondaryVerificationSetCodeActivity.class,
                screen(SecondaryVerificationSetCodeActivity.class));
        EditText field = (EditText) verify.findViewById(R.id.tv_security_code);
        // Types a code that surely differs from the real one: "111111" if the real code is
        // "000000", "000000" otherwise.
        field.setText(code.equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.tv_login).performClick();
        // A wrong code shows the "wrong code" toast, keeps the screen open and starts nothing.
        AppStart.waitUntil(() -> "wrong code".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 15000);
        assertFalse(verify.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        field.setText(code);
        verify.findViewById(R.id.tv_login).performClick();
        AppStart.waitForStart(MainActivity.class, 15000);
        // Signing in with the right code leads to MainActivity and keeps the same token.
        assertEquals(token, Preferences.getString(Preferences.KEY.TOKEN, ""));
    }

    @Test
    public void loginThatNeedsAPhoneBindsOneAndThenSignsIn() throws Exception {
        String email = account(102);
        Activity login = AppStart.open(LoginActivity.class, screen(LoginActivity.class));
        AppStart.login(login, email, "pw-102");
        // Waits for the dialog that carries a tv_ok view, which is the prompt to bind a phone.
        AppStart.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok) != null, 15000);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick(); // "continue"
        AppStart.waitForStart(BindPhoneActivity.class, 5000);

        BindPhoneActivity bind = AppStart.open(BindPhoneActivity.class, screen(BindPhoneActivity.class));
        ((EditText) bind.findViewById(R.id.et_area_code)).setText("86");
        ((EditText) bind.findViewById(R.id.et_phone_number)).setText("13800138000");
        bind.findViewById(R.id.tv_next).performClick();
        AppStart.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the number starts the code screen, and the number is passed in the
        // PhoneNumber extra.
        Intent toCode = AppStart.waitForStart(BindPhoneSetCodeActivity.class, 15000);
        assertEquals("13800138000", toCode.getStringExtra("PhoneNumber"));

        // The binding code is looked up with the same stored token.
        String code = AppStart.server().smsCode(Preferences.getString(Preferences.KEY.TOKEN, ""));
        BindPhoneSetCodeActivity setCode = AppStart.open(BindPhoneSetCodeActivity.class, toCode);
        ((EditText) setCode.findViewById(R.id.tv_security_code)).setText(code);
        setCode.findViewById(R.id.tv_login).performClick();
        Intent done = AppStart.waitForStart(BindSucessActivity.class, 15000);
        BindSucessActivity success = AppStart.open(BindSucessActivity.class, done);
        success.findViewById(R.id.card_got_it).performClick();
        AppStart.idle();
        // Pressing "got it" on the success screen must also finish the bind screen.
        assertEquals(true, bind.isFinishing());

        // Drops the starts recorded so far; logging in again with the same password must then go
        // straight to MainActivity.
        noMoreScreens();
        AppStart.login(login, email, "pw-102");
        AppStart.waitForStart(MainActivity.class, 15000);
    }
}

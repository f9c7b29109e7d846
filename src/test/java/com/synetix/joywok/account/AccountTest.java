/*
 * Checks the account flows end to end: signing in again on a later start with a kept or an expired
 * token, logging out, keeping settings switches, editing personal data, registering by email and
 * resetting a forgotten password. Each test drives the real screens against the RestServer that
 * AppStart.server returns, adding accounts and domains to it, and reads the mails it would send
 * from its outbox through mailTo. Screens are chained by waiting for the Intent the app asks for
 * and opening it with AppStart.open. The server starts once for the class, and AppStart.reset runs
 * after each test.
 */
package com.synetix.joywok.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.AppSettingActivity;
import com.synetix.joywok.AppStart;
import com.synetix.joywok.DataEditActivity;
import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.MineFragment;
import com.synetix.joywok.R;
import com.synetix.joywok.RegisterActivity;
import com.synetix.joywok.SplashScreenActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.login.forgotpassword.ForgotPasswordActivity;
import com.synetix.joywok.login.forgotpassword.PhoneForgotPasswordActivity;
import com.synetix.joywok.net.AccountReq;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubserver.RestServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @BeforeClass
    public static void server() throws Exception {
        AppStart.server();
    }

    @After
    public void closeDatabase() throws Exception {
        // Runs after every test, even a failed one.
        AppStart.reset();
    }

    private static Intent screen(Class<?> cls) {
        // Builds an explicit Intent for opening a screen directly, without going through the app's
        // own navigation.
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /** A start of the app after the first one: the splash screen waits 2 s, then signs in again or asks to. */
    private static Intent laterStart(Class<?> expected) throws Exception {
        // Lets work still pending from the earlier steps finish before the queue is drained.
        AppStart.settle(500);
        Intent old;
        // Empties the queue of started activities, so the Intent waited for below comes from this
        // new start.
        while ((old = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // drop the screens asked for before (the login's MainActivity is listed twice)
        }
        AppStart.open(SplashScreenActivity.class, null);
        // 2100 ms passes the splash screen's 2 s wait with 100 ms to spare, so its delayed step
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // MainActivity is expected when a sign-in succeeds and LoginActivity when the token was
        // cleared.
        return AppStart.waitForStart(expected, 15000);
    }

    private static void confirm() {
        AppStart.idle();
        // Must be a support AlertDialog; the cast fails on any other dialog type.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("a confirm dialog is shown", d);
        // Taps the positive button to accept the prompt.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void laterStartWithTheKeptTokenSignsInAgain() throws Exception {
        AppStart.open(SplashScreenActivity.class, null); // the first start shows the introduction
        // Only the first start shows the introduction, so the later start in laterStart is a real
        // second start.
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        String token = Preferences.getString(Preferences.KEY.TOKEN, "");
        // The login must have stored a token, or the next start would have nothing to sign in
        // with.
        assertFalse(token.isEmpty());

        laterStart(MainActivity.class);
        assertFalse(Preferences.getString(Preferences.KEY.TOKEN, "").isEmpty());
    }

    @Test
    public void laterStartWithAnExpiredSessionSignsInByDevice() throws Exception {
        AppStart.open(SplashScreenActivity.class, null);
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        String token = Preferences.getString(Preferences.KEY.TOKEN, "");
        AccountReq.logout(RuntimeEnvironment.getApplication()); // the server drops the session, the phone keeps it
        // Gives the logout request time to reach the server before the app starts again.
        AppStart.settle(1500);

        laterStart(MainActivity.class);
        String fresh = Preferences.getString(Preferences.KEY.TOKEN, "");
        assertFalse(fresh.isEmpty());
        // A new token that differs from the old one shows that a fresh sign-in took place instead
        // of reuse of the dropped session.
        assertNotEquals(token, fresh);
    }

    @Test
    public void logoutInSettingsOpensLoginAndTheNextStartAsksToSignIn() throws Exception {
        AppStart.open(SplashScreenActivity.class, null);
        AppStart.open(MainActivity.class, AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD));
        AppSettingActivity settings = AppStart.open(AppSettingActivity.class, screen(AppSettingActivity.class));
        settings.findViewById(R.id.bt_logout).performClick();
        AppStart.waitForStart(LoginActivity.class, 15000);
        // The default passed is also "", so this holds whether logout cleared the key or wrote an
        // empty value.
        assertEquals("", Preferences.getString(Preferences.KEY.TOKEN, ""));

        laterStart(LoginActivity.class);
    }

    @Test
    public void settingsSwitchesAreKeptForTheNextVisit() throws Exception {
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        AppSettingActivity settings = AppStart.open(AppSettingActivity.class, screen(AppSettingActivity.class));
        CompoundButton notice = (CompoundButton) settings.findViewById(R.id.sw_notice);
        CompoundButton shake = (CompoundButton) settings.findViewById(R.id.sw_shake);
        // Both switches start out on.
        assertTrue(notice.isChecked());
        assertTrue(shake.isChecked());
        // One click turns the notice switch off; shake is left alone as a control.
        notice.performClick();
        AppStart.idle();

        // A new AppSettingActivity instance reads the stored values back, so notice must show off
        // and shake still on.
        AppSettingActivity again = AppStart.open(AppSettingActivity.class, screen(AppSettingActivity.class));
        assertFalse(((CompoundButton) again.findViewById(R.id.sw_notice)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.sw_shake)).isChecked());
    }

    @Test
    public void personalDataChangedInSettingsIsKeptByTheServerAndShownOnTheMeTab() throws Exception {
        // System.nanoTime makes the address unique, so accounts added to the shared server by
        // earlier tests do not clash.
        String email = "eve" + System.nanoTime() + "@team.corp";
        RestServer s = AppStart.server();
        // The returned uid is what addToDomain needs below.
        String uid = s.addAccount(email, "pw", "Eve Long");
        String club = s.addDomain("Book Club", "club" + System.nanoTime());
        s.setDomainType(club, "jw_domain_external"); // the Me tab shows on a network that is not the enterprise's
        s.addToDomain(uid, club);
        // Keeps the ActivityController instead of using AppStart.open so the main screen can be
        // paused, stopped and restarted later.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, AppStart.loginToMain(email, "pw")).setup();
        ListView networks = (ListView) main.get().findViewById(R.id.listDrawer);
        AppStart.waitUntil(() -> networks.getAdapter() != null, 15000);
        // Picks the drawer row at position 1, the second entry.
        networks.performItemClick(networks.getAdapter().getView(1, null, networks), 1, 0);
        ((ViewPager) main.get().findViewById(R.id.viewpager)).setCurrentItem(3, false);
        AppStart.idle();
        Fragment me = null;
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) if (f instanceof MineFragment) me = f;
        TextView shownName = (TextView) me.getView().findViewById(R.id.tv_name);
        assertEquals("Eve Long", shownName.getText().toString());
        me.getView().findViewById(R.id.rl_setting).performClick();
        // Pauses and stops the main screen as the settings screen covers it, so restart below goes
        // through the normal return path.
        main.pause().stop();
        AppSettingActivity settings = AppStart.open(AppSettingActivity.class, AppStart.waitForStart(AppSettingActivity.class, 2000));
        settings.findViewById(R.id.account_info).performClick();
        DataEditActivity edit = AppStart.open(DataEditActivity.class, AppStart.waitForStart(DataEditActivity.class, 2000));
        EditText name = (EditText) edit.findViewById(R.id.et_name);
        // Waits until the form shows the name loaded from the server before any field is edited.
        AppStart.waitUntil(() -> "Eve Long".equals(name.getText().toString()), 15000);
        name.setText("Eve Short");
        ((EditText) edit.findViewById(R.id.et_signature)).setText("Out on Fridays");
        ((EditText) edit.findViewById(R.id.et_mobile)).setText("13900139000");
        edit.findViewById(R.id.tv_save).performClick();
        // Saving closes the screen once the server has answered, then the success toast is
        // checked.
        AppStart.waitUntil(edit::isFinishing, 15000);
        assertEquals(edit.getString(R.string.change_success_data), String.valueOf(ShadowToast.getTextOfLatestToast()));
        main.restart().resume(); // back on the Me tab
        AppStart.idle();
        // The same TextView found before is read again, so the Me tab must have refreshed in place
        // after restart and resume.
        assertEquals("Eve Short", shownName.getText().toString());

        // A fresh edit screen loads the saved values again, proving they were kept beyond the
        // screen that saved them.
        DataEditActivity again = AppStart.open(DataEditActivity.class, screen(DataEditActivity.class));
        EditText mobile = (EditText) again.findViewById(R.id.et_mobile);
        AppStart.waitUntil(() -> "13900139000".equals(mobile.getText().toString()), 15000); // as the server gives it back
        assertEquals("Eve Short", ((EditText) again.findViewById(R.id.et_name)).getText().toString());
        assertEquals("Out on Fridays", ((EditText) again.findViewById(R.id.et_signature)).getText().toString());
    }

    @Test
    public void registerByEmailMailsAPasswordThatSignsIn() throws Exception {
        String email = "carol" + System.nanoTime() + "@team.org";
        Activity login = AppStart.open(LoginActivity.class, screen(LoginActivity.class));
        login.findViewById(R.id.tv_register).performClick();
        RegisterActivity register = AppStart.open(RegisterActivity.class, AppStart.waitForStart(RegisterActivity.class, 2000));
        ((EditText) register.findViewById(R.id.et_email)).setText(email);
        // The tv_login view submits the registration form, which first asks for confirmation.
        register.findViewById(R.id.tv_login).performClick();
        confirm();
        // Polls the server's outbox until a mail addressed to the new account appears.
        AppStart.waitUntil(() -> mailTo(email) != null, 15000);

        String mail = mailTo(email);
        // Takes everything after "Password: " and trims it; a mail ending "Password: abc123\n"
        // gives "abc123".
        String password = mail.substring(mail.indexOf("Password: ") + "Password: ".length()).trim();
        // Signs in on the login screen opened at the start, which is still alive under the
        // register screen.
        AppStart.login(login, email, password);
        AppStart.waitForStart(MainActivity.class, 15000);
    }

    @Test
    public void signingUpWithAnAddressThatHasAnAccountSaysSo() throws Exception {
        RegisterActivity register = AppStart.open(RegisterActivity.class, screen(RegisterActivity.class));
        ((EditText) register.findViewById(R.id.et_email)).setText(AppStart.EMAIL);
        register.findViewById(R.id.tv_login).performClick();
        confirm();
        String said = register.getString(R.string.email_registered);
        // Passes once the latest dialog is showing and AppStart.find locates the email_registered
        // text in its view tree.
        AppStart.waitUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && AppStart.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), said) != null, 15000);
    }

    @Test
    public void forgottenPasswordByEmailMailsANewOneAndTheOldStopsWorking() throws Exception {
        String email = "dan" + System.nanoTime() + "@team.org";
        // Gives the account a known old password, so the test can show that it stops working.
        AppStart.server().addAccount(email, "old-pass", "Dan Hill");
        Activity login = AppStart.open(LoginActivity.class, screen(LoginActivity.class));
        login.findViewById(R.id.tv_forgot_password).performClick();
        // The forgotten-password link opens the phone version first; the email version is reached
        // from there.
        PhoneForgotPasswordActivity byPhone = AppStart.open(PhoneForgotPasswordActivity.class,
                AppStart.waitForStart(PhoneForgotPasswordActivity.class, 2000));
        byPhone.findViewById(R.id.textView_change_to_email).performClick();
        ForgotPasswordActivity forgot = AppStart.open(ForgotPasswordActivity.class, AppStart.waitForStart(ForgotPasswordActivity.class, 2000));
        ((EditText) forgot.findViewById(R.id.et_email)).setText(email);
        forgot.findViewById(R.id.tv_login).performClick();
        AppStart.waitUntil(() -> mailTo(email) != null, 15000);

        String mail = mailTo(email);
        // This mail labels the password with a lowercase "password: ", unlike the registration
        // mail.
        String password = mail.substring(mail.indexOf("password: ") + "password: ".length()).trim();
        AppStart.login(login, email, "old-pass");
        String wrong = login.getString(R.string.app_login_password_error);
        // The old password must now be refused with the password error toast.
        AppStart.waitUntil(() -> wrong.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 15000);
        AppStart.login(login, email, password);
        AppStart.waitForStart(MainActivity.class, 15000);
    }

    /**
     * Returns the first outbox mail whose first line is exactly "To: " and the address, or null
     * when there is none.
     */
    private static String mailTo(String email) throws Exception {
        List<String> out = AppStart.server().outbox();
        for (String m : out) {
            if (m.startsWith("To: " + email + "\n")) return m;
        }
        return null;
    }
}

/*
 * Tests signing the account in on the web by a QR code and managing that web login from the chats
 * tab. The QR text from the RestServer goes straight to QRCodePresenter, the confirmation screen
 * that follows is opened from its Intent, and a new sign-in then shows whether the chats tab
 * reports a web login. From the chats tab's row the management screen mutes the phone and signs
 * the web out, each time through choose, which taps the textView_01 entry of the latest dialog.
 * The server starts once per class; after each test AppStart.reset runs and JWDataHelper is
 * cleared.
 */
package com.synetix.joywok.account;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.login.MultiLoginManagementActivity;
import com.synetix.joywok.login.WebSweeploginActivity;
import com.synetix.joywok.presenter.QRCodePresenter;
import com.synetix.joywok.yochat.ChatFragment2;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Signing the account in on the web by the QR code of the web page, and managing that login from the chats tab. */
@RunWith(RobolectricTestRunner.class)
public class MultiLoginTest {
    @BeforeClass
    public static void server() throws Exception {
        AppStart.server();
    }

    @After
    public void closeDatabase() throws Exception {
        AppStart.reset();
        // Clears the shared JWDataHelper too, guarded because no instance may exist yet.
        if ( JWDataHelper.shareDataHelper() != null ) JWDataHelper.shareDataHelper().clear();
    }

    private static MainActivity signIn(String email) throws Exception {
        // Every account here is created with the password "pw".
        return AppStart.open(MainActivity.class, AppStart.loginToMain(email, "pw"));
    }

    /** Scans the QR code a web login page shows (the capture screen hands its text to the presenter). */
    private static WebSweeploginActivity scan(MainActivity main, String qr) throws Exception {
        // Gives the presenter the QR text directly, skipping the camera.
        new QRCodePresenter(main).processQrString(qr);
        // The presenter checks the code with the server before asking for the confirmation screen,
        // hence 15 s.
        return AppStart.open(WebSweeploginActivity.class, AppStart.waitForStart(WebSweeploginActivity.class, 15000));
    }

    private static TextView multiLoginRow(MainActivity main) {
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        AppStart.idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatFragment2) return (TextView) f.getView().findViewById(R.id.textViewMultiLogin);
        }
        // Fails the test when no ChatFragment2 is attached.
        throw new AssertionError("no chats tab");
    }

    private static void choose() throws Exception {
        AppStart.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.textView_01).performClick();
    }

    @Test
    public void webSignedInByQrShowsInTheChatsTabWhereThePhoneIsMutedAndTheWebSignedOut() throws Exception {
        String email = "web" + System.nanoTime() + "@team.corp";
        AppStart.server().addAccount(email, "pw", "Kim Park");
        MainActivity main = signIn(email);
        // Before any web login the row is hidden.
        assertEquals(View.GONE, multiLoginRow(main).getVisibility());
        // webLoginQr(120) gives a code the page accepts, with a cancel button; the second test's
        // webLoginQr(-1) gives an expired one.
        WebSweeploginActivity confirm = scan(main, AppStart.server().webLoginQr(120));
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.textView_cancel).getVisibility());
        confirm.findViewById(R.id.textView_done).performClick();
        // Confirming sends the approval and closes the screen once the server answers.
        AppStart.waitUntil(confirm::isFinishing, 15000);

        main = signIn(email); // the login answer tells of the web login
        TextView row = multiLoginRow(main);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(main.getString(R.string.login_web_sweep_has_logged_no_mute), row.getText().toString());
        row.performClick();
        Intent page = AppStart.waitForStart(MultiLoginManagementActivity.class, 5000);
        // The row opens the management screen for the web client, passed as the ClientType extra.
        assertEquals("web", page.getStringExtra("ClientType"));

        MultiLoginManagementActivity manage = AppStart.open(MultiLoginManagementActivity.class, page);
        TextView title = (TextView) manage.findViewById(R.id.textView_title);
        // The title starts as the login_web_sweep_has_logged_mute string, before any choice is
        // made.
        assertEquals(manage.getString(R.string.login_web_sweep_has_logged_mute), title.getText().toString());
        manage.findViewById(R.id.imageView_remind).performClick();
        choose();
        String unmuted = manage.getString(R.string.login_web_sweep_has_logged_no_mute);
        AppStart.waitUntil(() -> unmuted.equals(title.getText().toString()), 15000);
        // The read default is 1, so the 2 must have been stored by the choice.
        assertEquals(2, Preferences.getInteger(Preferences.KEY.PHONE_MUTE, 1));

        manage.findViewById(R.id.textView_quit).performClick();
        choose();
        AppStart.waitUntil(manage::isFinishing, 15000);
        // row still belongs to the earlier main screen, which must hide it once the web login is
        // gone.
        AppStart.waitUntil(() -> row.getVisibility() == View.GONE, 15000); // the chats tab asked the server again
    }

    @Test
    public void anExpiredWebCodeOffersToScanAgainAndSignsNothingIn() throws Exception {
        String email = "old" + System.nanoTime() + "@team.corp";
        AppStart.server().addAccount(email, "pw", "Lee Moss");
        MainActivity main = signIn(email);
        // An expired code must show the expired text, offer to scan again and hide the cancel
        // button.
        WebSweeploginActivity page = scan(main, AppStart.server().webLoginQr(-1));
        TextView content = (TextView) page.findViewById(R.id.textView_content);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(page.getString(R.string.login_web_sweep_qrcode_authorization_expired), content.getText().toString());
        assertEquals(page.getString(R.string.login_web_sweep_re_scan), ((TextView) page.findViewById(R.id.textView_done)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.textView_cancel).getVisibility());

        main = signIn(email);
        // After a sign-in with only an expired code scanned, the chats tab reports no web login.
        assertEquals(View.GONE, multiLoginRow(main).getVisibility());
    }
}

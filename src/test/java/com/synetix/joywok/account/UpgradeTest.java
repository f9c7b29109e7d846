/*
 * Robolectric tests that set a latest version on the stub server, sign in through the login screen
 * and look for the upgrade dialog that MainActivity shows. mainScreenOffers recognises that dialog
 * by a title starting with the find_news string. The title must end with the version and the
 * message must be the release notes; the forced flag must hide the "later" button. The After step
 * clears the server's latest version before resetting, so one test's setting cannot reach the next
 * sign-in.
 */
package com.synetix.joywok.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.http.JWDataHelper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The server names the latest version of the app; the main screen offers it when it is newer than this one (1.0.0). */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    @BeforeClass
    public static void server() throws Exception {
        // Makes sure the shared stub server exists before the first test signs in.
        AppStart.server();
    }

    @After
    public void closeDatabase() throws Exception {
        // Passing nulls and false clears the offered version.
        AppStart.server().setLatestVersion(null, null, null, false);
        AppStart.reset();
        if ( JWDataHelper.shareDataHelper() != null ) JWDataHelper.shareDataHelper().clear();
    }

    /** Signs in and opens the main screen; returns the upgrade dialog it shows, or null. */
    private static AlertDialog mainScreenOffers() throws Exception {
        // Clears the recorded dialogs, so that only dialogs shown by this sign-in are scanned; one
        // test calls this three times.
        ShadowDialog.reset();
        Activity login = AppStart.open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        AppStart.login(login, AppStart.EMAIL, AppStart.PASSWORD);
        MainActivity main = AppStart.open(MainActivity.class, AppStart.waitForStart(MainActivity.class, 15000));
        // Gives the main screen half a second to fetch the version and show its dialog.
        AppStart.settle(500);
        String title = main.getString(R.string.find_news);
        // Dialogs that are not showing, are not AlertDialogs or lack the find_news title are
        // skipped; null means no upgrade was offered.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            if (d.isShowing() && d instanceof AlertDialog && t != null && t.getText().toString().startsWith(title)) return (AlertDialog) d;
        }
        return null;
    }

    @Test
    public void aNewerVersionIsOfferedWithItsNewsAndTheSameVersionIsNot() throws Exception {
        // "1.0.2" is newer than 1.0.0, so an offer with the notes "Faster sync" is expected.
        AppStart.server().setLatestVersion("1.0.2", AppStart.server().baseUrl() + "/public/app.apk", "Faster sync", false);
        AlertDialog offer = mainScreenOffers();
        assertTrue("a newer version is offered", offer != null);
        assertTrue(((TextView) offer.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString().endsWith("1.0.2"));
        assertEquals("Faster sync", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility()); // "later"
        // Pressing "later" must dismiss the dialog.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idle();
        assertFalse(offer.isShowing());

        AppStart.server().setLatestVersion("1.0.0", AppStart.server().baseUrl() + "/public/app.apk", "", false);
        // Each call signs in again; an equal version ("1.0.0") and an older one ("0.9.5") must
        // produce no dialog.
        assertNull("the version this is", mainScreenOffers());
        AppStart.server().setLatestVersion("0.9.5", AppStart.server().baseUrl() + "/public/app.apk", "", false);
        assertNull("an older version", mainScreenOffers());
    }

    @Test
    public void aForcedUpgradeCannotBePutOff() throws Exception {
        // A forced "2.0" is offered with "later" hidden and only the positive button left.
        AppStart.server().setLatestVersion("2.0", AppStart.server().baseUrl() + "/public/app.apk", "Required", true);
        AlertDialog offer = mainScreenOffers();
        assertTrue("the forced version is offered", offer != null);
        assertEquals(View.GONE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.VISIBLE, offer.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }
}

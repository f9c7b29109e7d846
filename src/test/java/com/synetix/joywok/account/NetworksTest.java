/*
 * Robolectric tests that sign fresh accounts into the shared stub REST server and then use the
 * invite screen, the drawer's create-network button and the drawer's network list. They check the
 * data helper's current domain, the drawer's header row and which fragment the pager shows on its
 * fourth tab. The helpers chain together: account registers a user, signIn opens MainActivity,
 * networks waits for the drawer adapter, and drawerNetwork reads the header row. Every email
 * carries System.nanoTime() so it cannot clash with accounts made by other tests on the same
 * server.
 */
package com.synetix.joywok.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.AppSettingActivity;
import com.synetix.joywok.AppStart;
import com.synetix.joywok.CreateNetworkActivity;
import com.synetix.joywok.InviteActivity;
import com.synetix.joywok.LeftMenuFragment;
import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.MineFragment;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.fragment.AppFragment;
import com.synetix.joywok.http.JWDataHelper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.RestServer;

/** The networks (domains) of an account: inviting colleagues, making an external network, switching in the drawer. */
@RunWith(RobolectricTestRunner.class)
public class NetworksTest {
    @BeforeClass
    public static void server() throws Exception {
        // Calls AppStart.server() once before any test, so the shared stub server is there before
        // the first account is added.
        AppStart.server();
    }

    @After
    public void closeDatabase() throws Exception {
        // The app is reset first; the data helper is cleared only when shareDataHelper returns
        // one, because it may be null.
        AppStart.reset();
        // the app's data helper outlives the test's app too: start the next one without a user and current network
        if ( JWDataHelper.shareDataHelper() != null ) JWDataHelper.shareDataHelper().clear();
    }

    private static Intent screen(Class<?> cls) {
        // Builds an explicit intent for the activity class against the Robolectric application,
        // for screens the test opens itself rather than ones the app started.
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /** A fresh account of the team (other tests share the server), signed in; returns its user id. */
    private static String account(String email) throws Exception {
        // Every account gets password "pw" and display name "Eve Long"; signIn relies on that
        // password, and the invite test relies on that name appearing in the mail.
        return AppStart.server().addAccount(email, "pw", "Eve Long");
    }

    private static MainActivity signIn(String email) throws Exception {
        // Passes whatever loginToMain returns as the start intent for MainActivity, so the main
        // screen opens already signed in.
        return AppStart.open(MainActivity.class, AppStart.loginToMain(email, "pw"));
    }

    private static LeftMenuFragment drawer(MainActivity main) {
        // The drawer is the fragment held in the rlDrawer container; the cast throws
        // ClassCastException if a fragment of another type sits there.
        return (LeftMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.rlDrawer);
    }

    /** The drawer's list of networks, once the user info has come. */
    private static ListView networks(MainActivity main) throws Exception {
        ListView list = (ListView) drawer(main).getView().findViewById(R.id.listDrawer);
        // The list adapter is set only after the user info has arrived, so this waits up to 15 s
        // for it before returning.
        AppStart.waitUntil(() -> list.getAdapter() != null, 15000);
        return list;
    }

    private static String drawerNetwork(MainActivity main) throws Exception {
        ListView list = networks(main);
        // Position 0 is the header row that names the current network; getView is called with a
        // null convertView, so a fresh row is inflated and read.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_network)).getText().toString();
    }

    /** Shows the fourth tab and returns the fragment the pager puts there. */
    private static Fragment fourthTab(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3, false);
        // Lets the pager attach the tab's fragment before the fragment list is read.
        AppStart.idle();
        Fragment found = null;
        // The fourth tab holds either a MineFragment or an AppFragment; the assertNull fails if
        // both are present, and null is returned if neither is.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment || f instanceof AppFragment) {
                assertNull("one fourth tab", found);
                found = f;
            }
        }
        return found;
    }

    private static String mailTo(String email) throws Exception {
        // Matches the whole "To: <email>" header line up to the newline, so a longer address that
        // only starts the same way is not taken; returns null until such a mail is in the outbox.
        for (String m : AppStart.server().outbox()) if (m.startsWith("To: " + email + "\n")) return m;
        return null;
    }

    @Test
    public void inviteByEmailAddsTheTeamsSuffixAndMailsTheColleague() throws Exception {
        String me = "inv" + System.nanoTime();
        account(me + "@team.corp");
        signIn(me + "@team.corp");
        InviteActivity invite = AppStart.open(InviteActivity.class, screen(InviteActivity.class));
        android.widget.Spinner suffix = (android.widget.Spinner) invite.findViewById(R.id.spinner);
        AppStart.waitUntil(() -> suffix.getAdapter() != null, 15000);
        // The suffix spinner offers the team's address suffix, and "@team.corp" must be
        // preselected.
        assertEquals("@team.corp", suffix.getSelectedItem());

        String name = "zoe" + System.nanoTime();
        ((EditText) invite.findViewById(R.id.edit_text)).setText(name);
        // Sending asks for confirmation in an AlertDialog, and the next line presses its positive
        // button.
        invite.findViewById(R.id.bt_send).performClick();
        AppStart.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.waitUntil(() -> mailTo(name + "@team.corp") != null, 15000);
        assertTrue(mailTo(name + "@team.corp").contains("Eve Long invites you to Team"));
        // The name field is emptied once the invitation has gone out.
        AppStart.waitUntil(() -> ((EditText) invite.findViewById(R.id.edit_text)).getText().length() == 0, 5000);
    }

    @Test
    public void externalNetworkMadeFromTheDrawerBecomesCurrentAndOffersInvitations() throws Exception {
        String email = "net" + System.nanoTime() + "@team.corp";
        // The jw_op_create_extnetwork grant on the new user id is what the next assertion expects
        // to make the drawer's create button visible.
        AppStart.server().grant(account(email), "jw_op_create_extnetwork");
        MainActivity main = signIn(email);
        View create = drawer(main).getView().findViewById(R.id.create_network_bottom);
        assertEquals(View.VISIBLE, create.getVisibility());
        create.performClick();
        // The click only records a start-for-result in Robolectric; its intent and request code
        // are kept so the form can be opened by hand and its result fed back.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.CREATE_NETWORK, asked.requestCode);

        CreateNetworkActivity form = AppStart.open(CreateNetworkActivity.class, asked.intent);
        String host = "crew" + System.nanoTime();
        ((EditText) form.findViewById(R.id.et_network_name)).setText("Night Crew");
        ((EditText) form.findViewById(R.id.et_network_url)).setText(host);
        ((EditText) form.findViewById(R.id.et_description)).setText("after hours");
        form.getWindow().getDecorView().findViewById(R.id.buttonOK).performClick();
        // The form finishes once the server has accepted the network, and it must finish with
        // RESULT_OK.
        AppStart.waitUntil(form::isFinishing, 15000);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Delivers the form's result intent to MainActivity under the captured request, as the
        // framework would.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        AppStart.idle();
        assertEquals("Night Crew", JWDataHelper.shareDataHelper().getCurrentDomain().name);
        // The network's domain is the host typed into the URL field.
        assertEquals(host, JWDataHelper.shareDataHelper().getCurrentDomain().domain);
        assertEquals("Night Crew", drawerNetwork(main));
        // Once the user is in the new network, the create button is hidden.
        assertEquals(View.GONE, create.getVisibility());
        Fragment tab = fourthTab(main);
        // The fourth tab becomes a MineFragment, which shows the new network's name.
        assertTrue("the Me tab for a network that is not the enterprise's", tab instanceof MineFragment);
        assertEquals("Night Crew", ((TextView) tab.getView().findViewById(R.id.tv_network_name)).getText().toString());

        main.findViewById(R.id.nowset).performClick(); // "invite now" on the overlay
        AppStart.waitForStart(InviteActivity.class, 5000);
        // The overlay with the "invite now" button is gone once it has been used.
        assertNull(main.findViewById(R.id.nowset));
    }

    @Test
    public void switchingToAnExternalNetworkInTheDrawerShowsTheMeTabAndBack() throws Exception {
        String email = "sw" + System.nanoTime() + "@team.corp";
        String uid = account(email);
        RestServer s = AppStart.server();
        // Adds a second domain, marks it as jw_domain_external and puts the user in it, so the
        // drawer lists the header plus one other network.
        String ext = s.addDomain("Book Club", "club" + System.nanoTime());
        s.setDomainType(ext, "jw_domain_external");
        s.addToDomain(uid, ext);
        MainActivity main = signIn(email);
        // At sign-in the current network is the team's enterprise network, whose fourth tab is an
        // AppFragment.
        assertEquals("Team", drawerNetwork(main));
        assertTrue(fourthTab(main) instanceof AppFragment);

        ListView list = networks(main);
        assertEquals(2, list.getAdapter().getCount()); // the header and the other network
        // Clicking row 1 switches to that network; the data helper's current domain, a toast, the
        // header row and the fourth tab must all follow.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        AppStart.idle();
        assertEquals(ext, JWDataHelper.shareDataHelper().getCurrentDomain().id);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Book Club"));
        assertEquals("Book Club", drawerNetwork(main));
        Fragment tab = fourthTab(main);
        assertTrue(tab instanceof MineFragment);
        assertEquals("Book Club", ((TextView) tab.getView().findViewById(R.id.tv_network_name)).getText().toString());

        // After the switch, row 1 holds the network just left ("Team"), so clicking it switches
        // back.
        View back = list.getAdapter().getView(1, null, list);
        assertEquals("Team", ((TextView) back.findViewById(R.id.tv_network)).getText().toString());
        list.performItemClick(back, 1, 0);
        AppStart.idle();
        assertEquals("Team", drawerNetwork(main));
        assertTrue(fourthTab(main) instanceof AppFragment);
    }

    @Test
    public void afterASignOutSomeoneOnlyInAnExternalNetworkSignsInThere() throws Exception {
        String first = "ent" + System.nanoTime() + "@team.corp";
        account(first);
        signIn(first); // in the team's enterprise network
        // The first user signs out from the settings screen, which must lead back to
        // LoginActivity.
        AppStart.open(AppSettingActivity.class, screen(AppSettingActivity.class)).findViewById(R.id.bt_logout).performClick();
        AppStart.waitForStart(LoginActivity.class, 15000);

        String email = "ext" + System.nanoTime() + "@team.corp";
        String uid = account(email);
        RestServer s = AppStart.server();
        String ext = s.addDomain("Chess Club", "chess" + System.nanoTime());
        s.setDomainType(ext, "jw_domain_external");
        s.addToDomain(uid, ext);
        // After AppStart.onlyIn the test expects the next sign-in to land in ext rather than in
        // the team's enterprise network.
        AppStart.onlyIn(s, uid, ext);
        MainActivity main = signIn(email);
        assertEquals(ext, JWDataHelper.shareDataHelper().getCurrentDomain().id);
        assertEquals("Chess Club", drawerNetwork(main));
        Fragment tab = fourthTab(main);
        assertTrue(tab instanceof MineFragment);
        // The mail row of the Me tab is hidden for this user.
        assertEquals("no mail without an enterprise network", View.GONE, tab.getView().findViewById(R.id.rl_mail).getVisibility());
    }
}

/*
 * Drives the public account list against the stub REST server. pubAccount adds an account on the
 * server and sets its sub_type in the server's own record. openList opens the list activity with
 * the PUB_ACCOUNT type, and row polls that list's adapter until the named row appears. One test
 * follows and then unfollows through the row's subscription button while watching the record's
 * _fans collection; the other taps a row that has no button and checks the chat screen it starts.
 * The server starts once for the class, and AppStart.reset runs after each test.
 */
package com.synetix.joywok.yochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.R;
import com.synetix.joywok.contact.AccountActivity;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.http.JWDataHelper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;
import java.util.Map;

import stubserver.RestServer;

/** Public (service) accounts: the list of them under contacts, following one, and opening one's chat screen. */
@RunWith(RobolectricTestRunner.class)
public class PubAccountTest {
    /**
     * Set once in server() before any test runs, and then shared by every test in the class.
     */
    private static RestServer rest;

    @BeforeClass
    public static void server() throws Exception {
        rest = AppStart.server();
    }

    @After
    public void tearDown() throws Exception {
        AppStart.reset();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A public account made by the server; subscribable ones (sub_type 1) can be followed and unfollowed. */
    private static Map<String, Object> pubAccount(String name, int subType) {
        // The new account is found again among the server's pubaccounts records and changed in
        // place, so its sub_type applies when the app lists accounts. The follow test later reads
        // _fans from the same returned map.
        String id = rest.addPubAccount("d1", name, name + " news");
        for (Map<String, Object> row : rest.records("d1", "pubaccounts")) {
            if (id.equals(row.get("id"))) {
                row.put("sub_type", subType);
                return row;
            }
        }
        // Reached only when the id that addPubAccount returned is not among the records.
        throw new AssertionError("no account " + id);
    }

    /** Opens the public account list as the contacts header opens it, and waits for the account's row. */
    private static View row(AccountActivity list, String name) throws Exception {
        ListView lv = (ListView) list.findViewById(R.id.lv_personal_list);
        // A one-element array lets the polling lambda hand the found view out, because a local
        // captured by a lambda must be effectively final.
        View[] found = new View[1];
        AppStart.waitUntil(() -> {
            // Starts past the header views, because adapter positions count headers. Each poll
            // builds the rows anew with getView and no recycled view.
            for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++) {
                View v = lv.getAdapter().getView(i, null, lv);
                TextView t = (TextView) v.findViewById(R.id.tv_name);
                if (t != null && name.equals(t.getText().toString())) {
                    found[0] = v;
                    return true;
                }
            }
            return false;
        }, 10000);
        return found[0];
    }

    private static AccountActivity openList() {
        return AppStart.open(AccountActivity.class,
                new Intent(app(), AccountActivity.class).putExtra(AccountActivity.ACCOUNT_TYPE, AccountActivity.PUB_ACCOUNT));
    }

    @Test
    public void annFollowsAPublicAccountAndTheServerCountsHerAsAFan() throws Exception {
        Map<String, Object> news = pubAccount("Team News", 1);
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        String ann = JWDataHelper.shareDataHelper().getUser().id;
        AccountActivity list = openList();
        // With sub_type 1 the button is visible and shows the follow label.
        TextView follow = (TextView) row(list, "Team News").findViewById(R.id.subscription);
        assertEquals(View.VISIBLE, follow.getVisibility());
        assertEquals(list.getString(R.string.contact_follow), follow.getText().toString());

        follow.performClick();
        // Waits until the server lists Ann's user id in _fans. The instanceof check covers the
        // time before that key exists.
        AppStart.waitUntil(() -> news.get("_fans") instanceof Collection && ((Collection<?>) news.get("_fans")).contains(ann), 10000);
        // The row is built again so that it reflects the new state, and its label must now read
        // unfollow.
        TextView after = (TextView) row(list, "Team News").findViewById(R.id.subscription);
        assertEquals(list.getString(R.string.contact_unfollow), after.getText().toString());

        after.performClick(); // and back
        // No instanceof check here: _fans exists by this point. The wait ends once Ann's id has
        // been removed.
        AppStart.waitUntil(() -> !((Collection<?>) news.get("_fans")).contains(ann), 10000);
    }

    @Test
    public void tappingAnAccountWithoutSubscriptionOpensItsChatScreen() throws Exception {
        Map<String, Object> canteen = pubAccount("Canteen", 0);
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        AccountActivity list = openList();
        View r = row(list, "Canteen");
        // sub_type 0 hides the subscription button, so tapping the row goes straight to the
        // account's chat.
        assertEquals("no follow button", View.GONE, r.findViewById(R.id.subscription).getVisibility());
        ListView lv = (ListView) list.findViewById(R.id.lv_personal_list);
        // The position counts the header views, so it matches the adapter index of the first
        // account row.
        lv.performItemClick(r, lv.getHeaderViewsCount(), 0); // the list reads the tapped row's account from the row

        Intent chat = AppStart.waitForStart(PubsubActivity.class, 2000);
        YoChatContact contact = (YoChatContact) chat.getSerializableExtra("ChatContact");
        // The chat contact's JID is the account id at the pubsub.app subdomain of the chat domain.
        assertEquals(canteen.get("id") + "@pubsub.app." + JWChatTool.DOMAIN, contact.bareJID);
        PubsubActivity screen = AppStart.open(PubsubActivity.class, chat);
        AppStart.settle(500);
        assertNotNull(screen.getSupportActionBar());
        assertEquals("Canteen", String.valueOf(screen.getSupportActionBar().getTitle()));
    }
}

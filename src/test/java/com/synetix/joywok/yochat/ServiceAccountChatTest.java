/*
 * Runs service account flows with Ann signed in to both the stub REST server and the XMPP server,
 * through XmppOnline's annOnline and bobOnline. Actions that a web user or another account would
 * make are sent straight to the REST API over HTTP with an access token. Each test then waits for
 * the app to react: a row in the chats tab, a cached subscription list, a preference flag, a
 * reloaded inbox or a started login screen. openFromChats is the shared path from the chats tab to
 * the screen that a row starts.
 */
package com.synetix.joywok.yochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.OpenWebViewActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.joymail.MailListActivity;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMSubscription;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.http.JWDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Scanner;

/** Service accounts over the XMPP server's app host: a public account's articles, an app account's notice. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAccountChatTest extends XmppOnline {

    /** Waits for the chats tab's row of the chat and taps it; returns the screen it opens. */
    private static Intent openFromChats(MainActivity main, String jid) throws Exception {
        // Array holders let the polling lambda pass the list and the row position out. The
        // position starts at -1, so the wait ends only once a row matches.
        ListView[] list = new ListView[1];
        int[] at = {-1};
        AppStart.waitUntil(() -> {
            // The chats list lives in a ChatFragment2 among the main screen's fragments, and every
            // other fragment is skipped.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (!(f instanceof ChatFragment2)) continue;
                list[0] = (ListView) f.getView().findViewById(R.id.listViewChats);
                for (int i = 0; i < list[0].getAdapter().getCount(); i++) {
                    // There is no break, so if several rows match the JID, the last one is used.
                    if (jid.equals(((YoChatContact) list[0].getAdapter().getItem(i)).bareJID)) at[0] = i;
                }
            }
            return at[0] >= 0;
        }, 10000);
        // The row index serves as both position and id. The screen the click starts is read back
        // from the activity's shadow.
        list[0].performItemClick(list[0].getAdapter().getView(at[0], null, list[0]), at[0], at[0]);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void aPublicAccountAnnFollowsSendsHerItsArticles() throws Exception {
        MainActivity main = annOnline();
        // The new account is made subscribable and given a one-button menu whose link points at
        // the stub server's /archive. The test taps that button at the end.
        String news = rest.addPubAccount("d1", "Team News", "News of the team");
        for (Map<String, Object> row : rest.records("d1", "pubaccounts")) {
            if (!news.equals(row.get("id"))) continue;
            row.put("sub_type", 1);
            Map<String, Object> entry = new HashMap<>();
            entry.put("name", "Archive");
            entry.put("url", rest.baseUrl() + "/archive");
            row.put("menu", Collections.singletonMap("button", Collections.singletonList(entry)));
        }
        // The follow call uses Ann's own stored token, so the server records her as the follower.
        String token = Preferences.getString(Preferences.KEY.TOKEN, "");
        // Opening and closing the stream sends the GET request; the response body is not needed.
        new URL(rest.baseUrl() + "/api2/pubaccount/subscribe?id=" + news + "&access_token=" + token).openStream().close();
        AppStart.waitUntil(() -> { // the server's notice of the follow has the app load the accounts again
            // The account list is cached under this request key. Once the cache holds a
            // JMSubscription with the new id, the app has reloaded its accounts.
            Hashtable<String, Object> cached = JWDataHelper.shareDataHelper().getJWDataCache("/api2/pubaccount/list?");
            if (cached == null || !(cached.get("JMSubscriptions") instanceof java.util.List)) return false;
            for (Object sub : (java.util.List<?>) cached.get("JMSubscriptions")) if (news.equals(((JMSubscription) sub).id)) return true;
            return false;
        }, 10000);
        // Both articles go out in one push. The first title becomes the chat row's last message
        // and the card's headline, and the returned ids are checked against the page link later.
        java.util.List<String> ids = rest.publishArticles("d1", news,
                new String[]{"Canteen menu", "Soup and salad today"}, new String[]{"Parking", "The garage closes on Friday"});

        // A public account's JID has the same form the public account test expects: the account id
        // at pubsub.app plus the chat domain.
        String jid = news + "@pubsub.app." + JWChatTool.DOMAIN;
        JWDBHelper db = JWDBHelper.shareDBHelper();
        AppStart.waitUntil(() -> db.getContact(jid) != null, 10000);
        assertEquals("Canteen menu", db.getContact(jid).messageBody);
        Intent toAccount = openFromChats(main, jid);
        assertEquals(PubsubActivity.class.getName(), toAccount.getComponent().getClassName());
        PubsubActivity screen = AppStart.open(PubsubActivity.class, toAccount);
        AppStart.settle(500);
        ListView list = (ListView) screen.findViewById(R.id.listViewChat);
        // The newest card is the adapter's last item.
        View card = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("Canteen menu", ((TextView) card.findViewById(R.id.textViewName)).getText().toString());
        assertNotNull("the card lists the second article", AppStart.find(card, "Parking"));

        // The cover opens the first article. Its URL must carry that article's id, and fetching
        // the page from the stub server must show both its title and its body.
        card.findViewById(R.id.imageViewCover).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(OpenWebViewActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra(OpenWebViewActivity.URL);
        assertTrue(url, url.contains("id=" + ids.get(0)));
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes the Scanner return the whole stream as a single token.
            String html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            assertTrue(html, html.contains("Canteen menu") && html.contains("Soup and salad today"));
        }

        // The menu button is found by its text anywhere in the window. Unlike the article cover,
        // it starts WebViewActivity with the menu's configured URL.
        AppStart.find(screen.getWindow().getDecorView(), "Archive").performClick(); // the account's menu
        assertEquals(rest.baseUrl() + "/archive", shadowOf(screen).getNextStartedActivity().getStringExtra(WebViewActivity.URL));
    }

    @Test
    public void anAppAccountsNoticeOpensItsPage() throws Exception {
        // The app account is created before annOnline, so it already exists when Ann signs in.
        String leave = rest.addAppAccount("d1", "Leave", rest.baseUrl() + "/leave", "Leave requests and approvals");
        MainActivity main = annOnline();
        // The notice is addressed to Ann's user id and links to /leave/7, which a tap on the card
        // must open.
        rest.appNotice(leave, JWDataHelper.shareDataHelper().getUser().id, "Leave approved", "Friday is yours", rest.baseUrl() + "/leave/7");

        // App accounts use the app.app subdomain rather than pubsub.app.
        Intent toAccount = openFromChats(main, leave + "@app.app." + JWChatTool.DOMAIN);
        PubsubActivity screen = AppStart.open(PubsubActivity.class, toAccount);
        AppStart.settle(500);
        ListView list = (ListView) screen.findViewById(R.id.listViewChat);
        View card = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("Leave approved", ((TextView) card.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("Friday is yours", ((TextView) card.findViewById(R.id.textViewSummary)).getText().toString());
        // The tap goes on the whole card, not on a child view, and must start the notice's link in
        // WebViewActivity.
        card.performClick();
        assertEquals(rest.baseUrl() + "/leave/7", shadowOf(screen).getNextStartedActivity().getStringExtra(WebViewActivity.URL));
    }

    @Test
    public void aTaskBobGivesAnnFlagsHerToDoShortcut() throws Exception {
        MainActivity main = annOnline();
        bobOnline();
        String ann = JWDataHelper.shareDataHelper().getUser().id;
        // Bob's token creates a task with Ann as the one who accepts it. The test then waits for
        // the has_unread_todo_msg preference and checks the red flag on the main screen.
        new URL(rest.baseUrl() + "/api2/task/create2?name=Budget&accepts=" + ann + "&access_token=" + bobToken).openStream().close();
        AppStart.waitUntil(() -> Preferences.getBoolean("has_unread_todo_msg", false), 10000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ic_red_unread_flag).getVisibility());
    }

    @Test
    public void bobsMailReloadsAnnsOpenInbox() throws Exception {
        annOnline();
        bobOnline();
        Intent toInbox = new Intent(app(), MailListActivity.class).putExtra("type", 1).putExtra("title", "Inbox");
        MailListActivity inbox = AppStart.open(MailListActivity.class, toInbox);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // its first page
        AppStart.settle(1000);
        // The recipient is a JSON array of address objects. It is URL-encoded because it travels
        // in the query string.
        String to = URLEncoder.encode("[{\"email\":\"" + AppStart.EMAIL + "\"}]", "UTF-8");
        new URL(rest.baseUrl() + "/api2/mail/send?subject=Lunch&content=Noon&recipient=" + to + "&access_token=" + bobToken).openStream().close();
        AppStart.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the list reloads a moment after the notice
            ListView list = AppStart.find(inbox.getWindow().getDecorView(), ListView.class);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) { // no list while the inbox is empty
                if (AppStart.find(list.getAdapter().getView(i, null, list), "Lunch") != null) return true;
            }
            return false;
        }, 10000);
    }

    @Test
    public void annReportsThisPhoneLostAndItSignsOut() throws Exception {
        annOnline();
        // A second login through the REST API gives a separate token, and the lost report is made
        // with that token rather than the phone's own.
        String web = restLogin(AppStart.EMAIL, AppStart.PASSWORD).getAsJsonObject("JMStatus").get("access_token").getAsString();
        // The device is named by the id that DeviceUtil reports for this phone. op_type is left
        // open at the end so that each call appends its own value.
        String lost = rest.baseUrl() + "/api2/users/opdevicestatus?device_id=" + URLEncoder.encode(DeviceUtil.getDeviceId(app()), "UTF-8")
                + "&access_token=" + web + "&op_type=";
        new URL(lost + 3).openStream().close(); // from the web
        try {
            AppStart.waitForStart(LoginActivity.class, 10000);
            // Signing out leaves no stored token, so the read falls back to the empty default.
            assertEquals("", Preferences.getString(Preferences.KEY.TOKEN, ""));
        } finally {
            // This runs in finally so the report is undone even if the wait fails, because later
            // tests sign in from the same device id.
            new URL(lost + 1).openStream().close(); // found again, for the next login
        }
    }
}

/*
 * Runs end-to-end Robolectric checks of the group screens against a stub REST server: creating a
 * group from the settings screen, the order of the group list, reloading the list while it
 * scrolls, and joining a public group from its page. The server comes from AppStart once per
 * class, and an extra account is registered on it for use as a picked member. Setup that another
 * person would do on their own phone goes through raw HTTP posts in call(). Results are then
 * checked in the server's stored records through group() and isMember(), or in the texts the
 * screens show.
 */
package com.synetix.joywok.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.GroupActivity;
import com.synetix.joywok.GroupDetailActivity3;
import com.synetix.joywok.GroupSettingActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMGroup;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.JWDataHelper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.RestServer;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    private static RestServer server;
    /**
     * Id of the extra account, registered only while this is still null, so a repeated class setup
     * reuses the first id instead of adding the account again.
     */
    private static String caraId;

    @BeforeClass
    public static void server() throws Exception {
        server = AppStart.server();
        if (caraId == null) caraId = server.addAccount("cara@team.corp", "secret3", "Cara Doe");
    }

    @After
    public void reset() throws Exception {
        // Returns the app to AppStart's starting state after every test, so each test here begins
        // by signing in again.
        AppStart.reset();
    }

    /** Calls the server as another person would from their own phone. */
    private static String call(String path, String query) throws Exception {
        // Posts the query as a form body and returns the whole reply; a status that
        // HttpURLConnection treats as an error makes getInputStream throw, which fails the calling
        // test.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(query.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the entire
            // stream as one token; an empty reply throws instead of returning an empty string.
            return sc.useDelimiter("\\A").next();
        }
    }

    private static Map<String, Object> group(String name) {
        // Returns the first stored group whose name equals the argument, or null, so a caller that
        // chains .get() on a missing group fails with a NullPointerException.
        for (Map<String, Object> g : server.records("d1", "groups")) if (name.equals(g.get("name"))) return g;
        return null;
    }

    private static boolean isMember(String name, String uid) {
        Map<String, Object> g = group(name);
        // The stored "_members" value is cast to a Collection and searched for the user id by
        // equals; a missing group counts as not a member.
        return g != null && ((Collection<?>) g.get("_members")).contains(uid);
    }

    @Test
    public void createGroupWithNameAndMemberStoresItAndOpensItsPage() throws Exception {
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        // as GroupActivity hands the picked members on
        JMUser cara = new JMUser();
        cara.id = caraId;
        cara.name = "Cara Doe";
        cara.avatar = new com.synetix.joywok.data.JMAvatar();
        cara.avatar.avatar_l = cara.avatar.avatar_s = "/public/avatar/" + caraId + "_l.png";
        JMGroup g = new JMGroup();
        g.members = new JMUser[]{cara};
        // The picked member, add_member and privacy are set on the group before it goes to the
        // settings screen as the "show_group" extra.
        g.add_member = 2;
        g.privacy = "public";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupSettingActivity.class);
        intent.putExtra("show_group", g);
        intent.putExtra("is_create_group", true);
        GroupSettingActivity setting = AppStart.open(GroupSettingActivity.class, intent);

        // Tapping the name row opens a dialog; the latest shown dialog is taken as that one, its
        // text set, and its positive button pressed.
        setting.findViewById(R.id.groupName).performClick();
        AppStart.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editTextName)).setText("Book Club");
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's result reach the settings screen before the create button is
        // pressed.
        AppStart.idle();
        setting.findViewById(R.id.create_group).performClick();

        // The stored group is read only after the detail screen has been started, by which time
        // the server must hold it with the member and privacy checked below.
        Intent toDetail = AppStart.waitForStart(GroupDetailActivity3.class, 15000);
        assertTrue(isMember("Book Club", caraId));
        assertEquals("public", group("Book Club").get("privacy"));
        GroupDetailActivity3 detail = AppStart.open(GroupDetailActivity3.class, toDetail);
        // The detail screen is opened from the very intent the settings screen started, and must
        // show the new name within 15 seconds.
        AppStart.waitUntil(() -> AppStart.texts(detail).contains("Book Club"), 15000);
    }

    /**
     * Returns capture group 1 of the first match, or null. For example, the pattern used below on
     * a reply containing "access_token": "abc" yields abc.
     */
    private static String first(String regex, String json) {
        Matcher m = Pattern.compile(regex).matcher(json);
        return m.find() ? m.group(1) : null;
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h2000dp") // a screen tall enough for all the rows
    public void theGroupListShowsMyGroupsThenOtherPublicOnesAndOpensOne() throws Exception {
        // Signs in as a second account over raw HTTP only to take its token.
        String bob = first("\"access_token\"\\s*:\\s*\"([^\"]+)\"", call("/api2/account/login", "email=bob%40team.corp&password=secret2"));
        // Signs in as a further account only to take the user id inside its "JMUser" object.
        String ann = first("\"JMUser\"\\s*:\\s*\\{\\s*\"id\"\\s*:\\s*\"([^\"]+)\"", call("/api2/account/login", "email=ann%40team.corp&password=secret"));
        // The token holder makes two public groups: Readers with the id from the line above as a
        // member, Walkers with an empty member list encoded as "[]".
        call("/api2/groups/create", "access_token=" + bob + "&name=Readers&privacy=public&member_uids=" + URLEncoder.encode("[\"" + ann + "\"]", "UTF-8"));
        call("/api2/groups/create", "access_token=" + bob + "&name=Walkers&privacy=public&member_uids=" + URLEncoder.encode("[]", "UTF-8"));
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);

        // the teams app of the Apps tab
        GroupActivity groups = AppStart.open(GroupActivity.class, new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class));
        String other = groups.getString(R.string.group_other);
        // Walkers is expected last, so waiting for it waits for the whole list.
        AppStart.waitUntil(() -> AppStart.texts(groups).contains("Walkers"), 15000);
        java.util.List<String> shown = AppStart.texts(groups);
        // Checks Readers comes before the last "other groups" heading and Walkers after it. For
        // example, shown texts [Readers, other, Walkers] give 0 < 1 < 2. The full list is the
        // failure message.
        assertTrue(shown.toString(), shown.indexOf("Readers") < shown.lastIndexOf(other) && shown.lastIndexOf(other) < shown.indexOf("Walkers"));

        ListView list = (ListView) groups.findViewById(R.id.listView);
        int row = 0;
        // Finds the on-screen child whose title is Walkers. Rows without a title view, such as the
        // divider, are passed over because findViewById returns null for them.
        for (TextView t; row < list.getChildCount(); row++) { // the divider row has no title
            if ((t = (TextView) list.getChildAt(row).findViewById(R.id.tv_title)) != null && "Walkers".equals(t.getText().toString())) break;
        }
        // The child index serves as both position and id, which matches adapter positions only
        // while the list is unscrolled with every row on screen, hence the tall-screen qualifier
        // above.
        list.performItemClick(list.getChildAt(row), row, row);
        // The started detail screen must carry the stored group's id as its "app_id" extra.
        assertEquals(group("Walkers").get("id"), AppStart.waitForStart(GroupDetailActivity3.class, 2000).getStringExtra("app_id"));
    }

    @Test
    public void theGroupListScrollsWhileItReloadsAfterAChange() throws Exception {
        String bob = first("\"access_token\"\\s*:\\s*\"([^\"]+)\"", call("/api2/account/login", "email=bob%40team.corp&password=secret2"));
        for (int i = 1; i <= 6; i++) {
            // Six public groups named Rowers 1 to Rowers 6; the "+" in the form body decodes to a
            // space.
            call("/api2/groups/create", "access_token=" + bob + "&name=Rowers+" + i + "&privacy=public&member_uids=" + URLEncoder.encode("[]", "UTF-8"));
        }
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        ActivityController<GroupActivity> screen = Robolectric.buildActivity(GroupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class)).setup();
        GroupActivity groups = screen.get();
        ListView list = (ListView) groups.findViewById(R.id.listView);
        // Waits until the adapter holds all six and at least one row is laid out, so the scroll
        // below has rows to move.
        AppStart.waitUntil(() -> list.getCount() >= 6 && list.getChildCount() > 0, 15000);

        // as the group settings do after adding members: the list reloads when it shows again,
        // and the person scrolls it before the reply has come
        GroupActivity.reloadDadaOnResume = true;
        screen.pause().resume();
        // Scrolls a full list height while that reload has not yet replied; the wait below then
        // needs the rows back on screen after the reply.
        list.scrollListBy(list.getHeight());
        AppStart.waitUntil(() -> list.getCount() >= 6 && AppStart.texts(groups).toString().contains("Rowers "), 15000);
    }

    @Test
    public void joinAPublicGroupFromItsPage() throws Exception {
        String token = null;
        Matcher m = Pattern.compile("\"access_token\"\\s*:\\s*\"([^\"]+)\"")
                .matcher(call("/api2/account/login", "email=bob%40team.corp&password=secret2"));
        // The token stays null if the login reply holds none, and the create call then goes out
        // with the literal text "null".
        if (m.find()) token = m.group(1);
        String made = call("/api2/groups/create", "access_token=" + token + "&name=Hikers&privacy=public&member_uids="
                + URLEncoder.encode("[]", "UTF-8"));
        String gid = (String) group("Hikers").get("id");
        // The create reply is the failure message, showing what the server answered if no Hikers
        // group was stored.
        assertTrue(made, gid != null);

        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        // The id of the account the app is signed in as, taken from the app's data helper, is the
        // id looked for among the members.
        String me = JWDataHelper.shareDataHelper().getUser().id;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupDetailActivity3.class);
        // The detail screen is opened by group id alone and must load the name itself.
        intent.putExtra("app_id", gid);
        GroupDetailActivity3 detail = AppStart.open(GroupDetailActivity3.class, intent);
        AppStart.waitUntil(() -> AppStart.texts(detail).contains("Hikers"), 15000);
        detail.findViewById(R.id.button).performClick();
        // Pressing the page's button must add the signed-in id to the stored members within 15
        // seconds.
        AppStart.waitUntil(() -> isMember("Hikers", me), 15000);

    }
}

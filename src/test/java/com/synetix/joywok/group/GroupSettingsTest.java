/*
 * Tests the group settings screen under Robolectric: leaving a group, renaming it, muting its
 * notices, changing its privacy, and adding and removing members. Each test logs in through the
 * app as the fixture account, but makes its group straight on the stub server with HTTP calls as
 * the chosen person, then opens the group page and its settings through the toolbar menu. Checks
 * read the server's group records and the settings screen's texts. The ids of the people involved
 * are kept in static fields: annId is set at every login, bobId is looked up on first use, and
 * danId is created once in server().
 */
package com.synetix.joywok.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.GroupDetailActivity3;
import com.synetix.joywok.GroupSettingActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.RestServer;

@RunWith(RobolectricTestRunner.class)
public class GroupSettingsTest {
    private static RestServer server;
    /**
     * annId comes from the app's logged-in user, bobId from a server login, and danId from adding
     * an account.
     */
    private static String annId, bobId, danId;

    @BeforeClass
    public static void server() throws Exception {
        server = AppStart.server();
        // The null check adds the third account at most once while danId still holds its id.
        if (danId == null) danId = server.addAccount("dan@team.corp", "secret4", "Dan Roe");
        AppStart.reset();
    }

    @After
    public void reset() throws Exception {
        AppStart.reset();
    }

    /** Calls the server as a person would from their own phone. */
    private static String call(String path, String query) throws Exception {
        // Sends the query as a POST form body to the stub server, as another person's phone would.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(query.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // response body as one string.
            return sc.useDelimiter("\\A").next();
        }
    }

    private static String field(String json, String name) {
        // Finds the first "name": "value" pair whose value is a non-empty string, so
        // {"access_token":"t1"} gives t1; it gives null when there is no such pair.
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** Makes a group on the server as the person with the email, with the members given; returns its id. */
    private static String makeGroup(String email, String password, String name, String privacy, int addMember,
                                    String... members) throws Exception {
        String login = call("/api2/account/login", "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + password);
        // The token from the person's own login makes the group theirs and not the fixture
        // account's.
        String token = field(login, "access_token");
        StringBuilder uids = new StringBuilder("[");
        // Builds a JSON array of ids; a length above 1 means an id is already written, so a comma
        // goes first: members a and b give ["a","b"], and none give [].
        for (String m : members) uids.append(uids.length() > 1 ? "," : "").append('"').append(m).append('"');
        uids.append(']');
        call("/api2/groups/create", "access_token=" + token + "&name=" + URLEncoder.encode(name, "UTF-8") + "&privacy=" + privacy
                + "&add_member=" + addMember + "&member_uids=" + URLEncoder.encode(uids.toString(), "UTF-8"));
        // The create response is not read; the group is looked up by name in the server's records,
        // and the nanoTime in the name keeps it unique.
        return (String) groupById(null, name).get("id");
    }

    private static Map<String, Object> groupById(String id, String name) {
        for (Map<String, Object> g : server.records("d1", "groups")) {
            // Matches on id when one is given, otherwise on name, and returns the first match or
            // null.
            if (id != null ? id.equals(g.get("id")) : name.equals(g.get("name"))) return g;
        }
        return null;
    }

    private static Collection<?> members(String id) {
        // The raw _members collection of the group's record, for contains checks against user ids.
        return (Collection<?>) groupById(id, null).get("_members");
    }

    private static void loginAsAnn() throws Exception {
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        // The id comes from the app's session after login, so it is the id the server knows the
        // fixture account by.
        annId = com.synetix.joywok.http.JWDataHelper.shareDataHelper().getUser().id;
    }

    private static String uidOf(String email) throws Exception {
        // Takes the first id inside the JMUser object of the login response; the lazy [^}]* stops
        // at the first closing brace, so id must come before any nested object.
        Matcher m = Pattern.compile("\"JMUser\"\\s*:\\s*\\{[^}]*?\"id\"\\s*:\\s*\"([^\"]+)\"").matcher(
                call("/api2/account/login", "email=" + URLEncoder.encode(email, "UTF-8") + "&password=secret2"));
        return m.find() ? m.group(1) : null;
    }

    /** Opens the group's page and its settings through the page's menu, as a person does. */
    private static GroupSettingActivity settings(String gid, String name) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupDetailActivity3.class);
        // The group page takes the group id in its app_id extra.
        intent.putExtra("app_id", gid);
        GroupDetailActivity3 detail = AppStart.open(GroupDetailActivity3.class, intent);
        // Waits up to fifteen seconds for the page to show the group's name before using its menu.
        AppStart.waitUntil(() -> AppStart.texts(detail).contains(name), 15000);
        // Selecting action_group from the toolbar menu is what starts GroupSettingActivity.
        detail.onOptionsItemSelected(menuOf(detail).findItem(R.id.action_group));
        return AppStart.open(GroupSettingActivity.class, AppStart.waitForStart(GroupSettingActivity.class, 5000));
    }

    /** The options menu as the screen's toolbar holds it. */
    private static android.view.Menu menuOf(Activity a) {
        // Invalidating first makes the toolbar rebuild its menu before the menu is read.
        a.invalidateOptionsMenu();
        AppStart.idle();
        return toolbar(a.getWindow().getDecorView()).getMenu();
    }

    private static android.support.v7.widget.Toolbar toolbar(View v) {
        // Depth-first search that returns the first Toolbar in the view tree, or null when there
        // is none.
        if (v instanceof android.support.v7.widget.Toolbar) return (android.support.v7.widget.Toolbar) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.support.v7.widget.Toolbar t = toolbar(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps the grid tile (add or remove) drawn with the drawable. */
    private static void tapTile(GroupSettingActivity s, int drawable) {
        GridView grid = (GridView) s.findViewById(R.id.avatarList);
        int n = grid.getAdapter().getCount();
        for (int p = 0; p < n; p++) {
            JMUser u = (JMUser) grid.getAdapter().getItem(p);
            // Member tiles carry a user id; the add and remove tiles have no id and are told apart
            // only by their local_drawable.
            if (u.id == null && u.local_drawable == drawable) {
                grid.performItemClick(null, p, p);
                AppStart.idle();
                return;
            }
        }
        throw new AssertionError("no tile");
    }

    private static void pick(GroupSettingActivity s, String uid, String name) throws Exception {
        // The tile must have started the contact selector, checked by its class name.
        Intent asked = shadowOf(s).getNextStartedActivity();
        assertEquals(GlobalContactSelectorActivity.class.getName(), asked.getComponent().getClassName());
        GlobalContact c = new GlobalContact();
        c.id = uid;
        c.name = name;
        c.type = GlobalContact.CONTACT_TYPE_USER;
        ArrayList<GlobalContact> list = new ArrayList<>();
        list.add(c);
        // Hands back one user contact, as the selector would, under the extra_result_list key.
        shadowOf(s).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("extra_result_list", list));
        AppStart.idle();
    }

    @Test
    public void aMemberLeavesTheGroupFromItsSettings() throws Exception {
        loginAsAnn();
        // Bob makes a public group with add_member 2 and Ann as a member, so Ann is an ordinary
        // member and not its creator.
        String gid = makeGroup("bob@team.corp", "secret2", "Chess " + System.nanoTime(), "public", 2, annId);
        String name = (String) groupById(gid, null).get("name");
        assertTrue(members(gid).contains(annId));

        GroupSettingActivity s = settings(gid, name);
        s.findViewById(R.id.buttonQuit).performClick();
        AppStart.waitUntil(s::isFinishing, 10000);
        // Quitting closes the settings screen and removes Ann from the group's _members.
        assertFalse(members(gid).contains(annId));
    }

    @Test
    public void theCreatorRenamesTheGroupAndMutesItsNotices() throws Exception {
        loginAsAnn();
        String gid = makeGroup(AppStart.EMAIL, AppStart.PASSWORD, "Runners " + System.nanoTime(), "private", 1);
        String name = (String) groupById(gid, null).get("name");
        GroupSettingActivity s = settings(gid, name);

        s.findViewById(R.id.groupName).performClick();
        AppStart.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editTextName)).setText("Night Runners");
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.waitUntil(() -> "Night Runners".equals(groupById(gid, null).get("name")), 10000);
        assertTrue(AppStart.texts(s).contains("Night Runners"));

        SwitchCompat notice = (SwitchCompat) s.findViewById(R.id.switchNotification);
        assertTrue("notices are on for a new group", notice.isChecked());
        notice.performClick();
        // Turning notices off adds Ann's id to the group's _mute list, and turning them on again
        // removes it.
        AppStart.waitUntil(() -> ((Collection<?>) groupById(gid, null).get("_mute")).contains(annId), 10000);
        notice.performClick();
        AppStart.waitUntil(() -> !((Collection<?>) groupById(gid, null).get("_mute")).contains(annId), 10000);
    }

    @Test
    public void theCreatorMakesThePublicGroupPrivateFromThePrivacyChoices() throws Exception {
        loginAsAnn();
        String gid = makeGroup(AppStart.EMAIL, AppStart.PASSWORD, "Painters " + System.nanoTime(), "public", 2);
        GroupSettingActivity s = settings(gid, (String) groupById(gid, null).get("name"));
        assertTrue(AppStart.texts(s).contains(s.getString(R.string.group_public_msg1)));

        s.findViewById(R.id.groupNature).performClick();
        AppStart.idle();
        // The privacy choices open as a dialog whose attribute3 entry is the private option.
        View choice = ShadowDialog.getLatestDialog().findViewById(R.id.attribute3);
        assertEquals(s.getString(R.string.group_private_msg1), ((TextView) choice).getText().toString());
        choice.performClick();
        AppStart.waitUntil(() -> "private".equals(groupById(gid, null).get("privacy")), 10000);
        // Making the group private also stores add_member as 1 on the server.
        assertEquals(1, groupById(gid, null).get("add_member"));
        assertTrue(AppStart.texts(s).contains(s.getString(R.string.group_private_msg1)));
    }

    @Test
    public void theCreatorAddsAndRemovesMembers() throws Exception {
        loginAsAnn();
        if (bobId == null) bobId = uidOf("bob@team.corp");
        // Ann creates the group with Bob, so it starts with two members: the creator and Bob.
        String gid = makeGroup(AppStart.EMAIL, AppStart.PASSWORD, "Cooks " + System.nanoTime(), "private", 1, bobId);
        String name = (String) groupById(gid, null).get("name");
        GroupSettingActivity s = settings(gid, name);
        String two = String.format(s.getString(R.string.group_all_members), 2);
        assertTrue(AppStart.texts(s).contains(two));

        tapTile(s, R.drawable.member_add);
        // The add tile opens the contact selector, and Dan is handed back as the one picked.
        pick(s, danId, "Dan Roe");
        AppStart.waitUntil(() -> members(gid).contains(danId), 10000);
        // The member count on the screen goes from 2 to 3.
        assertTrue(AppStart.texts(s).contains(String.format(s.getString(R.string.group_all_members), 3)));

        tapTile(s, R.drawable.member_remove);
        // The remove tile also opens the selector, and picking Bob removes him while Dan stays, so
        // the count is back to 2.
        pick(s, bobId, "Bob Stone");
        AppStart.waitUntil(() -> !members(gid).contains(bobId), 10000);
        assertTrue(members(gid).contains(danId));
        assertTrue(AppStart.texts(s).contains(two));
    }
}

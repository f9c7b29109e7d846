package com.synetix.joywok.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMSpace;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** The stream's filter popup, and the space and topic timelines with their "post here". */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    @BeforeClass
    public static void server() throws Exception {
        AppStart.server();
    }

    @After
    public void closeDatabase() throws Exception {
        AppStart.reset();
    }

    private static Intent loginToMain() throws Exception {
        Activity login = AppStart.open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        AppStart.login(login, AppStart.EMAIL, AppStart.PASSWORD);
        return AppStart.waitForStart(MainActivity.class, 15000);
    }

    private static Map<String, Object> post(String content) throws Exception {
        for (Map<String, Object> p : AppStart.server().records("d1", "posts")) {
            if (content.equals(p.get("content"))) return p;
        }
        return null;
    }

    /** Writes text in the composer and sends it; waits until the server has it. */
    private static void compose(SnsPostActivity compose, String text) throws Exception {
        ((EditText) compose.findViewById(R.id.edit_text)).setText(text);
        compose.findViewById(R.id.buttonOK).performClick();
        AppStart.waitUntil(() -> post(text) != null, 15000);
        AppStart.waitUntil(compose::isFinishing, 5000);
    }

    private static void postFromStream(String text) throws Exception {
        compose(AppStart.open(SnsPostActivity.class, new Intent(RuntimeEnvironment.getApplication(), SnsPostActivity.class)), text);
    }

    @Test
    public void favoritesFilterShowsOnlyFavoritedPosts() throws Exception {
        String kept = "Keep this recipe " + System.nanoTime();
        String other = "Bus is late " + System.nanoTime();
        Intent toMain = loginToMain();
        postFromStream(kept);
        postFromStream(other);
        Map<String, Object> p = post(kept);
        @SuppressWarnings("unchecked")
        Set<String> favs = (Set<String>) p.get("_favs");
        favs.add((String) p.get("uid")); // Ann has this one among her favorites

        MainActivity main = AppStart.open(MainActivity.class, toMain);
        AppStart.settle(1500);
        assertTrue(StreamTest.shown(main).contains(other));
        main.findViewById(R.id.sns_filter).performClick();
        AppStart.idle();
        ListView filters = popupList(main);
        String[] names = main.getResources().getStringArray(R.array.sns_list);
        assertEquals(names.length, filters.getAdapter().getCount());
        filters.performItemClick(null, 5, 0); // "Favorites"
        AppStart.waitUntil(() -> !StreamTest.shown(main).contains(other) && StreamTest.shown(main).contains(kept), 15000);
        assertEquals(names[5], ((TextView) main.findViewById(R.id.sns_filter_title)).getText().toString());
    }

    @Test
    public void postHereInASpaceIsStoredInItAndListedOnlyThere() throws Exception {
        String inside = "Sketches for the lobby " + System.nanoTime();
        String outside = "Parking notice " + System.nanoTime();
        loginToMain();
        postFromStream(outside);
        JMSpace space = new JMSpace();
        space.space = "Design " + (System.nanoTime() % 10000);
        Intent toSpace = new Intent(RuntimeEnvironment.getApplication(), SnsClassificationActivity.class);
        toSpace.putExtra("JMSpace", space); // as the spaces list opens it
        SnsClassificationActivity screen = AppStart.open(SnsClassificationActivity.class, toSpace);
        AppStart.settle(1000);
        assertEquals(space.space, ((TextView) screen.findViewById(R.id.textViewTitle)).getText().toString());
        screen.findViewById(R.id.layout_send_sns).performClick();
        Intent toCompose = AppStart.waitForStart(SnsPostActivity.class, 2000);
        compose(AppStart.open(SnsPostActivity.class, toCompose), inside);
        assertEquals(space.space, post(inside).get("space"));

        SnsClassificationActivity again = AppStart.open(SnsClassificationActivity.class, toSpace);
        AppStart.waitUntil(() -> listed(again).contains(inside), 15000);
        assertFalse(listed(again).contains(outside));
    }

    @Test
    public void topicSpanOpensTheTopicTimelineAndPostHereCarriesTheTopic() throws Exception {
        String topic = "Picnic" + (System.nanoTime() % 100000);
        String outside = "Printer is fixed " + System.nanoTime();
        loginToMain();
        postFromStream(outside);
        postFromStream("#" + topic + "# who brings the blanket");
        Intent toTopic = new Intent(RuntimeEnvironment.getApplication(), SnsClassificationActivity.class);
        toTopic.putExtra("JMTopic", topic); // as a #topic# span in a post opens it
        SnsClassificationActivity screen = AppStart.open(SnsClassificationActivity.class, toTopic);
        AppStart.settle(1500);
        assertEquals("#" + topic + "#", ((TextView) screen.findViewById(R.id.textViewTitle)).getText().toString());
        screen.findViewById(R.id.layout_send_sns).performClick();
        SnsPostActivity compose = AppStart.open(SnsPostActivity.class, AppStart.waitForStart(SnsPostActivity.class, 2000));
        EditText edit = compose.findViewById(R.id.edit_text);
        assertEquals("#" + topic + "# ", edit.getText().toString());
        String text = edit.getText() + "I bring two";
        compose(compose, text);

        SnsClassificationActivity again = AppStart.open(SnsClassificationActivity.class, toTopic);
        AppStart.waitUntil(() -> listed(again).contains(text), 15000);
        List<String> seen = listed(again);
        assertTrue(seen.toString(), seen.contains("#" + topic + "# who brings the blanket"));
        assertFalse(seen.contains(outside));
    }

    /** The posts the timeline lists, top to bottom. */
    private static List<String> listed(Activity a) {
        StreamTest.shown(a);
        android.widget.ListAdapter rows = ((ListView) a.findViewById(R.id.listView)).getAdapter();
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            Object item = rows.getItem(i);
            if (item instanceof com.synetix.joywok.data.JMActiveStream) out.add(((com.synetix.joywok.data.JMActiveStream) item).content);
        }
        return out;
    }

    /** The list of the popup window the screen shows. */
    private static ListView popupList(Activity a) {
        ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
        for (View root : wm.getViews()) {
            ListView l = findList(root);
            if (l != null && root != a.getWindow().getDecorView()) return l;
        }
        throw new AssertionError("no popup list is shown");
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView r = findList(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }
}

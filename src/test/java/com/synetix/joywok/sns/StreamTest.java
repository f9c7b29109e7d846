package com.synetix.joywok.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {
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

    /** Lays the screen out at phone size (so lists build their rows) and returns its texts. */
    static List<String> shown(Activity a) {
        android.view.View root = a.getWindow().getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return AppStart.texts(a);
    }

    @Test
    public void postedMessageIsStoredAndShownInTheStream() throws Exception {
        Intent toMain = loginToMain();
        SnsPostActivity compose = AppStart.open(SnsPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SnsPostActivity.class));
        String text = "Lunch at noon " + System.nanoTime();
        ((EditText) compose.findViewById(R.id.edit_text)).setText(text);
        compose.findViewById(R.id.buttonOK).performClick();
        AppStart.waitUntil(() -> post(text) != null, 15000);
        AppStart.waitUntil(compose::isFinishing, 5000);
        assertEquals("public", post(text).get("share"));

        MainActivity main = AppStart.open(MainActivity.class, toMain);
        AppStart.settle(2000);
        List<String> seen = shown(main);
        System.out.println("STREAM " + seen);
        assertTrue(seen.toString(), seen.contains(text));
    }
}

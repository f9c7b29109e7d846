package com.synetix.joywok.schedu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.github.clans.fab.FloatingActionButton;
import com.synetix.joywok.AppStart;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.schedu.ScheduleCreateActivity;
import com.synetix.joywok.activity.shortcut.TodayScheduActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.task.TasksTest;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    @BeforeClass
    public static void server() throws Exception {
        AppStart.server();
    }

    @After
    public void closeDatabase() throws Exception {
        AppStart.reset();
    }

    private static Intent today() {
        return new Intent(RuntimeEnvironment.getApplication(), TodayScheduActivity.class);
    }

    private static Map<String, Object> stored(String title) throws Exception {
        for (Map<String, Object> s : AppStart.server().records("d1", "schedules")) if (title.equals(s.get("title"))) return s;
        return null;
    }

    @Test
    public void scheduleAddedFromTodayShowsInTodaysListAtOnce() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        Preferences.saveBoolean("has_show_today_schedu", true);
        TodayScheduActivity today = AppStart.open(TodayScheduActivity.class, today());
        AppStart.settle(1000);
        ViewGroup fam = (ViewGroup) today.findViewById(R.id.floatmenu);
        for (int i = 0; i < fam.getChildCount(); i++) {
            if (fam.getChildAt(i) instanceof FloatingActionButton) fam.getChildAt(i).performClick();
        }
        Intent toCreate = shadowOf(today).getNextStartedActivity();
        assertNotNull("the floating button opens the form", toCreate);
        assertEquals(ScheduleCreateActivity.class.getName(), toCreate.getComponent().getClassName());

        ScheduleCreateActivity create = AppStart.open(ScheduleCreateActivity.class, toCreate);
        ((EditText) create.findViewById(R.id.et_input)).setText("Dentist visit");
        create.findViewById(R.id.buttonOK).performClick();
        AppStart.waitUntil(() -> stored("Dentist visit") != null, 10000);
        AppStart.waitUntil(create::isFinishing, 5000);
        Map<String, Object> s = stored("Dentist visit");
        assertEquals(3600, ((Number) s.get("end_time")).longValue() - ((Number) s.get("start_time")).longValue());
        AppStart.waitUntil(() -> AppStart.texts(today).contains("Dentist visit"), 10000);
    }

    @Test
    public void emptyTitleIsRefusedWithoutARequest() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        int before = AppStart.server().records("d1", "schedules").size();
        ScheduleCreateActivity create = AppStart.open(ScheduleCreateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScheduleCreateActivity.class));
        ((EditText) create.findViewById(R.id.et_input)).setText("   ");
        create.findViewById(R.id.buttonOK).performClick();
        AppStart.settle(500);
        assertEquals(create.getString(R.string.schedu_create_content_none), ShadowToast.getTextOfLatestToast());
        assertEquals(before, AppStart.server().records("d1", "schedules").size());
        assertTrue(!create.isFinishing());
    }
}

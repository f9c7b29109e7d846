/*
 * Covers the today screen and the schedule form against the test server: creating schedules, their
 * stored times and reminders, an empty title, all-day entries, tasks and events on the day list, a
 * deleted task, and fragment counts across recreation. Stored records are read back by title from
 * the server's d1 schedules. dayList fetches the list for any date directly through
 * ScheduleReq.scheduList2, without going through a screen. Picker screens are not opened; their
 * results are handed to the form with receiveResult.
 */
package com.synetix.joywok.schedu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.github.clans.fab.FloatingActionButton;
import com.synetix.joywok.AppStart;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.schedu.ScheduleCreateActivity;
import com.synetix.joywok.app.event.CreateEventActivity;
import com.synetix.joywok.app.event.EventActivity;
import com.synetix.joywok.contact.selector.TimePickerActivity2;
import com.synetix.joywok.data.JMScheduRemind;
import com.synetix.joywok.data.JMSchedule;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.SchedusWrap;
import com.synetix.joywok.net.ScheduleReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.task.TaskDetailActivity;
import com.synetix.joywok.activity.shortcut.TodayScheduActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.task.TasksTest;
import com.synetix.joywok.util.TimeUtil;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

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

    /**
     * A bare intent for the today screen; whether it opens on the welcome page depends on the
     * has_show_today_schedu preference, which todayScreen sets.
     */
    private static Intent today() {
        return new Intent(RuntimeEnvironment.getApplication(), TodayScheduActivity.class);
    }

    private static Map<String, Object> stored(String title) throws Exception {
        // Returns the first d1 schedule with this title, or null until one is stored.
        for (Map<String, Object> s : AppStart.server().records("d1", "schedules")) if (title.equals(s.get("title"))) return s;
        return null;
    }

    private static TodayScheduActivity todayScreen() throws Exception {
        Preferences.saveBoolean("has_show_today_schedu", true);
        TodayScheduActivity today = AppStart.open(TodayScheduActivity.class, today());
        AppStart.settle(1500);
        return today;
    }

    @Test
    public void scheduleAddedFromTodayShowsInTodaysListAtOnce() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        // No intro flag is set here, so the screen shows its welcome page, whose bt_use button
        // starts the today screen again.
        TodayScheduActivity welcome = AppStart.open(TodayScheduActivity.class, today());
        welcome.findViewById(R.id.bt_use).performClick();
        Intent again = shadowOf(welcome).getNextStartedActivity();
        assertEquals("the welcome page's button opens the day lists", TodayScheduActivity.class.getName(), again.getComponent().getClassName());
        TodayScheduActivity today = AppStart.open(TodayScheduActivity.class, again);
        AppStart.settle(1000);
        ViewGroup fam = (ViewGroup) today.findViewById(R.id.floatmenu);
        // Clicks every FloatingActionButton in the floating menu; the first intent in the started
        // queue must be the create form.
        for (int i = 0; i < fam.getChildCount(); i++) {
            if (fam.getChildAt(i) instanceof FloatingActionButton) fam.getChildAt(i).performClick();
        }
        Intent toCreate = shadowOf(today).getNextStartedActivity();
        assertNotNull("the floating button opens the form", toCreate);
        assertEquals(ScheduleCreateActivity.class.getName(), toCreate.getComponent().getClassName());

        ScheduleCreateActivity create = AppStart.open(ScheduleCreateActivity.class, toCreate);
        ((EditText) create.findViewById(R.id.et_input)).setText("Dentist visit");
        create.findViewById(R.id.lay_remind).performClick();
        // Hands back a reminder of time 15, unit 2 as the remind picker's result.
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("select_remind", new JMScheduRemind(15, 2)));
        create.findViewById(R.id.buttonOK).performClick();
        AppStart.waitUntil(() -> stored("Dentist visit") != null, 10000);
        AppStart.waitUntil(create::isFinishing, 5000);
        Map<String, Object> s = stored("Dentist visit");
        // Stored times are in seconds, and a form whose times were left untouched ends one hour,
        // 3600 seconds, after it starts.
        assertEquals(3600, ((Number) s.get("end_time")).longValue() - ((Number) s.get("start_time")).longValue());
        Map<?, ?> remind = (Map<?, ?>) ((List<?>) s.get("remind")).get(0);
        // The reminder is stored as the first entry of a remind list, with time and unit kept as
        // given.
        assertEquals(15, remind.get("time"));
        assertEquals(2, remind.get("unit"));
        // The today screen opened before the form shows the new schedule without being reopened.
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
        // The schedule count matches the count before the tap, so nothing was saved, and the form
        // stays open.
        assertEquals(before, AppStart.server().records("d1", "schedules").size());
        assertTrue(!create.isFinishing());
    }

    @Test
    public void anAllDayEntryOfTomorrowIsNotOnToday() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        ScheduleCreateActivity create = AppStart.open(ScheduleCreateActivity.class, new Intent(RuntimeEnvironment.getApplication(), ScheduleCreateActivity.class));
        ((android.support.v7.widget.SwitchCompat) create.findViewById(R.id.sw_all_day)).setChecked(true);
        create.findViewById(R.id.tv_start).performClick();
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(TimePickerActivity2.PICKER_RESULT, System.currentTimeMillis() + 86400000L));
        ((EditText) create.findViewById(R.id.et_input)).setText("Moving day");
        create.findViewById(R.id.buttonOK).performClick();
        AppStart.waitUntil(() -> stored("Moving day") != null, 10000);

        long todayStart = TimeUtil.getDayBeginTime(System.currentTimeMillis());
        // dayList asks the server for today's 24 hours and for the 24 hours after; the entry
        // appears only in the second.
        assertFalse(dayList(todayStart).contains("Moving day"));
        assertTrue("it is on the next day", dayList(todayStart + 86400000L).contains("Moving day"));
    }

    @Test
    public void todaysListShowsTheTasksDueAndTheEventsOfTheDay() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        // The task is due now, with its due time passed as Unix seconds in a string.
        String task = TasksTest.createdTask("Send the invoices", String.valueOf(System.currentTimeMillis() / 1000));
        CreateEventActivity event = AppStart.open(CreateEventActivity.class, new Intent(RuntimeEnvironment.getApplication(), CreateEventActivity.class));
        AppStart.settle(1000);
        ((EditText) event.findViewById(R.id.et_theme)).setText("Launch party");
        ((EditText) event.findViewById(R.id.et_agenda)).setText("Cake");
        ((EditText) event.findViewById(R.id.editText_event_address_value)).setText("Hall");
        event.findViewById(R.id.layout_event_date).performClick();
        // The event starts two minutes from now and ends one day later, so it covers today.
        long start = System.currentTimeMillis() + 120000L;
        shadowOf(event).receiveResult(shadowOf(event).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("result_start_date", start).putExtra("result_end_date", start + 86400000L));
        event.findViewById(R.id.buttonOK).performClick();
        // Waits up to 15000 ms for the event screen that starts after OK, which shows the event
        // was saved.
        AppStart.waitForStart(EventActivity.class, 15000);

        TodayScheduActivity today = todayScreen();
        AppStart.waitUntil(() -> AppStart.texts(today).containsAll(Arrays.asList("Send the invoices", "Launch party")), 10000);
        // The view showing the title is found by its text; the loop below climbs its parents to
        // the first one with a click listener, the row.
        View row = AppStart.find(today.getWindow().getDecorView(), "Send the invoices");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        Intent toTask = shadowOf(today).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), toTask.getComponent().getClassName());
        // The row opens the task's detail screen with the task's id as app_id.
        assertEquals(task, toTask.getStringExtra("app_id"));
    }

    @Test
    public void aDeletedTaskLeavesTheDayListThatCachedIt() throws Exception {
        AppStart.signIn("bob@team.corp", "secret2"); // nothing else is on Bob's day
        String task = TasksTest.createdTask("Water the plants", String.valueOf(System.currentTimeMillis() / 1000));
        TodayScheduActivity first = todayScreen();
        AppStart.waitUntil(() -> AppStart.texts(first).contains("Water the plants"), 10000);
        // The task is deleted on the server after the first today screen showed it; a second today
        // screen must leave it out, even if the first screen's data was kept.
        TasksTest.deleted(task);
        TodayScheduActivity again = todayScreen();
        assertFalse(AppStart.texts(again).contains("Water the plants"));
    }

    @Test
    public void turningThePhoneKeepsOneFragmentForEachPageOfTheDayLists() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        Preferences.saveBoolean("has_show_today_schedu", true);
        // setup() takes the activity through create, start and resume; the fragment count is taken
        // once it has settled.
        org.robolectric.android.controller.ActivityController<TodayScheduActivity> c = org.robolectric.Robolectric.buildActivity(TodayScheduActivity.class, today()).setup();
        AppStart.settle(1000);
        int pages = c.get().getSupportFragmentManager().getFragments().size();
        // recreate() destroys and rebuilds the activity as a configuration change does; the count
        // must not change, so restored fragments are not joined by new copies.
        c.recreate();
        AppStart.settle(1000);
        assertEquals(pages, c.get().getSupportFragmentManager().getFragments().size());
    }

    /** The titles the day list request answers for the day that starts at dayStart (ms). */
    private static List<String> dayList(long dayStart) throws Exception {
        // Shares the answer between the request callback and the polling lambda; it stays null
        // until onSuccess runs, so a failed request only ends in the 10000 ms wait.
        AtomicReference<List<String>> titles = new AtomicReference<>();
        // Times go in seconds: the window runs from dayStart/1000 to 86400 seconds later, one day.
        ScheduleReq.scheduList2(RuntimeEnvironment.getApplication(), 0, (int) (dayStart / 1000), (int) (dayStart / 1000) + 86400, null,
                new BaseReqCallback<SchedusWrap>() {
                    public void onSuccess(BaseWrap wrap) {
                        List<String> t = new ArrayList<>();
                        // Only the titles of the returned schedules are kept.
                        for (JMSchedule one : ((SchedusWrap) wrap).schedus) t.add(one.title);
                        titles.set(t);
                    }
                    public Class getWrapClass() { return SchedusWrap.class; }
                });
        AppStart.waitUntil(() -> titles.get() != null, 10000);
        return titles.get();
    }
}

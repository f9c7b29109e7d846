/*
 * Drives the schedule form, the calendar picker, the calendar list, the time picker and the
 * shared-schedule screen under Robolectric, then checks both the screens' text and the records the
 * test server stored. A screen that returns a result is opened separately from the intent its
 * caller started. Its result intent is then handed back to the caller with receiveResult, because
 * the two activities are not linked. RecyclerView rows exist only after a layout pass, so every
 * wait for a row lays the window out again before searching it.
 */
package com.synetix.joywok.schedu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.schedu.AddSharedScheduleActivity;
import com.synetix.joywok.activity.schedu.CalendarListActivity;
import com.synetix.joywok.activity.schedu.CalendarSelectActivity;
import com.synetix.joywok.activity.schedu.ScheduleCreateActivity;
import com.synetix.joywok.activity.shortcut.TodayScheduActivity;
import com.synetix.joywok.contact.selector.TimePickerActivity2;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.task.TasksTest;
import com.synetix.joywok.util.TimeUtil;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

/** Calendars a schedule belongs to, picking its times, and adding a schedule someone shared. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    @BeforeClass
    public static void server() throws Exception {
        AppStart.server();
    }

    @After
    public void closeDatabase() throws Exception {
        AppStart.reset();
    }

    private static Map<String, Object> stored(String title) throws Exception {
        // Scans every schedule the server holds under d1 and returns the first whose title
        // matches, or null; tests poll it with waitUntil until the save has landed, so each test
        // uses its own title.
        for (Map<String, Object> s : AppStart.server().records("d1", "schedules")) if (title.equals(s.get("title"))) return s;
        return null;
    }

    private static ScheduleCreateActivity form() {
        // A bare intent leaves the form's default times in place; another test relies on that
        // default landing on today's list.
        return AppStart.open(ScheduleCreateActivity.class, new Intent(RuntimeEnvironment.getApplication(), ScheduleCreateActivity.class));
    }

    /** The row of the list that shows the text, or null. */
    private static View rowWith(RecyclerView list, String text) {
        // getChildCount counts only the rows the RecyclerView has laid out, not every adapter
        // item, so callers run layout() first, and a row beyond the 1920-pixel window is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    private static boolean has(View v, String text) {
        // Depth-first search for a TextView whose whole text equals the argument; a partial match
        // does not count, so rows are looked up by their exact displayed text.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        // Forces a measure and layout at a fixed 1080 by 1920 size; without this pass the
        // RecyclerView binds no child rows and rowWith finds nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static long at(int daysFromNow, int hour, int minute) {
        // Only the hour and minute are set, so seconds and milliseconds stay those of the current
        // time and results are compared to the minute. For example, at(2, 9, 30) is the day after
        // tomorrow at 09:30 plus the current seconds, and adding days rolls over month ends.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromNow);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void scheduleGoesToTheCalendarPickedFromMyCalendars() throws Exception {
        AppStart.signIn("bob@team.corp", "secret2"); // Bob: Ann's today list stays as other tests expect it
        ScheduleCreateActivity create = form();
        create.findViewById(R.id.lay_schedu_belong).performClick();
        // Tapping the belongs-to row starts the calendar picker; only its intent is recorded, so
        // the picker is opened by hand from that intent below.
        Intent toSelect = shadowOf(create).getNextStartedActivity();
        assertEquals(CalendarSelectActivity.class.getName(), toSelect.getComponent().getClassName());

        CalendarSelectActivity select = AppStart.open(CalendarSelectActivity.class, toSelect);
        RecyclerView list = (RecyclerView) select.findViewById(R.id.recycler_view);
        // Lays out again on every poll because rows appear only once the calendar list has loaded
        // and a new layout pass binds them.
        AppStart.waitUntil(() -> { layout(select); return rowWith(list, "Bob Stone") != null; }, 10000);
        assertTrue("my calendars have their header", AppStart.texts(select).contains(select.getString(R.string.calendar_yours)));
        // Bob handles no one else's calendar in this test, so the handled-calendars header must be
        // absent.
        assertFalse("no handled calendars, no header", AppStart.texts(select).contains(select.getString(R.string.calendar_your_handle)));
        rowWith(list, "Bob Stone").performClick();
        // Picking a row ends the picker at once with RESULT_OK.
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

        // Hands the picker's result intent to the form as the reply to the intent the form
        // started, which is how the form learns the chosen calendar.
        shadowOf(create).receiveResult(toSelect, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals("Bob Stone", ((TextView) create.findViewById(R.id.tv_schedu_belong)).getText().toString());
        ((EditText) create.findViewById(R.id.et_input)).setText("Quarterly review");
        create.findViewById(R.id.buttonOK).performClick();
        AppStart.waitUntil(() -> stored("Quarterly review") != null, 10000);
        // The saved schedule's calendar_id must be that of the calendar owned by the signed-in
        // user, found by calendarOf.
        assertEquals(calendarOf(JWDataHelper.shareDataHelper().getUser().id), stored("Quarterly review").get("calendar_id"));
    }

    private static String calendarOf(String uid) throws Exception {
        // Returns the id of the first calendar whose user map carries this id, or null; the user
        // field is cast to a map.
        for (Map<String, Object> c : AppStart.server().records("d1", "calendars")) if (uid.equals(((Map<?, ?>) c.get("user")).get("id"))) return (String) c.get("id");
        return null;
    }

    @Test
    public void aCalendarIHandleIsListedAndTakesTheSchedule() throws Exception {
        AppStart.signIn("bob@team.corp", "secret2");
        // Signing in as Bob here only serves to learn his user id before the test switches to the
        // default account.
        String bob = JWDataHelper.shareDataHelper().getUser().id;
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        AppStart.server().handleCalendars("d1", bob, JWDataHelper.shareDataHelper().getUser().id); // Ann keeps Bob's calendar
        ScheduleCreateActivity create = form();
        create.findViewById(R.id.lay_schedu_belong).performClick();
        Intent toSelect = shadowOf(create).getNextStartedActivity();
        CalendarSelectActivity select = AppStart.open(CalendarSelectActivity.class, toSelect);
        RecyclerView list = (RecyclerView) select.findViewById(R.id.recycler_view);
        // The handled row's title is calendar_handled_title filled with Bob's name for both
        // arguments, so it matches the row's exact text.
        String bobs = select.getString(R.string.calendar_handled_title, "Bob Stone", "Bob Stone");
        AppStart.waitUntil(() -> { layout(select); return rowWith(list, bobs) != null; }, 10000);
        assertTrue(AppStart.texts(select).contains(select.getString(R.string.calendar_your_handle)));
        rowWith(list, bobs).performClick();

        shadowOf(create).receiveResult(toSelect, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        ((EditText) create.findViewById(R.id.et_input)).setText("Budget call");
        create.findViewById(R.id.buttonOK).performClick();
        AppStart.waitUntil(() -> stored("Budget call") != null, 10000);
        // Although Ann created it, the schedule is stored under Bob's calendar, and the final
        // check signs in as Bob to find it on his today list.
        assertEquals(calendarOf(bob), stored("Budget call").get("calendar_id"));
        AppStart.signIn("bob@team.corp", "secret2");
        assertTrue("the calendar's owner sees it", AppStart.texts(today()).contains("Budget call"));
    }

    @Test
    public void todayOpensAgainOnceEveryCalendarIsHidden() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        CalendarListActivity cal = AppStart.open(CalendarListActivity.class, new Intent(RuntimeEnvironment.getApplication(), CalendarListActivity.class));
        RecyclerView list = (RecyclerView) cal.findViewById(R.id.recycler_view);
        AppStart.waitUntil(() -> { layout(cal); return rowWith(list, "Ann Lee") != null; }, 10000);
        // The hide-all row is found by its label like any calendar row; the OK button that saves
        // the choice sits in the toolbar menu item's action view, so it is reached through the
        // menu.
        rowWith(list, cal.getString(R.string.schedu_list_hide_all)).performClick();
        ((android.support.v7.widget.Toolbar) cal.findViewById(R.id.toolbar)).getMenu().findItem(R.id.itemOK).getActionView()
                .findViewById(R.id.buttonOK).performClick();
        Activity a = today();
        // With every calendar hidden, the today screen shows the group empty-state text.
        assertTrue(AppStart.texts(a).contains(a.getString(R.string.today_empty_desc_group)));
    }

    @Test
    public void calendarListShowsColleaguesCalendarsAndHidingOneHidesItsSchedules() throws Exception {
        AppStart.signIn("bob@team.corp", "secret2");
        ScheduleCreateActivity create = form(); // starts within the hour: on today's list
        ((EditText) create.findViewById(R.id.et_input)).setText("Design review");
        create.findViewById(R.id.buttonOK).performClick();
        AppStart.waitUntil(() -> stored("Design review") != null, 10000);

        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        // Opens the shared screen for Bob's schedule by passing its server id as app_id.
        AddSharedScheduleActivity shared = AppStart.open(AddSharedScheduleActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AddSharedScheduleActivity.class).putExtra("app_id", (String) stored("Design review").get("id")));
        AppStart.waitUntil(() -> AppStart.texts(shared).contains("Design review"), 10000);
        shared.findViewById(R.id.lay_add_schedu).performClick();
        // _added is the server's set of users who added the schedule; a size of 1 confirms Ann's
        // add landed before today's list is read.
        AppStart.waitUntil(() -> ((java.util.Set<?>) stored("Design review").get("_added")).size() == 1, 10000);
        Activity before = today();
        AppStart.waitUntil(() -> AppStart.texts(before).contains("Design review"), 10000);

        CalendarListActivity cal = AppStart.open(CalendarListActivity.class, new Intent(RuntimeEnvironment.getApplication(), CalendarListActivity.class));
        RecyclerView list = (RecyclerView) cal.findViewById(R.id.recycler_view);
        String bobs = cal.getString(R.string.calendar_handled_title, "Bob Stone", "Bob Stone");
        AppStart.waitUntil(() -> { layout(cal); return rowWith(list, bobs) != null; }, 10000);
        // Ann's list now has a colleague header holding Bob's calendar alongside her own.
        assertTrue(AppStart.texts(cal).contains(cal.getString(R.string.schedu_list_colleague)));
        assertTrue("Ann's own calendar is listed", rowWith(list, "Ann Lee") != null);
        // Tapping Bob's row and confirming with OK hides his calendar and closes the list.
        rowWith(list, bobs).performClick();
        ((android.support.v7.widget.Toolbar) cal.findViewById(R.id.toolbar)).getMenu().findItem(R.id.itemOK).getActionView()
                .findViewById(R.id.buttonOK).performClick();
        assertTrue(cal.isFinishing());

        // The schedule seen on today's list before the change is gone from a freshly opened today
        // screen.
        assertFalse("the hidden calendar's schedule is left out", AppStart.texts(today()).contains("Design review"));
    }

    private static Activity today() throws Exception {
        // Marks the intro as shown so the screen opens on its day lists; ScheduleTest's first test
        // opens it without setting this flag and gets the welcome page.
        com.synetix.joywok.dao.Preferences.saveBoolean("has_show_today_schedu", true);
        Activity a = AppStart.open(TodayScheduActivity.class, new Intent(RuntimeEnvironment.getApplication(), TodayScheduActivity.class));
        AppStart.settle(2000);
        return a;
    }

    @Test
    public void pickedStartTimeMovesTheFinishAndAnEarlierFinishIsRefused() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        ScheduleCreateActivity create = form();
        create.findViewById(R.id.tv_start).performClick();
        Intent toPicker = shadowOf(create).getNextStartedActivity();
        assertEquals(TimePickerActivity2.class.getName(), toPicker.getComponent().getClassName());

        TimePickerActivity2 picker = AppStart.open(TimePickerActivity2.class, toPicker);
        // The picker shows its date dialog first and, once a date is set, the time dialog; each is
        // checked by its fragment tag.
        assertNotNull("the date dialog shows", picker.getSupportFragmentManager().findFragmentByTag(TimePickerActivity2.DATEPICKER_TAG));
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(at(2, 9, 30));
        // The dialog callbacks are called directly with the date's fields; Calendar.MONTH is
        // zero-based, the same convention DatePickerDialog uses.
        picker.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        AppStart.idle();
        assertNotNull("then the time dialog", picker.getSupportFragmentManager().findFragmentByTag(TimePickerActivity2.TIMEPICKER_TAG));
        picker.onTimeSet(null, 9, 30);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        long start = shadowOf(picker).getResultIntent().getLongExtra(TimePickerActivity2.PICKER_RESULT, 0);
        // Compared in whole minutes, since at() keeps the current seconds: both values divided by
        // 60000 must agree.
        assertEquals(at(2, 9, 30) / 60000, start / 60000);

        shadowOf(create).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        String fmt = create.getString(R.string.schedu_create_time_fromat_1);
        // The start label shows the picked time in the schedu_create_time_fromat_1 format, and the
        // finish label moves to exactly one hour, 3600000 ms, later.
        assertEquals(TimeUtil.fromatMillisecond(fmt, start), ((TextView) create.findViewById(R.id.tv_start)).getText().toString());
        assertEquals("the finish follows one hour after", TimeUtil.fromatMillisecond(fmt, start + 3600000L),
                ((TextView) create.findViewById(R.id.tv_finish)).getText().toString());

        create.findViewById(R.id.tv_finish).performClick();
        Intent toFinish = shadowOf(create).getNextStartedActivity();
        // A finish one hour before the start is fed in as a picker result; the form refuses it
        // with a toast.
        shadowOf(create).receiveResult(toFinish, Activity.RESULT_OK, new Intent().putExtra(TimePickerActivity2.PICKER_RESULT, start - 3600000L));
        assertEquals(create.getString(R.string.calendar_endtime_warn), ShadowToast.getTextOfLatestToast());

        ((EditText) create.findViewById(R.id.et_input)).setText("Board meeting");
        create.findViewById(R.id.buttonOK).performClick();
        AppStart.waitUntil(() -> stored("Board meeting") != null, 10000);
        Map<String, Object> s = stored("Board meeting");
        // The server keeps seconds, start/1000 with the milliseconds truncated, and an end 3600
        // seconds later, so the refused finish left the one-hour finish unchanged.
        assertEquals(start / 1000, ((Number) s.get("start_time")).longValue());
        assertEquals(start / 1000 + 3600, ((Number) s.get("end_time")).longValue());
    }

    @Test
    public void aPastDayIsRefusedWhenTheTimeMustBeAhead() throws Exception {
        // LIMIT_GREATER_THAN_CURRENT_TIME restricts the picker to times after now; the picker
        // alone needs no sign-in.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), TimePickerActivity2.class)
                .putExtra(TimePickerActivity2.LIMIT_TYPE, TimePickerActivity2.LIMIT_GREATER_THAN_CURRENT_TIME);
        TimePickerActivity2 picker = AppStart.open(TimePickerActivity2.class, in);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(at(-2, 12, 0));
        // A date two days back is refused at the date step already: a toast, then the picker
        // finishes with RESULT_CANCELED.
        picker.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        assertEquals(picker.getString(R.string.time_picker_error_msg_more_today), ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void aSharedScheduleIsAddedToMyCalendarOnce() throws Exception {
        AppStart.signIn("bob@team.corp", "secret2");
        ScheduleCreateActivity create = form();
        create.findViewById(R.id.tv_start).performClick(); // in three days, off the today list of other tests
        // Sets the start by handing the form a picker result directly, without opening the picker.
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(TimePickerActivity2.PICKER_RESULT, at(3, 12, 0)));
        ((EditText) create.findViewById(R.id.et_input)).setText("Team lunch");
        create.findViewById(R.id.buttonOK).performClick();
        AppStart.waitUntil(() -> stored("Team lunch") != null, 10000);
        String id = (String) stored("Team lunch").get("id");

        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        String ann = JWDataHelper.shareDataHelper().getUser().id;
        AddSharedScheduleActivity shared = AppStart.open(AddSharedScheduleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddSharedScheduleActivity.class).putExtra("app_id", id));
        AppStart.waitUntil(() -> AppStart.texts(shared).contains("Team lunch"), 10000);
        View add = shared.findViewById(R.id.lay_add_schedu);
        // Before the add, the add row is visible.
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        TextView state = (TextView) shared.findViewById(R.id.lay_add_schedu_text);
        // The label turns to the add-success text once the add completes, and the server's _added
        // set then holds Ann's id.
        AppStart.waitUntil(() -> shared.getString(R.string.schedu_add_shared_add_success).equals(state.getText().toString()), 10000);
        assertTrue(((java.util.Set<?>) stored("Team lunch").get("_added")).contains(ann));

        AddSharedScheduleActivity again = AppStart.open(AddSharedScheduleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddSharedScheduleActivity.class).putExtra("app_id", id));
        TextView state2 = (TextView) again.findViewById(R.id.lay_add_schedu_text);
        AppStart.waitUntil(() -> again.getString(R.string.schedu_add_shared_add_success).equals(state2.getText().toString()), 10000);
        // Reopening the same shared schedule shows the success text without a tap, and the add row
        // is no longer clickable, so the schedule is added only once.
        assertFalse("already added: nothing to press", again.findViewById(R.id.lay_add_schedu).isClickable());
    }
}

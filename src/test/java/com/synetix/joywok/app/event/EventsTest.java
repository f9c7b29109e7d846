/*
 * Drives the event screens end to end under Robolectric against a stub server started once per
 * class, and checks results by reading the event records the server stored for domain "d1". Each
 * test signs in, fills the create form through filledForm and submits it, then waits for the event
 * page to start before it reads records back. filledForm never runs the date span picker: it hands
 * the form a picker result directly. The tests cover a stored public event, refusal of a past
 * start, joining and declining, what the list shows and its search, a new event placed at the top
 * of the list, and a finish time picked while the picker is recreated.
 */
package com.synetix.joywok.app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.common.SetDateSpanActivity;
import com.synetix.joywok.contact.selector.TimePickerActivity2;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * Starts the stub server once before any test in the class; helpers later call
     * AppStart.server() again to read what it stored.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppStart.server();
    }

    @After
    public void closeDatabase() throws Exception {
        AppStart.reset();
    }

    /**
     * Scans every stored event record of domain "d1" and returns the first whose "name" equals the
     * argument, or null when none does; tests use the null to prove a refused event never reached
     * the server. Calling name.equals keeps a record without a name from throwing.
     */
    private static Map<String, Object> event(String name) throws Exception {
        for (Map<String, Object> e : AppStart.server().records("d1", "events")) if (name.equals(e.get("name"))) return e;
        return null;
    }

    /** Fills the create form as a person does and returns it; the date comes back from the span picker. */
    private static CreateEventActivity filledForm(String name, long start, long end) throws Exception {
        return filledForm(new Intent(RuntimeEnvironment.getApplication(), CreateEventActivity.class), name, start, end);
    }

    /**
     * Opens the form from the given intent, so a caller can pass the intent the list's add button
     * started and later hand the form's result back to that list.
     */
    private static CreateEventActivity filledForm(Intent open, String name, long start, long end) throws Exception {
        CreateEventActivity create = AppStart.open(CreateEventActivity.class, open);
        AppStart.settle(1000); // the covers answer brings the default cover
        ((EditText) create.findViewById(R.id.et_theme)).setText(name);
        ((EditText) create.findViewById(R.id.et_agenda)).setText("Talks, then lunch");
        ((EditText) create.findViewById(R.id.editText_event_address_value)).setText("Room 4");
        // Clicking the date row must start the picker; getNextStartedActivity takes that intent
        // off the shadow's queue, so later calls see only newer starts.
        create.findViewById(R.id.layout_event_date).performClick();
        Intent toPicker = shadowOf(create).getNextStartedActivity();
        assertNotNull("the date row opens the span picker", toPicker);
        // Delivers an OK result with start and end in milliseconds under "result_start_date" and
        // "result_end_date", in place of running the picker.
        shadowOf(create).receiveResult(toPicker, Activity.RESULT_OK,
                new Intent().putExtra("result_start_date", start).putExtra("result_end_date", end));
        return create;
    }

    /**
     * Returns local time at hour:00:00.000 on the day `days` from today, negative for the past;
     * e.g. inDays(3, 10) run on a Monday gives Thursday 10:00 in the default time zone. Because
     * minutes through milliseconds are zeroed, the value divides by 1000 exactly, which the
     * second-based comparisons with the server rely on.
     */
    private static long inDays(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * A submitted form should be stored as public with its agenda and times, finish the form, and
     * start the event page carrying the event under "JMEvent".
     */
    @Test
    public void createdEventIsStoredPublicAndOpensItsPage() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        long start = inDays(3, 10), end = inDays(3, 12);
        CreateEventActivity create = filledForm("Team picnic", start, end);
        create.findViewById(R.id.buttonOK).performClick();

        // The record is read only after the event page has started, so the create request has run
        // by then.
        Intent toEvent = AppStart.waitForStart(EventActivity.class, 15000);
        Map<String, Object> e = event("Team picnic");
        assertNotNull("the server stored the event", e);
        assertEquals("public", e.get("share_type"));
        assertEquals("Talks, then lunch", e.get("agenda"));
        // The server holds times in seconds while the picker gave milliseconds; with inDays the
        // millisecond part is zero, so start / 1000 loses nothing.
        assertEquals(start / 1000, ((Number) e.get("start_at")).longValue());
        assertEquals(end / 1000, ((Number) e.get("end_at")).longValue());
        assertTrue(create.isFinishing());
        assertNotNull(toEvent.getSerializableExtra("JMEvent"));
    }

    /**
     * A start a day in the past should be rejected on the device: the start-date error toast
     * appears and no record by that name is stored.
     */
    @Test
    public void startInThePastIsRefusedWithoutARequest() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        CreateEventActivity create = filledForm("Yesterday's party", inDays(-1, 10), inDays(-1, 12));
        create.findViewById(R.id.buttonOK).performClick();
        // Waits before checking, so a request that did go out would have time to store a record
        // and fail the null check.
        AppStart.settle(1000);
        assertEquals(create.getString(R.string.event_start_date_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, event("Yesterday's party"));
    }

    @Test
    public void joiningFromTheEventPageIsStoredAndConfirmed() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        CreateEventActivity create = filledForm("Book club", inDays(4, 18), inDays(4, 20));
        create.findViewById(R.id.buttonOK).performClick();
        AppStart.waitForStart(EventActivity.class, 15000);
        // The id comes from the stored record, and the page is reopened by id alone under
        // "JMEventID", so it has to load the event itself.
        String id = (String) event("Book club").get("id");

        Intent open = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtra("JMEventID", id);
        EventActivity page = AppStart.open(EventActivity.class, open);
        AppStart.settle(1500);
        page.findViewById(R.id.textView_participate).performClick();
        // The latest dialog must be an AlertDialog showing the join prompt; the cast fails
        // otherwise.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(page.getString(R.string.event_prompt_1),
                ((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // getOrDefault treats a record with no "_join" list yet as empty, so polling goes on until
        // exactly one joiner is stored instead of throwing.
        AppStart.waitUntil(() -> ((List<?>) event("Book club").getOrDefault("_join", java.util.Collections.emptyList())).size() == 1, 10000);
        String done = page.getString(R.string.event_successful_operation);
        // String.valueOf turns a missing toast into "null", so equals never throws while waiting.
        AppStart.waitUntil(() -> done.equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())), 5000);
    }

    /**
     * Declining should store one "_reject" entry; a newly opened page then marks the decline
     * button with white text on the red event color, and the list shows the declined label.
     */
    @Test
    public void declineIsShownAsDeclinedOnThePageAndInTheList() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        filledForm("Chess evening", inDays(5, 18), inDays(5, 20)).findViewById(R.id.buttonOK).performClick();
        AppStart.waitForStart(EventActivity.class, 15000);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtra("JMEventID", (String) event("Chess evening").get("id"));
        EventActivity page = AppStart.open(EventActivity.class, open);
        AppStart.settle(1500);
        page.findViewById(R.id.textView_not_to_participate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.waitUntil(() -> ((List<?>) event("Chess evening").getOrDefault("_reject", java.util.Collections.emptyList())).size() == 1, 10000);

        // A second page is built from the same intent, so the checks see what a fresh load of the
        // event shows.
        EventActivity again = AppStart.open(EventActivity.class, open);
        AppStart.settle(1500);
        android.widget.TextView decline = again.findViewById(R.id.textView_not_to_participate);
        assertEquals("the decline button is the one marked", android.graphics.Color.WHITE, decline.getCurrentTextColor());
        // The cast expects the button's background to be a plain ColorDrawable, whose color is
        // compared with R.color.event_red.
        assertEquals(again.getResources().getColor(R.color.event_red), ((android.graphics.drawable.ColorDrawable) decline.getBackground()).getColor());
        assertTrue(AppStart.texts(list()).contains(again.getString(R.string.event_confirm_not_to_participate)));
    }

    /** The event list as a person reaches it the first time: through the welcome page. */
    private static EventListActivity list() throws Exception {
        // The first opening may be a welcome screen with a bt_use button; when that button is
        // absent the list itself is already showing and is returned after settling.
        EventListActivity welcome = AppStart.open(EventListActivity.class, new Intent(RuntimeEnvironment.getApplication(), EventListActivity.class));
        if (welcome.findViewById(R.id.bt_use) == null) return settled(welcome);
        welcome.findViewById(R.id.bt_use).performClick();
        // Clicking the welcome button starts another EventListActivity; its intent is opened as
        // the real list.
        return settled(AppStart.open(EventListActivity.class, AppStart.waitForStart(EventListActivity.class, 5000)));
    }

    /**
     * Waits 1500 ms so the list's loads can land before the caller reads it.
     */
    private static EventListActivity settled(EventListActivity a) throws Exception {
        AppStart.settle(1500);
        return a;
    }

    @Test
    public void theListShowsTheEventAndSearchesRightAfterTheRangeChanges() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        filledForm("Summer fair", inDays(6, 10), inDays(6, 16)).findViewById(R.id.buttonOK).performClick();
        AppStart.waitForStart(EventActivity.class, 15000);
        EventListActivity list = list();
        List<String> shown = AppStart.texts(list);
        // Passing shown.toString() as the message prints every collected text when the check
        // fails.
        assertTrue(shown.toString(), shown.contains("Summer fair") && shown.contains(list.getString(R.string.event_begin_in_minute))
                && shown.contains(list.getString(R.string.event_waiting_for_your_confirmation)));

        ListView found = list.findViewById(R.id.body_layout).findViewById(R.id.listView);
        // The search list sits inside body_layout, apart from the pager's list, and must already
        // hold rows before any query.
        assertTrue("the search overlay holds all events until a search", found.getAdapter().getCount() > 0);
        list.findViewById(R.id.tv_spinner).performClick();
        // Picks the "created" range from the spinner's popup; the spinner label changes at once
        // while the range reloads.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_created).performClick();
        assertEquals(list.getString(R.string.app_event_tab_created), ((android.widget.TextView) list.findViewById(R.id.tv_spinner)).getText().toString());
        android.view.MenuItem search = ((android.support.v7.widget.Toolbar) list.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((android.support.v7.widget.SearchView) search.getActionView()).setQuery("Board games", false); // while the range reloads
        // A query matching no event must leave the search list empty even though it was typed
        // before the reload finished; the 10 s wait lets the reload land after the query.
        AppStart.waitUntil(() -> found.getAdapter().getCount() == 0, 10000);
    }

    @Test
    public void anEventCreatedFromTheListTopsIt() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        EventListActivity list = list();
        list.findViewById(R.id.fabView).performClick();
        Intent toCreate = shadowOf(list).getNextStartedActivity();
        CreateEventActivity create = filledForm(toCreate, "Choir practice", inDays(2, 19), inDays(2, 21));
        create.findViewById(R.id.buttonOK).performClick();
        AppStart.waitForStart(EventActivity.class, 15000);
        // Results are not passed between activities here, so the form's result code and intent are
        // handed to the list by hand; the list should then place the new event at row 0.
        shadowOf(list).receiveResult(toCreate, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        AppStart.idle();
        ListView rows = list.findViewById(R.id.viewpager).findViewById(R.id.listView);
        // getView(0, null, rows) builds the first row fresh from the adapter, so the check does
        // not depend on layout.
        assertEquals("Choir practice", ((android.widget.TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.textView_name)).getText().toString());
    }

    @Test
    public void theFinishPickedWhileTheScreenTurnsIsTheEventsFinish() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        CreateEventActivity create = AppStart.open(CreateEventActivity.class, new Intent(RuntimeEnvironment.getApplication(), CreateEventActivity.class));
        AppStart.settle(1000);
        ((EditText) create.findViewById(R.id.et_theme)).setText("Harvest supper");
        ((EditText) create.findViewById(R.id.et_agenda)).setText("Soup, then songs");
        ((EditText) create.findViewById(R.id.editText_event_address_value)).setText("Hall B");
        create.findViewById(R.id.layout_event_date).performClick();
        Intent toSpan = shadowOf(create).getNextStartedActivity();
        // setup() creates, starts and resumes the real span picker from the intent the form
        // started.
        ActivityController<SetDateSpanActivity> span = Robolectric.buildActivity(SetDateSpanActivity.class, toSpan).setup();
        span.get().findViewById(R.id.layout_end_date).performClick();
        Intent toTime = shadowOf(span.get()).getNextStartedActivity();
        span.recreate(); // the phone turns while the time picker is up
        long end = inDays(4, 20);
        // The time result goes to the recreated instance from span.get(), which must still apply
        // it as the end date.
        shadowOf(span.get()).receiveResult(toTime, Activity.RESULT_OK, new Intent().putExtra(TimePickerActivity2.PICKER_RESULT, end));
        AppStart.idle();
        ((Toolbar) span.get().findViewById(R.id.toolbar_actionbar)).getMenu().findItem(R.id.itemOK).getActionView()
                .findViewById(R.id.buttonOK).performClick();
        // The OK button sits inside the toolbar item's action view; clicking it must end the
        // picker with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(span.get()).getResultCode());

        // The picker's own result intent is passed to the form, so the stored end_at equals end in
        // seconds only if the finish survived recreation.
        shadowOf(create).receiveResult(toSpan, Activity.RESULT_OK, shadowOf(span.get()).getResultIntent());
        create.findViewById(R.id.buttonOK).performClick();
        AppStart.waitForStart(EventActivity.class, 15000);
        assertEquals(end / 1000, ((Number) event("Harvest supper").get("end_at")).longValue());
    }

    @Test
    public void afterTheListIsRebuiltAnEventCreatedFromItStillTopsIt() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        list(); // past the welcome page
        org.robolectric.android.controller.ActivityController<EventListActivity> c = org.robolectric.Robolectric.buildActivity(
                EventListActivity.class, new Intent(RuntimeEnvironment.getApplication(), EventListActivity.class)).setup();
        AppStart.settle(1500);
        c.recreate(); // as after turning the phone
        AppStart.settle(1500);
        EventListActivity list = c.get();
        // Counts fragments attached to body_layout after recreation; exactly one must exist, so
        // the rebuilt list holds a single search list.
        int overlays = 0;
        for (android.support.v4.app.Fragment f : list.getSupportFragmentManager().getFragments()) if (f.getId() == R.id.body_layout) overlays++;
        assertEquals("one search list in the overlay", 1, overlays);
        list.findViewById(R.id.fabView).performClick();
        Intent toCreate = shadowOf(list).getNextStartedActivity();
        CreateEventActivity create = filledForm(toCreate, "Yoga class", inDays(2, 7), inDays(2, 8));
        create.findViewById(R.id.buttonOK).performClick();
        AppStart.waitForStart(EventActivity.class, 15000);
        // Same hand-off as in the other list test, now to the recreated instance from c.get().
        shadowOf(list).receiveResult(toCreate, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        AppStart.idle();
        ListView rows = list.findViewById(R.id.viewpager).findViewById(R.id.listView);
        assertEquals("Yoga class", ((android.widget.TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.textView_name)).getText().toString());
    }
}

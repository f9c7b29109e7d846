/*
 * Robolectric tests that create an event through CreateEventActivity as the default user, then
 * open EventActivity by the event's id. They check cancelling, QR sign-in, joining, the
 * notification switch and rating against the stub server's "events", "blacklist" and "reviews"
 * records of domain "d1". created is the shared entry point. joinedAndBegun edits the server's
 * event record in place, so a reopened page sees a running or finished event without any waiting.
 * Each test finds its event by a distinct name.
 */
package com.synetix.joywok.app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.R;
import com.synetix.joywok.task.TasksTest;
import com.synetix.joywok.view.AlertItem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** What happens to an event after it is made: cancelling it, and signing in by its QR code. */
@RunWith(RobolectricTestRunner.class)
public class EventLifecycleTest {
    @BeforeClass
    public static void server() throws Exception {
        // Makes sure the shared stub server exists before the first sign-in.
        AppStart.server();
    }

    @After
    public void closeDatabase() throws Exception {
        AppStart.reset();
    }

    private static Map<String, Object> event(String name) throws Exception {
        // Returns the first event record with that name, or null; callers call get on the result
        // directly, so an unknown name throws NullPointerException.
        for (Map<String, Object> e : AppStart.server().records("d1", "events")) if (name.equals(e.get("name"))) return e;
        return null;
    }

    private static long inDays(int days, int hour) {
        // Produces a timestamp on the hour, in local time, some days from now; for example
        // inDays(3, 10) is 10:00:00.000 three days ahead.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Ann makes a public event three days ahead through the create form; returns its id. */
    private static String created(String name) throws Exception {
        // Signs in as the default user, whom the page treats as the event's creator.
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        CreateEventActivity create = AppStart.open(CreateEventActivity.class, new Intent(RuntimeEnvironment.getApplication(), CreateEventActivity.class));
        AppStart.settle(1000);
        ((EditText) create.findViewById(R.id.et_theme)).setText(name);
        ((EditText) create.findViewById(R.id.et_agenda)).setText("Agenda");
        ((EditText) create.findViewById(R.id.editText_event_address_value)).setText("Room 2");
        // The date row starts a picker; instead of running it, the test hands back a start at
        // 10:00 and an end at 12:00, three days ahead, as millisecond extras.
        create.findViewById(R.id.layout_event_date).performClick();
        Intent toPicker = shadowOf(create).getNextStartedActivity();
        shadowOf(create).receiveResult(toPicker, Activity.RESULT_OK,
                new Intent().putExtra("result_start_date", inDays(3, 10)).putExtra("result_end_date", inDays(3, 12)));
        create.findViewById(R.id.buttonOK).performClick();
        // Saving opens the new event's page, and the id is then read from the server's record.
        AppStart.waitForStart(EventActivity.class, 15000);
        return (String) event(name).get("id");
    }

    private static EventActivity page(Intent open) throws Exception {
        EventActivity page = AppStart.open(EventActivity.class, open);
        // Waits 1.5 s so that the page has loaded the event before it is inspected.
        AppStart.settle(1500);
        return page;
    }

    /** Picks the entry with the given text from the page's "more" sheet. */
    private static void more(EventActivity page, int entry) {
        // Opens the "more" sheet as a menu tap would; the sheet is the latest dialog.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_more));
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
        String text = page.getString(entry);
        // Compares each AlertItem's str with the resource text and clicks by position with a null
        // view; it throws AssertionError if no entry matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((AlertItem) list.getAdapter().getItem(i)).str)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("the more sheet has no " + text);
    }

    @Test
    public void cancellingNeedsAReasonThenMarksTheEventCancelled() throws Exception {
        String id = created("Board games night");
        EventActivity page = page(new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtra("JMEventID", id));
        more(page, R.string.event_more_cancel_event);
        Dialog ask = ShadowDialog.getLatestDialog();
        // Pressing done with a blank reason keeps the dialog open and leaves the server status at
        // 1.
        ask.findViewById(R.id.textView_done).performClick();
        AppStart.settle(500);
        assertTrue("a blank reason keeps the dialog open", ask.isShowing());
        assertEquals(1, ((Number) event("Board games night").get("status")).intValue());

        ((EditText) ask.findViewById(R.id.editText_the_reason)).setText("Room not free");
        ask.findViewById(R.id.textView_done).performClick();
        String done = page.getString(R.string.event_cancel_sucess);
        // With a reason filled in, the wait ends on the success toast; the reason is then stored
        // as del_reason and the page shows the status mark.
        AppStart.waitUntil(() -> done.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000);
        Map<String, Object> e = event("Board games night");
        assertEquals("Room not free", e.get("del_reason"));
        assertEquals("the page shows the cancelled mark", View.VISIBLE, page.findViewById(R.id.imageView_status).getVisibility());
    }

    @Test
    public void qrSignInBeforeTheStartIsRefusedWithoutARequest() throws Exception {
        String id = created("Spring launch");
        Intent scanned = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class)
                .putExtra("JMEventID", id).putExtra(EventActivity.ACTIVITY_EXTRA_QRCODE_SIGN, true);
        EventActivity page = page(scanned);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertNotNull(shown);
        // The event starts in three days, so the page shows the not-started message.
        assertEquals(page.getString(R.string.event_sign_dialog_error_no_start),
                ((TextView) shown.findViewById(R.id.text_content)).getText().toString());
        // getOrDefault covers a record that has no "_sign" list yet; an empty list means no
        // sign-in was sent.
        assertEquals(0, ((List<?>) event("Spring launch").getOrDefault("_sign", java.util.Collections.emptyList())).size());
    }
    @Test
    public void theAttendanceListShowsWhoJoined() throws Exception {
        String id = created("Tennis doubles");
        EventActivity page = page(new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtra("JMEventID", id));
        // Joining asks for confirmation; the wait ends when the server's "_join" list holds
        // exactly one member.
        page.findViewById(R.id.textView_participate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.waitUntil(() -> ((List<?>) event("Tennis doubles").getOrDefault("_join", java.util.Collections.emptyList())).size() == 1, 10000);
        AppStart.settle(1000); // the page reloads the event

        page.findViewById(R.id.layout_participants).performClick();
        // The participants row starts the attendance list, which is then opened from the captured
        // intent.
        Intent toList = shadowOf(page).getNextStartedActivity();
        assertNotNull("the participants row opens the attendance list", toList);
        AttendanceConfirmationActivity list = AppStart.open(AttendanceConfirmationActivity.class, toList);
        // Waits until the list's text includes the joined member's name.
        AppStart.waitUntil(() -> AppStart.texts(list).contains("Ann Lee"), 10000);
    }

    /** The notification switch of the event's detail screen, opened from the event page as a person does. */
    private static android.support.v7.widget.SwitchCompat noticeSwitch(String id) throws Exception {
        // Every call opens a new page and a new detail screen, so the switch state comes from what
        // the server returns and not from the previous screen.
        EventActivity page = page(new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtra("JMEventID", id));
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_detail));
        return AppStart.open(EventDetailActivity.class, shadowOf(page).getNextStartedActivity()).findViewById(R.id.sw_message_notification);
    }

    private static long muted(String id) throws Exception {
        // Counts the blacklist records whose oid is the event id: 1 while notices are muted, 0
        // once they are on again.
        return AppStart.server().records("d1", "blacklist").stream().filter(b -> id.equals(b.get("oid"))).count();
    }

    @Test
    public void theNotificationSwitchIsKeptWhenTheEventIsOpenedAgain() throws Exception {
        String id = created("Quiz night");
        assertTrue("notices are on at first", noticeSwitch(id).isChecked());
        // Each toggle is a click on a freshly opened switch, followed by a wait for the server's
        // blacklist to change.
        noticeSwitch(id).performClick();
        AppStart.waitUntil(() -> muted(id) == 1, 10000);
        assertTrue("off once reopened", !noticeSwitch(id).isChecked());
        noticeSwitch(id).performClick();
        AppStart.waitUntil(() -> muted(id) == 0, 10000);
        assertTrue("on again", noticeSwitch(id).isChecked());
    }

    /** Ann has joined (as the attendance test shows through the page) and the clock has moved: the event began hoursAgo hours ago and lasts lasting hours. */
    @SuppressWarnings("unchecked")
    private static void joinedAndBegun(String name, int hoursAgo, int lasting) throws Exception {
        Map<String, Object> e = event(name);
        ((List<String>) e.computeIfAbsent("_join", k -> new java.util.ArrayList<String>())).add(com.synetix.joywok.http.JWDataHelper.shareDataHelper().getUser().id);
        // Times are in seconds; with (1, 3) the event started an hour ago and ends in two hours,
        // so it is running, and with (5, 2) it ended three hours ago.
        int start = (int) (System.currentTimeMillis() / 1000) - hoursAgo * 3600;
        e.put("start_at", start);
        e.put("end_at", start + lasting * 3600);
    }

    @Test
    public void onceTheEventRunsAJoinedMemberChecksInByItsQrCode() throws Exception {
        String id = created("Hackathon");
        joinedAndBegun("Hackathon", 1, 3);
        EventActivity page = page(new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtra("JMEventID", id));
        // For a running event that the user has joined, the page shows the check-in row with the
        // QR sign-in text.
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_check_in).getVisibility());
        assertTrue(AppStart.texts(page).contains(page.getString(R.string.event_sign_qrcode)));

        // Opening the page again with the QR flag must record exactly one sign-in and show the
        // success dialog.
        page(new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtra("JMEventID", id).putExtra(EventActivity.ACTIVITY_EXTRA_QRCODE_SIGN, true));
        AppStart.waitUntil(() -> ((List<?>) event("Hackathon").getOrDefault("_sign", java.util.Collections.emptyList())).size() == 1, 10000);
        AppStart.settle(500);
        assertEquals(page.getString(R.string.event_sign_dialog_sucess), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_title)).getText().toString());
    }

    @Test
    public void afterTheEventAMemberWhoJoinedRatesIt() throws Exception {
        String id = created("Pottery class");
        joinedAndBegun("Pottery class", 5, 2);
        EventActivity page = page(new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtra("JMEventID", id));
        page.findViewById(R.id.view_ratingbar_click).performClick();
        // Tapping the rating area of a finished event starts the evaluation screen, which is then
        // opened from the recorded intent.
        EventEvaluationActivity rate = AppStart.open(EventEvaluationActivity.class, shadowOf(page).getNextStartedActivity());
        AppStart.settle(1000);
        ((android.widget.RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) rate.findViewById(R.id.editText)).setText("Good teacher");
        rate.findViewById(R.id.button_submit).performClick();
        // The wait ends on the first review whose oid is the event; it succeeds only if that
        // review's rate is 4, and returns false while no such review exists.
        AppStart.waitUntil(() -> {
            for (Map<String, Object> r : AppStart.server().records("d1", "reviews")) if (id.equals(r.get("oid"))) return ((Number) r.get("rate")).intValue() == 4;
            return false;
        }, 10000);
    }
}

/*
 * Drives the task screens end to end under Robolectric against a local REST server. Each test
 * signs in, makes tasks either through the screens or straight through TaskReq, then clicks
 * through activities, dialogs and popup menus, and checks both what the screens show and the
 * records the server kept. The static helpers chain together: createdTask makes a task and waits
 * for its id, openDetail shows it, more picks a menu entry, answer fills the latest text dialog,
 * and task reads the stored record back. Requests answer asynchronously, so each check after an
 * action polls with waitUntil under a time limit instead of asserting at once.
 */
package com.synetix.joywok.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.JMTaskWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    /**
     * Runs once before any test in the class, ahead of every sign-in and request.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppStart.server();
    }

    /**
     * Runs after each test. The tests that count tasks still sign in as accounts of their own, so
     * their numbers do not rest on what other tests stored.
     */
    @After
    public void closeDatabase() throws Exception {
        AppStart.reset();
    }

    /** Ann as the contact selector hands her back. */
    static GlobalContact me() {
        // Needs a signed-in user, since the contact is built from the user JWDataHelper holds;
        // calling it before signIn has no user to build from.
        GlobalContact c = GlobalContact.getContact(JWDataHelper.shareDataHelper().getUser());
        c.fixUserAvatar();
        return c;
    }

    static Map<String, Object> task(String id) throws Exception {
        // Reads the stored rows afresh on each call, so the polling lambdas below see status
        // changes as they land; an unknown id fails the test with an AssertionError instead of
        // returning null.
        for (Map<String, Object> t : AppStart.server().records("d1", "tasks")) if (id.equals(t.get("id"))) return t;
        throw new AssertionError("no task " + id);
    }

    static AlertDialog dialog() {
        // The cast throws ClassCastException if the latest dialog is not an AlertDialog; with no
        // dialog shown yet it returns null.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the latest dialog's text box and presses its OK. */
    static void answer(String text) {
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.editTextName)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the click run before the caller checks anything.
        AppStart.idle();
    }

    /** A task the signed-in person made for themselves through the app's own request. */
    static String createdTask(String name) throws Exception {
        // Passes "0" as the deadline string.
        return createdTask(name, "0");
    }

    /** The same, due at the given second. */
    public static String createdTask(String name, String deadline) throws Exception {
        // The signed-in user is the sole assignee, so the task lands in their own lists.
        List<GlobalContact> accepts = new ArrayList<>();
        accepts.add(me());
        AtomicReference<JMTask> made = new AtomicReference<>();
        // Returns before the server answers; the callback fills made from the response wrap.
        TaskReq.createNormalTask(RuntimeEnvironment.getApplication(), name, "", deadline, new String[]{""}, accepts, new ArrayList<>(),
                new BaseReqCallback<JMTaskWrap>() {
                    public void onSuccess(BaseWrap wrap) { made.set(((JMTaskWrap) wrap).jmTask); }
                    public Class getWrapClass() { return JMTaskWrap.class; }
                });
        // Polls for up to 10000 ms; if the callback never fires, made stays null and the next line
        // throws a NullPointerException.
        AppStart.waitUntil(() -> made.get() != null, 10000);
        return made.get().id;
    }

    static TaskDetailActivity openDetail(String id) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TaskDetailActivity.class);
        // The detail screen takes the task id from the "app_id" extra, the same key the post form
        // gets in a later test.
        i.putExtra("app_id", id);
        TaskDetailActivity a = AppStart.open(TaskDetailActivity.class, i);
        // Gives the detail's task load time to arrive before callers click on it.
        AppStart.settle(1500);
        return a;
    }

    /** Deletes the task through its detail screen's more menu. */
    public static void deleted(String id) throws Exception {
        // Confirms the delete prompt, then waits until the stored record's del_flag turns 1; the
        // record stays on the server marked, so task(id) still finds it.
        more(openDetail(id), R.string.task_detail_action_more_delete);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.waitUntil(() -> ((Number) task(id).get("del_flag")).intValue() == 1, 10000);
    }

    /** Opens the detail screen's more menu and taps the entry with the given title. */
    static void more(TaskDetailActivity a, int title) {
        // Fakes a tap on the toolbar's more item; the entries appear as a PopupWindow, found
        // through the application shadow, not as an options menu.
        a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_more));
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("the more menu is shown", p);
        // Looks the entry up by its visible text, so the string resource must match the label the
        // popup shows.
        View hit = AppStart.find(p.getContentView(), a.getString(title));
        assertNotNull("the more menu offers " + a.getString(title), hit);
        hit.performClick();
        AppStart.idle();
    }

    @Test
    public void createdTaskIsStoredAndShowsInTheNotStartedTab() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        CreateTaskActivity create = AppStart.open(CreateTaskActivity.class, new Intent(RuntimeEnvironment.getApplication(), CreateTaskActivity.class));
        // Tapping the name opens a text dialog, which answer fills and confirms.
        create.findViewById(R.id.edit_name).performClick();
        answer("Write the spring report");
        create.findViewById(R.id.edit_assign).performClick();
        // The contact selector never runs; its result is handed back with receiveResult under the
        // "extra_result_list" key.
        Intent toSelector = shadowOf(create).getNextStartedActivity();
        assertNotNull("assigning opens the contact selector", toSelector);
        ArrayList<GlobalContact> picked = new ArrayList<>();
        picked.add(me());
        shadowOf(create).receiveResult(toSelector, Activity.RESULT_OK, new Intent().putExtra("extra_result_list", picked));
        create.findViewById(R.id.buttonOK).performClick();

        // After OK the form starts the detail screen with the new id, which ties the screen flow
        // to the stored record.
        Intent toDetail = AppStart.waitForStart(TaskDetailActivity.class, 10000);
        Map<String, Object> stored = task(toDetail.getStringExtra("app_id"));
        assertEquals("Write the spring report", stored.get("name"));
        // _accepts holds assignee ids, so membership is checked against me().id, not the contact
        // object.
        assertTrue(((java.util.Collection<?>) stored.get("_accepts")).contains(me().id));
        assertTrue("the form closes after the create", create.isFinishing());

        TaskListActivity list = AppStart.open(TaskListActivity.class, new Intent(RuntimeEnvironment.getApplication(), TaskListActivity.class));
        AppStart.waitUntil(() -> AppStart.texts(list).contains("Write the spring report"), 10000);
    }

    @Test
    public void acceptCompleteAndConfirmMoveTheTaskToDone() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        String id = createdTask("Fix the printer");
        TaskDetailActivity detail = openDetail(id);
        TextView accept = (TextView) detail.findViewById(R.id.text_accept);
        android.text.Spanned s = (android.text.Spanned) accept.getText();
        // The accept link is a ClickableSpan inside the text rather than a button, so the first
        // span is clicked directly.
        s.getSpans(0, s.length(), android.text.style.ClickableSpan.class)[0].onClick(accept);
        AppStart.waitUntil(() -> "jw_task_ing".equals(task(id).get("status")), 10000);

        // Reopened so the screen reflects the accepted status and offers complete in its more
        // menu.
        detail = openDetail(id);
        more(detail, R.string.task_detail_action_complete);
        // The complete dialog takes the hours worked; "3" is stored as the string workhours, and
        // the status then waits for the creator's confirmation.
        answer("3");
        AppStart.waitUntil(() -> "jw_task_confirm".equals(task(id).get("status")), 10000);
        assertEquals("3", task(id).get("workhours"));

        detail = openDetail(id);
        // As creator the user confirms: choosing the almost-done rating and pressing OK stores
        // that rating's text as the comment.
        detail.findViewById(R.id.tv_complete).performClick();
        dialog().findViewById(R.id.tv_almost_done).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.waitUntil(() -> "jw_task_complete".equals(task(id).get("status")), 10000);
        assertEquals("the rating is kept", detail.getString(R.string.task_complete_comments_almost_done), task(id).get("comment"));
    }

    /** Takes the task and confirms it done, as its creator and assignee. */
    static void finished(String id) throws Exception {
        // One callback serves both requests; getAndSet(null) clears the start reply so the second
        // wait cannot pass on it.
        AtomicReference<BaseWrap> answer = new AtomicReference<>();
        BaseReqCallback<BaseWrap> cb = new BaseReqCallback<BaseWrap>() {
            public void onSuccess(BaseWrap w) { answer.set(w); }
            public Class getWrapClass() { return BaseWrap.class; }
        };
        TaskReq.taskStart(RuntimeEnvironment.getApplication(), id, cb);
        AppStart.waitUntil(() -> answer.getAndSet(null) != null, 10000);
        java.util.HashMap<String, String> flag = new java.util.HashMap<>();
        flag.put("flag", "true");
        // Sends "flag" set to "true" with the complete request, and the wait ends on its reply.
        TaskReq.complete(RuntimeEnvironment.getApplication(), id, flag, cb);
        AppStart.waitUntil(() -> answer.get() != null, 10000);
    }

    @Test
    public void theHeaderShowsTheSharesOfColleaguesWithFewerCompletedTasksAndWithALowerRate() throws Exception {
        stubserver.RestServer s = AppStart.server();
        // A separate domain with two fresh accounts keeps every other test's tasks out of the
        // header counts.
        String team = s.addDomain("Stat team", "stats.corp");
        for (String[] who : new String[][]{{"flo@stats.corp", "Flo Fast"}, {"gus@stats.corp", "Gus Good"}}) {
            String id = s.addAccount(who[0], "secret", who[1]);
            s.addToDomain(id, team);
            AppStart.onlyIn(s, id, team);
        }
        // Gus completes his one task: 1 of 1, a rate of 100%.
        AppStart.signIn("gus@stats.corp", "secret"); // 1 of 1 completed
        finished(createdTask("Gus report"));
        AppStart.signIn("flo@stats.corp", "secret"); // 2 of 3 completed: more tasks than Gus, a lower rate
        finished(createdTask("First report"));
        finished(createdTask("Second report"));
        createdTask("Open report");
        TaskListActivity list = AppStart.open(TaskListActivity.class, new Intent(RuntimeEnvironment.getApplication(), TaskListActivity.class));
        // Flo completed 2 of 3, and 2 / 3 = 0.666…; the header is expected to read 66%, so the
        // shown rate drops the fraction rather than rounding up to 67.
        AppStart.waitUntil(() -> AppStart.texts(list).contains("66%"), 10000);
        // Gus is the one colleague; Flo's 2 completed beat his 1, so she is ahead of 100% of
        // colleagues by count.
        assertTrue("ahead of Gus by count", AppStart.texts(list).contains(list.getString(R.string.task_chart_desc_01, 100)));
        // Gus's 100% rate is above her 66%, so she beats 0% of colleagues by rate.
        assertTrue("behind Gus by rate", AppStart.texts(list).contains(list.getString(R.string.task_chart_desc_01, 0)));
    }

    @Test
    public void todoAddedFromTheDetailShowsInTheChecklistAndCanBeChecked() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        String id = createdTask("Move office");
        TaskDetailActivity detail = openDetail(id);
        detail.findViewById(R.id.task_add_item).performClick();
        // The add button starts the editor with the task as the "JMTask" extra, reused below to
        // open the checklist.
        Intent toAdd = shadowOf(detail).getNextStartedActivity();
        assertNotNull("the add button opens the to-do editor", toAdd);
        AddTaskTodoActivity add = AppStart.open(AddTaskTodoActivity.class, toAdd);
        ((EditText) add.findViewById(R.id.edit_text)).setText("Pack the books");
        add.findViewById(R.id.iv_done).performClick();
        AppStart.waitUntil(add::isFinishing, 10000);
        List<Map<String, Object>> todos = AppStart.server().records("d1", "task_todos");
        // The newest to-do is taken as the last stored row.
        Map<String, Object> todo = todos.get(todos.size() - 1);
        assertEquals("Pack the books", todo.get("content"));
        assertEquals(id, todo.get("task_id"));

        // Built from the editor's intent, so the checklist gets the same serialized task the
        // detail passed on.
        Intent toList = new Intent(RuntimeEnvironment.getApplication(), TaskTodoActivity.class).putExtra("JMTask", toAdd.getSerializableExtra("JMTask"));
        TaskTodoActivity list = AppStart.open(TaskTodoActivity.class, toList);
        AppStart.waitUntil(() -> AppStart.texts(list).contains("Pack the books"), 10000);
        android.widget.CheckBox box = (android.widget.CheckBox) list.findViewById(R.id.checkBox1);
        // Checking the box is expected to save the to-do with status 1.
        box.setChecked(true);
        AppStart.waitUntil(() -> ((Number) todo.get("status")).intValue() == 1, 10000);
    }

    @Test
    public void theDeletedEntryOfTheTitleListsOnlyDeletedTasks() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        createdTask("Sort the mail");
        // One kept and one deleted task let each view be checked both ways.
        deleted(createdTask("Old plan"));
        TaskListActivity list = AppStart.open(TaskListActivity.class, new Intent(RuntimeEnvironment.getApplication(), TaskListActivity.class));
        AppStart.waitUntil(() -> AppStart.texts(list).contains("Sort the mail"), 10000);
        assertFalse("a deleted task is not among all tasks", AppStart.texts(list).contains("Old plan"));

        // The title opens a popup listing views; tv_deleted switches the list to deleted tasks.
        list.findViewById(R.id.tv_title).performClick();
        PopupWindow titles = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        titles.getContentView().findViewById(R.id.tv_deleted).performClick();
        // One wait holds both conditions: the deleted task shows and the kept one is gone.
        AppStart.waitUntil(() -> AppStart.texts(list).contains("Old plan") && !AppStart.texts(list).contains("Sort the mail"), 10000);
    }

    @Test
    public void filteringForBatchTasksLeavesOutTheNormalOnes() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        createdTask("Check the lights");
        TaskListActivity list = AppStart.open(TaskListActivity.class, new Intent(RuntimeEnvironment.getApplication(), TaskListActivity.class));
        AppStart.waitUntil(() -> AppStart.texts(list).contains("Check the lights"), 10000);
        list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_item_filter));
        // The filter screen is started for result, so its intent comes from
        // getNextStartedActivityForResult and is used again to hand the result back.
        Intent toFilter = shadowOf(list).getNextStartedActivityForResult().intent;
        TaskFiltrateActivity filter = AppStart.open(TaskFiltrateActivity.class, toFilter);
        filter.findViewById(R.id.rb_task_type_2).performClick();
        filter.findViewById(R.id.tv_action_ok).performClick();
        // The second type radio button gives taskType 3 in the returned TaskFiltrate.
        assertEquals(3, ((com.synetix.joywok.data.TaskFiltrate) shadowOf(filter).getResultIntent().getSerializableExtra("task_filtrate")).taskType);

        shadowOf(list).receiveResult(toFilter, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        // A fixed settle rather than waitUntil, because the check below is an absence that a poll
        // would pass at once, before the filtered load.
        AppStart.settle(2000); // the filtered answer has come
        assertFalse(AppStart.texts(list).contains("Check the lights"));
    }

    @Test
    public void editedPriorityIsSavedAndAnUntouchedFormSendsNothing() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        String id = createdTask("Tidy the desk");
        TaskDetailActivity detail = openDetail(id);
        detail.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_edit));
        EditTaskActivity edit = AppStart.open(EditTaskActivity.class, shadowOf(detail).getNextStartedActivityForResult().intent);
        View ok = ((android.support.v7.widget.Toolbar) edit.findViewById(R.id.toolbar_actionbar)).getMenu()
                .findItem(R.id.itemOK).getActionView().findViewById(R.id.buttonOK);
        // OK on an unchanged form shows the no-change toast instead of sending an edit.
        ok.performClick();
        assertEquals(edit.getString(R.string.task_edit_nodata_change), ShadowToast.getTextOfLatestToast());

        edit.findViewById(R.id.edit_priority).performClick();
        // Picks item 0 of the priority dialog; its text is the first entry of task_priority_list,
        // which the server should then store as level.
        shadowOf((android.widget.ListView) ShadowDialog.getLatestDialog().findViewById(R.id.content_list)).performItemClick(0);
        ok.performClick();
        String high = edit.getResources().getStringArray(R.array.task_priority_list)[0];
        AppStart.waitUntil(() -> high.equals(task(id).get("level")), 10000);
        // The form closes only after the save, and the success toast replaces the earlier
        // no-change one.
        AppStart.waitUntil(edit::isFinishing, 5000);
        assertEquals(edit.getString(R.string.task_edit_success_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBatchTaskOpenedAsATaskKeepsTheNameEditedOnItsEditScreen() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        JMTask t = new JMTask();
        // Type 3 is the value the batch filter test reads back from the filter screen.
        t.type = 3;
        t.name = "Count the lamps";
        // Due three days from now in seconds: 3 * 86400 = 259200 seconds added to the current
        // epoch second.
        t.plan_complete_at = System.currentTimeMillis() / 1000L + 3 * 86400;
        t.accepts = new com.synetix.joywok.data.JMUser[]{me().getUser()};
        t.sub_type = 2;
        t.content = "Count every lamp";
        AtomicReference<JMTask> made = new AtomicReference<>();
        TaskReq.createBatchTask(RuntimeEnvironment.getApplication(), t, new ArrayList<>(), new BaseReqCallback<JMTaskWrap>() {
            public void onSuccess(BaseWrap wrap) { made.set(((JMTaskWrap) wrap).jmTask); }
            public Class getWrapClass() { return JMTaskWrap.class; }
        });
        AppStart.waitUntil(() -> made.get() != null, 10000);
        String id = made.get().id;
        TaskDetailActivity detail = openDetail(id); // the plain detail screen, as a link to the task (ObjTypeHelper) opens it
        detail.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_edit));
        EditTaskActivity edit = AppStart.open(EditTaskActivity.class, shadowOf(detail).getNextStartedActivityForResult().intent);
        edit.findViewById(R.id.edit_name).performClick();
        answer("Count the desk lamps");
        ((android.support.v7.widget.Toolbar) edit.findViewById(R.id.toolbar_actionbar)).getMenu()
                .findItem(R.id.itemOK).getActionView().findViewById(R.id.buttonOK).performClick();
        AppStart.waitUntil(edit::isFinishing, 10000);
        assertEquals("Count the desk lamps", task(id).get("name"));
        // Content is checked too: editing only the name must leave the batch task's content as it
        // was created.
        assertEquals("Count every lamp", task(id).get("content"));
    }

    @Test
    public void aPausedTaskReloadedOnItsDetailOffersNoDatePicker() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        String id = createdTask("Paint the hall");
        TaskDetailActivity detail = openDetail(id);
        // Pauses through the more menu, then waits until the server stores jw_task_pause.
        more(detail, R.string.task_detail_action_more_pause_task);
        AppStart.waitUntil(() -> "jw_task_pause".equals(task(id).get("status")), 10000);
        detail.refresh.refresh(); // as a pull on the list does
        // Waits until the detail's own copy of the task shows the pause, so the tap below sees the
        // reloaded state.
        AppStart.waitUntil(() -> "jw_task_pause".equals(detail.mTask.status), 10000);
        // Drains every activity started so far, so the final check sees only what the tap starts.
        while (shadowOf(detail).getNextStartedActivity() != null) { }
        detail.findViewById(R.id.line2).performClick();
        assertEquals("a paused task's due date is not picked", null, shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void rowsTappedBeforeTheTaskHasArrivedOpenThePostFormAndNothingElse() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        String id = createdTask("Order chairs");
        TaskDetailActivity detail;
        synchronized (AppStart.server()) { // the server answers no call while this is held
            detail = AppStart.open(TaskDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), TaskDetailActivity.class).putExtra("app_id", id));
            // None of these taps can see a loaded task; of the three rows, only the post row is
            // expected to start anything.
            detail.findViewById(R.id.task_todo).performClick();
            detail.findViewById(R.id.task_add_item).performClick();
            detail.findViewById(R.id.lay_send_sns).performClick();
        }
        Intent post = shadowOf(detail).getNextStartedActivity();
        assertEquals(com.synetix.joywok.sns.SnsPostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(id, post.getStringExtra("app_id"));
        // Nothing else was started, so neither the checklist nor the to-do editor opened.
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void aNewDueDateOfATaskWithNoAssigneesIsSavedWithNone() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        AtomicReference<JMTask> made = new AtomicReference<>();
        // An empty assignee list, unlike createdTask, which always assigns the signed-in user.
        TaskReq.createNormalTask(RuntimeEnvironment.getApplication(), "Water the plants", "", "0", new String[]{""}, new ArrayList<>(), new ArrayList<>(),
                new BaseReqCallback<JMTaskWrap>() {
                    public void onSuccess(BaseWrap wrap) { made.set(((JMTaskWrap) wrap).jmTask); }
                    public Class getWrapClass() { return JMTaskWrap.class; }
                });
        AppStart.waitUntil(() -> made.get() != null, 10000);
        String id = made.get().id;
        TaskDetailActivity detail = openDetail(id);
        detail.findViewById(R.id.line2).performClick();
        // The due row opens a picker for result; the chosen time goes back as the "PickerResult"
        // extra.
        Intent toPicker = shadowOf(detail).getNextStartedActivityForResult().intent;
        // Ten days ahead in milliseconds: 10 * 86400000 = 864000000 ms added to now.
        long day = System.currentTimeMillis() + 10 * 86400000L;
        shadowOf(detail).receiveResult(toPicker, Activity.RESULT_OK, new Intent().putExtra("PickerResult", day));
        // A stored due time above zero shows the save arrived; the next check makes sure it did
        // not add an assignee.
        AppStart.waitUntil(() -> ((Number) task(id).get("plan_complete_at")).longValue() > 0, 10000);
        assertTrue("still no assignee", ((java.util.Collection<?>) task(id).get("_accepts")).isEmpty());
    }

    @Test
    public void theLastToDoDeletedOnItsDetailLeavesTheChecklist() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        String id = createdTask("Book the room");
        AtomicReference<BaseWrap> added = new AtomicReference<>();
        // The to-do is added straight through TaskReq, so only the delete goes through the
        // screens.
        TaskReq.addTaskTodo(RuntimeEnvironment.getApplication(), id, "Call the caterer", new BaseReqCallback<BaseWrap>() {
            public void onSuccess(BaseWrap wrap) { added.set(wrap); }
            public Class getWrapClass() { return BaseWrap.class; }
        });
        AppStart.waitUntil(() -> added.get() != null, 10000);
        TaskDetailActivity detail = openDetail(id);
        TaskTodoActivity list = AppStart.open(TaskTodoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TaskTodoActivity.class).putExtra("JMTask", detail.mTask));
        AppStart.waitUntil(() -> AppStart.texts(list).contains("Call the caterer"), 10000);
        View row = AppStart.find(list.findViewById(R.id.listview), "Call the caterer");
        while (!(row.getParent() instanceof android.widget.ListView)) row = (View) row.getParent();
        row.performClick();
        Intent toTodo = shadowOf(list).getNextStartedActivityForResult().intent;
        TaskTodoDetailActivity todo = AppStart.open(TaskTodoDetailActivity.class, toTodo);
        todo.findViewById(R.id.iv_delete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.waitUntil(todo::isFinishing, 10000);
        // The to-do screen's result is handed back to the checklist by hand, with the code and
        // intent it set on finishing.
        shadowOf(list).receiveResult(toTodo, shadowOf(todo).getResultCode(), shadowOf(todo).getResultIntent());
        AppStart.waitUntil(() -> !AppStart.texts(list).contains("Call the caterer"), 10000);
        // With no to-dos left the header counts "0/0"; startsWith allows text after the count.
        String none = String.format(list.getString(R.string.task_todo_msg), "0/0");
        assertTrue("the header counts no to-do", AppStart.texts(list).stream().anyMatch(t -> t.startsWith(none)));
    }

    @Test
    public void bindingTheLastRowOfAFullTabBringsTheNextPage() throws Exception {
        AppStart.server().addAccount("pia@team.corp", "pw", "Pia Page"); // no other test's task is hers
        AppStart.signIn("pia@team.corp", "pw");
        // 21 tasks: one more than the 20 rows the first page shows.
        for (int i = 1; i <= 21; i++) createdTask("Chore " + i);
        TaskListActivity list = AppStart.open(TaskListActivity.class, new Intent(RuntimeEnvironment.getApplication(), TaskListActivity.class));
        // Picks the not-started tab's fragment by its data type argument; get() throws if no such
        // fragment is attached.
        TaskFragment notStarted = (TaskFragment) list.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof TaskFragment
                && f.getArguments().getInt(TaskFragment.EXTRA_DATA_TYPE) == TaskFragment.DATA_TYPE_UN_START).findFirst().get();
        AppStart.waitUntil(() -> notStarted.mAdapter.getCount() == 20, 10000);
        notStarted.mAdapter.getView(19, null, (android.view.ViewGroup) notStarted.getView().findViewById(R.id.listView)); // as the list draws its last row
        // Binding position 19, the last of the 20, should load the next page and bring in the 21st
        // task.
        AppStart.waitUntil(() -> notStarted.mAdapter.getCount() == 21, 10000);
    }
}

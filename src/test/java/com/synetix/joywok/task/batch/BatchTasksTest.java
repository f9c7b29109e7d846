/*
 * Drives the batch-task feature end to end under Robolectric against the stub server that AppStart
 * provides. Each test signs in an account, works the screens or calls TaskReq directly, then reads
 * the server's stored records through row() to check status strings and fields. The helpers must
 * run in order: formTask creates the task as whoever is signed in, doraSubmits only works after
 * signing in as DORA, and the creator or confirmer signs back in before the checks. The account
 * ids sit in static fields, so the accounts are added at most once while those ids stay set.
 */
package com.synetix.joywok.task.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.R;
import com.synetix.joywok.contact.selector.BatchTaskExecutorSelector;
import com.synetix.joywok.contact.selector.RoleSelectorActivity;
import com.synetix.joywok.contact.selector.TimePickerActivity2;
import com.synetix.joywok.data.JMBatchTaskForm;
import com.synetix.joywok.data.JMBatchTaskFormItem;
import com.synetix.joywok.data.JMRole;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.JMTaskWrap;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.task.AddTaskTodoActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BatchTasksTest {
    /**
     * Sign-in email and password of the executor account, used both to create it on the server and
     * to sign in as it.
     */
    static final String DORA = "dora.tg@team.corp", DORA_PW = "secret-d";
    static final String CARL = "carl.tg@team.corp", CARL_PW = "secret-c";
    /**
     * Server ids of the two extra accounts, filled in by server() and shared by every test in the
     * class.
     */
    static String doraId, carlId;

    @BeforeClass
    public static void server() throws Exception {
        AppStart.server();
        // Each account is added only while its id is still null, so running the class setup again
        // in the same JVM does not add it a second time.
        synchronized (BatchTasksTest.class) {
            if (doraId == null) doraId = AppStart.server().addAccount(DORA, DORA_PW, "Dora Doer");
            if (carlId == null) carlId = AppStart.server().addAccount(CARL, CARL_PW, "Carl Check");
        }
    }

    @After
    public void closeDatabase() throws Exception {
        // Resets the app after every test, which is why each test starts by signing in again.
        AppStart.reset();
    }

    /**
     * Builds a contact from just an id and a name, the form in which the executor selector's
     * result list carries people.
     */
    static GlobalContact dora() {
        JMUser u = new JMUser();
        u.id = doraId;
        u.name = "Dora Doer";
        return GlobalContact.getContact(u);
    }

    /**
     * Scans every record of the table under "d1" and returns the first whose field equals the
     * value, or null. Tests use the null to show nothing was saved. value must be non-null,
     * because the comparison is called on it.
     */
    static Map<String, Object> row(String table, String key, Object value) throws Exception {
        for (Map<String, Object> r : AppStart.server().records("d1", table)) if (value.equals(r.get(key))) return r;
        return null;
    }

    /** Hands a result back to the screen for the last activity it started for one. */
    static void answer(Activity a, Class<?> expected, Intent data) {
        // Each call takes the next pending start-for-result intent, so answers must come in the
        // order the screens were started. The class-name check catches a tap that opened the wrong
        // screen before the result is delivered.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), started.getComponent().getClassName());
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, data);
        // Runs the main looper so the work done in onActivityResult has finished before the caller
        // goes on.
        AppStart.idle();
    }

    /** Taps the row of the latest list sheet (MMAlert) at the position. */
    static void pickSheetRow(int position) {
        // Assumes the latest dialog is a sheet with a content_list; a different dialog gives a
        // null list.
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = (ListView) d.findViewById(R.id.content_list);
        shadowOf(list).performItemClick(position);
        AppStart.idle();
    }

    static View okButton(Activity a) {
        Toolbar bar = (Toolbar) a.findViewById(R.id.toolbar_actionbar);
        // The OK control is a custom action view inside the menu item, so the test finds and
        // clicks the button within it.
        return bar.getMenu().findItem(R.id.itemOK).getActionView().findViewById(R.id.buttonOK);
    }

    /** Fills the create screen's name, end date and executor (Dora). */
    static CreateEditBatchTaskActivity createScreen(String name) throws Exception {
        // Opens an empty create screen and fills it in three steps: it types the name, answers the
        // date picker with a time three days ahead (3 × 86,400,000 ms = 259,200,000 ms), and
        // answers the executor selector with a one-contact list under "extra_result_list". No
        // to-do item is added, so callers decide whether the form is complete.
        CreateEditBatchTaskActivity a = AppStart.open(CreateEditBatchTaskActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateEditBatchTaskActivity.class));
        ((EditText) a.findViewById(R.id.et_name)).setText(name);
        a.findViewById(R.id.layout_batch_task_date).performClick();
        answer(a, TimePickerActivity2.class, new Intent().putExtra("PickerResult", System.currentTimeMillis() + 3 * 86400000L));
        a.findViewById(R.id.layout_executor).performClick();
        ArrayList<GlobalContact> users = new ArrayList<>();
        users.add(dora());
        answer(a, BatchTaskExecutorSelector.class, new Intent().putExtra("extra_result_list", users));
        return a;
    }

    @Test
    public void createScreenNeedsAnItemThenMakesTheTaskWithAChildForEachExecutor() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        CreateEditBatchTaskActivity a = createScreen("Count the chairs");
        // First tap with no item: after half a second of settling, the server must hold no task
        // under this name.
        okButton(a).performClick();
        AppStart.settle(500);
        assertNull("no item yet: nothing is sent", row("tasks", "name", "Count the chairs"));

        a.findViewById(R.id.textView_add_task_item).performClick();
        // The second row of the add-item sheet leads to AddTaskTodoActivity, whose ItemText answer
        // becomes the task's content.
        pickSheetRow(1);
        answer(a, AddTaskTodoActivity.class, new Intent().putExtra("ItemText", "Count every chair on your floor"));
        okButton(a).performClick();
        Intent detail = AppStart.waitForStart(BatchTaskDetailActivity.class, 10000);

        Map<String, Object> t = row("tasks", "name", "Count the chairs");
        assertEquals(t.get("id"), detail.getStringExtra("app_id"));
        // The stored task must have type 3, and the single executor must get a child record that
        // starts in jw_task_unaccept.
        assertEquals(3, ((Number) t.get("type")).intValue());
        assertEquals("Count every chair on your floor", t.get("content"));
        Map<String, Object> child = row("task_children", "root_id", t.get("id"));
        assertEquals(doraId, child.get("_doer"));
        assertEquals("jw_task_unaccept", child.get("status"));
        assertTrue(a.isFinishing());
    }

    /** The latest support alert dialog (AlertDialogPro). */
    static android.support.v7.app.AlertDialog alert() {
        // Casts the latest dialog, so it throws ClassCastException if a different dialog kind is
        // showing.
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Lays the screen out as a phone would, so that lists bind their rows. */
    static void layout(Activity a) {
        // Measures and lays out the whole window at exactly 1080 by 1920, so lists bind their rows
        // and views report real sizes and positions.
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        AppStart.idle();
    }

    /** Taps a control as a person can: it has to show within the laid-out screen. */
    static void tapOnScreen(Activity a, View v) {
        layout(a);
        // A second pass measures content that changed while tasks posted during the first pass's
        // idle were running.
        layout(a);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The view must be shown, have a height, start at or right of x = 0, and end inside 1080
        // wide and 1920 high. A control scrolled off or collapsed fails here instead of being
        // clicked.
        assertTrue("on screen: " + v, v.isShown() && v.getHeight() > 0 && at[0] >= 0 && at[0] + v.getWidth() <= 1080 && at[1] + v.getHeight() <= 1920);
        v.performClick();
        AppStart.idle();
    }

    /** A batch task with a one-field form (a required number) for Dora, made by the signed-in user through the app's request. */
    static JMTask formTask(String name) throws Exception {
        // Passes a null confirmer, so the task gets no confirm_nodes.
        return formTask(name, null);
    }

    /** The same with a confirm path whose one member is the given person. */
    static JMTask formTask(String name, String confirmerId) throws Exception {
        // One number field marked required; the executor cannot submit until it holds a value.
        JMBatchTaskFormItem item = new JMBatchTaskFormItem();
        item.title = "Chairs";
        item.type = JMBatchTaskFormItem.FORM_ITEM_TYPE_NUMBER;
        item.setRequired(1);
        JMBatchTaskForm form = new JMBatchTaskForm();
        form.name = "Chair count";
        form.schema = new ArrayList<>();
        form.schema.add(item);
        JMTask t = new JMTask();
        t.type = 3;
        t.name = name;
        // The deadline is in seconds: the current epoch seconds plus 3 × 86,400 = 259,200, cast to
        // int.
        t.plan_complete_at = (int) (System.currentTimeMillis() / 1000L + 3 * 86400);
        JMUser u = new JMUser();
        u.id = doraId;
        u.name = "Dora Doer";
        t.accepts = new JMUser[]{u};
        t.sub_type = 1;
        t.schema = form;
        t.require = new JMTask.JMTaskRequire();
        // With a confirmer, the task gets one confirm path made of a single role node whose member
        // list holds just that person.
        if (confirmerId != null) {
            JMUser cu = new JMUser();
            cu.id = confirmerId;
            cu.name = "Carl Check";
            JMRole node = new JMRole();
            node.id = "r-check";
            node.name = "Checker";
            node.members = new ArrayList<>();
            node.members.add(GlobalContact.getContact(cu));
            t.confirm_nodes = new ArrayList<>();
            t.confirm_nodes.add(node);
        }
        // The callback writes to a final holder, because the lambda below can only read
        // effectively final locals.
        AtomicReference<JMTask> made = new AtomicReference<>();
        // Sends the task through the app's own request with an empty extra list. The result is the
        // task the server returned, so its id is the server's id.
        TaskReq.createBatchTask(RuntimeEnvironment.getApplication(), t, new ArrayList<>(), new BaseReqCallback<JMTaskWrap>() {
            public void onSuccess(BaseWrap wrap) { made.set(((JMTaskWrap) wrap).jmTask); }
            public Class getWrapClass() { return JMTaskWrap.class; }
        });
        AppStart.waitUntil(() -> made.get() != null, 10000);
        return made.get();
    }

    /** Opens the batch task's detail as the app does and taps its to-do row (the header's task_todo). */
    static void todoRowOf(String taskId) throws Exception {
        // Opens the detail screen the way the app does, by app_id, and waits 1.5 s for it to load.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BatchTaskDetailActivity.class).putExtra("app_id", taskId);
        BatchTaskDetailActivity detail = AppStart.open(BatchTaskDetailActivity.class, i);
        AppStart.settle(1500);
        // mTaskTodo is declared on TaskDetailActivity itself, and getDeclaredField only sees a
        // class's own fields, so the lookup names that class, not BatchTaskDetailActivity.
        java.lang.reflect.Field f = com.synetix.joywok.task.TaskDetailActivity.class.getDeclaredField("mTaskTodo");
        f.setAccessible(true);
        ((View) f.get(detail)).performClick();
    }

    /** Dora takes her part and submits the form with the app's requests. */
    static void doraSubmits(String taskId, String chairs) throws Exception {
        // Finds the executor's child record by the root id, accepts it, then completes it. Each
        // step waits for its own callback flag, so completion never runs before acceptance
        // succeeds.
        Map<String, Object> child = row("task_children", "root_id", taskId);
        String id = (String) child.get("id");
        boolean[] done = {false, false};
        TaskReq.acceptBatchTask(RuntimeEnvironment.getApplication(), id, new BaseReqCallback<BaseWrap>() {
            public void onSuccess(BaseWrap w) { done[0] = w.isSuccess(); }
        });
        AppStart.waitUntil(() -> done[0], 10000);
        // Serialises the stored schema map back to JSON and parses it as JMBatchTaskForm, to get a
        // typed form that executorComplete accepts.
        JMBatchTaskForm form = new com.google.gson.Gson().fromJson(new com.google.gson.Gson().toJson(row("tasks", "id", taskId).get("schema")), JMBatchTaskForm.class);
        form.schema.get(0).value = chairs;
        TaskReq.executorComplete(RuntimeEnvironment.getApplication(), id, null, null, form, "2", new BaseReqCallback<BaseWrap>() {
            public void onSuccess(BaseWrap w) { done[1] = w.isSuccess(); }
        });
        AppStart.waitUntil(() -> done[1], 10000);
    }

    @Test
    public void aConfirmPathNobodyCanConfirmIsListedAndNothingIsMade() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        CreateEditBatchTaskActivity a = createScreen("Audit the desks");
        a.findViewById(R.id.textView_add_task_item).performClick();
        pickSheetRow(1);
        answer(a, AddTaskTodoActivity.class, new Intent().putExtra("ItemText", "Check each desk"));
        // imageView_one opens the role selector; the chosen role has no members, so no one on this
        // path can confirm the executor's work.
        a.findViewById(R.id.imageView_one).performClick();
        JMRole auditors = new JMRole();
        auditors.id = "r-auditor";
        auditors.name = "Auditor";
        answer(a, RoleSelectorActivity.class, new Intent().putExtra("JMRole", auditors));
        okButton(a).performClick();
        // Waits for the dialog that lists the executors left without a confirmer, recognised by
        // its textView_iknow button.
        AppStart.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.textView_iknow) != null, 10000);

        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // getView with a null convertView inflates a fresh first row, so the check does not depend
        // on the dialog being laid out.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("the executor left without a confirmer is shown", "Dora Doer",
                ((TextView) first.findViewById(R.id.textView_name)).getText().toString());
        assertNull(row("tasks", "name", "Audit the desks"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void theExecutorAcceptsFillsTheRequiredFormAndSubmitsIt() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        JMTask t = formTask("Chair census");
        AppStart.signIn(DORA, DORA_PW);
        todoRowOf(t.id);
        // The executor's to-do row leads to TaskDoerActivity keyed by the child id. waitForStart
        // only returns the intent, so the test opens the screen itself.
        Intent toDoer = AppStart.waitForStart(TaskDoerActivity.class, 2000);
        Map<String, Object> child = row("task_children", "root_id", t.id);
        assertEquals(child.get("id"), toDoer.getStringExtra("child_task_id"));

        TaskDoerActivity doer = AppStart.open(TaskDoerActivity.class, toDoer);
        AppStart.settle(1000);
        View action = doer.findViewById(R.id.lay_action);
        assertEquals(doer.getString(R.string.task_accept), ((TextView) action.findViewById(R.id.tv_action)).getText().toString());
        action.performClick();
        AppStart.waitUntil(() -> "jw_task_ing".equals(row("task_children", "root_id", t.id).get("status")), 10000);
        // The value field shows up only after acceptance reloads the screen, so each poll lays the
        // screen out again before looking.
        AppStart.waitUntil(() -> { layout(doer); return doer.findViewById(R.id.et_value) != null
                && doer.findViewById(R.id.et_value).getVisibility() == View.VISIBLE; }, 10000);

        // The same action button now submits. With the required field empty, it must show the
        // unfilled-field toast and send nothing.
        action.performClick();
        assertEquals(doer.getString(R.string.task_submit_unfill_required), String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        ((EditText) doer.findViewById(R.id.et_value)).setText("42");
        action.performClick();
        // After the value is filled in, the submit confirmation leads to a work-hours prompt; "3"
        // is entered there and stored as the child's workhours.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        AppStart.idle();
        ((EditText) alert().findViewById(R.id.editTextName)).setText("3");
        alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.waitUntil(() -> "jw_task_confirm".equals(row("task_children", "root_id", t.id).get("status")), 10000);

        child = row("task_children", "root_id", t.id);
        assertEquals("3", child.get("workhours"));
        // Walks child.form_data.schema[0].value to confirm that the number entered in the field is
        // what was stored.
        assertEquals("42", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) child.get("form_data")).get("schema")).get(0)).get("value"));
    }

    @Test
    public void theCreatorConfirmsSubmittedWorkInTheDoerListAndTheTaskCompletes() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        JMTask t = formTask("Lamp census");
        AppStart.signIn(DORA, DORA_PW);
        // The executor submits through the requests while signed in; the creator then signs back
        // in to review the work.
        doraSubmits(t.id, "7");
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);

        todoRowOf(t.id);
        Intent i = AppStart.waitForStart(TaskDoerListActivity.class, 2000);
        assertEquals(t.id, i.getStringExtra("child_task_id"));
        TaskDoerListActivity a = AppStart.open(TaskDoerListActivity.class, i);
        AppStart.settle(1500);
        ((android.support.v4.view.ViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(1, false); // the Not confirmed tab, at once
        AppStart.idle();
        // Picks out the tab whose arguments hold task_status 2, the list that the pager was
        // switched to.
        com.synetix.joywok.task.batch.frags.TaskDoerListFrag unconfirmed = null;
        for (android.support.v4.app.Fragment fr : a.getSupportFragmentManager().getFragments())
            if (fr.getArguments() != null && fr.getArguments().getInt("task_status") == 2) unconfirmed = (com.synetix.joywok.task.batch.frags.TaskDoerListFrag) fr;
        assertNotNull(unconfirmed);
        final com.synetix.joywok.task.batch.frags.TaskDoerListFrag tab = unconfirmed;
        AppStart.waitUntil(() -> tab.getDataCount() == 1, 10000);
        AppStart.waitUntil(() -> AppStart.texts(a).contains(a.getString(R.string.task_batch_child_count, 0, 1, 1)), 5000); // done of all, accepted of all
        // A text beginning with "null" or "," would mean a missing part was joined into a label.
        for (String text : AppStart.texts(a)) assertFalse(text, text.startsWith("null") || text.startsWith(","));
        // The creator is in no department, so her head row is labelled with the domain name before
        // her own name.
        assertTrue("the head row names her domain, as she is in no department", AppStart.texts(a).contains("Team, Ann Lee"));

        // Turns on batch handling, selects all rows, then taps complete and confirms. Both the
        // child and the root task must end in jw_task_complete, and the tab must empty.
        tapOnScreen(a, tab.getView().findViewById(R.id.tv_batch_handle));
        tapOnScreen(a, tab.getView().findViewById(R.id.cb_select_all));
        tapOnScreen(a, tab.getView().findViewById(R.id.lay_action_complete));
        alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.waitUntil(() -> "jw_task_complete".equals(row("task_children", "root_id", t.id).get("status")), 10000);
        assertEquals("jw_task_complete", row("tasks", "id", t.id).get("status"));
        AppStart.waitUntil(() -> tab.getDataCount() == 0, 10000);
    }

    @Test
    public void theFormListShowsSubmittedValuesAndExportsThemAsATable() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        JMTask t = formTask("Door census");
        AppStart.signIn(DORA, DORA_PW);
        doraSubmits(t.id, "19");
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);

        // Opens the form list for the root task id with my_node_grade 1.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TaskFormListActivity.class)
                .putExtra("child_task_id", t.id).putExtra("my_node_grade", 1);
        TaskFormListActivity a = AppStart.open(TaskFormListActivity.class, i);
        AppStart.waitUntil(() -> { layout(a); return AppStart.texts(a).contains("19"); }, 10000);
        assertTrue(AppStart.texts(a).contains("Chairs"));
        // The count string is built with 1 filled out of 1 form.
        assertTrue("one form, filled", AppStart.texts(a).contains(a.getString(R.string.task_form_fill_count, 1, 1)));

        a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_more));
        // The first row of the more sheet exports. The app then opens WebViewActivity on an
        // attachment named after the task with ext "csv", whose id appears in the URL.
        pickSheetRow(0);
        Intent preview = AppStart.waitForStart(com.synetix.joywok.WebViewActivity.class, 10000);
        com.synetix.joywok.data.JMAttachment table = (com.synetix.joywok.data.JMAttachment) preview.getSerializableExtra("JMAttachment");
        assertEquals("Door census.csv", table.name + "." + table.ext_name);
        assertTrue(preview.getStringExtra(com.synetix.joywok.WebViewActivity.URL).contains("id=" + table.id));
    }

    static com.synetix.joywok.activity.shortcut.WaitTodoActivity openTodos() throws Exception {
        // has_show_wait_todo is stored as true before the screen opens, so it opens with that flag
        // already set.
        com.synetix.joywok.dao.Preferences.saveBoolean("has_show_wait_todo", true);
        com.synetix.joywok.activity.shortcut.WaitTodoActivity a = AppStart.open(com.synetix.joywok.activity.shortcut.WaitTodoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), com.synetix.joywok.activity.shortcut.WaitTodoActivity.class));
        AppStart.settle(1000);
        layout(a);
        return a;
    }

    /**
     * Depth-first search for the first ListView under the view; returns null if there is none.
     */
    static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++) {
                ListView l = listIn(((android.view.ViewGroup) v).getChildAt(k));
                if (l != null) return l;
            }
        return null;
    }

    /**
     * Looks only at the recycler view's attached children, so the list must be laid out first.
     * Every child must have a tv_title; returns null if no title matches.
     */
    static View todoRow(Activity a, String title) {
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) a.findViewById(R.id.recycler_view);
        for (int k = 0; k < list.getChildCount(); k++) {
            View row = list.getChildAt(k);
            if (title.equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) return row;
        }
        return null;
    }

    @Test
    public void aWaitingBatchTaskOpensItsDetailIsMarkedReadAndCanBeIgnored() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        JMTask t = formTask("Window census");
        AppStart.signIn(DORA, DORA_PW);
        com.synetix.joywok.activity.shortcut.WaitTodoActivity a = openTodos();
        View row = todoRow(a, "Window census");
        assertNotNull("the to-do is listed", row);

        row.performClick();
        Intent detail = AppStart.waitForStart(BatchTaskDetailActivity.class, 2000);
        assertEquals(t.id, detail.getStringExtra("app_id"));
        AppStart.waitUntil(() -> {
            Map<String, Object> st = row("todo_state", "id", doraId);
            return st != null && ((java.util.Collection<?>) st.get("read")).contains(t.id);
        }, 10000);

        todoRow(a, "Window census").performLongClick();
        AppStart.idle();
        ListView menu = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The long-click menu's first entry must be the ignore action; tapping it removes the row.
        assertEquals(a.getString(R.string.ignore), String.valueOf(menu.getAdapter().getItem(0)));
        shadowOf(menu).performItemClick(0);
        AppStart.settle(500);
        layout(a);
        assertNull(todoRow(a, "Window census"));
        // Reopening the to-do screen loads the list again, so the row stays gone after a fresh
        // load.
        assertNull("the server keeps it away too", todoRow(openTodos(), "Window census"));
    }

    @Test
    public void aTakenBatchTaskMovesToTheFinishedTab() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        JMTask t = formTask("Shelf census");
        AppStart.signIn(DORA, DORA_PW);
        // Accepts the child directly through the request, without going through the screens.
        String child = (String) row("task_children", "root_id", t.id).get("id");
        boolean[] done = {false};
        TaskReq.acceptBatchTask(RuntimeEnvironment.getApplication(), child, new BaseReqCallback<BaseWrap>() {
            public void onSuccess(BaseWrap w) { done[0] = w.isSuccess(); }
        });
        AppStart.waitUntil(() -> done[0], 10000);

        com.synetix.joywok.activity.shortcut.WaitTodoActivity a = openTodos();
        // Once accepted, the task leaves the default tab and is found again after switching to
        // segm_bt_2.
        assertNull(todoRow(a, "Shelf census"));
        a.findViewById(R.id.segm_bt_2).performClick();
        AppStart.idle();
        layout(a);
        assertNotNull(todoRow(a, "Shelf census"));
    }

    @Test
    public void theConfirmerOfThePathSeesTheSubmissionAndConfirmsIt() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        JMTask t = formTask("Plant census", carlId);
        AppStart.server().setDept(doraId, "d1", AppStart.server().addDept("d1", "Greenhouse", null)); // rows name the department she is in now
        AppStart.signIn(DORA, DORA_PW);
        doraSubmits(t.id, "5");
        AppStart.signIn(CARL, CARL_PW);

        todoRowOf(t.id);
        // For a member of the confirm path, the same to-do row leads to
        // BatchConfirmorListActivity.
        Intent toList = AppStart.waitForStart(BatchConfirmorListActivity.class, 2000);
        BatchConfirmorListActivity list = AppStart.open(BatchConfirmorListActivity.class, toList);
        // The list row must read "Greenhouse, " followed by the executor's name, the department
        // set just before submitting.
        AppStart.waitUntil(() -> { layout(list); return AppStart.texts(list).contains("Greenhouse, Dora Doer"); }, 10000);

        // the row's doer screen, as DoerViewHolder opens it
        String child = (String) row("task_children", "root_id", t.id).get("id");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TaskDoerActivity.class).putExtra("child_task_id", child);
        TaskDoerActivity doer = AppStart.open(TaskDoerActivity.class, i);
        AppStart.settle(1000);
        // The first row of the more sheet, then the alert's positive button, confirm the
        // submission; the child and the root task must both reach jw_task_complete.
        doer.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.string.action_more));
        pickSheetRow(0);
        alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.waitUntil(() -> "jw_task_complete".equals(row("task_children", "root_id", t.id).get("status")), 10000);
        assertEquals("jw_task_complete", row("tasks", "id", t.id).get("status"));
    }

    @Test
    public void aConfirmPathRemovedOnTheEditScreenIsGoneFromTheSavedTask() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        JMTask t = formTask("Bench census", carlId);
        // The saved task starts with one node, the confirm path formTask added.
        assertEquals(1, ((List<?>) row("tasks", "id", t.id).get("_nodes")).size());
        CreateEditBatchTaskActivity a = AppStart.open(CreateEditBatchTaskActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateEditBatchTaskActivity.class).putExtra("BatchTask", t));
        a.findViewById(R.id.imageView_one).performClick();
        pickSheetRow(0); // remove the path
        okButton(a).performClick();
        // The save has finished once the screen is finishing; only then is the stored _nodes list
        // checked.
        AppStart.waitUntil(a::isFinishing, 10000);
        assertTrue("no confirm path is left", ((List<?>) row("tasks", "id", t.id).get("_nodes")).isEmpty());
    }
}

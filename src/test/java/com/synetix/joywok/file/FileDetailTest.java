/*
 * Drives the cloud file screens under Robolectric against a stub REST server to check the detail
 * flows of files and folders: editing a file's name, description, tags and download permission,
 * offering the entered tags again, locking a folder, sharing a file to the stream, and listing who
 * viewed a file. Each test logs in, uploads a uniquely named text file through FilesTest.upload
 * (or creates a folder), then opens its detail from the row's long-press menu. It then taps views
 * and waits until either the screen's texts or the server's stored record shows the change. The
 * RestServer is fetched once for the class, and AppStart.reset runs before the first test and
 * after each one, so every test starts from the state reset leaves.
 */
package com.synetix.joywok.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.R;
import com.synetix.joywok.sns.SnsForwardActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.RestServer;

/**
 * The h2000dp qualifier gives the emulated screen a height of 2000dp, so more list rows fit on it
 * and have views that a search by text can reach.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h2000dp")
public class FileDetailTest {
    /**
     * Set once in server() and read only by the share test, which looks through the posts the
     * server recorded.
     */
    private static RestServer server;

    @BeforeClass
    public static void server() throws Exception {
        server = AppStart.server();
        // Reset also runs here, before the first test, and not only after each one.
        AppStart.reset();
    }

    @After
    public void reset() throws Exception {
        AppStart.reset();
    }

    private static FileActivity2 loginAndOpenMyFiles() throws Exception {
        // Opens the files screen without a root extra, the same intent FilesTest.files(1) builds
        // for my files.
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        return AppStart.open(FileActivity2.class, new Intent(RuntimeEnvironment.getApplication(), FileActivity2.class));
    }

    /** Uploads a local text file into my files, as UploadFileNormalActivity does, and shows my files again. */
    private static FileActivity2 upload(Activity screen, String name) throws Exception {
        // FilesTest.upload returns only after the upload's completion callback has fired, so the
        // file already exists on the server when the new screen loads.
        FilesTest.upload(screen, name);
        FileActivity2 mine = AppStart.open(FileActivity2.class, new Intent(RuntimeEnvironment.getApplication(), FileActivity2.class));
        // The list row shows the name with the .txt suffix that FilesTest.upload gave the local
        // file.
        AppStart.waitUntil(() -> AppStart.texts(mine).contains(name + ".txt"), 10000);
        return mine;
    }

    /** Long-presses the row that shows the text and picks the item in the menu it opens. */
    private static void longPressAndPick(Activity a, String row, String item) {
        // The view that holds the text is usually not the long-clickable one, so the loop climbs
        // its parents until one is; it relies on some ancestor being long-clickable.
        View v = AppStart.find(a.getWindow().getDecorView(), row);
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        AppStart.idle();
        // The menu the long press opens is the dialog shown last, and its entries are compared by
        // their string form, so item must equal a menu label exactly.
        ListView lv = AppStart.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int p = 0; p < lv.getCount(); p++) {
            if (item.equals(String.valueOf(lv.getItemAtPosition(p)))) {
                lv.performItemClick(null, p, p);
                AppStart.idle();
                return;
            }
        }
        // Reached only when no entry matched, so a renamed menu label fails the test here instead
        // of leaving it waiting.
        throw new AssertionError("no " + item + " in the menu");
    }

    /** Taps an editable field of the detail and changes its text in the dialog it opens. */
    private static void edit(FileDetailActivity detail, int field, String value) {
        // The tap opens an edit dialog, which becomes the latest dialog once the main looper has
        // idled; the first EditText in it takes the value.
        detail.findViewById(field).performClick();
        AppStart.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        AppStart.find(d.getWindow().getDecorView(), EditText.class).setText(value);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theOwnerEditsAFilesNameDescriptionTagsAndDownloadAndTheDetailShowsThemAgain() throws Exception {
        FileActivity2 files = loginAndOpenMyFiles();
        String name = "memo-" + System.nanoTime();
        FileActivity2 mine = upload(files, name);

        // Picking the file_detail label starts FileDetailActivity; waitForStart captures that
        // intent so it can be used again further down.
        longPressAndPick(mine, name + ".txt", mine.getString(R.string.file_detail));
        Intent toDetail = AppStart.waitForStart(FileDetailActivity.class, 3000);
        FileDetailActivity detail = AppStart.open(FileDetailActivity.class, toDetail);
        // Waits until the detail has loaded the file before any field is tapped.
        AppStart.waitUntil(() -> AppStart.texts(detail).contains(name), 10000);

        String renamed = "minutes-" + System.nanoTime();
        edit(detail, R.id.tv_filename, renamed);
        AppStart.waitUntil(() -> AppStart.texts(detail).contains(renamed + ".txt"), 10000);
        edit(detail, R.id.tv_description, "Monday meeting");
        AppStart.waitUntil(() -> AppStart.texts(detail).contains("Monday meeting"), 10000);
        // Tags are entered comma-separated, and the detail shows each one with a leading hash, so
        // "plan,q3" appears as "#plan #q3".
        edit(detail, R.id.tv_tag, "plan,q3");
        AppStart.waitUntil(() -> AppStart.texts(detail).contains("#plan #q3"), 10000);
        SwitchCompat allow = (SwitchCompat) detail.findViewById(R.id.allow_download);
        // Download is allowed for a fresh upload, so one click turns it off.
        assertTrue(allow.isChecked());
        allow.performClick();
        // The record is now found under the new name, and allow_download is read as a Number and
        // must become 0.
        AppStart.waitUntil(() -> Integer.valueOf(0).equals(((Number) FilesTest.stored(renamed).get("allow_download")).intValue()), 10000);

        // A second detail opened from the same intent has to load every value from the server
        // again, which shows the edits were stored and not just kept on the first screen.
        FileDetailActivity again = AppStart.open(FileDetailActivity.class, toDetail);
        AppStart.waitUntil(() -> AppStart.texts(again).contains(renamed + ".txt"), 10000);
        assertTrue(AppStart.texts(again).toString(), AppStart.texts(again).contains("Monday meeting") && AppStart.texts(again).contains("#plan  #q3"));
        assertTrue("download stays forbidden", !((SwitchCompat) again.findViewById(R.id.allow_download)).isChecked());
    }

    @Test
    public void editingTagsAgainOffersTheTagsAsTheyWereEntered() throws Exception {
        FileActivity2 files = loginAndOpenMyFiles();
        String name = "agenda-" + System.nanoTime();
        FileActivity2 mine = upload(files, name);

        longPressAndPick(mine, name + ".txt", mine.getString(R.string.file_detail));
        FileDetailActivity detail = AppStart.open(FileDetailActivity.class, AppStart.waitForStart(FileDetailActivity.class, 3000));
        AppStart.waitUntil(() -> AppStart.texts(detail).contains(name), 10000);
        edit(detail, R.id.tv_tag, "plan,q3");
        AppStart.waitUntil(() -> AppStart.texts(detail).contains("#plan #q3"), 10000);

        // The tag dialog must be prefilled with the comma-separated form that was typed, not the
        // hashed form the detail shows.
        detail.findViewById(R.id.tv_tag).performClick();
        AppStart.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("plan,q3", AppStart.find(d.getWindow().getDecorView(), EditText.class).getText().toString());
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

    @Test
    public void theOwnerLocksAFolderFromItsDetail() throws Exception {
        FileActivity2 files = loginAndOpenMyFiles();
        String name = "Archive " + System.nanoTime();
        // The folder is made on the create screen, and its name contains a space, unlike the
        // uploaded files.
        files.findViewById(R.id.tv_create_folder).performClick();
        CreateFolderActivity create = AppStart.open(CreateFolderActivity.class, AppStart.waitForStart(CreateFolderActivity.class, 2000));
        ((EditText) create.findViewById(R.id.et_name)).setText(name);
        create.findViewById(R.id.buttonOK).performClick();
        AppStart.waitUntil(() -> AppStart.texts(files).contains(name), 10000);

        // Folders offer file_folder_detail in their menu instead of file_detail.
        longPressAndPick(files, name, files.getString(R.string.file_folder_detail));
        FileDetailActivity detail = AppStart.open(FileDetailActivity.class, AppStart.waitForStart(FileDetailActivity.class, 3000));
        // the switch listens once the folder's detail has arrived and its name is shown
        AppStart.waitUntil(() -> name.equals(((TextView) detail.findViewById(R.id.tv_filename2)).getText().toString()), 10000);
        SwitchCompat lock = (SwitchCompat) detail.findViewById(R.id.lock_folder);
        // A new folder starts unlocked, so one click locks it and the server's lock_flag must
        // become 1.
        assertTrue(!lock.isChecked());
        lock.performClick();
        AppStart.waitUntil(() -> Integer.valueOf(1).equals(((Number) FilesTest.stored(name).get("lock_flag")).intValue()), 10000);
    }

    @Test
    public void aFileSharedToTheStreamIsPostedWithTheFileAndItsBans() throws Exception {
        FileActivity2 files = loginAndOpenMyFiles();
        String name = "slides-" + System.nanoTime();
        FileActivity2 mine = upload(files, name);
        // The server id of the upload, which the post's files field must contain later.
        String id = (String) FilesTest.stored(name).get("id");

        longPressAndPick(mine, name + ".txt", mine.getString(R.string.file_share));
        Intent toForward = AppStart.waitForStart(SnsForwardActivity.class, 3000);
        // The forward screen is created, started, resumed and made visible by Robolectric's
        // controller before its views are used.
        org.robolectric.android.controller.ActivityController<SnsForwardActivity> c =
                org.robolectric.Robolectric.buildActivity(SnsForwardActivity.class, toForward).setup().visible();
        SnsForwardActivity forward = c.get();
        AppStart.idle();
        ((EditText) forward.findViewById(R.id.edit_text)).setText("our slides");
        ((SwitchCompat) forward.findViewById(R.id.sw_download)).performClick();
        // The OK action is a button inside the action view of itemOK, so the click goes to that
        // inner button and not to the menu item.
        menuOf(forward).findItem(R.id.itemOK).getActionView().findViewById(R.id.buttonOK).performClick();
        // The forward screen finishing after OK means the post request has completed.
        AppStart.waitUntil(forward::isFinishing, 10000);

        Map<String, Object> post = null;
        // Scans every post recorded under d1 and keeps the last one whose content matches the
        // typed text.
        for (Map<String, Object> p : server.records("d1", "posts")) if ("our slides".equals(p.get("content"))) post = p;
        assertTrue("posted", post != null);
        assertEquals(0, ((Number) post.get("allow_download")).intValue());
        assertTrue(String.valueOf(post.get("files")), String.valueOf(post.get("files")).contains(id));
    }

    @Test
    public void theViewCountOfAFileListsWhoViewedIt() throws Exception {
        FileActivity2 files = loginAndOpenMyFiles();
        String name = "report-" + System.nanoTime();
        FileActivity2 mine = upload(files, name);

        longPressAndPick(mine, name + ".txt", mine.getString(R.string.file_detail));
        FileDetailActivity detail = AppStart.open(FileDetailActivity.class, AppStart.waitForStart(FileDetailActivity.class, 3000));
        // Opening the detail counts as the first view, so the detail is expected to show the
        // view-count message formatted with 1.
        String viewedOnce = String.format(detail.getString(R.string.file_browse_num_msg), 1);
        AppStart.waitUntil(() -> AppStart.texts(detail).contains(viewedOnce), 10000);
        // Tapping the count opens the statistics screen for this file.
        detail.findViewById(R.id.text_browse_num).performClick();
        FilesStatisticsActivity stats = AppStart.open(FilesStatisticsActivity.class,
                AppStart.waitForStart(FilesStatisticsActivity.class, 3000));
        // The viewer listed is the fixture account that logged in, and the screen also shows the
        // file's name and one view.
        AppStart.waitUntil(() -> AppStart.texts(stats).contains("Ann Lee"), 10000);
        assertTrue(AppStart.texts(stats).contains(name + ".txt"));
        assertTrue(AppStart.texts(stats).contains(String.format(stats.getString(R.string.file_logs_view_num_msg), 1)));
    }
}

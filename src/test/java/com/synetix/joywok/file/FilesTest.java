/*
 * Exercises the cloud files screens under Robolectric against a stub REST server: making folders
 * and uploading into them, refusing an upload into a missing folder, deleting to and restoring
 * from the recycle bin, managing file versions, and keeping a folder's share scope. Tests log in,
 * open FileActivity2 on a root number (1 for my files, 8 for the recycle bin), then drive the
 * create, upload, picker, detail and version screens by tapping views and handing activity results
 * back by hand. Checks read the server's file records by name through stored and wait on texts the
 * screens show. Its upload and stored helpers are package-visible and are also used by
 * FileDetailTest, and AppStart.reset runs before the class and after each test.
 */
package com.synetix.joywok.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;


/**
 * The h2000dp qualifier gives the emulated screen a height of 2000dp, so more list rows fit on it
 * and can be found by their text.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h2000dp")
public class FilesTest {
    @BeforeClass
    public static void server() throws Exception {
        // Called only so the server is running; stored fetches it again from AppStart each time
        // instead of keeping it in a field.
        AppStart.server();
        AppStart.reset(); // what a test class before left behind (a DAO on its closed database)
    }

    @After
    public void reset() throws Exception {
        AppStart.reset();
    }

    /** The cloud files screen as the apps tab opens it (or on another root). */
    private static FileActivity2 files(int root) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FileActivity2.class);
        // Root 1 is left out of the intent, so that case gets the same intent the apps tab builds.
        if (root != 1) i.putExtra(FileActivity2.EXTRA_FILE_ROOT_TYPE, root);
        return AppStart.open(FileActivity2.class, i);
    }

    /** Uploads a new local file name.txt into my files, as UploadFileNormalActivity.doUpload does. */
    static String upload(Activity screen, String name) throws Exception {
        // The local file lives in the screen's cache directory and is named name.txt, which is why
        // the lists show the name with that suffix.
        File f = new File(screen.getCacheDir(), name + ".txt");
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(("text of " + name).getBytes("UTF-8"));
        }
        List<String> paths = new ArrayList<>();
        paths.add(f.getAbsolutePath());
        AtomicBoolean done = new AtomicBoolean();
        // Root 1 targets my files; the completion callback is the only signal waited on, for at
        // most ten seconds.
        FileOperateTool.uploadFiles(screen, 1, null, null, paths, () -> done.set(true), null);
        AppStart.waitUntil(done::get, 10000);
        // Returns the name without the suffix, which is the name stored finds on the server.
        return name;
    }

    /**
     * Returns the first record under d1 files whose name matches, or null when none does; callers
     * that read fields from it depend on the upload having arrived.
     */
    static Map<String, Object> stored(String name) throws Exception {
        for (Map<String, Object> f : AppStart.server().records("d1", "files")) {
            if (name.equals(f.get("name"))) return f;
        }
        return null;
    }

    /** Long-presses (or taps) the row that shows the text. */
    private static void pressRow(Activity a, String text, boolean longPress) {
        View v = AppStart.find(a.getWindow().getDecorView(), text);
        while (!(longPress ? v.isLongClickable() : v.hasOnClickListeners())) v = (View) v.getParent();
        if (longPress) v.performLongClick(); else v.performClick();
        AppStart.idle();
    }

    /** Picks the row with the text in the dialog shown last. */
    private static void pickInLatestDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Entries are compared by their string form, so text must equal a row's label exactly, and
        // no match throws an AssertionError.
        ListView lv = AppStart.find(d.getWindow().getDecorView(), ListView.class);
        for (int p = 0; p < lv.getCount(); p++) {
            if (text.equals(String.valueOf(lv.getItemAtPosition(p)))) {
                lv.performItemClick(null, p, p);
                AppStart.idle();
                return;
            }
        }
        throw new AssertionError("no " + text + " in the dialog");
    }

    /** A picture as the image picker hands it back: a local PNG file. */
    private static com.synetix.joywok.image.ImagePickerActivity.ImageMeta picture(Activity a, String name) throws Exception {
        // Only the url of the ImageMeta is filled; it points at an 8 by 8 PNG file made on the
        // device.
        File png = AppStart.picture(a, name, 8, 8);
        com.synetix.joywok.image.ImagePickerActivity.ImageMeta m = new com.synetix.joywok.image.ImagePickerActivity.ImageMeta();
        m.url = png.getAbsolutePath();
        return m;
    }

    @Test
    public void aNewFolderIsPickedOnTheUploadScreenAndReceivesTheUploadedPicture() throws Exception {
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        FileActivity2 screen = files(1);
        screen.findViewById(R.id.tv_create_folder).performClick();
        CreateFolderActivity create = AppStart.open(CreateFolderActivity.class,
                AppStart.waitForStart(CreateFolderActivity.class, 2000));
        String folder = "Budget " + System.nanoTime();
        ((EditText) create.findViewById(R.id.et_name)).setText(folder);
        create.findViewById(R.id.buttonOK).performClick();
        // The create screen finishing means the server has answered, so the record can be read
        // right away.
        AppStart.waitUntil(create::isFinishing, 10000);
        assertEquals("jw_n_folder", stored(folder).get("file_type"));
        // The folder row shows its item count as the number followed by the clear_tow string, so a
        // new folder shows 0 and that string.
        String empty = 0 + screen.getString(R.string.clear_tow);
        AppStart.waitUntil(() -> AppStart.texts(screen).contains(folder) && AppStart.texts(screen).contains(empty), 10000);

        screen.findViewById(R.id.tv_upload_file).performClick();
        UploadFileNormalActivity upload = AppStart.open(UploadFileNormalActivity.class,
                AppStart.waitForStart(UploadFileNormalActivity.class, 2000));
        upload.findViewById(R.id.tv_upload_folder).performClick();
        // The folder picker on the upload screen is LocalInviteActivity; its intent is kept to
        // deliver its result back to the upload screen.
        Intent toPicker = AppStart.waitForStart(com.synetix.joywok.LocalInviteActivity.class, 2000);
        com.synetix.joywok.LocalInviteActivity picker = AppStart.open(com.synetix.joywok.LocalInviteActivity.class, toPicker);
        AppStart.waitUntil(() -> AppStart.texts(picker).contains(folder), 10000);
        View row = AppStart.find(picker.getWindow().getDecorView(), folder);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Robolectric does not send a finished activity's result back to its caller, so the
        // picker's result intent is handed to the upload screen here.
        org.robolectric.Shadows.shadowOf(upload).receiveResult(toPicker, Activity.RESULT_OK,
                org.robolectric.Shadows.shadowOf(picker).getResultIntent());
        assertEquals(folder, ((TextView) upload.findViewById(R.id.tv_upload_folder)).getText().toString());

        String name = "chart-" + System.nanoTime();
        // The picture is added straight to the selection, with no pass through the image picker.
        upload.mSelectedImages.add(picture(upload, name));
        upload.mButtonOK.performClick();
        AppStart.waitUntil(() -> stored(name) != null && upload.isFinishing(), 10000); // under the name picked
        // The uploaded picture's _folder field must hold the folder's id.
        assertEquals(stored(folder).get("id"), stored(name).get("_folder"));
        // The folder row's count goes from 0 to 1 after the upload.
        String one = 1 + screen.getString(R.string.clear_tow);
        AppStart.waitUntil(() -> AppStart.texts(screen).contains(one), 10000);
        upload(screen, "note-" + System.nanoTime()); // my files hold a file beside the folder, so the chooser has two sections
        SelectCloudFileActivity chooser = AppStart.open(SelectCloudFileActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SelectCloudFileActivity.class).putExtra(SelectCloudFileActivity.DONE, true)); // as an event's attachments open it
        // Each check lays the chooser out first, so its rows show what the adapter holds at that
        // moment.
        AppStart.waitUntil(() -> { laidOut(chooser); return AppStart.texts(chooser).contains(folder); }, 10000);
        assertTrue("the chooser counts the folder's item", AppStart.texts(chooser).contains(one));
        // Tapping the folder opens it in the chooser, which then lists the picture under its .png
        // name.
        pressRow(chooser, folder, false);
        AppStart.waitUntil(() -> { laidOut(chooser); return AppStart.texts(chooser).contains(name + ".png"); }, 10000);
    }

    @Test
    public void anUploadIntoAFolderDeletedMeanwhileIsRefused() throws Exception {
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        FileActivity2 screen = files(1);
        // An attachment with an id the server has no folder for stands in as the target folder of
        // the upload.
        com.synetix.joywok.data.JMAttachment gone = new com.synetix.joywok.data.JMAttachment();
        gone.id = "f-gone";
        gone.name = "Gone";
        UploadFileNormalActivity.open(screen, 0, 1, gone, null);
        UploadFileNormalActivity upload = AppStart.open(UploadFileNormalActivity.class,
                AppStart.waitForStart(UploadFileNormalActivity.class, 2000));
        String name = "lost-" + System.nanoTime();
        upload.mSelectedImages.add(picture(upload, name));
        upload.mButtonOK.performClick();

        // The upload is refused with a toast carrying the server's message, and no file is stored
        // under the name.
        AppStart.waitUntil(() -> "no such folder".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())), 10000);
        assertEquals(null, stored(name));
    }

    @Test
    public void aDeletedFileGoesToTheRecycleBinAndRestoreBringsItBack() throws Exception {
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        FileActivity2 screen = files(1);
        String name = upload(screen, "old-" + System.nanoTime());
        String shown = name + ".txt";
        FileActivity2 mine = files(1);
        AppStart.waitUntil(() -> AppStart.texts(mine).contains(shown), 10000);

        pressRow(mine, shown, true);
        // Delete asks for confirmation in a second dialog, which is answered with its positive
        // button.
        pickInLatestDialog(mine.getString(R.string.file_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.waitUntil(() -> !AppStart.texts(mine).contains(shown), 10000);
        // Deleting only marks the record with _deleted true; the record stays on the server.
        assertEquals(Boolean.TRUE, stored(name).get("_deleted"));

        // Root 8 shows the recycle bin, where the deleted file is listed under the same name.
        FileActivity2 bin = files(8);
        AppStart.waitUntil(() -> AppStart.texts(bin).contains(shown), 10000);
        pressRow(bin, shown, true);
        pickInLatestDialog(bin.getString(R.string.file_restore));
        AppStart.waitUntil(() -> !AppStart.texts(bin).contains(shown), 10000);
        // Restoring sets _deleted back to false, and the file shows again in my files.
        assertEquals(Boolean.FALSE, stored(name).get("_deleted"));
        FileActivity2 back = files(1);
        AppStart.waitUntil(() -> AppStart.texts(back).contains(shown), 10000);
    }

    /** Lays the screen out, so that its list rows show what the adapter holds now. */
    private static View laidOut(Activity a) {
        View root = a.getWindow().getDecorView();
        // The root is measured at exactly 1080 by 1920 pixels and laid out at that size, so list
        // views attach rows for their current adapter data.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    /** Long-presses the row of the list that shows the text. */
    private static void longPressListRow(Activity a, String text) {
        laidOut(a);
        View row = AppStart.find(a.getWindow().getDecorView(), text);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        int p = list.getPositionForView(row);
        // The long press goes through the ListView's item long-click listener with the row's
        // position, instead of the row view's own long click that pressRow uses; the position is
        // passed as the id too.
        list.getOnItemLongClickListener().onItemLongClick(list, row, p, p);
        AppStart.idle();
    }

    private static String shownStartingWith(Activity a, String prefix) {
        laidOut(a);
        // Returns the first shown text that starts with the prefix, or null when none does, after
        // laying the screen out.
        for (String t : AppStart.texts(a)) if (t.startsWith(prefix)) return t;
        return null;
    }

    @Test
    public void aNewVersionCanBeSetBackToTheOldOneWhichIsThenDeleted() throws Exception {
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        FileActivity2 screen = files(1);
        String name = "spec-" + System.nanoTime();
        List<String> paths = new ArrayList<>();
        // A PNG is uploaded through FileOperateTool directly, so the file is named name.png.
        paths.add(picture(screen, name).url);
        AtomicBoolean done = new AtomicBoolean();
        FileOperateTool.uploadFiles(screen, 1, null, null, paths, () -> done.set(true), null);
        AppStart.waitUntil(done::get, 10000);
        String firstId = (String) stored(name).get("id");
        FileActivity2 mine = files(1);
        AppStart.waitUntil(() -> AppStart.texts(mine).contains(name + ".png"), 10000);

        pressRow(mine, name + ".png", true);
        pickInLatestDialog(mine.getString(R.string.file_detail));
        FileDetailActivity detail = AppStart.open(FileDetailActivity.class, AppStart.waitForStart(FileDetailActivity.class, 3000));
        AppStart.waitUntil(() -> AppStart.texts(detail).contains(name), 10000);
        detail.findViewById(R.id.ll_file_versions).performClick();
        FileVersionsActivity versions = AppStart.open(FileVersionsActivity.class, AppStart.waitForStart(FileVersionsActivity.class, 3000));
        // The upload action is selected through a RoboMenuItem carrying its id, without going
        // through a menu.
        versions.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_upload));
        Intent toUpload = AppStart.waitForStart(UploadFileVersionActivity.class, 2000);
        UploadFileVersionActivity upload = AppStart.open(UploadFileVersionActivity.class, toUpload);
        upload.mSelectedImages.add(picture(upload, name + "-v2"));
        upload.mButtonOK.performClick();
        AppStart.waitUntil(upload::isFinishing, 10000);
        // The result of the version upload is handed back by hand so that the versions list
        // reloads.
        org.robolectric.Shadows.shadowOf(versions).receiveResult(toUpload, Activity.RESULT_OK,
                org.robolectric.Shadows.shadowOf(upload).getResultIntent());
        AppStart.idle();
        // The new version is found by its prefix only, since only the start of its shown text is
        // known here.
        String second = shownStartingWith(versions, name + "-v2");
        assertTrue(AppStart.texts(versions).toString(), second != null && AppStart.texts(versions).contains(name + ".png"));
        // The second version is stored as its own record under name-v2, with an id different from
        // the first.
        assertTrue("the new version has an id of its own", !firstId.equals(stored(name + "-v2").get("id")));

        longPressListRow(versions, name + ".png");
        // Setting the old version as the new one makes it current again: the header's tv_name
        // shows name.png and the record under name keeps firstId.
        pickInLatestDialog(versions.getString(R.string.file_set_new_version));
        TextView current = (TextView) versions.findViewById(R.id.tv_name);
        AppStart.waitUntil(() -> (name + ".png").equals(current.getText().toString()), 10000);
        assertEquals(firstId, stored(name).get("id"));

        longPressListRow(versions, second);
        pickInLatestDialog(versions.getString(R.string.file_delete));
        // Deleting the other version leaves the file's _versions list empty, printed as "[]", and
        // its row leaves the list.
        AppStart.waitUntil(() -> "[]".equals(String.valueOf(stored(name).get("_versions"))), 10000);
        AppStart.waitUntil(() -> shownStartingWith(versions, name + "-v2") == null, 10000);
    }

    /** Makes a folder in my files on the create screen, with the share scope behind the view id (and the people a custom scope picks). */
    private static String newFolder(FileActivity2 screen, int scope, com.synetix.joywok.entity.db.GlobalContact... people) throws Exception {
        screen.findViewById(R.id.tv_create_folder).performClick();
        CreateFolderActivity create = AppStart.open(CreateFolderActivity.class,
                AppStart.waitForStart(CreateFolderActivity.class, 2000));
        String folder = "Payroll " + System.nanoTime();
        ((EditText) create.findViewById(R.id.et_name)).setText(folder);
        // scope is the view id of a share scope option on the create screen, such as tv_private or
        // tv_custom.
        create.findViewById(scope).performClick();
        // Only the custom scope opens the contact selector, so its result, the given people under
        // extra_result_list, is handed back only when people are passed.
        if (people.length > 0) {
            Intent toSelector = AppStart.waitForStart(com.synetix.joywok.contact.selector.GlobalContactSelectorActivity.class, 2000);
            org.robolectric.Shadows.shadowOf(create).receiveResult(toSelector, Activity.RESULT_OK,
                    new Intent().putExtra("extra_result_list", new ArrayList<>(java.util.Arrays.asList(people))));
        }
        create.findViewById(R.id.buttonOK).performClick();
        AppStart.waitUntil(create::isFinishing, 10000);
        return folder;
    }

    /** Opens the folder's detail from my files, then its share scope, and taps OK on the scope shown. */
    private static void okOnShareScope(String folder) throws Exception {
        FileActivity2 mine = files(1);
        AppStart.waitUntil(() -> AppStart.texts(mine).contains(folder), 10000);
        pressRow(mine, folder, true);
        pickInLatestDialog(mine.getString(R.string.file_folder_detail));
        FileDetailActivity detail = AppStart.open(FileDetailActivity.class, AppStart.waitForStart(FileDetailActivity.class, 3000));
        // The scope row on the detail opens CreateFolderActivity again, this time to edit that
        // folder's scope.
        detail.findViewById(R.id.ll_shared_scope).performClick();
        CreateFolderActivity edit = AppStart.open(CreateFolderActivity.class,
                AppStart.waitForStart(CreateFolderActivity.class, 2000));
        AppStart.show("folder-share-scope-" + folder.replace(' ', '-'), edit);
        // OK is tapped without changing anything, and the screen finishing means the server has
        // answered.
        edit.findViewById(R.id.buttonOK).performClick();
        AppStart.waitUntil(edit::isFinishing, 10000);
    }

    @Test
    public void okOnTheShareScopeOfAPrivateOrCustomFolderLeftAsItIsKeepsThatScope() throws Exception {
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        FileActivity2 screen = files(1);
        String own = newFolder(screen, R.id.tv_private);
        assertEquals("private", stored(own).get("share_scope"));
        okOnShareScope(own);
        // A private folder stays private after OK on its unchanged scope.
        assertEquals("private", stored(own).get("share_scope"));

        // The logged-in account as a contact, used as the only person of the custom scope.
        com.synetix.joywok.entity.db.GlobalContact me = com.synetix.joywok.http.JWDataHelper.shareDataHelper().getUser().toGlobalContact();
        String shared = newFolder(screen, R.id.tv_custom, me);
        assertEquals("custom", stored(shared).get("share_scope"));
        okOnShareScope(shared);
        assertEquals("custom", stored(shared).get("share_scope"));
        // The custom folder keeps its scope, and its _share list still holds only that person's
        // id.
        assertEquals("[" + me.id + "]", String.valueOf(stored(shared).get("_share")));
    }
}

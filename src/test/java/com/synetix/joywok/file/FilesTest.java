package com.synetix.joywok.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.RestServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h2000dp")
public class FilesTest {
    private static RestServer server;

    @BeforeClass
    public static void server() throws Exception {
        server = AppStart.server();
        AppStart.reset(); // what a test class before left behind (a DAO on its closed database)
    }

    @After
    public void reset() throws Exception {
        AppStart.reset();
    }

    private static void login() throws Exception {
        Activity login = AppStart.open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        AppStart.login(login, AppStart.EMAIL, AppStart.PASSWORD);
        AppStart.waitForStart(MainActivity.class, 15000);
    }

    /** The cloud files screen as the apps tab opens it (or on another root). */
    private static FileActivity2 files(int root) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FileActivity2.class);
        if (root != 1) i.putExtra(FileActivity2.EXTRA_FILE_ROOT_TYPE, root);
        return AppStart.open(FileActivity2.class, i);
    }

    /** Uploads a new local file name.txt into my files, as UploadFileNormalActivity.doUpload does. */
    private static String upload(Activity screen, String name) throws Exception {
        File f = new File(screen.getCacheDir(), name + ".txt");
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(("text of " + name).getBytes("UTF-8"));
        }
        List<String> paths = new ArrayList<>();
        paths.add(f.getAbsolutePath());
        AtomicBoolean done = new AtomicBoolean();
        FileOperateTool.uploadFiles(screen, 1, null, null, paths, () -> done.set(true), null);
        AppStart.waitUntil(done::get, 10000);
        return name;
    }

    private static Map<String, Object> stored(String name) {
        for (Map<String, Object> f : server.records("d1", "files")) {
            if (name.equals(f.get("name"))) return f;
        }
        return null;
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Long-presses (or taps) the row that shows the text. */
    private static void pressRow(Activity a, String text, boolean longPress) {
        View v = find(a.getWindow().getDecorView(), text);
        while (!(longPress ? v.isLongClickable() : v.hasOnClickListeners())) v = (View) v.getParent();
        if (longPress) v.performLongClick(); else v.performClick();
        AppStart.idle();
    }

    /** Picks the row with the text in the dialog shown last. */
    private static void pickInLatestDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = findList(d.getWindow().getDecorView());
        for (int p = 0; p < lv.getCount(); p++) {
            if (text.equals(String.valueOf(lv.getItemAtPosition(p)))) {
                lv.performItemClick(null, p, p);
                AppStart.idle();
                return;
            }
        }
        throw new AssertionError("no " + text + " in the dialog");
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void anUploadedFileIsStoredAndListedInMyFiles() throws Exception {
        login();
        FileActivity2 screen = files(1);
        String name = upload(screen, "plan-" + System.nanoTime());
        Map<String, Object> f = stored(name);
        assertTrue("stored on the server", f != null);

        FileActivity2 again = files(1);
        AppStart.waitUntil(() -> AppStart.texts(again).contains(name + ".txt"), 10000);
    }

    @Test
    public void newFolderFromTheFilesScreenIsCreatedAndListed() throws Exception {
        login();
        FileActivity2 screen = files(1);
        screen.findViewById(R.id.tv_create_folder).performClick();
        CreateFolderActivity create = AppStart.open(CreateFolderActivity.class,
                AppStart.waitForStart(CreateFolderActivity.class, 2000));
        String name = "Budget " + System.nanoTime();
        ((EditText) create.findViewById(R.id.et_name)).setText(name);
        create.findViewById(R.id.buttonOK).performClick();
        AppStart.waitUntil(create::isFinishing, 10000);

        assertEquals("jw_n_folder", stored(name).get("file_type"));
        AppStart.waitUntil(() -> AppStart.texts(screen).contains(name), 10000);
    }

    @Test
    public void aDeletedFileGoesToTheRecycleBinAndRestoreBringsItBack() throws Exception {
        login();
        FileActivity2 screen = files(1);
        String name = upload(screen, "old-" + System.nanoTime());
        String shown = name + ".txt";
        FileActivity2 mine = files(1);
        AppStart.waitUntil(() -> AppStart.texts(mine).contains(shown), 10000);

        pressRow(mine, shown, true);
        pickInLatestDialog(mine.getString(R.string.file_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.waitUntil(() -> !AppStart.texts(mine).contains(shown), 10000);
        assertEquals(Boolean.TRUE, stored(name).get("_deleted"));

        FileActivity2 bin = files(8);
        AppStart.waitUntil(() -> AppStart.texts(bin).contains(shown), 10000);
        pressRow(bin, shown, true);
        pickInLatestDialog(bin.getString(R.string.file_restore));
        AppStart.waitUntil(() -> !AppStart.texts(bin).contains(shown), 10000);
        assertEquals(Boolean.FALSE, stored(name).get("_deleted"));
        FileActivity2 back = files(1);
        AppStart.waitUntil(() -> AppStart.texts(back).contains(shown), 10000);
    }

    @Test
    public void aNewVersionKeepsTheOldOneInTheVersionHistory() throws Exception {
        login();
        FileActivity2 screen = files(1);
        String name = upload(screen, "spec-" + System.nanoTime());
        String id = (String) stored(name).get("id");
        File v2 = new File(screen.getCacheDir(), name + "-v2.txt");
        try (FileOutputStream os = new FileOutputStream(v2)) {
            os.write("second text".getBytes("UTF-8"));
        }
        AtomicBoolean done = new AtomicBoolean();
        // as UploadFileVersionActivity sends it
        FileOperateTool.uploadNewFileVersion(screen, id, v2.getAbsolutePath(), new com.synetix.joywok.http.HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(java.util.Hashtable<String, Object> data) {
                done.set(true);
            }

            @Override
            public void onFail() {
            }
        });
        AppStart.waitUntil(done::get, 10000);
        assertEquals(name + "-v2", stored(name + "-v2").get("name"));

        // the file as its detail screen loads it, handed to the versions screen
        java.net.URL url = new java.net.URL(server.baseUrl() + "/api2/files/getfile?id=" + id + "&access_token="
                + com.synetix.joywok.dao.Preferences.getString(com.synetix.joywok.dao.Preferences.KEY.TOKEN, "") + "&domain_id=d1");
        com.synetix.joywok.data.JMAttachment file;
        try (java.io.InputStreamReader in = new java.io.InputStreamReader(url.openStream(), "UTF-8")) {
            file = new com.google.gson.Gson().fromJson(new com.google.gson.JsonParser().parse(in).getAsJsonObject().get("JMAttachment"),
                    com.synetix.joywok.data.JMAttachment.class);
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FileVersionsActivity.class).putExtra("the_file", file);
        FileVersionsActivity versions = AppStart.open(FileVersionsActivity.class, i);
        AppStart.waitUntil(() -> AppStart.texts(versions).contains(name + ".txt"), 10000);
    }
}

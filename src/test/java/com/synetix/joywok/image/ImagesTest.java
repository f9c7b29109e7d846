/*
 * Checks the photo flow of the files screen against the stub server, on a tall screen for the
 * whole class. One test uploads a fresh picture, opens it in PhotoBrowserActivity, and waits for
 * the server to log a view. It then downloads the picture and compares the saved bytes with the
 * upload. The other opens the picture's comments, recreates that screen as a rotation would, and
 * counts the send buttons left on it. AppStart.reset runs before the first test as well as after
 * each one, so the class starts from the same state whichever class ran before it.
 */
package com.synetix.joywok.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.R;
import com.synetix.joywok.file.FileActivity2;
import com.synetix.joywok.helper.FileHelper;
import com.synetix.joywok.sns.SnsFileComment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubserver.RestServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h2000dp")
public class ImagesTest {
    private static RestServer server;

    @BeforeClass
    public static void server() throws Exception {
        server = AppStart.server();
        AppStart.reset();
    }

    @After
    public void reset() throws Exception {
        AppStart.reset();
    }

    @Test
    public void anUploadedImageOpensInThePhotoBrowserAndDownloadsToTheImagesFolder() throws Exception {
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        // a picture as the camera would leave it, uploaded into my files
        String name = "photo-" + System.nanoTime();
        File png = AppStart.picture(RuntimeEnvironment.getApplication(), name, 8, 8);
        FileActivity2 mine = AppStart.myFilesWith(png);
        View row = AppStart.find(mine.getWindow().getDecorView(), name + ".png");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        PhotoBrowserActivity browser = AppStart.open(PhotoBrowserActivity.class, AppStart.waitForStart(PhotoBrowserActivity.class, 3000));
        List<String> shown = AppStart.texts(browser);
        assertTrue(shown.toString(), shown.contains(name));
        // A counter starting with "1/" shows the picture as the first of the browsed set.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("1/")));

        // Opening the picture must make the server add a "view" entry to the file's "_logs".
        AppStart.waitUntil(() -> logged(name, "view"), 10000);

        File saved = new File(FileHelper.getDownloadImageFolder(), name + ".png");
        // Deleting first makes File.length() start at 0, so the wait below cannot end on a file
        // from an earlier run.
        saved.delete();
        browser.findViewById(R.id.tv_download).performClick();
        long end = System.currentTimeMillis() + 10000;
        // Equal length only ends the wait, for at most 10 seconds; the byte comparison after it is
        // the real check.
        while (saved.length() != png.length() && System.currentTimeMillis() < end) {
            try {
                AppStart.idle();
            } catch (NullPointerException e) {
                // Robolectric's MediaStore cannot decode the saved file when the app adds it to the gallery
                if (!java.util.Arrays.toString(e.getStackTrace()).contains("insertImage")) throw e;
            }
            Thread.sleep(50);
        }
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(saved.toPath()));
        // The download log is checked once, with no wait, after the file has arrived.
        assertTrue(logged(name, "download"));
    }

    @Test
    public void turningThePhoneLeavesOneCommentListUnderAFile() throws Exception {
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        String name = "talked-" + System.nanoTime();
        File png = AppStart.picture(RuntimeEnvironment.getApplication(), name, 8, 8);
        FileActivity2 mine = AppStart.myFilesWith(png);
        View row = AppStart.find(mine.getWindow().getDecorView(), name + ".png");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        PhotoBrowserActivity browser = AppStart.open(PhotoBrowserActivity.class, AppStart.waitForStart(PhotoBrowserActivity.class, 3000));
        browser.findViewById(R.id.tv_comment).performClick();
        // Built through a controller rather than AppStart.open, so that recreate() is available
        // below.
        ActivityController<SnsFileComment> comments = Robolectric.buildActivity(SnsFileComment.class,
                AppStart.waitForStart(SnsFileComment.class, 3000)).setup();
        AppStart.settle(1000);
        comments.recreate(); // the phone is turned
        AppStart.settle(1000);
        List<String> shown = AppStart.texts(comments.get());
        // After recreation the screen must still show the file name.
        assertTrue(shown.toString(), shown.contains(name));
        // one comment list with its one input bar, not a second bare list under it
        assertEquals(shown.toString(), 1, java.util.Collections.frequency(shown, comments.get().getString(R.string.comment_send)));
    }

    /**
     * Scans the stored file records for any with this name and any log entry of this type; records
     * without "_logs" are skipped, and a match on any same-named file counts.
     */
    private static boolean logged(String name, String type) {
        for (java.util.Map<String, Object> f : server.records("d1", "files")) {
            if (!name.equals(f.get("name")) || f.get("_logs") == null) continue;
            for (java.util.Map<?, ?> l : (List<java.util.Map<?, ?>>) f.get("_logs")) if (type.equals(l.get("type"))) return true;
        }
        return false;
    }
}

/*
 * Robolectric tests that sign in against the stub REST server and drive real screens: the main tab
 * bar and its unread badge, the About version, a picture passing into a new post, and a picture
 * downloaded from the file list. The server starts once per class and static app state is cleared
 * after each test, so every test signs in first.
 */
package com.synetix.joywok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.file.FileActivity2;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.yochat.JWChatTool;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

/** The main screen's tab bar, the About screen's version, and pictures: decoded on the way into a post, downloaded from the file list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    /**
     * Runs before any activity exists, since AppStart.server sets the host setting the app reads
     * when it starts.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppStart.server();
    }

    /**
     * Each test gets a new app but the static state stays, so it is dropped after every test.
     */
    @After
    public void reset() throws Exception {
        AppStart.reset();
    }

    /**
     * Measures and lays out the window at 1080 by 1920, so getLocationInWindow and getWidth report
     * real positions instead of zeros.
     */
    private static void layOut(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    @Test
    public void tabLabelsOpenTheirPagesAndReadOnTheBarAndTheUnreadBadgeSitsOverChats() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        MainActivity main = AppStart.open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        int[] tabs = {R.id.textViewSns, R.id.textViewChat, R.id.textViewContact, R.id.textViewMine};
        // The tabs' shared parent must have a plain color background, because each label's
        // contrast is measured against that color.
        int bar = ((ColorDrawable) ((View) main.findViewById(R.id.textViewSns).getParent()).getBackground()).getColor();
        // Starting at -1 checks the colors as first shown, before any tab is clicked.
        for (int selected = -1; selected < tabs.length; selected++) {
            if (selected >= 0) main.findViewById(tabs[selected]).performClick();
            AppStart.idle();
            if (selected >= 0) assertEquals(selected, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
            for (int t : tabs) {
                TextView label = (TextView) main.findViewById(t);
                // 4.5 to 1 is the WCAG minimum contrast for normal text, and it is checked for
                // selected and unselected labels alike.
                assertTrue(label.getText() + " on tab " + selected, ColorUtils.calculateContrast(label.getCurrentTextColor(), bar) >= 4.5);
            }
        }

        // a message from a colleague, as the chat service records it, counts on the badge over the Chats tab
        String jid = JWChatTool.getJIDFromUID(AppStart.server().addAccount("cy" + System.nanoTime() + "@team.corp", "pw", "Cy Moss"));
        JWDBHelper.shareDBHelper().updateContact(jid, jid, false, "Hi Ann", System.currentTimeMillis(), true);
        TextView badge = main.mUnreadBadge;
        // The badge may not update at once, so the test polls for up to five seconds.
        AppStart.waitUntil(() -> badge.getVisibility() == View.VISIBLE, 5000);
        assertEquals("1", badge.getText().toString());
        layOut(main);
        int[] b = new int[2], chats = new int[2];
        badge.getLocationInWindow(b);
        View chatTab = main.findViewById(R.id.textViewChat);
        chatTab.getLocationInWindow(chats);
        // The badge's horizontal middle must fall strictly inside the chat tab: for a tab at x 270
        // with width 270, the middle must lie between 271 and 539.
        int middle = b[0] + badge.getWidth() / 2;
        assertTrue(middle + " within " + chats[0] + ".." + (chats[0] + chatTab.getWidth()), middle > chats[0] && middle < chats[0] + chatTab.getWidth());
        // Vertically, the badge only has to overlap the tab's span.
        assertTrue(b[1] + badge.getHeight() > chats[1] && b[1] < chats[1] + chatTab.getHeight());
    }

    @Test
    public void aboutFromTheSettingsShowsTheInstalledVersion() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        AppSettingActivity settings = AppStart.open(AppSettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), AppSettingActivity.class));
        settings.findViewById(R.id.about).performClick();
        // waitForStart returns the intent that the About click started, and the screen is built
        // from it.
        AboutActivity about = AppStart.open(AboutActivity.class, AppStart.waitForStart(AboutActivity.class, 2000));
        assertEquals("V 1.0.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void aPictureDecodesIntoThePostAndIsSentScaledDown() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        // 2000 pixels wide, which is wider than the 1280 the sent copy is expected to have.
        File png = AppStart.picture(RuntimeEnvironment.getApplication(), "wide-" + System.nanoTime(), 2000, 1000);
        Intent share = new Intent(RuntimeEnvironment.getApplication(), SnsPostActivity.class);
        share.putExtra("LocalImagePath", png.getAbsolutePath());
        SnsPostActivity compose = AppStart.open(SnsPostActivity.class, share);
        LinearLayout images = (LinearLayout) compose.findViewById(R.id.layout_images);
        Bitmap thumb = ((BitmapDrawable) ((ImageView) images.getChildAt(0)).getDrawable()).getBitmap();
        // A blue first pixel shows that the thumbnail was decoded from the file.
        assertEquals(Color.BLUE, thumb.getPixel(0, 0));

        String text = "Whiteboard " + System.nanoTime();
        ((android.widget.EditText) compose.findViewById(R.id.edit_text)).setText(text);
        compose.findViewById(R.id.buttonOK).performClick();
        // The compose screen finishing marks the send as done.
        AppStart.waitUntil(compose::isFinishing, 15000);
        Map<String, Object> post = null;
        // The nanoTime in the text picks out this test's post among the server's recorded posts.
        for (Map<String, Object> p : AppStart.server().records("d1", "posts")) if (text.equals(p.get("content"))) post = p;
        String url = (String) ((Map<?, ?>) ((List<?>) post.get("files")).get(0)).get("url");
        try (InputStream in = new URL(AppStart.server().baseUrl() + url).openStream()) {
            // Fetched back from the server, the stored picture is 1280 wide, so it was scaled down
            // from 2000.
            assertEquals(1280, javax.imageio.ImageIO.read(in).getWidth());
        }
    }

    @Test
    public void aPictureDownloadsFromTheFileList() throws Exception {
        AppStart.signIn(AppStart.EMAIL, AppStart.PASSWORD);
        String name = "photo-" + System.nanoTime();
        FileActivity2 mine = AppStart.myFilesWith(AppStart.picture(RuntimeEnvironment.getApplication(), name, 8, 8));
        // The name is found in a text view; the loop below climbs to its nearest long-clickable
        // ancestor, the row that opens the file menu.
        View row = AppStart.find(mine.getWindow().getDecorView(), name + ".png");
        while (!row.isLongClickable()) row = (View) row.getParent();
        row.performLongClick();
        AppStart.idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = AppStart.find(menu.getWindow().getDecorView(), ListView.class);
        for (int p = 0; p < items.getCount(); p++) {
            // Clicks the menu item whose text is the download string and leaves the other items
            // alone.
            if (mine.getString(R.string.file_donload).equals(String.valueOf(items.getItemAtPosition(p)))) items.performItemClick(null, p, p);
        }
        AppStart.idle();

        DownloadManager dm = (DownloadManager) mine.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download reaches the download manager.
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        // It is saved under Download with the file's own name.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/" + name + ".png"));
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            // The request's URI serves the 8 by 8 picture that was uploaded.
            assertEquals(8, javax.imageio.ImageIO.read(in).getWidth());
        }
    }
}

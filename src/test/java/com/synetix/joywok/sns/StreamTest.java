/*
 * Robolectric tests for the main stream and the post composer: posting, refresh by pulling, link
 * and event cards, spans, comments, likes, favorites, deletion and the scope row. They also hold
 * the helpers FeedsTest uses (shown, row, toolbar). Most tests post through the composer and wait
 * for the server record. They then open MainActivity, find the post's SNSItemView by its item
 * content and act on the row's buttons. Results are checked in the server's "d1" records or in the
 * intent the app launches. Some changes are made behind the app's back, through postItem or
 * AsReq.delete, to check refresh and the errors for a post that was deleted in the meantime.
 */
package com.synetix.joywok.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.data.JMActiveStream;
import com.synetix.joywok.data.JMLink;
import com.synetix.joywok.data.JMUrl;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.net.AsReq;
import com.synetix.joywok.net.core.BaseReqCallback;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    /**
     * Runs once before this class's tests; post and the comment checks read records through the
     * same call.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppStart.server();
    }

    /**
     * Runs after every test, failed or not.
     */
    @After
    public void closeDatabase() throws Exception {
        AppStart.reset();
    }

    /**
     * Exact match on content; null while the server has no such post.
     */
    private static Map<String, Object> post(String content) throws Exception {
        for (Map<String, Object> p : AppStart.server().records("d1", "posts")) {
            if (content.equals(p.get("content"))) return p;
        }
        return null;
    }

    /** Lays the screen out at phone size (so lists build their rows) and returns its texts. */
    static List<String> shown(Activity a) {
        // EXACTLY specs force the root to 1080 by 1920 whatever its content wants, and layout then
        // places the children. List views build rows only for what fits, so texts further down are
        // not returned until scrolled into view.
        android.view.View root = a.getWindow().getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return AppStart.texts(a);
    }

    /** Logs in as Ann, posts text through the composer and waits until the server has it. */
    private static Intent loginAndPost(String text) throws Exception {
        // Returns the intent that opens MainActivity, so callers open the stream only after the
        // post exists.
        Intent toMain = AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        SnsPostActivity compose = AppStart.open(SnsPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SnsPostActivity.class));
        ((EditText) compose.findViewById(R.id.edit_text)).setText(text);
        compose.findViewById(R.id.buttonOK).performClick();
        AppStart.waitUntil(() -> post(text) != null, 15000);
        // The composer finishing after the record appears shows the send went through the normal
        // success path.
        AppStart.waitUntil(compose::isFinishing, 5000);
        return toMain;
    }

    /** The stream row that shows the post with this text. */
    static SNSItemView row(Activity a, String text) {
        shown(a);
        SNSItemView found = find(a.getWindow().getDecorView(), text);
        assertNotNull("row of " + text, found);
        return found;
    }

    private static SNSItemView find(android.view.View v, String text) {
        // A row matches on its item's content, exactly; rows whose mItem is null are passed over.
        if (v instanceof SNSItemView && ((SNSItemView) v).mItem != null && text.equals(((SNSItemView) v).mItem.content)) {
            return (SNSItemView) v;
        }
        // Depth-first over the view tree; the first match wins, so duplicate texts return the
        // topmost-first row in tree order.
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                SNSItemView r = find(g.getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    @Test
    public void postedMessageIsStoredAndShownInTheStream() throws Exception {
        String text = "Lunch at noon " + System.nanoTime();
        Intent toMain = loginAndPost(text);
        // A post from the composer with no scope chosen is stored with share "public".
        assertEquals("public", post(text).get("share"));

        MainActivity main = AppStart.open(MainActivity.class, toMain);
        AppStart.settle(2000);
        List<String> seen = shown(main);
        assertTrue(seen.toString(), seen.contains(text));
        // The stream also shows the to-do shortcut label.
        assertTrue(seen.toString(), seen.contains(main.getString(R.string.home_shortcut_wait_todo2)));
        SNSItemView row = row(main, text);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The row's top y in the window plus its height must end within the 1920-px screen, and
        // the row must be under 600 px high; for example, top 400 and height 300 end at 700 and
        // pass.
        assertTrue("on the first screen, a few lines high: " + at[1] + " + " + row.getHeight(), at[1] + row.getHeight() < 1920 && row.getHeight() < 600);
    }

    @Test
    public void pullingTheStreamDownLoadsPostsMadeMeanwhile() throws Exception {
        MainActivity main = AppStart.open(MainActivity.class, AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD));
        AppStart.settle(1500);
        JMActiveStream item = new JMActiveStream();
        item.content = "Made elsewhere " + System.nanoTime();
        // The 5 and the nulls are passed as they stand; the list is not told about this post.
        SnsPostActivity.postItem(null, item, 5, null, main, null); // as from another phone: the list hears nothing
        AppStart.waitUntil(() -> post(item.content) != null, 15000);
        AppStart.settle(500);
        // After settling, the list still lacks the post, so its later appearance comes from the
        // pull.
        assertFalse(shown(main).contains(item.content));

        android.view.View swipe = main.findViewById(R.id.swipe_container);
        // A drag from y 300 down in steps of 60 px (320, 380 … 1280) and a release at 1300, with
        // each event's time offset by its y.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540, 300, 0));
        for (int y = 320; y <= 1300; y += 60) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 540, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1400, MotionEvent.ACTION_UP, 540, 1300, 0));
        // onAnimationEnd is protected on View, so it is made callable through reflection.
        java.lang.reflect.Method animationEnd = android.view.View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < ((android.view.ViewGroup) swipe).getChildCount(); i++) { // the spinner's animation ends, which starts the reload
            android.view.View v = ((android.view.ViewGroup) swipe).getChildAt(i);
            if (v.getAnimation() != null) animationEnd.invoke(v);
        }
        // Waits for the reloaded list to contain the post made elsewhere.
        AppStart.waitUntil(() -> shown(main).contains(item.content), 15000);
    }

    @Test
    public void sharedLinkIsPostedAsACardThatOpensThePage() throws Exception {
        Intent toMain = AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        JMLink link = new JMLink();
        link.url = new JMUrl();
        link.url.url = "https://news.example/today";
        link.subject = "Today's news";
        String text = "Read this " + System.nanoTime();
        // OpenType 11 with a JMLink extra makes the composer attach the link as a card.
        SnsPostActivity compose = AppStart.open(SnsPostActivity.class, new Intent(RuntimeEnvironment.getApplication(), SnsPostActivity.class)
                .putExtra("OpenType", 11).putExtra("JMLink", link)); // as the web page's share sheet opens it
        ((EditText) compose.findViewById(R.id.edit_text)).setText(text);
        compose.findViewById(R.id.buttonOK).performClick();
        AppStart.waitUntil(() -> post(text) != null, 15000);

        MainActivity main = AppStart.open(MainActivity.class, toMain);
        AppStart.settle(1500);
        SNSItemView row = row(main, text);
        // The card shows the link's subject, and tapping it opens the link's URL in the web view.
        assertEquals(link.subject, ((TextView) row.findViewById(R.id.textViewSubject)).getText().toString());
        row.findViewById(R.id.layoutLink).performClick();
        assertEquals(link.url.url, AppStart.waitForStart(WebViewActivity.class, 2000).getStringExtra(WebViewActivity.URL));
    }

    @Test
    public void mentionAndTopicInAPostAreLinksAndTheTopicOpensItsTimeline() throws Exception {
        String text = "@Bob Stone see #Budget# today " + System.nanoTime();
        MainActivity main = AppStart.open(MainActivity.class, loginAndPost(text));
        AppStart.settle(1500);
        SnsTextView content = row(main, text).findViewById(R.id.textViewContent);
        Spanned shown = (Spanned) content.getText();
        SnsTextView.SnsSpan topic = null;
        List<String> linked = new java.util.ArrayList<>();
        // Collects every SnsSpan's text in the order getSpans returns them; the last span whose
        // text starts with # is kept as the topic.
        for (SnsTextView.SnsSpan span : shown.getSpans(0, shown.length(), SnsTextView.SnsSpan.class)) {
            linked.add(shown.subSequence(shown.getSpanStart(span), shown.getSpanEnd(span)).toString());
            if (linked.get(linked.size() - 1).startsWith("#")) topic = span;
        }
        // Exactly two spans: the mention including the space in the name, and the topic with both
        // # marks.
        assertEquals(java.util.Arrays.asList("@Bob Stone", "#Budget#"), linked);
        topic.onClick(content);
        // The topic timeline receives the bare topic without # marks.
        assertEquals("Budget", AppStart.waitForStart(SnsClassificationActivity.class, 2000).getStringExtra("JMTopic"));
    }

    @Test
    public void forwardingOrCommentingAPostDeletedMeanwhileSaysItIsDeleted() throws Exception {
        String text = "Soon gone " + System.nanoTime();
        MainActivity main = AppStart.open(MainActivity.class, loginAndPost(text));
        AppStart.settle(1500);
        SNSItemView row = row(main, text);
        row.findViewById(R.id.action_forward).performClick();
        // Both the forward screen and the detail screen are opened before the post is deleted, so
        // each still holds the removed post.
        SnsForwardActivity forward = org.robolectric.Robolectric.buildActivity(SnsForwardActivity.class,
                AppStart.waitForStart(SnsForwardActivity.class, 2000)).setup().visible().get();
        row.findViewById(R.id.textViewComment).performClick();
        SnsDetailActivity detail = AppStart.open(SnsDetailActivity.class, AppStart.waitForStart(SnsDetailActivity.class, 2000));
        AppStart.settle(1000);
        AsReq.delete(main, (String) post(text).get("id"), new BaseReqCallback<BaseWrap>()); // deleted on another phone
        // Only after the server no longer has the post are the two screens used.
        AppStart.waitUntil(() -> post(text) == null, 15000);

        ((EditText) forward.findViewById(R.id.edit_text)).setText("look");
        forward.invalidateOptionsMenu();
        AppStart.idle();
        toolbar(forward.getWindow().getDecorView()).getMenu().findItem(R.id.itemOK).getActionView().findViewById(R.id.buttonOK).performClick();
        // Forwarding the deleted post ends in the app_sns_forward_error toast.
        AppStart.waitUntil(() -> forward.getString(R.string.app_sns_forward_error).equals(ShadowToast.getTextOfLatestToast()), 15000);

        ((EditText) detail.findViewById(R.id.editTextContent)).setText("too late");
        detail.findViewById(R.id.buttonSend).performClick();
        // Commenting on it ends in the app_sns_is_deleted toast.
        AppStart.waitUntil(() -> detail.getString(R.string.app_sns_is_deleted).equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    /** Ann posts the text and taps the comment button of its row; the post's detail opened for commenting. */
    private static SnsDetailActivity commentsOfNewPost(String text) throws Exception {
        MainActivity main = AppStart.open(MainActivity.class, loginAndPost(text));
        AppStart.settle(1500);
        row(main, text).findViewById(R.id.textViewComment).performClick();
        // Opened with the intent the comment button launched, so the screen has the extras the row
        // set.
        SnsDetailActivity detail = AppStart.open(SnsDetailActivity.class, AppStart.waitForStart(SnsDetailActivity.class, 2000));
        AppStart.settle(1000);
        return detail;
    }

    @Test
    public void commentFromTheRowIsStoredAndListedUnderThePost() throws Exception {
        String text = "Who brings cake " + System.nanoTime();
        SnsDetailActivity detail = commentsOfNewPost(text);
        // The row's comment button sets the Comment extra to true.
        assertTrue(detail.getIntent().getBooleanExtra("Comment", false));
        ((EditText) detail.findViewById(R.id.editTextContent)).setText("I do");
        detail.findViewById(R.id.buttonSend).performClick();
        // The id is read after the send click; the post itself exists since loginAndPost.
        String postId = (String) post(text).get("id");
        // Waits for a comment record tied to the post through app_id with this exact text.
        AppStart.waitUntil(() -> {
            for (Map<String, Object> c : AppStart.server().records("d1", "comments")) {
                if (postId.equals(c.get("app_id")) && "I do".equals(c.get("content"))) return true;
            }
            return false;
        }, 15000);
        AppStart.settle(1000);
        android.widget.ListView list = AppStart.find(detail.findViewById(R.id.layoutFragment), android.widget.ListView.class);
        // The comments sit below the post, so selecting the last item brings them into the
        // laid-out part of the list.
        list.setSelection(list.getCount() - 1); // scroll down to the comments
        List<String> seen = shown(detail);
        assertTrue(seen.toString(), seen.contains("I do"));
    }

    @Test
    public void voiceCommentIsListedWithTheLengthOfItsRecordingAfterAReload() throws Exception {
        String text = "Call me back " + System.nanoTime();
        SnsDetailActivity detail = commentsOfNewPost(text);
        // Switches the input from text to voice; the hold button below then records.
        detail.findViewById(R.id.imageViewType).performClick(); // voice instead of text
        android.view.View hold = detail.findViewById(R.id.buttonAudio);
        // Pressing the button at time 0 starts a recording, which sets the fragment's private
        // mAudioFile path read below.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        java.lang.reflect.Field file = CommentFragment.class.getDeclaredField("mAudioFile");
        file.setAccessible(true);
        // what the recorder leaves: AAC in MPEG-4, whose movie header says 67200 samples at 16 kHz (4.2 s)
        java.nio.ByteBuffer mp4 = java.nio.ByteBuffer.allocate(24 + 36 + 108);
        // ByteBuffer writes ints big-endian, and each MPEG-4 box starts with its 4-byte size and
        // 4-byte type. 24 + 36 + 108 gives a 168-byte buffer. After the mdat header the position
        // is 68, and the remaining 100 zero bytes are its payload.
        mp4.putInt(24).put("ftypM4A ".getBytes()).putInt(0).put("isomM4A ".getBytes());
        mp4.putInt(36).put("moov".getBytes()).putInt(28).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(16000).putInt(67200);
        mp4.putInt(108).put("mdat".getBytes());
        // The fragment tagged "mCommentList" holds the path; the fake file replaces what the
        // recorder wrote there.
        java.nio.file.Files.write(new java.io.File((String) file.get(detail.getSupportFragmentManager().findFragmentByTag("mCommentList"))).toPath(), mp4.array());
        AppStart.settle(4200); // held for 4.2 s
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 4200, MotionEvent.ACTION_UP, 20, 20, 0));
        String postId = (String) post(text).get("id");
        AppStart.waitUntil(() -> {
            for (Map<String, Object> c : AppStart.server().records("d1", "comments")) {
                // The first comment with audio for this post decides the wait: its audio_time must
                // be the whole number 4, the 4.2 s cut to seconds.
                if (postId.equals(c.get("app_id")) && c.get("audio") != null) return Integer.valueOf(4).equals(((Map<?, ?>) c.get("audio")).get("audio_time"));
            }
            return false;
        }, 15000);

        // Reopening with the same intent makes the detail load its comments from the server.
        SnsDetailActivity again = AppStart.open(SnsDetailActivity.class, detail.getIntent());
        AppStart.settle(1000);
        android.widget.ListView list = AppStart.find(again.findViewById(R.id.layoutFragment), android.widget.ListView.class);
        list.setSelection(list.getCount() - 1);
        AppStart.show("comments-voice", again);
        // The voice comment shows its length as 4 followed by a double quote character.
        assertTrue(shown(again).toString(), shown(again).contains("4\""));
    }

    @Test
    public void likeAndFavoriteOnTheRowAreStoredAndASecondLikeTakesItBack() throws Exception {
        String text = "Nice weather " + System.nanoTime();
        MainActivity main = AppStart.open(MainActivity.class, loginAndPost(text));
        AppStart.settle(1500);
        // The post's uid is the logged-in user, whose id the like and favorite sets must contain.
        String me = (String) post(text).get("uid");
        SNSItemView row = row(main, text);
        row.findViewById(R.id.action_like).performClick();
        row.findViewById(R.id.action_favorite).performClick();
        // Both server sets must contain the user before the wait ends.
        AppStart.waitUntil(() -> ((java.util.Collection<?>) post(text).get("_likes")).contains(me)
                && ((java.util.Collection<?>) post(text).get("_favs")).contains(me), 15000);
        // The row's own item reflects the like without a reload.
        assertEquals(1, row.mItem.like_flag);

        row.findViewById(R.id.action_like).performClick();
        // A second tap on like removes the user from the server's like set.
        AppStart.waitUntil(() -> !((java.util.Collection<?>) post(text).get("_likes")).contains(me), 15000);
        assertEquals(0, row.mItem.like_flag);
        // The row's item goes back to not liked, with a count of zero.
        assertEquals(0, row.mItem.like_num);
    }

    @Test
    public void deletingOwnPostFromTheRowRemovesItOnServerAndInTheList() throws Exception {
        String text = "Typo post " + System.nanoTime();
        MainActivity main = AppStart.open(MainActivity.class, loginAndPost(text));
        AppStart.settle(1500);
        row(main, text).findViewById(R.id.imageViewMore).performClick();
        AppStart.idle();
        // The latest dialog is the row's more menu opened by the click above.
        android.app.Dialog menu = ShadowDialog.getLatestDialog();
        clickItem(menu, main.getString(R.string.delete_sns));
        AppStart.idle();
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        // Choosing delete opens a second dialog asking to confirm, so nothing is deleted yet.
        assertTrue("asks to confirm", confirm != menu && confirm.isShowing());
        ((android.support.v7.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.waitUntil(() -> post(text) == null, 15000);
        AppStart.settle(1000);
        // After the confirm, the server drops the post and the list no longer shows it.
        assertFalse(shown(main).contains(text));
    }

    @Test
    public void topicOfOwnPostIsListedAsYoursHotAndByLetter() throws Exception {
        String topic = "Trip" + (System.nanoTime() % 100000);
        loginAndPost("#" + topic + "# pack the bags");
        Intent toTopics = new Intent(RuntimeEnvironment.getApplication(), TopicListAcitivity.class);
        toTopics.putExtra("select_mode", TopicListAcitivity.SELECT_MODE_TO_DETAIL); // as the topics shortcut's "show all" opens it
        TopicListAcitivity topics = AppStart.open(TopicListAcitivity.class, toTopics);
        // The list shows the topic with a leading # only.
        AppStart.waitUntil(() -> shown(topics).contains("#" + topic), 15000);
        List<String> seen = shown(topics);
        // listed under "yours", "hot" and its letter
        assertEquals(seen.toString(), 3, java.util.Collections.frequency(seen, "#" + topic));
    }

    @Test
    public void blankTextIsNotPosted() throws Exception {
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        // The count is taken before composing, so any posts left by earlier tests do not matter.
        int before = AppStart.server().records("d1", "posts").size();
        SnsPostActivity compose = AppStart.open(SnsPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SnsPostActivity.class));
        ((EditText) compose.findViewById(R.id.edit_text)).setText("   ");
        compose.findViewById(R.id.buttonOK).performClick();
        AppStart.settle(1000);
        assertEquals(before, AppStart.server().records("d1", "posts").size());
        // The composer stays open, as it only finishes after a successful send.
        assertFalse(compose.isFinishing());
    }

    @Test
    public void theComposersScopeRowShowsWhoSeesThePostAndOpensTheScopePicker() throws Exception {
        AppStart.loginToMain(AppStart.EMAIL, AppStart.PASSWORD);
        SnsPostActivity compose = AppStart.open(SnsPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SnsPostActivity.class));
        // Lays the composer out so the scope row has a measured height.
        shown(compose);
        android.view.View scope = compose.findViewById(R.id.layout_share);
        // The scope row is visible and shows the share_public text for a new post.
        assertTrue(scope.getHeight() > 0 && AppStart.find(scope, compose.getString(R.string.share_public)) != null);
        scope.performClick();
        // Tapping the row launches the contact selector, which the test waits for.
        AppStart.waitForStart(com.synetix.joywok.contact.selector.GlobalContactSelectorActivity.class, 2000);
    }

    /** Clicks the list entry with this text in a dialog. */
    private static void clickItem(android.app.Dialog d, String label) {
        // Fails when no dialog is shown or it has no ListView; entries are matched by
        // String.valueOf of each adapter item.
        assertNotNull("a dialog is shown", d);
        android.widget.ListView list = AppStart.find(d.getWindow().getDecorView(), android.widget.ListView.class);
        assertNotNull("the dialog has a list", list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // The view is null; the position and id both equal the entry's index.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /**
     * Depth-first search returning the first support Toolbar, or null when the tree has none;
     * FeedsTest uses it to reach the forward screen's OK button.
     */
    static android.support.v7.widget.Toolbar toolbar(android.view.View v) {
        if (v instanceof android.support.v7.widget.Toolbar) return (android.support.v7.widget.Toolbar) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.support.v7.widget.Toolbar t = toolbar(((android.view.ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }
}

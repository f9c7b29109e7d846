/*
 * Chat input bar fragment: a text box with a send button, a hold-to-record voice button, a symbol
 * palette and an attachments panel, which pass outgoing items to an EditorListener supplied by the
 * host. A three-state field (text, panel open, audio) decides which controls show and how the soft
 * keyboard and the panel frame share the space under the input. The measured keyboard height is
 * saved and reused as the panel height. Picture, camera, location, cloud-file and @-contact picks
 * start other activities whose results come back through onActivityResult and go to the listener,
 * while items placed in the public pending fields by outside code are sent from a handler message
 * 700 ms after each resume. The recording timer is built in onCreateView and, with the recorder,
 * released in onDestroy.
 */
package com.synetix.joywok.yochat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.contact.selector.GlobalContactSelectorHelper;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMEvent;
import com.synetix.joywok.data.JMGeography;
import com.synetix.joywok.data.JMLink;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.file.SelectCloudFileActivity;
import com.synetix.joywok.helper.AudioRecordHelper;
import com.synetix.joywok.helper.RandomFileGenerator;
import com.synetix.joywok.image.ImagePickerActivity;
import com.synetix.joywok.joymail.MailActivity;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.PopupWindowUtil;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.yochat.media.MediaChatState;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements OnClickListener itself only for the four palette tab labels; every other click goes
 * through the listener fields declared below.
 */
public class ChatEditorFragment extends Fragment implements OnClickListener {

    /**
     * Folder name passed to RandomFileGenerator; each recording gets a new random file in it, with
     * an .aac suffix added by startRecord.
     */
    private static final String AUDIO_FILE_CACHE_FOLDER = "AudioRecord";

    /**
     * Host callbacks with empty bodies, so a host subclasses this and overrides only the events it
     * handles; getDraft defaults to an empty string, which onCreateView puts into the text box.
     */
    public static class EditorListener {
        void sendMessage(String message) {
        }

        void messageTypeChanged(boolean isAudio) {
        }

        void sendImage(String imageURL) {
        }

        void sendLocation(String mapURL, JMGeography shareLocation) {
        }

        void sendAudio(String audioPath, int duration) {
        }

        void startVideo() {
        }

        void startVoice() {
        }

        void sendCloudFile(JMAttachment file) {
        }

        void sendLinkMessage(JMLink link) {
        }

        void sendEvents(JMEvent jmEvent) {
        }

        String getDraft() {
            return "";
        }
    }

    /**
     * Several handlers (send button, record release, video and voice buttons, pending-item
     * handler) call this without a null check, so it has to be set before the user can interact
     * with the view.
     */
    public EditorListener mListener;
    public EditText mEditTextContent;
    private LinearLayout mLayoutAudioIcon;
    private ImageView mImageViewAudioIcon;
    private FrameLayout mFunctionFrame;
    private ImageView mImageViewBackground;
    public ImageView mImageViewAdd;
    private ImageView mImageViewEmotion;
    private ImageView mImageViewChatType;
    private ImageView mImageViewReceipt;
    private Button mButtonAudio;
    public Button mButtonSend;
    private View mAddFrame;
    private View mEmotionFrame;
    public Button buttonVoice;
    public Button buttonVideo;
    /**
     * Single Timer thread created in onCreateView; each recording schedules a new AudioTimerTask
     * on it, and stopRecord cancels that task.
     */
    private Timer mRecordTimer;
    private TimerTask mRecordTimerTask;
    private View mRootView;
    private TextView mTextViewAudioTip;

    /**
     * Editor modes held in mStatus: text means the keyboard and text box are in use, frame means
     * the emotion or add panel fills the frame under the input, audio means the hold-to-record
     * button replaces the text box.
     */
    private static final int StatusText = 1;
    private static final int StatusFrame = 2;
    private static final int StatusAudio = 3;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on these together with
     * SEND_CLOUD_FILES and SELECT_CONTACT_FOR_AT, so all five values must stay distinct.
     */
    private final int SELECT_PHOTO = 1;
    private final int PHOTO_GRAPH = 2;
    private final int SHARE_LOCATION = 3;
    private int mStatus = StatusText;

    private static final int INTERVAL = 100;

    /**
     * MediaStore row created just before the camera is launched; the PHOTO_GRAPH result reads the
     * file path back from it, so it must still hold that row when the result arrives.
     */
    private Uri photoUri;

    /**
     * Panel frame height in pixels. onCreateView replaces it with the saved preference or 270 dp,
     * and the layout listener overwrites it each time it measures an open keyboard.
     */
    private int mKeyboardHeight = 270;

    private AudioRecordHelper mRecordHelper = new AudioRecordHelper();

    public static final int SEND_CLOUD_FILES = 33;

    /**
     * Set by the host. When true the receipt toggle is shown, and the '@' contact picker in the
     * text watcher does not run.
     */
    public boolean isGroupChat = false;
    /**
     * Receipt toggle state; flipped by the receipt icon and reset to false by refreshReceipt after
     * each send.
     */
    public boolean isReceipt = false;
    /**
     * Counter giving each tip popup its own id, so the delayed dismiss in showPopUp closes only
     * the popup it opened.
     */
    private int popIndex;

    /**
     * True while the finger is more than 100 px above the press point during a recording; the
     * touch handler then discards the clip, and AudioTimerTask shows the cancel icon instead of
     * the volume level.
     */
    boolean preCancel = false;

    public ChatEditorFragment() {
    }

    public void setListener(EditorListener listener) {
        mListener = listener;
    }

    /**
     * Hold-to-record gesture: press starts recording and shows the overlay, sliding up arms
     * cancelling, release stops and possibly sends the clip.
     */
    OnTouchListener audioButtonListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // A press is refused with a toast while MediaChatState reports a chat in progress,
                // so no recording starts then.
                if (MediaChatState.inChating()) {
                    Toast.makeText(getActivity(), R.string.remind_in_voice_chat, Toast.LENGTH_SHORT).show();
                } else {
                    if (startRecord()) {
                        // beginY is the reference point for the slide-to-cancel distance measured
                        // in ACTION_MOVE.
                        beginY = event.getY();
                        mButtonAudio.setText(R.string.chat_release_to_end);
                        mButtonAudio.setBackgroundResource(R.drawable.background_round_corner);
                        mTextViewAudioTip.setText(R.string.chat_moveup_to_cancel);
                        mLayoutAudioIcon.setVisibility(View.VISIBLE);
                        preCancel = false;
                    } else {
                        Toast.makeText(getActivity(), "Start record error !", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // The button text, background and overlay are reset on every release or cancel,
                // whether or not a recording actually started.
                long millis = stopRecord();
                mButtonAudio.setText(R.string.chat_press_to_record);
                mButtonAudio.setBackgroundResource(R.drawable.border_round_corner);
                mLayoutAudioIcon.setVisibility(View.GONE);
                if (millis >= 0 && !preCancel && action != MotionEvent.ACTION_CANCEL) {
                    if (millis == 0) {
                        Toast.makeText(getActivity(), R.string.app_time_too_short, Toast.LENGTH_SHORT).show();
                    } else {
                        long seconds = millis / 1000;
                        if (seconds > 1) {
                            String fileURL = "file://" + mAudioFile;
                            mListener.sendAudio(fileURL, (int) seconds);
                            // Each sent clip switches the receipt option back off.
                            refreshReceipt();
                        }
                    }
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                // diff is positive when the finger moved up. Crossing 100 px in either direction
                // flips preCancel once; checking preCancel in both conditions keeps the texts from
                // being reset on every move event.
                float diff = beginY - event.getY();
                if (diff > 100F && !preCancel) {
                    mButtonAudio.setText(R.string.chat_release_to_cancel);
                    mTextViewAudioTip.setText(R.string.chat_release_to_cancel);
                    preCancel = true;
                }
                if (diff < 100F && preCancel) {
                    mButtonAudio.setText(R.string.chat_release_to_end);
                    mTextViewAudioTip.setText(R.string.chat_moveup_to_cancel);
                    preCancel = false;
                }

            }
            // Returning false leaves the event unconsumed, so the button still gets its own touch
            // handling.
            return false;
        }
    };

    float beginX;
    float beginY;

    private String mAudioFile;

    /**
     * Switches between text and audio modes. Leaving audio also restores window resizing and asks
     * for the keyboard so typing can start at once.
     */
    View.OnClickListener chatTypeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mStatus == StatusAudio) {
                mStatus = StatusText;
                leaveFromAudio();
                getActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                mKeyboard.showSoftInput(mEditTextContent, InputMethodManager.SHOW_IMPLICIT);
            } else {
                mStatus = StatusAudio;
                toggleToAudio();
            }
        }
    };

    /**
     * Creates a fresh .aac path, starts the recorder on it and, only on success, schedules the
     * volume task every 300 ms starting immediately. mAudioFile keeps the path so the release
     * handler can send it.
     */
    private boolean startRecord() {
        mAudioFile = RandomFileGenerator.newRandomFile(AUDIO_FILE_CACHE_FOLDER).toString() + ".aac";
        boolean result = mRecordHelper.startRecord(mAudioFile);
        if (result) {
            mRecordTimerTask = new AudioTimerTask();
            mRecordTimer.schedule(mRecordTimerTask, 0, 300);
        }
        return result;
    }

    /**
     * Cancels the volume task first so no more icon updates are posted, then returns the helper's
     * recorded length, which the touch handler treats as milliseconds (0 too short, negative
     * ignored).
     */
    private long stopRecord() {
        if (mRecordTimerTask != null) {
            mRecordTimerTask.cancel();
            mRecordTimerTask = null;
        }
        return mRecordHelper.stopRecord();
    }

    /**
     * Closes an open panel, puts the window back into resize mode and returns true; in text or
     * audio mode it changes nothing and returns false, leaving the event to the caller.
     */
    public boolean collapseEditBox() {
        boolean ret = true;
        if (mStatus == StatusFrame) {
            mStatus = StatusText;
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            setEmotionFramesHeight(0);
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Hides the keyboard and panel, swaps the text box, background, emotion icon and send button
     * for the record button and the add icon, and limits the box to one line. The send button is
     * hidden even if text remains; in group chat the receipt icon is hidden too.
     */
    private void toggleToAudio() {
        mListener.messageTypeChanged(true);

        mImageViewChatType.setImageResource(R.drawable.chat_text);
        mEditTextContent.setMaxLines(1);
        mKeyboard.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        setEmotionFramesHeight(0);
        mEditTextContent.setVisibility(View.INVISIBLE);
        mImageViewBackground.setVisibility(View.INVISIBLE);
        mImageViewEmotion.setVisibility(View.INVISIBLE);
        mImageViewAdd.setVisibility(View.VISIBLE);
        mButtonAudio.setVisibility(View.VISIBLE);
        mButtonSend.setVisibility(View.INVISIBLE);

        if (isGroupChat) {
            mImageViewReceipt.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reverses toggleToAudio. updateEditorBarViewsOnInputChange then decides from the current text
     * whether the send button or the add icon shows, and the text box takes focus.
     */
    private void leaveFromAudio() {
        mListener.messageTypeChanged(false);

        mEditTextContent.setMaxLines(4);
        mImageViewChatType.setImageResource(R.drawable.chat_audio);
        mEditTextContent.setVisibility(View.VISIBLE);
        mImageViewBackground.setVisibility(View.VISIBLE);
        mImageViewEmotion.setVisibility(View.VISIBLE);
        mButtonAudio.setVisibility(View.INVISIBLE);
        updateEditorBarViewsOnInputChange();

        if (isGroupChat) {
            mImageViewReceipt.setVisibility(View.VISIBLE);
        }
        mEditTextContent.requestFocus();
    }

    /**
     * A height of 0 also hides both panels, so none stays visible in a collapsed frame; any other
     * height only resizes and leaves panel visibility to the caller. The cast requires the frame's
     * parent to be a RelativeLayout.
     */
    private void setEmotionFramesHeight(int height) {
        if (height == 0) {
            mAddFrame.setVisibility(View.INVISIBLE);
            mEmotionFrame.setVisibility(View.INVISIBLE);
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mFunctionFrame
                .getLayoutParams();
        lp.height = height;
        mFunctionFrame.requestLayout();
    }

    /**
     * Gets the result of the showSoftInput call in onFrameClick on the main thread. Once the
     * keyboard is reported shown, the panel frame collapses so the keyboard takes its place rather
     * than both being stacked.
     */
    ResultReceiver keyboardReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == InputMethodManager.RESULT_SHOWN || resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
                setEmotionFramesHeight(0);
            }
        }
    };

    /**
     * Tapping the text box while a panel is open closes whichever panel is visible through
     * onFrameClick, which brings the keyboard back; in the other modes the tap is left to the text
     * box.
     */
    View.OnClickListener editListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mStatus == StatusFrame) {
                if (mEmotionFrame.getVisibility() == View.VISIBLE) {
                    onFrameClick(mEmotionFrame, mAddFrame);
                } else {
                    onFrameClick(mAddFrame, mEmotionFrame);
                }
            }
        }
    };
    View.OnClickListener emotionListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onFrameClick(mEmotionFrame, mAddFrame);

        }
    };
    View.OnClickListener addListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onFrameClick(mAddFrame, mEmotionFrame);
        }
    };
    /**
     * Sends the raw text, surrounding spaces included, and then clears the box. Through the
     * watcher, clearing switches the send button back to the add icon.
     */
    View.OnClickListener sendListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mListener.sendMessage(mEditTextContent.getText().toString());
            mEditTextContent.setText("");
            refreshReceipt();
        }
    };

    /**
     * Mode switch for the emotion and add icons: clickView is the panel tied to the tapped icon,
     * otherView the other panel sharing the same frame.
     */
    void onFrameClick(View clickView, View otherView) {
        if (mStatus == StatusFrame) {
            // Tapping the panel that is already showing returns to text mode. The keyboard is
            // requested with keyboardReceiver, so the frame shrinks only after the keyboard is
            // reported shown, and the window goes back to resizing.
            if (clickView.getVisibility() == View.VISIBLE) {
                mStatus = StatusText;
                clickView.setVisibility(View.INVISIBLE);
                mEditTextContent.requestFocus();
                mKeyboard.showSoftInput(mEditTextContent, InputMethodManager.SHOW_IMPLICIT, keyboardReceiver);
                getActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                // Tapping the other icon while a panel is open only swaps the panels inside the
                // open frame.
                clickView.setVisibility(View.VISIBLE);
                otherView.setVisibility(View.INVISIBLE);
            }
        } else if (mStatus == StatusText) {
            // From text mode, ADJUST_NOTHING is set before the keyboard is hidden so the window
            // does not resize while the frame, sized to the last keyboard height, fills the same
            // space.
            mStatus = StatusFrame;
            clickView.setVisibility(View.VISIBLE);
            otherView.setVisibility(View.INVISIBLE);
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            mKeyboard.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            setEmotionFramesHeight(mKeyboardHeight);
        } else if (mStatus == StatusAudio) {
            // From audio mode the text controls are restored first; then the panel opens without a
            // hide call, because toggleToAudio already hid the keyboard.
            mStatus = StatusFrame;
            leaveFromAudio();
            clickView.setVisibility(View.VISIBLE);
            otherView.setVisibility(View.INVISIBLE);
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            setEmotionFramesHeight(mKeyboardHeight);
        }
    }

    /**
     * Lets outside code react to each single typed character, as reported by the text watcher.
     */
    public static interface OnInputCharListener {
        public void onInputChar(char c);
    }

    private List<OnInputCharListener> mInputCharListeners = null;

    /**
     * The list is created on first use, and null listeners are ignored.
     */
    public void addOnInputCharListener(OnInputCharListener listener) {

        if (mInputCharListeners == null) {
            mInputCharListeners = new ArrayList<>();
        }
        if (listener != null) {
            mInputCharListeners.add(listener);
        }

    }

    public void removeOnInputCharListener(OnInputCharListener listener) {

        if (mInputCharListeners != null && listener != null) {
            mInputCharListeners.remove(listener);
        }

    }

    /**
     * Text as of the previous change. It is kept only in one-to-one chats, so the watcher can tell
     * an edit that adds one character from any other edit.
     */
    private String oldStr = "";

    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // before 0 and count 1 means exactly one character was inserted at start, as with a
            // key press; pastes and replacements do not reach the listeners.
            if (before == 0 && count == 1) {
                //输入了一个字符
                char c = s.charAt(start);

                if (mInputCharListeners != null && mInputCharListeners.size() > 0) {

                    for (OnInputCharListener l : mInputCharListeners) {
                        l.onInputChar(c);
                    }

                }
            }

            // In one-to-one chats, typing '@' opens the contact selector. The length check against
            // oldStr limits this to edits that add exactly one character, so inserting a picked
            // name plus a space does not reopen it.
            if (!isGroupChat) {
                if (s.length() == oldStr.length() + 1) {
                    if (s.length() > start + before) {
                        char c = s.charAt(start + before);
                        if (c == '@') {

                            GlobalContactSelectorHelper
                                    .selectContactForAt(ChatEditorFragment.this, SELECT_CONTACT_FOR_AT, R.string.select_contacts_aite);
                        }
                    }
                }
                oldStr = s.toString();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Keeps the choice between send button and add icon in step with every edit.
            updateEditorBarViewsOnInputChange();
        }

    };

    /**
     * Opens the picker in chat mode; its result carries MediaStore image ids under "ids".
     */
    OnClickListener sendPictureListener = new OnClickListener() {

        @Override
        public void onClick(View v) {


            Intent intetImage = new Intent(getActivity(), ImagePickerActivity.class);
            intetImage.putExtra("intent_type", ImagePickerActivity.CHAT_TYPE);
            startActivityForResult(intetImage, SELECT_PHOTO);

        }
    };
    /**
     * The camera starts only with mounted external storage. An empty MediaStore image row is
     * inserted first and passed as EXTRA_OUTPUT so the camera writes into it and the result can
     * read the path back through photoUri.
     */
    OnClickListener photographListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            String status = Environment.getExternalStorageState();
            if (status.equals(Environment.MEDIA_MOUNTED)) {

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                ContentValues values = new ContentValues();
                photoUri = getActivity().getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(intent, PHOTO_GRAPH);
            } else {
                Toast.makeText(getActivity(), R.string.sdcard_non_existent, Toast.LENGTH_LONG).show();
            }

        }
    };
    /**
     * The map screen returns a screenshot path and the chosen location in its extras.
     */
    OnClickListener shareLocationListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), MapSelectActivity.class);
            startActivityForResult(intent, SHARE_LOCATION);
        }
    };

    /**
     * Opens the cloud-file picker with a fade transition; the selected files come back under
     * SEND_CLOUD_FILES.
     */
    OnClickListener fileListener = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            Intent file = new Intent(getActivity(), SelectCloudFileActivity.class);
            startActivityForResult(file, SEND_CLOUD_FILES);
            getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    private LinearLayout llPointGroup;
    private GridView gView1;
    private GridView gView2;
    private GridView gView3;
    private GridView gView4;
    private TextView emotion1;
    private TextView emotion2;
    private TextView emotion3;
    private TextView emotion4;
    /**
     * Obtained in onCreateView; the handlers that show or hide the keyboard rely on it being set
     * there.
     */
    InputMethodManager mKeyboard;
    private ViewPager mVpEmotion;
    /**
     * Set through setIsMUC before the view is created; onCreateView then gives the voice and video
     * buttons their conference labels.
     */
    boolean isMUC = false;

    /**
     * Any result other than RESULT_OK goes to the superclass and nothing is sent. OK results are
     * decoded by request code and forwarded to mListener, after which the receipt toggle is
     * switched back off.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, returnedIntent);
            return;
        }
        switch (requestCode) {

            case SELECT_PHOTO:
                Bundle bundlePhotos = returnedIntent.getExtras();
                long[] ids = bundlePhotos.getLongArray("ids");
                // Each id becomes a content URI that is queried for its DATA file path. Ids with
                // no row or no path are skipped, and each cursor is closed in the finally block.
                for (long id : ids) {

                    Uri contentUri = Uri.withAppendedPath(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(id));

                    String[] projection = {
                            MediaStore.Images.Media.DATA
                    };
                    Cursor metaCursor = getActivity().getApplicationContext().getContentResolver()
                            .query(
                                    contentUri, projection, null,
                                    null, null
                            );
                    if (metaCursor != null) {
                        try {
                            if (metaCursor.moveToFirst()) {
                                String url = metaCursor.getString(0);
                                if (url != null && mListener != null) {
                                    url = "file://" + url;
                                    mListener.sendImage(url);
                                }
                            }
                        } finally {
                            metaCursor.close();
                        }
                    }
                }
                break;
            case PHOTO_GRAPH:
                if (mListener != null) {
                    String[] proj = {
                            MediaStore.Images.Media.DATA
                    };
                    // Reads back the file path the camera wrote into the row created by
                    // photographListener.
                    Cursor cursor = getActivity().managedQuery(photoUri, proj, null, null, null);
                    if (cursor != null) {
                        int column_index = cursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        String picPath = cursor.getString(column_index);
                        mListener.sendImage("file://" + picPath);
                    }
                }
                break;
            case SHARE_LOCATION:
                String mapURL;
                JMGeography shareLocation, currentLocation;
                Bundle locationBundle = returnedIntent.getExtras();
                mapURL = locationBundle.getString("ScreentShot");
                shareLocation = (JMGeography) locationBundle.getSerializable("SharedLocation");
                currentLocation = (JMGeography) locationBundle.getSerializable("MyLocation");
                if (mListener != null) {
                    mListener.sendLocation("file://" + mapURL, shareLocation);
                }
                break;

            case SELECT_CONTACT_FOR_AT:

                List<GlobalContact> users = (ArrayList<GlobalContact>) returnedIntent
                        .getSerializableExtra("extra_result_list");

                // An empty or missing selection leaves the text unchanged and returns before
                // refreshReceipt.
                if (users == null || users.size() == 0) return;

                // Only the first picked contact is used. Its name plus a space goes in at the
                // cursor: with text "hi @" and the cursor at 4, the name "abc" gives "hi @abc "
                // and the cursor moves to 8, just after the space.
                GlobalContact user = users.get(0);

                String str = mEditTextContent.getText().toString();
                int Position = mEditTextContent.getSelectionStart();
                String s = str.substring(0, Position);
                s += user.name + " ";
                int p = s.length();
                s += str.substring(Position);

                mEditTextContent.setText(s);
                mEditTextContent.setSelection(p);
                MailActivity.openKeybord(mEditTextContent, getActivity());
                break;

            case SEND_CLOUD_FILES:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<JMAttachment> files = (ArrayList<JMAttachment>) returnedIntent.getSerializableExtra("SelectFiles");
                    if (mListener != null) {
                        // Each selected file becomes its own cloud-file message, in list order.
                        for (JMAttachment f : files) {
                            mListener.sendCloudFile(f);
                        }
                    }
                }
                break;
        }
        refreshReceipt();
    }

    private int mScreenHeight = 0;

    private static final int SELECT_CONTACT_FOR_AT = 7;

    /**
     * Sends items that outside code put in the public pending fields: file, event, link and local
     * image path, in that order. Each is sent once and then set to null, so a later resume does
     * not send it again.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (sendFile != null) {
                mListener.sendCloudFile(sendFile);
                sendFile = null;
            }

            if (jmEvent != null) {
                mListener.sendEvents(jmEvent);
                jmEvent = null;
            }

            if (link != null) {
                mListener.sendLinkMessage(link);
                link = null;
            }

            if (local_image_path != null) {
                mListener.sendImage(local_image_path);
                local_image_path = null;
            }

            if (mEditTextContent != null && mKeyboard != null) {
            }

        }

    };

    @Override
    public void onResume() {
        super.onResume();
        // Each resume posts one message, delayed 700 ms, that flushes the pending fields.
        handler.sendEmptyMessageDelayed(0, 700);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A saved height of 0 or less means none has been measured yet; the fallback is 270 dp in
        // pixels, for example 540 px at density 2.
        int savedKeyboardH = Preferences.getInteger("key_board_height", 0);
        if (savedKeyboardH <= 0) {
            //没取到
            DisplayMetrics dm = getResources().getDisplayMetrics();
            mKeyboardHeight = (int) (270 * dm.density);
        } else {
            mKeyboardHeight = savedKeyboardH;
        }

        mRootView = inflater.inflate(R.layout.chat_edit_box, container, false);

        mFunctionFrame = (FrameLayout) mRootView.findViewById(R.id.frameFunctions);

        mImageViewChatType = (ImageView) mRootView.findViewById(R.id.imageViewType);
        mImageViewEmotion = (ImageView) mRootView.findViewById(R.id.imageViewEmotion);
        mImageViewAdd = (ImageView) mRootView.findViewById(R.id.imageViewAdd);
        mEditTextContent = (EditText) mRootView.findViewById(R.id.editTextContent);
        mLayoutAudioIcon = (LinearLayout) mRootView.findViewById(R.id.layoutAudioIcon);

        mImageViewBackground = (ImageView) mRootView.findViewById(R.id.imageViewBackground);
        mAddFrame = mRootView.findViewById(R.id.addFrame);
        mEmotionFrame = mRootView.findViewById(R.id.emotionFrame);
        mButtonAudio = (Button) mRootView.findViewById(R.id.buttonAudio);
        mButtonSend = (Button) mRootView.findViewById(R.id.buttonSend);

        // Wires the input bar controls to the listener fields declared above.
        mButtonSend.setOnClickListener(sendListener);
        mImageViewChatType.setOnClickListener(chatTypeListener);
        mImageViewEmotion.setOnClickListener(emotionListener);
        mImageViewAdd.setOnClickListener(addListener);
        mButtonAudio.setOnTouchListener(audioButtonListener);
        mEditTextContent.setOnClickListener(editListener);

        mImageViewAudioIcon = (ImageView) mRootView.findViewById(R.id.imageViewAudioIcon);
        mTextViewAudioTip = (TextView) mRootView.findViewById(R.id.textViewAudioTip);

        mImageViewReceipt = (ImageView) mRootView.findViewById(R.id.imageViewReceipt);

        // 发送图片
        Button sendPicture = (Button) mRootView.findViewById(R.id.buttonPicture);
        sendPicture.setOnClickListener(sendPictureListener);

        // 发送拍照的照片
        Button photograph = (Button) mRootView.findViewById(R.id.buttonCamera);
        photograph.setOnClickListener(photographListener);

        // 共享位置
        Button shareLocation = (Button) mRootView.findViewById(R.id.buttonLocation);
        shareLocation.setOnClickListener(shareLocationListener);

        // 视频会议
        buttonVideo = (Button) mRootView.findViewById(R.id.buttonVideo);
        buttonVideo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.startVideo();
            }
        });

        buttonVoice = (Button) mRootView.findViewById(R.id.buttonVoice);
        buttonVoice.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.startVoice();
            }
        });

        // In multi-user chats the voice and video buttons get conference labels; the click actions
        // stay the same.
        if (isMUC) {
            buttonVoice.setText(R.string.muc_conference_voice_title);

            buttonVideo.setText(R.string.muc_conference_video_title);
        }

        // 共享文件
        Button buttonFile = (Button) mRootView.findViewById(R.id.buttonFile);
        buttonFile.setOnClickListener(fileListener);

        // A timer left from an earlier view is cancelled before a new one is made, so repeated
        // view creation keeps a single timer thread.
        if (mRecordTimer != null) {
            mRecordTimer.cancel();
        }
        mRecordTimer = new Timer();

        emotion1 = (TextView) mRootView.findViewById(R.id.tv_emotion1);
        emotion2 = (TextView) mRootView.findViewById(R.id.tv_emotion2);
        emotion3 = (TextView) mRootView.findViewById(R.id.tv_emotion3);
        emotion4 = (TextView) mRootView.findViewById(R.id.tv_emotion4);
        llPointGroup = (LinearLayout) mRootView.findViewById(R.id.ll_point_group);

        // 初始化界面

        emotion1.setText(str1[0]);
        emotion2.setText(str2[10]);
        emotion3.setText(str3[0]);
        emotion4.setText(str4[0]);

        emotion1.setOnClickListener(this);
        emotion2.setOnClickListener(this);
        emotion3.setOnClickListener(this);
        emotion4.setOnClickListener(this);

        mVpEmotion = (ViewPager) mRootView.findViewById(R.id.vp_emotion);

        initViewPager();

        mKeyboard = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        // mScreenHeight keeps the largest visible bottom seen so far, taken as the height with no
        // keyboard; when the current visible bottom falls more than 200 px short, the shortfall is
        // the keyboard height. For example a best bottom of 1920 and a current bottom of 1100 give
        // 820, which becomes mKeyboardHeight and is saved for later sessions.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mRootView.getWindowVisibleDisplayFrame(r);

                if (r.bottom > mScreenHeight) {
                    mScreenHeight = r.bottom;
                }
                int delta = mScreenHeight - r.bottom;
                mKeyboardShown = delta > 200;

                if ((mKeyboardHeight != delta) && mKeyboardShown) {
                    mKeyboardHeight = delta;
                    Preferences.saveInteger("key_board_height", mKeyboardHeight);
                }
            }
        });

        // The draft is loaded before the watcher is attached, so restoring it notifies no char
        // listeners and cannot open the '@' selector; the send and add icons are therefore updated
        // by hand.
        if (mListener != null) {
            mEditTextContent.setText(mListener.getDraft());
            updateEditorBarViewsOnInputChange();
        }
        mEditTextContent.addTextChangedListener(watcher);
        receiptUI();
        return mRootView;
    }

    /**
     * Written by the layout listener on each layout pass: true while the visible frame is more
     * than 200 px shorter than the largest seen.
     */
    boolean mKeyboardShown = false;

    public void setIsMUC() {
        isMUC = true;

    }

    /**
     * Does nothing outside group chats. In a group chat it shows the receipt icon, sets the text
     * box's right padding to 30 dp and makes the icon flip isReceipt; turning the option on also
     * runs firstDialog.
     */
    public void receiptUI() {
        if (isGroupChat) {
            mImageViewReceipt.setVisibility(View.VISIBLE);
            mEditTextContent.setPadding(mEditTextContent.getPaddingLeft(), mEditTextContent.getPaddingTop(),
                    XUtil.dip2px(getActivity(), 30), mEditTextContent.getPaddingBottom());
            mImageViewReceipt.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (isReceipt) {
                        mImageViewReceipt.setImageResource(R.drawable.receipt_close_icon);
                    } else {
                        mImageViewReceipt.setImageResource(R.drawable.receipt_open_icon);
                        firstDialog();
                    }
                    isReceipt = !isReceipt;
                }
            });
        }
    }

    /**
     * Each call takes a new popIndex and captures it, so the dismissal posted 1500 ms later closes
     * that popup only, even if a newer one is showing. The tip text follows the current isReceipt.
     */
    private void showPopUp(View v) {
        popIndex++;
        final int index = popIndex;
        String str;
        if (isReceipt) {
            str = getString(R.string.chat_receipt_open_tip);
        } else {
            str = getString(R.string.chat_receipt_close_tip);
        }
        PopupWindowUtil.showReceiptTip(getActivity(), v, str, popIndex);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PopupWindowUtil.dismiss(index);
            }
        }, 1500);
    }


    /**
     * The preference defaults to true, so the dialog shows on the first switch-on; the flag is
     * then saved as false and later switches skip the dialog.
     */
    private void firstDialog() {
        if (Preferences.getBoolean(Preferences.KEY.FIRST_GROUP_RECEIPT, true)) {
            DialogUtil.showDialog(getActivity(), R.drawable.first_group_receipt_logo, getString(R.string.chat_receipt_first_group_dialog_title),
                    getString(R.string.chat_receipt_first_group_dialog_content), null,
                    getString(R.string.app_iknow), null);
            Preferences.saveBoolean(Preferences.KEY.FIRST_GROUP_RECEIPT, false);
        }
    }

    /**
     * Called after each send so the receipt option applies to one message only; outside group
     * chats it does nothing.
     */
    public void refreshReceipt() {
        if (isGroupChat) {
            isReceipt = false;
            mImageViewReceipt.setImageResource(R.drawable.receipt_close_icon);
        }
    }

    public String getMessage() {
        return mEditTextContent.getText().toString();
    }

    /**
     * Text that is empty or only whitespace shows the add icon, anything else shows the send
     * button. Does nothing until mEditTextContent is bound.
     */
    private void updateEditorBarViewsOnInputChange() {
        if (mEditTextContent != null) {
            String str = mEditTextContent.getText().toString().trim();
            if (!StringUtils.isEmpty(str)) {
                mButtonSend.setVisibility(View.VISIBLE);
                mImageViewAdd.setVisibility(View.INVISIBLE);
            } else {
                mButtonSend.setVisibility(View.INVISIBLE);
                mImageViewAdd.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on the Timer thread every 300 ms during a recording. It samples the recorder's peak
     * amplitude and posts the icon change to the main looper, because views may only be changed
     * there. Both drawables are loaded when the task is built, that is once per recording.
     */
    private class AudioTimerTask extends TimerTask {

        Drawable drawableVol = ChatEditorFragment.this.getResources().getDrawable(
                R.drawable.record_vol_level);
        Drawable drawableCancel = ChatEditorFragment.this.getResources().getDrawable(R.drawable.record_cancel);

        @Override
        public void run() {
            // Integer division by 4096 turns the amplitude into a small level, for example 20000 /
            // 4096 = 4, and setLevel on record_vol_level selects the image for that level.
            final int volume_level = mRecordHelper.getMaxAmplitude() / 4096;
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (preCancel) {
                        mImageViewAudioIcon.setImageDrawable(drawableCancel);
                    } else {
                        drawableVol.setLevel(volume_level);
                        mImageViewAudioIcon.setImageDrawable(drawableVol);
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * Cancels the timer thread and releases the recorder before the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (mRecordTimer != null) {
            mRecordTimer.cancel();
        }
        mRecordHelper.release();
        super.onDestroy();
    }

    /**
     * Pending items set by outside code; the handler sends each one after the next resume and then
     * sets it to null.
     */
    public JMAttachment sendFile;
    public JMEvent jmEvent;
    public JMLink link;
    public String local_image_path;

    /**
     * Index of the dot currently enabled, so onPageSelected can disable it when another page is
     * selected.
     */
    private int lastPointIndex = 0;

    /**
     * The delete key checks whether the two chars before the cursor occur in this concatenation;
     * if they do, both are removed together.
     */
    String string = "\ud83d\ude04\ud83d\ude09\ud83d\ude1a\ud83d\ude01\ud83d\ude12\ud83d\ude14\ud83d\ude13\ud83d\ude0a\ud83d\ude0d\ud83d\ude33\ud83d\ude1c\ud83d\ude0f\ud83d\ude1e\ud83d\ude1d\ud83d\ude03\ud83d\ude18\ud83d\ude0c\ud83d\udc46\ud83d\udc4d\ud83d\udc4c\ud83d\udc4e\ud83d\udc4b\ud83d\ude4f\ud83d\udc4f\ud83d\udc4a\ud83d\udc8f\ud83d\udc40\ud83d\ude46\ud83d\udc80\ud83d\udc6b\ud83d\ude45\ud83d\udeb6\ud83d\udc8b\ud83d\udc42\ud83d\ude47\ud83c\udf85\ud83d\udc83\ud83d\udc44\ud83c\udfc3\ud83d\udca4\ud83d\udc9d\ud83c\udf84\ud83c\udf54\ud83d\udc8d\ud83c\udf72\ud83d\ude84\ud83c\udf76\ud83c\udf5c\ud83c\udf7b\ud83c\udf49\ud83c\udfca\ud83d\udc5c\ud83d\ude95\ud83d\ude80\ud83c\udf93\ud83c\udc04\ud83c\udf82\ud83d\udeac\ud83c\udf5f\ud83d\udeb2\u26bd\ud83c\udfc4\ud83d\ude84\u26f5\ud83d\ude9a\ud83d\ude93\ud83c\udfae\ud83c\udf74\ud83c\udf61\ud83d\udc63\ud83d\udcb0\ud83d\ude3a\ud83d\ude38\ud83d\ude39\ud83d\ude3d\ud83d\ude3b\ud83d\ude3f\ud83d\ude3e\ud83d\ude3c\ud83d\ude40";


    /**
     * Each page array has 21 entries. Grid position 20 shows the delete key instead of the last
     * entry, and item clicks at 20 insert nothing, so only indexes 0 to 19 can be typed.
     */
    String str1[] = new String[]{
            "\ud83d\ude04", "\ud83d\ude09", "\ud83d\ude1a", "\ud83d\ude01", "\ud83d\ude12",
            "\ud83d\ude14", "\ud83d\ude13", "\ud83d\ude0a", "\ud83d\ude0d", "\ud83d\ude33", "\ud83d\ude1c",
            "\ud83d\ude0f", "\ud83d\ude1e", "\ud83d\ude1d", "\ud83d\ude03", "\ud83d\ude18", "\ud83d\ude0c",
            "\ud83d\udc46", "\ud83d\udc4d", "\ud83d\udc4c", "\ud83d\ude0c"
    };


    String str2[] = new String[]{
            "\ud83d\udc4e", "\ud83d\udc4b", "\ud83d\ude4f", "\ud83d\udc4f", "\ud83d\udc4a",
            "\ud83d\udc8f", "\ud83d\udc40", "\ud83d\ude46", "\ud83d\udc80", "\ud83d\udc6b", "\ud83d\ude45",
            "\ud83d\udeb6", "\ud83d\udc8b", "\ud83d\udc42", "\ud83d\ude47", "\ud83c\udf85", "\ud83d\udc83",
            "\ud83d\udc44", "\ud83c\udfc3", "\ud83d\udca4", "\ud83d\ude0c"
    };

    String str3[] = new String[]{
            "\ud83d\udc9d", "\ud83c\udf84", "\ud83c\udf54", "\ud83d\udc8d", "\ud83c\udf72",
            "\ud83d\ude84", "\ud83c\udf76", "\ud83c\udf5c", "\ud83c\udf7b", "\ud83c\udf49",
            "\ud83c\udfca", "\ud83d\udc5c", "\ud83d\ude95", "\ud83d\ude80", "\ud83c\udf93",
            "\ud83c\udc04", "\ud83c\udf82", "\ud83d\udeac", "\ud83c\udf5f", "\ud83d\udeb2", "\ud83d\ude0c"
    };

    String str4[] = new String[]{
            "\u26bd", "\ud83c\udfc4", "\ud83d\ude84", "\u26f5", "\ud83d\ude9a", "\ud83d\ude93",
            "\ud83c\udfae", "\ud83c\udf74", "\ud83c\udf61", "\ud83d\udc63", "\ud83d\udcb0",
            "\ud83d\ude3a", "\ud83d\ude38", "\ud83d\ude39", "\ud83d\ude3d", "\ud83d\ude3b",
            "\ud83d\ude3f", "\ud83d\ude3e", "\ud83d\ude3c", "\ud83d\ude40", "\ud83d\ude0c"
    };

    /**
     * Shared by the delete key on every page.
     */
    MyOnLongClickListener longClickListener = new MyOnLongClickListener();
    MyOnClickListener clickListener = new MyOnClickListener();

    /**
     * The four pages, in order; the pager adds and removes these same views rather than building
     * new ones.
     */
    private ArrayList<GridView> gridData = new ArrayList<>();

    /**
     * Builds four grids from the same layout, each using one array both for display and for
     * insertion, hands them to the pager and adds one indicator dot per page, with the first dot
     * enabled.
     */
    private void initViewPager() {

        gView1 = (GridView) View.inflate(getActivity(), R.layout.chat_emoji_grid, null);
        gView2 = (GridView) View.inflate(getActivity(), R.layout.chat_emoji_grid, null);
        gView3 = (GridView) View.inflate(getActivity(), R.layout.chat_emoji_grid, null);
        gView4 = (GridView) View.inflate(getActivity(), R.layout.chat_emoji_grid, null);
        MyAdapter ma1 = new MyAdapter(str1);
        MyAdapter ma2 = new MyAdapter(str2);
        MyAdapter ma3 = new MyAdapter(str3);
        MyAdapter ma4 = new MyAdapter(str4);

        gView1.setOnItemClickListener(new MyOnItemClickListener(str1));
        gView2.setOnItemClickListener(new MyOnItemClickListener(str2));
        gView3.setOnItemClickListener(new MyOnItemClickListener(str3));
        gView4.setOnItemClickListener(new MyOnItemClickListener(str4));

        gView1.setAdapter(ma1);
        gView2.setAdapter(ma2);
        gView3.setAdapter(ma3);
        gView4.setAdapter(ma4);

        MyOnPageChangeListener onPageChangeListener = new MyOnPageChangeListener();

        gridData.add(gView1);
        gridData.add(gView2);
        gridData.add(gView3);
        gridData.add(gView4);

        // Each page's key object is its grid view, so isViewFromObject is an identity check.
        // instantiateItem adds the prebuilt grid to the pager and destroyItem removes it, keeping
        // the grid for reuse.
        PagerAdapter mPagerAdapter = new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return gridData.size();
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(gridData.get(position));// 删除页卡
            }

            @Override
            public Object instantiateItem(View container, int position) { // 这个方法用来实例化页卡

                ((ViewPager) container).addView(gridData.get(position));// 添加页卡
                return gridData.get(position);
            }

        };

        mVpEmotion.setAdapter(mPagerAdapter);
        mVpEmotion.setOnPageChangeListener(onPageChangeListener);

        // Four dots, one for each grid; the enabled flag marks the current page.
        for (int i = 0; i < 4; i++) { // 循环加点
            ImageView point = new ImageView(getActivity());
            point.setBackgroundResource(R.drawable.point_bg);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = 15;
            point.setLayoutParams(params);
            if (i == 0) {
                point.setEnabled(true); // 第一个当前页 设为true
            } else {
                point.setEnabled(false);
            }
            llPointGroup.addView(point); // 添加点到线性布局

        }

    }

    /**
     * Delete key: removes the char before the cursor, or two chars when the pair before the cursor
     * occurs in string. For example, with the cursor at 5 and chars 3 to 5 found in string, both
     * are removed; with the cursor at 0 nothing happens.
     */
    class MyOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            int index = mEditTextContent.getSelectionStart();
            Editable editable = mEditTextContent.getText();
            String str = editable.toString();
            int i = 1;
            if (index >= 2) {
                String s = str.substring(index - 2, index);
                if (string.contains(s)) {
                    i = 2;
                }
            }
            if (index >= 1) {
                editable.delete(index - i, index);
            }

        }

    }

    /**
     * Long press on the delete key removes everything before the cursor and keeps the text after
     * it; returning true consumes the long press.
     */
    class MyOnLongClickListener implements OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            int index = mEditTextContent.getSelectionStart();
            Editable editable = mEditTextContent.getText();
            editable.delete(0, index);
            return true;
        }

    }

    /**
     * Palette tabs: all four backgrounds go back to white, then the tapped tab is highlighted and
     * its page shown without animation. The page change also reaches onPageSelected, which updates
     * the dots.
     */
    @Override
    public void onClick(View v) {
        emotion1.setBackgroundColor(Color.WHITE);
        emotion2.setBackgroundColor(Color.WHITE);
        emotion3.setBackgroundColor(Color.WHITE);
        emotion4.setBackgroundColor(Color.WHITE);
        switch (v.getId()) {
            case R.id.tv_emotion1:
                mVpEmotion.setCurrentItem(0, false);
                emotion1.setBackgroundColor(0xFFE5E5E5);
                break;
            case R.id.tv_emotion2:
                mVpEmotion.setCurrentItem(1, false);
                emotion2.setBackgroundColor(0xFFE5E5E5);
                break;
            case R.id.tv_emotion3:
                mVpEmotion.setCurrentItem(2, false);
                emotion3.setBackgroundColor(0xFFE5E5E5);
                break;
            case R.id.tv_emotion4:
                mVpEmotion.setCurrentItem(3, false);
                emotion4.setBackgroundColor(0xFFE5E5E5);
                break;

        }
    }

    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        /**
         * Keeps tabs and dots in step with swipes: highlights the tab of the new page, enables its
         * dot and disables the dot recorded in lastPointIndex.
         */
        @Override
        public void onPageSelected(int position) {
            emotion1.setBackgroundColor(Color.WHITE);
            emotion2.setBackgroundColor(Color.WHITE);
            emotion3.setBackgroundColor(Color.WHITE);
            emotion4.setBackgroundColor(Color.WHITE);
            switch (position) {
                case 0:
                    emotion1.setBackgroundColor(0xFFE5E5E5);
                    break;
                case 1:
                    emotion2.setBackgroundColor(0xFFE5E5E5);
                    break;
                case 2:
                    emotion3.setBackgroundColor(0xFFE5E5E5);
                    break;
                case 3:
                    emotion4.setBackgroundColor(0xFFE5E5E5);
                    break;
                default:
                    break;
            }
            llPointGroup.getChildAt(position).setEnabled(true);
            llPointGroup.getChildAt(lastPointIndex).setEnabled(false);
            lastPointIndex = position;

        }

    }

    /**
     * Inserts the tapped entry at the cursor; with no valid cursor, or with the cursor at the end,
     * it appends instead, which gives the same text. Position 20 is the delete key, which has its
     * own listeners, so it is skipped here.
     */
    class MyOnItemClickListener implements OnItemClickListener {

        private String[] str;

        public MyOnItemClickListener(String[] str) {
            this.str = str;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            if (position != 20) {
                int index = mEditTextContent.getSelectionStart();

                Editable editable = mEditTextContent.getEditableText();
                if (index < 0 || index >= editable.length()) {
                    editable.append(str[position]);
                } else {
                    editable.insert(index, str[position]);
                }
            }

        }

    }

    /**
     * Builds a new view for each cell without reusing convertView; getItem and getItemId return no
     * data because the click listeners read the arrays directly.
     */
    class MyAdapter extends BaseAdapter {

        private String str[];

        public MyAdapter(String[] str) {
            this.str = str;
        }

        @Override
        public int getCount() {
            return str.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = new TextView(getActivity());
            view.setTextColor(Color.BLACK);
            view.setTextSize(30.0f);
            view.setGravity(Gravity.CENTER);
            View itemView;
            // Slot 20 becomes the inflated delete key with the shared click and long-click
            // listeners; the TextView built above is not used for that slot.
            if (position == 20) {
                itemView = View.inflate(getActivity(), R.layout.item_delete, null);
                itemView.setOnClickListener(clickListener);
                itemView.setOnLongClickListener(longClickListener);
            } else {
                view.setText(str[position]);
                itemView = view;
            }
            return itemView;
        }

    }

}

/*
 * Shows the comment thread for one item, posts text or recorded voice replies to it, and keeps the
 * forward, comment and favorite counters in step. A host configures it through setAppURL,
 * setHeader, setCommentInfo and optionally commentEmail before the view is created or resumed.
 * Pages come from JWDataHelper: a refresh loads the base URL, and scrolling to the bottom appends
 * a max_id cursor taken from the last response's JMStatus. Posting inserts the new comment at the
 * top of the adapter right away, then swaps in the server's copy or marks it failed when the reply
 * arrives. The shared flags mLoading, mEndOfList and isDestroy keep asynchronous callbacks from
 * overlapping or touching a destroyed fragment.
 */
package com.synetix.joywok.sns;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.AudioPlayer;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.contact.selector.GlobalContactSelectorHelper;
import com.synetix.joywok.data.JMAppInfo;
import com.synetix.joywok.data.JMAudio;
import com.synetix.joywok.data.JMComment;
import com.synetix.joywok.data.JMMailComment;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmail;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.helper.AudioRecordHelper;
import com.synetix.joywok.helper.RandomFileGenerator;
import com.synetix.joywok.http.HttpCache;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.MailActivity;
import com.synetix.joywok.net.CommentReq;
import com.synetix.joywok.net.core.BaseReqCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class CommentFragment extends Fragment {
    /**
     * Read once in onCreateView, so it must be set before the view is built to have any effect on
     * the input field.
     */
    public boolean isFocusable;

    /**
     * Compared with 4 and 6 in onCreateView and passed to JMAppInfo.getAppTypeString when posting;
     * setAppURL overwrites it.
     */
    private int mAppType = 5;
    private String mAppID = "";
    private String mAppURL = "";

    private ListView mList;

    /**
     * True while a page request is in flight; loadNextPage returns at once while it is set, so
     * only one load runs at a time.
     */
    private boolean mLoading = false;
    /**
     * Set by udpateAdapter once the server returns no next cursor, which stops the scroll listener
     * from asking for further pages until a refresh clears it.
     */
    private boolean mEndOfList = false;

    /**
     * One recorder for the fragment's whole life; startRecord and stopRecord pair up on it and
     * onDestroy releases it.
     */
    private AudioRecordHelper mRecordHelper = new AudioRecordHelper();
    private String mAudioFile;

    private static final int INTERVAL = 100;
    private static final String AUDIO_FILE_CACHE_FOLDER = "AudioRecord";

    /**
     * Created once in onCreateView and cancelled in onDestroy; each recording schedules a fresh
     * AudioTimerTask on it.
     */
    private Timer mRecordTimer;
    private TimerTask mRecordTimerTask;

    private CommentAdapter mAdapter;

    private Button mButtonSend;
    private EditText mEditTextContent;
    private ImageView mImageViewType;
    private Button mButtonAudio;
    private LinearLayout mLayoutAudioIcon;
    private ImageView mImageViewAudioIcon;
    private TextView mTextViewAudioTip;
    JWDataHelper helper = JWDataHelper.shareDataHelper();
    InputMethodManager mKeyboard;
    private View mHeaderview;
    private JMStatus mDataStatus;
    private View comment_null;
    private ProgressBar commentProgressBar;
    private TextView tvMsg;
    private TextView mTextViewComments;
    private TextView mTextViewFavorites;
    private TextView mTextViewForwards;
    private View snsCommentNumber;
    private TextView fileCommentNumber;


    /**
     * Cached counter values that setCommentInfo turns into the header texts; delete and post
     * handlers change mCommentCount in place.
     */
    private int mForwardCount = 0;
    private int mCommentCount = 0;
    private int mFavoriteCount = 0;

    /**
     * Optional listener told the new comment total every time setCommentInfo runs.
     */
    private CommentInfoChange mCommentChnage;

    /**
     * Toggles the input bar between typing and hold-to-record, judged by whether the text field is
     * currently visible.
     */
    View.OnClickListener commentTypeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Switching to voice mode hides the text field and send button behind the record
            // button.
            if (mEditTextContent.getVisibility() == View.VISIBLE) {
                mImageViewType.setImageResource(R.drawable.chat_text);

                mEditTextContent.setMaxLines(1);
                mEditTextContent.setVisibility(View.INVISIBLE);
                mButtonAudio.setVisibility(View.VISIBLE);
                mButtonSend.setVisibility(View.INVISIBLE);

                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0); // 强制隐藏键盘
                }
            } else {
                // Back in text mode the field may grow to four lines and takes focus so typing can
                // start.
                mEditTextContent.setMaxLines(4);
                mImageViewType.setImageResource(R.drawable.chat_audio);
                mEditTextContent.setVisibility(View.VISIBLE);
                mButtonAudio.setVisibility(View.INVISIBLE);
                mButtonSend.setVisibility(View.VISIBLE);
                mEditTextContent.requestFocus();

            }

        }
    };

    /**
     * Sends the typed text as a new comment; the send button is only enabled while the trimmed
     * text is non-empty, as the text watcher enforces.
     */
    View.OnClickListener sendListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            JMComment item = new JMComment();
            item.content = mEditTextContent.getText().toString();
            // The field is cleared and the button disabled before posting, so a second tap cannot
            // resend the same text.
            mEditTextContent.setText("");
            mButtonSend.setEnabled(false);
            postComment(item);

            // The list may be in its empty state with no divider, as udpateAdapter leaves it after
            // an empty refresh, so both are restored for the comment about to appear.
            comment_null.setVisibility(View.GONE);
            mList.setDivider(getResources().getDrawable(R.drawable.single_line_gray));

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0); //强制隐藏键盘

        }
    };

    /**
     * Set when the user picks a comment to reply to; postComment only sends mReplyID when the
     * content still begins with mReplyString, and resets the ID after each post.
     */
    private String mReplyID;
    private String mReplyString;

    /**
     * Loads the next page once the last row is on screen, e.g. first visible 10 plus 5 visible
     * equals a total of 15.
     */
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The mLoading and mEndOfList checks stop repeated scroll events from firing duplicate
            // requests or paging past the last cursor.
            if (firstVisibleItem + visibleItemCount == totalItemCount && !mLoading && !mEndOfList) {
                loadNextPage(false);
            }

        }
    };

    /**
     * Tapping a row or its comment text starts a reply to that comment; rows without a tag, such
     * as the header views, are ignored.
     */
    View.OnClickListener onListItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {

                JMComment item = (JMComment) view.getTag();
                String s = getResources().getString(R.string.comment_reply);
                s = String.format(s, item.user.name);

                mReplyString = s;
                mReplyID = item.id;

                mEditTextContent.setText(s);
                mEditTextContent.requestFocus();
                // Places the cursor after the prefilled reply prefix so typed text follows it,
                // which keeps the prefix at index 0 as postComment requires.
                Selection.setSelection(mEditTextContent.getText(), mEditTextContent.getText().length());
                InputMethodManager inputManager = (InputMethodManager) mEditTextContent.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mEditTextContent, 0);
            }
        }
    };

    /**
     * Long-pressing a comment opens a menu: a reply-only menu for other users' comments, and
     * delete plus reply for the current user's own.
     */
    View.OnLongClickListener onListItemLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {
            if (view.getTag() != null) {

                final JMComment item = (JMComment) view.getTag();

                JMUser user = JWDataHelper.shareDataHelper().getUser();

                // The comment author's ID is compared with the signed-in user from JWDataHelper to
                // decide which menu to show.
                if (!item.user.id.equals(user.id)) {
                    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(getActivity());
                    String items[] = {getResources().getString(R.string.reply_comment)};
                    builder.setItems(items, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                if (view.getTag() != null) {

                                    JMComment item = (JMComment) view.getTag();
                                    String s = getResources().getString(R.string.comment_reply);
                                    s = String.format(s, item.user.name);

                                    mReplyString = s;
                                    mReplyID = item.id;

                                    mEditTextContent.setText(s);
                                    mEditTextContent.requestFocus();
                                    Selection.setSelection(mEditTextContent.getText(), mEditTextContent.getText()
                                            .length());
                                    InputMethodManager inputManager = (InputMethodManager) mEditTextContent
                                            .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.showSoftInput(mEditTextContent, 0);

                                }
                            }
                        }
                    });
                    builder.show();
                    return true;
                }

                // Own comment: index 0 is delete and index 1 is reply, matching the which checks
                // below.
                AlertDialogPro.Builder builder = new AlertDialogPro.Builder(getActivity());
                String items[] = {getResources().getString(R.string.delete_comment),
                        getResources().getString(R.string.reply_comment)};
                builder.setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete goes through a second confirmation dialog before any request is
                        // sent.
                        if (which == 0) {
                            this.delete();
                        }

                        if (which == 1) {
                            if (view.getTag() != null) {

                                JMComment item = (JMComment) view.getTag();
                                String s = getResources().getString(R.string.comment_reply);
                                s = String.format(s, item.user.name);

                                mReplyString = s;
                                mReplyID = item.id;

                                mEditTextContent.setText(s);
                                mEditTextContent.requestFocus();
                                Selection.setSelection(mEditTextContent.getText(), mEditTextContent.getText().length());
                                InputMethodManager inputManager = (InputMethodManager) mEditTextContent.getContext()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.showSoftInput(mEditTextContent, 0);

                            }
                        }
                    }

                    private void delete() {
                        new AlertDialogPro.Builder(getActivity()).setTitle(R.string.comment_delete)
                                .setMessage(R.string.comment_delete_affirm).setPositiveButton(
                                getResources().getString(R.string.chat_delete_item), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        // The item captured from the long-pressed row is the one
                                        // removed from the adapter once the server confirms the
                                        // delete.
                                        CommentReq.destroy(getActivity(), item.id, new BaseReqCallback<BaseWrap>() {
                                            @Override
                                            public void onSuccess(BaseWrap wrap) {
                                                super.onSuccess(wrap);
                                                Toast.makeText(getActivity(), R.string.delete_success,
                                                        Toast.LENGTH_SHORT).show();
                                                // Guarded so the counter never drops below zero,
                                                // e.g. when it was 0 because no counts had been
                                                // supplied yet.
                                                if (mCommentCount > 0) {
                                                    mCommentCount--;
                                                    setCommentInfo();
                                                }
                                                mAdapter.remove(item);
                                                mAdapter.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onFailed(String msg) {
                                                super.onFailed(msg);
                                                Toast.makeText(getActivity(), R.string.delete_error, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
                    }
                });
                builder.show();
                return true;
            }
            return false;
        }
    };

    /**
     * Pull-to-refresh reloads from the first page and replaces the adapter contents.
     */
    SwipeRefreshLayout.OnRefreshListener onRefreshLIstener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadNextPage(true);
        }
    };

    /**
     * Builds the list with up to two header rows, wires the input bar and creates the recording
     * timer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.comment_fragment, container, false);

        mList = (ListView) rootView.findViewById(R.id.listView);
        View layoutHeader = rootView.findViewById(R.id.layoutHeader);

        commentProgressBar = (ProgressBar) rootView.findViewById(R.id.comment_progressBar);
        tvMsg = (TextView) rootView.findViewById(R.id.tv_msg);

        comment_null = rootView.findViewById(R.id.comment_null);

        // The optional host header from setHeader is added first, so it sits above the counters
        // row.
        if (mHeaderview != null) {
            AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mHeaderview.setLayoutParams(headerParams);
            mList.addHeaderView(mHeaderview);
        }

        ViewGroup v = (ViewGroup) layoutHeader.getParent();
        mTextViewForwards = (TextView) rootView.findViewById(R.id.textViewForwards);
        mTextViewComments = (TextView) rootView.findViewById(R.id.textViewComments);
        mTextViewFavorites = (TextView) rootView.findViewById(R.id.textViewFavorites);

        // The counters row is detached from its layout parent before being re-added as a list
        // header, because a view can have only one parent; it then scrolls with the comments. Both
        // headers are added before setAdapter, which older platform versions require.
        v.removeView(layoutHeader);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutHeader.setLayoutParams(params);
        mList.addHeaderView(layoutHeader);

        // The layout resource is never inflated, because getView always builds its own
        // CommentItemView.
        mAdapter = new CommentAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice);
        mList.setAdapter(mAdapter);
        mList.setOnScrollListener(onScrollListener);

        mImageViewType = (ImageView) rootView.findViewById(R.id.imageViewType);

        mEditTextContent = (EditText) rootView.findViewById(R.id.editTextContent);

        mLayoutAudioIcon = (LinearLayout) rootView.findViewById(R.id.layoutAudioIcon);

        mButtonAudio = (Button) rootView.findViewById(R.id.buttonAudio);

        mButtonSend = (Button) rootView.findViewById(R.id.buttonSend);
        mButtonSend.setOnClickListener(sendListener);
        mImageViewType.setOnClickListener(commentTypeListener);
        mButtonAudio.setOnTouchListener(audioButtonListener);

        mEditTextContent.addTextChangedListener(watcher);

        mEditTextContent.requestFocus();
        // requestFocus has already been called once above; this branch also makes the field
        // focusable in both touch and non-touch mode.
        if(isFocusable==true){
            mEditTextContent.setFocusable(true);
            mEditTextContent.setFocusableInTouchMode(true);
            mEditTextContent.requestFocus();
        }

        mImageViewAudioIcon = (ImageView) rootView.findViewById(R.id.imageViewAudioIcon);
        mTextViewAudioTip = (TextView) rootView.findViewById(R.id.textViewAudioTip);

        if (mRecordTimer == null) {
            mRecordTimer = new Timer();
        }

        RandomFileGenerator.cleanRandomFiles(AUDIO_FILE_CACHE_FOLDER);

        snsCommentNumber = rootView.findViewById(R.id.sns_comment_number);
        fileCommentNumber = (TextView) rootView.findViewById(R.id.file_comment_number);
        // For app types 4 and 6 the single file-comment counter replaces the
        // forward/comment/favorite row.
        if (4 == mAppType || 6 == mAppType) {
            snsCommentNumber.setVisibility(View.GONE);
            fileCommentNumber.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setCommentInfo();
    }

    @Override
    public void onStop() {
        super.onStop();
        AudioPlayer.shareAudioPlayer()
                .stopAudio();
    }

    /**
     * Must be called before onCreateView, since the header is only added there.
     */
    public void setHeader(View v) {
        mHeaderview = v;
    }

    /**
     * Stores the counts even when detached; the texts are only drawn while an activity is
     * attached, and onResume draws them later otherwise.
     */
    public void setCommentInfo(int forwardCount, int commentCount, int favoriteCount) {
        Context c = getActivity();

        mForwardCount = forwardCount;
        mCommentCount = commentCount;
        mFavoriteCount = favoriteCount;

        if (c != null) {
            setCommentInfo();
        }
    }

    public void setCommentInfoChange(CommentInfoChange commentChnage) {
        mCommentChnage = commentChnage;
    }

    /**
     * Reports the comment count, formats the three counter labels, and triggers a first-page load
     * whenever mAppURL is non-empty.
     */
    private void setCommentInfo() {
        if (mCommentChnage != null) {
            mCommentChnage.commentNumberChange(mCommentCount);
        }

        Activity activity = getActivity();
        if (activity != null) {
            Resources r = getActivity().getResources();
            if (r != null) {
                String forward = r.getString(R.string.comment_forwards);
                String comment = r.getString(R.string.comment_comments);
                String favorite = r.getString(R.string.comment_favorites);

                // For counts of 0 or 1 every lowercase "s" is removed from the format string; for
                // example a format reading "%d comments" would become "%d comment".
                if (mForwardCount == 0 || mForwardCount == 1) {
                    if (forward.contains("s"))
                        forward = forward.replace("s", "");
                }

                if (mCommentCount == 0 || mCommentCount == 1) {
                    if (comment.contains("s"))
                        comment = comment.replace("s", "");
                }

                if (mFavoriteCount == 0 || mFavoriteCount == 1) {
                    if (favorite.contains("s"))
                        favorite = favorite.replace("s", "");
                }

                mTextViewForwards.setText(String.format(forward, mForwardCount));
                mTextViewComments.setText(String.format(comment, mCommentCount));
                mTextViewFavorites.setText(String.format(favorite, mFavoriteCount));
                // udpateAdapter calls this method before clearing mLoading, so the refresh
                // requested here returns early in loadNextPage instead of starting another load.
                if (mAppURL.length() > 0) {
                    loadNextPage(true);
                }

                // A value of -1 for both forward and favorite counts hides those two labels and
                // shows the separate comment-count view.
                if (mForwardCount == -1 && mFavoriteCount == -1) {
                    mTextViewForwards.setVisibility(View.GONE);
                    mTextViewFavorites.setVisibility(View.GONE);
                    snsCommentNumber.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The URL is the base for both refreshes and paged requests, and appType and appID are sent
     * with every posted comment.
     */
    public void setAppURL(String appURL, int appType, String appID) {
        mAppURL = appURL;
        mAppType = appType;
        mAppID = appID;
    }

    /**
     * Set in onDestroy; success callbacks and udpateAdapter check it and drop late results.
     */
    private boolean isDestroy = false;
    /**
     * Holds the comments from the latest response only; in mail mode it is refilled, otherwise it
     * is replaced by the list stored in the response.
     */
    private ArrayList<JMComment> snsList = new ArrayList();

    /**
     * Starts a refresh or fetches the next page. Paging needs the mDataStatus from an earlier
     * response for its cursor, so a non-refresh call before the first load does nothing.
     */
    private void loadNextPage(final boolean isRefresh) {

        if (mLoading)
            return;
        if (mDataStatus == null && isRefresh == false)
            return;

        mLoading = true;

        HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {

            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                // A response arriving after onDestroy is dropped.
                if (isDestroy) {
                    return;
                }

                udpateAdapter(isRefresh, data);
                mLoading = false;
                commentProgressBar.setVisibility(View.GONE);
            }

            // Any failed load, including a failed page fetch, shows the empty message and clears
            // every loaded comment.
            @Override
            public void onFail() {
                Log.w("", "load as list failed!");
                mLoading = false;
                comment_null.setVisibility(View.VISIBLE);
                tvMsg.setVisibility(View.VISIBLE);
                commentProgressBar.setVisibility(View.GONE);
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
            }
        };

        String url = mAppURL;
        // A refresh resets mEndOfList so scrolling can page again after the reload.
        if (isRefresh) {
            url = mAppURL;
            mEndOfList = false;
            helper.getJWData(getActivity(), url, listener);

        } else {
            // The next page is addressed by adding max_id with the previous response's next_cursor
            // to the base URL.
            url = helper.urlAppendingParam(mAppURL, "max_id", mDataStatus.next_cursor);
            // A cached page is applied synchronously and no network request is made; mLoading is
            // still cleared after udpateAdapter, as in the listener.
            Hashtable<String, Object> data = helper.getJWDataCache(url);
            if (data == null) {
                helper.getJWData(getActivity(), url, listener);
            } else {
                udpateAdapter(isRefresh, data);
                mLoading = false;
            }
        }
    }

    /**
     * Pulls the comment list and JMStatus out of a response, appends the comments (after clearing
     * first on refresh), updates the empty state and the end-of-list flag, then recounts.
     */
    private void udpateAdapter(boolean isRefresh, Hashtable<String, Object> data) {
        if (isDestroy) {
            return;
        }

        if (snsList != null) {
            snsList.clear();
        }

        // In mail mode the comments come from the first mail in the JMmail result; a missing mail,
        // empty list or null comments leaves snsList empty.
        if (isCommentEmail == true) {
            JMmail mail = (JMmail) data.get("JMmail");
            if (mail != null && mail.list != null && mail.list.length > 0 && mail.list[0].comments != null) {
                for (JMComment co : mail.list[0].comments) {
                    snsList.add(co);
                }
            }
        } else {
            // May be null when the response carries no "JMComments" entry; the size check below
            // handles that case.
            snsList = (ArrayList<JMComment>) data.get("JMComments");
        }

        // Kept for the next loadNextPage call, which reads next_cursor from it.
        mDataStatus = (JMStatus) data.get("JMStatus");

        // New comments are appended after the existing ones when paging; on refresh the old rows
        // are cleared first.
        if (snsList != null && snsList.size() > 0) {
            if (isRefresh) {
                mAdapter.clear();
            }
            // The file counter shows the adapter's total row count, not the size of this page.
            String s = getResources().getString(R.string.file_comment_number);
            mAdapter.addAll(snsList);
            fileCommentNumber.setText(String.format(s, mAdapter.getCount()));
            comment_null.setVisibility(View.GONE);
            if (isAdded()) {
                mList.setDivider(getResources().getDrawable(R.drawable.single_line_gray));
            }
        } else if (isRefresh) {
            comment_null.setVisibility(View.VISIBLE);
            tvMsg.setVisibility(View.VISIBLE);

            mList.setDivider(null);
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
        }

        // A missing status or a null or empty next_cursor marks the end, e.g. a response with
        // next_cursor "" stops further paging.
        if (mDataStatus == null) {
            mEndOfList = true;
        }

        else if (mDataStatus.next_cursor == null || mDataStatus.next_cursor.equalsIgnoreCase("")) {
            mEndOfList = true;
        }

        // The count is the number of comments loaded so far.
        mCommentCount = mAdapter.getCount();
        setCommentInfo();

    }

    /**
     * Text as of the previous change, used to detect that exactly one character was added.
     */
    private String oldStr = "";

    /**
     * Watches the comment field to open the contact picker for "@" and to enable send only for
     * non-blank text.
     */
    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // a single typed '@' opens the contact picker
            if (s.length() == oldStr.length() + 1 && s.length() > (start + before)) {
                // For a plain insertion before is 0, so start + before is the new character; e.g.
                // "hi" to "hi@" gives start 2 and charAt(2) '@'. Request code 7 is the one
                // onActivityResult handles.
                if (s.charAt(start + before) == '@') {
                    GlobalContactSelectorHelper.selectContactForAt(CommentFragment.this, 7, R.string.select_contacts_aite);
                }
            }
            oldStr = s.toString();

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Trimming means whitespace-only text keeps the send button disabled.
        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString()
                    .trim();

            if (!StringUtils.isEmpty(str)) {
                mButtonSend.setEnabled(true);
            }
            else {
                mButtonSend.setEnabled(false);
            }

        }
    };

    float beginY;
    float beginX;

    /**
     * Inserts the picked contact's name followed by a space at the cursor after an "@" pick, then
     * reopens the keyboard.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Only the first chosen contact is used.
        if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
            List<GlobalContact> contacts = (ArrayList<GlobalContact>) returnedIntent.getSerializableExtra("extra_result_list");
            if (contacts == null || contacts.size() == 0) {
                return;
            }
            GlobalContact user = contacts.get(0);
            String str = mEditTextContent.getText()
                    .toString();

            // The caret position splits the text so the name lands right where the "@" was typed.
            int Position = mEditTextContent.getSelectionStart();

            // E.g. "hi @" with the caret at 4 and name "Ann" gives "hi @Ann ", and the caret moves
            // to 8, after the space.
            String s = str.substring(0, Position);
            s = s + user.name + " ";
            int p = s.length();

            s = s + str.substring(Position);
            mEditTextContent.setText(s);
            mEditTextContent.setSelection(p);
            MailActivity.openKeybord(mEditTextContent, getActivity());

        }

        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    /**
     * Hold-to-record: pressing starts recording, sliding up more than 100 pixels arms cancel, and
     * releasing either discards the recording or posts it as a voice comment.
     */
    View.OnTouchListener audioButtonListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            final int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Recording is stopped and the button reset for both UP and CANCEL, even when
                    // nothing is posted.
                    long time = stopRecord();
                    mButtonAudio.setText(R.string.chat_press_to_record);
                    mButtonAudio.setBackgroundResource(R.drawable.border_round_corner);

                    mLayoutAudioIcon.setVisibility(View.GONE);
                    // Posts only on a real release (UP) with the cancel gesture not armed; a
                    // system CANCEL always discards.
                    if (!preCancel && action != MotionEvent.ACTION_CANCEL) {
                        if (time == 0) {
                            Toast.makeText(getActivity(), R.string.app_time_too_short, Toast.LENGTH_SHORT).show();
                        } else {
                            // Whole seconds via integer division, e.g. 1999 ms gives 1 and is
                            // dropped while 2000 ms gives 2 and is posted.
                            long recordSecends = time / 1000;

                            // recordings of one second or less are dropped
                            if (recordSecends > 1) {
                                String fileURL = "file://" + mAudioFile;
                                JMComment item = new JMComment();

                                item.audio = new JMAudio();
                                // The current time in milliseconds serves as a local audio ID
                                // until the server's copy replaces the item.
                                item.audio.id = Long.toString(new Date().getTime());
                                item.audio.aac = fileURL;
                                item.audio.audio_time = (int) recordSecends;

                                item.content = "";
                                postComment(item);

                                comment_null.setVisibility(View.GONE);
                                mList.setDivider(getResources().getDrawable(R.drawable.single_line_gray));
                            }
                        }
                    }
                    break;
                // beginY is only recorded when recording actually started, and the cancel state is
                // reset for the new gesture.
                case MotionEvent.ACTION_DOWN:
                    if (startRecord()) {
                        beginY = event.getY();
                        mButtonAudio.setText(R.string.chat_release_to_end);
                        mButtonAudio.setBackgroundResource(R.drawable.background_round_corner);
                        mTextViewAudioTip.setText(R.string.chat_moveup_to_cancel);
                        mLayoutAudioIcon.setVisibility(View.VISIBLE);
                        preCancel = false;
                    } else {
                        Toast.makeText(getActivity(), "start record error !", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // y_dif is positive when the finger is above its starting point; e.g. begin 500
                // and current 380 give 120, which arms cancel.
                case MotionEvent.ACTION_MOVE:
                    float y_dif = beginY - event.getY();

                    // At exactly 100 neither branch fires, so the current state is kept.
                    if (y_dif > 100 && preCancel == false) {
                        mButtonAudio.setText(R.string.chat_release_to_cancel);
                        mTextViewAudioTip.setText(R.string.chat_release_to_cancel);
                        preCancel = true;
                    }

                    if (y_dif < 100 && preCancel == true) {
                        mButtonAudio.setText(R.string.chat_release_to_end);
                        mTextViewAudioTip.setText(R.string.chat_moveup_to_cancel);
                        preCancel = false;
                    }
                    break;
            }

            // Returning false lets the button's own touch handling run as well, which keeps the
            // gesture's later events arriving.
            return false;
        }
    };

    /**
     * Shared between the touch handler and AudioTimerTask, which shows the cancel icon while it is
     * true.
     */
    boolean preCancel = false;

    /**
     * Creates a new .aac path under the cache folder and, only if the recorder starts, begins
     * volume polling every 300 ms (three times INTERVAL) with no initial delay.
     */
    private boolean startRecord() {
        boolean result = false;
        mAudioFile = RandomFileGenerator.newRandomFile(AUDIO_FILE_CACHE_FOLDER)
                .toString() + ".aac";

        result = mRecordHelper.startRecord(mAudioFile);
        if (result) {
            mRecordTimerTask = new AudioTimerTask();
            mRecordTimer.schedule(mRecordTimerTask, 0, INTERVAL * 3);
        }

        return result;
    }

    /**
     * Cancels the polling task and returns the duration the helper reports; the touch handler
     * treats 0 as too short.
     */
    private long stopRecord() {
        if (mRecordTimerTask != null) {
    
            mRecordTimerTask.cancel();
        }

        return mRecordHelper.stopRecord();
    }

    /**
     * Runs on the Timer thread, sampling the recorder's amplitude and posting an icon update to
     * the main thread, where views may be touched.
     */
    private class AudioTimerTask extends TimerTask {
        Drawable drawableVol;
        Drawable drawableCancel;

        public AudioTimerTask() {
            drawableVol = getResources().getDrawable(R.drawable.record_vol_level);
            drawableCancel = getResources().getDrawable(R.drawable.record_cancel);
        }

        @Override
        public void run() {

            // Amplitude is scaled to a drawable level by dividing by 4096, e.g. 16384 gives level
            // 4.
            int volume_level = mRecordHelper.getMaxAmplitude() / 4096;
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
     * Shows each JMComment in a reusable CommentItemView and tags the views with it so the click
     * listeners find the comment.
     */
    public class CommentAdapter extends ArrayAdapter<JMComment> {

        public CommentAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JMComment item = getItem(position);

            CommentItemView itemView;
            // Listeners are attached only when a view is created; recycled views keep them and
            // just get new data and tags.
            if (convertView == null) {
                convertView = itemView = new CommentItemView(getActivity());
                convertView.setOnClickListener(onListItemClickListener);

                convertView.setOnLongClickListener(onListItemLongClickListener);

                itemView.mTextViewComment.setOnClickListener(onListItemClickListener);
            } else {
                itemView = (CommentItemView) convertView;
            }

            itemView.setCommentItem(item);
            // Tags are reset on every bind, since a recycled view may still carry the comment of
            // an earlier row.
            convertView.setTag(item);
            itemView.mTextViewComment.setTag(item);

            return convertView;
        }

        /**
         * All rows share one view type, so any recycled view can be cast to CommentItemView.
         */
        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

    /**
     * Implemented by the host to learn the current comment total.
     */
    public interface CommentInfoChange {
        void commentNumberChange(int commentNum);
    }

    /**
     * Mail mode state: once commentEmail is called, posts go to the mail endpoint and loads read
     * comments from the JMmail result.
     */
    private JMmail mail;
    boolean isCommentEmail = false;
    String postUrl = "/api2/comments/comment?";

    /**
     * Should be called before loading or posting, since udpateAdapter and postComment check
     * isCommentEmail.
     */
    public void commentEmail(JMmail m) {
        isCommentEmail = true;
        postUrl = "/api2/mail/comment?";
        this.mail = m;
    }

    /**
     * Builds the request parameters, inserts the comment at the top of the list in pending state,
     * then sends it and updates that row from the reply.
     */
    public void postComment(final JMComment item) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        List<String> files = new ArrayList<String>();
        params.put("content", item.content);
        item.user = helper.getUser();
        item.setCreated_at(new Date().getTime());

        // Text comments send type 0 and voice comments send type 2 with the local recording as the
        // attachment; mail mode repeats the type under "type".
        if (item.audio == null) {
            params.put("comment_type", "0");
            if (isCommentEmail == true) {
                params.put("type", "0");
            }
        } else {
            params.put("comment_type", "2");
            files.add(item.audio.aac);
            if (isCommentEmail == true) {
                params.put("type", "2");
            }
        }
        // reply_id is sent only while the content still begins with the reply prefix; if the user
        // edited the prefix away, the comment goes out as a plain one.
        if (mReplyString != null) {
            int index = item.content.indexOf(mReplyString);
            if (index == 0) {
                params.put("reply_id", mReplyID);
            }
        }
        params.put("app_id", mAppID);
        params.put("app_type", JMAppInfo.getAppTypeString(mAppType));
        if (isCommentEmail == true) {
            // mail comes from commentEmail and is read here whenever isCommentEmail is true.
            params.put("id", mail.id);
            params.put("im_id", mail.im_id);
        }

        // post_status 1 marks the local copy as pending; the failure paths below set 3.
        item.post_status = 1;
        mAdapter.insert(item, 0);

        HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {

            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                if (isDestroy) {
                    return;
                }

                JMStatus status = (JMStatus) data.get("JMStatus");

                // Code 0 is success; 10001 removes the pending row with its own message, and any
                // other code keeps the row marked failed.
                if (status != null && status.code == 0) {
                    JMComment comment = (JMComment) data.get("JMComment");
                    if (comment == null) {
                        // Mail posts reply with a JMMailComment, which is assigned to the same
                        // JMComment variable.
                        comment = (JMMailComment) data.get("JMMailComment");
                    }
                    if (comment != null) {
                        if (comment != null && comment.audio != null) {
                            // cache the local recording under the server's audio URL
                            helper.addCacheItem(comment.audio.aac, item.audio.aac);
                            // Reads the whole local recording into memory and stores it in
                            // HttpCache under the server's audio URL.
                            String file = item.audio.aac;
                            HttpCache cache = HttpCache.shareHttpCache(getActivity().getApplicationContext());
                            if (file.startsWith("file://")) {
                                file = file.substring(7);
                            }
                            File f = new File(file);
                            int fileLength = (int) f.length();
                            FileInputStream fileStream;
                            try {
                                fileStream = new FileInputStream(file);
                                byte[] fileData = new byte[fileLength];
                                fileStream.read(fileData, 0, fileLength);
                                cache.addDataToCache(comment.audio.aac, fileData);
                                fileStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // The pending local item is replaced at the top by the server's copy.
                        mAdapter.remove(item);
                        mAdapter.insert(comment, 0);
                    } else {
                        item.post_status = 3;
                    }
                    // The count rises on any code-0 reply, including one that returned no comment
                    // and left the row marked failed.
                    mCommentCount++;
                    setCommentInfo();

                    mAdapter.notifyDataSetChanged();
                } else {
                    if (status != null && status.code == 10001) {
                        Toast.makeText(getActivity(), R.string.app_sns_is_deleted, Toast.LENGTH_SHORT).show();
                        mAdapter.remove(item);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // Falls back to "Error" when no status came back; otherwise the server's
                        // errmemo text is shown.
                        String errorMsg = "Error";
                        if (status != null) {
                            errorMsg = status.errmemo;
                        }

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();

                        item.post_status = 3;
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFail() {
                item.post_status = 3;
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onProgress(double bytePercent) {

            }
        };

        // Mail posts send attachments under "attach[]", ordinary posts under "attachment[]".
        if (isCommentEmail == true) {
            helper.putJWData(postUrl, params, "attach[]", files, listener);
        } else {
            helper.putJWData(postUrl, params, "attachment[]", files, listener);
        }
        // The reply target is cleared after each post; mReplyString keeps its last value.
        mReplyID = "";

    }

    @Override
    public void onDestroy() {
        // Set first so any request completing during teardown is ignored by its callback.
        isDestroy = true;

        mRecordHelper.release();
        if (mRecordTimer != null) {
            mRecordTimer.cancel();
        }

        super.onDestroy();
    }
}

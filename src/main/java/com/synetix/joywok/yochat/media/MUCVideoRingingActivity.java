/*
 * Full-screen incoming group video call screen. onCreate reads the inviter and member list (or, in
 * proactive mode, only the inviter id), shows the inviter's avatar over a blurred copy and up to
 * nine member avatars in three rows of three, joins the group room, starts ringing and arms a
 * 30-second timeout. The buttons either answer, starting MUCVideoActivity with or without video
 * and sending "accept", or decline with "ignore" or a reject, and every choice closes the screen.
 * The static group jid marks a ringing call for inChating until onDestroy. Status events close the
 * screen on a cancel from this group or on an ignore or accept sync from another client of this
 * account.
 */
package com.synetix.joywok.yochat.media;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.cfg.XmppStatusCode;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.enums.MediaCallAction;
import com.synetix.joywok.enums.MediaCallType;
import com.synetix.joywok.events.XmppEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.FastBlurUtil;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.xmpp.XMPPService;
import com.synetix.joywok.yochat.JWChatTool;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MUCVideoRingingActivity extends BaseAVChatActivity {
    public static final String EXTRA_GROUP_JID = "extra_gJid";
    public static final String EXTRA_INVITER_ID = "extra_inviter_id";
    public static final String EXTRA_INVITER = "extra_inviter";
    public static final String EXTRA_MEMBERS = "extra_members"; //may contains inviter

    private ImageView mBlueAvatar = null;
    private ImageView mIvAvatar = null;
    private LinearLayout mMemberContainer = null;

    /**
     * Static, so inChating can see it without an instance; set in readArguments and cleared in
     * onDestroy.
     */
    private static String mGroupJid = null;
    private GlobalContact mInviter = null;
    private ArrayList<GlobalContact> mInviteMembers = null;
    private JWDataHelper mJWDataHelper = null;
    /**
     * Side of each square member avatar in pixels, set in initViews from 40f through
     * DeviceUtil.dip2px.
     */
    private int memberAvatarWidth = 0;
    /**
     * Signal sender bound to this group, used for the ignore, accept and reject replies.
     */
    private MediaSignalSender mSignalSender2 = null;
    private JMUser mUser = null;
    private Subscription mCountdownSubscription = null;

    private RingingManager mRingingManager = null;
    // 1: invited with member list, 2: only inviter id is known
    private int mMemberJoinMode = MUCVideoActivity.MEMBER_JOIN_MODE_INVITE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XUtil.hideStatusBar(this);
        setContentView(R.layout.act_muc_video_ringing);
        // Arguments come first: initViews reads mInviter, and joinMUC and the signal sender need
        // mGroupJid.
        readArguments();
        initViews();

        startCountdown();
        XMPPService.joinMUC(mGroupJid);
        mSignalSender2 = new MediaSignalSender(this, mGroupJid, MediaCallType.videochat);
        mRingingManager = new RingingManager(this);
        mRingingManager.ring();
    }

    @Override
    public void onBackPressed() {
        //disable back key
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timeout so onTimeout cannot run after destruction, stops the ring, then
        // clears the static jid so the busy check turns false.
        if (mCountdownSubscription != null) {
            mCountdownSubscription.unsubscribe();
            mCountdownSubscription = null;
        }
        mRingingManager.stop();
        mGroupJid = null;
    }

    /**
     * True from readArguments of a ringing screen until its onDestroy.
     */
    public static boolean inChating() {
        return !TextUtils.isEmpty(mGroupJid);
    }

    private void readArguments() {
        mJWDataHelper = JWDataHelper.shareDataHelper();
        Intent intent = getIntent();
        // Falls back to the invite mode when the extra is absent.
        mMemberJoinMode = intent.getIntExtra("extra_member_join_mode", mMemberJoinMode);
        mGroupJid = intent.getStringExtra(EXTRA_GROUP_JID);
        // In proactive mode only the inviter id is known; if the lookup returns null, a
        // placeholder with that id and an empty name keeps initViews from failing.
        if (mMemberJoinMode == MUCVideoActivity.MEMBER_JOIN_MODE_PROACTIVE) {
            String inviteUid = intent.getStringExtra(EXTRA_INVITER_ID);
            mInviter = GlobalContactDao.getInstance().queryOrReqUserById(this, inviteUid);
            if (mInviter == null) {
                mInviter = new GlobalContact();
                mInviter.id = inviteUid;
                mInviter.name = "";
            }
        } else {
            mInviter = (GlobalContact)intent.getSerializableExtra(EXTRA_INVITER);
            // Both come from serialized extras; the member list can be null when the extra is
            // missing, which initViews checks.
            mInviteMembers = (ArrayList<GlobalContact>)intent.getSerializableExtra(EXTRA_MEMBERS);
        }

        mUser = JWDataHelper.shareDataHelper().getUser();
    }

    private void initViews() {
        memberAvatarWidth = DeviceUtil.dip2px(this, 40f);
        mBlueAvatar = (ImageView)findViewById(R.id.iv_blur_avatar);
        mIvAvatar = (ImageView)findViewById(R.id.iv_avatar);
        mMemberContainer = (LinearLayout)findViewById(R.id.lay_member_container);
        TextView tvName = (TextView)findViewById(R.id.tv_user_name);
        tvName.setText(mInviter.name);
        // All four buttons share mControlListener, which dispatches on view id.
        findViewById(R.id.textViewIgnore).setOnClickListener(mControlListener);
        findViewById(R.id.textViewToAudio).setOnClickListener(mControlListener);
        findViewById(R.id.imageViewHangup).setOnClickListener(mControlListener);
        findViewById(R.id.imageViewAnswer).setOnClickListener(mControlListener);

        showInviter();
        // Member avatars appear only for a non-empty list, so proactive mode never shows them.
        if (mInviteMembers != null && mInviteMembers.size() > 0) {
            showMemberAvatars();
        }
    }

    private void startCountdown() {
        // A single delayed emission, delivered on the main thread, ends the ringing after 30
        // seconds.
        mCountdownSubscription = Observable
                .just(0)
                .delay(30l, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override public void call(Integer aInt) {
                        onTimeout();
                    }
                });
    }

    private void onTimeout() {
        // Closes the screen without sending any signal.
        finish();
    }

    private void showInviter() {
        String avatar = mJWDataHelper.getFullUrl(mInviter.avatar_l);
        // The avatar is loaded at 100x100 on an IO thread; back on the main thread a blurred copy
        // fills the background. With no bitmap, both views keep their layout images.
        Observable
                .just(avatar)
                .observeOn(Schedulers.io())
                .map(new Func1<String, Bitmap>() {
                    @Override public Bitmap call(String url) {
                        return (url != null) ? ImageManager.syncLoadBitmapWithWH(url, 100, 100) : null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override public void call(Bitmap bitmap) {
                        if (bitmap != null) {
                            // Blur radius 12; the unblurred bitmap goes to the round avatar.
                            Bitmap blurBitmap = FastBlurUtil.doBlur(bitmap, 12, false);
                            mBlueAvatar.setImageBitmap(blurBitmap);
                            mIvAvatar.setImageBitmap(bitmap);
                        }
                    }
                });
    }

    /**
     * On an IO thread each member other than the inviter (matched by id) has its avatar loaded at
     * 50x50; an empty URL yields null, which becomes the default avatar. Each result is added on
     * the main thread as it arrives.
     */
    private void showMemberAvatars() {
        //get avatar urls of members
        Observable
                .from(mInviteMembers)
                .observeOn(Schedulers.io())
                .filter(new Func1<GlobalContact, Boolean>() {
                    @Override public Boolean call(GlobalContact contact) {
                        return !contact.id.equals(mInviter.id);
                    }
                }) //exclude inviter
                .map(new Func1<GlobalContact, String>() {
                    @Override public String call(GlobalContact contact) {
                        return mJWDataHelper.getFullUrl(contact.avatar_l);
                    }
                })
                .map(new Func1<String, Bitmap>() {
                    @Override public Bitmap call(String url) {
                        return TextUtils.isEmpty(url) ? null : ImageManager.syncLoadBitmapWithWH(url, 50, 50);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override public void call(Bitmap bitmap) {
                        addMemberAvatar(bitmap);
                    }
                });
    }

    private void addMemberAvatar(Bitmap bitmap) {
        // Null means the three-by-three grid is full, and this avatar is dropped.
        LinearLayout layout = getProperLayout();
        if (layout != null) {
            RoundedImageView riv = new RoundedImageView(this);
            riv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            riv.setCornerRadius(10f);
            riv.mutateBackground(true);
            if (bitmap != null) {
                riv.setImageBitmap(bitmap);
            } else {
                riv.setImageResource(R.drawable.default_avatar);
            }
            riv.setOval(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(memberAvatarWidth, memberAvatarWidth);
            // These margins are raw pixels, not dp.
            lp.leftMargin = 5;
            lp.rightMargin = 5;
            lp.topMargin = 5;
            lp.bottomMargin = 5;
            layout.addView(riv, lp);
        }
    }

    /**
     * Reuses the last row while it holds fewer than three avatars, otherwise adds a row while
     * there are fewer than three, otherwise returns null. Example: rows of 3, 3, 1 return the
     * third row; rows of 3, 3, 3 return null.
     */
    private LinearLayout getProperLayout() {
        LinearLayout layout = null;
        int lineCount = mMemberContainer.getChildCount();
        if (lineCount > 0) {
            LinearLayout currentLayout = (LinearLayout)mMemberContainer.getChildAt(lineCount - 1);
            int avatarCount = currentLayout.getChildCount();
            if (avatarCount < 3) {
                layout = currentLayout;
            }
        }
        if (layout == null && lineCount < 3) {
            layout = new LinearLayout(this);
            // -2 is WRAP_CONTENT for both width and height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            mMemberContainer.addView(layout, lp);
        }
        return layout;
    }

    private View.OnClickListener mControlListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            switch (v.getId()) {
                case R.id.textViewIgnore: //Ignore
                    doIgnore();
                    break;
                case R.id.textViewToAudio: //Audio
                    doAudioAnswer();
                    break;
                case R.id.imageViewHangup: //Hang up
                    doHangup();
                    break;
                case R.id.imageViewAnswer: //Answer
                    doAnswer();
                    break;
            }
        }
    };

    private void doIgnore() {
        // Ignoring sends a sync of type "ignore"; hanging up instead sends a reject.
        mSignalSender2.sendSync("ignore");
        finish();
    }

    private void doAudioAnswer() {
        // The call screen is started before "accept" is sent; the audio answer passes false, so
        // the camera starts off.
        startGroupVedioChat(false);
        mSignalSender2.sendSync("accept");
        finish();
    }

    private void doAnswer() {
        startGroupVedioChat(true);
        mSignalSender2.sendSync("accept");
        finish();
    }

    private void doHangup() {
        mSignalSender2.sendReject();
        finish();
    }

    /**
     * The extra keys are literal strings read by MUCVideoActivity. Only invite mode passes the
     * member list and inviter; proactive mode passes just the jid, the mode and the video flag.
     */
    private void startGroupVedioChat(boolean openVideo) {
        Intent intent = new Intent(this, MUCVideoActivity.class);
        intent.putExtra("extra_group_jid", mGroupJid);
        intent.putExtra("extra_member_join_mode", mMemberJoinMode);
        if (mMemberJoinMode == MUCVideoActivity.MEMBER_JOIN_MODE_INVITE) {
            intent.putExtra("extra_group_members", getAllMembers());
            intent.putExtra("extra_inviter", mInviter);
        }
        intent.putExtra("extra_open_video", openVideo);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Appends the inviter to mInviteMembers when no member shares its id, changing the list in
     * place, and returns that same list.
     */
    private ArrayList<GlobalContact> getAllMembers() {
        boolean containInviter = false;
        for (GlobalContact mem : mInviteMembers) {
            if (mem.id.equals(mInviter.id)) {
                containInviter = true;
                break;
            }
        }
        if (!containInviter) {
            mInviteMembers.add(mInviter);
        }
        return mInviteMembers;
    }

    @Override
    protected boolean isVideo() {
        // Tells the base class this ringing is for a video call.
        return true;
    }

    @Override
    protected int getChattingDuration() {
        // No call is running while ringing, so the duration reported is 0.
        return 0;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatusMsg(XmppEvent.ReceivedStatusMsg event) {
        // Events from other groups are ignored by comparing the id parts of the jids; a sync
        // comes from this account itself.
        String fromGid = JWChatTool.getIdFromJID(event.fromJid);
        String curGid = JWChatTool.getIdFromJID(mGroupJid);
        if (curGid.equals(fromGid) || event.statusCode == XmppStatusCode.CODE_CONFERENCE_SYNC) {
            if (event.statusCode == XmppStatusCode.CODE_CONFERENCE_SYNC) {
                String fUid = JWChatTool.getUserFromJID(event.fromJid);
                // A sync is parsed only when its user part is the current user's own id,
                // meaning another client of this account.
                if (fUid.equals(mUser.id)) {
                    onReceXmppJson(event.json);
                }
            } else if (event.statusCode == XmppStatusCode.CODE_CONFERENCE_CANCEL) {
                finish();
            }
        }
    }

    /**
     * Expected shape: {"type":T, T:{"action":"sync","sync":{...}}}. Example: type "videochat"
     * leads to json.videochat.sync being handed on. A missing T object makes getJSONObject throw,
     * and the exception is only printed.
     */
    private void onReceXmppJson(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            String chattype = json.optString("type");
            if (!TextUtils.isEmpty(chattype)) {
                JSONObject chatJSON = json.getJSONObject(chattype);
                if (chatJSON != null) {
                    String action = chatJSON.optString("action"); //unwrap action
                    if (!TextUtils.isEmpty(action)) {
                        if (MediaCallAction.sync.name().equals(action)) {
                            onReceSyncMsg(chatJSON.optJSONObject(action));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only "ignore" and "accept" close the screen with a toast; any other sync type is ignored.
     */
    private void onReceSyncMsg(JSONObject syncJSON) {
        if (syncJSON != null) {
            String type = syncJSON.optString("type");
            if ("ignore".equals(type) || "accept".equals(type)) {
                Toast.makeText(this, "Handled by other client.", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }


}

/*
 * Runs a multi-party voice call in an XMPP group room, either as the caller who invites members or
 * as the callee who answers a ring screen. onCreate binds the XMPP service. Once it connects, the
 * activity joins the room and sends invites, and getRoom hands the bare room id to
 * VoiceGroupHandler, whose session and handle ids then build every HTTP signaling URL. Each remote
 * user gets a PeerConnectionClient in clients, and EventImp posts that connection's offer and ICE
 * candidates over HTTP. Participants live in listUsers, which HomeAdapter renders and changeUI
 * sizes, while inviteUsers holds those who have not answered yet. addUser and removeUser keep both
 * lists in step, and the first addUser starts the call timer.
 */
package com.synetix.joywok.yochat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.cfg.XmppStatusCode;
import com.synetix.joywok.contact.selector.GlobalContactSelectorHelper;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.data.JMObjChatRoom;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.UserShowWrap;
import com.synetix.joywok.enums.MediaCallType;
import com.synetix.joywok.events.XmppEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.xmpp.XmppBindHelper;
import com.synetix.joywok.yochat.media.BaseAVChatActivity;
import com.synetix.joywok.yochat.media.MediaSignalSender;
import com.synetix.joywok.yochat.media.RingingManager;
import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.appspot.apprtc.AppRTCAudioManager;
import org.appspot.apprtc.AppRTCClient;
import org.appspot.apprtc.PeerConnectionClient;
import org.appspot.apprtc.UnhandledExceptionHandler;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.json.JSONObject;
import org.jxmpp.jid.parts.Resourcepart;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class VoiceGroupChatActivity extends BaseAVChatActivity {
    /**
     * Intent extra keys read in onCreate: EXTRA_CALLIN selects answer-screen mode, EXTRA_CONVENER
     * is the inviter's JID, EXTRA_ROOMNAME is the room, and INVITE_USERS and EXTRA_MEMBERS are the
     * invitee and member lists. EXTRA_REQ_CODE marks intents coming back from the contact
     * selector.
     */
    public static final String EXTRA_CALLIN = "org.appspot.apprtc.CALLIN";
    public static final String EXTRA_CONVENER = "org.appspot.apprtc.CONVENER";
    public static final String EXTRA_MEMBERS = "extra_members";
    public static final String EXTRA_REQ_CODE = "extra_req_code";
    public static final String EXTRA_ROOMNAME = "org.appspot.apprtc.ROOMNAME";
    public static final String INVITE_USERS = "InviteUsers";

    /**
     * JID of the user who started the call, read from EXTRA_CONVENER; initAnswer takes the
     * inviter's user id from it.
     */
    private String jid;
    /**
     * True when this device was invited. It selects the answer screen in onCreate and changes what
     * sendInvite and quit do.
     */
    private boolean callin;
    private ImageView aAnswer;
    private ImageView aHangup;
    private TextView aIgnore;
    private View answerLayout;
    private ImageView aAvatar;
    private TextView aTextmsg;
    private TextView aTextViewInfo;
    private View topLayer;
    /**
     * WebRTC audio manager created and initialised in onCreate. userDisconnected or onDestroy
     * closes it and sets it to null, and both check for null first.
     */
    public AppRTCAudioManager audioManager = null;
    private View bottomLayout;
    private GridLayoutManager gridLayoutManager;

    private HomeAdapter mAdapter;
    private View bigAvatar;
    private View rootView;
    private ImageView imageViewHangup;
    private RecyclerView mRecyclerView;
    /**
     * Layout params of the avatar grid, taken once in initView; changeUI writes the grid's width
     * and height into this object.
     */
    private RelativeLayout.LayoutParams params;
    private static final String TAG = "VOICE_GROUP";
    private TextView tvInfo;
    private TextView textViewTitle;
    private TextView mCounter;
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private View webViewItem1;
    /**
     * Transaction id of the latest HTTP signaling request; each request overwrites it with a fresh
     * random value.
     */
    private String randomString;
    /**
     * Screen-dim wake lock held from onCreate until onDestroy.
     */
    private PowerManager.WakeLock mWakeLock;
    private VoiceGroupHandler mVoiceGroupHandler;

    /**
     * Ring-out timer for incoming calls. After 30 seconds it finishes the activity unless mTimer
     * shows that talking has begun.
     */
    CountDownTimer mRingTimer;
    /**
     * Call-duration timer. It stays null until the first addUser, which is how the ring timer
     * tells that someone has joined.
     */
    CountDownTimer mTimer = null;
    /**
     * Everyone shown in the grid, in display order. addMyself keeps the local user at index 0, and
     * HomeAdapter positions map one-to-one onto this list.
     */
    private ArrayList<JMUser> listUsers = new ArrayList<>();
    /**
     * Seconds since the first participant joined, one per timer tick. It is sent with the leaving
     * signal and returned by getChattingDuration.
     */
    int callDuration = 0;
    /**
     * Set by the first addUser. Once true, cancel signals are ignored and quit sends a leaving
     * signal instead of a cancel.
     */
    private boolean isVoiceing = false;
    /**
     * Set in onDestroy so that handler message 1 stops posting itself again.
     */
    private boolean isFinish = false;

    /**
     * Upper bound on call size; inviteNewUser lets the user pick at most this value minus the
     * current participant count.
     */
    private static final int MAX_INVITE_MEMBER_COUNT = 24;
    /**
     * Cap on how many member avatars the answer screen shows, not counting the inviter.
     */
    private static final int DISPLAY_MOST_MEMBERS = 5;
    public static final int GET_GROUP_VOICE_USERS = 22;
    /**
     * Invitees who have neither joined nor rejected. onUserShowBack removes them when they join
     * and doReceRejectStatus when they reject, and the adapter marks rows still in this list as
     * pending.
     */
    private ArrayList<JMUser> inviteUsers; //for invite users
    /**
     * Room members passed in EXTRA_MEMBERS; they are used only to fill the answer screen's avatar
     * strip.
     */
    private ArrayList<GlobalContact> mInviteMembers;
    /**
     * Contacts of the room owners, loaded in joinMultiUserChat and added to the list handed to the
     * contact selector.
     */
    private ArrayList<GlobalContact> mGroupMembers;
    /**
     * Contact of the caller, set in initAnswer. showMemberAvatars needs it to be non-null because
     * its filter compares every member against its id.
     */
    private GlobalContact mInviter = null;
    /**
     * The logged-in user, fetched once when the activity object is built.
     */
    public JMUser mJMUser = JWDataHelper.shareDataHelper().getUser();

    private JWDataHelper dataHelper = JWDataHelper.shareDataHelper();

    private ImageView mBlueAvatar = null;
    private ImageView mBlueAvatar2 = null;
    private LinearLayout mLinearLayout;
    /**
     * Count of non-inviter members seen by the avatar filter. It is never reset, so avatar loading
     * must run only once per activity.
     */
    private int mostMembers = 0;

    private ImageView ivInviteUser;
    private ImageView ivZoomOut;

    /**
     * Request code placed in EXTRA_REQ_CODE so that onNewIntent recognises the selector's result.
     */
    private static final int INTENT_REQ_INVITE = 11;

    /**
     * Sends this room's call signals (invite, accept, ignore, cancel, reject, leaving); created in
     * onCreate.
     */
    private MediaSignalSender mSignalSender2 = null;
    /**
     * Plays the ringtone from onCreate until stopRing runs, on the first join or in onDestroy, and
     * is null after that.
     */
    private RingingManager mRingingManager = null;
    /**
     * Room JID of the call in progress. It is static, so all instances share it; onCreate sets it
     * and onDestroy clears it.
     */
    static String mGroupJid;

    /**
     * Reports whether a group voice call is in progress by checking whether mGroupJid is set.
     */
    public static boolean inChating() {
        return !TextUtils.isEmpty(mGroupJid);
    }

    public static String getGroupJid() {
        return mGroupJid;
    }

    /**
     * Loads the answer-screen avatars off the main thread. Members other than the inviter pass the
     * filter until five have passed; each is turned into a full avatar URL and decoded as a 50x50
     * bitmap, then added to the strip on the main thread. With seven other members, the sixth and
     * seventh are dropped.
     */
    private void showMemberAvatars() {
        if (mInviteMembers == null || mInviteMembers.size() <= 0) return;
        Observable.from(mInviteMembers)
                .observeOn(Schedulers.io())
                .filter(new Func1<GlobalContact, Boolean>() {
                    @Override
                    public Boolean call(GlobalContact contact) {
                        // The inviter is rejected without being counted; every other member raises
                        // the counter, and only the first DISPLAY_MOST_MEMBERS of them pass.
                        boolean boo = !contact.id.equals(mInviter.id);
                        if (boo) mostMembers++;
                        return !boo || mostMembers > DISPLAY_MOST_MEMBERS ? false : true;
                    }
                })
                .map(new Func1<GlobalContact, String>() {
                    @Override
                    public String call(GlobalContact contact) {
                        return dataHelper.getFullUrl(contact.avatar_l);
                    }
                })
                .map(new Func1<String, Bitmap>() {
                    @Override
                    public Bitmap call(String url) {
                        // An empty URL gives a null bitmap, which addMemberAvatar replaces with
                        // the default avatar.
                        return TextUtils.isEmpty(url) ? null :
                                ImageManager.syncLoadBitmapWithWH(url, 50, 50);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        addMemberAvatar(bitmap);
                    }
                });
    }

    /**
     * Appends one 40dp oval avatar with 5px margins to the member strip, using the default
     * drawable when the bitmap is null.
     */
    private void addMemberAvatar(Bitmap bitmap) {
        RoundedImageView riv = new RoundedImageView(this);
        riv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        riv.setCornerRadius(10.0f);
        riv.mutateBackground(true);
        if (bitmap != null) riv.setImageBitmap(bitmap);
        else riv.setImageResource(R.drawable.default_avatar);

        riv.setOval(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DeviceUtil.dip2px(this, 40),
                DeviceUtil.dip2px(this, 40));
        lp.leftMargin = 5;
        lp.rightMargin = 5;
        lp.topMargin = 5;
        lp.bottomMargin = 5;

        mLinearLayout.addView(riv, lp);
    }

    /**
     * Adds invitees to the call screen, sends them the conference invite and requests the media
     * room. On the callee side with nothing to invite it returns without requesting the room,
     * because the accept button calls getRoom itself. On the caller side with nobody to invite it
     * still requests the room.
     */
    public void sendInvite(ArrayList<JMUser> inviteUsers) {
        if (callin && (inviteUsers == null || inviteUsers.size() == 0)) return;
        if (inviteUsers != null && inviteUsers.size() > 0) {
            StringBuilder sb = new StringBuilder();
            int x = 0;
            // The local user must be at index 0 before invitees are appended, so the grid always
            // starts with the local user.
            addMyself();
            listUsers.addAll(inviteUsers);
            List<GlobalContact> inviteContacts = GlobalContact.fromJMUsers(inviteUsers);
            // inviteIntoMUC is false here; doInvite sends its own invite with true for users
            // picked during the call.
            sendConferenceInvite(inviteContacts, false);

            // Collects at most three names, each followed by "、". Deleting the last character
            // removes the trailing separator, so invitees A, B, C and D give "A、B、C".
            for (JMUser uu : inviteUsers) {
                if (x < 3) sb.append(uu.name + "、");
                x++;
            }
            sb.deleteCharAt(sb.length() - 1);
            //邀请之后 创建房间
            getRoom();
            String str;
            // More than three invitees uses the template that also shows the count. Chinese passes
            // the names before the count and other languages pass the count first, so five
            // invitees in English fill the template with "5" and then "A、B、C".
            if (inviteUsers.size() > 3) {
                str = getResources().getString(R.string.group_voice_waiting_users_name);
                String language = Locale.getDefault().getLanguage();
                if ("zh".equals(language)) {
                    str = String.format(str, sb.toString(), "" + inviteUsers.size());
                } else {
                    str = String.format(str, "" + inviteUsers.size(), sb.toString());
                }
            } else {
                str = getResources().getString(R.string.group_voice_waiting_user_name);
                str = String.format(str, sb.toString());
            }
            tvInfo.setText(str);
            changeUI();
        } else {
            //邀请之后 创建房间
            getRoom();
        }
    }

    private void addMyself() {
        if (!listUsers.contains(mJMUser)) {
            listUsers.add(0,mJMUser);
        }
    }

    /**
     * Sets up the call. It validates the room JID, reads the extras, binds XMPP, creates the
     * signal sender and audio manager and holds a wake lock. It then shows either the answer
     * screen (callee) or the blurred own avatar (caller) and starts the ringtone. Joining the room
     * and inviting happen later, once XMPP connects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_audio_multi);
        mGroupJid = getIntent().getStringExtra(EXTRA_ROOMNAME);
        // Without a room nothing can be signalled, so it logs and finishes; mGroupJid stays empty
        // and inChating stays false.
        if (TextUtils.isEmpty(mGroupJid)) {
            Lg.e("VoiceGroupChatActivity/mGroupJid can't be null !");
            finish();
            return;
        } else if (!mGroupJid.contains("@")) {
            mGroupJid += "@conference.joywok.com";
        }
        callin = getIntent().getBooleanExtra(EXTRA_CALLIN, false);
        jid = getIntent().getStringExtra(EXTRA_CONVENER);
        inviteUsers = (ArrayList<JMUser>) getIntent().getSerializableExtra(INVITE_USERS);
        mInviteMembers = (ArrayList<GlobalContact>) getIntent().getSerializableExtra(EXTRA_MEMBERS);
        XUtil.layoutFullWindow(this);

        // Binding starts here. The listener below joins the room and sends invites only after the
        // service reports that it is connected.
        mXmppBindHelper.bind();

        mVoiceGroupHandler = new VoiceGroupHandler(this);
        mSignalSender2 = new MediaSignalSender(this, mGroupJid, MediaCallType.audiochat);

        audioManager = AppRTCAudioManager.create(this, null);

        Log.d(TAG, "Initializing the audio manager...");
        audioManager.init();

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Acquired without a timeout, so it is held until onDestroy releases it.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MyTag");
        mWakeLock.acquire();

        mPagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return listUsers != null && listUsers.size() > 0 ? listUsers.size() < 13 ? 1 : 2 : 0;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view;
                if (position == 0) {
                    container.addView(webViewItem1);
                    view = webViewItem1;
                } else {
                    view = View.inflate(VoiceGroupChatActivity.this, R.layout.item_recyclerview, null);
                    container.addView(view);
                }
                return view;
            }
        };
        setControlItems();

        initView();

        if (callin) {
            // The interval equals the total time, so onTick does no work and only onFinish acts.
            mRingTimer = new CountDownTimer(30000, 30000) {
                @Override
                public void onTick(long millisUntilFinished) { }

                @Override
                public void onFinish() {
                    // mTimer is created by the first addUser, so null means nobody joined during
                    // the ring period.
                    if (mTimer == null) {
                        finish();
                    }
                }
            };
            mRingTimer.start();
            // initAnswer looks up answerLayout, so it must run before the visibility changes
            // below.
            initAnswer();
            answerLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
        } else {
            String fullUrl = dataHelper.getFullUrl(dataHelper.getUser().avatar.avatar_l);
            XUtil.gaussianBlur(fullUrl, mBlueAvatar);
        }
        // Installs UnhandledExceptionHandler as the process-wide default for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(this));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Must exist before joinReceived, which stores one peer connection client per remote user
        // here.
        clients = new Hashtable<>();
        mRingingManager = new RingingManager(this);
        mRingingManager.ring();
    }

    /**
     * xmpp处理
     */
    private XmppBindHelper mXmppBindHelper = new XmppBindHelper(this, new XmppBindHelper.ServiceConnectListener() {
        // Once the service connects, the room is joined and invites are sent one second later on
        // the handler's thread; joinMultiUserChat runs before sendInvite.
        @Override
        public void onConnected() {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    joinMultiUserChat();
                    sendInvite(inviteUsers);
                }
            },1000);
        }

        @Override
        public void onDisconnected() {

        }
    });

    int showNumber = 100;
    /**
     * Also overwritten by changeUI with the participant count, which message 1 then steps from.
     */
    int number = 1;
    boolean isadd = true;

    /**
     * Main-thread handler. Message 0 sends the end-of-candidates trickle and message 2 re-runs
     * changeUI. Message 1 steps number up past 10 and back down to 0, resizing the grid each time
     * and reposting itself every three seconds until isFinish.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                complete();
            } else if(msg.what == 1) {
                if (isadd) {
                    number++;
                } else {
                    number--;
                }
                if (number > 10) {
                    isadd = false;
                } else if (number == 0) {
                    isadd = true;
                }
                changeUI();
                if (isadd) {
                    mAdapter.addData(number - 1);
                } else {
                    mAdapter.removeData(new Random(number).nextInt());
                }
                if(! isFinish){
                    handler.sendEmptyMessageDelayed(1,3000);
                }
            } else if(msg.what == 2) {
                changeUI();
            }
        }
    };

    /**
     * Finds the call-screen views and sets up a four-column avatar grid backed by HomeAdapter. It
     * shows the local user in the large avatar view and wires the hang-up, minimise and invite
     * buttons.
     */
    public void initView() {
        rootView = findViewById(R.id.root_layout);
        bigAvatar = findViewById(R.id.container);
        imageViewHangup = (ImageView) findViewById(R.id.imageViewHangup);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        tvInfo = (TextView) findViewById(R.id.textViewInfo2);
        mCounter = (TextView) findViewById(R.id.textViewCounter);
        bottomLayout = findViewById(R.id.layoutOpPanel);
        topLayer = findViewById(R.id.top_layer);
        mBlueAvatar = (ImageView) findViewById(R.id.iv_blur_avatar);
        ivInviteUser = (ImageView) findViewById(R.id.iv_invite_user);
        ivZoomOut = (ImageView) findViewById(R.id.iv_zoom_out);
        textViewTitle = (TextView) findViewById(R.id.textView_title);

        // mCounter stays hidden until addUser starts the timer.
        if(mCounter != null)
        mCounter.setVisibility(View.GONE);

        gridLayoutManager = new GridLayoutManager(this, 4);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setAdapter(mAdapter = new HomeAdapter());
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        params = (RelativeLayout.LayoutParams) mRecyclerView.getLayoutParams();
        VoiceGroupViewHolder holder = new VoiceGroupViewHolder(this, bigAvatar);
        dataHelper.setImageToView(2, mJMUser.avatar.avatar_l, holder.avatar, R.drawable.default_avatar, dataHelper.getLayoutSize(holder.avatar));
        holder.text.setText(mJMUser.name);
        holder.setWidth(100);
        imageViewHangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quit();
            }
        });

        ivZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomOut();
            }
        });
        ivInviteUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteNewUser();
            }
        });
    }

    /**
     * Builds the incoming-call screen and fills in the inviter's name, avatar and blurred
     * background, either from the local contact table or from a user-info request.
     */
    public void initAnswer() {
        answerLayout = findViewById(R.id.answer_layout);
        aAvatar = (ImageView) answerLayout.findViewById(R.id.imageViewAvatar);
        aTextmsg = (TextView) answerLayout.findViewById(R.id.textViewUserName);
        aIgnore = (TextView) answerLayout.findViewById(R.id.textViewIgnore);
        aAnswer = (ImageView) answerLayout.findViewById(R.id.imageViewAnswer);
        aHangup = (ImageView) answerLayout.findViewById(R.id.imageViewHangup);
        aTextViewInfo = (TextView) answerLayout.findViewById(R.id.textViewInfo);
        mBlueAvatar2 = (ImageView) answerLayout.findViewById(R.id.iv_blur_avatar2);
        mLinearLayout = (LinearLayout) answerLayout.findViewById(R.id.lay_member_container);

        aTextViewInfo.setText(R.string.video_invite_group_chat_audio);
        aAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accept swaps the answer panel for the call controls, signals "accept" and then
                // requests the media room.
                answerLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
                mSignalSender2.sendSync("accept");
                getRoom();
            }
        });
        aIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore only signals and closes; unlike hang-up it sends no cancel or reject.
                mSignalSender2.sendSync("ignore");
                finish();
            }
        });
        aHangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendHangupOnRinging();
            }
        });
        // The id part of the convener JID is the inviter's user id.
        String uid = JWChatTool.getIdFromJID(jid);
        GlobalContact user = GlobalContactDao.getInstance().queryOrReqUserById(this, uid);
        // A local hit sets mInviter right away, so avatar loading can start at once.
        if (user != null) {
            dataHelper.setImageToView(2, user.avatar.avatar_l, aAvatar, R.drawable.default_avatar, dataHelper.getLayoutSize(aAvatar));
            aTextmsg.setText(user.name);
            String fullUrl = dataHelper.getFullUrl(user.avatar.avatar_l);
            XUtil.gaussianBlur(fullUrl, mBlueAvatar, mBlueAvatar2);
            mInviter = user;
            showMemberAvatars();
        } else {
            UsersReq.userShowInfo(this, uid, new BaseReqCallback<UserShowWrap>() {
                @Override
                public boolean onCachBack(BaseWrap wrap) {
                    // Cached data is routed through onSuccess, so the screen fills from the cache
                    // first and again when the network reply arrives.
                    onSuccess(wrap);
                    return super.onCachBack(wrap);
                }

                @Override
                public void onSuccess(BaseWrap wrap) {
                    super.onSuccess(wrap);
                    if (wrap != null) {
                        JMUser user = ((UserShowWrap) wrap).jmUser;
                        if (user != null) {
                            dataHelper.setImageToView(2, user.avatar.avatar_l, aAvatar, R.drawable.default_avatar, dataHelper.getLayoutSize(aAvatar));
                            aTextmsg.setText(user.name);
                            String fullUrl = dataHelper.getFullUrl(user.avatar.avatar_l);
                            XUtil.gaussianBlur(fullUrl, mBlueAvatar, mBlueAvatar2);
                            // Both the cache and the network reply end up here. firstBack lets
                            // only the first of them start avatar loading, because mostMembers is
                            // never reset.
                            boolean firstBack = mInviter == null;
                            mInviter = GlobalContact.getContact(user);
                            if (firstBack) showMemberAvatars();
                        }
                    }
                }

                @Override
                public Class getWrapClass() {
                    return UserShowWrap.class;
                }
            });
        }
    }

    /**
     * Wires the mute and speaker buttons when the layout contains them. The speaker button's
     * selected state is flipped once at start.
     */
    void setControlItems() {
        View view = findViewById(R.id.imageViewMute);
        if (view != null) {
            view.setOnClickListener(muteListener);
        }
        view = findViewById(R.id.imageViewSpeaker);
        if (view != null) {
            view.setOnClickListener(speakerListener);
            view.setSelected(!view.isSelected());
        }
    }

    /**
     * Toggles the system microphone mute and the button's selected state together; a selected
     * button shows mute_open.
     */
    View.OnClickListener muteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
            v.setSelected(!v.isSelected());
            ImageView imageView = (ImageView) v;
            imageView.setImageResource(v.isSelected() ? R.drawable.mute_open : R.drawable.mute_close);
        }
    };

    /**
     * The same toggle for the speakerphone. The button state flips independently of the system
     * state, so the two stay matched only if they start matched.
     */
    View.OnClickListener speakerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
            v.setSelected(!v.isSelected());
            ImageView imageView = (ImageView) v;
            imageView.setImageResource(v.isSelected() ? R.drawable.speaker_open : R.drawable.speaker_close);
        }
    };

    /**
     * Sends the conference invite to toUsers. The member list is listUsers plus the local user,
     * who is added, matched by id, when missing.
     */
    public void sendConferenceInvite(List<GlobalContact> toUsers, boolean inviteIntoMUC) {  //视频会议邀请
        List<GlobalContact> memUsers = GlobalContact.fromJMUsers(listUsers);
        List<GlobalContact> members = new ArrayList<>(memUsers);
        boolean containMe = false;
        for (GlobalContact contact : members) {
            if (contact.id.equals(mJMUser.id)) {
                containMe = true;
            }
        }
        if (!containMe) {
            members.add(GlobalContact.getContact(mJMUser));
        }

        mSignalSender2.sendInviteForMucConference(members, toUsers, inviteIntoMUC);
    }
    public void sendConferencing() {
        mSignalSender2.sendJoinedConference();
    }

    /**
     * Ringing-screen hang-up: with pending invitees it sends cancel, otherwise reject, and then
     * closes the screen.
     */
    public void sendHangupOnRinging() {
        if (inviteUsers != null && inviteUsers.size() > 0) {
            mSignalSender2.sendCancel();
        } else {
            mSignalSender2.sendReject();
        }
        finish();
    }

    /**
     * 加入手信通房间
     */
    private void joinMultiUserChat() {
        // Joins the room with the local user id as nickname, then loads the owners' contacts, the
        // room name as the screen title, and the room description. Any exception is printed, and
        // the steps after the failing one are skipped.
        MultiUserChat mRoom = mXmppBindHelper.getMultiUserChat(mGroupJid);
        if (mRoom == null) {
            Lg.e("the mRoom is null, maybe xmpp is not prepared !");
            return;
        }
        try {
            mRoom.join(Resourcepart.from(JWDataHelper.shareDataHelper().getUser().id));
            List<Affiliate> userList = mRoom.getOwners();
            ArrayList<String> candidateUser = new ArrayList<>();
            for (Affiliate affiliate : userList) {
                candidateUser.add(JWChatTool.getIdFromJID(affiliate.getJid().toString()));
            }

            List<GlobalContact> contactsInDb = GlobalContactDao.getInstance().queryGlobalContactByIds(candidateUser);
            if (mGroupMembers == null)
                mGroupMembers = new ArrayList<GlobalContact>();
            mGroupMembers.addAll(contactsInDb);

            String name = "";
            JMObjChatRoom objChatRoom = null;
            Form mForm = mRoom.getConfigurationForm();
            FormField field = mForm.getField("muc#roomconfig_roomname");  //roomname
            List<String> values = field.getValues();
            if (values.size() > 0) {
                name = values.get(0);
            }

            field = mForm.getField("muc#roomconfig_roomdesc");  //房间扩展属性
            values = field.getValues();
            if (values.size() > 0) {
                String str = values.get(0);
                // Only a description that starts like a JSON object is parsed, and one without
                // source_app counts as absent.
                if (str.startsWith("{")) {
                    objChatRoom = new Gson().fromJson(str, JMObjChatRoom.class);
                    if (StringUtils.isEmpty(objChatRoom.source_app)) {
                        objChatRoom = null;
                    }
                }
            }
            if (textViewTitle != null)
                textViewTitle.setText(name);//设置房间名
            // The invite button is shown only when the room has no description object with a
            // source_app.
            if (objChatRoom == null) {
                if (ivInviteUser != null)
                    ivInviteUser.setVisibility(View.VISIBLE);
            } else {
                if (ivInviteUser != null)
                    ivInviteUser.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Status events arrive on the main thread and act only when they come from this room: a reject
     * removes that invitee, and a cancel ends an unanswered call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatusMsg(final XmppEvent.ReceivedStatusMsg event) {
        String fromGid = JWChatTool.getIdFromJID(event.fromJid);
        String curGid = JWChatTool.getIdFromJID(mGroupJid);
        // Status messages are matched on the room id part only.
        if (curGid.equals(fromGid)) {
            if (event.statusCode == XmppStatusCode.CODE_CONFERENCE_REJECT) {
                doReceRejectStatus(event.fromJid);
            } else if (event.statusCode == XmppStatusCode.CODE_CONFERENCE_CANCEL) {
                doReceCancelStatus();
            }
        }
    }

    /**
     * 收到拒绝状态时的处理
     */
    private void doReceRejectStatus(String fromJid) {
        // The rejecting user's id is the resource part of the sender JID. Only someone still in
        // inviteUsers is removed, so a late or repeated reject does nothing.
        String uid = JWChatTool.getResourceFromJID(fromJid);
        if (!TextUtils.isEmpty(uid)) {
            final JMUser user = isContensUserInInviteUsers(uid);
            if (user != null) {
                // The grid position equals the index in listUsers. The row's holder is reset and
                // the removal notified, then the user is dropped from both lists.
                int uposition = listUsers.indexOf(user);
                ((VoiceGroupViewHolder) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(uposition))).setStatus(0);
                mAdapter.removeData(uposition);
                inviteUsers.remove(user);
                listUsers.remove(uposition);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeUI();
                        String s = user.name + getResources().getString(R.string.video_rejected);
                        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * 收到取消状态时的处理
     */
    private void doReceCancelStatus() {
        // Once talking has begun a cancel is ignored; before that it shows a toast and closes the
        // screen.
        if (!isVoiceing) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.video_cancel, Toast.LENGTH_SHORT).show();
                }
            });
            finish();
        }
    }

    //获取房间信息，joinroom
    public void getRoom() {
        // Strips the conference domain so that VoiceGroupHandler receives the bare room id.
        String id = mGroupJid.replace("@conference.joywok.com", "");
        mVoiceGroupHandler.getRoom(id);
    }

    /**
     * Sizes the avatar grid for listUsers.size(). One to three people get one 90dp column each,
     * and four or more get four columns 540dp wide with one 100dp row per started group of four;
     * an empty list ends the call. For example, 6 people give 6/4 = 1 with remainder 2, so 2 rows
     * and 200dp of height.
     */
    public void changeUI() {
        bigAvatar.setVisibility(View.GONE);
        number = listUsers.size();
        if (number == 0) {
           quit(); //挂掉
        } else if (number == 1) {
            // The counter is hidden only when the single remaining person is the local user.
            if(isContensUser(mJMUser.id)!=-1)
                mCounter.setVisibility(View.GONE);
            params.height = dataHelper.dip2px(100);
            params.width = dataHelper.dip2px(90.0f);
            gridLayoutManager.setSpanCount(1);
        } else if (number == 2) {
            params.height = dataHelper.dip2px(100);
            params.width = dataHelper.dip2px(180.0f);
            gridLayoutManager.setSpanCount(2);
        } else if (number == 3) {
            params.height = dataHelper.dip2px(100);
            params.width = dataHelper.dip2px(270.0f);
            gridLayoutManager.setSpanCount(3);
        } else if (number == 4) {
            params.height = dataHelper.dip2px(100);
            params.width = dataHelper.dip2px(540.0f);
            gridLayoutManager.setSpanCount(4);
        } else if (number >= 5) {
            int x = number / 4;
            int xx = number % 4;
            if (xx > 0) {
                x++;
            }
            params.height = dataHelper.dip2px(x * 100);
            params.width = dataHelper.dip2px(540.0f);
            gridLayoutManager.setSpanCount(4);
        }
    }
    /**
     * Posts message 0, so complete runs on the handler's thread.
     */
    public void completeTo() {
        handler.sendEmptyMessage(0);

    }

    /**
     * Reports that candidate gathering has ended by posting a trickle with "completed": true to
     * the session/handle URL built from VoiceGroupHandler's ids. A transport error shows a toast,
     * and the reply is only checked for the "janus" and "session_id" keys.
     */
    public void complete() {
        String url = Config.JM_CFG.jac + mVoiceGroupHandler.sessionid + "/" + mVoiceGroupHandler.handleid;
        JSONObject jsonObject = new JSONObject();
        try {
            randomString = "Random" + new Random().nextInt();
            jsonObject.put("janus", "trickle");
            JSONObject candi = new JSONObject();
            candi.put("completed", true);
            jsonObject.put("candidate", candi);
            jsonObject.put("transaction", randomString);

        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestManager.postContent(this, url, jsonObject.toString(), new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if(e!=null) {
                    Toast.makeText(getApplicationContext(), "complete_Error", Toast.LENGTH_SHORT).show();
                }
                else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        jsonObject.getString("janus");
                        jsonObject.getString("session_id");

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Posts a "destroy" request for the whole session and finishes at once, without waiting for or
     * reading the reply.
     */
    public void destructionSession() {
        randomString = "abcdddd" + new Random().nextInt();
        String url = Config.JM_CFG.jac + mVoiceGroupHandler.sessionid;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("janus", "destroy");
            jsonObject.put("transaction", randomString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestManager.postContent(this, url, jsonObject.toString(), new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
            }
        });
        finish();
    }

    /**
     * Stops and drops the ringtone; because of the null check, calls after the first do nothing.
     */
    private void stopRing() {
        if (mRingingManager != null) {
            mRingingManager.stop();
            mRingingManager = null;
        }
    }

    /**
     * Handles a participant joining. The first join switches the screen to talking mode and starts
     * the one-second timer. A user who is already shown and not pending only gets the numeric id
     * updated; otherwise the profile is fetched, and onUserShowBack decides whether this is an
     * invitee arriving or a newcomer.
     */
    public void addUser(final String uid, final long id, final boolean showToast) {
        if (!isVoiceing) {
            isVoiceing = true;
            stopRing();
            tvInfo.setVisibility(View.INVISIBLE);
            mCounter.setVisibility(View.VISIBLE);
            callDuration=0;
            // 100000000 ms is about 27.8 hours. Each one-second tick adds one to callDuration, so
            // 125 seconds shows "02:05".
            mTimer = new CountDownTimer(100000000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    callDuration++;
                    mCounter.setText(String.format("%02d:%02d", callDuration / 60, callDuration % 60));
                    updateFloatingTime(callDuration);
                }
                @Override
                public void onFinish() { }
            };
            mTimer.start(); //倒计时开始
            showNumber++;
            handler.sendEmptyMessageDelayed(showNumber,7000);
        }
        // A known non-invitee needs no network lookup; group_voice_id is the value removeUser
        // matches on later.
        if (isContensUserInInviteUsers(uid)==null) {
            int position = isContensUser(uid);
            if (position != -1) {
                JMUser uu = listUsers.get(position);
                uu.group_voice_id = id;
                return;
            }
        }

        UsersReq.userShowInfo(this, uid, new BaseReqCallback<UserShowWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    JMUser user = ((UserShowWrap) wrap).jmUser;
                    if (user != null) {
                        onUserShowBack(uid, id, user, showToast);
                    }
                }
            }

            @Override
            public Class getWrapClass() {
                return UserShowWrap.class;
            }
        });
    }
    /**
     * Applies a fetched profile. A pending invitee leaves inviteUsers, gets the voice id, and has
     * the row status set to 0. A user already listed only gets the id. Anyone else is appended
     * after the local user, and the grid grows by one.
     */
    private void onUserShowBack(String uid,long groupVoiceId,JMUser user,boolean showToast){
        String s = getResources().getString(R.string.group_voice_adduser);
        if(isContensUserInInviteUsers(uid)!=null) {
            int position = isContensUser(uid);
            JMUser user1 = listUsers.get(position);
            inviteUsers.remove(user1);
            user1.group_voice_id = groupVoiceId;
            if(showToast){
                Toast.makeText(getApplicationContext(), user1.name+s, Toast.LENGTH_SHORT).show();
            }
            VoiceGroupViewHolder holder = (VoiceGroupViewHolder)mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(position));
            holder.setStatus(0);
        }else {
            int position = isContensUser(uid);
            if (position != -1) {
                JMUser uu = listUsers.get(position);
                uu.group_voice_id = groupVoiceId;
            }else{
                user.group_voice_id = groupVoiceId;
                Log.i(TAG,"加人group_voice_id:"+groupVoiceId);
                addMyself();
                listUsers.add(user);
                if(showToast)
                    Toast.makeText(getApplicationContext(), user.name+s, Toast.LENGTH_SHORT).show();
                changeUI();
                mAdapter.addData(listUsers.size()-1);
            }
        }
    }

    /**
     * Linear search of listUsers by user id; returns the index of the first match or -1.
     */
    public int isContensUser(String uid) {
        int x = 0;
        for (JMUser uu : listUsers) {
            if (uu.id.equals(uid)) {
                return x;
            }
            x++;
        }
        return -1;
    }
    /**
     * Returns the pending invitee with this id, or null when none matches or inviteUsers is null
     * or empty.
     */
    public JMUser isContensUserInInviteUsers(String uid) {
        if (inviteUsers == null || inviteUsers.size() == 0) return null;
        for (final JMUser uu : inviteUsers) {
            if (uu.id.equals(uid)) {
                return uu;
            }
        }
        return null;
    }


    /**
     * Handles a participant leaving, matched by the numeric group voice id rather than the user
     * id; an unknown id does nothing. The grid is resized 100 ms later through message 2, and the
     * call ends if only the local user remains.
     */
    public void removeUser(long id) {
        Log.i(TAG,"开始减人"+id);
        int x = 0;
        int position = -1;
        for (final JMUser uu : listUsers) {
            if (id == uu.group_voice_id) {
                position = x;
                break;
            }
            x++;
        }
        if(position>-1){
            final JMUser user = listUsers.remove(position);
            mAdapter.removeData(position);
            handler.sendEmptyMessageDelayed(2,100);
            String s = getResources().getString(R.string.group_voice_removeuser);
            Toast.makeText(getApplicationContext(), user.name+s, Toast.LENGTH_SHORT).show();
            if(listUsers.size()==1&&isContensUser(mJMUser.id)!=-1){
                quit();
            }
        }

    }

    /**
     * Builds WebRTC signaling parameters for one audio-only peer: one ICE server from the config,
     * initiator unless called in, audio but not video requested, DTLS-SRTP on. The websocket and
     * client fields are left empty and no offer or candidates are preset, because this class
     * signals over HTTP posts.
     */
    private AppRTCClient.SignalingParameters initParameters(boolean isCallin, String room) {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        iceServers.add(new PeerConnection.IceServer(Config.JM_CFG.ice_host, Config.JM_CFG.ice_user, Config.JM_CFG.ice_credential));

        boolean initiator;
        if (isCallin) {
            initiator = false;
        } else {
            initiator = true;
        }
        MediaConstraints pcConstraints = new MediaConstraints();
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("internalSctpDataChannels", "false"));
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        MediaConstraints videoConstraints = new MediaConstraints();
        MediaConstraints audioConstraints = new MediaConstraints();

        String roomId = room;
        String clientId = "";
        String wssUrl = "";
        String wssPostUrl = "";
        SessionDescription offerSdp = null;
        List<IceCandidate> iceCandidates = null;
        return new AppRTCClient.SignalingParameters(
                iceServers, initiator,
                pcConstraints, videoConstraints, audioConstraints,
                roomId, clientId, wssUrl, wssPostUrl,
                offerSdp, iceCandidates);
    }

    /**
     * Peer connection clients keyed by remote user id; onDestroy closes every entry.
     */
    Hashtable<String, PeerConnectionClient> clients;
    /**
     * The most recently created client; userDisconnected also closes it.
     */
    PeerConnectionClient pc;

    /**
     * Starts a fresh outgoing connection to userID. Any existing client for that id is closed and
     * replaced. Then the factory, the connection and the offer are created in that order, and the
     * offer comes back through EventImp.onLocalDescription.
     */
    public void joinReceived(String userID) {
         pc = clients.get(userID);
        if (pc != null) {
            pc.close();
            clients.remove(userID);
            pc = null;
        }

        pc = new PeerConnectionClient(true);
        clients.put(userID, pc);
        pc.createPeerConnectionFactory(VoiceGroupChatActivity.this, true, null, new EventImp(true, userID));
        // initParameters(false, ...) makes this side the initiator, which matches the offer
        // created next.
        pc.createPeerConnection(null, null, initParameters(false, userID), 0);
        pc.createOffer();
        pc.activity = this;
        Log.d("JW", userID + " joinReceived");
    }

    /**
     * Forwards one peer connection's events to HTTP signaling and to call state, keeping the
     * initiator flag and userID for that connection.
     */
    public class EventImp implements PeerConnectionClient.PeerConnectionEvents {
        boolean initiator;
        String userID;
        public EventImp(boolean i, String id) {
            initiator = i;
            userID = id;
        }

        /**
         * Sends the local offer as an unmuted "configure" message with the SDP under jsep; the
         * reply is only logged.
         */
        @Override
        public void onLocalDescription(SessionDescription sdp) {
            randomString = "abcdddd" + new Random().nextInt();
            String url = Config.JM_CFG.jac + mVoiceGroupHandler.sessionid + "/" + mVoiceGroupHandler.handleid;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("janus", "message");
                JSONObject body = new JSONObject();
                body.put("request", "configure");
                body.put("muted",false);
                jsonObject.put("body", body);
                JSONObject jsep = new JSONObject();
                jsep.put("type", "offer");
                jsep.put("sdp", sdp.description);
                jsonObject.put("jsep", jsep);
                jsonObject.put("transaction", randomString);
            } catch (Exception e) {
                e.printStackTrace();
            }

            RequestManager.postContent(getApplicationContext(), url, jsonObject.toString(), new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    Lg.d(result);
                }
            });
        }

        /**
         * Trickles each local ICE candidate separately with its SDP line, mid and m-line index to
         * the same session/handle URL.
         */
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            String url = Config.JM_CFG.jac + mVoiceGroupHandler.sessionid + "/" + mVoiceGroupHandler.handleid;
            JSONObject jsonObject = new JSONObject();
            try {
                randomString = "Random" + new Random().nextInt();
                jsonObject.put("janus", "trickle");
                JSONObject candi = new JSONObject();
                candi.put("candidate", candidate.sdp);
                candi.put("sdpMid", candidate.sdpMid);
                candi.put("sdpMLineIndex", candidate.sdpMLineIndex);
                jsonObject.put("candidate", candi);
                jsonObject.put("transaction", randomString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            RequestManager.postContent(getApplicationContext(), url, jsonObject.toString(), new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    Lg.d(result);
                }
            });
        }

        /**
         * Once ICE connects, audio is routed for a call through userConnected.
         */
        @Override
        public void onIceConnected() {
            Log.d(TAG, "onIceConnected()");
            userConnected();
        }


        /**
         * On ICE disconnect, the client for this connection's user is torn down.
         */
        @Override
        public void onIceDisconnected() {
            Log.d(TAG, "onIceDisconnected()");
            userDisconnected(userID);
        }

        @Override
        public void onPeerConnectionClosed() {
            Log.d(TAG, "onPeerConnectionClosed()");
        }

        @Override
        public void onPeerConnectionError(String description) {
            Log.d(TAG, "onPeerConnectionError");
        }
    }


    /**
     * Closes and removes the client for userID and shows a toast. It also closes the last created
     * client and the WebRTC audio manager, each only if still present.
     */
    private void userDisconnected(String userID) {
        PeerConnectionClient client = clients.get(userID);
        if (client != null) {
            client.close();
            clients.remove(userID);
        }
        Log.d("JW", userID + " userDisconnect");
        Toast.makeText(getApplicationContext(),"Disconnected", Toast.LENGTH_SHORT).show();
        Log.d("VOICE_GROUP", userID + " userDisconnect");

        if (pc != null) {
            pc.close();
            pc = null;
        }
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }

    }

    /**
     * Takes voice-call audio focus and sets the call volume to half its maximum, using integer
     * division, so a maximum of 5 gives 2. It then switches to communication mode and turns the
     * speaker on.
     */
    private void userConnected() {
        AudioManager audioManager = ((AudioManager) this
                .getSystemService(Context.AUDIO_SERVICE));
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) / 2, 0);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * Ends the call from any state. While talking it sends leaving with the duration; before that
     * it sends cancel, with a toast only when this side has pending invitees. destructionSession
     * then destroys the media session and finishes.
     */
    public void quit() {
        if (isVoiceing) {
            mSignalSender2.sendLeaving(callDuration);
            Toast.makeText(this, R.string.group_voice_quit, Toast.LENGTH_SHORT).show();
        } else if (callin) {
            mSignalSender2.sendCancel();
        } else if (inviteUsers != null && inviteUsers.size() > 0) {
            mSignalSender2.sendCancel();
            Toast.makeText(this, R.string.group_voice_cancel, Toast.LENGTH_SHORT).show();
        } else {
            mSignalSender2.sendCancel();
        }
        destructionSession();
    }

    /**
     * Opens the contact selector with room for 24 minus the current participants, so 6 in the call
     * allow 18 picks. Current participants and room owners go with the request. The result comes
     * back to this activity through onNewIntent with EXTRA_REQ_CODE set to INTENT_REQ_INVITE.
     */
    private void inviteNewUser() {
        int selectCount = MAX_INVITE_MEMBER_COUNT - listUsers.size();
        if (selectCount > 0) {
            Intent intent = new Intent(this, VoiceGroupChatActivity.class);
            intent.putExtra(EXTRA_REQ_CODE, INTENT_REQ_INVITE);
            ArrayList<GlobalContact> memUsers = GlobalContact.fromJMUsers(listUsers);
            if (mGroupMembers != null)
                memUsers.addAll(mGroupMembers);
            GlobalContactSelectorHelper.selectUsersForMUCWithIntent(
                    this, R.string.new_group_voice, memUsers, selectCount, MAX_INVITE_MEMBER_COUNT, true, intent);

        } else {
            String text = getString(R.string.muc_conference_limit, MAX_INVITE_MEMBER_COUNT);
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only intents carrying INTENT_REQ_INVITE are handled; a missing code reads as 0 and is
        // ignored.
        int resultCode = intent.getIntExtra(EXTRA_REQ_CODE, 0);

        switch (resultCode) {
            case INTENT_REQ_INVITE:
                ArrayList<GlobalContact> contacts = (ArrayList<GlobalContact>) intent.getSerializableExtra("extra_result_list");
                if (contacts != null && contacts.size() > 0){
                    doInvite(contacts);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Back minimises the call screen instead of leaving the call.
     */
    @Override
    public void onBackPressed() {
        zoomOut();
    }

    /**
     * Invites users picked during the call into the room with inviteIntoMUC set to true. It
     * records them as pending and passes them to sendInvite, which adds them to the grid and
     * signals them again.
     */
    private void doInvite(List<GlobalContact> users) {
        mSignalSender2.sendInviteForMucConference(GlobalContact.fromJMUsers(listUsers), users, true);
        ArrayList<JMUser> jmUsers = new ArrayList<>();
        for (GlobalContact contact : users) {
            jmUsers.add(contact.getUser());
        }
        if (inviteUsers == null) {
            inviteUsers = new ArrayList<>();
        }
        inviteUsers.addAll(jmUsers);
        sendInvite(jmUsers);
        changeUI();
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Tears down the call. It clears the static room JID so inChating turns false, releases the
     * wake lock, stops the handler loop and the timer, and closes every peer client. It then stops
     * the ring, closes the audio manager and unbinds XMPP.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGroupJid = null;
        if (mWakeLock != null)
            mWakeLock.release();
        isFinish = true;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (clients != null) {
            Set<String> keyset = clients.keySet();
            // 遍历副本，避免在迭代时删除元素
            for (String key : new ArrayList<>(keyset)) {
                PeerConnectionClient c = clients.get(key);
                c.close();
                clients.remove(key);
                Log.w("JW", key + " close client and removed --onDestroy");
            }
        }
        stopRing();
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }
        mXmppBindHelper.unbind();
    }

    /**
     * Marks this call as audio-only for the base class.
     */
    @Override
    protected boolean isVideo() {
        return false;
    }

    /**
     * Seconds counted by mTimer since the first join.
     */
    @Override
    protected int getChattingDuration() {
        return callDuration;
    }

    /**
     * Renders one grid cell per listUsers entry. addData and removeData only notify, so callers
     * must change listUsers themselves, at the same index.
     */
    class HomeAdapter extends RecyclerView.Adapter<VoiceGroupViewHolder> {

        @Override
        public VoiceGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View vv = LayoutInflater.from(VoiceGroupChatActivity.this).inflate(R.layout.item_avata_group_voice, parent, false);
            return new VoiceGroupViewHolder(VoiceGroupChatActivity.this, vv);
        }

        @Override
        public void onBindViewHolder(VoiceGroupViewHolder holder, int position) {
            Log.i(TAG,"BindViewHolder-->"+position);
            // Skips binding for a position past the end of listUsers.
            if(position<listUsers.size()) {
                JMUser user = listUsers.get(position);
                dataHelper.setImageToView(2, user.avatar.avatar_l, holder.avatar, R.drawable.default_avatar, dataHelper.getLayoutSize(holder.avatar));
                holder.text.setText(user.name);
                holder.textViewName.setText(user.name);
                holder.user = user;
                // The local user's row shows the app_me string in place of the name.
                if(mJMUser.equals(user))holder.textViewName.setText(R.string.app_me);

                // Every row except the local user's calls holder.first().
                if (!mJMUser.id.equals(user.id)) {
                    holder.first();
                }
                // A holder still at status -1 whose user is pending is set to status 1;
                // onUserShowBack and doReceRejectStatus set it to 0.
                if(holder.status==-1&&isContensUserInInviteUsers(user.id)!=null){
                    holder.setStatus(1);
                }
            }
        }
        @Override
        public int getItemCount() {
            return listUsers.size();
        }

        public void addData(int position) {
            notifyItemInserted(position);
        }

        public void removeData(int position) {
            notifyItemRemoved(position);
        }
    }
}

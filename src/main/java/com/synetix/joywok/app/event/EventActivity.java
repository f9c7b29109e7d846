/*
 * Shows one event's detail screen: a header of event facts, attendance and check-in controls
 * placed above a timeline fragment filtered to this event, plus an options menu of event actions.
 * Data comes from intent extras or from EventReq.eventDetail through refreshEvents, and every load
 * or update ends in setHeadData, which redraws the header and then calls optionsMenu to rebuild
 * the menu. User actions go through EventReq with a BaseReqCallback field whose success path
 * patches jmEvent and redraws, or reloads from the server. Check-in needs a location fix within
 * sign_range or a non-geo address; QR-code check-in arrives by intent flag, activity result or
 * CheckInEvent.
 */
package com.synetix.joywok.app.event;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.app.evaluation.EvaluationHelper;
import com.synetix.joywok.contact.selector.GlobalContactSelectorHelper;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.data.JMAddress;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMEvent;
import com.synetix.joywok.data.JMGeography;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.EventDetailWrap;
import com.synetix.joywok.events.CheckInEvent;
import com.synetix.joywok.events.RefreshEvent;
import com.synetix.joywok.helper.DateTimeHelper;
import com.synetix.joywok.helper.LocationHelper;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.helper.UIHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.net.EventReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.sns.SnsForwardActivity;
import com.synetix.joywok.sns.SnsFragment;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.TimeUtil;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.util.listener.MDialogListener;
import com.synetix.joywok.view.AlertItem;
import com.synetix.joywok.view.MMAlert;
import com.synetix.joywok.yochat.ChatActivity;
import com.synetix.joywok.yochat.MapShowActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * All state lives in fields shared by the click listeners, the location listener and the request
 * callbacks; jmEvent and jmStatus are replaced or patched by those callbacks and then read again
 * by setHeadData and optionsMenu.
 */
public class EventActivity extends BaseActionBarActivity {


    /**
     * Request code for EventSignQrcodeActivity; onActivityResult reads ACTIVITY_EXTRA_QRCODE_SIGN
     * from that result and, when it is true, runs confirmationCheckIn.
     */
    public static final int SIGN_QRCODE = 3;
    /**
     * Extra key read both from the launching intent in onCreate and from the SIGN_QRCODE result;
     * when true, the next successful detail load runs confirmationCheckIn.
     */
    public static final String ACTIVITY_EXTRA_QRCODE_SIGN = "QrcodeSign";

    /**
     * Request codes passed to GlobalContactSelectorHelper; onActivityResult branches on them to
     * open a chat with the chosen user or to send invitations.
     */
    private static final int SELECT_SHARE_USER = 1;
    private static final int INVITE_USER = 2;

    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    private String eventID;
    /**
     * Current event. Detail loads and cancel results replace it whole, attendance results patch
     * selected fields, and most click handlers read it when clicked, assuming it has been set by
     * then.
     */
    private JMEvent jmEvent;
    /**
     * Status block of the last detail load; its systime, in seconds, gates the attendance buttons
     * and several menu entries, and optionsMenu does nothing while it is null, for example when
     * the intent supplied no JMStatus.
     */
    private JMStatus jmStatus;
    /**
     * Entries currently offered by the More menu, rebuilt by optionsMenu; selectId maps a tapped
     * index back to an entry by reference, so this list must stay as MMAlert showed it.
     */
    private List<AlertItem> moreTtems = new ArrayList<>();

    private SnsFragment mSnsList;

    private MenuItem moreItem;
    private MenuItem detailItem;

    /**
     * Reference time in milliseconds for DateTimeHelper.getTimeDescription; it starts as device
     * time and is replaced by server time (systime * 1000) after each successful fresh detail
     * load.
     */
    private long systime = System.currentTimeMillis();
    /**
     * Set from the intent or the SIGN_QRCODE result; confirmationCheckIn clears it, so one request
     * triggers QR-code check-in only once.
     */
    private boolean isQrcodeSign = false;//是否扫描二维码

    //Head View
    private View headView;
    private ImageView hImageViewAvatar;
    private ImageView hSendImageViewAvatar;
    private ImageView hImageViewStatus;
    private ImageView hImageViewTheme;
    private TextView hTextViewStatus;
    private TextView hTextViewName;
    private TextView hTextViewAgenda;
    private LinearLayout hLayoutBody;
    private RelativeLayout hLayoutFiles;
    private RelativeLayout hLayoutMoreFile;
    private TextView hTextViewMoreFile;
    private TextView textViewEventDateValue;
    private TextView textViewEventDateValue2;
    private TextView hTextViewAddress;
    private TextView hTextViewDate;
    private View participantsClick;
    private View hLayoutParticipants;
    private LinearLayout hLinearLayoutParticipants;
    private TextView hTextViewParticipants;
    private TextView textViewEmpty;
    private View hLayoutOperating;
    private TextView hTextViewDeadline;
    private View hOperatingDisable;
    private View hLayoutParticipate;
    private View hLayoutNotToParticipate;
    private View hLayoutTentative;
    private TextView hTextViewParticipate;
    private TextView hTextViewNotToParticipate;
    private TextView hTextViewTentative;
    private RatingBar hRatingBar;
    private View hViewRatingbarClick;
    private View hLayoutCheckIn;
    private TextView textViewCheckIn;
    private TextView textViewCheckInSucess;
    private TextView textViewCheckInNumber;
    private RelativeLayout hLayoutSendSns;

    /**
     * View id of the last attendance action recorded by operClick; the retry button in
     * operatingFailed passes it back to operClick.
     */
    private int operID;
    private String operatingStr;
    /**
     * Action string of the last operClick call, one of join, reject or pending; operatingCallback
     * checks for join before showing the last-place dialog.
     */
    private String str_type;

    /**
     * True when a check-in may be sent. The location listener sets it from the distance test, and
     * setHeadData forces it true when the event address is not geographic; the check-in button and
     * qrcodeSign both read it.
     */
    private boolean isCheckIn = false;

    /**
     * Device position built by the location listener and sent with every check-in request; it
     * stays null until the first successful fix.
     */
    private JMAddress jmAddress;
    private LocationHelper mLocationHelper = new LocationHelper();
    /**
     * Created lazily in setHeadData the first time check-in needs a position, and stopped and
     * released in onDestroy; the null check in setHeadData stops repeated redraws from starting a
     * second client.
     */
    private AMapLocationClient locationClient;
    /**
     * From the AllData extra; onCreate skips the network load and draws from the extras only when
     * this is true and an event object was passed.
     */
    private boolean isAllData = false;


    /**
     * Main-thread handler used to post the delayed timeline setup in onCreate.
     */
    Handler handler = new Handler();

    /**
     * Receives AMap location updates for check-in. A fix with error code 0 updates jmAddress and,
     * for a geo event address, compares LocationHelper.getDistance with sign_range: below it the
     * check-in button gets the opaque color and isCheckIn becomes true, otherwise the same RGB
     * with alpha 0x66 and false. Example: sign_range 200 with distance 150 enables check-in,
     * distance 250 disables it. Any nonzero error code also disables it; a null location changes
     * nothing.
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {

            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == 0) {
                    //获取位置信息
                    int type = aMapLocation.getLocationType();
                    double latitude = aMapLocation.getLatitude();
                    double longitude = aMapLocation.getLongitude();
                    float f = aMapLocation.getAccuracy();

                    // jmAddress is created once with type geo; later fixes only overwrite its
                    // coordinates.
                    if (jmAddress == null) {
                        jmAddress = new JMAddress();
                        jmAddress.type = "geo";
                    }

                    jmAddress.latitude = latitude;
                    jmAddress.longitude = longitude;

                    double distance = 0.0;
                    // Distance is only compared against a geo event address; for any other address
                    // isCheckIn keeps whatever setHeadData set.
                    if (jmEvent.address != null && jmEvent.address.type.equals("geo")) {

                        distance = LocationHelper.getDistance(jmAddress, jmEvent.address);
                        if (distance < jmEvent.sign_range) {
                            if (textViewCheckIn != null) {
                                textViewCheckIn.setBackgroundColor(0xff157efb);
                            }
                            isCheckIn = true;

                        } else {
                            if (textViewCheckIn != null) {
                                textViewCheckIn.setBackgroundColor(0x66157EFB);
                            }
                            isCheckIn = false;

                        }
                        Lg.d("distance--->" + distance);
                        Lg.d("jmEvent.sign_range--->" + jmEvent.sign_range);
                    }
                    Lg.d("\ntype:" + type + "\nlatitude:" + latitude + "\nLongitude :" + longitude +
                            "\nf:" + f);

                } else {
                    //定位失败
                    Lg.d("AmapError--->location Error, ErrCode:"
                            + aMapLocation.getErrorCode() + ", errInfo:"
                            + aMapLocation.getErrorInfo());
                    if (textViewCheckIn != null) {
                        textViewCheckIn.setBackgroundColor(0x66157EFB);
                    }
                    isCheckIn = false;
                }
            }
        }
    };

    /**
     * Reads the event, or only its id, from the intent; when neither yields an id, only the log
     * line runs and no toolbar, header or timeline is set up. Otherwise it builds the header, the
     * menu entries and the timeline fragment, then either draws from the extras or requests the
     * details.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);

        // An event object passed as JMEvent takes priority; JMEventID is consulted only when no
        // object was passed.
        jmEvent = (JMEvent) getIntent().getSerializableExtra("JMEvent");
        isAllData = getIntent().getBooleanExtra("AllData", isAllData);
        isQrcodeSign = getIntent().getBooleanExtra(ACTIVITY_EXTRA_QRCODE_SIGN, isQrcodeSign);

        if (jmEvent == null) {
            eventID = getIntent().getStringExtra("JMEventID");
        } else {
            eventID = jmEvent.id;
        }

        if (eventID == null) {
            Lg.d("EventsError! eventID is null!");
        } else {

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle(R.string.app_event_title);

            // initHeadView already calls setHeadData, before the AlertItems below exist; this
            // works because jmStatus is still null here, so optionsMenu returns before touching
            // them.
            initHeadView();
            // selectId compares menu entries by reference, so each entry is created once here and
            // the same instances are reused by every optionsMenu rebuild.
            alertItemInviteUsers = new AlertItem(getApplicationContext(), R.string.event_invite_user, 1);
            alertItemSignQRCode = new AlertItem(getApplicationContext(), R.string.event_sign_qr_code, 1);
            alertItemShare = new AlertItem(getApplicationContext(), R.string.event_more_share, 1);
            alertItemDelete = new AlertItem(getApplicationContext(), R.string.event_more_delete, 1, R.color.event_red);
            alertItemCancelEvent = new AlertItem(getApplicationContext(), R.string.event_more_cancel_event, 1, R.color.event_red);
            alertItemCancel = new AlertItem(getApplicationContext(), R.string.event_more_cancel, -1);

            alertItemParticipate = new AlertItem(getApplicationContext(), R.string.event_participate, 1);
            alertItemDoNotParticipate = new AlertItem(getApplicationContext(), R.string.event_do_not_participate, 1);
            alertItemTentative = new AlertItem(getApplicationContext(), R.string.event_tentative, 1);


            // The header is added as the fragment's first list header, so the event details scroll
            // together with the timeline below them.
            mSnsList = (SnsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
            mSnsList.addHeaderView(0, headView);

            mSnsList.canShowEmptyViewOnNoData = false;
            mSnsList.app_type = 8;
            // The timeline URL for this event (app_type events, app_id eventID, 20 items per
            // request) is set after 1.5 s and the refresh hook after 3 s, so the URL is always in
            // place before pull-to-refresh is routed to refreshEvents.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSnsList.setAppURL("/api2/as/apptimeline?count=20&app_type=events&app_id=" + eventID, 5);

                }
            }, 1500);


            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSnsList.setFragmentRefresh(refresh);
                }
            }, 3000);
            // With full data in the extras the header is drawn from them, including the passed
            // JMStatus; in every other case details are fetched and drawn by
            // eventDetailWrapBaseReqCallback.
            if (!isAllData || jmEvent == null) {
                refreshEvents();
            } else {
                jmStatus = (JMStatus) getIntent().getSerializableExtra("JMStatus");
                setHeadData();
            }
        }
    }

    /**
     * Bus message asking this screen to reload; it is delivered on the main thread because the
     * reload ends in view updates.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(RefreshEvent.RefreshEventActivity event) {
        refreshEvents();
    }

    /**
     * Covers the whole content view with the no-data page carrying the no-authority message; the
     * finish button is its only way out and closes the activity.
     */
    public void no_permissions() {

        ViewGroup mRootView = (ViewGroup) findViewById(android.R.id.content);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View mDetailView = inflater.inflate(R.layout.page_data_null, null);
        // An empty click listener still makes the overlay clickable, so taps are consumed by it
        // instead of reaching the header and timeline underneath.
        mDetailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mDetailView.findViewById(R.id.textView_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        TextView textView_msg = (TextView) mDetailView.findViewById(R.id.textView_msg);

        textView_msg.setText(R.string.event_no_authority);

        mRootView.addView(mDetailView);
    }

    /**
     * 初始化HeadView
     */
    private void initHeadView() {
        // Inflates the header and binds each view once; the listeners read jmEvent at click time
        // rather than bind time, so they always act on whatever the latest load stored.
        headView = View.inflate(this, R.layout.event_head_view, null);

        hLayoutSendSns = (RelativeLayout) headView.findViewById(R.id.textView_send_sns);
        hSendImageViewAvatar = (ImageView) headView.findViewById(R.id.imageViewAvatar);
        hImageViewTheme = (ImageView) headView.findViewById(R.id.imageView_theme);
        hImageViewAvatar = (ImageView) headView.findViewById(R.id.imageView_avatar);
        hTextViewName = (TextView) headView.findViewById(R.id.textView_name);
        hTextViewAgenda = (TextView) headView.findViewById(R.id.textView_agenda);
        hLayoutBody = (LinearLayout) headView.findViewById(R.id.layout_body);
        hLayoutFiles = (RelativeLayout) headView.findViewById(R.id.layout_files);
        hLayoutMoreFile = (RelativeLayout) headView.findViewById(R.id.layout_more_file);
        hTextViewMoreFile = (TextView) headView.findViewById(R.id.textView_more_file);
        hImageViewStatus = (ImageView) headView.findViewById(R.id.imageView_status);
        participantsClick = headView.findViewById(R.id.participants_click);

        hTextViewStatus = (TextView) headView.findViewById(R.id.textView_status);
        textViewEventDateValue = (TextView) headView.findViewById(R.id.textView_event_date_value);
        textViewEventDateValue2 = (TextView) headView.findViewById(R.id.textView_event_date_value2);
        hTextViewAddress = (TextView) headView.findViewById(R.id.textView_address);
        hTextViewDate = (TextView) headView.findViewById(R.id.textView_date);
        hLayoutParticipants = headView.findViewById(R.id.layout_participants);
        hLinearLayoutParticipants = (LinearLayout) headView.findViewById(R.id.linearLayout_participants);
        hTextViewParticipants = (TextView) headView.findViewById(R.id.textView_participants);
        hLayoutOperating = headView.findViewById(R.id.layout_operating);
        textViewEmpty = (TextView) headView.findViewById(R.id.textView_empty);
        hTextViewDeadline = (TextView) headView.findViewById(R.id.textView_deadline);
        hOperatingDisable = headView.findViewById(R.id.operating_disable);
        hLayoutParticipate = headView.findViewById(R.id.layout_participate);
        hTextViewParticipate = (TextView) headView.findViewById(R.id.textView_participate);
        hLayoutNotToParticipate = headView.findViewById(R.id.layout_not_to_participate);
        hTextViewNotToParticipate = (TextView) headView.findViewById(R.id.textView_not_to_participate);
        hLayoutTentative = headView.findViewById(R.id.layout_tentative);
        hTextViewTentative = (TextView) headView.findViewById(R.id.textView_tentative);
        hRatingBar = (RatingBar) headView.findViewById(R.id.ratingBar);
        hViewRatingbarClick = headView.findViewById(R.id.view_ratingbar_click);
        hLayoutCheckIn = headView.findViewById(R.id.layout_check_in);
        textViewCheckIn = (TextView) headView.findViewById(R.id.textView_check_in);
        textViewCheckInSucess = (TextView) headView.findViewById(R.id.textView_check_in_sucess);
        textViewCheckInNumber = (TextView) headView.findViewById(R.id.textView_check_in_number);

        // The three attendance buttons and the check-in button share operatingClick, which tells
        // them apart by view id.
        hTextViewParticipate.setOnClickListener(operatingClick);
        hTextViewNotToParticipate.setOnClickListener(operatingClick);
        hTextViewTentative.setOnClickListener(operatingClick);
        textViewCheckIn.setOnClickListener(operatingClick);

        hViewRatingbarClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EvaluationHelper.startEventsEvaluation(EventActivity.this, jmEvent);
            }
        });

        hLayoutSendSns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EventActivity.this, SnsPostActivity.class);
                intent.putExtra("OpenType", 15);
                intent.putExtra("app_id", jmEvent.id);
                startActivity(intent);
            }
        });
        // Opens the signed-in user list only when at least one signed user exists; otherwise the
        // tap does nothing.
        textViewCheckInNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jmEvent.sign_users != null && jmEvent.sign_users.size() > 0) {
                    Intent intent = new Intent(EventActivity.this, SigninUserListActivity.class);
                    intent.putExtra("SigninUsers", jmEvent.sign_users);
                    startActivity(intent);
                }
            }
        });
        hTextViewMoreFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EventActivity.this, EventFileListActivity.class);
                intent.putExtra("FileList", jmEvent.attachments);
                startActivity(intent);
            }
        });
        // The participants row and the separate participants click area both open
        // AttendanceConfirmationActivity with the current event.
        hLayoutParticipants.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EventActivity.this, AttendanceConfirmationActivity.class);
                intent.putExtra("JMEvent", jmEvent);
                startActivity(intent);
            }
        });
        participantsClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EventActivity.this, AttendanceConfirmationActivity.class);
                intent.putExtra("JMEvent", jmEvent);
                startActivity(intent);
            }
        });
        // The agenda screen opens only when the agenda is non-empty; an empty agenda ignores the
        // tap.
        hTextViewAgenda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!StringUtils.isEmpty(jmEvent.agenda)) {

                    Intent intent = new Intent(EventActivity.this, EventAgendaActivity.class);
                    intent.putExtra("EventDescription", jmEvent.agenda);
                    startActivity(intent);
                }
            }
        });
        // Only a geo address carries coordinates, so other addresses ignore the tap; the address
        // is copied into a JMGeography, the type MapShowActivity receives.
        hTextViewAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (jmEvent != null && jmEvent.address != null && jmEvent.address.type.equals("geo")) {
                    JMGeography geo = new JMGeography();
                    geo.latitude = jmEvent.address.latitude;
                    geo.longitude = jmEvent.address.longitude;
                    geo.name = jmEvent.address.name;

                    Intent intent = new Intent(EventActivity.this, MapShowActivity.class);
                    intent.putExtra("SharedLocation", geo);
                    startActivity(intent);
                }
            }
        });
        // Draws whatever jmEvent holds now; when only an id was passed it is still null, so
        // nothing is drawn until the detail load arrives.
        setHeadData();
    }

    /**
     * Head数据层
     */
    private void setHeadData() {


        // Skipped entirely while jmEvent is null. Called after every load and update, so each
        // section is hidden or reset first and then re-enabled from the current event and
        // jmStatus.
        if (jmEvent != null) {
            // Any fractional rating is shown as the half star above its whole part: rate 3.2 or
            // 3.7 gives 3.5, while exactly 3.0 stays 3.
            int rating = (int) jmEvent.rate;
            float rate = 0f;
            if ((jmEvent.rate - rating) > 0f) {
                rate = rating + 0.5f;
            } else {
                rate = rating;
            }
            hRatingBar.setRating(rate);

            if (jmEvent.creator != null) {
                ImageManager.setImageToView(helper.getFullUrl(jmEvent.creator.avatar.avatar_l), hImageViewAvatar, R.drawable.default_avatar,
                        helper.getLayoutSize(hImageViewAvatar),true);
            }


            // The avatar beside the post row is the signed-in user's own, drawn only when the
            // event has a creator.
            if (jmEvent.creator != null) {
                ImageManager.setImageToView(helper.getFullUrl(helper.getUser().avatar.avatar_l), hSendImageViewAvatar, R.drawable.default_avatar,
                        helper.getLayoutSize(hSendImageViewAvatar),true);
            }

            ImageManager.setImageToView(helper.getFullUrl(jmEvent.logo), hImageViewTheme, R.drawable.default_gray_back,
                    helper.getLayoutSize(hImageViewTheme),true);

            // A geo address gets a map icon on its right, matching the tap-to-map listener bound
            // in initHeadView.
            if (jmEvent.address != null && jmEvent.address.type.equals("geo")) {
                hTextViewAddress.setCompoundDrawablesWithIntrinsicBounds(R.drawable.event_list_address_icon, 0, R.drawable.event_map_view_icon, 0);
            }

            hTextViewName.setText(jmEvent.name);

            if (!StringUtils.isEmpty(jmEvent.agenda)) {
                hTextViewAgenda.setText(jmEvent.agenda);
            }

            // Only the first attachment is shown inline. With several, the more row shows the
            // remaining count, e.g. 4 attachments format the message with 3, and its tap opens
            // EventFileListActivity with the full list.
            if (jmEvent.attachments != null && jmEvent.attachments.size() > 0) {
                hLayoutFiles.setVisibility(View.VISIBLE);
                if (jmEvent.attachments.size() == 1) {
                    hLayoutMoreFile.setVisibility(View.GONE);
                } else if (jmEvent.attachments.size() > 1) {
                    hLayoutMoreFile.setVisibility(View.VISIBLE);
                    String s = getString(R.string.gen_more_file_msg);
                    s = String.format(s, jmEvent.attachments.size() - 1);
                    hTextViewMoreFile.setText(s);
                }
                ImageView imageView = (ImageView) hLayoutFiles.findViewById(R.id.imageview);
                TextView textViewName = (TextView) hLayoutFiles.findViewById(R.id.text_name);
                TextView textViewSize = (TextView) hLayoutFiles.findViewById(R.id.textView_file_size);
                final JMAttachment att = jmEvent.attachments.get(0);
                // An image attachment shows its server preview when one exists; without a preview,
                // only an attachment whose getFile_type_enum is -10 is loaded from its local url.
                if ("jw_n_image".equals(att.file_type)) {//如果缩略图有，就取缩略图，否则因获取不到缩略图取 本地图
                    if (att.preview != null) {
                        helper.setImageToView(4, att.preview.url, imageView, 0, helper.getLayoutSize(imageView));
                    } else if (att.getFile_type_enum() == -10) {
                        helper.setLocalImageToView(4, att.url, imageView, helper.getLayoutSize(imageView));
                    }
                } else {
                    // Some extensions match exactly, while doc, ppt and xls use contains, so docx
                    // or pptx get the same icons; unknown extensions keep the generic icon, and a
                    // null ext_name leaves the ImageView as it was.
                    if (att.ext_name != null) {
                        String ext = att.ext_name;
                        int icon = R.drawable.file_not_know_icon_r;
                        if ("ai".equals(ext)) {
                            icon = R.drawable.file_ai_icon;
                        } else if (ext.contains("doc")) {
                            icon = R.drawable.file_doc_icon;
                        } else if ("gif".equals(ext)) {
                            icon = R.drawable.file_gif_icon;
                        } else if ("mp3".equals(ext)) {
                            icon = R.drawable.file_mp3_icon;
                        } else if ("pdf".equals(ext)) {
                            icon = R.drawable.file_pdf_icon;
                        } else if (ext.contains("ppt")) {
                            icon = R.drawable.file_ppt_icon;
                        } else if ("psd".equals(ext)) {
                            icon = R.drawable.file_psd_icon;
                        } else if (ext.contains("xls")) {
                            icon = R.drawable.file_xls_icon;
                        } else if ("zip".equals(ext)) {
                            icon = R.drawable.file_zip_icon;
                        } else if ("mp4".equals(ext)) {
                            icon = R.drawable.file_mp4_icon;
                        }
                        imageView.setImageResource(icon);
                    }
                }

                // The shown name gains the extension only when ext_name exists, e.g. name report
                // with ext_name pdf shows report.pdf.
                String s = att.name;
                if (att.ext_name != null) {
                    s = att.name + "." + att.ext_name;
                }
                textViewName.setText(s);

                // Size is shown in kilobytes truncated to one decimal: 2560 bytes give 2.5 and
                // 1500 bytes give 1.4648, then 14 after the int cast, so 1.4.
                float f = (float) ((int) (att.file_size / 1024.0f * 10)) / 10;
                textViewSize.setText(f + "kb");

                // The inline attachment opens PhotoBrowserActivity with a one-element list holding
                // only that attachment, whatever its file type.
                hLayoutFiles.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ArrayList<JMAttachment> fileList = new ArrayList<>();
                        fileList.add(att);
                        Intent pintent = new Intent(EventActivity.this, PhotoBrowserActivity.class);
                        pintent.putExtra("AttachmentList", fileList);
                        String s = getResources().getString(R.string.chat_photo_list_title);
                        pintent.putExtra("PhotoListTitle", s);
                        startActivity(pintent);

                    }
                });

            } else {
                hLayoutFiles.setVisibility(View.GONE);
                hLayoutMoreFile.setVisibility(View.GONE);
            }

            if (jmEvent.address != null) {
                hTextViewAddress.setText(jmEvent.address.address);
            }


            // start_at and end_at are in seconds; they are scaled to milliseconds for TimeUtil and
            // DateTimeHelper.
            long startTime = jmEvent.start_at * 1000L;
            long endTime = jmEvent.end_at * 1000L;

            String start_date = TimeUtil.fromatMillisecond("yyyy/MM/dd", startTime);
            String start_stime = TimeUtil.fromatMillisecond("HH:mm", startTime);

            String end_date = TimeUtil.fromatMillisecond("yyyy/MM/dd", endTime);
            String end_time = TimeUtil.fromatMillisecond("HH:mm", endTime);
            String str;
            // On the same calendar day the date is printed once, as D 09:00~11:30; across days
            // both dates appear, as D1 09:00~D2 18:00.
            if (start_date.equals(end_date)) {
                str = start_date + " " + start_stime + "~" + end_time;
            } else {
                str = start_date + " " + start_stime + "~" + end_date + " " + end_time;
            }
            // The descriptive text compares the event span with systime, which is device time
            // until a fresh detail load replaces it.
            String des = DateTimeHelper.getTimeDescription(this, systime, startTime, endTime);

            // The values are stored back in seconds, the unit the check-in block further down
            // reads with start_at * 1000L.
            jmEvent.start_at = (int) (startTime / 1000);
            jmEvent.end_at = (int) (endTime / 1000);

            textViewEventDateValue.setText(des);
            textViewEventDateValue2.setText(str);

            /******参与人数列表******/
            hLinearLayoutParticipants.removeAllViews();
            // Avatars are rebuilt each call. number counts avatars added across joined, rejected
            // and pending users, and every loop breaks once it passes 2, so at most three appear,
            // joiners first: 5 joiners give three joiner avatars and the later loops break at
            // once; 1 joiner and 4 rejecters give one joiner and two rejecters.
            int number = 0;

            if (jmEvent.join_users != null) {
                for (int i = 0; i < jmEvent.join_users.size(); i++, number++) {
                    if (number > 2) {
                        break;
                    }
                    View view = View.inflate(this, R.layout.item_avatar, null);
                    ImageView imageView = (ImageView) view.findViewById(R.id.imageView_avatar);

                    JMUser user = jmEvent.join_users.get(i);

                    ImageManager.setImageToView(helper.getFullUrl(user.avatar.avatar_l), imageView, R.drawable.default_avatar,
                            helper.getLayoutSize(imageView),true);

                    hLinearLayoutParticipants.addView(view);
                }
            }

            // After the first loop number is at most 3, so the per-item break inside each loop is
            // what caps the avatar count.
            if (number < 10) {

                if (jmEvent.reject_users != null) {
                    for (int i = 0; i < jmEvent.reject_users.size(); i++, number++) {
                        if (number > 2) {
                            break;
                        }

                        View view = View.inflate(this, R.layout.item_avatar, null);
                        ImageView imageView = (ImageView) view.findViewById(R.id.imageView_avatar);

                        JMUser user = jmEvent.reject_users.get(i);

                        ImageManager.setImageToView(helper.getFullUrl(user.avatar.avatar_l), imageView, R.drawable.default_avatar,
                                helper.getLayoutSize(imageView), true);

                        hLinearLayoutParticipants.addView(view);
                    }
                }
            }
            if (number < 10) {
                if (jmEvent.pending_users != null) {
                    for (int i = 0; i < jmEvent.pending_users.size(); i++, number++) {
                        if (number > 2) {
                            break;
                        }

                        View view = View.inflate(this, R.layout.item_avatar, null);
                        ImageView imageView = (ImageView) view.findViewById(R.id.imageView_avatar);

                        JMUser user = jmEvent.pending_users.get(i);

                        ImageManager.setImageToView(helper.getFullUrl(user.avatar.avatar_l), imageView, R.drawable.default_avatar,
                                helper.getLayoutSize(imageView), true);

                        hLinearLayoutParticipants.addView(view);
                    }
                }
            }
            /***更新剩余人数信息***/
            if (jmEvent.num_limit > 0) {
                // With a participant limit and places left, the text shows surplus_num; when full,
                // or without a limit, it shows join_num + reject_num + pending_num, or nothing
                // when that sum is 0. Example: limit 30 with 5 left shows 5; limit 30 with none
                // left and 20, 6 and 4 responses shows 30.
                if (jmEvent.surplus_num > 0) {
                    String s = getString(R.string.event_there_several_places);
                    s = String.format(s, jmEvent.surplus_num);
                    hTextViewParticipants.setText(s);
                } else {
                    int num = jmEvent.join_num + jmEvent.reject_num + jmEvent.pending_num;
                    if (num > 0) {
                        String s = getString(R.string.event_surplus_participants);
                        s = String.format(s, num);
                        hTextViewParticipants.setText(s);
                    } else {
                        hTextViewParticipants.setText("");
                    }
                }
            } else {
                int num = jmEvent.join_num + jmEvent.reject_num + jmEvent.pending_num;
                if (num > 0) {
                    String s = getString(R.string.event_surplus_participants);
                    s = String.format(s, num);
                    hTextViewParticipants.setText(s);
                } else {
                    hTextViewParticipants.setText("");
                }
            }
            // The empty hint depends on avatars actually drawn, so it appears only when all three
            // user lists are null or empty.
            if (number == 0) {
                textViewEmpty.setText(R.string.event_unattended);
            } else {
                textViewEmpty.setText("");
            }
            // Status 4 takes precedence over the full badge; the full badge needs a nonzero limit
            // and no surplus places.
            if (jmEvent.status == 4) {
                hImageViewStatus.setVisibility(View.VISIBLE);
                hImageViewStatus.setImageResource(R.drawable.event_cancelled_icon);
            } else if (jmEvent.num_limit != 0 && jmEvent.surplus_num == 0) {
                hImageViewStatus.setVisibility(View.VISIBLE);
                hImageViewStatus.setImageResource(R.drawable.event_has_been_full_icon);
            } else {
                hImageViewStatus.setVisibility(View.GONE);
            }

            // Check-in, operating and deadline sections start hidden on every call; only the
            // blocks below turn them back on.
            hLayoutCheckIn.setVisibility(View.GONE);

            hLayoutOperating.setVisibility(View.GONE);
            hTextViewDeadline.setVisibility(View.GONE);
            // apply_end_at is in seconds, hence fromatSecond; the deadline text is set even while
            // it stays hidden.
            String sDeadline = String.format(getString(R.string.event_deadline_des), TimeUtil.fromatSecond("yyyy/MM/dd HH:mm", (int) jmEvent.apply_end_at));
            hTextViewDeadline.setText(sDeadline);

            // Same condition under which operatingClick skips its confirmation dialog; in that
            // case this view is shown over the attendance buttons.
            if (jmEvent.join_flag == 1 && "custom".equals(jmEvent.share_type)) {
                hOperatingDisable.setVisibility(View.VISIBLE);
            } else {
                hOperatingDisable.setVisibility(View.GONE);
            }

            // The check-in count is blank and loses its drawable only for role 0 with sign_flag 0;
            // every other combination shows sign_num.
            if (jmEvent.role == 0 && jmEvent.sign_flag == 0) {
                textViewCheckInNumber.setText("");
                textViewCheckInNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {

                String s = getString(R.string.event_check_in_num);
                s = String.format(s, jmEvent.sign_num);
                textViewCheckInNumber.setText(s);
            }

            /***更新参和状态***/
            if (jmEvent.status != 4 && jmStatus != null) {
                // Attendance controls need a loaded jmStatus and a status other than 4. They
                // appear only while server systime is before apply_end_at, with all three buttons
                // reset and the current is_join choice drawn filled; a limited event with no
                // surplus places hides them again.
                Lg.d("jmStatus.systime--->" + jmStatus.systime);
                if (jmStatus.systime < jmEvent.apply_end_at) {
                    hLayoutOperating.setVisibility(View.VISIBLE);
                    hTextViewDeadline.setVisibility(View.VISIBLE);
                    resetButtonColor();
                    if (jmEvent.is_join != 0) {
                        if (jmEvent.is_join == 1) {
                            operatingStr = getString(R.string.event_prompt_1);
                            hTextViewParticipate.setBackgroundColor(getResources().getColor(R.color.event_blue));
                            hTextViewParticipate.setTextColor(Color.WHITE);
                        } else if (jmEvent.is_join == 2) {
                            operatingStr = getString(R.string.event_prompt_2);
                            hTextViewNotToParticipate.setBackgroundColor(getResources().getColor(R.color.event_red));
                            hTextViewNotToParticipate.setTextColor(Color.WHITE);
                        } else if (jmEvent.is_join == 3) {
                            operatingStr = getString(R.string.event_prompt_3);
                            hTextViewTentative.setBackgroundColor(getResources().getColor(R.color.event_yellow));
                            hTextViewTentative.setTextColor(Color.WHITE);
                        }
                    }
                    if (jmEvent.num_limit > 0 && jmEvent.surplus_num == 0) {
                        hLayoutOperating.setVisibility(View.GONE);
                        hTextViewDeadline.setVisibility(View.GONE);
                    }
                }

                // For a participant (is_join 1) in status 2, check-in replaces the attendance
                // controls. Unsigned with a geo address: location starts once and the button
                // shows, its state set by the listener. Unsigned with any other address: isCheckIn
                // is forced true and the QR-code hint replaces the button. Already signed: the
                // success text shows.
                if (jmEvent.is_join == 1) {

                    long sgTime = jmEvent.start_at * 1000L;
                    long ensgTime = jmStatus.systime * 1000L;
                    String tp = "yyyy/MM/dd";
                    String sStartTime = TimeUtil.fromatMillisecond(tp, sgTime);
                    String sEndTime = TimeUtil.fromatMillisecond(tp, ensgTime);

                    if (jmEvent.status == 2 && jmEvent.status != 3) {
                        if (jmEvent.is_sign == 0) {
                            hLayoutOperating.setVisibility(View.GONE);
                            hTextViewDeadline.setVisibility(View.GONE);
                            hLayoutCheckIn.setVisibility(View.VISIBLE);
                            textViewCheckInSucess.setVisibility(View.GONE);

                            if (jmEvent.address != null && jmEvent.address.type.equals("geo")) {
                                if (locationClient == null) {
                                    locationClient = mLocationHelper.positioning(getApplicationContext(), locationListener, false);
                                }
                                textViewCheckIn.setVisibility(View.VISIBLE);
                            } else {
                                textViewCheckIn.setVisibility(View.GONE);
                                isCheckIn = true;

                                textViewCheckInSucess.setVisibility(View.VISIBLE);
                                textViewCheckInSucess.setText(R.string.event_sign_qrcode);
                                textViewCheckInSucess.setTextColor(getResources().getColor(R.color.black_word));
                            }
                        } else if (jmEvent.is_sign == 1) {
                            hLayoutOperating.setVisibility(View.GONE);//hide Operating
                            hTextViewDeadline.setVisibility(View.GONE);//hide deadline

                            hLayoutCheckIn.setVisibility(View.VISIBLE);
                            textViewCheckIn.setVisibility(View.GONE);
                            textViewCheckInSucess.setVisibility(View.VISIBLE);
                            textViewCheckInSucess.setText(R.string.event_you_have_checked_in_successfully);
                            textViewCheckInSucess.setTextColor(getResources().getColor(R.color.event_red));
                        }

                    }
                }
            }

            // Status 3 with at least one check-in keeps the check-in row visible, hiding its parts
            // by role and sign_flag, and a user who never signed sees the sign-over message;
            // status 3 with no check-ins hides the row.
            if (jmEvent.status == 3 && jmEvent.sign_num > 0) {
                if (jmEvent.role != 0) {
                    hLayoutCheckIn.setVisibility(View.VISIBLE);
                    textViewCheckIn.setVisibility(View.GONE);
                    textViewCheckInSucess.setVisibility(View.INVISIBLE);
                } else if (jmEvent.sign_flag == 0) {
                    hLayoutCheckIn.setVisibility(View.VISIBLE);
                } else {
                    hLayoutCheckIn.setVisibility(View.VISIBLE);
                    textViewCheckIn.setVisibility(View.INVISIBLE);
                    textViewCheckInSucess.setVisibility(View.INVISIBLE);
                }


                if (jmEvent.is_sign == 0) {
                    textViewCheckInSucess.setVisibility(View.VISIBLE);
                    textViewCheckInSucess.setText(R.string.event_sign_over);
                    textViewCheckInSucess.setTextColor(getResources().getColor(R.color.black_word));
                }
            } else if (jmEvent.status == 3 && jmEvent.sign_num == 0) {
                hLayoutCheckIn.setVisibility(View.GONE);
            }

            // For any nonzero role, the timeline fragment gets setSticky with this event's id.
            if (jmEvent.role != 0 && mSnsList != null) {
                mSnsList.setSticky(true, jmEvent.id, 3);
            }

            // The participants row is hidden only for role 0 when attend_flag is 0.
            if (jmEvent.role == 0 && jmEvent.attend_flag == 0) {
                hLayoutParticipants.setVisibility(View.GONE);
            }

            // Status 1 gets a badge only once server systime has passed apply_end_at; status 2
            // always gets one; every other case hides it.
            if (jmEvent.status == 1 && jmStatus != null && jmStatus.systime > jmEvent.apply_end_at) {
                hTextViewStatus.setVisibility(View.VISIBLE);
                hTextViewStatus.setBackgroundColor(0xff333333);
                hTextViewStatus.setText(R.string.event_status_des_01);
            } else if (jmEvent.status == 2) {
                hTextViewStatus.setVisibility(View.VISIBLE);
                hTextViewStatus.setBackgroundColor(0xfff2bb16);
                hTextViewStatus.setText(R.string.event_status_des_02);
            } else {
                hTextViewStatus.setVisibility(View.GONE);
            }
            // Rebuilt last so the menu reflects the same jmEvent and jmStatus just drawn.
            optionsMenu();
        }
    }


    /**
     * 参与事件点击事件
     */
    View.OnClickListener operatingClick = new View.OnClickListener() {
        // Attendance taps choose a prompt, a confirm label and an action number 1 to 3 matching
        // is_join values. Check-in sends immediately when isCheckIn is true, or shows the retry
        // dialog when offline, and returns without any confirmation; when isCheckIn is false the
        // tap does nothing.
        @Override
        public void onClick(View v) {
            int titleOk = R.string.app_event_yes;
            String title = "";
            // This local shadows the operID field; it only holds 1 to 3 for comparison with
            // is_join, while the field is set later by operClick to the view id.
            int operID = -1;
            switch (v.getId()) {

                case R.id.textView_participate:
                    title = getString(R.string.event_prompt_1);
                    operID = 1;
                    break;
                case R.id.textView_not_to_participate:
                    title = getString(R.string.event_prompt_2);
                    titleOk = R.string.app_event_no;
                    operID = 2;
                    break;
                case R.id.textView_tentative:
                    title = getString(R.string.event_prompt_3);
                    operID = 3;
                    break;
                case R.id.textView_check_in:
                    if (isCheckIn) {
                        if (!NetHelper.checkNetwork(EventActivity.this, false)) {
                            checkInFailed();
                        } else {
                            EventReq.checkIn(EventActivity.this, jmEvent.id, jmAddress, signCallback);
                        }
                    }
                    return;
                default:
                    break;
            }

            // The confirmation appears only when the event is not locked (join_flag 1 with custom
            // share), the choice differs from the current is_join, and it is not a join on a full
            // limited event. Example: is_join 2 and tapping not-participate does nothing; limit 10
            // with no surplus and tapping participate does nothing.
            if ((jmEvent.join_flag != 1 || !"custom".equals(jmEvent.share_type)) && jmEvent.is_join != operID
                    && !(operID == 1 && jmEvent.num_limit > 0 && jmEvent.surplus_num == 0)) {
                operatingStr = title;
                AlertDialogPro.Builder builder = new AlertDialogPro.Builder(EventActivity.this);
                builder.setMessage(title)
                        .setPositiveButton(titleOk, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // 用户单击确定按钮
                                DialogUtil.waitingDialog(EventActivity.this);
                                // The view id goes to operClick, which maps it to the action
                                // string; the waiting dialog opened just before is closed in
                                // operatingCallback.onCompleted.
                                operClick(v.getId());
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), null)
                        .show();
            }

        }
    };

    /**
     * Loads event details. Both the cached and the fresh response replace jmEvent and jmStatus and
     * redraw when the status code is 0; only the fresh one updates systime, triggers a pending
     * QR-code check-in, or reports errors.
     */
    BaseReqCallback<EventDetailWrap> eventDetailWrapBaseReqCallback = new BaseReqCallback<EventDetailWrap>() {
        @Override
        public Class getWrapClass() {
            return EventDetailWrap.class;
        }

        @Override
        public boolean onCachBack(BaseWrap wrap) {
            if (wrap != null && wrap != null && wrap.jmStatus != null && wrap.jmStatus.code == 0) {
                EventDetailWrap ew = (EventDetailWrap) wrap;
                jmEvent = ew.jmEvent;
                jmStatus = ew.jmStatus;
                setHeadData();
            }
            return true;
        }

        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            if (wrap != null && wrap.jmStatus != null && wrap.jmStatus.code == 0) {
                EventDetailWrap ew = (EventDetailWrap) wrap;
                jmEvent = ew.jmEvent;
                jmStatus = ew.jmStatus;
                setHeadData();
                // setHeadData has already run for this response, so its time description used the
                // earlier systime; the server time is used from the next redraw on.
                systime = wrap.jmStatus.systime * 1000L;

                // A pending QR-code request waits for real details, because confirmationCheckIn
                // reads is_sign, status, creator and admins from jmEvent.
                if (isQrcodeSign) {
                    confirmationCheckIn();
                }
            } else if (wrap != null && wrap.errcode == 33009) {
                // errcode 33009 covers the screen with the no-authority page; any other
                // unsuccessful response shows the data-missing notice.
                no_permissions();
            } else {
                UIHelper.showDataIsNull(EventActivity.this);
            }

        }

        @Override
        public void onFailed(String str) {
            super.onFailed(str);
            Toast.makeText(EventActivity.this, R.string.app_request_failed, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
        }

    };

    /**
     * Result of a join, reject or pending request. On success only the attendance counts, limit,
     * surplus and user lists are copied into the existing jmEvent, keeping every other field, and
     * the header is redrawn.
     */
    BaseReqCallback<EventDetailWrap> operatingCallback = new BaseReqCallback<EventDetailWrap>() {
        @Override
        public Class getWrapClass() {
            return EventDetailWrap.class;
        }

        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            if (wrap != null) {

                if (wrap.errcode == 0) {
                    EventDetailWrap ew = (EventDetailWrap) wrap;
                    if (ew.jmStatus.code == 0) {
                        Toast.makeText(getApplicationContext(), R.string.event_successful_operation, Toast.LENGTH_SHORT).show();
                        jmEvent.is_join = ew.jmEvent.is_join;
                        jmEvent.join_num = ew.jmEvent.join_num;
                        jmEvent.reject_num = ew.jmEvent.reject_num;
                        jmEvent.pending_num = ew.jmEvent.pending_num;
                        jmEvent.num_limit = ew.jmEvent.num_limit;
                        jmEvent.surplus_num = ew.jmEvent.surplus_num;
                        jmEvent.join_users = ew.jmEvent.join_users;
                        jmEvent.reject_users = ew.jmEvent.reject_users;
                        jmEvent.pending_users = ew.jmEvent.pending_users;


                        // When this join took the last place (limit set, no surplus left), the
                        // last-participant dialog is shown before the redraw.
                        if ("join".equals(str_type) && jmEvent.num_limit != 0 && jmEvent.surplus_num == 0) {
                            DialogUtil.showLastParticipantDialog(EventActivity.this);
                        }

                        setHeadData();
                    } else {
                        Toast.makeText(EventActivity.this, ew.jmStatus.errmemo, Toast.LENGTH_SHORT).show();
                    }
                } else if (wrap.errcode == 33019) {
                    // 33019 shows the server's errmemo, 33015 and 33016 show their own strings,
                    // and any other error code opens the retry dialog.
                    Toast.makeText(EventActivity.this, wrap.errmemo, Toast.LENGTH_SHORT).show();
                } else if (wrap.errcode == 33015) {
                    Toast.makeText(EventActivity.this, R.string.event_error_33015, Toast.LENGTH_SHORT).show();
                } else if (wrap.errcode == 33016) {
                    Toast.makeText(EventActivity.this, R.string.event_error_33016, Toast.LENGTH_SHORT).show();
                } else {
                    operatingFailed();
                }
            }

        }

        @Override
        public void onFailed(String str) {
            super.onFailed(str);
            // The previous choice is cleared and all three buttons lose their highlight until the
            // next setHeadData redraws them.
            operatingStr = "";
            resetButtonColor();
            operatingFailed();

        }

        @Override
        public void onCompleted() {
            super.onCompleted();
            // Closes the waiting dialog for success and failure alike.
            DialogUtil.dismissDialog();
        }

    };

    /**
     * Result of a check-in. The helper is built per response with the current event; only errcode
     * 0 with status code 0 both shows success and reloads details, while 33018 shows the success
     * dialog without reloading.
     */
    BaseReqCallback<EventDetailWrap> signCallback = new BaseReqCallback<EventDetailWrap>() {
        @Override
        public Class getWrapClass() {
            return EventDetailWrap.class;
        }

        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            if (wrap != null) {
                EventCheckInHelper eventCheckInHelper = new EventCheckInHelper(EventActivity.this, jmEvent);
                if (wrap.errcode == 0) {
                    EventDetailWrap ew = (EventDetailWrap) wrap;
                    if (ew.jmStatus.code == 0) {
                        eventCheckInHelper.signInSucessDialog();
                        refreshEvents();
                    }
                } else if (wrap.errcode == 33017) {
                    eventCheckInHelper.signInErrorDialog(EventCheckInHelper.SIGN_ERROR_TYPE_33017);
                } else if (wrap.errcode == 33018) {
                    eventCheckInHelper.signInSucessDialog();
                } else if (wrap.errcode == 33019) {
                    eventCheckInHelper.signInErrorDialog(EventCheckInHelper.SIGN_ERROR_TYPE_33019);
                } else if (wrap.errcode == 33024) {
                    eventCheckInHelper.signInErrorDialog(EventCheckInHelper.SIGN_ERROR_TYPE_33024);
                } else {
                    checkInFailed();
                }

            }

        }

        @Override
        public void onFailed(String str) {
            super.onFailed(str);
            checkInFailed();
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
        }

    };

    private void operatingFailed() {
        // Retry passes the operID field, which holds the view id operClick recorded, so the same
        // action string is sent again.
        DialogUtil.showDialog(this, R.drawable.submission_failed_icon
                , getString(R.string.event_submission_failed)
                , getString(R.string.event_failed_msg)
                , getString(R.string.cancel)
                , getString(R.string.event_retry)
                , new MDialogListener() {
                    @Override
                    public void onDone() {
                        super.onDone();
                        operClick(operID);
                    }
                });
    }

    private void checkInFailed() {
        // Retry checks the network again; while still offline it re-opens this same dialog,
        // otherwise it resends the check-in with the current jmAddress.
        DialogUtil.showDialog(this, R.drawable.check_in_failed
                , getString(R.string.event_check_in_failed)
                , getString(R.string.event_failed_msg)
                , getString(R.string.cancel)
                , getString(R.string.event_retry)
                , new MDialogListener() {
                    @Override
                    public void onDone() {
                        super.onDone();
                        if (!NetHelper.checkNetwork(EventActivity.this, false)) {
                            checkInFailed();
                        } else {

                            EventReq.checkIn(EventActivity.this, jmEvent.id, jmAddress, signCallback);
                        }
                    }
                });
    }


    private void operClick(int id) {
        // Records the id for retries before mapping it to an action string; an id outside the
        // three buttons is recorded but sends nothing.
        operID = id;
        switch (id) {

            case R.id.textView_participate:
                str_type = "join";
                EventReq.operating(this, jmEvent.id, "join", operatingCallback);
                break;
            case R.id.textView_not_to_participate:
                str_type = "reject";

                EventReq.operating(this, jmEvent.id, "reject", operatingCallback);
                break;
            case R.id.textView_tentative:
                str_type = "pending";
                EventReq.operating(this, jmEvent.id, "pending", operatingCallback);
                break;
        }
    }

    /**
     * 重置参和按钮颜色
     */
    private void resetButtonColor() {
        // All three buttons return to white backgrounds with colored text; setHeadData then fills
        // the current choice.
        hTextViewParticipate.setBackgroundColor(Color.WHITE);
        hTextViewParticipate.setTextColor(getResources().getColor(R.color.event_blue));
        hTextViewNotToParticipate.setBackgroundColor(Color.WHITE);
        hTextViewNotToParticipate.setTextColor(getResources().getColor(R.color.event_red));
        hTextViewTentative.setBackgroundColor(Color.WHITE);
        hTextViewTentative.setTextColor(getResources().getColor(R.color.event_yellow));
    }

    /**
     * Pull-to-refresh in the timeline reloads the event details; the overload taking a JMStatus
     * does nothing.
     */
    SnsFragment.OnFragmentRefresh refresh = new SnsFragment.OnFragmentRefresh() {
        @Override
        public void refresh() {
            refreshEvents();
        }

        @Override
        public void refresh(JMStatus ms) {

        }
    };

    /**
     * Always loads by eventID, so it works even before any JMEvent exists; the result is handled
     * by eventDetailWrapBaseReqCallback.
     */
    private void refreshEvents() {
        EventReq.eventDetail(this, eventID, eventDetailWrapBaseReqCallback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home finishes the screen, detail opens EventDetailActivity with the current event, more
        // shows the entries optionsMenu built; other items go to the superclass.
        boolean bRet = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // 返回
                finish();
                break;
            case R.id.action_detail:
                Intent intent = new Intent(this, EventDetailActivity.class);
                intent.putExtra("JMEvent", jmEvent);
                startActivity(intent);
                break;
            case R.id.action_more:
                MMAlert.showAlert2(EventActivity.this, null, moreTtems, selectId, null);
                break;
            default:
                bRet = super.onOptionsItemSelected(item);
        }
        return bRet;
    }

    /**
     * 选择邀请用户
     */
    private void inviteUser() {
        // Builds the contact list for the invite selector: user-type entries of share_scope, the
        // creator and any admins, then removes the current user; ArrayList.remove drops only the
        // first equal entry.
        ArrayList<GlobalContact> userList = new ArrayList<GlobalContact>();

        for (GlobalContact contact : jmEvent.share_scope) {
            if ("jw_n_user".equals(contact.type)) {
                userList.add(contact);
            }
        }
        userList.add(GlobalContact.getContact(jmEvent.creator));
        if (jmEvent.admins != null && jmEvent.admins.size() > 0) {
            userList.addAll(GlobalContact.fromJMUsers(jmEvent.admins));
        }

        userList.remove(GlobalContact.getContact(helper.getUser()));
        // The selection comes back to onActivityResult under INVITE_USER.
        GlobalContactSelectorHelper.eventsInviteUser(this, INVITE_USER, userList);
    }

    /**
     * 分享
     */
    private void shareEvents() {
        final List<String> items = new ArrayList<String>();
        items.add(getString(R.string.webview_link_send_chat));
        items.add(getString(R.string.webview_link_send_sns));
        List<Integer> icons = new ArrayList<Integer>();
        icons.add(R.drawable.icon_yuexin);
        icons.add(R.drawable.mine_sns);
        MMAlert.showAlert(this, getString(R.string.person_home_share_qrcode), items, icons, new MMAlert.OnAlertSelectId() {
            @Override
            public void onClick(int whichButton) {
                // Index 0 picks a single contact under SELECT_SHARE_USER for chat sharing, index 1
                // forwards the event to the SNS post screen; other indexes are ignored.
                if (whichButton < items.size()) {
                    if (whichButton == 0) {
                        GlobalContactSelectorHelper.selectSingleUser(EventActivity.this, SELECT_SHARE_USER, R.string.select_roster_title, false);
                    } else if (whichButton == 1) {
                        Intent intent = new Intent(EventActivity.this, SnsForwardActivity.class);
                        intent.putExtra("JMEvent", jmEvent);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * 取消事件
     */
    private void cancelEvent() {
        // Shows a custom dialog asking for a reason. Done with an empty or blank reason does
        // nothing and leaves the dialog open; a non-empty reason closes it, shows the waiting
        // dialog and sends the cancel request.
        View dialog = View.inflate(this, R.layout.dialog_cancel_event, null);
        final EditText editText = (EditText) dialog.findViewById(R.id.editText_the_reason);
        TextView cancel = (TextView) dialog.findViewById(R.id.textView_cancel);
        TextView done = (TextView) dialog.findViewById(R.id.textView_done);

        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(this);
        final AlertDialogPro dialogPro = builder.create();
        dialogPro.setView(dialog);
        dialogPro.show();

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPro.dismiss();
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reason = editText.getText().toString().trim();
                if (!StringUtils.isEmpty(reason)) {
                    dialogPro.dismiss();
                    DialogUtil.waitingDialog(EventActivity.this);
                    EventReq.cancel(EventActivity.this, jmEvent.id, reason, cancelCallback);
                }
            }
        });

    }

    /**
     * 取消事件返回
     */
    BaseReqCallback<EventDetailWrap> cancelCallback = new BaseReqCallback<EventDetailWrap>() {
        @Override
        public Class getWrapClass() {
            return EventDetailWrap.class;
        }

        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            // On errcode 0 the returned event replaces jmEvent and the menu and header are rebuilt
            // from it; any other response or a request failure shows the cancel-failed toast.
            if (wrap != null && wrap.errcode == 0) {
                EventDetailWrap ew = (EventDetailWrap) wrap;
                Toast.makeText(getApplicationContext(), R.string.event_cancel_sucess, Toast.LENGTH_SHORT).show();
                jmEvent = ew.jmEvent;
                optionsMenu();
                setHeadData();
            } else {
                Toast.makeText(getApplicationContext(), R.string.event_cancel_faild, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onFailed(String str) {
            super.onFailed(str);
            Toast.makeText(getApplicationContext(), R.string.event_cancel_faild, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
            DialogUtil.dismissDialog();
        }

    };

    /**
     * 删除事件返回
     */
    BaseReqCallback<EventDetailWrap> deleteCallback = new BaseReqCallback<EventDetailWrap>() {
        @Override
        public Class getWrapClass() {
            return EventDetailWrap.class;
        }

        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            // Success closes the screen; a null response shows the generic failure, 33021 its own
            // string, and other codes the server's errmemo.
            if (wrap != null && wrap.errcode == 0) {
                EventDetailWrap ew = (EventDetailWrap) wrap;
                Toast.makeText(getApplicationContext(), R.string.event_delete_sucess, Toast.LENGTH_SHORT).show();
                finish();
            } else if (wrap == null) {
                Toast.makeText(getApplicationContext(), R.string.event_delete_faild, Toast.LENGTH_SHORT).show();
            } else if (wrap.errcode == 33021) {
                Toast.makeText(getApplicationContext(), R.string.event_error_33021, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), wrap.errmemo, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailed(String str) {
            super.onFailed(str);
            Toast.makeText(getApplicationContext(), R.string.event_delete_faild, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
            DialogUtil.dismissDialog();
        }

    };
    private void qrcodeSign() {
        // Check-in through EventCheckInHelper uses the current isCheckIn and jmAddress, both kept
        // up to date by the location listener and setHeadData.
        EventCheckInHelper eventCheckInHelper = new EventCheckInHelper(this, jmEvent);
        eventCheckInHelper.checkIn(isCheckIn, jmAddress);
    }

    private void confirmationCheckIn() {
        // Cleared first so one request runs once. Already signed shows the registered dialog;
        // status 2 for a user who is neither creator nor admin asks for confirmation first; every
        // other case checks in directly.
        isQrcodeSign = false;
        if (jmEvent.is_sign == 1) {
            EventCheckInHelper eventCheckInHelper = new EventCheckInHelper(this, jmEvent);
            eventCheckInHelper.registeredDialog();
        } else if (jmEvent.status == 2 && !jmEvent.creator.equals(helper.getUser()) &&
                (jmEvent.admins == null || !jmEvent.admins.contains(helper.getUser()))) {

            EventCheckInHelper eventCheckInHelper = new EventCheckInHelper(this, jmEvent);
            eventCheckInHelper.signInDialog(new MDialogListener() {
                @Override
                public void onDone() {
                    super.onDone();
                    qrcodeSign();
                }
            });
        } else {
            qrcodeSign();
        }

    }

    /**
     * Maps the tapped index back to its entry by reference. Cancel does nothing; the participation
     * entries call operClick directly, without the confirmation or waiting dialog the header
     * buttons use; the QR-code entry opens EventSignQrcodeActivity for a SIGN_QRCODE result.
     */
    MMAlert.OnAlertSelectId selectId = new MMAlert.OnAlertSelectId() {
        @Override
        public void onClick(int whichButton) {
            AlertItem alertItem = moreTtems.get(whichButton);
            if (alertItem == alertItemShare) {
                shareEvents();
            }else if(alertItem == alertItemDelete){
                new AlertDialogPro.Builder(EventActivity.this)
                        .setMessage(R.string.event_delete_confirmation)
                        .setPositiveButton(R.string.event_delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // 用户单击确定按钮
                                DialogUtil.waitingDialog(EventActivity.this);
                                EventReq.delete(EventActivity.this, jmEvent.id, deleteCallback);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), null)
                        .show();
            }else if(alertItem == alertItemCancel){

            }else if(alertItem == alertItemCancelEvent){
                cancelEvent();
            }else if(alertItem == alertItemParticipate){
                operClick(R.id.textView_participate);
            }else if(alertItem == alertItemDoNotParticipate){
                operClick(R.id.textView_not_to_participate);
            }else if(alertItem == alertItemTentative){
                operClick(R.id.textView_tentative);
            }else if(alertItem == alertItemInviteUsers){
                inviteUser();
            }else if(alertItem == alertItemSignQRCode){
                Intent intent = new Intent(EventActivity.this, EventSignQrcodeActivity.class);
                intent.putExtra("JMEvent", jmEvent);
                startActivityForResult(intent, SIGN_QRCODE);
            }
        }
    };
    /**
     * Created in onCreate once an event id is known, and compared by reference in selectId.
     */
    AlertItem  alertItemInviteUsers ;
    AlertItem  alertItemSignQRCode ;
    AlertItem  alertItemShare;
    AlertItem  alertItemDelete ;
    AlertItem  alertItemCancelEvent;
    AlertItem alertItemCancel;
    AlertItem alertItemParticipate;
    AlertItem alertItemDoNotParticipate;
    AlertItem alertItemTentative;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(CheckInEvent.EventsCheckIn event) {
        // Only check-in messages for this event's id trigger a check-in; messages without an event
        // are ignored.
        if (event.jmEvent != null && jmEvent.id.equals(event.jmEvent.id)) {
            qrcodeSign();
        }
    }

    private void optionsMenu() {
        // Runs only after onCreateOptionsMenu has stored both items and a detail load has set
        // jmStatus; onCreateOptionsMenu and setHeadData both call it, so whichever comes last
        // builds the menu.
        if (moreItem != null && detailItem != null && jmStatus != null) {
            moreTtems.clear();

            // Invite is offered for status 1 with invite_flag 1, a custom share type, and server
            // time before the application deadline.
            if (jmEvent.status == 1 &&//Event Status
                    jmEvent.invite_flag == 1 &&//Event invite options
                    jmStatus.systime < jmEvent.apply_end_at &&//Event application start - end time
                    "custom".equals(jmEvent.share_type)) {//Event share type
                moreTtems.add(alertItemInviteUsers);
            }
            // Any nonzero role gets the sign QR-code entry.
            if (jmEvent.role != 0) {
                moreTtems.add(alertItemSignQRCode);
            }
            // For role 0 in status 1 before the deadline and with join_flag 0, all three choices
            // are offered minus the current one, e.g. is_join 3 leaves participate and
            // do-not-participate.
            if (jmEvent.role == 0 && jmStatus.systime < jmEvent.apply_end_at &&
                    jmEvent.status == 1 && jmEvent.join_flag == 0) {
                moreTtems.add(alertItemParticipate);
                moreTtems.add(alertItemDoNotParticipate);
                moreTtems.add(alertItemTentative);
                switch (jmEvent.is_join) {
                    case 1:
                        moreTtems.remove(alertItemParticipate);
                        break;
                    case 2:
                        moreTtems.remove(alertItemDoNotParticipate);
                        break;
                    case 3:
                        moreTtems.remove(alertItemTentative);
                        break;
                }
            }
            // Sharing is offered only for a public share type in any status other than 4.
            if ((jmEvent != null && jmEvent.status != 4)) {//not cancel anytime and public
                if (jmEvent.share_type.equals("public")) {
                    moreTtems.add(alertItemShare);
                }
            }
            // A nonzero role can cancel in status 1 always, and in status 2 only while join_num is
            // 0.
            if (jmEvent.role != 0 && jmEvent.status == 1) {//active not start and creator
                moreTtems.add(alertItemCancelEvent);
            } else if (jmEvent.role != 0 && jmEvent.status == 2 && jmEvent.join_num == 0) {
                moreTtems.add(alertItemCancelEvent);
            }
            // A nonzero role can delete only in status 3 or 4.
            if (jmEvent.role != 0 && (jmEvent.status == 3 || jmEvent.status == 4)) {
                moreTtems.add(alertItemDelete);
            }

            // Cancel is appended only to a non-empty list, so it is always last and never shown
            // alone; an empty list hides the More item.
            if (moreTtems.size() > 0) {
                moreItem.setVisible(true);
                moreTtems.add(alertItemCancel);
            } else {
                moreItem.setVisible(false);
            }

            detailItem.setVisible(true);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items start hidden and stay so until optionsMenu has a loaded jmStatus to decide
        // with.
        getMenuInflater().inflate(R.menu.menu_detail_more, menu);
        moreItem = menu.findItem(R.id.action_more);
        detailItem = menu.findItem(R.id.action_detail);
        moreItem.setVisible(false);
        detailItem.setVisible(false);
        optionsMenu();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Location updates are stopped and the client released only if check-in ever started one.
        super.onDestroy();
        if (locationClient != null) {
            Lg.d("locationClient--->onDestroy");
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results other than RESULT_OK are ignored for all three request codes.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_SHARE_USER) {
                @SuppressWarnings(value = "unchecked")
                ArrayList<GlobalContact> user = (ArrayList<GlobalContact>) data.getSerializableExtra("extra_result_list");
                if (user == null || user.size() == 0) {
                    return;
                }

                // Only the first chosen contact is used; it is resolved through GlobalContactDao
                // to get a user for ChatActivity, which receives the event to share.
                GlobalContact gContact = user.get(0);
                GlobalContact  contact = GlobalContactDao.getInstance().queryOrReqUserById(this, gContact.id);

                if (jmEvent != null) {
                    ChatActivity.chatWithUser(EventActivity.this, contact.getUser(), jmEvent);
                } else {
                    Toast.makeText(this, "Error Events", Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == INVITE_USER) {
                @SuppressWarnings(value = "unchecked")
                ArrayList<GlobalContact> userList = (ArrayList<GlobalContact>) data.getSerializableExtra("extra_result_list");
                if (userList == null || userList.size() == 0) {
                    return;
                }

                // A successful invite reloads the details so participant data updates; any other
                // status shows the message from XUtil.getRequestError.
                EventReq.invite(this, jmEvent.id, userList, new BaseReqCallback<BaseWrap>() {
                    @Override
                    public void onSuccess(BaseWrap wrap) {
                        super.onSuccess(wrap);
                        if (wrap != null && wrap.jmStatus != null && wrap.jmStatus.code == 0) {

                            Toast.makeText(getApplicationContext(), R.string.event_invite_user_sucess, Toast.LENGTH_SHORT).show();
                            refreshEvents();

                        } else {
                            Toast.makeText(getApplicationContext(), XUtil.getRequestError(wrap), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailed(String str) {
                        super.onFailed(str);
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }
                });

            } else if (requestCode == SIGN_QRCODE) {
                // The result's flag replaces isQrcodeSign; a true value starts confirmationCheckIn
                // with the event already loaded.
                isQrcodeSign = data.getBooleanExtra(ACTIVITY_EXTRA_QRCODE_SIGN, isQrcodeSign);
                if (isQrcodeSign) {
                    confirmationCheckIn();
                }
            }
        }

    }
}

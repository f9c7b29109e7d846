/*
 * An edit screen for one event, passed in as the serialized extra "JMEvent". The creator or a
 * listed admin can edit it while its status is 1 or 2; any other user sees it read-only. onCreate
 * fills in missing attachments and the two default reminders, then stores a deepClone in oldEvent.
 * After that, init, setHeadData, disable and generalUser fill and lock the views, in that order.
 * Editors, switches and picker results write straight into jmEvent and call buttonColor, which
 * runs checkData against the snapshot. Confirming, or leaving with changes, sends the event
 * through EventReq.update; the notification switch has its own request that is undone on failure.
 */
package com.synetix.joywok.app.event;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.activity.common.SetDateSpanActivity;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.contact.selector.TimePickerActivity2;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.data.JMAddress;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMEvent;
import com.synetix.joywok.data.JMGeography;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.EventTypeListWrap;
import com.synetix.joywok.events.RefreshEvent;
import com.synetix.joywok.file.SelectCloudFileActivity;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.helper.DateTimeHelper;
import com.synetix.joywok.helper.TimeHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.ImagePickerActivity;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.net.AsReq;
import com.synetix.joywok.net.EventReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.TimeUtil;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.view.AlertItem;
import com.synetix.joywok.view.MMAlert;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.MUCActivity;
import com.synetix.joywok.yochat.MapSelectActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Request codes pair each launched screen with a case in onActivityResult: 1 cover, 2 cloud files,
 * 3 album, 4 camera, 5 date span, 6 map, 7 scope, 9 enrolment deadline, 71 admin selector.
 */
public class EventDetailActivity extends BaseActionBarActivity {
    @BindView(R.id.editText_name)
    EditText editTextName;
    @BindView(R.id.layout_event_date)
    RelativeLayout layoutEventDate;
    @BindView(R.id.textView_event_date_value)
    TextView textViewEventDateValue;
    @BindView(R.id.textView_event_date_value2)
    TextView textViewEventDateValue2;
    @BindView(R.id.textView_event_date)
    TextView textViewEventDate;
    @BindView(R.id.imageView_date_icon)
    ImageView imageViewDateIcon;
    @BindView(R.id.horizontalScrollView)
    HorizontalScrollView horizontalScrollView;
    @BindView(R.id.linearLayout_event_range_value)
    LinearLayout linearLayoutEventRangeValue;
    @BindView(R.id.textView_range)
    TextView textViewRange;
    @BindView(R.id.imageView_range_icon)
    ImageView imageViewRangeIcon;
    @BindView(R.id.layout_range)
    RelativeLayout layoutRange;
    @BindView(R.id.imageView_top)
    ImageView imageViewTop;
    @BindView(R.id.textView_add_attachments)
    TextView textViewAddAttachments;
    @BindView(R.id.imageView_right_jt)
    ImageView imageViewRightJt;
    @BindView(R.id.layout_event_address)
    RelativeLayout layoutEventAddress;
    @BindView(R.id.editText_event_address_value)
    EditText editTextEventAddressValue;
    @BindView(R.id.textView_address)
    TextView textViewAddress;
    @BindView(R.id.imageView_address_icon)
    ImageView imageViewAddressIcon;
    @BindView(R.id.avatarList)
    MUCActivity.WrapContentGridView avatarList;
    @BindView(R.id.layout_control_properties)
    LinearLayout layoutControlProperties;
    @BindView(R.id.sw_invite_members)
    SwitchCompat swInviteMembers;
    @BindView(R.id.sw_hide_member_presence_information)
    SwitchCompat swHideMemberPresenceInformation;
    @BindView(R.id.sw_message_notification)
    SwitchCompat swMessageNotification;
    @BindView(R.id.sw_hide_signin_information)
    SwitchCompat swHideSigninInformation;
    @BindView(R.id.sw_one_day_in_advance)
    SwitchCompat swOneDayInAdvance;
    @BindView(R.id.sw_8_the_same_day)
    SwitchCompat sw8TheSameDay;
    @BindView(R.id.layout_deadline)
    RelativeLayout layoutDeadline;
    @BindView(R.id.textView_deadline)
    TextView textViewDeadline;
    @BindView(R.id.textView_deadline_value)
    TextView textViewDeadlineValue;
    @BindView(R.id.editText_maximum_number)
    EditText editTextMaximumNumber;
    @BindView(R.id.textView_classification)
    TextView textViewClassification;
    @BindView(R.id.layout_classification)
    RelativeLayout layoutClassification;
    @BindView(R.id.editText_label_value)
    EditText editTextLabelValue;
    @BindView(R.id.layout_label)
    RelativeLayout layoutLabel;//end control items
    @BindView(R.id.editText_desc)
    EditText editTextDesc;
    @BindView(R.id.textView_agenda)
    EditText editTextAgenda;
    @BindView(R.id.layout_files)
    LinearLayout layoutFiles;
    @BindView(R.id.layout_maximum_number)
    RelativeLayout layoutMaximumNumber;

    /**
     * Holds the location picked on the map, or one rebuilt from a stored geo address. prepareDate
     * sends it as a geo address only while the address text still equals its address; otherwise
     * the text goes as a plain address.
     */
    private JMGeography mShareGeo;
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    private TextView mButtonOK;
    /**
     * getCount stores its result here, and getItem reads it to place the add and remove tiles, so
     * getItem depends on getCount having run for the same list size.
     */
    private int mCount;

    /**
     * addUsers and addGlobalContacts assign this list to jmEvent.admins, so both fields point at
     * one list object; removeUser replaces both with a new list.
     */
    private ArrayList<JMUser> mUserList = new ArrayList<JMUser>();

    private MemberAdapter mMemberAdapter;
    /**
     * Flipped by the remove tile. While true, the grid shows remove badges and a tap on a user
     * removes that user instead of opening their home page.
     */
    boolean mRemoveMode = false;
    /**
     * disable lowers this to 0 on read-only screens.
     */
    private int mPermissions = PERMISSIONS_ADD_REMOVE_USER;

    private JMEvent jmEvent;
    private JMEvent oldEvent;
    /**
     * Starts true, so the screen is read-only unless onCreate finds that the event has status 1 or
     * 2 and that the current user is its creator or one of its admins.
     */
    private boolean isDisable = true;//是否可以编辑
    /**
     * The reference "now" for DateTimeHelper.getTimeDescription. It starts at the device clock and
     * is replaced by the server time when the event type list arrives.
     */
    private long systime = System.currentTimeMillis();
    /**
     * These start as the two default reminders and are swapped for the matching elements of
     * jmEvent.remind, so the reminder switches edit objects inside the event itself.
     */
    private JMEvent.Remind remind1;
    private JMEvent.Remind remind2;
    /**
     * Category labels for the classification dialog, with the "no category" label at index 0. The
     * array stays null until the event type request answers; until then, tapping classification
     * does nothing.
     */
    private String[] spaces;

    private static final int MAX_USER_ROW = 3;
    /**
     * When mPermissions equals this value, MemberAdapter appends the add tile, and the remove tile
     * as well once the list has users.
     */
    private static final int PERMISSIONS_ADD_REMOVE_USER = 2;

    private AlertItem alertItemSaveEdit;
    private AlertItem alertItemDontSave;
    private AlertItem alertItemCancel;
    /**
     * selectId looks up the tapped entry by index in this list, so the three items must stay in
     * the order they are added in onCreate.
     */
    private List<AlertItem> items = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);
        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.event_edit_title);

        alertItemSaveEdit = new AlertItem(getApplicationContext(), R.string.event_save_edit, 1);
        alertItemDontSave = new AlertItem(getApplicationContext(), R.string.event_dont_save, 1);
        alertItemCancel = new AlertItem(getApplicationContext(), R.string.event_more_cancel, -1);

        items.add(alertItemSaveEdit);
        items.add(alertItemDontSave);
        items.add(alertItemCancel);

        // The extra is required: the next statement dereferences it, so a missing event throws.
        jmEvent = (JMEvent) getIntent().getSerializableExtra("JMEvent");

        if (jmEvent.attachments == null) {
            jmEvent.attachments = new ArrayList<JMAttachment>();
        }

        // Editing is allowed only for status 1 or 2, and only when the current user equals the
        // creator or appears in admins. Both checks rely on JMUser.equals.
        if ((jmEvent.status == 1 || jmEvent.status == 2) && (helper.getUser().equals(jmEvent.creator) || (jmEvent.admins != null && jmEvent.admins.contains(helper.getUser())))) {
            isDisable = false;
        }

        // Returning true consumes every touch on the scope strip, so a finger cannot scroll it;
        // the chips are only displayed.
        horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                } else {

                }
                return true;
            }
        });

        // The address watcher also swaps the address icon. Agenda and description only recolour
        // the OK button; prepareDate copies their text into the event.
        editTextEventAddressValue.addTextChangedListener(addressWatcher);
        editTextAgenda.addTextChangedListener(watcher);
        editTextDesc.addTextChangedListener(watcher);

        // The two reminders a new event gets: one early day at "20:20" and the same day at "8:00",
        // both off.
        remind1 = new JMEvent.Remind();
        remind2 = new JMEvent.Remind();
        remind1.early_days = 1;
        remind1.time = "20:20";
        remind1.on_flag = 0;

        remind2.early_days = 0;
        remind2.time = "8:00";
        remind2.on_flag = 0;
        if (jmEvent.remind == null) {
            jmEvent.remind = new ArrayList<JMEvent.Remind>();
            jmEvent.remind.add(remind1);
            jmEvent.remind.add(remind2);
        } else {
            // Matching uses Remind.equals. For example, if the event already holds a reminder
            // equal to remind1, that stored element replaces the local default; otherwise the
            // default, switched off, is appended.
            if (jmEvent.remind.contains(remind1)) {
                remind1 = jmEvent.remind.get(jmEvent.remind.indexOf(remind1));
            } else {
                jmEvent.remind.add(remind1);
            }
            if (jmEvent.remind.contains(remind2)) {
                remind2 = jmEvent.remind.get(jmEvent.remind.indexOf(remind2));
            } else {
                jmEvent.remind.add(remind2);
            }
        }
        // The snapshot is taken after attachments are normalised to an empty list and the
        // default reminders above are appended; checkData compares against it.
        oldEvent = jmEvent.deepClone();
        // The result fills the category labels and the server time. onCachBack feeds a cached
        // answer through the same onSuccess.
        EventReq.eventTypeList(this, eventTypeListWrapBaseReqCallback);

        // The order matters. init attaches the switch listeners before disable and alert_conflicts
        // call setChecked, so those changes reach the reminder objects. generalUser runs last so
        // its labels win.
        init();
        setHeadData();
        disable();
        generalUser();
    }

    /**
     * Role 0 gets a plain detail view: the control section and the arrows are hidden, and the row
     * labels switch to their read-only wording.
     */
    private void generalUser() {
        if (jmEvent.role == 0) {
            setTitle(R.string.event_more_detail);
            layoutControlProperties.setVisibility(View.GONE);
            imageViewRightJt.setVisibility(View.GONE);
            textViewClassification.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0); // 分类
            editTextMaximumNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0); // 报名
            textViewDeadline.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0); // 截至日期
            textViewEventDate.setText(R.string.event_date);
            textViewAddress.setText(R.string.event_address);
            textViewRange.setText(R.string.event_range);
        }
    }

    /**
     * There are three cases. Read-only disables every editor and drops the admin add and remove
     * tiles by setting mPermissions to 0. Status 2 locks only the reminders and the limit. Any
     * other editable event lets alert_conflicts decide the reminders from the start date. The
     * message notification switch is never disabled here.
     */
    private void disable() {
        if (isDisable) {
            setTitle(R.string.event_more_detail);
            imageViewRightJt.setVisibility(View.GONE);
            textViewAddAttachments.setVisibility(View.GONE);
            imageViewDateIcon.setVisibility(View.GONE);
            imageViewAddressIcon.setVisibility(View.GONE);
            if (jmEvent.share_type.equals("public")) {
                imageViewRangeIcon.setVisibility(View.GONE);
            } else {
                imageViewRangeIcon.setImageResource(R.drawable.event_scope_icon);
            }
            editTextDesc.setEnabled(false);
            editTextName.setEnabled(false);
            editTextLabelValue.setEnabled(false);
            editTextMaximumNumber.setEnabled(false);
            editTextEventAddressValue.setEnabled(false);
            editTextAgenda.setEnabled(false);
            swInviteMembers.setEnabled(false);
            swOneDayInAdvance.setEnabled(false);
            sw8TheSameDay.setEnabled(false);
            swHideMemberPresenceInformation.setEnabled(false);
            swHideSigninInformation.setEnabled(false);

            mPermissions = 0;

        } else if (jmEvent.status == 2) {
            swOneDayInAdvance.setEnabled(false);
            sw8TheSameDay.setEnabled(false);
            editTextMaximumNumber.setEnabled(false);
        } else {
            alert_conflicts();
        }
    }

    /**
     * Fills the header from jmEvent: cover, name, agenda, attachments, the date line, scope chips,
     * the notification switch and the address.
     */
    private void setHeadData() {
        refreshThemeImage();

        editTextName.setText(jmEvent.name);

        if (!StringUtils.isEmpty(jmEvent.agenda)) {
            editTextAgenda.setText(jmEvent.agenda);
        }
        refreshFile();

        // The long cast comes before the multiplication; int seconds times 1000 would overflow for
        // current epoch values, since 2,000,000,000 × 1000 exceeds the int range.
        long startTime = (long) jmEvent.start_at * 1000;
        long endTime = (long) jmEvent.end_at * 1000;

        String start_date = TimeUtil.fromatMillisecond("yyyy/MM/dd", startTime);
        String start_stime = TimeUtil.fromatMillisecond("HH:mm", startTime);
        String end_date = TimeUtil.fromatMillisecond("yyyy/MM/dd", endTime);
        String end_time = TimeUtil.fromatMillisecond("HH:mm", endTime);
        String str;
        // A same-day event shows one date with a time range, "date HH:mm~HH:mm"; otherwise both
        // ends carry their own date.
        if (start_date.equals(end_date)) {
            str = start_date + " " + start_stime + "~" + end_time;
        } else {
            str = start_date + " " + start_stime + "~" + end_date + " " + end_time;
        }
        String des = DateTimeHelper.getTimeDescription(this, systime, startTime, endTime);
        // Dividing the same millisecond values by 1000 gives back the stored seconds unchanged, so
        // this does not move the event away from its snapshot.
        jmEvent.start_at = (int) (startTime / 1000L);
        jmEvent.end_at = (int) (endTime / 1000L);

        textViewEventDateValue.setText(des);
        textViewEventDateValue2.setText(str);

        linearLayoutEventRangeValue.removeAllViews();
        setScope();

        // Events with a custom scope hide the maximum-participants row.
        if ("custom".equals(jmEvent.share_type)) {
            layoutMaximumNumber.setVisibility(View.GONE); // 非公开事件隐藏人数上限
        }

        // The checked state is set before the listener is attached, so filling the screen does not
        // send a blacklist request.
        swMessageNotification.setChecked(jmEvent.notice_flag == 1);
        swMessageNotification.setOnCheckedChangeListener(messageNotificationChangeListener);


        if (jmEvent.address != null) {
            editTextEventAddressValue.setText(jmEvent.address.address);
        }
        // A geo address rebuilds mShareGeo from its fields. Until the text is edited, prepareDate
        // then sends it back as geo rather than text, and the icon shows the blue variant.
        if (jmEvent.address != null &&
                jmEvent.address.type.equals("geo")) {
            imageViewAddressIcon.setImageResource(R.drawable.event_address_blue_icon);
            mShareGeo = new JMGeography();
            mShareGeo.name = jmEvent.address.name;
            mShareGeo.address = jmEvent.address.address;
            mShareGeo.altitude = jmEvent.address.altitude;
            mShareGeo.latitude = jmEvent.address.latitude;
            mShareGeo.longitude = jmEvent.address.longitude;
        } else {
            imageViewAddressIcon.setImageResource(R.drawable.event_address_icon);
        }

    }

    /**
     * A public event shows one public chip. A custom scope adds one chip per contact while the
     * pixel budget from XUtil.dip2px(this, 210) lasts, and never more than 11, because the loop
     * stops once the index passes 10.
     */
    private void setScope() {
        if (jmEvent.share_type.equals("public")) {
            //公开
            TextView v = (TextView) ((LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.event_range_object_item, null);
            v.setBackgroundResource(R.drawable.event_range_public);
            v.setTextColor(0xff93c4ff);
            v.setText(R.string.event_public_msg);
            linearLayoutEventRangeValue.addView(v);
        } else {
            if (jmEvent.share_scope != null) {
                int width = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                int height = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                int layoutwidth = XUtil.dip2px(this, 210);
                // Each chip costs its measured width plus a 5 dp margin. For example, with a 420
                // px budget and chips of 150 px plus 10 px, the first leaves 260 and the second
                // 100; the third would leave -60, so the method returns and only two chips show.
                for (int i = 0; i < jmEvent.share_scope.size(); i++) {
                    if (i > 10) break;
                    GlobalContact contact = jmEvent.share_scope.get(i);
                    TextView v = (TextView) ((LayoutInflater) getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.event_range_object_item, null);
                    v.setText(contact.name);
                    // Every chip first gets user styling; the type checks below override it for
                    // departments and groups, and unknown types keep the user look.
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = (int) (5 * dm.density);
                    v.setLayoutParams(params);
                    v.setBackgroundResource(R.drawable.event_range_user);
                    v.setTextColor(0xffc77a09);
                    v.setMaxWidth(XUtil.dip2px(this, 100));
                    //背景图和字体颜色
                    if ("jw_n_user".equals(contact.type)) {
                        v.setBackgroundResource(R.drawable.event_range_user);
                        v.setTextColor(0xffc77a09);
                    } else if ("jw_n_dept".equals(contact.type)) {
                        v.setBackgroundResource(R.drawable.event_range_department);
                        v.setTextColor(0xff992c00);
                    } else if ("jw_n_group".equals(contact.type)) {
                        v.setBackgroundResource(R.drawable.event_range_team);
                        v.setTextColor(0xff5e8310);
                    }
                    v.measure(width, height);
                    int w = v.getMeasuredWidth();
                    w += (int) (5 * dm.density);
                    layoutwidth -= w;
                    if (layoutwidth <= 0) return;
                    linearLayoutEventRangeValue.addView(v);
                }
            }
        }
    }

    /**
     * Column count is screen width divided by 80 dp. For example, 1080 px at density 3 gives 240
     * px columns and 4 columns.
     */
    private void init() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int columnWidth = (int) (80 * dm.density);
        int columnCount = dm.widthPixels / columnWidth;
        avatarList.setColumnWidth(columnWidth);
        avatarList.setNumColumns(columnCount);

        mMemberAdapter = new MemberAdapter(this, android.R.layout.simple_list_item_multiple_choice);
        avatarList.setAdapter(mMemberAdapter);
        avatarList.setOnItemClickListener(mAvatarListItemListener);

        swInviteMembers.setChecked(jmEvent.invite_flag == 1);
        // The "hide" switches are the inverse of the flags: a flag of 1 shows unchecked, and any
        // other value shows checked. Their listeners below write 0 when checked and 1 when
        // unchecked.
        swHideMemberPresenceInformation.setChecked(jmEvent.attend_flag != 1);
        swHideSigninInformation.setChecked(jmEvent.sign_flag != 1);

        // These states are set before the listeners are attached, so they do not write back into
        // the reminders or recolour the button.
        swOneDayInAdvance.setChecked(remind1.on_flag == 1);
        sw8TheSameDay.setChecked(remind2.on_flag == 1);

        swOneDayInAdvance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                remind1.on_flag = isChecked ? 1 : 0;
                buttonColor();
            }
        });
        sw8TheSameDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                remind2.on_flag = isChecked ? 1 : 0;
                buttonColor();
            }
        });

        // Zero means no enrolment deadline and leaves the label as laid out; stored seconds are
        // widened to long before becoming milliseconds.
        if (jmEvent.apply_end_at > 0) {
            String s = TimeUtil.fromatMillisecond("yyyy/MM/dd HH:mm", (long) jmEvent.apply_end_at * 1000);
            textViewDeadlineValue.setText(s);
        }

        if (jmEvent.num_limit > 0) {
            editTextMaximumNumber.setText("" + jmEvent.num_limit);
        }

        // Null and empty categories both show the "no category" label, matching index 0 of spaces.
        if (jmEvent.category != null && !jmEvent.category.isEmpty()) {
            textViewClassification.setText(jmEvent.category);
        } else {
            textViewClassification.setText(R.string.event_classification_null);
        }

        if (jmEvent.tags != null && !jmEvent.tags.isEmpty()) {
            editTextLabelValue.setText(jmEvent.tags);
        }

        // In read-only mode an empty description hides its field completely; an editor keeps it
        // visible so text can be added.
        if (!StringUtils.isEmpty(jmEvent.description)) {
            editTextDesc.setText(jmEvent.description);
        } else if (isDisable) {
            editTextDesc.setVisibility(View.GONE);
        }

        // addUsers appends the admins to mUserList and then points jmEvent.admins at mUserList, so
        // later grid edits change the event's list directly. oldEvent keeps its own cloned list.
        if (jmEvent.admins != null && jmEvent.admins.size() > 0) {
            addUsers(jmEvent.admins);
        }

        // This watcher is attached after the initial setText, so filling the field does not fire
        // it. An empty field stores 0, which means no limit.
        editTextMaximumNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() > 0) {
                    jmEvent.num_limit = Integer.parseInt(s.toString());
                } else {
                    jmEvent.num_limit = 0;
                }
                buttonColor();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editTextLabelValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Tags and name are stored trimmed on every keystroke, so checkData compares the
                // trimmed text against the snapshot.
                jmEvent.tags = s.toString().trim();//得到这个字符串
                buttonColor();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                jmEvent.name = s.toString().trim();//得到这个字符串
                buttonColor();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Toggling this switch leaves jmEvent untouched; invite_flag changes only through the
        // scope screen result in eventRange.
        swInviteMembers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
        swHideMemberPresenceInformation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                jmEvent.attend_flag = isChecked ? 0 : 1;
                buttonColor();
            }
        });
        swHideSigninInformation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                jmEvent.sign_flag = isChecked ? 0 : 1;
                buttonColor();
            }
        });
    }

    /**
     * The current admins go to the selector through the static ObjCache.sCachedSelectedContacts,
     * with flags that mark them preselected and removable. The result comes back under code 71.
     */
    private void onClickAddMember() {
        mRemoveMode = false;
        Intent intent = new Intent(this, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", getResources().getString(R.string.event_add_administrator));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
        intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);
        intent.putExtra("extra_show_myself_item", false);
        if (mUserList != null && mUserList.size() > 0) {
            ObjCache.sCachedSelectedContacts = GlobalContact.fromJMUsers(mUserList);
            intent.putExtra("extra_initial_has_selected_data", true);
            intent.putExtra("extra_allow_rm_initial_selected_data", true);
        }
        startActivityForResult(intent, 71);
    }


    /**
     * Keeps every user whose id differs from jid, so duplicates of that id all go. Both mUserList
     * and jmEvent.admins are replaced by the new list.
     */
    private void removeUser(String jid) {
        ArrayList<JMUser> list = new ArrayList<JMUser>();
        for (JMUser user : mUserList) {
            if (!user.id.equals(jid)) {
                list.add(user);
            }
        }
        mUserList = list;
        jmEvent.admins = mUserList;
        mMemberAdapter.notifyDataSetChanged();
        buttonColor();
    }

    /**
     * Rebuilds the admin list from the selector result. Each id goes through
     * GlobalContactDao.queryOrReqUserById, and ids for which it returns null are dropped.
     */
    public void addGlobalContacts(List<GlobalContact> users) {
        mUserList.clear();
        for (GlobalContact user : users) {
            GlobalContact contact = GlobalContactDao.getInstance().queryOrReqUserById(this, user.id);
            if(contact!=null){
                mUserList.add(contact.getUser());
            }
        }
        jmEvent.admins = mUserList;
        mMemberAdapter.notifyDataSetChanged();
    }

    /**
     * Appends without clearing, so this is meant for the first fill in init.
     */
    public void addUsers(List<JMUser> users) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (JMUser user : users) {
            builder.append("\"" + user.id + "\",");
            mUserList.add(user);
        }
        jmEvent.admins = mUserList;
        mMemberAdapter.notifyDataSetChanged();
    }

    /**
     * Items come from mUserList and the permission mode, not from ArrayAdapter's own storage, so
     * getCount and getItem are both overridden. For example, an editor with 3 admins gets 5 tiles:
     * users at 0–2, add at 3, remove at 4. A read-only screen with no admins gets one placeholder.
     */
    public class MemberAdapter extends ArrayAdapter<JMUser> {

        public MemberAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JMUser user = getItem(position);
            View view = ((LayoutInflater) EventDetailActivity.this.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chat_group_configure_avatar, null);
            ImageView iv = (ImageView) view.findViewById(R.id.avatarImage);
            TextView tv = (TextView) view.findViewById(R.id.textviewName);
            ImageView rv = (ImageView) view.findViewById(R.id.removeImage);
            rv.setVisibility(View.GONE);
            if (user != null) {
                tv.setText(user.name);
                if (user.getType_enum() == 0) {
                    JWDataHelper.shareDataHelper().setImageToView(2, "", iv, user.local_drawable);
                } else {
                    if (mRemoveMode && !user.id.equalsIgnoreCase(JWDataHelper.shareDataHelper().getUser().id))
                        rv.setVisibility(View.VISIBLE);
                    JWDataHelper.shareDataHelper().setImageToView(2, user.avatar.avatar_l, iv, R.drawable.default_avatar);
                }

            } else {
                tv.setText("");
                iv.setImageResource(R.drawable.default_avatar);

            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int pos) {
            return 0;
        }

        @Override
        public int getCount() {
            // Editors get one extra tile (add) when the list is empty and two (add, remove)
            // otherwise. A read-only screen shows the users, or a single placeholder when there
            // are none.
            if (mPermissions == PERMISSIONS_ADD_REMOVE_USER) {
                if (mUserList.size() == 0) {
                    mCount = mUserList.size() + 1;
                } else {
                    mCount = mUserList.size() + 2;
                }
            } else {
                if (mUserList.size() == 0) {
                    mCount = 1;
                } else {
                    mCount = mUserList.size();
                }
            }
            return mCount;
        }

        @Override
        public JMUser getItem(int position) {
            JMUser user = new JMUser();
            user.setType_enum(0);
            if (mPermissions == PERMISSIONS_ADD_REMOVE_USER) {
                if (mUserList.size() == 0) {
                    if (position == mCount - 1) {
                        user.setType_enum(0);
                        user.name = getResources().getString(R.string.add_user);
                        user.local_drawable = R.drawable.member_add;
                    } else {
                        JMUser jmUser = mUserList.get(position);
                        jmUser.setType_enum(1);
                        user = jmUser;
                    }
                } else {
                    if (position == mCount - 2) {
                        user.setType_enum(0);
                        user.name = getResources().getString(R.string.add_user);
                        user.local_drawable = R.drawable.member_add;
                    } else if (position == mCount - 1) {
                        user.name = getResources().getString(R.string.remove_user);
                        user.local_drawable = R.drawable.member_remove;
                    } else {
                        JMUser jmUser = mUserList.get(position);
                        jmUser.setType_enum(1);
                        user = jmUser;
                    }
                }

            } else {
                if (mUserList.size() == 0) {
                    user.name = getResources().getString(R.string.event_no_administrator);
                    user.local_drawable = R.drawable.default_avatar;
                } else {
                    JMUser jmUser = mUserList.get(position);
                    jmUser.setType_enum(1);
                    user = jmUser;
                }
            }
            return user;
        }
    }

    private AdapterView.OnItemClickListener mAvatarListItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A null id means a synthetic tile. The add tile opens the selector, the remove tile
            // flips remove mode, and the read-only placeholder does nothing.
            JMUser user = mMemberAdapter.getItem(position);
            if (user.id == null) {
                if (user.local_drawable == R.drawable.member_add) {
                    onClickAddMember();
                } else if (user.local_drawable == R.drawable.member_remove) {
                    mRemoveMode = !mRemoveMode;
                }
            } else {
                // In remove mode, a tap on anyone but the current user removes them; the mode
                // stays on, so the home-page branch is skipped.
                String jid = user.id;
                if (mRemoveMode && !JWDataHelper.shareDataHelper().getUser().id.equals(jid))
                    removeUser(jid);
                if (!mRemoveMode)
                    XUtil.startHomePage(EventDetailActivity.this, jid);
            }

            // The grid is redrawn after every tap so remove badges follow mRemoveMode.
            mMemberAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The range icon works in both modes. Read-only opens the scope viewer, and an editor opens
     * the scope editor only at status 1. Every other target below is handled only for editors.
     */
    @OnClick({R.id.imageView_range_icon, R.id.layout_range, R.id.textView_add_attachments, R.id.imageView_top, R.id.layout_event_address, R.id.layout_event_date, R.id.layout_deadline, R.id.layout_classification})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageView_range_icon:
                if (isDisable) {
                    Intent intent = new Intent(this, EventScopeActivity.class);//查看范围
                    intent.putExtra("JMEvent", jmEvent);
                    startActivity(intent);
                } else if (jmEvent.status == 1) {
                    startEventRangeActivity();
                }
                break;
        }
        if (!isDisable) {
            switch (view.getId()) {
                case R.id.textView_add_attachments:
                    addAttachments();
                    break;
                case R.id.imageView_top:
                    // The cover picker opens only when the event already has a logo, and passes
                    // the current path.
                    if (jmEvent.logo != null) {
                        Intent intent = new Intent(this, EventSelectImageActivity.class);
                        intent.putExtra("CoverPath", jmEvent.logo);
                        startActivityForResult(intent, 1);
                    }
                    break;
                case R.id.layout_event_date:
                    Intent intent = new Intent(this, SetDateSpanActivity.class);
                    intent.putExtra("init_start_date", (long) jmEvent.start_at * 1000L);
                    intent.putExtra("init_end_date", (long) jmEvent.end_at * 1000L);
                    // At status 2 the start date is fixed, and neither end may be picked earlier
                    // than now.
                    intent.putExtra("can_modify_start", jmEvent.status == 2 ? false : true);
                    intent.putExtra("start_can_early_than_now", false);

                    startActivityForResult(intent, 5);
                    break;
                case R.id.layout_event_address:
                    Intent tent = new Intent(this, MapSelectActivity.class);
                    startActivityForResult(tent, 6);
                    break;
                case R.id.layout_range:
                    if (jmEvent.status == 1) {
                        startEventRangeActivity();
                    }
                    break;
                case R.id.layout_deadline:
                    if (jmEvent.status == 1) {
                        Intent netIntent = new Intent(this, TimePickerActivity2.class);
                        netIntent.putExtra("PickerType", TimePickerActivity2.PICKER_TYPE_DATE_TIME);
                        netIntent.putExtra("Limit", TimePickerActivity2.LIMIT_GREATER_THAN_CURRENT_TIME);

                        if (jmEvent.apply_end_at > 0) {
                            netIntent.putExtra("DefaultMillis", (long) jmEvent.apply_end_at * 1000L);
                        }
                        startActivityForResult(netIntent, 9);
                    }
                    break;
                // Index 0 of spaces is the "no category" label, so picking it stores an empty
                // category while the label shows that text.
                case R.id.layout_classification:
                    if (spaces != null) {
                        MMAlert.showAlert(this, getString(R.string.event_classification), spaces, new MMAlert.OnAlertSelectId() {
                            @Override
                            public void onClick(int whichButton) {
                                String str = spaces[whichButton];
                                textViewClassification.setText(str);
                                if (whichButton == 0) {
                                    jmEvent.category = "";
                                } else {
                                    jmEvent.category = str;
                                }
                                buttonColor();
                            }
                        });
                    }
                    break;
            }
            // Recolours after any editor click, including the ones that only started another
            // screen.
            buttonColor();
        }
    }

    /**
     * The current scope is passed only when one exists, with isEdit marking it as a preset. Both
     * flags are always sent and come back with the result in eventRange.
     */
    private void startEventRangeActivity() {
        Intent intent = new Intent(this, EventRangeActivity.class);
        if (jmEvent.share_scope != null) {
            intent.putExtra("ObjectList", jmEvent.share_scope);//ArrayList<GlobalContact>
            intent.putExtra("isEdit", true);
        }
        intent.putExtra("InviteFlag", jmEvent.invite_flag);
        intent.putExtra("JoinFlag", jmEvent.join_flag);

        startActivityForResult(intent, 7);
    }

    /**
     * The three labels and icons line up by index: 0 camera, 1 album, 2 cloud files. The local
     * items list shadows the field, so the bound check ignores any index past these three.
     */
    private void addAttachments() {
        List<String> items = new ArrayList<String>();
        items.add(getString(R.string.take_picture));
        items.add(getString(R.string.photo_album));
        items.add(getString(R.string.email_add_cloudfile));
        List<Integer> icons = new ArrayList<Integer>();
        icons.add(R.drawable.take_pictures_blue);
        icons.add(R.drawable.img_red_);
        icons.add(R.drawable.jw_cloud_file);
        MMAlert.showAlert(this, getString(R.string.email_xzfj), items, icons, new MMAlert.OnAlertSelectId() {
            @Override
            public void onClick(int whichButton) {
                if (whichButton < items.size()) {
                    switch (whichButton) {
                        case 0:
                            takePhoto();
                            break;
                        case 1:
                            pickPhoto();
                            break;
                        case 2:
                            Intent file = new Intent(EventDetailActivity.this, SelectCloudFileActivity.class);
                            file.putExtra("Done", true);
                            startActivityForResult(file, 2);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * The camera needs a target URI, so an empty MediaStore row is inserted first and its URI is
     * kept in photoUri. onActivityResult deletes that row if the camera is cancelled. Without
     * mounted external storage, only a toast is shown.
     */
    private void takePhoto() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, 4);
        } else {
            Toast.makeText(this, R.string.sdcard_non_existent, Toast.LENGTH_LONG).show();
        }
    }

    private void pickPhoto() {
        Intent intetImage = new Intent(this, ImagePickerActivity.class);
        startActivityForResult(intetImage, 3);
    }

    /**
     * Selected cloud files are appended as they come, with no duplicate check against attachments
     * already listed.
     */
    @SuppressWarnings("unchecked")
    private void addCloudFiles(Intent data) {
        ArrayList<JMAttachment> files = (ArrayList<JMAttachment>) data.getSerializableExtra("SelectFiles");
        if (files != null) {
            jmEvent.attachments.addAll(files);
            refreshFile();
        }
    }

    /**
     * Both paths add local image attachments with type enum -10, which refreshFile uses to load
     * the file path rather than a preview URL. The name is the text after the last '/'; for
     * example, ".../DCIM/a.jpg" gives "a.jpg".
     */
    private void doPhoto(int requestCode, Intent data) {
        if (requestCode == 4) {
            String[] pojo = {MediaStore.Images.Media.DATA};
            // The camera result is read back by querying the DATA column of the row inserted in
            // takePhoto, which yields the file path the camera wrote.
            Cursor cursor = managedQuery(photoUri, pojo, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(pojo[0]);
                cursor.moveToFirst();
                String picPath = cursor.getString(columnIndex);
                JMAttachment file = new JMAttachment();
                file.file_type = "jw_n_image";
                file.id = Integer.toString(JWChatTool.generateViewId());
                file.name = picPath.substring(picPath.lastIndexOf("/") + 1);
                file.url = picPath;
                file.file_size = (int) new File(picPath).length();
                file.setFile_type_enum(-10);
                jmEvent.attachments.add(file);
            }
        } else if (requestCode == 3) {
            // The album picker returns MediaStore ids in "ids". Each id is resolved to a path
            // through its own cursor, which the finally block closes; rows without a path are
            // skipped.
            long[] ids = data.getExtras().getLongArray("ids");
            for (long id : ids) {
                Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor metaCursor = getApplicationContext().getContentResolver().query(imageUri, projection, null, null, null);
                if (metaCursor != null) {
                    try {
                        if (metaCursor.moveToFirst()) {
                            String url = metaCursor.getString(0);
                            if (url != null) {
                                JMAttachment file = new JMAttachment();
                                file.file_type = "jw_n_image";
                                file.id = Integer.toString(JWChatTool.generateViewId());
                                file.name = url.substring(url.lastIndexOf("/") + 1);
                                file.url = url;
                                file.setFile_type_enum(-10);
                                file.local_img_id = id;
                                file.file_size = (int) new File(url).length();
                                jmEvent.attachments.add(file);
                            }
                        }
                    } finally {
                        metaCursor.close();
                    }
                }
            }
        }
        refreshFile();
    }

    private Uri photoUri;

    /**
     * Rebuilds every attachment row from jmEvent.attachments, so callers only need to change the
     * list and call this.
     */
    private void refreshFile() {
        layoutFiles.removeAllViews();
        textViewAddAttachments.setText(R.string.event_continue_add);
        for (int i = 0; i < jmEvent.attachments.size(); i++) {
            JMAttachment att = jmEvent.attachments.get(i);
            View view = View.inflate(getApplicationContext(), R.layout.item_event_file, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
            TextView tvName = (TextView) view.findViewById(R.id.text_name);
            TextView tvSize = (TextView) view.findViewById(R.id.textView_file_size);
            // Images use the server preview when there is one, and otherwise the local path if the
            // enum marks them as local. An attachment that is neither an image nor has ext_name
            // gets a row without an icon or name.
            if ("jw_n_image".equals(att.file_type)) {
                if (att.preview != null) {
                    helper.setImageToView(4, att.preview.url, imageView, 0, helper.getLayoutSize(imageView));
                } else if (att.getFile_type_enum() == -10) {
                    helper.setLocalImageToView(4, att.url, imageView, helper.getLayoutSize(imageView));
                }
                tvName.setText(att.name);
            } else if (att.ext_name != null) {
                String ext = att.ext_name;
                int icon = R.drawable.file_not_know_icon_r;
                // Most extensions must match exactly, but doc, ppt and xls are tested with
                // contains, so "docx", "pptx" and "xlsx" share those icons. Anything else keeps
                // the unknown-file icon.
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
                tvName.setText(att.name + "." + ext);
            }
            // error_code is reused to hold the row position, and the attachment is set as the view
            // tag so fileClick can find it.
            att.error_code = i; // 先用来记录顺序
            view.setTag(att);
            view.setOnClickListener(fileClick);
            layoutFiles.addView(view);

            // Kilobytes are truncated to one decimal, not rounded. For example, 1536 bytes gives
            // 1.5kb, and 1000 bytes gives 0.976, then 9 tenths, shown as 0.9kb.
            float f = (int) ((att.file_size / 1024.0f) * 10) / 10.0f;
            tvSize.setText(f + "" + "kb");
        }
    }

    View.OnClickListener fileClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final JMAttachment file = (JMAttachment) v.getTag();
            // Preview is always offered and delete only for editors. Because the list length
            // varies, the handler below matches the tapped label text instead of its index.
            final List<String> items = new ArrayList<String>();
            items.add(getString(R.string.preview));
            if (!isDisable)
                items.add(getString(R.string.file_delete));
            List<Integer> icons = new ArrayList<Integer>();
            icons.add(R.drawable.mail_file_preview);
            if (!isDisable)
                icons.add(R.drawable.delete_red);
            MMAlert.showAlert(EventDetailActivity.this, getString(R.string.email_fjcz), items, icons, new MMAlert.OnAlertSelectId() {
                @Override
                public void onClick(int whichButton) {
                    if (whichButton < items.size()) {
                        String str = items.get(whichButton);
                        if (str.equals(getString(R.string.preview))) {
                            // The browser gets a copy of the attachment list plus the index of the
                            // tapped file, found with JMAttachment.equals.
                            ArrayList<JMAttachment> fileList = new ArrayList<JMAttachment>(jmEvent.attachments);
                            int index = fileList.indexOf(file);
                            Intent pintent = new Intent(EventDetailActivity.this, PhotoBrowserActivity.class);

                            pintent.putExtra("AttachmentList", fileList);
                            pintent.putExtra("ImagePosition", index);
                            pintent.putExtra("PhotoPreviewType", PhotoBrowserActivity.LOCAL_ADD_CLOUD_FILES_PREVIEW);
                            String s = getResources().getString(R.string.chat_photo_list_title);
                            pintent.putExtra("PhotoListTitle", s);
                            startActivity(pintent);
                        } else if (str.equals(getString(R.string.file_delete))) {
                            // Deleting removes both the row view and the object from
                            // jmEvent.attachments, so no full refresh is needed.
                            layoutFiles.removeView(v);
                            jmEvent.attachments.remove(file);
                        }
                    }
                }
            });
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results touch the event. The one other path handled is a cancelled
        // camera, which removes its placeholder row.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    jmEvent.logo = data.getStringExtra("CoverPath");
                    refreshThemeImage();
                    break;
                case 2:
                    addCloudFiles(data);
                    break;
                case 3:
                case 4:
                    doPhoto(requestCode, data);
                    break;
                case 5:
                    eventDate(data);
                    break;
                case 6:
                    eventAddress(data);
                    break;
                case 7:
                    eventRange(data);
                    break;
                case 9:
                    long time = data.getLongExtra("PickerResult", 0);
                    // A deadline after the start is rejected, except that one less than a minute
                    // after it is pulled back to the start. For example, with start S, picking
                    // S+30,000 ms stores S, while S+90,000 ms shows the error.
                    long l = (long) (jmEvent.start_at) * 1000L;
                    //相差分钟
                    if (time > l && time - l < (60 * 1000L)) time = l;
                    if (time > l) {
                        Toast.makeText(this, R.string.event_enrollment_end_time_error, Toast.LENGTH_LONG).show();
                    } else {
                        String s = TimeUtil.fromatMillisecond("yyyy/MM/dd HH:mm", time);
                        textViewDeadlineValue.setText(s);
                        jmEvent.apply_end_at = (int) (time / 1000L);
                        Lg.d("time--->" + jmEvent.apply_end_at);
                    }
                    break;
                case 71:
                    // An empty or missing selection returns before buttonColor and leaves the
                    // admins unchanged.
                    List<GlobalContact> users = (List<GlobalContact>) data.getSerializableExtra("extra_result_list");
                    if (users == null || users.size() == 0) return;
                    addGlobalContacts(users);
                    break;
                default:
            }
            buttonColor();
        } else if (requestCode == 4 && photoUri != null) {
            // A cancelled camera leaves the empty row inserted for it.
            getContentResolver().delete(photoUri, null, null);
            photoUri = null;
        }
    }

    /**
     * Results arrive in milliseconds and are shown with the same formatting as setHeadData before
     * being stored as int seconds.
     */
    private void eventDate(Intent data) {
        long startTime = data.getLongExtra("result_start_date", 0);
        long endTime = data.getLongExtra("result_end_date", 0);
        String start_date = TimeUtil.fromatMillisecond("yyyy/MM/dd", startTime);
        String start_stime = TimeUtil.fromatMillisecond("HH:mm", startTime);
        String end_date = TimeUtil.fromatMillisecond("yyyy/MM/dd", endTime);
        String end_time = TimeUtil.fromatMillisecond("HH:mm", endTime);
        String str;
        if (start_date.equals(end_date)) {
            str = start_date + " " + start_stime + "~" + end_time;
        } else {
            str = start_date + " " + start_stime + "~" + end_date + " " + end_time;
        }
        String des = DateTimeHelper.getTimeDescription(this, systime, startTime, endTime);
        textViewEventDateValue.setText(des);
        textViewEventDateValue2.setText(str);
        jmEvent.start_at = (int) (startTime / 1000L);
        jmEvent.end_at = (int) (endTime / 1000L);
        // A new date can invalidate the reminders or the deadline, so both are rechecked after
        // start_at and end_at are stored; reminders stay locked at status 2.
        if (jmEvent.status != 2) alert_conflicts();
        deadline_conflicts();
    }

    /**
     * A missing deadline (0), or one later than the new start, is moved to the start. For example,
     * a deadline one hour after start becomes the start itself; a deadline before the start is
     * kept.
     */
    private void deadline_conflicts() {
        if (jmEvent.apply_end_at == 0 || jmEvent.apply_end_at > jmEvent.start_at) {
            jmEvent.apply_end_at = jmEvent.start_at;

            String s = TimeUtil.fromatMillisecond("yyyy/MM/dd HH:mm", (long) jmEvent.apply_end_at * 1000);
            textViewDeadlineValue.setText(s);
        }
    }

    /**
     * Setting the text fires addressWatcher, which now sees the text equal to mShareGeo.address
     * and switches to the blue icon.
     */
    private void eventAddress(Intent data) {
        Bundle extras = data.getExtras();
        extras.getString("ScreentShot");
        mShareGeo = (JMGeography) extras.getSerializable("SharedLocation");
        editTextEventAddressValue.setText(mShareGeo.address);
    }

    /**
     * RangeType 1 stores the custom scope and both flags; RangeType 0 makes the event public. Any
     * other value only clears the chips.
     */
    private void eventRange(Intent data) {
        int rangeType = data.getIntExtra("RangeType", 0);

        linearLayoutEventRangeValue.removeAllViews();
        int width = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int height = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        // Here the chip budget is the address field's width minus 30 px, so a field that is not
        // laid out yet leaves a budget of zero or less, and no chips are added.
        int layoutwidth = editTextEventAddressValue.getWidth() - 30;
        if (rangeType == 1) {
            jmEvent.invite_flag = data.getIntExtra("InviteFlag", 0);
            jmEvent.join_flag = data.getIntExtra("JoinFlag", 0);
            ArrayList<GlobalContact> mObjectList = (ArrayList<GlobalContact>) data.getSerializableExtra("ObjectList");
            jmEvent.share_scope = mObjectList;
            //自定义
            for (GlobalContact contact : mObjectList) {
                TextView v = (TextView) ((LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.event_range_object_item, null);
                v.setText(contact.name);
                DisplayMetrics dm = getResources().getDisplayMetrics();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = (int) (5 * dm.density);
                v.setLayoutParams(params);
                v.setBackgroundResource(R.drawable.event_range_user);
                v.setTextColor(0xffc77a09);
                v.setMaxWidth(XUtil.dip2px(this, 100));
                //背景图和字体颜色
                if ("jw_n_user".equals(contact.type)) {
                    v.setBackgroundResource(R.drawable.event_range_user);
                    v.setTextColor(0xffc77a09);
                } else if ("jw_n_dept".equals(contact.type)) {
                    v.setBackgroundResource(R.drawable.event_range_department);
                    v.setTextColor(0xff992c00);
                } else if ("jw_n_group".equals(contact.type)) {
                    v.setBackgroundResource(R.drawable.event_range_team);
                    v.setTextColor(0xff5e8310);
                }
                v.measure(width, height);
                int w = v.getMeasuredWidth();
                w += (int) (5 * dm.density);
                layoutwidth -= w;
                // The loop stops at the first chip that would use up the budget, so that chip and
                // the rest are not shown, though all stay in share_scope.
                if (layoutwidth <= 0) break;
                linearLayoutEventRangeValue.addView(v);
            }
            jmEvent.share_type = "custom";
        } else if (rangeType == 0) {
            TextView v = (TextView) ((LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.event_range_object_item, null);
            v.setBackgroundResource(R.drawable.event_range_public);
            v.setTextColor(0xff93c4ff);
            v.setText(R.string.event_public_msg);
            linearLayoutEventRangeValue.addView(v);
            jmEvent.share_type = "public";
            // The old scope list is cleared in place rather than replaced, so checkData sees an
            // empty scope.
            if (jmEvent.share_scope != null) {
                jmEvent.share_scope.clear();
            }
        }
    }

    /**
     * Nothing is loaded while the logo is empty or the view is not bound; the stored logo path
     * goes through getFullUrl before loading.
     */
    private void refreshThemeImage() {
        if (!StringUtils.isEmpty(jmEvent.logo) && imageViewTop != null) {
            ImageManager.setImageToView(helper.getFullUrl(jmEvent.logo), imageViewTop, R.drawable.default_gray_back, helper.getLayoutSize(imageViewTop), true);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sns_post_menu, menu);
        MenuItem item = menu.findItem(R.id.itemOK);
        if (isDisable) item.setVisible(false);
        // The OK item uses a custom text button so buttonColor can recolour it. It starts in the
        // unchanged colour, and read-only screens hide the item.
        View v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_confirm_button, null);
        mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.button_ok);
        mButtonOK.setTextColor(0xff821d0c);
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving needs a change against the snapshot. At status 1 the start must also
                // still be in the future; status 2 skips that check.
                if (checkData() && prepareDate()) {
                    if (jmEvent.status != 1 || time_conflicts()) {
                        EventReq.update(EventDetailActivity.this, jmEvent, listener);
                    }
                }
            }
        });
        item.setActionView(v);

        return true;
    }

    private boolean time_conflicts() {
        boolean valid = true;
        // Compares the start with TimeHelper.getSystime, showing a toast and refusing when the
        // start is at or before that time.
        if (((long) jmEvent.start_at) * 1000 <= TimeHelper.getSystime()) {
            Toast.makeText(this, R.string.event_start_date_error, Toast.LENGTH_LONG).show();
            valid = false;
        }
        return valid;
    }

    TextWatcher addressWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // The blue icon means the text still matches the picked location exactly; any edit
            // turns it back into a plain text address.
            if (mShareGeo != null && s.toString().equals(mShareGeo.address)) {
                imageViewAddressIcon.setImageResource(R.drawable.event_address_blue_icon);
            } else {
                imageViewAddressIcon.setImageResource(R.drawable.event_address_icon);
            }

            buttonColor();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            buttonColor();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Does nothing until the menu has been created. White marks a pending change, and the starting
     * colour marks none.
     */
    private void buttonColor() {
        if (mButtonOK != null) {
            if (checkData())
                mButtonOK.setTextColor(0xffffffff);
            else {
                mButtonOK.setTextColor(0xff821d0c);
            }
        }
    }

    /**
     * Copies the address, agenda and description fields into jmEvent. Because checkData calls it
     * first, every recolour keeps these three in step with the screen. It always returns true.
     */
    private boolean prepareDate() {
        JMAddress address = new JMAddress();
        // The geo branch needs the untrimmed text to equal the picked address; the text branch
        // stores the trimmed text.
        if (mShareGeo != null && mShareGeo.address.equals(editTextEventAddressValue.getText().toString())) {
            address.type = "geo";
            address.name = mShareGeo.name;
            address.address = mShareGeo.address;
            address.altitude = mShareGeo.altitude;
            address.latitude = mShareGeo.latitude;
            address.longitude = mShareGeo.longitude;
        } else {
            address.type = "text";
            address.address = editTextEventAddressValue.getText().toString().trim();
        }
        jmEvent.address = address;

        jmEvent.agenda = editTextAgenda.getText().toString().trim().trim();
        jmEvent.description = editTextDesc.getText().toString().trim().trim();

        return true;
    }

    /**
     * Returns true only when the save dialog was shown, which tells the caller not to finish.
     * Read-only screens and unchanged events return false and close at once.
     */
    private boolean finishConfirm() {
        boolean boo;
        if (isDisable) {
            boo = false;
        } else {
            boo = checkData();
            if (boo) {
                MMAlert.showAlert2(this, null, items, selectId, null);
            }
        }
        return boo;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!finishConfirm()) {
                    finish();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        if (!finishConfirm()) {
            super.onBackPressed();
        }
    }

    /**
     * Compares calendar days, as "yyyy/MM/dd" strings, of the start against now and now plus
     * 86,400,000 ms. Starting today turns off and locks both reminders; starting tomorrow locks
     * only the day-before one. setChecked(false) fires the init listeners, so the reminders'
     * on_flag becomes 0.
     */
    private void alert_conflicts() {
        long start_at = ((long) jmEvent.start_at) * 1000;
        long systime = TimeHelper.getSystime();
        long systime2 = systime + 86400000;

        String str1 = TimeUtil.fromatMillisecond("yyyy/MM/dd", start_at);
        String str2 = TimeUtil.fromatMillisecond("yyyy/MM/dd", systime);
        String str3 = TimeUtil.fromatMillisecond("yyyy/MM/dd", systime2);

        if (str1.equals(str2)) {
            swOneDayInAdvance.setChecked(false);
            sw8TheSameDay.setChecked(false);
            swOneDayInAdvance.setEnabled(false);
            sw8TheSameDay.setEnabled(false);

        } else if (str1.equals(str3)) {
            swOneDayInAdvance.setChecked(false);
            swOneDayInAdvance.setEnabled(false);
            sw8TheSameDay.setEnabled(true);

        } else {
            swOneDayInAdvance.setEnabled(true);
            sw8TheSameDay.setEnabled(true);
        }
    }

    /**
     * Returns true as soon as any tracked field differs from oldEvent. The while loop runs once
     * and is used only for its break. For strings, null and empty count as equal. The notification
     * flag is not compared, because it is saved through its own request.
     */
    private boolean checkData() {
        boolean boo = false;
        if (oldEvent == null) {
            boo = true;
        } else {
            // The fields are copied into the event first so the address, agenda and description
            // being compared match the screen.
            prepareDate();
            while (!boo) {
                if (StringUtils.isEmpty(jmEvent.logo) && StringUtils.isEmpty(oldEvent.logo)) {
                } else if (!StringUtils.isEmpty(jmEvent.logo) && !StringUtils.isEmpty(oldEvent.logo) && jmEvent.logo.equals(oldEvent.logo)) {
                } else {
                    boo = true;
                    break;
                }
                if (StringUtils.isEmpty(jmEvent.name) && StringUtils.isEmpty(oldEvent.name)) {
                } else if (!StringUtils.isEmpty(jmEvent.name) && !StringUtils.isEmpty(oldEvent.name) && jmEvent.name.equals(oldEvent.name)) {
                } else {
                    boo = true;
                    break;
                }
                if (StringUtils.isEmpty(jmEvent.agenda) && StringUtils.isEmpty(oldEvent.agenda)) {
                } else if (!StringUtils.isEmpty(jmEvent.agenda) && !StringUtils.isEmpty(oldEvent.agenda) && jmEvent.agenda.equals(oldEvent.agenda)) {
                } else {
                    boo = true;
                    break;
                }
                if (StringUtils.isEmpty(jmEvent.category) && StringUtils.isEmpty(oldEvent.category)) {
                } else if (!StringUtils.isEmpty(jmEvent.category) && !StringUtils.isEmpty(oldEvent.category) && jmEvent.category.equals(oldEvent.category)) {
                } else {
                    boo = true;
                    break;
                }
                // Lists are compared by size and then element by element with equals, in order, so
                // the same attachments reordered count as a change. An inner break leaves only the
                // for loop, but boo is already true.
                if ((jmEvent.attachments == null || jmEvent.attachments.size() == 0) && (oldEvent.attachments == null || oldEvent.attachments.size() == 0)) {
                } else if (jmEvent.attachments == null || oldEvent.attachments == null || jmEvent.attachments.size() != oldEvent.attachments.size()) {
                    boo = true;
                    break;
                } else if (jmEvent.attachments.size() != 0) {
                    for (int i = 0; i < jmEvent.attachments.size(); i++) {
                        if (!jmEvent.attachments.get(i).equals(oldEvent.attachments.get(i))) {
                            boo = true;
                            break;
                        }
                    }
                }
                if (jmEvent.start_at == oldEvent.start_at && jmEvent.end_at == oldEvent.end_at) {
                } else {
                    boo = true;
                    break;
                }
                if (jmEvent.address != null && oldEvent.address != null) {
                    if (jmEvent.address.equals(oldEvent.address)) {
                    } else {
                        boo = true;
                        break;
                    }
                } else if (jmEvent.address == null && oldEvent.address == null) {
                } else {
                    boo = true;
                    break;
                }
                if (StringUtils.isEmpty(jmEvent.share_type) && StringUtils.isEmpty(oldEvent.share_type)) {
                } else if (!StringUtils.isEmpty(jmEvent.share_type) && !StringUtils.isEmpty(oldEvent.share_type) && jmEvent.share_type.equals(oldEvent.share_type)) {
                } else {
                    boo = true;
                    break;
                }

                if ((jmEvent.share_scope == null || jmEvent.share_scope.size() == 0) && (oldEvent.share_scope == null || oldEvent.share_scope.size() == 0)) {
                } else if (jmEvent.share_scope == null || oldEvent.share_scope == null || jmEvent.share_scope.size() != oldEvent.share_scope.size()) {
                    boo = true;
                    break;
                } else if (jmEvent.share_scope.size() != 0) {
                    for (int i = 0; i < jmEvent.share_scope.size(); i++) {
                        if (!jmEvent.share_scope.get(i).equals(oldEvent.share_scope.get(i))) {
                            boo = true;
                            break;
                        }
                    }
                }

                if (jmEvent.attend_flag == oldEvent.attend_flag && jmEvent.sign_flag == oldEvent.sign_flag &&
                        jmEvent.apply_end_at == oldEvent.apply_end_at && jmEvent.num_limit == oldEvent.num_limit) {
                } else {
                    boo = true;
                    break;
                }
                if (StringUtils.isEmpty(jmEvent.category) && StringUtils.isEmpty(oldEvent.category)) {
                } else if (!StringUtils.isEmpty(jmEvent.category) && !StringUtils.isEmpty(oldEvent.category) && jmEvent.category.equals(oldEvent.category)) {
                } else {
                    boo = true;
                    break;
                }
                if (StringUtils.isEmpty(jmEvent.description) && StringUtils.isEmpty(oldEvent.description)) {
                } else if (!StringUtils.isEmpty(jmEvent.description) && !StringUtils.isEmpty(oldEvent.description) && jmEvent.description.equals(oldEvent.description)) {
                } else {
                    boo = true;
                    break;
                }
                if (StringUtils.isEmpty(jmEvent.tags) && StringUtils.isEmpty(oldEvent.tags)) {
                } else if (!StringUtils.isEmpty(jmEvent.tags) && !StringUtils.isEmpty(oldEvent.tags) && jmEvent.tags.equals(oldEvent.tags)) {
                } else {
                    boo = true;
                    break;
                }

                // onCreate always adds both reminders before the snapshot, so both lists are
                // normally non-empty. Reminders are compared pairwise by equals and then by
                // on_flag, so a toggled switch counts as a change.
                if (jmEvent.remind != null && jmEvent.remind.size() > 0 && oldEvent.remind != null && oldEvent.remind.size() > 0) {
                    if (jmEvent.remind.size() != oldEvent.remind.size()) {
                        boo = true;
                        break;
                    } else {
                        for (int i = 0; i < jmEvent.remind.size(); i++) {
                            if (!jmEvent.remind.get(i).equals(oldEvent.remind.get(i))) {
                                boo = true;
                                break;
                            } else {
                                if (jmEvent.remind.get(i).on_flag == oldEvent.remind.get(i).on_flag) {

                                } else {
                                    boo = true;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    boo = true;
                    break;
                }

                // Admins are compared in order with JMUser.equals, so the same admins in a
                // different order count as a change.
                if ((jmEvent.admins == null || jmEvent.admins.size() == 0) && (oldEvent.admins == null || oldEvent.admins.size() == 0)) {
                } else if (jmEvent.admins == null || oldEvent.admins == null || jmEvent.admins.size() != oldEvent.admins.size()) {
                    boo = true;
                    break;
                } else if (jmEvent.admins.size() != 0) {
                    for (int i = 0; i < jmEvent.admins.size(); i++) {
                        if (!jmEvent.admins.get(i).equals(oldEvent.admins.get(i))) {
                            boo = true;
                            break;
                        }
                    }
                }

                if (oldEvent.join_flag == jmEvent.join_flag && oldEvent.invite_flag == jmEvent.invite_flag) {

                } else {
                    boo = true;
                    break;
                }
                break;
            }
        }
        return boo;
    }

    MMAlert.OnAlertSelectId selectId = new MMAlert.OnAlertSelectId() {
        @Override
        public void onClick(int whichButton) {
            // Save runs prepareDate and the update directly, without the start-time check the OK
            // button applies; "don't save" closes; cancel only dismisses.
            AlertItem item = items.get(whichButton);
            if (item == alertItemSaveEdit) {
                if (prepareDate()) {
                    EventReq.update(EventDetailActivity.this, jmEvent, listener);
                }
            } else if (item == alertItemDontSave) {
                finish();
            } else if (item == alertItemCancel) {
            }
        }
    };

    HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
        @Override
        public void onSuccessJson(Hashtable<String, Object> data) {
            DialogUtil.dismissDialog();
            JMStatus status = (JMStatus) data.get("JMStatus");
            // On success the change is confirmed, a RefreshEventActivity is posted on the default
            // EventBus so other screens reload, and this screen closes.
            if (status != null && status.code == 0) {
                Toast.makeText(getApplicationContext(), R.string.event_change_sucess, Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new RefreshEvent.RefreshEventActivity());
                finish();
            } else {
                // errcode arrives as a string and is parsed when not empty. 33010 has its own
                // message; any other code shows the server's errmemo.
                String err = ((String) data.get("errcode"));
                int errcode = 0;
                if (!StringUtils.isEmpty(err))
                    errcode = Integer.parseInt(err);
                int str_code = 0;
                switch (errcode) {
                    case 33010:
                        str_code = R.string.event_error_33010;
                        break;
                }
                if (str_code != 0)
                    Toast.makeText(getApplicationContext(), str_code, Toast.LENGTH_SHORT).show();
                else {
                    String errmemo = ((String) data.get("errmemo"));
                    Toast.makeText(getApplicationContext(), errmemo, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onProgress(double bytePercent) {

        }

        @Override
        public void onFail() {
            Toast.makeText(getApplicationContext(), "onFail", Toast.LENGTH_SHORT).show();
            DialogUtil.dismissDialog();
        }
    };

    CompoundButton.OnCheckedChangeListener messageNotificationChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Either direction sends the same AsReq.blacklist call for this event id. notice_flag
            // is flipped locally only when blackCallback reports success.
            if (isChecked) {
                AsReq.blacklist(EventDetailActivity.this, jmEvent.id, "events", blackCallback);
            } else {
                AsReq.blacklist(EventDetailActivity.this, jmEvent.id, "events", blackCallback);
            }
        }
    };

    /** Puts the switch back after a failed request, without sending another one. */
    private void revertMessageNotification() {
        swMessageNotification.setOnCheckedChangeListener(null);
        swMessageNotification.setChecked(!swMessageNotification.isChecked());
        swMessageNotification.setOnCheckedChangeListener(messageNotificationChangeListener);
    }

    BaseReqCallback<BaseWrap> blackCallback = new BaseReqCallback<BaseWrap>() {

        @Override
        public void onFailed(String msg) {

            super.onFailed(msg);
            revertMessageNotification();
            Toast.makeText(EventDetailActivity.this, R.string.event_failed_operation, Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            // Success needs both a status code of 0 and an errcode of 0. Anything else puts the
            // switch back and shows the server message, or a generic one when there is no wrap.
            if (wrap != null && wrap.jmStatus != null && wrap.jmStatus.code == 0 && wrap.errcode == 0) {
                Toast.makeText(EventDetailActivity.this, R.string.event_successful_operation, Toast.LENGTH_SHORT).show();
                jmEvent.notice_flag = jmEvent.notice_flag == 1 ? 0 : 1;
            } else {
                revertMessageNotification();
                if (wrap != null) {
                    Toast.makeText(EventDetailActivity.this, wrap.errmemo, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(EventDetailActivity.this, R.string.event_failed_operation, Toast.LENGTH_SHORT).show();
                }
            }

        }

        @Override
        public Class getWrapClass() {
            return BaseWrap.class;
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
        }
    };


    BaseReqCallback<EventTypeListWrap> eventTypeListWrapBaseReqCallback = new BaseReqCallback<EventTypeListWrap>() {

        @Override
        public boolean onCachBack(BaseWrap wrap) {
            if (wrap != null) {
                onSuccess(wrap);
            }
            return true;
        }

        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            // A "no category" label is inserted at index 0 so that choosing it clears the
            // category. The list is copied into spaces, and the server time, sent in seconds,
            // becomes the new reference for time descriptions.
            if (wrap != null) {
                EventTypeListWrap eventTypeListWrap = (EventTypeListWrap) wrap;
                eventTypeListWrap.typeList.add(0, getString(R.string.event_classification_null));
                spaces = new String[eventTypeListWrap.typeList.size()];
                eventTypeListWrap.typeList.toArray(spaces);
                systime = wrap.jmStatus.systime * 1000L;

            }
        }

        @Override
        public Class getWrapClass() {
            return EventTypeListWrap.class;
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
        }
    };

}

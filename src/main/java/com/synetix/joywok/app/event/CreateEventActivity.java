/*
 * Collects an event's theme, agenda, date span, address, visibility range, cover image and
 * attachments into one JMEvent and posts it with EventReq.create. Each sub-screen is started with
 * a request code, and onActivityResult merges its result back into the form. After every merge and
 * every text edit, checkData copies the form values into jmEvent and turns the OK button white
 * only when all required values are present. Pressing OK needs both checkData and submit_check to
 * pass before the create request goes out. Backing out asks for confirmation unless the form is
 * still at its defaults.
 */
package com.synetix.joywok.app.event;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.view.animation.TranslateAnimation;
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
import com.synetix.joywok.activity.common.SelectFileActivity;
import com.synetix.joywok.activity.common.SetDateSpanActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMAddress;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMEvent;
import com.synetix.joywok.data.JMGeography;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.CoversWrap;
import com.synetix.joywok.helper.DateTimeHelper;
import com.synetix.joywok.helper.TimeHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.net.EventReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.TimeUtil;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.view.AlertItem;
import com.synetix.joywok.view.MMAlert;
import com.synetix.joywok.yochat.MapSelectActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CreateEventActivity extends BaseActionBarActivity {
    /**
     * Request codes for sub-screens. onActivityResult dispatches on six of them: SELECT_IMAGE,
     * DATE_TIME_PICKER, EVENT_ADDRESS, EVENT_RANGE, EVENT_MORE_PROPERTY and REQ_SELECT_FILE.
     */
    public static final int SELECT_IMAGE = 1;
    public static final int ADD_CLOUD_FILES = 2;
    public static final int SELECT_PHOTO = 3;
    public static final int PIC_BY_TAKE_PHOTO = 4;
    public static final int DATE_TIME_PICKER = 5;
    public static final int EVENT_ADDRESS = 6;
    public static final int EVENT_RANGE = 7;
    public static final int EVENT_MORE_PROPERTY = 8;
    public static final int DATE_TIME_PICKER_DEADLINE = 9;
    public static final int REQ_SELECT_FILE = 11;
    /**
     * Reference "now" in milliseconds for the date description in eventDate. It starts at the
     * device clock and is replaced by the server's systime when the covers response arrives.
     */
    private long systime = System.currentTimeMillis();
    @BindView(R.id.editText_event_address_value)
    EditText editTextEventAddressValue;
    @BindView(R.id.linearLayout_event_range_value)
    LinearLayout linearLayoutEventRangeValue;
    @BindView(R.id.textView_event_date_value2)
    TextView textViewEventDateValue2;
    @BindView(R.id.textView_event_date_value)
    TextView textViewEventDateValue;
    @BindView(R.id.textView_add_attachments)
    TextView textViewAddAttachments;
    @BindView(R.id.layout_files)
    LinearLayout linearLayoutFiles;
    private TextView mButtonOK;
    /**
     * Location picked on the map screen. The address counts as a geo address only while the
     * address text still equals its address exactly.
     */
    private JMGeography mShareGeo;
    @BindView(R.id.textView_range)
    TextView textViewRange;
    @BindView(R.id.textView_event_date)
    TextView textViewEventDate;
    @BindView(R.id.imageView_address_icon)
    ImageView imageViewAddressIcon;
    @BindView(R.id.textView_address)
    TextView textViewAddress;
    @BindView(R.id.imageView_top)
    ImageView imageViewTop;
    @BindView(R.id.layout_range)
    RelativeLayout layoutRange;
    @BindView(R.id.et_theme)
    EditText etTheme;
    @BindView(R.id.horizontalScrollView)
    HorizontalScrollView horizontalScrollView;
    /**
     * Cover image paths received from the covers request. The first entry becomes the default
     * cover.
     */
    private ArrayList<String> covers;
    @BindView(R.id.et_agenda)
    EditText etAgenda;
    @BindView(R.id.layout_prompt)
    RelativeLayout layoutPrompt;
    /**
     * The event being built. checkData writes form values into it, and moreProperty replaces the
     * whole object.
     */
    private JMEvent jmEvent;
    /**
     * Epoch milliseconds from the date picker, 0 until a span is picked. checkData rewrites
     * start_at and end_at from these two fields every time the form is complete.
     */
    private long startTime;
    private long endTime;
    /**
     * Null until covers arrive or the user picks one. While it is null, tapping the cover does not
     * open the selector.
     */
    private String cover_path;
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    /**
     * Attachments shown in layout_files. checkData assigns this same list object to
     * jmEvent.attachments, so later changes to it are seen through the event.
     */
    private ArrayList<JMAttachment> picList = new ArrayList<>();
    /**
     * Invite and join flags returned by the range screen, sent back to it so it reopens with the
     * same choices.
     */
    private int invite_flag = 0;
    private int join_flag = 0;
    /**
     * The two choices of the leave-confirmation dialog. selectId looks them up by the tapped
     * index, so their order must match the order shown.
     */
    private List<AlertItem> items = new ArrayList<>();
    private AlertItem alertItemKeepCreating;
    private AlertItem alertItemCancel;
    /**
     * Default reminders: one fires one day early at 20:20, the other on the same day at 8:00, and
     * both start switched on. They are kept as fields so alert_conflicts can recognise remind1
     * later.
     */
    JMEvent.Remind remind1 = new JMEvent.Remind();
    JMEvent.Remind remind2 = new JMEvent.Remind();
    /**
     * Contacts chosen for a custom range. Null until the first custom range, and cleared when the
     * range goes back to public.
     */
    private ArrayList<GlobalContact> mObjectList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_event);
        ButterKnife.bind(this);
        // Returning true consumes every touch, so the chip strip never handles its own scrolling.
        // A finger lift anywhere on it opens the range screen.
        horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    startEventRangeActivity();
                }
                return true;
            }
        });
        alertItemKeepCreating = new AlertItem(getApplicationContext(), R.string.event_keep_creating, 1);
        alertItemCancel = new AlertItem(getApplicationContext(), R.string.event_cancel_creating, -1);
        items.add(alertItemKeepCreating);
        items.add(alertItemCancel);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.app_event_create_title);
        jmEvent = new JMEvent();
        etTheme.addTextChangedListener(watcher);
        editTextEventAddressValue.addTextChangedListener(addressWatcher);
        etAgenda.addTextChangedListener(watcher);
        remind1.early_days = 1;
        remind1.time = "20:20";
        remind1.on_flag = 1;
        remind2.early_days = 0;
        remind2.time = "8:00";
        remind2.on_flag = 1;
        // Installs the two default reminders only when the new event has none.
        if (jmEvent.remind == null) {
            jmEvent.remind = new ArrayList<>();
            jmEvent.remind.add(remind1);
            jmEvent.remind.add(remind2);
        }
        // The prompt appears automatically at most once: showPrompt saves this flag, so on later
        // visits the prompt is hidden at once instead of sliding in after 1.5 seconds.
        boolean boo = Preferences.getBoolean(Preferences.KEY.CREATE_EVENT_PROMPT, false);
        if (!boo) {
            handler.sendEmptyMessageDelayed(0, 1500);
        } else {
            layoutPrompt.setVisibility(View.GONE);
        }
        // The callback may run twice, once from onCachBack with cached data and once from
        // onSuccess with the network result.
        EventReq.covers(this, coversWrapBaseReqCallback);
        // The range starts as public, which also gives checkData the one range chip it requires.
        defaultPublic();
    }

    private void startEventRangeActivity() {

        Intent intent = new Intent(this, EventRangeActivity.class);
        // Passes the current selection along so the range screen can show it again.
        if (mObjectList != null) {
            intent.putExtra("ObjectList", mObjectList);
        }
        intent.putExtra("InviteFlag", invite_flag);
        intent.putExtra("JoinFlag", join_flag);
        startActivityForResult(intent, EVENT_RANGE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // finishConfirm returns true when it has shown the confirmation dialog. The screen
            // only closes here when the form is untouched.
            case android.R.id.home:
                if (!finishConfirm())
                    finish();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Shows a single "public" chip and sets share_type to public. It matches the rangeType 0
     * branch of eventRange but does not clear the container first, which is fine because it only
     * runs from onCreate while the container is empty.
     */
    private void defaultPublic() {
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView v = (TextView) mInflater.inflate(R.layout.event_range_object_item, null);
        v.setBackgroundResource(R.drawable.event_range_public);
        v.setTextColor(0xff93c4ff);
        v.setText(R.string.event_public_msg);
        linearLayoutEventRangeValue.addView(v);
        jmEvent.share_type = "public";
        if (mObjectList != null) {
            mObjectList.clear();
        }
    }

    /**
     * Handles the covers response. It records the server time, keeps the cover list, and sets a
     * default cover when none is chosen yet.
     */
    BaseReqCallback<CoversWrap> coversWrapBaseReqCallback = new BaseReqCallback<CoversWrap>() {
        @Override
        public boolean onCachBack(BaseWrap wrap) {
            // Cached data is passed to onSuccess, so the form can show a cover before the network
            // answers.
            if (wrap != null) {
                onSuccess(wrap);
            }
            return true;
        }

        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            if (wrap != null) {
                // Server systime is in seconds. Multiplying by 1000L turns it into milliseconds in
                // long arithmetic; for example, 1700000000 becomes 1700000000000.
                systime = wrap.jmStatus.systime * 1000L;
                CoversWrap coversWrap = (CoversWrap) wrap;
                covers = coversWrap.covers;
                // Only fills in a default when no cover is set. A second response therefore never
                // replaces a cover the user already picked.
                if (cover_path == null) {
                    cover_path = covers.get(0);
                    refreshThemeImage();
                }
            }
        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
        }

        @Override
        public Class getWrapClass() {
            return CoversWrap.class;
        }
    };

    /**
     * Also sets jmEvent.logo, which checkData requires, so the OK button can only become enabled
     * after a cover is set.
     */
    private void refreshThemeImage() {
        if (!StringUtils.isEmpty(cover_path) && null != imageViewTop) {
            jmEvent.logo = cover_path;
            ImageManager.setImageToView(helper.getFullUrl(cover_path), imageViewTop,
                    R.drawable.default_gray_back, helper.getLayoutSize(imageViewTop), true);
        }
    }


    /**
     * Any message shows the prompt; onCreate sends only message 0, after a 1500 ms delay.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showPrompt();
        }
    };

    private void showPrompt() {

        layoutPrompt.setVisibility(View.VISIBLE);

        // Slides the prompt up from one full height below its place to its final position over 600
        // ms.
        TranslateAnimation animationBottom = new TranslateAnimation(0, 0, layoutPrompt.getHeight(), 0);
        animationBottom.setDuration(600);
        layoutPrompt.startAnimation(animationBottom);
        // Saves the flag so the prompt is not shown automatically again.
        Preferences.saveBoolean(Preferences.KEY.CREATE_EVENT_PROMPT, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Replaces the menu item with a custom text button, so the text colour can show readiness:
        // 0xff821d0c means not ready and white means ready. mButtonOK stays null until this runs,
        // which is why checkData checks it for null.
        getMenuInflater().inflate(R.menu.sns_post_menu, menu);
        MenuItem item = menu.findItem(R.id.itemOK);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = mInflater.inflate(R.layout.contact_confirm_button, null);
        mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.button_ok);
        mButtonOK.setTextColor(0xff821d0c);
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The && short-circuits: submit_check only runs when checkData has just copied a
                // complete form into jmEvent. This order matters because time_conflicts reads the
                // start_at and apply_end_at that checkData writes.
                if (checkData() && submit_check()) {
                    EventReq.create(CreateEventActivity.this, jmEvent, listener);
                }
            }
        });
        item.setActionView(v);
        return true;
    }

    /**
     * Shared by the theme and agenda fields, so every keystroke re-evaluates readiness.
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int
                after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            checkData();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    TextWatcher addressWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int
                after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The icon is blue only while the text equals the picked location's address character
            // for character. Any edit switches it back to the plain icon.
            if (mShareGeo != null && s.toString().equals(mShareGeo.address)) {
                imageViewAddressIcon.setImageResource(R.drawable.event_address_blue_icon);
            } else {
                imageViewAddressIcon.setImageResource(R.drawable.event_address_icon);
            }
            checkData();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @OnClick({R.id.textView_add_attachments, R.id.textView_more, R.id.imageView_top,
            R.id.layout_event_date, R.id.layout_event_address, R.id.layout_range, R.id.imageView_close,R.id.imageView_right_jt})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textView_add_attachments:
                addAttachments();
                break;
            // The side arrow and the cover image open the same cover selector.
            case R.id.imageView_right_jt://边上的箭头
            case R.id.imageView_top:
                if (cover_path != null) {
                    Intent intent = new Intent(this, EventSelectImageActivity.class);
                    intent.putExtra("CoverPath", cover_path);
                    intent.putExtra("CoverList", covers);
                    startActivityForResult(intent, SELECT_IMAGE);
                }
                break;
            case R.id.layout_event_date: {
                Intent intent = new Intent(this, SetDateSpanActivity.class);
                // Passes the previous span only when both ends are set. The long cast applies
                // before the multiplication by 1000, so seconds become milliseconds without int
                // overflow.
                if (jmEvent.start_at != 0 && jmEvent.end_at != 0) {
                    intent.putExtra("init_start_date", (long) jmEvent.start_at * 1000);
                    intent.putExtra("init_end_date", (long) jmEvent.end_at * 1000);
                }
                // Tells the picker not to allow a start earlier than now.
                intent.putExtra("start_can_early_than_now", false);
                startActivityForResult(intent, DATE_TIME_PICKER);
            }
            break;
            case R.id.layout_event_address:
                Intent intent = new Intent(this, MapSelectActivity.class);
                startActivityForResult(intent, EVENT_ADDRESS);
                break;
            case R.id.layout_range:
                startEventRangeActivity();
                break;
            case R.id.imageView_close:
                layoutPrompt.setVisibility(View.GONE);
                break;
            case R.id.textView_more:
                // The advanced settings need theme, agenda, address, both times and a share type
                // first. The screen returns an event that moreProperty puts in place of jmEvent.
                if (check_required_fields()) {
                    Intent intent1 = new Intent(this, EventMorePropertyActivity.class);
                    intent1.putExtra("JMEvent", jmEvent);
                    startActivityForResult(intent1, EVENT_MORE_PROPERTY);
                }
                break;
        }
    }

    /**
     * Trims the text fields, so whitespace-only input counts as empty. share_type is only checked
     * for null, not for an empty string. It shows one toast for all missing fields.
     */
    private boolean check_required_fields() {
        if (StringUtils.isEmpty(etTheme.getText().toString().trim())
                || StringUtils.isEmpty(etAgenda.getText().toString().trim())
                || StringUtils.isEmpty(editTextEventAddressValue.getText().toString().trim())
                || jmEvent.start_at == 0 || jmEvent.end_at == 0 || jmEvent.share_type == null) {
            Toast.makeText(this, R.string.event_required_msg, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void addAttachments() {
        Intent intent = new Intent(this, SelectFileActivity.class);
        startActivityForResult(intent, REQ_SELECT_FILE);
    }

    /**
     * Rebuilds every row from picList on each call, so calling it again never adds duplicate
     * views. It also changes the add button's label to "continue adding".
     */
    private void addFile() {
        linearLayoutFiles.removeAllViews();
        textViewAddAttachments.setText(R.string.event_continue_add);
        for (int i = 0; i < picList.size(); i++) {
            JMAttachment att = picList.get(i);
            View view = null;

            //item_event_file
            view = View.inflate(this.getApplicationContext(), R.layout.item_event_file, null);

            ImageView imageView = (ImageView) view.findViewById(R.id.imageview);

            TextView tvName = (TextView) view.findViewById(R.id.text_name);
            TextView tvSize = (TextView) view.findViewById(R.id.textView_file_size);

            // Image attachments show the server preview when one exists. Otherwise att.url is
            // loaded as a local image, but only when getFile_type_enum() returns -10; else the
            // image view keeps its layout default.
            if ("jw_n_image".equals(att.file_type)) {
                if (att.preview != null) {
                    helper.setImageToView(4, att.preview.url, imageView, 0, helper.getLayoutSize(imageView));
                } else if (att.getFile_type_enum() == -10) {
                    helper.setLocalImageToView(4, att.url, imageView, helper.getLayoutSize(imageView));
                }
                tvName.setText(att.name);
            } else {
                // Other files get an icon by extension. contains() also matches longer forms such
                // as docx, pptx and xlsx, while the remaining types need an exact match. An
                // unknown extension keeps the generic icon, and a null ext_name leaves both icon
                // and name at their layout defaults.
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
                    tvName.setText(att.name + "." + ext);
                }
            }

            // Stores the row index in error_code and tags the view with its attachment, so the
            // click handler can find which file was tapped.
            att.error_code = i;
            view.setTag(att);
            view.setOnClickListener(fileClick);
            linearLayoutFiles.addView(view);

            // Keeps one decimal place by truncating, not rounding. For example, 2047 / 1024 is
            // about 1.999, times 10 gives 19.99, which truncates to 19, shown as "1.9kb". 1536
            // gives exactly "1.5kb".
            float ff = (int) (att.file_size / 1024f * 10);
            float f = ff / 10;
            tvSize.setText(f + "kb");
        }
    }

    /**
     * Opens a two-choice dialog for the tapped file: preview opens the photo browser at that
     * file's position in picList, and delete removes both the row and the list entry.
     */
    View.OnClickListener fileClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final JMAttachment file = (JMAttachment) v.getTag();
            List<String> items = new ArrayList<>();
            items.add(getString(R.string.preview));
            items.add(getString(R.string.file_delete));

            List<Integer> icons = new ArrayList<>();
            icons.add(R.drawable.mail_file_preview);
            icons.add(R.drawable.delete_red);

            MMAlert.showAlert(CreateEventActivity.this, getString(R.string.email_fjcz), items, icons, new MMAlert.OnAlertSelectId() {
                @Override
                public void onClick(int whichButton) {
                    // This items is the local label list, which hides the activity's items field
                    // here. The action is chosen by comparing the tapped label's text.
                    if (whichButton < items.size()) {
                        String str = items.get(whichButton);
                        if (str.equals(getString(R.string.preview))) {
                            int position = picList.indexOf(file);
                            Intent pintent = new Intent(CreateEventActivity.this, PhotoBrowserActivity.class);
                            pintent.putExtra("AttachmentList", picList);
                            pintent.putExtra("PhotoPreviewType", PhotoBrowserActivity.LOCAL_ADD_CLOUD_FILES_PREVIEW);
                            pintent.putExtra("ImagePosition", position);
                            String s = getResources().getString(R.string.chat_photo_list_title);
                            pintent.putExtra("PhotoListTitle", s);

                            startActivity(pintent);

                        } else if (str.equals(getString(R.string.file_delete))) {
                            linearLayoutFiles.removeView(v);
                            picList.remove(file);
                        }
                    }
                }
            });
        }
    };

    /**
     * Builds a range text such as "D HH:mm~HH:mm" when both ends fall on the same formatted day,
     * or "D1 HH:mm~D2 HH:mm" when they do not. It then stores both ends in jmEvent as epoch
     * seconds.
     */
    private void eventDate(Intent data) {
        startTime = data.getLongExtra("result_start_date", 0);
        endTime = data.getLongExtra("result_end_date", 0);
        String start_date = TimeUtil.fromatMillisecond("yyyy/MM/dd", startTime);
        String start_stime = TimeUtil.fromatMillisecond("HH:mm", startTime);
        String end_date = TimeUtil.fromatMillisecond("yyyy/MM/dd", endTime);
        String end_time = TimeUtil.fromatMillisecond("HH:mm", endTime);
        String str = "";
        if (start_date.equals(end_date)) {
            str = start_date + " " + start_stime + "~" + end_time;
        } else {
            str = start_date + " " + start_stime + "~" + end_date + " " + end_time;
        }

        // Description relative to systime, the server time once the covers response has arrived.
        // It goes into the field whose text checkData treats as "date chosen".
        String des = DateTimeHelper.getTimeDescription(this, systime, startTime, endTime);
        jmEvent.start_at = (int) (startTime / 1000);
        jmEvent.end_at = (int) (endTime / 1000);
        textViewEventDateValue.setText(des);
        textViewEventDateValue2.setText(str);
        checkData();
    }

    private void eventAddress(Intent data) {
        Bundle extras = data.getExtras();
        String attachment = extras.getString("ScreentShot");
        mShareGeo = (JMGeography) extras.getSerializable("SharedLocation");
        // setText fires addressWatcher, which makes the icon blue, because the text now matches
        // mShareGeo, and runs checkData.
        editTextEventAddressValue.setText(mShareGeo.address);
    }

    /**
     * rangeType 1 shows one chip per chosen contact and sets share_type to custom. rangeType 0
     * shows the public chip and clears the contacts. Any other value leaves the container empty,
     * so checkData's chip count stays at 0.
     */
    private void eventRange(Intent data) {
        int rangeType = data.getIntExtra("RangeType", 0);
        linearLayoutEventRangeValue.removeAllViews();
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        // Width budget for chips, taken from the address field minus 30 px. For example, a 330 px
        // field gives 300. With chips of 120 px each, margin included, the budget goes 180, then
        // 60, then -60, so the third chip and all later ones are not shown. They stay in
        // mObjectList, though.
        int layoutwidth = editTextEventAddressValue.getWidth() - 30;
        if (rangeType == 1) {
            invite_flag = data.getIntExtra("InviteFlag", 0);
            join_flag = data.getIntExtra("JoinFlag", 0);
            jmEvent.invite_flag = invite_flag;
            jmEvent.join_flag = join_flag;
            mObjectList = (ArrayList<GlobalContact>) data.getSerializableExtra("ObjectList");
            for (GlobalContact contact : mObjectList) {
                LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                TextView v = (TextView) mInflater.inflate(R.layout.event_range_object_item, null);
                v.setText(contact.name);
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // A left margin of 5 dp, converted to pixels with the screen density.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = (int) (5.f * dm.density);
                v.setLayoutParams(params);
                v.setBackgroundResource(R.drawable.event_range_user);
                v.setTextColor(0xffc77a09);
                // Limits each chip to 100 dp. The colours set just above are the user style;
                // department and group types override them below.
                v.setMaxWidth(XUtil.dip2px(this, 100));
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
                // Measures with UNSPECIFIED specs to get the chip's natural width before deciding
                // whether it still fits.
                v.measure(w, h);
                int itemWidth = v.getMeasuredWidth();
                itemWidth += (int) (5.f * dm.density);
                Lg.d("layoutwidth--->" + layoutwidth);
                Lg.d("w--->" + itemWidth);
                layoutwidth = layoutwidth - itemWidth;
                if (layoutwidth <= 0) {
                    break;
                } else {
                    linearLayoutEventRangeValue.addView(v);

                }
            }
            jmEvent.share_type = "custom";
        } else if (rangeType == 0) {
            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView v = (TextView) mInflater.inflate(R.layout.event_range_object_item, null);
            v.setBackgroundResource(R.drawable.event_range_public);
            v.setTextColor(0xff93c4ff);
            v.setText(R.string.event_public_msg);
            linearLayoutEventRangeValue.addView(v);
            jmEvent.share_type = "public";
            if (mObjectList != null) {
                mObjectList.clear();
            }
        }
        checkData();
    }

    /**
     * Returns true only when the form is complete, and only then copies name, times, deadline and
     * address into jmEvent. Attachments, scope and agenda are copied on every call. It first
     * requires share type, agenda and cover, then theme, date text, address text and at least one
     * range chip.
     */
    private boolean checkData() {
        boolean enable = false;
        String stheme = etTheme.getText().toString().trim();
        String sdate = textViewEventDateValue.getText().toString().trim();
        String saddress = editTextEventAddressValue.getText().toString().trim();
        int num = linearLayoutEventRangeValue.getChildCount();
        jmEvent.attachments = picList;
        jmEvent.share_scope = mObjectList;
        jmEvent.agenda = etAgenda.getText().toString().trim();
        if (StringUtils.isEmpty(jmEvent.share_type) || StringUtils.isEmpty(jmEvent.agenda) || StringUtils.isEmpty(jmEvent.logo)) {
            if (mButtonOK != null) mButtonOK.setTextColor(0xff821d0c);
            return enable;
        }
        if (!StringUtils.isEmpty(stheme) && !StringUtils.isEmpty(sdate) && !StringUtils.isEmpty(saddress) && num > 0) {
            enable = true;
            if (mButtonOK != null) mButtonOK.setTextColor(0xffffffff);
            jmEvent.name = stheme;
            jmEvent.start_at = (int) (startTime / 1000);
            jmEvent.end_at = (int) (endTime / 1000);
            // Clamps the registration deadline to the start when it is unset or later than the
            // start. For example, start_at 1000 with apply_end_at 1500 becomes 1000, while 800
            // stays 800.
            if (jmEvent.apply_end_at == 0 || jmEvent.apply_end_at > jmEvent.start_at)
                jmEvent.apply_end_at = jmEvent.start_at;
            JMAddress address = new JMAddress();

            // Sends coordinates only while the text still equals the picked location's address.
            // Otherwise the typed text is sent as a plain text address.
            if (null != mShareGeo && mShareGeo.address.equals(editTextEventAddressValue.getText().toString().trim())) {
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
        } else {
            if (mButtonOK != null) mButtonOK.setTextColor(0xff821d0c);
        }
        return enable;
    }

    //高级设置
    private void moreProperty(Intent data) {
        // After this replacement, checkData writes the form's attachments, scope and agenda back
        // over the returned event, and also name, times and address when the form is complete.
        JMEvent event = (JMEvent) data.getSerializableExtra("JMEvent");
        jmEvent = event;
        checkData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so the form keeps its current values.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_IMAGE:
                    cover_path = data.getStringExtra("CoverPath");
                    refreshThemeImage();
                    break;
                case DATE_TIME_PICKER:
                    eventDate(data);
                    break;
                case EVENT_ADDRESS:
                    eventAddress(data);
                    break;
                case EVENT_RANGE:
                    eventRange(data);
                    break;
                case EVENT_MORE_PROPERTY:
                    moreProperty(data);
                    break;
                case REQ_SELECT_FILE:
                    onSelectFilesBack(data);
                    break;
            }
        }
    }

    /**
     * Handles the create response. Code 0 opens EventActivity with the new event, returns it as
     * this screen's result and closes.
     */
    HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {

        @Override
        public void onProgress(double bytePercent) {
        }

        @Override
        public void onSuccessJson(Hashtable<String, Object> data) {
            DialogUtil.dismissDialog();
            JMStatus status = (JMStatus) data.get("JMStatus");
            if (status != null && status.code == 0) {
                Toast.makeText(getApplicationContext(),
                        R.string.event_create_sucess, Toast.LENGTH_SHORT).show();
                JMEvent event = (JMEvent) data.get("JMEvent");
                Intent intent = new Intent(CreateEventActivity.this, EventActivity.class);
                intent.putExtra("JMEvent", event);
                intent.putExtra("JMStatus", status);
                intent.putExtra("AllData", true);
                startActivity(intent);
                Intent intent1 = new Intent();
                intent1.putExtra("JMEvent", event);
                setResult(RESULT_OK, intent1);
                finish();
            } else {
                // The error text is chosen in this order: status.errmemo, then the "errmemo" entry
                // of the response, then the fixed text "error!".
                String errmemo = null;
                if (status != null && !StringUtils.isEmpty(status.errmemo)) {
                    errmemo = status.errmemo;
                } else {
                    errmemo = (String) data.get("errmemo");
                }
                if (StringUtils.isEmpty(errmemo)) {
                    errmemo = "error!";
                }
                Toast.makeText(getApplicationContext(), errmemo, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFail() {
            Toast.makeText(getApplicationContext(), "onFail", Toast.LENGTH_SHORT).show();
            DialogUtil.dismissDialog();
        }
    };

    /**
     * New files are appended to the ones already chosen without removing duplicates, and then
     * every row is rebuilt.
     */
    private void onSelectFilesBack(Intent data) {
        ArrayList<JMAttachment> files = (ArrayList<JMAttachment>) data.getSerializableExtra("extra_result_files");
        if (files != null) {
            picList.addAll(files);
            addFile();
        }
    }

    /**
     * Returns false, so the caller closes, only when theme, agenda, date and address are all empty
     * and the range is still public. Attachments and the cover are not considered. Otherwise it
     * shows the keep-or-cancel dialog and returns true.
     */
    private boolean finishConfirm() {
        String stheme = etTheme.getText().toString().trim();
        String sdate = textViewEventDateValue.getText().toString().trim();
        String saddress = editTextEventAddressValue.getText().toString().trim();
        jmEvent.share_scope = mObjectList;
        jmEvent.agenda = etAgenda.getText().toString().trim();
        if (stheme.isEmpty() && StringUtils.isEmpty(jmEvent.agenda) && sdate.isEmpty() && saddress.isEmpty() && "public".equals(jmEvent.share_type)) {
            return false;
        } else {
            MMAlert.showAlert2(this, null, items, selectId, null);
            return true;
        }
    }

    /**
     * The tapped index picks from the activity's items field. "Keep creating" does nothing here,
     * and "cancel" closes the screen.
     */
    MMAlert.OnAlertSelectId selectId = new MMAlert.OnAlertSelectId() {
        @Override
        public void onClick(int whichButton) {
            AlertItem item = items.get(whichButton);
            if (item == alertItemKeepCreating) {
            } else if (item == alertItemCancel) {
                finish();
            }
        }
    };

    @Override
    public void onBackPressed() {

        // The default back handling runs only when no confirmation dialog was shown.
        if (!finishConfirm()) {
            super.onBackPressed();
        }
    }

    /**
     * alert_conflicts always runs first and may switch reminders off, even when time_conflicts
     * then rejects the submission.
     */
    private boolean submit_check() {
        alert_conflicts();
        return time_conflicts();
    }

    /**
     * The checks run in order, and the first failing one shows its toast and returns false. The
     * seconds fields are multiplied by 1000L so the comparison with the clock is done in long
     * milliseconds.
     */
    private boolean time_conflicts() {
        //活动开始时间早于当前时间
        if (jmEvent.start_at * 1000L <= TimeHelper.getSystime()) {
            Toast.makeText(this, R.string.event_start_date_error, Toast.LENGTH_LONG).show();
            return false;
        }

        //结束时间是否早于开始时间
        if (jmEvent.end_at <= jmEvent.start_at) {
            Toast.makeText(this, R.string.event_end_date_error, Toast.LENGTH_LONG).show();
            return false;
        }

        //活动报名截至时间早于当前时间
        if (jmEvent.apply_end_at * 1000L <= TimeHelper.getSystime()) {
            Toast.makeText(this, R.string.event_registration_deadline_error, Toast.LENGTH_LONG).show();
            return false;
        }

        //活动报名结束时间是否晚于开始时间
        if (jmEvent.apply_end_at > jmEvent.start_at) {
            Toast.makeText(this, R.string.event_enrollment_end_time_error, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void alert_conflicts() {
        // Compares calendar days as formatted strings, not exact times. If the event starts today,
        // every reminder is turned off. If it starts on the day formatted from now plus 24 hours,
        // only the reminder equal to remind1, the one set one day early, is turned off. For
        // example, at 23:00 on day D, a start at 10:00 on D+1 matches the second case.
        long start_at = jmEvent.start_at * 1000L;
        long curDate = TimeHelper.getSystime();
        long remindDate = curDate + 86400000L;
        String sstart_at = TimeUtil.fromatMillisecond("yyyy/MM/dd", start_at);
        String scurDate = TimeUtil.fromatMillisecond("yyyy/MM/dd", curDate);
        String sremindDate = TimeUtil.fromatMillisecond("yyyy/MM/dd", remindDate);
        if (sstart_at.equals(scurDate)) {
            for (JMEvent.Remind remind : jmEvent.remind) {
                remind.on_flag = 0;
            }
        } else if (sstart_at.equals(sremindDate)) {
            for (JMEvent.Remind remind : jmEvent.remind) {
                if (remind.equals(remind1)) {
                    remind.on_flag = 0;
                }
            }
        }
    }
}

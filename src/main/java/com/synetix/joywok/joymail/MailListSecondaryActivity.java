/*
 * Shows every mail of one conversation, keyed by its im_id, as a swipeable list under a header row
 * of shared-user avatars. onCreate takes the thread from the "JMmail" or "app_id" extra. initData
 * then requests the conversation, and udpateAdapter refills MailListAdapter unless the response
 * checksum matches the last one applied. Menu actions snooze the thread, mark it processed, or
 * open a picker whose result code chooses star, unstar, move or delete. The share button opens a
 * contact selector and re-requests the thread after sharing. The screen reads and writes
 * MailListActivity statics (touchItem and its unread_num, type, week, today, oneDay), and request
 * codes 10, 66 and 96 route each launched activity's result to its branch in onActivityResult.
 */
package com.synetix.joywok.joymail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.SelectPicActivity;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.contact.selector.TimePickerActivity2;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmail;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.MailWrap;
import com.synetix.joywok.helper.StringHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.CircleImageView;
import com.synetix.joywok.net.MailReq;
import com.synetix.joywok.net.core.BaseReqCallback;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The fields below hold the thread being shown, its type (which decides which menu items stay
 * visible), the cached menu items, and the widgets of the snooze dialog built in leater.
 */
public class MailListSecondaryActivity extends BaseActionBarActivity {
    /**
     * Shared helper used here for dp-to-pixel conversion and for loading images into views.
     */
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    private TextView mTvTitle;
    private ImageView mAddShardUser;
    private LinearLayout mLayoutAvatar;

    /**
     * The thread currently shown; its im_id is the key for every request made from this screen.
     * udpateAdapter replaces it when a response carries a non-empty list.
     */
    private JMmail mmail;

    /**
     * Copied from the thread's type. changeOptionsMenu hides items for types 2, 5 and 8, and
     * more() leaves out "move to" for type 7.
     */
    private int type;

    /**
     * The three menu items stay null until onCreateOptionsMenu runs; changeOptionsMenu checks
     * putoff for null before touching any of them.
     */
    private MenuItem putoff;

    private MenuItem proce;

    private MenuItem more;

    private ListView listView;
    private MailListAdapter adapter;

    /**
     * Used only by getView, which formats the update time and then cuts off the first five
     * characters (year and slash), leaving "MM/dd HH:mm".
     */
    private SimpleDateFormat formatter = new SimpleDateFormat(
            "yyyy/MM/dd HH:mm");

    /**
     * Alternative extra: when present, it becomes the im_id of a fresh JMmail that replaces any
     * thread passed in "JMmail".
     */
    private String app_id;

    private View headView;

    /**
     * Weekday names loaded in leater from R.array.mail_week and indexed by MailListActivity.week.
     */
    private String[] WEEKS;
    private ProgressBar pb;
    private TextView tomorrowTime;

    private View lToday;
    private View lTomorrow;
    private View lNextWeek;

    /**
     * The snooze dialog, created in leater and dismissed by the preset-time listener, by the
     * custom-time row and by customTime.
     */
    private AlertDialogPro diglog;
    private AlertDialogPro.Builder builder;

    /**
     * The last non-null user array given to setShareObjs; selectUserToShare uses it to exclude
     * already-shared users from the selector.
     */
    private JMUser[] mSharedObjs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_list_secondary);
        pb = (ProgressBar) findViewById(R.id.pb);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle(R.string.app_joymail);
        // The adapter is created before the thread is loaded, because initData clears it right
        // away.
        adapter = new MailListAdapter(this,
                android.R.layout.simple_list_item_multiple_choice);
        headView = View.inflate(this, R.layout.item_mail_head, null);

        listView = (ListView) findViewById(R.id.lv_list);
        // The header goes in before setAdapter, which older ListView versions require; from here
        // on, list positions are one more than adapter indexes.
        listView.addHeaderView(headView);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position,
                                    long id) {
                // position 0 is the header view, which has no adapter item
                if (SlideView.isScroll == false && position > 0) {
                    // Maps the list position back to the adapter index by removing the header's
                    // slot, e.g. list position 3 is adapter item 2.
                    MailListActivity.MessageItem messageItem = adapter
                            .getItem(position - 1);
                    if (messageItem.mail != null) {
                        Intent i = new Intent(getApplicationContext(),
                                MailActivity.class);
                        // A single mail in the list carries the thread-wide share list and comment
                        // count, so MailActivity gets the same values the header shows.
                        messageItem.mail.share_objs = mmail.share_objs;
                        messageItem.mail.comments_num = mmail.comments_num;
                        i.putExtra("JMmail", messageItem.mail);
                        i.putExtra("isSecond", true);
                        // "index" is the adapter index, not the list position.
                        i.putExtra("index", position - 1);
                        startActivity(i);
                        overridePendingTransition(R.anim.fade_in,
                                android.R.anim.fade_out);
                        // The mail is marked read only locally, so the next redraw drops its
                        // unread icon; no read request is sent here.
                        if (messageItem.mail.read_flag == 0) {
                            messageItem.mail.read_flag = 1;

                            // getView sets this counter from the unread rows it finds, so it is
                            // zeroed before each redraw and the redraw recounts it.
                            if (MailListActivity.touchItem != null) {
                                MailListActivity.touchItem.mail.unread_num = 0;
                            }

                            adapter.notifyDataSetChanged();
                        }
                    }

                }

            }
        });
        // This screen hides the header's layout_down section.
        headView.findViewById(R.id.layout_down).setVisibility(View.GONE);

        mTvTitle = (TextView) findViewById(R.id.tv_title);

        mAddShardUser = (ImageView) headView.findViewById(R.id.iv_add_share_user);
        mLayoutAvatar = (LinearLayout) headView.findViewById(R.id.layoutAvatar);

        // If both extras are present, the app_id branch runs second: it swaps mmail for a new
        // JMmail carrying only im_id, and initData runs again (it clears the list first).
        mmail = (JMmail) getIntent().getSerializableExtra("JMmail");
        if (mmail != null) {
            type = mmail.type;
            initData();
        }
        app_id = getIntent().getStringExtra("app_id");
        if (app_id != null) {
            mmail = new JMmail();
            mmail.im_id = app_id;
            initData();
        }

        mAddShardUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectUserToShare();
            }
        });

        // Applies 10 dp of padding to all four sides of the title.
        int x = helper.dip2px(10);
        mTvTitle.setPadding(x, x, x, x);
        // The title is set once from mmail as it stands at creation; a later replacement of mmail
        // in udpateAdapter does not update it.
        mTvTitle.setText(mmail.subject);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return from MailActivity, the counter is zeroed and the list redrawn, so getView
        // recounts unread rows for the parent list's touched thread.
        if (adapter != null) {
            if (MailListActivity.touchItem != null) {
                MailListActivity.touchItem.mail.unread_num = 0;
            }
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Clears the list, URL-encodes im_id as UTF-8, and requests the thread. If encoding throws,
     * im_id stays null, which leads to the else branch.
     */
    private void initData() {
        adapter.clear();
        String im_id = null;
        try {
            im_id = URLEncoder.encode(mmail.im_id, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(im_id)) {
            // Both the cached and the network reply go through onSuccess into udpateAdapter; the
            // progress bar is hidden in onCompleted.
            MailReq.mailInIm(this, im_id, new BaseReqCallback<MailWrap>() {

                @Override
                public Class getWrapClass() {
                    return MailWrap.class;
                }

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

                    if (wrap != null) {
                        JMStatus status = wrap.jmStatus;
                        JMmail mDatamail = ((MailWrap) wrap).jMmail;
                        udpateAdapter(status, mDatamail);

                    }
                }

                @Override
                public void onCompleted() {
                    super.onCompleted();
                    pb.setVisibility(View.GONE);
                }

            });
        } else {
            // No id to request: the spinner is stopped and a short toast shown.
            pb.setVisibility(View.GONE);
            Toast.makeText(this, "im_id is null", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checksum of the last response applied to the list. A second response with the same md5 (for
     * example a network reply matching the cached one) leaves the list untouched.
     */
    String md5 = "";

    /**
     * Returns early when status.md5 equals the stored checksum. Otherwise it clears the list and
     * stores the new checksum. A non-null mail always updates the type, the menu and the avatar
     * row, but rows are rebuilt and mmail replaced only when mail.list has entries.
     */
    public void udpateAdapter(JMStatus status, JMmail mail) {
        try {
            if (md5 != null && md5.equals(status.md5)) {
                return;
            }
            adapter.clear();
            adapter.notifyDataSetChanged();
            md5 = status.md5;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mail != null) {
            type = mail.type;
            changeOptionsMenu();
            setShareObjs(mail.share_objs);
            if (mail.list != null && mail.list.length > 0) {

                mmail = mail;


                boolean isRead = true;
                // Each child mail gets the thread's share list and comment count. Its text is
                // stripped of HTML and cut to 50 characters, e.g. a 120-character text keeps
                // characters 0 to 49.
                for (JMmail temp : mmail.list) {
                    MailListActivity.MessageItem item = new MailListActivity.MessageItem();
                    temp.share_objs = mmail.share_objs;
                    temp.comments_num = mmail.comments_num;
                    item.mail = temp;
                    temp.text = MailActivity.getTextFromHtml(temp.text);
                    int len = temp.text.length();
                    if (len > 50) {
                        temp.text = temp.text.substring(0, 50);
                    }

                    adapter.add(item);
                    if (temp.read_flag == 0) {
                        isRead = false;
                    }
                }
                // isRead stays true only when no child has read_flag 0; in that case readAll
                // clears the thread's unread count.
                adapter.notifyDataSetChanged();
                if (isRead == true) {
                    readAll(mmail);
                }

                // Only the first mail's attachments are used. Each gets an item_mail_file view
                // with either its preview URL or its icon, a "name.ext" label, the attachment as
                // tag, and allow_download set to 1.
                if (mail.list[0].attaches_list != null && mail.list[0].attaches_list.length > 0) {
                    for (JMAttachment att : mail.list[0].attaches_list) {
                        View view = View.inflate(getApplicationContext(), R.layout.item_mail_file, null);
                        ImageView imageView = (ImageView) view.findViewById(R.id.img);
                        TextView tvName = (TextView) view.findViewById(R.id.text_name);

                        if (att.preview != null) {
                            helper.setImageToView(4, att.preview.url, imageView, 0, helper.getLayoutSize(imageView));
                        } else {
                            helper.setImageToView(4, att.icon, imageView, 0, helper.getLayoutSize(imageView));
                        }

                        view.setTag(att);
                        tvName.setText(att.name + "." + att.ext_name);

                        att.allow_download = 1;
                    }
                }

            }
        }


    }

    /**
     * Acts only when unread_num is above zero. It sends the id as a one-element JSON string array,
     * e.g. im_id abc gives ["abc"], then zeros the local count so repeated calls send nothing
     * more.
     */
    public void readAll(JMmail temp) {
        if (temp.unread_num > 0) {
            MailReq.setImAllRead(this, "[\"" + temp.im_id + "\"]");
            temp.unread_num = 0;
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * A null array leaves the current avatars in place. Otherwise the row is rebuilt with one 45
     * dp avatar per user at a 10 dp left margin, so each takes 55 dp. An avatar image is loaded
     * only when the user has one; the rest keep the view's default.
     */
    public void setShareObjs(JMUser[] users) {
        if (users != null) {
            mSharedObjs = users;
            mLayoutAvatar.removeAllViews();
            for (JMUser user : users) {
                CircleImageView imageAvatar = new CircleImageView(this);
                int w = helper.dip2px(45);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, w);
                layoutParams.leftMargin = helper.dip2px(10);
                imageAvatar.setLayoutParams(layoutParams);

                Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
                        this, R.anim.shade);
                imageAvatar.startAnimation(hyperspaceJumpAnimation);
                mLayoutAvatar.addView(imageAvatar);

                if (user.avatar != null) {
                    helper.setImageToView(2, user.avatar.avatar_l, imageAvatar, R.drawable.default_avatar, helper.getLayoutSize(imageAvatar));
                }
            }

            DisplayMetrics metric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metric);

            // show the header add button only when the avatar row has no room left for an inline one
            int width = metric.widthPixels - helper.dip2px(55);
            // The number of 55 dp slots left after reserving one, e.g. if dip2px(55) gives 165 on
            // a 1080 px wide screen, (1080 - 165) / 165 = 5. Five or more users show the header
            // button; four or fewer get an inline add avatar appended to the row.
            int x = width / helper.dip2px(55);
            if (users.length >= x) {
                mAddShardUser.setVisibility(View.VISIBLE);
            } else {
                mAddShardUser.setVisibility(View.GONE);
                CircleImageView imageAdd = new CircleImageView(this);
                int w = helper.dip2px(45);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, w);
                layoutParams.leftMargin = helper.dip2px(10);
                imageAdd.setLayoutParams(layoutParams);
                imageAdd.setImageResource(R.drawable.add_shared_user);
                mLayoutAvatar.addView(imageAdd);
                imageAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectUserToShare();
                    }
                });
            }
        }
    }

    /**
     * Opens the multi-select contact picker on users of the current domain, without the current
     * user and without everyone already shared. The result comes back under request code 10.
     */
    private void selectUserToShare() {
        Intent intent = new Intent(this, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", getResources().getString(R.string.email_share_user));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
        intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);
        intent.putExtra("extra_show_myself_item", false);
        if (mSharedObjs != null && mSharedObjs.length > 0) {
            ArrayList<String> execlude = new ArrayList<String>();
            for (JMUser user : mSharedObjs) {
                execlude.add(user.id);
            }
            intent.putStringArrayListExtra("extra_execlude_data", execlude);
        }
        startActivityForResult(intent, 10);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Builds the snooze dialog: three preset rows share leaterEmailListener, and the custom row
     * closes the dialog and opens a date-time picker limited to future times, whose result arrives
     * under request code 96.
     */
    public void leater() {
        WEEKS = getResources().getStringArray(R.array.mail_week);
        builder = new AlertDialogPro.Builder(this);
        builder.setTitle(R.string.mail_snooze_until);
        View v = View.inflate(this, R.layout.mail_later_view, null);
        tomorrowTime = (TextView) v.findViewById(R.id.tv_tomorrow_time);
        lToday = v.findViewById(R.id.ll_today);
        lTomorrow = v.findViewById(R.id.ll_tomorrow);
        lNextWeek = v.findViewById(R.id.ll_nextweek);
        lToday.setOnClickListener(leaterEmailListener);
        lTomorrow.setOnClickListener(leaterEmailListener);
        lNextWeek.setOnClickListener(leaterEmailListener);

        String str = getResources().getString(R.string.mail_moveto_tomorrow);
        // MailListActivity.week indexes WEEKS with 7 wrapped to 0, so values 0 to 7 stay within a
        // seven-entry array.
        int tom = MailListActivity.week;
        if (tom == 7) {
            tom = 0;
        }
        str = String.format(str, WEEKS[tom]);
        tomorrowTime.setText(str);
        v.findViewById(R.id.tv_custom_time).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                diglog.dismiss();
                Intent intentTime = new Intent(MailListSecondaryActivity.this, TimePickerActivity2.class);
                intentTime.putExtra("PickerType", TimePickerActivity2.PICKER_TYPE_DATE_TIME);
                intentTime.putExtra("Limit", TimePickerActivity2.LIMIT_GREATER_THAN_CURRENT_TIME);
                startActivityForResult(intentTime, 96);
            }
        });
        builder.setView(v);
        diglog = builder.show();
    }

    /**
     * Each preset appends a time to MailListActivity.today, which must be in yyyy/MM/dd form to
     * parse with mFormatter, and then adds whole days. Today gives 21:00 today (type 1). Tomorrow
     * gives 9:00 plus oneDay (type 2). Next week gives 9:00 plus oneDay times (8 - week) (type 3),
     * e.g. week 3 moves 5 days ahead. If parsing fails, longTod stays 0 and is still sent.
     */
    View.OnClickListener leaterEmailListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            long longTod = 0;
            String tod = MailListActivity.today;
            int type = 1;
            switch (v.getId()) {
                case R.id.ll_today:
                    type = 1;
                    tod += " 21:00";
                    Date date;
                    try {
                        date = mFormatter.parse(tod);
                        longTod = date.getTime();
                    } catch (java.text.ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.ll_tomorrow:
                    type = 2;
                    tod += " 9:00";
                    try {
                        date = mFormatter.parse(tod);
                        longTod = date.getTime();
                        longTod += MailListActivity.oneDay;
                    } catch (java.text.ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.ll_nextweek:
                    type = 3;
                    tod += " 9:00";
                    try {
                        date = mFormatter.parse(tod);
                        longTod = date.getTime();
                        longTod += MailListActivity.oneDay * (7 - MailListActivity.week + 1);
                    } catch (java.text.ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            // the snooze request takes seconds
            longTod = longTod / 1000;
            MailUtil.reqMailSnooze(MailListSecondaryActivity.this, mmail.im_id, type, longTod);
            diglog.dismiss();
            // Unless the parent list is type 7, the thread is removed from it and this screen
            // closes; with type 7 the screen stays open.
            if (MailListActivity.type != 7) {
                MailListActivity.removeTouchItem();
                MailListSecondaryActivity.this.finish();
            }
        }
    };

    /**
     * Declared after the listener, but the listener reads it only when clicked, after construction
     * has run every field initializer.
     */
    private SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    /**
     * Builds two parallel lists (labels and icon ids) for SelectPicActivity, in order: delete,
     * then star or clear star (clear when mmail.star is 1), then "move to" unless type is 7. The
     * picker's reply comes back under request code 66.
     */
    public void more() {
        String title = getResources().getString(R.string.mail_more_setup);
        ArrayList<String> strList = new ArrayList<String>();
        ArrayList<Integer> imgIds = new ArrayList<Integer>();

        int icon = R.drawable.star_icon;
        String str = getResources().getString(R.string.mail_star);
        if (mmail.star == 1) {
            str = getResources().getString(R.string.mail_clear_star);
            icon = R.drawable.clear_star_icon;
        }

        strList.add(getResources().getString(R.string.mail_delete));
        strList.add(str);
        imgIds.add(R.drawable.delete_red);
        imgIds.add(icon);

        if (type != 7) {
            strList.add(getResources().getString(R.string.mail_move_to));
            imgIds.add(R.drawable.move_to_icon);
        }

        Intent intent = new Intent(this, SelectPicActivity.class);
        intent.putExtra("requestCode", SelectPicActivity.CUSTOM_CLICK);
        intent.putExtra("title", title);
        intent.putExtra("strList", strList);
        intent.putExtra("imgIds", imgIds);
        startActivityForResult(intent, 66);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 final Intent intent) {
        // Request codes: 10 is the contact selector, 66 the options picker, 96 the date-time
        // picker.
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 10:

                ArrayList<GlobalContact> users;
                if (resultCode == Activity.RESULT_OK) {
                    users = (ArrayList<GlobalContact>) intent
                            .getSerializableExtra("extra_result_list");
                    // An empty or missing selection ends here without a request.
                    if (users == null || users.size() == 0) return;
                    if (users != null && users.size() > 0) {
                        // A waiting dialog stays up until onCompleted. A successful share reloads
                        // the thread so udpateAdapter can redraw the avatars, unless the reply's
                        // checksum is unchanged.
                        JWDialog.showDialog(this, 0, getResources().getString(R.string.mail_share_mail_waiting));
                        MailReq.shareToGlobalContact(this, mmail.im_id, users, new BaseReqCallback<BaseWrap>() {
                            @Override
                            public void onSuccess(BaseWrap retObj) {
                                super.onSuccess(retObj);
                                Toast.makeText(getApplicationContext(), R.string.mail_share_mail_success, Toast.LENGTH_SHORT).show();
                                initData();
                            }

                            @Override
                            public void onCompleted() {
                                super.onCompleted();
                                JWDialog.dismissDialog(null);
                            }
                        });
                    }
                }
                break;
            case 66: {
                // the picker returns the icon id of the chosen entry as its result code
                switch (resultCode) {
                    case R.drawable.star_icon: {
                        // Starring and unstarring go through MailListActivity's static helpers
                        // with this thread.
                        MailListActivity.star(this, mmail, true);
                        break;
                    }
                    case R.drawable.clear_star_icon: {
                        MailListActivity.star(this, mmail, false);
                        break;
                    }
                    case R.drawable.move_to_icon: {
                        // Opens the tag view for moving the thread; onKeyUp closes it on back.
                        MailListActivity.showTagView(this, true);
                        break;
                    }
                    case R.drawable.delete_red: {
                        // The delete request is sent and the screen closes at once, without
                        // waiting for a reply.
                        MailListActivity.removeMail(this, mmail.im_id, true);
                        finish();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 96: {
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns milliseconds; a missing extra gives 0, which customTime
                    // rejects as not in the future.
                    long time = intent.getLongExtra("PickerResult", 0);
                    customTime(time);
                }
            }
            default:
                break;
        }

    }

    /**
     * Accepts only times later than now. It converts milliseconds to seconds and sends snooze type
     * 4, then follows the same close rule as the preset times. Past or present times only show a
     * long error toast.
     */
    public void customTime(long longTod) {
        final Date dateNow = new Date();
        long ttime = dateNow.getTime();
        if (longTod > ttime) {
            JWDataHelper.shareDataHelper();
            longTod = longTod / 1000;
            MailUtil.reqMailSnooze(this, mmail.im_id, 4, longTod);
            diglog.dismiss();
            if (MailListActivity.type != 7) {
                MailListActivity.removeTouchItem();
                MailListSecondaryActivity.this.finish();
            }
        } else {
            android.widget.Toast.makeText(this, R.string.mail_snooze_error, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every row has one view type: a SlideView wrapping item_mail, with a
     * MailListActivity.ViewHolder stored as its tag.
     */
    public class MailListAdapter extends ArrayAdapter<MailListActivity.MessageItem> {
        private LayoutInflater mInflater;

        public MailListAdapter(Context context, int resource) {
            super(context, resource);
            mInflater = getLayoutInflater();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final MailListActivity.MessageItem item = getItem(position);
            final JMmail mail = item.mail;
            SlideView slideView = null;
            MailListActivity.ViewHolder holder = null;
            if (convertView instanceof SlideView) {
                slideView = (SlideView) convertView;

            }
            // A recycled row is reused only if it is a SlideView that has a holder and is not
            // marked isDelete; its height is reset to wrap_content and it is made visible again.
            // Anything else gets a fresh row.
            if (slideView != null && slideView.getTag() != null && slideView.isDelete == false) {
                slideView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                slideView.setVisibility(View.VISIBLE);
                holder = (MailListActivity.ViewHolder) slideView.getTag();
            } else {
                View itemView = mInflater.inflate(R.layout.item_mail, null);
                slideView = new SlideView(MailListSecondaryActivity.this);
                slideView.setContentView(itemView);

                holder = new MailListActivity.ViewHolder(slideView, false);
                slideView.setTag(holder);
                // Flags the row as belonging to this secondary screen.
                slideView.isSecond = true;
            }

            // The holder gets a new MessageItem wrapping the same mail, not the adapter's own
            // item.
            final MailListActivity.MessageItem mess = new MailListActivity.MessageItem();

            mess.mail = mail;
            holder.message = mess;
            // The bottom bar appears only for mails with more than one email. All three share
            // avatars are hidden first, then revealed by count, e.g. two shared users show ivHead1
            // and ivHead2.
            if (mail.emails_num > 1) {
                holder.layoutBottom.setVisibility(View.VISIBLE);
                holder.tvComment.setText("" + mail.comments_num);
                holder.tvEmailsNum.setText("" + mail.emails_num);

                holder.ivHead3.setVisibility(View.GONE);
                holder.ivHead2.setVisibility(View.GONE);
                holder.ivHead1.setVisibility(View.GONE);

                if (mail.share_objs != null && mail.share_objs.length > 0) {
                    holder.ivHead1.setVisibility(View.VISIBLE);
                    if (mail.share_objs[0].avatar != null) {
                        helper.setImageToView(2, mail.share_objs[0].avatar.avatar_l, holder.ivHead1, R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead1));
                    }
                    if (mail.share_objs.length > 1) {
                        holder.ivHead2.setVisibility(View.VISIBLE);
                        if (mail.share_objs[1].avatar != null) {
                            helper.setImageToView(2, mail.share_objs[1].avatar.avatar_l, holder.ivHead2, R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead2));
                        }
                    }
                    if (mail.share_objs.length > 2) {
                        holder.ivHead3.setVisibility(View.VISIBLE);
                        if (mail.share_objs[2].avatar != null) {
                            helper.setImageToView(2, mail.share_objs[2].avatar.avatar_l, holder.ivHead3, R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead3));
                        }
                    }
                }
            } else {
                holder.layoutBottom.setVisibility(View.GONE);
            }

            holder.head.setImageResource(R.drawable.default_avatar);
            if (mail.subject == null || mail.subject.equals("")) {
                mail.subject = getResources().getString(R.string.mail_nosubject);
            }
            int leftIcon = 0;
            if (mail.read_flag == 0) {
                if (MailListActivity.touchItem != null) {
                    // The counter is recounted from all unread rows, so rebinding a row does not
                    // change it.
                    int unread = 0;
                    for (int i = 0; i < getCount(); i++) {
                        if (getItem(i).mail.read_flag == 0) {
                            unread++;
                        }
                    }
                    MailListActivity.touchItem.mail.unread_num = unread;
                }
                // Unread rows get the email_shape icon on the left; 0 means no left drawable.
                leftIcon = R.drawable.email_shape;
            }
            if (mail.attaches_num > 0) {
                holder.title.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, R.drawable.email_accessory, 0);
            } else {
                holder.title.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, 0, 0);
            }
            holder.title.setText(mail.subject);

            // updated_at is in seconds and is multiplied by 1000 for Date; substring(5) removes
            // the year from the formatted text.
            long cTime = mail.updated_at * 1000l;
            String time = formatter.format(new Date(cTime));
            time = time.substring(5);
            holder.time.setText(time);

            holder.head.setImageResource(R.drawable.default_avatar);
            // An unregistered sender gets a 35-wide letter tile instead of an avatar. The tile
            // color comes from colors by the letter's A to Z index, with 26 for anything else, so
            // colors needs at least 27 entries, e.g. "bob" gives 'B' and index 1. An empty name
            // gets colors[0] and no text.
            if (mail.sender[0].type.equals("unreg_user")) {
                holder.setWidth(35);
                holder.mContainer = holder.container2;
                holder.container.setVisibility(View.GONE);
                holder.container2.setVisibility(View.VISIBLE);
                holder.mImageView1 = holder.key;
                holder.mImageView2 = holder.key2;
                holder.mIndex = 0;
                holder.mStartAnimView = holder.mImageView1;
                holder.key.setVisibility(View.VISIBLE);
                holder.key2.setVisibility(View.GONE);
                char[] ch = mail.sender[0].name.toUpperCase().toCharArray();
                if (ch != null && ch.length > 0) {
                    String k = ch[0] + "";
                    int x = 26;
                    if (ch[0] >= 'A' && ch[0] <= 'Z') {
                        x = ch[0] - 'A';
                    }
                    holder.key.setBackgroundColor(MailListActivity.colors[x]);

                    holder.key.setText(k);
                } else {
                    holder.key.setBackgroundColor(MailListActivity.colors[0]);
                    holder.key.setText("");
                }
            } else {
                // A registered sender gets the 45-wide image avatar, loaded only when sender[0]
                // has one.
                holder.setWidth(45);
                holder.mContainer = holder.container;
                holder.container.setVisibility(View.VISIBLE);
                holder.container2.setVisibility(View.GONE);
                holder.mImageView1 = holder.head;
                holder.mImageView2 = holder.head2;
                holder.mIndex = 0;
                holder.mStartAnimView = holder.mImageView1;
                holder.head.setVisibility(View.VISIBLE);
                holder.head2.setVisibility(View.GONE);

                holder.head.setImageResource(R.drawable.default_avatar);
                if (mail.sender[0].avatar != null) {
                    helper.setImageToView(2, mail.sender[0].avatar.avatar_l, holder.head, R.drawable.default_avatar, helper.getLayoutSize(holder.head));
                }
            }

            // Builds "sender  r1, r2" with the sender's name colored 0xFF494949. The comma check
            // compares by reference, so only the object at recipient[0] gets no leading comma.
            if (mail.recipient != null) {
                StringBuilder sb = new StringBuilder();
                String name = mail.sender[0].name;
                sb.append(name + "  ");
                for (JMUser u : mail.recipient) {
                    if (u != mail.recipient[0]) sb.append(", ");
                    sb.append(u.name);
                }
                SpannableStringBuilder builder = new SpannableStringBuilder(sb.toString());
                ForegroundColorSpan redSpan = new ForegroundColorSpan(0xFF494949);
                builder.setSpan(redSpan, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.recipient.setText(builder);
            }
            holder.content.setText(StringHelper.filterLabel(mail.content));


            // Links the row view to the adapter item and collapses any open swipe with shrink. The
            // row also gets the mail and this activity.
            item.slideView = slideView;
            item.slideView.shrink();
            item.slideView.mail = mail;
            item.slideView.activity = MailListSecondaryActivity.this;
            return slideView;
        }

    }

    /**
     * While MailListActivity's tag view is open, back closes it and the event is consumed;
     * otherwise normal handling applies.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && MailListActivity.isShowTagView) {
            MailListActivity.closeView();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isDoing = true;
        switch (item.getItemId()) {
            case R.id.action_put_off: {
                leater();
                break;
            }
            case R.id.action_processed: {
                // The request is fired and the screen closes at once. The callback's toasts use
                // the application context because this activity is finished by the time the reply
                // arrives.
                MailReq.complete(this, mmail.im_id, 0, new BaseReqCallback<BaseWrap>() {

                    @Override
                    public void onSuccess(BaseWrap retObj) {
                        super.onSuccess(retObj);
                        Toast.makeText(getApplicationContext(), R.string.mail_count_success, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailed(String errStr) {
                        super.onFailed(errStr);
                        Toast.makeText(getApplicationContext(), "Error！", Toast.LENGTH_SHORT).show();
                    }
                });
                MailListActivity.removeTouchItem();
                finish();
                break;
            }
            case R.id.action_more: {
                more();
                break;
            }
            case android.R.id.home: {
                finish();
                break;
            }
            default: {
                isDoing = super.onOptionsItemSelected(item);
                break;
            }
        }
        return isDoing;
    }


    /**
     * Caches the three items and applies the current type at once. udpateAdapter also calls
     * changeOptionsMenu, so the menu is right whichever of the two runs first.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mail_list_seconde_menu, menu);
        putoff = menu.findItem(R.id.action_put_off);
        proce = menu.findItem(R.id.action_processed);
        more = menu.findItem(R.id.action_more);
        changeOptionsMenu();
        return true;
    }

    /**
     * Only hides items: type 2 hides snooze and processed, 5 hides all three, 8 hides processed,
     * and any other type changes nothing.
     */
    private void changeOptionsMenu() {
        if (putoff != null) {
            switch (type) {
                case 2: {
                    putoff.setVisible(false);
                    proce.setVisible(false);
                    break;
                }
                case 5: {
                    putoff.setVisible(false);
                    proce.setVisible(false);
                    more.setVisible(false);
                    break;
                }
                case 8: {
                    proce.setVisible(false);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Every way of closing this screen gets the same fade transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }
}

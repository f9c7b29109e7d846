/*
 * Shows the mail home screen and handles the mail-account setup checks that come before sending.
 * Each time the activity resumes, initData fetches the mailbox summary through MailReq.boxinfo.
 * onReqBoxInfoSuccess then writes each folder's count into its row and, on the first load only,
 * builds one row per tag. Folder and tag rows open MailListActivity with extras, and the compose
 * button goes through checkMail. The static checkMail, configEmail, showDialog and
 * showConfigErrorDialog are the shared setup flow: each account check stores its sync state and
 * mail type in Preferences before choosing a setup screen, the setup overlay or the callback.
 */
package com.synetix.joywok.joymail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMMailbox;
import com.synetix.joywok.data.JMMailcheck;
import com.synetix.joywok.data.JMmailcategory;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.MailBoxWrap;
import com.synetix.joywok.entity.net.wrap.MailCategoryWrap;
import com.synetix.joywok.entity.net.wrap.MailcheckWrap;
import com.synetix.joywok.events.CloseJoyMailActivityEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.MailReq;
import com.synetix.joywok.net.core.BaseReqCallback;

import java.net.URLEncoder;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Folder and tag rows live in the ll_layout container. Tag rows are appended after the folder
 * rows, and an "add tag" entry follows the last tag.
 */
public class JoyMailActivity extends BaseActionBarActivity {

    public static JWDataHelper helper = JWDataHelper.shareDataHelper();
    /**
     * Set to true in checkMail just before the setup overlay is shown, and reset to false in
     * onDestroy.
     */
    public static boolean openMailList = false;
    /**
     * Runs only after checkMail finds an account that is set up and whose sync state is neither 0
     * nor 3; it then opens the compose screen.
     */
    CheckMailCallBack sendemailBack = new CheckMailCallBack() {
        @Override
        public void run() {
            Intent intent = new Intent(JoyMailActivity.this, SendEmailActivity.class);
            startActivity(intent);
        }
    };
    /**
     * Kept as a field so that the positive button of the add-tag dialog reads the EditText of the
     * dialog that is currently open.
     */
    EditText etName;
    private LinearLayout liLayout;
    private TextView tvInbox;
    private TextView tvBeensent;
    private TextView tvDeleted;
    private TextView tvDraft;
    private TextView tvPutoff;
    private TextView tvRfq;
    private TextView tvSetup;
    private TextView tvProcessed;

    /**
     * Maps each folder row to the numeric "type" extra that MailListActivity receives, with the
     * localized folder label as its title. For example, tapping tv_putoff sends type 7 with the
     * snoozed label.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int type = 1;
            String title = "";
            switch (v.getId()) {
                // The setup row runs the account check instead of opening a list, so it returns
                // before any intent is built.
                case R.id.text_setup:
                    configEmail(JoyMailActivity.this);
                    return;
                case R.id.tv_inbox:
                    type = 1;
                    title = getResources().getString(R.string.mail_inbox_count);
                    break;
                case R.id.tv_putoff:
                    type = 7;
                    title = getResources().getString(R.string.mail_snoozed_count);
                    break;
                case R.id.tv_processed:
                    type = 8;
                    title = getResources().getString(R.string.mail_done_count);
                    break;
                case R.id.tv_beensent:
                    type = 2;
                    title = getResources().getString(R.string.mail_sent_count);
                    break;
                case R.id.tv_rfq:
                    type = 4;
                    title = getResources().getString(R.string.mail_marked_count);
                    break;
                case R.id.tv_draft:
                    type = 3;
                    title = getResources().getString(R.string.mail_draft_count);
                    break;
                case R.id.tv_deleted:
                    type = 5;
                    title = getResources().getString(R.string.mail_delete_count);
                    break;
                // An unmatched view id falls through with the defaults, type 1 and an empty title.
                default:
                    break;
            }
            Intent intent = new Intent(getApplicationContext(), MailListActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("title", title);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        }

    };

    /**
     * Color ints offered in the create-tag grid; position N in the grid shows tagColors[N].
     */
    int[] tagColors = new int[]{-5606814, -4013374, -901578, -297655, -283815, -8336039, -11414378, -13851287, -6174747, -11564319, -6512391, -879694};
    /**
     * Index of the grid cell whose check icon is currently shown. The grid's click handler uses it
     * to hide the old marker before showing the new one.
     */
    int tagColorPosition = 0;

    /**
     * onResume calls initData every time, so this flag keeps the tag rows from being appended
     * again on each refresh while the folder counts are still rewritten.
     */
    boolean isFirstLoadingData = true;

    /**
     * Every tag row carries its JMmailcategory as the view tag, set both when the list is first
     * built and when a tag is created. This listener passes that tag's id, name and raw color
     * string to MailListActivity.
     */
    View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JMmailcategory jMmailcategory = (JMmailcategory) v.getTag();
            Intent intent = new Intent(getApplicationContext(), MailListActivity.class);
            intent.putExtra("category", jMmailcategory.id);
            intent.putExtra("title", jMmailcategory.name);
            intent.putExtra("color", jMmailcategory.color);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.joy_mail_activity);

        // Composing is not started directly: checkMail first asks the server whether an account is
        // set up, and only then runs sendemailBack.
        findViewById(R.id.iv_postemail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkMail(JoyMailActivity.this, sendemailBack);
            }
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.app_joymail);
        // initView only finds views and attaches listeners. The data arrives later from onResume,
        // so the rows show their layout text until the first response.
        initView();


    }

    @Override
    protected void onResume() {
        // The box info is requested here rather than in onCreate, so counts changed on other
        // screens show up again when the user comes back.
        super.onResume();
        initData();
    }

    private void initView() {
        liLayout = (LinearLayout) findViewById(R.id.ll_layout);
        tvInbox = (TextView) findViewById(R.id.tv_inbox);
        tvPutoff = (TextView) findViewById(R.id.tv_putoff);
        tvProcessed = (TextView) findViewById(R.id.tv_processed);
        tvBeensent = (TextView) findViewById(R.id.tv_beensent);
        tvRfq = (TextView) findViewById(R.id.tv_rfq);
        tvDraft = (TextView) findViewById(R.id.tv_draft);
        tvDeleted = (TextView) findViewById(R.id.tv_deleted);
        tvSetup = (TextView) findViewById(R.id.text_setup);

        tvInbox.setOnClickListener(clickListener);
        tvPutoff.setOnClickListener(clickListener);
        tvProcessed.setOnClickListener(clickListener);
        tvBeensent.setOnClickListener(clickListener);
        tvRfq.setOnClickListener(clickListener);
        tvDraft.setOnClickListener(clickListener);
        tvDeleted.setOnClickListener(clickListener);
        // The setup row shares clickListener, which handles text_setup separately from the folder
        // ids.
        tvSetup.setOnClickListener(clickListener);
    }

    /**
     * Greys and slightly shrinks everything in `all` after the first text.length()+1 characters.
     * For tips "Inbox" (5 chars) and all "Inbox   (3)" (11 chars), the span covers indices 6 to
     * 11, so "  (3)" is styled and the label keeps its normal look. `all` must start with `text`
     * and be at least one character longer.
     */
    public void addColor(TextView tv, String text, String all) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(all);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xffb0b0b0);
        stringBuilder.setSpan(colorSpan, text.length() + 1, all.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new RelativeSizeSpan(0.9f), text.length() + 1, all.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(stringBuilder);
    }


    private void initData() {
        // A cached result and a fresh network result both go through onSuccess, so the screen can
        // be filled from the cache first and then updated.
        MailReq.boxinfo(this, new BaseReqCallback<MailBoxWrap>() {
            @Override
            public Class getWrapClass() {
                return MailBoxWrap.class;
            }

            @Override
            public boolean onCachBack(BaseWrap wrap) {
                // A cached wrap is replayed through onSuccess only when one exists.
                if (wrap != null) {
                    onSuccess(wrap);
                }
                return true;
            }

            @Override
            public void onSuccess(final BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    JMMailbox jMMailbox = ((MailBoxWrap) wrap).mailbox;
                    // A response without a mailbox object leaves the rows as they were.
                    if (jMMailbox != null)
                        onReqBoxInfoSuccess(jMMailbox);

                }
            }
        });
    }

    /**
     * Each folder row gets the same treatment: with a positive count the label becomes "label
     * (n)" with the count part styled by addColor; with zero or a negative count only the plain
     * label is shown. Setting the plain label in the else branch also clears a count left from an
     * earlier refresh.
     */
    private void onReqBoxInfoSuccess(JMMailbox jMMailbox) {
        String tips;

        //inbox
        tips = getResources().getString(R.string.mail_inbox_count);
        if (jMMailbox.inboxcount > 0) {
            String all = tips + "   (" + jMMailbox.inboxcount + ")";
            addColor(tvInbox, tips, all);
        } else {
            tvInbox.setText(tips);
        }

        //snoozed
        tips = getResources().getString(R.string.mail_snoozed_count);
        if (jMMailbox.snoozedcount > 0) {
            String all = tips + "   (" + jMMailbox.snoozedcount + ")";
            addColor(tvPutoff, tips, all);
        } else {
            tvPutoff.setText(tips);
        }


        //done
        tips = getResources().getString(R.string.mail_done_count);
        if (jMMailbox.donecount > 0) {
            String all = tips + "   (" + jMMailbox.donecount + ")";
            addColor(tvProcessed, tips, all);
        } else {
            tvProcessed.setText(tips);
        }


        //sent
        tips = getResources().getString(R.string.mail_sent_count);
        if (jMMailbox.sentcount > 0) {
            String all = tips + "   (" + jMMailbox.sentcount + ")";
            addColor(tvBeensent, tips, all);
        } else {
            tvBeensent.setText(tips);
        }

        //marked
        tips = getResources().getString(R.string.mail_marked_count);
        if (jMMailbox.markedcount > 0) {
            String all = tips + "   (" + jMMailbox.markedcount + ")";
            addColor(tvRfq, tips, all);
        } else {
            tvRfq.setText(tips);
        }


        //draft
        tips = getResources().getString(R.string.mail_draft_count);
        if (jMMailbox.draftcount > 0) {
            String all = tips + "   (" + jMMailbox.draftcount + ")";
            addColor(tvDraft, tips, all);
        } else {
            tvDraft.setText(tips);
        }


        //deleted
        tips = getResources().getString(R.string.mail_delete_count);
        if (jMMailbox.deletecount > 0) {
            String all = tips + "   (" + jMMailbox.deletecount + ")";
            addColor(tvDeleted, tips, all);
        } else {
            tvDeleted.setText(tips);
        }

        // From here on the code runs only on the first response this activity instance receives;
        // later refreshes skip it.
        if (isFirstLoadingData) {
            isFirstLoadingData = false;
            int tempIndex = 0;
            // The "add tag" entry is created inside the loop, on the iteration where tempIndex
            // equals the array length. When mailtags is empty, the loop body never runs, so
            // neither tag rows nor that entry are added.
            for (JMmailcategory jMmailcategory : jMMailbox.mailtags) {
                tempIndex++;
                View view = View.inflate(getApplicationContext(), R.layout.item_mail_tag, null);
                CircleView tvKey = (CircleView) view.findViewById(R.id.tv_key);
                TextView tvName = (TextView) view.findViewById(R.id.tv_text);
                // The server color is a hex string without the leading '#'. Color.parseColor
                // throws IllegalArgumentException for a string it cannot parse.
                String colorStr = "#" + jMmailcategory.color;
                int color = Color.parseColor(colorStr);
                tvKey.setBackgroundColor(color);
                tvName.setText(jMmailcategory.name);
                liLayout.addView(view);
                // The tag object goes on the view so that tagClickListener can read the id, name
                // and color back from the tapped view.
                view.setTag(jMmailcategory);
                view.setOnClickListener(tagClickListener);
                // Adding the entry after the final tag keeps it as the last child of liLayout.
                // reqAddCategory relies on that when it inserts new tags one position before the
                // end.
                if (tempIndex == jMMailbox.mailtags.length) {
                    View newMailtagsView = View.inflate(getApplicationContext(), R.layout.item_mail_tag, null);
                    TextView tvNewtag = (TextView) newMailtagsView.findViewById(R.id.tv_text);
                    tvNewtag.setText(R.string.mail_addtag);
                    tvNewtag.setTextColor(0xff0034aa);

                    liLayout.addView(newMailtagsView);
                    // The entry is added to the layout but starts as GONE, so its click handler
                    // runs only if something makes it visible.
                    newMailtagsView.setVisibility(View.GONE);
                    newMailtagsView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each tap inflates a new dialog view, and etName is pointed at that
                            // view's EditText.
                            final View view = View.inflate(getApplicationContext(), R.layout.mail_create_tag, null);
                            etName = (EditText) view.findViewById(R.id.et_tagname);
                            final GridView grid = (GridView) view.findViewById(R.id.gridview);
                            grid.setAdapter(new BaseAdapter() {

                                @Override
                                public int getCount() {
                                    // The grid has one cell per entry in tagColors.
                                    return tagColors.length;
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
                                    View view = View.inflate(getApplicationContext(), R.layout.mail_tag, null);
                                    CircleView tvCircle = (CircleView) view.findViewById(R.id.tv_circle);
                                    // The cell's color comes straight from tagColors at the same
                                    // position.
                                    tvCircle.setBackgroundColor(tagColors[position]);    // 获取颜色的设置
                                    ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
                                    // The check icon is stored as the cell's tag, so the click
                                    // handler can toggle it without searching the cell again.
                                    view.setTag(ivIcon);
                                    // The first color starts out marked, which matches
                                    // tagColorPosition's initial value of 0.
                                    if (position == 0) {
                                        ivIcon.setVisibility(View.VISIBLE);
                                    } else {

                                        ivIcon.setVisibility(View.GONE);
                                    }

                                    return view;
                                }
                            });

                            // getChildAt takes an index into the grid's child views, so this
                            // lookup finds the previously marked cell through tagColorPosition.
                            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                //设置颜色
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    //将原来的隐藏，选中的显示
                                    View v = (View) grid.getChildAt(tagColorPosition).getTag();
                                    v.setVisibility(View.GONE);

                                    ((View) view.getTag()).setVisibility(View.VISIBLE);
                                    // The selected index is remembered so the next click can hide
                                    // this marker.
                                    tagColorPosition = position;
                                }
                            });


                            new AlertDialogPro.Builder(JoyMailActivity.this).setTitle(R.string.mail_addtag)
                                    .setView(view)
                                    .setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The name is trimmed before the empty check, so a
                                            // name of only spaces is rejected with the "tag name
                                            // is empty" toast.
                                            String resultName = etName.getText().toString().trim();
                                            if (resultName != null && !"".equals(resultName)) {

                                                try {
                                                    // The name is URL-encoded as UTF-8 before it goes to
                                                    // the request. If encoding throws, the exception is
                                                    // printed and the unencoded name is sent instead.
                                                    resultName = URLEncoder.encode(resultName, "UTF-8");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                reqAddCategory(resultName);
                                            } else {
                                                Toast.makeText(getApplicationContext(), R.string.mail_tagname_isnull, Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                    }).setNegativeButton(R.string.cancel, null).show();
                        }
                    });
                }
            }
        }


    }


    /**
     * Sends the encoded tag name to the server. When the server returns the created category, the
     * method builds a row for it the same way the first load does.
     */
    private void reqAddCategory(String resultName) {
        MailReq.addCategory(JoyMailActivity.this, resultName, new BaseReqCallback<MailCategoryWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    JMmailcategory jMmailcategory = ((MailCategoryWrap)wrap).jMmailcategory;
                    if (jMmailcategory != null) {
                        Toast.makeText(getApplicationContext(), R.string.mail_addtag_success, Toast.LENGTH_SHORT).show();
                        View view = View.inflate(getApplicationContext(), R.layout.item_mail_tag, null);
                        CircleView tvKey = (CircleView) view.findViewById(R.id.tv_key);
                        TextView tvName = (TextView) view.findViewById(R.id.tv_text);
                        tvName.setText(jMmailcategory.name);
                        String colorStr = "#" + jMmailcategory.color;
                        int color = Color.parseColor(colorStr);
                        tvKey.setBackgroundColor(color);
                        // The new row goes just before the last child, which is the "add tag"
                        // entry. For example, with three tag rows plus that entry the child count
                        // is 4, so the new row is inserted at index 3.
                        liLayout.addView(view, liLayout.getChildCount() - 1);
                        view.setOnClickListener(tagClickListener);
                        view.setTag(jMmailcategory);
                    } else {
                        // A response that lacks the category object gets the same "Error" toast as
                        // a failed request.
                        Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public Class getWrapClass() {
                return MailCategoryWrap.class;
            }
        });

    }


    /**
     * Hold the content root and the overlay that showDialog added most recently. They are cleared
     * when that overlay detaches from its window.
     */
    public static ViewGroup mRootView;
    public static ViewGroup dialogView;

    /**
     * Shows the "mail not set up" prompt as an overlay on top of the given activity's content. The
     * prompt slides in with in_translate_top and offers "later", which closes it, or "now", which
     * runs configEmail and closes it.
     */
    public static void showDialog(final Activity activity) {

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The overlay is added to the activity's content root rather than shown as a Dialog. Both
        // buttons remove it from there through local copies of these static fields.
        mRootView = (ViewGroup) activity.findViewById(android.R.id.content);
        // Inflated without a parent because it is attached later through addView. Making it
        // clickable lets it take the taps that would otherwise reach the views underneath.
        dialogView = (ViewGroup) inflater.inflate(R.layout.joymail_dialog, null);
        dialogView.setClickable(true);

        Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.in_translate_top);
        //修改图片
        ImageView iv = (ImageView) dialogView.findViewById(R.id.image);
        View animView = dialogView.findViewById(R.id.layout_anim);
        animView.setAnimation(animation);
        String regionCode = activity.getResources().getConfiguration().locale.toString();
        String country = Locale.getDefault().getDisplayLanguage();
        String language = Locale.getDefault().getLanguage();

        // Only a device language of "zh" replaces the layout's image; every other language keeps
        // the image set in joymail_dialog.
        if ("zh".equals(language)) {
            iv.setImageResource(R.drawable.email_dialog_cn);
        }

        final ViewGroup rootView = mRootView;
        final ViewGroup overlay = dialogView;
        overlay.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // The statics are cleared only when the detached view is still the current
                // overlay. This way an older overlay that is removed after a newer one was shown
                // does not wipe the newer overlay's references.
                if (dialogView == v) {
                    mRootView = null;
                    dialogView = null;
                }
            }
        });
        mRootView.addView(dialogView);
        // The animation was attached to layout_anim before the overlay went into the view tree,
        // and it starts once the overlay is added.
        animation.startNow();

        View laterset = dialogView.findViewById(R.id.laterset);
        View nowset = dialogView.findViewById(R.id.nowset);
        laterset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                rootView.removeView(overlay);

            }
        });
        nowset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account check starts first; the overlay is removed right away, without
                // waiting for the check to finish.
                configEmail(activity);
                rootView.removeView(overlay);
            }
        });
    }


    /**
     * Shows a progress dialog and asks the server for the account state. It stores issync and type
     * in Preferences, then picks one outcome. If issetting is 0, the setup overlay is shown. If
     * issetting is 1 and the sync state is neither 0 nor 3, the callback runs. If issetting is 1
     * and the sync state is 0 or 3, the configuration-error dialog is shown. Any other issetting,
     * or a missing mailcheck, does nothing further.
     */
    public static void checkMail(final Activity activity, final CheckMailCallBack callback) {
        JWDialog.showDialog(activity, 0, activity.getResources().getString(R.string.reding_settings));
        MailReq.check(activity, new BaseReqCallback<MailcheckWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                // The progress dialog is closed before any branch opens UI, so it does not sit
                // over the overlay or the next screen. onCompleted closes it again.
                JWDialog.dismissDialog(null);
                if (wrap != null) {
                    JMMailcheck mailcheck = ((MailcheckWrap) wrap).mailcheck;
                    if (mailcheck != null) {
                        Preferences.saveInteger("MailIssync", mailcheck.issync);
                        Preferences.saveString("MailType", mailcheck.type);
                        if (mailcheck.issetting == 0) {
                            openMailList = true;
                            showDialog(activity);
                        } else if (mailcheck.issetting == 1) {
                            if (mailcheck.issync != 0 && mailcheck.issync != 3) {
                                // A null callback is allowed and simply skips the success action.
                                if (callback != null) {
                                    callback.run();
                                }
                            } else {
                                showConfigErrorDialog(activity);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                // After a failed check the stored mail type is overwritten with an empty string,
                // while the stored sync state is left as it was.
                Preferences.saveString("MailType", "");
            }

            @Override
            public Class getWrapClass() {
                return MailcheckWrap.class;
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }
        });
    }

    /**
     * Offers to reopen account setup after checkMail finds an account whose sync state is 0 or 3.
     * Its positive button runs the full configEmail check again instead of opening a screen
     * directly.
     */
    public static void showConfigErrorDialog(final Activity activity) {
        new AlertDialogPro.Builder(activity)
                .setTitle(R.string.mail_config_error_title)
                .setMessage(R.string.mail_config_error_content)
                .setPositiveButton(R.string.email_configure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        configEmail(activity);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Repeats the account check and opens the setup screen that fits it. If issetting is 0,
     * SelectEmailConfigActivity opens no matter what the type is. Otherwise type "2" opens
     * ExchangeConfigActivity, "1" opens MailAllocation and "0" opens SelectEmailConfigActivity.
     * Any other type opens nothing.
     */
    public static void configEmail(final Activity activity) {
        JWDialog.showDialog(activity, 0, activity.getResources().getString(R.string.reding_settings));
        MailReq.check(activity, new BaseReqCallback<MailcheckWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    JMMailcheck mailcheck = ((MailcheckWrap) wrap).mailcheck;
                    if (mailcheck != null) {

                        // Both preferences are saved before the branch is chosen, so the screen
                        // that opens can read the latest values.
                        Preferences.saveInteger("MailIssync", mailcheck.issync);
                        Preferences.saveString("MailType", mailcheck.type);
                        if (mailcheck.issetting == 0) {
                            Intent intent = new Intent(activity, SelectEmailConfigActivity.class);
                            activity.startActivity(intent);
                        } else if ("2".equals(mailcheck.type)) {
                            Intent intent = new Intent(activity, ExchangeConfigActivity.class);
                            activity.startActivity(intent);
                        } else if ("1".equals(mailcheck.type)) {
                            Intent intent = new Intent(activity, MailAllocation.class);
                            activity.startActivity(intent);
                        } else if ("0".equals(mailcheck.type)) {
                            Intent intent = new Intent(activity, SelectEmailConfigActivity.class);
                            activity.startActivity(intent);
                        }
                    }
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public Class getWrapClass() {
                return MailcheckWrap.class;
            }

            // Unlike checkMail, onSuccess here does not close the progress dialog, so this is the
            // only place the dialog is dismissed.
            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }
        });
    }


    /**
     * Delivered on the main thread, which makes calling finish here valid. A
     * CloseJoyMailActivityEvent closes this screen from elsewhere in the app.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(CloseJoyMailActivityEvent event) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        // The up arrow closes the screen, and the settings item runs the same account check as the
        // setup row. Other items are handled by the superclass, which also supplies the return
        // value.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_app_setting:
                configEmail(JoyMailActivity.this);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setting, menu);

        return true;
    }

    /**
     * Every exit path, including the up arrow and the close event, goes through here, so every
     * close uses the same fade transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is static, so clearing it here keeps its value from outliving this screen.
        openMailList = false;
    }

    /**
     * Used as an overridable hook rather than an interface. The default run does nothing, so
     * callers override it with the action to take once the account check passes.
     */
    public static class CheckMailCallBack {
        public void run() {

        }
    }
}

/*
 * Shows one mail, given whole in the intent or loaded by id through MailReq.mailInfo, and starts
 * the reply, reply-all, forward and comment screens. setData fills every view from mMail and sends
 * the read mark; the action buttons do nothing until mMail is set. The static helpers strip HTML
 * tags, extract plain text, wrap a body in a full page and show the soft keyboard for a field.
 */
package com.synetix.joywok.joymail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmail;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.MailWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.net.MailReq;
import com.synetix.joywok.net.core.BaseReqCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 邮件详情: one mail (extra "JMmail", or "app_id" to load it by id): subject, sender, recipients,
 * time, the HTML body and its attachments; reply, reply all, forward and comment. Opening an unread
 * mail marks it read. The statics are the mail HTML helpers the other mail screens use.
 */
public class MailActivity extends BaseActionBarActivity {
    /**
     * Shared by all callers; formats to the minute.
     */
    public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private JMmail mMail;
    private TextView mSubject;
    private TextView mSender;
    private TextView mRecipients;
    private TextView mTime;
    private WebView mWebView;
    private LinearLayout mAttachLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Leaves the toolbar title blank; the subject is shown in its own view.
        setTitle("");

        mSubject = (TextView) findViewById(R.id.tv_subject);
        mSender = (TextView) findViewById(R.id.tv_sender);
        mRecipients = (TextView) findViewById(R.id.tv_recipients);
        mTime = (TextView) findViewById(R.id.tv_time);
        mWebView = (WebView) findViewById(R.id.webview_content);
        mAttachLayout = (LinearLayout) findViewById(R.id.layout_attachments);

        findViewById(R.id.tv_reply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reply(false);
            }
        });
        findViewById(R.id.tv_reply_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reply(true);
            }
        });
        findViewById(R.id.tv_forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until a mail loaded by id arrives, mMail is null and the tap is ignored.
                if (mMail == null) return;
                Intent intent = new Intent(MailActivity.this, SendEmailActivity.class);
                intent.putExtra("EmailForword", mMail);
                startActivity(intent);
            }
        });
        findViewById(R.id.tv_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMail == null) return;
                Intent intent = new Intent(MailActivity.this, CommentEmail.class);
                intent.putExtra("mail", mMail);
                startActivity(intent);
            }
        });

        mMail = (JMmail) getIntent().getSerializableExtra("JMmail");
        String appId = getIntent().getStringExtra("app_id");
        // A mail in the intent wins over an id; with neither, the screen stays empty.
        if (mMail != null) {
            setData();
        } else if (appId != null) {
            MailReq.mailInfo(this, appId, new BaseReqCallback<MailWrap>() {
                @Override
                public void onSuccess(BaseWrap wrap) {
                    super.onSuccess(wrap);
                    JMmail mail = wrap == null ? null : ((MailWrap) wrap).jMmail;
                    // An empty answer leaves the screen blank and the buttons inactive.
                    if (mail == null) return;
                    // the info call may return the thread; its first mail is shown
                    mMail = mail.list != null && mail.list.length > 0 ? mail.list[0] : mail;
                    setData();
                }

                @Override
                public Class getWrapClass() {
                    return MailWrap.class;
                }
            });
        }
    }

    private void setData() {
        mSubject.setText(mMail.subject);
        if (mMail.sender != null && mMail.sender.length > 0) {
            // Only the first sender is shown.
            JMUser sender = mMail.sender[0];
            mSender.setText(sender.name + " <" + sender.email + ">");
        }
        StringBuilder sb = new StringBuilder();
        appendUsers(sb, mMail.recipient);
        if (mMail.cc != null && mMail.cc.length > 0) {
            // Cc recipients go on a second line after the direct recipients.
            sb.append("\nCc: ");
            appendUsers(sb, mMail.cc);
        }
        mRecipients.setText(sb.toString());
        if (mMail.created_at > 0) {
            // created_at is in seconds and Date expects milliseconds, so it is multiplied by 1000;
            // zero or negative leaves the time empty.
            mTime.setText(formatter.format(new Date(mMail.created_at * 1000L)));
        }
        mWebView.loadDataWithBaseURL(null, editHtml(mMail.content == null ? "" : mMail.content, this, null),
                "text/html", "utf-8", null);

        mAttachLayout.removeAllViews();
        // Copied into an ArrayList so the whole list can go into an intent extra.
        final ArrayList<JMAttachment> files = new ArrayList<>();
        if (mMail.attaches_list != null) {
            for (JMAttachment att : mMail.attaches_list) {
                files.add(att);
            }
        }
        for (int i = 0; i < files.size(); i++) {
            final int index = i;
            JMAttachment att = files.get(i);
            TextView tv = new TextView(this);
            tv.setPadding(0, 12, 0, 12);
            // Adds the extension only when it is present.
            tv.setText(att.ext_name != null ? att.name + "." + att.ext_name : att.name);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MailActivity.this, PhotoBrowserActivity.class);
                    // Every row passes the full list and its own index, so the browser opens at
                    // the tapped file.
                    intent.putExtra("AttachmentList", files);
                    intent.putExtra("ImagePosition", index);
                    startActivity(intent);
                }
            });
            mAttachLayout.addView(tv);
        }

        // The read mark is sent only for unread mails that have an im_id; the local flag is set
        // right away so a later call to setData does not send it again.
        if (mMail.read_flag == 0 && mMail.im_id != null) {
            MailReq.setMailRead(this, 1, mMail.im_id, mMail.id);
            mMail.read_flag = 1;
        }
    }

    private static void appendUsers(StringBuilder sb, JMUser[] users) {
        if (users == null) return;
        for (int i = 0; i < users.length; i++) {
            if (i > 0) sb.append(", ");
            // Uses the name, or the email when there is no name; for example, a named user and an
            // email-only user give "name, x@y".
            sb.append(users[i].name != null ? users[i].name : users[i].email);
        }
    }

    private void reply(boolean all) {
        // Without a sender there is no one to reply to, so nothing opens.
        if (mMail == null || mMail.sender == null || mMail.sender.length == 0) {
            return;
        }
        ArrayList<JMUser> replyList = new ArrayList<>();
        ArrayList<JMUser> ccList = new ArrayList<>();
        ArrayList<JMAttachment> fileList = new ArrayList<>();
        // The first sender always heads the reply list.
        replyList.add(mMail.sender[0]);
        if (all) {
            JMUser me = JWDataHelper.shareDataHelper().getUser();
            if (mMail.recipient != null) {
                for (JMUser u : mMail.recipient) {
                    // Reply all skips recipients whose email equals the signed-in user's; with no
                    // user, or a recipient with no email, the recipient is kept.
                    if (me == null || u.email == null || !u.email.equals(me.email)) {
                        replyList.add(u);
                    }
                }
            }
            if (mMail.cc != null) {
                for (JMUser u : mMail.cc) {
                    ccList.add(u);
                }
            }
        }
        // Attachments are passed for both plain reply and reply all.
        if (mMail.attaches_list != null) {
            for (JMAttachment att : mMail.attaches_list) {
                fileList.add(att);
            }
        }
        Intent intent = new Intent(this, SendEmailActivity.class);
        intent.putExtra("Reply", getString(all ? R.string.email_reply_all : R.string.email_reply));
        intent.putExtra("ReplyList", replyList);
        intent.putExtra("CcList", ccList);
        intent.putExtra("ReplyMail", mMail);
        intent.putExtra("FileList", fileList);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Removes the HTML tags, keeping the text between them. */
    public static String removeTag(String html) {
        if (html == null) {
            return "";
        }
        // Drops style and script blocks with their content (case-insensitive, across lines), then
        // every remaining tag; only &nbsp; is decoded, so "<p>a&nbsp;b</p>" gives "a b".
        return html.replaceAll("(?is)<(style|script)[^>]*>.*?</\\1>", "")
                .replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ");
    }

    /** The plain text of an HTML body, entities decoded. */
    public static String getTextFromHtml(String html) {
        if (html == null) {
            return "";
        }
        // Style and script blocks are removed first so their code does not end up in the text;
        // Html.fromHtml then decodes entities.
        String text = html.replaceAll("(?is)<(style|script)[^>]*>.*?</\\1>", "");
        return Html.fromHtml(text).toString().trim();
    }

    /**
     * A full page for a mail body, with the optional header (e.g. the forward notice) above it.
     * triggerDblClick() hands the page's text to the "java" interface (getString) for editing.
     */
    public static String editHtml(String body, Context context, String header) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">");
        sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        sb.append("<script>function triggerDblClick(){");
        // Calls getString only when the page exposes an object named java, so the page does
        // nothing where none is attached.
        sb.append("if(window.java){window.java.getString(document.body.innerText);}}</script>");
        sb.append("</head><body style=\"word-wrap:break-word\">");
        if (header != null) {
            sb.append(header);
        }
        // A null body becomes an empty page body; the header, when given, sits above it.
        sb.append(body == null ? "" : body);
        sb.append("</body></html>");
        return sb.toString();
    }

    /** Focuses the field and shows the soft keyboard once it is laid out. */
    public static void openKeybord(final EditText editText, final Context context) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // The delay lets the focus request take effect before the keyboard is asked for.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 200);
    }
}

/*
 * Shows one mail as a header above a comment list. When the intent carries a mail object, it is
 * shown right away; when it carries an app_id, the mail is also fetched from the server and shown
 * again. setData builds the header view, strips HTML from the body, and replaces the
 * CommentFragment in the layout, so each call rebuilds the screen. Tapping the header finishes the
 * screen, and when no mail came in the intent it first opens MailActivity for the mail being
 * shown.
 */
package com.synetix.joywok.joymail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmail;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.MailWrap;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.MailReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.sns.CommentFragment;

import java.util.regex.Pattern;

public class CommentEmail extends BaseActionBarActivity {

	private CommentFragment mCommentList;
	JWDataHelper helper = JWDataHelper.shareDataHelper();
	private boolean isFocusable;
	private String app_id;
	/**
	 * Mail passed in the intent. Its presence also controls whether a header tap opens
	 * MailActivity.
	 */
	private JMmail mmail;
	private View headView;
	private ImageView avatar;
	private TextView content,time,title,person,defaultMsg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sns_detail_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.email_comment);
    defaultMsg = (TextView) findViewById(R.id.default_msg);

    mmail = (JMmail) getIntent().getSerializableExtra("mail");
		app_id = getIntent().getStringExtra("app_id");
    NetHelper.checkNetwork(this, true);
		if (mmail != null)setData(mmail);
    // The fetch runs even when a mail was already shown, so a successful reply redraws the screen
    // with server data.
    if (app_id != null)
		MailReq.mailInfo(this,app_id, new BaseReqCallback<MailWrap>() {

			@Override
			public void onSuccess(BaseWrap wrap) {
				super.onSuccess(wrap);
				if (wrap != null) {
          JMmail mail = ((MailWrap) wrap).jMmail;
          // The final else pairs with this condition: a null mail or a null id shows the default
          // message. Otherwise the first list entry is shown when the list is non-empty, or the
          // mail itself when it is not.
          if (mail != null && mail.id != null)

          if (mail.list != null && mail.list.length > 0){
            // The first list entry is what gets displayed, so it borrows the outer mail's
            // share_objs for the avatar and names.
            mail.list[0].share_objs = mail.share_objs;
            setData(mail.list[0]);
          }
          else
            setData(mail);
          else defaultMsg.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public Class getWrapClass() {
				return MailWrap.class;
			}
		});

	}

	private void setData(final JMmail mail){

		headView = View.inflate(getApplicationContext(), R.layout.email_item_comment, null);
		avatar = (ImageView) headView.findViewById(R.id.imageViewAvatar);
		title = (TextView) headView.findViewById(R.id.tv_title);
		person = (TextView) headView.findViewById(R.id.tv_person);
		content = (TextView) headView.findViewById(R.id.tv_content);
		time = (TextView) headView.findViewById(R.id.tv_time);
		headView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a screen opened by app_id starts MailActivity; both paths then close this
				// screen.
				if (mmail == null){
					Intent intent = new Intent(getApplicationContext(), MailActivity.class);
					intent.putExtra("JMmail", mail);
					startActivity(intent);
					overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
				}
				finish();
			}
		});
		if (mail.share_objs != null && mail.share_objs.length > 0) {
			// The avatar comes from the first shared user only.
			helper.setImageToView(4, mail.share_objs[0].avatar.avatar_l, avatar, R.drawable.default_avatar);

      JMUser user = null;
      StringBuilder sb = new StringBuilder();
      for (JMUser jmUser : mail.share_objs) {
        JMUser u = helper.getUser();

        if (!u.email.equals(jmUser.email)) {
          ;
        }
        sb.append(jmUser.name + "、");
        if (user == null) user = jmUser;
      }
      // Removes the separator left after the last name, so "A、B、" becomes "A、B".
      sb.deleteCharAt(sb.length() - 1);
      SpannableStringBuilder style = new SpannableStringBuilder(sb.toString());
      ForegroundColorSpan redSpan = new ForegroundColorSpan(0xff494949);
      // Colours only the first name, whose length gives the span end; user is the first entry of
      // share_objs.
      style.setSpan(redSpan, 0, user.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      person.setText(style);

		}
		// The lazy "<.*?>" removes each tag on its own rather than everything from the first "<"
		// to the last ">". "&nbsp;" is then deleted, not replaced with a space, so
		// "<p>a&nbsp;b</p>" becomes "ab".
		Pattern p_cont = Pattern.compile("<.*?>");
		String cont = p_cont.matcher(mail.content).replaceAll("");
		p_cont = Pattern.compile("\\&nbsp;");
		cont = p_cont.matcher(cont).replaceAll("");
		content.setText(cont);
		// The long literal keeps the multiplication in long arithmetic.
		time.setText(helper.toTimeAgo(mail.created_at * 1000L));
		title.setText(mail.subject);

		mCommentList = new CommentFragment();
		mCommentList.isFocusable = isFocusable;
		mCommentList.setHeader(headView);
		mCommentList.setAppURL("/api2/mail/info?id=" + mail.id, 5,
			mail.id);
		// Reads comments.length, so the mail's comments array must not be null.
		mCommentList.setCommentInfo(-1, mail.comments.length, -1);
		mCommentList.commentEmail(
			mail);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction t = fm.beginTransaction();
		// replace rather than add, so a second setData call swaps in the new fragment instead of
		// stacking another.
		t.replace(R.id.layoutFragment, mCommentList, "mCommentList");
		t.commit();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Inflates a menu resource so the toolbar gets options; selection is handled in
		// onOptionsItemSelected.
		inflater.inflate(R.menu.menu_null, menu);
		return true;
	}
}

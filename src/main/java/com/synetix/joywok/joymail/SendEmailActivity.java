/*
 * Compose screen for mail. The intent extras read in onCreate decide whether it opens as a new
 * message, a forward, a reply or a reopened draft. The user then builds three address rows of
 * chips, a subject, a body and an attachment strip. Each address row pairs a HorizontalFlowLayout
 * of chip views with a SecurityEditText and a GlobalContact list, and the field focus (1, 2 or 3)
 * chooses the row that addUser, removeUser, the delete-key listener and the suggestion list act
 * on. send collects recipients, cc, bcc, subject, body and attachment ids into the shared params
 * table as JSON strings, uploads local images in batches of ten, and postData then posts to the
 * send, reply or draft endpoint. Leaving with a non-empty body or any attachment opens a chooser
 * whose result either deletes the draft or saves it.
 */
package com.synetix.joywok.joymail;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.InviteActivity;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.MyApp;
import com.synetix.joywok.R;
import com.synetix.joywok.SecurityEditText;
import com.synetix.joywok.SelectPicActivity;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmail;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.MailSignatureWrap;
import com.synetix.joywok.entity.net.wrap.MailSuggestAddrWrap;
import com.synetix.joywok.file.SelectCloudFileActivity;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.ImagePickerActivity;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.net.MailReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.sns.PlayVideoActivity;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.thirdpart.HorizontalFlowLayout;
import com.synetix.joywok.tools.PinYinConverter;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.PlayAudio;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * onCreate must read the intent extras before it calls initStyle, because initStyle branches on
 * forwordMail, reply, replyMail, draftMail, clickAttachment and sendEmailToUser. The listener
 * fields further down are plain instance fields, so they already exist when setListener attaches
 * them.
 */
public class SendEmailActivity extends BaseActionBarActivity {

	/**
	 * Overlay made visible only for a fresh message (no forward, no reply list, no reply mail);
	 * tapping it focuses the body and opens the keyboard.
	 */
	private View clickView;
	/**
	 * Assigned only in the forward branch of initStyle, so the forward touch listener and handler
	 * message 110 are the only code that touches it.
	 */
	View editHtml;
	
	/**
	 * Request code shared by the add-attachment chooser and the per-attachment preview/delete
	 * chooser; onActivityResult tells them apart by the result code, which it compares against the
	 * drawable ids passed in imgIds.
	 */
	public static final int TO_SELECT_FILE = 11;
	//转发邮件
	public static final String EMAIL_FORWORD = "EmailForword";
	private TextView tTheme;
	
	/**
	 * Request code for ImagePickerActivity, whose result is read by doPhoto from a long array
	 * extra named "ids".
	 */
	private final int SELECT_PHOTO = 33;
	/**
	 * Holder of imgList; addImg hides it when picList is empty and shows it as soon as one
	 * attachment view is added.
	 */
	private View scrollView;

	private LinearLayout imgList;

	/**
	 * Request code for SelectCloudFileActivity; the chosen files come back as an ArrayList extra
	 * named "SelectFiles" and are appended to picList.
	 */
	public static final int ADD_CLOUD_FILES = 22;
	/**
	 * Message posted 30 ms after every edit in an address field; handleMessage answers it by
	 * invalidating all three flow layouts.
	 */
	private static final int REFRESH_FLOWLAYOUT = 55;
	private EditText eTheme;
	private ImageView ivDown;
	private EditText eContents;
	/**
	 * Shows the quoted original in forward mode (loaded from the cache file) or the signature HTML
	 * in new-message mode (loaded as a string).
	 */
	private WebView webView;

	/**
	 * Extra holding a JMUser; onCreate turns it into sendEmailToUser, which initStyle adds as a
	 * chip in the first address row.
	 */
	public static final String SEND_EMAIL_TO_USER = "SendEmailToUser";
	private GlobalContact sendEmailToUser;
	
	/**
	 * Extra holding a plain address string; it becomes a chip in the first row only if
	 * InviteActivity.isEmail accepts it.
	 */
	public static final String SEND_MAIL_ADDRESS = "MailAddress";
	private String mMailAddress;
	
	private ScrollView scroll;
	
	/**
	 * Static, so every instance shares it, and the most recent getEmailQm response overwrites it;
	 * send reads it when it appends the signature to the body.
	 */
	public static String jmSign;
	
	/**
	 * Container of the cc and bcc rows, toggled by ivDown.
	 */
	private View downView;
	
	//草稿
	public static final int DRAFT = 45;
	
	//回复邮件内容
	private String reply;
	/**
	 * Body text passed in for a reply; initStyle turns null into an empty string before adding
	 * three trailing newlines.
	 */
	private String cont;
	/**
	 * Never null after onCreate: a missing "ReplyList" or "CcList" extra gives an empty list.
	 */
	private ArrayList<GlobalContact> replyList;
	private ArrayList<GlobalContact> ccList;
	/**
	 * When non-null, send appends a quote of this mail after the signature and sets emailType to
	 * "3".
	 */
	private JMmail replyMail;
	/**
	 * Attachments carried over into a reply and appended to picList in initStyle.
	 */
	private ArrayList<JMAttachment> fileList;

	
	/**
	 * Reopened draft; its id is sent to MailReq.removeDraft when the message is sent, when it is
	 * saved again as a draft, or when the user chooses to delete it.
	 */
	private JMmail draftMail;

	
	
	//邮件类型
	private String emailType="1";
	
	//收件人 抄送 密送
	private ImageView addUser,addUser22,addUser33;
	/**
	 * Obtained near the end of onCreate and used by isMatched and by the suggestion callback to
	 * build pinyin strings.
	 */
	PinYinConverter mPinYinConverter = null;
	
	/**
	 * Suggestion list inside the layout, not a real popup window; showPopWindow moves it under the
	 * focused address field by changing its top margin.
	 */
	private ListView popList;
	
	int width=0;
	int height=0;
	/**
	 * Label of a row, shown by addUser and hidden again by removeUser when that row's last chip is
	 * removed.
	 */
	private TextView addressee;
	private TextView addressee22;
	private TextView addressee33;
	/**
	 * addUser inserts chips just before the last child, so the last child always stays last, and
	 * the code treats index 1 as the first chip, which leaves index 0 as a fixed child.
	 */
	private HorizontalFlowLayout flowLayout;
	private SecurityEditText edit;
	private HorizontalFlowLayout flowLayout22;
	private SecurityEditText edit22;
	private HorizontalFlowLayout flowLayout33;
	private SecurityEditText edit33;
	int yy = 0;
	
	//收件人下拉列表
	private ArrayList<GlobalContact> mSuggestContacts = new ArrayList<GlobalContact>();
	/**
	 * Rows shown by the adapter. doMatchInput and doSelectUserBack replace the reference rather
	 * than filling the old list, and the adapter always reads the current field.
	 */
	private List<GlobalContact> mMatchedSearchContacts = new ArrayList<GlobalContact>();
	
	//收件人 抄送 密送
	private List<GlobalContact> selectUsers = new ArrayList<GlobalContact>();
	/**
	 * Together with selectUsers these hold the chips of the three rows: send posts selectUsers as
	 * recipient, selectUsers22 as cc and selectUsers33 as bcc, and addUser and removeUser keep
	 * each list in step with its row.
	 */
	private List<GlobalContact> selectUsers22 = new ArrayList<GlobalContact>();
	private List<GlobalContact> selectUsers33 = new ArrayList<GlobalContact>();
	/**
	 * 1, 2 and 3 select the three address rows, 4 the subject and 5 the body; the focus listener
	 * sets it, and initStyle also sets it before each addUser call so chips land in the intended
	 * row.
	 */
	private int focus;

	/**
	 * Mail being forwarded; its subject, sender, recipients, date and HTML content are used to
	 * build the quoted page in initForwordData.
	 */
	private JMmail forwordMail;

	/**
	 * A single attachment passed in through the "JMAttachment" extra; initStyle appends it to
	 * picList in every mode.
	 */
	private JMAttachment clickAttachment;

	/**
	 * Forward header template after String.format fills it.
	 */
	String str;
	/**
	 * Full forward page from MailActivity.editHtml; send appends it to the body while the WebView
	 * is still visible.
	 */
	String html;
	/**
	 * Plain text of the forwarded page, set by getString(String) just before message 110 is
	 * posted.
	 */
	String textContent;
	String fi;

	/**
	 * The reply branch of initStyle switches this to the reply endpoint; postData uses it for
	 * every non-draft post.
	 */
	String sendEmailUrl = "/api2/mail/send?";

	/**
	 * Created in a field initializer while the activity is constructed, so it is bound to that
	 * thread's looper and runs its UI work there.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Posted by the address TextWatcher after each change so the rows lay out their chips
			// again.
			if(msg.what == REFRESH_FLOWLAYOUT){
				if (flowLayout != null) {
					flowLayout.invalidate();
				}

				if(flowLayout22 != null){
					flowLayout22.invalidate();
				}
				
				if(flowLayout33 != null){
					flowLayout33.invalidate();
				}
			}else if(msg.what == 110){
				eContents.setText(eContents.getText().toString()+"\n\n\n\n\n"+textContent);
				editHtml.setVisibility(View.GONE);
				webView.setVisibility(View.GONE);
			}else {//双击
				if (!doubleClick) {
					Toast.makeText(SendEmailActivity.this, R.string.email_double_click, Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	};

	/**
	 * Times of the two most recent taps on editHtml, oldest first, in SystemClock.uptimeMillis
	 * milliseconds.
	 */
	long[] mHits = new long[2];

	/**
	 * Set by the tap listener and read when message 0 arrives, so a second tap inside the 800 ms
	 * delay suppresses the hint.
	 */
	boolean doubleClick = false;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_email_activity);

		// The forward, reply, draft and receiver extras must all be read here because initStyle,
		// called later, branches on them.
		Intent intent = getIntent();
		//转发邮件
		forwordMail = (JMmail) intent.getSerializableExtra(EMAIL_FORWORD);
		//转发邮件的 附件
		clickAttachment = (JMAttachment) intent.getSerializableExtra("JMAttachment");
		//回复邮件：回复或者回复全部显示内容
		reply = intent.getStringExtra("Reply");
		cont = intent.getStringExtra("Content");
		//回复邮件
		replyMail = (JMmail) intent.getSerializableExtra("ReplyMail");
		//回复邮件时带过来的附件
		fileList = (ArrayList<JMAttachment>) intent.getSerializableExtra("FileList");
		//草稿
		draftMail = (JMmail) intent.getSerializableExtra("DraftMail");
		
		// emailType is taken from the intent only when a reply list comes with it; otherwise it
		// stays "1" unless a draft or a reply changes it later.
		if (intent.hasExtra("ReplyList")) {
			emailType = intent.getStringExtra("emailType");
		}
		
		//回复邮件收件人
		List<JMUser> replyUsers = (ArrayList<JMUser>) intent.getSerializableExtra("ReplyList");
		// JMUser lists are turned into GlobalContact lists so reply chips share the same type as
		// typed and selected addresses.
		replyList = (replyUsers != null) ? GlobalContact.fromJMUsers(replyUsers) : new ArrayList<GlobalContact>();
		//回复邮件抄送
		List<JMUser> ccUsers = (ArrayList<JMUser>) intent.getSerializableExtra("CcList");
		ccList = (ccUsers != null) ? GlobalContact.fromJMUsers(ccUsers) : new ArrayList<GlobalContact>();
		
		JMUser receiver = (JMUser) intent.getSerializableExtra(SEND_EMAIL_TO_USER);
		sendEmailToUser = (receiver != null) ? receiver.toGlobalContact() : null;

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		flowLayout = (HorizontalFlowLayout) findViewById(R.id.layoutText);
		edit = (SecurityEditText) findViewById(R.id.edit);
		addUser = (ImageView) findViewById(R.id.iv_add);
		addressee = (TextView) findViewById(R.id.tv_addressee);
		ivDown = (ImageView) findViewById(R.id.iv_down);
		downView = findViewById(R.id.ll_down_view);

		
		flowLayout22 = (HorizontalFlowLayout) findViewById(R.id.layoutText22);
		edit22 = (SecurityEditText) findViewById(R.id.edit22);
		addUser22 = (ImageView) findViewById(R.id.iv_add22);
		addressee22 = (TextView) findViewById(R.id.tv_addressee22);
		
		flowLayout33 = (HorizontalFlowLayout) findViewById(R.id.layoutText33);
		edit33 = (SecurityEditText) findViewById(R.id.edit33);
		addUser33 = (ImageView) findViewById(R.id.iv_add33);
		addressee33 = (TextView) findViewById(R.id.tv_addressee33);
		
		eTheme = (EditText) findViewById(R.id.edit_theme);
		eContents = (EditText) findViewById(R.id.edit_contents);

		tTheme = (TextView) findViewById(R.id.text_theme);
		clickView = findViewById(R.id.click_view);
		scrollView = findViewById(R.id.scroll_view);
		imgList = (LinearLayout) findViewById(R.id.img_list);
		scroll = (ScrollView) findViewById(R.id.scroll);
		webView = (WebView) findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		// JavaScript is needed because myWebViewClient injects a scaling script into every page
		// when it finishes loading.
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");

		StringBuffer ua = new StringBuffer(settings.getUserAgentString());
		// The app version and the current network type are appended to the WebView's default user
		// agent.
		ua.append(" ").append("Joywok/").append(MyApp.getAppVerson(this)).append(" ").append("NetType/").append(NetHelper.getNetworkType(this));
		settings.setUserAgentString(ua.toString());

		webView.setWebViewClient(new myWebViewClient());
		settings.setUseWideViewPort(true);

		// Only a plain new message gets the tap overlay over the body area; forwards and replies
		// leave it hidden.
		if (forwordMail == null && replyList.isEmpty() && replyMail == null) {
			clickView.setVisibility(View.VISIBLE);
			clickView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					eContents.requestFocus();
					MailActivity.openKeybord(eContents, getApplicationContext());
				}
			});
		}

		// Returning false leaves touch handling to the WebView itself; forward mode replaces this
		// listener in initStyle.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		// Listeners are attached before initStyle, but the chips initStyle adds go through addUser
		// directly and do not trigger the TextWatcher.
		setListener();

		popList = (ListView) findViewById(R.id.lv_list);
		popList.setAdapter(adapter);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels;
		// Half the screen height is kept in the field height; showPopWindow declares its own local
		// of the same name and does not read this one.
		height = metric.heightPixels/2;
		yy = dip2px(90);

		initStyle();
		if (!NetHelper.hasNetwork(this)) {
			Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
		}

		// Requests the signature again on every create; send later reads the stored value.
		getEmailQm(this);

		//通过邮箱地址 发邮件
		mMailAddress = getIntent().getStringExtra(SEND_MAIL_ADDRESS);
		if (mMailAddress != null) {
			// The passed address goes into the first row, so focus is forced to 1 before
			// addEmailAddress.
			focus = 1;
			addEmailAddress(mMailAddress);
		}

		mPinYinConverter = PinYinConverter.shareConverter(this);
		// Prefetches suggestions so the first keystroke can be matched; doMatchInput requests them
		// again if the list is still empty.
		reqSuggestAddress();
	}

	/**
	 * Forward mode wins over reply, and reply wins over a new message; draft data, clickAttachment
	 * and sendEmailToUser are then layered on top of whichever branch ran.
	 */
	private void initStyle() {
		String title;
		if(forwordMail != null){//转发邮件初始化
			title = getResources().getString(R.string.email_forword);
			String s = getResources().getString(R.string.sns_forward);
			eTheme.setText(s+"："+forwordMail.subject);
			eContents.setHint("");
			initForwordData();
			editHtml = findViewById(R.id.tv_edit);
			editHtml.setVisibility(View.VISIBLE);
			// Each touch on the page is passed to editHtml's onTouchEvent, and false is still
			// returned so the page keeps scrolling while editHtml's click listener can count taps.
			webView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					editHtml.onTouchEvent(event);
					return false;
				}
			});
			editHtml.setVisibility(View.INVISIBLE);
			editHtml.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//2次点击
					System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
					mHits[mHits.length - 1] = SystemClock.uptimeMillis();
					if (mHits[0] >= (SystemClock.uptimeMillis() - 1000)) {
						doubleClick = true;
						new AlertDialogPro.Builder(SendEmailActivity.this)
								.setTitle(R.string.email_edit_email)
								.setMessage(R.string.email_edit_email_msg)
								.setPositiveButton(R.string.email_edit_email_edit,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// This calls the activity's own getString(String)
										// overload, not the resource lookup; it stores the plain
										// text and posts message 110.
										getString(MailActivity.getTextFromHtml(html));
									}
								})
								.setNegativeButton(getResources().getString(R.string.cancel), null)
								.show();
					}else {
						doubleClick = false;
						// A single tap schedules message 0; a second tap within one second sets
						// doubleClick to true first, so the hint is skipped.
						handler.sendEmptyMessageDelayed(0, 800);
					}
				}
			});


			// When the forwarded mail has no attachments of its own, those of the first entry in
			// its list are used.
			if((forwordMail.attaches_list == null || forwordMail.attaches_list.length == 0) && forwordMail.list != null && forwordMail.list.length > 0){
				forwordMail.attaches_list = forwordMail.list[0].attaches_list;
			}

			if (forwordMail.attaches_list != null && forwordMail.attaches_list.length > 0) {
				for (JMAttachment att : forwordMail.attaches_list) {
					picList.add(att);
				}
				addImg();
			}

		}else if (reply != null && replyList != null && replyMail != null) {//回复回复全部
			// Reply mode needs the reply title, replyMail and replyList; onCreate never leaves
			// replyList null.
			title = reply;
			//抄送
			focus = 2;
			for (GlobalContact u : ccList) {
				View vv = View.inflate(getApplicationContext(), R.layout.item_mail_persion, null);
				TextView tv1 = (TextView) vv.findViewById(R.id.text);
				tv1.setText(u.name);
				vv.setTag(u);
				addUser(vv,u);
				vv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						delOnFocus();
						del = v;
						delFocus();
					}
				});
			}
			focus = 1;
			for (GlobalContact u : replyList) {
				View vv = View.inflate(getApplicationContext(), R.layout.item_mail_persion, null);
				TextView tv1 = (TextView) vv.findViewById(R.id.text);
				tv1.setText(u.name);
				vv.setTag(u);
				addUser(vv,u);
				vv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						delOnFocus();
						del = v;
						delFocus();
					}
				});
			}

			if (fileList != null) {
				picList.addAll(fileList);
				addImg();
			}


			String s = getResources().getString(R.string.email_reply_email_subject);
			eTheme.setText(s+replyMail.subject);

			// The reply endpoint is told which mail is being answered through id and im_id. These
			// stay in params until postData sends them.
			params.put("id", replyMail.id);
			params.put("im_id", replyMail.im_id);
			sendEmailUrl ="/api2/mail/reply?";

			if (cont == null) {
				cont = "";
			}

			// Three trailing newlines leave room for typing; send later turns them into <br> for a
			// real send.
			String content = cont+"\n\n\n";
			eContents.setText(content);

		}else{//发送邮件初始化
			title = getResources().getString(R.string.email_setmail);
			// Only a new message loads the signature into the WebView; forward and reply modes
			// skip this request.
			initSendData();
		}

		setTitle(title);


		//草稿邮件数据初始化
		if(draftMail != null){
			// A draft type of 0 keeps whatever emailType was set before.
			if(draftMail.email_type != 0){
				emailType = draftMail.email_type+"";
			}
			eTheme.setText(draftMail.subject);
			// Draft content is stored as HTML and is converted to plain text for the body editor.
			String s = MailActivity.getTextFromHtml(draftMail.content);
			eContents.setText(s);

			if (draftMail.attaches_list != null && draftMail.attaches_list.length > 0) {
				for (JMAttachment att : draftMail.attaches_list) {
					picList.add(att);
				}
				addImg();
			}


			if(draftMail.recipient != null){
				// Draft recipients go to row 1 and draft cc to row 2; bcc is not restored here.
				focus = 1;
				for (JMUser u : draftMail.recipient) {
					View vv = View.inflate(getApplicationContext(), R.layout.item_mail_persion, null);
					TextView tv1 = (TextView) vv.findViewById(R.id.text);
					tv1.setText(u.name);
					vv.setTag(GlobalContact.getContact(u));
					addUser(vv,u.toGlobalContact());
					vv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							delOnFocus();
							del = v;
							delFocus();
						}
					});
				}
			}

			if(draftMail.cc != null){
				focus = 2;
				for (JMUser u : draftMail.cc) {
					View vv = View.inflate(getApplicationContext(), R.layout.item_mail_persion, null);
					TextView tv1 = (TextView) vv.findViewById(R.id.text);
					tv1.setText(u.name);
					vv.setTag(GlobalContact.getContact(u));
					addUser(vv,u.toGlobalContact());
					vv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							delOnFocus();
							del = v;
							delFocus();
						}
					});
				}
			}
		}
		
		// This runs in every mode, so a passed attachment is appended after any forward, reply or
		// draft attachments.
		if(clickAttachment != null){
			picList.add(clickAttachment);
			addImg();
		}

		// The passed receiver is added last, after any draft recipients, in row 1.
		if(sendEmailToUser != null) {
			focus = 1;
			View vv = View.inflate(getApplicationContext(), R.layout.item_mail_persion, null );
			TextView tv1 = (TextView) vv.findViewById(R.id.text);
			tv1.setText(sendEmailToUser.name);
			vv.setTag(sendEmailToUser);
			addUser(vv,sendEmailToUser);
			vv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					delOnFocus();
					del = v;
					delFocus();
				}
			});
		}
	}

	private void initSendData() {
		// Unlike getEmailQm, which only stores the signature for send, this request passes the
		// signature to onReqSignatureSuccess to render it in the WebView.
		MailReq.signature(SendEmailActivity.this, new BaseReqCallback<MailSignatureWrap>() {
			@Override
			public void onSuccess(BaseWrap wrap) {
				super.onSuccess(wrap);
				if(wrap != null) {

					String jmSign = ((MailSignatureWrap)wrap).signature;
					onReqSignatureSuccess(jmSign);
				}
			}


			@Override
			public Class getWrapClass() {
				return MailSignatureWrap.class;

			}
		});
	}

	/**
	 * A null signature or the literal text "null" is rendered as empty.
	 */
	private void onReqSignatureSuccess(String jmSign) {
		if(jmSign == null || "null".equals(jmSign))
			jmSign = "";
		StringBuilder sb1 = new StringBuilder(jmSign);
		String mimeType = "text/html";
		String encoding = "utf-8";
		String html = MailActivity.editHtml(sb1.toString(), this, null);

		// The page is written to editemail.html in the cache directory, the same file
		// initForwordData uses, but the WebView below loads the HTML string directly.
		File cacheDir = getCacheDir();
		String cachePath = cacheDir.getPath();
		String fi = cachePath + "/editemail.html";
		File webPage = new File(fi);
		if(!webPage.exists()){
			try {
				webPage.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileWriter writer;
		try {
			writer = new FileWriter(webPage);
			writer.write(html);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		webView.loadData(html, mimeType,  encoding);

	}

	/**
	 * Fills the forward header, wraps it with the forwarded content into a page and shows that
	 * page in the WebView from the cache file.
	 */
	private void initForwordData() {
		// The template has five %s placeholders, filled in order with sender name, sender email,
		// date, recipient list and subject.
		str = "<span style=\"color:#999999;font-size:17px;font-family:arial\">以下是转发的邮件:</span><br><br>----- 原始邮件 -----<br>"
		+" 发件人：%s&lt;%s&gt;<br>"
		+" 日期：%s<br>"
		+" 收件人：%s<br>"
		+" 主题：%s<br><br><br>";

		StringBuilder sb = new StringBuilder();
		for(JMUser user : forwordMail.recipient){
			// Each recipient is written as name<email> with HTML-escaped angle brackets, followed
			// by a full-width comma.
			sb.append(user.name+"&lt;"+user.email+"&gt;，");
		}

		if(sb.length() > 0){
			// Drops the separator after the last recipient; with no recipients the list stays
			// empty.
			sb.deleteCharAt(sb.length()-1);
		}

		JWDataHelper helper = JWDataHelper.shareDataHelper();
		// created_at is in seconds and is multiplied by 1000 before it is passed to toTimeAgo;
		// only the first sender is quoted.
		str = String.format(str, forwordMail.sender[0].name,forwordMail.sender[0].email,helper.toTimeAgo(forwordMail.created_at*1000),sb.toString(),forwordMail.subject);

		html = MailActivity.editHtml(forwordMail.content, this, str);

		File cacheDir = getCacheDir();
		String cachePath = cacheDir.getPath();
		fi = cachePath + "/editemail.html";
		File webPage = new File(fi);
		if(!webPage.exists()){
			try {
				webPage.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileWriter writer;
		try {
			writer = new FileWriter(webPage);
			writer.write(html);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Loaded by file URL so the page is read from the file written above.
		String uu = "file://"+fi;

		webView.loadUrl(uu);
		webView.setVisibility(View.VISIBLE);
	}

	/**
	 * The three address rows share one instance of each listener; the listeners tell rows apart
	 * through focus or the view id.
	 */
	public void setListener(){
		edit.addTextChangedListener(watcher);
		edit22.addTextChangedListener(watcher);
		edit33.addTextChangedListener(watcher);
		
		edit.setOnClickListener(editOnClickListener);
		edit22.setOnClickListener(editOnClickListener);
		edit33.setOnClickListener(editOnClickListener);

		edit.setDelKeyEventListener(delListener);
		edit22.setDelKeyEventListener(delListener);
		edit33.setDelKeyEventListener(delListener);

		edit.setOnFocusChangeListener(editFocusListener);
		edit22.setOnFocusChangeListener(editFocusListener);
		edit33.setOnFocusChangeListener(editFocusListener);
		
		eTheme.setOnFocusChangeListener(editFocusListener);
		eContents.setOnFocusChangeListener(editFocusListener);

		
		
		edit.setOnEditorActionListener(editorListener);
		edit22.setOnEditorActionListener(editorListener);
		edit33.setOnEditorActionListener(editorListener);
		

		flowLayout.setClickable(true);
		flowLayout22.setClickable(true);
		flowLayout33.setClickable(true);
		scroll.setClickable(true);
		
		flowLayout.setOnTouchListener(layoutOnTouchListener);
		flowLayout22.setOnTouchListener(layoutOnTouchListener);
		flowLayout33.setOnTouchListener(layoutOnTouchListener);
		
		
		addUser.setOnClickListener(addUserListener);
		addUser22.setOnClickListener(addUserListener);
		addUser33.setOnClickListener(addUserListener);

		ivDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the cc/bcc area moves focus to the cc field. yy becomes 180 dp in pixels
				// when open and 90 dp when closed, for example 360 and 180 at density 2.0.
				if(downView.getVisibility() == View.GONE){
					downView.setVisibility(View.VISIBLE);
					ivDown.setImageResource(R.drawable.mail_hide_cc_bcc_label);
					edit22.requestFocus();
					yy = dip2px(180);
				}else{
					downView.setVisibility(View.GONE);
					ivDown.setImageResource(R.drawable.mail_cc_bcc_label);
					yy = dip2px(90);
				}
			}
		});


		eTheme.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The small subject label is shown only while the subject field holds text.
				if(s.toString().equals("")){
					tTheme.setVisibility(View.GONE);
				}else {
					tTheme.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});

	}

	/**
	 * Removes from mMatchedSearchContacts every contact whose id matches one already chosen in the
	 * focused row, so suggestions and selector results skip duplicates; with focus 4 or 5 nothing
	 * is removed.
	 */
	public void checkUser(){
		List<GlobalContact> list = new ArrayList<GlobalContact>();
		for (GlobalContact u : mMatchedSearchContacts) {
			if (focus == 1) {
				for (GlobalContact uu : selectUsers) {
					if (u.id.equals(uu.id)) {
						list.add(u);
					}
				}
			}else if(focus == 2){
				for (GlobalContact uu : selectUsers22) {
					if (u.id.equals(uu.id)) {
						list.add(u);
					}
				}
			}else if(focus == 3){
				for (GlobalContact uu : selectUsers33) {
					if (u.id.equals(uu.id)) {
						list.add(u);
					}
				}
			}
			
		}
		for (GlobalContact u : list) {
			mMatchedSearchContacts.remove(u);
		}
	}

	/**
	 * The text becomes a chip only if it is a valid address and a field is given; the new contact
	 * uses the address as name, email and id, and the field is cleared only in that case.
	 */
	public void emailDone(String email,TextView v){
		if (InviteActivity.isEmail(email) && v != null) {
			View vv = View.inflate(getApplicationContext(), R.layout.item_mail_persion, null);
			TextView tv1 = (TextView) vv.findViewById(R.id.text);
			tv1.setText(email);
			GlobalContact user = new GlobalContact();
			user.email = email;
			user.name = email;
			// Because the id is the address itself, checkUser treats a typed address and a
			// suggestion as duplicates only if the suggestion's id equals that address.
			user.id = email;
			vv.setTag(user);
			addUser(vv,user);
			vv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					delOnFocus();
					del = v;
					delFocus();
				}
			});
			
			v.setText("");
		}
	}

	/**
	 * Same chip creation as emailDone but it clears no field; the row comes from the current
	 * focus.
	 */
	public void addEmailAddress(String email) {
		if (InviteActivity.isEmail(email)) {
			View vv = View.inflate(getApplicationContext(), R.layout.item_mail_persion, null);
			TextView tv1 = (TextView) vv.findViewById(R.id.text);
			tv1.setText(email);
			GlobalContact user = new GlobalContact();
			user.email = email;
			user.name = email;
			user.id = email;
			vv.setTag(user);
			addUser(vv,user);
			vv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					delOnFocus();
					del = v;
					delFocus();
				}
			});
		}
	}
	
	/**
	 * Collapses a row when it loses edit state: pending text is first committed with emailDone,
	 * the first chip is restyled and made unclickable, and with more chips a summary chip is
	 * inserted at index 2. Example: with 4 chips the summary shows a count of 3, and children from
	 * index 3 up to, but not including, the last child are hidden.
	 */
	public void editOnFocus(List<GlobalContact> selectU,HorizontalFlowLayout flowL,EditText edit){
		String e = edit.getText().toString();

		emailDone(e, edit);
		if(selectU.size() > 0){
			View childAt = flowL.getChildAt(1);
			TextView tv = (TextView) childAt.findViewById(R.id.text);
			tv.setBackgroundColor(Color.WHITE);
			
			childAt.setClickable(false);
			if(selectU.size() > 1){
				View vv = View.inflate(getApplicationContext(), R.layout.item_mail_persion, null);
				TextView tv2 = (TextView) vv.findViewById(R.id.text);
				tv2.setBackgroundColor(Color.WHITE);
				String s = getResources().getString(R.string.email_add_persons);
				s = String.format(s, selectU.size()-1);
				tv2.setText(s);
				
				flowL.addView(vv,2);
				int count = flowL.getChildCount();
				for (int i = 0; i < count-1; i++) {
					View v = flowL.getChildAt(i);
					if (i > 2) {
						v.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * Reverses editOnFocus: it restores the first chip's outline and clickability, removes the
	 * summary at index 2 and makes every child visible. It relies on editOnFocus having inserted
	 * that summary when the row has more than one chip.
	 */
	public void editFocus(List<GlobalContact> selectU,HorizontalFlowLayout flowL){
		if(selectU.size() > 0){
			View childAt = flowL.getChildAt(1);
			TextView tv1 = (TextView) childAt.findViewById(R.id.text);
			tv1.setBackgroundResource(R.drawable.mail_shape_line);
			childAt.setClickable(true);
			if(selectU.size() > 1){
				int count = flowL.getChildCount();
				flowL.removeViewAt(2);
				for (int i = 0; i < count; i++) {
					View v = flowL.getChildAt(i);
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
	/**
	 * 匹配搜索项
	 * @param str
	 */
	private void doMatchInput(String str) {
		// Empty input does nothing; an earlier suggestion list stays until the TextWatcher closes
		// it.
		if (TextUtils.isEmpty(str)) {
			return;
		}
		
		if (mSuggestContacts != null && mSuggestContacts.size() != 0) {
			// The old rows are dropped and the adapter is notified before the new list is built,
			// so the list never shows stale rows during the rebuild.
			mMatchedSearchContacts.clear();
            adapter.notifyDataSetChanged();
			List<GlobalContact> newMatched = new ArrayList<>();
			for (GlobalContact contact: mSuggestContacts) {
				if (isMatched(contact, str)) {
					newMatched.add(contact);
				}
			}
			// Matches go into a new list and then replace the field, after which checkUser removes
			// contacts already chosen in the focused row.
			mMatchedSearchContacts = newMatched;
			checkUser();
			if (mMatchedSearchContacts.size() > 0) {
				adapter.notifyDataSetChanged();
				showPopWindow();
			} else {
				closePopWindow();
			}
			
		} else {
			// With no suggestions loaded yet, this keystroke only triggers the request; the popup
			// appears on a later keystroke.
			reqSuggestAddress();
		}
        
	}
	
	/**
	 * A direct substring match on name or email wins. Otherwise the key is turned into full pinyin
	 * in lowercase and searched in the pinyin of the name, then of the email. The cached
	 * contact.pinyin field is not read here.
	 */
	private boolean isMatched(GlobalContact contact, String key) {
		boolean result = false;
		//直接匹配姓名Or邮箱
		if ((!TextUtils.isEmpty(contact.name) && contact.name.contains(key)) ||
				(!TextUtils.isEmpty(contact.email) && contact.email.contains(key))) {
			result = true;
		} else {
			//转换为拼音再匹配
			String keypy = mPinYinConverter.getFullPinyin(key).toLowerCase();
			if (!TextUtils.isEmpty(contact.name)) {
				String namepy = mPinYinConverter.getFullPinyin(contact.name);
				result = namepy.contains(keypy);
			} 
			
			//是否包含在邮箱拼音中
			if (!result && !TextUtils.isEmpty(contact.email)) {
				String emailpy = mPinYinConverter.getFullPinyin(contact.email);
				result = emailpy.contains(keypy);
			}

		}
		
		return result;
	}
	

	/**
	 * Fetches the suggested addresses; a non-empty answer replaces mSuggestContacts, and each
	 * contact missing pinyin gets the full pinyin of its name, or an empty string when it has no
	 * name.
	 */
	private void reqSuggestAddress() {
		MailReq.suggestAddr(this, new BaseReqCallback<MailSuggestAddrWrap>() {

			@Override
			public boolean onCachBack(BaseWrap wrap) {
				// A cached response goes through the same onSuccess path, and returning true
				// reports it as handled.
				onSuccess(wrap);
				return true;
			}
			
			public void onSuccess(BaseWrap wrap) {
				super.onSuccess(wrap);
				if (wrap != null) {
					ArrayList<GlobalContact> contacts = ((MailSuggestAddrWrap) wrap).suggestContact;
					// An empty or missing list leaves the previous suggestions in place.
					if (contacts != null && contacts.size() > 0) {
						mSuggestContacts = contacts;
						//保存拼音供查找
						//如果联系人需要按照首字母排的话，暂时不能用这个方法去做联系人匹配
						for (GlobalContact contact : mSuggestContacts) {
							if (TextUtils.isEmpty(contact.pinyin)) {
								if (TextUtils.isEmpty(contact.name)) {
									contact.pinyin = "";
									continue;
								}
								
								contact.pinyin = mPinYinConverter.getFullPinyin(contact.name);
							}
						}
					}
				}
			}
			@Override
			public Class getWrapClass() {
				return MailSuggestAddrWrap.class;
			}
		});
	}

	/**
	 * Places the suggestion list just below the focused address field. Example: a field at window
	 * y 300 with height 60 gives topMargin 360; with focus 4 or 5 the location stays {0, 0} and
	 * the margin becomes 0.
	 */
	public void showPopWindow(){
		// A result that arrives after finish() does not show the list.
		if(isFinishing()){
			Lg.w("SendEmailActivity/showPopWindow/the activity has finished !");
			return;
		}

		MarginLayoutParams lp = (MarginLayoutParams) popList.getLayoutParams();
		int[] location = new int[2];
		int height = 0;
		if(focus == 1){
			edit.getLocationInWindow(location);
			height = edit.getHeight();
		}else if (focus == 2) {
			edit22.getLocationInWindow(location);
			height = edit22.getHeight();
		}else if (focus == 3) {
			edit33.getLocationInWindow(location);
			height = edit33.getHeight();
		}
		lp.topMargin = location[1]+height;
		popList.setVisibility(View.VISIBLE);
	}

	public void closePopWindow(){
		popList.setVisibility(View.GONE);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// saveDraft returns true when it has opened the draft chooser; only when there is
			// nothing to keep does Up finish at once.
			if (!saveDraft()) finish();
			break;
		case R.id.action_mail_send://发送邮件
			// Without a network only a toast is shown and nothing is collected or sent.
			if (!NetHelper.hasNetwork(this)) {
				Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
			} else {
				send();
			}
			break;
		case R.id.action_accessory:
			//添加附件
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before the attachment chooser opens.
			if(imm != null){
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
			}
			String title = getResources().getString(R.string.email_xzfj);
            ArrayList<String> strList = new ArrayList<String>();
            ArrayList<Integer> imgIds = new ArrayList<Integer>();
            strList.add(getResources().getString(R.string.take_picture));
            strList.add(getResources().getString(R.string.photo_album));
			strList.add(getResources().getString(R.string.email_add_cloudfile));
            imgIds.add(R.drawable.take_pictures_blue);
            imgIds.add(R.drawable.img_red_);
			imgIds.add(R.drawable.jw_cloud_file);
            Intent intent = new Intent(this,SelectPicActivity.class);
            intent.putExtra("requestCode", SelectPicActivity.CUSTOM_CLICK);
            intent.putExtra("title", title);
            intent.putExtra("strList", strList);
            intent.putExtra("imgIds", imgIds);
            // The chooser result comes back under TO_SELECT_FILE with the chosen item's drawable
            // id as the result code.
            startActivityForResult(intent,TO_SELECT_FILE);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.send_email, menu);
		return true;
	}
	
	@Override
    public void finish() {
        super.finish();
		// A fade is applied on every finish, including the ones from send, postData and the draft
		// handlers.
		overridePendingTransition(android.R.anim.fade_in,  R.anim.fade_out);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ADD_CLOUD_FILES://云文件
			// Cloud files are appended to picList as returned and keep their server ids, so send
			// adds them to uploadFiles without uploading them.
			if (resultCode == RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<JMAttachment> files = (ArrayList<JMAttachment>) data.getSerializableExtra("SelectFiles");
				picList.addAll(files);
				addImg();
			}
			break;
		case CAMERA_REQUEST_CODE:
		case SELECT_PHOTO:
            if (resultCode == RESULT_OK) {
            	doPhoto(requestCode,resultCode,data);
            } else if (requestCode == CAMERA_REQUEST_CODE && photoUri != null) {
            	getContentResolver().delete(photoUri, null, null);
            	photoUri = null;
            }
			break;
		case TO_SELECT_FILE:
            // These result codes are the drawable ids the choosers were given, so each case
            // matches the option picked.
            switch (resultCode) {
			case R.drawable.mail_file_preview:
				
				Intent pintent = new Intent(this,PhotoBrowserActivity.class);
				pintent.putExtra("AttachmentList", picList);
				// index comes from the clicked attachment's error_code, which addImg sets to its
				// position in picList.
				pintent.putExtra("ImagePosition", index);
				pintent.putExtra("PhotoPreviewType", PhotoBrowserActivity.EMAIL_FILES_PREVIEW);
				String s = getResources().getString(R.string.chat_photo_list_title);
				pintent.putExtra("PhotoListTitle", s);
				startActivity(pintent);
				break;
			case R.drawable.jw_cloud_file:
				Intent file = new Intent(this,SelectCloudFileActivity.class);
				file.putExtra("Done",true);
				startActivityForResult(file,ADD_CLOUD_FILES);
				break;
			case R.drawable.take_pictures_blue:
				takePhoto();

				break;
			case R.drawable.img_red_:
				pickPhoto();

				break;
			case R.drawable.delete_red:
				// clickAtt is set by fileClickListener just before the preview/delete chooser
				// opens.
				if (clickAtt != null) {
					picList.remove(clickAtt);
					addImg();
			    }
				break;
			default:
				break;
			}
			break;
		case DRAFT:
			switch (resultCode) {
			case R.drawable.delete_red://删除草稿
				if(draftMail != null){
					// A reopened draft is deleted on the server and the screen finishes only on
					// success; a failure shows a toast and keeps the screen open.
					JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
					
					MailReq.removeDraft(SendEmailActivity.this, "[\"" + draftMail.id + "\"]", new BaseReqCallback<BaseWrap>() {
						@Override
						public void onSuccess(BaseWrap wrap) {
							super.onSuccess(wrap);
							finish();
						}
						
						@Override
						public void onFailed(String msg) {
							super.onFailed(msg);
							Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
						}
						
						public void onCompleted() {
							super.onCompleted();
							JWDialog.dismissDialog(null);
						};
						
					});
					
					// The mail list is flagged to refresh when it resumes, even before the delete
					// request has answered.
					MailListActivity.resumeRefresh = true;
					break;
				}
				// Without a reopened draft there is nothing on the server, so deleting only closes
				// the screen.
				finish();
				break;
			case R.drawable.save_draft://保存到草稿箱
				MailListActivity.resumeRefresh = true;
				// Saving goes through the same validation and assembly as sending, with the draft
				// flag set.
				send(true);
				break;
			default:
				break;
			}
			break;
		// Request code used by addUserListener for GlobalContactSelectorActivity.
		case 10://选择收件人 抄送 密送
			if (resultCode == RESULT_OK) {
				doSelectUserBack(data);
			}
			break;

		default:
			break;
		}
	}
	
	//选择收件人 抄送 密送
	@SuppressWarnings("unchecked")
    private void doSelectUserBack(Intent data) {
		// Selector results are filtered with checkUser against the focused row, each remaining
		// contact becomes a chip, and the list is cleared so the suggestion adapter shows nothing.
		List<GlobalContact> users = (ArrayList<GlobalContact>)data.getSerializableExtra("extra_result_list");
		if (users ==  null || users.size() == 0 || users == null || users.size() <= 0) {
			return;
		}
		mMatchedSearchContacts = users;
		checkUser();
		for (GlobalContact jmUser : mMatchedSearchContacts) {
			View vv = View.inflate(getApplicationContext(), R.layout.item_mail_persion, null);
			TextView tv1 = (TextView) vv.findViewById(R.id.text);
	        tv1.setText(jmUser.name);
	        vv.setTag(jmUser);
	        addUser(vv,jmUser);
	        vv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					delOnFocus();
					del = v;
					delFocus();
				}
			});
	    }

		mMatchedSearchContacts.clear();

	}

	
	/**
	 * 拍照
	 */
    private void takePhoto() {
        // Needs mounted external storage, because the photo goes to a new row in the external
        // image store.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            // An empty row is inserted first so the camera app writes to a known URI;
            // onActivityResult deletes that row if the capture is cancelled.
            photoUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, CAMERA_REQUEST_CODE);
        } else {
            Toast.makeText(this, R.string.sdcard_non_existent, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 从相册中选取
     */
    private void pickPhoto() {
        // ImagePickerActivity returns the store ids of the chosen images.
        Intent intetImage = new Intent(this, ImagePickerActivity.class);
        startActivityForResult(intetImage, SELECT_PHOTO);
    }
    
    private void doPhoto(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_REQUEST_CODE) {
        	String[] pojo = {MediaStore.Images.Media.DATA};
        	// The captured photo's file path is read from the DATA column of the row created in
        	// takePhoto.
        	Cursor cursor = managedQuery(photoUri, pojo, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(pojo[0]);
                cursor.moveToFirst();
                picPath = cursor.getString(columnIndex);
        		JMAttachment file = new JMAttachment();
        		file.id = Integer.toString(JWChatTool.generateViewId());
        		file.name = picPath.substring(picPath.lastIndexOf("/") + 1);
        		file.url = picPath;
        		// Type -10 marks attachments made here from a local file path; addImg shows them
        		// from disk and send compresses and uploads them.
        		file.setFile_type_enum(-10);
        		picList.add(file);
        		scrollView.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == SELECT_PHOTO) {
            // Each picked id is looked up in the image store, and ids with no row or no path are
            // skipped.
            long[] ids = data.getExtras().getLongArray("ids");
			for (long imgId: ids) {
				Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(imgId));
				String[] projection = {MediaStore.Images.ImageColumns.DATA};

				Cursor metaCursor = getApplicationContext().getContentResolver()
						.query(imageUri, projection, null, null, null);
				
				if (metaCursor != null) {
					try {
						if (metaCursor.moveToFirst()) {
							String url = metaCursor.getString(0);

							if (url != null) {
								JMAttachment file = new JMAttachment();
								file.id = Integer.toString(JWChatTool.generateViewId());
								file.name = url.substring(url.lastIndexOf("/") + 1);
								file.url = url;
								file.setFile_type_enum(-10);
								file.local_img_id = imgId;
								picList.add(file);
							}
						}
					} finally {
						metaCursor.close();
					}
				} 
			}
        }
        
        // The strip is rebuilt after either source, so new images appear at once.
        addImg();
    }
	
	/**
	 * Clears and rebuilds the whole strip from picList. The thumbnail comes from preview.url if
	 * present, from the local path for type -10, or from icon for anything that is not audio.
	 * Audio then gets a fixed image and video a play badge.
	 */
	public void addImg() {
        imgList.removeAllViews();
        if (picList.size() == 0) {
            scrollView.setVisibility(View.GONE);
        } else {
            JWDataHelper helper = JWDataHelper.shareDataHelper();
            for (int i = 0; i < picList.size(); i++) {
                JMAttachment att = picList.get(i);
                View view = View.inflate(getApplicationContext(), R.layout.item_mail_file, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.img);
                TextView tvName = (TextView) view.findViewById(R.id.text_name);
                
                if (att.preview != null) {
                	helper.setImageToView(4,att.preview.url, imageView,0,helper.getLayoutSize(imageView));
                } else if (att.getFile_type_enum() == -10) {
                	helper.setLocalImageToView(4,att.url, imageView, helper.getLayoutSize(imageView));
                } else if (!("jw_n_audio".equals(att.file_type) || att.getFile_type_enum() == 2)) {
                	helper.setImageToView(4,att.icon, imageView,0,helper.getLayoutSize(imageView));
                }
                if ("jw_n_audio".equals(att.file_type) || att.getFile_type_enum() == 2) {
                	imageView.setImageResource(R.drawable.mp3_bg_3);
                }else if ("jw_n_video".equals(att.file_type) || att.getFile_type_enum() == 3) {
					view.findViewById(R.id.iv_video_play).setVisibility(View.VISIBLE);
				}
                // error_code is overwritten with the position so a later click can open the
                // preview at the right index.
                att.error_code = i;
                view.setTag(att);

                imgList.addView(view);
                tvName.setText(att.name);
                scrollView.setVisibility(View.VISIBLE);
                view.setOnClickListener(fileClickListener);
            }
        }
    }
	/**
	 * 添加收件人
	 * @param vv
	 */
	public void addUser(final View vv, GlobalContact jmUser){
		// Adds the contact to the focused row's list and inserts its chip just before the row's
		// last child. With focus 4 or 5 nothing is added and the chip is never attached.
		if(focus == 1){
	        selectUsers.add(jmUser);
	        flowLayout.addView(vv,flowLayout.getChildCount()-1);

	        edit.setHint("");
	        addressee.setVisibility(View.VISIBLE);
		}else if (focus == 2) {
			selectUsers22.add(jmUser);
	        flowLayout22.addView(vv,flowLayout22.getChildCount()-1);

	        edit22.setHint("");
	        addressee22.setVisibility(View.VISIBLE);
		} else if (focus == 3) {
			selectUsers33.add(jmUser);
	        flowLayout33.addView(vv,flowLayout33.getChildCount()-1);

	        edit33.setHint("");
	        addressee33.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 删除收件人
	 */
	public void removeUser(){
		// Removes the chip held in del from the focused row and from its list. del must be set,
		// and the row is chosen by focus, not by the chip's parent.
		if (focus == 1) {
			GlobalContact user = (GlobalContact) del.getTag();
			selectUsers.remove(user);
			flowLayout.removeView(del);
			
			edit.setCursorVisible(true);
			del = null;
			// An emptied row gets its placeholder back and its label hidden.
			if(selectUsers.size() == 0){
				edit.setHint(getResources().getString(R.string.email_addressee));
				addressee.setVisibility(View.GONE);
			}
		} else if(focus == 2){
			GlobalContact user = (GlobalContact) del.getTag();
			selectUsers22.remove(user);
			flowLayout22.removeView(del);
			
			edit22.setCursorVisible(true);
			del = null;
			if(selectUsers22.size() == 0){
				edit22.setHint(R.string.email_cc);
				addressee22.setVisibility(View.GONE);
			}
		}else if (focus == 3) {
			GlobalContact user = (GlobalContact) del.getTag();
			selectUsers33.remove(user);
			flowLayout33.removeView(del);
			
			edit33.setCursorVisible(true);
			del = null;
			if(selectUsers33.size() == 0){
				edit33.setHint(R.string.email_bcc);
				addressee33.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * A real send, not a draft.
	 */
	public void send(){
		send(false);
	}
	/**
	 * 发送邮件
	 */
	public void send(boolean isDraft) {
		// Pending text in the recipient field is committed first, and at least one recipient is
		// required. For a real send the screen finishes before the request, which then runs on its
		// own.
		JWDataHelper helper = JWDataHelper.shareDataHelper();
		emailDone(edit.getText().toString(), edit);
		if (selectUsers.size() == 0) {
			Toast.makeText(getApplicationContext(), R.string.mail_recipient_isnull, Toast.LENGTH_SHORT).show();
			return;
		}
		String subject = eTheme.getText().toString();
		// A blank subject asks first; OK fills in a default subject and calls send again with the
		// same flag.
		if (subject.trim().equals("")) {
			AlertDialogPro.Builder builder = new AlertDialogPro.Builder(this);
			builder.setTitle(R.string.mail_subject_isnull)
					.setMessage(R.string.mail_subject_null_msg)
				   .setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						eTheme.setText(R.string.mail_nosubject);
						send(isDraft);
					}
				}).setNegativeButton(R.string.cancel,null).show();
			return;
		}
		
		if(!isDraft){
			Toast.makeText(getApplicationContext(), R.string.email_send_ing, Toast.LENGTH_SHORT).show();
			// A reopened draft is deleted as soon as a real send starts, before the post has
			// answered.
			if (draftMail != null) {
				MailReq.removeDraft(SendEmailActivity.this, "[\"" + draftMail.id + "\"]", null);
				MailListActivity.resumeRefresh = true;	
			}
			finish();
		} 
		
		
			
		// The sender is the current user, written as a one-element JSON array with email and name.
		StringBuilder sender = new StringBuilder();
		sender.append("[");
		JMUser us = helper.getUser();
		sender.append("{\"email\":\""+us.email+"\",\"name\":\""+us.name+"\"}");
        sender.append("]");
        
        
        // Each address becomes an object and the trailing comma is removed. Example: two
        // recipients give [{"email":"a"},{"email":"b"}], and an empty row gives []. cc and bcc are
        // built the same way.
        StringBuilder recipient = new StringBuilder();
        recipient.append("[");
        for(GlobalContact user : selectUsers){
        	 recipient.append("{\"email\":\""+user.email+"\"},");
        }
        if(selectUsers.size()>0){
        	recipient.deleteCharAt(recipient.length()-1);
        }
        recipient.append("]");
        
        StringBuilder cc = new StringBuilder();
        cc.append("[");
        for(GlobalContact user : selectUsers22){
       	 cc.append("{\"email\":\""+user.email+"\"},");
        }
        if(selectUsers22.size()>0){
        	cc.deleteCharAt(cc.length()-1);
        }
        cc.append("]");
        
        StringBuilder bcc = new StringBuilder();
        bcc.append("[");
        for(GlobalContact user : selectUsers33){
       	 bcc.append("{\"email\":\""+user.email+"\"},");
        }
        if(selectUsers33.size()>0){
        	bcc.deleteCharAt(bcc.length()-1);
        }
        bcc.append("]");
        
        ArrayList<String> urls = new ArrayList<String>();
        for (JMAttachment att : picList) {
        	// Local images are compressed and queued for upload, and a null result drops the
        	// image. Every other attachment is added to uploadFiles by its existing id.
        	if (att.getFile_type_enum() == -10) {
                String newPic = SnsPostActivity.compressImage(this,att.url);
                if(newPic != null){
                	urls.add(newPic);
                }
			}else {
				uploadFiles.add(att);
			}
		}
        
        
        
        String content = eContents.getText().toString();
        
        

        params.put("sender", sender.toString());
        params.put("recipient", recipient.toString());
        params.put("cc", cc.toString());
        params.put("bcc",bcc.toString());
        params.put("subject", subject);
        
        // The forward page is appended only while the WebView is still visible, that is, unless
        // the user switched it to plain text.
        if(forwordMail != null && webView.getVisibility() == View.VISIBLE){
        	content += "<br><br><br><br><br>";
        	content += html;
        }
        
        // New mail gets the signature only on a real send. A reply always gets the signature, a
        // header with the original time and sender, then the original content, and is marked as
        // type "3".
        if (replyMail == null) {
            if(!isDraft)
                content += "<br><br>"+jmSign;
        }else {
        	content += "<br><br>"+jmSign+"<br><br>";
        	content += "在"+helper.toTimeAgo(replyMail.created_at*1000)+" "+replyMail.sender[0].name+"写到：\n";
        	content += replyMail.content;
        	
        	emailType = "3";
        }
        
        // Drafts are stored with newlines and a real send with <br>, so the body is converted in
        // the matching direction.
        if (isDraft) {
			content = content.replaceAll("<br>", "\n");
		} else{
			content = content.replaceAll("\n", "<br>");
		}
        params.put("content", content);
        
        // With local images, the post waits until every upload batch has finished.
        if(urls.size() > 0){
			upload(urls, isDraft);
        }else {
			postData(isDraft);
		}
	}
	
	
	//获取签名
	public static void getEmailQm(Context context) {
		// Stores the signature in the static jmSign for send, with null or "null" turned into
		// empty and double quotes removed.
		MailReq.signature(context, new BaseReqCallback<MailSignatureWrap>() {
			@Override
			public void onSuccess(BaseWrap wrap) {
				super.onSuccess(wrap);
				if(wrap != null) {

					SendEmailActivity.jmSign = ((MailSignatureWrap)wrap).signature;
					if (jmSign == null || "null".equals(jmSign)) {
						jmSign = "";
					}
					jmSign = jmSign.replace("\"", "");

				}
			}

			@Override
			public Class getWrapClass() {
				return MailSignatureWrap.class;

			}
		});
	}

	
	/**
	 * Moves up to ten paths from the front of urls into one request under "pic[]" and adds the
	 * returned attachments to uploadFiles. It then calls itself until urls is empty and only then
	 * calls postData. Example: 23 images go up as 10, 10 and 3.
	 */
	public void upload(ArrayList<String> urls,final boolean isDraft){
		String url = "/api2/files/upload?";
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("app_type", "jw_app_joymail");
		
		Hashtable<String, List<String>> files = new Hashtable<String, List<String>>();
		ArrayList<String> nurls = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			if(urls.size() > 0){
				nurls.add(urls.remove(0));
			}
		}
		
		files.put("pic[]", nurls);
		
		JWDataHelper helper = JWDataHelper.shareDataHelper();
		helper.putJWData(url, params, files, new HttpUtil.HttpUtilListener() {
			
			@Override
			public void onSuccessJson(Hashtable<String, Object> data) {
				@SuppressWarnings("unchecked")
				ArrayList<JMAttachment> JMAttachments = (ArrayList<JMAttachment>)data.get("JMAttachments");

				uploadFiles.addAll(JMAttachments);
				
				// urls is the caller's list, which shrinks with each batch, so its size tells
				// whether another batch is needed.
				if(urls.size() == 0){
					postData(isDraft);
				}else {
					upload(urls,isDraft);
				}
			}
			
			@Override
			public void onFail() {
                // A failed batch only shows a toast; postData is not called, so nothing is posted.
                Toast.makeText(SendEmailActivity.this, R.string.file_folder_failed_error, Toast.LENGTH_SHORT).show();
			}
		});
		
    }
	
	/**
	 * Adds the attachment ids and emailType to params and posts either to the draft endpoint or to
	 * sendEmailUrl. Drafts show a waiting dialog until the answer arrives.
	 */
	public void postData(final boolean isDraft){
		if(isDraft){
			JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
		}
		StringBuilder attaches_list = new StringBuilder();
        attaches_list.append("[");
        // Ids are written as [{"id":"..."}], with the trailing comma removed as in send.
        for (JMAttachment att : uploadFiles) {
        	attaches_list.append("{\"id\":\""+att.id+"\"},");
		}
        
        if(uploadFiles.size() > 0){
        	attaches_list.deleteCharAt(attaches_list.length()-1);
        }
        attaches_list.append("]");
        
        params.put("attaches_list", attaches_list.toString());
        params.put("emailType", emailType);

        Lg.i("params:"+params);
        JWDataHelper helper = JWDataHelper.shareDataHelper();
        helper.putJWData(isDraft ? "/api2/mail/drafe?" : sendEmailUrl, params, null, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                JMStatus status = (JMStatus) data.get("JMStatus");
                // A saved draft replaces any reopened draft on the server and then closes the
                // screen; for a real send, a missing JMStatus in the answer is reported as
                // failure.
                if (isDraft){
					JWDialog.dismissDialog(null);
					if (draftMail != null) {
						MailReq.removeDraft(SendEmailActivity.this, "[\"" + draftMail.id + "\"]", null);
					}
                	JWChatTool.notifyMessage(R.drawable.logo, "Success!!");
                	Toast.makeText(getApplicationContext(), R.string.mail_draft_save_success, Toast.LENGTH_SHORT).show();
                	finish();
                }else {
                	if(status != null){
                    	JWChatTool.notifyMessage(R.drawable.logo, "Success!!");
                        Toast.makeText(getApplicationContext(), R.string.app_email_send_success, Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(getApplicationContext(), R.string.app_email_send_fail, Toast.LENGTH_SHORT).show();
                    }
				}
            }

            @Override
            public void onFail() {
                super.onFail();
                if(isDraft){
					JWDialog.dismissDialog(null);
                	Toast.makeText(getApplicationContext(), R.string.mail_draft_save_error, Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getApplicationContext(), R.string.app_email_send_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccessFile(byte[] data) {
                super.onSuccessFile(data);

            }
        });
	}


	/**
	 * Called from the forward edit dialog; the text is stored before message 110 is posted,
	 * because the handler reads textContent.
	 */
	public void getString(String s){
		textContent = s;
		handler.sendEmptyMessage(110);
	}

	/**
	 * Request code for the camera capture started by takePhoto.
	 */
	private static final int CAMERA_REQUEST_CODE = 1;


	private String picPath = "";
	
	/**
	 * URI of the row takePhoto inserted; deleted again if the capture is cancelled.
	 */
	private Uri photoUri;
	/**
	 * Position of the clicked attachment, used to open the preview at that item.
	 */
	int index = 0;
	
	/**
	 * Every attachment shown in the strip, in order; addImg renders it, and send splits it into
	 * local uploads and existing ids.
	 */
	ArrayList<JMAttachment> picList = new ArrayList<JMAttachment>();

	/**
	 * Attachments that already have server ids; postData lists their ids in attaches_list.
	 */
	ArrayList<JMAttachment> uploadFiles = new ArrayList<JMAttachment>();

	/**
	 * Shared request body filled in stages: reply ids in initStyle, addresses, subject and content
	 * in send, attachments and type in postData.
	 */
	Hashtable<String, String> params = new Hashtable<String, String>();

	/**
	 * Attachment chosen for preview or delete, set just before that chooser opens.
	 */
	JMAttachment clickAtt;

	/**
	 * Chip currently marked for deletion; a second delete key press or removeUser acts on it.
	 */
	View del;
	
	/**
	 * Video attachments play, audio attachments play inline with their own thumbnail as the
	 * indicator, and any other type opens the preview/delete chooser.
	 */
	View.OnClickListener fileClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			JMAttachment att = (JMAttachment) v.getTag();
			JWDataHelper helper = JWDataHelper.shareDataHelper();
			if ("jw_n_video".equals(att.file_type) || att.getFile_type_enum() == 3) {
				String url = helper.getFullUrl(att.url);
				Intent intent = new Intent(SendEmailActivity.this, PlayVideoActivity.class);
				intent.putExtra("VideoUrl", url);
				startActivity(intent);
				SendEmailActivity.this.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
			}else if ("jw_n_audio".equals(att.file_type) || att.getFile_type_enum() == 2) {
				String path = helper.getFullUrl(att.mp3);
				ImageView mp3Back = (ImageView) v.findViewById(R.id.img);
				PlayAudio.playAudio.play(path, att.id, mp3Back);
				
			}else {
				clickAtt = (JMAttachment) v.getTag();
				index = clickAtt.error_code;
				String title = getResources().getString(R.string.email_fjcz);

                ArrayList<String> strList = new ArrayList<String>();
                ArrayList<Integer> imgIds = new ArrayList<Integer>();

                strList.add(getResources().getString(R.string.preview));
                strList.add(getResources().getString(R.string.file_delete));
                imgIds.add(R.drawable.mail_file_preview);
                imgIds.add(R.drawable.delete_red);

                Intent intent = new Intent(SendEmailActivity.this,SelectPicActivity.class);
                intent.putExtra("requestCode", SelectPicActivity.CUSTOM_CLICK);
                intent.putExtra("title", title);
                intent.putExtra("strList", strList);
                intent.putExtra("imgIds", imgIds);
                startActivityForResult(intent,TO_SELECT_FILE);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}
	};

	/**
	 * Rounds to the nearest pixel. Example: 90 dp at density 2.0 gives 180.5, cast to 180.
	 */
	public int dip2px(float dpValue) {  
        final float scale = getResources().getDisplayMetrics().density;  
        return (int) (dpValue * scale + 0.5f);  
	}

	//选择收件人按钮事件
	View.OnClickListener addUserListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
		Intent intent = new Intent(SendEmailActivity.this, GlobalContactSelectorActivity.class);
		intent.putExtra("extra_title", getResources().getString(R.string.chat_select_user_send_email));
		intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_EXT_INPUT);
		intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
		intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);
		intent.putExtra("extra_show_myself_item", false);
		intent.putExtra("extra_describe_type", GlobalContactSelectorActivity.DESC_TYPE_EMAIL);
		// The selector gets the current suggestions through a static cache rather than the intent;
		// if none have loaded yet, a request starts after the selector opens.
		ObjCache.sCachedCandidateContacts = new ArrayList<>(mSuggestContacts);
		startActivityForResult(intent, 10);
		overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);

		if (mSuggestContacts.size() == 0) {
			reqSuggestAddress();
		}

        }
	};
 	
	//到编辑状态
	boolean isOnFocus = false;
	/**
	 * Each flag is true while its row is collapsed by editOnFocus, so every row is collapsed and
	 * expanded only once per change.
	 */
	boolean isOnFocus22 = false;
	boolean isOnFocus33 = false;
	/**
	 * When any field gains focus, all add buttons are hidden, every expanded row is collapsed, and
	 * then only the focused address row is expanded again, gets its add button back and sets
	 * focus. Any chip marked for deletion is unmarked on every focus change, gained or lost.
	 */
	View.OnFocusChangeListener editFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				addUser.setVisibility(View.GONE);
				addUser22.setVisibility(View.GONE);
				addUser33.setVisibility(View.GONE);
				//到编辑状态
				if (!isOnFocus) {
					editOnFocus(selectUsers,flowLayout,edit);
					isOnFocus = true;
				}
				if (!isOnFocus22) {
					editOnFocus(selectUsers22,flowLayout22,edit22);
					isOnFocus22 = true;
				}
				if (!isOnFocus33) {
					editOnFocus(selectUsers33,flowLayout33,edit33);
					isOnFocus33 = true;
				}

				switch (v.getId()) {
				case R.id.edit:
					//获取焦点
					focus = 1;
					addUser.setVisibility(View.VISIBLE);
					if (isOnFocus) {
						editFocus(selectUsers,flowLayout);
						isOnFocus = false;
						}

					break;
				case R.id.edit22:
					//获取焦点
					if(isOnFocus22){
						editFocus(selectUsers22,flowLayout22);
						isOnFocus22 = false;
					}
					focus = 2;
					addUser22.setVisibility(View.VISIBLE);
					break;
					
				case R.id.edit33:
					//获取焦点
					if(isOnFocus33){
						editFocus(selectUsers33,flowLayout33);
						isOnFocus33 = false;
					}
					focus = 3;
					addUser33.setVisibility(View.VISIBLE);
					break;
				case R.id.edit_theme:
					focus = 4;
					break;
				case R.id.edit_contents:
					focus = 5;
				default:
					break;
				}

			}
			delOnFocus();
		}
	};

	//取消删除选中状态
	public void delOnFocus(){
		// Removes the blue delete highlight from del, clears it and shows the cursor again in the
		// focused row.
		if (del != null) {
	        TextView tv = (TextView) del.findViewById(R.id.text);
	        tv.setBackgroundResource(R.drawable.mail_shape_line);
			tv.setTextColor(0xff494949);
	        del = null;
		}

		if (focus == 1) {
			edit.setCursorVisible(true);
		} else if (focus == 2) {
			edit22.setCursorVisible(true);
		}else if (focus == 3) {
			edit33.setCursorVisible(true);
		}
	}

	//选中待删除状态
	public void delFocus(){
        // Paints del blue and hides the focused row's cursor, so the next delete key removes the
        // chip instead of text.
        if (del != null) {
            TextView tv = (TextView) del.findViewById(R.id.text);
            tv.setBackgroundResource(R.drawable.mail_shape_blue);
			tv.setTextColor(Color.WHITE);

            if (focus == 1) {
            	edit.setCursorVisible(false);
            }else if (focus == 2) {
            	edit22.setCursorVisible(false);
            }else if (focus == 3) {
            	edit33.setCursorVisible(false);
            }
        }
	}
	
	/**
	 * Tapping into a field cancels a pending chip deletion.
	 */
	View.OnClickListener editOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//取消del选中状态
			delOnFocus();
		}
	};


	/**
	 * Works only when the focused field is empty and the row has more than two children, that is,
	 * at least one chip. The first press marks the chip just before the last child, and a second
	 * press removes it.
	 */
	SecurityEditText.OnDelKeyEventListener delListener = new SecurityEditText.OnDelKeyEventListener() {
		public void onDeleteClick() {
			HorizontalFlowLayout flow = null;
			String str = null;
			if (focus == 1) {
				flow = flowLayout;
				str = edit.getText().toString();
			}else if (focus == 2) {
				flow = flowLayout22;
				str = edit22.getText().toString();
			}else if (focus == 3) {
				flow = flowLayout33;
				str = edit33.getText().toString();
			}
			if (str != null && str.equals("")) {
				int x = flow.getChildCount();
				if (x > 2) {
					if(del == null){
						if(flow != null){
							del = flow.getChildAt(x-2);
						}
						delFocus();
					}else {
						removeUser();
					}
				}
			}
		}
	};

	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			if ("".equals(s.toString().trim())) {
				closePopWindow();
			} else {
				delOnFocus();
				
				String ss = s.toString();
				doMatchInput(ss);
				
				// Only the last character is checked, so a separator typed in the middle of the
				// text commits nothing.
				char c = s.charAt(s.length()-1);

				if (c == ',' || c == ';' || c == ' ') {
					TextView v = null;
					if (focus == 1) {
						v = edit;
					} else if (focus == 2) {
						v = edit22;
					}else if (focus == 3) {
						v = edit33;
					}
					emailDone(s.subSequence(0, s.length()-1).toString(), v);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The redraw is delayed by 30 ms so it runs after the text change has been applied.
			handler.sendEmptyMessageDelayed(REFRESH_FLOWLAYOUT, 30);
		}
	};

	TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Done and Next on the keyboard commit the typed address instead of moving on; other
			// actions keep their default handling.
			if(actionId == EditorInfo.IME_ACTION_DONE|| actionId == EditorInfo.IME_ACTION_NEXT){
				String email = v.getText().toString();
                emailDone(email, v);
				return true;
			}
			return false;
		}
	};
	
	View.OnTouchListener layoutOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touches on the empty part of a row are passed to its edit field and move focus
			// there; returning true consumes them.
			switch (v.getId()) {
			case R.id.layoutText:
				edit.onTouchEvent(event);
				edit.requestFocus();
				break;
			case R.id.layoutText22:
				edit22.onTouchEvent(event);
				edit22.requestFocus();
				break;
			case R.id.layoutText33:
				edit33.onTouchEvent(event);
				edit33.requestFocus();
				break;

			default:
				break;
			}
			return true;
		}
	};

	View.OnClickListener layoutClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layoutText:
				edit.requestFocus();
				break;
			case R.id.layoutText22:
				edit22.requestFocus();
				break;
			case R.id.layoutText33:
				edit33.requestFocus();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Suggestion rows backed by mMatchedSearchContacts; each tap adds the contact to the focused
	 * row.
	 */
	BaseAdapter adapter = new  BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final GlobalContact user = mMatchedSearchContacts.get(position);
			MyViewHolder holder;
			if (convertView == null) {
				holder = new MyViewHolder();
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.contact_item, null);
				holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
				holder.textViewDetail = (TextView) convertView.findViewById(R.id.textViewDetail);
				holder.textViewSection = (TextView) convertView.findViewById(R.id.textViewSection);
				holder.checkBox1 = (CheckBox) convertView.findViewById(R.id.checkBox1);
				holder.imageViewAvatar = (ImageView) convertView.findViewById(R.id.imageViewAvatar);
				holder.imageViewLineTop = (ImageView) convertView.findViewById(R.id.imageViewLineTop);

				holder.userID = user.id;
				
				convertView.setTag(holder);
			} else {
				holder = (MyViewHolder) convertView.getTag();
			}

			//设置联系人数据源
			holder.contact = user;

			holder.imageViewAvatar.setImageBitmap(null);

			//设置用户头像
            if (user.avatar != null) {
                // A contact with an avatar shows the large avatar and its detail line; otherwise
                // its logo URL is loaded, and both cases use the default avatar image.
                JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
                String avatarURL = user.avatar.avatar_l;
                dataHelper.setImageToView(2, avatarURL, holder.imageViewAvatar, R.drawable.default_avatar,
                        dataHelper.getLayoutSize(holder.imageViewAvatar)
                );
                holder.textViewDetail.setVisibility(View.VISIBLE);
            } else {
				JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
				String logoURL = user.logo;
				dataHelper.setImageToView(2, logoURL, holder.imageViewAvatar, R.drawable.default_avatar,
						dataHelper.getLayoutSize(holder.imageViewAvatar)
				);
			}

			//设置用户名
			String name = user.name != null ? user.name.replace("_", " ") : user.email;
			// The name shows underscores as spaces and falls back to the email when missing.
			holder.textViewName.setText(name);

            // 添加detail text
            String detail = user.email;
            holder.textViewDetail.setText(detail);
			
			holder.textViewSection.setVisibility(View.GONE);
			holder.imageViewLineTop.setVisibility(View.GONE);
			
			//设置点击联系人后事件
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing all three fields makes the TextWatcher close the suggestions and
					// drops the partial text before the chip is added.
					edit.setText("");
					edit22.setText("");
					edit33.setText("");
					MyViewHolder holder = (MyViewHolder) v.getTag();
					GlobalContact contact = holder.contact;
                    View vv = View.inflate(
                            getApplicationContext(), R.layout.item_mail_persion, null);
					TextView tv1 = (TextView) vv.findViewById(R.id.text);
					tv1.setText(contact.name);
					vv.setTag(contact);
					addUser(vv,contact);

					vv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							delOnFocus();
							del = v;
							delFocus();
						}
					});
					closePopWindow();
				}
			});
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Rows are built from the contact list directly, so item id and item lookup are not
			// needed.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			return mMatchedSearchContacts.size();
		}
	};

	/**
	 * Keeps the row's views and the contact the row currently shows; the click listener reads the
	 * contact from here.
	 */
	class MyViewHolder {
		public GlobalContact contact = null;
		public TextView textViewName;
		public TextView textViewDetail;
		public TextView textViewSection;
		public CheckBox checkBox1;
		public ImageView imageViewAvatar;
		public ImageView imageViewLineTop;
		
		public String userID;
	}


	/**
	 * After each load the page is scaled to the screen width, and links open in this same WebView.
	 */
	public class myWebViewClient extends WebViewClient {
				
		@Override
		public void onPageFinished(WebView view, String url) {
		    super.onPageFinished(view, url);
			
		    
		    WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
		    DisplayMetrics dm = new DisplayMetrics();
		    wm.getDefaultDisplay().getMetrics(dm);
		    
		    // Width in dp after a 30 px margin. Example: 1080 px at density 3 gives 350, so scale
		    // = 350 / scrollWidth, and a 640 px wide page gets a font size of 640 / 320 * 14 = 28
		    // px.
		    dm.widthPixels -= 30;
		    dm.widthPixels = (int) (dm.widthPixels/dm.density);//px转dip
			//按屏幕宽度缩放页面并调整字体
		    view.loadUrl("javascript:var scale = " + dm.widthPixels + " / document.body.scrollWidth;" +
					"document.body.style.fontSize=document.body.scrollWidth/320*14+\"px\"; "   +
		    		"document.body.style.zoom = scale;");
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    // Every link is loaded here, so it never leaves the compose screen.
		    view.loadUrl(url);
		    return true;
		}

    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only when saveDraft has opened the draft chooser.
		if(keyCode == KeyEvent.KEYCODE_BACK && saveDraft()){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true and opens the delete/save chooser under DRAFT when the body has text or any
	 * attachment exists. Recipients and subject alone do not count.
	 */
	public boolean saveDraft() {

		if (!eContents.getText().toString().equals("") || picList.size() > 0) {
			Resources re = getResources();
			String title = re.getString(R.string.email_draft_issaved);
			ArrayList<String> strList = new ArrayList<String>();
			ArrayList<Integer> imgIds = new ArrayList<Integer>();
			strList.add(re.getString(R.string.email_delete_draft));
			strList.add(re.getString(R.string.email_save_as_draft));
			imgIds.add(R.drawable.delete_red);
			imgIds.add(R.drawable.save_draft);
			Intent intent = new Intent(SendEmailActivity.this,SelectPicActivity.class);
			intent.putExtra("requestCode", SelectPicActivity.CUSTOM_CLICK);
			intent.putExtra("title", title);
			intent.putExtra("strList", strList);
			intent.putExtra("imgIds", imgIds);
			startActivityForResult(intent,DRAFT);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			return true;
		}
		return false;
	}
}

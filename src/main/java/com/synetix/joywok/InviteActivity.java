/*
 * Lets the signed-in user invite people to the current domain by email address, by phone number,
 * or by picking users from other domains. initView chooses the mode from the current domain. When
 * its type is 0 (enterprise mode), allowed email suffixes are fetched into the shared static list
 * behind the spinner, and the typed text becomes the local part of the address. Otherwise the
 * spinner is hidden and the person and SMS entries are shown. sendInvite builds the address,
 * checks it with isEmail and isNumeric, and after a confirm dialog either sends an email invite
 * through UsersReq.inviteUser or calls reqInvitePhone, which opens the SMS composer with text from
 * the server. Contacts picked in GlobalContactSelectorActivity come back through onActivityResult
 * and are invited by email in one request.
 */
package com.synetix.joywok;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.EmailSuffixWrap;
import com.synetix.joywok.entity.net.wrap.InvitePhoneWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InviteActivity extends BaseActionBarActivity {
    private TextView textTitle;
    /**
     * Email suffixes, each stored with a leading "@", that back the spinner adapter, so spinner
     * position i is entry i here. Being static it is shared across instances; reqEmailSuffix
     * refills it and onDestroy empties it.
     */
    public static List<String> list = new ArrayList<>();
    /**
     * The characters isNumeric accepts in a phone number: the ten digits and '-'.
     */
    public static String PHONE_NUM_STR = "1234567890-";
    /**
     * Filled by local() in step with listEmail: entry i here is the display name for the address
     * at entry i there, so a contact with two emails appears twice.
     */
    List<String> listName = new ArrayList<>();
    List<String> listEmail = new ArrayList<>();
    private Spinner mySpinner;
    private ArrayAdapter<String> adapter;
    private EditText editText;
    private Button send;
    private JMUser user;
    private JMStatus statux;
    private TextView personInvite,smsInvite,weixinInvite;
    private TextView localInvite ;
    private TextView tv_msg;
    /**
     * True when the current domain's type_enum is 0. It is assigned in initView and read by
     * onCreate, the listeners and sendInvite.
     */
    private boolean isEnterprise;
    private JWDataHelper dataHelper;
    /**
     * The last address composed by sendInvite. The dialog buttons read this field when tapped, not
     * when the dialog is built, so they send whatever the latest sendInvite call stored.
     */
    String email = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initView must run first: it looks up every view the listeners attach to and sets
        // isEnterprise, which the branch below reads.
        initView();
        setListener();
        if( ! isEnterprise ) {
            initStyle();
            setTitle(R.string.invite_person);
        }else{
            editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            setTitle(R.string.invite_workmate);
        }
    }

    /**
     * Switches the screen to the personal layout: no suffix spinner and no message line, the local
     * entry relabelled for email, and the person and SMS invite entries shown.
     */
    private void initStyle() {
        mySpinner.setVisibility(View.GONE);
        textTitle.setText(R.string.invite_title_);
        editText.setHint(R.string.invite_edit_hint);
        tv_msg.setVisibility(View.GONE);
        localInvite.setText(R.string.invite_local_email);
        personInvite.setVisibility(View.VISIBLE);
        smsInvite.setVisibility(View.VISIBLE);
    }

    private void initView() {
        textTitle = (TextView) findViewById(R.id.tv_title);
        editText = (EditText) findViewById(R.id.edit_text);
        mySpinner = (Spinner) findViewById(R.id.spinner);
        send = (Button) findViewById(R.id.bt_send);

        if( isEnterprise ) {
            send.setClickable(false);
        }

        localInvite = (TextView) findViewById(R.id.local_invite);
        tv_msg = (TextView) findViewById(R.id.tv_msg);
        personInvite = (TextView) findViewById(R.id.tv_person);
        smsInvite = (TextView) findViewById(R.id.tv_sms);
        weixinInvite = (TextView) findViewById(R.id.tv_weixin);
        user = JWDataHelper.shareDataHelper().getUser();
        dataHelper = JWDataHelper.shareDataHelper();
        JMDomain d = dataHelper.getCurrentDomain();
        this.isEnterprise = (d.getType_enum() == 0);

        if( this.isEnterprise ) {
            reqEmailSuffix();
        }
    }

    /**
     * Fetches the domain's allowed email suffixes and loads them into the spinner. A cached
     * response is routed through onSuccess as well, so the spinner fills from the cache and fills
     * again if a network reply also arrives.
     */
    private void reqEmailSuffix() {
    	RequestCallback<EmailSuffixWrap> callback = new BaseReqCallback<EmailSuffixWrap>(){
    		@Override
			public boolean onCachBack(BaseWrap wrap) {
				onSuccess(wrap);
				return true;
			}
    		
			@Override
			public void onSuccess(BaseWrap wrap) {
				super.onSuccess(wrap);
				// A null wrap or a null suffix array leaves both the spinner and the list as they
				// were.
				if( wrap == null ) {
					return;
				}
				String[] suffixes = ((EmailSuffixWrap) wrap).suffixes;
                if (suffixes == null) {
                    return;
                }
                // Clearing first means a later callback replaces the entries instead of appending
                // duplicates. Example: suffixes ["a.com", "b.org"] give the list ["@a.com",
                // "@b.org"].
                list.clear();
                for (int i = 0; i < suffixes.length; i++) {
                    list.add("@" + suffixes[i]);
                }
                adapter = new ArrayAdapter<String>(InviteActivity.this, R.layout.simple_spinner_item, list);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mySpinner.setAdapter(adapter);
                // The button is made clickable once suffixes are loaded, since sendInvite needs a
                // spinner selection in enterprise mode.
                send.setClickable(true);
			}

			@Override
			public Class getWrapClass() {
				return EmailSuffixWrap.class;
			}
    	};
    	UsersReq.emailsuffix(this, callback);

    }

    private void setListener() {
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInvite();
            }
        });
        // Opens the local-contacts picker for email invites and passes the current mode along.
        localInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InviteActivity.this, LocalInviteActivity.class);
                intent.putExtra("isEnterprise", isEnterprise);
                intent.putExtra(LocalInviteActivity.TITLE, getResources().getString(R.string.email_invite));
                intent.putExtra(LocalInviteActivity.TYPE, LocalInviteActivity.LOCAL_INVITE_EMAIL);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 0) {
                    // An empty field dims the label to white at alpha 0x67 (103 of 255, about
                    // 40%); any text makes it fully opaque. Only the colour changes: clicks still
                    // reach sendInvite, which rejects empty text.
                    send.setTextColor(0x67ffffff);
                }else {
                    send.setTextColor(0xffffffff);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {}
        });

        personInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickInviteOtherDomainUsers();
            }
        });

        smsInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InviteActivity.this, LocalInviteActivity.class);
                // The SMS entry always passes isEnterprise as true, whatever the current mode.
                intent.putExtra("isEnterprise", true);
                intent.putExtra(LocalInviteActivity.TITLE, getResources().getString(R.string.sms_invite_local));
                intent.putExtra(LocalInviteActivity.TYPE, LocalInviteActivity.LOCAL_INVITE_PHONE);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        weixinInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This entry only shows a short toast.
                Toast.makeText(getApplicationContext(), "weixin！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Request code that ties the other-domain selector's result to onActivityResult.
     */
    private final static int INTENT_REQ_INVITE_OTHER_DOMAIN_USER = 1;
    /**
     * Opens the global contact selector on other-domain users in multi-select mode, with the
     * current user hidden, and waits for the result.
     */
    private void clickInviteOtherDomainUsers() {
        Intent  intent = new Intent(this, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", getResources().getString(R.string.invite_person_system));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_OTHER_DOMAIN);
        intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);
        intent.putExtra("extra_show_myself_item", false);
        startActivityForResult(intent, INTENT_REQ_INVITE_OTHER_DOMAIN_USER);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Reads the device address book into listName and listEmail. For each contact it runs a second
     * query on the email table filtered by that contact's ID and adds one name/email pair per
     * address; contacts without an email add nothing. Both cursors are closed once they have been
     * walked.
     */
    public void local() {
        //得到ContentResolver对象
        ContentResolver cr = getContentResolver();
//取得电话本中开始一项的光标
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
//向下移动光标
        while (cursor.moveToNext()) {
//取得联系人名字
            int nameFieldColumnIndex = cursor.getColumnIndex( ContactsContract.PhoneLookup.DISPLAY_NAME);
            final String contact = cursor.getString(nameFieldColumnIndex);
//取得联系人ID
            String ContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID +" = " +
                            ContactId, null, null);
            while (emailCursor.moveToNext()){
                String strEmail = emailCursor.getString(emailCursor.getColumnIndex( ContactsContract.CommonDataKinds.Email.DATA1));
                listEmail.add(strEmail);
                listName.add(contact);
            }
            emailCursor.close();
        }
        cursor.close();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled, and among them only the other-domain selector's
        // request code; cancelled or unknown results are ignored.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case INTENT_REQ_INVITE_OTHER_DOMAIN_USER:
                        selectUserBackInviteOtherDomain(data);
                        break;
                }
                break;
        }
    }

    /**
     * Collects the non-empty emails of the selected contacts and invites them in a single
     * inviteUser call. If the selection is empty or no contact has an email, no request is made.
     */
    private void selectUserBackInviteOtherDomain(Intent data) {
        List<GlobalContact> users = (ArrayList<GlobalContact>) data.getSerializableExtra("extra_result_list");
        if( users == null || users.size() == 0 ) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        List<String> emails = new ArrayList<>();
        for(GlobalContact user : users) {
            if( ! TextUtils.isEmpty(user.email) ) {
                emails.add(user.email);
            }
        }

        if( emails.size() > 0 ) {
            UsersReq.inviteUser(this, emails, new BaseReqCallback<BaseWrap>(){
                @Override
                public void onSuccess(BaseWrap wrap) {
                    super.onSuccess(wrap);
                    editText.setText("");
                    Toast.makeText(getApplicationContext(), R.string.invite_sucess, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailed(String msg) {
                    super.onFailed(msg);
                    Toast.makeText(getApplicationContext(), R.string.invite_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void sendInvite() {
        String txt = editText.getText().toString();
        if (txt == null || txt.equals("") || txt.isEmpty()){
            Toast.makeText(getApplicationContext(), R.string.please_email, Toast.LENGTH_SHORT).show();
            return;
        }
        txt = txt.replaceAll(" ", "");
        if( isEnterprise ) {
            int pos = mySpinner.getSelectedItemPosition();
            // With no suffixes loaded the spinner has no selection (position -1), so the method
            // returns without any message.
            if (pos < 0 || pos >= list.size()) {
                return;
            }
            email = txt + list.get(pos);
        }else{
            email = txt;
        }

        if( ! isEmail(email) ) {
            // Phone example: "138 0013 8000" becomes "13800138000", fails isEmail, passes
            // isNumeric and has 11 characters, so the phone dialog appears. "12345" is numeric but
            // too short. Text made only of spaces becomes "", which isNumeric accepts but the
            // length check rejects. In enterprise mode the appended "@" always fails isNumeric.
            if (!isNumeric(email) || email.trim().length()< 7 ) {
                Toast.makeText(getApplicationContext(), R.string.invite_email_error, Toast.LENGTH_SHORT).show();
            } else {
                AlertDialogPro.Builder builder = new AlertDialogPro.Builder(this);
                builder.setTitle(R.string.invite_phone)
                        .setMessage( email )
                        .setPositiveButton(getResources().getString(R.string.map_send_location), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                reqInvitePhone(email);
                            }
                        })
                        .setNegativeButton( getResources().getString(R.string.cancel), null )
                        .show();
            }
        }else{


            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(this);
            builder.setTitle( R.string.invite_email )
                    .setMessage( email )
                    .setPositiveButton(getResources().getString(R.string.map_send_location), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                            // The confirmed address goes in a one-element list because inviteUser
                            // takes a list of emails; on success the input field is cleared.
                            List<String> emails = new ArrayList<>();
                            emails.add(email);
                            UsersReq.inviteUser(InviteActivity.this, emails, new BaseReqCallback<BaseWrap>(){
                                @Override
                                public void onSuccess(BaseWrap wrap) {
                                    super.onSuccess(wrap);
                                    editText.setText("");
                                    Toast.makeText(getApplicationContext(), R.string.invite_sucess, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onFailed(String msg) {
                                    super.onFailed(msg);
                                    Toast.makeText(getApplicationContext(), R.string.invite_error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    })
                    .setNegativeButton( getResources().getString(R.string.cancel), null )
                    .show();
        }
    }

    /**
     * Asks the server to create a phone invite while a wait dialog is shown, and onCompleted
     * dismisses that dialog. On success the input is cleared. If the reply carries smsContent, the
     * SMS composer opens addressed to the number with that text, with double quotes removed.
     */
    private void reqInvitePhone(final String phone){
    	RequestCallback<InvitePhoneWrap> callback = new BaseReqCallback<InvitePhoneWrap>(){
			@Override
			public void onSuccess(BaseWrap wrap) {
				super.onSuccess(wrap);
				editText.setText("");
				// The input is cleared before the null checks, so it empties even when no SMS text
				// comes back.
				if( wrap == null ) {
					return;
				}
				
				InvitePhoneWrap ipWrap = (InvitePhoneWrap)wrap;
	            if (ipWrap.smsContent == null)
	                return;
	            Intent intentText = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
	            intentText.putExtra("sms_body", ipWrap.smsContent.replaceAll("\"", ""));
	            startActivity(intentText);
	            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
			}
			@Override
			public void onCompleted() {
				super.onCompleted();
				JWDialog.dismissDialog(null);
			}
			@Override
			public Class getWrapClass() {
				return InvitePhoneWrap.class;
			}
    	};

		// The wait dialog is shown before the request starts, and the callback's onCompleted
		// closes it.
		JWDialog.showDialog(this, 0, getResources().getString(R.string.invite_sms_wait));
        UsersReq.invitePhone(this, phone, callback );

    }
    /**
     * Every close, including the home-button path below, plays the fade-out transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * 利用正则表达式判断邮箱是否合法
     */
    public static boolean isEmail(String email) {
        String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Returns true when, after spaces are removed, every character is a digit or '-', with '+'
     * allowed only as the first character. Example: "+86-138" passes, "1+2" fails at the '+', and
     * an empty string passes because the loop never runs.
     */
    public static boolean isNumeric(String str) {
        boolean result = false;
        String test = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
        Pattern pattern = Pattern.compile(test);
        str = str.replaceAll(" ","");
        char[] chars = str.toCharArray();
        int size = 0;
        // Only digits and '-' are allowed, plus a leading '+'
        for(char chr : chars) {
            // size counts the characters seen so far, including the current one, so size == 1
            // marks the first character.
            size++;
            if (!PHONE_NUM_STR.contains(chr+"") && !(size == 1 && chr == '+')) {
                return result;
            }
        }
        result = true;
        return result;
    }

    @Override
    protected void onDestroy() {
        // Empties the static suffix list, which is shared with any other instance of this
        // activity.
        list.clear();
        super.onDestroy();
    }
}

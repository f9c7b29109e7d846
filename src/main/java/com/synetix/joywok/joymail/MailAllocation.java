/*
 * Shows and submits the user's mail account settings: enabled status, user, password, POP3 and
 * SMTP hosts and ports, and an SSL switch. onCreate lays out the views and asks MailReq.getSetting
 * for the stored setting. It fills the form through setData only when the reply holds a mailset of
 * type 0 or 1, and setData also wires both switch listeners. The done action validates with
 * checkInput and sends the form through JWDataHelper.putJWData. Back, cancel and a successful
 * removal each post FinishSelectEmailConfigActivityEvent on mBus so the config-selection screen
 * closes as well.
 */
package com.synetix.joywok.joymail;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMmailset;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.MailSettingWrap;
import com.synetix.joywok.events.CloseMailListActivityEvent;
import com.synetix.joywok.events.FinishSelectEmailConfigActivityEvent;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.MailReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.util.XUtil;

import java.util.Hashtable;

public class MailAllocation extends BaseActionBarActivity{

    /**
     * Enabled flag, sent as "status" "1" or "0"; unchecking it asks the user to confirm.
     */
    private SwitchCompat status;
    /**
     * SSL flag, sent as "ssl_mode"; toggling it overwrites both port fields with preset values.
     */
    private SwitchCompat sslMode;
    private EditText textName;
    private EditText passowrd;
    private EditText pop3;
    private EditText postServer;
    private EditText pop3Port;
    private EditText postSport;
    private Button mRemoveEmailConfig;

    /**
     * Setting from the getSetting reply; it stays null until that callback arrives and is read
     * only by setData.
     */
    JMmailset mailset;
    TextView mButtonOK;

    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_allocation);
        initView();

        // The request is asynchronous, so the form stays empty and the remove button stays in its
        // layout state until this reply arrives with a usable mailset.
        MailReq.getSetting(this,new BaseReqCallback<MailSettingWrap>(){

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null){
                    mailset = ((MailSettingWrap)wrap).jMmailset;
                    if (mailset != null) {
                        // Any other type leaves the form untouched, so the user enters every field
                        // by hand.
                        if (mailset.type == 1 || mailset.type == 0) {
                            setData();
                        }
                    }
                }

            }

            @Override
            public Class getWrapClass() {
                return MailSettingWrap.class;
            }
        } );

        // setData, which runs from the getSetting callback, reads this field to show the button
        // when a setting exists.
        mRemoveEmailConfig = (Button)findViewById(R.id.button_remove_email_config);

        mRemoveEmailConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The waiting dialog is dismissed in onCompleted, which covers both the success
                // and the failure path.
                JWDialog.showDialog(MailAllocation.this, 0, getResources().getString(R.string.app_waiting));
                MailReq.removeSetting(MailAllocation.this, new BaseReqCallback<BaseWrap>() {
                    @Override
                    public void onSuccess(BaseWrap wrap) {
                        super.onSuccess(wrap);
                        if (wrap != null){
                            JMStatus status = wrap.jmStatus;
                            if(status != null){
                                // Code 0 means the setting was removed: the selection screen is
                                // finished through the bus, a fresh one is started, and this
                                // screen closes. Any other code shows the server's errmemo.
                                if(status.code == 0) {
                                    mBus.post(new FinishSelectEmailConfigActivityEvent());

                                    Intent intent = new Intent(MailAllocation.this, SelectEmailConfigActivity.class);
                                    MailAllocation.this.startActivity(intent);
                                    finish();
                                }else{
                                    Toast.makeText(getApplicationContext(), status.errmemo, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        JWDialog.dismissDialog(null);
                    }
                });
            }
        });
        initActionbar();
    }

    private void initActionbar() {
        mButtonOK = (TextView) findViewById(R.id.textView_done);
        mButtonOK.setTextColor(Color.WHITE);
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked before validation and before the dialog opens, so no waiting dialog is
                // left on screen without a request.
                if (!NetHelper.hasNetwork(MailAllocation.this)) {
                    Toast.makeText(getApplicationContext(),R.string.network_error,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // checkInput shows its own toast when it rejects, so a false result needs no
                // further handling here.
                if (checkInput()) {
                    JWDialog.showDialog(MailAllocation.this, 0, getResources().getString(R.string.email_checking));
                    final Hashtable<String, String> params = new Hashtable<String, String>();
                    // Switch states are sent as the strings "1" and "0", not booleans; ports are
                    // sent exactly as typed.
                    params.put("status", status.isChecked() ? 1 + "" : 0 + "");
                    params.put("user", textName.getText().toString());
                    params.put("password", passowrd.getText().toString());
                    params.put("pop3", pop3.getText().toString());
                    params.put("port", pop3Port.getText().toString());
                    params.put("ssl_mode", sslMode.isChecked() ? 1 + "" : 0 + "");
                    params.put("smtp", postServer.getText().toString());
                    params.put("sport", postSport.getText().toString());
                    params.put("type","1");
                    String url = "/api2/mail/setting?";

                    helper.putJWData(url, params, null, new HttpUtil.HttpUtilListener() {

                        @Override
                        public void onSuccessJson(Hashtable<String, Object> hashtable) {
                            super.onSuccessJson(hashtable);
                            // Once the activity is finishing, the reply is ignored, including the
                            // dialog dismissal.
                            if (!isFinishing()) {
                                JWDialog.dismissDialog(null);
                                if (hashtable != null) {
                                    // The parsed status is stored under the simple class name of
                                    // JMStatus.
                                    JMStatus status = (JMStatus) hashtable.get(JMStatus.class
                                            .getSimpleName());
                                    if (status != null && status.code == 0) {
                                        // The openMailList flag is set outside this file. When it
                                        // is set, the open mail list is closed through the bus,
                                        // the flag is cleared, and a new MailListActivity starts
                                        // with type 1, the inbox title and openJoyMail true.
                                        if (JoyMailActivity.openMailList) {
                                            mBus.post(new CloseMailListActivityEvent());
                                            JoyMailActivity.openMailList = false;
                                            String emailInbox = MailAllocation.this.getResources().getString(
                                                    R.string.mail_inbox_count);

                                            Intent intentMailList = new Intent(MailAllocation.this.getApplicationContext(),
                                                    MailListActivity.class);

                                            intentMailList.putExtra("type", 1);
                                            intentMailList.putExtra("title", emailInbox);
                                            intentMailList.putExtra("openJoyMail", true);
                                            MailAllocation.this.startActivity(intentMailList);
                                        }
                                        Toast.makeText(getApplicationContext(), R.string.email_allocation_success, Toast.LENGTH_LONG)
                                                .show();
                                        finish();
                                    } else if (status != null && status.errmemo != null) {
                                        Toast.makeText(getApplicationContext(), status.errmemo,
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), R.string.email_allocation_error,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFail() {
                            super.onFail();
                            if (!isFinishing()) {
                                JWDialog.dismissDialog(null);
                                new AlertDialogPro.Builder(MailAllocation.this).setTitle(R.string.email_prompt)
                                        .setMessage(R.string.email_allocation_error)
                                        .setPositiveButton(R.string.login_ok, null).show();
                            }
                        }
                    });
                }
            }
        });
        View backView = findViewById(R.id.textView_cancel);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel posts the same event as onBackPressed, so both ways out also close the
                // selection screen.
                mBus.post(new FinishSelectEmailConfigActivityEvent());
                finish();
            }
        });
    }

    /**
     * The email is checked only when CAN_EDIT_JOYMAIL is set, and its format only when
     * CAN_EDIT_JOYMAIL_DOMAIN is also set; otherwise the field holds just the local part that
     * setData cut out. The password is trimmed only for the emptiness test: "  " is rejected,
     * while " ab " passes and is sent with its spaces.
     */
    private boolean checkInput() {
        if (Config.CAN_EDIT_JOYMAIL) {
            String email = textName.getText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                Toast.makeText(this, "Invalid Email !", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                if (Config.CAN_EDIT_JOYMAIL_DOMAIN) {
                    if (!XUtil.checkEmail(email)) {
                        Toast.makeText(this, "Invalid Email !", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            }
        }

        String password = passowrd.getText().toString();
        if (TextUtils.isEmpty(password.trim())) {
            Toast.makeText(this, "Invalid password !", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Posted after super, so the selection screen is asked to finish while this screen closes.
        mBus.post(new FinishSelectEmailConfigActivityEvent());
    }

    private void initView() {
        textName = (EditText) findViewById(R.id.text_name);
        passowrd = (EditText) findViewById(R.id.et_password);
        postServer = (EditText) findViewById(R.id.et_post_server);
        postSport = (EditText) findViewById(R.id.et_post_sport);
        pop3 = (EditText) findViewById(R.id.et_pop3);
        pop3Port = (EditText) findViewById(R.id.et_pop3_port);
        status = (SwitchCompat) findViewById(R.id.switch_status);
        sslMode = (SwitchCompat) findViewById(R.id.switch_ssl_mode);
        // Focus starts on the password, since the user field is usually prefilled and may be
        // disabled.
        passowrd.requestFocus();
    }

    private void setData() {
        String emailUser = "";
        // An empty stored user falls back to the logged-in user's email.
        if (TextUtils.isEmpty(mailset.user)) {
            emailUser = JWDataHelper.shareDataHelper().getUser().email;
        } else {
            emailUser = mailset.user;
        }

        if (Config.CAN_EDIT_JOYMAIL) {
            textName.setEnabled(true);
            // When the domain can't be edited, the text from the first "@" onward is dropped, so
            // "name@host" becomes "name". indexOf > 0 leaves a value with no "@", or one that
            // starts with "@", unchanged.
            if (!Config.CAN_EDIT_JOYMAIL_DOMAIN && emailUser != null && emailUser.length() > 0 && emailUser.indexOf("@") > 0) {
                emailUser = emailUser.substring(0, emailUser.indexOf("@"));
            }
        } else {
            textName.setEnabled(false);
        }

        textName.setText(emailUser);
        passowrd.setText(mailset.password);
        postServer.setText(mailset.smtp);
        // The numeric ports are turned into text by concatenating with an empty string.
        postSport.setText(mailset.sport + "");
        pop3.setText(mailset.pop3);
        pop3Port.setText(mailset.port + "");

        // The remove button is shown only when the server reports an existing setting.
        if (mailset.issetting == 1) {
            mRemoveEmailConfig.setVisibility(View.VISIBLE);
        }

        if (mailset.issetting == 0) { //没有记录时 ，默认为true
            status.setChecked(true);
        } else {
            status.setChecked(mailset.status != 0);
        }

        // Only ssl_mode 1 counts as SSL on; any other value shows it off.
        sslMode.setChecked(mailset.ssl_mode == 1 ? true : false);

        // Attached after the initial setChecked, so loading a stored setting doesn't overwrite its
        // ports. When the user checks it, SMTP becomes 465 and POP3 becomes 995; when the user
        // unchecks it, they become 25 and 110.
        sslMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    postSport.setText("465");
                    pop3Port.setText("995");
                }else{
                    postSport.setText("25");
                    pop3Port.setText("110");
                }
            }
        });



        // Attached after the initial setChecked, so loading a disabled setting doesn't raise the
        // dialog. OK keeps the switch off. Cancel checks it again, which fires this listener with
        // true and does nothing more.
        status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    new AlertDialogPro.Builder(MailAllocation.this).setTitle(R.string.email_prompt)
                            .setMessage(R.string.email_status_false)
                            .setPositiveButton(R.string.login_ok, null)
                            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.
                                    OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    status.setChecked(true);
                                }
                            }).show();
                }
            }
        });
    }
}

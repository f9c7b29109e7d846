/*
 * Sets up an Exchange mail account: onCreate loads the saved setting through MailReq.getSetting
 * and, for type 2 or 0, setData copies it into the form. A shared TextWatcher calls checkData,
 * which caches the trimmed field values in the s* fields and colours the Done button; the Done
 * click re-runs checkData and sends those values in a PUT to the mail setting API. Failed saves
 * escalate: the first reveals the domain, server and user-name rows (or alerts if they are already
 * shown), and later ones alert and make the server field required. The remove, cancel and back
 * paths post FinishSelectEmailConfigActivityEvent on mBus.
 */
package com.synetix.joywok.joymail;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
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
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.MailReq;
import com.synetix.joywok.net.core.BaseReqCallback;

import java.util.Hashtable;

import org.apache.commons.lang3.StringUtils;

/**
 * exchange的配置页面，保存失败时允许用户手动填写详细配置信息
 * 点击保存后，判断响应是:
 *      保存成功则返回 finish()
 *      第一次保存失败，则显示用户名，域名，服务器地址（若已全部显示则弹出Alert）
 *      再次保存失败，则弹出Alert，并要求填写服务器地址
 */
public class ExchangeConfigActivity extends BaseActionBarActivity {
    /**
     * Shared data helper, used both for the current user's email and to send the save request.
     */
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    /**
     * Null until getSetting succeeds; setData reads it only after a null check in that callback.
     */
    private JMmailset mailset; //服务器返回的邮箱配置
    /**
     * Turns true on the first failed save and stays true, so it tells a first failure apart from
     * later ones.
     */
    private boolean detailedConfiguration = false;
    /**
     * Once true, checkData also requires a server address; it is set after a repeated failure and
     * never reset.
     */
    private boolean smtpServerMandatory = false;
    private SwitchCompat mSwitch;
    /**
     * Refreshed by each checkData call and read by the Done click, so they are only current right
     * after checkData runs.
     */
    private String sEmail, sPassword, sServer, sDescription, sDomain, sNickname; //Activity界面上的6个字段值
    private EditText mEmail, mPassword, mDescription, mEditTextDomain, mEditTextUserName;
    private EditText mServer;
    /**
     * Null until initActionbar runs; until then checkData skips the colouring and returns false.
     */
    TextView mButtonOK;
    private View mLayoutDomain, mLayoutUserName;

    private View mLayoutSmtpServer;
    private Button mRemoveEmailConfig;
    private TextView mTextViewAdvancedSettings;
    /**
     * Request code for AdvancedSettingsActivity, matched again in onActivityResult.
     */
    public static final int ADVANCED_SETTINGS=1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_config);
        mLayoutSmtpServer = findViewById(R.id.layout_smtp_server);
        mSwitch = (SwitchCompat) findViewById(R.id.switch_sync);
        mEmail = (EditText) findViewById(R.id.et_email);
        mPassword = (EditText) findViewById(R.id.et_password);
        mServer = (EditText) findViewById(R.id.et_server);
        mDescription = (EditText) findViewById(R.id.et_description);
        mLayoutDomain = findViewById(R.id.layout_domain);
        mEditTextDomain = (EditText) findViewById(R.id.editText_domain);
        mLayoutUserName = findViewById(R.id.layout_user_name);
        mEditTextUserName = (EditText) findViewById(R.id.editText_user_name);
        mTextViewAdvancedSettings = (TextView) findViewById(R.id.textView_advanced_settings);
        mTextViewAdvancedSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(ExchangeConfigActivity.this, AdvancedSettingsActivity.class);
                startActivityForResult(intent, ADVANCED_SETTINGS);
            }
        });
        // Config.CAN_EDIT_JOYMAIL decides whether the user may change the prefilled address.
        if (Config.CAN_EDIT_JOYMAIL) {
            mEmail.setEnabled(true);
        } else {
            mEmail.setEnabled(false);
        }

        // Set before the watchers are attached, so this change does not call checkData; the
        // checkData call inside initActionbar evaluates it instead.
        mEmail.setText(helper.getUser().email); // 显示当前用户的email地址
        // Only email, password, server and user name are watched; description and domain edits do
        // not recolour the button, but checkData re-reads them on the Done click.
        mEmail.addTextChangedListener(watcher);
        mPassword.addTextChangedListener(watcher);
        mServer.addTextChangedListener(watcher);
        mEditTextUserName.addTextChangedListener(watcher);
        // Runs after the fields are filled and watched, and is where mButtonOK gets assigned.
        initActionbar();
        final String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        TextView tv_device_id = (TextView) findViewById(R.id.tv_device_id);
        // Shows the device's Android ID in upper case.
        tv_device_id.setText(android_id.toUpperCase());

        // 获取已有的邮箱配置
        MailReq.getSetting(this, new BaseReqCallback<MailSettingWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    mailset = ((MailSettingWrap) wrap).jMmailset;
                    // Only setting types 2 and 0 fill the form; any other type, or no setting,
                    // leaves the form as the layout and onCreate set it.
                    if(mailset !=null && (mailset.type == 2 ||mailset.type == 0) ) {
                        // The setText calls in setData fire the watcher, so the Done colour
                        // follows the loaded values.
                        setData();
                    }
                }
            }

            @Override
            public Class getWrapClass() {
                return MailSettingWrap.class;
            }
        });
        // Stays as the layout defines it unless setData finds an existing configuration and shows
        // it.
        mRemoveEmailConfig = (Button) findViewById(R.id.button_remove_email_config);
        mRemoveEmailConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The waiting dialog is dismissed in onCompleted below.
                JWDialog.showDialog(ExchangeConfigActivity.this,0,getResources().getString(R.string.app_waiting));
                MailReq.removeSetting(ExchangeConfigActivity.this, new BaseReqCallback<BaseWrap>() {
                    @Override
                    public void onSuccess(BaseWrap wrap) {
                        super.onSuccess(wrap);
                        if (wrap != null) {
                            JMStatus status = wrap.jmStatus;
                            if (status != null) {
                                // Code 0 returns the user to SelectEmailConfigActivity and closes
                                // this screen; any other code shows the server's errmemo. With a
                                // null wrap or status nothing happens beyond dismissing the
                                // dialog.
                                if (status.code == 0) {
                                    mBus.post(new FinishSelectEmailConfigActivityEvent());
                                    Intent emailset = new Intent(ExchangeConfigActivity.this, SelectEmailConfigActivity.class);
                                    startActivity(emailset);
                                    finish();
                                } else {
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
    }

    /**
     * 初始化actionBar,按钮功能
     */
    private void initActionbar() {
        mButtonOK = (TextView) findViewById(R.id.textView_done);
        // mButtonOK is now set, so this checkData call also gives the button its starting colour:
        // opaque white when saving is allowed, dark red otherwise.
        if (checkData()){
            mButtonOK.setTextColor(0xFFFFFFFF);
        } else {
            mButtonOK.setTextColor(0xFF7D0000);
        }
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads every field into the s* values before building the request; a click
                // while the data is invalid does nothing.
                if (checkData()) {
                    JWDialog.showDialog(ExchangeConfigActivity.this,0, getResources().getString(R.string.email_checking));
                    String url = "/api2/mail/setting?";
                    Hashtable<String, String> params = new Hashtable<>();
                    // Type 2 marks an Exchange account; status is 1 when the sync switch is on,
                    // otherwise 0.
                    params.put("type", "2");
                    params.put("status", (mSwitch.isChecked() ? 1 : 0) + "");
                    params.put("user", sEmail);
                    params.put("password",sPassword);
                    // Domain and nickname are sent only when non-empty.
                    if (!StringUtils.isEmpty(sDomain)) {
                        params.put("domain", sDomain);
                    }
                    if (!StringUtils.isEmpty(sNickname)) {
                        params.put("nickname", sNickname);
                    }
                    // The endpoint is sent only while the server row is visible, so text in a
                    // hidden server field is never submitted.
                    if(mLayoutSmtpServer.getVisibility() == View.VISIBLE) {
                        params.put("endpoint",sServer);
                    }

                    params.put("description",sDescription);
                    helper.putJWData(url, params, null, new HttpUtil.HttpUtilListener() {
                        @Override
                        public void onSuccessJson(Hashtable<String, Object> data) {
                            super.onSuccessJson(data);
                            JWDialog.dismissDialog(null);
                            JMStatus status = (JMStatus) data.get("JMStatus");
                            if (status.code == 0){
                                // When the mail list was open, it is closed and reopened on the
                                // inbox, and the flag is cleared so this happens once.
                                if (JoyMailActivity.openMailList) {
                                    mBus.post(new CloseMailListActivityEvent());
                                    JoyMailActivity.openMailList = false;
                                    String title = getResources().getString( R.string.mail_inbox_count );
                                    Intent intent = new Intent(getApplicationContext(), MailListActivity.class);
                                    intent.putExtra("type", 1);
                                    intent.putExtra("title", title);
                                    intent.putExtra("openJoyMail", true);
                                    startActivity(intent);
                                }
                                Toast.makeText(getApplicationContext(),R.string.email_allocation_success,Toast.LENGTH_SHORT).show();
                                mBus.post(new FinishSelectEmailConfigActivityEvent());
                                finish();
                            } else {
                                // Escalation trace: on a first failure with any of the three rows
                                // hidden, all three are shown without an alert; on a first failure
                                // with all three already visible, the alert shows instead; every
                                // later failure shows the alert.
                                if (!detailedConfiguration) {
                                    detailedConfiguration = true;
                                    if(mLayoutDomain.getVisibility() == View.VISIBLE &&
                                            mLayoutSmtpServer.getVisibility() == View.VISIBLE &&
                                            mLayoutUserName.getVisibility() == View.VISIBLE) {
                                        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(ExchangeConfigActivity.this);
                                        builder.setTitle(R.string.mail_exchange_account)
                                                .setMessage(R.string.mail_exchange_failed)
                                                .setPositiveButton(R.string.login_ok, null)
                                                .show();
                                    } else {
                                        mLayoutDomain.setVisibility(View.VISIBLE);
                                        mLayoutSmtpServer.setVisibility(View.VISIBLE);
                                        mLayoutUserName.setVisibility(View.VISIBLE);
                                    }

                                } else {
                                    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(ExchangeConfigActivity.this);
                                    builder.setTitle(R.string.mail_exchange_account)
                                            .setMessage(R.string.mail_exchange_failed)
                                            .setPositiveButton(R.string.login_ok, null)
                                            .show();
                                    // The hint changes once, at the same moment the server field
                                    // becomes required.
                                    if (!smtpServerMandatory) {
                                        smtpServerMandatory = true;
                                        mServer.setHint(R.string.mail_required);
                                    }
                                }
                                // Re-evaluates with the new rows or rule; for example, a user-name
                                // row that was just revealed and is still empty turns the button
                                // dark red until it is filled.
                                checkData();
                            }
                        }

                        @Override
                        public void onFail() {
                            // A failed request only dismisses the dialog; the escalation flags
                            // stay as they were.
                            super.onFail();
                            JWDialog.dismissDialog(null);
                        }
                    });
                }
            }
        });

        // Cancel posts the same finish event as a successful save before closing.
        findViewById(R.id.textView_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBus.post(new FinishSelectEmailConfigActivityEvent());
                finish();
            }
        });

    }
    @Override
    public void onBackPressed() {
        // Back also posts the finish event, after the default back handling.
        super.onBackPressed();
        mBus.post(new FinishSelectEmailConfigActivityEvent());
    }

    /**
     * 把服务器返回的mail setting的数据填到activity的界面上
     */
    private void setData() {
        // An account that was never configured starts with sync on; otherwise the switch follows
        // the stored status, on for any non-zero value.
        if(mailset.issetting == 0){        //如果未配置邮箱，显示switch为开启
            mSwitch.setChecked(true);
        }else{
            mSwitch.setChecked(mailset.status != 0);
        }
        mPassword.setText(mailset.password);
        mDescription.setText(mailset.description);
        // Each optional row is shown only when the server returned a value for it, and hidden
        // otherwise even if it was shown before.
        if (!StringUtils.isEmpty(mailset.domain)) {
            mLayoutDomain.setVisibility(View.VISIBLE);
            mEditTextDomain.setText(mailset.domain);
        } else {
            mLayoutDomain.setVisibility(View.GONE);
        }
        // The remove button appears only for an account that has already been configured.
        if (mailset.issetting == 1) {//配置过邮箱，显示删除邮箱按钮
            mRemoveEmailConfig.setVisibility(View.VISIBLE);
        }
        if (!StringUtils.isEmpty(mailset.endpoint)) {
            mServer.setText(mailset.endpoint);
            mLayoutSmtpServer.setVisibility(View.VISIBLE);
        } else {
            mLayoutSmtpServer.setVisibility(View.GONE);
        }
        if (!StringUtils.isEmpty(mailset.nickname)) {
            mLayoutUserName.setVisibility(View.VISIBLE);
            mEditTextUserName.setText(mailset.nickname);
        } else {
            mLayoutUserName.setVisibility(View.GONE);
        }
        //服务器返回了账号时才使用该账号
        if(!StringUtils.isEmpty(mailset.user)) {
            // An empty user from the server keeps the current user's email set in onCreate.
            mEmail.setText(mailset.user);
        }
    }

    /**
     * 读取activity界面上的字段值，判断是否可以保存，并更新完成按钮的颜色
     */
    private boolean checkData() {
        // Stays false unless the button exists and all the rules below pass.
        boolean boo = false;
        sEmail = mEmail.getText().toString().trim();
        sPassword = mPassword.getText().toString().trim();
        sServer = mServer.getText().toString().trim();
        sDescription = mDescription.getText().toString().trim();
        sDomain = mEditTextDomain.getText().toString().trim();
        sNickname = mEditTextUserName.getText().toString().trim();

        if (mButtonOK != null) {
            if (sEmail.isEmpty() || sPassword.isEmpty()) {
                mButtonOK.setTextColor(0xFF7D0000);
            } else {
                boo = true;
                if(mLayoutUserName.getVisibility() == View.VISIBLE) {
                    if (sNickname.isEmpty()) {
                        boo = false;
                    }
                }
                if (boo && smtpServerMandatory) {
                    if (sServer.isEmpty()) {
                        boo = false;
                    }
                }
                if(boo) {
                    mButtonOK.setTextColor(0xFFFFFFFF);
                } else {
                    mButtonOK.setTextColor(0xFF7D0000);
                }
            }
        }
        return boo;
    }

    /**
     * 监听邮箱等字段值变化事件
     */
    TextWatcher watcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Re-validates on every edit of a watched field, keeping the s* values and the button
            // colour current.
            checkData();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to the advanced-settings request is handled; the SwitchSsl and
        // SwitchMime extras default to false and are shown in a toast, for example "true##false"
        // for SSL on and MIME off.
        if (requestCode == ADVANCED_SETTINGS) {
            if (resultCode == RESULT_OK) {
                boolean boo1 = data.getBooleanExtra("SwitchSsl",false);
                boolean boo2 = data.getBooleanExtra("SwitchMime",false);
                Toast.makeText(this,"" + boo1 + "##" + boo2, Toast.LENGTH_SHORT).show();
            }
        }
    }
}

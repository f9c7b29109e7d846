package com.synetix.joywok;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.bind.BindPhonePresenter;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.LoginVerifyWrap;
import com.synetix.joywok.events.FinishLoginActivityEvent;
import com.synetix.joywok.events.LoginEvent;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.login.SecondaryVerificationSetCodeActivity;
import com.synetix.joywok.login.forgotpassword.PhoneForgotPasswordActivity;
import com.synetix.joywok.net.AccountReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.service.GlobalContactSyncService;
import com.synetix.joywok.view.ResizeLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Login with account (email or phone) and password. Extra "errcode" tells why the screen opened
 * (0 network error, 20110 session, 20111 device disabled, 20112 logged out on this device...).
 */
public class LoginActivity extends BaseActionBarActivity {

    public static final String ERRCODE = "errcode";

    /**
     * Size change of a ResizeLayout; a root that shrinks means the soft keyboard came up.
     */
    public interface OnResizeListener {
        void OnResize(int w, int h, int oldw, int oldh);
    }

    private ImageView mAvatar;
    private TextView mName;
    private TextView mErrMsg;
    private EditText mAccount;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mAvatar = (ImageView) findViewById(R.id.iv_avatar);
        mName = (TextView) findViewById(R.id.tv_name);
        mErrMsg = (TextView) findViewById(R.id.tv_errmsg);
        mAccount = (EditText) findViewById(R.id.et_account);
        mPassword = (EditText) findViewById(R.id.et_password);
        TextView login = (TextView) findViewById(R.id.btn_login);
        TextView forgot = (TextView) findViewById(R.id.tv_forgot_password);
        TextView register = (TextView) findViewById(R.id.tv_register);

        ResizeLayout rootView = (ResizeLayout) findViewById(R.id.root_view);
        rootView.setOnResizeListener(new OnResizeListener() {
            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                // 键盘弹出时收起头像, 留出输入框
                boolean keyboardUp = oldh > 0 && h < oldh;
                mAvatar.setVisibility(keyboardUp ? View.GONE : View.VISIBLE);
            }
        });

        fillLastUser();
        showErrcode(getIntent());

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin(mAccount.getText().toString().trim(), mPassword.getText().toString());
            }
        });
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    doLogin(mAccount.getText().toString().trim(), mPassword.getText().toString());
                    return true;
                }
                return false;
            }
        });
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, PhoneForgotPasswordActivity.class));
            }
        });
        if (Config.OPEN_REGISTER) {
            register.setVisibility(View.VISIBLE);
            register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                }
            });
        } else {
            register.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showErrcode(intent);
    }

    //上次登录的账号
    private void fillLastUser() {
        String userName = Preferences.getString(Preferences.KEY.USER_NAME, "");
        if (TextUtils.isEmpty(userName)) {
            userName = Preferences.getString(Preferences.KEY.OLD_USER_NAME, "");
        }
        mAccount.setText(userName);
        if (!TextUtils.isEmpty(userName)) {
            mAccount.setSelection(userName.length());
            mPassword.requestFocus();
        }
        mName.setText(Preferences.getString(Preferences.KEY.NAME, ""));
        String avatar = Preferences.getString(Preferences.KEY.AVATAR, "");
        if (!TextUtils.isEmpty(avatar)) {
            JWDataHelper.shareDataHelper().setImageToViewWithRelativeUrl(avatar, mAvatar, R.drawable.default_avatar);
        } else {
            mAvatar.setImageResource(R.drawable.default_avatar);
        }
    }

    private void showErrcode(Intent intent) {
        if (intent == null || !intent.hasExtra(ERRCODE)) {
            mErrMsg.setVisibility(View.GONE);
            return;
        }
        int errcode = intent.getIntExtra(ERRCODE, 0);
        String msg;
        switch (errcode) {
            case 0:
                msg = getString(R.string.network_error);
                break;
            case 20110:
                msg = getString(R.string.app_session_20110);
                break;
            default:
                msg = getString(R.string.login_fail) + " (" + errcode + ")";
                break;
        }
        mErrMsg.setText(msg);
        mErrMsg.setVisibility(View.VISIBLE);
    }

    private void doLogin(String account, String password) {
        if (TextUtils.isEmpty(account)) {
            mAccount.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mPassword.requestFocus();
            return;
        }
        if (!NetHelper.checkNetwork(this, true)) {
            return;
        }
        hideKeyboard();
        mErrMsg.setVisibility(View.GONE);
        JWDialog.showDialog(this, JWDialog.STYLE_PROGRESS_INFO, getString(R.string.login_loading), false);
        AccountReq.login(this, null, account, password, mLoginCallback);
    }

    private AccountReq.LoginCallback mLoginCallback = new AccountReq.LoginCallback() {
        @Override
        public void onLoginSuccess() {
            startMainActivity();
        }

        @Override
        public void onCacheLogin() {
            startMainActivity();
        }

        @Override
        public void onLoginFailed(int failCode) {
            if (failCode == 101) {
                //短信二次验证
                AccountReq.loginVerify(LoginActivity.this, mLoginVerifyCallback);
            } else if (failCode == 102) {
                //必须绑定手机
                new BindPhonePresenter(LoginActivity.this).bindPhoneDialog();
            }
        }
    };

    private BaseReqCallback<LoginVerifyWrap> mLoginVerifyCallback = new BaseReqCallback<LoginVerifyWrap>() {
        @Override
        public void onSuccess(BaseWrap wrap) {
            if (wrap != null && wrap.jmStatus != null && wrap.jmStatus.code == 0) {
                startActivity(new Intent(LoginActivity.this, SecondaryVerificationSetCodeActivity.class));
            } else if (wrap != null && wrap.jmStatus != null && !TextUtils.isEmpty(wrap.jmStatus.errmemo)) {
                Toast.makeText(LoginActivity.this, wrap.jmStatus.errmemo, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(LoginActivity.this, R.string.login_fail, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailed(String msg) {
            Toast.makeText(LoginActivity.this, R.string.login_error_400, Toast.LENGTH_LONG).show();
        }

        @Override
        public Class getWrapClass() {
            return LoginVerifyWrap.class;
        }
    };

    private void startMainActivity() {
        GlobalContactSyncService.startForSync(this);
        startActivity(new Intent(this, MainActivity.class));
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    //MainActivity 显示后关闭登录界面
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(FinishLoginActivityEvent event) {
        finish();
    }

    //手机注册成功后用新账号登录
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(LoginEvent event) {
        mAccount.setText(event.acount);
        mPassword.setText(event.password);
        doLogin(event.acount, event.password);
    }
}

/*
 * Collects an SMS security code for second-step login verification of the mobile number stored
 * under BIND_MOBILE in Preferences. setListener starts a 60 s countdown, shows the number, and
 * wires both the keyboard Done action and the Next view to checkSnsCode. While counting, the label
 * shows the remaining seconds with the number styled by a span. When the countdown ends, the label
 * turns into a prompt whose menu requests a new code through loginVerify and restarts the same
 * timer. A non-empty code is sent with checkSns, and success opens MainActivity and finishes; Back
 * asks for confirmation first, and a BindPhoneSucessEvent closes the screen.
 */
package com.synetix.joywok.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.LoginVerifyWrap;
import com.synetix.joywok.events.BindPhoneSucessEvent;
import com.synetix.joywok.net.AccountReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.Lg;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SecondaryVerificationSetCodeActivity extends BaseActionBarActivity {
    /**
     * Counts 60000 ms in 1000 ms ticks: onTick rebuilds the label each second, and onFinish
     * switches it to the resend prompt. The same instance is restarted from the resend menu and
     * cancelled in onDestroy.
     */
    private CountDownTimer mTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59400 ms left shows as 59.
            long second = millisUntilFinished / 1000;
            String left = getResources().getString(R.string.register_receive_sms_msg_left);
            String right = getResources().getString(R.string.register_receive_sms_msg_right);
            // The padding spaces separate the number from the surrounding text and fall inside the
            // span range.
            String cont = " " + second + " ";
            String msg = left + cont + right;
            SpannableStringBuilder ssb = new SpannableStringBuilder(msg);
            // The span covers exactly cont: with a left part of length 5 and cont " 59 ", it runs
            // from index 5 to 9, so only the padded number gets the span's styling.
            ssb.setSpan(clickableSpan, left.length(), left.length() + cont.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            cCountdown.setText(ssb);
            // LinkMovementMethod is what routes touches on the text to a ClickableSpan.
            cCountdown.setMovementMethod(LinkMovementMethod.getInstance());
        }

        @Override
        public void onFinish() {
            // The label becomes the can't-receive prompt, and tapping it opens a one-item menu.
            cCountdown.setClickable(true);
            cCountdown.setTextColor(0xFF157EFB);
            cCountdown.setText(R.string.register_can_not_receive_security_code);
            cCountdown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String no_receive_msg = getResources().getString(R.string.register_reacquire_verification_code);
                    String[] menuString = {no_receive_msg};
                    AlertDialogPro.Builder menu_builder = new AlertDialogPro.Builder(
                            SecondaryVerificationSetCodeActivity.this);
                    menu_builder.setItems(menuString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Requests a new code, greys the label and removes its click listener
                            // so the menu can't reopen mid-count, then restarts the countdown; the
                            // next tick overwrites the prompt text.
                            AccountReq.loginVerify(getApplicationContext(), loginVerifyWrapRequestCallback);
                            cCountdown.setTextColor(0xFF999999);
                            cCountdown.setOnClickListener(null);
                            mTimer.start();
                        }
                    });
                    menu_builder.show();
                }
            });
        }
    };
    private String phoneNum;
    private TextView cCountdown;
    private EditText cSecurityCode;
    private TextView cNext;
    private TextView cPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondary_verification_set_code);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.register_set_security_code);
        // This is an empty string when no bound mobile is stored, and it is shown as is in
        // cPhoneNumber.
        phoneNum = Preferences.getString(Preferences.KEY.BIND_MOBILE,"");
        cPhoneNumber = (TextView) findViewById(R.id.tv_phone_number);
        cCountdown = (TextView) findViewById(R.id.tv_countdown);
        cSecurityCode = (EditText) findViewById(R.id.tv_security_code);
        cNext = (TextView) findViewById(R.id.tv_login);
        setListener();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(BindPhoneSucessEvent event) {
        finish();
    }

    private void setListener() {
        // The countdown starts with the screen, so the resend option appears only after 60 s.
        mTimer.start();
        cPhoneNumber.setText(phoneNum);
        cSecurityCode.requestFocus();
        cSecurityCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String phoneNum = s.toString().trim();
                if (phoneNum.length() > 0) {
                    cNext.setTextColor(0xFF7D0000);
                    cNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                } else {
                    cNext.setTextColor(0xFF999999);
                    cNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cSecurityCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isGo = false;
                // Only the IME Done action submits; returning false for any other action leaves it
                // to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    isGo = true;
                    checkSnsCode();
                }
                return isGo;
            }
        });
        cNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSnsCode();
            }
        });

    }

    private void checkSnsCode() {
        String code = cSecurityCode.getText().toString().trim();
        // Empty or whitespace-only input is ignored with no request and no message.
        if (!code.isEmpty()) {
            InputMethodManager imm;
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the waiting dialog appears; every checkSnsCallback
            // branch dismisses that dialog.
            imm.hideSoftInputFromWindow(cSecurityCode.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            DialogUtil.waitingDialog(SecondaryVerificationSetCodeActivity.this);
            AccountReq.checkSns(this.getApplicationContext(), code, checkSnsCallback);
        }
    }

    public void startMainActivity() {
        Intent intent = new Intent(this, com.synetix.joywok.MainActivity.class);
        startActivity(intent);
    }

    /**
     * Only onLoginSuccess navigates away; on a cached login or a failure the user stays here to
     * retry, and the error code is only logged.
     */
    AccountReq.LoginCallback checkSnsCallback = new AccountReq.LoginCallback() {

        @Override
        public void onLoginSuccess() {
            DialogUtil.dismissDialog();
            startMainActivity();
            finish();
        }

        @Override
        public void onCacheLogin() {
            DialogUtil.dismissDialog();
        }

        @Override
        public void onLoginFailed(int errcode) {
            DialogUtil.dismissDialog();
            Lg.d("checkSnsCallback_errcode:" + errcode);
        }
    };

    RequestCallback<LoginVerifyWrap> loginVerifyWrapRequestCallback = new BaseReqCallback<LoginVerifyWrap>() {
        @Override
        public void onSuccess(BaseWrap wrap) {
            // Status code 0 means the resend was accepted and shows a toast; any other status
            // shows errmemo in a dialog, and a wrap without a status shows nothing.
            if (wrap.jmStatus != null && wrap.jmStatus.code == 0) {
                Toast.makeText(getApplicationContext(), R.string.app_verify_code_sent, Toast.LENGTH_SHORT).show();
            } else if (wrap.jmStatus != null) {
                AlertDialogPro.Builder builder = new AlertDialogPro.Builder(SecondaryVerificationSetCodeActivity
                        .this);
                builder.setMessage(wrap.jmStatus.errmemo).setPositiveButton(R.string.login_ok, null).show();
            }
        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);
        }

        @Override
        public Class getWrapClass() {
            return LoginVerifyWrap.class;
        }
    };

    /**
     * Used only to style the countdown number: no underline, no shadow and a fixed text colour.
     */
    private ClickableSpan clickableSpan = new ClickableSpan() {

        @Override
        public void onClick(View widget) {

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);    //去除超链接的下划线
            ds.clearShadowLayer();
            ds.setColor(0xFFD94334);
        }
    };

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops later onTick or onFinish calls from touching this activity's
        // views after it is destroyed.
        mTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        backTip();
    }

    public void backTip() {
        AlertDialogPro.Builder menu_builder = new AlertDialogPro.Builder(
                SecondaryVerificationSetCodeActivity.this);
        // The negative button only dismisses the dialog, while the positive button finishes this
        // activity.
        menu_builder.setMessage(R.string.register_back_tip_msg)
                .setNegativeButton(R.string.register_waiting_msg, null)
                .setPositiveButton(R.string.register_back_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();

    }
}

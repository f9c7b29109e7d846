/*
 * Runs the second step of phone binding: it shows the number being bound, counts down 60 seconds
 * before a new SMS code may be requested, and sends the typed code to the server. The number and
 * country code come from the launching intent and are shared by the resend request and the check
 * request. mTimer starts in setListener; when it finishes, the countdown label becomes a link that
 * resends the SMS and restarts the timer. A successful check opens BindSucessActivity and closes
 * this screen. A BindPhoneSucessEvent also closes it. Back asks for confirmation before leaving.
 */
package com.synetix.joywok.bind;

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
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.BindMobileWrap;
import com.synetix.joywok.events.BindPhoneSucessEvent;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.XUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BindPhoneSetCodeActivity extends BaseActionBarActivity {

    /**
     * A 60-second timer with 1-second ticks. It is built when the field is set, but it touches
     * resources and cCountdown only from its callbacks. Those run after onCreate has found the
     * views and setListener has called start.
     */
    private CountDownTimer mTimer = new CountDownTimer(60 * 1000, 1000) {

        @Override

        public void onTick(long millisUntilFinished) {

            // Integer division truncates. For example, 59400 ms becomes 59, which onTick shows as
            // " 59 " between the two label strings.
            millisUntilFinished /= 1000;
            String startString = getResources().getString(R.string.register_receive_sms_msg_left);
            String endString = getResources().getString(R.string.register_receive_sms_msg_right);
            String centerString= " " + millisUntilFinished+" ";
            String completeString = startString + centerString + endString;
            SpannableStringBuilder ssBuilder = new SpannableStringBuilder(completeString);
            // The span covers only the padded seconds, so only the number gets the red colour of
            // clickableSpan. With a start string of length 10 and " 59 ", that is characters 10 to
            // 14.
            ssBuilder.setSpan(clickableSpan, startString.length(), startString.length() + centerString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            cCountdown.setText(ssBuilder);
            // A ClickableSpan reacts to touches only when the TextView uses LinkMovementMethod.
            cCountdown.setMovementMethod(LinkMovementMethod.getInstance());
        }

        @Override

        public void onFinish() {
            // When the countdown ends, the label turns blue and becomes a button that opens a
            // one-item menu for requesting a new code.
            cCountdown.setClickable(true);
            cCountdown.setTextColor(0xFF157EFB);
            cCountdown.setText(R.string.register_can_not_receive_security_code);
            cCountdown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String msg = getResources().getString(R.string.register_reacquire_verification_code);
                    String[] menuString = {msg};
                    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(BindPhoneSetCodeActivity.this);
                    builder.setItems(menuString, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            // Resends the SMS to the same country code and number. It then greys
                            // the label and removes its click listener so it can't be tapped again
                            // before the restarted timer finishes.
                            UsersReq.bindMobile(BindPhoneSetCodeActivity.this.getApplicationContext(), countryCode, phoneNum, bindMobileCallback);
                            cCountdown.setTextColor(0xFF999999);
                            cCountdown.setOnClickListener(null);
                            mTimer.start();
                        }
                    });
                    builder.show();
                }
            });
        }
    };

    private TextView cPhoneNumber;
    private TextView cCountdown;
    private EditText cSecurityCode;
    private TextView cNext;
    private String phoneNum;
    private String countryCode;

    /**
     * Handles the reply to a resend request. Status code 0 shows a "code sent" toast, and any
     * other status shows the server's errmemo in a dialog. A reply without jmStatus is ignored,
     * and a transport failure is only logged.
     */
    RequestCallback<BindMobileWrap> bindMobileCallback = new BaseReqCallback<BindMobileWrap>() {
        @Override
        public void onSuccess(BaseWrap wrap) {
            if (wrap.jmStatus != null && wrap.jmStatus.code == 0) {
                Toast.makeText(getApplicationContext(), R.string.app_verify_code_sent, Toast.LENGTH_SHORT).show();
            } else if (wrap.jmStatus != null) {
                AlertDialogPro.Builder mDialogBuilder = new AlertDialogPro.Builder(BindPhoneSetCodeActivity.this);
                mDialogBuilder.setMessage(wrap.jmStatus.errmemo).setPositiveButton(R.string.login_ok, null).show();
            }
        }

        @Override
        public void onFailed(String msg) {
            Lg.e("Error");
        }

        @Override
        public Class<BindMobileWrap> getWrapClass() {
            return BindMobileWrap.class;
        }
    };

    /**
     * Handles the reply to the code check. On success it opens BindSucessActivity with no
     * STATUS_CODE extra, so that screen falls back to 1 and shows its success layout. This
     * activity then finishes. A non-zero status shows errmemo and keeps the user here to retry.
     */
    RequestCallback<BaseWrap> callback = new BaseReqCallback<BaseWrap>() {
        @Override
        public void onSuccess(BaseWrap wrap) {
            if(wrap.jmStatus != null && wrap.jmStatus.code == 0) {
                XUtil.hideKeyboard(BindPhoneSetCodeActivity.this);
                Intent intent = new Intent(getApplicationContext(), BindSucessActivity.class);
                intent.putExtra("PhoneNumber", phoneNum);
                startActivity(intent);
                finish();
            } else if (wrap.jmStatus != null) {
                AlertDialogPro.Builder mDialogBuilder = new AlertDialogPro.Builder(BindPhoneSetCodeActivity.this);
                mDialogBuilder.setMessage(wrap.jmStatus.errmemo).setPositiveButton(R.string.login_ok, null).show();
            }
        }

        @Override
        public void onFailed(String msg) {
            Lg.e("Error");
            XUtil.hideKeyboard(BindPhoneSetCodeActivity.this);
            // On a request failure it opens the failure screen with STATUS_CODE 0 but does not
            // finish, so closing that screen returns the user here.
            Intent intent = new Intent(getApplicationContext(), BindSucessActivity.class);
            intent.putExtra(BindSucessActivity.STATUS_CODE, 0);
            startActivity(intent);
        }

        @Override
        public Class<BaseWrap> getWrapClass() {
            return BaseWrap.class;
        }
    };

    /**
     * Used only for styling: it draws the seconds in red with no underline or shadow.
     */
    private ClickableSpan clickableSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.clearShadowLayer();
            ds.setColor(0xFFD94334);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone_set_code);
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.register_set_security_code);
        // Both extras may be null if the caller left them out. They are passed as they are to the
        // resend request.
        phoneNum = getIntent().getStringExtra("PhoneNumber");
        countryCode = getIntent().getStringExtra("CountryCode");
        cPhoneNumber = findViewById(R.id.tv_phone_number);
        cCountdown = findViewById(R.id.tv_countdown);
        cSecurityCode = findViewById(R.id.tv_security_code);
        cNext = findViewById(R.id.tv_login);
        // Must come after the views are found, because setListener starts mTimer, and its first
        // tick writes to cCountdown.
        setListener();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(BindPhoneSucessEvent e){
        finish();
    }

    private void setListener() {
        mTimer.start();
        cPhoneNumber.setText(phoneNum);
        cSecurityCode.requestFocus();
        // Switches the Next label between its active colour and icon and its grey ones, depending
        // on whether the trimmed input is non-empty. Input made only of spaces counts as empty.
        cSecurityCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String strNumber = s.toString().trim();
                if (strNumber.length() > 0) {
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
                // The keyboard's Done action submits just like tapping Next. Returning true
                // consumes the action so the keyboard doesn't also handle it.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkBindMobile();
                    return true;
                }
                return false;
            }
        });

        cNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBindMobile();
            }
        });
    }

    /**
     * Does nothing when the trimmed code is empty. Otherwise it hides the soft keyboard and sends
     * the number and code for checking, and the result arrives in callback.
     */
    private void checkBindMobile() {
        String verify = cSecurityCode.getText().toString().trim();
        if (!verify.isEmpty()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(cSecurityCode.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            UsersReq.checkBindMobile(getApplicationContext(), phoneNum, verify, callback);
        }
    }

    @Override
    public void onBackPressed() {
        backTip();
    }

    @Override
    protected void onDestroy() {
        // Stops further ticks, so the timer doesn't write to views of a destroyed activity.
        mTimer.cancel();
        super.onDestroy();
    }

    /**
     * The negative button only dismisses the dialog and stays on the screen; the positive button
     * finishes the activity.
     */
    public void backTip() {
        new AlertDialogPro.Builder(BindPhoneSetCodeActivity.this)
                .setMessage(R.string.register_back_tip_msg)
                .setNegativeButton(R.string.register_waiting_msg, null)
                .setPositiveButton(R.string.register_back_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }
}

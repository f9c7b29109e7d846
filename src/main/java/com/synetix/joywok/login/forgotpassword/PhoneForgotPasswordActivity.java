/*
 * Runs the phone-number password reset as a single screen with two overlay pages stacked on
 * rootView. onCreate builds the country list, wires the first page and asks AccountReq.tmpToken
 * for a token; that token's callback loads the captcha image. Submitting phone, area code and
 * captcha calls MobileReq.resetreq, and success opens the security-code overlay. There, getverify
 * sends the code on demand and checkverify checks it; success opens the reset-password overlay,
 * which checks strength and match and then calls resetpwd. Every request sends the shared
 * tmptoken, and the back key closes the top overlay before leaving the screen.
 */
package com.synetix.joywok.login.forgotpassword;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.data.JMCountry;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.net.AccountReq;
import com.synetix.joywok.net.MobileReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.tools.PinYinConverter;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.XUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

/**
 * 通过手机号找回密码
 */
public class PhoneForgotPasswordActivity extends BaseActionBarActivity {

    private EditText            captcha;                                // 验证码
    private TextView            countryName;
    private EditText            areaCode;
    private EditText            phoneNumber;                            // 手机号码
    private TextView            textViewNext;
    private ImageView           imageViewVerificationCode;
    private TextView            textViewRefreshVerificationCode;
    private TextView            textViewChangeEmail;
    private RelativeLayout      rootView;
    private View                selectedCountry;                        // 国家选择按钮
    /**
     * Access token from AccountReq.tmpToken; null until that request succeeds, and passed to the
     * captcha URL and every later request of this flow.
     */
    private String              tmptoken;
    private PinYinConverter     converter;
    /**
     * Area-code table built by initCountryData and sorted by pinyin; the area-code focus listener
     * searches it on a worker thread.
     */
    private ArrayList<JMUser>   users;
    private JMUser              country;
    /**
     * Callback for the temporary-token request from onCreate. On success it stores the token and
     * loads the first captcha image, which cannot be fetched before a token exists.
     */
    BaseReqCallback<BaseWrap>   callback      = new BaseReqCallback<BaseWrap>() {
        @Override
        public Class getWrapClass() {
            return BaseWrap.class;
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
        }

        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            // A missing wrap or status leaves tmptoken unset, so setImageVerificationCode stays a
            // no-op and no captcha appears.
            if (wrap == null || wrap.jmStatus == null) {
                return;
            }
            tmptoken = wrap.jmStatus.access_token;

            setImageVerificationCode();
        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);
        }
    };

    /**
     * Shared by the phone and captcha fields. It restyles the Next button after every edit, using
     * the same test the Next click handler applies before sending.
     */
    TextWatcher                 textwatcher   = new TextWatcher() {

                                                  @Override
                                                  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                  }

                                                  @Override
                                                  public void onTextChanged(CharSequence s, int start, int before, int count) {

                                                      String phone = phoneNumber.getText().toString().trim();
                                                      String code = captcha.getText().toString().trim();

                                                      // Both conditions must hold: a number the
                                                      // XUtil.isMobileNO check accepts and a non-empty
                                                      // trimmed captcha; otherwise Next is drawn greyed
                                                      // out.
                                                      if (XUtil.isMobileNO(phone) && !StringUtils.isEmpty(code)) {
                                                          textViewNext.setTextColor(0xFF7D0000);
                                                          textViewNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                                                      } else {
                                                          textViewNext.setTextColor(0xFF999999);
                                                          textViewNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                                                      }
                                                  }

                                                  @Override
                                                  public void afterTextChanged(Editable s) {

                                                  }
                                              };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_forgot_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.forgot_password_title);

        // Must run before init, because the area-code focus listener that init installs iterates
        // users.
        initCountryData();

        init();

        // Sent last, after the views exist, because its success callback writes the captcha into
        // imageViewVerificationCode.
        AccountReq.tmpToken(this, DeviceUtil.getDeviceId(this), callback);
    }

    private void setImageVerificationCode() {
        // Without a token there is no valid captcha URL, so the call does nothing; the refresh
        // link and the post-send refresh both rely on this guard.
        if (!StringUtils.isEmpty(tmptoken)) {
            // The stime query value changes on every call, so each refresh asks for a distinct URL
            // and a new image is loaded rather than the previous one reused.
            String path = Config.HOST_NAME + "/api2/account/captcha" + "?access_token=" + tmptoken + "&stime=" + System.currentTimeMillis();
            Lg.d("path--->" + Config.HOST_NAME + "/api2/account/captcha");
            ImageManager.setImageToView(path, imageViewVerificationCode, R.drawable.default_gray_back);
        }
    }

    public void init() {
        rootView = (RelativeLayout) findViewById(R.id.root_layout);
        textViewNext = (TextView) findViewById(R.id.textView_next);
        countryName = (TextView) findViewById(R.id.tv_country_name);
        areaCode = (EditText) findViewById(R.id.et_area_code);
        phoneNumber = (EditText) findViewById(R.id.et_phone_number);
        captcha = (EditText) findViewById(R.id.editText_verification_code);
        selectedCountry = findViewById(R.id.selected_country);
        textViewRefreshVerificationCode = (TextView) findViewById(R.id.textView_refresh_verification_code);
        imageViewVerificationCode = (ImageView) findViewById(R.id.imageView_verification_code);
        textViewChangeEmail = (TextView) findViewById(R.id.textView_change_to_email);

        textViewRefreshVerificationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setImageVerificationCode();
            }
        });
        textViewChangeEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the e-mail reset screen and finishes this one, so back from there
                // does not return here.
                Intent intent2 = new Intent(PhoneForgotPasswordActivity.this, ForgotPasswordActivity.class);
                intent2.putExtra("isEmailForgotPassword", true);
                startActivity(intent2);
                finish();
            }
        });
        areaCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Matching runs on a worker thread. Its result is handed to the posted UI
                // runnable, which sets country.
                if (!hasFocus) {

                    new Thread(new Runnable() {// 失去焦点后，根据区号查找对应国家
                                @Override
                                public void run() {
                                    String str = areaCode.getText().toString().trim();
                                    JMUser found = null;
                                    // Exact string match of the trimmed text against each code.
                                    // When a code occurs more than once, the first entry in pinyin
                                    // order wins; an empty field or the dropped "500" code matches
                                    // nothing and leads to the alert.
                                    for (JMUser user : users) {
                                        if (user.id.equals(str)) {
                                            found = user;
                                            break;
                                        }
                                    }
                                    final JMUser match = found;
                                    PhoneForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Setting areaCode to match.id rewrites the field with
                                            // the trimmed code; when there is no match, country is
                                            // set to null and the field keeps what the user typed.
                                            country = match;
                                            if (match != null) {
                                                countryName.setText(match.name);
                                                areaCode.setText(match.id);
                                            } else {
                                                new AlertDialogPro.Builder(PhoneForgotPasswordActivity.this).setMessage(R.string.register_no_area).setPositiveButton(R.string.login_ok, null).show();
                                            }
                                        }
                                    });
                                }
                            }).start();

                }
            }
        });
        textViewNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneNumber.getText().toString().trim();
                String code = areaCode.getText().toString().trim();
                String scaptcha = captcha.getText().toString().trim();
                // Repeats the watcher's test, so a tap while Next is greyed out does nothing.
                // sendSecurityCode checks the fields again before sending.
                if (XUtil.isMobileNO(phone) && !StringUtils.isEmpty(scaptcha)) {
                    sendSecurityCode(true);
                }
            }
        });
        phoneNumber.addTextChangedListener(textwatcher);
        captcha.addTextChangedListener(textwatcher);
        selectedCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XUtil.startSelectCountry(PhoneForgotPasswordActivity.this);
            }
        });
    }

    public void initCountryData() {
        users = new ArrayList<JMUser>();
        converter = PinYinConverter.shareConverter(this);
        String[] countryCode = "93#355#213#684#376#244#672#1869#54#374#61#43#994#226#973#1246#880#375#32#501#229#1441#1242#975#267#591#387#47#55#246#673#359#226#257#855#237#1#238#1345#236#235#56#86#61#61#57#269#242#243#682#506#225#385#53#357#420#45#253#1767#1809#593#20#503#240#291#372#251#500#298#679#358#33#594#689#33#389#241#220#995#49#233#350#44#30#299#1473#590#1671#502#224#245#592#509#61#504#852#36#354#91#62#98#964#353#972#972#39#1876#81#962#7#254#686#850#82#965#996#856#371#961#423#231#218#266#370#352#853#261#265#60#960#223#356#692#596#222#230#262#52#691#377#373#212#976#1664#258#95#264#674#977#31#599#687#64#505#227#234#683#672#1670#47#968#92#680#507#675#595#51#63#872#48#351#1787#974#262#40#7#250#500#1869#1758#1784#685#378#239#966#221#248#232#65#386#421#252#27#34#94#290#508#249#597#47#268#46#41#963#886#992#255#66#228#690#676#1868#216#90#993#1649#688#256#380#971#1#1#598#998#678#379#58#84#1284#1340#681#210#967#260#263".split("#");

        String[] countries = getResources().getString(R.string.registered_country_list).split("#");
        // Names come from registered_country_list by position, so that resource must hold at least
        // as many "#"-separated names as the code table, in the same order, or countries[i] goes
        // out of bounds.
        for (int i = 0; i < countryCode.length; i++) {
            String cname = countries[i];
            String ccode = countryCode[i];

            JMUser user = new JMUser();
            user.name = cname;
            user.id = ccode;
            if (!user.id.equals("500")) { // 去掉福克兰群岛编号
                users.add(user);
            }
        }
        // Sort key is the upper-cased full pinyin of each name, so the first match in the
        // area-code lookup follows this order.
        Collections.sort(users, new Comparator<JMUser>() {

            @Override
            public int compare(JMUser lhs, JMUser rhs) {
                // The converter is called twice per comparison, so the sort converts each name
                // many times; for a list of this size that cost is small.
                String namel = converter.getFullPinyin(lhs.name).toUpperCase();
                String namer = converter.getFullPinyin(rhs.name).toUpperCase();
                return namel.compareTo(namer);
            }
        });
    }

    private EditText    cSecurityCode;                                  // 验证码
    private TextView    cPhoneTitle;
    private TextView    cPhoneNumber;                                   // 手机号码
    private TextView    cNext;
    private ViewGroup   cSecurityCodeView;
    private TextView    cGetCode;                                       // 重新获取验证码
    /**
     * Created each time the security-code page opens and cancelled and nulled when it closes or
     * the activity is destroyed.
     */
    private CountDownTimer mTimer   = null;                             // 倒计时设置
    /**
     * Set to false when a code is requested and back to true only in the timer's onFinish, so
     * requests are limited to one per 60-second countdown.
     */
    private boolean canGetcode = true;                                     // 可以重新获取验证码

    /**
     * Toggles the security-code overlay: when none is shown it builds and adds one; otherwise it
     * fades it out, removes it and stops the countdown. The back arrow and the back key both call
     * it to close.
     */
    public void securityCodePage() {
        if (cSecurityCodeView == null) {
            LayoutInflater spin = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot false so the layout params come from rootView, then added
            // explicitly below. setClickable(true) keeps taps from reaching the first page
            // underneath.
            cSecurityCodeView = (ViewGroup) spin.inflate(R.layout.security_code, rootView, false);
            cSecurityCodeView.setClickable(true);

            Toolbar configToolbar = (Toolbar) cSecurityCodeView.findViewById(R.id.toolbar_actionbar);
            configToolbar.setTitle(R.string.register_set_security_code);
            configToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            configToolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    securityCodePage();
                }
            });

            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            cSecurityCodeView.setAnimation(anim);
            rootView.addView(cSecurityCodeView);
            anim.startNow();

            cPhoneTitle = (TextView) cSecurityCodeView.findViewById(R.id.tv_phone_title);
            cPhoneNumber = (TextView) cSecurityCodeView.findViewById(R.id.tv_phone_number);
            cSecurityCode = (EditText) cSecurityCodeView.findViewById(R.id.tv_security_code);
            cNext = (TextView) cSecurityCodeView.findViewById(R.id.tv_login);
            cGetCode = (TextView) cSecurityCodeView.findViewById(R.id.textView_get_code);

            cPhoneTitle.setTextColor(0xFF999999);
            cPhoneNumber.setTextColor(0xFF999999);
            // Shows the number typed on the first page, so the user can see where the SMS goes.
            String phone = null;
            phone = phoneNumber.getText().toString();
            cPhoneNumber.setText(phone);
            cSecurityCode.requestFocus();

            cSecurityCode.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String str = s.toString().trim();

                    // Only a non-empty trimmed code lights up the button; the click handler
                    // applies the same length test.
                    if (str.length() > 0) {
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

            cGetCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mTimer is created further down in this same branch, so by the time a click
                    // can happen it is already set.
                    if (canGetcode) {
                        canGetcode = false;
                        cGetCode.setBackgroundColor(0xCC157EFB);
                        mTimer.start();
                        // countryCode is the area code stored by the last sendSecurityCode call,
                        // which succeeded before this page could open.
                        AccountReq.getverify(PhoneForgotPasswordActivity.this, tmptoken, countryCode, getverifyCallback);
                    }

                }
            });

            cNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String str = cSecurityCode.getText().toString().trim();
                    if (str.length() > 0) {
                        // reqVerifyCode_ion rechecks that the phone and code fields are non-empty
                        // before it sends anything.
                        reqVerifyCode_ion();
                    }
                }
            });

            // 设置有效时间
            mTimer = new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Whole seconds left, rounded down: 59,400 ms remaining shows as "59 "
                    // followed by the localised suffix.
                    long x = millisUntilFinished / 1000;
                    String s2 = PhoneForgotPasswordActivity.this.getResources().getString(R.string.register_receive_sms_msg_right);
                    String ss = x + " " + s2;
                    cGetCode.setText(ss);
                }

                @Override
                public void onFinish() {
                    // Fires only when the full 60 s runs out. cancel() does not call onFinish, so
                    // closing the page mid-countdown leaves canGetcode false.
                    canGetcode = true;
                    // Restores the full-alpha version of the blue that the click set at reduced
                    // alpha (0xCC) while counting.
                    cGetCode.setBackgroundColor(0xFF157EFB);
                    cGetCode.setText(R.string.forgot_password_get_code_again);
                }
            };

        } else {
            // Close branch: nulling cSecurityCodeView is what lets onKeyDown and the next call
            // treat the page as closed.
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            cSecurityCodeView.setAnimation(anim);
            anim.startNow();
            rootView.removeView(cSecurityCodeView);
            cSecurityCodeView = null;
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    /**
     * Handles the SMS-code request made from the security-code page. Status code 0 means sent; any
     * other code shows the server's errmemo.
     */
    BaseReqCallback<BaseWrap>   getverifyCallback = new BaseReqCallback<BaseWrap>() {
        @Override
        public Class getWrapClass() {
            return BaseWrap.class;
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
        }

        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            if (wrap == null || wrap.jmStatus == null) {
                return;
            }
            if (wrap.jmStatus.code == 0) {
                Toast.makeText(PhoneForgotPasswordActivity.this, R.string.app_verify_code_sent, Toast.LENGTH_SHORT).show();
            } else {
                String errmemo = wrap.jmStatus.errmemo;
                // A null errmemo is shown as the text "null", because string concatenation turns
                // null into "null".
                Toast.makeText(PhoneForgotPasswordActivity.this, "" + errmemo, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);
            Toast.makeText(PhoneForgotPasswordActivity.this, R.string.app_request_failed, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Checks the SMS code entered on the overlay against the server, using tmptoken; empty phone
     * or code fields return before the waiting dialog is shown.
     */
    private void reqVerifyCode_ion() {
        String mobilephone = phoneNumber.getText().toString().trim();

        if (TextUtils.isEmpty(mobilephone))
            return;
        String verifycode = cSecurityCode.getText().toString().trim();
        if (TextUtils.isEmpty(verifycode))
            return;
        JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
        AccountReq.checkverify(this, tmptoken, verifycode, new BaseReqCallback<BaseWrap>() {
            @Override
            public Class getWrapClass() {
                return BaseWrap.class;
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                // Dismisses the waiting dialog on completion, so the result handling in onSuccess
                // runs after the dialog is closed.
                DialogUtil.dismissDialog();
            }

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap == null || wrap.jmStatus == null) {
                    return;
                }
                JMStatus status = wrap.jmStatus;
                int errcode = wrap.jmStatus.code;
                String errmemo = wrap.jmStatus.errmemo;
                doVerifyCodeSuccess(status, errcode, errmemo);
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
            }
        });
    }

    /**
     * Status code 0 opens the reset-password overlay on top of the security-code page; any other
     * code shows the server message in an alert.
     */
    private void doVerifyCodeSuccess(JMStatus status, int errcode, String errmemo) {
        if (status.code == 0) {
            resetPassword();
        } else {
            String s = errmemo;
            // Quotes are stripped only when errcode is positive: errcode 3 with errmemo
            // "\"expired\"" shows expired. With errcode 0 or below, the text is shown unchanged.
            if (errcode > 0 && errmemo != null) {
                s = errmemo.replaceAll("\"", "");
            }
            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(PhoneForgotPasswordActivity.this);
            builder.setMessage(s).setPositiveButton(R.string.login_ok, null).show();
        }
    }

    /**
     * Area code captured by sendSecurityCode and reused by the security-code page's getverify
     * request; null before the first send.
     */
    private String countryCode;

    /**
     * Sends phone, area code and captcha to MobileReq.resetreq with tmptoken. isStartActivity
     * decides whether a success opens the security-code page.
     */
    public void sendSecurityCode(final boolean isStartActivity) {
        String mobilephone = phoneNumber.getText().toString().trim();

        if (TextUtils.isEmpty(mobilephone))
            return;

        String ccode = areaCode.getText().toString().trim();

        // Stored before the captcha check below, so countryCode updates even when the send is
        // abandoned for an empty captcha.
        countryCode = ccode;

        String scaptcha = captcha.getText().toString().trim();
        if (TextUtils.isEmpty(scaptcha))
            return;

        JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
        MobileReq.resetreq(this, tmptoken, mobilephone, ccode, scaptcha, new BaseReqCallback<BaseWrap>() {

            @Override
            public Class getWrapClass() {
                return BaseWrap.class;
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap == null || wrap.jmStatus == null) {
                    // A missing wrap passes errcode 0 and errmemo null; a wrap without status
                    // passes the wrap's own errcode and errmemo. Either way the error branch runs,
                    // because status is null.
                    doGetVerifyCodeSuccess(isStartActivity, null, wrap == null ? 0 : wrap.errcode, wrap == null ? null : wrap.errmemo);
                } else {
                    doGetVerifyCodeSuccess(isStartActivity, wrap.jmStatus, wrap.jmStatus.code, wrap.jmStatus.errmemo);
                }

            }
        });
    }

    private void doGetVerifyCodeSuccess(final boolean isStartActivity, JMStatus status, int errcode, String errmemo) {
        // Success requires a non-null status with code 0; every other case falls into the error
        // dialog.
        if (status != null && status.code == 0) {
            if (isStartActivity) {
                // Loads a new captcha, since this one has just been submitted, then opens the
                // security-code overlay.
                setImageVerificationCode();
                securityCodePage();
            }
        } else {
            String s = errmemo;
            if (errcode > 0 && errmemo != null) {
                s = errmemo.replaceAll("\"", "");
            }

            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(PhoneForgotPasswordActivity.this);
            builder.setMessage(s).setPositiveButton(R.string.login_ok, null).show();
        }
    }

    // 设置新密码

    private ViewGroup       fResetPasswordView;
    private EditText        password;                               // 密码
    private EditText        againPassword;                          // 重复密码
    private TextView        confirm;                                // 确认修改
    private View            passwordStrength1;
    private View            passwordStrength2;
    private View            passwordStrength3;
    private View            passwordStrength4;
    private TextView        textViewPasswordStrength;
    private View            layoutPasswordStrength;
    private ImageView       imageViewPassowrdIsVisible1;
    private ImageView       imageViewPassowrdIsVisible2;

    /**
     * Toggles the reset-password overlay the same way securityCodePage does. Added after the
     * security-code page, it sits on top, and onKeyDown closes it first.
     */
    public void resetPassword() {
        if (fResetPasswordView == null) {
            LayoutInflater spin = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            fResetPasswordView = (ViewGroup) spin.inflate(R.layout.reset_password_layout, rootView, false);
            fResetPasswordView.setClickable(true);

            Toolbar configToolbar = (Toolbar) fResetPasswordView.findViewById(R.id.toolbar_actionbar);
            configToolbar.setTitle(R.string.forgot_password_title);
            configToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            configToolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    resetPassword();
                }
            });

            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            fResetPasswordView.setAnimation(anim);
            // Adding to rootView after the security-code view puts this page above it in drawing
            // order.
            rootView.addView(fResetPasswordView);
            anim.startNow();

            password = (EditText) fResetPasswordView.findViewById(R.id.et_line_two);
            againPassword = (EditText) fResetPasswordView.findViewById(R.id.et_line_three);
            confirm = (TextView) fResetPasswordView.findViewById(R.id.tv_confirm);
            passwordStrength1 = fResetPasswordView.findViewById(R.id.password_strength_1);
            passwordStrength2 = fResetPasswordView.findViewById(R.id.password_strength_2);
            passwordStrength3 = fResetPasswordView.findViewById(R.id.password_strength_3);
            passwordStrength4 = fResetPasswordView.findViewById(R.id.password_strength_4);
            textViewPasswordStrength = (TextView) fResetPasswordView.findViewById(R.id.textView_password_strength);
            layoutPasswordStrength = fResetPasswordView.findViewById(R.id.layout_password_strength);
            imageViewPassowrdIsVisible1 = (ImageView) fResetPasswordView.findViewById(R.id.imageView_passowrd_is_visible_1);
            imageViewPassowrdIsVisible2 = (ImageView) fResetPasswordView.findViewById(R.id.imageView_passowrd_is_visible_2);

            password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus does nothing. Losing focus with text present runs
                    // checkPassword early, so the toasts and strength bar show before Confirm is
                    // tapped.
                    if (hasFocus) {

                    } else {
                        if (password.getText().toString().length() > 0) {
                            checkPassword(password.getText().toString());
                        }
                    }
                }
            });

            imageViewPassowrdIsVisible1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches between exactly TEXT|PASSWORD and TEXT|VISIBLE_PASSWORD; an input
                    // type with any other flags matches neither branch and stays as it is.
                    if (password.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        imageViewPassowrdIsVisible1.setImageResource(R.drawable.password_visible_icon);
                    } else if (password.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        imageViewPassowrdIsVisible1.setImageResource(R.drawable.password_not_visible_icon);
                    }
                    Editable ea = password.getText();
                    password.setSelection(ea.length());//将光标移至文字末尾
                }
            });

            imageViewPassowrdIsVisible2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (againPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                        againPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        imageViewPassowrdIsVisible2.setImageResource(R.drawable.password_visible_icon);
                    } else if (againPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                        againPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        imageViewPassowrdIsVisible2.setImageResource(R.drawable.password_not_visible_icon);
                    }
                    Editable ea = againPassword.getText();
                    againPassword.setSelection(ea.length());//将光标移至文字末尾
                }
            });

            // One watcher serves both fields and always scores the first field, so editing the
            // repeat field also refreshes the strength display.
            password.addTextChangedListener(watcher);
            againPassword.addTextChangedListener(watcher);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String p1 = password.getText().toString();
                    String p2 = againPassword.getText().toString();
                    // Order of checks: both fields non-empty, then checkPassword (which shows its
                    // own toast on failure), then equality, and only then the reset request.
                    if (p1.length() > 0 && p2.length() > 0) {
                        if (checkPassword(p1)) {
                            if (p1.equals(p2)) {
                                reqResetPasswd(p1);
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.forgot_password_not_match, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });

        } else {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            fResetPasswordView.setAnimation(anim);
            anim.startNow();
            rootView.removeView(fResetPasswordView);
            fResetPasswordView = null;
        }
    }

    /**
     * Returns true only if the password neither starts nor ends with a space and passwordStrength
     * accepts it. Each failure shows a toast explaining why.
     */
    private boolean checkPassword(String password) {
        boolean result = false;

        // indexOf and lastIndexOf catch a space only at the ends: "ab cd12" passes this test,
        // while " abc123" and "abc123 " fail. An empty string also fails, since -1 equals length -
        // 1.
        if (password.indexOf(" ") != 0 && password.lastIndexOf(" ") != password.length() - 1) {
            if (!passwordStrength(password)) {
                String s = getString(R.string.forgot_password_new_password_msg1) + getString(R.string.forgot_password_new_password_msg2);
                Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
            } else {
                result = true;
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.forgot_password_can_not_have_spaces, Toast.LENGTH_LONG).show();
        }
        return result;
    }

    /**
     * Scores the password, updates the four bars and the label, and returns false for passwords
     * under six characters or a score of 0.
     */
    private boolean passwordStrength(String password) {
        boolean result = true;
        // Short input hides the strength layout and returns before the bars are reset.
        if (StringUtils.isEmpty(password) || password.length() < 6) {
            result = false;
            layoutPasswordStrength.setVisibility(View.GONE);
            return result;
        }
        char[] chars = password.toCharArray();
        boolean num = false;
        boolean upp = false;
        boolean low = false;
        boolean oth = false;
        // Each character falls into exactly one class: ASCII digit, ASCII upper case, ASCII lower
        // case, or other (spaces, punctuation and non-ASCII letters).
        for (char c : chars) {
            String s = "" + c;
            if ("0123456789".contains(s)) {
                num = true;
            } else if ("ABCDEFGHIJKLIMNOPQRSTUVWXYZ".contains(s)) {
                upp = true;
            } else if ("abcdefghijklmnopqrstuvwxyz".contains(s)) {
                low = true;
            } else {
                oth = true;
            }
        }

        int score = 0;
        int ctype = 0;
        if (num) {
            ctype += 1;
        }
        if (upp) {
            ctype += 1;
        }
        if (low) {
            ctype += 1;
        }
        if (oth) {
            ctype += 1;
        }
        // One class scores 0, so single-class passwords such as "abcdefgh" are rejected. Two,
        // three and four classes score 10, 20 and 30.
        switch (ctype) {
        case 0:
            score += 0;
            break;
        case 1:
            score += 0;
            break;
        case 2:
            score += 10;
            break;
        case 3:
            score += 20;
            break;
        case 4:
            score += 30;
            break;

        default:
            break;
        }

        // Length bonus applies only if the classes scored: 6 chars +10, 7 chars +20, 8 or more
        // +30. "abc123" gives 10+10=20; "Abc12345" gives 20+30=50.
        if (score > 0) {
            layoutPasswordStrength.setVisibility(View.VISIBLE);
            switch (password.length()) {
            case 6:
                score += 10;
                break;
            case 7:
                score += 20;
                break;

            default:
                score += 30;
                break;
            }
        } else {
            layoutPasswordStrength.setVisibility(View.GONE);
        }

        // Clears all bars first, so a score drop does not leave bars colored from the previous
        // edit.
        passwordStrength1.setBackgroundColor(0xFFF1F1F1);
        passwordStrength2.setBackgroundColor(0xFFF1F1F1);
        passwordStrength3.setBackgroundColor(0xFFF1F1F1);
        passwordStrength4.setBackgroundColor(0xFFF1F1F1);

        // Reachable scores are 0 and 20 to 60 in steps of 10, and each has a case. Only 0 sets
        // result to false, so every listed nonzero score passes. 20 fills one bar, 30 two, 40 and
        // 50 three, 60 all four.
        switch (score) {
        case 0:
            result = false;
            break;
        case 20:
            textViewPasswordStrength.setText(R.string.forgot_password_password_strength_weak);
            textViewPasswordStrength.setTextColor(getResources().getColor(R.color.password_strength_weak));
            passwordStrength1.setBackgroundColor(getResources().getColor(R.color.password_strength_weak));
            break;
        case 30:
            textViewPasswordStrength.setText(R.string.forgot_password_password_strength_in);
            textViewPasswordStrength.setTextColor(getResources().getColor(R.color.password_strength_in));
            passwordStrength1.setBackgroundColor(getResources().getColor(R.color.password_strength_in));
            passwordStrength2.setBackgroundColor(getResources().getColor(R.color.password_strength_in));
            break;
        case 40:
        case 50:
            textViewPasswordStrength.setText(R.string.forgot_password_password_strength_strong);
            textViewPasswordStrength.setTextColor(getResources().getColor(R.color.password_strength_strong));
            passwordStrength1.setBackgroundColor(getResources().getColor(R.color.password_strength_strong));
            passwordStrength2.setBackgroundColor(getResources().getColor(R.color.password_strength_strong));
            passwordStrength3.setBackgroundColor(getResources().getColor(R.color.password_strength_strong));
            break;
        case 60:
            textViewPasswordStrength.setText(R.string.forgot_password_password_strength_super);
            textViewPasswordStrength.setTextColor(getResources().getColor(R.color.password_strength_super));
            passwordStrength1.setBackgroundColor(getResources().getColor(R.color.password_strength_super));
            passwordStrength2.setBackgroundColor(getResources().getColor(R.color.password_strength_super));
            passwordStrength3.setBackgroundColor(getResources().getColor(R.color.password_strength_super));
            passwordStrength4.setBackgroundColor(getResources().getColor(R.color.password_strength_super));
            break;

        default:
            break;
        }
        return result;
    }

    /**
     * Attached to both password fields. It rescores the first field and lights Confirm only when
     * both fields are non-empty.
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String p1 = password.getText().toString();
            String p2 = againPassword.getText().toString();
            passwordStrength(p1);
            if (p1.length() > 0 && p2.length() > 0) {
                confirm.setTextColor(0xFF7D0000);
                confirm.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
            } else {
                confirm.setTextColor(0xFF999999);
                confirm.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Sends the new password with tmptoken. Status code 0 shows a success dialog whose button
     * finishes the activity; any other code shows errmemo, where null is displayed as "null".
     */
    private void reqResetPasswd(String passwd) {
        JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
        AccountReq.resetpwd(this, tmptoken, passwd, new BaseReqCallback<BaseWrap>() {

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap == null || wrap.jmStatus == null) {
                    return;
                }
                if (wrap.jmStatus.code == 0) {
                    // The activity finishes only when the user taps the button; leaving the dialog
                    // any other way keeps the screen open.
                    new AlertDialogPro.Builder(PhoneForgotPasswordActivity.this).setMessage(R.string.forgot_password_passwrod_sucess_msg).setPositiveButton(R.string.app_iknow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
                } else {
                    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(PhoneForgotPasswordActivity.this);
                    builder.setMessage("" + wrap.jmStatus.errmemo).setPositiveButton(R.string.login_ok, null).show();
                }
            }

            @Override
            public Class getWrapClass() {
                return BaseWrap.class;
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }
        });
    }

    /**
     * Back closes the reset page first, then the security-code page. Only when neither is open
     * does the default handling run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fResetPasswordView != null) {
                resetPassword();
                return true;
            }
            if (cSecurityCodeView != null) {
                securityCodePage();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so onTick and onFinish cannot update cGetCode after the activity is
        // destroyed.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the country picker's RESULT_OK is handled. data is read without a null check, so that
        // result must carry a "JMCountry" extra.
        if (requestCode == XUtil.REQUEST_SELECT_COUNTRY && resultCode == RESULT_OK) {
            JMCountry country = (JMCountry) data.getSerializableExtra("JMCountry");
            // Updates the visible name and code only; the country field that the area-code lookup
            // sets is left as it was.
            countryName.setText(country.name);
            areaCode.setText(country.code);
        }
    }
}

/*
 * Runs the password recovery screen in one of two modes, chosen by the boolean extra read in
 * onCreate: a phone mode that requests an SMS code, verifies it and then sets a new password, and
 * an email mode that asks the server to send a recovery email. The phone steps are overlay views
 * inflated into rootView, one above the other, and securityCodePage, resetPassword and
 * showEmailPage each toggle their overlay, adding it when its field is null and removing it
 * otherwise. Data moves forward through shared fields: phoneNumber and areaCode from the first
 * screen are read again by later requests, and the token saved after verification is sent with the
 * reset. Each network call shows a JWDialog that its onCompleted callback dismisses, and the
 * result handlers choose the next step from the returned status code.
 */
package com.synetix.joywok.login.forgotpassword;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMCountry;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.ForgetPwWrap;
import com.synetix.joywok.entity.net.wrap.MobileVerifyResultWrap;
import com.synetix.joywok.events.SwitchAccountEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.AccountReq;
import com.synetix.joywok.net.MobileReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.tools.PinYinConverter;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.view.ResizeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;

/**
 * The overlay fields cSecurityCodeView, fResetPasswordView and emailPage also serve as open or
 * closed flags: non-null means the overlay is attached to rootView, and onKeyDown and the toggle
 * methods rely on that.
 */
public class ForgotPasswordActivity extends BaseActionBarActivity {

    private TextView forgotPasswordMsg;
    private TextView registered;
    private View layoutTop;
    private TextView countryTitle;
    private TextView countryName;
    private TextView rightArrow;
    private EditText areaCode;
    private EditText phoneNumber;
    private ResizeLayout rootView;
    private View selectedCountry;
    private ViewGroup fResetPasswordView;
    private ViewGroup cSecurityCodeView;
    private TextView rPhoneNumber;
    private EditText password;
    private EditText againPassword;
    private TextView confirm;
    private TextView cPhoneTitle;
    private TextView cPhoneNumber;
    private TextView cCountdown;
    private EditText cSecurityCode;
    private TextView cNext;
    private TextView toolbar;
    /**
     * Built in initCountryData before init runs, with "500" entries skipped and sorted by pinyin.
     * The area code focus listener searches it.
     */
    private ArrayList<JMUser> users;
    private PinYinConverter converter;
    /**
     * Assigned only by the area code focus lookup, and set to null when the lookup misses.
     */
    private JMUser country;
    /**
     * Set from the verify-code response with every double quote removed, then passed to the reset
     * request. It stays null until a response carries a token.
     */
    private String token;
    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    /**
     * Read from the intent before init runs, because init and the resize listener both branch on
     * it.
     */
    private boolean isEmailForgotPassword = false;
    private EditText etEmail;

    /**
     * The resize listener's last guess about whether the soft keyboard is showing. While it is
     * true, onKeyDown leaves the phone overlays open.
     */
    private boolean isKeyup = false;

    /**
     * Guesses the keyboard state from rootView's height change alone and recolors the header
     * through keyboard().
     */
    LoginActivity.OnResizeListener listener = new LoginActivity.OnResizeListener() {
        @Override
        public void OnResize(int w, int h, int oldw, int oldh) {

            // Only a height growth of more than 230 counts as the keyboard closing. For example,
            // oldh 1000 to h 1300 is an increase of 300, so the header goes back to the primary
            // color. Any other change, including a shrink or a growth of 230 or less, is treated
            // as the keyboard opening.
            if ((h > oldh) && (h - oldh) > 230) {
                keyboard(false);
                isKeyup = false;

                if (isEmailForgotPassword) {
                    // In email mode, init gives selectedCountry the primary background, so it must
                    // follow the header's color here and below.
                    selectedCountry.setBackgroundResource(R.color.colorPrimary);
                }
            } else {

                keyboard(true);
                isKeyup = true;

                if (isEmailForgotPassword) {
                    selectedCountry.setBackgroundColor(Color.WHITE);
                }
            }
        }
    };
    /**
     * Created each time the security code overlay opens. It is cancelled and cleared when that
     * overlay closes or when the activity is destroyed.
     */
    private CountDownTimer mTimer = null;
    /**
     * A span used only for styling, laid over the seconds count in the countdown text. Its click
     * does nothing, so only its color and the missing underline are visible.
     */
    ClickableSpan click2 = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false); // 去掉下划线
            ds.clearShadowLayer();
            ds.setColor(0xffd94334); //设置文字颜色
        }
    };

    /**
     * Shared by both password fields, so an edit to either one rechecks both. The confirm button
     * looks enabled only when each trimmed value is non-empty. resetPassword installs it after it
     * has found password, againPassword and confirm.
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String p1 = password.getText().toString().trim();
            String p2 = againPassword.getText().toString().trim();

            if (p1.length() > 0 && p2.length() > 0) {
                confirm.setTextColor(0xff7d0000);
                confirm.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
            } else {
                confirm.setTextColor(0xff999999);
                confirm.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Order matters here: the country list and the mode flag must be ready before init, which
     * reads the flag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        rootView = (ResizeLayout) findViewById(R.id.root_view);
        rootView.setOnResizeListener(listener);
        isEmailForgotPassword = getIntent().getBooleanExtra("isEmailForgotPassword", false);
        initCountryData();
        init();
    }


    /**
     * Binds the first screen's views and wires their listeners. In email mode it then hides the
     * phone inputs and shows the email field, reusing the same next button.
     */
    public void init() {
        forgotPasswordMsg = (TextView) findViewById(R.id.tv_forgot_password_msg);
        registered = (TextView) findViewById(R.id.tv_login);
        layoutTop = findViewById(R.id.layout_top);
        countryTitle = (TextView) findViewById(R.id.tv_country_title);
        countryName = (TextView) findViewById(R.id.tv_country_name);
        rightArrow = (TextView) findViewById(R.id.tv_right_arrow);
        areaCode = (EditText) findViewById(R.id.et_area_code);
        phoneNumber = (EditText) findViewById(R.id.et_phone_number);
        selectedCountry = findViewById(R.id.selected_country);

        // When focus leaves the area code field, the trimmed text is matched exactly against
        // users[i].id. country is set to the result, so a miss leaves it null and shows the toast. Ids
        // repeat in the list (for example "1" and "61" appear more than once), so the first match
        // in pinyin-sorted order wins. "500" entries are dropped in initCountryData, so typing 500
        // never matches.
        this.areaCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    //点击其它按钮，验证用户输入区号是否匹配
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String str = areaCode.getText().toString().trim();
                            JMUser found = null;
                            for (JMUser user : users) {
                                if (user.id.equals(str)) {
                                    found = user;
                                    break;
                                }
                            }
                            final JMUser match = found;

                            ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    country = match;
                                    if (match != null) {
                                        countryName.setText(match.name);
                                        // Writing back the matched id removes any spaces the user
                                        // typed around the code.
                                        areaCode.setText(match.id);
                                    } else {
                                        Toast.makeText(getApplicationContext(), R.string.register_no_area,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }).start();

                }

            }
        });

        // The next button. Email mode sends the recovery email and asks for the email page on
        // success. Phone mode requests an SMS code only when the phone number is non-empty, and
        // sendSecurityCode also requires an area code.
        registered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isEmailForgotPassword) {
                    sendForgotPasswordEmail(true);
                } else {
                    String str = phoneNumber.getText().toString().trim();

                    String code = areaCode.getText().toString().trim();

                    if (str.length() > 0) {
                        sendSecurityCode(true);
                    }
                }
            }
        });

        // Shows the next button as enabled only while the trimmed phone number is non-empty.
        // Nothing stops a click in the greyed state; the click handler does its own check.
        phoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString().trim();

                if (str.length() > 0) {
                    registered.setTextColor(0xff7d0000);
                    registered.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                } else {
                    registered.setTextColor(0xff999999);
                    registered.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The picker's choice comes back through onActivityResult.
        this.selectedCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XUtil.startSelectCountry(ForgotPasswordActivity.this);
            }
        });

        //如果是Email忘记密码
        if (isEmailForgotPassword) {
            ((TextView) findViewById(R.id.my_toobar)).setText(R.string.forgot_password_email_page_title);

            forgotPasswordMsg.setText(R.string.forgot_password_hint_set_your_email);
            phoneNumber.setVisibility(View.GONE);
            areaCode.setVisibility(View.GONE);

            // In email mode, the country row becomes a colored banner: its click listener is
            // removed so the picker cannot open. layout_bottom is set to INVISIBLE, which keeps
            // its layout space, unlike GONE.
            selectedCountry.setBackgroundResource(R.color.colorPrimary);
            selectedCountry.setOnClickListener(null);
            findViewById(R.id.layout_bottom).setVisibility(View.INVISIBLE);

            etEmail = (EditText) findViewById(R.id.et_email);
            etEmail.setVisibility(View.VISIBLE);
            // Drives the same next button look from the email text, because the phone watcher is
            // never triggered once the phone field is hidden.
            etEmail.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String str = s.toString().trim();

                    if (str.length() > 0) {
                        registered.setTextColor(0xff7d0000);
                        registered.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                    } else {
                        registered.setTextColor(0xff999999);
                        registered.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    /**
     * Non-null while the email confirmation overlay is attached to rootView.
     */
    ViewGroup emailPage;

    /**
     * Toggles the email confirmation overlay. Opening it hides the keyboard, fades the page in
     * over the form and wires its open-mail and resend buttons. Calling it again fades it out and
     * detaches it.
     */
    public void showEmailPage() {
        if (emailPage == null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); //强制隐藏键盘
            }

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            emailPage = (ViewGroup) inflater.inflate(R.layout.activity_email_layout, null);
            // A clickable view consumes touches, so taps on the overlay do not reach the form
            // underneath. The phone overlays do the same.
            emailPage.setClickable(true);
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            emailPage.setAnimation(anim);
            rootView.addView(emailPage);
            anim.startNow();

            emailPage.findViewById(R.id.tv_open_email).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // startActivity throws when no activity matches that component. The catch
                    // prints the error and leaves the user on the page.
                    try {
                        Intent mIntent = new Intent();
                        ComponentName comp = new ComponentName("com.android.email", "com.android.email.activity.Welcome");
                        mIntent.setComponent(comp);
                        mIntent.setAction("android.intent.action.MAIN");
                        startActivity(mIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            //设置email文字
            ((TextView) emailPage.findViewById(R.id.email_msg)).setText(R.string.email_page_forgot_password_msg1);
            ((TextView) emailPage.findViewById(R.id.email_msg2)).setText(R.string.email_page_forgot_password_msg2);
            TextView tvEmail = (TextView) emailPage.findViewById(R.id.tv_email);
            // Shows the trimmed address that was just submitted.
            tvEmail.setText(etEmail.getText().toString().trim());

            //设置重新发送email的逻辑
            emailPage.findViewById(R.id.replay_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes false so that a successful resend only shows a toast. Passing true
                    // would call showEmailPage, which closes the page because emailPage is already
                    // set.
                    sendForgotPasswordEmail(false);
                }
            });
        } else {
            // Closing branch: the overlay is detached right after the fade-out starts, and the
            // field is cleared so the next call opens a fresh page.
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            emailPage.setAnimation(anim);
            anim.startNow();
            rootView.removeView(emailPage);
            emailPage = null;
        }
    }

    /**
     * 发送Email
     * @param isSwitchPage 表示是否需要跳转Email的页面
     */
    private void sendForgotPasswordEmail(final boolean isSwitchPage) {
        // An empty trimmed address returns before the wait dialog is shown, so no dialog is left
        // open.
        String email = this.etEmail.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            return;
        }
        JWDialog.showDialog(ForgotPasswordActivity.this, 0, ForgotPasswordActivity.this.getResources().getString(R.string.email_send));

        // Success hands the response to doSendEmailBack. Failure shows a generic "Error" toast.
        // onCompleted dismisses the wait dialog in either case.
        RequestCallback<ForgetPwWrap> reqCallback = new BaseReqCallback<ForgetPwWrap>() {
            @Override
            public void onSuccess(BaseWrap pResult) {
                doSendEmailBack((ForgetPwWrap) pResult, isSwitchPage);
            }

            @Override
            public void onFailed(String emsg) {
                super.onFailed(emsg);
                Toast.makeText(ForgotPasswordActivity.this.getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public Class<ForgetPwWrap> getWrapClass() {
                return ForgetPwWrap.class;
            }

            @Override
            public void onCompleted() {
                JWDialog.dismissDialog(null);
            }
        };
        AccountReq.forgetPw(ForgotPasswordActivity.this, email, reqCallback);

    }

    /**
     * A status code of 0 shows a success toast and, when isSwitchPage is true, opens the email
     * page. Four specific codes each get a dialog with their own string resources. Any other code
     * shows the number and the server's errmemo. A missing wrap or status is only logged.
     */
    private void doSendEmailBack(ForgetPwWrap respWrap, boolean isSwitchPage) {
        if (respWrap != null && respWrap.jmStatus != null) {
            JMStatus status = respWrap.jmStatus;
            if (status.code == 0) {
                Toast.makeText(getApplicationContext(), R.string.app_email_send_success, Toast.LENGTH_SHORT).show();
                if (isSwitchPage) {
                    showEmailPage();
                }
            } else if (status.code == 80001) {
                new AlertDialogPro.Builder(this).setTitle("OH,NO!!").setMessage(R.string.email_send_error_80001).setPositiveButton(R.string.app_iknow, null).show();
            } else if (status.code == 80002) {
                new AlertDialogPro.Builder(this).setTitle(R.string.email_send_error_friend).setMessage(R.string.email_send_error_80002).setPositiveButton(R.string.app_iknow, null).show();
            } else if (status.code == 20302) {
                new AlertDialogPro.Builder(this).setTitle(R.string.email_prompt).setMessage(R.string.email_registered).setPositiveButton(R.string.app_iknow, null).show();
            } else if (status.code == 20303) {
                new AlertDialogPro.Builder(this).setTitle("OH,NO!!").setMessage(R.string.email_send_error_20303).setPositiveButton(R.string.app_iknow, null).show();
            } else {
                new AlertDialogPro.Builder(this).setTitle("Error:" + status.code).setMessage(status.errmemo).setPositiveButton(R.string.app_iknow, null).show();
            }
        } else {
            Lg.e("ForgotPasswordActivity/doSendEmailBack/error...");
        }
    }

    /**
     * Pairs each entry of the code string with the entry at the same index in the
     * registered_country_list resource, skips code "500" and sorts the result by pinyin.
     */
    public void initCountryData() {
        users = new ArrayList<>();
        converter = PinYinConverter.shareConverter(this);
        // The i-th '#'-separated value pairs with the i-th name of the resource list.
        String countryCode = "93#355#213#684#376#244#672#1869#54#374#61#43#994#226#973#1246#880#375#32#501#229#1441#1242#975#267#591#387#47#55#246#673#359#226#257#855#237#1#238#1345#236#235#56#86#61#61#57#269#242#243#682#506#225#385#53#357#420#45#253#1767#1809#593#20#503#240#291#372#251#500#298#679#358#33#594#689#33#389#241#220#995#49#233#350#44#30#299#1473#590#1671#502#224#245#592#509#61#504#852#36#354#91#62#98#964#353#972#972#39#1876#81#962#7#254#686#850#82#965#996#856#371#961#423#231#218#266#370#352#853#261#265#60#960#223#356#692#596#222#230#262#52#691#377#373#212#976#1664#258#95#264#674#977#31#599#687#64#505#227#234#683#672#1670#47#968#92#680#507#675#595#51#63#872#48#351#1787#974#262#40#7#250#500#1869#1758#1784#685#378#239#966#221#248#232#65#386#421#252#27#34#94#290#508#249#597#47#268#46#41#963#886#992#255#66#228#690#676#1868#216#90#993#1649#688#256#380#971#1#1#598#998#678#379#58#84#1284#1340#681#210#967#260#263";
        String countryName = getResources().getString(R.string.registered_country_list);
        String[] code = countryCode.split("#");
        String[] name = countryName.split("#");

        // The loop bound comes from code.length, so the name list must have at least as many
        // '#'-separated entries as the code list. Any extra names are ignored.
        for (int i = 0; i < code.length; ++i) {
            String cname = name[i];
            String ccode = code[i];
            JMUser user = new JMUser();
            user.name = cname;
            user.id = ccode;
            if (user.id.equals("500")) {
                continue;
            } else {
                users.add(user);
            }
        }

        // Collections.sort is stable, so entries whose pinyin is equal keep their order from the
        // list. The pinyin is computed again on every comparison.
        Collections.sort(users, new Comparator<JMUser>() {
            @Override
            public int compare(JMUser lhs, JMUser rhs) {
                String namel = converter.getFullPinyin(lhs.name).toUpperCase();
                String namer = converter.getFullPinyin(rhs.name).toUpperCase();
                return namel.compareTo(namer);
            }
        });
    }

    /**
     * When the keyboard is up, the header is white with dark text and the jt arrow. When it is
     * down, the header has the primary color, white text and right_arrow.
     */
    public void keyboard(boolean isUP) {
        if (isUP) {
            layoutTop.setBackgroundColor(Color.WHITE);
            countryTitle.setTextColor(0xff494949);
            countryName.setTextColor(0xff494949);
            rightArrow.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.jt, 0);
        } else {
            layoutTop.setBackgroundResource(R.color.colorPrimary);
            countryTitle.setTextColor(0xffffffff);
            countryName.setTextColor(0xffffffff);
            rightArrow.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_arrow, 0);
        }
    }

    /**
     * Toggles the SMS code overlay. It is opened after a successful code request and closed by its
     * toolbar back arrow or by the back key. Opening starts a 60 second countdown, and closing
     * cancels it.
     */
    public void securityCodePage() {
        if (cSecurityCodeView == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cSecurityCodeView = (ViewGroup) inflater.inflate(R.layout.security_code, null);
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
            cCountdown = (TextView) cSecurityCodeView.findViewById(R.id.tv_countdown);
            cSecurityCode = (EditText) cSecurityCodeView.findViewById(R.id.tv_security_code);
            cNext = (TextView) cSecurityCodeView.findViewById(R.id.tv_login);

            cPhoneTitle.setTextColor(0xff999999);
            cPhoneNumber.setTextColor(0xff999999);
            // Copies the phone number as typed, without trimming. The requests use the trimmed
            // value.
            cPhoneNumber.setText(phoneNumber.getText().toString());
            cSecurityCode.requestFocus();
            cSecurityCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String str = s.toString().trim();

                    if (str.length() > 0) {
                        cNext.setTextColor(0xff7d0000);
                        cNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                    } else {
                        cNext.setTextColor(0xff999999);
                        cNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            cNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String str = cSecurityCode.getText().toString().trim();

                    if (str.length() > 0) {
                        reqVerifyCode_ion();
                    }
                }
            });

            // A 60 second countdown with a one second tick, after which the user can ask for a new
            // code.
            mTimer = new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division drops the fraction: 42,700 ms left gives 42, which is shown
                    // as s1 + " 42 " + s2.
                    long x = millisUntilFinished / 1000;

                    String s1 = getResources().getString(R.string.register_receive_sms_msg_left);
                    String s2 = getResources().getString(R.string.register_receive_sms_msg_right);
                    String s3 = " " + x + " ";
                    String ss = s1 + s3 + s2;

                    SpannableStringBuilder builder2 = new SpannableStringBuilder(ss);
                    // The span covers s3 including its two spaces. With a 5-character s1 and s3 of
                    // " 42 ", it covers indices 5 to 9.
                    builder2.setSpan(click2, s1.length(), s1.length() + s3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    cCountdown.setText(builder2);
                    // LinkMovementMethod is what lets the ClickableSpan take touches inside the
                    // TextView.
                    cCountdown.setMovementMethod(LinkMovementMethod.getInstance());
                }

                @Override
                public void onFinish() {
                    // Replaces the countdown with a clickable prompt. That prompt opens a menu
                    // whose single item sends a new code and restarts the same timer.
                    cCountdown.setClickable(true);
                    cCountdown.setTextColor(0xff157efb);
                    cCountdown.setText(R.string.register_can_not_receive_security_code);
                    cCountdown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String s = getResources().getString(R.string.register_reacquire_verification_code);
                            String[] menuString = {s};

                            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(ForgotPasswordActivity.this);

                            builder.setItems(menuString, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Passes false because the overlay is already open. With true,
                                    // a successful request would call securityCodePage and close
                                    // it.
                                    sendSecurityCode(false);
                                    cCountdown.setTextColor(0xff999999);
                                    // Removes the listener so the text is not a resend link again
                                    // until the next onFinish.
                                    cCountdown.setOnClickListener(null);
                                    mTimer.start(); // 重新倒计时
                                }
                            });
                            builder.show();
                        }
                    });
                }
            };
            mTimer.start();
        } else {
            // Closing branch: the timer is cancelled as well, so no more ticks write into the
            // detached view.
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
     * Both the trimmed phone number and the entered code must be non-empty. The fields of the
     * response are then unpacked and passed to doVerifyCodeSuccess.
     */
    private void reqVerifyCode_ion() {
        String mobilephone = phoneNumber.getText().toString().trim();
        if (TextUtils.isEmpty(mobilephone)) {
            return;
        }
        String verifycode = cSecurityCode.getText().toString().trim();
        if (TextUtils.isEmpty(verifycode)) {
            return;
        }
        JWDialog.showDialog(ForgotPasswordActivity.this, 0, getResources().getString(R.string.app_waiting));
        MobileReq.verifyCode(this, 1, mobilephone, verifycode, new BaseReqCallback<MobileVerifyResultWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    MobileVerifyResultWrap resultWrap = (MobileVerifyResultWrap) wrap;
                    String tok = resultWrap.token;
                    JMStatus status = resultWrap.jmStatus;
                    int errcode = resultWrap.errcode;
                    String errmemo = resultWrap.errmemo;
                    doVerifyCodeSuccess(tok, status, errcode, errmemo);
                }
            }

            @Override
            public Class getWrapClass() {
                return MobileVerifyResultWrap.class;
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }
        });
    }

    /**
     * The token is saved whenever one arrives, even if the status is not 0. Only status code 0
     * opens the reset page, and a non-zero status shows nothing.
     */
    private void doVerifyCodeSuccess(String tok, JMStatus status, int errcode, String errmemo) {
        if (tok != null) {
            this.token = tok.replaceAll("\"", "");
        }
        if (status != null) {
            if (status.code == 0) {
                resetPassword();
            }
        } else {
            // Double quotes are stripped from errmemo only when errcode is positive. Otherwise
            // errmemo is shown as it is.
            String s = (errcode > 0 && errmemo != null) ? errmemo.replaceAll("\"", "") : errmemo;
            Toast.makeText(ForgotPasswordActivity.this.getApplicationContext(), s, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Requests an SMS code for the trimmed phone number and area code, and returns early if either
     * is empty. isStartActivity decides whether success opens the SMS code overlay.
     */
    public void sendSecurityCode(final boolean isStartActivity) {
        final String mobilephone = phoneNumber.getText().toString().trim();
        if (TextUtils.isEmpty(mobilephone)) {
            return;
        }
        final String countrycode = areaCode.getText().toString().trim();
        if (TextUtils.isEmpty(countrycode)) {
            return;
        }
        JWDialog.showDialog(ForgotPasswordActivity.this, 0, getResources().getString(R.string.app_waiting));
        MobileReq.getVerifyCode(this, 1, mobilephone, countrycode, new BaseReqCallback<BaseWrap>() {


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
                if (wrap != null) {
                    doGetVerifyCodeSuccess(isStartActivity, wrap.jmStatus, wrap.errcode, wrap.errmemo);
                }


            }


        });
    }

    /**
     * Success with isStartActivity false changes nothing on screen. Any status other than 0, or a
     * missing one, shows errmemo as a toast.
     */
    private void doGetVerifyCodeSuccess(boolean isStartActivity, JMStatus status, int errcode, String errmemo) {
        if (status != null && status.code == 0) {
            if (isStartActivity) {
                securityCodePage();
            }
        } else {
            String s = (errcode > 0 && errmemo != null) ? errmemo.replaceAll("\"", "") : errmemo;
            Toast.makeText(ForgotPasswordActivity.this.getApplicationContext(), s, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toggles the new-password overlay, which is added on top of the SMS code overlay after
     * verification succeeds.
     */
    public void resetPassword() {
        if (fResetPasswordView == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            fResetPasswordView = (ViewGroup) inflater.inflate(R.layout.reset_password_layout, null);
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
            rootView.addView(fResetPasswordView);
            anim.startNow();

            rPhoneNumber = (TextView) fResetPasswordView.findViewById(R.id.tv_phone_number);
            password = (EditText) fResetPasswordView.findViewById(R.id.et_line_two);
            againPassword = (EditText) fResetPasswordView.findViewById(R.id.et_line_three);
            confirm = (TextView) fResetPasswordView.findViewById(R.id.tv_confirm);

            // Shown untrimmed, as in the SMS code overlay.
            rPhoneNumber.setText(phoneNumber.getText().toString());
            password.addTextChangedListener(watcher);
            againPassword.addTextChangedListener(watcher);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String p1 = password.getText().toString().trim();
                    String p2 = againPassword.getText().toString().trim();

                    if (p1.length() > 0 && p2.length() > 0) {
                        if (p1.equals(p2)) {
                            // The reset request sends the trimmed phone number and area code from
                            // the first screen together with the token saved at verification.
                            String cCode = areaCode.getText().toString().trim();
                            String mobilephone = phoneNumber.getText().toString().trim();
                            reqResetPasswd(mobilephone, cCode, p1, p2, token);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.forgot_password_not_match, Toast.LENGTH_SHORT).show();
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
     * The equality check is repeated here, so every caller is held to matching passwords before
     * any request is made.
     */
    private void reqResetPasswd(String phoneNum, String countrycode, String passwd, String confirmpwd, String token) {
        if (!passwd.equals(confirmpwd)) return;
        JWDialog.showDialog(ForgotPasswordActivity.this, 0, getResources().getString(R.string.app_waiting));
        MobileReq.resetPasswd(this, 1, phoneNum, countrycode, passwd, token, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap == null) return;
                doResetPasswdBack(wrap.jmStatus, wrap.errcode, wrap.errmemo);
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
     * Only status code 0 counts as success. It shows a long toast, hides the keyboard, posts
     * SwitchAccountEvent and finishes. A non-zero status shows nothing, and a null status shows
     * errmemo.
     */
    private void doResetPasswdBack(JMStatus status, int errcode, String errmemo) {
        if (status != null) {
            if (status.code == 0) {
                Toast.makeText(getApplicationContext(), R.string.forgot_password_sucess_switch_login, Toast.LENGTH_LONG).show();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); //强制隐藏键盘
                }
                EventBus.getDefault().post(new SwitchAccountEvent());
                finish();
            }
        } else {
            String s = (errcode > 0 && errmemo != null) ? errmemo.replaceAll("\"", "") : errmemo;
            Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the topmost overlay first. The email page closes whatever the keyboard state. The
     * reset page is checked before the SMS code page because it was added above it. Both phone
     * overlays stay open while isKeyup is true, and the default back handling runs instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (emailPage != null) {
                showEmailPage();
                return true;
            } else if (fResetPasswordView != null && !isKeyup) {
                resetPassword();
                return true;
            } else if (cSecurityCodeView != null && !isKeyup) {
                securityCodePage();
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a country picker result with RESULT_OK is handled; its extra "JMCountry" fills the
        // name and the area code.
        if (requestCode == XUtil.REQUEST_SELECT_COUNTRY && resultCode == RESULT_OK) {
            // This local country hides the field of the same name, so the field keeps whatever the
            // focus lookup last set.
            JMCountry country = (JMCountry) data.getSerializableExtra("JMCountry");
            countryName.setText(country.name);
            areaCode.setText(country.code);
        }
    }

    /**
     * Cancels the countdown so its callbacks cannot reach views of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Every finish, including the one after a successful reset, ends with the fade transition set
     * right after super.finish().
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }
}

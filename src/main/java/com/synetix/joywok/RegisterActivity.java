/*
 * Runs the sign-up screen in one of two modes, chosen from a boolean extra on the launching
 * intent: registration by email address, or registration by mobile number. The email mode posts
 * the address to the server and, on success, lays a confirmation overlay over the root
 * ResizeLayout. The phone mode is a chain of steps. The user picks an area code from a built-in
 * list sorted by pinyin and requests a verification code. Verifying that code yields a token; the
 * user then checks a team domain, fills team and personal forms, and submits everything with that
 * token. Each overlay is a view inflated into the root layout and removed by calling the same
 * toggle method again, so a null overlay field means that overlay is closed. The team overlay
 * reuses four text fields for two forms: teamPageType records which form is showing, and string
 * fields hold the values of the hidden one.
 */
package com.synetix.joywok;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMCountry;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.MobileVerifyResultWrap;
import com.synetix.joywok.entity.net.wrap.RegisterWrap;
import com.synetix.joywok.events.LoginEvent;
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
import java.util.Hashtable;

import org.greenrobot.eventbus.EventBus;

public class RegisterActivity extends BaseActionBarActivity {

    private EditText areaCode;
    private EditText phoneNumber;
    private TextView switch2Email;
    private TextView loginSignup;

    private ImageView headPhoto;
    private TextView uname;
    private TextView uphone;
    private Button btNext;

    private TextView registered;

    private TextView countryName;
    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    private View layoutTop;
    private TextView createEnterprise;
    private TextView countryTitle;
    private TextView rightArrow;

    /**
     * True when the email layout was loaded in onCreate. The resize listener reads it to decide
     * which header views to restyle.
     */
    private boolean isEmailRegister;
    /**
     * Intent extra key read in onCreate. When the extra is absent, getBooleanExtra falls back to
     * true, so the phone layout appears only when a caller passes false explicitly.
     */
    public static String EMAIL_REGISTER = "EmailRegister";



    private ResizeLayout rootView;

    private TextView toolbar;
    private TextView tNext;//下一步，顶部的查看

    // 邮箱注册
    private TextView tvEtitle;
    private TextView tvEtext;
    /**
     * Email confirmation overlay. It is non-null only while it is attached to rootView, and
     * showEmailPage toggles it on that basis.
     */
    ViewGroup emailPage;
    /**
     * Team overlay holding the domain, team-info and personal-info forms. Non-null means it is
     * showing; onKeyDown checks it first when Back is pressed.
     */
    private ViewGroup teamDomainView;
    /**
     * Verification-code overlay. Non-null means it is showing; securityCodePage adds or removes it
     * depending on this field.
     */
    private ViewGroup cSecurityCodeView;
    private EditText editTextEmail;
    private TextView tvEswitchPhone;
    private TextView tvEloginSignup;
    private TextView tvEregistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default of true means an intent without this extra opens the email form.
        isEmailRegister = getIntent().getBooleanExtra(EMAIL_REGISTER, true);

        // Only the phone branch loads the country list and wires the phone widgets. Fields such as
        // areaCode, layoutTop and toolbar stay null in email mode, and every handler that touches
        // them is reached only from phone views.
        if(isEmailRegister){
            setContentView(R.layout.register_for_email);
            initForEmailRegister();
        }else{
            setContentView(R.layout.activity_register);
            initCountryData();
            init();
        }


        // Both layouts must contain root_view. Overlays are added to it, and its resize callback
        // drives the keyboard-dependent restyling in both modes.
        rootView = (ResizeLayout) findViewById(R.id.root_view);
        rootView.setOnResizeListener(listener);
    }

    //--------------------------email------------------------

    TextWatcher ewatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Restyles the email submit link only while the trimmed text passes
            // InviteActivity.isEmail. Text that fails the check leaves whatever style was last
            // applied.
            String str = s.toString().trim();
            if (InviteActivity.isEmail(str)) {
                if (str.length() > 0) {
                    tvEregistered.setTextColor(0xff7d0000);
                    tvEregistered.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                } else {
                    tvEregistered.setTextColor(0xff999999);
                    tvEregistered.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Binds the email form. The switch-to-phone link is hidden here, and the bottom text gets the
     * same clickable login span that textLogin builds for the phone form.
     */
    public void initForEmailRegister(){
        tvEtitle =  (TextView) findViewById(R.id.my_toobar);
        tvEtext =  (TextView) findViewById(R.id.tv_create_enterprise);
        editTextEmail = (EditText) findViewById(R.id.et_email);
        tvEswitchPhone = (TextView) findViewById(R.id.tv_switch_to_phone);
        tvEloginSignup = (TextView) findViewById(R.id.tv_login_signup);
        tvEregistered = (TextView) findViewById(R.id.tv_login);

        tvEswitchPhone.setVisibility(View.GONE);
        editTextEmail.addTextChangedListener(ewatcher);
        tvEswitchPhone.setOnClickListener(eclickListener);
        textLogin(tvEloginSignup);
        tvEregistered.setOnClickListener(eclickListener);
    }


    View.OnClickListener eclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Starts a fresh RegisterActivity without the EMAIL_REGISTER extra, then finishes this
            // one so that only one register screen stays on the back stack.
            if (v.getId() == R.id.tv_switch_to_phone) {
                    Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                    finish();
            }

            if(v.getId() == R.id.tv_login){
                // Kept in a field because sendEmail and showEmailPage read it later, including the
                // resend that runs after this click handler has returned.
                eemail = editTextEmail.getText().toString();
                // The confirmation dialog opens only for an address that passes the email check.
                // An invalid address makes the click do nothing.
                if(InviteActivity.isEmail(eemail))
                    new AlertDialogPro.Builder(RegisterActivity.this)
                            .setTitle(R.string.email_confirm)
                            .setMessage(getResources().getString(R.string.email_post_msg) + "\n\n" + eemail)
                            .setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editTextEmail.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                                    // Passes true so that a successful reply opens the
                                    // confirmation overlay.
                                    sendEmail(true);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.cancel), null)
                            .show();
            }

        }
    };

    /**
     * Span used on the login part of the sign-up text. Tapping it hides the keyboard, posts
     * SwitchAccountEvent on the default EventBus and closes this screen.
     */
    ClickableSpan click3 = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if(imm != null)
                imm.hideSoftInputFromWindow((RegisterActivity.this).getWindow().getDecorView().getWindowToken(), 0);
            EventBus.getDefault().post(new SwitchAccountEvent());
            finish();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Draws the span without underline or shadow, in a fixed link colour, instead of the
            // theme's default link style.
            ds.setUnderlineText(false);
            ds.clearShadowLayer();
            ds.setColor(0xff157efb);
        }
    };
    /**
     * Email address last submitted. It is sent by sendEmail and displayed on the confirmation
     * overlay.
     */
    private String eemail;
    /**
     * Phone number captured in sendSecurityCode. After a successful registration with a password,
     * it becomes the account in the LoginEvent.
     */
    private String account;
    private TextView cPhoneNumber;
    private TextView cCountdown;
    private EditText cSecurityCode;
    private TextView cNext;
    private EditText teamDomain;
    private TextView domainJoywok;
    private EditText firstLineOne;
    private EditText lastName;
    private EditText lineTwo;
    private EditText lineThree;
    /**
     * Token from a successful code verification, with double quotes removed. checkDomain and
     * createDomain both send it, so verification must finish before either request.
     */
    private String token;
    /**
     * Infers keyboard state from the root view's height. Growth of more than 230 px counts as the
     * keyboard closing: for example, oldh 1000 and h 1300 give a difference of 300, which means
     * down. Any shrink, or growth of 230 or less, counts as up. isKeyup records the result for
     * onKeyDown.
     */
    LoginActivity.OnResizeListener listener = new LoginActivity.OnResizeListener() {
        @Override
        public void OnResize(int w, int h, int oldw, int oldh) {

            // Email mode has none of the phone header views, so it restyles only its title pair
            // and returns early.
            if(isEmailRegister){
                if (h > oldh && h - oldh > 230) {
                    keyUpDown(false);
                    isKeyup = false;
                } else {
                    keyUpDown(true);
                    isKeyup = true;
                }

                return;
            }

            if (h > oldh && h - oldh > 230) {
                keyboard(false);
                isKeyup = false;
            } else {
                keyboard(true);
                isKeyup = true;
            }

        }
    };


    /**
     * Swaps the email header: the toolbar title shows while the keyboard is up, and the larger
     * intro text shows while it is down.
     */
    public void keyUpDown(boolean isup){

        if (isup) {
            tvEtitle.setVisibility(View.VISIBLE);
            tvEtext.setVisibility(View.GONE);
        } else {
            tvEtitle.setVisibility(View.GONE);
            tvEtext.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The flag is true for the first send from the confirm dialog and false for the resend button
     * on the overlay. Because showEmailPage toggles, calling it again while the overlay is open
     * would close the overlay.
     */
    public void sendEmail(boolean open) {
        // The waiting dialog opened here is closed in onCompleted, which covers both success and
        // failure.
        JWDialog.showDialog(this, 0, getResources().getString(R.string.email_sending));
        RequestCallback<RegisterWrap> reqCallback = new BaseReqCallback<RegisterWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                RegisterWrap registerWrap = (RegisterWrap) wrap;
                doRegisterEmailBack(registerWrap,open);
            }

            @Override
            public void onFailed(String msg) {
                // A network failure shows only a generic toast; the form stays as it was so the
                // user can retry.
                super.onFailed(msg);
                Toast.makeText(RegisterActivity.this, R.string.register_error_msg, Toast.LENGTH_LONG).show();
            }

            @Override
            public Class<RegisterWrap> getWrapClass() {
                return RegisterWrap.class;
            }

            @Override
            public void onCompleted() {
                JWDialog.dismissDialog(null);
            }
        };
        // Sends the address held in eemail, not the live text of the field. Text typed after the
        // confirm dialog was accepted is not sent.
        AccountReq.register(this, eemail, reqCallback);
    }

    /**
     * Turns the server status into user feedback. Code 0 is success. 80001, 80002, 20302 and 20303
     * each map to a fixed message resource. Any other code shows the number in the title and the
     * server's errmemo as the message.
     */
    private void doRegisterEmailBack(RegisterWrap registerWrap, boolean openPage) {
        // Without a wrap or status there is nothing to show, so only an error is logged and the
        // user gets no dialog.
        if (registerWrap == null || registerWrap.jmStatus == null) {
            Lg.e("RegisterActivity/doRegisterEmailBack/error...");
            return ;
        }

        JMStatus status = registerWrap.jmStatus;
        if(status.code == 0){
            Toast.makeText(getApplicationContext(),R.string.app_email_send_success,Toast.LENGTH_SHORT).show();

            // Opens the overlay only on the first send. On a resend the overlay is already
            // showing, and a toggle call would remove it.
            if(openPage)
                showEmailPage();

        } else  if(status.code == 80001){
            new AlertDialogPro.Builder(this)
                    .setTitle("OH,NO!!")
                    .setMessage(R.string.email_send_error_80001)
                    .setPositiveButton(R.string.app_iknow, null)
                    .show();
        }else  if(status.code == 80002){

            new AlertDialogPro.Builder(this)
                    .setTitle(R.string.email_send_error_friend)
                    .setMessage(R.string.email_send_error_80002)
                    .setPositiveButton(R.string.app_iknow, null)
                    .show();
        }else  if(status.code == 20302){

            new AlertDialogPro.Builder(this)
                    .setTitle(R.string.email_prompt)
                    .setMessage(R.string.email_registered)
                    .setPositiveButton(R.string.app_iknow, null)
                    .show();
        }else  if(status.code == 20303){
            new AlertDialogPro.Builder(this)
                    .setTitle("OH,NO!!")
                    .setMessage(R.string.email_send_error_20303)
                    .setPositiveButton(R.string.app_iknow, null)
                    .show();

        }else{
            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(this);
            builder.setTitle("Error:" + status.code)
                    .setMessage(status.errmemo)
                    .setPositiveButton(R.string.app_iknow, null)
                    .show();
        }
    }

    /**
     * Toggles the email confirmation overlay: it is added when absent and removed otherwise.
     * onKeyDown calls it to close the overlay on Back.
     */
    public void showEmailPage() {

        if (emailPage == null) {

            // The keyboard is hidden first so that the overlay is not covered and the header
            // resets to its keyboard-down state.
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if(imm != null)
                imm.hideSoftInputFromWindow((RegisterActivity.this).getWindow().getDecorView().getWindowToken(), 0);

            // Inflated with no parent, so the root layout's parameters are applied when it is
            // added to rootView below.
            emailPage = (ViewGroup) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_email_layout, null);

            // Making the overlay clickable stops taps from reaching the form underneath it.
            emailPage.setClickable(true);
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            emailPage.setAnimation(anim);
            rootView.addView(emailPage);
            // The animation is attached before addView and started right after, so the fade-in
            // runs as soon as the view is attached.
            anim.startNow();

            emailPage.findViewById(R.id.tv_open_email).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Launches an explicit component of the platform email app. When that
                            // component is not installed, startActivity throws
                            // ActivityNotFoundException; it is caught and only logged, so the tap
                            // has no visible effect.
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
                    }
            );

            TextView tvEmail = (TextView) emailPage.findViewById(R.id.tv_email);

            tvEmail.setText(eemail);

            emailPage.findViewById(R.id.replay_send).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            // Resends to the same stored address with false, so the open overlay
                            // stays in place.
                            sendEmail(false);

                        }
                    }
            );


        } else {
            // Removal path. The view is detached right after its fade-out animation starts, and
            // the field is cleared so that the next call inflates a new overlay.
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            emailPage.setAnimation(anim);
            anim.startNow();
            rootView.removeView(emailPage);
            emailPage = null;
        }
    }


//-------------------------email----------------------

    private ArrayList<JMUser> users;
    private JMUser country;
    private PinYinConverter converter;

    /**
     * Builds the country list used for area-code lookup. Codes and localized names are split on
     * '#' and paired by index, so the names resource needs at least as many entries as the code
     * table. Otherwise countryNames[i] throws.
     */
    public void initCountryData() {
        users = new ArrayList<JMUser>();
        converter = PinYinConverter.shareConverter(this);
        //begin 各个国家/地区的手机区号和国家名初始化

        String[] countryCode = RegisterActivity.countryCode.split("#");
        String[] countryNames = getResources().getString(R.string.registered_country_list).split("#");

        for (int i = 0; i < countryCode.length; i++) {
            String cname = countryNames[i];
            String ccode = countryCode[i];
            JMUser user = new JMUser();
            user.name = cname;
            user.id = ccode;
            //过滤区号为 500 的条目
            if (!user.id.equals("500")) {
                users.add(user);
            }
        }


        // The comparator converts both names to full pinyin and uppercases them on every
        // comparison, so the order is alphabetical by romanized name and not by code.
        Collections.sort(users, new Comparator<JMUser>() {
            @Override
            public int compare(JMUser lhs, JMUser rhs) {
                String namel = converter.getFullPinyin(lhs.name).toUpperCase();
                String namer = converter.getFullPinyin(rhs.name).toUpperCase();
                return namel.compareTo(namer);
            }
        });
        //end 各个国家/地区的手机区号和国家名初始化
    }

    public void init() {

        // domain is static and outlives each activity instance, so it is reset here to keep a
        // value from an earlier registration out of this one.
        domain = null;

        toolbar = (TextView) findViewById(R.id.my_toobar);
        // The title starts empty. keyboard(true) fills it in when the keyboard rises, and
        // keyboard(false) clears it again.
        toolbar.setText("");

        layoutTop = findViewById(R.id.layout_top);
        createEnterprise = (TextView) findViewById(R.id.tv_create_enterprise);

        countryTitle = (TextView) findViewById(R.id.tv_country_title);

        countryName = (TextView) findViewById(R.id.tv_country_name);

        rightArrow = (TextView) findViewById(R.id.tv_right_arrow);

        areaCode = (EditText) findViewById(R.id.et_area_code);
        phoneNumber = (EditText) findViewById(R.id.et_phone_number);
        switch2Email = (TextView) findViewById(R.id.tv_switch_to_email);
        loginSignup = (TextView) findViewById(R.id.tv_login_signup);
        registered = (TextView) findViewById(R.id.tv_login);
        textLogin(loginSignup);


        areaCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The lookup runs only when the area-code field loses focus. While the user is
                // typing, countryName stays stale.
                if (!hasFocus) {
                    // The linear search runs on a worker thread. The result is set on the
                    // country field and applied to views only inside runOnUiThread.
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

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // country is replaced on every lookup. A miss sets it to null
                                    // and shows a toast, and the field keeps the unmatched text.
                                    country = match;
                                    if (country != null) {
                                        countryName.setText(country.name);
                                        // On a match the field is rewritten with the stored id.
                                        // Because the list is sorted by name, a code shared by
                                        // several entries resolves to the first one in pinyin
                                        // order.
                                        areaCode.setText(country.id);
                                    } else {
                                        Toast.makeText(getApplicationContext(), R.string.register_no_area, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        }
                    }).start();
                }
            }
        });


        phoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Turns the "next" link on as soon as the trimmed number is non-empty. Its click
                // handler applies the same non-empty test.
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

        switch2Email.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Relaunches in email mode, passing true explicitly, and finishes this instance so
                // the two modes never stack.
                Intent intent = new Intent(getApplicationContext(),RegisterActivity.class);
                intent.putExtra(EMAIL_REGISTER,true);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in,android.R.anim.fade_out);
                finish();
            }
        });

        findViewById(R.id.selected_country).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opens the country picker. Its result comes back through
                        // onActivityResult, which fills both countryName and areaCode.
                        XUtil.startSelectCountry(RegisterActivity.this);

                    }
                }
        );

        registered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String countrycode = areaCode.getText().toString().trim();
                String mobilephone = phoneNumber.getText().toString().trim();
                // Only the phone number is checked here. An empty area code still shows the
                // dialog, and sendSecurityCode then returns without sending anything.
                if (mobilephone.length() > 0) {
                    String s = getResources().getString(R.string.register_security_code_tip);
                    new AlertDialogPro.Builder(RegisterActivity.this)
                            .setTitle(R.string.register_confirm_phonenumber)
                            .setMessage(s + "+ " + countrycode + " " + mobilephone)
                            .setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendSecurityCode(true);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.cancel), null)
                            .show();
                }

            }
        });

    }


    /**
     * Requests a verification code for the current area code and number; if either is empty, it
     * returns silently. isStartActivity is true for the first request and opens the code page on
     * success. The resend from the countdown passes false so the open page is not toggled shut.
     */
    public void sendSecurityCode(final boolean isStartActivity) {

        final String mobilephone = phoneNumber.getText().toString().trim();
        if (!TextUtils.isEmpty(mobilephone)) {
            final String countrycode = areaCode.getText().toString().trim();
            if (!TextUtils.isEmpty(countrycode)) {

                 // The account is recorded before the request, so it holds the number even if the
                 // request later fails.
                 account = mobilephone;

                JWDialog.showDialog(this,0,getResources().getString(R.string.app_waiting));
                MobileReq.getVerifyCode(this, 0, mobilephone, countrycode, new BaseReqCallback<BaseWrap>() {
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
                        // A null wrap is ignored. onCompleted still closes the waiting dialog, so
                        // the user just stays on the form.
                        if(wrap != null) {
                            doGetVerifyCodeSuccess(isStartActivity, wrap.jmStatus, wrap.errcode, wrap.errmemo);
                        }
                    }
                });
            }
        }

    }


    /**
     * Opens the code page on status 0 when asked to, and otherwise toasts the server message. A
     * null status counts as failure.
     */
    private void doGetVerifyCodeSuccess(boolean isStartActivity,JMStatus status, int errcode, String errmemo) {

        if(status != null && status.code == 0)
        {
            if(isStartActivity) {
                securityCodePage();
            }
        }
        else
        {
            // Double quotes are stripped only when errcode is positive and errmemo is non-null.
            // For example, errcode 1 with "\"Too many\"" shows Too many, while errcode 0 shows
            // errmemo unchanged.
            String s = errcode > 0 && errmemo != null ? errmemo.replaceAll("\"", "") : errmemo;
            Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Updated by the resize listener. onKeyDown reads it so that Back on the code page asks for
     * confirmation only while the keyboard is down.
     */
    private boolean isKeyup = false;

    /**
     * Restyles the phone header for keyboard state. With the keyboard up, the header turns light
     * and shows a title; with it down, it returns to the primary colour and shows the
     * create-enterprise text. Both branches set the same views, so repeated calls are harmless.
     */
    public void keyboard(boolean isUP) {

        if (isUP) {
            layoutTop.setBackgroundColor(0xffffffff);
            toolbar.setText(R.string.register_create_enterprise);
            createEnterprise.setVisibility(View.GONE);

            countryTitle.setTextColor(0xff494949);
            countryName.setTextColor(0xff494949);


            rightArrow.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.jt, 0);

        } else {
            layoutTop.setBackgroundResource(R.color.colorPrimary);
            toolbar.setText("");
            createEnterprise.setVisibility(View.VISIBLE);

            countryTitle.setTextColor(0xffffffff);

            countryName.setTextColor(0xffffffff);
            rightArrow.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_arrow, 0);

        }
    }


    /**
     * Builds "msg1 msg2" and makes only the msg2 part clickable with click3. For example, with
     * msg1 of 5 characters and msg2 of 6, the text is 12 characters long and the span covers
     * indexes 6 to 12. LinkMovementMethod is needed for the span to receive taps.
     */
    public void textLogin(TextView tv) {

        String ss1 = getResources().getString(R.string.app_signup_login_msg1);
        String ss2 = getResources().getString(R.string.app_signup_login_msg2);
        String ss3 = ss1 + " " + ss2;
        SpannableStringBuilder builder2 = new SpannableStringBuilder(ss3);
        builder2.setSpan(click3, ss1.length() + 1, ss3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(builder2);
        tv.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Countdown on the code page. It is cancelled and cleared when the page closes and in
     * onDestroy, so no ticks reach views that have been removed.
     */
    private CountDownTimer mTimer = null;

    /**
     * Toggles the verification-code overlay. Opening it inflates the page, wires its fields and
     * starts a 60-second countdown before a new code can be requested. Closing it removes the page
     * and cancels the countdown.
     */
    public void securityCodePage() {

        if (cSecurityCodeView == null) {

            cSecurityCodeView = (ViewGroup) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.security_code, null);

            cSecurityCodeView.setClickable(true);
            Toolbar configToolbar = (Toolbar) cSecurityCodeView.findViewById(R.id.toolbar_actionbar);
            configToolbar.setTitle(R.string.register_set_security_code);
            configToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            configToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toolbar's back arrow goes through the same confirmation as the Back key
                    // instead of closing the page directly.
                    backTip();
                }
            });
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            cSecurityCodeView.setAnimation(anim);
            rootView.addView(cSecurityCodeView);
            anim.startNow();

            cPhoneNumber = (TextView) cSecurityCodeView.findViewById(R.id.tv_phone_number);
            cCountdown = (TextView) cSecurityCodeView.findViewById(R.id.tv_countdown);
            cSecurityCode = (EditText) cSecurityCodeView.findViewById(R.id.tv_security_code);
            cNext = (TextView) cSecurityCodeView.findViewById(R.id.tv_login);

            // Shows the number as typed, without the area code.
            cPhoneNumber.setText(phoneNumber.getText().toString());
            // Focus goes to the code field so the user can type at once.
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
            // Verifies only when the trimmed code is non-empty. An empty field makes the tap do
            // nothing.
            cNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String str = cSecurityCode.getText().toString().trim();
                    if(str.length() > 0) {
                        reqVerifyCode_ion();
                    }
                }
            });

            //60 秒倒计时结束后可重新获取验证码

            mTimer = new CountDownTimer(60 * 1000, 1000) {
                // The timer runs 60 × 1000 ms with a tick every 1000 ms. Each tick rebuilds the
                // countdown text with the remaining seconds in the middle.
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division drops the fraction. For example, 59 500 ms left gives 59.
                    long x = millisUntilFinished / 1000;
                    String s1 = getResources().getString(R.string.register_receive_sms_msg_left);
                    String s2 = getResources().getString(R.string.register_receive_sms_msg_right);
                    String s3 = " " + x + " ";
                    String ss = s1 + s3 + s2;


                    SpannableStringBuilder builder2 = new SpannableStringBuilder(ss);
                    // The span covers exactly the " 59 " segment between the two message halves.
                    // click2 gives that segment its own colour and does nothing on tap.
                    builder2.setSpan(click2, (s1).length(), (s1 + s3).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    cCountdown.setText(builder2);
                    cCountdown.setMovementMethod(LinkMovementMethod.getInstance());
                }

                @Override
                public void onFinish() {

                    // When the countdown ends, the line becomes a tappable link. It opens a
                    // one-item menu to request a new code.
                    cCountdown.setClickable(true);
                    cCountdown.setTextColor(0xff157efb);
                    cCountdown.setText(R.string.register_can_not_receive_security_code);
                    cCountdown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            String s = getResources().getString(R.string.register_reacquire_verification_code);
                            String[] menuString = new String[]{s};

                            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(RegisterActivity.this);
                            builder.setItems(menuString, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The new code request passes false so the open page stays.
                                    // The style and listener are then reset, and the same timer
                                    // restarts from 60 seconds.
                                    sendSecurityCode(false);
                                    cCountdown.setTextColor(0xff999999);
                                    cCountdown.setOnClickListener(null);
                                    mTimer.start();
                                }
                            });
                            builder.show();


                        }
                    });
                }
            };

            mTimer.start();


        } else {
            // Close path. The view is detached, the field is cleared so the next call rebuilds the
            // page, and the timer is cancelled so no tick or finish callback touches the old
            // views.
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
     * Cancels a countdown that may still be running, so its callbacks do not outlive the activity.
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
     * Styles the seconds number on the countdown line. The empty onClick makes that number inert
     * even though it is a clickable span.
     */
    ClickableSpan click2 = new ClickableSpan() {
        @Override
        public void onClick(View widget) {

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.clearShadowLayer();
            ds.setColor(0xffd94334);
        }
    };

    /**
     * Sends the number and the typed code for verification. It returns silently if either is
     * empty, and the waiting dialog closes in onCompleted whatever the outcome.
     */
    private void reqVerifyCode_ion() {

        String mobilephone = phoneNumber.getText().toString().trim();
        if(!TextUtils.isEmpty(mobilephone))
        {
            String verifycode = cSecurityCode.getText().toString().trim();
            if(!TextUtils.isEmpty(verifycode))
            {
                JWDialog.showDialog(this,0,getResources().getString(R.string.app_waiting));
                MobileReq.verifyCode(this, 0, mobilephone, verifycode, new BaseReqCallback<MobileVerifyResultWrap>() {
                    @Override
                    public void onSuccess(BaseWrap wrap) {
                        super.onSuccess(wrap);
                        if(wrap != null) {
                            // The reply is cast to the wrap type that getWrapClass declares.
                            // Token, user, status and error fields are unpacked and handed on.
                            MobileVerifyResultWrap resultWrap = (MobileVerifyResultWrap) wrap;
                            String tok = resultWrap.token;
                            JMUser user = resultWrap.jmUser;
                            JMStatus status = resultWrap.jmStatus;
                            int errcode = resultWrap.errcode;
                            String errmemo = resultWrap.errmemo;
                            doVerifyCodeSuccess(tok, user, status, errcode, errmemo);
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
        }
    }

    /**
     * The token is stored whenever one is present, even when the status reports failure. Status 0
     * opens the team overlay. errcode 30111 gets a dedicated dialog, and any other error is
     * toasted.
     */
    private void doVerifyCodeSuccess(String tok, JMUser user, final JMStatus status, int errcode, String errmemo) {

        if(tok != null) {
            token = tok.replaceAll("\"","");
        }

        if(status != null && status.code == 0)
        {
                setYourTeamDomain();

        }
        else
        {
            String s = errcode > 0 && errmemo != null ? errmemo.replaceAll("\"", "") : errmemo;
            // Shows a custom one-button dialog for this code instead of a toast, with a fixed
            // message resource.
            if(errcode == 30111){
                final View iknow = View.inflate(getApplicationContext(),R.layout.layout_dialog_iknow,null);

                TextView text = (TextView) iknow.findViewById(R.id.tv_text);
                TextView tvIknow = (TextView) iknow.findViewById(R.id.tv_iknow);

                AlertDialogPro.Builder builder = new AlertDialogPro.Builder(this);
                builder.setTitle(R.string.email_prompt);
                builder.setView(iknow);

                 // show() returns the dialog instance, which the inflated button needs in order to
                 // dismiss it; the layout has no button of the builder's own.
                 final AlertDialogPro dialog = builder.show();
                tvIknow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // The text is set after show(). This works because the view object is the same one
                // the dialog displays.
                text.setText(R.string.register_upper_limit_msg);

            }else{
                Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Which form the team overlay shows: 1 is the domain, 2 is team info, 3 is personal info,
     * matching TEAMDOMAIN, TEAMINFO and PERSONALINFO. It is 0 until the overlay first opens.
     * PERSONALVIEW never becomes the page type; it only triggers submission.
     */
    private int teamPageType = 0;
    private Toolbar dToolbar;
    private View layoutSetInfo;
    private View layoutShowInfo;

    /**
     * Domain being registered. It is static, so it survives this instance; init resets it. It is
     * written from the domain field before the check request and again after a successful
     * registration that has a password.
     */
    public static String domain = null;

    /**
     * Toggles the team overlay. Opening it starts on the domain form. Closing it also wipes all
     * cached team and personal values, so reopening starts with empty forms.
     */
    public void setYourTeamDomain() {

        if (teamDomainView == null) {

            teamPageType = 1;

            teamDomainView = (ViewGroup) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.team_domain, null);

            teamDomainView.setClickable(true);

            dToolbar = (Toolbar) teamDomainView.findViewById(R.id.toolbar_actionbar);
            dToolbar.setTitle(R.string.register_set_team_domain);
            dToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            dToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back arrow mapping: on the domain form it closes the overlay, on team info
                    // it returns to the domain form, and on personal info it returns to team info.
                    if(teamDomainView != null) {

                        if(teamPageType == 1){
                            setYourTeamDomain();
                        }else if(teamPageType == 2) {
                            switchPage(TEAMDOMAIN);
                        }else if(teamPageType == 3){
                            switchPage(TEAMINFO);
                        }
                    }
                }
            });
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            teamDomainView.setAnimation(anim);
            rootView.addView(teamDomainView);
            anim.startNow();

            // Must run after the inflate above, because it looks up every form field inside
            // teamDomainView.
            initTeamDomain();

        } else {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            teamDomainView.setAnimation(anim);
            anim.startNow();
            rootView.removeView(teamDomainView);
            teamDomainView = null;

            teamName = "";
            teamJob = "";
            teamPhone = "";

            sFirstName = "";
            sLastName = "";
            sPassword = "";
            sAgainPassword = "";
        }
    }

    /**
     * Binds the team overlay's views and handlers. firstLineOne, lastName, lineTwo and lineThree
     * are shared by the team-info and personal-info forms; switchPage changes their hints, input
     * types and contents.
     */
    public void initTeamDomain() {

        tNext = (TextView) teamDomainView.findViewById(R.id.tv_next);
        teamDomain = (EditText) teamDomainView.findViewById(R.id.tv_team_domain_right);
        domainJoywok = (TextView) teamDomainView.findViewById(R.id.tv_domain_joywok);

        // 个人设置信息
        layoutSetInfo = teamDomainView.findViewById(R.id.layout_set_info);
        firstLineOne = (EditText) teamDomainView.findViewById(R.id.first_name);
        lastName  = (EditText) teamDomainView.findViewById(R.id.last_name);
        lineTwo = (EditText) teamDomainView.findViewById(R.id.et_line_two);
        lineThree = (EditText) teamDomainView.findViewById(R.id.et_line_three);
        //查看信息显示

        layoutShowInfo = teamDomainView.findViewById(R.id.layout_show_info);
        headPhoto = (ImageView) teamDomainView.findViewById(R.id.iv_head_photo);
        uname = (TextView) teamDomainView.findViewById(R.id.tv_uname);
        uphone = (TextView) teamDomainView.findViewById(R.id.tv_uphone);
        btNext = (Button) teamDomainView.findViewById(R.id.bt_next);


        // One watcher serves all four shared fields. It re-evaluates the whole form on any change,
        // using the current teamPageType.
        firstLineOne.addTextChangedListener(watcher);
        lastName.addTextChangedListener(watcher);
        lineTwo.addTextChangedListener(watcher);
        lineThree.addTextChangedListener(watcher);


        TextView tLoginSignup = (TextView) teamDomainView.findViewById(R.id.tv_login_signup);
        textLogin(tLoginSignup);

        // Touches on the fixed domain suffix are forwarded to the domain field and consumed, so
        // tapping the suffix behaves like tapping the editable part.
        domainJoywok.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                teamDomain.onTouchEvent(event);
                return true;
            }
        });

        teamDomain.requestFocus();

        tNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // On the domain form, the trimmed text is stored in the static domain, and the
                // check is sent only when it is non-empty. The other two forms advance with no
                // check on whether the fields are filled.
                if(teamPageType == TEAMDOMAIN){

                    domain = teamDomain.getText().toString().trim();

                    if (domain.length() > 0) {
                        reqCheckDomain();
                    }
                }else if(teamPageType == TEAMINFO){
                    switchPage(PERSONALINFO);
                }else if(teamPageType == PERSONALINFO){
                    // From personal info, "next" means submit. switchPage(PERSONALVIEW) sends the
                    // create request instead of changing the form.
                    switchPage(PERSONALVIEW);
                }


            }
        });

        teamDomain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Covers only the domain form's own field. The shared fields are styled by the
                // watcher field instead.
                String str = s.toString().trim();
                if (str.length() > 0) {
                    tNext.setTextColor(0xff7d0000);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                } else {
                    tNext.setTextColor(0xff999999);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button submits immediately, just like "next" on the personal form.
                switchPage(PERSONALVIEW);
            }
        });
    }

    /**
     * Enables "next" styling per form. Team info (2) needs the first, second and third lines,
     * because lastName is hidden there. Personal info (3) also needs lastName. Form 1 is left to
     * the domain field's own watcher.
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String s1 = firstLineOne.getText().toString().trim();
            String s2 = lastName.getText().toString().trim();
            String s3 = lineTwo.getText().toString().trim();
            String s4 = lineThree.getText().toString().trim();

            if (teamPageType == 2) {
                if (s1.length() > 0 && s3.length() > 0 && s4.length() > 0) {
                    tNext.setTextColor(0xff7d0000);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                } else {
                    tNext.setTextColor(0xff999999);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                }
            } else if (teamPageType == 3) {
                if (s1.length() > 0 && s2.length() > 0 && s3.length() > 0 && s4.length() > 0) {
                    tNext.setTextColor(0xff7d0000);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                } else {
                    tNext.setTextColor(0xff999999);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Checks the stored domain with the verification token. This request opens no waiting dialog,
     * and a null wrap leaves the form unchanged.
     */
    private void reqCheckDomain(){
        MobileReq.checkDomain(this,domain,token, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);

                if(wrap != null) {
                    doCheckDomainBack(wrap.jmStatus,wrap.errcode,wrap.errmemo);
                }

            }
            @Override
            public Class getWrapClass() {
                return BaseWrap.class;
            }
        });
    }


    /**
     * Status 0 advances to team info. Any other status toasts the server message; quotes are
     * stripped only when errcode is positive and errmemo is non-null.
     */
    private void doCheckDomainBack(JMStatus status, int errcode, String errmemo) {
        if(status != null && status.code == 0)
        {
            switchPage(TEAMINFO);
        }
        else
        {

            String s = errcode > 0 && errmemo != null ? errmemo.replaceAll("\"", "") : errmemo;
            Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Page ids used by switchPage and teamPageType. PERSONALVIEW is 5 rather than 4 and is treated
     * only as a submit command.
     */
    private static final int TEAMDOMAIN = 1;  // team domain page
    private static final int TEAMINFO = 2;  //team info page
    private static final int PERSONALINFO = 3;  //personal info page
    private static final int PERSONALVIEW = 5; // submit registration


    /**
     * Moves between the team overlay's forms, or submits when given PERSONALVIEW. Before a form
     * reuses the shared fields, the outgoing form's values are saved to the string fields, and the
     * incoming form's saved values are written back. Going from team info to personal info and
     * back therefore keeps both sets of entries.
     */
    public void switchPage(int type) {

        if (type == PERSONALVIEW) {
                Hashtable<String, String> params = new Hashtable<String, String>();
                // Submission assumes the personal form is showing, so the shared fields are read
                // as first name, last name, password and confirmation.
                sFirstName = firstLineOne.getText().toString().trim();
                sLastName = lastName.getText().toString().trim();
                sPassword = lineTwo.getText().toString().trim();
                sAgainPassword = lineThree.getText().toString().trim();

                params.put("firstname",sFirstName);
                params.put("lastname",sLastName);
                params.put("passwd",sPassword);
                params.put("confirmpwd",sAgainPassword);
                params.put("company",teamName);
                params.put("title",teamJob);
                params.put("tel",teamPhone);
                // Hashtable.put throws NullPointerException on a null value, so token and domain
                // must be set by the verify and domain-check steps before this point.
                params.put("token",token);
                params.put("domain",domain);

                JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));

                MobileReq.createDomain(this, params, new BaseReqCallback<BaseWrap>() {

                    @Override
                    public void onSuccess(BaseWrap wrap) {
                        super.onSuccess(wrap);
                        // A missing wrap becomes a null status, which onCreateDomainBack reports
                        // as a registration error.
                        JMStatus status = wrap != null ? wrap.jmStatus : null;
                        onCreateDomainBack(status);
                    }

                    @Override
                    public void onFailed(String msg) {
                        super.onFailed(msg);
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        JWDialog.dismissDialog(null);
                    }

                });

        } else {
            // The previous form is recorded before teamPageType changes, so each branch knows
            // whose values are still sitting in the shared fields.
            int previousType = teamPageType;
            teamPageType = type;

            if (type == TEAMDOMAIN) {

                // Only leaving team info needs saving here. The domain form leaves the shared
                // fields hidden, so what they hold for personal info is not needed again until
                // switchPage rewrites them.
                if (previousType == TEAMINFO) {
                    teamName = firstLineOne.getText().toString().trim();
                    teamJob = lineTwo.getText().toString().trim();
                    teamPhone = lineThree.getText().toString().trim();
                }

                layoutSetInfo.setVisibility(View.GONE);

                dToolbar.setTitle(R.string.register_set_team_domain);

                String str = teamDomain.getText().toString().trim();
                if (str.length() > 0) {
                    tNext.setTextColor(0xff7d0000);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                } else {
                    tNext.setTextColor(0xff999999);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                }

            } else if (type == TEAMINFO) {

                firstLineOne.requestFocus();

                // Saves the personal entries only when coming back from the personal form, before
                // the team values overwrite the fields.
                if (previousType == PERSONALINFO) {
                sFirstName = firstLineOne.getText().toString().trim();
                sLastName = lastName.getText().toString().trim();


                sPassword = lineTwo.getText().toString().trim();
                sAgainPassword = lineThree.getText().toString().trim();
                }
                // Restores non-password input types, because the personal form switches these two
                // fields to another type.
                lineTwo.setInputType(InputType.TYPE_CLASS_TEXT);
                lineThree.setInputType(InputType.TYPE_CLASS_PHONE);
                layoutSetInfo.setVisibility(View.VISIBLE);
                lastName.setVisibility(View.GONE);
                dToolbar.setTitle(R.string.register_set_team_data);
                firstLineOne.setText(teamName);
                lineTwo.setText(teamJob );
                lineThree.setText(teamPhone);
                firstLineOne.setHint(R.string.register_team_name_hint);
                lineTwo.setHint(R.string.register_team_you_job_hint);
                lineThree.setHint(R.string.register_team_you_phone_hint);

                // The "next" style is taken from the cached strings, not from the fields, because
                // the fields were just refilled from those same strings.
                if (teamName.length() > 0 && teamJob.length() > 0 && teamPhone.length() > 0) {
                    tNext.setTextColor(0xff7d0000);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                } else {
                    tNext.setTextColor(0xff999999);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                }

            } else if (type == PERSONALINFO) {

                // Moving forward from team info always saves the three team values first; on
                // submission, these values are sent as company, title and tel.
                teamName = firstLineOne.getText().toString().trim();
                teamJob = lineTwo.getText().toString().trim();
                teamPhone = lineThree.getText().toString().trim();

                firstLineOne.requestFocus();
                // Both password lines get the same numeric input type. The team-info branch sets
                // them back when that form returns.
                lineTwo.setInputType(129);
                lineThree.setInputType(129);
                layoutSetInfo.setVisibility(View.VISIBLE);
                lastName.setVisibility(View.VISIBLE);
                dToolbar.setTitle(R.string.register_person_setdata_title);
                firstLineOne.setText(sFirstName);
                lastName.setText(sLastName);

                lineTwo.setText(sPassword);
                lineThree.setText(sAgainPassword);

                firstLineOne.setHint(R.string.surname);
                lineTwo.setHint(R.string.register_person_setpassword);
                lineThree.setHint(R.string.register_person_confirm_password);


                // Mirrors the watcher's rule for form 3: all four values must be non-empty for the
                // active style.
                if (sFirstName.length() > 0 && sLastName.length() > 0 && sPassword.length() > 0 && sAgainPassword.length() > 0) {
                    tNext.setTextColor(0xff7d0000);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                } else {
                    tNext.setTextColor(0xff999999);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                }
            }
        }
    }

    /**
     * Hold the values of whichever form is not using the shared fields. setYourTeamDomain resets
     * them to "" when the overlay closes, and they are never null.
     */
    private String teamName = "";
    private String teamJob = "";
    private String teamPhone = "";
    private String sFirstName = "";
    private String sLastName = "";
    private String sPassword = "";
    private String sAgainPassword = "";

    /**
     * Handles the create reply. Status 0 ends the flow and finishes the screen; any other status,
     * or a null one, shows a generic error toast and keeps the form open for another try.
     */
    private void onCreateDomainBack(JMStatus status) {

        if(status != null)
        {
            if(status.code == 0)
            {
                // With no password, no login is attempted: a SwitchAccountEvent and a toast send
                // the user to log in. With a password, a LoginEvent carries the phone number and
                // that password.
                if(sPassword.equals("")) {
                    EventBus.getDefault().post(new SwitchAccountEvent());
                    Toast.makeText(getApplicationContext(), R.string.register_sucess_to_login, Toast.LENGTH_LONG).show();
                }
                else {
                    // Refreshes the static domain from the field before the login event is posted.
                    domain = teamDomain.getText().toString().trim();
                    LoginEvent event = new LoginEvent();
                    event.acount = account;
                    event.password = sPassword;
                    EventBus.getDefault().post(event);
                }

                finish();
            }
            else {
                Toast.makeText(getApplicationContext(), R.string.register_error_msg, Toast.LENGTH_SHORT).show();
            }

        }
        else
        {
            Toast.makeText(getApplicationContext(), R.string.register_error_msg, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Applies only country picker results with RESULT_OK. The intent carries a JMCountry
        // under the key "JMCountry".
        if (requestCode == XUtil.REQUEST_SELECT_COUNTRY && resultCode == RESULT_OK) {
            // The picker's country overwrites both the displayed name and the area-code text,
            // replacing anything typed.
            JMCountry country = (JMCountry) data.getSerializableExtra("JMCountry");
            countryName.setText(country.name);
            areaCode.setText(country.code);
        }
    }

    /**
     * Asks before leaving the code page. The negative button keeps the page. The positive button
     * calls securityCodePage, which removes the open page and cancels its countdown.
     */
    public void backTip() {
        new AlertDialogPro.Builder(this)
                .setMessage(R.string.register_back_tip_msg)
                .setNegativeButton(R.string.register_waiting_msg, null)
                .setPositiveButton(R.string.register_back_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        securityCodePage();
                    }
                })
                .show();
    }



    /**
     * Back is handled in a fixed order: the team overlay first, then the code page, then the email
     * overlay. Anything else falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (teamDomainView != null) {

                // Mirrors the toolbar arrow: form 1 closes the overlay, and forms 2 and 3 step
                // back one form.
                if (teamPageType == 1) {
                    setYourTeamDomain();
                }else if(teamPageType == 2){
                    switchPage(1);
                }else if(teamPageType == 3){
                    switchPage(2);
                }

                return true;
            } else if (cSecurityCodeView != null && !isKeyup) {
                backTip();

                return true;

            }else if(emailPage != null){
                showEmailPage();
                return  true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Area codes separated by '#', paired by position with the entries of registered_country_list.
     * The same code appears under several entries, so a code-only lookup cannot tell those
     * countries apart.
     */
    public static final String countryCode = "93#355#213#684#376#244#672#1869#54#374#61#43#994#226#973#1246#880#375#32#501#229#1441#1242#975#267#591#387#47#55#246#673#359#226#257#855#237#1#238#1345#236#235#56#86#61#61#57#269#242#243#682#506#225#385#53#357#420#45#253#1767#1809#593#20#503#240#291#372#251#500#298#679#358#33#594#689#33#389#241#220#995#49#233#350#44#30#299#1473#590#1671#502#224#245#592#509#61#504#852#36#354#91#62#98#964#353#972#972#39#1876#81#962#7#254#686#850#82#965#996#856#371#961#423#231#218#266#370#352#853#261#265#60#960#223#356#692#596#222#230#262#52#691#377#373#212#976#1664#258#95#264#674#977#31#599#687#64#505#227#234#683#672#1670#47#968#92#680#507#675#595#51#63#872#48#351#1787#974#262#40#7#250#500#1869#1758#1784#685#378#239#966#221#248#232#65#386#421#252#27#34#94#290#508#249#597#47#268#46#41#963#886#992#255#66#228#690#676#1868#216#90#993#1649#688#256#380#971#1#1#598#998#678#379#58#84#1284#1340#681#210#967#260#263";

}

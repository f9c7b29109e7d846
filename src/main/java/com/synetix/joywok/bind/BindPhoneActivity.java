/*
 * Collects a country code and phone number, asks the server to bind that number, then hands off to
 * the code-entry screen. The area code comes either from the country picker through
 * onActivityResult or from typing. When typed, losing focus triggers a background lookup that
 * writes the matched country back on the UI thread. The Next button and editor action 6 both go
 * through isSendCode, which confirms the number and sends UsersReq.bindMobile, and callback routes
 * the reply by status code. A delivered BindPhoneSucessEvent closes this screen.
 */
package com.synetix.joywok.bind;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMCountry;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.BindMobileWrap;
import com.synetix.joywok.events.BindPhoneSucessEvent;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.XUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BindPhoneActivity extends BaseActionBarActivity {

    private TextView countryName;
    private EditText areaCode;
    private EditText mPhoneNumber;
    private TextView mNext;
    /**
     * Loaded lazily by the first focus-loss lookup and reused by later ones.
     */
    private ArrayList<JMUser> courntryList;
    /**
     * Set on the UI thread from the result of the latest finished lookup.
     */
    private JMUser country;
    /**
     * Captured by isSendCode when the number is confirmed, and callback forwards these values to
     * BindPhoneSetCodeActivity, so edits made while the request is pending are not passed on.
     */
    private String mobilephone;
    private String countrycode;
    /**
     * Intent extra keys under which callback passes the number and country code to the next
     * screen.
     */
    public static final String PHONE_NUMBER = "PhoneNumber";
    public static final String COUNTRY_CODE = "CountryCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone_set_number);
        initView();
        setListener();
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, so finish runs there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(BindPhoneSucessEvent event) {
        finish();
    }

    private void initView() {
        countryName = (TextView) findViewById(R.id.tv_country_name);
        areaCode = (EditText) findViewById(R.id.et_area_code);
        mPhoneNumber = (EditText) findViewById(R.id.et_phone_number);
        mNext = (TextView) findViewById(R.id.tv_next);
    }

    private void setListener() {

        mPhoneNumber.addTextChangedListener(watcher);
        findViewById(R.id.selected_country).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XUtil.startSelectCountry(BindPhoneActivity.this);
            }
        });

        areaCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only losing focus starts a lookup, while gaining focus does nothing.
                if (!hasFocus) {
                    // Loading the list and searching it run off the UI thread, and only the view
                    // updates are posted back with runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String code = areaCode.getText().toString().trim();
                            // Starts as null so a failed lookup ends with null and a toast, not the
                            // previous match.
                            JMUser match = null;
                            if (courntryList == null) {
                                courntryList = XUtil.getCountryList(BindPhoneActivity.this);
                            }
                            // Picks the first item whose id equals the trimmed text exactly. For
                            // example, typing " 86 " matches an item with id "86" if one exists,
                            // and the field is then rewritten to "86".
                            for (JMUser item : courntryList) {
                                if (item.id.equals(code)) {
                                    match = item;
                                    break;
                                }
                            }
                            final JMUser found = match;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    country = found;
                                    if (country != null) {
                                        countryName.setText(country.name);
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

        mPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                // Only action id 6 is consumed; other actions return false so default handling
                // goes on.
                if (actionId == 6) {
                    isSendCode();
                    ret = true;
                }

                return ret;
            }
        });

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSendCode();

            }
        });
    }


    /**
     * The only check is a non-empty trimmed phone number, and an empty one returns silently; the
     * area code is sent as typed. For example, code "44" and number "7000000" give the tip text
     * followed by "+ 44 7000000".
     */
    private void isSendCode() {
        countrycode = areaCode.getText().toString().trim();
        mobilephone = mPhoneNumber.getText().toString().trim();
        if (!mobilephone.isEmpty()) {
            String message = getResources().getString(R.string.register_security_code_tip);
            new AlertDialogPro.Builder(this)
                    .setTitle(R.string.register_confirm_phonenumber)
                    .setMessage(message + "+ " + countrycode + " " + mobilephone)
                    .setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The waiting dialog shown here is dismissed in callback.onCompleted.
                            DialogUtil.waitingDialog(BindPhoneActivity.this);
                            UsersReq.bindMobile(getApplicationContext(), countrycode, mobilephone, callback);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), null)
                    .show();
        }
    }

    BaseReqCallback<BindMobileWrap> callback = new BaseReqCallback<BindMobileWrap>() {
        @Override
        public void onSuccess(BaseWrap result) {
            // A missing result or status is reported with a plain "Error" toast instead of
            // reaching the code checks.
            if (result == null || result.jmStatus == null) {
                Toast.makeText(BindPhoneActivity.this, "Error", Toast.LENGTH_SHORT).show();
                return;
            }
            if (result.jmStatus.code == 0) {
                Intent intent = new Intent(BindPhoneActivity.this, BindPhoneSetCodeActivity.class);
                intent.putExtra(PHONE_NUMBER, mobilephone);
                intent.putExtra(COUNTRY_CODE, countrycode);
                startActivity(intent);
            } else if (result.jmStatus.code == 30123) {
                new AlertDialogPro.Builder(BindPhoneActivity.this)
                        .setMessage(R.string.bind_phone_error_phone_isbinded)
                        .setPositiveButton(R.string.app_iknow, null)
                        .show();
            } else if (result.jmStatus.code == 30124) {
                new AlertDialogPro.Builder(BindPhoneActivity.this)
                        .setMessage(R.string.bind_phone_error_phone_youbind)
                        .setPositiveButton(R.string.app_iknow, null)
                        .show();
            } else {
                Toast.makeText(BindPhoneActivity.this, result.jmStatus.errmemo, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCompleted() {
            DialogUtil.dismissDialog();
        }

        @Override
        public void onFailed(String back) {
            // A failed request shows a generic toast and leaves the waiting dialog to onCompleted.
            Toast.makeText(BindPhoneActivity.this, R.string.app_request_failed, Toast.LENGTH_SHORT).show();
        }

        @Override
        public Class<BindMobileWrap> getWrapClass() {
            return BindMobileWrap.class;
        }
    };

    TextWatcher watcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Whitespace-only input counts as empty, so Next keeps the unfocused style until a
            // visible character is typed.
            String name = s.toString().trim();
            if (name.length() > 0) {
                mNext.setTextColor(0xff7d0000);
                mNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
            } else {
                mNext.setTextColor(0xff999999);
                mNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the country picker result is handled. On RESULT_OK, data must
        // carry a "JMCountry" extra.
        if (requestCode == XUtil.REQUEST_SELECT_COUNTRY && resultCode == Activity.RESULT_OK) {
            // Fills the name and code fields directly, while the country field keeps whatever the
            // last focus lookup found.
            JMCountry jmCountry = (JMCountry) data.getSerializableExtra("JMCountry");
            countryName.setText(jmCountry.name);
            areaCode.setText(jmCountry.code);
        }
    }
}

/*
 * Manages an already bound phone number. It shows the number and offers to change it or unbind it.
 * Change is always available: after confirmation it opens BindPhoneActivity and finishes. Unbind
 * starts dimmed with no click listener. It is enabled only after the ping in onCreate succeeds and
 * the stored VERIFY_PHONE_NUMBER flag is false. A confirmed unbind shows a waiting dialog and
 * sends the request. On success it tells subscribers through a BindPhoneSucessEvent with an empty
 * number and clears the stored bound number.
 */
package com.synetix.joywok.bind;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.BindMobileWrap;
import com.synetix.joywok.events.BindPhoneSucessEvent;
import com.synetix.joywok.net.AccountReq;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.listener.MDialogListener;

public class UnbindOrChangePhoneActivity extends BaseActionBarActivity {

    private TextView mPhoneNumberMsg;
    private TextView mUnbind;
    private TextView mChangePhone;
    private CardView cardUnbind;
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbind_change_phone);
        phoneNumber = getIntent().getStringExtra("PhoneNumber");
        mPhoneNumberMsg = findViewById(R.id.text_phone_number);
        mUnbind = findViewById(R.id.text_unbind);
        mChangePhone = findViewById(R.id.text_change_phone);
        cardUnbind = findViewById(R.id.card_unbind);
        // The same green as the enabled state but with alpha 0x4D, which makes the unbind card
        // look disabled until pingCallback enables it.
        cardUnbind.setCardBackgroundColor(0x4D2BD783);
        String message = getResources().getString(R.string.app_bind_phone_number_msg);
        message = String.format(message, phoneNumber);
        mPhoneNumberMsg.setText(message);
        mChangePhone.setOnClickListener(changePhoneClick);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(0xFFFFFFFF);
        }
        String token = Preferences.getString(Preferences.KEY.TOKEN,"");
        // Refreshes the session with the stored token. Only onLoginSuccess acts on the result; the
        // cached-login and failure paths leave unbind disabled.
        AccountReq.ping(this,token,pingCallback,true);
    }
    AccountReq.LoginCallback pingCallback = new AccountReq.LoginCallback() {
        @Override
        public void onLoginSuccess() {
            // The default is true, so if the flag was never stored, unbind stays disabled.
            boolean  isPhoneVerify = Preferences.getBoolean(Preferences.KEY.VERIFY_PHONE_NUMBER,true);
            if(!isPhoneVerify){
                cardUnbind.setCardBackgroundColor(0xFF2BD783);
                mUnbind.setTextColor(0xFFFFFFFF);
                mUnbind.setOnClickListener(unbindClick);
            }
        }

        @Override
        public void onCacheLogin() {

        }

        @Override
        public void onLoginFailed(int errcode) {

        }
    };

    View.OnClickListener unbindClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String confirm = getResources().getString(R.string.app_bind_confirm_unbind_phone);
            confirm = String.format(confirm, phoneNumber);
            String cancel = getResources().getString(R.string.cancel);
            String unbind = getResources().getString(R.string.app_bind_unbind_msg);
            DialogUtil.showDialog(UnbindOrChangePhoneActivity.this, R.drawable.unbind_icon, confirm, null, cancel, unbind, unbindListener);
        }
    };

    /**
     * Done shows a waiting dialog and sends the unbind request. Cancel only closes the
     * confirmation.
     */
    MDialogListener unbindListener = new MDialogListener() {
        @Override
        public void onDone() {
            JWDialog.showDialog(UnbindOrChangePhoneActivity.this, 0, getResources().getString(R.string.app_waiting));
            UsersReq.unbindMobile(UnbindOrChangePhoneActivity.this, phoneNumber, unbindCallback);
        }

        @Override
        public void onCancel() {

        }
    };

    RequestCallback<BindMobileWrap> unbindCallback = new BaseReqCallback<BindMobileWrap>() {
        @Override
        public void onSuccess(BaseWrap wrap) {
            if (wrap.jmStatus != null && wrap.jmStatus.code == 0) {
                dialogUnbindSucess();
                BindPhoneSucessEvent e = new BindPhoneSucessEvent();
                // The empty number tells subscribers that no phone is bound any more, and the
                // stored BIND_MOBILE value is cleared to match.
                e.phoneNumber = "";
                mBus.post(e);
                Preferences.saveString(Preferences.KEY.BIND_MOBILE,"");
            }
        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
            // Closes the waiting dialog opened in unbindListener.onDone.
            JWDialog.dismissDialog(null);
        }

        @Override
        public Class getWrapClass() {
            return BindMobileWrap.class;
        }
    };

    private void dialogUnbindSucess() {
        String title = getResources().getString(R.string.app_bind_phone_unbind_sucess_title);
        title = String.format(title, phoneNumber);
        String iknow = getResources().getString(R.string.app_iknow);
        // A single-button notice naming the unbound number. Its done button closes this screen.
        DialogUtil.showDialog(UnbindOrChangePhoneActivity.this, R.drawable.unbind_icon, title, null, null, iknow, new MDialogListener() {
            @Override
            public void onDone() {
                finish();
            }
        });
    }

    MDialogListener changePhoneListener = new MDialogListener() {
        @Override
        public void onDone() {
            // Opens the binding flow from the start for a new number and removes this screen from
            // the back stack.
            Intent intent = new Intent(getApplicationContext(), BindPhoneActivity.class);
            startActivity(intent);
            finish();
        }

        @Override
        public void onCancel() {

        }
    };

    View.OnClickListener changePhoneClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String confirm = getResources().getString(R.string.app_bind_confirm_change_phone);
            confirm = String.format(confirm, phoneNumber);
            String cancel = getResources().getString(R.string.cancel);
            String change = getResources().getString(R.string.app_bind_change_done);
            DialogUtil.showDialog(UnbindOrChangePhoneActivity.this, R.drawable.unbind_icon, confirm, null, cancel, change, changePhoneListener);
        }
    };
}

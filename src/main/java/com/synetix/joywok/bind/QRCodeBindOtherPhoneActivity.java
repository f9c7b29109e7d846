/*
 * Confirms binding another device from a scanned QR code. The JSON arrives in the QRCODE_JSON
 * extra and is parsed by QRCodePresenter, which supplies the device id and model shown to the
 * user. The current user's name comes from JWDataHelper. Bind hands off to the presenter, Cancel
 * finishes, and a CloseQRCodeBindOtherActivityEvent also closes the screen.
 */
package com.synetix.joywok.bind;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.events.CloseQRCodeBindOtherActivityEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.presenter.QRCodePresenter;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QRCodeBindOtherPhoneActivity extends BaseActionBarActivity {
    public static String QRCODE_JSON = "QRCODE_JSON";
    private TextView mTextDeviceId;
    private TextView mTextModel;
    private TextView mTextUser;
    private QRCodePresenter presenter;


    private String qrcode_json;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_bind_other_phone);
        mTextDeviceId = findViewById(R.id.text_one_1);
        mTextModel = findViewById(R.id.text_tow_1);
        mTextUser = findViewById(R.id.text_three_1);
        presenter = new QRCodePresenter(QRCodeBindOtherPhoneActivity.this);
        qrcode_json = getIntent().getStringExtra(QRCODE_JSON);
        // Must run before presenter.id and presenter.brand_ver are read below, since those fields
        // are filled from this JSON.
        presenter.processQRCodeJson(qrcode_json);
        String sid, smodel, suser;
        sid = getResources().getString(R.string.app_bind_other_phone_device);
        // Each label is a format pattern from resources with one argument: the device id here,
        // then the model and the user name below.
        sid = String.format(sid, presenter.id);
        mTextDeviceId.setText(sid);
        smodel = getResources().getString(R.string.app_bind_other_phone_style);
        smodel = String.format(smodel, presenter.brand_ver);
        mTextModel.setText(smodel);
        JMUser user = JWDataHelper.shareDataHelper().getUser();
        suser = getResources().getString(R.string.app_bind_other_user_name);
        suser = String.format(suser, user.name);
        mTextUser.setText(suser);
        findViewById(R.id.button_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bind request and its outcome are handled entirely by the presenter; this
                // screen only waits for the close event.
                presenter.bindOther();
            }
        });
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(CloseQRCodeBindOtherActivityEvent e) {
        finish();
    }
}

/*
 * Lets a signed-in user approve or reject a login from a web or desktop client after scanning its
 * QR code. The launching Intent supplies a temporary token, an expiry flag and the client type.
 * The type picks the title and the flag picks which buttons are shown. While not expired, OK sends
 * UsersReq.auth with the token and Cancel sends UsersReq.authCancel. Once expired, whether from
 * the Intent or after a failed auth, OK reopens the QR scanner and finishes. qrcodeExpired is the
 * state shared between the click listeners and the request callbacks.
 */
package com.synetix.joywok.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.activity.QRCaptureActivity;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;

public class WebSweeploginActivity extends BaseActionBarActivity {

    private String tmp_token;
    /**
     * Decides what OK does: true means rescan and false means authorise. getBooleanExtra also
     * defaults to true, so an Intent without the extra opens in rescan mode.
     */
    private boolean qrcodeExpired = true; // Two states
    private String type;
    private TextView textViewTitle;
    private TextView textViewContent;
    private TextView textViewCancel;
    private TextView textViewOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_sweeplogin);

        textViewTitle = (TextView) findViewById(R.id.textView_title);
        textViewContent = (TextView) findViewById(R.id.textView_content);
        textViewCancel = (TextView) findViewById(R.id.textView_cancel);
        textViewOk = (TextView) findViewById(R.id.textView_done);

        findViewById(R.id.textView_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebSweeploginActivity.this.finish();
            }
        });

        tmp_token = getIntent().getStringExtra("TmpToken");
        qrcodeExpired = getIntent().getBooleanExtra("QrcodeExpired", true);
        type = getIntent().getStringExtra("SweeploginType");
        // Any other or missing type leaves the layout's title unchanged.
        if ("web".equals(type)) {
            textViewTitle.setText(R.string.login_web_sweep_title);
        } else if ("desktop".equals(type)) {
            textViewTitle.setText(R.string.login_desktop_sweep_title);
        }

        // This activity makes Cancel visible only in the non-expired branch below.
        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authCancel();
            }
        });

        textViewOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is read at click time, so an auth result that sets it turns OK into a
                // rescan button without rebinding the listener.
                if (qrcodeExpired) {
                    reScan();
                } else {
                    auth();
                }
            }
        });

        // Expired shows the explanation text and a rescan button; valid shows both Cancel and OK
        // with their layout texts.
        if (qrcodeExpired) {
            textViewContent.setVisibility(View.VISIBLE);
            textViewOk.setVisibility(View.VISIBLE);
            textViewOk.setText(R.string.login_web_sweep_re_scan);
        } else {
            textViewCancel.setVisibility(View.VISIBLE);
            textViewOk.setVisibility(View.VISIBLE);
        }
    }

    private void auth() {
        UsersReq.auth(this, tmp_token, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                // There are three outcomes: a status (code 0 closes the screen, any other code
                // toasts errmemo), no status but errcode 41003 or 41004 (switches to expired
                // mode), or anything else (a generic error toast).
                if (wrap != null && wrap.jmStatus != null) {
                    if (wrap.jmStatus.code == 0) {
                        WebSweeploginActivity.this.finish();
                    } else {
                        Toast.makeText(WebSweeploginActivity.this.getApplicationContext(), wrap.jmStatus.errmemo, Toast.LENGTH_SHORT).show();
                    }
                } else if (wrap != null && (wrap.errcode == 41003 || wrap.errcode == 41004)) {
                    textViewContent.setVisibility(View.VISIBLE);
                    textViewOk.setVisibility(View.VISIBLE);
                    textViewOk.setText(R.string.login_web_sweep_re_scan);
                    textViewContent.setText(R.string.login_web_sweep_qrcode_authorization_expired);
                    // INVISIBLE hides Cancel but keeps its space, so the layout does not shift.
                    textViewCancel.setVisibility(View.INVISIBLE);
                    qrcodeExpired = true;
                } else {
                    Toast.makeText(WebSweeploginActivity.this.getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                textViewContent.setVisibility(View.VISIBLE);
                textViewOk.setVisibility(View.VISIBLE);
                textViewOk.setText(R.string.login_web_sweep_re_scan);
                textViewContent.setText(R.string.login_web_sweep_unknown_error);
                textViewCancel.setVisibility(View.INVISIBLE);
                qrcodeExpired = true;
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
            }
        });
    }

    private void reScan() {
        Intent openCameraIntent = new Intent(this, QRCaptureActivity.class);
        // Finishing keeps this confirmation screen from staying underneath the new scan.
        startActivity(openCameraIntent);
        finish();
    }

    private void authCancel() {
        // Returns without sending a request when the network check fails.
        if (!NetHelper.checkNetwork(WebSweeploginActivity.this, true)) {
            return;
        }

        UsersReq.authCancel(this, tmp_token, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                // Only an explicit status code 0 closes the screen; otherwise the user stays and
                // can retry or close it.
                if (wrap != null && wrap.jmStatus != null && wrap.jmStatus.code == 0) {
                    WebSweeploginActivity.this.finish();
                } else {
                    Toast.makeText(WebSweeploginActivity.this.getApplicationContext(), "Failed_0", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(WebSweeploginActivity.this.getApplicationContext(), "Failed_1", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
            }
        });
    }
}

/*
 * Shows a server-generated QR code for device login and reloads it on a fixed timer. While the
 * code is shown, it downloads config and, when a config comes back, starts the XMPP device
 * connection. The QR URL is built once from the host and device platform. A timestamp is appended
 * on each load, and a handler reloads the image every delay milliseconds until onDestroy sets
 * isDestroy and clears the queue. When a QRCodeDeviceLoginEvent is delivered, it shows a loading
 * dialog and logs in with the event's user id. Only a successful login opens MainActivity and
 * finishes; onDestroy also asks XMPPService to disconnect.
 */
package com.synetix.joywok.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.synetix.joywok.JWDialog;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.data.JMConfig;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.ConfigWrap;
import com.synetix.joywok.events.QRCodeEvent;
import com.synetix.joywok.net.AccountReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.xmpp.XMPPService;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QRCodeLoginActivity extends BaseActionBarActivity {
    private ImageView mImageQrcode;
    private String qrcodeUrl;
    /**
     * Refresh period in milliseconds, used for the first scheduled reload and every later one;
     * 60000 gives one new image per minute.
     */
    private int delay = 60000;//60 seconds
    /**
     * Set in onDestroy and checked in handleMessage so the refresh loop does not re-arm once the
     * activity is gone.
     */
    private boolean isDestroy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_login);

        mImageQrcode = (ImageView) findViewById(R.id.image_qrcode);

        // The config request runs alongside the QR display below; only a non-null config leads to
        // Config.onConfigDownloaded followed by the XMPP device connection, in that order.
        AccountReq.getConfig(this, new BaseReqCallback<ConfigWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                ConfigWrap configWrap = (ConfigWrap) wrap;
                JMConfig config = configWrap.jmConfig;
                // A successful response whose wrap carries no config leaves the XMPP service
                // unstarted.
                if (config != null) {
                    Config.onConfigDownloaded(QRCodeLoginActivity.this, config);
                    XMPPService.startServiceAndDeviceConnectXMPP(QRCodeLoginActivity.this);
                    Lg.d("startServiceAndDeviceConnectXMPP");
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
            }

            @Override
            public Class getWrapClass() {
                return ConfigWrap.class;
            }
        });
        String devicePlatform = DeviceUtil.getDevicePlatform(this);
        // Base URL without the timestamp, which updateQrcode adds on every load; for a platform
        // value p it is HOST_NAME + "/api2/account/getqr?devicePlatform=p".
        qrcodeUrl = Config.HOST_NAME + "/api2/account/getqr?devicePlatform=" + devicePlatform;

        Lg.d("qrcode--->" + qrcodeUrl);
        // The first image loads immediately; the delayed message below brings the next load after
        // delay ms.
        updateQrcode();
        changl();
        handler.sendEmptyMessageDelayed(0, delay);
    }

    private void changl() {
    }

    private void updateQrcode() {
        // timestamp parameter forces a freshly generated code
        String url = qrcodeUrl + "&sqlt=" + System.currentTimeMillis();
        ImageManager.setImageToView(url, mImageQrcode, null, R.drawable.transparent, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the handler from re-posting and drops any message already queued.
        isDestroy = true;
        handler.removeCallbacksAndMessages(null);
        XMPPService.startServiceForDisconnectXMPP(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(QRCodeEvent.QRCodeDeviceLoginEvent event) {
        // The loading dialog stays up until one of the three deviceLoginCallback branches
        // dismisses it.
        JWDialog.showDialog(QRCodeLoginActivity.this, 0, getResources().getString(R.string.login_loading));
        AccountReq.deviceLogin(QRCodeLoginActivity.this, deviceLoginCallback, event.userId);
    }

    /**
     * Every outcome dismisses the dialog, but only onLoginSuccess leaves the screen; on a cached
     * login or a failure the QR code keeps refreshing.
     */
    AccountReq.LoginCallback deviceLoginCallback = new AccountReq.LoginCallback() {

        @Override
        public void onLoginSuccess() {
            JWDialog.dismissDialog(null);
            startMainActivity();
        }

        @Override
        public void onCacheLogin() {
            JWDialog.dismissDialog(null);
        }

        @Override
        public void onLoginFailed(int errcode) {
            JWDialog.dismissDialog(null);
        }
    };

    public void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the QR screen from the back stack and leads to onDestroy, which stops
        // the refresh and disconnects XMPP.
        finish();
    }

    /**
     * Handler on the thread that creates the activity, which drives the refresh loop. Each message
     * reloads the image and, unless isDestroy is set, posts message 0 again after delay, so
     * reloads come every 60 s.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateQrcode();
            if (!isDestroy) {
                handler.sendEmptyMessageDelayed(0, delay);
            }
        }
    };
}

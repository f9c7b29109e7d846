/*
 * Scanner screen that, after a successful decode, either hands the text to a QRCodePresenter or
 * returns it to the caller as an OK result under RESUTL_TEXT and RESUTL_HAS_HANDLED. When the
 * presenter reports the code as handled, the screen stays open until a CloseQRCaptureActivity
 * event on the default EventBus makes it return the stored text flagged as handled.
 */
package com.synetix.joywok.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.synetix.joywok.events.QRCodeEvent;
import com.synetix.joywok.presenter.QRCodePresenter;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QRCaptureActivity extends CaptureActivity {

    public static final String RESUTL_TEXT = "result_text";
    public static final String RESUTL_HAS_HANDLED = "result_has_handled";

    public static final String EXTRA_ALLOW_INTERCEPT = "allow_intercept";

    public EventBus mBus;

    private String mResult; //扫码结果

    private boolean allowIntercept = true;

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Callers can pass false so every decoded text skips the presenter and goes straight back;
        // the default is true.
        allowIntercept = getIntent().getBooleanExtra(EXTRA_ALLOW_INTERCEPT,allowIntercept);
        mBus = EventBus.getDefault();
        mBus.register(this);
    }

    protected void onDecodeBack(int width,int height,String result){
        if(TextUtils.isEmpty(result)){  //识别失败(如光线太暗等)
            // Finishes without setting a result here, so the caller does not get RESULT_OK.
            finish();
            return;
        }
        // Kept so the later close event can return the same text.
        mResult = result;
        boolean hasHandled = false;
        if(allowIntercept){ //允许拦截才需要对二维码结果进行识别
            QRCodePresenter presenter = new QRCodePresenter(this);
            hasHandled = presenter.processQrString(result);
        }
        if(!hasHandled){ //如果二维码已经得到识别，不需再setResult
            setResult(result,hasHandled);
        }
    }

    /**
     * 设置返回结果
     */
    private void setResult(String result,boolean hasHandled){
        Intent i = new Intent();
        i.putExtra(RESUTL_TEXT,result);
        i.putExtra(RESUTL_HAS_HANDLED,hasHandled);
        this.setResult(Activity.RESULT_OK,i);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(QRCodeEvent.CloseQRCaptureActivity event) {
       setResult(mResult,true);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register in onCreate so the bus stops delivering close events to a
        // destroyed activity.
        mBus.unregister(this);
    }
}

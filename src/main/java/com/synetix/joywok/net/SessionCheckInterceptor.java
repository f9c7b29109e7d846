/*
 * Response interceptor that claims responses with errcode 20100. It reacts by attempting a device
 * login from the current top activity, posted to the app handler. If that login fails, the login
 * screen is opened with the error code. intercept decides whether to claim a response, and
 * onIntercept acts on it and returns true so the response counts as consumed.
 */
package com.synetix.joywok.net;

import android.app.Activity;
import android.content.Context;

import com.synetix.joywok.MyApp;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.net.core.WrapRespInterceptor;
import com.synetix.joywok.util.Lg;

public class SessionCheckInterceptor implements WrapRespInterceptor {

    @Override
    public boolean intercept(BaseWrap respWrap) {
        // A null wrap is never claimed.
        return respWrap != null && respWrap.errcode == 20100;
    }

    @Override
    public boolean onIntercept(Context context, BaseWrap respWrap) {
        /* 静默登录，如果失败，则跳转到登录页。
         */
        MyApp myapp = (MyApp) context.getApplicationContext();
        // Because the work is posted to the app handler, the login runs on that handler's thread
        // after onIntercept has already returned true.
        myapp.handler.post(new Runnable() {
            @Override
            public void run() {
                //TODO 如果应用处于后台，可能出现静默登录成功后，调不到结束退出的Activity的情况
                final Activity topActivity = myapp.getTopActivity();
                // Without a live top activity no login is tried, and only an error is logged.
                if(topActivity!=null && !topActivity.isFinishing()) {
                    AccountReq.deviceLogin(topActivity, new AccountReq.LoginCallback() {
                        @Override
                        public void onLoginSuccess() { } // Do nothing.

                        @Override
                        public void onCacheLogin() { }

                        @Override
                        public void onLoginFailed(int errCode) {
                            MyApp.startLoginActivity(errCode);
                        }
                    });
                } else {
                    Lg.e("Session Expired but can't show a dialog to user !!!");
                }
            }
        });
        return true;//消耗掉该Resp。
    }
}

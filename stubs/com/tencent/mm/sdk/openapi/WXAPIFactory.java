// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): makes the share API. WeChat is taken as not installed: registering and sending both answer false and nothing is sent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                Log.i("WXAPI", "WeChat is not installed, share not sent: " + (req != null ? req.transaction : null));
                return false;
            }
        };
    }
}

/*
 * Requests an authorization code by posting the corp id, app id, signature, timestamp, nonce
 * string and page URL together with the token parameters.
 */
package com.synetix.joywok.net;

import android.content.Context;

import com.synetix.joywok.entity.net.wrap.AuthCodeWrap;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取授权 code
 */
public class AuthCodeReq {
    public static void getAuthCode(Context context, String corpid, String appId, String signature,
                                   String timestamp, String noncestr, String url, RequestCallback<AuthCodeWrap> callback) {

        Map<String, String> params = new HashMap<>();
        // Uses the token parameters without the domain; no argument is checked, so null or empty
        // values go into the map as given.
        if (ReqUtil.appendTokenParams(params)) {
            params.put("corpid", corpid);
            params.put("appid", appId);
            params.put("signature", signature);
            params.put("timestamp", timestamp);
            params.put("noncestr", noncestr);
            params.put("url", url);
            RequestManager.postReq(context, Paths.url("/api2/auth/code?"), params, callback);
        }
    }

}

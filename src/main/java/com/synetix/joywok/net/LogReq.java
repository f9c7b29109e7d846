/*
 * Uploads a log entry by POST after adding token params, and returns silently when those cannot be
 * added.
 */
package com.synetix.joywok.net;

import android.content.Context;

import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;

import java.util.HashMap;
import java.util.Map;

public class LogReq {

    /**
     * 上传日志。
     */
    public static void upload(Context context, Map<String, String> params, RequestCallback<BaseWrap> callback) {
        if (params == null) {
            params = new HashMap<>();
        }

        // Uses appendTokenParams, not the token-and-domain variant the other requests use.
        if (ReqUtil.appendTokenParams(params)) {
            // These are set after the caller's fields, so the fixed values replace any os, user,
            // lang, domain_id or version the caller supplied. Every one of them except os is an
            // empty string.
            params.put("os", "Android");
            params.put("user", "");
            params.put("lang", "");
            params.put("domain_id", "");
            params.put("version", "");
            RequestManager.postReq(context, Paths.url("/api2/log/upload?"), params, callback);
        }
    }
}

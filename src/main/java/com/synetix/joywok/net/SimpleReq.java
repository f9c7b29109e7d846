/*
 * Sends a GET to any given path carrying only the token and domain parameters, with a null
 * callback, so no result is delivered to a caller.
 */
package com.synetix.joywok.net;

import android.content.Context;

import com.synetix.joywok.net.core.RequestManager;

import java.util.HashMap;
import java.util.Map;

public class SimpleReq {

    public static void simpleGet(Context context, String path){
        Map<String, String> params = new HashMap<String, String>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            RequestManager.getReq(context, Paths.url(path), params, null);
        }
    }

}

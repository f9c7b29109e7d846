/*
 * Asks the server for information about one external network, identified by the domain id the
 * caller passes in.
 */
package com.synetix.joywok.net;

import android.content.Context;
import android.text.TextUtils;

import com.synetix.joywok.entity.net.wrap.DomainWrap;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.synetix.joywok.util.Lg;

import java.util.HashMap;
import java.util.Map;

public class ExtNetworkReq {
    public static void domainInfo(Context context, String domainid, RequestCallback<DomainWrap> callback) {
        // An empty id or null callback sends nothing and only logs a warning.
        if (TextUtils.isEmpty(domainid) || callback == null) {
            Lg.w("ExtNetworkReq/domainInfo/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // If token and domain parameters can't be added, it returns silently.
        if (!ReqUtil.appendTokenDomainParams(params)) {
            return;
        }

        // The id given by the caller is sent as "id", alongside the token and domain parameters.
        params.put("id",domainid);
        RequestManager.getReq(context,
            Paths.url("/api2/extnetwork/info?"),
            params,
            callback,
                true,
                false);
    }
}

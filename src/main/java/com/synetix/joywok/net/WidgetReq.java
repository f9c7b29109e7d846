/*
 * Requests the widget list through the same pattern as the user calls: common parameters from
 * ReqUtil, then a GET to the widget list endpoint.
 */
package com.synetix.joywok.net;

import android.content.Context;

import com.synetix.joywok.entity.net.wrap.WidgetListWrap;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.synetix.joywok.util.Lg;

import java.util.HashMap;
import java.util.Map;

public class WidgetReq {


    public static void widgetList(Context context,RequestCallback<WidgetListWrap> cb){
        if (cb == null) {
            Lg.w("WidgetReq/widgetList/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(parmas)) {
            // The page is fixed at pageno 0 with pagesize 20, so callers cannot ask for any later
            // page.
            parmas.put("pageno", String.valueOf(0));
            parmas.put("pagesize", String.valueOf(20));
            RequestManager.getReq(context, Paths.url("/api2/widget/list?"), parmas, cb, true, true);
        }
    }
}

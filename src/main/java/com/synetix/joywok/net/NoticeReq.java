/*
 * Marks one notice as read with a single GET request.
 */
package com.synetix.joywok.net;

import android.content.Context;
import android.text.TextUtils;

import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.synetix.joywok.util.Lg;

import java.util.HashMap;
import java.util.Map;

public class NoticeReq {
    /**
     * 新消息设为已读
     * @param ctx
     * @param noticeId
     * @param reqCallback
     */
    public static void setRead(Context ctx, String noticeId, RequestCallback<BaseWrap> reqCallback){
        if (TextUtils.isEmpty(noticeId)) {
            Lg.w("NoticeReq/setRead/params error.");
            return;
        }
        String url = "/api2/notice/read?";
        Map<String, String> paramsMap = new HashMap<>();
        // Uses appendTokenParams, the variant without the domain fields. The notice id is added,
        // and the request sent, only when that call returns true.
        if (ReqUtil.appendTokenParams(paramsMap)) {
            paramsMap.put("id", noticeId);
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, reqCallback);
        }
    }
}

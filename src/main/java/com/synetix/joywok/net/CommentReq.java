/*
 * Deletes a comment by its id through a GET request that carries token and domain parameters.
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

public class CommentReq {
    // 删除评论
    public static void destroy(Context context, String comment_id, RequestCallback<BaseWrap> callback) {
        // An empty id logs a warning and returns without calling the callback, so the caller gets
        // no failure event.
        if (TextUtils.isEmpty(comment_id)) {
            Lg.w("CommentReq/destroy/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", comment_id);
            RequestManager.getReq(context, Paths.url("/api2/comments/destroy?"), params, callback);
        }
    }
}

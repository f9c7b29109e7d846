/*
 * Builds and sends the review requests: one user's reviews plus the caller's own rating, a paged
 * review list, posting a new review and editing an existing one. Each method checks its required
 * arguments, and on a miss it logs a warning and returns without sending. Otherwise it fills a
 * fresh parameter map and hands it, with the callback, to RequestManager. The first three methods
 * send only when ReqUtil.appendTokenParams returns true for that map; editComment skips that step
 * and passes the id to Paths.urlIdToken instead.
 */
package com.synetix.joywok.net;

import android.content.Context;
import android.text.TextUtils;

import com.synetix.joywok.entity.net.wrap.MyReviewWrap;
import com.synetix.joywok.entity.net.wrap.ReviewWrap;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.synetix.joywok.util.Lg;

import java.util.HashMap;
import java.util.Map;

public class ReviewReq {
    //根据personal id 获取个人评价 +我的评分
    public static void reviewUser(Context context, String oid, String otype, RequestCallback<MyReviewWrap> callback) {
        // A null or empty oid or otype, or a null callback, ends the call with only a log line,
        // and the callback is never invoked.
        if (TextUtils.isEmpty(oid) || TextUtils.isEmpty(otype) || callback == null) {
            Lg.w("ReviewReq/reviewUser/params error.");
            return;
        }
        Map<String,String> params = new HashMap<>();
        // Fields are added only after the token step returns true; on false nothing is sent and
        // the callback is never called.
        if (ReqUtil.appendTokenParams(params)) {
            params.put("oid",oid);
            params.put("otype",otype);
            RequestManager.getReq(context, Paths.url("/api2/review/user?"),params,callback,false,false);
        }
    }

    //评价列表
    public static void reviewList(Context context, String id, String type, String pagesize, String pageno,
                                  RequestCallback<ReviewWrap> callback) {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(type) || callback == null) {
            Lg.w("ReviewReq/reviewUser/params error.");
            return;
        }
        Map<String,String> params = new HashMap<>();
        if (ReqUtil.appendTokenParams(params)) {
            params.put("oid",id);
            params.put("otype",type);
            // pagesize and pageno are passed through unchecked, so a null value goes into the map
            // as it is.
            params.put("pagesize",pagesize);
            params.put("pageno",pageno);
            RequestManager.getReq(context, Paths.url("/api2/review?"),params,callback,false,false);
        }
    }

    public static void comment(Context context, String id, String type, String content, float rate,
                               RequestCallback<MyReviewWrap> callback) {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(type) || callback == null) {
            Lg.w("ReviewReq/comment/params error.");
            return;
        }
        Map<String,String> params = new HashMap<>();
        if (ReqUtil.appendTokenParams(params)) {
            params.put("oid",id);
            params.put("otype",type);
            params.put("content",content);
            // The rating is cast to int, dropping any fraction: 4.7 is sent as "4" and 0.9 as "0".
            params.put("rate",""+(int)rate);
            RequestManager.postReq(context, Paths.url("/api2/review?"),params,callback,false,false);
        }
    }

    public static void editComment(Context context, String id ,String content,float rate ,RequestCallback<MyReviewWrap> callback) {
        if (TextUtils.isEmpty(id)  || callback == null) {
            Lg.w("ReviewReq/editComment/params error.");
            return;
        }
        Map<String,String> params = new HashMap<>();
        params.put("content",content);
        params.put("rate",""+(int)rate);
        // The map holds only content and the truncated rate, and content may be null, since only
        // id and callback are checked; the path template with its %s placeholder and the id go to
        // Paths.urlIdToken.
        RequestManager.postReq(context, Paths.urlIdToken("/api2/review/%s", id),params,callback,false,false);
    }
}

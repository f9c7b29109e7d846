/*
 * Creates or checks group chats tied to an object in another app. Both methods add token and
 * domain params first and return silently when that fails. objCreateChat uses GET after checking
 * its arguments, while checkGroup uses POST with no checks.
 */
package com.synetix.joywok.net;

import android.content.Context;
import android.text.TextUtils;

import com.synetix.joywok.entity.net.wrap.JMobjchatWrap;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.synetix.joywok.util.Lg;

import java.util.HashMap;
import java.util.Map;

public class JoychatReq {

    /**
     * 对象来关联群组创建接口
     *
     * @param type    来源应用
     * @param id      对象ID
     */
    public static void objCreateChat(Context context, String type, String id, RequestCallback<JMobjchatWrap> callback) {
        // An empty type or id logs a warning and sends nothing; a null callback is not rejected.
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(id)) {
            Lg.w("FileReq/getFileLog/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }

        params.put("id", id);
        // type is sent under the key source_app.
        params.put("source_app", type);
        RequestManager.getReq(context, Paths.url("/api2/joychat/objectcreate?"), params, callback);
    }

    public static void checkGroup(Context context, String name, String uids,
                                  String app_id, String oid, RequestCallback<JMobjchatWrap> callback) {
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) return;
        // All four fields go in unchecked, so null or empty values are passed on as given.
        params.put("app_id", app_id);
        params.put("oid", oid);
        params.put("name", name);
        params.put("uids", uids);
        RequestManager.postReq(context, Paths.url("/api2/joychat/checkgroupchat?"), params, callback);
    }
}

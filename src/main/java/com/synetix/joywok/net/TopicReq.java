/*
 * Requests the topic list and a single topic's details. Each method checks its input, and on bad
 * input it logs and returns without calling back. It sends only when
 * ReqUtil.appendTokenDomainParams returns true for a fresh map.
 */
package com.synetix.joywok.net;

import android.content.Context;
import android.text.TextUtils;

import com.synetix.joywok.entity.net.wrap.TopicListWrap;
import com.synetix.joywok.entity.net.wrap.TopicWrap;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.synetix.joywok.util.Lg;

import java.util.HashMap;
import java.util.Map;

public class TopicReq {

    public static void topicList(Context context,RequestCallback<TopicListWrap> callback){
        // topicList takes no other input, so the callback is the only thing checked.
        if(callback == null) {
            Lg.w("TopicReq/topicList/params error.");
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            RequestManager.getReq(context, Paths.url("/api2/topic/list?"), params, callback,true,false);
        }
    }

    public static void topicInfo(Context context,String topicId, RequestCallback<TopicWrap> callback){
        if(TextUtils.isEmpty(topicId)) {
            Lg.w("TopicReq/topicInfo/params error.");
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            // The topic id is sent under the key "s"; in this method the callback is not checked.
            params.put("s",topicId);
            RequestManager.getReq(context, Paths.url("/api2/topic/info?"), params, callback);
        }
    }
}

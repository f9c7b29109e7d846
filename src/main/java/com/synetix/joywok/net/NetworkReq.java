/*
 * Posts a network create or update form. The flag picks the endpoint, a null field map becomes an
 * empty one, and after ReqUtil.appendTokenParams returns true the fields and the file list map are
 * passed together to RequestManager.postReq.
 */
package com.synetix.joywok.net;

import android.content.Context;

import com.synetix.joywok.entity.net.wrap.DomainWrap;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkReq {
    /**
     * 创建或者更改网络
     */
    public static void createOrUpdate(Context ctx, boolean isCreateUrl, Map<String, String> fieldMap, Map<String, List<String>> filelstPrt, RequestCallback<DomainWrap> callback) {
        if (null == fieldMap) {
            fieldMap = new HashMap<>();
        }
        if (ReqUtil.appendTokenParams(fieldMap)) {
            String url = isCreateUrl ? "/api2/extnetwork/create/?" : "/api2/extnetwork/update/?";
            RequestManager.postReq(ctx, Paths.url(url), fieldMap, filelstPrt, callback);
        }
    }

}

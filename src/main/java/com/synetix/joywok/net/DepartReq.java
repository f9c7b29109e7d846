/*
 * Loads a department's details and its member structure by department id, each by a GET after the
 * token and domain parameters are added.
 */
package com.synetix.joywok.net;

import android.content.Context;

import com.synetix.joywok.entity.net.wrap.DepartStructWrap;
import com.synetix.joywok.entity.net.wrap.DepartmentWrap;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.synetix.joywok.util.Lg;

import java.util.HashMap;
import java.util.Map;

public class DepartReq {

    public static void detail(Context context, String department_id, RequestCallback<DepartmentWrap> callback) {
        // A null callback stops the call with a warning; the id itself is not checked.
        if (callback == null) {
            Lg.w("DepartReq/detail/params error.");
            return;
        }
        
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            // A null id is sent as an empty string rather than left out.
            params.put("id", department_id == null ? "" : department_id);
            RequestManager.getReq(context, Paths.url("/api2/department?"), params, callback);
        }
    }

    // 根据部门 id 获取部门成员结构
    public static void struct(Context context, String department_id, Map<String, String> p, RequestCallback<DepartStructWrap> callback) {
        if (callback == null) {
            Lg.w("DepartReq/detail/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            // Caller extras are merged after the token and domain values, so a same-named extra
            // replaces them; dept_id is put last, so p cannot override it.
            if (p != null && p.size() > 0) {
                params.putAll(p);
            }
            params.put("dept_id", department_id == null ? "" : department_id);
            RequestManager.getReq(context, Paths.url("/api2/groups/deptusers?"), params, callback);
        }
    }
}

package com.synetix.joywok.net;

import android.content.Context;

import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.TodoCategorysWrap;
import com.synetix.joywok.entity.net.wrap.TodoListWrap;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;

import java.util.HashMap;
import java.util.Map;

public class TodoReq {

    public static void todoList(Context context, boolean completed, int pageno, final int pagesize, RequestCallback<TodoListWrap> callback) {
        Map<String, String> params = new HashMap<String, String>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            // Booleans are sent as "1" or "0"; completed true sends status "1".
            params.put("status", completed ? "1" : "0");
            // Non-positive paging values are normalised: pageno -3 becomes "0" and pagesize 0
            // becomes "20".
            params.put("pageno", String.valueOf(pageno > 0 ? pageno : 0));
            params.put("pagesize", String.valueOf(pagesize > 0 ? pagesize : 20));
            // The fourth argument is true only when pageno is exactly 0, so a pageno of -1 sends
            // "0" yet still passes false here.
            RequestManager.getReq(context, Paths.url("/api2/todos/list?"), params, callback, pageno == 0, false);
        }
    }

    public static void todoList2(Context context, boolean completed, boolean orderAsc, final String categories, int pageno, final int pagesize, RequestCallback<TodoListWrap> callback) {
        Map<String, String> params = new HashMap<String, String>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("status", completed ? "1" : "0");
            params.put("sort", orderAsc ? "1" : "0");
            // categories is sent unchanged as type, and only when it is non-null and non-empty.
            if(categories != null && categories.length()>0) {
                params.put("type", categories);
            }
            params.put("pageno", String.valueOf(pageno > 0 ? pageno : 0));
            params.put("pagesize", String.valueOf(pagesize > 0 ? pagesize : 20));
            RequestManager.getReq(context, Paths.url("/api2/todos/plist?"), params, callback, pageno == 0, false);
        }
    }

    public static void todoCategoris(Context context, RequestCallback<TodoCategorysWrap> callback) {
        Map<String, String> params = new HashMap<String, String>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            RequestManager.getReq(context, Paths.url("/api2/todos/category?"), params, callback,true,false);
        }
    }
    public static void setRead(Context context,String id,RequestCallback<BaseWrap> callback){
        Map<String, String> params = new HashMap<String, String>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            // The id is not checked, so a null id goes into the map as a null value.
            params.put("id", id);
            RequestManager.getReq(context, Paths.url("/api2/todos/read?"), params, callback);
        }
    }
    public static void setIgnore(Context context,String id,RequestCallback<BaseWrap> callback){
        Map<String, String> params = new HashMap<String, String>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", id);
            RequestManager.getReq(context, Paths.url("/api2/todos/ignore?"), params, callback);
        }
    }
}

/*
 * Holds one network request's settings and turns them into an Ion request builder. A caller fills
 * the fields through a constructor, may add file parameters, merged parameters or single values,
 * checks them with checkArgs, and then calls builder. GET and DELETE put params into the URL. POST
 * and PUT send params as body fields, or as multipart fields next to files when file parameters
 * are set. cacheKey is built from the URL and whatever params hold at the moment it is called.
 */
package com.synetix.joywok.net.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.PrintLog;
import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class ReqInfo<T extends BaseWrap> {

    public Context context = null;
    public String fullUrl = null;
    public ReqMethod method = ReqMethod.GET;
    public Map<String, String> params = null;
    /**
     * Maps a form field name to a list of file paths. It stays null unless setFileParams gets a
     * non-empty map, and when it is set, POST and PUT switch to multipart.
     */
    private Map<String, List<String>> fileParams = null;
    public RequestCallback<T> callback = null;
    public boolean cache = false;
    public Object group = null;
    public boolean checkTimestamp = false;
    public boolean appendMD5=false;//请求自动在paramerter栏里添加sig签名

    /**
     * Any nonzero checkTimestamp counts as true, so 2 gives true. This constructor leaves
     * appendMD5 false and prints no request log.
     */
    public ReqInfo(Context context, String fullUrl, ReqMethod method, Map<String, String> params, RequestCallback<T> callback, boolean cache, Object group, int checkTimestamp) {
        this.context = context;
        this.fullUrl = fullUrl;
        this.method = method;
        this.params = params;
        this.callback = callback;
        this.cache = cache;
        this.group = group;
        this.checkTimestamp = checkTimestamp == 0 ? false : true;
    }

    /**
     * Sets appendMD5 and prints the request log right away; checkTimestamp stays false.
     */
    public ReqInfo(Context context, String fullUrl, ReqMethod method, Map<String, String> params, RequestCallback<T> callback, boolean cache, Object group,boolean appendMD5) {
        this.context = context;
        this.fullUrl = fullUrl;
        this.method = method;
        this.params = params;
        this.callback = callback;
        this.cache = cache;
        this.group = group;
        this.appendMD5=appendMD5;
        requestLog();
    }

    /**
     * Prints only when Config.PRINT_NORMAL_DEBUG_LOG is set, listing each param as key--->value
     * between start and end markers.
     */
    private void requestLog() {
        if (Config.PRINT_NORMAL_DEBUG_LOG) {
            PrintLog.requestUrl(fullUrl);
            if (params != null) {
                PrintLog.requestParameter("---------------params start-------------");
                Set<String> keys = params.keySet();
                for (String key : keys) {
                    String value = params.get(key);
                    PrintLog.requestParameter(key + "--->" + value);
                }
                PrintLog.requestParameter("---------------params end---------------");
            }
        }
    }

    /**
     * A null or empty map is ignored, so an earlier non-empty map stays in place.
     */
    public void setFileParams(Map<String, List<String>> fileParamsArg) {
        if (fileParamsArg != null && fileParamsArg.size() > 0) {
            fileParams = fileParamsArg;
        }
    }

    /**
     * A context and a non-empty URL are required. A callback is optional, but if one is given it
     * must name a wrap class.
     */
    boolean checkArgs() {
        boolean good = context != null
                && !TextUtils.isEmpty(fullUrl)
                && (callback == null || callback.getWrapClass() != null);
        if (!good) {
            Lg.e("ReqInfo/request arguments are invalid !!!");
        }
        return good;
    }

    /**
     * Replaces params with the map CoreUtil.mergeParameters returns for the current params and the
     * extra ones.
     */
    void mergeParameters(Map<String, String> extParameters) {
        params = CoreUtil.mergeParameters(params, extParameters);
    }

    /**
     * If method is null, neither branch runs and the method returns null. A missing upload file
     * makes it throw ReqException. Each built request gets an Accept-Language header with the
     * default locale's language code, for example "en", and is put in group when group is set.
     */
    Builders.Any.B builder() throws ReqException {
        Builders.Any.B b = null;
        if (method == ReqMethod.GET || method == ReqMethod.DELETE) {
            String getUrl = CoreUtil.splicGetUrl(fullUrl, params);
            b = Ion.with(context).load(method.name(), getUrl);
        } else if (method == ReqMethod.POST || method == ReqMethod.PUT) {
            b = Ion.with(context).load(method.name(), fullUrl);
            setPostParamters(b);
        }
        if (b != null) {
            b.addHeader("Accept-Language", Locale.getDefault().getLanguage());
            if (group != null) {
                b.group(group);
            }
        }
        return b;
    }

    /**
     * When files are present, the form values go in as multipart parts before the files. Otherwise
     * they go in as plain body parameters.
     */
    private void setPostParamters(Builders.Any.B b) throws ReqException {
        if (fileParams != null && fileParams.size() > 0) {
            setPostFromParamters(b, true);
            setPostFileParamters(b);
        } else {
            setPostFromParamters(b, false);
        }
    }

    private void setPostFromParamters(Builders.Any.B b, boolean mulitart) {
        if (params != null && params.size() > 0) {
            Set<String> keys = params.keySet();
            for (String key : keys) {
                if (mulitart) {
                    b.setMultipartParameter(key, params.get(key));
                } else {
                    b.setBodyParameter(key, params.get(key));
                }
            }
            if (RequestManager.printLog)
                Log.d("Joywok_ion", "POST req/" + fullUrl + "--/" + new Gson().toJson(params));
        }
    }

    private void setPostFileParamters(Builders.Any.B b) throws ReqException {
        Set<Map.Entry<String, List<String>>> set = fileParams.entrySet();
        Iterator<Map.Entry<String, List<String>>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<String>> e = it.next();
            String key = e.getKey();
            List<String> flienames = e.getValue();
            for (String fname : flienames) {
                if (!TextUtils.isEmpty(fname)) {
                    if (fname.indexOf("file://") == 0) {
                        fname = fname.substring(7);
                    }
                    File f = new File(fname);
                    if (f.exists()) {
                        b.setMultipartFile(key, f);
                    } else {
                        throw new ReqException("File(" + fname + ") not exists !");
                    }

                }
            }
        }
    }

    /**
     * Since the key depends on the current params, a later appendParam or mergeParameters call
     * changes it.
     */
    String cacheKey() {
        return CoreUtil.geneCacheKey(fullUrl, params);
    }

    /**
     * A null or empty key or value is ignored. params is created on first use, and an existing key
     * is overwritten.
     */
    void appendParam(String key, String val) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val)) {
            if (params == null) {
                params = new HashMap<>();
            }
            params.put(key, val);
        }
    }


}

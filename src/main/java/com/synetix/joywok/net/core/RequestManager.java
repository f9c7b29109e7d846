/*
 * Sends HTTP requests through Ion, parses the JSON bodies into BaseWrap subclasses and reports the
 * results through RequestCallback. Every public getReq, postReq and req overload builds a ReqInfo
 * and passes it to request(), which merges in the shared global parameters, builds an Ion builder
 * and then either sends it at once or takes the cache path. On the cache path a FileCache entry is
 * read on the worker thread and handed to the callback on the main thread, and the server may then
 * be asked again with an md5 or updated_at value so unchanged data is not delivered twice. Parsed
 * results go through the registered WrapRespInterceptor list before onSuccess. init must run
 * before any cached request, because the worker executor it creates is required, and release takes
 * it down again.
 */
package com.synetix.joywok.net.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.net.SessionCheckInterceptor;
import com.synetix.joywok.support.FileCache;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.LooperExecutor;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.spdy.SpdyMiddleware;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.future.ResponseFuture;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * All state is static and shared by every caller; globalParameters and respInterceptors are
 * changed only under the RequestManager.class monitor, which the static synchronized methods also
 * hold.
 */
public class RequestManager {


    //-----------------------------log config--------------------
    static final String ION_TAG = "Joywok_ion";
    /**
     * Package-private, so classes in the same package can read or change it; printResult logs only
     * while it is true.
     */
    static boolean printLog = false;

    //-----------------------------executors--------------------
    private static LooperExecutor workExecutor;
    /**
     * Posts callbacks to the UI thread; init replaces it and release sets it to null, after which
     * doOnMainThread drops every runnable.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    //---------------------------parmeters & listeners----------
    private static Map<String,String> globalParameters = new HashMap<>();
    /**
     * Insertion order is the order in which checkInterceptors consults the entries; readers copy
     * the list under the class lock before they iterate.
     */
    private static List<WrapRespInterceptor> respInterceptors = new ArrayList<>();


    /**
     * init the RequestManager
     * @param context
     * @param printResult whether print the result to console
     * @param ignoreTrust whether to set the platform's ssl certificate and strict host name checks explicitly
     *
     */
    public static void init(Context context,boolean printResult,
                            boolean ignoreTrust) {


        setLogEnable(context, printResult);

        // The handler and executor are recreated on every call, so calling init after release
        // restores a working manager; an executor from an earlier init without release is not
        // stopped here.
        mainHandler = new Handler(Looper.getMainLooper());
        workExecutor = new LooperExecutor();
        // Each init call also registers a new SessionCheckInterceptor, so two init calls without
        // removing it leave two copies in the list, and both are consulted.
        workExecutor.requestStart();

        //add built-in SessionCheckInterceptor
        addWrapRespInterceptor(new SessionCheckInterceptor());

        // When set, Ion's shared SSL middleware gets the trust manager and hostname verifier
        // installed by ignoreSSLTrustAll; otherwise no SSL setting is touched here.
        if (ignoreTrust) {
            ignoreSSLTrustAll(context);
        }

    }

    /**
     * set the log print
     * @param context
     * @param printResult whether print the result to console
     */
    public static void setLogEnable(Context context, boolean printResult) {
        // Passing false only clears the flag; Ion logging enabled by an earlier true call is not
        // switched off, since Ion is configured only on the true branch.
        printLog = printResult;
        if (printLog) {
            Ion.getDefault(context).configure().setLogging(ION_TAG, Log.DEBUG);
        }

    }

    static void printResult(BaseWrap wrap) {
        if (printLog) {
            // Serializes the whole wrap with a new Gson each time, so the cost of a full JSON
            // encode is paid only while logging is on.
            String result = "RESULT:" + (wrap == null? "the wrap object is null !" : (new Gson()).toJson(wrap));
            Log.d(ION_TAG,result);
        }
    }


    /**
     * release the RequestManager
     *  stops the work thread and clears the main handler
     */
    public static void release() {

        // Once the executor is stopped and nulled, every later cached request throws from
        // doOnWorkThread until init runs again.
        if (workExecutor != null) {
            workExecutor.requestStop();
            workExecutor = null;
        }

        if (mainHandler != null) {
            // A null token removes all pending callbacks and messages, so results already posted
            // for requests still in flight are discarded.
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }
    }

    /**
     * update the global parameter
     * @param key parameter key , not empty !
     * @param value parameter value , if empty , then remove the key
     */
    public static synchronized void updateGlobalParameter(String key, String value) {

        // A null or empty key is ignored; a null or empty value deletes the key, e.g.
        // updateGlobalParameter("token", "") removes a token set earlier.
        if (!TextUtils.isEmpty(key)) {
            if (TextUtils.isEmpty(value)) {
                globalParameters.remove(key);
            } else {
                globalParameters.put(key, value);
            }
        }

    }


    /**
     * add a wrap response interceptor(WrapRespInterceptor) to this RequestManager
     * @param interceptor
     */
    public static synchronized void addWrapRespInterceptor(WrapRespInterceptor interceptor) {
        // Null is ignored, but nothing checks for an existing entry, so the same interceptor can
        // be added twice and is then consulted twice.
        if (interceptor != null) {
            respInterceptors.add(interceptor);
        }
    }

    public static synchronized void removeWrapRespInterceptor(WrapRespInterceptor interceptor) {
        if (interceptor != null) {
            // List.remove drops only the first equal entry, so an interceptor added twice needs
            // two calls to be gone.
            respInterceptors.remove(interceptor);
        }
    }




    /**
     * cancel the requests which belong to this group
     * @param context
     * @param group the group given when the requests were made
     */
    public static void cancelReqGroup(Context context, Object group) {
        // Delegates to the default Ion instance, which cancels the requests tagged with this group
        // object.
        Ion.getDefault(context).cancelAll(group);

    }


    /**
     * sync GET method , will not set RequestCallback
     * @param context
     * @param fullUrl
     * @param paras
     * @param wrapClass
     * @param <T>
     */
    public static <T extends BaseWrap> T syncGetReq(Context context, String fullUrl,
                                                                         Map<String, String> paras,
                                Class<T> wrapClass) throws ExecutionException, InterruptedException {

        T result = null;
        // The ReqInfo is built only to run checkArgs; when the check fails the method returns null
        // and makes no request.
        ReqInfo<T> reqInfo = new ReqInfo<>(context, fullUrl, ReqMethod.GET, paras, null,
                false, null, false);
        if (reqInfo.checkArgs()) {

            Map<String, String> mParas;
            synchronized (RequestManager.class) {
                // The merge runs under the class lock so a concurrent updateGlobalParameter cannot
                // change the map mid-merge; the merged map is then put into the GET query string.
                mParas = CoreUtil.mergeParameters(paras, globalParameters);
            }
            String getUrl = CoreUtil.splicGetUrl(fullUrl, mParas);
            Builders.Any.B builder = Ion.with(context).load(ReqMethod.GET.name(),getUrl);

            Future<T> respFuture = builder.as(wrapClass);
            // Blocks the calling thread until Ion finishes; network and parse failures surface as
            // ExecutionException, and neither interceptors nor result logging run on this path.
            result = respFuture.get();
        }

        return result;

    }


    /**
     * sync GET method,and will set the callback's result to  call the onSuccess directly
     * @param context
     * @param fullUrl
     * @param paras
     * @param callback must not be null , otherwise an error is logged and null is returned
     * @return
     */
    public static <T extends BaseWrap> T syncGetReq(final Context context, String fullUrl,
                                                                            Map<String,String> paras,
                                                                            final RequestCallback<T> callback) {
        T result = null;

        ReqInfo<T> reqInfo = new ReqInfo<>(context, fullUrl, ReqMethod.GET, paras, callback,
                false, null, false);
        // If checkArgs fails, or if callback is null, the method returns null without making a
        // request.
        if (reqInfo.checkArgs()) {
            if (callback == null) {
                Lg.e("RequestManager/syncGetReq/sync request must has a callback .");
            } else {

                Map<String,String> mParas;
                synchronized (RequestManager.class) {
                    mParas = CoreUtil.mergeParameters(paras,globalParameters);
                }
                String getUrl = CoreUtil.splicGetUrl(fullUrl, mParas);
                Builders.Any.B builder = Ion.with(context).load(ReqMethod.GET
                        .name(),getUrl);

                // Ion both calls this callback and completes the future, so the caller gets the
                // same parsed wrap as the return value and, unless an interceptor claimed it,
                // through onSuccess.
                Future<T> future= builder.as(callback.getWrapClass())
                        .setCallback(new FutureCallback<T>() {
                            @Override
                            public void onCompleted(Exception e, T wrapResp) {

                                // Callback order: onFailed with the exception message, or
                                // onSuccess when checkInterceptors returns false, then onCompleted
                                // in both cases.
                                if (e != null) {
                                    e.printStackTrace();
                                    callback.onFailed(e.getMessage());
                                } else {
                                    if (!checkInterceptors(context, wrapResp, callback)) {
                                        callback.onSuccess(wrapResp);
                                    }
                                }

                                callback.onCompleted();

                            }
                        });

                try {
                    // Errors are swallowed here and null is returned.
                    result = future.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restoring the interrupt flag lets code further up the stack still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

            }
        }

        return result;


    }

    /**
     * post raw content
     * @param context android Context
     * @param fullurl the server url
     * @param content seried data to upload
     * @param callback
     */
    public static void postContent(Context context, String fullurl, String content, com.koushikdutta.async.future.FutureCallback<String> callback) {
        // Either empty check, or an empty url, logs and returns without notifying the callback;
        // unlike the GET helpers, no global parameters are merged and the body is sent unchanged.
        if (content == null || TextUtils.isEmpty(fullurl) || TextUtils.isEmpty(content)) {
            Lg.e("RequestManager/postContent arguments are invalid !!!");
            return;
        }

        Builders.Any.B builder = Ion.with(context).load(ReqMethod.POST.name(), fullurl);
        // The response body is read as a String; without a callback the request still runs, but
        // its result is discarded.
        ResponseFuture<String> future = builder.setStringBody(content).asString();
        if (callback != null) {
            future.setCallback(callback);
        }

    }

    /**
     * download a file
     * @param context android Context
     * @param fullurl the server url
     * @param saveFile the file to write to
     * @param paras parameters
     * @param callback
     */
    public static void downloadFile(Context context, String fullurl, File saveFile,Map<String, String> paras, DownloadCallback callback) {
        // A saveFile that is a directory is rejected before Ion is asked to write into it; invalid
        // arguments only produce the log line.
        if (context == null || TextUtils.isEmpty(fullurl) || saveFile == null || saveFile.isDirectory()) {
            Lg.e("RequestManager/download arguments are invalid !!!");
            return;
        }
        Map<String, String> mParas;
        synchronized (RequestManager.class) {
            mParas = CoreUtil.mergeParameters(paras, globalParameters);
        }
        // Parameters, the global ones included, travel in the query string of a GET.
        final String getUrl = CoreUtil.splicGetUrl(fullurl, mParas);

        Builders.Any.B builder = Ion.with(context).load(ReqMethod.GET.name(), getUrl);
        if (callback != null) {
            // The same DownloadCallback object serves as progress listener, header listener and
            // completion callback, so it has to implement all three Ion callback types.
            builder.progress(callback);
            builder.onHeaders(callback);
        }
        ResponseFuture<File> future = builder.write(saveFile);
        if (callback != null) {
            future.setCallback(callback);
        }
    }



//------------------------------------main methods----------------
//---------------------add methods----------------------------
    public static <T extends BaseWrap> void getReq(Context context, String fullUrl, RequestCallback<T> callback) {
        // These overloads only fill in defaults (no cache, no group, no MD5) and forward to the
        // full variant, which builds a ReqInfo and calls request().
        getReq(context, fullUrl, null, callback, false, null, false);
    }

    public static <T extends BaseWrap> void getReq(Context context, String fullUrl,
                                                   Map<String, String> paras,
                                                   RequestCallback<T> callback) {
        getReq(context, fullUrl, paras, callback, false, null, false);
    }

    public static <T extends BaseWrap> void getReq(Context context, String fullUrl,
                                                     Map<String, String> paras, RequestCallback<T>
                                                            callback, boolean cache,
                                                   boolean appendMD5) {
        getReq(context, fullUrl, paras, callback, cache, null, appendMD5);
    }
    public static <T extends BaseWrap> void getReq(Context context, String fullUrl,
                                                   Map<String, String> paras, RequestCallback<T>
                                                            callback, boolean cache,
                                               int checkTimestamp) {
        // The int checkTimestamp variants use ReqInfo's constructor that takes an int; how that
        // maps to the checkTimestamp flag is decided there.
        getReq(context, fullUrl, paras, callback, cache, null, checkTimestamp);
    }
    public static <T extends BaseWrap> void getReq(Context context, String fullUrl,
                                               Map<String, String> paras, RequestCallback<T>
                                                        callback, Object group) {
        getReq(context, fullUrl, paras, callback, false, group, false);
    }

    /**
     * Full GET variant: every GET overload with a boolean appendMD5 ends here, so any change to
     * how GET requests are described belongs in this one place.
     */
    public static <T extends BaseWrap> void getReq(Context context, String fullUrl,
                                                     Map<String, String> paras, RequestCallback<T>
                                                            callback, boolean cache, Object group,
                                                   boolean appendMD5)
    {
        ReqInfo<T> reqInfo = new ReqInfo<>(context, fullUrl, ReqMethod.GET, paras, callback,
                cache, group, appendMD5);
        request(reqInfo);
    }

    public static <T extends BaseWrap> void getReq(Context context, String fullUrl,
                                                   Map<String, String> paras, RequestCallback<T>
                                                            callback, boolean cache, Object group,
                                               int checkTimestamp) {
        ReqInfo<T> reqInfo = new ReqInfo<>(context, fullUrl, ReqMethod.GET, paras, callback,
                cache, group, checkTimestamp);
        request(reqInfo);
    }


    public static <T extends BaseWrap> void postReq(Context context, String fullUrl, RequestCallback<T> callback) {
        postReq(context, fullUrl, null, callback, false, null, false);
    }


    public static <T extends BaseWrap> void postReq(Context context, String fullUrl,
                                                    Map<String, String> paras,
                                                    RequestCallback<T> callback) {
        postReq(context, fullUrl, paras, callback, false, null, false);
    }

    /**
     * fileParams maps field names to lists of values and is set on the ReqInfo before request()
     * builds the Ion builder from it; this path never uses the cache.
     */
    public static <T extends BaseWrap> void postReq(Context context, String fullUrl, Map<String, String> paras, Map<String, List<String>> fileParams, RequestCallback<T> callback){
        ReqInfo<T> reqInfo = new ReqInfo<>(context, fullUrl, ReqMethod.POST, paras, callback, false, null, false);
        reqInfo.setFileParams(fileParams);
        request(reqInfo);
    }


    public static <T extends BaseWrap> void postReq(Context context, String fullUrl,
                                                    Map<String, String> paras, RequestCallback<T>
                                                            callback, boolean cache,
                                                    boolean appendMD5) {
        postReq(context, fullUrl, paras, callback, cache, null, appendMD5);
    }
    public static <T extends BaseWrap> void postReq(Context context, String fullUrl,
                                                    Map<String, String> paras, RequestCallback<T>
                                                            callback, boolean cache,
                                                int checkTimestamp) {
        postReq(context, fullUrl, paras, callback, cache, null, checkTimestamp);
    }


    public static <T extends BaseWrap> void postReq(Context context, String fullUrl, Map<String,
            String> paras, RequestCallback<T> callback, Object group) {
        postReq(context, fullUrl, paras, callback, false, group, false);
    }

    /**
     * Full POST variant; it differs from the GET one only in the method stored in ReqInfo, so both
     * go through the same request() pipeline.
     */
    public static <T extends BaseWrap> void postReq(Context context, String fullUrl,
                                                    Map<String, String> paras, RequestCallback<T>
                                                            callback, boolean cache, Object group,
                                                    boolean appendMD5)
    {
        ReqInfo<T> reqInfo = new ReqInfo<>(context, fullUrl, ReqMethod.POST, paras, callback,
                cache, group, appendMD5);
        request(reqInfo);
    }
    public static <T extends BaseWrap> void postReq(Context context, String fullUrl,
                                                    Map<String, String> paras, RequestCallback<T>
                                                            callback, boolean cache, Object group,
                                                int checkTimestamp)
    {
        ReqInfo<T> reqInfo = new ReqInfo<>(context, fullUrl, ReqMethod.POST, paras, callback,
                cache, group, checkTimestamp);
        request(reqInfo);
    }



//------------------------additional methods------------------

    public static  <T extends BaseWrap> void req(Context context, ReqMethod reqMethod,
                                                 String fullUrl, RequestCallback<T> callback) {
        // req works like getReq and postReq but takes the HTTP method as an argument, and it also
        // ends in request().
        req(context, reqMethod, fullUrl, null, callback, false, null, false);
    }

    public static  <T extends BaseWrap> void req(final Context context, ReqMethod reqMethod, String
            fullUrl,
                                                 Map<String, String> paras, RequestCallback<T>
                                                         callback, boolean cache, boolean
                                                         appendMD5) {
        req(context, reqMethod, fullUrl, paras, callback, cache, null, appendMD5);
    }

    public static  <T extends BaseWrap> void req(Context context, ReqMethod reqMethod,
                                                 String fullUrl, Map<String, String> paras,
                                                 RequestCallback<T>
                                                         callback) {
        req(context, reqMethod, fullUrl, paras, callback, false, null, false);
    }


    public static  <T extends BaseWrap> void req(Context context, ReqMethod reqMethod,
                                                 String fullUrl, Map<String, String> paras, Map<String, List<String>> fileParams,
                                                 RequestCallback<T>
                                                         callback) {
        ReqInfo<T> reqInfo = new ReqInfo<>(context, fullUrl, reqMethod, paras, callback, false, null, false);
        reqInfo.setFileParams(fileParams);
        request(reqInfo);
    }

    public static  <T extends BaseWrap> void req(Context context, ReqMethod reqMethod,
                                                 String fullUrl, Map<String, String> paras,
                                                 RequestCallback<T> callback, boolean cache,
                                                 int checkTimestamp) {
        req(context, reqMethod, fullUrl, paras, callback, cache, null, checkTimestamp);
    }

    public static  <T extends BaseWrap> void req(Context context, ReqMethod reqMethod,
                                                 String fullUrl, Map<String, String> paras,
                                                 RequestCallback<T> callback, Object group) {
        req(context, reqMethod, fullUrl, paras, callback, false, group, false);
    }

    /**
     * Single place where an explicitly chosen method, cache flag, group and MD5 flag become one
     * ReqInfo.
     */
    public static  <T extends BaseWrap> void req(final Context context, ReqMethod reqMethod,
                                                 String fullUrl, Map<String, String> paras,
                                                 RequestCallback<T> callback, boolean cache,
                                                 Object group,
                                                 boolean appendMD5) {

        ReqInfo<T> reqInfo = new ReqInfo<>(context, fullUrl, reqMethod, paras, callback,
                cache, group, appendMD5);
        request(reqInfo);
    }

    public static  <T extends BaseWrap> void req(Context context, ReqMethod reqMethod,
                                                 String fullUrl, Map<String, String> paras,
                                                 RequestCallback<T> callback, boolean cache,
                                                 Object group,
                                                 int checkTimestamp) {

        ReqInfo<T> reqInfo = new ReqInfo<>(context, fullUrl, reqMethod, paras, callback,
                cache, group, checkTimestamp);
        request(reqInfo);
    }


//-----------------------------core methods--------------------
    private static <T extends BaseWrap> void request(final ReqInfo<T> reqInfo) {

        // Invalid arguments drop the request without any callback; checkArgs decides what counts
        // as invalid.
        if (reqInfo.checkArgs()) {

            synchronized (RequestManager.class) {
                // Global parameters are merged into this ReqInfo once, under the class lock,
                // before the builder exists, so later global updates do not reach this request.
                reqInfo.mergeParameters(globalParameters);
            }
            // safeBuilder reports builder errors to the callback itself, so the null branch only
            // logs.
            final Builders.Any.B builder = safeBuilder(reqInfo);

            if (builder == null) {
                Lg.w("RequestManager/request/request builder error !");
            } else if (reqInfo.cache) {//request with cache
                // The cached path moves to the worker thread because requestWithCache reads
                // FileCache synchronously; this throws a RuntimeException if init never ran or
                // release has run.
                doOnWorkThread(new Runnable() {
                    @Override
                    public void run() {

                        requestWithCache(reqInfo, builder);

                    }
                });
            } else {//request without cache
                requestWithoutCache(reqInfo, builder);
            }

        }

    }


    private static <T extends BaseWrap> void requestWithoutCache(final ReqInfo<T> reqInfo,final Builders.Any.B b) {

        // Without a callback the request is still sent, and its body is requested as a stream that
        // nothing reads.
        if (reqInfo.callback == null) {
            b.asInputStream();
        } else {
            // Ion parses the body into the callback's wrap class; the callback then gets onFailed
            // or, unless intercepted, onSuccess, followed by onCompleted in every case.
            b.as(reqInfo.callback.getWrapClass()).setCallback(new FutureCallback<T>() {
                @Override
                public void onCompleted(Exception e, T wrapResp) {

                    if (e != null) {
                        e.printStackTrace();
                        reqInfo.callback.onFailed(e.getMessage());
                    } else {
                        if (!checkInterceptors(reqInfo.context, wrapResp, reqInfo.callback)) {
                            reqInfo.callback.onSuccess(wrapResp);
                        }
                    }

                    reqInfo.callback.onCompleted();

                }
            });
        }

    }


    private static <T extends BaseWrap> void requestWithCache(final ReqInfo<T> reqInfo, final Builders.Any.B b) {

        if (reqInfo.callback == null) {
            b.asInputStream();
        } else {
            String cachekey = reqInfo.cacheKey();
            FileCache fcache = FileCache.shareHttpCache(reqInfo.context);

            BaseWrap cacheWrap = null;
            if (fcache != null) {
                try {
                    // A corrupt entry throws JsonParseException, which is treated as no cache, so
                    // the flow goes on as a cache miss.
                    cacheWrap = readCacheForWrap(fcache, cachekey, reqInfo.callback.getWrapClass());
                } catch (JsonParseException jsonExcep) {
                    //------not deal
                }
            }
            final BaseWrap fCacheWrap = cacheWrap;

            doOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // onCachBack gets the cached wrap or null, and its return value decides
                    // whether the network is asked at all; returning false with no cache means the
                    // callback gets no further calls, not even onCompleted.
                    boolean reqNet = reqInfo.callback.onCachBack(fCacheWrap);

                    if (fCacheWrap != null) {//返回样本数据，onCachBack() 每次请求只能调用一次，onCompleted()同理，所以放在这里
                        reqInfo.callback.onCompleted();
                    }

                    if (reqNet) {//还有请求网络

                        doOnWorkThread(new Runnable() {
                            @Override
                            public void run() {

                                String md5 = null;
                                int timestamp = 0;
                                // Choosing the value to send: checkTimestamp wins over appendMD5.
                                // With checkTimestamp, a cached updated_at of 1500 gives timestamp
                                // 1500 and md5 null, while 0 leaves timestamp 0; the md5 is used
                                // only without checkTimestamp and only when the cached one is
                                // non-empty.
                                if (fCacheWrap != null && fCacheWrap.jmStatus != null) {
                                    if (reqInfo.checkTimestamp) {
                                        if (fCacheWrap.jmStatus.updated_at > 0)  {
                                            timestamp = fCacheWrap.jmStatus.updated_at;
                                        }
                                    } else if (reqInfo.appendMD5 && !TextUtils.isEmpty(fCacheWrap.jmStatus.md5)) {
                                        md5 = fCacheWrap.jmStatus.md5;
                                    }
                                }

                                // The last argument tells requestAfterBackCache whether
                                // onCompleted has already run for a delivered cache.
                                requestAfterBackCache(reqInfo, b, md5, timestamp, fCacheWrap != null);
                            }

                        });
                    }

                }
            });
        }

    }

    //1. 当有样本结果返回时，调用了onCompleted;onSuccess则看网络结果的情况
    //2. 没有样本或者样本失败时不调用onCompleted,但是仍旧会调用 onFailed(xxx),或则onSuccess(xxx)
    private static <T extends BaseWrap> void requestAfterBackCache(final ReqInfo<T> reqInfo,
                                                                   Builders.Any.B b, final String
                                                                           oldMD5, final int
                                                                           oldTimestamp,
                                                                   boolean
                                                                           completeCallbackCalled) {
        //reset the builder
        if (reqInfo.checkTimestamp) {
            // With checkTimestamp, updated_at is always appended, as "0" when there is no cached
            // timestamp; the builder is rebuilt because the one made in request() lacks the new
            // parameter.
            reqInfo.appendParam("updated_at", String.valueOf(oldTimestamp));
            b = safeBuilder(reqInfo);
        } else if (reqInfo.appendMD5 && !TextUtils.isEmpty(oldMD5))  {
            // The md5 is appended only when non-empty; otherwise the original builder from
            // request() is reused as it is.
            reqInfo.appendParam("md5", oldMD5);
            b = safeBuilder(reqInfo);
        }

        // A failed rebuild has already called onFailed inside safeBuilder; on this branch
        // onCompleted is not called.
        if (b == null) {
            Lg.w("RequestManager/requestAfterBackCache/request builder error !");
        } else {

            // The body is taken as a raw stream, not a parsed wrap, so the helpers below can write
            // it to the cache file as well as parse it.
            b.asInputStream().setCallback(new FutureCallback<InputStream>() {
                @Override
                public void onCompleted(Exception e, final InputStream inputStream) {

                    if (e != null) {
                        e.printStackTrace();
                        reqInfo.callback.onFailed(e.getMessage());
                    } else {

                        // Parsing and caching move from the Ion callback to the worker thread, and
                        // their onSuccess or onFailed results are posted back to the main thread
                        // later.
                        doOnWorkThread(new Runnable() {
                            @Override
                            public void run() {

                                String cachekey = reqInfo.cacheKey();
                                FileCache fcache = FileCache.shareHttpCache(reqInfo.context);

                                // The comparing helper is used only when a real value was sent: a
                                // timestamp above 0 or a non-empty md5. A timestamp request with
                                // no cached value, sent as 0, takes the other branch and always
                                // overwrites the cache.
                                if ((reqInfo.checkTimestamp && oldTimestamp > 0)
                                        || (reqInfo.appendMD5 && !TextUtils.isEmpty(oldMD5)))  {

                                    doRespSuccessVerifytMd5OrTimestamp(reqInfo.context, fcache,
                                            cachekey,inputStream,
                                            reqInfo.callback, oldMD5, oldTimestamp);

                                } else {//不用比较md5，那就缓存数据的，然后再回调

                                    doRespSuccessNotVerifyMd5OrTimestamp(reqInfo.context, fcache,
                                            cachekey,inputStream,
                                            reqInfo.callback);

                                }

                            }
                        });

                    }

                    // This runs as soon as the network result arrives, without waiting for the
                    // worker-thread parse, so when no cache was delivered onCompleted can come
                    // before the posted onSuccess or onFailed.
                    if (!completeCallbackCalled) {
                        reqInfo.callback.onCompleted();
                    }

                }
            });

        }

    }

    private static <T extends BaseWrap> Builders.Any.B safeBuilder(ReqInfo<T> reqInfo) {
        Builders.Any.B b = null;
        try {
            // ReqInfo.builder signals bad request data with ReqException, which becomes onFailed
            // on whichever thread called safeBuilder; the null result tells the caller to stop.
            b = reqInfo.builder();
        } catch (ReqException excep) {
            excep.printStackTrace();
            if (reqInfo.callback != null) {
                reqInfo.callback.onFailed(excep.getMessage());
            }
        }

        return b;

    }

    //成功结果，没有和md5,timestamp比较，所以一定要调用callback的onSuccess
    private static <T extends BaseWrap> void doRespSuccessNotVerifyMd5OrTimestamp(Context context, FileCache fcache, String cachekey, InputStream inputStream, RequestCallback<T> callback) {
        boolean cacheSuccess = false;
        if (fcache != null) {
            // The stream is first written to the cache and then read back and parsed from the
            // file, so on this path the callback receives exactly what was stored.
            boolean result = fcache.saveStreamData(cachekey, inputStream);

            if (result) {

                BaseWrap respWrap = null;

                try {
                    respWrap = readCacheForWrap(fcache, cachekey, callback.getWrapClass());
                } catch (final JsonParseException jsonExcep) {

                    // A parse failure posts onFailed but leaves cacheSuccess false, so the direct
                    // parse below is also tried on the same stream.
                    doOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed(jsonExcep.getMessage());
                        }
                    });

                }

                if (respWrap != null) {

                    final BaseWrap fRespWrap = respWrap;
                    doOnMainThread(new Runnable() {
                        @Override
                        public void run() {

                            if (!checkInterceptors(context, fRespWrap, callback)) {
                                callback.onSuccess(fRespWrap);
                            }

                        }
                    });

                    // cacheSuccess is set only after a non-null parse; a missing cache, a failed
                    // save or a null read all fall through to parsing the stream directly.
                    cacheSuccess = true;

                }

            }

        }

        if (!cacheSuccess) {

            BaseWrap respWrap = null;

            try {
                // Gson returns null for an empty body, and then neither onSuccess nor onFailed is
                // posted.
                respWrap = (new Gson()).fromJson(new InputStreamReader(inputStream), callback
                        .getWrapClass());
            } catch (final JsonParseException jsonExcep) {
                doOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed(jsonExcep.getMessage());
                    }
                });
            }

            if (respWrap != null) {

                final BaseWrap fRespWrap = respWrap;
                doOnMainThread(new Runnable() {
                    @Override
                    public void run() {

                        // Interceptors run on the main thread here, the same thread that runs
                        // onSuccess.
                        if (!checkInterceptors(context, fRespWrap, callback)) {
                            callback.onSuccess(fRespWrap);
                        }
                    }
                });

            }

        }

    }


    private static <T extends BaseWrap> void doRespSuccessVerifytMd5OrTimestamp(final Context context, final FileCache fcache, final String cachekey, InputStream inputStream, final RequestCallback<T> callback, final String oldMD5, final int oldTimestamp) {

        BaseWrap respWrap = null;

        try {
            // The body is parsed straight from the stream; the cache is rewritten only after the
            // comparison below finds the server data changed.
            respWrap = (new Gson()).fromJson(new InputStreamReader(inputStream), callback
                    .getWrapClass());
        } catch (final JsonParseException jsonExcep) {
            doOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed(jsonExcep.getMessage());
                }
            });
        }

        if (respWrap != null) {

            final BaseWrap fRespWrap = respWrap;

            doOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Nothing is delivered when an interceptor claims the result or the response
                    // has no jmStatus, so the cached data delivered earlier stays the callback's
                    // latest view.
                    if (!checkInterceptors(context, fRespWrap, callback) && fRespWrap.jmStatus
                            != null) {

                        boolean diffFromCache = true;

                        // Timestamp rule: only a strictly newer value counts as changed, e.g. with
                        // old 1500 a new 1600 is delivered and cached, while 1500 or 1400 causes
                        // no onSuccess and no cache write.
                        if (oldTimestamp > 0) {

                            if (fRespWrap.jmStatus.updated_at > oldTimestamp) {
                                diffFromCache = true;
                            } else {diffFromCache = false;}

                        } else {

                            // MD5 rule: with a non-empty old md5, the data counts as changed only
                            // when the server sends a non-empty md5 different from it; an empty or
                            // equal md5 counts as unchanged.
                            if (TextUtils.isEmpty(oldMD5)) {
                                diffFromCache = true;
                            } else if (!TextUtils.isEmpty(fRespWrap.jmStatus.md5) && !oldMD5.equals(fRespWrap.jmStatus.md5)) {
                                diffFromCache = true;
                            } else {
                                diffFromCache = false;
                            }

                        }

                        //不一致则需要缓存，然后调新结果返回
                        if (diffFromCache) {
                            callback.onSuccess(fRespWrap);

                            if (fcache != null && !TextUtils.isEmpty(cachekey)) {

                                doOnWorkThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The cache is rewritten from the parsed wrap serialized
                                        // again by Gson, not from the raw body, and the bytes use
                                        // the platform default charset.
                                        String respJson = (new Gson()).toJson(fRespWrap);
                                        fcache.saveStreamData(cachekey, new ByteArrayInputStream(respJson.getBytes()));

                                    }
                                });

                            }

                        }

                    }
                }
            });

        }

    }


    //对结果进行拦截统一处理
    //返回true 表示拦截了，如果没有拦截则需要调用callback的onSuccess进行业务的进行
    private static boolean checkInterceptors(Context context, BaseWrap wrapResp, RequestCallback callback) {

        boolean result = false;

        List<WrapRespInterceptor> interceptors;
        synchronized (RequestManager.class) {
            // The list is copied under the class lock so interceptors can be added or removed
            // while the loop runs, even from inside an interceptor.
            interceptors = new ArrayList<>(respInterceptors);
        }

        if (wrapResp != null && interceptors.size() > 0) {

            for (WrapRespInterceptor interceptor : interceptors) {
                // For each interceptor whose intercept() matches, a true from the callback's
                // onIntercepte stops the loop with false, so the caller still calls onSuccess;
                // otherwise the interceptor's onIntercept decides, and true stops the loop and
                // suppresses onSuccess. A null wrap or an empty list returns false.
                if (interceptor.intercept(wrapResp)) {

                    if (callback != null && callback.onIntercepte(interceptor, wrapResp)) {
                        break;
                    }

                    result = interceptor.onIntercept(context, wrapResp);
                    if (result) {
                        break;
                    }
                }
            }

        }

        return result;
    }


   private static <T extends BaseWrap> BaseWrap readCacheForWrap(FileCache fcache, String cachekey, final Class<T> clazz) {
       // The one-element array lets the anonymous reader pass the parsed wrap out; if the reader
       // is never invoked, null is returned.
       final BaseWrap[] cacheWrapContainer = new BaseWrap[1];

       fcache.readCachedStreamData(cachekey, new FileCache.CacheReader() {
           @Override
           public void onCachedInputStreamOpen(InputStream inputStream) {

               cacheWrapContainer[0] = (new Gson()).fromJson(new InputStreamReader(inputStream), clazz);

           }
       });

       return cacheWrapContainer[0];
    }


    //validates the server's ssl certificate against the platform's trusted certificates, and its host name
    private static void ignoreSSLTrustAll(Context context) {

        // A ResourceTrustManager built with null becomes the only trust manager for both the SSL
        // middleware and the TLS context below, and Apache's strict hostname verifier replaces the
        // middleware's verifier.
        ResourceTrustManager trustManager = new ResourceTrustManager(null);
        TrustManager[] trustManagers = new TrustManager[] {trustManager};

        SpdyMiddleware middleware = Ion.getDefault(context).getHttpClient().getSSLSocketMiddleware();
        middleware.setTrustManagers(trustManagers);
        middleware.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

        try {
            // If creating the TLS context fails, the trust managers and verifier set above stay
            // installed, but the middleware's SSL context is not replaced; the error is only
            // printed.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers,  new SecureRandom());
            middleware.setSSLContext(sc);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    private static void doOnWorkThread(Runnable runnable) {

        if (runnable != null) {
            // A missing init call surfaces as an exception at the first cached request instead of
            // a silently lost task.
            if (workExecutor == null) {
                throw new RuntimeException("RequestManager maybe not init yet !!!");
            }
            workExecutor.execute(runnable);
        }

    }

    private static void doOnMainThread(Runnable runnable) {

        // The field is read once into a local so a concurrent release that nulls it between the
        // check and the post cannot cause a null dereference; after release, runnables are dropped
        // silently.
        Handler handler = mainHandler;
        if (runnable != null && handler != null) {
            handler.post(runnable);
        }
    }


}

/*
 * Performs one HTTP GET, checks the status and content type, reads the body while reporting
 * progress, and hands the result to mListener on the main thread. JSON bodies are parsed into a
 * Hashtable and file bodies are passed as bytes. Either kind may be stored in HttpCache under
 * mCacheUrl rather than the request URL, so cache lookups must use that same string. Status and
 * type mismatches and IOExceptions post failRunnable, and finally disconnects the connection.
 */
package com.synetix.joywok.http;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.data.JMData;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.util.Lg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class HttpGet extends HttpUtil {


    int mExpectedMIMEType;
    boolean mCacheData;
    String mCacheUrl;
    /**
     * For file responses, bodies of 32 bytes or fewer are never written to the cache.
     */
    static int MIN_IMAGE_SIZE = 32;

    /**
     * All listener callbacks are posted through this handler, so they run on the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    Runnable failRunnable = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onFail();
            }
        }
    };

    public HttpGet(Activity activity, String url, int mimeType, boolean cacheData, String cacheUrl) {
        mActivity = activity;
        mListener = null;
        mExpectedMIMEType = mimeType;
        mCacheData = cacheData;
        mURL = url;
        mCacheUrl = cacheUrl;
    }

    @Override
    public void run() {
        try {
            if (Config.PRINT_NET_LOG) {
                Lg.d("HttpGet/run/req_url/" + mURL);
                Lg.d("HttpGet/run/cache_url/" + mCacheUrl);
            }
            // A null or empty URL returns without any failure callback.
            if (mURL == null || mURL.isEmpty()) {
                return;
            }
            final URL httpURL;
            httpURL = new URL(mURL);
            if (mURL.startsWith("https") && Config.IGNORE_HTTPS_SSL_CHECK) {
                mHttpConn = (HttpsURLConnection) httpURL.openConnection();
            } else {
                mHttpConn = (HttpURLConnection) httpURL.openConnection();
            }
            mHttpConn = null;
            mHttpConn = (HttpURLConnection) httpURL.openConnection();

            mHttpConn.setDoInput(true);
            mHttpConn.setRequestProperty("Content-type","text/html");
            mHttpConn.setRequestProperty("Accept-Charset","utf-8");
            mHttpConn.setRequestProperty("contentType", "utf-8");
            mHttpConn.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
            mHttpConn.connect();

            InputStream is = mHttpConn.getInputStream();
            int length = mHttpConn.getContentLength();
            setMIMEType();
            // A status other than 200, or a content type other than the expected one, ends with
            // onFail on the main thread.
            int status = mHttpConn.getResponseCode();
            if(status!=HttpURLConnection.HTTP_OK)
            {
                mainHandler.post(failRunnable);
                return;
            }

            if (mExpectedMIMEType != mResponseMIMEType) {
                mainHandler.post(failRunnable);
                return;
            }

            ByteArrayOutputStream byteData = new ByteArrayOutputStream();
            byte [] temp = new byte[512];
            int readLen = 0;
            int destPos = 0;

            // Progress is computed before destPos advances, so it reports the fraction received
            // before this chunk. A 1024-byte body read in 512-byte chunks reports 0.0 and then
            // 0.5. An unknown length, where getContentLength returns -1, reports no progress.
            while((readLen = is.read(temp))!=-1){
                byteData.write(temp,0,readLen);
                if(mListener!=null){
                    if(length>0){
                        double w = destPos * 1.0 / length;
                        mListener.onProgress(w);
                    }
                }
                destPos += readLen;
            }

            // Caching, parsing and callbacks after this point happen only when a listener is set.
            final byte [] httpData = byteData.toByteArray();

            // MIME types: 0 = JSON, 1 and 2 are delivered as file data
            if(mListener!=null){
                if(mResponseMIMEType== 1){
                    if (mCacheData &&  httpData.length > MIN_IMAGE_SIZE) {
                        // Passing null reuses the instance created earlier with a context. If none
                        // exists yet, the cache is built without one.
                        HttpCache cache = HttpCache.shareHttpCache(null);
                        cache.addDataToCache(mCacheUrl, httpData);
                    }
                    // httpData is final so the posted Runnable can capture it after run returns.
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mListener.onSuccessFile(httpData);
                        }
                    };
                    mainHandler.post(myRunnable);
                } else if(mResponseMIMEType==0) {
                    String jsonString = new String(httpData,"UTF-8");
                    checkSessionExpired(jsonString);
                    final Hashtable<String, Object> ret = JMData.parseJsonObject(jsonString,mCacheUrl);
                    // JSON is cached only when the parsed table has more than one entry. It is
                    // then stored either when its JMStatus has no md5, or when the request URL
                    // does not already contain that md5.
                    if (mCacheData && ret.size() > 1) {
                        JMStatus sta = (JMStatus)ret.get("JMStatus");
                        if (sta != null && sta.md5 == null) {
                            HttpCache cache = HttpCache.shareHttpCache(null);
                            cache.addDataToCache(mCacheUrl, httpData);
                        } else if (mURL != null && sta != null && sta.md5 != null) {
                            if (!mURL.contains(sta.md5)) {
                                HttpCache cache = HttpCache.shareHttpCache(null);
                                cache.addDataToCache(mCacheUrl, httpData);
                            }
                        }
                    }
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mListener.onSuccessJson(ret);
                        }
                    };
                    mainHandler.post(myRunnable);

                }else if(mResponseMIMEType==2){
                    if (mCacheData &&  httpData.length > MIN_IMAGE_SIZE) {
                        HttpCache cache = HttpCache.shareHttpCache(null);
                        cache.addDataToCache(mCacheUrl, httpData);
                    }
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mListener.onSuccessFile(httpData);
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }
        } catch (IOException e) {
            // MalformedURLException is also an IOException, so a bad URL string ends here too.
            mainHandler.post(failRunnable);
            e.printStackTrace();
        }finally {
            if(mHttpConn!=null)
                mHttpConn.disconnect();
        }
    }
}

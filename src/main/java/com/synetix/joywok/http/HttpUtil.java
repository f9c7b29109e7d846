/*
 * Base for runnable HTTP requests: a subclass fills mHttpConn, calls setMIMEType to sort the
 * response's Content-Type against three fixed lists, and reports results through an optional
 * HttpUtilListener. For JSON bodies, checkSessionExpired watches for a session-expired error code
 * and posts a device re-login to the application handler. requestFail delivers at most one failure
 * callback per listener, and trustAllHostsWithHttps replaces the process-wide HTTPS socket
 * factory.
 */
package com.synetix.joywok.http;

import android.app.Activity;

import com.synetix.joywok.MyApp;
import com.synetix.joywok.net.AccountReq;
import com.synetix.joywok.net.core.ResourceTrustManager;
import com.synetix.joywok.util.Lg;

import java.net.HttpURLConnection;
import java.util.Hashtable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpUtil implements Runnable {
    protected String mURL;
    public Activity mActivity;
    /**
     * Holds one of the MIME_ constants and stays MIME_UNDEFINE until setMIMEType runs.
     */
    protected int mResponseMIMEType = MIME_UNDEFINE;

    public final static int MIME_UNDEFINE = -1;
    public final static int MIME_JSON = 0;
    public final static int MIME_IMAGE = 1;
    public final static int MIME_DOCUMENT = 2;

    /**
     * These counts bound the loop in compareMIMEType and equal the lengths of the lists below; a
     * count larger than its list would throw ArrayIndexOutOfBoundsException.
     */
    private static final int mJsonMIMECount = 3;
    private static final int mImageMIMECount = 10;
    private static final int mDocumentMIMECount= 2;

    protected HttpUtilListener mListener = null;

    // HttpConnection
    protected HttpURLConnection mHttpConn = null;

    /**
     * Media type without parameters, set only by setMIMEType; the is*Data checks dereference it,
     * so they need setMIMEType to have run first.
     */
    private String mMIMEString = null;

    private static String[] mDocumentMIMEList = {
            "application/pdf",
            "application/force-download"
    };
    private static String[] mImageMIMEList = {
            "image/png",
            "image/jpeg",
            "image/tiff",
            "image/gif",
            "image/ico",
            "image/bmp",
            "image/x-icon",
            "image/x-bmp",
            "image/x-xbitmap",
            "image/x-win-bitmap"
    };
    private static String[] mJsonMIMEList = {
            "application/json",
            "text/json",
            "text/javascript"					// JSONP
    };

    /**
     * Every callback is a no-op, so a caller overrides only the ones it needs.
     */
    public static class HttpUtilListener {
        public HttpUtilListener() {
        }
        public void onProgress(int index) {
            // notify current progress
        }
        public void onProgress(double progress) {
            // notify current progress in percentage
        }
        @SuppressWarnings("unchecked")
        public void onSuccessJson(Hashtable<String, Object> result) {
            // notify - success
        }
        public void onSuccessFile(byte[] dataBuffer_) {
            // notify - success
        }
        public void onFail() {
            // notify - failure
        }
    }

    public void setListener(HttpUtilListener listener_) {
        mListener = listener_;
    }

    public String getURL() {
        return mURL;
    }

    /**
     * Case-insensitive exact match over the first count_ entries; an empty string or an unlisted
     * type returns false.
     */
    private boolean compareMIMEType(String[] type_, int count_) {
        boolean result = false;

        for (int i = 0; i < count_; i++) {
            if (mMIMEString.equalsIgnoreCase(type_[i])) {
                result = true;
                break;
            }
        }

        return result;
    }

    protected void setMIMEType() {
        String contentType = mHttpConn.getContentType();
        if (contentType == null)
            contentType = "";
        // For "application/json; charset=utf-8" the ';' is at index 16, leaving
        // "application/json", which maps to MIME_JSON; spaces before the ';' are not trimmed, and
        // a ';' at index 0 keeps the whole header.
        int delimit = contentType.indexOf(';');
        if (delimit > 0)
            mMIMEString = contentType.substring(0, delimit); // 'Content-type' header may have additional meta-data after ';', ignore it
        else
            mMIMEString = contentType;

        mResponseMIMEType = MIME_UNDEFINE;
        // JSON is tested first, so its list takes precedence; a missing or unmatched header leaves
        // MIME_UNDEFINE.
        if (this.isJsonData())
            mResponseMIMEType = MIME_JSON;
        else if (this.isImageData())
            mResponseMIMEType = MIME_IMAGE;
        else if (this.isDocumentData())
            mResponseMIMEType = MIME_DOCUMENT;
    }

    public boolean isDocumentData() {
        return this.compareMIMEType(mDocumentMIMEList, mDocumentMIMECount);
    }

    public boolean isJsonData() {
        return this.compareMIMEType(mJsonMIMEList, mJsonMIMECount);
    }

    public boolean isImageData() {
        return this.compareMIMEType(mImageMIMEList, mImageMIMECount);
    }

    @Override
    public void run() {
    }

    /**
     * Clearing the listener after onFail makes repeat calls do nothing and stops any later
     * callback from reaching it.
     */
    public void requestFail() {
        if (mListener != null) {
            Lg.w("HttpUtil/request overflow/" + getURL());
            mListener.onFail();
            mListener = null;
        }
    }

    /**
     * Does nothing without mActivity; unparsable JSON is printed and ignored, and a missing
     * errcode reads as 0 and so never matches.
     */
    public void checkSessionExpired(final String json) {
        if (mActivity != null) {
            JSONObject rootNode = null;
            try {
                rootNode = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (null != rootNode) {
                int errcode = rootNode.optInt("errcode");
                // 20100: session expired
                if (errcode == 20100) {
                    Lg.i("Session--->过期");

                    final MyApp app = (MyApp) mActivity.getApplicationContext();
                    // The re-login runs on the application handler's thread and uses whichever
                    // activity is on top at that moment, not mActivity, which may have finished by
                    // then.
                    app.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Activity currentActivrty = app.getTopActivity();
                            if (currentActivrty != null && !currentActivrty.isFinishing()) {
                                AccountReq.deviceLogin(currentActivrty, new AccountReq.LoginCallback() {
                                    @Override
                                    public void onLoginSuccess() {

                                    }

                                    @Override
                                    public void onCacheLogin() {

                                    }

                                    @Override
                                    public void onLoginFailed(int errCode) {
                                        // Only a failed login has an effect: the login screen is
                                        // started with its error code.
                                        MyApp.startLoginActivity(errCode);
                                    }
                                });
                            } else {
                                Lg.e("Session Expired but can't show a dialog to user !!!");
                            }
                        }
                    });

                }
            }
        }
    }


    /**
     * Sets static defaults, so every HttpsURLConnection created afterwards in the process uses
     * them, not just this request; if context setup throws, the exception is printed and the
     * earlier socket factory stays in place.
     */
    protected void trustAllHostsWithHttps() {
        ResourceTrustManager easyTrustManager = new ResourceTrustManager(null);

        TrustManager[] trustAllCerts = new TrustManager[] { easyTrustManager };
        HostnameVerifier resourceHostNameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts,
                    new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc
                    .getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(resourceHostNameVerifier);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}

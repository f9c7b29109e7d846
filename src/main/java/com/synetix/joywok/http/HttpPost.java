/*
 * Sends a multipart/form-data POST made of text fields and files, then parses the JSON answer.
 * run() does the blocking network work on the calling thread and reports back through mainHandler,
 * so onSuccessJson and onFail always run on the main thread. Any IOException, a non-200 status or
 * a response not classified as JSON ends in onFail. The connection is disconnected in a finally
 * block on every path.
 */
package com.synetix.joywok.http;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.data.JMData;
import com.synetix.joywok.util.Lg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * multipart/form-data POST of text fields and files (by path) for JWDataHelper.putJWData.
 * The JSON answer is parsed like HttpGet's and handed to the listener on the main thread.
 */
public class HttpPost extends HttpUtil {

    /**
     * Separates the parts of the body; it is also sent in the Content-Type header, so both must
     * use this same value.
     */
    private static final String BOUNDARY = "----JWFormBoundary7MA4YWxkTrZu0gW";
    private static final String LINE_END = "\r\n";

    /**
     * Text fields, each sent as its own text/plain part.
     */
    Hashtable<String, String> mParams;
    /**
     * Field name to file paths; each path becomes its own file part under that field name.
     */
    Hashtable<String, List<String>> mFiles;

    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reads mListener when it runs on the main thread, so a listener set to null before then is
     * not called.
     */
    Runnable failRunnable = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onFail();
            }
        }
    };

    public HttpPost(Activity activity, String url, Hashtable<String, String> params,
                    Hashtable<String, List<String>> files) {
        mActivity = activity;
        mURL = url;
        mParams = params;
        mFiles = files;
    }

    @Override
    public void run() {
        try {
            if (Config.PRINT_NET_LOG) {
                Lg.d("HttpPost/run/req_url/" + mURL);
            }
            // A missing or empty URL returns without calling the listener at all.
            if (mURL == null || mURL.isEmpty()) {
                return;
            }
            if (mURL.startsWith("https") && Config.IGNORE_HTTPS_SSL_CHECK) {
                trustAllHostsWithHttps();
            }
            mHttpConn = (HttpURLConnection) new URL(mURL).openConnection();
            mHttpConn.setDoInput(true);
            mHttpConn.setDoOutput(true);
            mHttpConn.setUseCaches(false);
            mHttpConn.setRequestMethod("POST");
            mHttpConn.setRequestProperty("Connection", "Keep-Alive");
            mHttpConn.setRequestProperty("Accept-Charset", "utf-8");
            mHttpConn.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
            mHttpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            DataOutputStream out = new DataOutputStream(mHttpConn.getOutputStream());
            // Each part is: the boundary line, its headers, a blank line, the content, then CRLF.
            if (mParams != null) {
                for (Map.Entry<String, String> e : mParams.entrySet()) {
                    out.write(("--" + BOUNDARY + LINE_END).getBytes("UTF-8"));
                    out.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"" + LINE_END).getBytes("UTF-8"));
                    out.write(("Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END).getBytes("UTF-8"));
                    out.write(e.getValue().getBytes("UTF-8"));
                    out.write(LINE_END.getBytes("UTF-8"));
                }
            }
            if (mFiles != null) {
                for (Map.Entry<String, List<String>> e : mFiles.entrySet()) {
                    if (e.getValue() == null) {
                        continue;
                    }
                    for (String path : e.getValue()) {
                        if (path == null) {
                            continue;
                        }
                        // Paths given as file URIs are turned into plain filesystem paths.
                        if (path.startsWith("file://")) {
                            path = path.substring("file://".length());
                        }
                        File file = new File(path);
                        if (!file.exists()) {
                            // A missing file aborts the whole request; the catch below turns it
                            // into onFail.
                            throw new IOException("HttpPost/file not found/" + path);
                        }
                        // The MIME type is guessed from the file name's extension, with
                        // octet-stream as the fallback.
                        String mime = URLConnection.guessContentTypeFromName(file.getName());
                        if (mime == null) {
                            mime = "application/octet-stream";
                        }
                        out.write(("--" + BOUNDARY + LINE_END).getBytes("UTF-8"));
                        out.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
                                + file.getName() + "\"" + LINE_END).getBytes("UTF-8"));
                        out.write(("Content-Type: " + mime + LINE_END + LINE_END).getBytes("UTF-8"));
                        InputStream fis = new FileInputStream(file);
                        try {
                            byte[] buf = new byte[4096];
                            int len;
                            while ((len = fis.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }
                        } finally {
                            // The file stream is closed even when writing to the connection fails.
                            fis.close();
                        }
                        out.write(LINE_END.getBytes("UTF-8"));
                    }
                }
            }
            // The closing boundary carries a trailing "--", which ends the multipart body.
            out.write(("--" + BOUNDARY + "--" + LINE_END).getBytes("UTF-8"));
            out.flush();
            out.close();

            // Reading the status sends the request and waits for the answer.
            int status = mHttpConn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                mainHandler.post(failRunnable);
                return;
            }
            InputStream is = mHttpConn.getInputStream();
            setMIMEType();
            // Only a response that setMIMEType classifies as MIME_JSON is parsed; anything else is
            // a failure.
            if (mResponseMIMEType != MIME_JSON) {
                mainHandler.post(failRunnable);
                return;
            }
            ByteArrayOutputStream byteData = new ByteArrayOutputStream();
            byte[] temp = new byte[512];
            int readLen;
            while ((readLen = is.read(temp)) != -1) {
                byteData.write(temp, 0, readLen);
            }
            // The body is collected whole and decoded once, so a UTF-8 character split across two
            // 512-byte reads is not broken.
            String jsonString = new String(byteData.toByteArray(), "UTF-8");
            checkSessionExpired(jsonString);
            // Parsed here on the worker thread; only the delivery of the result is posted to the
            // main thread.
            final Hashtable<String, Object> ret = JMData.parseJsonObject(jsonString, mURL);
            if (mListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again at delivery time, because the listener can change between
                        // posting and running.
                        if (mListener != null) {
                            mListener.onSuccessJson(ret);
                        }
                    }
                });
            }
        } catch (IOException e) {
            mainHandler.post(failRunnable);
            e.printStackTrace();
        } finally {
            if (mHttpConn != null)
                mHttpConn.disconnect();
        }
    }
}

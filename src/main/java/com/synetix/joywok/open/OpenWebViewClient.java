/*
 * Web view client that serves resource-scheme URLs from local files and updates the activity's
 * toolbar color on each navigation. Resource URLs are looked up in the shared
 * SelectFilePresenter.dataMap. Anything that does not resolve falls through to the bridge client's
 * default handling.
 */
package com.synetix.joywok.open;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.synetix.joywok.OpenWebViewActivity;
import com.synetix.joywok.helper.FileHelper;
import com.synetix.joywok.presenter.SelectFilePresenter;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class OpenWebViewClient extends BridgeWebViewClient {

    private OpenWebViewActivity activity;

    public OpenWebViewClient(OpenWebViewActivity rawActiviy) {
        super(rawActiviy.webview);
        this.activity = rawActiviy;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        // A URL with this prefix is answered from its mapped file, with a MIME type taken from the
        // file path. If the map, the entry or the file is missing, the request goes on to the
        // superclass.
        if (url.startsWith("joywok://resource/")) {

            if (SelectFilePresenter.dataMap != null) {
                String filePath = SelectFilePresenter.dataMap.get(url);
                if (filePath != null) {
                    File file = new File(filePath);
                    FileInputStream fileInputStream = null;
                    try {
                        fileInputStream = new FileInputStream(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (fileInputStream != null) {
                        String mimeType = FileHelper.getMimeType(filePath);
                        return new WebResourceResponse(mimeType, "utf-8", fileInputStream);
                    }
                }
            }

        }

        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        // The toolbar color is set before the bridge decides whether it handles the URL.
        activity.setToolbarColor(url);

        return super.shouldOverrideUrlLoading(webview, url);
    }
}

package com.synetix.joywok.util;

import android.webkit.WebView;

/**
 * HTTP proxy for the web views of enterprise apps (JMProxy). The proxy is set as the process's
 * proxy properties, which the web view and URL connections read; cancelProxy clears it.
 */
public class WebViewProxy {

    private static final String[] HOST_KEYS = {"http.proxyHost", "https.proxyHost"};
    private static final String[] PORT_KEYS = {"http.proxyPort", "https.proxyPort"};

    public static boolean setProxy(WebView webView, String host, int port, Class appClass) {
        if ( host == null || host.length() == 0 || port <= 0 ) {
            return false;
        }
        for ( String key : HOST_KEYS ) {
            System.setProperty(key, host);
        }
        for ( String key : PORT_KEYS ) {
            System.setProperty(key, String.valueOf(port));
        }
        Lg.d("WebViewProxy/setProxy/" + host + ":" + port);
        return true;
    }

    public static void cancelProxy(WebView webView, Class appClass) {
        for ( String key : HOST_KEYS ) {
            System.clearProperty(key);
        }
        for ( String key : PORT_KEYS ) {
            System.clearProperty(key);
        }
        Lg.d("WebViewProxy/cancelProxy");
    }
}

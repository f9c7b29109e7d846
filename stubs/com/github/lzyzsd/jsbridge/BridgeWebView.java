// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): a WebView with a two-way JS bridge (JS -> Java through a JavascriptInterface, Java -> JS through evaluateJavascript).
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeWebView extends WebView {

    private static final String NATIVE_NAME = "JWNativeBridge";

    // The page side: window.WebViewJavascriptBridge {init, send, registerHandler, callHandler}.
    private static final String JS_BRIDGE = "(function(){"
            + "if(window.WebViewJavascriptBridge){return;}"
            + "var handlers={},callbacks={},seq=0,defaultHandler=null,waiting=[];"
            + "function str(d){return (d===undefined||d===null||typeof d==='string')?d:JSON.stringify(d);}"
            + "function post(m){window." + NATIVE_NAME + ".toNative(JSON.stringify(m));}"
            + "function callHandler(name,data,cb){var m={data:str(data)};if(name){m.handlerName=name;}"
            + "if(cb){var id='cb_'+(++seq)+'_'+new Date().getTime();callbacks[id]=cb;m.callbackId=id;}post(m);}"
            + "function send(data,cb){callHandler(null,data,cb);}"
            + "function registerHandler(name,fn){handlers[name]=fn;}"
            + "function dispatch(m){"
            + "if(m.responseId){var cb=callbacks[m.responseId];if(cb){delete callbacks[m.responseId];cb(m.responseData);}return;}"
            + "var respond=function(){};"
            + "if(m.callbackId){var cid=m.callbackId;respond=function(d){post({responseId:cid,responseData:str(d)});};}"
            + "var h=m.handlerName?handlers[m.handlerName]:defaultHandler;if(h){h(m.data,respond);}}"
            + "function init(fn){defaultHandler=fn;var q=waiting;waiting=null;for(var i=0;i<q.length;i++){dispatch(q[i]);}}"
            + "function fromNative(json){var m=JSON.parse(json);"
            + "if(waiting&&!m.handlerName&&!m.responseId){waiting.push(m);}else{dispatch(m);}}"
            + "window.WebViewJavascriptBridge={init:init,send:send,registerHandler:registerHandler,"
            + "callHandler:callHandler,_fromNative:fromNative};"
            + "var ev=document.createEvent('Events');ev.initEvent('WebViewJavascriptBridgeReady');"
            + "ev.bridge=window.WebViewJavascriptBridge;document.dispatchEvent(ev);"
            + "})();";

    private final Map<String, BridgeHandler> mHandlers = new HashMap<>();
    private final Map<String, CallBackFunction> mResponseCallbacks = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    // Messages for the page wait here until the JS side has been put in.
    private List<String> mStartupMessages = new ArrayList<>();
    private long mUniqueId = 0;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        // Messages travel through this JavascriptInterface and evaluateJavascript, unlike the
        // library, which passes them as custom-scheme URLs caught in shouldOverrideUrlLoading.
        // Page code that uses window.WebViewJavascriptBridge works the same either way.
        addJavascriptInterface(new NativeSide(), NATIVE_NAME);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if ( handler != null ) {
            mHandlers.put(handlerName, handler);
        }
    }

    public void unregisterHandler(String handlerName) {
        mHandlers.remove(handlerName);
    }

    /** Calls the page's handler registered under handlerName; its answer goes to callBack. */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        sendToPage(handlerName, data, callBack);
    }

    /** Sends data to the page's default handler (the one given to WebViewJavascriptBridge.init). */
    public void send(String data) {
        sendToPage(null, data, null);
    }

    private void sendToPage(String handlerName, String data, CallBackFunction callBack) {
        JSONObject msg = new JSONObject();
        try {
            if ( handlerName != null ) {
                msg.put("handlerName", handlerName);
            }
            if ( data != null ) {
                msg.put("data", data);
            }
            if ( callBack != null ) {
                String callbackId = "java_cb_" + (++mUniqueId) + "_" + System.currentTimeMillis();
                mResponseCallbacks.put(callbackId, callBack);
                msg.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            return;
        }
        queueMessage(msg.toString());
    }

    private void queueMessage(String json) {
        if ( mStartupMessages != null ) {
            mStartupMessages.add(json);
        } else {
            dispatchToPage(json);
        }
    }

    private void dispatchToPage(final String json) {
        final String script = "window.WebViewJavascriptBridge&&window.WebViewJavascriptBridge._fromNative("
                + JSONObject.quote(json) + ");";
        if ( Looper.myLooper() == Looper.getMainLooper() ) {
            evaluateJavascript(script, null);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(script, null);
                }
            });
        }
    }

    void onPageStarted() {
        if ( mStartupMessages == null ) {
            mStartupMessages = new ArrayList<>();
        }
    }

    void onPageLoaded() {
        evaluateJavascript(JS_BRIDGE, null);
        List<String> pending = mStartupMessages;
        mStartupMessages = null;
        if ( pending != null ) {
            for ( String json : pending ) {
                dispatchToPage(json);
            }
        }
    }

    // A message from the page: either a call of a Java handler or the answer to a Java call.
    private void handlePageMessage(String json) {
        JSONObject msg;
        try {
            msg = new JSONObject(json);
        } catch (JSONException e) {
            return;
        }
        String responseId = msg.optString("responseId", null);
        if ( responseId != null ) {
            CallBackFunction function = mResponseCallbacks.remove(responseId);
            if ( function != null ) {
                function.onCallBack(msg.isNull("responseData") ? null : msg.optString("responseData"));
            }
            return;
        }
        final String callbackId = msg.optString("callbackId", null);
        CallBackFunction responseFunction = new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                if ( callbackId == null ) {
                    return;
                }
                JSONObject response = new JSONObject();
                try {
                    response.put("responseId", callbackId);
                    if ( data != null ) {
                        response.put("responseData", data);
                    }
                } catch (JSONException e) {
                    return;
                }
                queueMessage(response.toString());
            }
        };
        String handlerName = msg.optString("handlerName", null);
        // A page message with no handlerName reaches no handler and is dropped, and its callback
        // never gets an answer. The library passes such a message to its default handler instead.
        BridgeHandler handler = handlerName != null ? mHandlers.get(handlerName) : null;
        if ( handler != null ) {
            handler.handler(msg.isNull("data") ? null : msg.optString("data"), responseFunction);
        }
    }

    private class NativeSide {
        @JavascriptInterface
        public void toNative(final String json) {
            // JS calls arrive on the WebView's own thread; handlers run on the main thread.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handlePageMessage(json);
                }
            });
        }
    }
}

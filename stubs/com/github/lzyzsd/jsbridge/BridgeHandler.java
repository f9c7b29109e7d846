// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): a handler that the page's JS can call by name.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}

// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): the shared item (title, text, thumbnail, content).
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

    /** The content: a WXWebpageObject or WXImageObject. */
    public Object mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage() {
    }

    public WXMediaMessage(Object mediaObject) {
        this.mediaObject = mediaObject;
    }
}

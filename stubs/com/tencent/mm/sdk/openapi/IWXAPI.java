// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): the share API. No WeChat here (see WXAPIFactory).
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(SendMessageToWX.Req req);
}

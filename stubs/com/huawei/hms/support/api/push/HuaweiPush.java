// Stand-in for Huawei Mobile Services (com.huawei.hms.support.api.push): HMS push. HMS is not on this device: a token request answers with no token; the other calls do nothing.
package com.huawei.hms.support.api.push;

import com.huawei.hms.api.Api;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

public class HuaweiPush {

    public static final Api PUSH_API = new Api("HuaweiPush.API");

    public static class HuaweiPushApi {

        public static PendingResult<TokenResult> getToken(HuaweiApiClient client) {
            return new PendingResult<>(new TokenResult());
        }

        public static void enableReceiveNormalMsg(HuaweiApiClient client, boolean enable) {
        }

        public static void getPushState(HuaweiApiClient client) {
        }
    }
}

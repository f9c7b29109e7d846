// Stand-in for Huawei Mobile Services (com.huawei.hms.support.api.client): receives the result of an HMS call.
package com.huawei.hms.support.api.client;

public interface ResultCallback<R> {
    void onResult(R result);
}

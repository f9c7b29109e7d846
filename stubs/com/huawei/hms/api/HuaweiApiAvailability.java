// Stand-in for Huawei Mobile Services (com.huawei.hms.api): HMS update reports.
package com.huawei.hms.api;

public class HuaweiApiAvailability {

    public interface OnUpdateListener {
        void onUpdateFailed(ConnectionResult result);
    }
}

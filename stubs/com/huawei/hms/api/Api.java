// Stand-in for Huawei Mobile Services (com.huawei.hms.api): an HMS API that a client can ask for.
package com.huawei.hms.api;

public class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}

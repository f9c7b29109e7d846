// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk): a pushed message.
package com.xiaomi.mipush.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * A pushed message. Unlike the SDK, it has no setters, so its fields stay 0, null or empty.
 */
public class MiPushMessage {

    private int mNotifyId;
    private String mContent;
    private String mTitle;
    private String mDescription;
    private final Map<String, String> mExtra = new HashMap<>();

    public int getNotifyId() {
        return mNotifyId;
    }

    public String getContent() {
        return mContent;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public Map<String, String> getExtra() {
        return mExtra;
    }

    @Override
    public String toString() {
        return "MiPushMessage{notifyId=" + mNotifyId + ", title=" + mTitle + ", content=" + mContent + "}";
    }
}

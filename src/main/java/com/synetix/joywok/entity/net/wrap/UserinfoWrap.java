/*
 * Maps the "JMUserDetail" object to a JMUserDetail field, which stays null if the key is missing.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMUserDetail;
import com.google.gson.annotations.SerializedName;

/**
 * UserinfoWrap
 */

public class UserinfoWrap extends BaseWrap {
    @SerializedName("JMUserDetail")
    public JMUserDetail jmUserDetail = null;
}

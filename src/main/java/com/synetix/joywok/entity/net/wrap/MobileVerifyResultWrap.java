/*
 * Reads a token string from JMToken and a JMUser from JMUser in one response.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMUser;
import com.google.gson.annotations.SerializedName;

public class MobileVerifyResultWrap extends BaseWrap {
    @SerializedName("JMToken")
    public String token = null;

    @SerializedName("JMUser")
    public JMUser jmUser = null;
}

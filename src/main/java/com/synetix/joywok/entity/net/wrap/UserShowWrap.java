/*
 * Holds one JMUser parsed from the "JMUser" key, null when the response omits it.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMUser;
import com.google.gson.annotations.SerializedName;

/**
 * UserShowWrap
 */

public class UserShowWrap extends BaseWrap {

    @SerializedName("JMUser")
    public JMUser jmUser = null;
}

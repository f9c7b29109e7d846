/*
 * Gathers three objects from one login response, the user, config and client, each under its own
 * JSON key.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMConfig;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMUserclient;
import com.google.gson.annotations.SerializedName;

public class LoginWrap extends BaseWrap {
    @SerializedName("JMUser")
    public JMUser jmUser = null;

    @SerializedName("JMConfig")
    public JMConfig jmConfig = null;

    /**
     * Each of the three fields stays null independently when its key is missing, so a caller must
     * check each one before using it.
     */
    @SerializedName("JMUserclient")
    public JMUserclient jmUserclient = null;
}

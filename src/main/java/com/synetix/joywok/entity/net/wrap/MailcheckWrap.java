/*
 * Carries one JMMailcheck from the JSON key JMMailcheck; the field stays null when the key is
 * absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMMailcheck;
import com.google.gson.annotations.SerializedName;

public class MailcheckWrap extends BaseWrap {
    @SerializedName("JMMailcheck")
    public JMMailcheck mailcheck = null;
}

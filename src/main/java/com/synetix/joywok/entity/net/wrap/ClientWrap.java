/*
 * Carries one JMUserclient from the JSON key JMUserclient, plus the BaseWrap status fields.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMUserclient;
import com.google.gson.annotations.SerializedName;

public class ClientWrap extends BaseWrap {
    @SerializedName("JMUserclient")
    public JMUserclient jmUserclient;
}

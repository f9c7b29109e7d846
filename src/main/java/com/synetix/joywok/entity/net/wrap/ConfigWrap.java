/*
 * Carries one JMConfig read from the JSON key JMConfig; the field stays null when the key is
 * absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMConfig;
import com.google.gson.annotations.SerializedName;

public class ConfigWrap extends BaseWrap {
    @SerializedName("JMConfig")
    public JMConfig jmConfig = null;
}

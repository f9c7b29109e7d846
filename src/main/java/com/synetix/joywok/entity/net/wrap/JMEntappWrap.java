/*
 * Carries one JMEntapp from the JSON key JMEntapp; the field stays null when the key is absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMEntapp;
import com.google.gson.annotations.SerializedName;

public class JMEntappWrap extends BaseWrap {
    @SerializedName("JMEntapp")
    public JMEntapp jmEntapp = null;
}

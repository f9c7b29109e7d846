/*
 * Carries one JMobjchat from the JSON key JMobjchat, with a lowercase o.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMobjchat;
import com.google.gson.annotations.SerializedName;

public class JMobjchatWrap extends BaseWrap {
    @SerializedName("JMobjchat")
    public JMobjchat objchat;
}

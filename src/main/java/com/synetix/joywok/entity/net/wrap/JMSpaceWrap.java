/*
 * Carries one JMSpace from the JSON key JMSpace in a field named space.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMSpace;
import com.google.gson.annotations.SerializedName;

public class JMSpaceWrap extends BaseWrap {
    @SerializedName("JMSpace")
    public JMSpace space = null;
}

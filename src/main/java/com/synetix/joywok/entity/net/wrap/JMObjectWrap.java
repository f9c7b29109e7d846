/*
 * Carries one JMObject from the JSON key JMObject; the field stays null when the key is absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMObject;
import com.google.gson.annotations.SerializedName;

public class JMObjectWrap extends BaseWrap {
    @SerializedName("JMObject")
    public JMObject jmObject = null;
}

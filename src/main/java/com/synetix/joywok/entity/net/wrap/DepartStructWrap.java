/*
 * Reads the JSON key JMDepts into a single DepartStruct object, not into a list.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.DepartStruct;
import com.google.gson.annotations.SerializedName;

public class DepartStructWrap extends BaseWrap {
    @SerializedName("JMDepts")
    public DepartStruct departStruct = null;
}

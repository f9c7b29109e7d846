/*
 * Carries one JMGroup from the JSON key JMGroup, plus the BaseWrap status fields.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMGroup;
import com.google.gson.annotations.SerializedName;

public class GroupOperateWrap extends BaseWrap {
    @SerializedName("JMGroup")
    public JMGroup jmGroup = null;
}

/*
 * Reads the JSON array JMGroups into a JMGroup list; the field stays null when the key is absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMGroup;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GroupListWrap extends BaseWrap {
    @SerializedName("JMGroups")
    public List<JMGroup> jmGroups = null;
}

/*
 * Reads the JSON key JMDict as a flat list of strings, not as a map.
 */
package com.synetix.joywok.entity.net.wrap;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EventTypeListWrap extends BaseWrap{
    @SerializedName("JMDict")
    public ArrayList<String> typeList;
}

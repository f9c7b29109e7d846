/*
 * Reads the JSON array JMUids into a list of plain id strings.
 */
package com.synetix.joywok.entity.net.wrap;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class JMUserIdWrap extends BaseWrap {

    @SerializedName("JMUids")
    public List<String> jmUids = null;
}

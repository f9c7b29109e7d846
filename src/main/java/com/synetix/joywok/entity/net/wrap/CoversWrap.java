/*
 * Holds the plain strings from the JSON array JMEventCovers; the field has no initializer and
 * starts as null.
 */
package com.synetix.joywok.entity.net.wrap;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CoversWrap extends BaseWrap {
    @SerializedName("JMEventCovers")
    public ArrayList<String> covers;
}

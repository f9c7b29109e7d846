/*
 * Holds the JMSpace list read from the JSON key JMSpaces; the list stays null when the key is
 * absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMSpace;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AsSpacesWrap extends BaseWrap {
    @SerializedName("JMSpaces")
    public List<JMSpace> jmSpaces = null;
}

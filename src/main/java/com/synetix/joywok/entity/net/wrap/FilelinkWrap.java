/*
 * Holds the string value under the JSON key JMFilelink, or null when it is absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.google.gson.annotations.SerializedName;

public class FilelinkWrap extends BaseWrap {
    @SerializedName("JMFilelink")
    public String fileLink = null;
}

/*
 * Reads the JSON array JMEmails into a String array named suffixes.
 */
package com.synetix.joywok.entity.net.wrap;

import com.google.gson.annotations.SerializedName;

public class EmailSuffixWrap extends BaseWrap {
    @SerializedName("JMEmails")
    public String[] suffixes = null;
}

/*
 * Holds the string under the JSON key JMSign in signature.
 */
package com.synetix.joywok.entity.net.wrap;

import com.google.gson.annotations.SerializedName;

public class MailSignatureWrap extends BaseWrap {
    @SerializedName("JMSign")
    public String signature = null;
}

/*
 * Holds the string under the JSON key JMContent in smsContent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.google.gson.annotations.SerializedName;

public class InvitePhoneWrap extends BaseWrap {
    @SerializedName("JMContent")
    public String smsContent = null;
}

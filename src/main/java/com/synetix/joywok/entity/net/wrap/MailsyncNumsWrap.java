/*
 * Reads the integer under JMMailsyncnums; it stays 0 when the key is absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.google.gson.annotations.SerializedName;

public class MailsyncNumsWrap extends BaseWrap {
    @SerializedName("JMMailsyncnums")
    public int num = 0;
}

/*
 * Reads the JSON array JMmails into a JMmail list; the field stays null when the key is absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMmail;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MailListWrap extends BaseWrap {
    @SerializedName("JMmails")
    public List<JMmail> mailList = null;
}

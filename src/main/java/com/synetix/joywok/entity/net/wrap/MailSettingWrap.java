/*
 * Carries one JMmailset from the JSON key JMmailset; the field stays null when the key is absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMmailset;
import com.google.gson.annotations.SerializedName;

public class MailSettingWrap extends BaseWrap {
    @SerializedName("JMmailset")
    public JMmailset jMmailset = null;
}

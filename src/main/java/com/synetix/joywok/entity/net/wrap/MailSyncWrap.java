/*
 * Carries one JMmail from the JSON key JMmail, the same key and type that MailWrap reads.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMmail;
import com.google.gson.annotations.SerializedName;

public class MailSyncWrap extends BaseWrap {
    @SerializedName("JMmail")
    public JMmail mail = null;
}

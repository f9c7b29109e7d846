/*
 * Carries one JMmail from the JSON key JMmail, the same shape as MailSyncWrap.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMmail;
import com.google.gson.annotations.SerializedName;

public class MailWrap extends BaseWrap {
    @SerializedName("JMmail")
    public JMmail jMmail = null;
}

/*
 * Carries one JMMailbox from the JSON key JMMailbox in a field named mailbox.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMMailbox;
import com.google.gson.annotations.SerializedName;

public class MailBoxWrap extends BaseWrap {
    @SerializedName("JMMailbox")
    public JMMailbox mailbox = null;
}

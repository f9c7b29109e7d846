/*
 * Carries one JMActiveStream read from the JSON key JMActiveStream, plus the BaseWrap status
 * fields.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMActiveStream;
import com.google.gson.annotations.SerializedName;

public class ActiveStreamWrap extends BaseWrap{
    @SerializedName("JMActiveStream")
    public JMActiveStream jmActiveStream = null;
}

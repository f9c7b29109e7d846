/*
 * Carries one JMEvent read from the JSON key JMEvent, plus the BaseWrap status fields.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMEvent;
import com.google.gson.annotations.SerializedName;

public class EventDetailWrap extends BaseWrap{
    @SerializedName("JMEvent")
    public JMEvent jmEvent;
}

/*
 * Reads the JSON array JMEvents into a list of JMEvent; the field starts as null.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMEvent;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EventsWrap extends BaseWrap {
    @SerializedName("JMEvents")
    public List<JMEvent> events;
}

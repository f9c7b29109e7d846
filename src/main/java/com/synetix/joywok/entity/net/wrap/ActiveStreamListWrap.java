/*
 * Holds a list of JMActiveStream objects that Gson reads from the JSON key JMActiveStreams, next
 * to the BaseWrap status fields.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMActiveStream;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ActiveStreamListWrap extends BaseWrap{
    @SerializedName("JMActiveStreams")
    public List<JMActiveStream> jmActiveStreams = null;
}

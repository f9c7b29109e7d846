/*
 * Holds a single JMTopic read from "JMTopic"; the field stays null if it is missing.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMTopic;
import com.google.gson.annotations.SerializedName;

/**
 * TopicWrap
 */

public class TopicWrap extends BaseWrap {

    @SerializedName("JMTopic")
    public JMTopic topic = null;
}

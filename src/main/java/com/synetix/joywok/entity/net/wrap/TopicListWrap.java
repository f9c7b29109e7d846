/*
 * Parses the "Topics" key, which lacks the JM prefix, into one Topics object.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.Topics;
import com.google.gson.annotations.SerializedName;

/**
 * TopicListWrap
 */

public class TopicListWrap extends BaseWrap {

    @SerializedName("Topics")
    public Topics topics = null;
}

/*
 * Carries one JMAttachment from the JSON key JMAttachment; the field stays null when the key is
 * absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMAttachment;
import com.google.gson.annotations.SerializedName;

public class FileDetailWrap extends BaseWrap {
    @SerializedName("JMAttachment")
    public JMAttachment jmAttachment = null;
}

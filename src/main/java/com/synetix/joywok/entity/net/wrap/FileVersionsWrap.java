/*
 * Reads the JSON array JMAttachments into a JMAttachment list, the same shape that FileListWrap
 * reads.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMAttachment;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FileVersionsWrap extends BaseWrap {
    @SerializedName("JMAttachments")
    public List<JMAttachment> jmAttachments = null;
}

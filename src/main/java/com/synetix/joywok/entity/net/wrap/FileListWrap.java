/*
 * Reads the JSON array JMAttachments into a JMAttachment list; the same key and type also appear
 * in FileVersionsWrap.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMAttachment;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FileListWrap extends BaseWrap {
    @SerializedName("JMAttachments")
    public List<JMAttachment> jmAttachments = null;
}

/*
 * Reads either one child task from JMChildTask or a list from JMChildTasks; each field stays null
 * when its key is absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMBatchChildTask;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BatchChildTaskWrap extends BaseWrap {
    @SerializedName("JMChildTask")
    public JMBatchChildTask jmBatchChildTask = null;

    @SerializedName("JMChildTasks")
    public List<JMBatchChildTask> childTasks = null;
}

/*
 * Binds the "JMTaskStat" object to a TaskStatistics field; key and type names differ, so only the
 * annotation links them.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.TaskStatistics;
import com.google.gson.annotations.SerializedName;

/**
 * TaskStatisticsWrap
 */

public class TaskStatisticsWrap extends BaseWrap {
    @SerializedName("JMTaskStat")
    public TaskStatistics taskStatistics = null;
}

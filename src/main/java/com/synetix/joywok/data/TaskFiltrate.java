/*
 * Holds the criteria of a task filter: a task type, categories, executor and dispatcher contacts,
 * and a start and end time in seconds. It offers a check for whether any criterion is set and a
 * readable dump for logging.
 */
package com.synetix.joywok.data;

import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.net.ReqUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class TaskFiltrate implements Serializable {
    public int taskType = -1; // 任务类型 -1：不设限
    public String[] categorys = null; // 任务分类
    public ArrayList<GlobalContact> executors = null; // 执行人
    public ArrayList<GlobalContact> dispatchers = null; // 分发人

    public int startSecond = 0; // 任务开始时间
    public int endSecond = 0; // 任务结束时间

    public TaskFiltrate() {}

    /**
     * Returns true only when every criterion has its unset value: type -1, categories and both
     * contact lists null or empty, and both seconds 0. For example, taskType 2 with everything
     * else unset gives false.
     */
    public boolean hasNoLimit() {
        return taskType == -1 && (categorys == null || categorys.length == 0)
                && (executors == null || executors.size() == 0) && (dispatchers == null || dispatchers.size() == 0)
                && startSecond == 0 && endSecond == 0;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("TaskFiltrate=>");
        buf.append("taskType").append("/").append(taskType).append(",");
        buf.append("categorys").append("/").append(categorys).append(",");
        buf.append("startSecond").append("/").append(startSecond).append(",");
        buf.append("endSecond").append("/").append(endSecond).append(",");
        // Contact lists are written as the text built by ReqUtil.spellIDsFromUserList, and a null
        // list prints the word null.
        buf.append("executors").append("/")
                .append(executors != null ? ReqUtil.spellIDsFromUserList(executors) : "null").append(",");
        buf.append("dispatchers").append("/")
                .append(dispatchers != null ? ReqUtil.spellIDsFromUserList(dispatchers) : "null").append(",");
        return buf.toString();
    }
}

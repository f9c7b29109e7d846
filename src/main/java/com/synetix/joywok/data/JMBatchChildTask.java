package com.synetix.joywok.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain Serializable task row. Counts and timestamps stay 0 and object fields stay null when the
 * response omits them.
 */
public class JMBatchChildTask implements Serializable {
    //
    // 核心数据
    //
    public String id                    = null;     // "task id",
    public String name                  = null;     // "item's root task name",
    public String dept_name             = null;     // "item's root task dept name",
    public String root_id               = null;     // 根ID
    public String parent_id             = null;     // 子任务才有的ID
    public String dept_id               = null;     // 部门ID
    public String role_id               = null;     // 角色ID
    public String root_status           = null;     // 总任务状态
    public String status                = null;     // "task status, accept/confirm/todo/running/done/cancelled/completed",
    public int type                     = 0;        // 7 - 系統批量, 8- 個人批量 9:接口创建批量 10：队伍
    public int sub_type                 = 0;        // 1-普通任务，2-固定任务，3-每日签到任务
    public int grade                    = 0;        // 1 -独立任务, 2-批量任务的总任务, 3-批量任务的子任务, 4-任务的子任务,
    public int progress                 = 0;        // "task progress, 0-100"
    public int todos_num                = 0;        // todos_num 子任务数量
    public int todos_complete_num       = 0;        // todos_complete_num 子任务已完成数量
    public int todos_confirmed_num      = 0;        // todos_confirmed_num 子任务已认领数量
    public int completed_at             = 0; //  完成时间 status=‘completed’有意义
    public int accept_at                = 0;
    public int confirm_at               = 0;

    /**
     * schema holds the form definition, whose items carry the filled-in values.
     */
    public JMBatchTaskForm schema = null;

    public String content = null;

    public List<JMUser> confirms = null; // "task confirms list" 批量任务的子任务的认领者

    public List<JMUser> accepts = null; // "task accepts list" 批量任务的总任务的认领者

    public ArrayList<JMAttachment> attachments = null; // "批量任务-发布附件"

}

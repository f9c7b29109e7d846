/*
 * Plain holder of task counts by state and of completion percentages, all starting at zero until
 * filled.
 */
package com.synetix.joywok.data;

/**
 * 任务统计数据
 */
public class TaskStatistics {
    public int executing_num = 0;         // 进行中的
    public int unaccept_num = 0;       // 待跟进的
    public int overdue_num = 0;       // 已逾期的
    public int complete_num = 0;              // 已完成的

    public int totalcompletedefeatpercent = 0;      // 总完成百分比
    public int completepercent = 0;               // 按时完成百分比
    public int completedefeatpercent = 0;     // 逾期完成百分比
}

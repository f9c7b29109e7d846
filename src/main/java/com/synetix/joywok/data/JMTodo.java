/*
 * Plain serializable record of one to-do item; its times sit in int fields and no getter converts
 * them.
 */
package com.synetix.joywok.data;

/**
 * 任务的一条待办. status 0 未完成, 1 已完成; 时间为秒.
 */
public class JMTodo extends JMData {
    private static final long serialVersionUID = 1L;

    public String id;
    public String content;
    public int status;
    public String creator_id;
    public JMUser doer;
    public int created_at;
    public int complete_at;
}

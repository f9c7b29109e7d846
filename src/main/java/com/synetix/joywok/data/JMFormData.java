/*
 * Plain serializable record extending JMData, with public fields read and written directly and no
 * accessors.
 */
package com.synetix.joywok.data;

/**
 * 批量任务里一个人提交的表单. completed_at 为秒.
 */
public class JMFormData extends JMData {
    private static final long serialVersionUID = 1L;

    public String id;
    public JMUser accept;
    public String dept_name;
    public int completed_at;
    public JMBatchTaskForm form_data;
}

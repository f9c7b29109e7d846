/*
 * Plain serializable record holding three JMabc groups in fields a, b and c.
 */
package com.synetix.joywok.data;

/**
 * 任务列表的三组
 */
public class JMTasks extends JMData {
    private static final long serialVersionUID = 1L;

    public JMabc a;
    public JMabc b;
    public JMabc c;
}

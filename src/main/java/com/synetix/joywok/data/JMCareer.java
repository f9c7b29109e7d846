/*
 * Work history entry held as plain strings, dates included, with no parsing or checks here.
 */
package com.synetix.joywok.data;

/**
 * 工作经历
 */
public class JMCareer extends JMData {
    private static final long serialVersionUID = 1L;

    public String company_name;
    public String title;
    public String start_date;
    public String end_date;
    public String desc;
}

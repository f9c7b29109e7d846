/*
 * Plain serializable record of one school entry; start and end dates stay strings and are never
 * parsed.
 */
package com.synetix.joywok.data;

/**
 * 教育经历
 */
public class JMSchool extends JMData {
    private static final long serialVersionUID = 1L;

    public String school;
    public String school_type;
    public String start_date;
    public String end_date;
    public String desc;
}

/*
 * Plain serializable record of a mail tag's id, name and color string.
 */
package com.synetix.joywok.data;

/**
 * 邮件标签
 */
public class JMmailcategory extends JMData {
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String color;
}

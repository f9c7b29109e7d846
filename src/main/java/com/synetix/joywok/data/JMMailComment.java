/*
 * Adds no fields to JMComment; it only gives mail comments their own serializable type.
 */
package com.synetix.joywok.data;

/**
 * 邮件的评论, 与动态评论同形
 */
public class JMMailComment extends JMComment {
    private static final long serialVersionUID = 1L;
}

/*
 * Plain serializable record of a count per mailbox folder plus the array of JMmailcategory tags;
 * no logic.
 */
package com.synetix.joywok.data;

/**
 * 邮箱各文件夹的邮件数与标签
 */
public class JMMailbox extends JMData {
    private static final long serialVersionUID = 1L;

    public int inboxcount;
    public int snoozedcount;
    public int donecount;
    public int sentcount;
    public int markedcount;
    public int draftcount;
    public int deletecount;
    public JMmailcategory[] mailtags;
}

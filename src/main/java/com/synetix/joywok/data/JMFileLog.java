/*
 * Holds one operation on a file: who did it, and created_at, which the getter returns in
 * milliseconds.
 */
package com.synetix.joywok.data;

/**
 * 文件的一条操作记录
 */
public class JMFileLog extends JMData {
    private static final long serialVersionUID = 1L;

    public JMUser user;
    private long created_at;

    public long getCreated_at() {
        return created_at = getTimeMilliSeconds(created_at);
    }
}

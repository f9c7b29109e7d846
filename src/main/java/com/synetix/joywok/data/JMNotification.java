/*
 * Plain serializable record of one notification, with its ids as strings, an int key and the
 * authoring JMUser.
 */
package com.synetix.joywok.data;

/**
 * 推送来的通知. key 为通知种类(随 app_type 而定).
 */
public class JMNotification extends JMData {
    private static final long serialVersionUID = 1L;

    public String id;
    public String app_id;
    public String app_type;
    public String domain_id;
    public int key;
    public String content;
    public String desc;
    public JMUser author;
}

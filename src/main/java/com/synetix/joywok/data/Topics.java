/*
 * Plain serializable record of three string arrays of topic names: participate, hot and all.
 */
package com.synetix.joywok.data;

/**
 * 话题名单: 我参与的, 热门的, 全部
 */
public class Topics extends JMData {
    private static final long serialVersionUID = 1L;

    public String[] participate;
    public String[] hot;
    public String[] all;
}

/*
 * Plain serializable record of a shared link; its address is a JMUrl object rather than a string.
 */
package com.synetix.joywok.data;

/**
 * 分享的链接: 地址, 标题, 图标与描述
 */
public class JMLink extends JMData {
    private static final long serialVersionUID = 1L;

    public JMUrl url;
    public String subject;
    public String logo;
    public String desc;
}

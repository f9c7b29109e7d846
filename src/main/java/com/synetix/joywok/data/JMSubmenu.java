package com.synetix.joywok.data;

/**
 * 公众号的菜单
 */
public class JMSubmenu extends JMData {
    private static final long serialVersionUID = 1L;
}

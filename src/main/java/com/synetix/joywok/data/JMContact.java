package com.synetix.joywok.data;

/**
 * 一条联系方式: tit 为种类(mobile, tel, email ...), val 为内容
 */
public class JMContact extends JMData {
    private static final long serialVersionUID = 1L;

    public String tit;
    public String val;
}

/*
 * Plain serializable record of a space name with two int counts.
 */
package com.synetix.joywok.data;

/**
 * 动态分类(空间)
 */
public class JMSpace extends JMData {
    private static final long serialVersionUID = 1L;

    public String space;
    public int participants_num;
    public int as_num;
}

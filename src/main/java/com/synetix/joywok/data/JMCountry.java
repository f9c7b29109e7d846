/*
 * Country entry with name, code and pinyin strings, no behaviour.
 */
package com.synetix.joywok.data;

/**
 * 国家或地区及其电话区号
 */
public class JMCountry extends JMData {
    private static final long serialVersionUID = 1L;

    public String name;
    public String code;
    public String pinyin;
}

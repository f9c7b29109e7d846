/*
 * Plain serializable record of page number, page size and a num count.
 */
package com.synetix.joywok.data;

/**
 * 分页信息
 */
public class JMRec extends JMData {
    private static final long serialVersionUID = 1L;

    public int pageno;
    public int pagesize;
    public int num;
}

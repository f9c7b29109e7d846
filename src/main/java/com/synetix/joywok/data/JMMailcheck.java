/*
 * Plain serializable record of a type string and two int flags, issync and issetting.
 */
package com.synetix.joywok.data;

public class JMMailcheck extends JMData {
    private static final long serialVersionUID = 1L;

    public String type;
    public int issync;
    public int issetting;
}

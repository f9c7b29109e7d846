/*
 * Plain serializable record holding a single field, the mucJid string.
 */
package com.synetix.joywok.data;

public class JMMUChat extends JMData {
    private static final long serialVersionUID = 1L;

    public String mucJid;
}

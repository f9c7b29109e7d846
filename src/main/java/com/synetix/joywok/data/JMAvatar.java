/*
 * Two avatar string fields parsed from the server; no behaviour added.
 */
package com.synetix.joywok.data;

public class JMAvatar extends JMData {
    private static final long serialVersionUID = 1L;

    /** 大头像 */
    public String avatar_l;
    /** 小头像 */
    public String avatar_s;
}

/*
 * Plain serializable record of a project's name and logo string.
 */
package com.synetix.joywok.data;

public class JMProject extends JMData {
    private static final long serialVersionUID = 1L;

    public String name;
    public String logo;
}

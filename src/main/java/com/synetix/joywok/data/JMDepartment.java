/*
 * Department data with id, name, logo and an int level, no logic.
 */
package com.synetix.joywok.data;

public class JMDepartment extends JMData {
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String logo;
    public int level;
}

/*
 * Plain data record for an app entry: id, name, logo, sort order, readonly and disabled flags, and
 * a dictionary.
 */
package com.synetix.joywok.data;

public class TeamworkApp {
    public String id = null;
    public String name = null;
    public String logo = null;
    public int sort = 0;
    public int readonly = 0;
    public int disabled = 0;

    public JMDict dict;
}

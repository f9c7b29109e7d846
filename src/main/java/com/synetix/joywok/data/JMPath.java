/*
 * Data holder for a path entry whose equality is a case-insensitive id match; an entry with a null
 * id equals nothing.
 */
package com.synetix.joywok.data;

public class JMPath extends JMData {

    public String id;
    public String name;
    public String type;
    public DataScene dataScene;

    public boolean equals(Object obj) {
        if ( (id == null) || ! (JMPath.class.isAssignableFrom(obj.getClass())) )
            return false;
        JMPath d = (JMPath)obj;
        return id.equalsIgnoreCase(d.id);
    }
}

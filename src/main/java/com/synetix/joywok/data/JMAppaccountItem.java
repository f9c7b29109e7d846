/*
 * Item with an id, a name and a logo, a JMDict, and three independent JMProxy references.
 */
package com.synetix.joywok.data;

/**
 * 移动应用中心的appaccount
 * */
public class JMAppaccountItem extends JMData {

    public String id;

    public String name;
    public String logo;

    public JMDict dict;
    public JMProxy proxy;
    public JMProxy jmis;
    public JMProxy hard_entry;

}

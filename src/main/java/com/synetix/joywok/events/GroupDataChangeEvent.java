/*
 * Describes a group change: type is meant to hold one of the three constants, and mGroup holds the
 * affected JMGroup.
 */
package com.synetix.joywok.events;

import com.synetix.joywok.data.JMGroup;

public class GroupDataChangeEvent {

    public static final int JOINED_GROUP = 1;
    public static final int EXIT_GROUP = 2;
    public static final int REMOVE_GROUP = 3;

    public int type;

    public JMGroup mGroup;
    public GroupDataChangeEvent(){}
}

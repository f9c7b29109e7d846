/*
 * Describes a group chat change; type selects one of the four constants, and the other fields
 * start null and are set by the caller.
 */
package com.synetix.joywok.events;

import com.synetix.joywok.data.JMUser;

import java.util.ArrayList;

public class MUCInformationAsyncEvent {

    public static final int CHANGE_NAME = 1;
    public static final int QUIT_MUC = 2;
    public static final int REMOVE_USER = 3;
    public static final int ADD_USER = 4;

    public String mCurrentJID;
    public String nName;
    public int type;
    public String removeId;
    public ArrayList<JMUser> users;

}

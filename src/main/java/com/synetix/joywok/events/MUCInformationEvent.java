/*
 * Group chat settings event whose type is one of three constants.
 */
package com.synetix.joywok.events;

public class MUCInformationEvent {

    public static final int CHANGE_SHOW_NAME = 1;
    public static final int SEARCH_MESSAGE = 2;
    public static final int SWITCH_NOTIFICATION = 3;

    public String mCurrentJID;
    public int type;

    /**
     * Both search fields default to -1 until assigned, and notification defaults to true.
     */
    public long searchToGid = -1l;
    public long searchToTimestemp = -1l;

    public boolean notification = true;
}

/*
 * Wraps a list of JMMUChat records in one serializable JMData object.
 */
package com.synetix.joywok.data;

import java.util.ArrayList;

public class JMMUChatData extends JMData {
    private static final long serialVersionUID = 1L;

    public ArrayList<JMMUChat> muChats;
}

/*
 * Plain serializable record of a topic; members_num is stored apart from the members list's size.
 */
package com.synetix.joywok.data;

import java.util.ArrayList;

/**
 * 话题: 建立者, 参与者与动态数
 */
public class JMTopic extends JMData {
    private static final long serialVersionUID = 1L;

    public JMUser creator;
    public ArrayList<JMUser> members;
    public int members_num;
    public int num;
}

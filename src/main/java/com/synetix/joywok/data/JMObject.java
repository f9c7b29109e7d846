/*
 * Plain serializable record of search results in five typed lists; depts reuses the JMGroup type
 * instead of having its own.
 */
package com.synetix.joywok.data;

import java.util.ArrayList;

/**
 * 搜索到的对象, 按种类分组. 部门与群组同形.
 */
public class JMObject extends JMData {
    private static final long serialVersionUID = 1L;

    public ArrayList<JMUser> users;
    public ArrayList<JMTask> tasks;
    public ArrayList<JMGroup> groups;
    public ArrayList<JMGroup> depts;
    public ArrayList<JMProject> projects;
}

/*
 * Plain serializable record of two lists: GlobalContact entries for confirmed people and JMRole
 * entries for unconfirmed ones.
 */
package com.synetix.joywok.data;

import com.synetix.joywok.entity.db.GlobalContact;

import java.util.ArrayList;

/**
 * 批量任务的一个节点: 已确认的人与尚未确认人员的角色.
 */
public class JMNodes extends JMData {
    private static final long serialVersionUID = 1L;

    public ArrayList<GlobalContact> confirmusers;
    public ArrayList<JMRole> unconfirmusers;
}

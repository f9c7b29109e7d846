/*
 * A department tree node holding its own users plus child departments of the same type, with
 * getAllUsers flattening the whole subtree into one list.
 */
package com.synetix.joywok.data;

import com.synetix.joywok.entity.db.GlobalContact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取部门结构
 */
public class DeptStructItem implements Serializable {
    public String id = null;
    public String name = null;

    public String pingyin = null;
    public String parent_id = null;
    public ArrayList<GlobalContact> users = null;
    public ArrayList<DeptStructItem> depts = null;

    /**
     * Depth-first, with its own users first and then each child's subtree in order, and duplicates
     * kept: users [a] with children X[b] and Y[c, child Z[d]] gives [a, b, c, d]. It never returns
     * null.
     */
    public List<GlobalContact> getAllUsers() {
        List<GlobalContact> allUsers = new ArrayList<>();
        if (users != null && users.size() > 0) {
            allUsers.addAll(users);
        }

        if (depts != null && depts.size() > 0) {

            for (DeptStructItem item : depts) {
                List<GlobalContact> underusers = item.getAllUsers();
                if (underusers != null && underusers.size() > 0)
                    allUsers.addAll(underusers);
            }
        }
        return allUsers;
    }

}

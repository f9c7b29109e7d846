/*
 * Holds GlobalContact lists for users, tasks, departments, projects and groups, and merges them
 * into one list. getAllGlobalContacts and getFixedGlobalContact both concatenate in the order
 * users, depts, groups, projects, tasks and skip null lists, and getGlobalContactCount gives the
 * size such a merge would have. getFixedGlobalContact also tags each contact with its category in
 * place, so the objects held here change too.
 */
package com.synetix.joywok.data;

import com.synetix.joywok.entity.db.GlobalContact;

import java.util.ArrayList;
import java.util.List;

public class GlobalCantactObjs {
    public List<GlobalContact> users = null;
    public List<GlobalContact> tasks = null;
    public List<GlobalContact> depts = null;
    public List<GlobalContact> projects = null;
    public List<GlobalContact> groups = null;

    //把GlobalCantactObjs中的数据转成一个List<GlobalContact>
    public List<GlobalContact> getAllGlobalContacts() {
        // The merged list shares the contact objects with the source lists; only the outer list is
        // new.
        List<GlobalContact> allUsers = new ArrayList<>();
        if (users != null) {
            allUsers.addAll(users);
        }

        if (depts != null) {
            allUsers.addAll(depts);
        }

        if (groups != null) {
            allUsers.addAll(groups);
        }

        if (projects != null) {
            allUsers.addAll(projects);
        }

        if (tasks != null) {
            allUsers.addAll(tasks);
        }

        return allUsers;
    }

    /**
     * Sums the sizes of the non-null lists, so it equals getAllGlobalContacts().size(); for
     * example, 3 users and 2 groups give 5.
     */
    public int getGlobalContactCount() {
        int count = 0;
        if (users != null) {
            count += users.size();
        }

        if (depts != null) {
            count += depts.size();
        }

        if (groups != null) {
            count += groups.size();
        }

        if (projects != null) {
            count += projects.size();
        }

        if (tasks != null) {
            count += tasks.size();
        }

        return count;
    }

    // 添加对应的new type，以便程序可以区分消息届面中的item显示类型
    public List<GlobalContact> getFixedGlobalContact() {
        // Calling this again re-tags the same objects with the same values.
        List<GlobalContact> allUsers = new ArrayList<>();
        if (users != null) {
            for (GlobalContact contact : users) {
                contact.type = "jw_n_user";  //type 是程序中自加的用于区分显示的类型
                // A null pinyin becomes an empty string and any other is lowercased, so "ZhangSan"
                // becomes "zhangsan"; only users get this step and fixUserAvatar.
                contact.pinyin = null == contact.pinyin ? "" : contact.pinyin.toLowerCase();
                contact.fixUserAvatar();
            }
            allUsers.addAll(users);
        }

        if (depts != null) {
            for (GlobalContact contact : depts) {
                contact.type = "jw_n_dept";  //type 是程序中自加的用于区分显示的类型
            }
            allUsers.addAll(depts);
        }

        if (groups != null) {
            for (GlobalContact contact : groups) {
                contact.type = "jw_n_group";  //type 是程序中自加的用于区分显示的类型
            }
            allUsers.addAll(groups);
        }

        if (projects != null) {
            for (GlobalContact contact : projects) {
                contact.type = "jw_n_project";  //type 是程序中自加的用于区分显示的类型
            }
            allUsers.addAll(projects);
        }

        if (tasks != null) {
            for (GlobalContact contact : tasks) {
                contact.type = "jw_n_task";  //type 是程序中自加的用于区分显示的类型
            }
            allUsers.addAll(tasks);
        }

        return allUsers;
    }

}

/*
 * Holds the selection state of an executor picker: the ids chosen now, the ids chosen at start,
 * the full user list and actions to run after a change. Users are tracked by id only, so several
 * contact objects with one id share a single entry. The department helpers walk a DeptStructItem
 * tree recursively and apply the per-user select or unselect to every user below the given
 * department.
 */
package com.synetix.joywok.task.helper;

import android.text.TextUtils;

import com.synetix.joywok.data.DeptStructItem;
import com.synetix.joywok.entity.db.GlobalContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectExecutorSet {

    public DeptStructItem mDeptStructItem = null;
    public List<String> mOriginSelectUserIds = new ArrayList<>();
    /**
     * doSelectUser keeps this list free of duplicates, so a single remove in doUnselectUser is
     * enough to clear a user.
     */
    public List<String> mCurrSelectUserIds = new ArrayList<>();
    public List<GlobalContact> mAllUsers = new ArrayList<>();
    /**
     * doOnSelectChanged runs these in insertion order; callers add to the list directly.
     */
    public List<Runnable> mSelectChangedActions = new ArrayList<>();

    public void doOnSelectChanged() {
        for (Runnable action : mSelectChangedActions) {
            action.run();
        }
    }

    public void doSelectUser(GlobalContact user) {
        if (!mCurrSelectUserIds.contains(user.id)) {
            mCurrSelectUserIds.add(user.id);
        }
    }

    public void doUnselectUser(GlobalContact user) {
        if (mCurrSelectUserIds.contains(user.id)) {
            // user.id is a String, so this calls the remove(Object) overload rather than removal
            // by index.
            mCurrSelectUserIds.remove(user.id);
        }
    }

    /**
     * Works depth-first, direct users first and then each sub-department; a user found under two
     * departments is still added only once.
     */
    public void doSelectDept(DeptStructItem dept) {
        if (dept.users != null && dept.users.size() > 0) {
            for (GlobalContact user : dept.users) {
                doSelectUser(user);
            }
        }

        if (dept.depts != null && dept.depts.size() > 0) {
            for (DeptStructItem subDept : dept.depts) {
                doSelectDept(subDept);
            }
        }
    }

    public void doUnselectDept(DeptStructItem dept) {
        if (dept.users != null && dept.users.size() > 0) {
            for (GlobalContact user : dept.users) {
                doUnselectUser(user);
            }
        }

        if (dept.depts != null && dept.depts.size() > 0) {
            for (DeptStructItem subDept : dept.depts) {
                doUnselectDept(subDept);
            }
        }
    }

    public boolean isSelected(GlobalContact user) {
        return mCurrSelectUserIds.contains(user.id);
    }

    /**
     * Returns only the department's own selected users, not those in sub-departments, in the order
     * of dept.users.
     */
    public List<GlobalContact> getSelectUserDirectInDept(DeptStructItem dept) {
        List<GlobalContact> selectUsers = new ArrayList<>();

        if (dept.users != null && dept.users.size() > 0) {
            for (GlobalContact user : dept.users) {
                if (isSelected(user)) {
                    selectUsers.add(user);
                }
            }
        }

        return selectUsers;
    }

    /**
     * Checks direct users before recursing and stops at the first selected user. For example, a
     * department with no direct picks but one picked user two levels down returns true.
     */
    public boolean hasSelectUsersUnderDept(DeptStructItem dept) {
        boolean hasSelectUsers = false;

        if (dept.users != null && dept.users.size() > 0) {
            for (GlobalContact user : dept.users) {
                if (isSelected(user)) {
                    hasSelectUsers = true;
                    break;
                }
            }
        }

        if (hasSelectUsers == false && dept.depts != null && dept.depts.size() > 0) {
            for (DeptStructItem subDept : dept.depts) {
                hasSelectUsers = hasSelectUsersUnderDept(subDept);
                if (hasSelectUsers) {
                    break;
                }
            }
        }

        return hasSelectUsers;
    }

    /**
     * Sorts in place by pinyin, ignoring case; contacts with a null or empty pinyin go to the end.
     * Collections.sort is stable, so equal entries keep their order, e.g. "b", "", "A" becomes
     * "A", "b", "".
     */
    public void sortAllUsers() {

        if (mAllUsers != null) {
            Collections.sort(mAllUsers, new Comparator<GlobalContact>() {
                @Override
                public int compare(GlobalContact lhs, GlobalContact rhs) {
                    boolean lhsEmpty = TextUtils.isEmpty(lhs.pinyin);
                    boolean rhsEmpty = TextUtils.isEmpty(rhs.pinyin);
                    int result; // result < 0,lhs<rhs,放在前边

                    // 两个都没有首字母
                    if (lhsEmpty && rhsEmpty) {
                        result = 0;
                    } else if (lhsEmpty) {
                        // 左边汉字没有首字母,而右边有 ,右边放到前面
                        result = 1;
                    } else if (rhsEmpty) {
                        // 左边有汉字首字母而,右边没有,左边放前面
                        result = -1;
                    } else {
                        result = lhs.pinyin.toUpperCase().compareTo(rhs.pinyin.toUpperCase());
                    }
                    return result;
                }
            });
        }
    }
}

/*
 * User events: a batch of contacts to add, a ShowAllSns position, a follow change for one uid, and
 * an empty edit-profile signal.
 */
package com.synetix.joywok.events;

import com.synetix.joywok.entity.db.GlobalContact;

import java.util.List;

public class UserEvent {

    /**
     * 批量添加联系人
     */
    public static class GlobalContactAddUsers {
        public List<GlobalContact> contacts = null;

        /**
         * Keeps the given list reference as it is, so later changes to that list show through the
         * event.
         */
        public GlobalContactAddUsers(List<GlobalContact> contact) {
            this.contacts = contact;
        }
    }

    public static class ShowAllSns {
        public int position = 0;
    }

    /**
     * 收听状态变化
     */
    public static class FollowChanged {
        public String uid = null;
        public boolean followed = false;

        public FollowChanged(String uid, boolean followed) {
            this.uid = uid;
            this.followed = followed;
        }
    }

    /**
     * 编辑资料
     */
    public static class UserEditInformation {

    }
}

/*
 * Groups refresh events for parts of the UI; three are empty signals, while
 * RefreshChatMessageStatus carries a YoChatMessage and RefreshEventList carries an int type.
 */
package com.synetix.joywok.events;

import com.synetix.joywok.entity.db.YoChatMessage;

/**
 * 刷新各种fragment事件
 */
public class RefreshEvent {

    /**
     * 刷新消息状态
     */
    public static class RefreshChatMessageStatus {
        public YoChatMessage yoChatMessage;

        public RefreshChatMessageStatus(YoChatMessage yoChatMessage) {
            this.yoChatMessage = yoChatMessage;
        }
    }

    /**
     * 刷新MainFab
     */
    public static class RefreshMainFab {

    }

    /**
     * 刷新EventList中的数据
     */
    public static class RefreshEventList {

        /**
         * Set only through the constructor; it holds whatever type code the sender passes.
         */
        public int mType;

        public RefreshEventList(int type) {
            mType = type;
        }
    }

    /**
     * 刷新EventActivity
     */
    public static class RefreshEventActivity {

    }

    /**
     * 检测新版本
     */
    public static class CheckVersion {
    }


}

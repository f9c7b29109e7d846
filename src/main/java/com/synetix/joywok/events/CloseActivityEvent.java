package com.synetix.joywok.events;

/**
 * 关闭各种activity事件
 */
public class CloseActivityEvent {

    /**
     * 关闭MultiLoginManagementActivity
     */
    public static class CloseMultiLoginManagementActivity {

    }
}

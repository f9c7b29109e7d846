/*
 * Stateless signal object; constructing it sets no data.
 */
package com.synetix.joywok.events;

/**
 * 通知GlobalContactUserList刷新数据
 */
public class GlobalContactUserListRefreshEvent {

    public GlobalContactUserListRefreshEvent() {
        super();
    }
}

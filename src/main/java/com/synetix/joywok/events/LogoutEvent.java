/*
 * Logout marker with no fields; the constructor body is empty.
 */
package com.synetix.joywok.events;

/**
 * 退出登录事件
 */
public class LogoutEvent {

    public LogoutEvent() {
    }
}

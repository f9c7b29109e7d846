/*
 * Account-switch marker with no fields; its constructor does nothing.
 */
package com.synetix.joywok.events;

/**
 * 切换主登陆帐号事件
 */
public class SwitchAccountEvent {

    public SwitchAccountEvent() {
    }
}

/*
 * Marker event with no state; its constructor has an empty body.
 */
package com.synetix.joywok.events;

/**
 * 关闭登录界面事件
 */
public class FinishLoginActivityEvent {

    public FinishLoginActivityEvent() {
    }
}

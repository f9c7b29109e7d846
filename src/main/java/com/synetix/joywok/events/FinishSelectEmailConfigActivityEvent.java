/*
 * Stateless marker event; the explicit constructor adds nothing beyond super().
 */
package com.synetix.joywok.events;

/**
 * 关闭EmailConfigActivity事件
 */
public class FinishSelectEmailConfigActivityEvent {

    public FinishSelectEmailConfigActivityEvent() {
        super();
    }
}

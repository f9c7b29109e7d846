/*
 * Carries no fields, so only its class tells a receiver what happened.
 */
package com.synetix.joywok.events;

/**
 * 切换文件列表布局事件(列表/网格)
 */
public class ChangeFileLayoutManagerEvent {

    public ChangeFileLayoutManagerEvent() {
        super();
    }
}

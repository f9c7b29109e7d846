/*
 * Carries no fields, so only its class tells a receiver what happened.
 */
package com.synetix.joywok.events;

/**
 * 发布动态成功事件
 */
public class PostSnsEvent {

    public PostSnsEvent() {
        super();
    }
}

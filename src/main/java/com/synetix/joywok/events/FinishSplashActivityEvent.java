/*
 * Marker event without fields; the empty constructor is its only member.
 */
package com.synetix.joywok.events;

/**
 * 关闭开屏界面事件
 */
public class FinishSplashActivityEvent {
    public FinishSplashActivityEvent() {
    }
}

/*
 * Carries no data; the instance alone is the signal.
 */
package com.synetix.joywok.events;

/**
 * 关闭QRCodeBindOtherActivity事件
 */
public class CloseQRCodeBindOtherActivityEvent {

    public CloseQRCodeBindOtherActivityEvent() {
        super();
    }
}

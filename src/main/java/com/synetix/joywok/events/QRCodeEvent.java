/*
 * QR code events: CloseQRCaptureActivity carries nothing, and QRCodeDeviceLoginEvent carries one
 * user id set by its constructor.
 */
package com.synetix.joywok.events;

public class QRCodeEvent {

    public static class CloseQRCaptureActivity {

    }

    /**
     * 通过二维码登录另一设备.
     */
    public static class QRCodeDeviceLoginEvent {
        public String userId;

        public QRCodeDeviceLoginEvent(String userId) {
            this.userId = userId;
        }
    }
}

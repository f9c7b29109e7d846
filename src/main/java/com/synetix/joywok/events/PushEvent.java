/*
 * Push events: StartPush is an empty signal, and HWPushMessage carries one raw message string.
 */
package com.synetix.joywok.events;

public class PushEvent {

    public static class StartPush {

    }

    /**
     * 华为push message消息
     */
    public static class HWPushMessage {
        public String message;

        public HWPushMessage(String message) {
            this.message = message;
        }
    }
}

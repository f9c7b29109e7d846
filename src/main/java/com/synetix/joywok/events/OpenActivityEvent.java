/*
 * Holds events for opening screens; OpenReceiptDetailActivity carries the YoChatMessage whose
 * receipt details are to be shown.
 */
package com.synetix.joywok.events;

import com.synetix.joywok.entity.db.YoChatMessage;

/**
 * 打开各种activity事件
 */
public class OpenActivityEvent {

    /**
     * 回执详情
     */
    public static class OpenReceiptDetailActivity {

        public YoChatMessage yoChatMessage;

        public OpenReceiptDetailActivity(YoChatMessage yoChatMessage) {
            this.yoChatMessage = yoChatMessage;
        }
    }
}

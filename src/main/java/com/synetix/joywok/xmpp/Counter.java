/*
 * Keeps static running totals of received and sent counts. The post methods may be called from any
 * thread; each enqueues a message on a main-looper handler, so every addition runs on the main
 * thread, while synchronized getters read the totals. Each count travels in the message's arg1 and
 * is added to a long total.
 */
package com.synetix.joywok.xmpp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class Counter {
    public static final int MSG_WHAT_RECV = 11;
    public static final int MSG_WHAT_SENT = 12;

    private static long recvCount = 0;
    private static long sentCount = 0;

    private static Handler sHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_WHAT_RECV:
                    addRecvCount(msg.arg1);
                    break;

                case MSG_WHAT_SENT:
                    addSentCount(msg.arg1);
                    break;

                default:
                    break;
            }
        }
    };

    public static void postRecvCount(int count) {
        // The count is added only when the main thread handles the message, so a getter called
        // right after may not include it yet.
        sHandler.sendMessage(Message.obtain(sHandler, MSG_WHAT_RECV, count, 0));
    }

    public static void postSentCount(int count) {
        sHandler.sendMessage(Message.obtain(sHandler, MSG_WHAT_SENT, count, 0));
    }

    public static synchronized long getRecvCount() {
        return recvCount;
    }

    public static synchronized long getSentCount() {
        return sentCount;
    }

    private static synchronized void addRecvCount(int count) {
        recvCount += count;
    }

    private static synchronized void addSentCount(int count) {
        sentCount += count;
    }
}

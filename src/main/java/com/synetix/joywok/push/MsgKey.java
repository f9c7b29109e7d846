/*
 * Defines integer codes for push message kinds and decides which kinds raise a notice on arrival.
 * notifyOnArrived scans a fixed list and returns true only on an exact match; any code not in that
 * list, unknown values included, gives false.
 */
package com.synetix.joywok.push;

/**
 * 消息的各种定义:
 * SYS： 系统
 * FILE: 文件
 * FILE_COMMENT: 文件评论
 * APP_AS: 应用分享
 * GROUP: 群组
 * TASK: 任务
 * PROJECT: 项目
 * CALENDAR: 日历
 * EVENTS_REMIND: 日程提醒
 * SCHEDU_REMIND: 会议提醒
 * CHAT: 消息
 */
class MsgKey {
    public static final int NET_WORK_INVITE = 110;
    public static final int SYS = 1;
    public static final int APP_AS = 2;
    public static final int FILE = 3;
    public static final int FILE_COMMENT = 4;
    public static final int GROUP = 6;
    public static final int TASK = 7;
    public static final int PROJECT = 8;
    public static final int CALENDAR = 9;
    public static final int SCHEDU_REMIND = 11;
    public static final int MAIL_RECEIVE = 15;
    public static final int CHAT = 16;
    public static final int CHAT_VIDEO_TWO = 17;
    public static final int CHAT_AUDIO_TWO = 18;
    public static final int CHAT_AUDIO_MUT = 19;
    public static final int MAIL_COMMENT = 20;
    public static final int MAIL_SHARE = 21;
    public static final int SCHEDU = 22;
    public static final int MUC_VIDEO_INVITE = 23;
    public static final int EVENTS_REMIND = 33;

    /**
     * SCHEDU_REMIND, CHAT_VIDEO_TWO, CHAT_AUDIO_TWO and CHAT_AUDIO_MUT are defined above but left
     * out, so notifyOnArrived returns false for them.
     */
    private static int[] NOTIFY_ON_ARRIVED_KEYS = new int[] {
            SYS, APP_AS, FILE,
            FILE_COMMENT, GROUP, TASK,
            PROJECT, CALENDAR, MAIL_RECEIVE,
            CHAT, MAIL_COMMENT, MAIL_SHARE,
            SCHEDU, MUC_VIDEO_INVITE,EVENTS_REMIND,NET_WORK_INVITE
     };

    public static boolean notifyOnArrived(int keys) {
        boolean r = false;

        // A linear scan is enough for sixteen entries; it stops at the first match.
        for (int key : NOTIFY_ON_ARRIVED_KEYS) {
            if (key == keys) {
                r = true;
                break;
            }
        }

        return r;
    }
}

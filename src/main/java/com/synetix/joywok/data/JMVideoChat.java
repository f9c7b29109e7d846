package com.synetix.joywok.data;

/**
 * 视频聊天的通知: action 与房间号
 */
public class JMVideoChat extends JMData {
    private static final long serialVersionUID = 1L;

    public String action;
    public String roomid;
}

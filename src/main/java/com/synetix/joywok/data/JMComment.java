/*
 * Comment data from the server: text, a user and a user list, an optional voice clip, contained
 * objects, favor counts and a local send state.
 */
package com.synetix.joywok.data;

/**
 * 一条评论. post_status: 0 已发出, 1 发送中, 2 (CommentItemView 另一状态), 3 发送失败.
 */
public class JMComment extends JMData {
    private static final long serialVersionUID = 1L;

    public String id;
    public String content;
    public JMUser user;
    public JMUser[] users;
    public JMAudio audio;
    public JMContainInfo[] contain_info;
    public int favor_num;
    public int isfavor;
    public int post_status;
    private long created_at;

    /**
     * Turns created_at into milliseconds through getTimeMilliSeconds and stores it back, so later
     * calls leave it unchanged; for example, 1500000000 becomes 1500000000000 on the first call.
     */
    public long getCreated_at() {
        return created_at = getTimeMilliSeconds(created_at);
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }
}

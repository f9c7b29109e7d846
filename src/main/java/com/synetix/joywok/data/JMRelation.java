/*
 * Plain serializable record of two int fields, following and isfollow.
 */
package com.synetix.joywok.data;

/**
 * 与当前用户的关注关系
 */
public class JMRelation extends JMData {
    private static final long serialVersionUID = 1L;

    public int following;
    public int isfollow;
}

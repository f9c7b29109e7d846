package com.synetix.joywok.helper;

/**
 * 群头像里的一个成员: jid, 名字和头像地址(GroupHeaderLoader 缓存为 json).
 */
public class TempUser {
    public String jid;
    public String name;
    public String avatar;
}

/*
 * Plain data record of a to-do item: its identity, text, app and link, status and read flags, and
 * unix timestamps. It also carries the related contact, the app info, a proxy string and a flag
 * that classifies the entry.
 */
package com.synetix.joywok.data;

import com.synetix.joywok.entity.db.GlobalContact;

public class Todo {
    public String id = null;
    public String domain_id = null;
    public String title = null;
    public String desc = null;
    public String appid = null;
    public String app_type = null;
    public String url = null;
    public int status = 0; // 0 未执行，1 完成
    public int read_flag = 0; // 0 未读，1已读
    public int created_at = 0; // 创建时间 unix
    public int updated_at = 0; // 更新时间 unix

    public GlobalContact userinfo = null;
    public TodoAppinfo appsinfo = null;
    public String proxy;
    public int flag = 0; // 0 待办事宜 1 已办事宜 2 工作通知
}

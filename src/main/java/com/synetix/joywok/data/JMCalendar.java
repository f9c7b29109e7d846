/*
 * Serializable calendar record with id, name, share scope, type and color strings plus a
 * GlobalContact user, all null by default.
 */
package com.synetix.joywok.data;

import com.synetix.joywok.entity.db.GlobalContact;

import java.io.Serializable;

public class JMCalendar implements Serializable {
	public String id = null;
	public String name = null;
	public String share_scope = null; // 日程共享范围,public, circle
	public String type = null; // 日历类型(只有新建日历时编辑, 默认都是固定日程)
	public String color = null;// 日历颜色（只有新建日历时编辑）,
	public GlobalContact user = null; // 日历归属人id,

}

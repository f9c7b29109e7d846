package com.synetix.joywok.data;

import java.io.Serializable;

/**
 * Mirrors the payload sketched below. user_info maps to a JMUser.
 */
public class JMTodayschedule extends JMData {
	/**
	 "id": "...",  # 日程id
	 "app_id": "...",
	 "app_type": "jw_todos",  # jw_apps 直冲：日程类型
	 "type": "jw_event",   #iw_todos 查看：日程类型
	 "content": {
	 "name": "...",  # 日程名称
	 "color": "#ffffff",   # 色值
	 "day_flag": 0   # 0不是全天的日程 1是全天的
	 },
	 "started_at": 1458888032,
	 "end_at": 1458888032,
	 "updated_at": 1458888032,
	 "user_info": {},   # 用户信息
	 "add_flag": 0    # 0不是用户添加的日程 1是用户添加的
	 */
	public String id = null;
	public String app_id = null;
	public String app_type = null;
	public String type = null;
	public Content content = null;
	public long started_at = 0;
	public long end_at = 0;
	public long updated_at = 0;
	public JMUser user_info = null;
	public int add_flag = 0;
	public int subtype; //是否为会议日程添加入口，1是，0不是
	
	public static class Content implements Serializable {
		public String name = null;
		public String color = null;
		/**
		 * Kept as text. The sample uses 0 for a normal entry and 1 for an all-day one.
		 */
		public String day_flag = null;
	}
}

/*
 * Gson-mapped schedule entry with timing, flags, owner, reminders and repeat rules; reminders and
 * repeats map from the JSON keys "remind" and "repeat_info".
 */
package com.synetix.joywok.data;

import com.synetix.joywok.entity.db.GlobalContact;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class JMSchedule {
	public String id = null;
	public String app_id = null;
	public String app_type = null;
	public String type = null;
	public String title = null;
	public String description = null;
	public String color = null;
	public String calendar_id = null;
	public int sub_type = 0;
	public int start_time = 0;
	public int end_time = 0;
	public GlobalContact user = null;
	public int add_flag = 0;
	public int day_flag = 0;
	public int repeat_flag = 0;

	@SerializedName("remind")
	public List<Remind> reminds = null;
	@SerializedName("repeat_info")
	public List<Repeat> repeats = null;

	public static class Remind {
		public String type = null;
		public int time = 0;
		public int unit = 0;
	}

	/**
	 * Declares no fields, so Gson maps each repeat_info element to an empty object and only the
	 * list length survives.
	 */
	public static class Repeat {
	}
}

/*
 * Builds a short text describing an event's start and end times, relative to the current time's
 * week.
 */
package com.synetix.joywok.helper;

import android.content.Context;

import com.synetix.joywok.R;
import com.synetix.joywok.util.TimeUtil;

public class DateTimeHelper {
	
	/**
	 * The result picks a weekday name or a full date for the start, and either a time range or a
	 * morning/afternoon start time. For example, with start and end on the same weekday in the
	 * current week: the weekday, a space, then "09:00 ~ 11:00".
	 */
	public static String getTimeDescription(Context context, 
			 long systime,
			 long start_millis,
			 long end_millis) {
		// Only week numbers of now and of the start are compared; the end time does not take part
		// in this test.
		int w1 = TimeUtil.getWeekOfYear(systime);
		int w2 = TimeUtil.getWeekOfYear(start_millis);
		
		String week1 = TimeUtil.getWeek(context, start_millis);
		String week2 = TimeUtil.getWeek(context, end_millis);
		
		StringBuilder sb = new StringBuilder();		

		String start_stime = TimeUtil.fromatMillisecond("HH:mm", start_millis);
		String end_stime = TimeUtil.fromatMillisecond("HH:mm", end_millis);
		
		String format = context.getString(R.string.event_date_format);
		String start_date = TimeUtil.fromatMillisecond(format, start_millis);
		
		String am_pm;
		String start = context.getString(R.string.event_start_msg);
		if(TimeUtil.isAm(start_millis)) {
			am_pm = context.getString(R.string.event_date_am);
		}
		else {
			am_pm = context.getString(R.string.event_date_pm);
		}
		
	
		if(w1 == w2) {
			// Compares weekday names, not dates, to decide whether the event fits in one day.
			if(week1.equals(week2)) {				
				sb.append(week1 + " ");
				sb.append(start_stime + " ~ " + end_stime);
			}
			else {
				// The start and end days differ, so only the start is shown: weekday, AM or PM
				// label, start time, then the start message.
				sb.append(week1 + am_pm + " " + start_stime + " " + start);
			}
		}
		else {			
			// Outside the current week the localized date format replaces the weekday name;
			// otherwise the branches match the ones above.
			if(week1.equals(week2)) {
				sb.append(start_date + " ");
				sb.append(start_stime + " ~ " + end_stime);
			}
			else {
				sb.append(start_date + am_pm +" ");
				sb.append(start_stime + " " + start);
			}
		}		

		return sb.toString();
	}	
	
}

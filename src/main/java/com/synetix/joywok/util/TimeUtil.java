/*
 * Formats and parses times with SimpleDateFormat patterns such as the Format_ constants. It also
 * derives calendar facts: AM or PM, start of day, week of year and a localized weekday name. Every
 * method creates a fresh SimpleDateFormat or Calendar, and both use the default time zone and
 * locale. The parsing methods return 0 when parsing fails.
 */
package com.synetix.joywok.util;

import android.content.Context;

import com.synetix.joywok.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

	/** 修改成年月日 时分秒
	 */
	public static final String Format_01 = "yyyy/MM/dd HH:mm:ss";
	/** 修改基本的时间格式。只包含年月日的类型。
	 */
	public final static String Format_02 = "yyyy/MM/dd";

	/** 修改成----月日  时分
	 */
	public static final String Format_03 = "MM/dd HH:mm";
	
	/** 修改成 ----时分秒
	 */
	public static final String Format_05 = "HH:mm:ss";
	
	/** 修改成 ----时分
	 */
	public static final String Format_06 = "HH:mm";

	/** 修改成年月日 时分
	 */
	public static final String Format_07 = "yyyy-MM-dd HH:mm";

	/** 修改成年月日 时分
	 */
	public static final String Format_08 = "yyyy/MM/dd HH:mm";
	
	public final static String Format_09 = "yyyyMMddHHmmssSSS";

	/** 修改成月日
	 */
	public final static String Format_10 = "MM/dd";
	
	
	/**
	 * @param format 格式化参数 如  TimeUtil.Format_01
	 * @param time 为毫秒数
	 * @return String 返回一个符合格式的时间字符串
	 */
	public static String fromatMillisecond(String format, long time) {
		// format(Object) accepts a Number as epoch milliseconds, so the long is boxed and
		// formatted directly.
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.format(time);
	}
	
	/**
	 * @param format 格式化参数 如  TimeUtil.Format_01
	 * @param time 秒
	 * @return String 返回一个符合格式的时间字符串
	 */
	public static String fromatSecond(String format, int time) {
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		// Multiplying by 1000L widens to long first, so large second counts do not overflow int;
		// for example, 90 becomes 90000 ms.
		return formatter.format(Long.valueOf(time * 1000L));
	}
	
	public static boolean isAm(long time){
		 
		Calendar calender =Calendar.getInstance();
		calender.setTimeInMillis(time);
		// AM_PM is 0 for AM and 1 for PM, judged in the default time zone.
		if(calender.get(Calendar.AM_PM)==0){
			 return true;
		}
		 return false;
 	}

	/**
	 * 获得时间对应的毫秒数
	 *
	 * @param format
	 * @return
	 */
	public static long getMillisecond(String format,String time) {
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		long timeL = 0;
		// A parse failure is printed and 0 is returned, which cannot be told apart from the epoch
		// itself.
		try {
			timeL = formatter.parse(time).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeL ;
	}
	
	/**
	 * A non-positive currentTime means now. clear() resets every field, so only year, month and
	 * date are set again, giving local midnight; any time during one day maps to the same value.
	 */
	public static long getDayBeginTime(long currentTime) {
		Calendar calendar = Calendar.getInstance();
		if (currentTime > 0) {
			calendar.setTimeInMillis(currentTime);
		}

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);

		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DATE, day);

		return calendar.getTimeInMillis();
	}

	/** 获得一年当中的周
	 * @param time
	 * @return
	 */
	public static int getWeekOfYear(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return cal.get(Calendar.WEEK_OF_YEAR);
	}

	/** 获得一个星期当中的那一天
	 * @param context
	 * @param date
	 * @return
	 */
	public static String getWeek(Context context, long date) {
		Date time = new Date(date);
		String[] weekdays = context.getResources().getStringArray(R.array.event_weeks);
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);

		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives 0 to 6.
		// event_weeks therefore must start with Sunday and hold seven entries.
		int weekdaysindex = cal.get(Calendar.DAY_OF_WEEK)- 1;
		if(weekdaysindex < 0){
			weekdaysindex = 0;
		}

		return weekdays[weekdaysindex];
	}

	/** 获得距离1970年1月1日经过的秒
	 * @param format
	 * @param time
	 * @return
	 */
	public static long getSecond(String format,String time){
		// Milliseconds are divided by 1000 with truncation, and a parse failure yields 0.
		long second = 0;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			long timeL = formatter.parse(time).getTime();
			second = timeL / 1000;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return second;
	}
}

package com.uvc.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Whole time units between two dates; the unit is a Calendar field constant.
 */
public class TimeSpan {

	/**
	 * The number of whole units (Calendar.SECOND, MINUTE, HOUR, DATE, WEEK_OF_YEAR, ...) from
	 * start to end; negative when end lies before start.
	 */
	public static int difference(int field, Date start, Date end){
		long millis = end.getTime() - start.getTime();
		long unit;
		switch(field){
			case Calendar.MILLISECOND:
				unit = 1L;
				break;
			case Calendar.SECOND:
				unit = 1000L;
				break;
			case Calendar.MINUTE:
				unit = 60000L;
				break;
			case Calendar.HOUR:
			case Calendar.HOUR_OF_DAY:
				unit = 3600000L;
				break;
			case Calendar.WEEK_OF_YEAR:
			case Calendar.WEEK_OF_MONTH:
				unit = 7L * 86400000L;
				break;
			case Calendar.MONTH:
			case Calendar.YEAR:
				Calendar from = Calendar.getInstance();
				from.setTime(start);
				Calendar to = Calendar.getInstance();
				to.setTime(end);
				int months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12 + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
				return field == Calendar.MONTH ? months : months / 12;
			default:
				unit = 86400000L;
		}
		return (int) (millis / unit);
	}

	public static int between(int field, Date start, Date end){
		return difference(field, start, end);
	}
}

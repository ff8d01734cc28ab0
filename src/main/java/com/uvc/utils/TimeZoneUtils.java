package com.uvc.utils;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Offsets between time zones.
 */
public class TimeZoneUtils {

	/**
	 * The minutes to add to a time of zone fromZone, at the calendar's moment, to give the same
	 * moment in zone toZone.
	 */
	public static int getOffsetMinutes(String toZone, String fromZone, GregorianCalendar calendar){
		long when = calendar.getTimeInMillis();
		int offset = TimeZone.getTimeZone(toZone).getOffset(when) - TimeZone.getTimeZone(fromZone).getOffset(when);
		return offset / 60000;
	}
}

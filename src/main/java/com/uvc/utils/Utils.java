package com.uvc.utils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Display texts for sizes and dates.
 */
public class Utils {

	/**
	 * A byte count as "512 bytes", "1.5 KB", "2.3 MB" or "1.1 GB"; with exact set the full count
	 * in bytes follows in brackets.
	 */
	public static String formatBytes(long bytes, boolean exact){
		String text;
		if(bytes < 1024L){
			text = bytes + " bytes";
		}else{
			String[] units = {"KB", "MB", "GB", "TB"};
			double value = bytes / 1024.0;
			int unit = 0;
			while(value >= 1024.0 && unit < units.length - 1){
				value /= 1024.0;
				unit++;
			}
			text = new DecimalFormat("0.#").format(value) + " " + units[unit];
			if(exact){
				text += " (" + NumberFormat.getIntegerInstance().format(bytes) + " bytes)";
			}
		}
		return text;
	}

	public static String formatFileSize(long bytes, boolean exact){
		return formatBytes(bytes, exact);
	}

	public static String formatSize(long bytes, boolean exact){
		return formatBytes(bytes, exact);
	}

	/**
	 * A date for a list: only the time (timeFormat) for today, otherwise the date (dateFormat);
	 * the full date and time (dateTimeFormat) when full or plain is set. Null gives "".
	 */
	public static String formatDate(Date date, DateFormat dateFormat, DateFormat timeFormat, DateFormat dateTimeFormat, boolean full, boolean plain){
		if(date == null){
			return "";
		}
		if(full || plain){
			return dateTimeFormat.format(date);
		}
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
		return today ? timeFormat.format(date) : dateFormat.format(date);
	}
}

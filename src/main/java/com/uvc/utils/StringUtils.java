package com.uvc.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Plain string helpers: literal replacement and splitting on one character.
 */
public class StringUtils {

	/**
	 * Splits text at each separator. Every field is kept, empty ones too, so that positional
	 * fields keep their place ("" is one empty field); null gives no field.
	 */
	public static String[] split(String text, char separator){
		if(text == null){
			return new String[0];
		}
		ArrayList fields = new ArrayList();
		int start = 0;
		for(int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, start)){
			fields.add(text.substring(start, i));
			start = i + 1;
		}
		fields.add(text.substring(start));
		return (String[]) fields.toArray(new String[fields.size()]);
	}

	/**
	 * Replaces every occurrence of the literal text from with to; null text stays null.
	 */
	public static String replace(String text, String from, String to){
		if(text == null || from == null || from.length() == 0){
			return text;
		}
		return text.replace(from, to == null ? "" : to);
	}

	/**
	 * The same as replace: from is literal text, not a pattern.
	 */
	public static String replaceAll(String text, String from, String to){
		return replace(text, from, to);
	}

	/**
	 * Reads a date written "yyyy-MM-dd HH:mm:ss" (or only "yyyy-MM-dd") in the given zone, the
	 * local one when zone is null; null when the text is not such a date.
	 */
	public static Date parseDate(String text, TimeZone zone){
		if(text == null){
			return null;
		}
		String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
		for(int i = 0; i < patterns.length; i++){
			SimpleDateFormat format = new SimpleDateFormat(patterns[i]);
			if(zone != null){
				format.setTimeZone(zone);
			}
			try{
				return format.parse(text.trim());
			}catch(ParseException e){
				// try the next pattern
			}
		}
		return null;
	}
}

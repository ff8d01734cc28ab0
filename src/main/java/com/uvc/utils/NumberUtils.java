package com.uvc.utils;

/**
 * Number parsing that falls back to a default instead of throwing.
 */
public class NumberUtils {

	public static int parseInt(String text, int defaultValue){
		if(text == null){
			return defaultValue;
		}
		try{
			return Integer.parseInt(text.trim());
		}catch(NumberFormatException e){
			return defaultValue;
		}
	}

	public static int toInt(String text, int defaultValue){
		return parseInt(text, defaultValue);
	}

	/**
	 * Narrows a long to an int, or gives defaultValue when it does not fit.
	 */
	public static int toInt(long value, int defaultValue){
		return value < Integer.MIN_VALUE || value > Integer.MAX_VALUE ? defaultValue : (int) value;
	}

	public static long parseLong(String text, long defaultValue){
		return toLong(text, defaultValue);
	}

	public static long toLong(String text, long defaultValue){
		if(text == null){
			return defaultValue;
		}
		try{
			return Long.parseLong(text.trim());
		}catch(NumberFormatException e){
			return defaultValue;
		}
	}
}

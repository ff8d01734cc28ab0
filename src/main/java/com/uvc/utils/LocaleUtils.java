package com.uvc.utils;

import resources.LocaleBundles;

import java.awt.ComponentOrientation;
import java.text.DateFormat;
import java.util.Locale;

/**
 * Texts, formats and the reading direction of the current locale.
 */
public class LocaleUtils {

	public static String getString(String bundleName, String key){
		return LocaleBundles.getBundle(bundleName).getString(key);
	}

	public static ComponentOrientation getOrientation(){
		return ComponentOrientation.getOrientation(Locale.getDefault());
	}

	public static DateFormat getDateTimeFormat(int dateStyle, int timeStyle){
		return DateFormat.getDateTimeInstance(dateStyle, timeStyle);
	}

	public static DateFormat getDateFormat(int style){
		return DateFormat.getDateInstance(style);
	}
}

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

	public static String a(String bundleName, String key){
		return getString(bundleName, key);
	}

	/**
	 * The mnemonic key of an action: the first letter of the text "&lt;command&gt;&lt;suffix&gt;"
	 * of the main bundle; 0 when there is none.
	 */
	public static int getMnemonic(String command, String suffix){
		String text = getString("Resources/MainPackage/LocaleInfo", command + suffix);
		return text != null && text.length() == 1 ? java.awt.event.KeyEvent.getExtendedKeyCodeForChar(text.charAt(0)) : 0;
	}

	/**
	 * The menu shortcut of an action from the text "&lt;command&gt;&lt;suffix&gt;" of the main bundle: one
	 * letter with the platform's menu key, or a key stroke text ("ctrl S"); null when there is none.
	 */
	public static javax.swing.KeyStroke getAccelerator(String command, String suffix){
		String text = getString("Resources/MainPackage/LocaleInfo", command + suffix);
		if(text != null && text.length() == 1){
			return javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.getExtendedKeyCodeForChar(text.charAt(0)), java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
		}
		return text == null ? null : javax.swing.KeyStroke.getKeyStroke(text);
	}

	public static ComponentOrientation getComponentOrientation(){
		return getOrientation();
	}

	public static ComponentOrientation getOrientation(){
		return ComponentOrientation.getOrientation(Locale.getDefault());
	}

	public static DateFormat getDateTimeFormat(int dateStyle, int timeStyle){
		return DateFormat.getDateTimeInstance(dateStyle, timeStyle);
	}

	public static DateFormat getDateTimeFormat(int style){
		return DateFormat.getDateTimeInstance(style, style);
	}

	public static DateFormat getDateTimeFormat(){
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
	}

	/** The date and time of a time stamp (time with seconds). */
	public static DateFormat getTimestampFormat(int dateStyle){
		return DateFormat.getDateTimeInstance(dateStyle, DateFormat.MEDIUM);
	}

	public static DateFormat getTimeFormat(int style){
		return DateFormat.getTimeInstance(style);
	}

	public static DateFormat getDefaultDateFormat(){
		return DateFormat.getDateInstance(DateFormat.MEDIUM);
	}

	public static DateFormat getDateFormat(int style){
		return DateFormat.getDateInstance(style);
	}
}

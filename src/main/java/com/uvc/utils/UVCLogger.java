/*
 * Maps the application's three integer levels onto java.util.logging levels and writes everything
 * to one shared logger named "com.uvc". The text-only forms all route through logAt, and the
 * throwable forms all route through log(Throwable, String, boolean), which always logs at SEVERE.
 */
package com.uvc.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application's log. The boolean of the exception forms asks for the stack trace.
 */
public class UVCLogger {

	public static final int INFO = 0;
	public static final int WARNING = 1;
	public static final int ERROR = 2;

	private static final Logger logger = Logger.getLogger("com.uvc");

	public static void log(String text){
		logAt(INFO, text);
	}

	public static void log(int level, String text){
		logAt(level, text);
	}

	public static void logAt(int level, String text){
		// Any level other than ERROR or WARNING, including an unknown value such as 7, falls back
		// to INFO.
		logger.log(level == ERROR ? Level.SEVERE : level == WARNING ? Level.WARNING : Level.INFO, text);
	}

	public static void logAtLevel(int level, String text){
		logAt(level, text);
	}

	public static void log(Throwable t, String text, boolean withTrace){
		// A null text falls back to the throwable's string form so the record still has a message.
		String message = text != null ? text : String.valueOf(t);
		// Passing null as the throwable when no trace is asked for keeps the stack trace out of
		// the record.
		logger.log(Level.SEVERE, message, withTrace ? t : null);
	}

	public static void logError(Throwable t, String text, boolean withTrace){
		log(t, text, withTrace);
	}

	public static void logException(Throwable t, String text, boolean withTrace){
		log(t, text, withTrace);
	}

	public static void a(Throwable t, String text, boolean withTrace){
		log(t, text, withTrace);
	}
}

package com.uvc.database;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Database texts: dates in the form the server reads, and SQL LIKE patterns as regular
 * expressions.
 */
public class DatabaseUtils {

	/**
	 * The date as "yyyy-MM-dd HH:mm:ss" ("yyyy-MM-dd" without withTime); "" for null.
	 */
	public static String getDbDateString(Date date, boolean withTime){
		if(date == null){
			return "";
		}
		return new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(date);
	}

	/**
	 * A pattern that matches what the SQL LIKE pattern matches: '%' any text, '_' one character,
	 * ignoring case, across lines. A null pattern matches everything.
	 */
	public static Pattern getLikePatternHandler(String likePattern){
		if(likePattern == null){
			return Pattern.compile(".*", Pattern.DOTALL);
		}
		StringBuffer regex = new StringBuffer();
		StringBuffer literal = new StringBuffer();
		for(int i = 0; i < likePattern.length(); i++){
			char c = likePattern.charAt(i);
			if(c == '%' || c == '_'){
				if(literal.length() > 0){
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(c == '%' ? ".*" : ".");
			}else{
				literal.append(c);
			}
		}
		if(literal.length() > 0){
			regex.append(Pattern.quote(literal.toString()));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
	}
}

package com.uvc.services;

import java.util.Properties;

/**
 * One store of user properties. A property may stand in a section, written "section.key"; a null
 * section is the top level.
 */
public class UserProperties extends Properties {

	private static String name(String section, String key){
		return section == null ? key : section + "." + key;
	}

	public String getProperty(String section, String key){
		return getProperty(name(section, key));
	}

	public void removeProperty(String section, String key){
		remove(name(section, key));
	}

	public int getInt(String section, String key, int defaultValue){
		try{
			return Integer.parseInt(getProperty(name(section, key)));
		}catch(NumberFormatException e){
			return defaultValue;
		}
	}

	public void setInt(String section, String key, int value){
		setProperty(name(section, key), String.valueOf(value));
	}
}

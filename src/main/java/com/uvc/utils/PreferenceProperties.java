package com.uvc.utils;

import com.uvc.services.UserProperties;

/**
 * A store of user properties read and written by section and key.
 */
public class PreferenceProperties extends UserProperties {

	public String get(String section, String key){
		return getProperty(section, key);
	}

	public int getIntProperty(String section, String key, int defaultValue){
		return getInt(section, key, defaultValue);
	}

	public void setIntProperty(String section, String key, int value){
		setInt(section, key, value);
	}

	public void set(String section, String key, String value){
		setProperty(section == null ? key : section + "." + key, value);
	}
}

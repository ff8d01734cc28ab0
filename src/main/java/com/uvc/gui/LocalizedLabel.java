package com.uvc.gui;

import com.uvc.utils.LocaleUtils;

import javax.swing.JLabel;

/**
 * A label whose text comes from a locale bundle (a null bundle gives the key as the text).
 */
public class LocalizedLabel extends JLabel {

	public void setLocalizedText(String bundle, String key){
		setText(bundle != null ? LocaleUtils.getString(bundle, key) : key);
	}
}

package com.uvc.ui;

import com.uvc.gui.LocalizedLabel;

/**
 * A label whose text is read from a bundle key (a com.uvc.gui.LocalizedLabel); the size, when given, is the font size in points.
 */
public class LocaleLabel extends LocalizedLabel {

	public LocaleLabel(){
	}

	public LocaleLabel(int fontSize){
		setFont(getFont().deriveFont((float) fontSize));
	}

	public void setTextKey(String bundle, String key){
		setLocalizedText(bundle, key);
	}

	public void setLocaleText(String bundle, String key){
		setLocalizedText(bundle, key);
	}
}

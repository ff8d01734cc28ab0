package com.uvc.format.html;

import com.uvc.text.html.HtmlEncoder;

/**
 * Escapes text for an HTML page.
 */
public class HtmlEscaper {

	public static String escape(String text){
		return HtmlEncoder.encode(text);
	}
}

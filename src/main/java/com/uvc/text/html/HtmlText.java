package com.uvc.text.html;

/**
 * Plain text made into HTML.
 */
public class HtmlText {

	public static String escape(String text){
		return HtmlEncoder.encode(text);
	}

	/**
	 * Escapes the text and keeps its line breaks as &lt;br&gt;.
	 */
	public static String toHtml(String text){
		return escape(text).replace("\r\n", "<br>").replace("\n", "<br>");
	}
}

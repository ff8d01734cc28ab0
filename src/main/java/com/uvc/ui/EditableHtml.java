package com.uvc.ui;

/**
 * Readies HTML for the editor.
 */
public final class EditableHtml {

	/** The body as a whole HTML page: a fragment without a body tag is wrapped in html and body tags. */
	public static String prepare(String body){
		if(body == null){
			return HtmlUtils.addBodyTag("");
		}
		return body.toLowerCase().indexOf("<body") == -1 ? HtmlUtils.addBodyTag(body) : body;
	}
}

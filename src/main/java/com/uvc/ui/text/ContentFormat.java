package com.uvc.ui.text;

/**
 * The format of text given to an editor: "text/html", "text/plain", or null to tell it from the
 * text itself.
 */
public class ContentFormat {
	public static final String HTML = "text/html";
	public static final String PLAIN = "text/plain";
	public final String contentType;

	public ContentFormat() {
		this(null);
	}

	public ContentFormat(String contentType) {
		this.contentType = contentType;
	}

	/** True when text is HTML: as the content type says, or when it starts with an HTML tag. */
	public boolean isHtml(String text) {
		if (contentType != null) {
			return HTML.equals(contentType);
		}
		if (text == null) {
			return false;
		}
		String start = text.trim().toLowerCase();
		return start.startsWith("<html") || start.startsWith("<!doctype html") || start.startsWith("<body") || start.startsWith("<div")
				|| start.startsWith("<p>") || start.startsWith("<p ");
	}
}

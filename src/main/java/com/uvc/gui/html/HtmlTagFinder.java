package com.uvc.gui.html;

import java.util.regex.Pattern;

import javax.swing.text.html.HTML;

/**
 * Finds tags in HTML text, ignoring case.
 */
public class HtmlTagFinder {

	private static final Pattern CHARSET_META = Pattern.compile("<meta\\s[^>]*charset[^>]*>", Pattern.CASE_INSENSITIVE);

	private static final Pattern HTML_TAG = Pattern.compile("<(html|body|p|br|div|table|font|span)[\\s>/]", Pattern.CASE_INSENSITIVE);

	/**
	 * The first of the tags (a closing tag when closing is set) at or after from: the index of its
	 * "&lt;", or with after set the index just past its "&gt;". -1 when there is none.
	 */
	public static int findTag(String text, int from, boolean closing, boolean after, HTML.Tag[] tags){
		String lower = text.toLowerCase();
		int best = -1;
		for(int i = 0; i < tags.length; i++){
			String start = (closing ? "</" : "<") + tags[i].toString().toLowerCase();
			int index = Math.max(0, from);
			while((index = lower.indexOf(start, index)) != -1){
				int next = index + start.length();
				if(next >= lower.length() || " \t\r\n>/".indexOf(lower.charAt(next)) != -1){
					break;
				}
				index = next;
			}
			if(index != -1 && (best == -1 || index < best)){
				best = index;
			}
		}
		if(best == -1 || !after){
			return best;
		}
		int end = text.indexOf('>', best);
		return end == -1 ? -1 : end + 1;
	}

	public static int find(String text, int from, boolean closing, boolean after, HTML.Tag[] tags){
		return findTag(text, from, closing, after, tags);
	}

	/**
	 * Makes a message body fit for the HTML editor: text without HTML tags (or any text, with
	 * plainText set) is escaped and wrapped in a document; the charset declarations of HTML are
	 * removed, as the editor refuses a document that changes its charset.
	 */
	public static String prepareHtml(String text, boolean plainText){
		if(text == null){
			return "<html><body></body></html>";
		}
		if(plainText || !HTML_TAG.matcher(text).find()){
			StringBuilder sb = new StringBuilder("<html><body>");
			for(int i = 0; i < text.length(); i++){
				char c = text.charAt(i);
				switch(c){
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '&':
					sb.append("&amp;");
					break;
				case '\r':
					break;
				case '\n':
					sb.append("<br>\n");
					break;
				default:
					sb.append(c);
				}
			}
			return sb.append("</body></html>").toString();
		}
		return CHARSET_META.matcher(text).replaceAll("");
	}
}

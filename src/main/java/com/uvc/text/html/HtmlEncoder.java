package com.uvc.text.html;

/**
 * Writes plain text so that an HTML page shows it as it is.
 */
public class HtmlEncoder {

	public static final HtmlEncoder DEFAULT = new HtmlEncoder();

	/**
	 * Replaces &amp;, &lt;, &gt; and quotes by their entities; null gives "".
	 */
	public static String encode(String text){
		if(text == null){
			return "";
		}
		StringBuffer html = new StringBuffer(text.length() + 16);
		for(int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			switch(c){
				case '&':
					html.append("&amp;");
					break;
				case '<':
					html.append("&lt;");
					break;
				case '>':
					html.append("&gt;");
					break;
				case '"':
					html.append("&quot;");
					break;
				case '\'':
					html.append("&#39;");
					break;
				default:
					html.append(c);
			}
		}
		return html.toString();
	}
}

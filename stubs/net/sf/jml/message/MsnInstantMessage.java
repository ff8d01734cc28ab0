/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: a text message with its
 * font.
 */
package net.sf.jml.message;

public class MsnInstantMessage extends MsnMessage {

	private String content;
	private String fontName;
	private int fontRGBColor;
	private boolean bold;
	private boolean italic;
	private boolean strikethrough;
	private boolean underline;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/** Null when the sender gave none. */
	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public int getFontRGBColor() {
		return fontRGBColor;
	}

	public void setFontRGBColor(int fontRGBColor) {
		this.fontRGBColor = fontRGBColor;
	}

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public boolean isStrikethrough() {
		return strikethrough;
	}

	public void setStrikethrough(boolean strikethrough) {
		this.strikethrough = strikethrough;
	}

	public boolean isUnderline() {
		return underline;
	}

	public void setUnderline(boolean underline) {
		this.underline = underline;
	}
}

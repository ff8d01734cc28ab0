package app.messenger.ui;

import com.uvc.gui.html.BaseHTMLEditorKit;
import com.uvc.gui.html.BaseStyleSheet;
import com.uvc.gui.html.CollapsibleBlockView;
import com.uvc.gui.icons.QuoteIcon;

import java.awt.Cursor;
import java.awt.Shape;
import java.awt.event.MouseEvent;

import javax.swing.JEditorPane;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.StyleSheet;

class MessageEditorKit extends BaseHTMLEditorKit {
	
	/**
	 * QuoteBlockView writes this when the headers block is toggled, so a headers block created
	 * later opens in the same state.
	 */
	boolean headersVisible = true;
	
	MessengerPanel listener;
	
	private boolean linkHover = false;
	
	/**
	 * One icon instance shared by every QuoteBlockView.
	 */
	static QuoteIcon quoteIcon = new QuoteIcon();
	
	void setListener(MessengerPanel l) {
		listener = l;
	}
	
	public void install(JEditorPane c) {
		super.install(c);
	}

	public void deinstall(JEditorPane c) {
		super.deinstall(c);
	}

	protected BaseStyleSheet createStyleSheet(StyleSheet next) {
		return new MessageStyleSheet(next);
	}

	/**
	 * Blockquote views by class: messagehistoryblock starts collapsed, messageheadersblock follows
	 * headersVisible, others except "ident" become a CollapsibleBlockView; "ident" and all other
	 * tags get the default view.
	 */
	public View create(Element elem) {
		Object o = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
		if (o instanceof HTML.Tag) {
			HTML.Tag kind = (HTML.Tag) o;
			if (kind == HTML.Tag.BLOCKQUOTE) {
				if (elem.getAttributes().containsAttribute(HTML.Attribute.CLASS, "messagehistoryblock"))
					return new QuoteBlockView(this, elem,false);
				else if (elem.getAttributes().containsAttribute(HTML.Attribute.CLASS, "messageheadersblock"))
					return new QuoteBlockView(this, elem,headersVisible);
				else if (!elem.getAttributes().containsAttribute(HTML.Attribute.CLASS, "ident"))
					return new CollapsibleBlockView(elem,(editorPane!=null && !editorPane.isEditable()),
							(listener==null || listener.isOutsideHistory(elem)));
			}
		}
		return super.create(elem);	
	}

	public Cursor getDefaultCursor() {
		if (linkHover)
			return getLinkCursor();
		return super.getDefaultCursor();
	}
	

	/**
	 * The base kit gets the click first; a click landing on a QuoteBlockView toggles it and is
	 * consumed.
	 */
	protected boolean handleMouseClick(MouseEvent event) {
		if (super.handleMouseClick(event))
			return true;
		if (linkHover || getLinkCursor() != editorPane.getCursor()) {
			Shape[] a = new Shape[1];
			View v = findView(editorPane.getUI().getRootView(editorPane),
					event.getX(), event.getY(), a, false);
			if (v instanceof QuoteBlockView) {
				QuoteBlockView qbv = (QuoteBlockView) v;
				qbv.handleClick(event.getPoint(),a[0]);
				return true;
			}
		}
		return false;
	}

	protected void handleMouseMove(MouseEvent event) {

		super.handleMouseMove(event);
		JEditorPane editor = (JEditorPane) event.getSource();
		if (linkHover || getLinkCursor() != editor.getCursor()) {
			linkHover = false;
			// linkHover was just cleared, so this is the base default cursor; the link cursor is
			// chosen only over a QuoteBlockView.
			Cursor newCursor = getDefaultCursor();
			float x = event.getX(),
				  y = event.getY();
			Shape[] a = new Shape[1];
			View v = findView(editorPane.getUI().getRootView(editorPane),
					x, y, a, false);
			if (v instanceof QuoteBlockView) {
				newCursor = getLinkCursor();
				linkHover = true;
			}
			// The cursor is set only when it actually changes.
			if (editor.getCursor() != newCursor)
				editor.setCursor(newCursor);
		}
	}
}

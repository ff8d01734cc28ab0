package com.uvc.ui;

import com.uvc.core.AbstractApplication;
import com.uvc.utils.UVCLogger;

import java.awt.Desktop;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.rtf.RTFEditorKit;
import javax.swing.undo.UndoManager;

/**
 * A text pane for message and chat text, and the static helpers that turn text into HTML.
 */
public class HtmlUtils extends JTextPane {

	/** The application, for the panes that need it. */
	protected AbstractApplication application;
	private boolean formatted;
	private boolean wrapping = true;
	private String sourceText;
	private final UndoState undoState = new UndoState();
	private final ScrollSupport scrollSupport = new ScrollSupport();

	public HtmlUtils(){
		addPropertyChangeListener("document", event -> listen((Document) event.getNewValue()));
		listen(getDocument());
	}

	/** A read-only pane (such as a header) when readOnly is true. */
	public HtmlUtils(boolean readOnly){
		this();
		setEditable(!readOnly);
	}

	private void listen(Document document){
		if(document != null){
			document.addUndoableEditListener(undoState);
		}
	}

	public void setClient(AbstractApplication application){
		this.application = application;
	}

	/** Formatted panes paste styled content; the others paste plain text only. */
	public void setFormatted(boolean formatted){
		this.formatted = formatted;
	}

	public void paste(){
		if(formatted){
			super.paste();
			return;
		}
		try{
			Object text = getToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			replaceSelection((String) text);
		}catch(Throwable e){
			UVCLogger.log(e, null, false);
		}
	}

	/** With hyperlinks on, a clicked link opens in the system browser (read-only panes only). */
	public void setHyperlinks(boolean on){
		if(on){
			addHyperlinkListener(event -> {
				if(event.getEventType() == HyperlinkEvent.EventType.ACTIVATED && event.getURL() != null){
					try{
						Desktop.getDesktop().browse(event.getURL().toURI());
					}catch(Throwable e){
						UVCLogger.log(e, null, false);
					}
				}
			});
		}
	}

	/** Without wrapping, long lines run past the viewport and scroll sideways. */
	public void setWrapping(boolean wrapping){
		this.wrapping = wrapping;
		revalidate();
	}

	public boolean getScrollableTracksViewportWidth(){
		if(wrapping || !(getParent() instanceof JViewport)){
			return super.getScrollableTracksViewportWidth();
		}
		return getUI().getPreferredSize(this).width <= getParent().getWidth();
	}

	/** Records the text the shown content was built from. */
	public void setSourceText(String text){
		sourceText = text;
	}

	public String getSourceText(){
		return sourceText;
	}

	/** The first offset of the body text: the start of the first paragraph inside BODY, else 0. */
	public int getInsertOffset(){
		Document document = getDocument();
		if(document instanceof HTMLDocument){
			Element element = document.getDefaultRootElement();
			while(element != null && !element.isLeaf()){
				Element body = null;
				for(int i = 0; i < element.getElementCount(); i++){
					if(element.getElement(i).getAttributes().getAttribute(javax.swing.text.StyleConstants.NameAttribute) == HTML.Tag.BODY){
						body = element.getElement(i);
					}
				}
				if(body != null){
					return body.getStartOffset();
				}
				element = element.getElement(0);
			}
		}
		return 0;
	}

	public int getInsertPosition(){
		return getInsertOffset();
	}

	public MutableAttributeSet getInsertAttributes(){
		return getInputAttributes();
	}

	public UndoState getUndoState(){
		return undoState;
	}

	public ScrollSupport getScrollSupport(){
		return scrollSupport;
	}

	/** The recorded edits of the pane. */
	public class UndoState extends UndoManager {

		private boolean recording = true;

		public void undoableEditHappened(UndoableEditEvent event){
			if(recording){
				super.undoableEditHappened(event);
			}
		}

		public void setRecording(boolean recording){
			this.recording = recording;
		}

		public boolean isEmpty(){
			return edits.isEmpty();
		}

		/** Keeps the first position edits and drops the later ones. */
		public synchronized void setPosition(int position){
			trimEdits(position, edits.size() - 1);
		}
	}

	/** Scrolling of the pane within its viewport. */
	public class ScrollSupport {

		/** True when the view is no longer at the top. */
		public boolean isScrolled(){
			JViewport viewport = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, HtmlUtils.this);
			return viewport != null && viewport.getViewPosition().y > 0;
		}

		/** Scrolls the given text offset to the top of the view. */
		public void scrollTo(int offset){
			try{
				Rectangle rectangle = modelToView(offset);
				JViewport viewport = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, HtmlUtils.this);
				if(rectangle != null && viewport != null){
					rectangle.height = viewport.getHeight();
					scrollRectToVisible(rectangle);
				}
			}catch(Throwable e){
				UVCLogger.log(e, null, false);
			}
		}
	}

	/** Escapes the characters that HTML reserves. */
	public static String escape(String text){
		if(text == null){
			return "";
		}
		StringBuilder result = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			switch(c){
			case '&': result.append("&amp;"); break;
			case '<': result.append("&lt;"); break;
			case '>': result.append("&gt;"); break;
			case '"': result.append("&quot;"); break;
			default: result.append(c);
			}
		}
		return result.toString();
	}

	/** Plain text as HTML: escaped, line breaks as <br>; whole adds the html and body tags. */
	public static String textToHtml(String text, boolean whole){
		String html = escape(text).replace("\r\n", "\n").replace("\r", "\n").replace("\n", "<br>\n");
		return whole ? addBodyTag(html) : html;
	}

	/** Wraps an HTML fragment in html and body tags. */
	public static String addBodyTag(String html){
		return "<html><body>" + (html != null ? html : "") + "</body></html>";
	}

	/** Converts RTF text to HTML written by the given kit. */
	public static String rtfToHtml(String rtf, EditorKit kit){
		try{
			DefaultStyledDocument document = new DefaultStyledDocument();
			new RTFEditorKit().read(new StringReader(rtf), document, 0);
			StringWriter writer = new StringWriter();
			kit.write(writer, document, 0, document.getLength());
			return writer.toString();
		}catch(Throwable e){
			UVCLogger.log(e, null, false);
			return textToHtml(rtf, true);
		}
	}
}

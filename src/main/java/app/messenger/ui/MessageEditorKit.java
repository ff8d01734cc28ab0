package app.messenger.ui;

import com.uvc.gui.html.BaseHTMLEditorKit;
import com.uvc.gui.html.BaseStyleSheet;
import com.uvc.gui.html.CollapsibleBlockView;
import com.uvc.core.ThreadPool;
import com.uvc.gui.icons.QuoteIcon;
import com.uvc.ui.html.InlineImage;

import client.attachment.Attachment;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.ImageView;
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
	
	/** While set, images from the network (http, https) are not loaded. */
	boolean blockRemoteContent = false;
	
	/** Set once an image of the shown text was left out by blockRemoteContent. */
	boolean remoteContentBlocked = false;
	
	/** The text is shown as plain text: no images at all. */
	boolean plainTextView = false;
	
	/** The content ids of the "cid:" images of the shown text, read by scanInlineImages. */
	HashSet inlineImageIds = new HashSet();
	
	boolean hasInlineImages = false;
	
	/** The attachments of the shown message; "cid:" images are shown from their files. */
	Attachment[] attachments;
	
	/** Images inserted by the content filler, by the id of their "uvcimage:" source. */
	private final HashMap registeredImages = new HashMap();
	
	/** The notice shown while images are blocked; null when there is none. */
	private JComponent blockedNotice;
	
	private float fontScale = 1.0F;
	
	/** Set while the kit fills the content itself; the text waiting to be filled in. */
	boolean enabled = false;
	String pendingContent;
	
	void setListener(MessengerPanel l) {
		listener = l;
	}

	void setContentFiller(MessengerPanel filler) {
		setListener(filler);
	}

	/**
	 * Installs the kit's notice of blocked images (blockedNotice, shown above the body of
	 * mainPanel); the other arguments are kept for the callers.
	 */
	void install(JComponent blockedNotice, JComponent mainPanel, ThreadPool pool, boolean asynchronous, boolean sandbox) {
		this.blockedNotice = blockedNotice;
	}

	/** Forgets what the last shown text held; called before another text is shown. */
	void reset() {
		remoteContentBlocked = false;
		hasInlineImages = false;
		inlineImageIds.clear();
		registeredImages.clear();
		if (blockedNotice != null) {
			blockedNotice.setVisible(false);
		}
	}

	void registerImage(String id, InlineImage image) {
		registeredImages.put(id, image);
	}

	/** Scales the body text of the style sheet (1.0 = normal). */
	void setFontScale(float scale) {
		fontScale = scale;
		getStyleSheet().addRule("body { font-size: " + Math.round(100 * scale) + "% }");
	}

	/** Reads the content ids of the "cid:" images of the shown document. */
	void scanInlineImages() {
		inlineImageIds.clear();
		if (editorPane != null && editorPane.getDocument() instanceof HTMLDocument) {
			HTMLDocument document = (HTMLDocument) editorPane.getDocument();
			for (HTMLDocument.Iterator it = document.getIterator(HTML.Tag.IMG); it.isValid(); it.next()) {
				Object src = it.getAttributes().getAttribute(HTML.Attribute.SRC);
				if (src != null && src.toString().startsWith("cid:")) {
					inlineImageIds.add(src.toString().substring(4));
				}
			}
		}
		hasInlineImages = !inlineImageIds.isEmpty();
	}

	/** The image of src: a registered "uvcimage:", the file of a "cid:" attachment, or null. */
	private Image localImage(String src) {
		if (src.startsWith("uvcimage:")) {
			InlineImage image = (InlineImage) registeredImages.get(src.substring(9));
			return image != null ? image.getImage() : null;
		}
		if (src.startsWith("cid:") && attachments != null) {
			for (int i = 0; i < attachments.length; i++) {
				if (src.substring(4).equals(attachments[i].getContentId()) && attachments[i].hasLocalFile()) {
					return new ImageIcon(attachments[i].getLocalPath()).getImage();
				}
			}
		}
		return null;
	}

	/**
	 * The view of an image: local images from localImage; network images unless
	 * blockRemoteContent (then the image is left out and the notice shown); none in plain view.
	 */
	private View createImageView(Element elem) {
		Object value = elem.getAttributes().getAttribute(HTML.Attribute.SRC);
		final String src = value == null ? "" : value.toString();
		boolean remote = src.startsWith("http:") || src.startsWith("https:") || src.startsWith("//");
		if (plainTextView || (remote && blockRemoteContent)) {
			if (remote && blockRemoteContent && !remoteContentBlocked) {
				remoteContentBlocked = true;
				if (blockedNotice != null) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							blockedNotice.setVisible(true);
						}
					});
				}
			}
			return new ImageView(elem) {
				public Image getImage() {
					return null;
				}

				public URL getImageURL() {
					return null;
				}
			};
		}
		if (remote) {
			return new ImageView(elem);
		}
		final Image image = localImage(src);
		return new ImageView(elem) {
			public Image getImage() {
				return image;
			}

			public URL getImageURL() {
				return null;
			}
		};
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
			if (kind == HTML.Tag.IMG) {
				return createImageView(elem);
			}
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

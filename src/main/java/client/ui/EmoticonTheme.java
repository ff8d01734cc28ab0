package client.ui;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import com.uvc.ui.image.IconScaler;

/**
 * The emoticon set of the chat windows: each emoticon's texts and its icon from
 * /Icons/Emotions/&lt;name&gt;.gif. applyEmoticons shows the texts of a text pane as the icons
 * (the text itself stays in the document).
 */
public class EmoticonTheme {
	static final String[] NAMES = {"Smile", "Sad", "Wink", "Laugh", "Tongue", "Surprised", "Cool", "Heart"};
	static final String[][] CODES = {{":)", ":-)"}, {":(", ":-("}, {";)", ";-)"}, {":D", ":-D"}, {":P", ":-P"},
			{":O", ":-O"}, {"(H)"}, {"(L)"}};
	final ImageIcon[] icons = new ImageIcon[NAMES.length];
	final int iconSize = 19;
	final int delay = 0;
	private boolean paused;

	public EmoticonTheme() {
		for (int i = 0; i < NAMES.length; i++) {
			URL url = EmoticonTheme.class.getResource("/Icons/Emotions/" + NAMES[i] + ".gif");
			icons[i] = url != null ? new ImageIcon(url) : null;
		}
	}

	public int getIconSize() {
		return iconSize;
	}

	/** The repaint delay that animated icons need; 0 since this set's icons are still images. */
	public int getDelay() {
		return delay;
	}

	/** True while applyEmoticons changes a document, so its own changes are not taken as typing. */
	public boolean isPaused() {
		return paused;
	}

	public ImageIcon[] getEmoticons() {
		return icons;
	}

	/** The text of emoticon index, as typed to show it. */
	public String getEmoticon(int index) {
		return CODES[index][0];
	}

	/**
	 * Shows the emoticon texts from the paragraph at offset to the end of the pane as icons,
	 * scaled to size when it is above 0, and drops the icon of a run that no longer reads as an
	 * emoticon. It runs after the current document event, as a document may not change within its
	 * own notification.
	 */
	public void applyEmoticons(final JTextPane pane, final AttributeSet style, final int offset, boolean input, boolean remove,
			final int size, final Timer timer) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				replaceEmoticons(pane, style, offset, size);
				if (timer != null && delay != 0) {
					timer.restart();
				}
			}
		});
	}

	void replaceEmoticons(JTextPane pane, AttributeSet style, int offset, int size) {
		StyledDocument document = pane.getStyledDocument();
		paused = true;
		try {
			int start = document.getParagraphElement(Math.max(0, Math.min(offset, document.getLength()))).getStartOffset();
			int position = start;
			while (position < document.getLength()) {
				Element element = document.getCharacterElement(position);
				int end = Math.min(element.getEndOffset(), document.getLength());
				if (StyleConstants.getIcon(element.getAttributes()) != null
						&& indexOf(document.getText(element.getStartOffset(), end - element.getStartOffset())) == -1) {
					SimpleAttributeSet plain = new SimpleAttributeSet(element.getAttributes());
					plain.removeAttribute(StyleConstants.IconAttribute);
					document.setCharacterAttributes(element.getStartOffset(), end - element.getStartOffset(), plain, true);
				}
				position = Math.max(end, position + 1);
			}
			String text = document.getText(start, document.getLength() - start);
			for (int i = 0; i < CODES.length; i++) {
				if (icons[i] == null) {
					continue;
				}
				Icon icon = size > 0 ? IconScaler.scale(icons[i], size, size, true) : icons[i];
				for (int j = 0; j < CODES[i].length; j++) {
					String code = CODES[i][j];
					for (int index = text.indexOf(code); index != -1; index = text.indexOf(code, index + code.length())) {
						Element element = document.getCharacterElement(start + index);
						if (StyleConstants.getIcon(element.getAttributes()) != null) {
							continue;
						}
						SimpleAttributeSet attributes = new SimpleAttributeSet(style != null ? style : element.getAttributes());
						StyleConstants.setIcon(attributes, icon);
						document.setCharacterAttributes(start + index, code.length(), attributes, true);
					}
				}
			}
		} catch (BadLocationException e) {
			// the document changed meanwhile; the next change applies the icons again
		} finally {
			paused = false;
		}
	}

	static int indexOf(String code) {
		for (int i = 0; i < CODES.length; i++) {
			for (int j = 0; j < CODES[i].length; j++) {
				if (CODES[i][j].equals(code)) {
					return i;
				}
			}
		}
		return -1;
	}
}

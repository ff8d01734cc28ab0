package com.uvc.gui.dialog;

import javax.swing.text.Document;

/**
 * The text a find dialog searches: a document and the way to show a found range.
 */
public interface TabContent {

	public Document getDocument();

	/** Selects start to end; with backwards set the caret stays at start. */
	public void selectRange(int start, int end, boolean backwards);
}

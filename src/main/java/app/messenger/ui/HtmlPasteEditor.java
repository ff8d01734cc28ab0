/*
 * Message editor whose pasteText inserts HTML text as rendered content and any other text as plain
 * characters at the caret, and does nothing when the application is sandbox-restricted.
 */
package app.messenger.ui;

import com.uvc.utils.UVCLogger;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.text.html.HTML;

import com.uvc.ui.MessageEditor;
import com.uvc.gui.html.HtmlTagFinder;
import com.uvc.ui.text.ContentFormat;

class HtmlPasteEditor extends MessageEditor {
	final MessageDetailPanel composer;
	
	HtmlPasteEditor(MessageDetailPanel c) {
		composer = c;
	}
	
	void pasteText(String text) {
		if (composer.applicationInterface.isSandboxRestricted())
			return;
		
		// HTML is pasted through the clipboard: it is rendered in a temporary editor, copied,
		// pasted with the HTML paste handling, and the earlier clipboard contents are put back.
		if (HtmlTagFinder.find(text, 0, false, false, new HTML.Tag[] {HTML.Tag.HTML}) != -1) {
			//Convert the text to HTML
			MessageEditor tempEditor = new MessageEditor();
			tempEditor.insertText(text, null, new ContentFormat());
			
			//Keep the current clipboard contents to restore them afterwards
			Clipboard clipboard = getToolkit().getSystemClipboard();
			// Saved before the copy below overwrites the system clipboard.
			Transferable oldTransferableData = clipboard.getContents(this);
			
			tempEditor.selectAll();
			tempEditor.copy();
			
			//Use the HTML paste handling code
			pasteFromClipboard(false, true);
			
			clipboard.setContents(oldTransferableData, null);
		} else {
			try {
				// Plain text takes the current input attributes; any failure is logged rather than
				// thrown to the caller.
				this.getDocument().insertString(getCaretPosition(), text, getInputAttributes());
			} catch (Throwable th) {
				UVCLogger.log(th, null, true);
			}
		}
	}
	
	@Override
	public String importText(String file, DataFlavor df, boolean plainText) {
		return super.importText(file, df, plainText);
	}
}

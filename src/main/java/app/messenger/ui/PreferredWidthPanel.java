/*
 * Panel whose preferred size follows the composer's toButton: toButton reports its own size plus
 * 20 pixels of width, every other instance reports toButton's size.
 */
package app.messenger.ui;

import java.awt.Dimension;

import com.uvc.gui.ResizablePanel;

final class PreferredWidthPanel extends ResizablePanel {
	final MessageDetailPanel composer;
	
	PreferredWidthPanel(MessageDetailPanel c) {
		composer = c;
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension pref = super.getPreferredSize();
		if (this == composer.toButton) {
			pref.width += 20;
			return pref;
		} else {
			return composer.toButton.getPreferredSize();
		}
	}
}

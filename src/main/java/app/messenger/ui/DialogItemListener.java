/*
 * Forwards item selection changes to the detail panel's static format handler, along with the
 * panel this listener was built for.
 */
package app.messenger.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class DialogItemListener implements ItemListener
{
	final MessageDetailPanel dialog;

	DialogItemListener( MessageDetailPanel dialog )
	{
		this.dialog = dialog;
	}

	public void itemStateChanged(ItemEvent evt) {
		MessageDetailPanel.onFormatItemChanged(dialog, evt);
	}
}

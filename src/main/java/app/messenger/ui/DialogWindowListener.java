/*
 * Ties the new-message dialog's window events to its lifecycle. Closing calls doClose(true),
 * opening runs afterOpen, and every activation tells the detail panel it is shown.
 */
package app.messenger.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogWindowListener extends WindowAdapter
{
	final NewMessageDialog dialog;

	DialogWindowListener( NewMessageDialog dialog )
	{
		super();
		this.dialog = dialog;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		dialog.doClose(true);
	}

	@Override
	public void windowOpened(WindowEvent e)
	{
		dialog.afterOpen();
	}

	@Override
	public void windowActivated(WindowEvent e) {
		dialog.detailPanel.componentShown();
	}
}

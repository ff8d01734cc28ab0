/*
 * Applies a ready selection value to the detail panel as field change 150; an unready status or a
 * null value changes nothing.
 */
package app.messenger.ui;

import common.SelectionValues;

class StatusUpdateTask implements Runnable
{
	final SelectionValues status;
	final MessageDetailPanel dialog;

	StatusUpdateTask( MessageDetailPanel dialog, SelectionValues status )
	{
		this.dialog = dialog;
		this.status = status;
	}

	public void run()
	{
		if ( !status.isReady() ) {
			return;
		}
		final String s = status.getValue();
		if ( s != null )
			dialog.applyFieldChange( 150, s );
	}
}

/*
 * Once edited message settings are ready, applies them to the detail panel: index, sent date,
 * sender text and send-later options. It then refreshes the follow-up row with no message.
 */
package app.messenger.ui;

import common.EditResult;

class SettingsUpdateTask implements Runnable
{
	final EditResult settings;
	final MessageDetailPanel dialog;

	SettingsUpdateTask( MessageDetailPanel dialog, EditResult settings )
	{
		this.dialog = dialog;
		this.settings = settings;
	}

	public void run()
	{
		if ( !settings.isReady() ) {
			return;
		}
		dialog.messageIndex = settings.getIndex();
		dialog.sentDate = settings.getSentDate();
		dialog.fromText = settings.getFromText();
		dialog.sendLaterOptions = settings.getSendLaterOptions();
		dialog.updateFollowUpRow( (MessageData)null );
	}
}

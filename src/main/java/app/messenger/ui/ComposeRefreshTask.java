/*
 * Copies a ready compose state into the message panel's three recipient fields. When the Cc or Bcc
 * field gets recipients, it also reveals the cc/bcc row. It then re-displays the parsed recipient
 * list. Nothing happens until the state reports ready.
 */
package app.messenger.ui;

import common.ComposeState;

import com.uvc.data.MessageRecipientData;

class ComposeRefreshTask implements Runnable
{
	final ComposeState state;
	final MessageDetailPanel dialog;

	ComposeRefreshTask( MessageDetailPanel dialog, ComposeState state )
	{
		this.dialog = dialog;
		this.state = state;
	}

	public void run()
	{
		if ( !state.isReady() ) {
			return;
		}
		dialog.toRecipientField.setRecipients(state.getRecipients(0));
		dialog.ccRecipientField.setRecipients(state.getRecipients(1));
		dialog.bccRecipientField.setRecipients(state.getRecipients(2));
		// Toggles only while the row is hidden, so a refresh never closes a row that is already
		// open.
		if ( !dialog.ccBccPanel.isVisible() ) {
			if (dialog.ccRecipientField.getRecipientCount() > 0 || dialog.bccRecipientField.getRecipientCount() > 0) {
				dialog.toggleCcBcc();
			}
		}
		dialog.addressBook = state.getAddressBook();
		// Recipients are shown only when parsing succeeds; the editable flag passed along comes
		// from the To field's completion model.
		if ( dialog.parseRecipients() )
			dialog.contentFiller.showRecipients(dialog.currentMessage, (MessageRecipientData[])dialog.recipientList.toArray(new MessageRecipientData[dialog.recipientList.size()]), dialog.toRecipientField.getCompletionModel().isEditable(), false);
	}
}

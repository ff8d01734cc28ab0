/*
 * Loads one message by folder and message id on a background thread and reports it to the message
 * actions. Then, on the Swing thread, it hides the busy overlay, shows the message if one was
 * found and restores the cursor.
 */
package app.messenger.ui;

import com.uvc.ui.BackgroundTask;

class MessageLoadTask implements BackgroundTask
{
	final int folderId;
	final int messageId;
	private MessageData result;
	final MessageDetailPanel dialog;

	MessageLoadTask(MessageDetailPanel dialog, int folderId, int messageId) {
		this.dialog = dialog;
		this.folderId = folderId;
		this.messageId = messageId;
		result = null;
	}

	public void run() {
		result = MessageData.loadMessage(dialog.messageActions, folderId, messageId);
		dialog.messageActions.notifyLoaded(result, 0, false);
	}

	public void runSwingUpdate() {
		dialog.busyGlass.setVisible(false);
		// A null result leaves the shown message as it was; the overlay and cursor are reset
		// either way.
		if (result != null)
			dialog.showMessage(result);
		dialog.setCursor(null);
	}

}

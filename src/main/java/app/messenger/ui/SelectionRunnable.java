package app.messenger.ui;

import com.uvc.data.MessageRecipientData;

/**
 * Holds the recipient captured at construction. run() compares it by identity with the tooltip's
 * current first recipient.
 */
class SelectionRunnable implements Runnable {
	final ContactImage item;
	final MessageTable owner;
	final MessageRecipientData recipient;
	SelectionRunnable(MessageTable table, MessageRecipientData recipientData, ContactImage avatar) {
		owner = table;
		recipient = recipientData;
		item = avatar;
	}
	public void run() {
		// only show the popup if the recipient is still the one under the tooltip
		if (owner.tooltipRecipients != null && recipient == owner.tooltipRecipients[0]) {
			owner.popupManager.showPopup(item.recipient);
		}
	}
}

/*
 * Handles the answers to the composer's dialogs, choosing the reaction by the dialog type constant
 * and the JOptionPane option. Each constructor fills only the fields its dialog type reads: the
 * plain one serves send and preferences prompts, the message one the confirm prompt, the recipient
 * one the add-address prompt.
 */
package app.messenger.ui;

import com.uvc.data.MessageRecipientData;
import com.uvc.module.PluggablePanelInterface;

import com.uvc.ui.Dialogs;
import com.uvc.gui.dialogs.DialogListener;

import javax.swing.JOptionPane;

import app.filters.ui.AccountManager;

class DialogResultHandler implements DialogListener {
	static final int ACTION_SEND = 1;
	static final int ACTION_PREFERENCES = 3;
	static final int ACTION_ADD_ADDRESS = 4;
	static final int ACTION_CONFIRM = 5;
	
	static final int FILE_SIZE_LIMIT_KEY = 100;
	
	final MessageDetailPanel composer;
	
	//Data for sending message
	MessageData message;
	/**
	 * sendNow, closeAfter and forceSave are passed back unchanged to sendMessage when a confirm
	 * dialog is answered NO.
	 */
	boolean sendNow;
	boolean closeAfter;
	boolean forceSave;
	
	//Data for adding recipient
	MessageRecipientData recipient;
	
	DialogResultHandler(MessageDetailPanel c) {
		composer = c;
	}
	
	DialogResultHandler(MessageDetailPanel com, MessageData m, boolean now, boolean close, boolean save) {
		composer = com;
		message = m;
		sendNow = now;
		closeAfter = close;
		forceSave = save;
	}
	
	DialogResultHandler(MessageDetailPanel c, MessageRecipientData candidate) {
		composer = c;
		recipient = candidate;
	}
	
	public void onDialogResult(int type, int action) {
		if (type == ACTION_SEND) {
			if (action == JOptionPane.CANCEL_OPTION)
				return;
			
			// YES sends, then the window closes; NO closes without sending; only CANCEL keeps the
			// composer open.
			if (action == JOptionPane.YES_OPTION)
				composer.sendMessage(false, false, false, false);
			MessageDetailPanel.closeWindow(composer, false);
		} else if (type == ACTION_PREFERENCES) {
			if (action != JOptionPane.YES_OPTION)
				return;
			
			// The preferences dialog gets a single extension panel: an initialised AccountManager
			// built from the composer's accounts and settings.
			PluggablePanelInterface[] extensions = new PluggablePanelInterface[1];
			AccountManager pluggable = new AccountManager(composer.messageActions.getAccounts(), composer.applicationInterface.getSettings(), null, composer.applicationInterface, composer.messageActions);
			pluggable.initialize();
			extensions[0] = pluggable;
			composer.applicationInterface.showPreferenceDialog(Dialogs.getFrameForComponent(composer), extensions, null);
		} else if (type == ACTION_ADD_ADDRESS) {
			// recipient is only set by the candidate constructor, so this path relies on that
			// constructor.
			if (action == JOptionPane.YES_OPTION)
				new RecipientAction(this.recipient, "AddEmailToAddressBookAction", composer.applicationInterface).addToAddressBook();
		} else if (type == ACTION_CONFIRM) {
			// YES resolves recipient names and does not send; NO clears warnOnMixedRecipients and
			// retries the send with the saved options.
			if (action == JOptionPane.YES_OPTION) {
				composer.resolveRecipientNames();
			} else if (action == JOptionPane.NO_OPTION) {
				composer.warnOnMixedRecipients = false;
				composer.sendMessage(sendNow, closeAfter, forceSave, false);
			}
		}
	}
}

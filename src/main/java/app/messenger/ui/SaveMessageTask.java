/*
 * Saves a composed message in two phases sharing state through fields. run validates attachments
 * and storage space, submits the message under the message-actions lock, stores unstored
 * attachments, optionally sends it and resolves an existing message to flag. runSwingUpdate then
 * reports failure, or updates the message lists, closes or resets the composer and may prompt to
 * add a recipient. Every exit from run calls callback.setDone(true), and the first element of the
 * caller's successFlag array is the only success signal runSwingUpdate reads.
 */
package app.messenger.ui;

import com.uvc.data.EmailInfoData;
import com.uvc.data.MessageRecipientData;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;

import com.uvc.ui.BackgroundTask;
import com.uvc.ui.Dialogs;
import com.uvc.gui.MessageCheckBox;
import com.uvc.CompletionCallback;
import common.activity.ActivityLogger;
import client.attachment.Attachment;
import client.attachment.AttachmentStore;

import javax.swing.JComponent;

class SaveMessageTask implements BackgroundTask {
	final CompletionCallback callback;
	final MessageDetailPanel composer;
	final MessageData message;
	final boolean syncRequired;
	final boolean[] successFlag;
	final JComponent busyIndicator;
	final boolean keepDraft;
	/**
	 * Cleared only when attachment validation fails, so that case shows no error dialog.
	 */
	private boolean reportError;
	private String errorMessage;
	private boolean isNew;
	private MessageData existingMessage;
	
	SaveMessageTask(MessageDetailPanel c, CompletionCallback cl, MessageData m, boolean s, boolean[] f, JComponent bc, boolean k) {
		composer = c;
		callback = cl;
		message = m;
		syncRequired = s;
		successFlag = f;
		busyIndicator = bc;
		keepDraft = k;
		reportError = true;
		errorMessage = null;
		isNew = false;
		existingMessage = null;
	}
	
	public void run() {
		// Attachments must pass isValid(false); the stricter isValid(true, true) check is skipped
		// in sandbox-restricted mode.
		if (!composer.attachmentPanel.isValid(false) || !(composer.applicationInterface.isSandboxRestricted() || composer.attachmentPanel.isValid(true, true))) {
			reportError = false;
			callback.setDone(true);
			return;
		}
		
		if (!composer.userSettings.checkAvailableSpace(1, composer.globalPool.getUserIDCode(), false, true)) {
			// The space warning is set only when connected; offline, runSwingUpdate falls back to
			// the generic failure text.
			if (!composer.globalPool.isDisconnected())
				errorMessage = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "AccountMaintenaceAvailableResourceWarning");
			callback.setDone(true);
			return;
		}
		
		Attachment[] attachments;
		
		synchronized (composer.messageActions.lock) {
			// Captured before submitting, because the steps after submission use
			// message.getDBCode() as the owner and message code.
			isNew = message.getDBCode() == 0;
			if (!message.submitToServer(composer.globalPool, true, false, composer.userSettings.getUserCode())) {
				callback.setDone(true);
				return;
			}
			
			// The panel's attachments are reassigned to the saved message's code before they are
			// read.
			composer.attachmentPanel.setOwner(message.getDBCode());
			attachments = composer.attachmentPanel.getAttachments();
			if (isNew) {
				if (message.activityCode != 0)
					ActivityLogger.log(composer.globalPool, 1, 0, 100, message.getDBCode(), message.activityCode, message.followUpNote, message.getFollowUpDate(), composer.sendLaterOptions, message.getFolderUserCode());
	
				// For a new forward or resend, the attachments are fetched again with the new message
				// code and the user ID.
				if ((composer.isForward || composer.isResend) && attachments.length > 0)
					attachments = composer.attachmentPanel.getAttachments(message.getDBCode(), composer.globalPool.getUserIDCode(), attachments);
			}
			
			message.setFileAttachments(attachments);
			if (attachments.length > 0)
				composer.attachmentPanel.setModified(true);
			// Files not stored yet are stored with the message, from which the outbox reads them.
			for (int i = 0; i < attachments.length; i++) {
				if (!attachments[i].isStored()) {
					attachments[i].setMessageCode(message.getDBCode());
					AttachmentStore.store(attachments[i], composer.applicationInterface, composer.userSettings.getUserLocalMachineCode(), true, true);
				}
			}
		}
		
		composer.messageActions.reloadMessage(composer.currentMessage, isNew, false);
		// Folder kind 1 is saved without sending; without syncRequired success is also set
		// directly.
		if (syncRequired && message.getFolderKind() != 1) {
			if (message.sendInstantMessage(composer.globalPool, composer.userSettings, 0)) {
				successFlag[0] = true;
			} else {
				errorMessage = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Command_Failed(Network_Error)");
			}
		} else {
			successFlag[0] = true;
		}
		
		// A non-zero itemCount is used as a message code: the current message, the loaded
		// messages, then storage are tried in turn, so runSwingUpdate only has to flag the result.
		if (syncRequired && successFlag[0] && message.itemCount != 0) {
			if (message.itemCount == composer.currentMessage.getDBCode()) {
				existingMessage = composer.currentMessage;
			} else {
				existingMessage = composer.messageActions.findMessage(0, message.getFolderUserCode(), message.itemCount);
				if (existingMessage == null)
					existingMessage = MessageData.loadMessage(composer.messageActions, message.itemCount, message.getFolderUserCode());
			}
		}
		
		callback.setDone(true);
	}
	
	public void runSwingUpdate() {
		// Indicator and actions are restored whatever the outcome, before the failure check.
		busyIndicator.setVisible(false);
		composer.sendAction.setEnabled(true);
		composer.saveDraftAction.setEnabled(true);
		
		if (!successFlag[0]) {
			if (reportError) {
				if (errorMessage == null)
					errorMessage = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Add/Update_Failed");
				
				Dialogs.show(composer, errorMessage, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
			}
			
			return;
		}
		
		message.hasExpiry = true;
		if (composer.globalPool.isLocalCachingEnabled())
			composer.applicationInterface.getThreadPool().invokeInBackground(new RecentMessagesTask(this));
		
		// A reply saved into a different folder kind replaces the current message and adds the new
		// one; a reply or forward in the same kind updates in place; anything else is added.
		if (composer.currentMessage != null && composer.isReply && composer.currentMessage.getFolderKind() != message.getFolderKind()) {
			composer.messageActions.replaceMessage(composer.currentMessage, false, true);
			composer.messageActions.addMessage(message, null, false, true);
		} else if (composer.currentMessage != null && (composer.isReply || composer.isForward) && composer.currentMessage.getFolderKind() == message.getFolderKind()) {
			composer.messageActions.updateMessage(message);
		} else {
			composer.messageActions.addMessage(message, null, false, true);
		}
		
		if (existingMessage != null) {
			// The same flag is set on the message and passed to addMessages: 32 if bit 0x8000 of
			// message.extendedFlags is set, otherwise 8.
			int flag = 8;
			if ((message.extendedFlags & 0x8000) > 0)
				flag = 32;
			
			// OR keeps existing flags: flags 0x1 with flag 8 become 0x9.
			existingMessage.setMessageFlags(existingMessage.getMessageFlags() | flag);
			composer.contentFiller.rememberMessage(existingMessage);
			composer.messageActions.addMessages(new MessageData[]{existingMessage}, false, true, flag, false, true);
		}
		
		// Computed before the composer is reset; userArray must be non-null because
		// promptAddRecipients walks it.
		boolean showReminderDialog = composer.userArray != null && message.getFolderKind() == 1 && message.reminderDays != 0;
		if (message.getFolderKind() == 1) {
			if (!keepDraft) {
				//Remove the draft only when none of its attachments is a non-empty, non-local, non-inline one.
				boolean doDelete = true;
				Attachment[] messAttachments = composer.attachmentPanel.getAttachments();
				if (messAttachments != null && messAttachments.length > 0) {
					for (int i=0; i<messAttachments.length; i++) {
						// Size 0, a local file or kind bit 0x20 does not block deletion; a 10 KB
						// stored, non-inline file keeps the draft.
						if (messAttachments[i].getSize() != 0 && !messAttachments[i].isLocal() && (messAttachments[i].getKind() & 0x20) == 0) {
							doDelete = false;
							break;
						}
					}
				}
				
				if (doDelete)
					composer.messageActions.removeMessage(message);
			}
			
			// Folder kinds 1 and 2 close the composer; other kinds keep it open on the saved
			// message.
			MessageDetailPanel.closeWindow(composer, false);
		} else if (message.getFolderKind() == 2) {
			MessageDetailPanel.closeWindow(composer, false);
		} else {
			composer.bodyEditor.clear();
			composer.currentMessage = message;
			// Folder kinds 3 and 4 leave the composer editing the saved draft or template, as if it
			// had been opened from its folder: the next save or send replaces it.
			composer.decryptRequested = composer.signRequested = composer.attachRequested = false;
			
			if (message.getFolderKind() == 3)
				composer.isDraftReply = true;
			else if (message.getFolderKind() == 4)
				composer.isDraftForward = true;
		}
		
		if (showReminderDialog)
			promptAddRecipients();
	}
	
	/**
	 * Picks the first recipient that is not a UVC recipient, has user code 0 and matches no
	 * EmailInfoData address in userArray, ignoring case, and asks once about that one only.
	 */
	private void promptAddRecipients() {
		//The following flags should be unset.
		if (composer.userSettings.hideAddRecipientPrompt || composer.userSettings.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE).getInt(null, "NOSHOW_AddRecipient", 0) != 0 || !MessageRecipientData.hasRecipientType(message.getRecipients(), true))
			return;
		
		MessageRecipientData[] recipients = message.getRecipients();
		MessageRecipientData candidate = null;
		for (int i=0; i<recipients.length; i++) {
			if (recipients[i].isUVCRecipient() || recipients[i].getUserCode() != 0)
				continue;
			
			//Check recipient in address book.
			int j;
			// j reaching userArray.length means no entry matched.
			for (j=0; j<composer.userArray.length; j++) {
				if (composer.userArray[j] instanceof EmailInfoData) {
					EmailInfoData separateInfo = (EmailInfoData) composer.userArray[j];
					if (separateInfo.getEmail().equalsIgnoreCase(recipients[i].getEmailAddress()))
						break;
				}
			}
			
			//Not in user's personal address book.
			if (j >= composer.userArray.length) {
				candidate = recipients[i];
				break;
			}
		}
		
		if (candidate != null) {
			String dialogMessage = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "RecipientNotInAddressBook_AddIt");
			// %1 in the localised text is replaced by the candidate's address.
			dialogMessage = StringUtils.replace(dialogMessage, "%1", candidate.getEmailAddress());
			
			MessageCheckBox cb = new MessageCheckBox(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Don't_show_this_message_again"));
			// Ticking the box sets hideAddRecipientPrompt and saves settings immediately, so later
			// saves return early.
			cb.addActionListener(new DontShowAgainListener(this));
			
			Object[] message = {dialogMessage + "\n ", cb};
			// The answer goes to a DialogResultHandler holding the candidate, which adds it to the
			// address book on YES.
			Dialogs.show(composer.messageActions, message, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 0, 3, 4, new DialogResultHandler(composer, candidate), true);
		}
	}
}

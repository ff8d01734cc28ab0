/*
 * Attachment list for the message composer that rejects any file pushing the total attachment size
 * past the user's limit, and reacts to attachment changes by refreshing the composer. The
 * constructor registers the list as a listener on its own attachment events. onAttachmentsChanged
 * either refreshes the composer for attachments owned by the current message or its reply, or, the
 * first time a reply, sign or attach request is pending, reassigns the attachments to owner 0,
 * copies them onto the reply message and fires a change for them.
 */
package app.messenger.ui;

import com.uvc.utils.LocaleUtils;
import com.uvc.utils.Utils;

import java.io.File;

import javax.swing.event.TableModelEvent;

import com.uvc.gui.ErrorDialog;
import com.uvc.mail.EmailAccount;
import client.attachment.Attachment;
import common.attachment.AttachmentListBase;
import common.attachment.AttachmentListener;

class AttachmentFileList extends AttachmentListBase implements AttachmentListener {
	final MessageDetailPanel composer;
	private boolean warned = false;
	
	AttachmentFileList(MessageDetailPanel c) {
		super(100, true, c.applicationInterface);
		composer = c;
		addAttachmentListener(this);
	}
	
	@Override
	public boolean accept(File attachment) {
		if (!super.accept(attachment))
			return false;
		
		// The limit applies to the running total, not the single file: with 3 MB already attached
		// and a 2 MB file offered, 5 MB is compared with the limit.
		long fileSize = totalSize() + attachment.length();
		if (fileSize > composer.userSettings.getFileSizeLimit(100)) {
			StringBuilder buffer = new StringBuilder("<html>");
			// Right-to-left locales get a right-aligned paragraph so the HTML message reads
			// correctly.
			if (LocaleUtils.getOrientation().isLeftToRight())
				buffer.append("<p>");
			else
				buffer.append("<p align=\"right\">");
			
			buffer.append(LocaleUtils.getString("Resources/LocaleInfo", "FileStoreFileSizeLimitExceeded"));
			buffer.append("<br><br>").append(LocaleUtils.getString("Resources/LocaleInfo", "File_size:"));
			buffer.append(" <b>").append(Utils.formatFileSize(fileSize, false)).append("</b><br>").append(LocaleUtils.getString("Resources/LocaleInfo", "File_size_limit:"));
			buffer.append(" <b>").append(Utils.formatFileSize(composer.userSettings.getFileSizeLimit(100), false)).append("</b></p></html>");
			
			// The user sees the reason before the file is refused by the return below.
			new ErrorDialog(composer, buffer.toString(), "File size limit exceeded...", LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0);
			return false;
		}
		
		return true;
	}
	
	@Override
	public int getLimit(String profile) {
		// In compose mode the user's defaultLimit replaces the base class limit.
		if (!composer.isComposeMode())
			return super.getLimit(profile);
		else
			return composer.userSettings.defaultLimit;
	}
	
	public void onAttachmentsChanged(TableModelEvent tme, boolean lastRow) {
		// The refresh branch runs when nothing special is pending or once warned is set; warned
		// never resets, so after the first reassignment every later call, including one caused by
		// the fire at the end, takes this branch.
		if ((composer.replyToMessage == null && !composer.signRequested && !composer.attachRequested) || warned) {
			//Attachments that belong to another message are ignored.
			if (composer.attachmentPanel.getOwnerCode() == 0 || composer.attachmentPanel.getOwnerCode() == composer.currentMessage.getDBCode() || (composer.replyToMessage != null && composer.attachmentPanel.getOwnerCode() == composer.replyToMessage.getDBCode())) {
				// The attachment row is left alone while the composer is first being shown.
				if (!composer.firstShow)
					MessageDetailPanel.refreshAttachmentRow(composer, false);
				
				Attachment[] attachments = composer.attachmentPanel.getAttachments();
				// Content is refreshed once per message: lastShownMessage is set below, so repeat
				// events for the same message skip this block.
				if (composer.lastShownMessage != composer.currentMessage) {
					if (composer.bodyEditorKit.enabled) {
						// With the editor kit enabled, the message is refreshed only when no
						// content is pending and either the editor is read-only or this event
						// covers the last row, so a batch of rows triggers one reload.
						if (composer.bodyEditorKit.pendingContent == null && (!composer.bodyEditor.isEditable() || lastRow)) {
							composer.currentMessage.setFileAttachments(attachments);
							MessageDetailPanel.reloadAttachments(composer, (EmailAccount) composer.senderCombo.getSelectedItem());
							MessageDetailPanel.reloadContent(composer, (EmailAccount) composer.senderCombo.getSelectedItem());
						}
					} else {
						// Without the kit, attachments are inserted only into a read-only body
						// editor.
						if (!composer.bodyEditor.isEditable())
							composer.contentFiller.insertAttachments(attachments);
					}
				}
				
				composer.lastShownMessage = composer.currentMessage;
			}
			return;
		}
		
		// Set before firing so the event below cannot re-enter this branch.
		warned = true;
		composer.attachmentPanel.setOwner(0);
		Attachment[] attachments = composer.attachmentPanel.getAttachments();
		if (composer.replyToMessage != null)
			composer.replyToMessage.setFileAttachments(attachments);
		fireAttachmentsChanged(0, 0, attachments);
	}
}

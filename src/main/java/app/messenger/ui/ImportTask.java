/*
 * Imports messages from files into a folder on a background thread. A file whose first line starts
 * with "From " is split into one message per "From " section; any other file is parsed as a single
 * message. Each parsed message is saved to the server and counted, and its file attachments are
 * stored. Progress goes to the dialog through showProgress. When the run ends, the Swing update
 * refreshes counts, folders and the message view from the messages and flags gathered during the
 * run.
 */
package app.messenger.ui;

import com.uvc.mail.MessageParser;
import com.uvc.data.GroupFolderData;
import com.uvc.ui.BackgroundTask;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.SwapFileBackedByteArrayOutputStream;
import com.uvc.utils.UVCLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.mail.util.SharedByteArrayInputStream;
import javax.mail.util.SharedFileInputStream;

import client.query.GroupFolderQuery;
import client.attachment.Attachment;
import client.attachment.AttachmentStore;
import app.data.MessageQuery;

class ImportTask implements BackgroundTask
{
	/**
	 * Messages saved successfully; the Swing update reads this to decide whether to open one
	 * message or reload the view.
	 */
	ArrayList importedMessages;
	long importedBytes;
	long processedSize;
	boolean anyAttachmentStored;
	int failureCount;
	final File[] files;
	final GroupFolderData folderData;
	final String sourceName;
	final ImportDialog importDialog;

	ImportTask( ImportDialog dialog, final File[] files, final GroupFolderData folderData, final String sourceName )
	{
		importDialog = dialog;
		this.files = files;
		this.folderData = folderData;
		this.sourceName = sourceName;
		importedMessages = new ArrayList();
		importedBytes = 0;
		processedSize = 0;
		anyAttachmentStored = false;
		failureCount = 0;
	}

	public void run()
	{
		// Running byte total used as the progress value; each unopened file, skipped file or
		// message adds its size, cast to int.
		int totalProcessed = 0;
		final MessageParser parser = importDialog.parserFactory.getParser();
		// Checked before each file, so a cancel or disconnect stops at the next file; cancel is
		// also checked before each message.
		for ( int i = 0; i < files.length && !importDialog.isCancelled() && !importDialog.session.isDisconnected(); ++i )
		{
			final ByteArrayOutputStream probe = new ByteArrayOutputStream(100);
			InputStream mainInput;
			BufferedInputStream rawInput;
			long currentImportedSize = 0;
			boolean mboxFile;
			try
			{
				mainInput = new FileInputStream(files[i]);
				rawInput = new BufferedInputStream(mainInput);
				rawInput.mark(1000);
				ImportDialog.readLine(rawInput, probe);
				// That first line has now been consumed and is not replayed, so the first mbox
				// message starts at the line after it.
				mboxFile = (probe.size() > 0 && probe.toString("UTF-8").startsWith("From "));
				if (!mboxFile)
				{
					// Non-mbox files are reopened so the parser reads the file from its first
					// byte.
					rawInput.close();
					mainInput = new FileInputStream(files[i]);
				}
			}
			catch (final Throwable t)
			{
				// A file that cannot be opened still advances the progress by its full length.
				totalProcessed += (int)files[i].length();
				importDialog.showProgress("Failed to open file: " + files[i].getName(), totalProcessed, importedMessages.size() + failureCount);
				UVCLogger.logError(t, "Export: ", true);
				continue;
			}
			try
			{
				GroupFolderData targetFolder = folderData;
				if ( mboxFile && importDialog.createFolderBox.isSelected() ) {
					int maxIndex = 0;
					// The new folder gets an index one above the highest in the combo; for
					// example, indices 2, 5 and 3 give 6.
					for (int j = 0; j < importDialog.folderCombo.getItemCount(); j++) {
						GroupFolderData folder = (GroupFolderData) importDialog.folderCombo.getItemAt(j);
						if (folder.getIndex() > maxIndex)
							maxIndex = folder.getIndex();
					}
					String name = files[i].getName();
					// The folder is named after the file up to its first dot, so
					// "work.archive.mbox" becomes "work".
					int dotIndex = name.indexOf('.');
					if (dotIndex != -1)
						name = name.substring(0, dotIndex);
					int folderCode = folderData.getFolderCode();
					// A folder code of 0 is replaced by 1, 2 or 3 for types 0, 2 and 3; any other
					// type keeps 0.
					if (folderCode == 0) {
						if (folderData.getType() == 0)
							folderCode = 1;
						else if (folderData.getType() == 2)
							folderCode = 2;
						else if (folderData.getType() == 3)
							folderCode = 3;
					}
					final GroupFolderData newFolder = new GroupFolderData(0, importDialog.session.getUserIDCode(), 0, name, false, false, 0, 0, 0, maxIndex + 1, GroupFolderData.RecordType.INBOX, folderCode, false, 3, 0);
					if ( !GroupFolderQuery.addFolder(importDialog.parserFactory, newFolder, true, true) ) {
						totalProcessed += (int)files[i].length();
						importDialog.showProgress("Failed to create folder: " + name, totalProcessed, importedMessages.size() + failureCount);
						// The continue still runs the finally block, which closes this file's
						// stream.
						continue;
					}
					targetFolder = newFolder;
				}
				importDialog.showProgress(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Import_in_progress._Please_wait..."), totalProcessed, importedMessages.size() + failureCount);
				while ( true )
				{
					boolean saveFailure = true;
					final int maxSize = 500000;
					String errorMsg = null;
					if ( importDialog.isCancelled() )
					{
						importDialog.showProgress(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Import_cancelled..."), 0, importedMessages.size() + failureCount);
						break;
					}
					InputStream dataStream;
					if ( mboxFile )
					{
						// Buffers one message, with the same size limit later passed to the
						// parser; content the stream did not keep in memory is read back from its
						// swap file.
						final SwapFileBackedByteArrayOutputStream out = new SwapFileBackedByteArrayOutputStream(1000, maxSize);
						int lineResult;
						while ( true )
						{
							probe.reset();
							lineResult = ImportDialog.readLine(rawInput, probe);
							// The next "From " line ends this message and is dropped, acting only
							// as a separator; end of file ends the last message.
							if ( probe.size() > 0 && probe.toString("UTF-8").startsWith("From ") )
								break;
							out.write(probe.toByteArray());
							if (lineResult == -1)
								break;
						}
						// An empty buffer means the mbox file is exhausted.
						if (out.size() == 0)
							break;
						if ( !out.isInMemory() ) {
							out.close();
							dataStream = new SharedFileInputStream(out.getSwapFile());
						} else
							dataStream = new SharedByteArrayInputStream(out.getBuffer(), 0, out.size());
						currentImportedSize = dataStream.available();
					}
					else if (mainInput.available() == 0) {
						break;
					}
					else
						currentImportedSize = (dataStream = mainInput).available();
					totalProcessed += (int)currentImportedSize;
					final MessageData m = (MessageData)importDialog.parserFactory.getParser().parse(dataStream, maxSize, sourceName, parser);
					if ( mboxFile )
						dataStream.close();
					if (m == null)
					{
						// A null parse with no input left ends this file without counting a
						// failure; otherwise it counts as one failure and parsing continues.
						if ((mboxFile ? rawInput : mainInput).available() == 0) {
							break;
						}
						++failureCount;
						importDialog.showProgress(null, totalProcessed, importedMessages.size() + failureCount);
					}
					else
					{
						// When there is no room, the error text depends on whether the session
						// dropped, and the rest of this file is skipped.
						if ( importDialog.storage.checkAvailableSpace(1, importDialog.session.getUserIDCode(), false, true) )
						{
							// saveFailure starts true and is cleared only here, so the
							// submitToServer result or an exception decides it.
							saveFailure = false;
							try
							{
								m.setFolder(targetFolder);
								m.sequence = -1;
								if ( targetFolder.getType() != 0 )
									m.setSourceUserCode(importDialog.session.getUserIDCode());
								m.setUnread(true);
								m.sentDate = m.getSentDate();
								saveFailure = !m.submitToServer(importDialog.session, false, false, importDialog.storage.getPrivateKey());
								m.setMessageString(m.getMessageString(0), true);
								m.setMessageHeaders(m.getMessageHeaders(), true);
								if ( !saveFailure )
								{
									importedBytes += m.bodySize;
									processedSize += m.attachmentSize;
									importDialog.storage.adjustMessageCount(1, importDialog.session.getUserIDCode(), false);
									importedMessages.add(m);
									// Each attachment is stored on its own; a failed one sets the
									// error text and moves on to the next, while the message stays
									// counted as imported.
									for ( int j = 0; j < m.getFileAttachments().length; ++j )
									{
										final File f = new File(m.getFileAttachments()[j].getPath());
										final Attachment att = new Attachment(0, 100, m.getDBCode(), m.getFileAttachments()[j].getMimeType(), f.getName(), f.length(), AttachmentStore.computeHash(f), 16, importDialog.storage.getContentType(f.getAbsolutePath(), false), null, f.getAbsolutePath(), importDialog.session.getUserIDCode(), AttachmentStore.computeHash(f), 0, 16);
										if ( !AttachmentStore.store(att, importDialog.parserFactory, importDialog.storage.getUserLocalMachineCode(), true, false) )
										{
											errorMsg = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Failed_to_store_email_in_database:") + ' ' + m.getSubject();
											continue;
										}
										m.getFileAttachments()[j] = att;
										anyAttachmentStored = true;
										importDialog.storage.addAttachment(att, true, true);
										if ( att.isStored() )
											importDialog.storage.indexAttachment(att, true);
									}
								}
							}
							catch (final Throwable t2)
							{
								UVCLogger.logError(t2, "Email Save failed: ", false);
								errorMsg = t2.toString();
								// An exception, even one after a successful submit, leaves the
								// message marked as failed.
								if ( !saveFailure )
									saveFailure = !saveFailure;
							}
						}
						else
						{
							if ( importDialog.session.isDisconnected() ) {
								errorMsg = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Command_Failed(Network_Error)");
							} else
								errorMsg = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "AccountMaintenaceAvailableResourceWarning");
							importDialog.showProgress(errorMsg, totalProcessed, importedMessages.size() + failureCount);
							break;
						}
						if (saveFailure) {
							++failureCount;
							errorMsg = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Failed_to_store_email_in_database:") + ' ' + m.getSubject();
						}
						importDialog.showProgress(errorMsg, totalProcessed, importedMessages.size() + failureCount);
					}
				}
			}
			catch (final Throwable t3)
			{
				UVCLogger.logError(t3, null, true);
				importDialog.showProgress(t3.toString(), 0, importedMessages.size() + failureCount);
			}
			finally
			{
				// mbox files were read through the buffered stream; other files through the
				// reopened stream, since the buffered one was already closed.
				try
				{
					if ( mboxFile )
						rawInput.close();
					else
						mainInput.close();
				}
				catch (final Throwable t4) {}
			}
		}
	}

	public void runSwingUpdate()
	{
		// The file count is adjusted once for the whole run, and only if some attachment was
		// stored.
		if ( anyAttachmentStored )
			importDialog.storage.adjustFileCount(100, importDialog.session.getUserIDCode(), false, true);
		importDialog.setControlsEnabled(false, 0);
		MessageQuery.invalidateMessages(importDialog.session, importDialog.session.getUserIDCode());
		if ( importDialog.createFolderBox.isSelected() )
		{
			GroupFolderQuery.refresh(importDialog.parserFactory, importDialog.session.getUserIDCode());
			importDialog.storage.reloadFolders();
		}
		// A single import opens that message unless folders were being created; more than one
		// import reloads the view.
		if ( importedMessages.size() == 1 && !importDialog.createFolderBox.isSelected() ) {
			importDialog.messageView.openMessage((MessageData)importedMessages.get(0), true, false);
		} else if ( importedMessages.size() > 1 )
			importDialog.messageView.reloadView();
		// Refreshes the folder chosen in the dialog, not any folder created during the run.
		importDialog.messageView.refreshFolder(folderData.getUserCode(), folderData.getType(), folderData.getFolderCode());
	}
}

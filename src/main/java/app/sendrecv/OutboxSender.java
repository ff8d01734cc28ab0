package app.sendrecv;

import model.UserPreferences;

import client.attachment.Attachment;
import client.attachment.AttachmentDownloader;
import client.attachments.AttachmentFilter;
import client.attachment.AttachmentStore;
import client.attachment.AttachmentTask;

import app.data.EmailAccountQuery;
import app.data.MessageQuery;
import app.messenger.ui.MessageController;
import app.messenger.ui.EmailSyncManager;
import app.messenger.ui.MessageData;

import com.uvc.ClientSession;
import com.uvc.CompletionCallback;
import com.uvc.mail.EmailAccount;
import com.uvc.mail.MailConnection;
import com.uvc.mail.MailTransport;
import com.uvc.data.MessageRecipientData;
import com.uvc.database.DatabaseUtils;
import com.uvc.ui.BackgroundTask;
import com.uvc.gui.ErrorDialog;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.StatusBarInterface;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.utils.FileUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.UVCLogger;

import client.core.GlobalPool;
import security.cipher.MessageCipher;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

/**
 * This class is meant to send through a list of messages to be sent.
 * Includes consideration of EmailAccounts as well as code to remove the message from the outbox
 */
public final class OutboxSender implements BackgroundTask
{
	private final ClientSession context;
	private final MessageData[] messages;			// the outbox messages to be sent
	private final EmailSyncManager sessionInfo;
	/**
	 * This is the caller's list and it is changed in place: messages are removed as they are
	 * handled, skipped or left to another sender.
	 */
	private final ArrayList pendingMessages;
	private final MessageController outbox;
	private final boolean notifyOnError;
    private final GlobalPoolInterface globalPool;
    private final UserPreferences userPrefs;
	private final ArrayList responses;
	
	// state shared by all senders
	private static final ArrayList notifiedIds = new ArrayList(5);
	/**
	 * sending and activeSenders are only read or changed while holding sendLock.
	 */
	private static ArrayList activeSenders = new ArrayList(5);
	private static boolean sending = false;
	private static final CompletionCallback sendLock = new CompletionCallback();
	/**
	 * Counts runs across all senders; it drives the retry throttle for messages that failed
	 * before.
	 */
	private static int runCount = 0;
	String lastError = "";
	EmailAccount lastFailedAccount = null;
	ArrayList sentMessages = new ArrayList();		// messages delivered or handed to the server
	int failureCount = 0;
	
	// --- working variables --------
	private ArrayList awaitingResponse = new ArrayList();
    private boolean isGoldUser = false;
	private MailTransport transport;
	
	public static void clearNotifiedIds()
	{
		notifiedIds.clear();
	}
	
	/**
	 * The pending list is copied into messages so other senders can check it through isBeingSent
	 * even after entries leave pendingMessages.
	 */
	public OutboxSender(ClientSession session, MessageController outbox, EmailSyncManager sessionInfo, ArrayList responseData, ArrayList pendingMessages, boolean notify)
	{
		this.context = session;
		this.outbox = outbox;
		this.sessionInfo = sessionInfo;
		this.responses = responseData;
		this.pendingMessages = pendingMessages;
		notifyOnError = notify;

		// copy messages to array
        this.messages = (MessageData[])pendingMessages.toArray(new MessageData[pendingMessages.size()]);
		
		globalPool = session.getGlobalPool();
        userPrefs = (UserPreferences) session.getUserPreferenceData();
        
		// Gold users get no sent-using note appended, and the server request flags them with 1.
		isGoldUser = userPrefs.isGoldUser("GOLD1",false,null,null);
		
		transport = session.getMailTransport();
	}
	
	/**
	 * Shows the busy status and runs this sender in a background thread
	 */
	public void startSending()
	{
		context.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.BUSYSTATUS, 2, "", StatusBarInterface.Status.BUSY, null);
		context.getThreadPool().invokeInBackground( this);
	}
	
	/**
	 * Records one failed send: an optional dialog, a summary line when the account is known, and
	 * one more on the per-message FailedToSendOutboxItem counter that run uses to throttle
	 * retries.
	 */
	private void reportFailure(MessageData msg, EmailAccount a, String msgError, Throwable e, boolean displayMessage)
	{
		String displayError = msgError;
		if ( a != null)
			displayError = a.formatError(msgError);
		if ( displayMessage)
			new ErrorDialog(outbox, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "EmailFailedWarning") + ' ' + displayError, msgError, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0);
		if ( e != null)
			UVCLogger.logException(e, null, true);
		if ( a != null)
		{
			lastFailedAccount = a;
            lastError = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Failed_to_send_to:") + ' ' + a.toString() + ", " + msg.getSubject() + ": " + displayError;
			
			SendRecvSummaryPanel.addMessage( a,null, lastError, true, true, false);
		}
        int currentRetries = userPrefs.getUserProperties(
                UserPreferenceDataInterface.StoreType.LOCALSTORE).getIntProperty(
                null, "FailedToSendOutboxItem"
                        + msg.getDBCode(), 0);
        userPrefs.getUserProperties(
                UserPreferenceDataInterface.StoreType.LOCALSTORE).setIntProperty(
                null, "FailedToSendOutboxItem"
                        + msg.getDBCode(),
                currentRetries + 1);
		++failureCount;
	}
	
	/**
	 * Matches by DBCode against the list copied at construction, not against the current pending
	 * list.
	 */
	boolean isBeingSent( MessageData msg)
	{
		for ( int i=0;i < messages.length;i++)
		{
			if ( messages[i].getDBCode() == msg.getDBCode())
			{
				return true;
			}
		}
		return false;
	}
	
	public void run()
	{
		//allow only one sendemails() at a time
		synchronized ( sendLock)
		{		
			// While another sender runs, drop every pending message it already holds; if none
			// remain, or no notify comes within 30 s (30 * 1000 ms), return without sending.
			while ( sending)
			{
				Iterator it = pendingMessages.iterator();
				while ( it.hasNext())
				{
					final MessageData msg = (MessageData) it.next();
					for (Iterator<OutboxSender> it2 = activeSenders.iterator(); it2.hasNext();)
					{
						final OutboxSender emailSender = (OutboxSender) it2.next();
                        if (emailSender.isBeingSent(msg))
                        {
                            it.remove(); // this will send from another thread, we don't need to do it
                            break; 
                        }
					}
				}
				if (pendingMessages.isEmpty())
					return;
				if (!sendLock.waitFor(30 * 1000))
					return;
			}
			// let others know we are in sendemails
			sending = true;
			// make them wait until function is done to be sure we send through their emails as well
			sendLock.setDone(false); 
			// keep track of active senders - used to coordinate with removing messages
			activeSenders.add( this);
		}
		
		MailConnection mc = null;
		// The flag and registration set above are undone in finally, so an error cannot keep later
		// senders blocked.
		try
		{
			runCount++;
			//**************************
			// find the EmailAccounts to be used for delivery of messages
			//**************************
			int lastPendingCount = -1;
			EmailAccount a;
			ArrayList accountsUsed = new ArrayList();
			
			// Each pass serves one account, chosen by the first remaining message; passes repeat
			// until the list is empty or a pass removes nothing.
			while (!pendingMessages.isEmpty() && (pendingMessages.size() != lastPendingCount))
			{
				a = null;
				mc = null;
				lastPendingCount = pendingMessages.size();
				boolean firstMessage = true;
				for(Iterator<MessageData> it = pendingMessages.iterator();it.hasNext();)
				{
					final MessageData msg = (MessageData) it.next();
					
					// Instant delivery needs hasRecipientType(..., false) and a clear 0x1000 flag;
					// sendMessage sets 0x1000, so later runs do not deliver it this way again.
					boolean deliverAsInstantMessage = MessageRecipientData.hasRecipientType(msg.getRecipients(), false) && ( ( msg.messageFlags & 0x1000) == 0);
					
					// check if it has failed before, if so, do not keep trying repeatedly
					int failedCount = userPrefs.getUserProperties(
	                        UserPreferenceDataInterface.StoreType.LOCALSTORE).getIntProperty(
	                        null, "FailedToSendOutboxItem"
	                                + msg.getDBCode(), 0);
					// Example: with failedCount 3 a message is tried only when runCount is a
					// multiple of 5 (5, 10, 15); above 10 failures only on multiples of 10. Runs
					// with notifyOnError always try.
					if ( !notifyOnError && failedCount > 1)
					{
						// try again every 5 runs (or 10 for more than 10 failures)
						int x = 5;
						if ( failedCount > 10)
							x = 10;
						if ( (runCount % x) != 0)
						{
							it.remove();
							continue;
						}
					}
					
					// the first message of each pass decides the account used for this pass
					if ( firstMessage)
					{
						firstMessage = false;
						
						a = outbox.getAccount(msg);
						if ( a != null)
						{
							accountsUsed.add( a);
							a.sentCount = 0;
                            // report the connection attempt
                            try
                            {
                                SendRecvSummaryPanel.addMessage( a,
                                                                    null,
                                                                    LocaleUtils.getString("Resources/Messenger/LocaleInfo","EmailConnectingTo")
                                                                      + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo","Outgoing_mail_server:")
                                                                      + ' ' + a.toString() + " - "
                                                                      + LocaleUtils.getDateTimeFormat().format(Calendar.getInstance().getTime()),
                                                                    true, false, false);
								// A direct SMTP connection is opened only for accounts that do not
								// send through the server and outside sandbox restrictions;
								// otherwise mc stays null and messages go to the server as a
								// request.
								if ( !a.sendsThroughServer() && !context.isSandboxRestricted())
								{
									if ( mc != null)
										transport.closeConnection( mc);
									mc = transport.openConnection("smtp", a, notifyOnError);
								}
							}
							catch (Throwable t)
							{
								// After a failed connect mc is still null, so this pass falls back
								// to the server request path, as the summary line tells the user.
								UVCLogger.logException(t, null, true);
                                lastFailedAccount = a;
	                            SendRecvSummaryPanel.addMessage( a,
                                                                 null,
                                                                 a.toString() + ": " + a.formatError(t.toString())
                                                                     + '\n'
                                                                     + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "FallbackSendUsingUVCSMTP"),
                                                                 true, true, false);
							}
						}
						// No account and nothing to deliver instantly: count a failure, drop the
						// message and end the pass; the next pass starts with the following
						// message.
						if ( a == null && !deliverAsInstantMessage)
						{
                            userPrefs.getUserProperties(
                                    UserPreferenceDataInterface.StoreType.LOCALSTORE).setIntProperty(
                                    null, "FailedToSendOutboxItem"
                                            + msg.getDBCode(),
                                    failedCount + 1);
                            it.remove();
							// end this pass, the next pass starts with the following message
							break;
						}
					}
					
					// Messages of other accounts stay in the list for a later pass.
					if (( a != null && msg.accountId == a.accountCode) || (a == null && deliverAsInstantMessage))
					{
						// skip messages that were already sent
						if ( skipIfAlreadySent( msg))
						{
							it.remove();
							continue;
						}

                        // Attachments are checked for direct SMTP only when a connection is open
                        // and the message is not going out instantly.
                        boolean pendingAttachmentMessage = prepareAttachments(msg, a, mc != null && !deliverAsInstantMessage);

						// update outbox counts and clear cached messages 
						outbox.updateMessage(msg,0,false);
						// remove it from the pending list
						it.remove();

						// The message has already left the pending list, so it is skipped for this
						// whole run and not marked sent.
						if ( !pendingAttachmentMessage)
						{
							UVCLogger.log( "sendEmails skipping message since files have not been fully uploaded yet: " + msg.getSubject());

							// mark the attachments table dirty so that it gets reloaded
                            if (globalPool.isLocalCachingEnabled())
                            {
	                            globalPool.getLocalDatabaseManager().getTableManager().setTablesDirty( globalPool.getUserIDCode(), new String[]{"UserMessageFileAttachments"});
                            }
							continue;
						}
						
						// Only messages in sentMessages are marked sent later; with no account and
						// email recipients the message is not added.
						if (sendMessage( msg, a, mc, deliverAsInstantMessage))
						{
							// successfully sent message or delivered it to server
							// without account settings, only proceed if there are no email recipients
							if ( a != null || !MessageRecipientData.hasRecipientType( msg.getRecipients(), true))
							{
								// we now have all pending until we get a response back from server
								sentMessages.add( msg);
							}
							else
							{
								UVCLogger.log( "sendEmails skipping message since emaildata is null but has email recipients: " + msg.getSubject());
							}
						}
						continue;
					}
				}
				// A connection is reused only within one pass; each pass opens its own.
				if ( mc != null)
				{
					transport.closeConnection( mc);
					mc = null;
				}
			}

			// wait for responses from the server
			waitForResponses();

			// notify account settings of messages sent
			for(Iterator it = accountsUsed.iterator();it.hasNext();)
			{
                EmailAccount account = (EmailAccount) it.next();
                SendRecvSummaryPanel.addMessage( account, null, Integer.toString(account.sentCount) + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "messages_sent"), true, false, true);
			}

			
			// update our outgoing messages - will set them to not pending and update transaction flags
			if ( sentMessages.size() > 0)
			{
				final MessageData[] sentMessagesArray = (MessageData[])sentMessages.toArray(new MessageData[sentMessages.size()]);

                // PendingSentItem is set to 1 before markSent; skipIfAlreadySent reads it so a
                // message still in the outbox is not sent twice.
                for (int i=0;i<sentMessagesArray.length;++i)
	            {
                    userPrefs.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE).setIntProperty(null,
                                                                                              "PendingSentItem"
                                                                                                + sentMessagesArray[i].getDBCode(), 1); 
                }

				outbox.markSent( sentMessagesArray);
			}
		}
		catch(Throwable e)
		{
			// Errors rethrown from prepareAttachments or waitForResponses end the whole run here;
			// if that happens before markSent, nothing is marked sent.
			UVCLogger.logException(e, null, true);
			transport.closeConnection( mc);
		}
		finally
		{
			synchronized(sendLock)
			{
				sending = false;
				activeSenders.remove( this);
				// allow other threads to continue
				sendLock.setDone(true);
			}
		}
		// Runs after the lock is released, and reports only when a failure was tied to an account.
		if ( lastError != null && lastError.length() > 0 && lastFailedAccount != null)
		{
			int messageCount = messages.length;
			int sentCount = sentMessages.size();
			new EmailAccountQuery(globalPool.getUserIDCode(), context, false).reportSendResult((short) 2, messageCount, lastFailedAccount, sentCount, 0, failureCount, lastError, true);
		}
	}
	
	/**
	 * Check whether to skip the message
	 * @return true - skip message
	 * false - send the message
	 */
	private boolean skipIfAlreadySent( MessageData msg)
	{
		int alreadySent = userPrefs.getUserProperties(
                UserPreferenceDataInterface.StoreType.LOCALSTORE).getIntProperty(
                null,"PendingSentItem"+msg.getDBCode(),0);
		// Folder kind 2 is always skipped.
		if ( msg.getFolderKind() == 2)
		{
			UVCLogger.logAt( UVCLogger.WARNING, "WARNING: sendEmails called on message in Sent Items - " + msg.getSubject());
			// skip it
			return true;
		}
		else if ( alreadySent == 1)
		{
			// wait a short period to see if it changes
			SystemUtils.sleep( 2000);
			
			// Still 1 after the 2 s wait: add the message to sentMessages so markSent covers it
			// again. The message is skipped either way.
			if ( userPrefs.getUserProperties(
	                UserPreferenceDataInterface.StoreType.LOCALSTORE).getIntProperty(
	                null,"PendingSentItem"+msg.getDBCode(),0) == 1)
			{
				// it has definitely been sent
				sentMessages.add( msg);
			}
			
			UVCLogger.logAt( UVCLogger.WARNING, "WARNING: sendEmails called on message in Outbox but was already sent - " + msg.getSubject());
			// skip the message
			return true;
		}
		// all good, safe to send it
		return false;
	}
	
	/**
	 * Send the actual message
	 * @param a EmailAccount to send through, or null
	 * @param mc MailConnection that can be reused, or null if no connection open
	 * @param undeliverable true to deliver the message as an instant message as well
	 * @return true if success
	 */
	private boolean sendMessage( MessageData msg, EmailAccount a, MailConnection mc, boolean undeliverable)
	{
		try
		{
			// The 0x1000 flag is written to the database first; if that fails, the send is
			// reported as failed and no instant message goes out. An instant-message error is only
			// logged and does not fail the send.
			if ( undeliverable)
			{
                if (!MessageQuery.updateFlags(context, new MessageData[]{msg}, true, true, 0x1000, true))
                    throw new Exception( "Failed to update Message Flags for message: " + msg.getSubject());
				msg.messageFlags |= 0x1000;

	            try
	            {
	                if (!msg.sendInstantMessage( (GlobalPool) globalPool, userPrefs,0))
	                	UVCLogger.logAt( UVCLogger.ERROR, "sendInstantMessage failed in sendEmails!");
	            }
	            catch (Throwable t)
	            {
	            	UVCLogger.logException(t, null, true);
	            }
			}
	
			// send off to email server
			if ( a != null)
			{
                // With no open connection, the message is handed to the server and its answer is
                // awaited in waitForResponses.
                if ( mc == null)
				{
    				int uniqueNumber = sessionInfo.nextRequestId(false);
    			
                    StringBuilder sb = new StringBuilder();
                    // Fields are separated only by '\r' and carry no names, so each is identified
                    // by its position.
                    sb.append("V1\r").append(a.accountCode).append('\r');
                    sb.append(msg.getDBCode())
                            .append('\r');
                    sb.append(isGoldUser ? 1 : 0)
                            .append('\r');
                    sb.append(Locale.getDefault().toString()).append('\r');
                    // pass smtp settings
                    sb.append(a.smtpHost).append('\r');
                    sb.append(a.smtpPort).append('\r');
                    sb.append(a.smtpUser)
                            .append('\r');
                    // now rest of the settings
                    sb.append(sessionInfo
                            .getSyncType()).append('\r');
                    sb.append(uniqueNumber).append('\r');
                    sb.append(DatabaseUtils.getDbDateString(a.modifiedDate, true));
                    final String text = MessageCipher.encrypt(sb.toString(), globalPool.getUserIDCode(), 0, 4);
                    context.getMessengerModule().sendMessageCmd( 309374, 300, MessengerModuleInterface.MessageType.ENCRYPTEDREALTIMESERVER, MessengerModuleInterface.MessageStatus.DEFAULT, "", text, null, 0, true);
					
					// The message stays in sentMessages unless the server answers with an error or
					// no answer arrives.
					awaitingResponse.add( msg);
				}
				else
				{
                    // A null MIME string counts as plain text.
                    boolean isHTMLMessage = msg.getMimeString() != null && msg.getMimeString().startsWith( "text/html");
	
					String msgText = msg.getMessageString(0);
					if ( !isGoldUser)
					{
						// append the sent-using note for non gold users
                        if (isHTMLMessage)
                        {
                            msgText += LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                                                        "EmailMessageSentUsingUVC_HTML");
                        }
                        else
                            msgText +=  "\n\n\n" + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "EmailMessageSentUsingUVC");
					}
					transport.sendMail(mc, msg.getRecipients(), msg.getSubject(), msgText, isHTMLMessage,
                                  // and send through attachments if any
                                  msg.getFileAttachments(), msg.getDBCode(), msg.sourceReference, (byte) msg.getPriority(),
                                  (msg.messageFlags & 2) > 0,
                                  (msg.messageFlags & 0x200) > 0, null, a);
				}
				// Counted on both paths; waitForResponses takes the count back when the server
				// reports a failure.
				a.sentCount++;
			}
			
			return true;
		}
		catch (Throwable t)
		{
			// Returning false keeps run from adding the message to sentMessages.
			reportFailure( msg, a, t.toString(), t, notifyOnError);
			return false;
		}
	}
	
	/**
	 * Import existing attachments, build website uploaded ones, or return true if there are no attachment files
	 * @param sendingEmail -  sending through email server
	 * @return true if the attachments are ready to be sent off
	 */
    private boolean prepareAttachments(MessageData msg, EmailAccount a, boolean sendingEmail)
	{
		// Any exception, including a null attachment list, is rethrown unchecked and ends the
		// whole run, not only this message.
		try
		{
			// Only messages flagged 0x1000 get their attachments reloaded and checked; all others
			// are ready at once.
			if ((msg.getMessageFlags() & 0x1000) == 0)
				return true;
			boolean msgReady = true;
			// lazy-rebuild list
			msg.setFileAttachments( (Attachment[])null);
			
			// reload the attachment list
			outbox.refreshAttachments( msg,a);
			Attachment[] atts = msg.getFileAttachments();
			if ( atts == null)
			{
				throw new Exception("Failed to retrieve attachments.");
			}

			for ( int a1 = 0;a1 < atts.length;a1++)
			{
                Attachment att = atts[a1];

				// For direct SMTP, a local copy whose stamp differs from the server's is dropped
				// and must be downloaded before sending.
				if (sendingEmail && (att.isOnServer()))
				{
					if (att.isStampMismatch())
					{
						UVCLogger.log("Outbox email local file link has a different version stamp than server: " + att.getFileId() + " LocalStamp: " + att.getFileName() + " ServerStamp: " + att.getFileId());
						att.setLocalLink(null);
						msgReady = false;
					}
				}
				
				if ( att.getLocalLink() == null)
				{
					if (!att.isOnServer())
					{
						// 0x20 attachments that the filter allows are downloaded when sending
						// directly, and count as ready otherwise.
						if ((att.getFlags() & 0x20) > 0)
						{
                            if ( att.getOwnerCode() == 0)
                            {
                                att.setSource(msg.getSubject(), msg.getFolderUserCode(), msg.getFolderUserCode(), msg.getSentDate());
                            }
                            if (new AttachmentFilter(context, userPrefs, "").canDownload( att))
							{
								// if sending through email server, wait until we have downloaded the attachment to send it
								if ( sendingEmail)
								{
                                    downloadAttachment(att);
									msgReady = false;
								}
								continue;
							}
						}
	
						// try to find local file that we can upload
						if ((att.getFlags() & 0x40) > 0)
						{
                            // When the temp upload file exists it becomes the local copy and the
                            // upload file is removed; the message then waits only when it goes
                            // through the server.
                            final File file = new File(FileUtils.getTempDirectory(), "uvcupload-" + att.getFileName() + "-" + att.getFileId());
							if ( file.exists())
							{
								// update attachment with available flag
								AttachmentStore.registerLocalFile(att, context, userPrefs.getUserLocalMachineCode(), file.getAbsolutePath(), AttachmentStore.getVersionStamp( file), 0, 0, true);
								userPrefs.saveAttachment( att, false, false);
	
								// remove the file
								userPrefs.deleteUploadFile( att, false);
								
								if ( !sendingEmail)
								{
                                    msgReady = false;
								}
								continue;
							}
						}
						// we will need to wait for the file to be uploaded
						msgReady = false;
						UVCLogger.logAt(UVCLogger.ERROR, "Attachment was not uploaded to server. Path is not valid: " + att.getFileName());
					}
					
					// if sending off, then we need to download it and wait for it
					if ( sendingEmail)
					{
                        // downloadAttachment ignores attachments not on the server, so for those
                        // this only marks the message not ready.
                        downloadAttachment(att);
                        msgReady = false;
					}
				}
				else if (att.getUploadState() == 0 && !sendingEmail)
				{
					// not ready if attachment has never been uploaded
					msgReady = false;
					UVCLogger.logAt(UVCLogger.ERROR, "Attachment is not marked as available on server: " + att.getFileName());
				}
				// An upload that started but has not reached the server keeps the message waiting
				// on every path.
				if (att.getUploadState() != 0 && !att.isOnServer())
				{
					msgReady = false;
				}
			}
			return msgReady;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}
	
	// wait for the server responses of the messages handed to the server
	private void waitForResponses()
	{
		try
		{
			// Counts 500 ms polls without progress: 240 polls is two minutes, and status 100
			// resets the count. A disconnect fails all remaining messages at once.
			int timeout = 0;
			// poll every half second, at most 240 times without progress
			while ( !awaitingResponse.isEmpty())
			{
				if ( timeout >= (60 * 4) || globalPool.isDisconnected())
				{
					// all messages that are remaining have failed
					for(Iterator it = awaitingResponse.iterator();it.hasNext();)
					{
						final MessageData om = (MessageData) it.next();
						sentMessages.remove( om);
                        EmailAccount account = outbox.getAccount(om);
                        if (account != null)
                        	--account.sentCount;
						// No dialog is shown here, but each message's failure counter still rises.
						reportFailure(om, account, "Failed to receive response.", null, false);
					}
					break;
				}
				++timeout;
				Thread.sleep( 500);

				for(Iterator it = awaitingResponse.iterator();it.hasNext();)
				{
					boolean found = false;
					FolderRecord syncItem = null;
					final MessageData om = (MessageData) it.next();

					// responses is shared with the code that fills it, so it is read and trimmed
					// under its own lock; a matched entry is removed so it is used only once.
					synchronized (responses)
					{
    					for (Iterator it2 = responses.iterator(); it2.hasNext();)
    					{
    						syncItem = (FolderRecord) it2.next();
    						// A response matches when recordType is 1 and rank equals the
    						// message's DBCode; a failure reply of the server's e-mail service
    						// (record type -1) answers the oldest request of its command 300.
    						if ( ( syncItem.recordType == 1 && syncItem.rank == om.getDBCode()) || ( syncItem.recordType < 0 && syncItem.messageType == 300))
    						{
    							found = true;
    							it2.remove();
    							break;
    						}
    					}
					}
						
					if ( found)
					{
						if ( syncItem.statusCode == 100)
						{
							// no error code - just processing on server
							// add some more time out
							timeout = 0;
						}
						else if ( syncItem.statusCode != 0)
						{
							it.remove();
							// error occurred
							sentMessages.remove( om);
							
							EmailAccount sa = outbox.getAccount(om);
							if ( sa != null)
								--sa.sentCount;
	                        reportFailure(om, sa, "Error code: " + syncItem.statusCode, null, notifyOnError);
						}
						else
						{
							// success
							it.remove();
							// send off a confirmation message to be removed from outbox
                            context.getMessengerModule().sendMessageCmd( 309374, 302, MessengerModuleInterface.MessageType.REALTIMESERVER, MessengerModuleInterface.MessageStatus.DEFAULT, "", "V1\r" + om.getDBCode(), null, 0, true);
						}
					}
				}
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}
	
	/**
	 * Calls the indicated attachment to be downloaded
	 * Also marks it in a temp memory cache so that it does not get called again before downloaded
	 */
	private void downloadAttachment(Attachment a)
	{
		// notifiedIds is static and only emptied by clearNotifiedIds, so each file id is requested
		// once across all senders until then.
		if ( a.isOnServer() && !notifiedIds.contains( a.getFileId()))
		{
			notifiedIds.add( Integer.valueOf(a.getFileId()));
			
            new AttachmentDownloader(null, context).download( new AttachmentTask(a, 0), true, false, FileUtils.getFile(userPrefs.downloadFolder, new File(a.getFileName()).getName(), true).getAbsolutePath());
		}
	}

    /**
     * Shows the last error with an action for the failed account, resets the busy status, and
     * refreshes folder 1 and the message lists when anything was sent.
     */
    public void runSwingUpdate()
    {
		if ( lastError != null && lastError.length() > 0)
			context.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.NOTIFYMESSAGE, 2, lastError, StatusBarInterface.Status.NOCHANGE, new AccountSettingsAction(outbox, lastFailedAccount));
	
		context.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.BUSYSTATUS, 2, "", StatusBarInterface.Status.CONNECTED, null);
		
			if ( sentMessages.size() > 0)
			{
				// refresh the outbox folder and the message lists
                outbox.refreshFolder( 1, 0,globalPool.getUserIDCode());
                MessageQuery.invalidateMessages( globalPool, globalPool.getUserIDCode());
		    }
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException where this is called, so checked exceptions pass
		// through undeclared; the return type lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}

package com.uvc.message;

import client.attachment.Attachment;
import com.uvc.data.MessageRecipientData;

import java.lang.ref.SoftReference;
import java.util.Date;

/**
 * The common part of a message: codes, flags, sender, recipients, dates, body and headers. The
 * body and headers are a String, or a SoftReference to one when they are cached.
 */
public abstract class AbstractMessageData {

	/** extendedFlags bit: the message is kept by the server's e-mail service. */
	public static final int SERVER_MESSAGE = 0x1;

	public int DBCode;
	public String subject;
	public int messageFlags;
	public byte priority;
	public int cmd;
	public int commandArgument;
	public Date sentDate;
	public Date receivedDate;
	public int srcUserIDCode;
	public MessageRecipientData[] from;
	public MessageRecipientData[] recipients;
	public MessageRecipientData[] replyTo;
	public int statusFlags;
	public int extendedFlags;
	public int followUpFlags;
	public int threadCode;
	public int linkedCode;
	public int folderCode;
	public String mimeString;
	public String messageId;
	/** The message's UID on its IMAP server, as text. */
	public String uid;
	public String sourceReference;
	public String referenceText;
	public Object extraData;
	public Attachment[] attachments;
	protected Object messageBody;
	protected Object messageHeaders;
	/** The activity the message is logged under when saved; 0 for none. */
	public int activityCode;
	/** Days before a reminder of an unanswered sent message; 0 for none. */
	public int reminderDays;
	/** The flags an edit (follow-up, category, ...) set on the message. */
	public int editFlags;
	/** The number of the message in its mail folder on the server; -1 for none. */
	public int sequence;
	/** Set while the body of the message is being read. */
	public volatile boolean loading;

	protected AbstractMessageData(){
	}

	/**
	 * A message read from a mail: the sender's address (and a reply address), its size, its
	 * message id and MIME type, body and headers, dates, To, Cc and Bcc recipients and attachments.
	 */
	protected AbstractMessageData(String subject, int messageFlags, int priority, String fromAddress, String replyToAddress, int size, String messageId, String mimeString, String body, Date sentDate, Date receivedDate, String headers, MessageRecipientData[] to, MessageRecipientData[] cc, MessageRecipientData[] bcc, Attachment[] attachments){
		this.subject = subject;
		this.messageFlags = messageFlags;
		this.priority = (byte) priority;
		this.srcUserIDCode = -1;
		this.from = fromAddress != null ? new MessageRecipientData[]{new MessageRecipientData(5, 0, 0, fromAddress)} : null;
		this.replyTo = replyToAddress != null && replyToAddress.length() > 0 ? new MessageRecipientData[]{new MessageRecipientData(5, 0, 0, replyToAddress)} : null;
		this.messageId = messageId;
		this.mimeString = mimeString;
		this.messageBody = body;
		this.messageHeaders = headers;
		this.sentDate = sentDate;
		this.receivedDate = receivedDate;
		this.recipients = join(join(to, cc), bcc);
		this.attachments = attachments;
	}

	private static MessageRecipientData[] join(MessageRecipientData[] a, MessageRecipientData[] b){
		if(a == null || b == null){
			return a == null ? b : a;
		}
		MessageRecipientData[] all = new MessageRecipientData[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	public int getDBCode(){
		return DBCode;
	}

	public int getCmd(){
		return cmd;
	}

	/** A request (contact, appointment, ...) rather than a message: command 100 and above. */
	public boolean isCommandMessage(){
		return cmd >= 100;
	}

	public boolean isServerMessage(){
		return (extendedFlags & SERVER_MESSAGE) != 0;
	}

	public int getMessageFlags(){
		return messageFlags;
	}

	public void setMessageFlags(int messageFlags){
		this.messageFlags = messageFlags;
	}

	public String getSubject(){
		return subject;
	}

	public int getPriority(){
		return priority;
	}

	public Date getSentDate(){
		return sentDate;
	}

	public Date getReceivedDate(){
		return receivedDate;
	}

	public int getSrcUserIDCode(){
		return srcUserIDCode;
	}

	public MessageRecipientData[] getFrom(){
		return from;
	}

	/** True when the sender is known. */
	public boolean isFromUserInfoSet(){
		return from != null && from.length > 0;
	}

	public void setRecipients(MessageRecipientData[] recipients){
		this.recipients = recipients;
	}

	public MessageRecipientData[] getReplyTo(){
		return replyTo;
	}

	public void setReplyTo(MessageRecipientData[] replyTo){
		this.replyTo = replyTo;
	}

	/** The first recipient's user code, or -1 when there is none. */
	public int getDestUserIDCode(){
		return recipients != null && recipients.length > 0 ? recipients[0].getUserCode() : -1;
	}

	public int getFolderCode(){
		return folderCode;
	}

	public void setFolderCode(int folderCode){
		this.folderCode = folderCode;
	}

	public String getMessageId(){
		return messageId;
	}

	public String getMimeString(){
		return mimeString;
	}

	public void setMimeString(String mimeString){
		this.mimeString = mimeString;
	}

	public Attachment[] getFileAttachments(){
		return attachments;
	}

	public void setFileAttachments(Attachment[] attachments){
		this.attachments = attachments;
	}

	/** Sets the body; a cached body is only softly held and may be read again later. */
	public void setMessageString(String text, boolean cached){
		messageBody = cached && text != null ? new SoftReference(text) : text;
	}

	public void setMessageHeaders(String headers, boolean cached){
		messageHeaders = cached && headers != null ? new SoftReference(headers) : headers;
	}

	/** True when the body (or, with headers set, the headers) is not loaded. */
	public boolean isContentMissing(int part, boolean headers){
		Object content = headers ? messageHeaders : messageBody;
		return content == null || content instanceof SoftReference && ((SoftReference) content).get() == null;
	}

	/** The kind of the folder the message is in (0 inbox, 1 outbox, 2 sent, 3 drafts, 4 templates, 5 trash). */
	public abstract int getFolderKind();

	/** True when the message is marked as junk (extended bit 8192). */
	public boolean isJunk(){
		return (extendedFlags & 8192) != 0;
	}

	/** Junk marking applies to mails from outside senders. */
	public boolean isJunkDetectionSupported(){
		return srcUserIDCode == -1;
	}

	/** True while the recipients are not read. */
	public boolean needsRecipients(){
		return recipients == null;
	}

	/** A request (contact, appointment, ...) that waits for an answer. */
	public boolean isPending(){
		return isCommandMessage();
	}

	public boolean isEncrypted(){
		return (messageFlags & 0x200) > 0;
	}

	/** True when the message has no copy on a mail server. */
	public boolean isLocalOnly(){
		return uid == null;
	}

	public boolean isSent(){
		return getFolderKind() == 2;
	}

	public boolean isLoading(){
		return loading;
	}

	/** Saving this message replaces the message with the given code (a draft or template). */
	public void setOriginalCode(int code){
		DBCode = code;
	}

	/** Sets the sender to an e-mail address. */
	public void setFromAddress(String address){
		from = new MessageRecipientData[]{new MessageRecipientData(5, 0, 0, address)};
	}

	/** The sender's name as the message states it. */
	public String getHandle(){
		return isFromUserInfoSet() ? from[0].toString() : "";
	}
}

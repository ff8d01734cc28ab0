/*
 * Holds the fields of one message and hands them to a Contact: the constructor only stores its
 * arguments, and writeRecord copies them into the Contact's details.
 */
package app.im;

import app.messenger.Contact;

public class MessageRecord {
	int folderId;
	int accountId;
	int messageId;
	String subject;
	String sender;
	String recipient;
	String cc;
	String bcc;
	String date;
	String size;
	String flags;
	String label;
	String tag;
	String mimeType;
	String body;
	int priority;
	int state;
	
	/**
	 * The arguments come in a different order from the fields: priority comes before mimeType and
	 * body, and toList, ccList and bccList fill recipient, cc and bcc.
	 */
	MessageRecord(
		int folderCode, 
		int accountCode,
		int messageCode, 
		String subject,
		String sender,
		String toList,
		String ccList,
		String bccList,
		String date,
		String size, 
		String flags, 
		String label,
		String tag,
		int priority,
		String mimeType,
		String body,
		int state 
	){
		this.folderId = folderCode;
		this.accountId= accountCode;
		this.messageId=messageCode;
		this.subject = subject;
		this.sender = sender;
		this.recipient=toList;
		this.cc=ccList;
		this.bcc=bccList;
		this.date = date;
		this.size = size;
		this.flags= flags;
		this.label=label;
		this.tag = tag;
		this.mimeType=mimeType;
		this.body=body;
		this.priority=priority;
		this.state=state;
	}
	
	public int getFolderId() {
		return folderId;
	}

	public void writeRecord(Contact record, int count) {
		// Sender and recipient reach the Contact only through this name, which is built from cc,
		// sender and recipient.
		String name = resources.LocaleBundles.formatName(cc,sender,recipient);
		record.updateDetails(messageId,subject,name,cc,bcc,date,size,flags,label,tag,priority,mimeType,body,count);
	}
}

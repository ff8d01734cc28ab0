package com.uvc.mail;

import com.uvc.data.GroupFolderData;

import java.util.ArrayList;

import javax.mail.Folder;
import javax.mail.Store;
import javax.mail.Transport;

/**
 * An open connection to a mail server of an account: the store (POP3 or IMAP) with its open
 * folder, or an SMTP transport; and the counts of the receive that runs over it.
 */
public class MailConnection {

	final EmailAccount account;
	final String protocol;
	Store store;
	Transport transport;
	Folder folder;
	/** The folder the connection was opened for; null is the inbox. */
	final GroupFolderData folderData;
	int messageCount;
	int currentIndex;
	int messageNumber;
	int removedCount;
	int resultCode;
	final ArrayList errors = new ArrayList();
	final ArrayList serverUids = new ArrayList();

	MailConnection(EmailAccount account, String protocol, GroupFolderData folderData){
		this.account = account;
		this.protocol = protocol;
		this.folderData = folderData;
	}

	public EmailAccount getAccount(){
		return account;
	}

	/** The number of messages in the open folder. */
	public int getMessageCount(){
		return messageCount;
	}

	/** How many messages of the open folder were read so far. */
	public int getCurrentIndex(){
		return currentIndex;
	}

	/** The number (1 = first) in the folder of the last message read. */
	public int getMessageNumber(){
		return messageNumber;
	}

	/** How many messages were removed from the server during this connection. */
	public int getRemovedCount(){
		return removedCount;
	}

	/** 0, or the code of the failure of the last operation. */
	public int getResultCode(){
		return resultCode;
	}

	/** Lines "uid<UID END>error" of the messages that could not be read. */
	public ArrayList getErrors(){
		return errors;
	}

	/** The UIDs (as strings) of the messages in the open folder on the server. */
	public ArrayList getServerUids(){
		return serverUids;
	}
}

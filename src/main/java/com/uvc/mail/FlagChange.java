package com.uvc.mail;

import java.util.Date;

/**
 * A flag change of a message made here while its IMAP folder was not reachable, kept until the
 * server has it.
 */
public class FlagChange {

	/** The message's UID on the server. */
	public String uid;
	public Date date;
	public int messageCode;
	public int flags;

	public FlagChange(String uid, Date date, int messageCode, int flags){
		this.uid = uid;
		this.date = date;
		this.messageCode = messageCode;
		this.flags = flags;
	}
}

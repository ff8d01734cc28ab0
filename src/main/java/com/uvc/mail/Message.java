package com.uvc.mail;

/**
 * A message that the mail layer builds from a fetched mail (through a MessageFactory).
 */
public interface Message {

	public String getSubject();

	/** The body (part 0). */
	public String getMessageString(int part);
}

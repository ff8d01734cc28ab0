package com.uvc.services;

/**
 * A message received over the messenger's realtime channel.
 */
public interface MessengerMessageInterface {

	public int getCmd();

	public int getChannelID();

	public int getChannelUserID();

	public int getSrcUserIDCode();

	/** The sender's handle (screen name). */
	public String getHandle();

	/** The protocol version of the sender, such as 300. */
	public int getMessageVersion();

	/** True when the message is a command request rather than a chat line. */
	public boolean isMessageCmdRequest();
}

package com.uvc.mail;

/**
 * Told by an IMAP folder kept open in IDLE (MailClient.startIdle) when messages arrive in it or
 * leave it.
 */
public interface SyncCallback {

	/** messageCount new messages arrived. */
	public void onMessagesReceived(int messageCount);

	/**
	 * The message with uid was removed (removedFromServer: expunged on the server).
	 */
	public void removeMessage(long uid, boolean removedFromServer, boolean allFolders, boolean latestFirst);
}

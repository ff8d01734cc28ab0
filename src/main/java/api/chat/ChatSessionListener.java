package api.chat;

import common.transfer.TransferStatus;

import java.io.File;

/**
 * One file transfer of a chat session: its key, the file's path and size, and the task moving
 * the bytes. Its text is the transfer key, which the peers name it by.
 */
public class ChatSessionListener {

	private final String sessionId;
	private final String path;
	private final long size;
	private String recipient;
	private TransferStatus attachment;
	private boolean outgoing;

	/**
	 * type and flags are kept by the subclasses; sessionId is the transfer's key, path the file
	 * and size its length.
	 */
	public ChatSessionListener(int type, int flags, String sessionId, String path, long size) {
		this.sessionId = sessionId;
		this.path = path;
		this.size = size;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getTransferKey() {
		return sessionId;
	}

	public String getFilePath() {
		return path;
	}

	public long getFileSize() {
		return size;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	/** The task moving the bytes, once one runs. */
	public TransferStatus getAttachment() {
		return attachment;
	}

	public void setAttachment(TransferStatus attachment) {
		this.attachment = attachment;
	}

	public TransferStatus getTask() {
		return attachment;
	}

	/** The transfer as its state is shown: this object. */
	public ChatSessionListener getTransferHandle() {
		return this;
	}

	/** 1 while the bytes move, 2 when done, 0 before. */
	public int getStatus() {
		if(attachment == null) {
			return 0;
		}
		return attachment.isFinished() ? 2 : 1;
	}

	public boolean isOutgoing() {
		return outgoing;
	}

	public void setOutgoing(boolean outgoing) {
		this.outgoing = outgoing;
	}

	/** The file on this computer: the one sent, or the one received into. */
	public File getFile() {
		return attachment != null && attachment.getFile() != null ? attachment.getFile() : new File(path);
	}

	public String toString() {
		return sessionId;
	}
}

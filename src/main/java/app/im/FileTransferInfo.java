/*
 * Extends TransferInfo with the state of one MSN file transfer: the local file, progress and
 * cancel flags, an output stream, and extra name fields.
 */
package app.im;

import app.filetransfer.TransferInfo;

import java.io.File;
import java.io.OutputStream;

class FileTransferInfo extends TransferInfo
{
	File		file;
	/**
	 * These fields are volatile so that the send loop's writes and a status object's reads and
	 * cancel requests are visible across threads.
	 */
	volatile long		bytesSent = 0;
	volatile boolean		cancelled = false;
	boolean		finished = false;
	OutputStream	output = null;
	int		pendingCount = 0;
	String		fileName2;
	String		remoteName;

	final MsnClient client;

	FileTransferInfo(MsnClient client, String fileName, String context, String from, long filesize, String fromEmail, String fromName, String fileName2, String remoteName)
	{
		super(0, 0, fileName, context, from, filesize, fromEmail, fromName);
		this.client = client;
		this.fileName2 = fileName2;
		this.remoteName = remoteName;
	}
}

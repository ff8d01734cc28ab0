/*
 * Presents a FileTransferInfo through the TransferStatus interface. Progress is read live from its
 * fields, and cancel sets the cancelled flag that the send loop checks before each chunk.
 */
package app.im;

import common.transfer.TransferStatus;

import com.uvc.services.P2PSocketFactoryInterface;

import java.io.File;
import java.util.Calendar;

class FileTransferStatus implements TransferStatus
{
	private Calendar startTime;
	private FileTransferInfo transfer;
	boolean stopped;

	final MsnClient client;

	FileTransferStatus(MsnClient client, FileTransferInfo transfer)
	{
		this.client = client;
		this.stopped = false;
		this.startTime = Calendar.getInstance();
		this.transfer = transfer;
	}

	public Calendar getStartTime()
	{
		return startTime;
	}

	public File getFile()
	{
		return transfer.file;
	}

	public void cancel()
	{
		transfer.cancelled = true;
	}

	public long getBytesSent()
	{
		return transfer.bytesSent;
	}

	public int getProgress()
	{
		// Returns -1 once the transfer is stopped or cancelled. Otherwise it returns the truncated
		// percentage sent, for example 600 of 1,200 bytes gives 50, and 1,199 of 1,200 gives 99.
		if (!stopped && !transfer.cancelled)
		{
			return (int) ((double) transfer.bytesSent / transfer.getFileSize() * 100.0);
		}
		return -1;
	}

	public boolean isFinished()
	{
		return transfer.finished;
	}

	public P2PSocketFactoryInterface getSocketFactory()
	{
		return null;
	}

	public int getRetryLimit()
	{
		return 0;
	}
}

/*
 * Runs a download on a daemon thread of its own. setRange sets the resume offset before start, and
 * run then connects, streams and ends the transfer. Other threads watch it through getProgress,
 * getBytesSent and isFinished, or stop it with cancel, through the volatile fields. Whatever
 * happens in run, the transfer is removed from the chat line and one notice follows.
 */
package client.transfer;

import com.uvc.services.P2PSocketFactoryInterface;
import com.uvc.utils.UVCLogger;

import app.filetransfer.TransferInfo;
import app.im.AbstractIMClient;
import app.im.ChatGroup;
import common.transfer.TransferStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Receives a file offered in a chat line: connects to the sender's "host:port/nonce", names the
 * nonce and the first byte wanted, and writes what comes into the target file. Ends with notice
 * 26 (done) or 27 (failed) to the chat line.
 */
public class FileReceiveTask implements TransferStatus, Runnable {

	private final ChatGroup service;
	private final TransferInfo transfer;
	private final P2PSocketFactoryInterface factory;
	private final File target;
	private final String address;
	private final Calendar startTime = Calendar.getInstance();
	private long offset;
	private volatile long bytesReceived;
	private volatile boolean finished;
	private volatile boolean stopped;
	private volatile Socket socket;

	public FileReceiveTask(ChatGroup service, TransferInfo transfer, P2PSocketFactoryInterface factory, File target, String userId, String address, int chunkSize, boolean proxied) {
		this.service = service;
		this.transfer = transfer;
		this.factory = factory;
		this.target = target;
		this.address = address;
		// Marks the transfer as incoming and ties this task to it.
		transfer.setOutgoing(false);
		transfer.setAttachment(this);
	}

	/** Resumes at offset: the first offset bytes are already in the target file. */
	public void setRange(int chatId, long offset) {
		this.offset = offset;
	}

	/** True when the target file holds the bytes before the resume offset. */
	public boolean isReady() {
		return target.exists() && target.length() >= offset;
	}

	public void start() {
		Thread thread = new Thread(this, "FileReceive");
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		try {
			// The port lies between the last colon before the last slash and that slash:
			// "host:4000/ab12" gives host, port 4000 and nonce "ab12".
			int slash = address.lastIndexOf('/');
			int colon = address.lastIndexOf(':', slash);
			socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1, slash)));
			try(Socket link = socket) {
				OutputStream request = link.getOutputStream();
				// Two lines, the nonce and then the offset, in the order the sender reads them.
				request.write((address.substring(slash + 1) + "\n" + offset + "\n").getBytes(StandardCharsets.UTF_8));
				request.flush();
				InputStream in = link.getInputStream();
				// Appends when resuming, so the first offset bytes stay; offset 0 starts the file
				// anew.
				try(OutputStream out = new FileOutputStream(target, offset > 0)) {
					byte[] buffer = new byte[32768];
					int read;
					// Counting from offset makes the progress cover the whole file, not only this
					// run.
					bytesReceived = offset;
					while(!stopped && (read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
						bytesReceived += read;
					}
				}
			}
			// Done only when not cancelled and at least the offered length came in; an exception
			// leaves finished false, so notice 27 follows.
			finished = !stopped && bytesReceived >= transfer.getFileSize();
		} catch(Exception e) {
			UVCLogger.logException(e, "FileReceiveTask: " + e, false);
		}
		service.removeTransfer(transfer);
		service.notifyTransfer(finished ? AbstractIMClient.EVENT_FILE_COMPLETED : AbstractIMClient.EVENT_FILE_FAILED, transfer);
	}

	public Calendar getStartTime() {
		return startTime;
	}

	public File getFile() {
		return target;
	}

	public void cancel() {
		stopped = true;
		// Closing the socket ends a blocked read, so run leaves its loop.
		try {
			if(socket != null) {
				socket.close();
			}
		} catch(Exception e) {
		}
	}

	public long getBytesSent() {
		return bytesReceived;
	}

	public int getProgress() {
		if(stopped) {
			return -1;
		}
		// An unknown size gives 0; 512 of 2048 bytes gives 25, computed in long.
		return transfer.getFileSize() <= 0 ? 0 : (int) (bytesReceived * 100 / transfer.getFileSize());
	}

	public boolean isFinished() {
		return finished;
	}

	public P2PSocketFactoryInterface getSocketFactory() {
		return factory;
	}

	public int getRetryLimit() {
		return 0;
	}
}

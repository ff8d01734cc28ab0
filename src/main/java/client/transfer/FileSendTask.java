package client.transfer;

import com.uvc.services.P2PSocketFactoryInterface;
import com.uvc.utils.UVCLogger;

import app.filetransfer.TransferInfo;
import app.im.AbstractIMClient;
import app.im.ChatGroup;
import common.transfer.TransferStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Calendar;

/**
 * Sends a file to the other side of a chat line: listens on a port of its own, then the receiver
 * (told the port and the nonce by the download request) connects, names the nonce and gets the
 * bytes. Ends with notice 26 (done) or 27 (failed) to the chat line.
 */
public class FileSendTask implements TransferStatus, Runnable {

	private final ChatGroup service;
	private final TransferInfo transfer;
	private final P2PSocketFactoryInterface factory;
	private final File file;
	private final int chunkSize;
	private final String nonce = Long.toHexString(new SecureRandom().nextLong());
	private final Calendar startTime = Calendar.getInstance();
	private ServerSocket serverSocket;
	private Runnable completion;
	private volatile long bytesSent;
	private volatile boolean finished;
	private volatile boolean stopped;

	/**
	 * destUser is the receiver's code and address its peer address (the P2P and proxy ways are
	 * not taken here: the receiver connects to this computer directly).
	 */
	public FileSendTask(ChatGroup service, TransferInfo transfer, P2PSocketFactoryInterface factory, File file, String destUser, String address, int chunkSize, boolean proxied) {
		this.service = service;
		this.transfer = transfer;
		this.factory = factory;
		this.file = file;
		this.chunkSize = chunkSize > 0 ? chunkSize : 32768;
		transfer.setRecipient(destUser);
		transfer.setOutgoing(true);
		transfer.setAttachment(this);
	}

	/** The chat line and first byte; a sender always sends the whole file. */
	public void setRange(int chatId, int offset) {
	}

	/** Runs completion once the port is open (with wait set), so the request can name it. */
	public void setCompletion(boolean wait, Runnable completion) {
		this.completion = completion;
	}

	/** The port the receiver connects to. */
	public int getKey() {
		return serverSocket == null ? 0 : serverSocket.getLocalPort();
	}

	/** The word the receiver has to name. */
	public String getNonce() {
		return nonce;
	}

	public void start() {
		try {
			serverSocket = new ServerSocket(0);
			serverSocket.setSoTimeout(120000);
		} catch(Exception e) {
			UVCLogger.logException(e, "FileSendTask: " + e, false);
			stopped = true;
			service.notifyTransfer(AbstractIMClient.EVENT_FILE_FAILED, transfer);
			return;
		}
		Thread thread = new Thread(this, "FileSend");
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		if(completion != null) {
			completion.run();
		}
		try(ServerSocket listener = serverSocket; Socket socket = listener.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			if(!nonce.equals(in.readLine())) {
				throw new java.io.IOException("The receiver named a wrong nonce.");
			}
			long offset = Long.parseLong(in.readLine());
			OutputStream out = socket.getOutputStream();
			try(InputStream data = new FileInputStream(file)) {
				data.skip(offset);
				byte[] buffer = new byte[chunkSize];
				int read;
				bytesSent = offset;
				while(!stopped && (read = data.read(buffer)) > 0) {
					out.write(buffer, 0, read);
					bytesSent += read;
				}
			}
			out.flush();
			socket.shutdownOutput();
			finished = !stopped;
		} catch(Exception e) {
			UVCLogger.logException(e, "FileSendTask: " + e, false);
		}
		service.removeTransfer(transfer);
		service.notifyTransfer(finished ? AbstractIMClient.EVENT_FILE_COMPLETED : AbstractIMClient.EVENT_FILE_FAILED, transfer);
	}

	public Calendar getStartTime() {
		return startTime;
	}

	public File getFile() {
		return file;
	}

	public void cancel() {
		stopped = true;
		try {
			if(serverSocket != null) {
				serverSocket.close();
			}
		} catch(Exception e) {
		}
	}

	public long getBytesSent() {
		return bytesSent;
	}

	public int getProgress() {
		if(stopped) {
			return -1;
		}
		return file.length() == 0 ? 100 : (int) (bytesSent * 100 / file.length());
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

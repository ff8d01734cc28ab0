package common.transfer;

import com.uvc.services.P2PSocketFactoryInterface;

import java.io.File;
import java.util.Calendar;

/**
 * The state of a running file transfer, as the progress display reads it.
 */
public interface TransferStatus {

	public Calendar getStartTime();

	public File getFile();

	/** Stops the transfer. */
	public void cancel();

	public long getBytesSent();

	/** Percent done, or -1 once stopped. */
	public int getProgress();

	public boolean isFinished();

	public P2PSocketFactoryInterface getSocketFactory();

	public int getRetryLimit();
}

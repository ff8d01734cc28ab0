package progress.core;

import java.awt.Frame;

/**
 * Work in progress that the user can stop; a broadcast receive also shows how it is doing.
 */
public interface Cancellable {

	public void cancel();

	/** Shows message in the progress dialog over frame, or hides the dialog. */
	public void notifyFrame(Frame frame, boolean hide, String message);

	/** True while the progress dialog shows. */
	public boolean isConnected();
}

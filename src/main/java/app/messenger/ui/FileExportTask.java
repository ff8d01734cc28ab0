/*
 * Writes each prepared temp file from the transferable's message at the same index, then marks the
 * callback done so the waiting prepareDragFiles can return.
 */
package app.messenger.ui;

import com.uvc.CompletionCallback;

import java.io.File;
import java.util.ArrayList;

class FileExportTask implements Runnable {
	final CompletionCallback callback;
	final FileDragTransferable transfer;

	FileExportTask(FileDragTransferable transfer, CompletionCallback callback) {
		this.transfer = transfer;
		this.callback = callback;
	}

	public void run() {
		int i = 0;
		for (File f : (ArrayList<File>) transfer.files) {
			MessageController.exportMessageTo(transfer.owner, f, transfer.messages[i++]);
		}
		callback.setDone(true);

	}
}

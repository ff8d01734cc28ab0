package app.messenger.ui;

import com.uvc.CompletionCallback;
import com.uvc.core.AbstractApplication;
import com.uvc.gui.dnd.DragTransferBase;
import com.uvc.utils.FileUtils;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.UVCLogger;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JTable;

/**
 * Purpose:  Implements import and export transfer operations.
 */
class FileDragTransferable extends DragTransferBase {
	/**
	 * filesReady is true only after the file list is built and before the messages are written to
	 * it.
	 */
	MessageData messages[];
	JTable table;
	ArrayList files;
	boolean filesReady;
	MessageController owner;

	FileDragTransferable(AbstractApplication application, MessageController owner, JTable table, MessageData[] messages) {
		super(application);
		files = null;
		filesReady = false;
		this.owner = owner;
		this.table = table;
		this.messages = messages;
	}


	/**
	 *  Notification that drag drop is finished, begin the
	 *  dragging of files if necessary.
	 *
	 *@param  dsde  drag source event
	 */
    @Override
	public void dragDropEnd(DragSourceDropEvent dsde) {
		super.dragDropEnd(dsde);
		finishDrag();
	}


	/**
	 *  Start dragging the exported files only after the drop has occurred.
	 */
	void finishDrag() {
		// A drag of files starts only once the files have been written; a list still awaiting
		// export is skipped.
		if (files != null && !filesReady) {
			startDrag((File[]) files.toArray(new File[files.size()]));
		}
	}


	/**
	 *  Intercepts drag exit.  Prepare for exporting messages once the stub has
	 *  been created.
	 *
	 *@param  dse  drag source event
	 */
    @Override
	public void dragExit(DragSourceEvent dse) {
		// Export happens when the drag leaves, before the base class handles the exit.
		prepareDragFiles();
		super.dragExit(dse);
	}


	/**
	 *  Method exports the messages to files so that they may be passed to
	 *  other programs.
	 */
	void prepareDragFiles() {
		// Runs at most once per file list, because filesReady is cleared before the export starts.
		if (files == null || files.isEmpty() || !filesReady) {
			return;
		}
		filesReady = false;
		UVCLogger.log("Creating file for Stub");
		CompletionCallback lock = new CompletionCallback();
		application.getThreadPool().invokeInBackground(
				new FileExportTask(this, lock));
		// Waits up to 1000 for the export; a slower export keeps running in the background.
		lock.waitFor(1000);
	}


	/**
	 *  Generate the next temporary message file based on the subject
	 *
	 *@param  msg  message to write to file
	 *@param  dir  optional directory name
	 *@return      File handle to a temporary file
	 */
	private File buildTempFile(MessageData msg, String dir) {
		if (dir == null) {
            dir = FileUtils.getTempDirectory();
        }
		// An empty or unconvertible subject falls back to a fixed name.
		String fname = FileUtils.toFileName(msg.getSubject());
		if (fname == null || fname.length() == 0) {
            fname = "Nimbus";
        }
		return FileUtils.createFile(dir, fname + ".eml", true);
	}


	/**
	 *  Method is used by drag and drop system to figure out what data is
	 *  in this transferrable.  DataFlavor represents data flavor to
	 *  check for.  Returns some data matching the flavor.
	 *
	 *@param  df  the data flavor to check against
	 *@return     the data matching that flavor
	 */
    @Override
	public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException {

		if (df.equals(MessageController.MESSAGE_FLAVOR)) {
            return this;
        } else if (df.equals(DataFlavor.javaFileListFlavor)) {
            // Only make temp files if we require them.
            if (files == null) {
                files = new ArrayList();
                int limit = messages.length;
                String dir = FileUtils.getTempDirectory();

                // Only allow up to 5 at a time.
                if (limit > 5 && SystemUtils.isWindows()) {
                    limit = 5;
                }

                for (int i = 0; i < limit; i++) {
                    File file = buildTempFile(messages[i], dir);
                    files.add(file);
                }
                filesReady = true;

                // Prepare the drag files right away, except on Windows,
                // where this is done when the drag exits.
                if (!SystemUtils.isWindows()) {
                    prepareDragFiles();
                }
            }
            return files;

        } else {
            throw new UnsupportedFlavorException(df);
        }
	}


	/**
	 *  Determine if the flavor is supported in the given data transfer
	 *  operation.
	 *
	 *@param  df  data flavor
	 *@return     true if the data flavor supported
	 */
    @Override
	public boolean isDataFlavorSupported(DataFlavor df) {
		return (df.equals(MessageController.MESSAGE_FLAVOR)
				|| df.equals(DataFlavor.javaFileListFlavor));
	}


	/**
	 *  Get the supported data transfer flavors.
	 *
	 *@return    dataflavor array of supported flavors
	 */
    @Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[]{DataFlavor.javaFileListFlavor, MessageController.MESSAGE_FLAVOR};
	}
}

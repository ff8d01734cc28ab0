/*
 * Turns UI events into background message operations: onProgress starts a MessageOperationTask for
 * the given mode when progress is 0 or 100, and actionPerformed exports the first message once an
 * export file chooser is approved. The constructors fill messages, folder or both, depending on
 * the operation.
 */
package app.messenger.ui;

import com.uvc.gui.FileChooser;
import com.uvc.gui.ProgressListener;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

class MessageActionHandler implements ProgressListener, ActionListener {

	MessageData messages[];
	FolderNode folder;
	int mode;
	/**
	 * active gates the undo edit added after a move; moved records that a single-message move
	 * already selected its row, which skips the wait cursor and lets a failed move put the row
	 * back.
	 */
	boolean active, moved;
	/**
	 * Only the first constructor sets mode, so handlers built by the others keep mode 0.
	 */
	static final int ACTION_EXPORT = 1, ACTION_MOVE = 10, ACTION_DELETE = 20, ACTION_REFRESH = 25, PROGRESS_DONE = 100;
	final MessageController owner;

	MessageActionHandler(MessageController owner, int mode, MessageData msgs[]) {
		this.owner = owner;
		this.active = true;
		this.moved = false;
		this.mode = mode;
		this.messages = msgs;
	}

	MessageActionHandler(MessageController owner, FolderNode f) {
		this.owner = owner;
		active = true;
		moved = false;
		this.folder = f;
	}

	MessageActionHandler(MessageController owner, FolderNode f, MessageData msgs[]) {
		this.owner = owner;
		active = true;
		moved = false;
		this.folder = f;
		this.messages = msgs;
	}


	/**
	 *  Start the background task once the operation is ready
	 *
	 *@param  mode      mode
	 *@param  progress  progress
	 */
	public void onProgress(int mode, int progress) {
		if (progress == 0 || progress == PROGRESS_DONE) {
			// A single message moved within the current folder is reselected at its table index;
			// if it isn't found, nothing is selected and moved stays false.
			if (mode == ACTION_MOVE && folder == owner.currentFolder && (messages.length == 1)) {
				int index = MessageController.indexOfMessage(owner.tableModel.getRows(), messages[0]);
				if (index != -1) {
					MessageController.selectRow(owner, index);
					moved = true;
				}
			}
			if (!moved) {
                owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
			owner.application.getThreadPool().invokeInBackground(new MessageOperationTask(this, mode));
		}
	}


	/**
	 *  Purpose: Intercept the approve selection from the file selection dialog
	 *  used by "export"
	 *
	 *@param  evt  action event of the dialog
	 */
	public void actionPerformed(ActionEvent evt) {
		if (evt.getActionCommand().equals("ApproveSelection")) {
			FileChooser chooser = (FileChooser) evt.getSource();
			if (mode == ACTION_EXPORT) {
				java.io.File file = chooser.getSelectedFile();
				// A name with no dot gets ".eml" appended, so "notes" becomes "notes.eml" while
				// "notes.txt" is kept.
				if (file.getName().indexOf('.') == -1) {
                    file = new java.io.File(file.getPath() + ".eml");
                }
				MessageController.exportMessageTo(owner, file, messages[0]);
			}
		}
	}
}

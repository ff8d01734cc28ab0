/*
 * Lets files be dropped onto a chat line. Drags that carry no file list are refused, and a drop
 * stores the files on the panel and sends the send-file marker through it, as the send-file
 * command does.
 */
package app.chat;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

/**
 * ChatLinePanel inner: files dropped on the chat line are offered to the other side, as the
 * "send file" command does.
 */
class DropListener extends DropTargetAdapter {

	final ChatLinePanel panel;

	DropListener(ChatLinePanel panel) {
		this.panel = panel;
	}

	public void dragEnter(DropTargetDragEvent event) {
		if(!event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			event.rejectDrag();
		}
	}

	public void drop(DropTargetDropEvent event) {
		if(!event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			event.rejectDrop();
			return;
		}
		try {
			event.acceptDrop(DnDConstants.ACTION_COPY);
			List files = (List) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			// This must be set before sendText, because the marker is handled by reading the files
			// from panel.dropFiles.
			panel.dropFiles = (File[]) files.toArray(new File[files.size()]);
			panel.sendText("UVCSendFileCommand");
			event.dropComplete(true);
		} catch(Exception e) {
			// A failure while reading the file list or while sending reports the drop as failed to
			// the drag source.
			event.dropComplete(false);
		}
	}
}

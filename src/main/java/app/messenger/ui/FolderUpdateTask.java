/*
 * Runs a folder's follow-up load. For more than 500 items it loads message extras only for the
 * pending items; otherwise it fetches recipients for all items. It then marks the folder loaded,
 * and also updated unless markRead is set, and signals the callback as done.
 */
package app.messenger.ui;

import com.uvc.CompletionCallback;

import java.util.ArrayList;

class FolderUpdateTask implements Runnable {
	final MessageTableModel2 loader;
	final ArrayList items;
	final boolean markRead;
	final CompletionCallback callback;
	final ArrayList pendingItems;
	final FolderNode folder;

	FolderUpdateTask(MessageTableModel2 model, ArrayList itemList,
			FolderNode folderInfo, ArrayList pendingList, boolean read, CompletionCallback completionCallback) {
		loader = model;
		items = itemList;
		folder = folderInfo;
		pendingItems = pendingList;
		markRead = read;
		callback = completionCallback;
	}
	public void run() {
		if (items.size() > 500) {
			loader.loadMessageExtras(folder.getFolderData(), pendingItems);
		} else {
			loader.fetchRecipients(folder.getFolderData(), items);
		}
		folder.loaded = true;
		if (!markRead) {
			folder.updated = true;
		}
		callback.setDone(true);
	}
}

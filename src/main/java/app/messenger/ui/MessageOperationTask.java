/*
 * Runs one folder or message operation off the event thread in run, then finishes it in
 * runSwingUpdate; the two share success, moved, pendingMessages and resultList. Refresh either
 * re-sends an IMAP folder's messages as a move through a new handler or updates the user's folder;
 * delete saves filter links or removes a folder; move sends approval requests, waits for bodies of
 * other users' messages, then moves. runSwingUpdate reloads views, records an undo edit or
 * restores a row, then clears the wait cursor unless a failed move restored its row.
 */
package app.messenger.ui;

import com.uvc.CompletionCallback;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.BackgroundTask;
import com.uvc.ui.Dialogs;
import com.uvc.mail.EmailAccount;
import com.uvc.utils.LocaleUtils;
import core.FilterRuleStore;
import client.query.GroupFolderQuery;
import shared.data.FilterQuery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Purpose: Background task used for refreshing folders, moving and deleting messages
 */
class MessageOperationTask implements BackgroundTask {

	final int action;
	final MessageActionHandler request;
	/**
	 * Stays false on early exits, such as the IMAP refresh path or a folder that cannot be
	 * deleted.
	 */
	boolean success;
	/**
	 * Unlike request.moved, this holds isMoveAllowed for the target folder and decides between
	 * approval requests and body preloading.
	 */
	boolean moved;
	/**
	 * Filled by moveMessages; a move counts as a success if this list or resultList is non-empty.
	 */
	ArrayList pendingMessages;
	List resultList;

	/**
	 * Purpose: Constructor
	 *
	 * @param	action	action to perform
	 */
	MessageOperationTask(MessageActionHandler parent, int action) {
		this.request = parent;
		this.action = action;
		this.success = false;
		this.moved = false;
		pendingMessages = new ArrayList();
		resultList = null;
	}


	/**
	 *  Background part of the operation
	 */
	public void run() {
		if (this.action == MessageActionHandler.ACTION_REFRESH) {
			// IMAP folders are refreshed by starting a move of all their rows through a fresh
			// handler; this task then returns with success false, so its own runSwingUpdate does
			// nothing for the refresh.
			if (request.folder.getFolderData().isIMAPFolder()) {
				List rows = request.folder.getItems();
				if (rows == null) {
                    rows = request.owner.tableModel.getMessagesForFolder(request.folder, null, false, false);
                }
				if (rows == null) {
                    return;
                }
				MessageData[] arr = new MessageData[rows.size()];
				int i = 0;
				for (Iterator it = rows.iterator(); it.hasNext();) {
					MessageRowStyle r = (MessageRowStyle) it.next();
					arr[i++] = r.message;
				}
				(new MessageActionHandler(request.owner, request.folder, arr)).onProgress(MessageActionHandler.ACTION_MOVE, MessageActionHandler.PROGRESS_DONE);
				return;
			} else {
				int userId = request.owner.connection.getUserIDCode();
				// For other folders, the folder found for the current user id is updated, and
				// success decides whether runSwingUpdate reloads the view.
				success = request.owner.folderStore.updateFolder(request.owner.folderStore.findFolder(userId), true);
			}
		} else if (this.action == MessageActionHandler.ACTION_DELETE) {
                        // A folder with filter links saves those rules through a remote procedure,
                        // closes it, refreshes the filter query and reloads the folder store;
                        // success is not set, and the delete branch of runSwingUpdate doesn't read
                        // it.
                        if (request.folder.folderLinks != null) {
                            RemoteProcedureInterface proc = request.owner.connection.getRemoteProcedure("GV_Filters_470", 10, null);
                            FilterRuleStore.save(request.folder.folderLinks, request.owner.connection.getUserIDCode(), proc);
                            proc.close();
                            FilterQuery.refresh(request.owner.connection, request.owner.connection.getUserIDCode());
                            request.owner.folderStore.reload();
                        } else if (request.folder.getFolderData().isIMAPFolder()) {
                            EmailAccount account = MessageController.accountFor(request.owner.application, request.folder.getFolderData());
                            // An IMAP folder the account reports as undeletable only shows an
                            // error; with no account found, removal is attempted anyway.
                            if (account != null && !request.owner.imapFolders.isDeletable(account, request.folder.getFolderData())) {
                                Dialogs.showMessage(request.owner, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "FailedToDeleteIMAPFolder"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
                            } else {
                                success = GroupFolderQuery.removeFolder(request.owner.connection, request.folder.getFolderData(), true);
                            }
                        } else {
                            success = GroupFolderQuery.removeFolder(request.owner.connection, request.folder.getFolderData(), true);
                        }
		} else if (this.action == MessageActionHandler.ACTION_MOVE) {
                        moved = request.owner.isMoveAllowed(request.folder);
                        // Parallel to request.messages; a null entry means no body load was
                        // started for that index.
                        CompletionCallback callbacks[] = new CompletionCallback[request.messages.length];
			for (int i = 0; i < request.messages.length; i++) {
                            if (request.messages[i] != null) {
                                if (!moved
                                        && request.messages[i].getDBCode() != 0
                                        && request.messages[i].isPending()
                                        && (request.messages[i].statusFlags & 0x30) == 0) {
                                    // Only when moving isn't allowed: a saved, pending message
                                    // with neither 0x30 status bit set gets an approval request.
                                    MessageDetailPane.sendApprovalRequest(request.owner.connection, request.messages[i], true);
                                }
                                if (moved && request.messages[i].isFromOtherUser()) {
                                    final int index = i;
                                    callbacks[index] = new CompletionCallback();
                                    // index is captured as final so the task loads and signals
                                    // exactly its own message.
                                    request.owner.application.getThreadPool().invokeInBackground(new SingleMessageTask(this, index, callbacks));
                                }
                            }
			}
			for (int i = 0; i < callbacks.length; i++) {
                            if (callbacks[i] != null) {
                                // Waits are taken in index order, each capped at 45000 ms, so all
                                // body loads start before any wait begins.
                                callbacks[i].waitFor(45000);
                            }
                        }

			resultList = request.owner.moveMessages(
                                request.owner.connection, request.messages, moved, pendingMessages);
			success = (resultList.size() > 0 || pendingMessages.size() > 0);
		}
	}


	/**
	 * Purpose: Finish the operation in the GUI
	 */
	public void runSwingUpdate() {
		// Refresh reloads only when the non-IMAP folder update succeeded.
		if (action == MessageActionHandler.ACTION_REFRESH) {
			if (success) {
                request.owner.reloadView();
            }
		} else if (action == MessageActionHandler.ACTION_DELETE) {
                        if (request.folder.folderLinks != null) {
                            // Deleting filter links marks the owner for refresh and triggers a
                            // normal screen refresh.
                            request.owner.needsRefresh = true;
                            request.owner.screenRefresher.refreshScreen(RefreshScreenInterface.RefreshType.NORMAL, null);
                        } else {
                            // beginUpdate and endUpdate bracket the preferred-folder refresh on
                            // the folder store.
                            request.owner.folderStore.beginUpdate();
                            request.owner.refreshScreen(RefreshScreenInterface.RefreshType.UPDATEPREFFOLDERS, null);
                            request.owner.folderStore.endUpdate();
                        }
		} else if (!success) {
			// A failed move of a row that was reselected appends the first message back as the
			// last row and fires an insert for that single index, returning before the cursor is
			// cleared.
			if (request.moved && (request.messages[0] != null)) {
				request.owner.tableModel.getRows().add(new MessageRowStyle(request.messages[0], null));
				request.owner.tableModel.fireTableRowsInserted(request.owner.tableModel.getRows().size()-1, request.owner.tableModel.getRows().size()-1);
				return;
			}
		} else if (resultList.size() > 0) {
			// request.messages is replaced by the messages actually moved, so the undo edit and
			// the view update cover only those.
			request.messages = (MessageData[]) resultList.toArray(new MessageData[resultList.size()]);
			if (!moved && request.active) {
				request.owner.application.getUndoManager().addEdit(new MessageMoveEdit(request.owner, request.messages, request.folder, request.owner.targetNode, false, false, true));

			}
			MessageController.updateMessageViews(request.owner, request.folder, request.messages, moved);
		}
		request.owner.setCursor(null);
	}
}

/*
 * Moves or copies a batch of messages between folders as an undoable background task, and updates
 * the folder views afterwards. The constructor fixes the source and target and sets the busy
 * cursor. Then run calls execute, which splits the batch into two groups: messages in non-IMAP
 * folders, which get a database move or an append to IMAP through moveOnImap, and server-held
 * messages, which it handles one server folder at a time. Each step records its results in
 * processedMessages and skippedMessages. runSwingUpdate then removes skipped rows and passes
 * processed messages to applyToViews. undo and redo schedule fresh instances that are not
 * undoable.
 */
package app.messenger.ui;

import app.data.MessageQuery;
import com.uvc.mail.EmailAccount;
import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.BackgroundTask;
import com.uvc.gui.DialogUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.SwingUtilities;
import javax.swing.undo.AbstractUndoableEdit;

/**
 * Handles message move operations such as Move, Copy and Delete, for both local and IMAP folders,
 * including embedded attachments and removal of the message from all folders it is listed under.
 */
class MessageMoveEdit extends AbstractUndoableEdit implements BackgroundTask {

    /**
     * The batch to act on; entries may be null, and every loop skips null slots. runSwingUpdate
     * replaces it with the processed messages, so undo and redo act only on those.
     */
    private MessageData[] messages;
    private FolderNode sourceFolder;
    private FolderNode targetFolder;
    private boolean copy;
    /**
     * When true, runSwingUpdate resets the cursor to null.
     */
    private boolean busy = false;
    /**
     * Set when the constructor selected the single message's row in the table; if the operation
     * fails, runSwingUpdate appends that message back to the table.
     */
    private boolean insertedRow = false;
    /**
     * Account of the server folder group currently handled in execute; moveOnImap deletes source
     * copies on the server only when this is set.
     */
    private EmailAccount imapTransaction;
    /**
     * Controls whether applyToViews registers this edit with the undo manager; the instances
     * created by undo and redo pass false.
     */
    private boolean undoable;
    /**
     * Overwritten by each step that runs, so after execute it holds the outcome of the last step,
     * not of the whole batch.
     */
    private boolean succeeded = false;
    /**
     * Set when the source folder has type 5 and the target does not; it routes execute through
     * moveTo and changes how applyToViews treats read flags and source folders.
     */
    private boolean fromTrash = false;
    /**
     * Messages whose rows are removed from the source folder by owner.removeMessages instead of
     * through applyToViews.
     */
    private ArrayList skippedMessages;
    /**
     * Messages that applyToViews moves between folder row lists; it may hold null entries, which
     * applyToViews skips.
     */
    private ArrayList processedMessages;
    final MessageController owner;

    MessageMoveEdit(final MessageController owner, MessageData[] messages, FolderNode sourceFolder, FolderNode targetFolder, boolean copy, boolean undoable, boolean busy) {
        this.owner = owner;
        this.messages = messages;
        this.sourceFolder = sourceFolder;
        this.targetFolder = targetFolder;
        this.copy = copy;
        this.undoable = undoable;
        this.busy = busy;
        // Only a type 5 source with a target of another type counts as a restore; type 5 to type 5
        // leaves fromTrash false.
        if (sourceFolder.getFolderData().getType() == 5 && targetFolder.getFolderData().getType() != 5) {
            this.fromTrash = true;
        }
        // For an IMAP source sent to the IMAP inbox, when that inbox is separate from the local
        // inbox, the target becomes the first IMAP folder in the folder list whose URL equals the
        // source's URL, ignoring case; with no match, the inbox stays the target.
        if(sourceFolder.getFolderData().isIMAPFolder() && targetFolder == owner.imapInbox && owner.imapInbox != owner.localInbox) {
            FolderNode[] foldersList = (FolderNode[]) owner.getFolders().toArray(new FolderNode[0]);
            for (int i=0; i<foldersList.length; i++) {
                if(foldersList[i].getFolderData().isIMAPFolder() && foldersList[i].getFolderData().getURL().equalsIgnoreCase(sourceFolder.getFolderData().getURL())) {
                    this.targetFolder = foldersList[i];
                    break;
                }
            }
        }
        // A single-message move out of the current folder, started on the event thread, selects
        // that message's row at once. When the row is found, the parameter busy is cleared, so no
        // wait cursor is set below.
        if (busy && SwingUtilities.isEventDispatchThread() && !copy && sourceFolder == owner.currentFolder && messages.length == 1) {
            int messageIndex = MessageController.indexOfMessage(owner.tableModel.getRows(), messages[0]);
            if (messageIndex != -1) {
                owner.selectRow(messageIndex);
                this.insertedRow = true;
                busy = false;
            }
        }
        if (busy) {
            owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
    }

    @Override
    public void undo() {
        // super.undo throws CannotUndoException when the edit cannot be undone, so nothing is
        // scheduled in that case.
        super.undo();
        if (!copy) {
            // move back
            owner.application.getThreadPool().invokeInBackground(new MessageMoveEdit(owner, messages, targetFolder, sourceFolder, false, false, true));
        } else {
            // delete the copy
            MessageActionHandler handler = new MessageActionHandler(owner, targetFolder, messages);
            // The handler is driven directly on this thread: its active flag is cleared, then
            // onProgress is called with 10 of 100.
            handler.active = false;
            handler.onProgress(10, 100);
        }
    }

    @Override
    public void redo() {
        // The repeat keeps the original direction and copy flag but passes undoable false, so a
        // redo never adds a second undo entry.
        super.redo();
        owner.application.getThreadPool().invokeInBackground(new MessageMoveEdit(owner, messages, sourceFolder, targetFolder, copy, false, true));
    }

    @Override
    public String getPresentationName() {
        String presentationName = "";
        // Quotes the first message's text; yields an empty string when the array or its first
        // entry is null.
        String messageDesc = messages != null && messages[0] != null ? "\"" + messages[0].toString() + "\"" : "";

        // A type 5 target is labelled Delete with the message text; any other target is labelled
        // move or copy with the target folder name.
        if(targetFolder.getFolderData().getType() == 5) {
            presentationName = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Delete") + " " + messageDesc;
        } else if(!copy)
            presentationName = LocaleUtils.getString("Resources/Messenger/LocaleInfo","Move_to_Folder") + " \"" + targetFolder.toString() + "\"";
        else
            presentationName = LocaleUtils.getString("Resources/Messenger/LocaleInfo","Copy_Message...") + " \"" + targetFolder.toString() + "\"";

        // Example: a 62-character name becomes its first 50 characters plus "...", 53 characters
        // in total.
        if (presentationName.length() > 50) { // truncate to 50 characters
            presentationName = presentationName.substring(0, 50) + "...";
        }
        return presentationName;
    }

    /**
     * The boolean from execute is dropped here; runSwingUpdate reads the succeeded field instead.
     */
    public void run() {
        execute();
    }

    /**
     * Used only for restores from the trash. One server call reassigns the whole batch from the
     * source user code to the target folder code. Only when that succeeds are the non-null
     * messages unflagged, given the new folder, counted and recorded as processed. On failure the
     * messages are left as they were.
     */
    private boolean moveTo(FolderNode targetFolder) {
        // update the server
        succeeded = MessageQuery.updateFolderCodes(owner.globalPool, 0, messages, sourceFolder.getFolderData().getUserCode(), targetFolder.getFolderData().getFolderCode());

        if (succeeded) {
            // update the message attribs
            for (int i = 0; i < messages.length; i++) {
                if (messages[i] != null) {
                    messages[i].setFlagged(false);
                    messages[i].setFolder(targetFolder.getFolderData());
                    owner.settings.updateCount(1, messages[i].getFolderUserCode(),false);
                    owner.settings.updateCount(2, messages[i].getFolderUserCode(),true);
                    processedMessages.add(messages[i]);
                }
            }
        }

        return succeeded;
    }

    final boolean execute() {
        // The lists are created fresh for each run, because applyToViews nulls them when it
        // registers the edit for undo.
        skippedMessages = new ArrayList();
        processedMessages = new ArrayList();
        // Restoring to a non-IMAP folder finishes with moveTo. For an IMAP target, moveTo first
        // reassigns the messages to the IMAP inbox, so the split below classifies them by the
        // inbox's folder data.
        if(fromTrash) {
            if(!targetFolder.getFolderData().isIMAPFolder()) {
                return moveTo(targetFolder);
            } else {
                // move from Trash -> IMAP
                if(!moveTo(owner.imapInbox))
                    return false;
            }
        }
        ArrayList<MessageData> localOnlyMessages;
        boolean externalReplica = false;
        // Working copy of the batch: slots are nulled once a message has been claimed by the local
        // group or by a server folder group, so the server loop ends when every slot is null.
        MessageData[] remoteMessages = new MessageData[messages.length];
        System.arraycopy(messages, 0, remoteMessages, 0, messages.length);

        localOnlyMessages = new ArrayList();
        for (int i = 0; i < remoteMessages.length; i++) {
            // A message counts as local when its folder is not IMAP. If any of these messages is
            // not local-only, externalReplica becomes true, which makes moveOnImap keep
            // attachments in native format.
            if (remoteMessages[i] != null && !remoteMessages[i].getFolder().isIMAPFolder()) {
                localOnlyMessages.add(messages[i]);
                remoteMessages[i] = null;
                if (!messages[i].isLocalOnly()) {
                    externalReplica = true;
                }
            }
        }
        // For local messages, an IMAP target goes through moveOnImap with the original source
        // folder; a local target takes a single database move, and on success the whole group
        // counts as processed.
        if (!localOnlyMessages.isEmpty()) {
            MessageData[] localOnlyMsgArray = (MessageData[])localOnlyMessages.toArray(new MessageData[localOnlyMessages.size()]);
            if (targetFolder.getFolderData().isIMAPFolder()) {
                //save them to the remote server
                succeeded = moveOnImap(sourceFolder, localOnlyMsgArray, externalReplica);
            } else { //save to a local folder
                succeeded = MessageQuery.moveMessages(owner.globalPool,
                        localOnlyMsgArray, targetFolder.getFolderData(), copy);
                if (succeeded) {
                    processedMessages.addAll(localOnlyMessages);
                }
            }
        }

        // now handle messages located on a remote server
        while (true) {
            // find all remaining messages from the same server folder
            ArrayList<MessageData> serverMessages = new ArrayList(remoteMessages.length);
            // Each pass takes the folder of the first remaining message and claims every remaining
            // message with the same folder code. Example: folders A, B, A give the groups {A, A}
            // and {B}, then an empty pass ends the loop. If findFolder returns null, the pass
            // collects nothing and the remaining messages are not handled.
            FolderNode serverFolder = null;
            for (int i = 0; i < remoteMessages.length; i++) {
                if (remoteMessages[i] != null) {
                    if (serverFolder == null) {
                        serverFolder = owner.findFolder(remoteMessages[i].getFolderUserCode(), remoteMessages[i].getFolderCode());
                        if (serverFolder == null) {
                            break;
                        }
                    }
                    if (serverFolder.getFolderData().getFolderCode() == remoteMessages[i].getFolderCode()) {
                        serverMessages.add(remoteMessages[i]);
                        remoteMessages[i] = null;
                    }
                }
            }
            if (serverMessages.isEmpty()) {
                // we are done
                break;
            }

            MessageData[] serverMessageArray = (MessageData[])serverMessages.toArray(new MessageData[serverMessages.size()]);
            // The account is looked up from the group's first message; a null account ends the
            // loop, leaving any later groups unhandled.
            this.imapTransaction = owner.getAccount(serverMessageArray[0]);
            if (this.imapTransaction == null) {
                // we are done
                break;
            }

            if (targetFolder.getFolderData().isIMAPFolder()) {
                // move within the same server
                if (targetFolder.getFolderData().getURL().equals(serverFolder.getFolderData().getURL())) {
                    // Same-server case, matched by exact URL equality. moveService fills
                    // newMessageUIDs. For a copy, nothing beyond succeeded is recorded. For a
                    // move, the UIDs are stored before the database move. If the database move
                    // fails, the messages are marked for full sync and skipped.
                    long[] newMessageUIDs = new long[serverMessageArray.length];
                    //pass the folder and the account of the source
                    MessageData[] movedMessages = owner.moveService.moveMessages(imapTransaction, serverFolder.getFolderData(), targetFolder.getFolderData(), serverMessageArray, !copy, newMessageUIDs);
                    // Success means the server returned at least one moved message.
                    succeeded = movedMessages.length > 0;
                    if (succeeded && !copy) {
                        updateUids(newMessageUIDs, movedMessages, imapTransaction);
                        if (MessageQuery.moveMessages(owner.globalPool, movedMessages, targetFolder.getFolderData(), copy)) {
                            owner.moveService.storeUids(imapTransaction, targetFolder.getFolderData(), movedMessages, newMessageUIDs);
                            processedMessages.addAll(Arrays.asList(movedMessages));
                        } else {
                            //mark messages as needing full sync
                            MessageQuery.markMessages(owner.globalPool, 0, movedMessages, true);
                            collectSkipped(movedMessages);
                        }
                    }
                } else {
                    // save messages to the target IMAP folder
                    succeeded = moveOnImap(serverFolder, serverMessageArray, false);
                }
            } else {
                // Local target: the database is updated first, and for a move the server copies
                // are deleted only when the database update succeeded.
                succeeded = MessageQuery.moveMessages(owner.globalPool, serverMessageArray, targetFolder.getFolderData(), copy);
                if (succeeded) {
                    //update the source folder on the server
                    if (!copy) {
                        // A move to a local folder deletes the server copies only after the local
                        // database is updated.
                        owner.moveService.deleteMessages(imapTransaction, serverFolder.getFolderData(), serverMessageArray);
                    }
                    processedMessages.addAll(Arrays.asList(serverMessageArray));
                }
            }
        }

        // Because each group overwrites succeeded, a failed first group followed by a successful
        // second group returns true.
        return succeeded;
    }

    private void updateUids(long[] newMessageUIDs, MessageData[] messages, EmailAccount imapTransaction) {
        // One stored-procedure handle with five parameters is reused for every message and closed
        // after the loop.
        RemoteProcedureInterface rsi = owner.globalPool.getRemoteProcedure("GV_UpdateUserMessageUID_630",5, null);
        for (int i=0; i<messages.length; i++) {
            if(messages[i] != null) {
                // A zero UID means the server gave no new UID: the message is marked and added to
                // skippedMessages, and no database write is made for it.
                if(newMessageUIDs[i] == 0) {
                    // can't be moved. mark with full sync required and set for skip
                    MessageQuery.markMessage(owner.globalPool,messages[i],false);
                    UVCLogger.log("moveIMAPMessage newMessageUID is null for " + messages[i].getSubject());
                    skippedMessages.add(messages[i]);
                } else {
                    rsi.setParamValue(0, (short) 0);
                    rsi.setParamValue(1, messages[i].getDBCode());
                    rsi.setParamValue(2, messages[i].getFolderUserCode());
                    rsi.setParamValue(3,newMessageUIDs[i]);
                    rsi.setParamValue(4,imapTransaction.id);
                    // The count includes null slots. Example: 6 entries use executeSqlNoWait,
                    // while 5 or fewer wait for each executeSql.
                    if (messages.length > 5) { //worth asynch if we are handling more than 5 msgs
                        rsi.executeSqlNoWait(2);
                    } else {
                        rsi.executeSql(2);
                    }
                    //might as well fix the uid here. no need to wait for db propagation
                    messages[i].uid = Long.toString(newMessageUIDs[i]);
                }
            }
        }
        rsi.close();
        // With local caching enabled, the message details table is marked dirty for the user after
        // the UID writes.
        if (owner.globalPool.isLocalCachingEnabled()) {
            owner.globalPool.getLocalDatabaseManager().getTableManager().setTablesDirty(owner.globalPool.getUserIDCode(), new String[]{"User_MessageEmailDetails"});
        }
    }

    /**
     * Appends messages to the target IMAP folder using the target folder's account. Without an
     * account it returns false before anything changes. For a copy, a successful append is all
     * that happens. For a move, it marks and nulls the messages that must not be moved further,
     * deletes the rest from the source server, stores their UIDs and moves them in the database.
     */
    private boolean moveOnImap(FolderNode srcFolder, MessageData[] localOnlyMsgArray, boolean externalReplica) {
        //save to the remote mailbox
        EmailAccount account = MessageController.accountFor(owner.application, targetFolder.getFolderData());
        if (account == null) {
            return false; //leave immediately. nothing has been saved
        }

        // need to figure out if we are on shared computer to know if attachments should be embedded
        // or native format
        MessageData[] msgList = new MessageData[localOnlyMsgArray.length];
        // Attachments are embedded on a shared computer or when the account embeds them, but
        // externalReplica always forces native format; copyForExport receives the negation.
        boolean embedAttachments = (owner.settings.isSharedComputer() || account.embedsAttachments());
        if (externalReplica) {
            embedAttachments = false;
        }
        for (int i = 0; i < localOnlyMsgArray.length; i++) {
            msgList[i] = owner.copyForExport(localOnlyMsgArray[i], !embedAttachments); // make a copy for export
            // The check runs only for native format; one message with unavailable attachments
            // aborts the whole batch with a warning before any append.
            if (!owner.attachmentsAvailable(msgList[i], !embedAttachments) && !embedAttachments) {
                // attachments cannot be saved in native format - display dialog and exit
                DialogUtils.showMessage(owner, LocaleUtils.getString("Resources/Messenger/LocaleInfo","EmailAttachnmentsNotAvailableForExport"),
                        LocaleUtils.getString("Resources/MainPackage/LocaleInfo","Warning"), 0);
                return false;
            }
        }

        // appendMessages fills one UID per slot, aligned with msgList.
        long[] newMessageUIDs = new long[localOnlyMsgArray.length];
        succeeded = owner.moveService.appendMessages(account, targetFolder.getFolderData(), msgList, newMessageUIDs, externalReplica);

        if (succeeded && !copy) {
            for (int i = 0; i < localOnlyMsgArray.length; i++) {
                // Messages owned by the source folder's user, or not local-only, are marked and
                // added to skippedMessages. Their slots are nulled, so the delete, UID update and
                // database move below ignore them. The mark flag is true only for a single-message
                // batch that received a UID: one message with a nonzero UID gives true, and two
                // messages give false.
                if ((localOnlyMsgArray[i] != null) &&
                        ((localOnlyMsgArray[i].getSrcUserIDCode() == srcFolder.getFolderData().getUserCode())
                                || (!localOnlyMsgArray[i].isLocalOnly()))) {
                    //mark messages as locally removed
                    MessageQuery.markMessages(owner.globalPool, 0,
                            new MessageData[]{localOnlyMsgArray[i]}, (localOnlyMsgArray.length == 1 && newMessageUIDs[0] != 0));
                    skippedMessages.add(localOnlyMsgArray[i]);
                    //remove from further operations below
                    localOnlyMsgArray[i] = null;
                }
            }
            //update the source folder on the server
            if (this.imapTransaction != null) {
                owner.moveService.deleteMessages(imapTransaction, srcFolder.getFolderData(), localOnlyMsgArray);
            }
            updateUids(newMessageUIDs, localOnlyMsgArray, account);
            //add to our local cache DB
            if (MessageQuery.moveMessages(owner.globalPool, localOnlyMsgArray, targetFolder.getFolderData(), copy)) {
                owner.moveService.storeUids(account, targetFolder.getFolderData(), localOnlyMsgArray, newMessageUIDs);
            } else {
                //Mark messages as needing full sync
                MessageQuery.markMessages(owner.globalPool, 0, localOnlyMsgArray, true);
                collectSkipped(localOnlyMsgArray);
            }
            // The array still contains null slots for marked messages; applyToViews skips them.
            processedMessages.addAll(Arrays.asList(localOnlyMsgArray));
        }
        return succeeded;
    }

    /**
     * Adds only non-null entries, since moveOnImap may already have nulled some slots.
     */
    private void collectSkipped(MessageData[] localOnlyMsgArray) {
        for (int i = 0; i < localOnlyMsgArray.length; i++) {
            if (localOnlyMsgArray[i] != null) {
                skippedMessages.add(localOnlyMsgArray[i]);
            }
        }
    }

    public void runSwingUpdate() {
        // Cleared before the success check so the cursor is reset on failure as well.
        if (busy) {
            owner.setCursor(null);
        }
        if (!succeeded) {
            // On failure, the only UI repair is appending the row that the constructor selected;
            // no folder lists are changed.
            if (insertedRow && sourceFolder == owner.currentFolder && messages[0] != null) {
                // add back to the folder
                owner.tableModel.getRows().add(new MessageRowStyle(messages[0], null));
                owner.tableModel.fireTableRowsInserted(owner.tableModel.getRows().size() - 1, owner.tableModel.getRows().size() - 1);
            }
            return;
        }

        // remove skipped messages row
        if(!skippedMessages.isEmpty()) {
            MessageData[] skippedArray = (MessageData[])skippedMessages.toArray(new MessageData[skippedMessages.size()]);
            owner.removeMessages(sourceFolder, skippedArray, true);
        }

        if (!processedMessages.isEmpty()) {
            // Replacing messages with the processed list limits undo, redo and the presentation
            // name to the messages that actually moved.
            messages = (MessageData[])processedMessages.toArray(new MessageData[processedMessages.size()]);
            // cleanup rows
            applyToViews(messages, sourceFolder, targetFolder, copy, fromTrash);
        }

        // reselect the target folder if it is the current one
        if(owner.currentFolder == targetFolder)
            owner.selectFolder(targetFolder);
    }

    /**
     * For each processed message, it adds rows to destination folders where they are missing and
     * removes rows from source folders. It collects the folders whose counts or unread notices
     * need updating, then updates the current table row by row or flags a full refresh. It
     * registers the edit for undo first, when undoable.
     */
    private void applyToViews(MessageData[] messages, FolderNode sourceFolder, FolderNode targetFolder, boolean copy, boolean fromTrash) {
        if (undoable) {
            // The working lists are released because the undo manager keeps this edit; execute
            // recreates them.
            this.skippedMessages = null;
            this.processedMessages = null;
            owner.application.getUndoManager().addEdit(this);
        }

        // Once set, needRefresh stays true for the remaining messages and leads to a full folder
        // refresh at the end instead of refreshView.
        boolean needRefresh = false;
        ArrayList unreadResultList = new ArrayList(2);
        ArrayList affectedFoldersForCount = new ArrayList(2);
        FolderNode[] sourceFolders, destinationFolders;

        for (int i = 0; i < messages.length; i++) {
            if (messages[i] != null) {
                MessageData message = owner.resolveMessage(messages[i]);
                // Source folders stay null for a copy; that is safe only because the removal loop
                // runs just for moves and trash restores.
                sourceFolders = null;
                destinationFolders = new FolderNode[] { targetFolder };
                if (fromTrash) {
                    // override
                    sourceFolders = new FolderNode[] { sourceFolder };
                } else if (!copy) {
                    // find all folders that the message is listed under
                    sourceFolders = owner.foldersOf(message);
                    // For a move, the source folder is appended when foldersOf does not already
                    // list it, so its row is always removed.
                    if(!java.util.Arrays.asList(sourceFolders).contains(sourceFolder)) {
                        // add source folder
                        ArrayList list = new ArrayList(java.util.Arrays.asList(sourceFolders));
                        list.add(sourceFolder);
                        sourceFolders = (FolderNode[])list.toArray(new FolderNode[list.size()]);
                    }
                }
                // A target that is an IMAP inbox, while the IMAP inbox is separate from the local
                // inbox, also gets a row in owner.imapInbox.
                if(targetFolder.getFolderData().isIMAPInboxFolder() && owner.imapInbox != owner.localInbox) {
                    destinationFolders = new FolderNode[]{targetFolder, owner.imapInbox};
                }

                // The unread state is captured before it changes, and is used for source folder
                // counts and during row removal.
                boolean unread = message.isUnread();
                // update read flag
                message.setUnread(message.isUnread() && !fromTrash && message.getFolderKind() != 1); // do not alter the original unread flag if its from the trash folder and outbox folders

                // Outside a trash restore, a folder kind 1 message has its two pending entries,
                // keyed by its DB code, removed and is reassigned to the root folder before the
                // target assignment below.
                if (!fromTrash && message.getFolderKind() == 1) {
                    // remove pending send actions for the outbox message
                    owner.pendingItems.remove("PendingSentItem" + message.getDBCode());
                    owner.pendingItems.remove("FailedToSendOutboxItem" + message.getDBCode());
                    // an outbox message is moved to the root folder, except when restoring from the trash
                    message.setFolder(owner.rootFolder.getFolderData());
                }

                MessageData tmpMessage = message;
                // A copy gets a new instance that is unread and in the target folder, so the
                // original keeps its folder; a move or restore reassigns the original.
                if (copy && !fromTrash) { // make copy of original object to prevent affecting the original with the folder code ID
                    tmpMessage = new MessageData(message);
                    // copy is always marked unread in target folder
                    tmpMessage.setUnread(true);
                    tmpMessage.setFolder(targetFolder.getFolderData());
                } else {
                    // update the message folder code
                    message.setFolder(targetFolder.getFolderData());
                }

                // Each folder node is locked while its rows are checked and added. A row is added
                // only when the folder has no row list or lacks the message, and only folders that
                // gained a row are queued for count and unread updates.
                for (int k = 0; k < destinationFolders.length; k++) {
                    synchronized (destinationFolders[k]) {
                        ArrayList rows = destinationFolders[k].getItems();
                        // locate message within folder - may already exist
                        if (rows == null || MessageController.indexOfMessage(rows, tmpMessage) == -1) {  // not already there - add it
                            destinationFolders[k].addItem(new MessageRowStyle(tmpMessage, null));
                            // update related folder count
                            if (tmpMessage.isUnread()) {
                                if (!unreadResultList.contains(destinationFolders[k])) {
                                    unreadResultList.add(destinationFolders[k]);
                                }
                            }
                            if (!affectedFoldersForCount.contains(destinationFolders[k])) {
                                affectedFoldersForCount.add(destinationFolders[k]);
                            }
                        }
                    }
                }

                // now update source folders and remove if necessary
                if (fromTrash || !copy) {
                    // Source folders are queued for a count update, and for an unread notice when
                    // the message was unread. A folder without a row for the message gets its
                    // unread count lowered by one directly, and its draft unread count as well
                    // when the message is flagged.
                    for (int j = 0; j < sourceFolders.length; j++) {
                        synchronized (sourceFolders[j]) {
                            if (unread && !unreadResultList.contains(sourceFolders[j])) {
                                unreadResultList.add(sourceFolders[j]);
                            }
                            if (!affectedFoldersForCount.contains(sourceFolders[j])) {
                                affectedFoldersForCount.add(sourceFolders[j]);
                            }
                            // locate the message row
                            ArrayList rows = sourceFolders[j].getItems();
                            int removeIndex = MessageController.indexOfMessage(rows, message);
                            if (removeIndex == -1) { // not in folder
                                if (unread) { //adjust the unread count for the folder since we are deleting an unread msg
                                    sourceFolders[j].setCounts(-1, sourceFolders[j].getUnread() - 1, -1, -1, message.isFlagged()?sourceFolders[j].getDraftUnread()-1:-1);
                                }
                            }
                            if (removeIndex != -1) {
                                // When the read state changed, removeItem is called while the
                                // message shows its old unread value, which is then set back to
                                // its current value.
                                if (unread != message.isUnread()) {
                                    message.setUnread(unread);
                                    sourceFolders[j].removeItem((MessageRowStyle)rows.get(removeIndex));
                                    message.setUnread(!unread);
                                } else {
                                    sourceFolders[j].removeItem((MessageRowStyle)rows.get(removeIndex));
                                }
                                // List mode fires a deletion at the folder index. Table mode looks
                                // the message up again in the table model, because table rows can
                                // differ from folder rows, and removes it only when found.
                                if (sourceFolders[j] == owner.currentFolder) {
                                    if (!owner.isTableMode()) {
                                        owner.tableModel.fireTableRowsDeleted(removeIndex, removeIndex);
                                    } else { // table mode
                                        removeIndex = MessageController.indexOfMessage(owner.tableModel.getRows(), message);
                                        if (removeIndex != -1) {
                                            owner.tableModel.removeRow(removeIndex);
                                            owner.tableModel.fireTableRowsDeleted(removeIndex, removeIndex);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // update current folder model
                if (owner.currentFolder == owner.homeFolder || owner.currentFolder.folderLinks != null || owner.currentFolder.acceptsFilter(tmpMessage)) {
                    // Incremental updates need fewer than 50 messages, a focused list and no
                    // earlier fallback. Example: a 50-message batch always ends in a full folder
                    // refresh.
                    owner.prepareTable();
                    if (!needRefresh && messages.length < 50 && owner.isListFocused()) { // update rows for now, update the whole view later
                        int updateRow = MessageController.indexOfMessage(owner.tableModel.getRows(), tmpMessage);
                        // In table mode, a row is appended only when the message is absent from
                        // the table and available to the messenger module.
                        if (owner.isTableMode()) {
                            boolean available = owner.isAvailableTo(ModuleType.MESSENGER, tmpMessage);
                            if (updateRow != -1 || !available) {
                                ;//; we already have this message in the list or not supposed to be there
                            } else {
                                // add a new row to the view
                                owner.tableModel.getRows().add(new MessageRowStyle(tmpMessage, null));
                                owner.tableModel.fireTableRowsInserted(owner.tableModel.getRows().size() - 1, owner.tableModel.getRows().size() - 1);
                            }
                        } else if (updateRow != -1) {
                            // only supports adding messages to the end of the list
                            owner.tableModel.fireTableRowsInserted(owner.currentFolder.getItems().size() - 1, owner.currentFolder.getItems().size() - 1);
                        }
                    } else {
                        needRefresh = true;
                    }
                }
            }
        }
        // update folder counts
        for(Iterator itr = affectedFoldersForCount.iterator(); itr.hasNext(); ) {
            // Each affected folder is recounted once, however many messages touched it.
            owner.updateFolderCounts((FolderNode)itr.next());
        }
        // update unread folders
        for(Iterator itr = unreadResultList.iterator(); itr.hasNext(); ) {
            owner.notifyFolder((FolderNode)itr.next());
        }
        owner.updateCounts(1,0,owner.globalPool.getUserIDCode());
        // A full refresh of the current folder replaces the row-by-row updates whenever any
        // message fell back.
        if (needRefresh) {
            owner.refreshFolder(owner.currentFolder, true, true);
        } else {
            owner.refreshView();
        }
    }

}

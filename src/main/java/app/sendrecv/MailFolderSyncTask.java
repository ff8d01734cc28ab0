/*
 * Synchronises one email account, or one of its IMAP folders, into the local message store. It
 * works either by asking a realtime server to do the transfer, when `sharedComputer` is set, or by
 * connecting through the mail client and fetching each message itself. For IMAP accounts, `run`
 * first reconciles the folder list under a per-account lock, picks the inbox folder and claims its
 * code in the shared open-folder set; it then runs the server or direct path and finally merges
 * new messages into cached folder nodes. Messages gather in `newMessages` and are handed to the
 * Swing thread in batches; `commitResults` moves them into `receivedMessages`, and
 * `runSwingUpdate` applies deletions, flag changes and status-bar text, then releases the
 * manager's sync lock. Failures are recorded in `resultCode` and `errorMessage` rather than
 * thrown, and `cancel` stops the direct fetch loop between messages.
 */
package app.sendrecv;

import model.UserPreferences;

import client.query.GroupFolderQuery;
import client.query.MessageFetchQuery;

import client.attachment.Attachment;
import client.attachment.AttachmentStore;

import app.data.EmailAccountQuery;
import app.data.MessageQuery;

import app.messenger.ui.MessageController;
import app.messenger.ui.EmailSyncManager;
import app.messenger.ui.FolderNode;
import app.messenger.ui.MessageData;
import app.messenger.ui.MessageRowStyle;

import com.uvc.ClientSession;
import com.uvc.mail.EmailAccount;
import com.uvc.mail.FlagChange;
import com.uvc.mail.FolderState;
import com.uvc.mail.MailClient;
import com.uvc.mail.MailConnection;
import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.database.DatabaseUtils;
import com.uvc.database.ResultSetInterface;
import com.uvc.ui.BackgroundTask;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerModuleInterface.MessageStatus;
import com.uvc.services.MessengerModuleInterface.MessageType;
import com.uvc.services.StatusBarInterface.ActionType;
import com.uvc.services.StatusBarInterface.Status;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.TimeSpan;
import com.uvc.utils.UVCLogger;
import com.uvc.utils.Utils;

import accounts.AccountQuota;
import security.cipher.MessageCipher;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.SwingUtilities;

/**
 * The `account` and `folder` fields used throughout come from the `AccountFolderKey` base and are
 * set by the constructor. Apart from the constructor arguments, every field is mutable per-run
 * state. The batch fields (`newMessages`, `pendingMessages`, `changedFolders`, `addedCount`,
 * `attachmentsStored`) are reset only in `commitResults`; the other lists only grow during a run.
 */
public final class MailFolderSyncTask extends AccountFolderKey implements BackgroundTask {
    /**
     * Gives access to the global pool, the mail client, the thread pool, the messenger module and
     * the status bar.
     */
    final ClientSession session;
    /**
     * Folder tree and message cache. It supplies folder nodes, account folders, connection options
     * and the account index used for status-bar slots.
     */
    final MessageController folderStore;
    /**
     * Shared between sync tasks. It holds `openFolderKeys`, issues request ids, delivers server
     * responses, downloads attachments and owns the sync lock released in `runSwingUpdate`.
     */
    final EmailSyncManager syncState;
    /**
     * Passed to `connect` on the direct path. It also allows `awaitServerResponse` to fall back to
     * a direct sync when a full-sync request times out.
     */
    private final boolean retryEnabled;
    private final boolean syncOnStart;
    final GlobalPoolInterface globalPool;
    private final UserPreferences userPrefs;
    private final ArrayList folderList;
    /**
     * Becomes the account's index in the constructor. Every status-bar update uses slot `10 +
     * priorityOffset`, so each account writes to its own slot.
     */
    int priorityOffset = -1;
    /**
     * Passed to every `setProgress` call so that progress rows built by this task refer back to
     * it.
     */
    private CancelSyncAction progressListener = new CancelSyncAction(this);
    private MailClient mailClient;
    /**
     * Recomputed at the start of `run` and of `fetchSelectedMessages`. When true, the
     * server-request path is used instead of a direct mail connection.
     */
    boolean sharedComputer = false;
    /**
     * Set by `cancel`. That happens on a quota shortfall, on a failed attachment store in
     * `storeMessage`, or when the folder state is no longer loaded. The direct fetch loop checks
     * it before each message.
     */
    private boolean cancelled = false;
    /**
     * True only when this task itself added the current folder code to `openFolderKeys`. It is
     * passed to `openFolder` and sent as the last field of the full-sync request.
     */
    private boolean folderClaimed = false;
    /**
     * Holds folder records on the direct path and folder codes as strings on the server path.
     * `prepareFolderSync` only reads its size, so either kind triggers a folder tree reload.
     */
    private ArrayList createdFolders = new ArrayList();
    private ArrayList staleFolders = new ArrayList();
    /**
     * The current batch of stored messages not yet committed to the UI. It is cleared by
     * `commitResults`, after the messages are copied to `receivedMessages`.
     */
    private ArrayList newMessages = new ArrayList();
    /**
     * Messages already committed. Received totals are always reported as `receivedMessages.size()
     * + newMessages.size()`, so counts stay correct across batch commits.
     */
    private ArrayList receivedMessages = new ArrayList();
    /**
     * Server UID list taken from the connection. It is used in the quota estimate and is reported
     * as the old-message count in the receive log.
     */
    private ArrayList oldUids = new ArrayList();
    /**
     * Error lines from the connection. A line may carry a failing UID before a `<UID END>` marker,
     * which is parsed at the end of `syncFolderMessages`.
     */
    private ArrayList responseLines = new ArrayList();
    private String errorMessage = "";
    /**
     * Result code recorded here: 1 for a general failure, 5 for a message-quota shortfall, 6 for a
     * shortage of file-store space. Codes 5 and 6 trigger a quota refresh and add the error text
     * to the status bar.
     */
    private int resultCode = 0;
    /**
     * Counts failed saves plus connection error lines. The fetch loop stops once this count plus
     * the pending error lines reaches 200.
     */
    private int errorCount = 0;
    private long bytesReceived = 0;
    private long attachmentBytes = 0;
    /**
     * Set when any attachment is stored, so that `commitResults` adjusts the file count once per
     * batch rather than once per file.
     */
    private boolean attachmentsStored = false;
    /**
     * Number of rows added to the node currently displayed, counting only filter matches when a
     * filter is active. It is passed to `addMessages` and reset per batch.
     */
    private int addedCount = 0;
    /**
     * Rows added to the displayed node that match the active filter. They are handed to the folder
     * store in `commitResults`.
     */
    private ArrayList pendingMessages = new ArrayList();
    /**
     * Folder nodes whose unflagged count changed during `applyFolderUpdates`. Each appears at most
     * once and gets a count update.
     */
    private ArrayList changedFolders = new ArrayList(1);
    /**
     * Folder being synchronised. It stays null in `run` for non-IMAP accounts, which makes the
     * requests carry folder code 0 and skips the per-folder deletion and flag handling.
     */
    GroupFolderData currentFolder;
    /**
     * Folder that new messages are filed into by `storeMessage`, and whose node receives the UI
     * updates.
     */
    private GroupFolderData targetFolder;
    /**
     * Per-folder local index of known UIDs, fetched from the account at the start of each direct
     * sync. It records stored messages, flag changes and deleted entries.
     */
    private FolderState folderState;
    /**
     * Local messages to remove from the folder node in `runSwingUpdate`, gathered from
     * server-reported deletions or from folder-state deleted entries.
     */
    private final ArrayList deletedMessages = new ArrayList();
    /**
     * Local messages whose flags changed remotely. Each is refreshed in the UI by
     * `runSwingUpdate`.
     */
    private final ArrayList flagUpdates = new ArrayList();
    /**
     * Passed to `submitToServer` and cleared after the first successful save, so only the first
     * stored message in a run is submitted with it set.
     */
    private boolean firstSave = true;
    /**
     * Time the message sync started. `applyFolderUpdates` compares it with each node's last update
     * to decide whether to add a message.
     */
    long syncStartTime = 0;

    public MailFolderSyncTask(ClientSession session, MessageController folderStore, EmailSyncManager syncState, ArrayList folderList, EmailAccount account, GroupFolderData folder, boolean retryEnabled, boolean syncOnStart) {
        super(account, folder);
        this.session = session;
        this.folderStore = folderStore;
        this.syncState = syncState;
        this.folderList = folderList;
        this.retryEnabled = retryEnabled;
        this.syncOnStart = syncOnStart;
        this.globalPool = session.getGlobalPool();
        this.mailClient = session.getMailClient();
        // Defaults to the registry's inbox when there is one; IMAP accounts replace it in
        // `selectInboxFolder`.
        this.targetFolder = folderStore.defaultFolder != null ? folderStore.defaultFolder.getFolderData() : folder;
        this.userPrefs = (UserPreferences) session.getUserPreferenceData();
        // The index chosen here offsets every status-bar slot used by this task.
        this.priorityOffset = folderStore.getAccountIndex(account);
    }

    /**
     * Only sets the flag. A fetch or save already in progress is not interrupted; the direct loop
     * stops before the next message.
     */
    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Queues a `FolderSyncTask` wrapping this task on the session's thread pool, passing both
     * arguments through unchanged.
     */
    public void runInBackground(boolean z, int i) {
        this.session.getThreadPool().invokeInBackground(new FolderSyncTask(this, z, i));
    }

    /**
     * Returns true when the message sync should go on, and false when it should stop. It returns
     * false when waiting for another folder sync times out, or when this sync created folders and
     * has reloaded the folder tree.
     */
    private boolean prepareFolderSync() {
        // Fast path: if the folder list was synchronised recently by the `TimeSpan.difference`
        // measure, no lock is taken and the message sync proceeds.
        if (this.account.lastFolderSync != null && TimeSpan.difference(10, this.account.lastFolderSync, Calendar.getInstance().getTime()) < 2) {
            return true;
        }
        // Breaking out of the labelled block means this task has taken the running flag and must
        // do the folder sync. Any `return` inside the block leaves without syncing.
        acquire: {
            // The lock object guards `folderSyncRunning`, so only one task at a time can see it
            // false and set it.
            synchronized (this.account.folderSyncLock) {
                // Wait for another folder sync on this account unless it already finished recently.
                do {
                    if (!this.account.folderSyncRunning) {
                        this.account.folderSyncRunning = true;
                        // Marks the lock not done so that other tasks block in `waitFor` until the
                        // `finally` below signals completion.
                        this.account.folderSyncLock.setDone(false);
                        break acquire;
                    }
                    // A false result from `waitFor` abandons the sync. `prepareFolderSync` then
                    // returns false and `run` ends without syncing messages.
                    if (!this.account.folderSyncLock.waitFor(30000)) {
                        return false;
                    }
                } while (this.account.lastFolderSync == null || TimeSpan.difference(10, this.account.lastFolderSync, Calendar.getInstance().getTime()) >= 2);
                return true;
            }
        }
        // The `finally` below clears the running flag and wakes waiters even if the folder sync
        // throws, so later tasks are never left blocked for the full timeout.
        try {
            SendRecvSummaryPanel.clearMessages(this.account, null);
            SendRecvSummaryPanel.addMessage(this.account, null, LocaleUtils.getDateTimeFormat().format(Calendar.getInstance().getTime()) + ": " + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Synchronizing_folders"), false, false, false);
            // The shared-computer path asks the server to reconcile folders; the other path lists
            // them over a direct IMAP connection.
            if (this.sharedComputer) {
                requestFolderList();
            } else {
                syncFolderHierarchy();
            }
        } finally {
            SendRecvSummaryPanel.addMessage(this.account, null, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "FolderSyncCompleted") + '\n', false, false, true);
            // The flag is cleared before `setDone(true)`, so a woken waiter can take the flag at
            // once.
            this.account.folderSyncRunning = false;
            this.account.folderSyncLock.setDone(true);
        }
        // When folders were added, the group cache, preference folders and tree are reloaded, and
        // false stops this run. Folders are still reconciled here, but messages are not fetched in
        // this pass.
        if (this.createdFolders.size() > 0) {
            GroupFolderQuery.invalidateCache(this.globalPool, this.globalPool.getUserIDCode());
            this.userPrefs.reloadFolders();
            this.folderStore.reloadFolderTree();
            return false;
        }
        return true;
    }

    /**
     * Returns the first account folder flagged as the IMAP inbox, or null when the account has
     * none.
     */
    final GroupFolderData findImapInboxFolder() {
        GroupFolderData[] folders = this.folderStore.getAccountFolders(this.account);
        for (int i = 0; i < folders.length; i++) {
            if (folders[i].isIMAPInboxFolder()) {
                return folders[i];
            }
        }
        return null;
    }

    /**
     * Makes the given folder, or else the IMAP inbox, both the folder to sync and the filing
     * target. For non-IMAP accounts it changes nothing, so `currentFolder` stays null. If no inbox
     * exists it logs a summary message and leaves both fields unchanged.
     */
    final void selectInboxFolder() {
        if (!this.account.isImap()) {
            return;
        }
        if (this.folder == null) {
            this.folder = findImapInboxFolder();
            if (this.folder == null) {
                SendRecvSummaryPanel.addMessage(this.account, null, "Failed to find imap folders", false, true, true);
                return;
            }
        }
        this.targetFolder = this.currentFolder = this.folder;
    }

    /**
     * Entry point of a sync. For IMAP it reconciles folders, selects the inbox and claims the
     * folder; it then logs a header and runs the server or direct path, and finally merges the
     * last batch into folder nodes.
     */
    public void run() {
        this.sharedComputer = this.userPrefs.isSharedComputer() || this.account.usesServerSync();
        if (this.account.isImap()) {
            // A false result means either a lock timeout or a rebuilt folder tree; in both cases
            // nothing further runs.
            if (!prepareFolderSync()) {
                return;
            }
            selectInboxFolder();
            // The check and the add happen under one lock on the shared set, so only one task can
            // claim a given folder code. A task that finds the code present runs with
            // `folderClaimed` false.
            synchronized (this.syncState.openFolderKeys) {
                this.folderClaimed = this.currentFolder != null && !this.syncState.openFolderKeys.contains(this.currentFolder.getFolderCode());
                if (this.folderClaimed) {
                    this.syncState.openFolderKeys.add(this.currentFolder.getFolderCode());
                }
            }
        }
        // Taken before any message is fetched, so nodes loaded after this point are treated as
        // possibly already containing the new messages.
        this.syncStartTime = System.currentTimeMillis();
        SendRecvSummaryPanel.clearMessages(this.account, this.currentFolder);
        StringBuilder append = new StringBuilder().append(LocaleUtils.getDateTimeFormat().format(Calendar.getInstance().getTime())).append(": ").append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Synchronizing_messages")).append(" - ");
        // The header names the folder when there is one; otherwise it names the account, as for
        // POP accounts.
        String stringBuilder = this.currentFolder != null ? append.append(this.currentFolder.toString()).toString() : append.append(this.account.toString()).toString();
        SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, stringBuilder, false, false, false);
        if (this.sharedComputer) {
            requestFullSync();
        } else {
            syncFolderMessages();
        }
        // Merges whatever is left in `newMessages` after the last batch into the cached nodes.
        applyFolderUpdates();
    }

    /**
     * Does nothing unless the target folder has a node and there are new messages. It adds each
     * new message to every node that shows it and records nodes whose unflagged count changed.
     */
    final void applyFolderUpdates() {
        FolderNode findNodeByFolder = this.folderStore.findNode(this.targetFolder);
        if (findNodeByFolder != null && this.newMessages.size() > 0) {
            // The displayed node is refreshed before any rows are added.
            if (findNodeByFolder == this.folderStore.getDisplayedNode()) {
                this.folderStore.refreshDisplayedNode();
            }
            // An IMAP inbox whose node has not loaded its items is reloaded as a whole instead.
            // This returns early and skips the per-message adds and count updates.
            if (this.currentFolder != null && this.currentFolder.isIMAPInboxFolder() && findNodeByFolder.getItems() == null) {
                this.folderStore.reloadNode(findNodeByFolder, false, false);
                return;
            }
            Iterator it = this.newMessages.iterator();
            while (it.hasNext()) {
                MessageData messageData = (MessageData) it.next();
                // A message can appear in several nodes, and each is updated separately.
                FolderNode[] nodes = this.folderStore.getNodesForMessage(messageData);
                for (FolderNode folderNode : nodes) {
                    // Locking each node keeps the duplicate check and the add atomic against other
                    // threads using that node.
                    synchronized (folderNode) {
                        // Adds the row when the node was last updated no later than the sync
                        // start, or when the message is not in its items. A node updated after the
                        // sync started that already holds the message is skipped, which avoids a
                        // duplicate row.
                        if (this.syncStartTime >= folderNode.getLastUpdated() || MessageController.indexOfMessage(folderNode.getItems(), messageData) == -1) {
                            // The count before the add is total minus flagged; it is compared
                            // after the add to detect a change.
                            int before = folderNode.getTotal() - folderNode.getFlagged();
                            MessageRowStyle messageRowStyle = new MessageRowStyle(messageData, null);
                            folderNode.addItem(messageRowStyle);
                            if (folderNode == this.folderStore.getDisplayedNode()) {
                                // On the displayed node with a filter, only matching rows are
                                // counted and queued in `pendingMessages`. Without a filter, every
                                // added row is counted.
                                if (this.folderStore.isFilterActive()) {
                                    if (this.folderStore.matchesFilter(ModuleType.MESSENGER, messageRowStyle)) {
                                        this.pendingMessages.add(messageRowStyle);
                                        this.addedCount++;
                                    }
                                } else {
                                    this.addedCount++;
                                }
                            }
                            // Records the node once, and only if its unflagged count actually
                            // changed.
                            if (!(before == folderNode.getTotal() - folderNode.getFlagged() || this.changedFolders.contains(folderNode))) {
                                this.changedFolders.add(folderNode);
                            }
                        }
                    }
                }
            }
            // `changedFolders` is cleared only in `commitResults`, so nodes from earlier calls in
            // the same batch are updated again here.
            Iterator it2 = this.changedFolders.iterator();
            while (it2.hasNext()) {
                this.folderStore.updateNodeCount((FolderNode) it2.next());
            }
        }
    }

    /**
     * Loads messages by the numeric codes in `iArr` through `MessageQuery`, in comma-joined
     * batches, and appends them all to `newMessages`. When `z` is true, it also raises the user's
     * message count by one per loaded message.
     */
    private void fetchMessagesByUid(int[] iArr, boolean z) {
        // With no target folder, messages are read into a blank folder record that carries only
        // the user code.
        GroupFolderData targetData = this.targetFolder != null ? this.targetFolder : new GroupFolderData(0, this.globalPool.getUserIDCode(), 0, "", 0, RecordType.DEFAULT);
        int i = 0;
        while (i < iArr.length) {
            StringBuilder stringBuilder = new StringBuilder();
            // Batch the codes so a single query stays below the size limit.
            while (i < iArr.length) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(',');
                }
                stringBuilder.append(iArr[i]);
                i++;
                if (stringBuilder.length() > 7900) {
                    break;
                }
            }
            if (stringBuilder.length() > 0) {
                // Query type 4 with a comma list of codes. The same form is used in
                // `loadExistingMessages`.
                ResultSetInterface resultSet = new MessageQuery(4, 1, this.globalPool.getUserIDCode(), stringBuilder.toString(), this.session).execute();
                if (resultSet != null) {
                    ArrayList messages = this.folderStore.getMessageLoader().readMessages(targetData, resultSet, 1);
                    resultSet.close();
                    // The server full-sync path passes true; `fetchSelectedMessages` passes false
                    // because it refetches messages that are already counted.
                    if (z) {
                        Iterator it = messages.iterator();
                        while (it.hasNext()) {
                            MessageData messageData = (MessageData) it.next();
                            this.userPrefs.adjustMessageCount(1, this.globalPool.getUserIDCode(), false);
                        }
                    }
                    this.newMessages.addAll(messages);
                }
            }
        }
    }

    /**
     * Returns local messages for the given codes, taking them from the folder store's cache first
     * and querying the rest in batches. Cached messages come first in the result; codes found in
     * neither place are dropped. An empty input returns an empty array without any query.
     */
    private MessageData[] loadExistingMessages(GroupFolderData groupFolderData, int[] iArr) {
        if (iArr.length == 0) {
            return new MessageData[0];
        }
        ArrayList arrayList = new ArrayList(iArr.length);
        ArrayList arrayList2 = new ArrayList();
        for (int i = 0; i < iArr.length; i++) {
            // Looks up each code with folder -1 and the current user; a hit avoids a database
            // query for that code.
            MessageData messageData2 = this.folderStore.findMessage(-1, this.globalPool.getUserIDCode(), iArr[i]);
            if (messageData2 != null) {
                arrayList.add(messageData2);
            } else {
                arrayList2.add(Integer.toString(iArr[i]));
            }
        }
        if (arrayList2.size() > 0) {
            Iterator it = arrayList2.iterator();
            while (it.hasNext()) {
                StringBuilder stringBuilder = new StringBuilder();
                // The do-while puts at least one code in every batch and closes the batch once its
                // length passes 7900, the same limit used in `fetchMessagesByUid`.
                do {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(',');
                    }
                    stringBuilder.append(it.next().toString());
                } while (it.hasNext() && stringBuilder.length() <= 7900);
                ResultSetInterface resultSet = new MessageQuery(4, 1, this.globalPool.getUserIDCode(), stringBuilder.toString(), this.session).execute();
                if (resultSet != null) {
                    // Queried messages are read into the given folder, not into `targetFolder`.
                    arrayList.addAll(this.folderStore.getMessageLoader().readMessages(groupFolderData, resultSet, 1));
                    resultSet.close();
                }
            }
        }
        return (MessageData[]) arrayList.toArray(new MessageData[arrayList.size()]);
    }

    /**
     * Server-side folder sync. It sends an encrypted, carriage-return-separated request and waits
     * for the reply with the matching request id. Reported folder codes are added to
     * `createdFolders`, so `prepareFolderSync` reloads the tree when any exist.
     */
    private void requestFolderList() {
        try {
            // The request id ties the reply to this request; it is also passed to
            // `awaitServerResponse` below.
            int nextRequestId = this.syncState.nextRequestId(false);
            // Fields are positional; inserting one shifts every later field the server reads.
            StringBuilder stringBuilder = new StringBuilder("V1\r");
            stringBuilder.append(this.account.accountCode).append('\r');
            stringBuilder.append(0).append('\r');
            stringBuilder.append(this.syncState.getSyncType()).append('\r').append(nextRequestId).append('\r');
            stringBuilder.append(Locale.getDefault().toString()).append('\r');
            stringBuilder.append(DatabaseUtils.getDbDateString(this.account.lastReceiveDate, true));
            String encrypted = MessageCipher.encrypt(stringBuilder.toString(), this.globalPool.getUserIDCode(), 0, 4);
            this.session.getMessengerModule().sendMessageCmd(309374, 310, MessageType.ENCRYPTEDREALTIMESERVER, MessageStatus.DEFAULT, "", encrypted, null, 0, true);
            // Null means the wait failed. The summary panel was already told, and nothing below
            // runs.
            FolderRecord response = awaitServerResponse(310, nextRequestId);
            if (response != null && response.status >= 0) {
                this.resultCode = response.resultCode;
                this.errorMessage = response.errorText;
                for (int i = 0; i < response.messages.length; i++) {
                    SendRecvSummaryPanel.addMessage(this.account, null, this.account.formatMessage(response.messages[i]), false, true, false);
                }
                if (this.errorMessage.length() > 0) {
                    SendRecvSummaryPanel.addMessage(this.account, null, this.account.formatMessage(this.errorMessage), false, true, false);
                }
                for (int i2 = 0; i2 < response.messageCodes.length; i2++) {
                    this.createdFolders.add(Integer.toString(response.messageCodes[i2]));
                }
                SendRecvSummaryPanel.addMessage(this.account, null, Integer.toString(this.createdFolders.size()) + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Message_Folder"), false, false, false);
                // The folder sync is stamped only when the server reported no error, so a failed
                // sync is retried on the next run.
                if (this.errorMessage.length() == 0) {
                    this.account.lastFolderSync = Calendar.getInstance().getTime();
                }
            }
        } catch (Throwable th) {
            UVCLogger.logException(th, null, true);
        }
    }

    /**
     * Waits for the reply to command `i` with request id `i2`. Progress records update the panel
     * and status bar and the wait goes on; any other record is returned. On a failed wait it
     * returns null after either logging an error or, for a full-sync request, falling back to a
     * direct sync.
     */
    private FolderRecord awaitServerResponse(int i, int i2) {
        boolean z = false;
        while (true) {
            // Each wait is made with the argument 90. A record with status -1 means no usable
            // reply arrived.
            FolderRecord waitForServerResponse = this.syncState.waitForServerResponse(this.account, this.currentFolder, i, i2, true, 90);
            if (waitForServerResponse.status == -1) {
                // The fallback to `syncFolderMessages` happens only for command 305, only if no
                // progress record arrived yet, only when not on a shared computer, and only with
                // retry enabled. For example, a timeout after one progress report logs "Failed to
                // receive response." instead of retrying.
                if (i != 305 || z || this.userPrefs.isSharedComputer() || !this.retryEnabled) {
                    this.errorMessage = "Failed to receive response.";
                    SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, "Failed to receive response.", false, true, false);
                } else {
                    // After the fallback, null is still returned, so `syncMessages` stops its loop
                    // and the direct sync's results stand.
                    syncFolderMessages();
                }
                return null;
            } else if (waitForServerResponse.responseType != 3) {
                return waitForServerResponse;
            } else {
                // Remembers that the server made progress, which rules out the direct fallback on
                // a later timeout.
                z = true;
                SendRecvSummaryPanel.setProgress(this.account, this.currentFolder, waitForServerResponse.progressCurrent, waitForServerResponse.progressTotal, this.progressListener);
                String status = new StringBuilder().append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Processing:")).append(' ').append(Integer.toString(waitForServerResponse.progressCurrent)).append('/').append(Integer.toString(waitForServerResponse.progressTotal)).append(' ').append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "EmailMessages")).append(' ').append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "From").toLowerCase()).append(' ').append(this.account.toString()).toString();
                this.session.getStatusBar().updateStatusBar(ActionType.BUSYSTATUS, this.priorityOffset + 10, status, Status.NOCHANGE, null);
            }
        }
    }

    /**
     * Builds the cutoff date sent with a full-sync request. Calendar field 5 is `Calendar.DATE`,
     * so the offsets are whole days from now. Gmail's All Mail goes back one day, trash, spam and
     * junk folders use today, and every other folder goes back 14 days. With no current folder the
     * path is empty, so only the trash-node test can change the 14-day default.
     */
    private Calendar getSyncCutoffDate() {
        Calendar instance = Calendar.getInstance();
        String folderPath = this.currentFolder != null ? this.currentFolder.getRelativePath() : "";
        // Matched with case-sensitive `equals`, unlike the later names, which use
        // `equalsIgnoreCase`.
        if ("[Gmail]/All Mail".equals(folderPath)) {
            instance.add(5, -1);
        }
        else if (this.folderStore.isTrashNode(this.folderStore.findNode(this.currentFolder))
                || "[Gmail]/Spam".equalsIgnoreCase(folderPath)
                || "[Gmail]/Trash".equalsIgnoreCase(folderPath)
                || "Junk E-mail".equalsIgnoreCase(folderPath)
                || "Trash".equalsIgnoreCase(folderPath)
                || "Deleted Items".equalsIgnoreCase(folderPath)) {
            instance.add(5, 0);
        }
        else {
            instance.add(5, -14);
        }
        return instance;
    }

    /**
     * Server-side message sync. It clears cached account tables and receive state, then sends one
     * request carrying quota headroom, file-store headroom, account options, dates and the folder
     * claim. `syncMessages` then reads the replies.
     */
    private void requestFullSync() {
        try {
            EmailAccountQuery.invalidateTables(this.globalPool, this.globalPool.getUserIDCode());
            this.account.resetReceiveState();
            AccountQuota quota = this.userPrefs.getQuota(this.globalPool.getUserIDCode());
            int nextRequestId = this.syncState.nextRequestId(false);
            StringBuilder stringBuilder = new StringBuilder("V1\r");
            stringBuilder.append(this.account.accountCode).append('\r').append(this.userPrefs.clientVersion).append('\r');
            // Remaining message quota, limit minus used. For example, a limit of 5000 with 4900
            // used sends 100.
            stringBuilder.append(quota.getLimit(0) - quota.getUsed(0)).append('\r');
            // Remaining file-store space, taken as the server limit minus the space used.
            stringBuilder.append(this.userPrefs.getFileStoreLimitOnServer() - this.userPrefs.getFileStoreSpaceUsed()).append('\r');
            stringBuilder.append(this.userPrefs.getFileSizeLimit(-1)).append('\r');
            stringBuilder.append(0).append('\r');
            stringBuilder.append(this.account.leaveOnServer ? 1 : 0).append('\r');
            stringBuilder.append(this.account.syncOptions).append('\r');
            stringBuilder.append(Locale.getDefault().toString()).append('\r');
            stringBuilder.append(DatabaseUtils.getDbDateString(this.account.lastReceiveDate, true)).append('\r');
            // Folder code 0 stands for the whole account when there is no current folder.
            stringBuilder.append(this.currentFolder == null ? 0 : this.currentFolder.getFolderCode()).append('\r');
            stringBuilder.append(this.syncState.getSyncType()).append('\r').append(nextRequestId).append('\r');
            stringBuilder.append(DatabaseUtils.getDbDateString(this.currentFolder == null ? null : this.currentFolder.getLastModifiedDate(), true)).append('\r');
            stringBuilder.append(DatabaseUtils.getDbDateString(getSyncCutoffDate().getTime(), true)).append('\r');
            // This position is left empty here; `fetchSelectedMessages` puts its comma-joined
            // message codes in the same slot.
            stringBuilder.append("").append('\r');
            stringBuilder.append(DatabaseUtils.getDbDateString(this.folderStore.getLastSyncDate(), true)).append('\r');
            // Sends 1 only when this task claimed the folder in `run`.
            stringBuilder.append(this.folderClaimed ? 1 : 0).append('\r');
            String encrypted = MessageCipher.encrypt(stringBuilder.toString(), this.globalPool.getUserIDCode(), 0, 4);
            this.session.getMessengerModule().sendMessageCmd(309374, 305, MessageType.ENCRYPTEDREALTIMESERVER, MessageStatus.DEFAULT, "", encrypted, null, 0, true);
            // The same request id is used to match every chunk of the reply.
            syncMessages(nextRequestId);
        } catch (Throwable th) {
            UVCLogger.logException(th, null, true);
        }
    }

    /**
     * Reads full-sync replies with request id `i` until one has no continuation flag or a wait
     * fails. Each chunk's messages are loaded and synced, and its attachments fetched. After the
     * last chunk it collects externally deleted and changed messages, reports totals, may start
     * IDLE on the inbox, and refreshes quota on code 5 or 6.
     */
    void syncMessages(int i) {
        try {
            boolean received = false;
            FolderRecord awaitServerResponse;
            // The server sends messages in chunks while the continuation flag is "1".
            while (true) {
                awaitServerResponse = awaitServerResponse(305, i);
                // Null covers both a failed wait and the direct fallback; either way the loop ends
                // with no further chunk.
                if (awaitServerResponse == null || awaitServerResponse.status == -1) {
                    break;
                }
                this.resultCode = awaitServerResponse.resultCode;
                this.errorMessage = awaitServerResponse.errorText;
                for (int i2 = 0; i2 < awaitServerResponse.messages.length; i2++) {
                    SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, this.account.formatMessage(awaitServerResponse.messages[i2]), false, true, false);
                }
                if (this.errorMessage.length() > 0) {
                    SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, this.account.formatMessage(this.errorMessage), false, true, false);
                }
                if (awaitServerResponse.messageCodes.length > 0) {
                    MessageQuery.invalidateMessages(this.globalPool, this.globalPool.getUserIDCode());
                    // Loads the chunk's messages with count adjustment, then syncs every message
                    // in `newMessages` using a date one day back.
                    fetchMessagesByUid(awaitServerResponse.messageCodes, true);
                    Calendar instance = Calendar.getInstance();
                    instance.add(5, -1);
                    MessageQuery.sync(this.globalPool.getUserIDCode(), this.userPrefs.getSearchIndex(), this.session, (MessageData[]) this.newMessages.toArray(new MessageData[this.newMessages.size()]), instance.getTime(), true, true, true, 0, null);
                }
                // Attachments are fetched even when the chunk had no new messages.
                fetchAttachments(awaitServerResponse.attachmentCodes);
                // Only set after at least one chunk was processed; the totals and IDLE start below
                // depend on it.
                received = true;
                this.bytesReceived += (long) awaitServerResponse.byteCount;
                // An empty continuation array ends the loop just as a value other than "1" does.
                if (awaitServerResponse.continuation.length == 0 || !awaitServerResponse.continuation[0].equals("1")) {
                    break;
                }
                // Between chunks the batch is merged into nodes and handed to the Swing thread,
                // which blocks here until that work is done.
                applyFolderUpdates();
                waitForSwingUpdate();
            }
            // Only the last record's deleted and changed codes are used, and only if that record
            // is valid.
            if (awaitServerResponse != null && awaitServerResponse.status >= 0) {
                if (awaitServerResponse.deletedCodes.length > 0 || awaitServerResponse.changedCodes.length > 0) {
                    MessageQuery.invalidateMessages(this.globalPool, this.globalPool.getUserIDCode());
                }
                // Deleted and changed codes need a current folder, because `loadExistingMessages`
                // reads queried messages into it.
                if (this.currentFolder != null && awaitServerResponse.deletedCodes.length > 0) {
                    UVCLogger.log("Removing messages deleted externally: " + awaitServerResponse.deletedCodes.length);
                    this.deletedMessages.addAll(Arrays.asList(loadExistingMessages(this.currentFolder, awaitServerResponse.deletedCodes)));
                }
                if (this.currentFolder != null && awaitServerResponse.changedCodes.length > 0) {
                    UVCLogger.log("Updating message flags changed externally: " + awaitServerResponse.changedCodes.length);
                    this.flagUpdates.addAll(Arrays.asList(loadExistingMessages(this.currentFolder, awaitServerResponse.changedCodes)));
                }
            }
            if (received) {
                SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, Integer.toString(this.receivedMessages.size() + this.newMessages.size()) + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "messages_received"), false, false, false);
                if (this.receivedMessages.size() + this.newMessages.size() > 0) {
                    SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Size:") + ' ' + Utils.formatBytes(this.bytesReceived, false), false, false, false);
                }
                // Starts IDLE only for the IMAP inbox, only when the account has no listener yet,
                // and only when the preference is not a shared computer. Connection failures are
                // logged without marking the sync as failed.
                if (!this.userPrefs.isSharedComputer() && this.currentFolder != null && this.mailClient.getListener(this.account) == null && this.currentFolder.isIMAPInboxFolder()) {
                    MailConnection mailConnection = null;
                    try {
                        mailConnection = this.mailClient.connect(!this.account.isImap() ? "pop3" : "imap", this.account, this.currentFolder, false, this.folderStore.getConnectionOptions(this.account));
                    } catch (Throwable th) {
                        UVCLogger.logException(th, null, false);
                    }
                    if (mailConnection != null) {
                        this.mailClient.startIdle(mailConnection, this.syncState.createCallback(this.account, this.folder));
                        // The connection is released right after `startIdle` is handed the
                        // connection and a callback.
                        this.mailClient.release(mailConnection);
                    }
                }
            }
            // Quota is refreshed only after a quota (5) or file-store (6) shortfall.
            if (this.resultCode != 5 && this.resultCode != 6) {
                return;
            }
            this.userPrefs.updateQuota(this.userPrefs.getQuota(this.globalPool.getUserIDCode()), false);
        } catch (Throwable th2) {
            UVCLogger.logException(th2, null, true);
        }
    }

    /**
     * Fetches the stored attachment records for the given codes in batches, reserves file space
     * for each and assigns it to the user and target folder. It then downloads them all through
     * the sync manager, paired with `newMessages`. An empty array does nothing; on a shared
     * computer it only schedules a file sync.
     */
    private void fetchAttachments(int[] iArr) {
        if (iArr.length == 0) {
            return;
        }
        if (this.userPrefs.isSharedComputer()) {
            this.userPrefs.scheduleFileSync();
            return;
        }
        // Clears cached fetch results of type 100 so the queries below read current rows.
        MessageFetchQuery.invalidate(this.globalPool, this.globalPool.getUserIDCode(), 100);
        ArrayList arrayList = new ArrayList();
        MessageFetchQuery messageFetchQuery = new MessageFetchQuery(this.globalPool.getUserIDCode(), this.session, false);
        int i = 0;
        while (i < iArr.length) {
            StringBuilder stringBuilder = new StringBuilder();
            // Same batching as `fetchMessagesByUid`: the batch closes once its comma list passes
            // 7900 characters.
            while (i < iArr.length) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(',');
                }
                stringBuilder.append(iArr[i]);
                i++;
                if (stringBuilder.length() > 7900) {
                    break;
                }
            }
            if (stringBuilder.length() > 0) {
                messageFetchQuery.setCriteria(3, 100, stringBuilder.toString());
                ResultSetInterface resultSet = messageFetchQuery.execute();
                if (resultSet != null) {
                    while (resultSet.moveNext()) {
                        Attachment attachment = AttachmentStore.fromResultSet(resultSet, 0);
                        // A row that yields no attachment schedules a file sync and reading goes
                        // on with the next row.
                        if (attachment != null) {
                            this.userPrefs.reserveFileSpace(attachment.getFileSize());
                            // Owner folder code 0 is used when there is no target folder.
                            attachment.assignOwner("", this.globalPool.getUserIDCode(), this.globalPool.getUserIDCode(), this.targetFolder != null ? this.targetFolder.getFolderCode() : 0);
                            arrayList.add(attachment);
                            continue;
                        }
                        this.userPrefs.scheduleFileSync();
                    }
                    resultSet.close();
                }
            }
        }
        // Progress starts at zero of the number of collected attachments, even when that number is
        // zero.
        SendRecvSummaryPanel.setProgress(this.account, this.currentFolder, 0, arrayList.size(), this.progressListener);
        SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Downloading") + ' ' + Integer.toString(arrayList.size()) + ' ' + LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "File_Attachments"), false, false, false);
        this.syncState.downloadAttachments(arrayList, this.newMessages, this.account, this.currentFolder, true, null);
        SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "TransferCompleted"), false, false, false);
    }

    /**
     * Loads the folder state, forcing a reload when `z` is true. A forced reload is skipped,
     * returning false, when the state is loaded and was refreshed less than 60000 ms ago. For
     * example, a state refreshed 30 seconds earlier is left as it is. Otherwise the refresh time
     * is stamped before clearing and loading, so even a failed load counts toward the one-minute
     * window.
     */
    private boolean refreshFolderState(FolderState folderState, boolean z) {
        if (z) {
            // Skip a forced reload if the state was refreshed within the last minute.
            if (folderState.isLoaded()) {
                if (folderState.lastRefresh != null && Calendar.getInstance().getTimeInMillis() - folderState.lastRefresh.getTimeInMillis() < 1000 * 60) {
                    return false;
                }
            }
            folderState.lastRefresh = Calendar.getInstance();
            folderState.clear();
            return folderState.load(this.session);
        }
        return folderState.load(this.session);
    }

    /**
     * Direct sync over a mail connection. It loads the UID index, connects, checks quota, then
     * fetches and stores messages in batches of just over 100 until the server has no more, an
     * error limit is hit or the task is cancelled. Afterwards it merges flag changes, applies
     * deletions, may start IDLE, releases the connection, logs the result and saves the last
     * batch.
     */
    void syncFolderMessages() {
        this.folderState = this.account.getFolderState(this.currentFolder);
        // Not forced, so a state that is already loaded is reused.
        refreshFolderState(this.folderState, false);
        this.folderState.setGlobalPool(this.globalPool);
        MailConnection mailConnection = null;
        // The connection is made only when the local UID index loaded. Otherwise the sync records
        // error code 1 and skips everything that needs a connection.
        if (this.folderState.isLoaded()) {
            try {
                mailConnection = this.mailClient.connect(!this.account.isImap() ? "pop3" : "imap", this.account, this.currentFolder, this.retryEnabled, this.folderStore.getConnectionOptions(this.account));
            } catch (Throwable th) {
                UVCLogger.logException(th, null, false);
                this.resultCode = 1;
                this.errorMessage = th.toString();
                SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, this.account.formatMessage(this.errorMessage), false, true, false);
            }
        } else {
            SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, "loadMessageUIDList - " + LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Command_Failed(Network_Error)"), false, true, false);
            this.resultCode = 1;
            this.errorMessage = "Failed to retrieve old messageuid list.";
        }
        if (mailConnection != null) {
            try {
                // Both lists come from the connection; they are read before the fetch loop so the
                // quota check can use the server UIDs.
                this.responseLines = mailConnection.getErrors();
                this.oldUids = mailConnection.getServerUids();
                // Clears the account's pending UID, date and folder lists before fetching.
                this.account.pendingUids = null;
                this.account.pendingDates = null;
                this.account.pendingFolders = null;
                if (this.currentFolder != null) {
                    AccountQuota quota = this.userPrefs.getQuota(this.globalPool.getUserIDCode());
                    // The folder's messages not stored yet are checked against remaining quota
                    // before fetching. For example, a limit of 5000 with 4900 used leaves 100; 100
                    // new messages give 100 - 100 = 0, so the sync is cancelled before the loop
                    // starts.
                    this.mailClient.openFolder(mailConnection, this.folderClaimed);
                    // Starts from the server's message count and drops by one for each server UID
                    // already in the local index.
                    int required = mailConnection.getMessageCount();
                    for (int i = 0; i < this.oldUids.size(); i++) {
                        if (this.folderState.findEntry((String) this.oldUids.get(i)) != null) {
                            required--;
                        }
                    }
                    int available = quota.getLimit(0) - quota.getUsed(0);
                    // After this cancel the fetch loop never starts, but flag merging, deletions
                    // and the connection release below still run.
                    if (available - required <= 0) {
                        this.resultCode = 5;
                        this.errorMessage = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "AccountMaintenaceAvailableResourceWarning");
                        this.errorMessage = StringUtils.replace(this.errorMessage, "\n", " ");
                        this.errorMessage = this.errorMessage + " " + LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Available") + ' ' + Integer.toString(available);
                        this.errorMessage = this.errorMessage + ", " + LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Required:") + ' ' + Integer.toString(required);
                        SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, this.errorMessage, false, true, false);
                        cancel();
                    }
                }
                // Cutoff seven days back, passed to every `fetchNextMessage` call.
                Calendar instance = Calendar.getInstance();
                instance.add(5, -7);
                // The outer loop repeats only when the inner loop stopped for a full batch; every
                // other exit ends fetching.
                while (!isCancelled()) {
                    boolean more = false;
                    while (!isCancelled()) {
                        // Errors already counted plus the connection's error lines. For example,
                        // 150 failed saves plus 50 error lines reach 200 and stop the loop.
                        if (this.errorCount + this.responseLines.size() >= 200) {
                            SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, "Stopping due to too many errors", false, true, false);
                            break;
                        }
                        // Commit a batch to the UI before continuing with the rest.
                        if (this.newMessages.size() > 100) {
                            more = true;
                            break;
                        }
                        // Checks space for one more message before each fetch. When the pool is
                        // disconnected the error reads as a network failure rather than a quota
                        // warning.
                        if (!this.userPrefs.checkAvailableSpace(1, this.globalPool.getUserIDCode(), false, true)) {
                            this.resultCode = 5;
                            if (this.globalPool.isDisconnected()) {
                                this.errorMessage = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Command_Failed(Network_Error)");
                            } else {
                                this.errorMessage = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "AccountMaintenaceAvailableResourceWarning");
                            }
                            this.errorMessage = StringUtils.replace(this.errorMessage, "\n", " ");
                            SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, this.errorMessage, false, true, false);
                            break;
                        }
                        // Null means the server has no further message for this pass.
                        MessageData messageData = (MessageData) this.mailClient.fetchNextMessage(mailConnection, instance.getTime(), this.session.getMailClient());
                        if (messageData == null) {
                            break;
                        }
                        SendRecvSummaryPanel.setProgress(this.account, this.currentFolder, mailConnection.getCurrentIndex(), mailConnection.getMessageCount(), this.progressListener);
                        String status = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Processing:") + ' ' + Integer.toString(mailConnection.getCurrentIndex()) + '/' + Integer.toString(mailConnection.getMessageCount()) + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "EmailMessages") + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "From").toLowerCase() + ' ' + this.account.toString();
                        this.session.getStatusBar().updateStatusBar(ActionType.BUSYSTATUS, 10 + this.priorityOffset, status, Status.NOCHANGE, null);
                        // A stored message is marked processed under its server message number. A
                        // failed store goes on to the next message unless the folder state is no
                        // longer loaded, which cancels the sync.
                        if (storeMessage(messageData, mailConnection.getMessageNumber())) {
                            this.mailClient.markProcessed(mailConnection, mailConnection.getMessageNumber(), Calendar.getInstance().getTime());
                            continue;
                        }
                        if (!this.folderState.isLoaded()) {
                            cancel();
                            break;
                        }
                    }
                    if (!more) {
                        break;
                    }
                    // Commits a full batch: saves and syncs it, merges it into nodes, then blocks
                    // until the Swing task has run.
                    saveNewMessages();
                    applyFolderUpdates();
                    waitForSwingUpdate();
                }
                SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, Integer.toString(this.receivedMessages.size() + this.newMessages.size()) + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "messages_received"), false, false, false);
                if (this.receivedMessages.size() + this.newMessages.size() > 0) {
                    // Unlike the server path, the size reported here includes attachment bytes.
                    SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Size:") + ' ' + Utils.formatBytes(this.bytesReceived + this.attachmentBytes, false), false, false, false);
                }
            } catch (Throwable th) {
                UVCLogger.logException(th, null, true);
                this.resultCode = 1;
                this.errorMessage = th.toString();
                SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, this.account.formatMessage(this.errorMessage), false, true, false);
            }
            // Runs after the fetch loop even when it threw, since the catch above does not return.
            FlagChange[] flagChanges = this.folderState.getFlagChanges();
            if (flagChanges.length > 0) {
                mergeFlagChanges(flagChanges);
            }
            FlagChange[] deletedEntries = this.folderState.getDeletedEntries();
            // With a folder, locally deleted messages are removed from the database and the
            // state's deleted entries are cleared only if that removal succeeded. Without a
            // folder, the entries go to the account query and are cleared at once.
            if (this.currentFolder != null && deletedEntries.length > 0) {
                int[] codes = new int[deletedEntries.length];
                for (int i = 0; i < deletedEntries.length; i++) {
                    codes[i] = deletedEntries[i].messageCode;
                }
                MessageData[] messages = loadExistingMessages(this.currentFolder, codes);
                if (messages.length > 0 && MessageQuery.deleteMessages(this.session.getGlobalPool(), 0, messages, true)) {
                    for (int i = 0; i < messages.length; i++) {
                        messages[i].setDeleted(true);
                    }
                    this.deletedMessages.addAll(Arrays.asList(messages));
                    this.folderState.clearDeletedEntries();
                }
            } else if (deletedEntries.length > 0) {
                new EmailAccountQuery(this.globalPool.getUserIDCode(), this.session, false).applyChanges(this.account, deletedEntries, true);
                this.folderState.clearDeletedEntries();
            }
            // Lowers the account's last message number by the number of messages the connection
            // removed.
            this.account.lastMessageNumber -= mailConnection.getRemovedCount();
            // Same IDLE condition as the server path, except that this one does not check the
            // shared-computer preference; it reuses the open connection before releasing it.
            if (this.currentFolder != null && this.mailClient.getListener(this.account) == null && this.currentFolder.isIMAPInboxFolder()) {
                this.mailClient.startIdle(mailConnection, this.syncState.createCallback(this.account, this.folder));
            }
            this.mailClient.release(mailConnection);
        }
        // The error lines are counted here once more, after the fetch loop has stopped.
        this.errorCount += this.responseLines.size();
        int connectionResult = 0;
        if (mailConnection != null) {
            connectionResult = mailConnection.getResultCode();
        }
        // Logs status 0 when the connection result is 0 or no connection was made, and 1
        // otherwise.
        new EmailAccountQuery(this.globalPool.getUserIDCode(), this.session, false)
                .logReceiveResult(connectionResult == 0 ? (short) 0 : (short) 1, connectionResult, this.account, this.receivedMessages.size() + this.newMessages.size(), this.oldUids.size(), this.errorCount, this.errorMessage, true);
        // Each error line is shown in the summary and logged with its UID, if it has one.
        if (this.responseLines.size() > 0) {
            String[] uids = new String[this.responseLines.size()];
            String[] errors = new String[this.responseLines.size()];
            int index = 0;
            Iterator it = this.responseLines.iterator();
            while (it.hasNext()) {
                errors[index] = (String) it.next();
                int indexOf;
                // Error lines may carry the failing UID before the "<UID END>" marker.
                if (errors[index] != null && (indexOf = errors[index].indexOf("<UID END>")) != -1) {
                    uids[index] = errors[index].substring(0, indexOf);
                    errors[index] = errors[index].substring(indexOf + 9);
                    this.folderState.markFailed(uids[index]);
                }
                SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, this.account.formatMessage(errors[index]), false, true, false);
                index++;
            }
            new EmailAccountQuery(this.globalPool.getUserIDCode(), this.session, false).logErrors(connectionResult, this.account, uids, errors, true);
        }
        // Saves whatever is left after the loop; nothing is saved when the batch is empty.
        saveNewMessages();
    }

    /**
     * Applies remote flag changes to local messages. For each loaded message it finds the change
     * with the same database code, copies a difference in bit 128 in either direction, and copies
     * bit 8 only when it is newly set. It then updates the index entry and records the message for
     * a UI refresh.
     */
    private void mergeFlagChanges(FlagChange[] flagChangeArr) {
        int[] iArr = new int[flagChangeArr.length];
        for (int i = 0; i < flagChangeArr.length; i++) {
            iArr[i] = flagChangeArr[i].messageCode;
        }
        MessageData[] loadExistingMessages = loadExistingMessages(this.currentFolder, iArr);
        for (int i2 = 0; i2 < loadExistingMessages.length; i2++) {
            int i3 = 0;
            // Linear search for the change matching this message; a message with no match is
            // skipped.
            while (i3 < flagChangeArr.length && flagChangeArr[i3].messageCode != loadExistingMessages[i2].getDBCode()) {
                i3++;
            }
            if (i3 != flagChangeArr.length) {
                boolean z = false;
                int i5 = 0;
                // Bit 128 is updated in the server's direction: set if the change has it, cleared
                // if not.
                if ((flagChangeArr[i3].flags & 128) != (loadExistingMessages[i2].getMessageFlags() & 128)) {
                    i5 |= 128;
                    z = (flagChangeArr[i3].flags & 128) > 0;
                }
                // Bit 8 is only ever added here, never removed.
                if ((loadExistingMessages[i2].getMessageFlags() & 8) == 0 && (flagChangeArr[i3].flags & 8) > 0) {
                    // A cleared bit 128 cannot share one call with a set bit 8.
                    if (i5 != 0 && !z) {
                        MessageQuery.updateFlags(this.session, new MessageData[]{loadExistingMessages[i2]}, false, false, i5, false);
                        i5 = 0;
                    }
                    i5 |= 8;
                    z = true;
                }
                if (i5 != 0) {
                    MessageQuery.updateFlags(this.session, new MessageData[]{loadExistingMessages[i2]}, false, z, i5, false);
                    // The index entry takes the message's flags after the update, so it matches
                    // the local copy.
                    FlagChange entry = this.folderState.findEntry(flagChangeArr[i3].uid);
                    if (entry != null) {
                        entry.flags = loadExistingMessages[i2].getMessageFlags();
                    }
                }
            }
        }
        // Every passed change is acknowledged, including those with no local message.
        this.folderState.acknowledgeFlagChanges(flagChangeArr);
        // All loaded messages are queued for refresh, even those whose flags needed no change.
        this.flagUpdates.addAll(Arrays.asList(loadExistingMessages));
    }

    /**
     * Syncs the current batch, with a date one day back, after invalidating the message cache. An
     * empty batch does nothing.
     */
    private void saveNewMessages() {
        if (this.newMessages.size() > 0) {
            MessageQuery.invalidateMessages(this.globalPool, this.globalPool.getUserIDCode());
            Calendar instance = Calendar.getInstance();
            instance.add(5, -1);
            MessageQuery.sync(this.globalPool.getUserIDCode(), this.userPrefs.getSearchIndex(), this.session, (MessageData[]) this.newMessages.toArray(new MessageData[this.newMessages.size()]), instance.getTime(), true, true, true, 0, null);
        }
    }

    /**
     * `invokeAndWait` blocks this background thread until the task has run on the Swing event
     * thread. Calling it from the event thread itself raises an error.
     */
    private void waitForSwingUpdate() throws InterruptedException, InvocationTargetException {
        SwingUtilities.invokeAndWait(new SyncRefreshTask(this));
    }

    /**
     * Fully refetches the given messages. On the server path it sends their codes in one request
     * and returns the messages the server reports. On the direct path it fetches each by UID over
     * IMAP and stores it under its existing database code. Failures are reported through the sync
     * manager, and an empty array is returned when nothing was fetched.
     */
    public MessageData[] fetchSelectedMessages(MessageData[] messageDataArr) {
        this.sharedComputer = this.userPrefs.isSharedComputer() || this.account.usesServerSync();
        MessageData[] messageDataArr2 = new MessageData[0];
        this.currentFolder = this.folder;
        String stringBuilder = new StringBuilder().append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Synchronizing_messages")).append(' ').append(this.account.toString()).toString();
        this.session.getStatusBar().updateStatusBar(ActionType.BUSYSTATUS, this.priorityOffset + 10, stringBuilder, Status.BUSY, new AccountSettingsAction(this.folderStore, this.account));
        SendRecvSummaryPanel.clearMessages(this.account, this.currentFolder);
        if (this.sharedComputer) {
            try {
                this.account.resetReceiveState();
                AccountQuota quota = this.userPrefs.getQuota(this.globalPool.getUserIDCode());
                Calendar instance = Calendar.getInstance();
                // The cutoff is seven days back here, not the per-folder cutoff used by
                // `requestFullSync`.
                instance.add(5, -7);
                // Passes true to `nextRequestId`, where the full and folder syncs pass false.
                int nextRequestId = this.syncState.nextRequestId(true);
                StringBuilder stringBuilder2 = new StringBuilder("V1\r");
                stringBuilder2.append(this.account.accountCode).append('\r').append(this.userPrefs.clientVersion).append('\r');
                stringBuilder2.append(quota.getLimit(0) - quota.getUsed(0)).append('\r');
                stringBuilder2.append(this.userPrefs.getFileStoreLimitOnServer() - this.userPrefs.getFileStoreSpaceUsed()).append('\r');
                stringBuilder2.append(this.userPrefs.getFileSizeLimit(-1)).append('\r');
                stringBuilder2.append(0).append('\r');
                stringBuilder2.append(this.account.leaveOnServer ? 1 : 0).append('\r');
                stringBuilder2.append(this.account.syncOptions).append('\r');
                stringBuilder2.append(Locale.getDefault().toString()).append('\r');
                stringBuilder2.append(DatabaseUtils.getDbDateString(this.account.lastReceiveDate, true)).append('\r');
                stringBuilder2.append(this.currentFolder == null ? 0 : this.currentFolder.getFolderCode()).append('\r');
                stringBuilder2.append(this.syncState.getSyncType()).append('\r').append(nextRequestId).append('\r');
                stringBuilder2.append(DatabaseUtils.getDbDateString(this.currentFolder == null ? null : this.currentFolder.getLastModifiedDate(), true)).append('\r');
                stringBuilder2.append(DatabaseUtils.getDbDateString(instance.getTime(), true)).append('\r');
                // Comma-joined database codes fill the slot `requestFullSync` leaves empty. This
                // request has no trailing folder-claim field.
                for (int b = 0; b < messageDataArr.length; b++) {
                    if (b > 0) {
                        stringBuilder2.append(',');
                    }
                    stringBuilder2.append(messageDataArr[b].getDBCode());
                }
                stringBuilder2.append('\r');
                stringBuilder2.append(DatabaseUtils.getDbDateString(this.folderStore.getLastSyncDate(), true)).append('\r');
                String encrypted = MessageCipher.encrypt(stringBuilder2.toString(), this.globalPool.getUserIDCode(), 0, 4);
                this.session.getMessengerModule().sendMessageCmd(309374, 315, MessageType.ENCRYPTEDREALTIMESERVER, MessageStatus.DEFAULT, "", encrypted, null, 0, true);
                FolderRecord awaitServerResponse = awaitServerResponse(315, nextRequestId);
                if (awaitServerResponse != null && awaitServerResponse.status >= 0) {
                    this.resultCode = awaitServerResponse.resultCode;
                    this.errorMessage = awaitServerResponse.errorText;
                    for (int i2 = 0; i2 < awaitServerResponse.messages.length; i2++) {
                        SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, this.account.formatMessage(awaitServerResponse.messages[i2]), false, true, false);
                    }
                    if (this.errorMessage.length() > 0) {
                        SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, this.account.formatMessage(this.errorMessage), false, true, false);
                    }
                    if (awaitServerResponse.messageCodes.length > 0) {
                        MessageQuery.invalidateMessages(this.globalPool, this.globalPool.getUserIDCode());
                        // False: these messages are already counted, so the message count is not
                        // raised again.
                        fetchMessagesByUid(awaitServerResponse.messageCodes, false);
                        // A single message is persisted directly; several are synced together with
                        // a date one day back.
                        if (this.newMessages.size() == 1) {
                            ((MessageData) this.newMessages.get(0)).persistMessage(0, false, false);
                        } else {
                            Calendar instance2 = Calendar.getInstance();
                            instance2.add(5, -1);
                            MessageQuery.sync(this.globalPool.getUserIDCode(), this.userPrefs.getSearchIndex(), this.session, (MessageData[]) this.newMessages.toArray(new MessageData[this.newMessages.size()]), instance2.getTime(), true, false, false, 0, null);
                        }
                    }
                    else if (awaitServerResponse.deletedCodes.length > 0) {
                        MessageQuery.invalidateMessages(this.globalPool, this.globalPool.getUserIDCode());
                    }
                    if (this.currentFolder != null && awaitServerResponse.deletedCodes.length > 0) {
                        this.deletedMessages.addAll(Arrays.asList(loadExistingMessages(this.currentFolder, awaitServerResponse.deletedCodes)));
                    }
                    SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, Integer.toString(this.newMessages.size()) + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "messages_received"), false, false, false);
                    if (this.newMessages.size() > 0) {
                        // The size shown is the reply's byte count, not `bytesReceived`.
                        SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Size:") + ' ' + Utils.formatBytes(awaitServerResponse.byteCount, false), false, false, false);
                    }
                    fetchAttachments(awaitServerResponse.attachmentCodes);
                    // The result is the messages gathered in `newMessages` at this point.
                    messageDataArr2 = (MessageData[]) this.newMessages.toArray(new MessageData[this.newMessages.size()]);
                }
            } catch (Throwable th) {
                UVCLogger.logException(th, null, true);
            }
            this.syncState.reportSyncError(this.account, this.currentFolder, this.priorityOffset, this.errorMessage, true);
            return messageDataArr2;
        }
        this.folderState = this.account.getFolderState(this.currentFolder);
        MailConnection mailConnection;
        try {
            // Always connects over IMAP with retry disabled. A connection failure reports the
            // error with false and returns the empty array.
            mailConnection = this.mailClient.connect("imap", this.account, this.currentFolder, false, this.folderStore.getConnectionOptions(this.account));
        } catch (Throwable th2) {
            UVCLogger.logException(th2, null, false);
            this.resultCode = 1;
            this.errorMessage = th2.toString();
            SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, this.account.formatMessage(this.errorMessage), false, true, false);
            this.syncState.reportSyncError(this.account, this.currentFolder, this.priorityOffset, this.errorMessage, false);
            return messageDataArr2;
        }
        try {
            // The result matches the input in length and order. An entry is null when its fetch
            // returned null or its store failed.
            messageDataArr2 = new MessageData[messageDataArr.length];
            for (int i3 = 0; i3 < messageDataArr.length; i3++) {
                // A UID that does not parse as an integer is fetched as 0.
                messageDataArr2[i3] = (MessageData) this.mailClient.fetchMessage(mailConnection, NumberUtils.parseInt(messageDataArr[i3].uid, 0), this.session.getMailClient());
                if (messageDataArr2[i3] != null) {
                    // Copying the database code makes `storeMessage` treat the message as
                    // existing, so a failed save skips the folder-state reload.
                    messageDataArr2[i3].DBCode = messageDataArr[i3].getDBCode();
                    // Passing -1 keeps `storeMessage` from changing the account's last UID and
                    // message number.
                    if (!storeMessage(messageDataArr2[i3], -1)) {
                        messageDataArr2[i3] = null;
                    }
                }
            }
        } catch (Throwable th3) {
            UVCLogger.logException(th3, null, false);
            this.resultCode = 1;
            this.errorMessage = th3.toString();
            SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, this.account.formatMessage(this.errorMessage), false, true, false);
        }
        // Released before the sync below, so the sync does not hold the mail connection.
        this.mailClient.release(mailConnection);
        if (this.newMessages.size() > 0) {
            MessageQuery.invalidateMessages(this.globalPool, this.globalPool.getUserIDCode());
            Calendar instance3 = Calendar.getInstance();
            instance3.add(5, -1);
            // Syncs the result array rather than `newMessages`.
            MessageQuery.sync(this.globalPool.getUserIDCode(), this.userPrefs.getSearchIndex(), this.session, messageDataArr2, instance3.getTime(), true, false, false, 0, null);
        }
        this.syncState.reportSyncError(this.account, this.currentFolder, this.priorityOffset, this.errorMessage, true);
        return messageDataArr2;
    }

    /**
     * Stores one fetched message, with `i` as its server message number or -1. It first rebuilds
     * each attachment from its local file and keeps it in the account path. One failed keep
     * deletes every attachment file, sets the size or storage error, cancels the sync and returns
     * false. It then files the message into the target folder and submits it, and returns true if
     * it was saved or is already known to the folder state.
     */
    private boolean storeMessage(MessageData messageData, int i) {
        boolean failed = false;
        Attachment[] fileAttachments = messageData.getFileAttachments();
        int i2 = 0;
        while (i2 < fileAttachments.length) {
            File file = new File(fileAttachments[i2].getLocalPath());
            // Each attachment is rebuilt from the local file's name, length, content type and
            // path.
            fileAttachments[i2] = new Attachment(0, 100, 0, fileAttachments[i2].getDescription(), file.getName(), file.length(), AttachmentStore.computeHash(file), 16, this.userPrefs.getContentType(file.getAbsolutePath(), false), null, file.getAbsolutePath(), this.globalPool.getUserIDCode(), AttachmentStore.computeHash(file), 0, 16);
            AttachmentStore.keep(fileAttachments[i2], this.folderStore.getAccountPath(this.account), this.account.id);
            // A storage code of 0 after `keep` means the attachment was not kept.
            if (fileAttachments[i2].getStorageCode() != 0) {
                i2++;
                continue;
            }
            failed = true;
            // Every attachment file of the message is deleted, including those already kept.
            for (int i3 = 0; i3 < fileAttachments.length; i3++) {
                new File(fileAttachments[i3].getLocalPath()).delete();
            }
            // A file over the size limit records error code 1; any other failure is taken as a
            // file-store shortage, code 6.
            if (file.length() > this.userPrefs.getFileSizeLimit(-1)) {
                this.resultCode = 1;
                this.errorMessage = LocaleUtils.getString("Resources/LocaleInfo", "FileStoreFileSizeLimitExceeded");
            } else {
                this.resultCode = 6;
                this.errorMessage = LocaleUtils.getString("Resources/LocaleInfo", "NotEnoughFileServerStorageAvailable");
            }
            SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Failed_to_store_email_in_database:") + ' ' + messageData.getSubject() + " - " + this.errorMessage, false, true, false);
            break;
        }
        if (failed) {
            cancel();
            return false;
        }
        boolean z4 = false;
        try {
            if (this.targetFolder != null) {
                messageData.setFolder(this.targetFolder);
                messageData.setFolderCode(this.targetFolder.getFolderCode());
            } else {
                messageData.setFolder(new GroupFolderData(0, this.globalPool.getUserIDCode(), 0, "", 0, RecordType.DEFAULT));
            }
            messageData.accountId = this.account.accountCode;
            // A message counts as unread when bit 128 is clear.
            messageData.setUnread((messageData.getMessageFlags() & 128) == 0);
            // `cacheBody` is only set when local caching is off, and then is true when bit 8 is
            // clear.
            if (!this.globalPool.isLocalCachingEnabled()) {
                messageData.cacheBody = (messageData.getMessageFlags() & 8) == 0;
            }
            // A database code of 0 marks a message never saved before; only such messages get the
            // folder-state recheck below.
            boolean z3 = messageData.getDBCode() == 0;
            z4 = messageData.submitToServer(this.globalPool, false, this.firstSave, this.userPrefs.getSearchIndex());
            messageData.updateSearchText(messageData.getMessageString(0), true);
            messageData.indexHeaders(messageData.getMessageHeaders(), true);
            if (z4) {
                this.firstSave = false;
                // Byte totals grow only for saved messages.
                this.bytesReceived += (long) messageData.bodySize;
                this.attachmentBytes += (long) messageData.attachmentSize;
                // Messages without a UID are saved but never added to the folder state's index.
                if (messageData.uid != null) {
                    this.folderState.addEntry(messageData.uid, Calendar.getInstance().getTime(), messageData.getDBCode(), messageData.getMessageFlags());
                }
                // Only direct-sync fetches advance the account's last UID and message number.
                if (i != -1) {
                    this.account.lastUid = messageData.uid;
                    this.account.lastMessageNumber = i;
                }
                this.userPrefs.adjustMessageCount(1, this.globalPool.getUserIDCode(), false);
                this.newMessages.add(messageData);
                for (int i4 = 0; i4 < fileAttachments.length; i4++) {
                    fileAttachments[i4].setMessageCode(messageData.getDBCode());
                    // A failed attachment store is reported, but the message still counts as
                    // stored.
                    if (AttachmentStore.store(fileAttachments[i4], this.session, this.userPrefs.getUserLocalMachineCode(), true, false)) {
                        this.attachmentsStored = true;
                        this.userPrefs.addAttachment(fileAttachments[i4], true, true);
                        if (fileAttachments[i4].requiresUpload()) {
                            this.userPrefs.indexAttachment(fileAttachments[i4], true);
                        }
                    } else {
                        SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Failed_to_store_email_in_database:") + ' ' + messageData.getSubject(), false, true, false);
                    }
                }
            } else if (z3) {
                // A new message that failed to save may already be known after reloading the folder state.
                refreshFolderState(this.folderState, true);
                // Returning true here makes the caller mark the message processed, even though it
                // was not added to `newMessages`.
                if (this.folderState.findEntry(messageData.uid) != null) {
                    return true;
                }
            }
        } catch (Throwable th) {
            // An exception records code 1 and makes the method return false.
            UVCLogger.logException(th, "Email Save failed: ", false);
            this.resultCode = 1;
            this.errorMessage = th.toString();
            if (z4) {
                z4 = false;
            }
        }
        // Each failed store counts toward the 200-error stop in the fetch loop.
        if (!z4) {
            SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Failed_to_store_email_in_database:") + ' ' + messageData.getSubject(), false, true, false);
            this.errorCount++;
        }
        return z4;
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    void onConnected(MailClient client, MailConnection connection, EmailAccount emailAccount, GroupFolderData data) {}

    /**
     * Direct folder sync over IMAP. It adds each server folder missing locally, linking it to its
     * parent when one is known, then removes each local folder missing on the server. Paths are
     * compared with case-sensitive `equals`. Any failure stops the reconciliation, records code 1
     * and leaves `lastFolderSync` unchanged; folders added before the failure stay in
     * `createdFolders`.
     */
    private void syncFolderHierarchy() {
        MailConnection mailConnection = null;
        try {
            // No folder is given, since only the folder list is needed.
            mailConnection = this.mailClient.connect("imap", this.account, null, false, null);
        } catch (Throwable th) {
            UVCLogger.logException(th, this.account.isImap() + " - " + this.account.accountCode + ": " + th.toString(), false);
            this.resultCode = 1;
            this.errorMessage = th.toString();
            SendRecvSummaryPanel.addMessage(this.account, null, this.account.formatMessage(this.errorMessage), false, true, false);
        }
        if (mailConnection != null) {
            try {
                GroupFolderData[] serverFolders = this.mailClient.listFolders(mailConnection);
                GroupFolderData[] localFolders = this.folderStore.getAccountFolders(this.account);
                char separator = this.mailClient.getHierarchySeparator(mailConnection);
                for (int i = 0; i < serverFolders.length; i++) {
                    boolean found = false;
                    for (int i2 = 0; i2 < localFolders.length; i2++) {
                        if (serverFolders[i].getRelativePath().equals(localFolders[i2].getRelativePath())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        serverFolders[i].setUserCode(this.globalPool.getUserIDCode());
                        serverFolders[i].setURL(this.account.getServerURL());
                        // The parent is looked up among local folders, including ones added
                        // earlier in this loop. So a parent found later on the server list is not
                        // linked: if "A/B" comes before "A" and neither exists locally, "A/B" is
                        // added with no parent code.
                        GroupFolderData parent = findParentFolder(localFolders, serverFolders[i], separator);
                        if (parent != null) {
                            serverFolders[i].setParentCode(parent.getFolderCode());
                        }
                        if (!GroupFolderQuery.addUpdateGroup(this.session.getGlobalPool(), serverFolders[i], true, false)) {
                            throw new Exception("addUpdateGroup failed");
                        }
                        this.createdFolders.add(serverFolders[i]);
                        // Added folders are appended to the local list so the removal pass below
                        // keeps them and later children can find them.
                        GroupFolderData[] grown = new GroupFolderData[localFolders.length + 1];
                        System.arraycopy(localFolders, 0, grown, 0, localFolders.length);
                        localFolders = grown;
                        localFolders[localFolders.length - 1] = serverFolders[i];
                    }
                }
                // Removes each local folder with no server folder of the same relative path, and
                // records it in `staleFolders`.
                for (int i = 0; i < localFolders.length; i++) {
                    boolean found = false;
                    for (int i2 = 0; i2 < serverFolders.length; i2++) {
                        if (serverFolders[i2].getRelativePath().equals(localFolders[i].getRelativePath())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        if (!GroupFolderQuery.removeGroup(this.session.getGlobalPool(), localFolders[i], false)) {
                            throw new Exception("addUpdateGroup failed");
                        }
                        this.staleFolders.add(localFolders[i]);
                    }
                }
                // Stamped only after both passes finish without an exception.
                this.account.lastFolderSync = Calendar.getInstance().getTime();
            } catch (Throwable th) {
                UVCLogger.logException(th, null, true);
                this.resultCode = 1;
                this.errorMessage = th.toString();
            }
            // Runs whenever the connection was opened, even after a failure in the passes.
            this.mailClient.release(mailConnection);
        }
    }

    /**
     * Finds the folder whose relative path equals everything before the last separator. For
     * example, "Inbox/Work/Clients" with '/' looks for "Inbox/Work". A path with no separator
     * returns null, as does a parent that is not in the list.
     */
    private GroupFolderData findParentFolder(GroupFolderData[] folders, GroupFolderData folder, char separator) {
        int lastIndexOf = folder.getRelativePath().lastIndexOf(separator);
        if (lastIndexOf == -1) {
            return null;
        }
        String parentPath = folder.getRelativePath().substring(0, lastIndexOf);
        for (int i = 0; i < folders.length; i++) {
            if (parentPath.equals(folders[i].getRelativePath())) {
                return folders[i];
            }
        }
        return null;
    }

    /**
     * Hands the current batch to the folder store: the filtered rows, the file-count bump, the new
     * messages with their changed nodes and added-row count, and a new-message notice for the
     * target node. It then resets every batch field and moves `newMessages` into
     * `receivedMessages`.
     */
    void commitResults(boolean z) {
        this.folderStore.pendingMessages.addAll(this.pendingMessages);
        if (this.attachmentsStored) {
            this.userPrefs.adjustFileCount(100, this.globalPool.getUserIDCode(), false, true);
        }
        FolderNode node = this.folderStore.findNode(this.targetFolder);
        this.folderStore.addMessages(this.newMessages, (FolderNode[]) this.changedFolders.toArray(new FolderNode[this.changedFolders.size()]), this.addedCount);
        // The notice is sent only when the target folder has a node and the batch holds messages.
        if (node != null && this.newMessages.size() > 0) {
            this.folderStore.notifyNewMessages((MessageData[]) this.newMessages.toArray(new MessageData[this.newMessages.size()]), node);
        }
        this.pendingMessages.clear();
        this.changedFolders.clear();
        this.addedCount = 0;
        this.attachmentsStored = false;
        // Copying before the clear keeps the running totals, which add `receivedMessages` and
        // `newMessages`, unchanged.
        this.receivedMessages.addAll(this.newMessages);
        this.newMessages.clear();
    }

    /**
     * Final UI step. It closes the summary, commits the last batch, finishes the receive on the
     * target node, removes deleted messages, refreshes messages with changed flags, and updates
     * the node count when the total moved. The `finally` always releases the sync lock and clears
     * the busy status, even if an update throws.
     */
    public void runSwingUpdate() {
        try {
            SendRecvSummaryPanel.addMessage(this.account, this.currentFolder, "", false, false, true);
            commitResults(false);
            FolderNode folderNode = this.folderStore.findNode(this.targetFolder);
            this.folderStore.finishReceive(this.receivedMessages, folderNode);
            if (folderNode != null && !this.deletedMessages.isEmpty()) {
                // The count is read before removals, so the node count is updated only when its
                // total actually changed.
                int count = folderNode.getTotal();
                Iterator it = this.deletedMessages.iterator();
                while (it.hasNext()) {
                    this.folderStore.removeMessage((MessageData) it.next(), true, false);
                }
                if (count != folderNode.getTotal()) {
                    this.folderStore.updateNodeCount(folderNode);
                }
            }
            if (folderNode != null && !this.flagUpdates.isEmpty()) {
                // The total is compared again around the refreshes, because refreshing a message
                // can change the node's total.
                int count = folderNode.getTotal();
                Iterator it = this.flagUpdates.iterator();
                while (it.hasNext()) {
                    this.folderStore.refreshMessage((MessageData) it.next());
                }
                if (count != folderNode.getTotal()) {
                    this.folderStore.updateNodeCount(folderNode);
                }
            }
        } finally {
            // Released first in the `finally`, before any status-bar text is shown.
            this.syncState.releaseSyncLock(this);
            if (this.errorMessage != null && this.errorMessage.length() > 0) {
                String status = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Failed_to_receive_from:") + ' ' + this.account.toString();
                // Only quota and file-store shortfalls add the error text to the status-bar
                // notice; other failures show the account name alone.
                if (this.resultCode == 5 || this.resultCode == 6) {
                    status = status + ". " + this.errorMessage;
                }
                this.session.getStatusBar().updateStatusBar(ActionType.NOTIFYMESSAGE, 10 + this.priorityOffset, status, Status.NOCHANGE, new AccountSettingsAction(this.folderStore, this.account));
            }
            // Clears this account's busy slot and marks the status as connected.
            this.session.getStatusBar().updateStatusBar(ActionType.BUSYSTATUS, 10 + this.priorityOffset, "", Status.CONNECTED, null);
        }
    }
}

/*
 * Keeps the IMAP mail folders of e-mail accounts in step with the local message store. Each
 * operation picks one of two paths: on a shared computer or for a shared account it sends an
 * encrypted request to the server's e-mail service (user 309374) over the realtime channel;
 * otherwise it talks IMAP directly through MailClient. Proxy replies arrive through
 * messageReceived and handleServerMessage, are queued in serverResponses, and are claimed by
 * waitForServerResponse by account and request id. Direct IMAP work holds an AccountFolderKey in
 * syncLocks while it runs, so two operations on one account folder do not overlap. start must run
 * before any operation that reads userPreferences; stop cancels the 60-second refresh timer and
 * drops queued data.
 */
package app.messenger.ui;

import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.database.DatabaseUtils;
import com.uvc.database.ResultSetInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerModuleInterface.MessageStatus;
import com.uvc.services.MessengerModuleInterface.MessageType;
import com.uvc.services.StatusBarInterface.ActionType;
import com.uvc.services.StatusBarInterface.Status;
import com.uvc.utils.FileUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.TimeSpan;
import com.uvc.utils.UVCLogger;

import app.data.MessageQuery;
import app.sendrecv.AccountFolderKey;
import app.sendrecv.AccountSettingsAction;
import app.sendrecv.FolderRecord;
import app.sendrecv.MailFolderSyncTask;
import app.sendrecv.OutboxSender;
import app.sendrecv.SendRecvSummaryPanel;
import model.UserPreferences;
import client.query.MessageFetchQuery;
import client.attachment.Attachment;
import client.attachment.AttachmentDownloader;
import client.attachment.AttachmentStore;
import client.attachment.AttachmentTask;
import security.cipher.MessageCipher;
import com.uvc.mail.EmailAccount;
import com.uvc.data.MessageRecipientData;
import com.uvc.mail.MailClient;
import com.uvc.mail.MailConnection;
import com.uvc.mail.MailTransport;
import com.uvc.mail.SyncCallback;
import com.uvc.gui.progress.ProgressMonitor;
import com.uvc.ClientSession;
import client.core.RealtimeConnection;
import protocol.MessageBuffer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;

import javax.swing.SwingUtilities;

public final class EmailSyncManager
    implements RealtimeConnection.Listener
{
    /**
     * Supplies accounts, folders, folder nodes and status offsets. It also receives incoming
     * messages and connection-loss notices.
     */
    MessageController accountManager;
    ClientSession serviceHost;
    /**
     * Pool of the current session: it gives the user code, the disconnected state and the realtime
     * connection.
     */
    GlobalPoolInterface globalPool;
    /**
     * Set only by start. Every operation that chooses between proxy and direct IMAP reads it, so
     * those methods need start to have run first.
     */
    private UserPreferences userPreferences;
    /**
     * AccountFolderKey entries of direct IMAP operations in progress, guarded by the list's own
     * monitor. Lookups and removals go through equals, so two keys that compare equal block each
     * other.
     */
    private final ArrayList syncLocks = new ArrayList();
    /**
     * FolderRecord replies of the e-mail service. handleServerMessage appends them and
     * waitForServerResponse removes them; the list is also handed to the sync and send tasks.
     * Every access here synchronizes on the list itself.
     */
    private final ArrayList serverResponses = new ArrayList();
    /**
     * Request ids issued by nextRequestId(true). A 306/307 reply whose mode is one of them is
     * consumed by releaseRequestId instead of starting a folder sync.
     */
    private final ArrayList pendingRequestIds = new ArrayList();
    /**
     * Messages handed to syncMessageFlags. They stay here until SyncTimeoutTask handles them or
     * stop clears the list.
     */
    final ArrayList deferredMessages = new ArrayList();
    /**
     * The pending SyncTimeoutTask. Each syncMessageFlags call replaces it, so the 120-second
     * timeout counts from the latest call.
     */
    ScheduledFuture messageTimeout;
    public final HashSet openFolderKeys = new HashSet();
    /**
     * The repeating FolderRefreshTask schedule; it is null before start and after stop.
     */
    private ScheduledFuture timerFuture = null;
    /**
     * Prevents this object from registering twice as listener on the realtime connection.
     */
    private boolean listening = false;
    /**
     * Static, so one sequence of request ids is shared by every instance in the process.
     */
    static int requestCounter = 0;

    /**
     * Keeps the controller and the session; userPreferences stays unset until start.
     */
    EmailSyncManager(MessageController accountManager, ClientSession s)
    {
        this.accountManager = accountManager;
        serviceHost = s;
        globalPool = s.getGlobalPool();
    }

    /**
     * When no realtime connection exists yet, listening stays false, so a later start call can
     * still register. A second call on a connected pool only restarts the timer.
     */
    void start()
    {
        userPreferences = (UserPreferences)serviceHost.getUserPreferenceData();
        if (globalPool.getConnection() != null && !listening) {
            listening = true;
            globalPool.getConnection().addListener(this);
        }
        resetTimer();
    }

    /**
     * Packets of the realtime channel: the replies and notices of the server's e-mail service
     * (user 309374) go to handleServerMessage, by their command; a message of another user (its
     * code set) is listed.
     */
    public void messageReceived(MessageBuffer packet)
    {
        // A null text becomes "", so FolderRecord always gets a string. Loading a received message
        // runs in the background, off the thread that delivers packets.
        if (packet.getSrcUserIDCode() == 309374)
            handleServerMessage(packet.getCmd(), packet.text == null ? "" : packet.text);
        else if (packet.messageCode != 0)
            serviceHost.getThreadPool().invokeInBackground(() -> receiveMessage(packet.messageCode));
    }

    /** A message of another user arrived: the server keeps its copy in the Inbox, which lists it. */
    void receiveMessage(int code)
    {
        // Runs before the load so that loadMessage works on current data for the user rather than
        // on the state from before this message arrived.
        MessageQuery.invalidateMessages(globalPool, globalPool.getUserIDCode());
        // A message that cannot be loaded (null) is dropped without notice. Adding it to the
        // controller is posted to the Swing event thread.
        MessageData message = MessageData.loadMessage(accountManager, code, globalPool.getUserIDCode());
        if (message != null)
            SwingUtilities.invokeLater(() -> accountManager.addMessage(message, null, true, true));
    }

    /**
     * The realtime listener stays registered and listening stays true, so a later start only
     * reschedules the timer.
     */
    public void stop()
    {
        //Stop the refresh timer and drop pending server data
        if (timerFuture != null) timerFuture.cancel(true);
        timerFuture = null;
        // Each list is cleared under the same monitor its readers use, so a concurrent
        // waitForServerResponse or SyncTimeoutTask never sees it half-cleared.
        synchronized (serverResponses) {
            serverResponses.clear();
        }
        synchronized (deferredMessages) {
            deferredMessages.clear();
        }
        SendRecvSummaryPanel.clearSummary();
    }

    /**
     * Restarts the 60-second period from now; the first refresh still comes only after a full
     * period.
     */
    public void refresh()
    {
        resetTimer();
    }

    /**
     * Parses the command and text into a FolderRecord. Commands 307 and 306 may start a background
     * sync of the account named by the record. Every record, of any command, is then queued for
     * waitForServerResponse.
     */
    void handleServerMessage(int email2MsgType, String email2Msg)
    {
        FolderRecord srvMsg = new FolderRecord(email2MsgType, email2Msg);
        EmailAccount emailAcct;

        if (email2MsgType == 307 || email2MsgType == 306) {
            // No sync starts in two cases: a direct IMAP lock already matches the record, or the
            // record's mode is a persisted request id of this client. Because of short-circuit
            // evaluation, releaseRequestId runs only when no lock matches, so in the lock case the
            // id stays pending.
            if (hasSyncLock(srvMsg) || releaseRequestId(srvMsg.mode)) {
            }
            else if ( (emailAcct = accountManager.getAccount(srvMsg.parentId)) != null) {
                GroupFolderData fd = null;
                // flags carries a folder code. fd stays null when flags is 0 or when the user has
                // no folder node with that code.
                if (srvMsg.flags != 0) {
                    FolderNode folderNode = accountManager.getFolderNode(globalPool.getUserIDCode(), srvMsg.flags);
                    if (folderNode != null)
                        fd = folderNode.getFolderData();
                }
                // Unlike runBatchSync, this runs with the first flag true and the record's mode
                // passed as the request id.
                new MailFolderSyncTask(serviceHost, accountManager, this, serverResponses, emailAcct, fd, false, false).runInBackground(true, srvMsg.mode);
            }
        }

        // The record is queued even when a sync was started, so a caller waiting on it can still
        // claim it. Unclaimed records are pruned only while some waitForServerResponse call is
        // scanning.
        synchronized(serverResponses) {
            serverResponses.add(srvMsg);
        }
    }

    /**
     * Cancelling the old schedule first keeps at most one refresh timer running. The initial delay
     * and the period are both 60000 ms.
     */
    private void resetTimer()
    {
        if (timerFuture != null) timerFuture.cancel(true);
        //For every 60 seconds...
        timerFuture = serviceHost.getThreadPool().scheduleTimer(new FolderRefreshTask(this), 60000L, 60000L, true, true);
    }

    /**
     * This constant travels as a field of every proxy request built here.
     */
    public int getSyncType()
    {
        return 7;
    }

    public boolean copyMessagesToFolder(EmailAccount acc, GroupFolderData sfd,
                GroupFolderData dfd, String name, boolean renameFolder, ArrayList changedFolders)
    {
        final String whichCmd = "V2";
        // Proxy mode is chosen when either the computer or the account is shared. Otherwise the
        // folder is changed directly over IMAP.
        boolean useUVCProxy = userPreferences.isSharedComputer() || acc.isShared();
        boolean b = false;

        // Failure paths leave the labelled block with break b, which returns b as false.
        b:
        if (useUVCProxy) {
            // With false the id is not recorded as pending, so the reply is left to
            // waitForServerResponse only.
            int reqId = nextRequestId(false);
            // Fields are joined by carriage returns. Example: account 12 moving folder 40 under
            // folder 55 as "Archive" with request 9 gives
            // "V2\r12\r40\r55\r0\rArchive\r0\r7\r9\r<locale>\r<account sync date>\r<folder date>".
            // A null dfd sends 0 as the destination.
            StringBuilder request = new StringBuilder(whichCmd);
            request.append('\r').append(acc.accountCode)
                .append('\r').append(sfd.getFolderCode())
                .append('\r')
                .append(dfd == null ? 0 : dfd.getFolderCode())
                .append('\r').append(renameFolder ? 1 : 0)
                .append('\r').append(name)
                .append('\r').append(0)
                .append('\r').append(getSyncType())
                .append('\r').append(reqId)
                .append('\r').append(Locale.getDefault().toString())
                .append('\r').append(DatabaseUtils.getDbDateString(acc.lastSyncDate, true))
                .append('\r').append(DatabaseUtils.getDbDateString(sfd.getLastModifiedDate(), true));

            // The request is encrypted for the user's own code and sent as command 314 to the
            // e-mail service user.
            String pgpMsg = MessageCipher.encrypt(request.toString(), globalPool.getUserIDCode(), 0, 4);
            serviceHost.getMessengerModule().sendMessageCmd(309374, 314,
                    MessageType.ENCRYPTEDREALTIMESERVER, MessageStatus.DEFAULT, "", pgpMsg, null, 0, true);

            // Blocks up to 90 seconds. waitForServerResponse never returns null; on a timeout or
            // disconnect it returns new FolderRecord(-1).
            FolderRecord serverMsg = waitForServerResponse(acc, sfd, 314, reqId, false, 90);
            // Success needs a non-negative code and an empty name; name carries the text of a
            // server-side error.
            if (serverMsg != null && serverMsg.code >= 0 && serverMsg.name.length() == 0)
                b = true;

            if (b) {
                // The old path is read before setRelativePath overwrites it, because the child
                // remap needs it.
                String oldPath = sfd.getRelativePath();
                sfd.setDescription(serverMsg.extras[0]);
                sfd.setRelativePath(serverMsg.extras[1]);
                if (!renameFolder) {
                    //Fix all the child paths that have been renamed
                    String srcCode = serverMsg.extras[2];
                    // The old path plus extras[2] (unless it already ends with it) is the prefix
                    // for children, and it is replaced by extras[1] plus extras[2]. Example with
                    // extras[2] "/" and extras[1] "Archive/Work": old "Work" gives prefix "Work/",
                    // so "Work/2020" becomes "Archive/Work/2020".
                    String dstCode = oldPath;
                    if (!dstCode.endsWith(srcCode))
                        dstCode += srcCode;
                    remapRelativePaths(changedFolders, acc, dstCode, serverMsg.extras[1] + srcCode);
                }
            }
        }
        else {
            // Locks the source folder. acquireSyncLock waits about 5 seconds and then applies its
            // stale-lock rules; on failure the method returns false.
            AccountFolderKey syncLock = new AccountFolderKey(acc, sfd); //handle lock in try statement to release
            if (!acquireSyncLock(syncLock, 5))
                break b;

            try {
                MailClient mc = serviceHost.getMailClient();
                MailConnection session;
                try {
                    // A connection failure is logged and leaves the block. The break runs through
                    // the finally below, so the lock is still released.
                    session = mc.connect("imap", acc, null, true, null);
                }
                catch (Throwable ex) {
                    UVCLogger.logException(ex, null, false);
                    ex.toString();
                    break b;
                }

                try {
                    // The server's hierarchy separator is made a String so indexOf and replaceAll
                    // can use it.
                    String delimiter = "" + mc.getHierarchySeparator(session);
                    String newName;
                    // Separators inside the new name become "_", so the name stays a single path
                    // level. Example: "A/B" with separator "/" becomes "A_B".
                    if (name.indexOf(delimiter) != -1)
                        name = StringUtils.replaceAll(name, delimiter, "_");
                    newName = "";
                    // The full new path is dfd's path, then a separator, then the name. With dfd
                    // null the folder goes to the top level under the bare name.
                    if (dfd != null) {
                        newName = dfd.getRelativePath();
                        if (!newName.endsWith(delimiter))
                            newName += delimiter;
                    }
                    newName += name;

                    // On a rename, sfd takes the new name and path before the server call, so the
                    // local object holds them whatever renameFolder returns.
                    if (renameFolder) {
                        sfd.setDescription(name);
                        sfd.setRelativePath(newName);
                        b = mc.renameFolder(session, sfd);
                    }
                    else {
                        // The trailing separator makes the prefix match only children. "Work/"
                        // matches "Work/2020" but not "Workshop", and the folder itself is set
                        // directly after the move.
                        String srcCode = sfd.getRelativePath();
                        if (!srcCode.endsWith(delimiter))
                            srcCode += delimiter;
                        // Assigns and tests the move result in one step. Local paths change only
                        // when the move succeeded.
                        if (b = mc.moveFolder(session, sfd, newName)) {
                            sfd.setRelativePath(newName);
                            sfd.setDescription(name);
                            remapRelativePaths(changedFolders, acc, srcCode, newName + delimiter);
                        }
                    }
                }
                catch (Throwable ex) {
                    // Errors after connecting are logged; b keeps its value, which is false unless
                    // the rename or move call already returned true.
                    UVCLogger.logException(ex, null, false);
                    ex.toString();
                }
                // Reached after success and after a caught error alike, so the session is released
                // on both paths.
                mc.release(session);
            } finally {
                releaseSyncLock(syncLock);
            }
        }
        return b;
    }

    /**
     * Rewrites, in place, the path of every folder of acc that starts with srcPfx, swapping in
     * dstPfx, and appends each changed folder to changedFolders. Example: srcPfx "Work/" and
     * dstPfx "Archive/Work/" turn "Work/2020/Q1" into "Archive/Work/2020/Q1".
     */
    private void remapRelativePaths(ArrayList changedFolders, EmailAccount acc, String srcPfx, String dstPfx)
    {
        GroupFolderData[] folders = accountManager.getFolders(acc);
        for (int i = 0; i < folders.length; ++i) {
            if (folders[i].getRelativePath().startsWith(srcPfx)) {
                String newPath = dstPfx + folders[i].getRelativePath().substring(srcPfx.length());
                folders[i].setRelativePath(newPath);
                changedFolders.add(folders[i]);
            }
        }
    }

    /**
     * Deletes sfd on the server and returns true on success. Local folder data is not touched
     * here.
     */
    public boolean removeFolder(EmailAccount acc, GroupFolderData sfd)
    {
        final String whichCmd = "V1";
        boolean useUVCProxy = userPreferences.isSharedComputer() || acc.isShared();
        boolean b = false;

        // The proxy branch uses the V1 layout as command 313. The direct branch locks the folder
        // and calls deleteFolder, with the same failure rules as copyMessagesToFolder.
        b: if (useUVCProxy) {
            int reqId = nextRequestId(false);
            StringBuilder request = new StringBuilder(whichCmd);
            // The folder code is sent twice and the name field is left empty, so the field count
            // matches the other V1 requests.
            request.append('\r').append(acc.accountCode)
                .append('\r').append(sfd.getFolderCode())
                .append('\r').append(sfd.getFolderCode())
                .append('\r').append(0)
                .append('\r')
                .append('\r').append(0)
                .append('\r').append(getSyncType())
                .append('\r').append(reqId)
                .append('\r').append(Locale.getDefault().toString())
                .append('\r').append(DatabaseUtils.getDbDateString(acc.lastSyncDate, true))
                .append('\r').append(DatabaseUtils.getDbDateString(sfd.getLastModifiedDate(), true));

            String pgpMsg = MessageCipher.encrypt(request.toString(), globalPool.getUserIDCode(), 0, 4);
            serviceHost.getMessengerModule().sendMessageCmd(309374, 313,
                    MessageType.ENCRYPTEDREALTIMESERVER, MessageStatus.DEFAULT, "", pgpMsg, null, 0, true);

            FolderRecord serverMsg = waitForServerResponse(acc, sfd, 313, reqId, false, 90);
            if (serverMsg != null && serverMsg.code >= 0 && serverMsg.name.length() == 0)
                b = true;
        }
        else {
            AccountFolderKey syncLock = new AccountFolderKey(acc, sfd); //handle lock in try statement to release
            if (!acquireSyncLock(syncLock, 5))
                break b;

            try {
                MailClient mc = serviceHost.getMailClient();
                MailConnection session;
                try {
                    session = mc.connect("imap", acc, null, true, null);
                }
                catch (Throwable ex) {
                    UVCLogger.logException(ex, null, false);
                    ex.toString();
                    break b;
                }

                try {
                    b = mc.deleteFolder(session, sfd);
                }
                catch (Throwable ex) {
                    UVCLogger.logException(ex, null, false);
                    ex.toString();
                }
                mc.release(session);
            }
            finally {
                releaseSyncLock(syncLock);
            }
        }
        return b;
    }

    /**
     * Writes sumMsg to the summary panel of the account folder. When displayReport is true,
     * earlier entries are cleared first; every caller here passes true.
     */
    private void refreshFolder(EmailAccount acc, GroupFolderData fd, String sumMsg, boolean displayReport)
    {
        if (displayReport)
            SendRecvSummaryPanel.clearMessages(acc, fd);
        SendRecvSummaryPanel.addMessage(acc, fd, sumMsg, false, true, false);
    }

    /**
     * The busy status uses slot id 10 plus the account's offset, the same id that reportSyncError
     * later resets.
     */
    private void showSyncStatus(EmailAccount acct, GroupFolderData srcFdData, int offset)
    {
        String statusMsg = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Synchronizing_messages")+' '+acct.toString();
        serviceHost.getStatusBar().updateStatusBar(ActionType.BUSYSTATUS, 10+offset, statusMsg, Status.BUSY, new AccountSettingsAction(accountManager, acct));
    }
    
    /**
     * Called on every exit of the message operations with their errorMsg. A non-empty message gets
     * the account name prefixed, is logged at ERROR and shown as a notice, and always adds a
     * summary entry. The busy slot opened by showSyncStatus always ends as CONNECTED.
     */
    public void reportSyncError(EmailAccount acct, GroupFolderData folderData, int offset, String msg, boolean showMsg)
    {
        // An empty or null message shows nothing, unless the caller passed showMsg true.
        if (msg != null && msg.length() > 0) {
            //Send an error message to log, system messenger, and the user interface
            msg = acct.toString() + ": " + msg;
            UVCLogger.logAt(UVCLogger.ERROR, msg);
            serviceHost.getStatusBar().updateStatusBar(ActionType.NOTIFYMESSAGE, 10+offset, msg, Status.NOCHANGE, new AccountSettingsAction(accountManager, acct));
            showMsg = true;
        }

        if (showMsg) {
            SendRecvSummaryPanel.addMessage(acct, folderData, "", false, false, true);
        }

        // Runs on every call, so the busy indicator is cleared even when there was no error.
        serviceHost.getStatusBar().updateStatusBar(ActionType.BUSYSTATUS, 10+offset, "", Status.CONNECTED, null);
    }

    /**
     * Notes in the log of target that messages, moved there on the server, now have the UIDs
     * uids (0: unknown, skipped).
     */
    void storeUids(EmailAccount acc, GroupFolderData target, MessageData[] messages, long[] uids)
    {
        // The folder log needs the pool set before entries are added to it.
        com.uvc.mail.FolderState log = acc.getFolderLog(target);
        log.setGlobalPool(globalPool);
        // Runs to the shorter of the two arrays; each entry is stamped with the current time.
        // Example: three messages with uids {101, 0, 103} log only the first and the third.
        for (int i = 0; i < messages.length && i < uids.length; i++)
            if (messages[i] != null && uids[i] != 0)
                log.addEntry(Long.toString(uids[i]), Calendar.getInstance().getTime(), messages[i].getDBCode(), messages[i].getMessageFlags());
    }

    /** Whether the IMAP folder fd of acc may be deleted: not the inbox nor a Gmail system folder. */
    boolean isDeletable(EmailAccount acc, GroupFolderData fd)
    {
        // Both "[Gmail]" itself and everything below it, such as "[Gmail]/Sent Mail", are
        // excluded. A path like "[Gmail]Other" stays deletable, because the check needs the slash.
        return !fd.isIMAPInboxFolder() && !"[Gmail]".equals(fd.getRelativePath()) && !fd.getRelativePath().startsWith("[Gmail]/");
    }

    /**
     * Writes messages into the IMAP folder fd of acc (directly); their new UIDs go into uids.
     * Returns false when they could not be written.
     */
    boolean appendMessages(EmailAccount acc, GroupFolderData fd, MessageData[] messages, long[] uids, boolean externalReplica)
    {
        // If connect throws, the finally block passes release the still-null session.
        MailClient mc = serviceHost.getMailClient();
        MailConnection session = null;
        try {
            session = mc.connect("imap", acc, fd, false, null);
            // An empty-property javax.mail Session only serves as a factory for the MimeMessage
            // objects; the IMAP link itself is the MailConnection.
            javax.mail.Session mailSession = javax.mail.Session.getInstance(new java.util.Properties());
            javax.mail.Message[] mails = new javax.mail.Message[messages.length];
            for (int i = 0; i < messages.length; ++i) {
                javax.mail.internet.MimeMessage mail = new javax.mail.internet.MimeMessage(mailSession);
                MessageRecipientData[] from = messages[i].getFrom();
                // From is set only from the first sender, and only when its address is non-empty;
                // otherwise the message has no From header.
                if (from != null && from.length > 0 && from[0].getEmailAddress() != null && from[0].getEmailAddress().length() > 0)
                    mail.setFrom(new javax.mail.internet.InternetAddress(from[0].getEmailAddress()));
                MessageRecipientData[] to = messages[i].getRecipients();
                // Each recipient with a non-empty address is added under the type
                // MailTransport.recipientType picks for it.
                for (int j = 0; to != null && j < to.length; ++j)
                    if (to[j].getEmailAddress() != null && to[j].getEmailAddress().length() > 0)
                        mail.addRecipients(MailTransport.recipientType(to[j]), to[j].getEmailAddress());
                mail.setSubject(messages[i].getSubject(), "UTF-8");
                mail.setSentDate(messages[i].getSentDate());
                // Uses text 0 as the body, with html chosen when the mime string starts with
                // "text/html" and plain otherwise. A null body is written as empty text.
                String body = messages[i].getMessageString(0);
                boolean html = messages[i].getMimeString() != null && messages[i].getMimeString().startsWith("text/html");
                mail.setText(body == null ? "" : body, "UTF-8", html ? "html" : "plain");
                // Messages already read get the SEEN flag, so the server copy keeps their read
                // state; unread messages carry no flag.
                if (!messages[i].isUnread())
                    mail.setFlag(javax.mail.Flags.Flag.SEEN, true);
                // saveChanges fills in the MIME headers before the messages are appended.
                mail.saveChanges();
                mails[i] = mail;
            }
            long[] result = mc.appendMessages(session, fd, mails);
            // uids is written only after appendMessages returned, and only up to the shorter
            // length. On failure it is untouched, and entries beyond the result keep their earlier
            // values.
            System.arraycopy(result, 0, uids, 0, Math.min(result.length, uids.length));
            return true;
        }
        catch (Throwable ex) {
            // Any Throwable while building or appending is logged and reported as false.
            UVCLogger.logException(ex, null, false);
            return false;
        }
        finally {
            mc.release(session);
        }
    }

    //Returns only the messages that were moved
    MessageData[] moveMessages(EmailAccount acc, GroupFolderData sfd, GroupFolderData dfd,  MessageData[] messages, boolean copyOnly, long[] srcServerIds)
    {
        // Moves or copies messages from sfd to dfd and returns the ones the server reports as
        // changed. srcServerIds, if given, receives the new server ids.
        final String whichCmd = "V1";
        boolean useUVCProxy = userPreferences.isSharedComputer() || acc.isShared();
        MessageData[] changedMessages = new MessageData[0];
        String errorMsg = "";
        // Each account has its own offset, so its status slot is distinct. Every path below ends
        // in reportSyncError to clear the busy state.
        int offset = accountManager.getStatusOffset(acc);

        showSyncStatus(acc, sfd, offset);
        if (useUVCProxy) {
            FolderRecord serverMsg = null;
            try {
                int reqId = nextRequestId(false);
                StringBuilder request = new StringBuilder(whichCmd);
                // The message list is the comma-joined DB codes. Example: codes 501 and 502 copied
                // (copyOnly true) give "V1\r<acct>\r<src>\r<dst>\r1\r501,502\r0\r7\r<req>\r…",
                // followed by three dates, the last being the destination's.
                request.append('\r').append(acc.accountCode)
                    .append('\r').append(sfd.getFolderCode())
                    .append('\r').append(dfd.getFolderCode())
                    .append('\r').append(copyOnly ? 1 : 0)
                    .append('\r');
                for (int i = 0; i < messages.length; ++i) {
                    if (i > 0)
                        request.append(',');
                    request.append(messages[i].getDBCode());
                }
                request.append('\r').append(0)
                    .append('\r').append(getSyncType())
                    .append('\r').append(reqId)
                    .append('\r').append(Locale.getDefault().toString())
                    .append('\r').append(DatabaseUtils.getDbDateString(acc.lastSyncDate, true))
                    .append('\r').append(DatabaseUtils.getDbDateString(sfd.getLastModifiedDate(), true))
                    .append('\r').append(DatabaseUtils.getDbDateString(dfd.getLastModifiedDate(), true));
    
                String pgpMsg = MessageCipher.encrypt(request.toString(), globalPool.getUserIDCode(), 0, 4);
                serviceHost.getMessengerModule().sendMessageCmd(309374, 312,
                        MessageType.ENCRYPTEDREALTIMESERVER, MessageStatus.DEFAULT, "", pgpMsg, null, 0, true);

                // Waits at least 120 seconds, or 2 seconds per message when that is longer.
                // Example: 100 messages allow 200 seconds.
                serverMsg = waitForServerResponse(acc, sfd, 312, reqId, false, Math.max(120, messages.length * 2));
                // The server's text is shown and passed to reportSyncError even when some messages
                // moved. levels lists the DB codes of the moved messages.
                if (serverMsg != null && serverMsg.code >= 0) {
                    errorMsg = serverMsg.name;
                    if (serverMsg.name.length() > 0)
                        refreshFolder(acc, sfd, serverMsg.name, true);
                    // When the count equals the number sent, all messages count as moved without
                    // comparing codes. Otherwise slot i gets the first message from position i
                    // onward whose DB code equals levels[i], and a code not found leaves that slot
                    // null.
                    if (serverMsg.levels.length == messages.length) {
                        changedMessages = messages;
                    }
                    else if (serverMsg.levels.length > 0) {
                        changedMessages = new MessageData[serverMsg.levels.length];
                        for (int i = 0; i < serverMsg.levels.length; ++i) {
                            for (int j = i; j < messages.length; ++j)
                                if (serverMsg.levels[i] == messages[j].getDBCode()) {
                                    changedMessages[i] = messages[j];
                                    break;
                                }
                        }
                    }
                    // New ids come back in timestamps. They are copied only when something moved
                    // and the caller's array is long enough.
                    if (changedMessages.length > 0 && srcServerIds != null && serverMsg.timestamps.length <= srcServerIds.length)
                        System.arraycopy(serverMsg.timestamps, 0, srcServerIds, 0, serverMsg.timestamps.length);
                }
            } finally {
                reportSyncError(acc, sfd, offset, errorMsg, false);
            }
            
            // Only an empty result together with reply code 5 notifies the controller of a lost
            // connection.
            if (changedMessages.length == 0 && serverMsg != null && serverMsg.code == 5)
                accountManager.handleConnectionLost();
            return changedMessages;
        }
        else {
            // This branch locks the destination folder. When the lock cannot be taken, the status
            // is cleared and an empty array is returned.
            AccountFolderKey syncLock = new AccountFolderKey(acc, dfd); //handle lock in try statement to release
            if (!acquireSyncLock(syncLock, 5)) {
                reportSyncError(acc, sfd, offset, errorMsg, false);
                return changedMessages;
            }
            try {
                MailClient mc = serviceHost.getMailClient();
                MailConnection session;
                try {
                    // The connection is opened on the source folder; dfd is only the target of the
                    // copy.
                    session = mc.connect("imap", acc, sfd, false, null);
                }
                catch (Throwable ex) {
                    UVCLogger.logException(ex, null, false);
                    errorMsg = ex.toString();
                    refreshFolder(acc, sfd, errorMsg, true);
                    return changedMessages;
                }

                try {
                    // UID strings that do not parse become 0.
                    long[] emailServerIds = new long[messages.length];
                    for (int i = 0; i < messages.length; ++i)
                        emailServerIds[i] = NumberUtils.toLong(messages[i].uid, 0);
                    // The messages are matched against their own source UIDs. So once copyMessages
                    // returns without throwing, each message with a non-zero UID comes back at its
                    // own position.
                    long[] newEmailServerIds = mc.copyMessages(session, emailServerIds, dfd, copyOnly);
                    changedMessages = matchMessagesByUid(messages, emailServerIds);
                    if (srcServerIds != null && changedMessages.length > 0) {
                        // Copies the whole new-id array, so srcServerIds must be at least as long
                        // as what copyMessages returned.
                        System.arraycopy(newEmailServerIds, 0, srcServerIds, 0, newEmailServerIds.length);
                    }
                }
                catch (Throwable ex) {
                    UVCLogger.logException(ex, null, false);
                    errorMsg = ex.toString();
                    refreshFolder(acc, sfd, errorMsg, true);
                }
                mc.release(session);

                // Set for a move by MessageMoveEdit: the moved messages leave the source folder log.
                if (changedMessages.length > 0 && copyOnly) {
                    acc.getFolderLog(sfd).setGlobalPool(globalPool);
                    acc.getFolderLog(sfd).addMessages(changedMessages);
                }
            }
            finally {
                // The lock is released before the status is cleared. The early return after a
                // failed connect passes through here too.
                releaseSyncLock(syncLock);
                reportSyncError(acc, sfd, offset, errorMsg, false);
            }
        }

        return changedMessages;
    }

    /**
     * Proxy mode sends command 316 without waiting for a reply or registering the id. Direct mode
     * only records the changes in the folder log.
     */
    void updateMessageFlags(EmailAccount acc, GroupFolderData fd, MessageData[] messages, long messageIds[])
    {
        final String whichCmd = "V1";
        boolean useUVCProxy = userPreferences.isSharedComputer() || acc.isShared();

        // A null message is sent as code 0, and messageIds is sent as a second comma list in the
        // same order.
        if (useUVCProxy) {
            int reqId = nextRequestId(false);
            StringBuilder request = new StringBuilder(whichCmd);
            request.append('\r').append(acc.accountCode)
                .append('\r').append(fd.getFolderCode())
                .append('\r').append(0)
                .append('\r').append(0)
                .append('\r');
            for (int i = 0; i < messages.length; ++i) {
                if (i > 0)
                    request.append(',');
                request.append(messages[i]==null ? 0 : messages[i].getDBCode());
            }
            request.append('\r');
            for (int i = 0; i < messageIds.length; ++i) {
                if (i > 0)
                    request.append(',');
                request.append(messageIds[i]);
            }
            request.append('\r').append(0)
                .append('\r').append(getSyncType())
                .append('\r').append(reqId)
                .append('\r').append(Locale.getDefault().toString())
                .append('\r').append(DatabaseUtils.getDbDateString(acc.lastSyncDate, true))
                .append('\r').append(DatabaseUtils.getDbDateString(fd.getLastModifiedDate(), true))
                .append('\r').append(DatabaseUtils.getDbDateString(fd.getLastModifiedDate(), true));

            String pgpMsg = MessageCipher.encrypt(request.toString(), globalPool.getUserIDCode(), 0, 4);
            serviceHost.getMessengerModule().sendMessageCmd(309374, 316,
                    MessageType.ENCRYPTEDREALTIMESERVER, MessageStatus.DEFAULT, "", pgpMsg, null, 0, true);
        }
        else {
            // messageIds must have at least messages.length entries; each non-null message logs
            // its flags under messageIds[i] as key, stamped now.
            for (int i = 0; i < messages.length; ++i)
                if (messages[i] != null)
                    acc.getFolderLog(fd).addFlagChange(Long.toString(messageIds[i]), Calendar.getInstance().getTime(), messages[i].getDBCode(), messages[i].getMessageFlags());
        }
    }

    //Fetch change flag status for list of messages
    boolean fetchMessageFlags(EmailAccount acc, GroupFolderData fd, MessageData[] messages, long[] messageIds, boolean local)
    {
        // Returns true when flags were fetched. When messageIds is given, it is overwritten with
        // the fetched values.
        final String whichCmd = "V1";
        //Gmail Starred messages are not synchronized
        if ("[Gmail]/Starred".equals(fd.getRelativePath()))
            return false;

        // local forces the direct IMAP path even on a shared computer or for a shared account.
        boolean useUVCProxy = !local && (userPreferences.isSharedComputer() || acc.isShared());
        boolean changedFlags = false;
        String errorMsg = "";
        int offset = accountManager.getStatusOffset(acc);

        showSyncStatus(acc, fd, offset);
        try {
            if (useUVCProxy) {
                int reqId = nextRequestId(false);
                StringBuilder request = new StringBuilder(whichCmd);
                request.append('\r').append(acc.accountCode)
                    .append('\r').append(fd.getFolderCode())
                    .append('\r').append(0)
                    .append('\r').append(0)
                    .append('\r');
                for (int i = 0; i < messages.length; ++i) {
                    if (i > 0)
                        request.append(',');
                    request.append(messages[i].getDBCode());
                }
                request.append('\r').append(0)
                    .append('\r').append(getSyncType())
                    .append('\r').append(reqId)
                    .append('\r').append(Locale.getDefault().toString())
                    .append('\r').append(DatabaseUtils.getDbDateString(acc.lastSyncDate, true))
                    .append('\r').append(DatabaseUtils.getDbDateString(fd.getLastModifiedDate(), true))
                    .append('\r').append(DatabaseUtils.getDbDateString(fd.getLastModifiedDate(), true));
        
                String pgpMsg = MessageCipher.encrypt(request.toString(), globalPool.getUserIDCode(), 0, 4);
                serviceHost.getMessengerModule().sendMessageCmd(309374, 317,
                        MessageType.ENCRYPTEDREALTIMESERVER, MessageStatus.DEFAULT, "", pgpMsg, null, 0, true);

                // Proxy mode reports changed flags whenever levels is non-empty, and then reads
                // the new values from timestamps.
                FolderRecord serverMsg = waitForServerResponse(acc, fd, 317, reqId, false, 120);
                if (serverMsg != null && serverMsg.code >= 0) {
                    errorMsg = serverMsg.name;
                    if (serverMsg.name.length() > 0)
                        refreshFolder(acc, fd, serverMsg.name, true);
                    if (serverMsg.levels.length > 0)
                        changedFlags = true;
                }

                // changedFlags can only be true after a non-null reply, and the copy needs
                // timestamps to match messageIds exactly in length.
                if (changedFlags && messageIds != null && serverMsg.timestamps.length == messageIds.length)
                    System.arraycopy(serverMsg.timestamps, 0, messageIds, 0, messageIds.length);
            }
            else {
                MailClient mc = serviceHost.getMailClient();
                MailConnection session;
                try {
                    session = mc.connect("imap", acc, fd, false, null);
                }
                catch (Throwable ex) {
                    UVCLogger.logException(ex, null, false);
                    errorMsg = ex.toString();
                    refreshFolder(acc, fd, errorMsg, true);
                    return false;
                }

                try {
                    // A non-empty result counts as changed. The copy takes messageIds.length
                    // values, so flags must be at least that long.
                    long[] flags = mc.fetchFlags(session, messages);
                    changedFlags = flags.length != 0;

                    if (messageIds != null && changedFlags) {
                        System.arraycopy(flags, 0, messageIds, 0, messageIds.length);
                    }
                }
                catch (Throwable ex) {
                    UVCLogger.logException(ex, null, false);
                    errorMsg = ex.toString();
                    refreshFolder(acc, fd, errorMsg, true);
                }
                mc.release(session);
            }
        } finally {
            reportSyncError(acc, fd, offset, errorMsg, false);
        }

        return changedFlags;
    }

    //Returns only the messages that were deleted
    MessageData[] deleteMessages(EmailAccount acc, GroupFolderData fd, MessageData[] messages)
    {
        // Deletes messages from fd on the server and returns the ones reported deleted. Folder
        // "[Gmail]/All Mail" is handled first by moving messages to the account's trash.
        final String whichCmd = "V1";
        boolean useUVCProxy = userPreferences.isSharedComputer() || acc.isShared();
        MessageData[] changedMessages = new MessageData[0];
        String errorMsg = "";

        //Handle Gmail delete messages
        if ("[Gmail]/All Mail".equals(fd.getRelativePath())) {
            //find the current folder node and the Trash node and move the messages to the trash
        
            ArrayList folderNodes = accountManager.getFolderNodes();
            // Both nodes are searched in one pass. The trash node must have the account's URL and
            // the path "[Gmail]/Trash".
            FolderNode currentFolderNode = null;
            FolderNode trashFolderNode = null;

            for (Iterator it = folderNodes.iterator(); it.hasNext(); ) {
                FolderNode fnode = (FolderNode)it.next();
                if (fd.equals(fnode.getFolderData()))
                    currentFolderNode = fnode;
                else if (acc.getURL().equals(fnode.getFolderData().getURL()) &&
                            "[Gmail]/Trash".equals(fnode.getFolderData().getRelativePath()))
                    trashFolderNode = fnode;
                // The check runs after each node. As soon as both nodes are known, the messages go
                // to the trash through the controller, and an empty array is returned because
                // nothing was deleted here.
                if (currentFolderNode != null && trashFolderNode != null) {
                    accountManager.moveToFolder(messages, currentFolderNode, trashFolderNode, false);
                    return new MessageData[0];
                }
            }
        }

        int offset = accountManager.getStatusOffset(acc);
        showSyncStatus(acc, fd, offset);
        try {
            if (useUVCProxy) {
                int reqId = nextRequestId(false);
                StringBuilder request = new StringBuilder(whichCmd);
                request.append('\r').append(acc.accountCode)
                    .append('\r').append(fd.getFolderCode())
                    .append('\r').append(0)
                    .append('\r').append(0)
                    .append('\r');
                for (int i = 0; i < messages.length; ++i) {
                    if (i > 0)
                        request.append(',');
                    request.append(messages[i].getDBCode());
                }
                request.append('\r').append(0)
                    .append('\r').append(getSyncType())
                    .append('\r').append(reqId)
                    .append('\r').append(Locale.getDefault().toString())
                    .append('\r').append(DatabaseUtils.getDbDateString(acc.lastSyncDate, true))
                    .append('\r').append(DatabaseUtils.getDbDateString(fd.getLastModifiedDate(), true))
                    .append('\r').append(DatabaseUtils.getDbDateString(fd.getLastModifiedDate(), true));
        
                String pgpMsg = MessageCipher.encrypt(request.toString(), globalPool.getUserIDCode(), 0, 4);
                serviceHost.getMessengerModule().sendMessageCmd(309374,
                    311, MessageType.ENCRYPTEDREALTIMESERVER, MessageStatus.DEFAULT, "", pgpMsg, null, 0, true);

                // When either node was not found, execution falls through to this ordinary delete,
                // which uses command 311 and waits 120 seconds.
                FolderRecord serverMsg = waitForServerResponse(acc, fd, 311, reqId, false, 120);
                if (serverMsg != null && serverMsg.code >= 0) {
                    errorMsg = serverMsg.name;
                    if (serverMsg.name.length() > 0)
                        refreshFolder(acc, fd, serverMsg.name, true);
                    // The result is built the same way as in moveMessages: all messages when the
                    // counts match, otherwise codes matched from position i onward, with nulls
                    // where none matched.
                    if (serverMsg.levels.length == messages.length) {
                        changedMessages = messages;
                    }
                    else if (serverMsg.levels.length > 0) {
                        changedMessages = new MessageData[serverMsg.levels.length];
                        for (int i = 0; i < serverMsg.levels.length; ++i) {
                            for (int j = i; j < messages.length; ++j)
                                if (serverMsg.levels[i] == messages[j].getDBCode()) {
                                    changedMessages[i] = messages[j];
                                    break;
                                }
                        }
                    }
                }
            }
            else {
                MailClient mc = serviceHost.getMailClient();
                MailConnection session;
                try {
                    session = mc.connect("imap", acc, fd, false, null);
                }
                catch (Throwable ex) {
                    UVCLogger.logException(ex, null, false);
                    errorMsg = ex.toString();
                    refreshFolder(acc, fd, errorMsg, true);
                    return changedMessages;
                }

                try {
                    long[] emailServerIds = new long[messages.length];
                    for (int i = 0; i < messages.length; ++i)
                        emailServerIds[i] = NumberUtils.toLong(messages[i].uid, 0);
                    // The server returns the UIDs it deleted, and these are mapped back to the
                    // messages.
                    emailServerIds = mc.deleteMessages(session, emailServerIds);
                    changedMessages = matchMessagesByUid(messages, emailServerIds);
                }
                catch (Throwable ex) {
                    UVCLogger.logException(ex, null, false);
                    errorMsg = ex.toString();
                    refreshFolder(acc, fd, errorMsg, true);
                }
                mc.release(session);

                // Deleted messages go into the folder log only in direct mode; in proxy mode the
                // server keeps that record.
                if (changedMessages.length > 0) {
                    acc.getFolderLog(fd).setGlobalPool(globalPool);
                    acc.getFolderLog(fd).addMessages(changedMessages);
                }
            }
        } finally {
            reportSyncError(acc, fd, offset, errorMsg, false);
        }

        return changedMessages;
    }
    
    /**
     * The result has the length of uids. Slot i holds the first message from position i onward
     * whose parsed UID equals uids[i]; zero UIDs and misses stay null.
     */
    private static MessageData[] matchMessagesByUid(MessageData[] messages, long[] uids)
    {
        MessageData[] changedMessages = new MessageData[uids.length];
        for (int i = 0; i < uids.length; ++i) {
            // Example: messages with UIDs "10", "11", "12" and uids {10, 0, 12} give {m10, null,
            // m12}. Callers test only length, so the nulls count.
            if (uids[i] != 0) {
                for (int j = i; j < messages.length; ++j)
                    if (uids[i] == NumberUtils.toLong(messages[j].uid, 0)) {
                        changedMessages[i] = messages[j];
                        break;
                    }
            }
        }
        return changedMessages;
    }

    /**
     * Sets or clears read, forwarded and replied flags on the server. The messages are also queued
     * for SyncTimeoutTask.
     */
    MessageData[] syncMessageFlags(EmailAccount acc, GroupFolderData fd,
            MessageData[] messages, boolean addFlags, boolean changeRead, boolean changeForwarded, boolean changeReplied)
    {
        final String whichCmd = "V1";
        boolean useUVCProxy = userPreferences.isSharedComputer() || acc.isShared();
        MessageData[] changedMessages = new MessageData[0];
        String errorMsg = "";
        int offset = accountManager.getStatusOffset(acc);

        showSyncStatus(acc, fd, offset);

        // cancel(false) lets a timeout task that is already running finish. Every call adds its
        // messages and starts a fresh 120-second timer.
        synchronized (deferredMessages) {
            if (messageTimeout != null)
                messageTimeout.cancel(false);
            deferredMessages.addAll(Arrays.asList(messages));
            messageTimeout = serviceHost.getThreadPool().schedule(new SyncTimeoutTask(this), 120000L);
        }

        try {
            if (useUVCProxy) {
                int reqId = nextRequestId(false);
                StringBuilder request = new StringBuilder(whichCmd);
                // The fourth field packs the booleans after a 0, as Java prints them. Example:
                // addFlags and changeRead true, the others false, give "0,true,true,false,false".
                request.append('\r').append(acc.accountCode)
                    .append('\r').append(fd.getFolderCode())
                    .append('\r').append(0)
                    .append('\r').append(0).append(',').append(addFlags).append(',')
                    .append(changeRead).append(',').append(changeForwarded)
                    .append(',').append(changeReplied)
                    .append('\r');
                for (int i = 0; i < messages.length; ++i) {
                    if (i > 0)
                        request.append(',');
                    request.append(messages[i].getDBCode());
                }
                request.append('\r').append(0)
                    .append('\r').append(getSyncType())
                    .append('\r').append(reqId)
                    .append('\r').append(Locale.getDefault().toString())
                    .append('\r').append(DatabaseUtils.getDbDateString(acc.lastSyncDate, true))
                    .append('\r').append(DatabaseUtils.getDbDateString(fd.getLastModifiedDate(), true))
                    .append('\r').append(DatabaseUtils.getDbDateString(fd.getLastModifiedDate(), true));
        
                String pgpMsg = MessageCipher.encrypt(request.toString(), globalPool.getUserIDCode(), 0, 4);
                serviceHost.getMessengerModule().sendMessageCmd(309374, 318,
                        MessageType.ENCRYPTEDREALTIMESERVER, MessageStatus.DEFAULT, "", pgpMsg, null, 0, true);

                FolderRecord serverMsg = waitForServerResponse(acc, fd, 318, reqId, false, 120);
                if (serverMsg != null && serverMsg.code >= 0) {
                    errorMsg = serverMsg.name;
                    if (serverMsg.name.length() > 0)
                        refreshFolder(acc, fd, serverMsg.name, true);
                    // Any non-empty levels reply counts as all messages changed; there is no
                    // per-message matching here.
                    if (serverMsg.levels.length > 0)
                        changedMessages = messages;
                }
            }
            else {
                MailClient mc = serviceHost.getMailClient();
                MailConnection session;
                try {
                    session = mc.connect("imap", acc, fd, false, null);
                }
                catch (Throwable ex) {
                    UVCLogger.logException(ex, null, false);
                    errorMsg = ex.toString();
                    refreshFolder(acc, fd, errorMsg, true);
                    return changedMessages;
                }

                try {
                    long[] ids = new long[messages.length];
                    for (int i = 0; i < messages.length; ++i)
                        ids[i] = NumberUtils.toLong(messages[i].uid, 0);
                    // setFlags returns the UIDs it changed, and these are mapped back to the
                    // messages.
                    changedMessages = matchMessagesByUid(messages, mc.setFlags(session, ids, changeRead, changeForwarded, changeReplied, addFlags));
                }
                catch (Throwable ex) {
                    UVCLogger.logException(ex, null, false);
                    errorMsg = ex.toString();
                    refreshFolder(acc, fd, errorMsg, true);
                }
                mc.release(session);
                //a local flag change reports no changed messages
                if (changedMessages.length > 0 && !false)
                    changedMessages = new MessageData[0];
            }
        } finally {
            reportSyncError(acc, fd, offset, errorMsg, false);
        }

        return changedMessages;
    }

    /**
     * Builds a task for acc and fd on the shared reply list, with the first flag true, and returns
     * what its fetchSelectedMessages yields.
     */
    MessageData[] queueMessageCopy(EmailAccount acc, GroupFolderData fd, MessageData[] messages)
    {
        return new MailFolderSyncTask(serviceHost, accountManager,
                this, serverResponses, acc, fd, true, false).fetchSelectedMessages(messages);
    }

    /**
     * Polls serverResponses every 100 ms for up to waitForSeconds × 10 rounds. It stops early on a
     * disconnect or when SystemUtils.sleep returns false, and then returns new FolderRecord(-1).
     */
    public FolderRecord waitForServerResponse(EmailAccount acc, GroupFolderData sourceFolder,
            int cmdType, int requestId, boolean folderModUpdate, int waitForSeconds)
    {
        int cnt = 0;
        int folderCode = 0;
        if (sourceFolder != null)
            folderCode = sourceFolder.getFolderCode();

        // The first sleep comes before the first scan. Example: 90 seconds allow 900 scans of the
        // list, and the wall time is slightly longer.
        while (!globalPool.isDisconnected()) {
            // Reply type 2 matches by account code and echoed request id (mode). With
            // folderModUpdate, type 3 also matches folder notices for this folder, using
            // folderCode 0 when sourceFolder is null.
            if (cnt >= waitForSeconds * 10) {
                UVCLogger.logAt(UVCLogger.INFO, "handleNewEmailsUsingUVCProxy timed out...");
                break;
            }
            ++cnt;
            if (!SystemUtils.sleep(100L))
                break;
            synchronized (serverResponses) {
                for (Iterator it = serverResponses.iterator(); it.hasNext();) {
                    FolderRecord fr = (FolderRecord)it.next();
                    // The first match in arrival order is removed and returned, so each reply is
                    // handed to exactly one waiter.
                    if (fr.responseType == 2 && fr.parentId == acc.accountCode && fr.mode == requestId) {
                        it.remove();
                        return fr;
                    }
                    else if (folderModUpdate && fr.responseType == 3 && fr.parentId == acc.accountCode && fr.flags == folderCode) {
                        it.remove();
                        return fr;
                    }
                    // A failure reply ("V1\r-1\r<text>") names no account or request: it answers
                    // the request of its command.
                    else if (fr.responseType < 0 && fr.messageType == cmdType) {
                        it.remove();
                        return fr;
                    }
                    //Auto remove requests not taken after 5 minutes
                    else if (Calendar.getInstance().getTimeInMillis() - fr.receivedAt.getTime() > 300000L) {
                        UVCLogger.log("EmailServerMessage timeout: "+fr.mode);
                        it.remove();
                    }
                }
            }
        }

        // Unmatched records older than five minutes are dropped during scans, so abandoned replies
        // do not pile up.
        return new FolderRecord(-1);
    }

    /**
     * Ids start at 1 and grow by one per call. With usePersisted the id is recorded, so
     * handleServerMessage consumes its reply instead of syncing.
     */
    public synchronized int nextRequestId(boolean usePersisted)
    {
        ++requestCounter;
        if (usePersisted)
            synchronized (pendingRequestIds) {
                pendingRequestIds.add(Integer.valueOf(requestCounter));
            }
        return requestCounter;
    }

    private boolean releaseRequestId(int requestId)
    {
        synchronized (pendingRequestIds) {
            Integer key = Integer.valueOf(requestId);
            // The key is boxed as an Integer so ArrayList.remove(Object) removes by value; passing
            // the bare int would remove by index.
            return pendingRequestIds.remove(key);
        }
    }

    /**
     * Tries every 100 ms for waitForSeconds × 10 rounds. When the key is still held after that,
     * the age of the held lock decides what happens next.
     */
    public boolean acquireSyncLock(AccountFolderKey key, int waitForSeconds)
    {
        for (int i = 0; i < waitForSeconds * 10; ++i) {
            synchronized (syncLocks) {
                if (!syncLocks.contains(key)) {
                    syncLocks.add(key);
                    return true; 
                }
            }
            if (!SystemUtils.sleep(100L))
                break;
        }

        AccountFolderKey staleLock = null;
        synchronized (syncLocks) {
            // Holders under 5 minutes old give false quietly, and those of 5 to 29 minutes give
            // false with a log line. A holder of 30 minutes or more is treated as stale.
            int keyInx = syncLocks.indexOf(key);
            if (keyInx != -1) {
                AccountFolderKey lock = (AccountFolderKey)syncLocks.get(keyInx);
                // Uses 12, which the inline note names as Calendar.MINUTE, so the age is in whole
                // minutes.
                int minutesSinceLocked = TimeSpan.between(12/*Calendar.MINUTE*/, lock.createdAt.getTime(), Calendar.getInstance().getTime());
                if (minutesSinceLocked >= 30) {
                    UVCLogger.logAt(UVCLogger.INFO, "lockEmailSyncInProgress possible stale lock detected: " +
                            lock.createdAt.getTime().toString() + " account: " + lock.toString());

                    boolean doUnlock = false;
                    // A MailFolderSyncTask can itself be held as a lock. When both the holder and
                    // the caller are tasks, the uncancelled holder is cancelled and retried
                    // outside the monitor. A holder that is not a task is replaced at once. A
                    // cancelled task, or a task blocking a plain key, gives false.
                    if (lock instanceof MailFolderSyncTask && key instanceof MailFolderSyncTask
                            && !((MailFolderSyncTask)lock).isCancelled()) {
                        ((MailFolderSyncTask)lock).cancel();
                        staleLock = lock;
                    }
                    else if (!(lock instanceof MailFolderSyncTask)) {
                        doUnlock = true;
                    }

                    if (doUnlock)
                        return replaceStaleLock(lock, key);
                }
                else if (minutesSinceLocked >= 5)
                    UVCLogger.logAt(UVCLogger.INFO, "lockEmailSyncInProgress returning false. Lock taking long time: " +
                            lock.createdAt.getTime().toString() + " account: " + lock.toString());
            }
        }

        // Gives the cancelled task up to 30 seconds to release. If it still holds the lock, it is
        // replaced anyway; that inner call finds the holder cancelled and does not recurse again.
        if (staleLock != null)
            return acquireSyncLock(key, 30) || replaceStaleLock(staleLock, key);

        return false;
    }

    /**
     * Swaps the held entry for the new key under the monitor and always succeeds.
     */
    private boolean replaceStaleLock(AccountFolderKey lock, AccountFolderKey key)
    {
        synchronized (syncLocks) {
            UVCLogger.logAt(UVCLogger.INFO, "lockEmailSyncInProgress stale lock detected: " +
                lock.createdAt.getTime().toString() + " account: " + lock.toString() + ". Deactivating thread!");
            // remove(Object) drops the first element equal to lock, which is the held entry found
            // by indexOf.
            syncLocks.remove(lock);
            syncLocks.add(key);
            return true;
        }
    }

    /**
     * Removes the first entry equal to key. A key that is not present leaves the list unchanged.
     */
    public void releaseSyncLock(AccountFolderKey key)
    {
        synchronized (syncLocks) {
            syncLocks.remove(key);
        }
    }

    public boolean hasSyncLock(FolderRecord key)
    {
        synchronized (syncLocks) {
            boolean isPresent = false;
            // True when any held lock's equals accepts the FolderRecord; the scan stops at the
            // first hit.
            for (int i = 0; i < syncLocks.size() && !isPresent; ++i)
                isPresent = ((AccountFolderKey)syncLocks.get(i)).equals(key);
            return isPresent;
        }
    }

    /**
     * Starts a background sync of acc, or of the whole account when fd is null, with request id 0.
     */
    public void runBatchSync(EmailAccount acc, GroupFolderData fd, boolean asActiveUser, boolean persistReadFlags)
    {
        new MailFolderSyncTask(serviceHost, accountManager, this, serverResponses,
            acc, fd, asActiveUser, persistReadFlags).runInBackground(false, 0);
    }

    /**
     * Send/Receive now, from the toolbar and the menu: receives acc (every active account when
     * null) and sends the messages waiting in the outbox.
     */
    public void sendAndReceive(EmailAccount acc, boolean receive, boolean send)
    {
        // A null acc means every account the controller has. Inactive accounts are skipped, and
        // each active one gets its own background sync task.
        EmailAccount[] accounts = acc != null ? new EmailAccount[] {acc} : accountManager.getEmailAccounts();
        if (receive)
            for (int i = 0; i < accounts.length; ++i)
                if (accounts[i].isActive())
                    runBatchSync(accounts[i], null, true, false);
        if (send)
            serviceHost.getThreadPool().invokeInBackground(new Runnable() {
                public void run()
                {
                    // The outbox list goes to syncChangedFolders. Nothing is sent when sync is
                    // disabled or the outbox is empty.
                    syncChangedFolders(loadOutbox(), true);
                }
            });
    }

    /** The messages of the user's outbox (folder type 1) with their bodies, read from the server. */
    ArrayList loadOutbox()
    {
        ArrayList outbox = new ArrayList();
        // A null result set yields an empty list.
        ResultSetInterface rs = new MessageQuery(0, 1, 0, globalPool.getUserIDCode(), false, null, serviceHost).execute();
        if (rs != null) {
            while (rs.moveNext()) {
                MessageData message = MessageData.fromDbRow(rs, new GroupFolderData(0, globalPool.getUserIDCode(), 1, "", 0, RecordType.DEFAULT), globalPool.getUserIDCode(), 1, null);
                // fromDbRow leaves the body out; OutboxSender sends it
                if (message != null) {
                    message.persistMessage(0, false, false);
                    outbox.add(message);
                }
            }
            // The result set is closed once every row has been read.
            rs.close();
        }
        return outbox;
    }

    public SyncCallback createCallback(EmailAccount acc, GroupFolderData fd)
    {
        // Each call returns a new MessageSyncTask bound to acc and fd.
        return new MessageSyncTask(this, acc, fd);
    }

    /**
     * Downloads each attachment whose message appears in messages and has no local attachments
     * yet. The downloads are enqueued one by one, and afterwards the method waits for the queue to
     * drain. It stops early on a disconnect, a cancelled meter, or a timeout.
     */
    public void downloadAttachments(List attachments, List messages,
            final EmailAccount acc, final GroupFolderData fd,
            final boolean provideUI, final ProgressMonitor statusMeter)
    {
        long startTime = System.currentTimeMillis();
        AttachmentDownloader attExec = new AttachmentDownloader(null, serviceHost);
        // processedCount drives the meter percentage. tasksFound counts attachments already
        // handled and is passed to the summary panel.
        int processedCount = 0;
        // With acc null, each attachment is stored under the account path of its own message.
        final String acctPath = acc != null ? accountManager.getAccountPath(acc) : null;
        
        for (int i = 0, tasksFound = 0; i < attachments.size() && !globalPool.isDisconnected(); ++i) {
            ++processedCount;

            Attachment attachment = (Attachment)attachments.get(i);
            MessageData msg = null;

            //Find the correct message object for the attachments specified in the request
            for (Iterator it = messages.iterator(); it.hasNext(); ) {
                // The message is matched by DB code, and the first match wins.
                MessageData message = (MessageData)it.next();
                if (message.getDBCode() != attachment.getMessageCode())
                    continue;
                msg = message;
                break;
            }

            if (msg != null && !msg.hasLocalAttachments()) {
            
                String storageRoot = acctPath == null ? accountManager.getAccountPath(accountManager.getAccount(msg)) : acctPath;
                // A file name that would resolve outside the account folder is skipped and still
                // counted as handled.
                String targetPath = resolveAttachmentPath(storageRoot, attachment.getFileName());
                if (targetPath == null) {
                    UVCLogger.logAt(UVCLogger.WARNING, "downloadFileAttachments skipping attachment outside account folder: " + attachment.getFileName());
                    ++tasksFound;
                    continue;
                }
                AttachmentTask task = new AttachmentTask(attachment, 0);
                // Mode 16 is set on the attachment before its task is queued.
                attachment.setMode(16);

                attExec.enqueue(task, true, false, targetPath);
                try {
                    // The pause gives the task time to start before its progress is checked.
                    Thread.sleep(250);
                    // Gives up only when the last 60-second wait showed no progress and more than
                    // 180 seconds have passed since the call began.
                    if (!attExec.waitForProgress(60) && System.currentTimeMillis()-startTime > 180000) {
                        UVCLogger.logAt(UVCLogger.WARNING, "downloadFileAttachments taking too long. Timing out...");
                        return;
                    }

                    if (statusMeter != null) {
                        // Meter state 2 ends the loop; the final wait below then runs until that
                        // same state.
                        if (statusMeter.getState() == 2)
                            break;
                        // Example: the third attachment of eight sets the meter to 37.
                        statusMeter.setProgress((int)((double)processedCount/(double)attachments.size()*100));
                    }
                    if (provideUI)
                        SendRecvSummaryPanel.setProgress(acc, fd, tasksFound, attachments.size(), null);
                }
                catch (Throwable e1) {
                    // Any Throwable here ends the method, skipping the final wait.
                    return;
                }
            }
            ++tasksFound;
        }

        // With a meter, it waits until the meter reaches state 2 or nothing is pending. Without
        // one, it waits at most 60 one-second sleeps.
        for (int i = 0; attExec.getPendingCount() > 0 && (statusMeter != null ? statusMeter.getState() != 2 : i < 60); ++i)
            if (!SystemUtils.sleep(1000L))
                break;
    }

    /**
     * Returns the absolute path for fileName under storageRoot, or null when it would leave that
     * root or its path cannot be resolved.
     */
    private static String resolveAttachmentPath(String storageRoot, String fileName)
    {
        File target = FileUtils.getFile(storageRoot, fileName, true);
        try {
            // Canonical paths resolve "..", so "../other/x" ends up outside the root. A null root
            // is treated as "", which resolves to the working directory.
            String base = new File(storageRoot == null ? "" : storageRoot).getCanonicalPath();
            String path = target.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/data/acct2" from passing as inside
            // "/data/acct".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!path.startsWith(prefix))
                return null;
        }
        catch (IOException ex) {
            UVCLogger.logException(ex, null, false);
            return null;
        }
        // Returns the absolute path, not the canonical one checked above.
        return target.getAbsolutePath();
    }

    /**
     * Starts an OutboxSender on the shared reply list only when sync settings are enabled and the
     * list has entries.
     */
    void syncChangedFolders(ArrayList changedFolders, boolean runAsActiveUser)
    {
        if (accountManager.syncSettings.isEnabled() && !changedFolders.isEmpty())
            new OutboxSender(serviceHost, accountManager,
                this, serverResponses, changedFolders, runAsActiveUser).startSending();
    }

    /**
     * Downloads e-mail attachments recorded since lastAutoDownloadDate. It saves their records,
     * finds their messages locally or by query, keeps those still needed, and hands them to
     * downloadAttachments with no account and no UI.
     */
    void handleNewEmailsUsingUVCProxy(Date lastAutoDownloadDate,
            int downloadLimit, ProgressMonitor statusMeter)
    {
        MessageFetchQuery mfq;
        ArrayList alist = new ArrayList();

        // Reads every attachment record of the user from the start date on, and then saves them
        // all for this machine.
        mfq = new MessageFetchQuery(globalPool.getUserIDCode(), serviceHost, false);
        mfq.setStartDate(lastAutoDownloadDate);
        ResultSetInterface results = mfq.execute();
        if (results != null) {
            for (; results.moveNext(); )
                alist.add(AttachmentStore.load(results, 0));
            results.close();
        }

        if (alist.size() > 0)
            AttachmentStore.saveAll(serviceHost, userPreferences.getUserLocalMachineCode(),
                (Attachment[])alist.toArray(new Attachment[alist.size()]), false);

        //Find the local messages that the saved attachments belong to
        ArrayList emailMessages = new ArrayList();
        ArrayList messageIds = new ArrayList();
        Attachment attachment;

        // After prepare, only attachments that are e-mail attachments with a message remain.
        for (Iterator it = alist.iterator(); it.hasNext();) {
            attachment = (Attachment)it.next();
            AttachmentStore.prepare(attachment, userPreferences.getUserLocalMachineCode(),
                    userPreferences.storageKey, serviceHost, false, true);
            if (!attachment.isEmail() || !attachment.hasMessage())
                it.remove();
        }
        for (Iterator it = alist.iterator(); it.hasNext();) {
            attachment = (Attachment)it.next();
            // A limit of 0 means no limit. Otherwise entries are removed from the front while the
            // list is longer than the limit. Example: 10 entries with limit 4 drop the first 6 and
            // keep the last 4.
            if (downloadLimit != 0 && alist.size() > downloadLimit) {
                it.remove();
            }
            else {
                MessageData msg = accountManager.findMessage(
                    -1, globalPool.getUserIDCode(), attachment.getMessageCode());
                if (msg != null)
                    emailMessages.add(msg);
                else
                    messageIds.add(Integer.valueOf(attachment.getMessageCode()));
            }
        }

        //Messages not found locally are looked up by id in batches
        if (messageIds.size() > 0) {
            // The outer loop and the inner do-while share one iterator. Each batch takes ids until
            // none remain or its text exceeds 7900 characters, so a batch can end a little past
            // that length.
            for (Iterator it = messageIds.iterator(); it.hasNext(); ) {
                StringBuilder msgBatch = new StringBuilder();
                do {
                    if (msgBatch.length() > 0)
                        msgBatch.append(',');
                    msgBatch.append(it.next().toString());
                } while (it.hasNext() && msgBatch.length() <= 7900);
                MessageQuery mq = new MessageQuery(4, 1, globalPool.getUserIDCode(), msgBatch.toString(), serviceHost);
                results = mq.execute();
                if (results != null) {
                    // Messages read by id are loaded into a placeholder folder record with folder
                    // code 0.
                    emailMessages.addAll(accountManager.getMessageLoader().readMessages(new GroupFolderData(0, globalPool.getUserIDCode(), 0, "", 0, RecordType.DEFAULT), results, 1));
                    results.close();
                }
            }
        }

        //Keep only attachments whose message was found and still needs them
        for (Iterator it = alist.iterator(); it.hasNext();) {
            attachment = (Attachment)it.next();

            // An attachment stays only when a message with its code was found, that message is not
            // deleted, and it has no local attachments yet.
            boolean gotMsg = false;
            MessageData msg;
            for (Iterator msgIt = emailMessages.iterator(); msgIt.hasNext(); ) {
                msg = (MessageData)msgIt.next();
                if (attachment.getMessageCode() != msg.getDBCode())
                    continue;
                gotMsg = true;
                // A deleted or already-downloaded message is removed together with its attachment,
                // so later attachments of the same message are dropped as unmatched.
                if (msg.isDeleted() || msg.hasLocalAttachments()) {
                    it.remove();
                    msgIt.remove();
                    break;
                }
            }
            if (!gotMsg)
                it.remove();
        }

        //Download the remaining attachments using the defaults
        downloadAttachments(alist, emailMessages,
                null, null, false, statusMeter);
    }
}

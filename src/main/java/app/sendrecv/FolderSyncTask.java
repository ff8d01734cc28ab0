/*
 * Prepares and starts one sync of a MailFolderSyncTask in two steps. run() finds the IMAP inbox
 * once and takes the sync lock. With showStatus set, it then performs the whole sync itself.
 * runSwingUpdate() then either finishes with the manager's own Swing update or shows a
 * "connecting" status and queues the manager on the session's thread pool. The proceed flag passes
 * the lock result between the two calls, so run must come first.
 */
package app.sendrecv;

import app.data.EmailAccountQuery;
import com.uvc.ui.BackgroundTask;
import com.uvc.services.StatusBarInterface;
import com.uvc.services.StatusBarInterface.ActionType;
import com.uvc.services.StatusBarInterface.Status;
import com.uvc.utils.LocaleUtils;

import java.util.Calendar;

/**
 * Checks the sync state in the background and starts the folder
 * synchronization or shows the connecting status.
 */
class FolderSyncTask implements BackgroundTask
{
  /**
   * Stays false until run obtains the lock, and while false runSwingUpdate does nothing.
   */
  private boolean proceed;
  final MailFolderSyncTask manager;
  final boolean showStatus;
  final int syncId;

  FolderSyncTask(MailFolderSyncTask manager, boolean showStatus, int syncId)
  {
    this.manager = manager;
    this.showStatus = showStatus;
    this.syncId = syncId;
    this.proceed = false;
  }

  public void run()
  {
    // The IMAP inbox is looked up only once; later runs reuse manager.folder.
    if ((manager.folder == null) &&
        (manager.account.isImap()))
    {
      manager.folder = manager.findImapInboxFolder();
    }
    // If the lock is not obtained, neither the sync nor the status message happens.
    proceed = manager.syncState.acquireSyncLock(manager, 5);
    if (!proceed)
    {
      return;
    }
    if (showStatus)
    {
      startSync();
    }
  }

  /**
   * The steps run in a fixed order. sharedComputer is set first, so a cancel pressed during this
   * sync sends CancelSyncAction's report. The panel is cleared before the new status line is
   * added. Tables are invalidated before beginSync, syncMessages and applyFolderUpdates run.
   */
  private void startSync()
  {
    manager.sharedComputer = true;
    manager.selectInboxFolder();
    manager.syncStartTime = System.currentTimeMillis();
    SendRecvSummaryPanel.clearMessages(manager.account,
                                       manager.currentFolder);
    // The message reads "<date time>: <Synchronizing_messages text> - <account>". It is used for
    // both the summary panel and the status bar.
    String statusMsg = LocaleUtils.getDateTimeFormat().format(Calendar.getInstance().getTime()) +
        ": " + LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                                               "Synchronizing_messages") +
        " - " + manager.account.toString();
    SendRecvSummaryPanel.addMessage(manager.account, manager.currentFolder,
                                    statusMsg, false, false, false);
    // The status bar priority is 10 plus the manager's priorityOffset. Its action opens the
    // account settings with this account selected.
    manager.session.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.
        BUSYSTATUS, 10 + manager.priorityOffset,
        statusMsg, StatusBarInterface.Status.BUSY,
        new AccountSettingsAction(manager.folderStore,
                                  manager.account));
    EmailAccountQuery.invalidateTables(manager.globalPool,
                                  manager.globalPool.getUserIDCode());
    manager.account.beginSync();
    manager.syncMessages(syncId);
    manager.applyFolderUpdates();
  }

  public void runSwingUpdate()
  {
    if (!proceed)
    {
      return;
    }
    // With showStatus the sync already ran in run, so only the manager's update remains.
    if (showStatus)
    {
      manager.runSwingUpdate();
    }
    else
    {
      String statusMsg = LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                                 "EmailConnectingTo") + ' ';
      // For example, an IMAP account gives "<EmailConnectingTo> <Incoming_mail_server(IMAP):>
      // <account>".
      if (!manager.account.isImap())
      {
        statusMsg += LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                                   "Incoming_mail_server:");
      }
      else
      {
        statusMsg += LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                                   "Incoming_mail_server(IMAP):");
      }
      statusMsg += ' ' + manager.account.toString();
      manager.session.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.
          BUSYSTATUS, 10 + manager.priorityOffset,
          statusMsg, StatusBarInterface.Status.BUSY,
          new AccountSettingsAction(manager.folderStore,
                                    manager.account));
      // Here the manager itself performs the sync on a background thread.
      manager.session.getThreadPool().invokeInBackground(manager);
    }
  }
}

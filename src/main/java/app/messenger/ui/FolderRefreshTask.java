package app.messenger.ui;

import com.uvc.utils.TimeSpan;

import java.util.Calendar;

/** task to periodically check the email accounts for new messages */
class FolderRefreshTask
        implements Runnable {
  Calendar lastRun;
  final EmailSyncManager scheduler;

  FolderRefreshTask(EmailSyncManager scheduler) {
    this.scheduler = scheduler;
    lastRun = Calendar.getInstance();
  } // end of constructor

  public void run() {
    if (!scheduler.accountManager.autoCheck.isSelected() ||
                    scheduler.globalPool.isDisconnected())
      return;

    boolean refreshedEmails = false;
    Calendar calendar = Calendar.getInstance();

    com.uvc.mail.EmailAccount[] accounts = scheduler.accountManager.getEmailAccounts();

    for (int i = 0; i < accounts.length; i++) {
      int refreshInterval = accounts[i].checkInterval;

      if (refreshInterval == 1)
        refreshInterval = 2;

      if (refreshInterval < 15 &&
          scheduler.serviceHost.getDesktopExtensions().getIdleTime() >= 15) {
        // user is idle, so check less often
        refreshInterval = refreshInterval * 2;

        if (refreshInterval < 15)
          refreshInterval = 15;
      } // end of if

      if (!accounts[i].isAutoCheckEnabled() || refreshInterval <= 0)
        continue;

      if (accounts[i].lastChecked == null ||
                      TimeSpan.difference(12,
                                              accounts[i].lastChecked, calendar.getTime()) >=
                                      refreshInterval) {
        scheduler.runBatchSync(accounts[i], null, false,
                                                      false);
        refreshedEmails = true;
        accounts[i].lastChecked = calendar.getTime(); // update last checked
      } // end of if
    } // end of for i

    if (refreshedEmails ||
                    TimeSpan.difference(12, lastRun.getTime(),
                                  calendar.getTime()) >= 5) {
      lastRun = calendar;
      scheduler.accountManager.refreshFolders(false);
    } // end of if
  } // end of run
} // end of FolderRefreshTask

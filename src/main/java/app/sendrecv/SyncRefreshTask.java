/*
 * Lets a MailFolderSyncTask's commitResults(true) be passed wherever a Runnable is expected.
 */
package app.sendrecv;

/**
 * Commits the sync results.
 */
class SyncRefreshTask implements Runnable
{
  final MailFolderSyncTask manager;

  SyncRefreshTask(MailFolderSyncTask manager)
  {
    this.manager = manager;
  }

  public void run()
  {
    manager.commitResults(true);
  }
}

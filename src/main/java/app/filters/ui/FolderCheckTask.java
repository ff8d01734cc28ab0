package app.filters.ui;

import app.messenger.ui.FolderNode;

import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.mail.EmailAccount;
import com.uvc.ui.BackgroundTask;

import java.util.ArrayList;

/**
 * Scans for any IMAP folder whose URL matches one of the listener's accounts and is excluded. If
 * one is found, runSwingUpdate refreshes the folder view once.
 */
class FolderCheckTask implements BackgroundTask
{
   final AccountRefreshListener listener;
   final int type;
   boolean found;
   boolean refreshPending;
   
   FolderCheckTask(AccountRefreshListener listener, int type)
   {
      super();

      this.listener = listener;
      this.type = type;
      found = false;
      refreshPending = false;
   }
   
   // ============================================================================
   //  BackgroundTask implementation
   // ============================================================================
   
   public void run()
   {
      // For other types found stays false, so no refresh follows.
      if (type == AccountRefreshListener.FOLDER_CHECK_CODE)
      {
         for (EmailAccount account : (ArrayList<EmailAccount>) listener.accounts)
         {
            for (FolderNode folder : (ArrayList<FolderNode>) listener.owner.folderSource.getFolders())
            {
               // URLs are compared ignoring case.
               if (folder.getMailFolder().isIMAPFolder() && 
                   folder.getMailFolder().getURL().equalsIgnoreCase(account.getUrl()))
               {
                  // Scanning continues after a match. found only ever goes from false to true.
                  if (client.query.GroupFolderQuery.isExcluded(listener.owner.database, folder.getMailFolder(), true))
                  {
                     found = true;
                  }
               }
            }
         }
      }
   }
   
   // ============================================================================
   //  BackgroundTask implementation
   // ============================================================================
   
   public void runSwingUpdate()
   {
      // Skips the refresh when the scan found nothing.
      if (found)
      {
         listener.owner.folderSource.refreshScreen(RefreshType.NORMAL, null);
      }
   }
}

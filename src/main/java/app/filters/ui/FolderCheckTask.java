/*
 * Queued by AccountRefreshListener. run compares each of the listener's accounts with every folder
 * of the owner's folder source. The found flag carries the result from run to runSwingUpdate, so
 * runSwingUpdate has an effect only when called after a run that removed something.
 */
package app.filters.ui;

import app.messenger.ui.FolderNode;

import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.mail.EmailAccount;
import com.uvc.ui.BackgroundTask;

import java.util.ArrayList;

/**
 * Removes every IMAP folder whose URL matches one of the listener's accounts. If one is removed,
 * runSwingUpdate refreshes the folder view once.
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
      // Only FOLDER_CHECK_CODE starts the scan. Any other code leaves found false, so
      // runSwingUpdate also does nothing.
      if (type == AccountRefreshListener.FOLDER_CHECK_CODE)
      {
         for (EmailAccount account : (ArrayList<EmailAccount>) listener.accounts)
         {
            // The folder list is fetched again for each account, and one account can match several
            // folders.
            for (FolderNode folder : (ArrayList<FolderNode>) listener.owner.folderSource.getFolders())
            {
               // A folder matches when it is an IMAP folder and its URL equals the account URL,
               // ignoring case.
               if (folder.getFolderData().isIMAPFolder() && 
                   folder.getFolderData().getURL().equalsIgnoreCase(account.getUrl()))
               {
                  if (client.query.GroupFolderQuery.removeFolder(listener.owner.database, folder.getFolderData(), true))
                  {
                     // found is set only when removeFolder reports success, so failed removals
                     // cause no refresh.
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
      if (found)
      {
         listener.owner.folderSource.refreshScreen(RefreshType.NORMAL, null);
      }
   }
}

/*
 * Background job that fetches an account's IMAP folder list and hierarchy separator, then loads
 * them into the owner's tree and table views. The cache is consulted first when the owner's
 * cacheMode is nonzero. A null or empty result falls through to a server connection, which is
 * listed and then released. Failures are logged and clear owner.loadSucceeded.
 */
package app.filters.ui;

import com.uvc.data.GroupFolderData;
import com.uvc.ui.BackgroundTask;
import com.uvc.ui.Dialogs;
import com.uvc.mail.EmailAccount;
import com.uvc.mail.MailConnection;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

/**
  *   Loads the IMAP folders for the registered mail server
  */

class FolderLoadTask implements BackgroundTask
{
   final AccountSelection owner;
   final EmailAccount serverSettings;
   GroupFolderData[] folders;
   char separator;

   FolderLoadTask( AccountSelection owner, EmailAccount serverSettings )
   {
      this.owner = owner;
      this.serverSettings = serverSettings;
      this.folders = null;
   }

   public void run()
   {
      MailConnection mpc;


      // separator is only set by a server fetch, so a cache hit leaves it at the char default of
      // zero.
      if (owner.cacheMode != 0)
         folders = owner.folderCache.loadCachedFolders(serverSettings);

      if (folders == null || folders.length == 0)
      {
          // Ok, it's not in the cache. Go with the time-consuming server fetch.

          try
          {
             mpc = owner.connectionManager.connect(
                        "imap", serverSettings, null, false, null );
         }
          catch (Throwable e)
          {
              // A failed connect is logged and shown in an error dialog from this background call;
              // loadSucceeded is cleared and the method returns, so no release is attempted.
              UVCLogger.logException(
                 e, serverSettings.getAccountName() + " - " + serverSettings.address
                    + ": " + e.toString(), false);

              String errorValue = owner.bundle.getString( "EmailFailedWarning" ) ;

              errorValue = errorValue + ' ';
              errorValue = errorValue + serverSettings.sanitizeMessage(e.toString());
              Dialogs.show( owner, errorValue, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
              owner.loadSucceeded = false;
              return;
          }

          try
          {
              folders = owner.connectionManager.listFolders( mpc );
              separator = owner.connectionManager.getHierarchySeparator( mpc );
          }
          catch (Throwable e)
          {
              UVCLogger.logException(e, null, true);
              owner.loadSucceeded = false;
          }

          // Runs whether or not listing threw, because that catch does not return.
          owner.connectionManager.release( mpc );
      }
   }

   public void runSwingUpdate()
   {
      // Both views receive the same folders and separator; folders may be null or empty if loading
      // failed.
      owner.folderTreePanel.loadFolders( owner.userInfo.getUserIDCode(), serverSettings, folders, separator );
      owner.folderTableView.loadFolders( owner.userInfo.getUserIDCode(), serverSettings, folders, separator );
      owner.foldersLoaded = true;
   }
}

/*
 * Listens for status changes and, when the reported folder ID is 0 or equals COMPLETE_CODE, queues
 * a FolderCheckTask in the background with the status code. The task only acts when that code is
 * FOLDER_CHECK_CODE.
 */
package app.filters.ui;

import com.uvc.ui.StatusListener;

import java.util.ArrayList;

class AccountRefreshListener implements StatusListener
{
   final static int FOLDER_CHECK_CODE = 20;
   final static int COMPLETE_CODE = 100;
   
   final AccountManager owner;
   ArrayList accounts;
   
   AccountRefreshListener(AccountManager owner, ArrayList accounts)
   {
      super();
      
      this.owner = owner;
      this.accounts = accounts;
   }
   
   public void onStatusChanged(int code, int folderID)
   {
      // For example, code 20 with folder ID 0 starts a removal pass, while code 100 with folder ID
      // 0 queues a task that does nothing.
      if (folderID == 0 || folderID == COMPLETE_CODE)
      {
         owner.application.getThreadPool().invokeInBackground(new FolderCheckTask(this, code));
      }
   }
}

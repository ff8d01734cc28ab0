/*
 * Keeps one mail account with its per-folder status records. getFolder returns the record for a
 * folder and creates and appends one if none exists, while removeFolder drops the first match.
 * Both lock the folder list, and a null folder matches only a record whose folder is also null.
 */
package app.sendrecv;

import com.uvc.data.GroupFolderData;
import com.uvc.mail.EmailAccount;

import java.util.ArrayList;
import java.util.Iterator;

class AccountEntry {
  EmailAccount account;
  final ArrayList folders = new ArrayList(1);
  
  AccountEntry(EmailAccount account) {
    this.account = account;
  }
  
  public FolderStatus getFolder(GroupFolderData folder) {
    synchronized(folders) {
      for (Object o : folders) {
        FolderStatus status = (FolderStatus)o;
        if ((folder == null && status.folder == null)
              || (folder != null && folder.equals(status.folder))) {
          
          return status;
        }
      }
      // Reaching here means no record matched, so every lookup of a new folder grows the list by
      // one.
      FolderStatus status = new FolderStatus(folder);
      folders.add(status);
      return status;
    }
  }
    
    public void removeFolder(GroupFolderData folder) {
      synchronized(folders) {
        for (Iterator it = folders.iterator(); it.hasNext();) {
          FolderStatus status = (FolderStatus)it.next();
          if ((folder == null && status.folder == null)
                || (folder != null && folder.equals(status.folder))) {
            
            it.remove();
            break;
          }
        }
      }
    }
}

/*
 * Cancels a running MailFolderSyncTask when the cancel button is pressed. If the task has
 * sharedComputer set, the action also sends the server an encrypted report of the cancelled sync.
 * The report is built from the task's account, current folder and syncState.
 */
package app.sendrecv;

import com.uvc.database.DatabaseUtils;
import com.uvc.gui.ActionFactory;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.MessengerModuleInterface.MessageStatus;
import com.uvc.services.MessengerModuleInterface.MessageType;
import security.cipher.MessageCipher;

import java.awt.event.ActionEvent;
import java.util.Locale;

/**
 * Executes when the cancel button is pressed.
 */
class CancelSyncAction extends ActionFactory
{
  final MailFolderSyncTask manager;
  
  CancelSyncAction(MailFolderSyncTask manager)
  {
    super("Resources/MainPackage/LocaleInfo", "Cancel", null, null, false, false, false);
    this.manager = manager;
  }

  public void actionPerformed(ActionEvent e)
  {
    // The action is disabled first, so a second press cannot cancel or report the same sync again.
    setEnabled(false);
    manager.cancel();
    // FolderSyncTask.startSync sets sharedComputer to true, so a report is sent only for syncs
    // started along that path.
    if (manager.sharedComputer)
    {
      // nextRequestId runs before getSyncType is read.
      int errorStatus = manager.syncState.nextRequestId(false);

      // The report is carriage-return separated: "V1", account code, folder code (0 without a
      // current folder), two fixed zeros, an empty field, a zero, sync type, the request id,
      // default locale, and last sync date.
      StringBuilder sb = new StringBuilder("V1");
      sb.append('\r');
      sb.append(manager.account.accountCode).append('\r');
      sb.append((manager.currentFolder == null) ?
                0 : manager.currentFolder.getFolderCode()).append('\r');
      sb.append('0').append('\r');
      sb.append('0').append('\r');
      sb.append('\r');
      sb.append(0).append('\r');
      sb.append(manager.syncState.getSyncType()).append('\r');
      sb.append(errorStatus).append('\r');
      sb.append(Locale.getDefault().toString()).append('\r');
      sb.append(DatabaseUtils.getDbDateString(manager.account.lastSyncDate, true));

      String messageCode = MessageCipher.encrypt(sb.toString(), manager.globalPool.getUserIDCode(), 0,
                                      4);
      // The encrypted text goes out as an encrypted real-time server message with default status.
      manager.session.getMessengerModule().sendMessageCmd(309374, 319,
                                             MessengerModuleInterface.MessageType.ENCRYPTEDREALTIMESERVER,
                                             MessengerModuleInterface.MessageStatus.DEFAULT, "", messageCode, null, 0, true);
    }
  }
}

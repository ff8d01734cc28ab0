/*
 * Changes a flag on a set of messages as an undoable background edit. When the edit is built on
 * the event dispatch thread without a wait cursor, the constructor applies the change to the UI at
 * once. Otherwise runSwingUpdate applies it after execute succeeds. execute writes the flags
 * through MessageQuery.updateFlags and, for some flag types, syncs IMAP flags or sends an
 * encrypted command through the messenger module. applyFlags updates the messages, folder counts
 * and rows, the table, open windows and the preview, then refreshes each touched folder and unread
 * badge once.
 */
package app.messenger.ui;

import com.uvc.core.ApplicationInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.WindowInterface;
import com.uvc.utils.LocaleUtils;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.SwingUtilities;
import javax.swing.undo.AbstractUndoableEdit;

import app.data.MessageQuery;
import com.uvc.mail.EmailAccount;
import com.uvc.ui.BackgroundTask;
import security.cipher.MessageCipher;

class FlagEdit
  extends AbstractUndoableEdit
  implements BackgroundTask
{
  final MessageController view;
  
  private MessageData[] messages;
  
  private boolean enable;
  
  private boolean value;
  
  private int flagType;
  
  private boolean recordUndo;
  
  private boolean showWaitCursor;
  
  /**
   * True only when the edit is built on the event dispatch thread without a wait cursor. The UI
   * change then comes before the database write and is reverted if that write fails.
   */
  private boolean runImmediately;
  
  private boolean succeeded = false;
  
  FlagEdit(MessageController controller, MessageData[] messages, boolean enable, boolean value, int flagType, boolean recordUndo, boolean showWaitCursor)
  {
    view = controller;
    this.messages = messages;
    this.enable = enable;
    this.value = value;
    this.flagType = flagType;
    this.recordUndo = recordUndo;
    this.showWaitCursor = showWaitCursor;
    runImmediately = ((!showWaitCursor) && (SwingUtilities.isEventDispatchThread()));
    if (showWaitCursor) {
      controller.setCursor(Cursor.getPredefinedCursor(3));
    }
    if (runImmediately) {
      applyFlags(messages, enable, value, flagType, false);
    }
  }
  
  public void run()
  {
    execute();
  }
  
  final boolean execute()
  {
    // The last argument is true only for batches of at most five messages.
    succeeded = MessageQuery.updateFlags(view.application, messages, enable, value, flagType, messages.length <= 5);
    if (succeeded)
    {
      // IMAP sync runs only when enable is false, the flag is 128 or 8, and the first message is
      // in an IMAP folder. The first message's account and folder serve the whole batch.
      if ((!enable) && ((flagType == 128) || (flagType == 8)) && (messages[0].getFolder().isIMAPFolder()))
      {
        EmailAccount account;
        if ((account = view.getAccount(messages[0])) != null) {
          view.imapSynchronizer.syncMessageFlags(account, messages[0].getFolder(), messages, value, flagType == 128, flagType == 8, false);
        }
      }
      if ((enable) && (flagType == 8192))
      {
        // The text is V1, a CR, the comma-separated DB codes, a CR, then the default locale; for
        // codes 4 and 9 in en_US that gives V1\r4,9\ren_US. It is encrypted with the user's ID
        // code, and value selects command 308 or 309.
        StringBuilder builder = new StringBuilder("V1\r");
        for (int index = 0; index < messages.length; index++)
        {
          if (index > 0) {
            builder.append(',');
          }
          builder.append(messages[index].getDBCode());
        }
        builder.append('\r');
        builder.append(Locale.getDefault().toString());
        String payload = MessageCipher.encrypt(builder.toString(), view.currentUser.getUserIDCode(), 0, 4);
        
        view.application.getMessengerModule().sendMessageCmd(309374, value ? 308 : 309, MessengerModuleInterface.MessageType.ENCRYPTEDREALTIMESERVER, MessengerModuleInterface.MessageStatus.DEFAULT, "", payload, null, 0, true);
      }
    }
    return succeeded;
  }
  
  public void runSwingUpdate()
  {
    if (showWaitCursor) {
      view.setCursor(null);
    }
    if (!succeeded)
    {
      if (runImmediately) {
        applyFlags(messages, enable, !value, flagType, false);
      }
      return;
    }
    if (recordUndo) {
      view.application.getUndoManager().addEdit(this);
    }
    // A batch reports a folder-level change through the first message's folder; a single message
    // reports a message-level change.
    if (messages.length > 1) {
      view.notifyFolderChanged(1, 0, messages[0].getFolderUserCode());
    } else {
      view.notifyMessageChanged(messages[0], false, false);
    }
    // Skipped when the constructor has already applied the change.
    if (!runImmediately) {
      applyFlags(messages, enable, value, flagType, false);
    }
  }
  
  private void applyFlags(MessageData[] targets, boolean enabled, boolean flagValue, int flag, boolean refilter)
  {
    // Folders are collected without duplicates, so each one is refreshed or badged once after all
    // targets are processed.
    ArrayList unreadChangedFolders = new ArrayList(1);
    ArrayList touchedFolders = new ArrayList(1);
    for (int index = 0; index < targets.length; index++) {
      if (targets[index] != null)
      {
        // These prior states drive the folder count changes below.
        boolean wasUnread = targets[index].isUnread();
        boolean wasFlagged = targets[index].isFlagged();
        // With enable false, flag 128 sets the unread state to the inverse of flagValue.
        if ((!enabled) && (flag == 128))
        {
          targets[index].setUnread(!flagValue);
        }
        else if ((enabled) && (flag == 8192))
        {
          if (flagValue)
          {
            // Setting adds bits 0x2000 and 0x4000. Clearing removes 0x2000 but still sets 0x4000,
            // so 0x6000 becomes 0x4000 and 0x0000 also becomes 0x4000.
            targets[index].extendedFlags |= 0x6000;
          }
          else
          {
            targets[index].extendedFlags = targets[index].extendedFlags & 0xDFFF | 0x4000;
          }
        }
        // For flags 512 or 1024, the read-receipt row of any open window is refreshed from the new
        // extended flags.
        if ((enabled) && ((flag == 512) || (flag == 1024)))
        {
          WindowInterface window;
          if ((window = view.findMessageWindow(targets[index])) != null) {
            ((MessageDetailPanel)window.getDetailPanel()).updateReadReceiptRow(targets[index].extendedFlags);
          }
        }
        FolderNode[] folders;
        int folderCount = (folders = view.getFoldersContaining(targets[index])).length;
        FolderNode folder;
        for (int folderIndex = 0; folderIndex < folderCount; folderIndex++)
        {
          synchronized (folder = folders[folderIndex])
          {
            if ((wasUnread != targets[index].isUnread()) && (!unreadChangedFolders.contains(folder))) {
              unreadChangedFolders.add(folder);
            }
            if (!touchedFolders.contains(folder)) {
              touchedFolders.add(folder);
            }
            // Counts change only on a transition. For example, a flagged message going from unread
            // to read lowers the unread count by one and the draft-unread count by one, with -1
            // passed in the other argument slots.
            if ((wasUnread != targets[index].isUnread()) || (wasFlagged != targets[index].isFlagged()))
            {
              if ((!targets[index].isUnread()) && (wasUnread)) {
                folder.setCounts(-1, folder.getUnread() - 1, -1, -1, targets[index].isFlagged() ? folder.getDraftUnread() - 1 : -1);
              } else if ((targets[index].isUnread()) && (!wasUnread)) {
                folder.setCounts(-1, folder.getUnread() + 1, -1, -1, targets[index].isFlagged() ? folder.getDraftUnread() + 1 : -1);
              }
              if ((!targets[index].isFlagged()) && (wasFlagged)) {
                folder.setCounts(-1, -1, -1, folder.getDraft() - 1, targets[index].isUnread() ? folder.getDraftUnread() - 1 : -1);
              } else if ((targets[index].isFlagged()) && (!wasFlagged)) {
                folder.setCounts(-1, -1, -1, folder.getDraft() + 1, targets[index].isUnread() ? folder.getDraftUnread() + 1 : -1);
              }
            }
            ArrayList folderRows = folder.getItems();
            int rowIndex;
            if ((rowIndex = MessageController.indexOfMessage(folderRows, targets[index])) != -1)
            {
              MessageRowStyle row;
              // A row holding a different instance of the same message gets the new unread state
              // and extended flags copied in.
              if ((row = (MessageRowStyle)folderRows.get(rowIndex)).message != targets[index])
              {
                row.message.setUnread(targets[index].isUnread());
                row.message.extendedFlags = targets[index].extendedFlags;
              }
              row.clearCache();
            }
          }
        }
        if ((view.currentFilter == view.allMessagesFilter) || (view.currentFilter.criteria != null) || (view.currentFilter.matches(targets[index])))
        {
          int rowIndex = MessageController.indexOfMessage(view.tableModel.getRows(), targets[index]);
          int handled = 0;
          // With refilter on and a live filter active, a newly matching message is appended and
          // the rows resorted, and a message that no longer matches has its row removed. In every
          // other case the existing row is just redrawn.
          if ((refilter) && (view.isListFiltered()) && (view.isLiveFilterEnabled()))
          {
            boolean visible = view.matchesFilter(ApplicationInterface.ModuleType.MESSENGER, targets[index]);
            if ((rowIndex == -1) && (visible))
            {
              view.tableModel.getRows().add(new MessageRowStyle(targets[index], null));
              view.tableModel.fireTableRowsInserted(view.tableModel.getRows().size() - 1, view.tableModel.getRows().size() - 1);
              
              handled = 1;
              view.sortRows();
            }
            else if ((rowIndex != -1) && (!visible))
            {
              view.removeRow(rowIndex);
              handled = 1;
            }
          }
          if ((handled == 0) && (rowIndex != -1))
          {
            ((MessageRowStyle)view.tableModel.getRows().get(rowIndex)).clearCache();
            view.tableModel.fireTableRowsUpdated(rowIndex, rowIndex);
          }
        }
        // A change in unread state reloads the preview; any other change only refreshes it.
        if (targets[index] == view.previewedMessage) {
          if (wasUnread == targets[index].isUnread()) {
            view.refreshPreview(true);
          } else {
            view.reloadPreview(true, false);
          }
        }
      }
    }
    
    for (Iterator iterator = touchedFolders.iterator(); iterator.hasNext();)
    {
      FolderNode folder = (FolderNode)iterator.next();
      view.refreshFolderNode(folder);
    }
    for (Iterator iterator = unreadChangedFolders.iterator(); iterator.hasNext();)
    {
      FolderNode folder = (FolderNode)iterator.next();
      
      view.updateUnreadBadge(folder);
    }
  }
  
  @Override
  public void undo()
  {
    super.undo();
    // super.undo checks the undoable state first; the controller then reapplies the opposite value
    // for the same messages and flag.
    view.setMessageFlags(messages, enable, !value, flagType, false, true);
  }
  
  @Override
  public void redo()
  {
    super.redo();
    view.setMessageFlags(messages, enable, value, flagType, false, true);
  }
  
  @Override
  public String getPresentationName()
  {
    String title = "";
    
    String subject = (messages != null) && (messages[0] != null) ? "\"" + messages[0].toString() + "\"" : "";
    String bundle;
    String label = LocaleUtils.getString(bundle = "Resources/Messenger/LocaleInfo", "UpdateMessageFlags") + " " + subject;
    if (label.length() > 50) {
      label = label.substring(0, 50) + "...";
    }
    return label;
  }
}

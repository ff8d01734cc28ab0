/*
 * A folder edit dialog that, when given an EmailAccount, makes the create or rename on the IMAP
 * server through EmailSyncManager.copyMessagesToFolder before the superclass saves the folder. If
 * the server step fails, the description is restored and an error is shown. An unchecked exception
 * then leaves commit, so nothing is saved. The static editFolder and deleteFolder methods are the
 * folder menu's entry points. They build this dialog or an ImapFolderManager for a FolderNode.
 */
package app.sendrecv;

import client.query.GroupFolderQuery;
import app.messenger.ui.EmailSyncManager;
import app.messenger.ui.MessageController;
import com.uvc.mail.EmailAccount;
import com.uvc.core.AbstractApplication;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.gui.DialogUtils;
import com.uvc.utils.LocaleUtils;

import groups.EditGroupFolderDialog;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Extends the EditGroupFolder Dialog with code required for IMAP folder support.
 * 
 */
public final class ImapFolderDialog
    extends EditGroupFolderDialog
{
  private EmailAccount imapClient;
  private EmailSyncManager folderService;
  /**
   * Read in the constructor after the superclass has set folder. commit compares against it to
   * detect a rename and restores it on failure.
   */
  private String originalDescription;
  private String statusText = "";

  /**
   * Creates the dialog.
   *
   * @param folderService EmailSyncManager that renames or creates the IMAP folder
   * @param imapClient EmailAccount of the IMAP folder, or null
   */
  public ImapFolderDialog(Frame parent, boolean modal,
                          EmailSyncManager folderService, EmailAccount imapClient, GroupFolderData folder,
                          boolean securityOverride, int newPrivilegeLevel,
                          GroupFolderData.RecordType recordType, GroupFolderData currentFolder, List allFolders,
                          boolean isNewFolder, int currentPrivilege, RefreshScreenInterface refresher,
                          AbstractApplication session)
  {
    super(parent, modal, folder, securityOverride, newPrivilegeLevel,
          recordType, currentFolder, allFolders, isNewFolder, currentPrivilege, refresher, session);
    this.folderService = folderService;
    this.imapClient = imapClient;
    originalDescription = this.folder.getDescription();
  }

  @Override
  protected boolean commit(boolean newFolder)
  {
    // Without an account, commit is the superclass commit.
    if ( (imapClient != null) )
    {
      if (!newFolder)
      {
        // The IMAP inbox and a folder whose description is unchanged skip the server.
        if (folder.isIMAPInboxFolder() ||
            folder.getDescription().equals(originalDescription))
        {
          return super.commit(newFolder);
        }
        // copyMessagesToFolder fills this list. On failure each record in it is stored again.
        ArrayList<GroupFolderData> updateList = new ArrayList<>();
        if (!folderService.copyMessagesToFolder(imapClient, folder,
                                                parentFolder,
                                                folder.getDescription(),
                                                false, updateList))
        {
          folder.setDescription(originalDescription);
          for (GroupFolderData record : updateList)
          {
            GroupFolderQuery.storeFolder(session.getGlobalPool(),
                                       record, false, false);
          }
          DialogUtils.showMessage(this, LocaleUtils.getString(
              "Resources/MainPackage/LocaleInfo", "Add/Update_Failed"),
                          LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"),
                          0);
          Exception exc = new Exception("IMAP Rename failed...");
          // Throwing here skips super.commit, so the failed rename is not saved.
          throw sneakyThrow(exc);
        }
      }
      else
      {
        boolean success = folderService.copyMessagesToFolder(imapClient, folder,
            parentFolder,
            folder.getDescription(),
            true, null);
        // On success the new folder gets bitflag 16 and the account's URL before the superclass
        // saves it.
        if (!success)
        {
          folder.setDescription(originalDescription);
          DialogUtils.showMessage(this, LocaleUtils.getString(
              "Resources/MainPackage/LocaleInfo", "Add/Update_Failed"),
                          LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"),
                          0);
          Exception exc = new Exception("IMAP folder create failed...");
          throw sneakyThrow(exc);
        }

        folder.setBitflags(16);
        folder.setURL(imapClient.getUrl());
      }
    }

    return super.commit(newFolder);
  }

  /**
   * The folder menu's New and Edit commands: opens the dialog for a new folder under node (a
   * built-in folder puts it at the top level) or for node itself; the controller shows the folders
   * again after a save.
   */
  public static void editFolder(MessageController controller, app.messenger.ui.FolderNode node, boolean newFolder)
  {
    int user = controller.application.getGlobalPool().getUserIDCode();
    List allFolders = Arrays.asList(GroupFolderQuery.getFolders(controller.application, user));
    GroupFolderData selected = null;
    // The last entry with the node's folder code wins. selected stays null when node is null or
    // nothing matches.
    for (int i = 0; node != null && i < allFolders.size(); i++)
    {
      if (((GroupFolderData) allFolders.get(i)).getFolderCode() == node.getFolderData().getFolderCode())
      {
        selected = (GroupFolderData) allFolders.get(i);
      }
    }
    GroupFolderData folder;
    GroupFolderData parent;
    EmailAccount account;
    if (newFolder)
    {
      // The selected folder becomes the parent, with null for the top level. The account is looked
      // up only under an IMAP parent, so other new folders skip the IMAP steps.
      parent = selected;
      folder = new GroupFolderData(0, user, 0, "", 0, GroupFolderData.RecordType.INBOX);
      account = parent != null && parent.isIMAPFolder() ? MessageController.findAccount(controller.getAccounts(), parent) : null;
    }
    else
    {
      // built-in folders are not renamed
      if (selected == null)
      {
        return;
      }
      folder = selected;
      parent = folder.getParentFolder(allFolders);
      account = folder.isIMAPFolder() ? MessageController.findAccount(controller.getAccounts(), folder) : null;
    }
    // The security override and both privilege arguments are passed as false, 0 and 0. The
    // controller is the refresher.
    new ImapFolderDialog(controller.application.getMainWindow(), true, controller.getEmailSyncManager(), account, folder,
                         false, 0, GroupFolderData.RecordType.INBOX, parent, allFolders, newFolder, 0, controller,
                         controller.application).setVisible(true);
  }

  /**
   * The folder menu's Delete command: after a confirmation node and the folders below it are
   * deleted (on the IMAP server too) through the folder manager.
   */
  public static void deleteFolder(MessageController controller, app.messenger.ui.FolderNode node)
  {
    // Nothing is deleted for a null node, a folder code of 0, or any answer but Yes.
    if (node == null || node.getFolderData().getFolderCode() == 0 ||
        JOptionPane.showConfirmDialog(controller, node.getFolderData().getDescription(),
                                      LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Delete_Inbox_Folder..."),
                                      JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
    {
      return;
    }
    // The manager is loaded only to reach its delete logic. Each loaded node with the node's
    // folder code goes to removeFolder, and canEdit(true) follows each success.
    ImapFolderManager manager = new ImapFolderManager(controller, controller.getEmailSyncManager(), controller.application);
    manager.loadFolders();
    groups.FolderNode[] folders = manager.getFolderNodes();
    for (int i = 0; i < folders.length; i++)
    {
      if (folders[i].folder.getFolderCode() == node.getFolderData().getFolderCode() && manager.removeFolder(folders[i]))
      {
        manager.canEdit(true);
      }
    }
  }

  // commit() declares no checked exception, so the failure is thrown unchecked
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // T is erased, so the throwable is rethrown unchanged. The RuntimeException return type only
    // lets callers write "throw sneakyThrow(...)".
    throw (T) thrown;
  }
}

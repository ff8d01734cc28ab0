package app.sendrecv;

import client.query.GroupFolderQuery;
import app.messenger.ui.EmailSyncManager;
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
import java.util.List;

/**
 * Extends the EditGroupFolder Dialog with code required for IMAP folder support.
 * 
 */
public final class ImapFolderDialog
    extends EditGroupFolderDialog
{
  private EmailAccount imapClient;
  private EmailSyncManager folderService;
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
    // The description as it was when the dialog opened, used to detect a rename and to restore it
    // on failure.
    originalDescription = this.folder.getDescription();
  }

  @Override
  protected boolean commit(boolean newFolder)
  {
    // Without an IMAP account only the base commit runs.
    if ( (imapClient != null) )
    {
      if (!newFolder)
      {
        // The IMAP inbox and unrenamed folders need no server call.
        if (folder.isIMAPInboxFolder() ||
            folder.getDescription().equals(originalDescription))
        {
          return super.commit(newFolder);
        }
        ArrayList<GroupFolderData> updateList = new ArrayList<>();
        // updateList collects records changed by the rename, so they can be stored again if it
        // fails.
        if (!folderService.copyMessagesToFolder(imapClient, folder,
                                                parentFolder,
                                                folder.getDescription(),
                                                false, updateList))
        {
          folder.setDescription(originalDescription);
          // Each collected record is stored again, as ImapFolderManager.saveFolder does for
          // children.
          for (GroupFolderData record : updateList)
          {
            GroupFolderQuery.storeFolder(session.getGlobalPool(),
                                       record, false, false);
          }
          DialogUtils.showMessage(this, LocaleUtils.getString(
              "Resources/MainPackage/LocaleInfo", "Add/Update_Failed"),
                          LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"),
                          0);
          // Throwing keeps super.commit from running; the checked Exception passes through commit
          // unchecked.
          Exception exc = new Exception("IMAP Rename failed...");
          throw sneakyThrow(exc);
        }
      }
      else
      {
        boolean success = folderService.copyMessagesToFolder(imapClient, folder,
            parentFolder,
            folder.getDescription(),
            true, null);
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

        // Set only after the server created the folder, and before super.commit so they are saved
        // with it; 16 replaces any other flag bits.
        folder.setBitflags(16);
        folder.setURL(imapClient.getUrl());
      }
    }

    return super.commit(newFolder);
  }

  // commit() declares no checked exception, so the failure is thrown unchecked
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}

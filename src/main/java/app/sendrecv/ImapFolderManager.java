/*
 * A GroupPanel that mirrors IMAP folder changes on the mail server. captureOriginals stores clones
 * of IMAP folders. saveFolder uses them to tell a rename or move from an unchanged save, and calls
 * copyMessagesToFolder before saving locally. deleteFolder calls removeFolder on the server first.
 * The permission hooks refuse editing any IMAP folder, moving the IMAP inbox, and deleting row 0
 * of the IMAP inbox.
 */
package app.sendrecv;

import client.query.GroupFolderQuery;
import app.messenger.ui.MessageController;
import app.messenger.ui.EmailSyncManager;
import com.uvc.mail.EmailAccount;
import com.uvc.core.AbstractApplication;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.gui.DialogUtils;
import com.uvc.utils.LocaleUtils;

import groups.FolderNode;
import groups.GroupPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Overrides GroupPanel's folder management features with code required for
 * IMAP folder support.
 */
public class ImapFolderManager extends GroupPanel
{
  /**
   * Keys are the records themselves and values their clones. saveFolder finds the clone by the
   * record, so captureOriginals must have seen it.
   */
  private HashMap originalFolders = new HashMap();
  private EmailSyncManager folderService;
  private MessageController account;

  public ImapFolderManager(MessageController account,
                           EmailSyncManager folderService,
                           AbstractApplication session)
  {
    super(session.getGlobalPool().getUserIDCode(),
          GroupFolderData.RecordType.INBOX, account, session);
    this.account = account;
    this.folderService = folderService;
  }

  /**
   * Non-IMAP folders are not stored. A repeated record replaces its earlier clone.
   */
  protected void captureOriginals(GroupFolderData[] folders)
  {
    for (int p = 0; p < folders.length; p++)
    {
      if (folders[p].isIMAPFolder())
      {
        originalFolders.put(folders[p], folders[p].clone());
      }
    }
  }

  @Override
  protected void applyImapFlags(FolderNode parent,
                                          GroupFolderData newRecord)
  {
    // A child of an IMAP folder gets bit 0x10 and the parent's URL. This is the same value 16 that
    // saveFolder sets on new IMAP folders. The superclass hook always runs afterwards.
    if (( (parent != null) && (parent.folder.isIMAPFolder())))
    {
      newRecord.setBitflags(newRecord.getBitflags() | 0x10);
      newRecord.setURL(parent.folder.getURL());
    }
    super.applyImapFlags(parent, newRecord);
  }

  /**
   * Mixed kinds never match. Two IMAP folders match on case-insensitive URL unless the first is an
   * IMAP inbox. Two non-IMAP folders always match.
   */
  protected boolean isSameFolder(FolderNode dialogObj, FolderNode record)
  {
    if (dialogObj.folder.isIMAPFolder() !=
        record.folder.isIMAPFolder())
    {
      return false;
    }
    if (dialogObj.folder.isIMAPFolder())
    {
      return ( (dialogObj.folder.getURL().equalsIgnoreCase(
          record.folder.getURL()
          )) &&
                !dialogObj.folder.isIMAPInboxFolder());
    }
    return true;
  }

  @Override
  protected boolean canDeleteRow(FolderNode subobj,
                                           int selectedRow)
  {
    //refuse row 0 of an IMAP inbox folder
    if ( (selectedRow == 0) && (subobj.folder.isIMAPInboxFolder()))
    {
      return false;
    }
    return super.canDeleteRow(subobj, selectedRow);
  }

  /**
   * System nodes and every IMAP folder are refused, whereas canMove refuses only the IMAP inbox.
   */
  protected boolean canEdit(FolderNode subobj)
  {
    if (subobj.system || //this is System
        (subobj.folder.isIMAPFolder()))
    {
      return false;
    }
    return true;
  }

  protected boolean canMove(FolderNode subobj)
  {
    if (subobj.system || //this is System
        (subobj.folder.isIMAPInboxFolder()))
    {
      return false;
    }
    return true;
  }

  @Override
  protected boolean saveFolder(GroupFolderData sourceRecord,
                                     GroupFolderData objectData, boolean saveAsNew)
  {
    EmailAccount imapAccount;
    ArrayList updateList;
    if (saveAsNew == false)
    {
      // The account is looked up before the IMAP check, but only IMAP folders use it.
      imapAccount = MessageController.findAccount(this.account.getAccounts(),
                                              sourceRecord);
      if (sourceRecord.isIMAPFolder())
      {
        GroupFolderData originalFolder = (GroupFolderData) originalFolders.
            get(sourceRecord);
        // An IMAP folder with no captured clone is refused silently.
        if (originalFolder == null)
        {
          return false;
        }
        // The inbox, or an unchanged name and parent, saves locally. A changed parent alone still
        // goes to the server. For example, moving "Work" under another folder calls
        // copyMessagesToFolder even though the name is unchanged.
        if (sourceRecord.isIMAPInboxFolder() ||
            (sourceRecord.getDescription().equals(
            originalFolder.getDescription()) &&
             (sourceRecord.getParentCode() == originalFolder.getParentCode())))
        {
          return super.saveFolder(sourceRecord, objectData, saveAsNew);
        }
      }
      else
      {
        return super.saveFolder(sourceRecord, objectData, saveAsNew);
      }

      updateList = new ArrayList();

      // A missing account counts as a failure.
      if ( (imapAccount == null) ||
          (!folderService.copyMessagesToFolder(imapAccount,
                                               sourceRecord, objectData,
                                               sourceRecord.getDescription(), false, updateList)))
      {
        // The description is restored from the clone's toString().
        sourceRecord.setDescription(((GroupFolderData)
                                     originalFolders.
                                     get(sourceRecord)).toString());
        //undo any database changes for children
        Iterator iterator = updateList.iterator();
        while (iterator.hasNext())
        {
          GroupFolderQuery.storeFolder(globalPool, (GroupFolderData)
                                           iterator.next(), false, false);
        }
        DialogUtils.showMessage(this, LocaleUtils.getString(
            "Resources/MainPackage/LocaleInfo", "Add/Update_Failed"),
                        LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"),
                        0);
        return false;
      }
    }
    else
    {
      // New folders involve the server only when objectData is an IMAP folder. The account is
      // found from objectData, not sourceRecord.
      if ( (objectData == null) || (!objectData.isIMAPFolder()))
      {
        return super.saveFolder(sourceRecord, objectData, saveAsNew);
      }

      imapAccount = MessageController.findAccount(this.account.getAccounts(),
                                              objectData);
      if ( (imapAccount == null) ||
          (!folderService.copyMessagesToFolder(imapAccount,
                                               sourceRecord, objectData,
                                               sourceRecord.getDescription(), true, null)))
      {
        DialogUtils.showMessage(this, LocaleUtils.getString(
            "Resources/MainPackage/LocaleInfo", "Add/Update_Failed"),
                        LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"),
                        0);
        return false;
      }
      // A successful server create falls through to the same local save as a successful rename.
      sourceRecord.setBitflags(16);
      sourceRecord.setURL(imapAccount.getUrl());
    }

    return super.saveFolder(sourceRecord, objectData, saveAsNew);
  }

  @Override
  protected boolean deleteFolder(GroupFolderData folder)
  {
    // With no account found, the folder is deleted locally only. A failed server removal shows an
    // error and keeps the local folder.
    if (folder.isIMAPFolder())
    {
      EmailAccount imapAccount = MessageController.findAccount(this.account.getAccounts(),
          folder);
      if ((imapAccount != null) &&
          (!folderService.removeFolder(imapAccount,
                                       folder)))
      {
        DialogUtils.showMessage(this, LocaleUtils.getString(
            "Resources/MainPackage/LocaleInfo", "Add/Update_Failed"),
                        LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"),
                        0);
        return false;
      }
    }
    return super.deleteFolder(folder);
  }
}

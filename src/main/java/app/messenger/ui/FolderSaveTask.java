/*
 * Moves a folder under a new parent in the background. run sets the new parent and, for a folder
 * of permission type 0, takes the permissions group from the nearest ancestor of type 1. An IMAP
 * folder is first copied on the email service and is saved only if that copy succeeds, together
 * with any folders the copy reports as changed. Other folders are saved directly. If no save
 * succeeded, the old parent code is put back. runSwingUpdate clears the cursor and refreshes
 * settings and view only after a successful save.
 */
package app.messenger.ui;

import client.query.GroupFolderQuery;
import com.uvc.data.GroupFolderData;
import com.uvc.mail.EmailAccount;
import com.uvc.ui.BackgroundTask;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * saves folder structure in background thread,
 * moves folder in IMAP if necessary
 */
class FolderSaveTask implements BackgroundTask {
    final MessageController panel;
    final GroupFolderData folder;
    final GroupFolderData newParent;
    /**
     * Written by run and read by runSwingUpdate; stays false when the IMAP account is missing or
     * the copy fails.
     */
    boolean saved;
    boolean pending;

    FolderSaveTask(MessageController panel, GroupFolderData folder, GroupFolderData newParent) {
        this.panel = panel;
        this.folder = folder;
        this.newParent = newParent;
        saved = false;
        pending = false;
    }

    @Override
    public void run() {
        // Kept so a failed save can undo the parent change.
        int oldParent = folder.getParentCode();
        folder.setParentFolderData(newParent);
        if (folder.getPermissionType() == 0) {
            //get permissions group from parent folder
            // getAllFolders holds the tree's FolderNodes; their folder records are looked through.
            ArrayList allFolders = new ArrayList();
            for (FolderNode node : panel.getAllFolders()) {
                allFolders.add(node.getFolderData());
            }
            // The walk starts at the new parent and stops at the first ancestor of type 1; if
            // there is none, the permissions group code is left as it was.
            GroupFolderData parent = folder.getParentFolder(allFolders);
            while (parent != null) {
                if (parent.getPermissionType() == 1) {
                    folder.setPermissionsGroupCode(parent.getFolderCode());
                    break;
                }
                parent = parent.getParentFolder(allFolders);
            }
        }
        //move folder in IMAP
        if (folder.isIMAPFolder()) {
            EmailAccount account = MessageController.accountFor(panel.application, folder);
            if (account != null) {
                ArrayList changedFolders = new ArrayList();
                // No database save happens unless the email-service copy returns true.
                if (panel.emailService.copyMessagesToFolder(account, folder, newParent, folder.getDescription(), false, changedFolders)) {
                    //store folder
                    saved = GroupFolderQuery.saveFolder(panel.application.getGlobalPool(), 
                            folder, false, true);
                    // Folders changed by the copy are saved with the last argument false, and
                    // their results do not affect saved.
                    for (GroupFolderData f : (ArrayList<GroupFolderData>)changedFolders) {
                        GroupFolderQuery.saveFolder(panel.application.getGlobalPool(), 
                            f, false, false);
                    }
                }
            }
        } else {
            saved = GroupFolderQuery.saveFolder(panel.application.getGlobalPool(), 
                    folder, false, true);
        }
        if (!saved) {
            folder.setParentCode(oldParent);
        }
    }

    @Override
    public void runSwingUpdate() {
        panel.setCursor(null);
        // The cursor is cleared above whether or not the save worked.
        if (!saved) {
            return;
        }
        panel.settings.refresh();
        panel.refreshView();
    }


}

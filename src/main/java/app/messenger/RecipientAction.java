/*
 * Handles the answer to a confirmation dialog about removing a contact. For ACTION_DELETE, a yes
 * answer removes the contact's tree node, calls sendInvite, drops the contact from the active list
 * or contact map and invalidates the contact list tables. When a node for that user is still in
 * the tree, it asks again with a new instance for ACTION_DELETE_ALL. That answer removes every
 * active contact whose user ID equals groupId, sends one status packet for that ID and runs the
 * optional onDone task.
 */
package app.messenger;

import app.data.ContactListQuery;
import app.im.ChatGroup;
import com.uvc.ui.DialogCallback;
import com.uvc.ui.Dialogs;
import com.uvc.utils.LocaleUtils;
import protocol.MessageBuffer;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Action to take when a recipient is removed.
 */
class RecipientAction implements DialogCallback
{
    /** Deletion action */
    static final int ACTION_DELETE = 1;
    /** Deletion of all users action */
    static final int ACTION_DELETE_ALL = 6;

    /** Status of OK */
    static final int STATUS_OK = 100;

    /** Enclosing window */
    final AppController owner;

    /** Message buffer for recipient action */
    MessageBuffer buffer;
    /** Contact backing the user */
    Contact user;
    /** Array list of contacts for recipient action */
    ArrayList items;
    /** Message text for recipient action */
    String text;
    /** Tree path for recipient action */
    TreePath path;
    /** Group ID for recipient action */
    int groupId;

    /** Task to run when the action is complete */
    Runnable onDone;

    /**
     * Sets only the owner; every other field stays null or zero.
     */
    RecipientAction(final AppController creator)
    {
        owner = creator;
    }

    /**
     * Used for ACTION_DELETE_ALL: groupID is compared with each active contact's user ID, and
     * taskQueue may be null.
     */
    RecipientAction(final AppController creator, final int groupID, final Runnable taskQueue)
    {
        owner = creator;
        groupId = groupID;
        onDone = taskQueue;
    }

    /**
     * Used for ACTION_DELETE: treePath must locate the contact's node in the owner's tree, because
     * handleAction removes that node.
     */
    RecipientAction(final AppController creator, final Contact contact,
                    final TreePath treePath)
    {
        owner = creator;
        user = contact;
        path = treePath;
    }

    RecipientAction(final AppController creator, final ArrayList contacts)
    {
        owner = creator;
        items = contacts;
    }

    RecipientAction(final AppController creator, final MessageBuffer message,
                    final String messageText)
    {
        owner = creator;
        buffer = message;
        text = messageText;
    }

    //------------------------------------------------------------
    // Implementation of the DialogCallback interface

    /**
     * Handles the action.
     * 
     * @param action action code passed to the confirm method
     * @param value dialog result value
     */

    public void handleAction(final int action, final int value)
    {
        if (action == ACTION_DELETE) {
            // Both 0 and STATUS_OK count as confirmation; any other value leaves everything
            // unchanged.
            if (value == 0 || value == STATUS_OK) {
                final DefaultMutableTreeNode child = owner.tree.getNodeForPath(path);
                final DefaultMutableTreeNode parent = (DefaultMutableTreeNode)child.getParent();
                // The last argument is true only for status 3, the same test that picks the branch
                // below.
                user.getIconSet().sendInvite(user.getIdentifier(), user.getFullDisplayName(),
                                             user.getStatus() == 3);
                parent.remove(child);
                // The parent is reloaded after the removal so the tree model shows the node gone.
                owner.treeModel.reload(parent);

                synchronized (owner.contactMap) {
                    if (user.getStatus() == 3) {
                        // The packet text is a version tag, STATUS_OK, 0, this user's code and a
                        // fixed field, each ended by a carriage return.
                        ChatGroup.sendPacket(new MessageBuffer("", owner.settings.accountName,
                                                               owner.userCode, user.getUserId(), 150),
                                             "V2\r" + Integer.toString(STATUS_OK) + "\r0\r" + owner.userCode + '\r' +
                                             "11111111" + '\r', false,
                                             owner.session.getConnection());
                        owner.activeContacts.remove(user);
                    } else {
                        owner.contactMap.remove(Integer.valueOf(user.getUserId()));
                    }
                }
                // Runs after the local removal whichever branch was taken above.
                ContactListQuery.invalidateTables(
                        owner.session, owner.session.getUserIDCode());

                // For a contact without status 3, STATUS_OK is applied to the user. If another
                // node for the same user remains, a second confirmation is raised; its answer
                // returns here as ACTION_DELETE_ALL, with the user ID as groupId and no onDone.
                if (user.getStatus() != 3) {
                    owner.applyStatus(STATUS_OK, user.getUserId(), null);
                    if (owner.findUserNode(user.getUserId()) != null)
                        Dialogs.confirm(Dialogs.getFrameForComponent(owner), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "RemoveAllSharedUserFolders"),
                                        LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0,
                                        3, RecipientAction.ACTION_DELETE_ALL,
                                        new RecipientAction(owner, user.getUserId(), null), true);
                }
            }
        } else if (action == ACTION_DELETE_ALL) {
            if (value == 0 || value == STATUS_OK) {
                // Removal goes through the iterator so matching entries can be dropped during the
                // walk without breaking it.
                for (final Iterator iterator = owner.activeContacts.iterator(); iterator.hasNext(); ) {
                    final Contact buddy = (Contact)iterator.next();

                    if (buddy.getUserId() == groupId) {
                        buddy.getIconSet().sendInvite(buddy.getIdentifier(),
                                                      buddy.getFullDisplayName(), true);
                        iterator.remove();
                    }
                }
                // One packet is sent for the ID after the loop, whether any contact matched or
                // none did.
                ChatGroup.sendPacket(new MessageBuffer("", owner.settings.accountName,
                                                       owner.userCode, groupId, 150),
                                     "V2\r" + Integer.toString(STATUS_OK) + "\r0\r" + owner.userCode + '\r' +
                                     "11111111" + '\r', false,
                                     owner.session.getConnection());
                ContactListQuery.invalidateTables(
                        owner.session, owner.session.getUserIDCode());
                // onDone is null when this dialog was raised from the ACTION_DELETE branch.
                if (onDone != null)
                    onDone.run();
            }
        }
    }
}

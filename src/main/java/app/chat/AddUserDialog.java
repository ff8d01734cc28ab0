/*
 * Shows a dialog listing connected contacts who are not yet in the chat and invites the ones the
 * user selects. The constructor builds the components, then populateUsers compares the owner's
 * contacts with the chat session's current lines and fills the list. The OK button goes through
 * doOk to addSelectedUsers, which invites each selected contact through the same chat session and
 * then closes the dialog. existingParticipants is filled by populateUsers and read again by
 * addSelectedUsers, so the list has to be filled before OK is handled.
 */
package app.chat;

import com.uvc.ui.BaseDialog;
import com.uvc.gui.DialogUtils;
import com.uvc.gui.HintLabel;
import com.uvc.gui.list.SelectionList;
import com.uvc.gui.model.ListItem;
import com.uvc.ui.dialog.DialogButtonPanel;
import com.uvc.borders.BorderUtils;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.LocaleUtils;

import app.messenger.AppController;
import app.messenger.Contact;
import client.core.GlobalPool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

class AddUserDialog
        extends BaseDialog {
    private JScrollPane scrollPane;
    private JList userList;
    private JPanel contentPanel;
    private Frame ownerFrame;
    /**
     * Chat lines captured when the list was filled; addSelectedUsers checks its length to detect a
     * chat with no other lines.
     */
    private ChatLineStyle[] existingParticipants;
    private Contact[] availableUsers;
    private ChatLinePanel chatSession;
    private AppController conversation;
    private GlobalPool conversationModel;

    AddUserDialog(Frame parent, boolean modal, AppController conversation2, ChatLinePanel chatSession1) {
        super(parent, modal);

        // Must run first: the border and hint below are applied to scrollPane, which is created
        // here.
        initComponents();

        ownerFrame = parent;
        BorderUtils.applyBorder(scrollPane, true, false, true, false, null, 130);
        setTitle(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ChatLineAddUserDialog.Form.title"));

        HintLabel hintUITF = new HintLabel(false, null, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Select_users_you_want_added_to_this_conversation"));
        hintUITF.install(scrollPane);

        // Runs last because it also adds the button panel and calls initDialog once the content is
        // in place.
        populateUsers(conversation2, chatSession1);
    }

    private void populateUsers(AppController conversation2, ChatLinePanel chatSession1) {
        conversation = conversation2;
        chatSession = chatSession1;

        existingParticipants = chatSession.getLines();
        availableUsers = conversation.getContacts();
        // If getContacts returns null, the list stays empty but the buttons and dialog setup below
        // still run.
        if (availableUsers != null) {
            ArrayList users = new ArrayList();
            for (int i = 0; i < availableUsers.length; ++i) {
                boolean skip = false;

                // Skip contacts that already take part in the conversation
                for (int j = 0; j < existingParticipants.length; ++j) {
                    // A participant with a user id of 0 is matched by full display name instead.
                    // For example, a participant with id 42 hides the contact with id 42, while a
                    // participant with id 0 named "Ann Lee" hides any contact whose full display
                    // name is "Ann Lee".
                    if (existingParticipants[j].recipient.getUserId() != 0) {
                        if (existingParticipants[j].recipient.getUserId() == availableUsers[i].getUserId()) {
                            skip = true;
                            break;
                        }
                    } else if (existingParticipants[j].recipient.getFullDisplayName().equals(availableUsers[i].getFullDisplayName())) {
                        skip = true;
                        break;
                    }
                }

                // Contacts whose icon set is not connected are left out even when they are not in
                // the chat.
                if ((!skip) && (availableUsers[i].getIconSet().isConnected())) {
                    users.add(new ListItem(availableUsers[i].toString(), availableUsers[i], availableUsers[i].getIconSet().getDefaultIcon()));
                }
            }

            ((SelectionList) userList).setItems(users);
            // Installed after setItems so it applies to the filled list.
            SwingPluggableExtensions.install(userList);
        }

        getContentPane().add(new DialogButtonPanel(this, false), "South");
        DialogUtils.initDialog(this, true, true);
    }

    private void initComponents() {
        contentPanel = new JPanel();
        scrollPane = new JScrollPane();
        userList = new SelectionList(false);

        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        contentPanel.setLayout(new BorderLayout());

        scrollPane.setPreferredSize(new Dimension(500, 400));
        scrollPane.setViewportView(userList);

        contentPanel.add(scrollPane, "Center");

        getContentPane().add(contentPanel, "Center");
    }

    /** The OK button invites the selected contacts. */
    public boolean doOk() {
        // The dialog stays open after a false result only if the caller acts on it that way;
        // closeDialog is called only on the true path.
        return addSelectedUsers();
    }

    public boolean addSelectedUsers() {
        int[] selection = userList.getSelectedIndices();
        // With nothing selected, it returns false without inviting anyone or closing.
        if (selection.length == 0) {
            return false;
        }

        for (int i = 0; i < selection.length; ++i) {
            Contact contact = (Contact) ((ListItem) userList.getModel().getElementAt(selection[i])).getValue();

            boolean skip = false;

            // The only selected user is already the current chat partner
            if ((existingParticipants.length == 0) && (selection.length == 1) && (contact.getUserId() != 0) && (contact.getUserId() == chatSession.getCurrentContact().getUserId())) {
                // This case applies only when there are no lines, exactly one contact is selected,
                // and its non-zero id equals the current contact's id. For example, with no lines
                // and a single selection of the current contact with id 7, nobody is invited, but
                // the dialog still closes.
                skip = true;
            }

            if (!skip) {
                chatSession.inviteContact(contact);
            }
        }
        // Closes after the loop even when every selection was skipped.
        closeDialog();
        return true;
    }
}

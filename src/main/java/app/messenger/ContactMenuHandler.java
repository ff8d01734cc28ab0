/*
 * Serves the contact menu: menuSelected rebuilds the e-mail and call submenus for the current
 * contact, and actionPerformed dispatches each command string to a handler. The contact comes from
 * selectedContacts, or from the owner's focused contact or full contact list when that array is
 * null. Sending a message and opening a chat may pass through confirmation dialogs, and each
 * dialog calls handleConfirmation back with the action id. A message send runs in two steps:
 * SEND_MESSAGE_ACTION collects recipients into invisibleRecipients, then CONFIRM_SEND_ACTION sends
 * invites to them, so that list carries state between the two calls.
 */
package app.messenger;

import contacts.ContactDetailEntry;
import model.UserPreferences;

import app.chat.ChatLinePanel;
import app.im.ChatGroup;

import com.uvc.core.AbstractApplication;
import com.uvc.data.ContactInfoNodeData.ContactInfoNodeType;
import com.uvc.data.MessageRecipientData;
import com.uvc.ui.ConfirmationListener;
import com.uvc.ui.Dialogs;
import com.uvc.ui.MenuItem;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class ContactMenuHandler implements ConfirmationListener, ActionListener, MenuListener {

    private AppController owner;

    private AbstractApplication application;

    /**
     * A null array means no explicit selection, so the owner's focused contact or contact list is
     * used instead. setContacts replaces the array between menu uses.
     */
    private Contact[] selectedContacts;

    /**
     * These ids are passed to Dialogs.showConfirm and come back as the id argument of
     * handleConfirmation, which uses them to pick the step that continues.
     */
    static final int NEW_CHAT_ACTION = 2;

    static final int SEND_MESSAGE_ACTION = 4;

    static final int CONFIRM_SEND_ACTION = 5;

    static final int SEND_FILE_ACTION = 7;

    static final int START_MEDIA_ACTION = 8;

    /**
     * CONFIRMED is passed as the choice when no dialog was shown. handleConfirmation goes ahead
     * only for this value or 0.
     */
    static final int CONFIRMED = 100;

    /**
     * Rebuilt at each SEND_MESSAGE_ACTION confirmation and read by the later CONFIRM_SEND_ACTION
     * step, so the second step sends to the recipients gathered in the first.
     */
    private ArrayList invisibleRecipients;

    public ContactMenuHandler(AppController owner, AbstractApplication app, Contact[] selected) {
        this.owner = owner;
        application = app;
        selectedContacts = selected;
    }

    void setContacts(Contact[] selected) {
        selectedContacts = selected;
    }

    private Contact getSelectedContact() {
        if (selectedContacts == null) {
            return owner.getFocusedContact();
        }
        // With an explicit selection the first element is used, so the array must hold at least
        // one contact.
        return selectedContacts[0];
    }

    private Contact[] getSelectedContacts() {
        if (selectedContacts == null) {
            return owner.getContactList();
        }
        return selectedContacts;
    }

    public void actionPerformed(ActionEvent event) {
        String cmd = event.getActionCommand();
        // Call commands are matched by prefix because they carry the user ID, an info type and the
        // number after "CallToAction".
        if (cmd == "SendMessageAction") {
            sendMessage();
        } else if (cmd == "NewChatLineAction") {
            performAction(NEW_CHAT_ACTION);
        } else if (cmd == "SendFileAction") {
            performAction(SEND_FILE_ACTION);
        } else if (cmd == "StartMediaAction") {
            performAction(START_MEDIA_ACTION);
        } else if (cmd == "EMailAction") {
            openChatWindows(event);
        } else if (cmd == "EMailBusinessAction") {
            sendBusinessEmail(event);
        } else if (cmd == "EMailHomeAction") {
            sendHomeEmail(event);
        } else if (cmd == "EMailPersonalAction") {
            sendPersonalEmail(event);
        } else if (cmd.startsWith("CallToAction")) {
            callContact(event);
        } else if (cmd == "EditAccessRightsAction") {
            editAccessRights();
        }
    }

    public void menuSelected(MenuEvent event) {
        // The submenus are rebuilt each time they are selected, so they follow whichever contact
        // is selected at that moment.
        if (((JMenu) event.getSource()).getActionCommand() == "EMailAction") {
            addEmailMenuItems(event);
        }
        if (((JMenu) event.getSource()).getActionCommand() == "CallToAction") {
            addCallMenuItems(event);
        }
    }

    private void addCallMenuItems(MenuEvent event) {
        JMenu menu = (JMenu) event.getSource();
        // Clearing the menu first keeps items from piling up when the menu is opened again.
        menu.removeAll();
        Contact baseItem = getSelectedContact();
        if (baseItem != null) {
            ContactDetailEntry homePhone = (ContactDetailEntry) (Object) baseItem
                    .findEntry(ContactInfoNodeType.HPHONE);
            if (homePhone != null) {
                MenuItem mItem = new MenuItem(homePhone.format(false, true));
                // Builds the command as "CallToAction<userId>;0;<number>". For example, user 42
                // with number 5551234 gives "CallToAction42;0;5551234", which callContact splits
                // apart again.
                mItem.setActionCommand("CallToAction" + baseItem.getUserId() + ";"
                        + 0 + ";" + homePhone.getNumber());
                mItem.addActionListener(this);
                menu.add(mItem);
            }
            ContactDetailEntry busPhone = (ContactDetailEntry) (Object) baseItem
                    .findEntry(ContactInfoNodeType.BPHONE);
            if (busPhone != null) {
                MenuItem mItem = new MenuItem(busPhone.format(false, true));
                mItem.setActionCommand("CallToAction" + baseItem.getUserId() + ";"
                        + 0 + ";" + busPhone.getNumber());
                mItem.addActionListener(this);
                menu.add(mItem);
            }
            ContactDetailEntry mobilePhone = (ContactDetailEntry) (Object) baseItem
                    .findEntry(ContactInfoNodeType.MPHONE);
            if (mobilePhone != null) {
                MenuItem mItem = new MenuItem(mobilePhone.format(false, true));
                mItem.setActionCommand("CallToAction" + baseItem.getUserId() + ";"
                        + 0 + ";" + mobilePhone.getNumber());
                mItem.addActionListener(this);
                menu.add(mItem);
            }
        }
    }

    private void addEmailMenuItems(MenuEvent event) {
        MenuItem mItem;
        JMenu menu = (JMenu) event.getSource();
        // Only entries present on the contact get items; the "open e-mail window" item below is
        // added even when no contact is selected.
        menu.removeAll();
        Contact baseItem = getSelectedContact();
        if (baseItem != null) {
            if (baseItem.findEntry(ContactInfoNodeType.EMAIL) != null) {
                mItem = new MenuItem(baseItem.findEntry(ContactInfoNodeType.EMAIL)
                        .getName());
                mItem.setActionCommand("EMailPersonalAction");
                mItem.addActionListener(this);
                menu.add(mItem);
            }
            if (baseItem.findEntry(ContactInfoNodeType.BEMAIL) != null) {
                mItem = new MenuItem(LocaleUtils.getString("Resources/LocaleInfo", "Bus_Email:")
                        + ' ' + baseItem.findEntry(ContactInfoNodeType.BEMAIL)
                        .getName());
                mItem.setActionCommand("EMailBusinessAction");
                mItem.addActionListener(this);
                menu.add(mItem);
            }
            if (baseItem.findEntry(ContactInfoNodeType.HEMAIL) != null) {
                mItem = new MenuItem(LocaleUtils.getString("Resources/LocaleInfo", "Home_E-mail:")
                        + ' ' + baseItem.findEntry(ContactInfoNodeType.HEMAIL)
                        .getName());
                mItem.setActionCommand("EMailHomeAction");
                mItem.addActionListener(this);
                menu.add(mItem);
            }
        }
        mItem = new MenuItem(LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                "Open_E-mail_window..."));
        mItem.setActionCommand("EMailAction");
        mItem.addActionListener(this);
        menu.add(mItem);
    }

    private void callContact(ActionEvent event) {
        String actionCmd = event.getActionCommand();
        // Strips the prefix and splits on ';'; only the third field, the number, is used to place
        // the call.
        String substring = actionCmd.substring("CallToAction".length());
        String[] aLine = StringUtils.split(substring, ';');
        int userID = NumberUtils.parseInt(aLine[0], 0);
        int infoType = NumberUtils.parseInt(aLine[1], 0);
        String number = aLine[2];
        callNumber(number);
    }

    /**
     * Calls to a specific number
     *
     * @param phoneNumber the number to call
     */
    void callNumber(String phoneNumber) {
        // An empty number places no call.
        if (phoneNumber.length() == 0) {
            return;
        }
        UserPreferences user = (UserPreferences) application.getUserPreferenceData();
        // A number without a leading '+' gets '+' and the country code, unless the code is blank
        // or the number already starts with it. For example, code "44" with "2071234" gives
        // "+442071234", and "442071234" also gives "+442071234". A blank code turns "15551234"
        // into "+15551234".
        if (phoneNumber.charAt(0) != '+') {
            if (user.countryCode.trim().length() != 0
                    && !phoneNumber.startsWith(user.countryCode)) {
                phoneNumber = '+' + user.countryCode
                        + phoneNumber;
            } else {
                phoneNumber = '+' + phoneNumber;
            }
        }
        // The call is handed to the application's browser interface.
        application.getBrowserInterface().callTo(phoneNumber);
    }

    private void openChatWindows(ActionEvent event) {
        // Opens a window for every selected contact, or for the whole contact list when there is
        // no explicit selection.
        owner.openChatWindows(getSelectedContacts());
    }

    private void sendPersonalEmail(ActionEvent event) {
        Contact sCI = getSelectedContact();
        if (sCI == null) {
            return;
        }
        // Each e-mail handler builds the mail info for one entry type (EMAIL, HEMAIL or BEMAIL)
        // under the contact's name; nothing happens when no contact is selected.
        application.getBrowserInterface().sendMail(
                sCI.createEmailInfo(ContactInfoNodeType.EMAIL, sCI.getContactName()), "", "", true, false);
    }

    private void sendHomeEmail(ActionEvent event) {
        Contact sCI = getSelectedContact();
        if (sCI == null) {
            return;
        }
        application.getBrowserInterface().sendMail(
                sCI.createEmailInfo(ContactInfoNodeType.HEMAIL, sCI.getContactName()), "", "", true, false);
    }

    private void sendBusinessEmail(ActionEvent event) {
        Contact sCI = getSelectedContact();
        if (sCI == null) {
            return;
        }
        application.getBrowserInterface().sendMail(
                sCI.createEmailInfo(ContactInfoNodeType.BEMAIL, sCI.getContactName()), "", "", true, false);
    }

    void editAccessRights() {
        Contact contact = getSelectedContact();
        // Access rights are opened only for a contact whose status is displayed and whose icon set
        // is a ChatGroup.
        if (contact != null && contact.isStatusDisplayed()) {
            if (contact.getIconSet() instanceof ChatGroup) {
                owner.openAccessRights((ChatGroup) contact.getIconSet(), contact
                        .getUserId(), contact.getFullDisplayName(), contact.getPreferredName(),
                        false);
            }
        }
    }

    void sendMessage() {
        Contact contact = getSelectedContact();
        // When the selected contact's icon set has status code 58, a warning asks for confirmation
        // and the dialog calls handleConfirmation with SEND_MESSAGE_ACTION. Otherwise that step is
        // run at once with CONFIRMED.
        if (contact != null && contact.getIconSet() != null
                && contact.getIconSet().getStatusCode() == 58) {
            Dialogs.showConfirm(Dialogs.getFrameForComponent(owner), LocaleUtils
                    .getString("Resources/Messenger/LocaleInfo",
                            "Please_be_advised_that_your_status_is_currently_set_to_'Invisible'")
                    + "\n"
                    + LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                    "Are_you_sure_you_would_like_to_continue?"),
                    LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"),
                    0, 3, SEND_MESSAGE_ACTION, this, true);
        } else {
            handleConfirmation(SEND_MESSAGE_ACTION, CONFIRMED);
        }
    }

    void performAction(int action) {
        Contact contact = getSelectedContact();
        // An existing chat line is reused: it is activated and then starts the file or broadcast.
        // Without one, the status and block checks below decide whether a dialog is shown.
        if (contact != null && contact.isStatusDisplayed()) {
            ChatLinePanel panel = owner.findChatLine(contact.getUserId(),
                    0, contact.getFullDisplayName(), contact.getIconSet(), null);
            if (panel != null) {
                panel.setActiveState(false, false);
                // Now see if we need to open file
                if (action == SEND_FILE_ACTION) {
                    // Open file
                    panel.openFile();
                } else if (action == START_MEDIA_ACTION) {
                    // Start Broadcast
                    panel.sendBroadcast();
                }
            } else if (contact.getIconSet().getStatusCode() == 58
                    && !(contact.getIconSet() instanceof ChatGroup)) {
                // Status 58 on an icon set that is not a ChatGroup only shows a message, and no
                // chat line is opened.
                Dialogs.showMessage(Dialogs.getFrameForComponent(owner), LocaleUtils
                        .getString("Resources/Messenger/LocaleInfo",
                                "Please_be_advised_that_your_status_to_this_user_is_'Invisible'"),
                        LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"),
                        2, false);
            } else if (contact.getIconSet().getStatusCode() == 58
                    || contact.isBlocked()) {
                // Status 58 on a ChatGroup, or a blocked contact, asks for confirmation, and the
                // dialog returns the same action id to handleConfirmation.
                Dialogs.showConfirm(Dialogs.getFrameForComponent(owner), LocaleUtils
                        .getString("Resources/Messenger/LocaleInfo",
                                "Please_be_advised_that_your_status_to_this_user_is_'Invisible'")
                        + "\n"
                        + LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                        "Are_you_sure_you_would_like_to_continue?"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0, 3, action, this, true);
            } else {
                handleConfirmation(action, CONFIRMED);
            }
        }
    }

    @Override
    public void handleConfirmation(int id, int choice) {
        if (id == SEND_MESSAGE_ACTION) {
            // Every step continues only when choice is 0 or CONFIRMED; any other dialog answer
            // stops here.
            if (choice != 0 && choice != CONFIRMED) {
                return;
            }

            // Now confirm if the contacts that we will be sending a invite
            // form are invisible
            invisibleRecipients = new ArrayList();

            boolean confirm = false;
            StringBuilder message = new StringBuilder(LocaleUtils.getString(
                    "Resources/Messenger/LocaleInfo",
                    "Please_be_advised_that_you_are_invisible_to_the_following_contact(s):"));
            message.append('\n');

            // Only contacts whose icon set is a ChatGroup become recipients. Blocked ones are also
            // named in the warning, but only when choice equals CONFIRMED. Names are joined by
            // commas without spaces, so "Ann" and "Bob" give "Ann,Bob".
            Contact[] contacts = getSelectedContacts();
            for (int i = 0; i < contacts.length; i++) {
                if (contacts[i].getIconSet() instanceof ChatGroup) {
                    if (contacts[i].isBlocked() && choice == CONFIRMED) {
                        if (confirm) {
                            message.append(',');
                        }
                        message.append(contacts[i].getPreferredName());
                        confirm = true;
                    }
                    invisibleRecipients.add(new MessageRecipientData(0,
                            contacts[i].toUserInfoData()));
                }
            }

            // A second confirmation is needed only when at least one contact was named; otherwise
            // the send step runs at once.
            if (confirm) {
                message.append('\n');
                message.append(LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                        "Are_you_sure_you_would_like_to_continue?"));

                Dialogs.showConfirm(Dialogs.getFrameForComponent(owner), message.toString(),
                        LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"),
                        0, 3, CONFIRM_SEND_ACTION, this, true);
            } else {
                handleConfirmation(CONFIRM_SEND_ACTION, CONFIRMED);
            }
            return;
        } else if (id == CONFIRM_SEND_ACTION) {
            if (choice != 0 && choice != CONFIRMED) {
                return;
            }

            // Sends invites to the recipients gathered in the previous step.
            owner.sendInvites(invisibleRecipients, null, null, false);
            return;
        } else if (id == NEW_CHAT_ACTION || id == SEND_FILE_ACTION
                || id == START_MEDIA_ACTION) {
            if (choice != 0 && choice != CONFIRMED) {
                return;
            }
            Contact contact = getSelectedContact();
            // Opens a new chat line for the selected contact, passing null as the writer, and then
            // starts a file or broadcast on it when that was the action.
            ChatLinePanel panel = owner.openChatLine(application
                    .getGlobalPool().getUserIDCode(), 0, null, contact, false);

            if (id == SEND_FILE_ACTION) {
                // Open file
                panel.openFile();
            } else if (id == START_MEDIA_ACTION) {
                // Start Broadcast
                panel.sendBroadcast();
            }
        }
    }

    /**
     * The cancel and deselect callbacks are empty because only menuSelected rebuilds items.
     */
    @Override
    public void menuCanceled(MenuEvent event) {
    }

    @Override
    public void menuDeselected(MenuEvent event) {
    }
}

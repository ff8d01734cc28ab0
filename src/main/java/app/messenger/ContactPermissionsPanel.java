/*
 * Swing panel where the user chooses which of their own contact details and shared folders another
 * chat contact may see, then saves the choice and notifies that contact. The constructor builds
 * the controls disabled and runs a PermissionLoader, either queued on the thread pool or inline
 * after the controls exist. showContactData maps the PermissionSettings bit masks onto the radio
 * buttons and check boxes, and applyChanges maps them back. doOk saves folder permissions through
 * recordTypePanel, calls a remote procedure for the contact record and sends messenger commands
 * listing the shared record types. The contact object and recordTypePanel are the state these
 * steps share.
 */
package app.messenger;

import model.UserPreferences;
import settings.PermissionSettings;

import app.data.ContactListQuery;

import resources.LocaleBundles;

import com.uvc.ClientSession;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.BackgroundTask;
import com.uvc.ui.CustomPanel;
import com.uvc.gui.DialogUtils;
import com.uvc.ui.GroupListPanel;
import com.uvc.ui.MaxLengthDocument;
import com.uvc.ui.StyledCheckBox;
import com.uvc.ui.StyledRadioButton;
import com.uvc.module.AbstractDetailPanel;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.MessengerModuleInterface.MessageStatus;
import com.uvc.services.MessengerModuleInterface.MessageType;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class ContactPermissionsPanel extends AbstractDetailPanel
    implements ActionListener {
	/**
	 * Session pool that doOk uses for the remote procedure, the current user's id code and the
	 * local table cache.
	 */
	GlobalPoolInterface globalPool;
    private ClientSession application;
    private UserPreferences userPrefs;
    /**
     * Settings record edited in place: showContactData reads it, applyChanges writes changed
     * fields and marks them dirty, and doOk passes its fields as procedure parameters from index 1
     * on.
     */
    protected PermissionSettings contact;
    /**
     * Folder permission editor for each record type, placed in folderContainer; doOk asks it which
     * record types are shared and whether defaults or anything else changed.
     */
    protected GroupPermissionsPanel recordTypePanel;
    /**
     * Copy of addToContactsCheck taken in doOk and returned by getAddToContactList.
     */
    private boolean addToContactList;
    int contactId;
    /**
     * When true, applyChanges always sets status 0 and doOk uses operation code 1.
     */
    boolean fullAccess = false;
    /**
     * Together with contact.id == 0, this selects status 4 in applyChanges and operation code 10
     * in doOk.
     */
    boolean isNew = false;
    /**
     * While this is false, doOk returns true without saving anything.
     */
    boolean editable = false;
    Runnable closeCallback;
    ResourceBundle localeStrings = LocaleBundles.getBundle(
            "Resources/Messenger/LocaleInfo");
    private ButtonGroup groupAll;
    private ButtonGroup groupCalendar;
    private ButtonGroup groupTask;
    private ButtonGroup groupNote;
    private ButtonGroup accessGroup;
    private ButtonGroup groupProject;
    private ButtonGroup groupInbox;
    private JCheckBox businessEmailCheck;
    private JCheckBox businessPhoneCheck;
    private JLabel notesLabel;
    private JTextField notesField;
    private JCheckBox homeEmailCheck;
    private JCheckBox homePhoneCheck;
    private JCheckBox mobilePhoneCheck;
    private JCheckBox nameCheck;
    private JPanel spacerPanel;
    private JPanel accessPanel;
    private JPanel mainPanel;
    private JPanel folderContainer;
    private GroupListPanel groupPermissionsPanel;
    private JRadioButton fullVCardRadio;
    private JRadioButton customRadio;
    JCheckBox addToContactsCheck;

    /**
     * With synchronous false, the loader is queued on the thread pool before the controls are
     * built. With true, it runs on the calling thread after all setup: run first, then
     * runSwingUpdate.
     */
    public ContactPermissionsPanel(ClientSession application, int contactId,
        int unused, boolean isNew, boolean editable, boolean synchronous) {
        this.application = application;
        this.globalPool = application.getGlobalPool();
        this.userPrefs = (UserPreferences) application.getUserPreferenceData();
        this.isNew = isNew;
        this.contactId = contactId;

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        contact = new PermissionSettings();

        recordTypePanel = new GroupPermissionsPanel(this.contactId,
              application);

        BackgroundTask loader = new PermissionLoader(this);

        if (!synchronous) {
            application.getThreadPool().invokeInBackground(loader);
        }

        initComponents();

        // folderContainer is only created inside initComponents, so the record type panel can only
        // be inserted after that call.
        folderContainer.add(recordTypePanel, BorderLayout.CENTER);

        accessPanel.setBorder(new CompoundBorder(
                new TitledBorder(localeStrings.getString(
                        "Provide_User_With_My")),
                new EmptyBorder(new Insets(0, 10, 5, 10))));

        // Passing 15 disables the two radio buttons as well as the check boxes and folder buttons,
        // so nothing can be edited before data is shown.
        setControlsEnabled(false, 15);

        // Both radios share one action command, so selecting either re-runs setControlsEnabled and
        // updates the detail check boxes.
        fullVCardRadio.setActionCommand("ShowAction");
        fullVCardRadio.addActionListener(this);
        customRadio.setActionCommand("ShowAction");
        customRadio.addActionListener(this);

        // The request-to-add check box is laid out but hidden; doOk still reads its selection into
        // addToContactList.
        addToContactsCheck.setVisible(false);

        // Inline loading comes last, after the layout and listeners exist, so the loaded data
        // reaches fully built controls.
        if (synchronous) {
            loader.run();
            loader.runSwingUpdate();
        }
    }

    public void setCloseCallback(Runnable closeCallback) {
        this.closeCallback = closeCallback;
    }

    /**
     * Only enableState 15 changes the two radio buttons. Other values, such as 1 from
     * actionPerformed, leave them as they are. The six detail check boxes follow enabled, except
     * that a selected full vCard radio always disables them. So enabling with full vCard chosen
     * still leaves them greyed.
     */
    final void setControlsEnabled(boolean enabled, int enableState) {
        recordTypePanel.setButtonsEnabled(enabled);

        if (enableState == 15) {
            fullVCardRadio.setEnabled(enabled);
            customRadio.setEnabled(enabled);
        }

        boolean detailEnabled = enabled;

        if (fullVCardRadio.isSelected()) {
            detailEnabled = false;
        }

        nameCheck.setEnabled(detailEnabled);
        homePhoneCheck.setEnabled(detailEnabled);
        businessPhoneCheck.setEnabled(detailEnabled);
        businessEmailCheck.setEnabled(detailEnabled);
        mobilePhoneCheck.setEnabled(detailEnabled);
        homeEmailCheck.setEnabled(detailEnabled);
    }

    public boolean getAddToContactList() {
        return addToContactList;
    }

    public boolean getFullAccess() {
        return fullAccess;
    }

    public PermissionSettings getContact() {
        return contact;
    }

    /**
     * The full vCard radio is selected when all three masks have their low seven bits set (value &
     * 127 == 127). Otherwise custom is selected and each check box shows one bit: personal bit 1
     * is name and bit 2 is mobile, home bit 1 is phone and bit 2 is email, business bit 1 is phone
     * and bit 2 is email. Example: personal 3, home 0, business 2 gives custom with name, mobile
     * and business email checked. In the full case the check boxes keep their previous state.
     */
    final void showContactData() {
        notesField.setText(contact.description);

        if (((contact.personalAccess & 127) == 127) &&
                ((contact.homeAccess & 127) == 127) &&
                ((contact.businessAccess & 127) == 127)) {
            fullVCardRadio.setSelected(true);
            fullVCardRadio.requestFocus();
        } else {
            customRadio.setSelected(true);
            nameCheck.setSelected((contact.personalAccess & 1) > 0);
            homePhoneCheck.setSelected((contact.homeAccess & 1) > 0);
            homeEmailCheck.setSelected((contact.homeAccess & 2) > 0);
            businessPhoneCheck.setSelected((contact.businessAccess & 1) > 0);
            mobilePhoneCheck.setSelected((contact.personalAccess & 2) > 0);
            businessEmailCheck.setSelected((contact.businessAccess & 2) > 0);
            nameCheck.requestFocus();
        }
    }

    /**
     * Returns how many fields were marked dirty; doOk treats zero as nothing to save. Under full
     * vCard each mask becomes 127; under custom it is rebuilt from its two check boxes only, so
     * any other bits are dropped. Example: custom with name and home email checked gives personal
     * 1, home 2, business 0, and a stored personal value of 5 becomes 1.
     */
    private int applyChanges() {
        int changed = 0;
        String text;
        int newVal;

        text = notesField.getText();

        if (!text.equals(contact.description)) {
            contact.description = text;
            contact.setFieldDirty("Description", true);
            changed++;
        }

        if (fullVCardRadio.isSelected()) {
            newVal = 127;
        } else {
            newVal = nameCheck.isSelected() ? 1 : 0;

            if (mobilePhoneCheck.isSelected()) {
                newVal |= 2;
            }
        }

        if (contact.personalAccess != newVal) {
            contact.personalAccess = newVal;
            contact.setFieldDirty("ContactPersonalDetailAccess", true);
            changed++;
        }

        if (fullVCardRadio.isSelected()) {
            newVal = 127;
        } else {
            newVal = homePhoneCheck.isSelected() ? 1 : 0;

            if (homeEmailCheck.isSelected()) {
                newVal |= 2;
            }
        }

        if (contact.homeAccess != newVal) {
            contact.homeAccess = newVal;
            contact.setFieldDirty("ContactHomeDetailAccess", true);
            changed++;
        }

        if (fullVCardRadio.isSelected()) {
            newVal = 127;
        } else {
            newVal = businessPhoneCheck.isSelected() ? 1 : 0;

            if (businessEmailCheck.isSelected()) {
                newVal |= 2;
            }
        }

        if (contact.businessAccess != newVal) {
            contact.businessAccess = newVal;
            contact.setFieldDirty("ContactBusinessDetailAccess", true);
            changed++;
        }

        // With fullAccess, status is marked dirty on every call even when it is already 0, so such
        // a save always counts at least one change. A new record still without an id gets status
        // 4.
        if (fullAccess) {
            contact.status = 0;
            contact.setFieldDirty("Status", true);
            changed++;
        } else {
            if (isNew && (contact.id == 0)) {
                contact.status = 4;
                contact.setFieldDirty("Status", true);
                changed++;
            }
        }

        return changed;
    }

    /**
     * accessPanel is a 3x3 grid filled row by row: the two radios and a spacer, then name, mobile
     * phone and home email, then home phone, business phone and business email. In mainPanel the
     * rows are gridy 1 for the access panel, 3 for the group list, 4 for folderContainer, 5 for
     * the add-to-contacts check and 6 for the notes label and field. Only folderContainer has
     * weighty 1, so it takes any extra height.
     */
    private void initComponents() {
        groupAll = new ButtonGroup();
        groupCalendar = new ButtonGroup();
        groupTask = new ButtonGroup();
        groupNote = new ButtonGroup();
        accessGroup = new ButtonGroup();
        groupProject = new ButtonGroup();
        groupInbox = new ButtonGroup();
        mainPanel = new CustomPanel();
        accessPanel = new CustomPanel();
        fullVCardRadio = new StyledRadioButton();
        customRadio = new StyledRadioButton();
        spacerPanel = new CustomPanel();
        nameCheck = new StyledCheckBox();
        mobilePhoneCheck = new StyledCheckBox();
        homeEmailCheck = new StyledCheckBox();
        homePhoneCheck = new StyledCheckBox();
        businessPhoneCheck = new StyledCheckBox();
        businessEmailCheck = new StyledCheckBox();
        addToContactsCheck = new StyledCheckBox();
        notesLabel = new JLabel();
        notesField = new JTextField();
        groupPermissionsPanel = new GroupListPanel();
        folderContainer = new JPanel();

        setLayout(new BorderLayout());

        mainPanel.setLayout(new GridBagLayout());

        accessPanel.setLayout(new GridLayout(3, 3, 0, 5));

        accessGroup.add(fullVCardRadio);
        // Full vCard is the initial choice, so setControlsEnabled keeps the detail check boxes
        // disabled until showContactData selects custom.
        fullVCardRadio.setSelected(true);
        fullVCardRadio.setText(localeStrings.getString(
                "My_Full_vCard_Information"));

        accessPanel.add(fullVCardRadio);

        accessGroup.add(customRadio);
        customRadio.setText(localeStrings.getString("Only_The_Following"));

        accessPanel.add(customRadio);

        accessPanel.add(spacerPanel);

        // Name starts checked; showContactData overwrites it only when the masks are not full.
        nameCheck.setSelected(true);
        nameCheck.setText(localeStrings.getString("Name"));

        accessPanel.add(nameCheck);

        mobilePhoneCheck.setText(localeStrings.getString("Mobile_Phone"));

        accessPanel.add(mobilePhoneCheck);

        homeEmailCheck.setText(localeStrings.getString("Home_Email"));

        accessPanel.add(homeEmailCheck);

        homePhoneCheck.setText(localeStrings.getString("Home_Phone"));

        accessPanel.add(homePhoneCheck);

        businessPhoneCheck.setText(localeStrings.getString("Business_Phone"));

        accessPanel.add(businessPhoneCheck);

        businessEmailCheck.setText(localeStrings.getString("Business_Email"));

        accessPanel.add(businessEmailCheck);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        mainPanel.add(accessPanel, gridBagConstraints);

        addToContactsCheck.setText(localeStrings.getString(
                "Request_to_add_this_user_to_my_chat_contact_list"));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(20, 10, 0, 10);
        mainPanel.add(addToContactsCheck, gridBagConstraints);

        notesLabel.setLabelFor(notesField);
        notesLabel.setText(localeStrings.getString("Additional_Notes:"));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 10, 5, 0);
        mainPanel.add(notesLabel, gridBagConstraints);

        notesField.setColumns(30);
        notesField.setDocument(new MaxLengthDocument(255, false));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 5, 5, 10);
        mainPanel.add(notesField, gridBagConstraints);

        groupPermissionsPanel.setCaption(localeStrings.getString(
                "AllGroupPermissionsList"));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(15, 10, 0, 10);
        mainPanel.add(groupPermissionsPanel, gridBagConstraints);

        folderContainer.setLayout(new BorderLayout());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        mainPanel.add(folderContainer, gridBagConstraints);

        add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Returns true when editing is off, when nothing changed, or after a successful save. Returns
     * false only when the remote procedure reports an error, after showing a message. applyChanges
     * must run before the no-change test because its count feeds that test. defaultChanged and
     * anyChanged are read only after savePermissions.
     */
    public boolean doOk(boolean userRequested) {
        if (!editable) {
            return true;
        }

        RemoteProcedureInterface request;
        int numChanged;

        // Captured before the early return, so getAddToContactList reports the choice even when
        // nothing else is saved.
        addToContactList = addToContactsCheck.isSelected();

        numChanged = applyChanges();

        // only update if something has changed
        if (numChanged == 0 && !addToContactList &&
                !recordTypePanel.hasRecordType((GroupFolderData.RecordType) null)) {
            return true;
        }

        recordTypePanel.savePermissions();

        // The contact record is sent only when its fields changed, the folder defaults changed, or
        // an add request was made. Folder-only edits skip the procedure and go straight to the
        // anyChanged notifications below.
        if (recordTypePanel.defaultChanged || (numChanged > 0) ||
                addToContactList) {
            // One parameter slot per settings field, plus slot 0 for the operation code.
            request = globalPool.getRemoteProcedure(
                "GV_UserChatContact_380",
                contact.getNumFields() + 1, null);

            request.setShowWarningMessage(false);

            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Operation code: 10 for a new record with no id yet, 1 for full access, 5 for any
            // other update.
            if (isNew && (contact.id == 0)) {
                request.setParamValue(0, (short) 10);
            } else if (fullAccess) {
                request.setParamValue(0, (short) 1);
            } else {
                request.setParamValue(0, (short) 5);
            }

            contact.setParamValues(request, 1);

            // A non-zero result means failure: the request is closed, the cursor reset and an
            // error shown. The contact gets no message and the anyChanged block is not reached.
            if (request.executeSql(2) != 0) {
                request.close();
                setCursor((Cursor) null);
                // After applyChanges the description equals the notes text; appending a space
                // makes them differ, so the next applyChanges marks Description dirty again and a
                // retry is not skipped as unchanged.
                contact.description = (new StringBuilder()).append(contact.description)
                              .append(' ').toString();

                DialogUtils.showMessage(this,
                    LocaleUtils.getString(
                        "Resources/MainPackage/LocaleInfo",
                        "Add/Update_Failed"), LocaleUtils.getString(
                        "Resources/MainPackage/LocaleInfo", "Error"),
                    0);

                return false;
            }

            request.close();
            setCursor((Cursor) null);

            // Only after a successful save are the cached contact-list tables for the current user
            // invalidated.
            ContactListQuery.invalidateTables(globalPool,
                globalPool.getUserIDCode());

            // one flag character per shared record type
            StringBuilder types = new StringBuilder("00000000");

            // Flags by position: 0 contact, 1 task, 2 calendar, 3 note, 5 project, 6 inbox;
            // positions 4 and 7 always stay '0'. Example: sharing calendar and task gives
            // 01100000.
            if (recordTypePanel.hasRecordType(GroupFolderData.RecordType.CALENDAR)) {
                types.setCharAt(2, '1');
            }

            if (recordTypePanel.hasRecordType(GroupFolderData.RecordType.CONTACT)) {
                types.setCharAt(0, '1');
            }

            if (recordTypePanel.hasRecordType(GroupFolderData.RecordType.TASK)) {
                types.setCharAt(1, '1');
            }

            if (recordTypePanel.hasRecordType(GroupFolderData.RecordType.NOTE)) {
                types.setCharAt(3, '1');
            }

            if (recordTypePanel.hasRecordType(GroupFolderData.RecordType.PROJECT)) {
                types.setCharAt(5, '1');
            }

            if (recordTypePanel.hasRecordType(GroupFolderData.RecordType.INBOX)) {
                types.setCharAt(6, '1');
            }

            // The contact is messaged only when at least one type is shared. The body is V2, 100,
            // 0, the user's id code and the flag string, each ended by a carriage return, for
            // example V2\r100\r0\r<id>\r01100000\r.
            if (!types.toString().equals("00000000")) {
            	application.getMessengerModule().sendMessageCmd(contactId,
                        150,
                        MessengerModuleInterface.MessageType.DEFAULT,
                        MessengerModuleInterface.MessageStatus.DEFAULT,
                        "", "V2\r" +
                        Integer.toString(100) +
                        "\r0\r" + globalPool.getUserIDCode() + '\r' +
                        types +
                        '\r',
                        null, 0, true);
            }
        }

        // Runs whether or not the contact record was saved. Calendar, task, project and inbox each
        // send one permission-change message, with codes 31, 30, 33 and 36; contact and note send
        // none. With local caching on, both permission tables are marked dirty for the current
        // user.
        if (recordTypePanel.anyChanged) {
            // possible changes
            if (recordTypePanel.hasRecordType(GroupFolderData.RecordType.CALENDAR)) {
                sendPermissionChange(31);
            }

            if (recordTypePanel.hasRecordType(GroupFolderData.RecordType.TASK)) {
                sendPermissionChange(30);
            }

            if (recordTypePanel.hasRecordType(GroupFolderData.RecordType.PROJECT)) {
                sendPermissionChange(33);
            }

            if (recordTypePanel.hasRecordType(GroupFolderData.RecordType.INBOX)) {
                sendPermissionChange(36);
            }

            if (globalPool.isLocalCachingEnabled()) {
                globalPool.getLocalDatabaseManager()
                          .getTableManager()
                          .setTablesDirty(globalPool.getUserIDCode(),
                    new String[] {
                        "User_ChatContactPermissions",
                        "GroupPermissions"
                    });
            }
        }

        return true;
    }

    /**
     * Builds lines for V2, the code, four tab-separated zeros and the contact id, each ended by a
     * carriage return. The text is sent with message code 150 and the REALTIMESERVER type to the
     * fixed recipient 309370. Example: code 31 for contact 42 gives V2\r31\r0\t0\t0\t0\r42\r.
     */
    private void sendPermissionChange(int appCode) {
        StringBuilder sb = new StringBuilder("V2\r");
        sb.append(appCode).append('\r');
        sb.append(0).append('\t').append(0).append('\t').append(0).append('\t').
            append(0).append('\r');
        sb.append(this.contactId).append('\r');
        
        application.getMessengerModule().sendMessageCmd(309370,
                150,
                MessengerModuleInterface.MessageType.REALTIMESERVER,
                MessengerModuleInterface.MessageStatus.DEFAULT,
                "", sb.toString(), null, 0, true);
    }

    public void componentShown() {
    }

    /**
     * Fires for either radio. Passing 1 leaves the radios enabled and only re-evaluates the other
     * controls: custom enables the details, full vCard disables them.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand() == "ShowAction") {
            setControlsEnabled(true, 1);
        }
    }
}

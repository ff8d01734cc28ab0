/*
 * Builds and maintains the Swing menus of a messenger contact list: a main popup for contacts, a
 * profile popup, a popup for group entries, and item lists for a menu bar that also carry items
 * contributed by messenger modules. createComponents must run before the popup getters and
 * createMainMenuItems, because they dereference the menu fields it fills without null checks.
 * Actions go to the controller, to one shared ContactMenuHandler, or to group, access and module
 * listeners, while createContactMenuItems binds a fresh handler to a single contact. Before a menu
 * shows, the prepare and update methods recompute enabled and selected states from the selection,
 * offline mode, sort mode and modules, several of them by fixed child positions, so build order
 * and those indices must change together.
 */
package app.messenger;

import com.uvc.core.ApplicationInterface;
import com.uvc.data.ModuleActionComponentData;
import com.uvc.data.UserInfoData;
import com.uvc.gui.ActionFactory;
import com.uvc.ui.CheckMenuItem;
import com.uvc.gui.ContextMenu;
import com.uvc.ui.MenuItem;
import com.uvc.ui.MenuSeparator;
import com.uvc.ui.RadioMenuItem;
import com.uvc.gui.SubMenu;
import com.uvc.module.ModuleActionComponentsInterface;
import com.uvc.module.ModuleUILinkInterface;

import app.im.ChatGroup;

import java.awt.ComponentOrientation;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;

class GroupPanel {
    // Main objects
    AppController controller;
    /**
     * Session queried for the offline flag of its global pool, media availability, active modules
     * and the messenger module UI links.
     */
    com.uvc.ClientSession application;
    private Frame frame;        
    // Handle events
    private ContactMenuHandler actionListener;
    // ButtonGroups for menu items
    private ButtonGroup sortGroupMain, sortGroupMenu, sortGroupPopup;
    /**
     * Each ButtonGroup joins one pair of display-name radio items, so at most one of the pair is
     * selected; the Main pair lives in the main popup, the Menu pair in the list from
     * createMainMenuItems.
     */
    private ButtonGroup displayNameGroupMain, displayNameGroupMenu;
    // Module component data
    private ArrayList addedComponents = new ArrayList();
    // Menu items
    CheckMenuItem applyStatusItem, showPicturesItem;
    /**
     * Every item field from here on stays null until createComponents runs; the prepare methods
     * toggle these same instances in place rather than rebuilding the popups.
     */
    private MenuItem attendeeListItem, becomeInvisibleItem, becomeVisibleItem;        
    private MenuItem changeHandleItem, deleteGroupItem, renameGroupItem, accessRightsItem;
    /**
     * Submenus of the main popup; createMainMenuItems registers the shared handler as their menu
     * listener.
     */
    private SubMenu emailItem, callItem;
    private MenuItem historyItem, moveDownItem, moveUpItem, openChatItem;
    private MenuItem newGroupPopupItem, newGroupProfileItem, newGroupItem;
    private MenuItem newContactItem, newContactProfileItem, newContactPopupItem;
    /**
     * Holds the access, visibility and address book items; prepareMainPopupMenu may detach
     * sendAddressBookItem from it.
     */
    private SubMenu privacyMenu;
    private MenuItem refreshItem, refreshProfileItem, removeContactItem, renameContactItem;
    private MenuItem receiveBroadcastItem, sendAddressBookItem, sendFileItem;
    private MenuItem sendMessageItem, setupProfilesItem;        
    private SubMenu sortByMenu;
    /**
     * Radio pair of the profile popup's sort submenu, index 0 for groups and index 1 for online
     * state, the order updateSortMenuSelection reads through sortMode & 1.
     */
    private RadioMenuItem groupsSortItem, onlineSortItem;
    private MenuItem startMediaItem, sendMessagePopupItem;
    private SubMenu sortByMenuPopup;
    /**
     * Second radio pair for the group-entry popup, needed because one Swing component can sit in
     * only one container.
     */
    private RadioMenuItem groupsSortItemPopup, onlineSortItemPopup;
    private SubMenu displayNameMenu;
    /**
     * Index 0 and index 1 of displayNameMenu; updateDisplayNameMenu picks between them by
     * position.
     */
    private RadioMenuItem displayNameUserHandleItem, displayNameItem;
    // Popup menus
    JPopupMenu mainPopupMenu;
    /**
     * Popup with profile and account items, sorting, the status option and refresh.
     */
    JPopupMenu profilePopupMenu;
    /**
     * Popup shown for a group entry: sending to it, adding contacts or groups, renaming, deleting
     * and moving groups, and sorting.
     */
    JPopupMenu contactPopupMenu;
    // Objects for handling menu events
    private GroupActionListener groupActions = new GroupActionListener(this);
    private ContactActionListener accessActions = new ContactActionListener(this);
    
    
    /**
     * The list last handed to addModuleMenuItems; it stays null when no module link existed at
     * that time and is what updateMainMenuItems passes back to the modules.
     */
    private Object menuItems;

    
    /**
     * Only stores references and creates the shared handler; no menu exists until createComponents
     * is called.
     */
    GroupPanel(Frame frame, AppController controller, com.uvc.ClientSession application) {
        this.controller = controller;
        this.frame = frame;
        this.application = application;

        // The shared handler gets a null contact array, unlike the per-contact handlers built in
        // createContactMenuItems, and serves the main popup items and the e-mail and call
        // submenus.
        actionListener = new ContactMenuHandler(controller, application, null);
    }
    
    ContactMenuHandler getActionListener() {
        return actionListener;
    }
    
    /**
     * Undoes what addModuleMenuItems appended to the main popup, removing each module component
     * and the leading separator, then empties the list so a later build starts from nothing.
     */
    void clearAddedComponents() {
        for (Iterator it = addedComponents.iterator(); it.hasNext();) {
            mainPopupMenu.remove((JComponent)it.next());
        }            
        addedComponents.clear();
    }
    
    /**
     * Reapplies the current look and feel to the popups; the null checks let this run before
     * createComponents has built them.
     */
    public void updateUI() {
        if (mainPopupMenu != null)
            SwingUtilities.updateComponentTreeUI(mainPopupMenu);
        if (profilePopupMenu != null)
            SwingUtilities.updateComponentTreeUI(profilePopupMenu);
        if (contactPopupMenu != null)
            SwingUtilities.updateComponentTreeUI(contactPopupMenu);
    }
    
    /**
     * Applies the orientation to each built popup, and through Swing's recursive
     * applyComponentOrientation to the items inside it; popups not yet built are skipped.
     */
    public void applyOrientation(ComponentOrientation force) {
        if (mainPopupMenu != null)        
            mainPopupMenu.applyComponentOrientation(force);
        if (profilePopupMenu != null)        
            profilePopupMenu.applyComponentOrientation(force);
        if (contactPopupMenu != null)
            contactPopupMenu.applyComponentOrientation(force);
    }
   
    /**
     * Sets the group-entry popup's states and returns the single popup built once in
     * createComponents; contact must be non-null since it is dereferenced right away, and single
     * means one entry is selected.
     */
    JPopupMenu getContactPopupMenu(boolean single, Contact contact) {
        // Sending is offered only for a ChatGroup icon set whose status is not 2; this item
        // ignores offline mode.
        sendMessagePopupItem.setEnabled(contact.getIconSet() instanceof ChatGroup 
                && contact.getStatus() != 2);
        // Moving needs a connection, a single selection and a non-empty full display name; an
        // entry whose name is empty gets no move, rename or delete, though new contact and new
        // group stay available online.
        moveUpItem.setEnabled(!application.getGlobalPool().isWorkingOffline() 
                && single && (contact.getFullDisplayName().length() > 0));
        moveDownItem.setEnabled(!application.getGlobalPool().isWorkingOffline() 
                && single && (contact.getFullDisplayName().length() > 0));
        newContactPopupItem.setEnabled(!application.getGlobalPool().isWorkingOffline());
        newGroupPopupItem.setEnabled(!application.getGlobalPool().isWorkingOffline());
        renameGroupItem.setEnabled(!application.getGlobalPool().isWorkingOffline() 
                && (contact.getFullDisplayName().length() > 0));
        deleteGroupItem.setEnabled(!application.getGlobalPool().isWorkingOffline() 
                && (contact.getFullDisplayName().length() > 0));
        return contactPopupMenu;
    }
    
    /**
     * Recomputes every main popup state from the selection, then lets each messenger module update
     * its own popup entries, and returns the same popup instance each time.
     */
    JPopupMenu prepareMainPopupMenu(int selectedCount, Contact contact) {
        // isContact needs exactly one selected entry that shows a status; with two selected it is
        // false even if contact is set.
        boolean isContact = selectedCount == 1
          && contact != null && contact.isStatusDisplayed();
        
        openChatItem.setEnabled(isContact
          && contact.getStatus() == 0);
        sendFileItem.setEnabled(isContact && contact.getIconSet().supportsFileTransfer()
          && contact.getStatus() == 0);
        startMediaItem.setEnabled(isContact && contact.getIconSet().supportsVoice()
          && contact.getStatus() == 0 && application.isMediaAvailable());
        // && binds tighter than ||, so this reads as count > 1, or no single contact, or a single
        // ChatGroup contact whose status is not 2; for example one selected contact of another
        // icon set gives false, while an empty selection gives true.
        sendMessageItem.setEnabled(
            selectedCount > 1 || !isContact ||  isContact
                && contact.getIconSet() instanceof ChatGroup
                && contact.getStatus() != 2);
        // The call submenu needs a single contact with detail entries; it ignores online state and
        // offline mode.
        callItem.setEnabled(isContact && contact.hasDetailEntries);
        
        newContactItem.setEnabled(!application.getGlobalPool().isWorkingOffline());
        removeContactItem.setEnabled(!application.getGlobalPool().isWorkingOffline() && isContact);
        renameContactItem.setEnabled(!application.getGlobalPool().isWorkingOffline() && isContact);
        historyItem.setEnabled(!application.getGlobalPool().isWorkingOffline() && isContact);
        // Because canChangeVisibility already requires isContact, the two visibility items end up
        // enabled only for a single selected contact whose icon set supports presence, and only
        // while not working offline.
        boolean canChangeVisibility = isContact && contact.getIconSet().supportsPresence();
        becomeVisibleItem.setEnabled(!application.getGlobalPool().isWorkingOffline() && canChangeVisibility
          && (selectedCount > 1 || isContact));
        becomeInvisibleItem.setEnabled(!application.getGlobalPool().isWorkingOffline() && canChangeVisibility
            && (selectedCount > 1 || isContact));
        accessRightsItem.setEnabled(!application.getGlobalPool().isWorkingOffline() && isContact
            && contact.getIconSet() instanceof ChatGroup);
        // With the contact module inactive the address book item is detached from the privacy
        // submenu; nothing in this class adds it back, even if the module turns active later.
        if (!application.isModuleActive(ApplicationInterface.ModuleType.CONTACT)) {
            privacyMenu.remove(sendAddressBookItem);
        } else {
            sendAddressBookItem.setEnabled(!application.getGlobalPool().isWorkingOffline() && isContact
                && contact.getIconSet() instanceof ChatGroup
                && contact.getStatus() != 2);
        }
        // A line is looked up only for a single contact; otherwise it stays null, which the two
        // broadcast items below test.
        GroupMessageTask line = null;
        if (isContact) {
            line = controller.findLine(contact.getUserId());
        }

        // Receiving a broadcast needs a current line, a status 0 contact that has audio or video,
        // and no line found for that contact; the attendee list instead needs a found line whose
        // index is 1.
        receiveBroadcastItem.setEnabled(controller.getCurrentLine() != null && isContact
          && contact.getStatus() == 0
          && contact.hasAudioOrVideo() && (line == null));
        attendeeListItem.setEnabled(controller.getCurrentLine() != null && isContact
          && contact.getStatus() == 0
          && line != null && line.index == 1);
        // New groups need sortMode 0, the mode updateSortMenuSelection maps to the Groups radio
        // item at index 0.
        newGroupItem.setEnabled(!application.getGlobalPool().isWorkingOffline()
          && controller.sortSettings.sortMode == 0);
        
        // Module data covers every selected contact, not only a single one; an empty selection
        // yields an empty array that each module still receives.
        Contact contacts[] = controller.getSelectedContacts();
        UserInfoData data[] = new UserInfoData[contacts.length];
        for (int i = 0; i < contacts.length; i++) {
            data[i] = contacts[i].toUserInfoData();
        }
        ModuleUILinkInterface mi[] = application.getModuleUILinks(
          ApplicationInterface.ModuleType.MESSENGER);
        for (int i = 0; i < mi.length; i++) {
            mi[i].updateModuleUILinkItems(ModuleUILinkInterface.ItemType.POPUPMENU,
              mainPopupMenu, application.getGlobalPool().getUserIDCode(), data);
        }

        return mainPopupMenu;
    }
    
    /**
     * Builds a fresh item list for one contact, deciding availability at build time by leaving
     * items out rather than disabling them, so the list reflects the contact's state at the moment
     * of the call.
     */
    List createContactMenuItems(Contact contact) {
        Contact actionContacts[] = new Contact[1];
        actionContacts[0] = contact;
        // The one-element array binds every action of this list to this contact instead of to the
        // current selection.
        ContactMenuHandler handler = new ContactMenuHandler(controller, application, actionContacts);
        
        ArrayList c = new ArrayList();
        c.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Send_Message", "Send_Message...",
            "SendMessageAction", handler, true, false, false), true));
        // Online means the status is shown and equals 0; chat, file, the separator and media items
        // appear only then.
        boolean online = contact.isStatusDisplayed()
                && contact.getStatus() == 0;
        if (online) {
            c.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
                "Open_Chat_Line...", "Open_Chat_Line...",
                "NewChatLineAction", handler)));
            c.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
                "Send_File_or_Photo...", "SendFileAction",
                handler)));
            // The separator sits inside the online branch, so for an offline contact the e-mail
            // submenu directly follows send message.
            c.add(new MenuSeparator());
            if (application.isMediaAvailable()) {
                c.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
                    "Start_an_Audio_or_Video_Conversation...",
                    "StartMediaAction", handler)));
            }
        }
        // This local shadows the emailItem field, so each list gets its own submenu listened to by
        // the per-contact handler.
        SubMenu emailItem = new SubMenu("Resources/Messenger/LocaleInfo",
          "Write_an_e-mail", "EMailAction", false);
        emailItem.addMenuListener(handler);
        c.add(emailItem);
        if (contact.hasDetailEntries) {
            SubMenu callItem = new SubMenu("Resources/Messenger/LocaleInfo",
              "Call_Contact", "CallToAction", false);
            callItem.addMenuListener(handler);
            c.add(callItem);
        }
        // While working offline the list ends with the e-mail or call submenu, without the access
        // rights item or its separator.
        if (!application.getGlobalPool().isWorkingOffline()) {
            c.add(new MenuSeparator());
            c.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
                "Edit/View_Access_Rights...", "EditAccessRightsAction", handler)));
        }
        
        return c;
    }
    
    /**
     * Creates every item and the three popups, then assembles them; the prepare methods, getters
     * and createMainMenuItems depend on these fields being set.
     */
    void createComponents() {
        mainPopupMenu = new ContextMenu();
        profilePopupMenu = new ContextMenu();
        contactPopupMenu = new ContextMenu();
        sendMessageItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Send_Message", "Send_Message...",
            "SendMessageAction", actionListener, true, false, false), true);
        openChatItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Open_Chat_Line...", "Open_Chat_Line...",
            "NewChatLineAction", actionListener));
        sendFileItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Send_File_or_Photo...", "SendFileAction",
            actionListener));
        startMediaItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Start_an_Audio_or_Video_Conversation...",
            "StartMediaAction", actionListener));
        emailItem = new SubMenu("Resources/Messenger/LocaleInfo",
          "Write_an_e-mail", "EMailAction", false);
        callItem = new SubMenu("Resources/Messenger/LocaleInfo",
          "Call_Contact", "CallToAction", false);
        // Contact management, history, broadcast, refresh, sort, display name and profile items
        // send their actions to the controller, not to the shared handler.
        newContactItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "New_Contact...", "NewMessengerContactAction", controller));
        removeContactItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Remove_Contact...", "RemoveMessengerContactAction",
            controller));
        renameContactItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Rename_Contact...", "RenameMessengerContactAction",
            controller));
        historyItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "View_Message_History...", "HistoryAction",
            controller));
        receiveBroadcastItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Receive_Broadcast", "ReceiveBroadcastAction",
            controller));
        attendeeListItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Request_Broadcast_Attendee_List", "AttendeeListAction",
            controller));
        newGroupItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "New_Group...", "NewGroupAction", groupActions));
        // Unlike the other items, refresh draws its text from the MainPackage resource path.
        refreshItem = new MenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo",
            "Refresh/Reconnect", "RefreshAction",
            controller));
        privacyMenu = new SubMenu("Resources/Messenger/LocaleInfo",
          "Privacy_Settings", null, false);
        becomeVisibleItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Be_Visible_To_User(s)", "BeVisibleAction", accessActions));
        becomeInvisibleItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Be_Invisible_To_User(s)", "BeInvisibleAction", accessActions));
        accessRightsItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Edit/View_Access_Rights...", "EditAccessRightsAction", accessActions));
        sendAddressBookItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Send_Address_Book_Contact...", "SendAddressBookAction", accessActions));
        // A Swing component can sit in only one container, so the group-entry and profile popups
        // get their own new contact, new group, send message, sort and refresh items instead of
        // sharing those of the main popup.
        newContactPopupItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "New_Contact...", "NewMessengerContactAction", controller));           
        sendMessagePopupItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Send_Message", "Send_Message...",
            "SendMessageAction", actionListener, true, false, false), true);
        newGroupPopupItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "New_Group...", "NewGroupAction", groupActions));
        renameGroupItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Rename_Group...", "EditGroupAction", groupActions));
        deleteGroupItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Delete_Group...", "DeleteGroupAction", groupActions));
        moveUpItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Move_Group_Up", "MoveUpGroupAction", groupActions));
        moveDownItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Move_Group_Down", "MoveDownGroupAction", groupActions));
        sortByMenuPopup = new SubMenu("Resources/Messenger/LocaleInfo",
          "Sort_Contacts_By", null, false);
        groupsSortItemPopup = new RadioMenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Groups", "SortByAction1", controller));
        onlineSortItemPopup = new RadioMenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Online_/_Offline", "SortByAction2", controller));
        setupProfilesItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo", 
            "Setup_Instant_Messenger_and_Email_Accounts...",
          "SetupProfilesAction", controller));
        changeHandleItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Change_Handle_and_Public_Profile...",
            "ChangeHandleAction", controller));
        newContactProfileItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "New_Contact...", "NewMessengerContactAction", controller));
        newGroupProfileItem = new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "New_Group...", "NewGroupAction", groupActions));
        // Created with a null action target, unlike its neighbours.
        applyStatusItem = new CheckMenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Apply_Status_to_All_Profiles", "ApplyToAllAction", null));
        showPicturesItem = new CheckMenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "ShowPicturesInList", "ShowPictureAction", controller));

        sortByMenu = new SubMenu("Resources/Messenger/LocaleInfo",
          "Sort_Contacts_By", null, false);
        groupsSortItem = new RadioMenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Groups", "SortByAction1", controller));
        onlineSortItem = new RadioMenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Online_/_Offline", "SortByAction2", controller));
        refreshProfileItem = new MenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo",
            "Refresh/Reconnect", "RefreshAction",
            controller));
        
        displayNameMenu = new SubMenu("Resources/Messenger/LocaleInfo",
          "DisplayNameType", null, false);

        displayNameUserHandleItem = new RadioMenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Display_Name-User_Handle", "DisplayNameTypeAction1", controller));
        displayNameItem = new RadioMenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Display_Name", "DisplayNameTypeAction2", controller));
        
        // The main popup's order is not read by position in this class; addModuleMenuItems later
        // appends module components after refresh, at the end.
        mainPopupMenu.add(openChatItem);
        mainPopupMenu.add(sendMessageItem);
        mainPopupMenu.add(sendFileItem);
        mainPopupMenu.add(startMediaItem);
        mainPopupMenu.add(emailItem);
        mainPopupMenu.add(callItem);
        mainPopupMenu.add(new MenuSeparator());
        mainPopupMenu.add(newContactItem);
        mainPopupMenu.add(renameContactItem);
        mainPopupMenu.add(removeContactItem);
        // The submenu is added first and filled just below; index 0 must stay the user-handle item
        // and index 1 the display-name item for updateDisplayNameMenu.
        mainPopupMenu.add(displayNameMenu);
        
        displayNameMenu.add(displayNameUserHandleItem);
        displayNameMenu.add(displayNameItem);
        
            
        mainPopupMenu.add(new MenuSeparator());
        mainPopupMenu.add(historyItem);
        mainPopupMenu.add(new MenuSeparator());
        mainPopupMenu.add(receiveBroadcastItem);
        mainPopupMenu.add(attendeeListItem);
        mainPopupMenu.add(new MenuSeparator());
        mainPopupMenu.add(newGroupItem);
        
        // Privacy submenu contents; prepareMainPopupMenu may remove sendAddressBookItem from here.
        privacyMenu.add(accessRightsItem);
        privacyMenu.add(new MenuSeparator());
        privacyMenu.add(becomeVisibleItem);
        privacyMenu.add(becomeInvisibleItem);
        privacyMenu.add(new MenuSeparator());
        privacyMenu.add(sendAddressBookItem);
        mainPopupMenu.add(privacyMenu);
        
        mainPopupMenu.add(new MenuSeparator());
        mainPopupMenu.add(refreshItem);
        
        // Profile popup; its sort submenu and items are separate instances from the group-entry
        // popup's.
        profilePopupMenu.add(setupProfilesItem);
        profilePopupMenu.add(new MenuSeparator());
        profilePopupMenu.add(changeHandleItem);
        profilePopupMenu.add(new MenuSeparator());
        profilePopupMenu.add(newContactProfileItem);
        profilePopupMenu.add(newGroupProfileItem);
        profilePopupMenu.add(new MenuSeparator());
        profilePopupMenu.add(applyStatusItem);
        profilePopupMenu.add(showPicturesItem);
 
        sortByMenu.add(groupsSortItem);
        sortByMenu.add(onlineSortItem);
        profilePopupMenu.add(sortByMenu);
        profilePopupMenu.add(refreshProfileItem);
        
        // getContactPopupMenu sets the enabled state of sendMessagePopupItem.
        contactPopupMenu.add(sendMessagePopupItem);
        contactPopupMenu.add(newContactPopupItem);
        contactPopupMenu.add(new MenuSeparator());
        contactPopupMenu.add(newGroupPopupItem);
        contactPopupMenu.add(renameGroupItem);
        contactPopupMenu.add(deleteGroupItem);
        contactPopupMenu.add(new MenuSeparator());
        contactPopupMenu.add(moveUpItem);
        contactPopupMenu.add(moveDownItem);
        contactPopupMenu.add(new MenuSeparator());
        // Added before it is filled; its two radio items follow below.
        contactPopupMenu.add(sortByMenuPopup);
       
        
        // Setup button group
        sortGroupMain = new ButtonGroup();
        // Each sort submenu has its own ButtonGroup, so choosing a mode in one popup does not
        // change the other popup's radio items.
        sortGroupMain.add(groupsSortItem);
        sortGroupMain.add(onlineSortItem);

        sortGroupPopup = new ButtonGroup();
        sortGroupPopup.add(groupsSortItemPopup);
        sortGroupPopup.add(onlineSortItemPopup);
        
        sortByMenuPopup.add(groupsSortItemPopup);
        sortByMenuPopup.add(onlineSortItemPopup);
        
        // Groups the main popup's display-name radio pair; the pair built in createMainMenuItems
        // gets its own group.
        displayNameGroupMain = new ButtonGroup();
        displayNameGroupMain.add(displayNameUserHandleItem);
        displayNameGroupMain.add(displayNameItem);
    }
    
    /**
     * Builds the menu-bar item list and wires listeners on the popup submenus from
     * createComponents; each call adds another set of those listeners, and module items are
     * appended last.
     */
    public List createMainMenuItems() {
        ContactMenuHandler h = actionListener;

        // Add listener when menu is displayed
        sortByMenu.addMenuListener(new MenuSelectionListener(this, MenuType.SORTBYMENU));
        sortByMenuPopup.addMenuListener(new MenuSelectionListener(this, MenuType.SORTBYMENU));
        emailItem.addMenuListener(h);
        callItem.addMenuListener(h);

        
        displayNameMenu.addMenuListener(new MenuSelectionListener(this, MenuType.DISPLAYNAMEMENU));

        // Positions in c: 0 setup, 1 change handle, 3 open chat, 4 send message, 5 send file, 6
        // media, 7 e-mail, 8 call, 10 new contact, 11 rename, 12 remove, 13 display name, 15
        // history, 17 receive broadcast, 18 attendee list, 20 privacy, 21 group, 22 sort;
        // updateMainMenuItems enables items by these positions, so an insertion here shifts them.
        ArrayList c = new ArrayList();        
        c.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Setup_Instant_Messenger_and_Email_Accounts...",
          "SetupProfilesAction", controller)));
        c.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Change_Handle_and_Public_Profile...",
            "ChangeHandleAction", controller)));
        c.add(new MenuSeparator());
        c.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Open_Chat_Line...", "Open_Chat_Line...",
            "NewChatLineAction", actionListener)));
        c.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Send_Message", "Send_Message...",
            "SendMessageAction", actionListener, true, false, false), true));
        c.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Send_File_or_Photo...", "SendFileAction",
            actionListener)));
        c.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Start_an_Audio_or_Video_Conversation...",
            "StartMediaAction", actionListener)));
        SubMenu emailItem = new SubMenu("Resources/Messenger/LocaleInfo",
          "Write_an_e-mail", "EMailAction", false);
        emailItem.addMenuListener(h);
        c.add(emailItem);
        SubMenu callItem = new SubMenu("Resources/Messenger/LocaleInfo",
          "Call_Contact", "CallToAction", false);
        callItem.addMenuListener(h);
        c.add(callItem);
        c.add(new MenuSeparator());
        c.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "New_Contact...", "NewMessengerContactAction", controller)));
        c.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Rename_Contact...", "RenameMessengerContactAction", controller)));
        c.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Remove_Contact...", "RemoveMessengerContactAction", controller)));
        // Local submenu shadowing the field; it gets its own DISPLAYNAMEMENU listener and its
        // radio items further down.
        SubMenu displayNameMenu = new SubMenu("Resources/Messenger/LocaleInfo",
            "DisplayNameType", null, false);
        displayNameMenu.addMenuListener(new MenuSelectionListener(this, MenuType.DISPLAYNAMEMENU));
        c.add(displayNameMenu);
        c.add(new MenuSeparator());
        c.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "View_Message_History...", "HistoryAction", controller)));
        c.add(new MenuSeparator());
        c.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Receive_Broadcast", "ReceiveBroadcastAction", controller)));
        c.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Request_Broadcast_Attendee_List", "AttendeeListAction", controller)));
        c.add(new MenuSeparator());
        // Privacy submenu laid out as 0 access rights, 2 visible, 3 invisible, 5 address book,
        // with separators at 1 and 4; updateGroupMenuState enables by these positions.
        SubMenu otherMenu = new SubMenu("Resources/Messenger/LocaleInfo",
          "Privacy_Settings", null, false);
        otherMenu.addMenuListener(new MenuSelectionListener(this, MenuType.OTHERMENU));
        c.add(otherMenu);
        // Group submenu laid out as 0 new, 1 rename, 2 delete, 4 move up, 5 move down, with a
        // separator at 3; updateContactMenuState enables by these positions.
        SubMenu groupByMenu = new SubMenu("Resources/Messenger/LocaleInfo",
          "Contact_Group", null, false);
        groupByMenu.addMenuListener(new MenuSelectionListener(this, MenuType.GROUPBYMENU));
        c.add(groupByMenu);

        SubMenu sortByMenu = new SubMenu("Resources/Messenger/LocaleInfo",
          "Sort_Contacts_By", null, false);
        sortByMenu.addMenuListener(new MenuSelectionListener(this, MenuType.SORTBYMENU));
        c.add(sortByMenu);
        
        // Privacy settings menu
        otherMenu.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Edit/View_Access_Rights...", "EditAccessRightsAction", accessActions)));
        otherMenu.add(new MenuSeparator());
        otherMenu.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Be_Visible_To_User(s)", "BeVisibleAction", accessActions)));
        otherMenu.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Be_Invisible_To_User(s)", "BeInvisibleAction", accessActions)));
        otherMenu.add(new MenuSeparator());
        otherMenu.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Send_Address_Book_Contact...", "SendAddressBookAction", accessActions)));
        
        // Edit Contact Group menu
        groupByMenu.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "New_Group...", "NewGroupAction", groupActions)));
        groupByMenu.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Rename_Group...", "EditGroupAction", groupActions)));
        groupByMenu.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Delete_Group...", "DeleteGroupAction", groupActions)));
        groupByMenu.add(new MenuSeparator());
        groupByMenu.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Move_Group_Up", "MoveUpGroupAction", groupActions)));
        groupByMenu.add(new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Move_Group_Down", "MoveDownGroupAction", groupActions)));
        
        // Contact Sort menu
        sortGroupMenu = new ButtonGroup();
        
        // Index 0 is Groups and index 1 Online/Offline, the order that sortMode & 1 selects in
        // updateSortMenuSelection.
        RadioMenuItem item = new RadioMenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Groups", "SortByAction1", controller));
        sortGroupMenu.add(item);
        sortByMenu.add(item);
        
        item = new RadioMenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Online_/_Offline", "SortByAction2", controller));
        sortGroupMenu.add(item);
        sortByMenu.add(item);

        // Display Name menu
        displayNameGroupMenu = new ButtonGroup();
        
        // Index 0 is the user-handle form and index 1 the plain display name, matching nameType &
        // 1 in updateDisplayNameMenu.
        item = new RadioMenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Display_Name-User_Handle", "DisplayNameTypeAction1", controller));
        displayNameGroupMenu.add(item);
        displayNameMenu.add(item);
        
        item = new RadioMenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Display_Name", "DisplayNameTypeAction2", controller));
        displayNameGroupMenu.add(item);
        displayNameMenu.add(item);
        
        // Add module specific menuitems to main popup menu
        addModuleMenuItems(c);
        
        return c;
    }
    
    /**
     * Index 0, new group, needs sortMode 0. The other items need a selected group entry with a
     * non-empty full display name (its code). Everything is disabled while working offline.
     */
    void updateContactMenuState(MenuEvent e) {
        Contact contact = controller.getSelectedContact();
        // Status 6 marks a contact group entry
        boolean isContact = (contact != null)
                         && (contact.getStatus() == 6)
                         && (contact.getFullDisplayName().length() > 0);
        // The source must be a JMenu laid out like the group submenu from createMainMenuItems;
        // position 3 is its separator and is skipped.
        Object source = e.getSource();
        JMenu menu = (JMenu)source;
        ((JMenuItem)menu.getMenuComponent(0)).setEnabled(!application.getGlobalPool().isWorkingOffline()
                && (controller.sortSettings.sortMode == 0));
        ((JMenuItem)menu.getMenuComponent(1)).setEnabled(!application.getGlobalPool().isWorkingOffline()
          && isContact);
        ((JMenuItem)menu.getMenuComponent(2)).setEnabled(!application.getGlobalPool().isWorkingOffline()
          && isContact);
        ((JMenuItem)menu.getMenuComponent(4)).setEnabled(!application.getGlobalPool().isWorkingOffline()
          && isContact);
        ((JMenuItem)menu.getMenuComponent(5)).setEnabled(!application.getGlobalPool().isWorkingOffline()
            && isContact);
    }
    
    /**
     * Sets the privacy submenu from createMainMenuItems by position, skipping separators 1 and 4;
     * isContact here needs no single selection, so with two contacts selected and online the
     * visibility items at 2 and 3 are enabled.
     */
    final void updateGroupMenuState(MenuEvent e) {
        int selectedCount = controller.getSelectedCount();
        Contact contact = controller.getSelectedContact();
        boolean isContact = contact != null && contact.isStatusDisplayed();
        Object source = e.getSource();
        JMenu menu = (JMenu)source;
        ((JMenuItem)menu.getMenuComponent(0)).setEnabled(!application.getGlobalPool().isWorkingOffline() 
               && isContact && contact.getIconSet() instanceof ChatGroup);
        ((JMenuItem)menu.getMenuComponent(2)).setEnabled(!application.getGlobalPool().isWorkingOffline() 
               && (selectedCount > 1 || isContact));
        ((JMenuItem)menu.getMenuComponent(3)).setEnabled(!application.getGlobalPool().isWorkingOffline() 
               && (selectedCount > 1 || isContact));
        ((JMenuItem)menu.getMenuComponent(5)).setEnabled(!application.getGlobalPool().isWorkingOffline() 
               && isContact && contact.getIconSet() instanceof ChatGroup
                && contact.getStatus() != 2);
    }
    
    /**
     * Asks each messenger module for menu-bar and popup components, wires them to one shared
     * listener, appends the menu-bar ones to the given list and the popup ones to the main popup.
     */
    private void addModuleMenuItems(ArrayList menuItems) {
        // Add module menuitems to main popup menu
        ModuleUILinkInterface mi[] = application.getModuleUILinks(ApplicationInterface.ModuleType.MESSENGER);
        // With no module links, neither the list nor the popup changes and the menuItems field
        // keeps its previous value.
        if (mi.length == 0) 
            return; 
        
        this.menuItems = menuItems;
        menuItems.add(new MenuSeparator());
        // This separator is queued with the module popup components so it lands between refresh
        // and them in the main popup.
        addedComponents.add(new MenuSeparator());

        // One listener, holding every module link, is attached to each module button of both
        // kinds.
        ModuleActionListener al = new ModuleActionListener(this, mi);
        ModuleActionComponentData[] mcis;
        for (int i = 0; i < mi.length; i++) {
            // Add menuitems to main menu
            mcis = mi[i].getModuleUILinkItems(ModuleUILinkInterface.ItemType.MENU, this.menuItems);
            if (mcis != null) {
                // Add items to menu
                for (int c = 0; c < mcis.length; c++) {
                    if (mcis[c].getComponent() instanceof AbstractButton) {
                        ((AbstractButton)mcis[c].getComponent()).addActionListener(al);
                    }
                    // Only components whose parent is DEFAULT are appended to the list; other
                    // menu-bar components receive the listener but are not placed here.
                    if (mcis[c].getParentID() == ModuleActionComponentsInterface.ParentType.DEFAULT) {
                        menuItems.add(mcis[c].getComponent());
                    }
                }
            }
            
            // Each module receives the main popup as context, and every popup component it returns
            // is queued, whatever its parent.
            mcis = mi[i].getModuleUILinkItems(ModuleUILinkInterface.ItemType.POPUPMENU, mainPopupMenu);
            if (mcis != null) {
                for (int c = 0; c < mcis.length; c++) {
                    if (mcis[c].getComponent() instanceof AbstractButton) {
                        ((AbstractButton)mcis[c].getComponent()).addActionListener(al);
                    }
                    addedComponents.add(mcis[c].getComponent());
                }
            }
            
        }

        // The list is not emptied here; clearAddedComponents removes these components from the
        // popup and clears it.
        for (Iterator it = addedComponents.iterator(); it.hasNext();) {
            mainPopupMenu.add((JComponent)it.next());
        }

    }

    /**
     * Only menu index 0 is handled; the child positions read below match the order of the list
     * built by createMainMenuItems.
     */
    public void updateMainMenuItems(JMenu menu, int menuIndex) {
        if (menuIndex != 0) {
            // Only update Contact menu
            return;
        }
        int selectedCount = controller.getSelectedCount();
        Contact contact = controller.getSelectedContact();
        // Unlike prepareMainPopupMenu, isContact here allows several selected entries, so rename
        // and remove add selectedCount == 1 themselves.
        boolean isContact = contact != null && contact.isStatusDisplayed();

        ((JMenuItem)menu.getMenuComponent(3)).setEnabled(isContact
          && (contact.getStatus() == 0));
        JMenuItem m = (JMenuItem)menu.getMenuComponent(4);

        ((JMenuItem)menu.getMenuComponent(5)).setEnabled(isContact
          && contact.getIconSet().supportsFileTransfer()
          && (contact.getStatus() == 0));
        ((JMenuItem)menu.getMenuComponent(6)).setEnabled(isContact 
          && contact.getIconSet().supportsVoice()
          && (contact.getStatus() == 0)
          && application.isMediaAvailable());
        ((JMenu)menu.getMenuComponent(8)).setEnabled(isContact
          && contact.hasDetailEntries);

        ((JMenuItem)menu.getMenuComponent(10)).setEnabled(
          !application.getGlobalPool().isWorkingOffline());
        ((JMenuItem)menu.getMenuComponent(11)).setEnabled(
          !application.getGlobalPool().isWorkingOffline()
          && (selectedCount == 1) && isContact);
        ((JMenuItem)menu.getMenuComponent(12)).setEnabled(
          !application.getGlobalPool().isWorkingOffline()
          && (selectedCount == 1) && isContact);

        ((JMenuItem)menu.getMenuComponent(15)).setEnabled(
          !application.getGlobalPool().isWorkingOffline() && isContact);

        // As in the popup, the line is looked up only when a contact shows a status; the broadcast
        // items at 17 and 18 depend on whether one is found.
        GroupMessageTask line = null;
        if (isContact) {
            line = controller.findLine(contact.getUserId());
        }


        ((JMenuItem)menu.getMenuComponent(17)).setEnabled(
                controller.getCurrentLine() != null 
                 && isContact && contact.getStatus() == 0
                 && contact.hasAudioOrVideo() 
          && (line == null));
        ((JMenuItem)menu.getMenuComponent(18)).setEnabled(
                controller.getCurrentLine() != null 
                && isContact && contact.getStatus() == 0
                && line != null && line.index == 1);


        // Modules update their menu-bar items against the list saved by addModuleMenuItems, which
        // is null if no module link existed when that list was built.
        Contact contacts[] = controller.getSelectedContacts();
        UserInfoData data[] = new UserInfoData[contacts.length];
        for (int i = 0; i < contacts.length; i++) {
            data[i] = contacts[i].toUserInfoData();
        }
        ModuleUILinkInterface mi[] = application.getModuleUILinks(
          ApplicationInterface.ModuleType.MESSENGER);
        for (int i = 0; i < mi.length; i++) {
            mi[i].updateModuleUILinkItems(ModuleUILinkInterface.ItemType.MENU,
              menuItems, application.getGlobalPool().getUserIDCode(), data);
        }
    }    
    /**
     * Enables the display-name pair only when the selected contact has a non-empty nickname, and
     * selects the item for its name type, falling back to the plain display name otherwise.
     */
    final void updateDisplayNameMenu(MenuEvent e) {
        boolean enabled = false;
        Contact contact = controller.getSelectedContact();
        if (contact != null) {
            if ((contact.getNickname() != null) && (contact.getNickname().length() > 0)) {
                enabled = true;
            }
            // Select current type
            RadioMenuItem item = (RadioMenuItem)((JMenu)e.getSource()).getMenuComponent(contact.getNameType() & 1);
            if (!item.isSelected()) {
                item.setSelected(true);
            }
        }
        // With no contact or an empty nickname, index 1 is selected; the ButtonGroup then clears
        // index 0 even if it was just chosen above.
        if (!enabled) {
            // Select display name
            RadioMenuItem item = (RadioMenuItem)((JMenu)e.getSource()).getMenuComponent(1);
            item.setSelected(true);
        }
        ((JMenu)e.getSource()).getMenuComponent(0).setEnabled(enabled);
        ((JMenu)e.getSource()).getMenuComponent(1).setEnabled(enabled);
    }
    
    /**
     * sortMode & 1 picks the radio item by position, so sortMode 0 selects Groups and sortMode 3
     * selects Online/Offline; the ButtonGroup clears the other item.
     */
    final void updateSortMenuSelection(MenuEvent e) {
        RadioMenuItem item = (RadioMenuItem)((JMenu)e.getSource()).getMenuComponent(controller.sortSettings.sortMode & 1);
        if (!item.isSelected()) {
            item.setSelected(true);
        }
    }
        
}

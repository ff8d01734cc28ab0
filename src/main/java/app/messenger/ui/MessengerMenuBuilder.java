/*
 * Builds the messenger module's menu bar entries, context menus, toolbar buttons, search row and
 * filter button strip, and keeps their enabled and selected states in step with the
 * MessageController. The host asks for menu and toolbar components by loading phase. A non-PHASE2
 * call to setupMainMenuItems creates the popups and the shared actions, and a PHASE2 call appends
 * items offered by INBOX module links to the menus built earlier. One set of ActionFactory
 * actions, created once by initActions, backs the message menu, the popups and the toolbar, so
 * updateEnabledState and updateToolbarState decide from the selection what can be used. Filter
 * buttons and the Other view menu write controller.filterMode and call applyFilter, and
 * syncFilterSelection maps the mode back onto the buttons. refreshUI updates the detached popups
 * and empties the filter strip, which run later rebuilds on the event thread.
 */
package app.messenger.ui;

import com.uvc.ClientSession;
import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.data.CategoryData.ViewType;
import com.uvc.data.ModuleActionComponentData;
import com.uvc.module.ModuleActionComponentsInterface;
import com.uvc.module.ModuleActionComponentsInterface.LoadingPhase;
import com.uvc.module.ModuleActionComponentsInterface.ParentType;
import com.uvc.module.ModuleUILinkInterface;
import com.uvc.module.ModuleUILinkInterface.ItemType;
import com.uvc.swingext.ButtonStripHandlerInterface;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.gui.ActionFactory;
import com.uvc.widgets.ActionMenu;
import com.uvc.widgets.AdvancedSearchButton;
import com.uvc.widgets.AdvancedSearchItem;
import com.uvc.widgets.BottomStripPanel;
import com.uvc.ui.CategoryTable;
import com.uvc.ui.CheckMenuItem;
import com.uvc.gui.ContextMenu;
import com.uvc.ui.CustomPanel;
import com.uvc.gui.DialogUtils;
import com.uvc.ui.MenuItem;
import com.uvc.ui.MenuSeparator;
import com.uvc.ui.RadioMenuItem;
import com.uvc.widgets.SearchFieldBox;
import com.uvc.widgets.SyncToolbarAction;
import com.uvc.ui.ToolBarSpacer;
import com.uvc.widgets.ToolbarButton;
import com.uvc.widgets.ToolbarItem;
import com.uvc.ui.WarningLabel;
import com.uvc.widgets.filtermenu.OtherFilterAction;
import client.core.GlobalPool;
import shared.CategoryMenuAction;
import rules.FilterRule;
import app.sendrecv.AccountSettingsAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.text.JTextComponent;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * Acts as the module's component provider, as the listener for every filter strip button and
 * Other-menu choice, and as the Runnable that refreshUI queues to rebuild the strip.
 */
class MessengerMenuBuilder implements ModuleActionComponentsInterface, ActionListener,
		Runnable
{
    /**
     * Target of most actions built here, and the source of the selection, permission checks and
     * view modes that the update methods read.
     */
    MessageController controller;
    /**
     * Host session that supplies the INBOX module UI links used in buildInboxItems, showItemPopup
     * and the Message menu update.
     */
    private ClientSession moduleHost;
    /**
     * Account whose offline and local-caching flags gate history, filter creation and the download
     * entries, and whose user ID code is passed to module links.
     */
    GlobalPool account;
    private ActionMenu messageMenu;
    private ActionMenu headersMenu;
    private ActionMenu sortByMenu;
    private ActionMenu viewTypeMenu;
    private ActionMenu downloadMenu;
    private ActionMenu messageBodyMenu;
    private ActionMenu detailPaneMenu;
    private MenuItem downloadInFolderItem;
    CheckMenuItem rightLocationButton;
    CheckMenuItem bottomLocationButton;
    private CheckMenuItem searchBarToggle;
    CheckMenuItem detailPaneToggle;
    RadioMenuItem showHtmlItem;
    RadioMenuItem showPlainItem;
    CheckMenuItem showAllHeadersItem;
    private ToolbarItem sendReceiveButton;
    private ToolbarItem replyButton;
    private ToolbarItem replyAllButton;
    private ToolbarItem forwardButton;
    private ToolbarItem moveButton;
    private ToolbarItem printButton;
    private ToolbarItem deleteButton;
    private ToolbarItem followUpButton;
    private SyncToolbarAction syncToolbarButton;
    /**
     * Drop-down menu of the Send/Recv toolbar button; it is created empty, SyncMenuListener is
     * registered for its popup events, and refreshUI updates its UI.
     */
    ContextMenu sendReceiveMenu;
    CategoryMenuAction categoryButton;
    /**
     * Toolbar toggle whose selected state the View menu's Search Bar check item copies each time
     * the View menu is updated.
     */
    AdvancedSearchItem advancedSearchButton;
    /**
     * Holds the filter buttons, either directly or inside the handler's own container; refreshUI
     * empties it and run refills it.
     */
    private CustomPanel bottomStrip;
    /**
     * Filter strip buttons, recreated on each setupFilterStrip call; actionPerformed tells them
     * apart by identity, and syncFilterSelection selects one according to controller.filterMode.
     */
    AbstractButton filterAllExcludeJunkItem;
    AbstractButton filterAllItem;
    AbstractButton filterUnreadItem;
    AbstractButton filterFlaggedItem;
    AbstractButton filterOtherItem;
    /**
     * refreshUI assigns the result of rebuild to this field, so the field is the place to read the
     * current search box from.
     */
    SearchFieldBox searchFieldBox;
    CustomPanel searchPanel;
    /**
     * Warning strip at the line start of searchPanel; it starts hidden.
     */
    CustomPanel fullTextWarningPanel;
    ContextMenu searchScopeMenu;
    private WarningLabel fullTextWarningLabel;
    /**
     * Previous and next actions are created by setupSearchPanel, not by initActions, so
     * updateToolbarState needs that method to have run first.
     */
    private ActionFactory previousAction;
    private ActionFactory nextAction;
    /**
     * Created anew by each initPopupActions call: the message list popup, the folder popup shown
     * by showFolderPopup, and a popup holding only the category list editor.
     */
    private ContextMenu mainMenuPopup;
    private ContextMenu folderPopup;
    private ContextMenu messagePopup;
    private ActionFactory replyAction;
    private ActionFactory replyAllAction;
    private ActionFactory replyTemplateAction;
    private ActionFactory resendAction;
    private ActionFactory forwardAction;
    private ActionFactory forwardAttachmentAction;
    private ActionFactory saveAsAction;
    private ActionFactory openAction;
    private ActionFactory deleteAction;
    private ActionFactory moveAction;
    private ActionFactory copyAction;
    private ActionFactory followUpAction;
    private ActionFactory categoryAction;
    private ActionFactory markReadAction;
    private ActionFactory markUnreadAction;
    private ActionFactory markJunkAction;
    private ActionFactory markNotJunkAction;
    private ActionFactory historyAction;
    private ActionFactory printAction;
    private ActionFactory createFilterAction;
    MenuItem newFolderItem;
    MenuItem editFolderItem;
    MenuItem deleteFolderItem;
    private MenuItem editFolderListItem;
    private MenuItem refreshItem;
    private MenuItem editCategoryListItem;
    MenuItem newSearchFolderItem;
    private MenuItem customizeViewsItem;
    MenuItem emptyTrashItem;
    MenuItem hideFromPanelItem;
    /**
     * Module popup components gathered by buildInboxItems; as a field it keeps everything
     * collected across calls, and the whole list is appended to mainMenuPopup at the end of each
     * call.
     */
    private ArrayList popupComponents= new ArrayList();
    /**
     * Listener for the Show Send and Receive Results Window item, built from the controller in the
     * constructor.
     */
    AccountSettingsAction syncWindowListener;
    CategoryTable userCombo;

	/**
	 * Stores the collaborators only; menus, popups and toolbar parts stay null until the setup
	 * methods run, which is why refreshUI and applyOrientation check each one for null.
	 */
	MessengerMenuBuilder(MessageController controller, ClientSession moduleHost, GlobalPool account)
	{
        this.controller= controller;
        this.moduleHost= moduleHost;
        this.account= account;
        this.syncWindowListener= new AccountSettingsAction(controller);
	}

    void resetState()
    {
    }

    /** The combo of the users whose folders can be shown, above the list. */
    void setUserCombo(CategoryTable combo)
    {
        this.userCombo= combo;
    }

    /**
     * Brings the popups and the search and filter controls in line after a UI change. Popup menus
     * are not inside a window while hidden, so a tree update of the window does not reach them,
     * and each is updated here directly.
     */
    public void refreshUI()
    {
        if (this.mainMenuPopup != null)
        {
            SwingUtilities.updateComponentTreeUI(this.mainMenuPopup);
        }
        if (this.folderPopup != null)
        {
            SwingUtilities.updateComponentTreeUI(this.folderPopup);
        }
        if (this.messagePopup != null)
        {
            SwingUtilities.updateComponentTreeUI(this.messagePopup);
        }
        if (this.searchScopeMenu != null)
        {
            SwingUtilities.updateComponentTreeUI(this.searchScopeMenu);
        }
        // rebuild returns the box to use from now on, so the field is reassigned with it.
        if (this.searchFieldBox != null)
        {
            this.searchFieldBox= this.searchFieldBox.rebuild(this.controller);
        }
        if (this.sendReceiveMenu != null)
        {
            this.sendReceiveMenu.updateUI();
        }
        // The strip is emptied now and refilled by run once the event queue reaches it, so the new
        // buttons are made after the rest of this update has finished.
        if (this.bottomStrip != null)
        {
            this.bottomStrip.removeAll();
            SwingUtilities.invokeLater(this);
        }
    }

    /**
     * Needs searchPanel to have a parent, as setupSearchPanel arranges; that parent only supplies
     * the orientation that decides the button order.
     */
    public void run()
    {
    	// rebuilds the filter buttons after refreshUI cleared the strip
        setupFilterStrip((Container)this.searchPanel
            .getParent());
        // Revalidate so the layout picks up the buttons added into the emptied strip.
        this.bottomStrip.revalidate();
    }

    /**
     * Mirrors the three popups and the previous/next arrows for the given orientation.
     */
    public void applyOrientation(ComponentOrientation newOrientation)
    {
        if (this.mainMenuPopup != null)
        {
            this.mainMenuPopup.applyComponentOrientation(newOrientation);
        }
        if (this.folderPopup != null)
        {
            this.folderPopup
                .applyComponentOrientation(newOrientation);
        }
        if (this.messagePopup != null)
        {
            this.messagePopup
                .applyComponentOrientation(newOrientation);
        }
        // previousAction and nextAction are made together in setupSearchPanel, so one null check
        // covers both.
        if (this.previousAction != null)
        {
            // Icons swap so the arrows follow reading direction: in right-to-left, Previous shows
            // the Next icon and Next shows the Previous icon, while the actions themselves stay
            // the same.
            if (newOrientation.isLeftToRight())
            {
                this.previousAction.setIconName("Previous");
                this.nextAction.setIconName("Next");
            }
            else
            {
                this.previousAction.setIconName("Next");
                this.nextAction.setIconName("Previous");
            }
        }
    }

    /**
     * depending on the number of selected items, disable or enable menu and toolbar
     * items
     */
    void updateEnabledState(MessageData selectedItem, int itemCount)
    {
        // selectedItem stands for the whole selection and itemCount is its size. partialMode only
        // matters for printing, which is disabled for a message the controller reports as partial.
        boolean partialMode= selectedItem != null && controller.isPartial(selectedItem);
        // Open, Save As and Copy need only some item; the reply, forward and resend family also
        // needs exactly one item plus the controller's permission check for that item.
        this.openAction.setEnabled(selectedItem != null);
        this.saveAsAction.setEnabled(selectedItem != null);
        this.forwardAction
            .setEnabled(itemCount == 1 && selectedItem != null && controller
                .canForward(selectedItem));
        this.forwardAttachmentAction
            .setEnabled(itemCount == 1 && selectedItem != null && controller
                .canForward(selectedItem));
        this.deleteAction
            .setEnabled(selectedItem != null && controller.canModify(selectedItem));
        this.replyAction
            .setEnabled(itemCount == 1 && selectedItem != null && controller
                .canReply(selectedItem));
        this.replyAllAction
            .setEnabled(itemCount == 1 && selectedItem != null && controller
                .canReply(selectedItem));
        this.replyTemplateAction
            .setEnabled(itemCount == 1 && selectedItem != null && controller
                .canReply(selectedItem));
        this.resendAction
            .setEnabled(itemCount == 1 && selectedItem != null && controller
                .canResend(selectedItem));
        this.moveAction
            .setEnabled(selectedItem != null && controller.canModify(selectedItem));
        this.copyAction.setEnabled(selectedItem != null);
        this.followUpAction
            .setEnabled(selectedItem != null && controller.canModify(selectedItem));
        this.categoryAction
            .setEnabled(selectedItem != null && controller.canModify(selectedItem));
        // && binds tighter than ||, so any multi-item selection enables Mark as Read and Mark as
        // Unread without further checks; for one unread message the user can modify, Read is
        // enabled and Unread disabled.
        this.markReadAction
            .setEnabled(itemCount > 1 || selectedItem != null && selectedItem
                .isUnread() && controller.canModify(selectedItem));
        this.markUnreadAction
            .setEnabled(itemCount > 1 || selectedItem != null && !selectedItem
                .isUnread() && controller.canModify(selectedItem));
        // For a single message the junk pair differs only on isJunk, so at most one of
        // Mark as Junk and Mark as Not Junk is enabled.
        this.markJunkAction
            .setEnabled(itemCount > 1 || selectedItem != null && selectedItem
                .isJunkDetectionSupported() && selectedItem.isFromOtherUser() && !selectedItem
                .isJunk() && controller.canModify(selectedItem));
        this.markNotJunkAction
            .setEnabled(itemCount > 1 || selectedItem != null && selectedItem
                .isJunkDetectionSupported() && selectedItem.isFromOtherUser() && selectedItem
                .isJunk() && controller.canModify(selectedItem));
        // History and Create Filter need an online account and exactly one item, but do not look
        // at selectedItem at all.
        this.historyAction
            .setEnabled(!this.account.isWorkingOffline() && itemCount == 1);
        this.printAction.setEnabled(selectedItem != null && !partialMode);
        this.createFilterAction
            .setEnabled(!this.account.isWorkingOffline() && itemCount == 1);
    }

    /**
     * Refreshes the actions, then lets each INBOX module link update its own items in
     * mainMenuPopup for the current selection, before the popup opens at p over parent.
     */
    void showItemPopup(Component parent,Point p, MessageData selectedItem, int itemCount)
    {
        updateEnabledState(selectedItem, itemCount);
        MessageData[] selectedMessages= this.controller.getSelectedMessages();
        // An empty link array skips the loop, and the popup shows only the built-in items.
        ModuleUILinkInterface[] mods= this.moduleHost.getModuleUILinks(ModuleType.INBOX);

        for (int i= 0; i < mods.length; i++)
        {
            mods[i].updateModuleUILinkItems(ItemType.POPUPMENU,
            	this.mainMenuPopup, this.account.getUserIDCode(), selectedMessages);
        }

        DialogUtils.showPopup(this.mainMenuPopup, parent, p);
    }

    /**
     * Shows the folder popup where the mouse event happened; no item state is refreshed first.
     */
    void showFolderPopup(MouseEvent e)
    {
        DialogUtils.showPopup(this.folderPopup, e.getComponent(), e.getPoint());
    }

    /**
     * Opens messagePopup only when the event is the platform's popup trigger, which Swing reports
     * on press on some systems and on release on others, so both events should be passed in.
     */
    void handlePopupTrigger(MouseEvent e)
    {
        if (e.isPopupTrigger())
        {
            Point p= e.getPoint();
            DialogUtils.showPopup(this.messagePopup, e.getComponent(), p);
        }
    }

    /**
     * cursorPos is the index of the current row in a list of listSize rows. For example, with 5
     * rows, index 0 disables Previous and index 4 disables Next; with 0 rows, 0 < -1 is false, so
     * both are off.
     */
    void updateToolbarState(int cursorPos, int itemCount, int listSize,MessageData selectedItem)
    {
        boolean partialMode= selectedItem != null && controller.isPartial(selectedItem);
        this.previousAction.setEnabled(cursorPos > 0);
        this.nextAction.setEnabled(cursorPos < listSize - 1);
        // The toolbar buttons follow the same rules as their actions in updateEnabledState.
        this.forwardButton.setEnabled(itemCount == 1 && selectedItem != null && controller
                .canForward(selectedItem));
        this.deleteButton.setEnabled(selectedItem != null && controller.canModify(selectedItem));
        this.followUpButton.setEnabled(selectedItem != null && controller.canModify(selectedItem));
        this.categoryButton.setEnabled(selectedItem != null && controller.canModify(selectedItem));
        this.printButton.setEnabled(selectedItem != null && !partialMode);
        this.replyButton.setEnabled(itemCount == 1 && selectedItem != null && controller
                .canReply(selectedItem));
        this.replyAllButton.setEnabled(itemCount == 1 && selectedItem != null && controller
                .canReply(selectedItem));
        this.moveButton.setEnabled(selectedItem != null && controller.canModify(selectedItem));
    }

    /**
     * Builds the module's menu bar components for the host. The returned list holds
     * ModuleActionComponentData entries that place components under parent menus, while the items
     * of the Message and Download menus are added to those menus directly.
     */
    public List setupMainMenuItems(LoadingPhase phase)
    {
        // PHASE2 only adds module link items and needs messageMenu and mainMenuPopup from an
        // earlier non-PHASE2 call; any other phase rebuilds the whole set.
        if (phase == LoadingPhase.PHASE2)
        {
            return buildInboxItems();
        }

    	// Creates the popups and, through initActions, the shared actions that the Message menu
    	// below reuses.
    	initPopupActions();
        ArrayList menuComponents= new ArrayList();
        this.messageMenu= new ActionMenu("Resources/Messenger/LocaleInfo",
            "Message", "MessageMenuAction", true);
        menuComponents.add(new ModuleActionComponentData(ParentType.MENUBAR,
            -1, this.messageMenu));
        // Only menus given this handler reach the identity checks in the DEFAULT branch of
        // updateUIMainMenu; downloadMenu and detailPaneMenu are not given it.
        this.messageMenu.setUpdateHandler(this);
        // Its enabled state is set from the account in the TOOLS branch of updateUIMainMenu.
        this.downloadMenu= new ActionMenu("Resources/Messenger/LocaleInfo",
            "Download_Messages_for_Offline", "HeadersAction", false);

        this.downloadInFolderItem= new MenuItem(ActionFactory
            .create("Resources/Messenger/LocaleInfo",
                "DownloadIMAPMessagesInFolder", "GetMessageBodyPeriodActionAllIMAP",
                this.controller));
        // The TOOLS entries carry indexes 0, 1 and 2 for the download submenu, the folder download
        // item and a separator, while the other entries carry -1.
        menuComponents.add(new ModuleActionComponentData(ParentType.TOOLS,
            0, this.downloadMenu));
        menuComponents.add(new ModuleActionComponentData(ParentType.TOOLS,
            1, this.downloadInFolderItem));
        menuComponents.add(new ModuleActionComponentData(ParentType.TOOLS,
            2, new MenuSeparator()));
        menuComponents.add(new ModuleActionComponentData(ParentType.TOOLS,
            -1, new MenuSeparator()));

        MenuItem accountSettingsItem= new MenuItem(ActionFactory
            .create("Resources/Messenger/LocaleInfo",
                "AccountSettings", "SetupProfilesAction", this.controller), true);
        menuComponents.add(new ModuleActionComponentData(ParentType.TOOLS,
            -1, accountSettingsItem));

        // The period items and the batch item below each send their own command to the controller,
        // numbered 1 to 5 in menu order.
        MenuItem d1= new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "for_the_Past_1_Month", "GetMessageBodyPeriodAction1", this.controller));
        this.downloadMenu.add(d1);
        MenuItem d3= new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "for_the_Past_3_Months", "GetMessageBodyPeriodAction2", this.controller));
        this.downloadMenu.add(d3);
        MenuItem d6= new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "for_the_Past_6_Months", "GetMessageBodyPeriodAction3", this.controller));
        this.downloadMenu.add(d6);
        MenuItem d12= new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "for_the_Past_1_Year", "GetMessageBodyPeriodAction4", this.controller));
        this.downloadMenu.add(d12);

        this.downloadMenu.add(new MenuSeparator());
        MenuItem dNext= new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
            "Next_500_Messages", "GetMessageBodyPeriodAction5", this.controller));
        this.downloadMenu.add(dNext);
        // Headers entries are added by menuHelper only while listMode is 2, and the View update
        // disables the menu in other modes.
        this.headersMenu= new ActionMenu("Resources/LocaleInfo",
            "Headers", "HeadersAction", false);
        menuComponents.add(new ModuleActionComponentData(ParentType.VIEW,
            -1, this.headersMenu));
        this.headersMenu.setUpdateHandler(this);
        this.sortByMenu= new ActionMenu("Resources/LocaleInfo",
            "Sort_by", "SortByMenuAction", false);
        menuComponents.add(new ModuleActionComponentData(ParentType.VIEW,
            -1, this.sortByMenu));
        this.sortByMenu.setUpdateHandler(this);
        // Starts empty; its three view style items are created the first time the menu is updated.
        this.viewTypeMenu= new ActionMenu("Resources/Messenger/LocaleInfo",
            "MessageListViewStyle", "ViewTypeAction", false);
        menuComponents.add(new ModuleActionComponentData(ParentType.VIEW,
            -1, this.viewTypeMenu));
        this.viewTypeMenu.setUpdateHandler(this);
        menuComponents.add(new ModuleActionComponentData(ParentType.VIEW,
            -1, new MenuSeparator()));
        // Uses syncWindowListener as its listener instead of the controller.
        MenuItem showSyncWindowItem= new MenuItem(ActionFactory
            .create("Resources/Messenger/LocaleInfo",
                "Show_Send_and_Receive_Results_Window", "ShowSyncMessageWindowAction ",
                this.syncWindowListener));
        menuComponents.add(new ModuleActionComponentData(ParentType.VIEW,
            -1, showSyncWindowItem));
        // Checked at start; every View menu update resets it from the detail pane's shown state.
        this.detailPaneToggle=new CheckMenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Show_Detail_Pane", "Show_Detail_Pane", "ShowDetailPaneAction", controller, true, false, false));
        detailPaneToggle.setSelected( true);
        menuComponents.add( new ModuleActionComponentData( ParentType.VIEW, -1, detailPaneToggle));
        this.detailPaneMenu= new ActionMenu( "Resources/MainPackage/LocaleInfo", "Detail_Pane_Location", null, false);
        menuComponents.add( new ModuleActionComponentData( ParentType.VIEW, -1, this.detailPaneMenu));
        // The group keeps at most one of Right and Bottom checked; which one is set from the split
        // orientation on each View menu update.
        ButtonGroup bg= new ButtonGroup();
        rightLocationButton= new CheckMenuItem(ActionFactory.createChoice("Resources/MainPackage/LocaleInfo","Right", "DetailPaneLocationAction",controller));
        detailPaneMenu.add(rightLocationButton);
        bg.add(rightLocationButton);
        bottomLocationButton= new CheckMenuItem(ActionFactory.createChoice("Resources/MainPackage/LocaleInfo","Bottom", "DetailPaneLocationAction",controller));
        detailPaneMenu.add(bottomLocationButton);
        bg.add(bottomLocationButton);

        searchBarToggle= new CheckMenuItem(ActionFactory.create("Resources/LocaleInfo","Search_Bar", "Search_Bar", "FindToggleButtonAction", controller, true, false, false));
        menuComponents.add( new ModuleActionComponentData( ParentType.VIEW, -1, searchBarToggle));
        menuComponents.add(new ModuleActionComponentData( ParentType.VIEW, -1, new MenuSeparator()));
        // The submenu has no command of its own; its three items take their checked state from the
        // controller's html, plain and all-headers modes when it is updated.
        messageBodyMenu= new ActionMenu("Resources/Messenger/LocaleInfo",
            "Message_Body_As", null, false);
        messageBodyMenu.setUpdateHandler(this);
        menuComponents.add(new ModuleActionComponentData(ParentType.VIEW,
            -1, this.messageBodyMenu));
        // HTML and Plain are not put in a ButtonGroup here; the update copies each one's selection
        // from its own controller mode.
        showHtmlItem= new RadioMenuItem(ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "ShowHTML", "ShowAutoAction", controller));
        showPlainItem= new RadioMenuItem(ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "ShowPlain", "ShowPlainAction", controller));
        showAllHeadersItem= new CheckMenuItem(ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "ShowAllHeader", "ShowAllHeadersAction",
            this.controller));
        messageBodyMenu.add(showHtmlItem);
        messageBodyMenu.add(showPlainItem);
        messageBodyMenu.add(showAllHeadersItem);

        menuComponents.add(new ModuleActionComponentData(ParentType.GO,
            -1, new MenuSeparator()));

        MenuItem goPrevItem= new MenuItem(ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Previous_Message", "Previous_Message",
            "PreviousAction", controller));
        // Accelerators are the bare [ and ] keys, with no modifier.
        goPrevItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET,0));
        menuComponents.add(new ModuleActionComponentData(ParentType.GO,
            -1, goPrevItem));

        MenuItem goNextItem= new MenuItem(ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Next_Message", "Next_Message", "NextAction",
            controller));
        goNextItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET,0));
        menuComponents.add(new ModuleActionComponentData(ParentType.GO,
            -1, goNextItem));

        /*
         * Message Menu items
         */

        MenuItem sendReceiveAllItem= new MenuItem(ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Send_and_Receive_All", "Send_and_Receive_All",
            "SyncMessagesAction", this.controller));
        // Send and Receive All heads the Message menu; the Send/Recv toolbar button uses a
        // separate action with the same command.
        this.messageMenu.add(sendReceiveAllItem);
        this.messageMenu.add(new MenuSeparator());

        // Returns at once here, as initPopupActions has already created the actions, but it
        // guarantees them before the items below use them.
        initActions();

        // New Message gets a fresh action that is not kept in a field, so updateEnabledState never
        // disables it.
        MenuItem newItem= new MenuItem(ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "NewMessage", "NewMessage...", "NewAction",
            this.controller, true,false,false), true);
        this.messageMenu.add(newItem);

        MenuItem openItem= new MenuItem(this.openAction, true);
        this.messageMenu.add(openItem);

        MenuItem deleteItem= new MenuItem(this.deleteAction, true);
        this.messageMenu.add(deleteItem);

        MenuItem saveAsItem= new MenuItem(this.saveAsAction);
        this.messageMenu.add(saveAsItem);
        // .eml and mbox files in (ImportDialog) and a folder out as mbox (ExportDialog)
        this.messageMenu.add(new MenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Import", "Import...", "ImportAction", this.controller)));
        this.messageMenu.add(new MenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Export", "Export...", "ExportAction", this.controller)));
        this.messageMenu.add(new MenuSeparator());

        MenuItem replyItem= new MenuItem(this.replyAction, true);
        this.messageMenu.add(replyItem);

        MenuItem replyAllItem= new MenuItem(this.replyAllAction, true);
        this.messageMenu.add(replyAllItem);

        MenuItem replyTemplateItem= new MenuItem(this.replyTemplateAction, true);
        this.messageMenu.add(replyTemplateItem);

        MenuItem forwardItem= new MenuItem(this.forwardAction, true);
        this.messageMenu.add(forwardItem);

        MenuItem forwardAttachmentItem= new MenuItem(this.forwardAttachmentAction, true);
        this.messageMenu.add(forwardAttachmentItem);

        MenuItem resendItem= new MenuItem(this.resendAction, true);
        this.messageMenu.add(resendItem);
        this.messageMenu.add(new MenuSeparator());

        // Mark entries share their action objects with mainMenuPopup, so one setEnabled call in
        // updateEnabledState reaches both entries.
        MenuItem markReadItem= new MenuItem(markReadAction);
        this.messageMenu.add(markReadItem);

        MenuItem markUnreadItem= new MenuItem(markUnreadAction);
        this.messageMenu.add(markUnreadItem);

        MenuItem markJunkItem= new MenuItem(this.markJunkAction);
        this.messageMenu.add(markJunkItem);

        MenuItem markNotJunkItem= new MenuItem(this.markNotJunkAction);
        this.messageMenu.add(markNotJunkItem);
        this.messageMenu.add(new MenuSeparator());

        MenuItem moveItem= new MenuItem(this.moveAction, true);
        this.messageMenu.add(moveItem);

        MenuItem copyItem= new MenuItem(copyAction);
        this.messageMenu.add(copyItem);

        MenuItem followUpItem= new MenuItem(this.followUpAction, true);
        this.messageMenu.add(followUpItem);

        MenuItem categoriesItem= new MenuItem(this.categoryAction, true);
        this.messageMenu.add(categoriesItem);
        MenuItem historyItem= new MenuItem(this.historyAction);
        this.messageMenu.add(historyItem);

        MenuItem createFilterItem= new MenuItem(this.createFilterAction);
        this.messageMenu.add(createFilterItem);

        // The Message menu's own items are not in the list, only the top-level entries the host
        // places.
        return menuComponents;
    }

    public void updateUIMainMenu(JMenu menu, ParentType menuType)
    {
        if (menuType == ParentType.VIEW)
        {
            this.headersMenu
                .setEnabled(this.controller.getListMode() == 2);
            // Reads advancedSearchButton, so setupToolbarItems must have run before the View menu
            // is updated.
            this.searchBarToggle.setSelected(this.advancedSearchButton
                .isSelected());
            this.detailPaneToggle.setSelected( this.controller.getDetailPane().isDetailShown());
            // The split orientation picks the check: HORIZONTAL_SPLIT puts the pane at the right,
            // VERTICAL_SPLIT at the bottom.
            this.rightLocationButton.setSelected( this.controller.getDetailPane().getOrientation() == JSplitPane.HORIZONTAL_SPLIT);
            this.bottomLocationButton.setSelected( this.controller.getDetailPane().getOrientation() == JSplitPane.VERTICAL_SPLIT);
        }
        else if (menuType == ParentType.TOOLS)
        {
            // Downloading for offline needs local caching on and the account online; the folder
            // item is shown only when the selected folder is an IMAP folder, and hidden when no
            // folder is selected.
            this.downloadMenu.setEnabled(account.isLocalCachingEnabled() && !account.isWorkingOffline());
            this.downloadInFolderItem.setVisible(this.controller.getSelectedFolderNode() != null
                    && this.controller.getSelectedFolderNode().getFolderData()
                    .isIMAPFolder() && !account.isWorkingOffline());
        }
        else if( menuType != ParentType.DEFAULT)
        {
            // nothing to update for other menu types
        }
        else if (menu == this.headersMenu)
        {
            // Only DEFAULT-type menus reach this point; Headers items are added only in list mode
            // 2, matching the VIEW check that disables the menu otherwise.
            if (this.controller.getListMode() == 2)
            {
                this.controller.menuHelper.addHeaders(this.headersMenu);
            }
        }
        else if (menu == this.sortByMenu)
        {
            // Sort By is refilled by menuHelper on every update.
            this.controller.menuHelper.addSortBy(this.sortByMenu);
        }
        else if (menu == this.messageBodyMenu)
        {
            // Selections are copied from the controller's mode buttons, so the menu shows the mode
            // in force whenever it opens.
            this.showHtmlItem
                .setSelected(this.controller.htmlMode.isSelected());
            this.showPlainItem
                .setSelected(this.controller.plainMode.isSelected());
            this.showAllHeadersItem
                .setSelected(this.controller.allHeadersMode.isSelected());
        }
        else if (menu == this.viewTypeMenu)
        {
            // Items are made once, while the menu is still empty; later updates only reset which
            // one is selected.
            if (this.viewTypeMenu.getMenuComponentCount() == 0)
            {
                RadioMenuItem item;
                // Item positions 0, 1 and 2 match viewStyle values 0, 1 and 2 (automatic,
                // multiline, one line); a viewStyle outside 0 to 2 leaves none selected.
                item= new RadioMenuItem(ActionFactory.create(
                    "Resources/Messenger/LocaleInfo", "AutomaticView",
                    "ViewTypeAction0", this.controller));
                this.viewTypeMenu.add(item);
                item= new RadioMenuItem(ActionFactory.create(
                    "Resources/Messenger/LocaleInfo", "MultilineView",
                    "ViewTypeAction1", this.controller));
                this.viewTypeMenu.add(item);
                item= new RadioMenuItem(ActionFactory.create(
                    "Resources/Messenger/LocaleInfo", "OnelineView",
                    "ViewTypeAction2", this.controller));
                this.viewTypeMenu.add(item);
            }
            ((RadioMenuItem)this.viewTypeMenu.getMenuComponent(0))
                .setSelected(this.controller.viewStyle == 0);
            ((RadioMenuItem)this.viewTypeMenu.getMenuComponent(1))
                .setSelected(this.controller.viewStyle == 1);
            ((RadioMenuItem)this.viewTypeMenu.getMenuComponent(2))
                .setSelected(this.controller.viewStyle == 2);
        }
        else
        {
            // Any other DEFAULT menu, the Message menu included, takes the first selected message
            // as representative and the count as itemCount; no selection gives null and 0, which
            // disables every action updateEnabledState sets.
            MessageData[] messages=this.controller.getSelectedMessages();
            int n=messages.length;
            MessageData message=null;
            if( n>0)
            {
            	message= messages[0];
            }
            updateEnabledState(message, n);

            messages= this.controller.getSelectedMessages();
            // Module links then update their own Message menu items for the same selection.
            ModuleUILinkInterface[] mods= this.moduleHost.getModuleUILinks(ModuleType.INBOX);
            for (int i= 0; i < mods.length; i++)
            {
                mods[i].updateModuleUILinkItems(ItemType.MENU,
                    this.messageMenu, this.account.getUserIDCode(), messages);
            }
        }
    }

    /**
     * Adds PHASE2 items offered by INBOX module links. Menu items whose parent is DEFAULT go
     * straight into messageMenu and the others are returned for the host to place; popup items go
     * into mainMenuPopup.
     */
    private List buildInboxItems()
    {
        ModuleUILinkInterface[] mods= null;
        ArrayList menuComponents= new ArrayList();
        mods= this.moduleHost.getModuleUILinks(ModuleType.INBOX);
        // Without module links nothing changes, not even the separators.
        if (mods.length == 0)
        {
            return menuComponents;
        }

        
        this.messageMenu.add(new MenuSeparator());
        this.mainMenuPopup.add(new MenuSeparator());
        // One listener, built with all links, is attached to every button the links supply, menu
        // and popup alike.
        ModuleLinkActionListener listener= new ModuleLinkActionListener(this, mods);
        for (int i= 0; i < mods.length; i++)
        {
            // A link may return null for either item type, which is skipped.
            ModuleActionComponentData[] menuItems= mods[i].getModuleUILinkItems(
                ItemType.MENU, this.messageMenu);
            if (menuItems != null)
            {
                for (int m= 0; m < menuItems.length; m++)
                {
                    if (menuItems[m].getComponent() instanceof AbstractButton)
                    {
                        ((AbstractButton)menuItems[m].getComponent())
                            .addActionListener(listener);
                    }
                    if (menuItems[m].getParentID() == ParentType.DEFAULT)
                    {
                        this.messageMenu
                            .add((Component)menuItems[m].getComponent());
                    }
                    else
                    {
                        menuComponents.add(menuItems[m]);
                    }
                }
            }

            ModuleActionComponentData[] popupItems= mods[i].getModuleUILinkItems(
                ItemType.POPUPMENU, this.mainMenuPopup);
            if (popupItems != null)
            {
                for (int m= 0; m < popupItems.length; m++)
                {
                    if (popupItems[m].getComponent() instanceof AbstractButton)
                    {
                        ((AbstractButton)popupItems[m].getComponent())
                            .addActionListener(listener);
                    }
                    // Components that are not buttons are collected too, only without the
                    // listener.
                    this.popupComponents.add(popupItems[m].getComponent());
                }
            }
        }
        // Components are added after the separator in the order collected, link by link.
        Iterator iter= this.popupComponents.iterator();
        while (iter.hasNext())
        {
            this.mainMenuPopup.add((JComponent)iter.next());
        }

        return menuComponents;
    }

    /**
     * Creates the shared message actions once. openAction is the first one assigned, so a non-null
     * value means the set was already created and later calls return at once; the menus, popups
     * and toolbar therefore hold the same instances, and updateEnabledState reaches every entry
     * that uses them.
     */
    private void initActions()
    {
        if (this.openAction != null)
        {
            return;
        }
        this.openAction= ActionFactory.create(
            "Resources/MainPackage/LocaleInfo", "Open", "Open...", "EditAction", this.controller);
        this.deleteAction= ActionFactory.create(
            "Resources/MainPackage/LocaleInfo", "Delete", "Delete...", "DeleteAction",
            this.controller);
        this.saveAsAction= ActionFactory.create(
            "Resources/MainPackage/LocaleInfo", "Save_as...", "Save_as...", "SaveAsAction",
            this.controller, false,false,false);
        this.replyAction= ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Reply", "Reply...", "ReplyAction",
            this.controller, true,false,false);
        this.replyAllAction= ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Reply_All", "Reply_All...", "ReplyAllAction",
            this.controller, true,false,false);
        this.replyTemplateAction= ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Reply_with_Template", "Reply_with_Template",
            "ReplyTemplateAction", this.controller);
        this.resendAction= ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Resend", "Resend", "ResendAction", this.controller);
        this.forwardAction= ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Forward", "Forward...", "ForwardAction",
            this.controller, true,false,false);
        this.forwardAttachmentAction= ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Forward_as_Attachment",
            "ForwardAsAttachmentAction", this.controller);
        this.markReadAction= ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Mark_as_Read", "Mark_as_Read", "MarkReadAction",
            this.controller, true,false,false);
        this.markUnreadAction= ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Mark_as_Unread", "Mark_as_Unread", "MarkUnreadAction",
            this.controller, true,false,false);
        this.markJunkAction= ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Mark_as_Junk", "Mark_as_Junk", "MarkJunkAction",
            this.controller, true,false,false);
        this.markNotJunkAction= ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Mark_as_Not_Junk", "MarkNotJunkAction",
            this.controller);
        this.historyAction= ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "View_Message_History...", "HistoryAction",
            this.controller);
        this.moveAction= ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Move_to_Folder", "Move_Message...", "MoveAction",
            this.controller, true,false,false);
        this.copyAction= ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Copy_Message...", "Copy_Message...", "CopyAction",
            this.controller, true,false,false);
        this.followUpAction= ActionFactory.create(
            "Resources/LocaleInfo", "Follow_Up", "Follow_Up...", "FollowUpAction",
            this.controller, true,false,false);
        this.categoryAction= ActionFactory.create(
            "Resources/MainPackage/LocaleInfo", "Categories", "Categories...",
            "CategoryAction", this.controller, true,false,false);
        this.printAction= ActionFactory.create(
            "Resources/MainPackage/LocaleInfo", "Print", "Print...", "PrintAction",
            this.controller);
        this.createFilterAction= ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Create_Filter_from_Message...",
            "Create_Filter_from_Message...", "CreateFilterFromEmailAction", this.controller);
    }

    /**
     * Appends a separator and the reply, forward, follow-up, category, print and view-source
     * entries to a popup owned by the caller; all but view source use shared actions, so their
     * state follows updateEnabledState.
     */
    void populatePopup(JPopupMenu popup)
    {
        // Makes sure the actions exist even if no menu setup has run yet.
        initActions();
        popup.add(new MenuSeparator());

        MenuItem replyItem= new MenuItem(replyAction, true);
        popup.add(replyItem);

        MenuItem replyAllItem= new MenuItem(replyAllAction, true);
        popup.add(replyAllItem);

        MenuItem replyTemplateItem= new MenuItem(replyTemplateAction, true);
        popup.add(replyTemplateItem);

        MenuItem forwardItem= new MenuItem(forwardAction, true);
        popup.add(forwardItem);

        MenuItem forwardAttachmentItem= new MenuItem(forwardAttachmentAction, true);
        popup.add(forwardAttachmentItem);

        MenuItem resendItem= new MenuItem(resendAction, true);
        popup.add(resendItem);

        popup.add(new MenuSeparator());
        MenuItem followUpItem= new MenuItem(followUpAction, true);
        popup.add(followUpItem);

        MenuItem categoriesItem= new MenuItem(categoryAction, true);
        popup.add(categoriesItem);

        MenuItem printItem= new MenuItem(printAction, true);
        popup.add(printItem);

        popup.add(new MenuSeparator());

        // View source gets a new action on each call, which no update method enables or disables.
        MenuItem sourceItem= new MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo", "View_Source",
                "ViewDetailsAction", controller), true);
        popup.add(sourceItem);
    }

    /**
     * Before the popup of the message text invoker shows: its items act on the shown message, as
     * on itemCount selected items.
     */
    void setInvoker(JTextComponent invoker, int itemCount)
    {
        // Items act on the message on display, not the list selection; with none on display
        // itemCount is forced to 0, so 3 selected and nothing shown gives updateEnabledState(null,
        // 0), which disables every action it sets.
        MessageData shown= controller.currentMessage;
        updateEnabledState(shown, shown != null ? itemCount : 0);
    }

    /**
     * Builds fresh mainMenuPopup, folderPopup and messagePopup and fills them; each non-PHASE2
     * setupMainMenuItems call runs it, so an earlier set of popups is replaced, not added to.
     */
    private void initPopupActions()
    {
    	this.mainMenuPopup = new ContextMenu();
    	this.folderPopup = new ContextMenu();
        this.messagePopup = new ContextMenu();
        
        // messagePopup holds only this category list editor item.
        this.editCategoryListItem = new MenuItem(ActionFactory.create(
                "Resources/LocaleInfo", "Edit_Category_List", "Edit_Category_List",
                "EditMenuAction", this.controller), true);
        this.messagePopup.add(this.editCategoryListItem);

        // Needed here because the popup entries below use the shared actions.
        initActions();

        MenuItem openItem = new MenuItem(this.openAction, true);
        this.mainMenuPopup.add(openItem);

        MenuItem deleteItem = new MenuItem(this.deleteAction, true);
        this.mainMenuPopup.add(deleteItem);

        MenuItem saveAsItem = new MenuItem(this.saveAsAction);
        this.mainMenuPopup.add(saveAsItem);

        this.mainMenuPopup.add(new MenuSeparator());
   
        MenuItem replyItem = new MenuItem(this.replyAction, true);
        this.mainMenuPopup.add(replyItem);

        MenuItem replyAllItem = new MenuItem(this.replyAllAction, true);
        this.mainMenuPopup.add(replyAllItem);

        MenuItem replyTemplateItem = new MenuItem(this.replyTemplateAction, true);
        this.mainMenuPopup.add(replyTemplateItem);

        MenuItem forwardItem = new MenuItem(this.forwardAction, true);
        this.mainMenuPopup.add(forwardItem);

        MenuItem forwardAttachmentItem = new MenuItem(this.forwardAttachmentAction, true);
        this.mainMenuPopup.add(forwardAttachmentItem);

        MenuItem resendItem = new MenuItem(this.resendAction, true);
        this.mainMenuPopup.add(resendItem);

        this.mainMenuPopup.add(new MenuSeparator());
        MenuItem markReadItem= new MenuItem(markReadAction);
        this.mainMenuPopup.add(markReadItem);

        MenuItem markUnreadItem= new MenuItem(markUnreadAction);
        this.mainMenuPopup.add(markUnreadItem);

        MenuItem markJunkItem= new MenuItem(this.markJunkAction);
        this.mainMenuPopup.add(markJunkItem);

        MenuItem markNotJunkItem= new MenuItem(this.markNotJunkAction);
        this.mainMenuPopup.add(markNotJunkItem);

        // message history
        this.mainMenuPopup.add(new MenuSeparator());
        MenuItem historyItem = new MenuItem(this.historyAction);
        this.mainMenuPopup.add(historyItem);

        MenuItem moveItem = new MenuItem(this.moveAction, true);
        this.mainMenuPopup.add(moveItem);

        MenuItem copyItem= new MenuItem(this.copyAction);
        this.mainMenuPopup.add(copyItem);

        MenuItem followUpItem = new MenuItem(this.followUpAction, true);
        this.mainMenuPopup.add(followUpItem);

        MenuItem categoriesItem = new MenuItem(this.categoryAction, true);
        this.mainMenuPopup.add(categoriesItem);

        MenuItem printItem= new MenuItem(this.printAction, true);
        this.mainMenuPopup.add(printItem);

        // newFolderItem, newSearchFolderItem, editFolderItem, deleteFolderItem, emptyTrashItem and
        // hideFromPanelItem are package-visible fields, so their state can be changed from outside
        // this class.
        this.newFolderItem = new MenuItem(ActionFactory.create(
                "Resources/Messenger/LocaleInfo", "New_Inbox_Folder...", "NewFolderAction",
                this.controller));
        this.newSearchFolderItem = new MenuItem(ActionFactory.create(
            "Resources/LocaleInfo", "New_Search_Folder", "NewSearchFolderAction", this.controller),
            true);
        this.editFolderItem = new MenuItem(ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Edit_Inbox_Folder...", "EditFolderAction",
            this.controller));
        this.deleteFolderItem = new MenuItem(ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Delete_Inbox_Folder...", "DeleteFolderAction",
            this.controller));
        this.emptyTrashItem = new MenuItem(ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Empty_Trash...", "DeleteAllAction",
            this.controller));
        this.hideFromPanelItem = new MenuItem(ActionFactory.create(
            "Resources/LocaleInfo", "HideFromMiniView", "HideFromPanelAction",
            this.controller));
        this.editFolderListItem = new MenuItem(ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Edit_Folder_List",
            "EditGroupAction", this.controller), true);
        this.customizeViewsItem = new MenuItem(ActionFactory.create(
            "Resources/LocaleInfo", "Customize_Views...", "EditSearchFoldersViewsAction",
            this.controller));
        this.refreshItem = new MenuItem(ActionFactory.create(
            "Resources/MainPackage/LocaleInfo", "Refresh", "RefreshAction", this.controller));

        // Order: folder commands, then list and view editing, then Refresh, split by separators.
        this.folderPopup.add(newFolderItem);
        this.folderPopup.add(newSearchFolderItem);
        this.folderPopup.add(editFolderItem);
        this.folderPopup.add(deleteFolderItem);
        this.folderPopup.add(emptyTrashItem);
        this.folderPopup.add(hideFromPanelItem);
        this.folderPopup.add(new MenuSeparator());
        this.folderPopup.add(editFolderListItem);
        this.folderPopup.add(customizeViewsItem);
        this.folderPopup.add(new MenuSeparator());
        this.folderPopup.add(refreshItem);
     }

    /**
     * Only PHASE1 yields toolbar items; other phases get null rather than an empty list.
     */
    public List setupToolbarItems(LoadingPhase phase)
    {
        if (phase != LoadingPhase.PHASE1)
        {
            return null;
        }
        ArrayList toolbarItems= new ArrayList();
        // The actions must exist before the buttons bind to them; this call creates them if
        // setupMainMenuItems has not.
        initActions();
        // First button: a fresh New Message action (NewAction command) with the Messenger/New
        // icon.
        this.sendReceiveButton= new ToolbarButton();
        this.sendReceiveButton.setAction(ActionFactory
            .create("Resources/Messenger/LocaleInfo", "NewMessage",
                "NewMessage...", "NewAction", this.controller, true, false, false));
        this.sendReceiveButton.setIconName("Messenger/New");
        toolbarItems.add(new ModuleActionComponentData(
            ParentType.MAIN_TOOLBAR,
            -1, this.sendReceiveButton));
        this.replyButton= new ToolbarButton();
        this.replyButton.setAction(this.replyAction);
        this.replyButton.setIconName("Messenger/Reply");
        toolbarItems.add(new ModuleActionComponentData(
            ParentType.MAIN_TOOLBAR,
            -1, this.replyButton));
        this.replyAllButton= new ToolbarButton();
        this.replyAllButton.setAction(this.replyAllAction);
        this.replyAllButton.setIconName("Messenger/ReplyAll");
        toolbarItems.add(new ModuleActionComponentData(
            ParentType.MAIN_TOOLBAR,
            -1, this.replyAllButton));
        this.forwardButton= new ToolbarButton();
        this.forwardButton.setAction(this.forwardAction);
        this.forwardButton.setIconName("Messenger/Forward");
        toolbarItems.add(new ModuleActionComponentData(
            ParentType.MAIN_TOOLBAR,
            -1, this.forwardButton));
        this.moveButton= new ToolbarButton();
        this.moveButton.setAction(moveAction);
        this.moveButton.setIconName("Messenger/MoveToFolder");
        toolbarItems.add(new ModuleActionComponentData(
            ParentType.MAIN_TOOLBAR,
            -1, this.moveButton));
        toolbarItems.add(new ModuleActionComponentData(
            ParentType.MAIN_TOOLBAR,
            -1, new ToolBarSpacer()));
        this.sendReceiveMenu= new ContextMenu();
        this.sendReceiveMenu.addPopupMenuListener(new SyncMenuListener(this));
        ActionFactory syncAction= ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Send_and_Receive_All", "Send_and_Receive_All",
            "SyncMessagesAction", this.controller);
        syncAction.setIconName("Messenger/EmailSync");
        // The sync button wraps its own sync action with the Messenger/EmailSync icon and opens
        // sendReceiveMenu as its drop-down.
        this.syncToolbarButton= new SyncToolbarAction(syncAction);
        // The overrideActionText client property carries the fixed label Send/Recv for this
        // button.
        this.syncToolbarButton.putClientProperty("overrideActionText", "Send/Recv");
        this.syncToolbarButton.setDropDownMenu(this.sendReceiveMenu);
        toolbarItems.add(new ModuleActionComponentData(
            ParentType.MAIN_TOOLBAR,
            -1, this.syncToolbarButton));
        toolbarItems.add(new ModuleActionComponentData(
            ParentType.MAIN_TOOLBAR,
            -1, new ToolBarSpacer()));
        this.printButton= new ToolbarButton();
        this.printButton.putClientProperty("hideActionText", Boolean.TRUE);
        this.printButton.setAction(printAction);
        this.printButton.setIconName("Messenger/Print");
        // The mnemonic comes from the PrintAction resource entry.
        this.printButton.setMnemonic(LocaleUtils.getMnemonic("PrintAction",".MNEMONIC"));
        toolbarItems.add(new ModuleActionComponentData(
            ParentType.MAIN_TOOLBAR,
            -1, this.printButton));
        this.deleteButton= new ToolbarButton();
        this.deleteButton.putClientProperty("hideActionText", Boolean.TRUE);
        this.deleteButton.setAction(deleteAction);
        this.deleteButton.setIconName("Messenger/Delete");
        toolbarItems.add(new ModuleActionComponentData(
            ParentType.MAIN_TOOLBAR,
            -1, this.deleteButton));
        toolbarItems.add(new ModuleActionComponentData(
            ParentType.MAIN_TOOLBAR,
            -1, new ToolBarSpacer()));
        // CategoryMenuAction wraps the shared categoryAction together with the host for INBOX
        // categories; updateToolbarState enables it by the same rule as the category action.
        this.categoryButton= new CategoryMenuAction(categoryAction,
            "CategoryTypeAction", this.controller, this.moduleHost, ViewType.INBOX);
        toolbarItems.add(new ModuleActionComponentData(
            ParentType.MAIN_TOOLBAR,
            -1, this.categoryButton));
        this.followUpButton= new ToolbarButton();
        this.followUpButton.putClientProperty("hideActionText", Boolean.TRUE);
        this.followUpButton.setAction(followUpAction);
        this.followUpButton.setIconName("Messenger/FollowUp");
        toolbarItems.add(new ModuleActionComponentData(
            ParentType.MAIN_TOOLBAR,
            -1, this.followUpButton));
        toolbarItems.add(new ModuleActionComponentData(
            ParentType.MAIN_TOOLBAR,
            -1, new ToolBarSpacer()));
        // Its action has no command and no listener; SelectionToggleListener is registered for its
        // item events, and updateUIMainMenu copies its state into the Search Bar item.
        this.advancedSearchButton= new AdvancedSearchButton();
        this.advancedSearchButton.setAction(ActionFactory
            .create("Resources/MainPackage/LocaleInfo",
                "Advanced_Search", null, null));
        this.advancedSearchButton.setIconName("Messenger/Find");
        // it starts as the search bar is (shown)
        this.advancedSearchButton.setSelected(this.controller.filterVisible);
        this.advancedSearchButton.addItemListener(new SelectionToggleListener(this));
        this.advancedSearchButton.setLocaleToolTip("Resources/MainPackage/LocaleInfo", "Advanced_Search");
        toolbarItems.add(new ModuleActionComponentData(
            ParentType.MAIN_TOOLBAR,
            -1, this.advancedSearchButton));
        return toolbarItems;
    }

    /**
     * Lays out the search row in searchContainer: the search box with its hidden full-text
     * warning, the previous and next buttons, and the filter strip. It also creates previousAction
     * and nextAction, so it must run before updateToolbarState.
     */
    void setupSearchPanel(JPanel searchContainer)
    {
        this.searchPanel= new CustomPanel();
        this.searchPanel.setLayout(new BorderLayout(5, 5));
        searchContainer.add(this.searchPanel);
        searchContainer.add(Box.createHorizontalStrut(10));
        // The scope menu offers this folder or all folders as SearchAction0 and SearchAction1; the
        // two items are not grouped here, and ViewModeMenuListener is registered for its popup
        // events.
        this.searchScopeMenu= new ContextMenu();
        RadioMenuItem searchThisItem= new RadioMenuItem(ActionFactory.create(
            "Resources/LocaleInfo", "SearchThisFolder", "SearchAction0", this.controller));
        this.searchScopeMenu.add(searchThisItem);
        RadioMenuItem searchAllItem= new RadioMenuItem(ActionFactory.create(
            "Resources/LocaleInfo", "SearchAllFolders", "SearchAction1", this.controller));
        this.searchScopeMenu.add(searchAllItem);
        this.searchScopeMenu.addPopupMenuListener(new ViewModeMenuListener(this));
        // The box is created with the scope menu, and refreshUI later replaces it with its
        // rebuild.
        this.searchFieldBox= SearchFieldBox.create(this.controller,this.searchScopeMenu);
        this.searchPanel.add(this.searchFieldBox, BorderLayout.CENTER);
        // Warning panel with a fixed background and a light grey one-pixel border, hidden at
        // start, holding the full-text search incomplete label.
        this.fullTextWarningPanel= new CustomPanel(true);
        this.fullTextWarningPanel.setBackground(new Color(0xFFFFCC));
        this.fullTextWarningPanel.setLayout(new BorderLayout());
        this.fullTextWarningPanel.setBorder(new LineBorder(Color.lightGray,1));
        this.fullTextWarningPanel.setVisible(false);
        this.fullTextWarningLabel= new WarningLabel();
        this.fullTextWarningLabel.setLocaleText("Resources/Messenger/LocaleInfo",
            "FullTextSearchIncompleteWarning");
        this.fullTextWarningLabel.setIcon(new ImageIcon(getClass().getResource("/Icons/Warn16.gif")));
        this.fullTextWarningPanel.add(this.fullTextWarningLabel, BorderLayout.CENTER);
        // BEFORE_LINE_BEGINS follows orientation: left of the box in left-to-right, right of it in
        // right-to-left.
        this.searchPanel.add(this.fullTextWarningPanel, BorderLayout.BEFORE_LINE_BEGINS);
        searchContainer.add(Box.createHorizontalStrut(10));
        this.previousAction= ActionFactory.create(
            "Resources/Messenger/LocaleInfo", "Previous_Message", "Previous_Message",
            "PreviousAction", this.controller);
        this.previousAction.setIconName("Previous");
        // The previous and next buttons are bound to the same actions that updateToolbarState
        // enables and applyOrientation gives swapped icons.
        JButton prevbutt= SwingPluggableExtensions.createButton((Action)null);
        prevbutt.putClientProperty("hideActionText", Boolean.TRUE);
        prevbutt.setAction(this.previousAction);
        searchContainer.add(prevbutt);
        this.nextAction= ActionFactory.create("Resources/Messenger/LocaleInfo", "Next_Message",
            "Next_Message", "NextAction", this.controller);
        this.nextAction.setIconName("Next");
        JButton nextButt= SwingPluggableExtensions.createButton((Action)null);
        nextButt.putClientProperty("hideActionText", Boolean.TRUE);
        nextButt.setAction(this.nextAction);
        searchContainer.add(nextButt);
        // GridBagLayout strip that setupFilterStrip fills.
        this.bottomStrip= new BottomStripPanel();
        this.bottomStrip.setLayout(new GridBagLayout());
        // Inserted at index 2 rather than appended: if searchContainer started empty, that is
        // after searchPanel and the first strut, ahead of the second strut and the arrow buttons.
        searchContainer.add(this.bottomStrip, 2);
        // Filled last, once the strip is in the container.
        setupFilterStrip(searchContainer);
    }

    /**
     * Creates the five filter buttons through the pluggable strip handler, adds them to the strip,
     * then selects the one for the current filterMode. Each button reports to this object through
     * actionPerformed. run calls it again after refreshUI empties the strip.
     */
    private void setupFilterStrip(Container commandPanelParent)
    {
        boolean isLTR= commandPanelParent.getComponentOrientation().isLeftToRight();
        // The handler may supply its own container; if it returns null the buttons go straight
        // into bottomStrip.
        ButtonStripHandlerInterface buttonHandler= SwingPluggableExtensions.getButtonStripHandler();
        JComponent buttonStrip= buttonHandler.createContainer();
        if (buttonStrip == null)
        {
            buttonStrip= this.bottomStrip;
        }
        else
        {
            this.bottomStrip.add(buttonStrip);
        }
        // The two end buttons pass the orientation flag pair in opposite orders, the three middle
        // buttons pass false for both, and the Other button also gets an OtherFilterAction.
        this.filterAllExcludeJunkItem= buttonHandler
            .createButton("Resources/Messenger/LocaleInfo", "ShowAllExcludeJunk", null,
                isLTR, !isLTR, this, true, true);
        this.filterAllItem= buttonHandler.createButton("Resources/Messenger/LocaleInfo",
            "ShowAll", null, false, false, this, true, true);
        this.filterUnreadItem= buttonHandler.createButton("Resources/Messenger/LocaleInfo",
            "ShowUnread", null, false, false, this, true, true);
        this.filterFlaggedItem= buttonHandler.createButton("Resources/Messenger/LocaleInfo",
            "ShowFlagged", null, false, false, this, true, true);
        this.filterOtherItem= buttonHandler
            .createButton("Resources/MainPackage/LocaleInfo", "Other",
                new OtherFilterAction(), !isLTR, isLTR, this,
                true, true);
        // The order is reversed for right-to-left only in a handler-supplied container; added
        // directly to bottomStrip, the buttons keep left-to-right order whatever the orientation.
        if (!isLTR && buttonStrip != this.bottomStrip)
        {
            buttonStrip.add(this.filterOtherItem);
            buttonStrip.add(this.filterFlaggedItem);
            buttonStrip.add(this.filterUnreadItem);
            buttonStrip.add(this.filterAllItem);
            buttonStrip.add(this.filterAllExcludeJunkItem);
        }
        else
        {
            buttonStrip.add(this.filterAllExcludeJunkItem);
            buttonStrip.add(this.filterAllItem);
            buttonStrip.add(this.filterUnreadItem);
            buttonStrip.add(this.filterFlaggedItem);
            buttonStrip.add(this.filterOtherItem);
        }
        // Selection is set after the buttons exist, since any previous ones were replaced.
        syncFilterSelection();
    }

    /**
     * Handles the filter buttons by source and the Other menu choices by action command, then
     * reselects the matching button. Modes set here: 0 all except junk, 1 all, 2 unread, 4
     * flagged, 3 read, 5 junk, and 6 + i for custom view i.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == this.filterAllExcludeJunkItem)
        {
            this.controller.filterMode= 0;
            this.controller.applyFilter((FilterRule)null, false);
        }
        else if (e.getSource() == this.filterAllItem)
        {
            this.controller.filterMode= 1;
            this.controller.applyFilter((FilterRule)null, false);
        }
        else if (e.getSource() == this.filterUnreadItem)
        {
            this.controller.filterMode= 2;
            this.controller.applyFilter((FilterRule)null, false);
        }
        else if (e.getSource() == this.filterFlaggedItem)
        {
            this.controller.filterMode= 4;
            this.controller.applyFilter((FilterRule)null, false);
        }
        else if (e.getSource() == this.filterOtherItem)
        {
            // Other only opens the view menu; filterMode stays unchanged until a choice comes back
            // here.
            showViewMenu();
        }
        else if (e.getActionCommand().startsWith("ShowAction"))
        {
            // For example, ShowActionView2 gives View2 and then 2, so filterMode becomes 8 and
            // filterRules[2] is applied; the index comes from the full filterRules array in
            // showViewMenu, so hidden rules do not shift it.
            String aName= e.getActionCommand().substring("ShowAction".length());
            if (aName.startsWith("View"))
            {
                String viewNumberStr= aName.substring("View".length());
                // custom views follow the six built-in filter modes
                this.controller.filterMode= 6
                    + NumberUtils.parseInt(viewNumberStr, 0);
                this.controller.applyFilter(this.controller.filterRules[this.controller.filterMode
                    - 6], false);
            }
            else if (aName.startsWith("Customize"))
            {
                // Customize calls applyFilter with the flag true and leaves filterMode as it was.
                this.controller.applyFilter((FilterRule)null, true);
            }
            else
            {
                // ShowAction0 (Show Read) sets mode 3, and any other suffix, which from
                // showViewMenu is only ShowAction1 (Junk), sets mode 5.
                if ("0".equals(aName))
                {
                    this.controller.filterMode= 3;
                }
                else
                {
                    this.controller.filterMode= 5;
                }
                this.controller.applyFilter((FilterRule)null, false);
            }
        }
        // Runs for every event; after a click on Other, for instance, it reselects the button for
        // the mode still in force until a menu choice changes it.
        syncFilterSelection();
    }

    /**
     * Maps filterMode to a button: 0, 1, 2 and 4 have their own, while 3, 5, 6 and above, and any
     * other value select Other. For example, mode 8 (custom view 2) selects Other.
     */
    void syncFilterSelection()
    {
        if (this.controller.filterMode == 0)
        {
            this.filterAllExcludeJunkItem.setSelected(true);
        }
        else if (this.controller.filterMode == 1)
        {
            this.filterAllItem.setSelected(true);
        }
        else if (this.controller.filterMode == 2)
        {
            this.filterUnreadItem.setSelected(true);
        }
        else if (this.controller.filterMode == 4)
        {
            this.filterFlaggedItem.setSelected(true);
        }
        else
        {
            this.filterOtherItem.setSelected(true);
        }
    }

    /**
     * Builds a new popup on each call under the Other button: Show Read, Junk, one radio item per
     * visible filter rule, and Customize Views. Each item's selection reflects filterMode, and
     * each choice comes back to actionPerformed.
     */
    void showViewMenu()
    {
        FilterRule[] filters= this.controller.filterRules;
        // A null rule array is treated as empty, which leaves only the fixed items.
        if (filters == null)
        {
            filters= new FilterRule[0];
        }

        ContextMenu filterMenu= new ContextMenu();
        RadioMenuItem readItem= new RadioMenuItem(ActionFactory.createChoice(
            "Resources/Messenger/LocaleInfo", "ShowRead", "ShowAction0", this));
        readItem.setSelected( this.controller.filterMode == 3);
        filterMenu.add(readItem);

        RadioMenuItem junkItem= new RadioMenuItem(ActionFactory.createChoice(
            "Resources/Messenger/LocaleInfo", "Junk", "ShowAction1", this));
        junkItem.setSelected( this.controller.filterMode == 5);
        filterMenu.add(junkItem);
        filterMenu.add(new MenuSeparator());

        boolean needSep= false;
        for (int i= 0; i < filters.length; i++)
        {
            // Hidden rules get no item but keep their index, so ShowActionView followed by i still
            // addresses filterRules[i].
            if (!filters[i].isHidden())
            {
                RadioMenuItem item= new RadioMenuItem();
                item.setActionCommand("ShowActionView" + i);
                item.addActionListener(this);
                item.setText(filters[i].toString());
                // Selected when filterMode is 6 + i; for example, the rule at index 1 is checked
                // in mode 7.
                item.setSelected(this.controller.filterMode == 6
                    + i);
                filterMenu.add(item);
                needSep= true;
            }
        }
        // The separator before Customize appears only when at least one rule was listed.
        if (needSep)
        {
            filterMenu.add(new MenuSeparator());
        }
        RadioMenuItem customizeItem= new RadioMenuItem(ActionFactory.createChoice(
            "Resources/LocaleInfo", "Customize_Views...", "ShowActionCustomize", this));
        filterMenu.add(customizeItem);
        // Opens below the Other button: (0, its height) in the button's coordinates is its
        // bottom-left corner.
        DialogUtils.showPopup( filterMenu, this.filterOtherItem, new Point(0, this.filterOtherItem.getHeight()));
    }

    public void setupQuickLinks(JPanel panel,int phase)
    {
    }
}

/*
 * Shows a user's message or chatline history as a table beside a detail panel, with filter
 * controls above and tag and delete actions. Filter changes go through loadHistory, which queues a
 * HistoryLoadTask; a row selection queues a DetailLoadTask; an accepted delete confirmation queues
 * a DeleteTask. Those tasks read and update this panel's package-private fields, and each call
 * site sets a wait cursor that the task's Swing update clears. Two column headers, one per mode,
 * share the table, and the layout of the header in use is saved on mode changes and on closing.
 */
package app.messenger.ui;

import com.uvc.data.UserInfoData;
import com.uvc.ui.BaseTable;
import com.uvc.ui.ColumnHeader;
import com.uvc.ui.ConfirmListener;
import com.uvc.gui.ContextMenu;
import com.uvc.gui.DialogUtils;
import com.uvc.ui.Dialogs;
import com.uvc.ui.MessageLabel;
import com.uvc.ui.SearchFieldFactory;
import com.uvc.ui.UserComboModel;
import com.uvc.ui.layout.FlowPanelLayout;
import com.uvc.borders.SideBorder;
import com.uvc.module.AbstractDetailPanel;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.UserPreferenceDataInterface.StoreType;
import com.uvc.utils.LocaleUtils;
import com.uvc.ClientSession;
import model.UserPreferences;
import com.uvc.ui.BaseDialog;
import resources.LocaleBundles;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.event.ListSelectionListener;

public class MessageHistoryDialog
    extends AbstractDetailPanel
    implements ConfirmListener, ActionListener, MouseListener,
    ListSelectionListener
{
    /**
     * Mode values match the indexes of the two entries in searchTypeCombo, so the combo's selected
     * index is passed directly as a mode.
     */
    private static final int MODE_MESSAGE = 0;
    private static final int MODE_CHATLINE = 1;
    
    MessageController mainFrame;
    ClientSession appContext;
    GlobalPoolInterface globalPool;
    UserPreferences userSession;
    MessageDetailPanel messagePanel;
    String contactAddress;
    /**
     * Set only during setup; it decides which header is installed first and which delete path
     * DeleteTask takes.
     */
    int historyType = MODE_MESSAGE;
    HistoryTableModel tableModel;
    BaseTable historyTable;
    ColumnHeader messageHeader;
    ColumnHeader chatlineHeader;
    /**
     * Loaded only when no contact address is given; DetailLoadTask looks up recipient names in it.
     */
    UserInfoData[] userList;
    /**
     * Placeholder with user code 0 until a combo item is chosen.
     */
    UserInfoData selectedUser = new UserInfoData(0, 0, "", "", "", "", 0, "", 0, 0);
    /**
     * Guards initialize() so window placement and menu installation happen once, even if it is
     * called again.
     */
    private boolean initialized = false;
    java.util.ResourceBundle strings = LocaleBundles.getBundle("Resources/Messenger/LocaleInfo");

    public MessageHistoryDialog(int filterType, int userCode, String UVAddress,
                                String contactAddress, boolean chatlineMode, MessageController mainFrame, UserPreferences userSession, ClientSession appContext)
    {
        this.appContext = appContext;
        this.mainFrame = mainFrame;
        this.userSession = userSession;
        // The pool is fetched before setUpDialog because setUpDialog may already queue a history
        // load.
        globalPool = appContext.getGlobalPool();

        setUpDialog(filterType, userCode, UVAddress, contactAddress, chatlineMode);
    }

    /**
     * Opens the dialog on message history for one user code, with filter type 0 so the user is
     * matched by code.
     */
    public MessageHistoryDialog(
        int userCode, MessageController mainFrame,
        UserPreferences userSession, ClientSession appContext)
    {
        this.appContext = appContext;
        this.mainFrame = mainFrame;
        this.userSession = userSession;
        globalPool = appContext.getGlobalPool();

        setUpDialog(0, userCode, null, null, false);
    }

    /**
     * Builds and wires the panel in a fixed order. Components are created first because every
     * later step uses their fields, and listeners are installed last so the selections made during
     * setup do not fire actions.
     */
    private void setUpDialog(
        int filterType, int userCode, String UVAddress,
        String contactAddress, boolean chatlineMode)
    {
        this.contactAddress = contactAddress;
        tableModel = new HistoryTableModel(this);
        //1. load all GUI widgets
        createComponents();

        filterPanel.setLayout(new FlowPanelLayout(3, 10, 10));

        messagePanel = new MessageDetailPanel(this, userSession, mainFrame, appContext);
        splitPane.setRightComponent(messagePanel);
        com.uvc.borders.BorderUtils.applyBorder(tableScroll, true, false, true, true, null, 130);
        messagePanel.setBorder(new SideBorder(true, true, true, false, null));

        closeButton.setText
            (LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Close"));

        //2. load default components
        historyTable = new BaseTable();
        delayedWarningLabel.setVisible(false);

        searchTypeCombo.addItem(strings.getString("Message_History")); //$NON-NLS-1$
        searchTypeCombo.addItem(strings.getString("Chatline_History")); //$NON-NLS-1$
        if (chatlineMode) {
            historyType = MODE_CHATLINE;
            searchTypeCombo.setSelectedIndex(1);
        }

        // Without a contact address, the full user list fills the combo and the search-type and
        // user filters stay visible. With an address, these filters are hidden and message history
        // loads at once.
        if (contactAddress == null) {
            userList =
                appContext.getMessengerModule().
                getUserInfoData(MessengerModuleInterface.
                                UserInfoType.ALLLIST);
            userCombo.setModel(new UserComboModel(userList, true));

            //select the combo item matching the requested user
            for (int i = 0; i < userCombo.getItemCount(); i++) {
                UserInfoData user = (UserInfoData) userCombo.getItemAt(i);
                // With filter type 0, a user matches by code; with any filter type, a user also
                // matches when the given address equals theirs. The first match is selected, so
                // with filter type 1 and an address held by item 3, item 3 is chosen.
                if ((filterType == 0 && user.getUserCode() == userCode) ||
                    UVAddress != null && UVAddress.equals(user.getUVAddress())) {
                    selectedUser = user;
                    userCombo.setSelectedIndex(i);
                    break;
                }
            }

            // Loads history for the current combo selections. No listener is installed yet, so the
            // selection above did not already trigger a load.
            resetSearch();
            shareCheckBox.setVisible(false);

        } else {
            searchTypeLabel.setVisible(false);
            searchTypeCombo.setVisible(false);
            fromToLabel.setVisible(false);
            userCombo.setVisible(false);
            delayedWarningLabel.setVisible( searchTypeCombo.getSelectedIndex()==1 );

            loadHistory(true, 0, false, searchField.getText());
        }

        // With automatic column creation off, setting the model keeps the columns defined through
        // the ColumnHeader objects instead of rebuilding them from the model.
        historyTable.setAutoCreateColumnsFromModel(false);
        historyTable.setModel(tableModel);

        // Row height follows the font: a 12-point font gives 20-pixel rows.
        historyTable.setRowHeight
            (historyTable.getFont().getSize() + 8);
        messageHeader = new ColumnHeader(tableModel.columnsFull);
        chatlineHeader = new ColumnHeader(tableModel.columnsShort);
        if (historyType == MODE_MESSAGE) {
            historyTable.setTableHeader(messageHeader);
            // Column 5 of the full column set starts hidden, before the saved layout is applied.
            tableModel.columnsFull[5].visible = false;
            messageHeader.loadState
                (userSession.getUserProperties(StoreType.REMOTESTORE), "MessageHistoryColumns"); //$NON-NLS-1$
            // When the restored layout has no sorted column, column 1 is made visible;
            // HistoryLoadTask repeats this rule when the mode switches.
            if (messageHeader.getSortedColumn() == -1) {
                messageHeader.setColumnVisible(1, true);
            }
        } else {
            historyTable.setTableHeader(chatlineHeader);
            chatlineHeader.loadState
                (userSession.getUserProperties(StoreType.REMOTESTORE), "MessageHistoryColumns2"); //$NON-NLS-1$
            if (chatlineHeader.getSortedColumn() == -1) {
                chatlineHeader.setColumnVisible(1, true);
            }
        }

        tableScroll.setViewportView(historyTable);
        historyTable.getSelectionModel().addListSelectionListener(this);
        historyTable.addMouseListener(this);

        /*3. set component properties*/
        tagAllItem.setText(strings.getString("Tag_All")); //$NON-NLS-1$
        tagSelectedItem.setText(strings.getString("Tag_Selected")); //$NON-NLS-1$
        untagAllItem.setText(strings.getString("Untag_All")); //$NON-NLS-1$
        untagSelectedItem.setText(strings.getString("Untag_Selected")); //$NON-NLS-1$

        /*4. set action commands*/
        tagAllItem.setActionCommand((String) "TagAllAction"); //$NON-NLS-1$
        untagAllItem.setActionCommand((String) "UntagAllAction"); //$NON-NLS-1$
        tagSelectedItem.setActionCommand
            ((String) "TagSelectedAction"); //$NON-NLS-1$
        untagSelectedItem.setActionCommand
            ((String) "UntagSelectedAction"); //$NON-NLS-1$
        deleteAllButton.setActionCommand("DeleteAllAction"); //$NON-NLS-1$
        closeButton.setActionCommand("CloseAction"); //$NON-NLS-1$
        userCombo.setActionCommand("UserComboAction"); //$NON-NLS-1$
        searchTypeCombo.setActionCommand("ActivityTypeAction"); //$NON-NLS-1$
        shareCheckBox.setActionCommand("ShareAction"); //$NON-NLS-1$

        /*5. install listeners*/
        tagAllItem.addActionListener(this);
        untagAllItem.addActionListener(this);
        tagSelectedItem.addActionListener(this);
        untagSelectedItem.addActionListener(this);
        deleteAllButton.addActionListener(this);
        closeButton.addActionListener(this);
        userCombo.addActionListener(this);
        searchTypeCombo.addActionListener(this);
        shareCheckBox.addActionListener(this);

        String headerText = strings.getString("You_can_view_archived_messages_for_this_contact"); //$NON-NLS-1$
        add(new com.uvc.ui.panels.BannerPanel(null, headerText, null), BorderLayout.NORTH);
    }

    /**
     * The first call places the window and, unless the session is sandbox restricted, installs the
     * application menu when the parent is a BaseDialog.
     */
    public void initialize(Window parentWindow, Object params) {
        super.initialize(parentWindow, params);

        if (!initialized) {
            initialized = true;
            parentInterface.setupWindowLocation(true, 0);

            if (!appContext.isSandboxRestricted() &&
                parentInterface instanceof BaseDialog) {
                ((BaseDialog) parentInterface).installMenu
                    (appContext.getMenuBuilder(), false, false);
            }
        }
    }

    public String getTitle() {
        return LocaleUtils.
            getString("Resources/Messenger/LocaleInfo",
              "MessageHistoryDialog.Form.title");
    }

    public void componentShown() {
        messagePanel.componentShown();
    }

    /**
     * The popup menu is never added to this panel, so it gets the orientation explicitly, and both
     * headers are set whichever one the table is using now.
     */
    public void applyComponentOrientation(ComponentOrientation co) {
        super.applyComponentOrientation(co);
        messageHeader.applyComponentOrientation(co);
        chatlineHeader.applyComponentOrientation(co);
        popupMenu.applyComponentOrientation(co);
    }

    private javax.swing.JPopupMenu popupMenu;
    private javax.swing.JMenuItem tagAllItem;
    private javax.swing.JMenuItem tagSelectedItem;
    private javax.swing.JMenuItem untagAllItem;
    private javax.swing.JMenuItem untagSelectedItem;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JButton deleteAllButton;
    private javax.swing.JButton closeButton;
    private javax.swing.JPanel centerPanel;
    private javax.swing.JPanel filterPanel;
    private javax.swing.JLabel searchTypeLabel;
    private javax.swing.JComboBox searchTypeCombo;
    private javax.swing.JLabel fromToLabel;
    private javax.swing.JComboBox userCombo;
    private javax.swing.JTextField searchField;
    private javax.swing.JCheckBox shareCheckBox;
    private javax.swing.JLabel delayedWarningLabel;
    private javax.swing.JPanel tablePanel;
    private javax.swing.JSplitPane splitPane;
    javax.swing.JScrollPane tableScroll;

    /**
     * Creates every widget and lays out the fixed structure: buttons at the bottom, and filters
     * above a split pane of table and detail panel. setUpDialog fills in texts, the detail panel
     * and the table afterwards.
     */
    private void createComponents()
    {
        popupMenu = new ContextMenu();
        tagAllItem = new com.uvc.ui.MenuItem();
        tagSelectedItem = new com.uvc.ui.MenuItem();
        untagAllItem = new com.uvc.ui.MenuItem();
        untagSelectedItem = new com.uvc.ui.MenuItem();
        buttonPanel = new javax.swing.JPanel();
        deleteAllButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();
        centerPanel = new javax.swing.JPanel();
        filterPanel = new javax.swing.JPanel();
        searchTypeLabel = new javax.swing.JLabel();
        searchTypeCombo = new com.uvc.ui.CategoryTable();
        fromToLabel = new javax.swing.JLabel();
        userCombo = new com.uvc.ui.CategoryTable(300);
        searchField = SearchFieldFactory.create(this, null);
        shareCheckBox = new javax.swing.JCheckBox();
        delayedWarningLabel = new MessageLabel(2);
        tablePanel = new javax.swing.JPanel();
        splitPane = new com.uvc.ui.SplitPane(9, false);
        tableScroll = new javax.swing.JScrollPane();

        popupMenu.add(tagAllItem);
        popupMenu.add(tagSelectedItem);
        popupMenu.add(untagAllItem);
        popupMenu.add(untagSelectedItem);

        setLayout(new java.awt.BorderLayout());

        buttonPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        deleteAllButton.setText(strings.getString("Delete_All_Tagged"));//$NON-NLS-1$
        buttonPanel.add(deleteAllButton);

        buttonPanel.add(closeButton);

        add(buttonPanel, java.awt.BorderLayout.SOUTH);

        centerPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 0, 10, 0));
        centerPanel.setLayout(new java.awt.BorderLayout());

        searchTypeLabel.setText(strings.getString("Search_Type:"));//$NON-NLS-1$
        filterPanel.add(searchTypeLabel);

        filterPanel.add(searchTypeCombo);

        fromToLabel.setText(strings.getString("From/To:"));//$NON-NLS-1$
        filterPanel.add(fromToLabel);

        filterPanel.add(userCombo);

        filterPanel.add(searchField);

        shareCheckBox.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Include_shared_folders"));
        filterPanel.add(shareCheckBox);

        centerPanel.add(filterPanel, java.awt.BorderLayout.NORTH);

        delayedWarningLabel.setText(strings.getString("ChatLineHistoryDelayedWarning"));
        centerPanel.add(delayedWarningLabel, java.awt.BorderLayout.SOUTH);

        tablePanel.setLayout(new java.awt.BorderLayout());

        splitPane.setDividerLocation(550);
        // This listener lets the popup open from the scroll pane area outside the rows, with the
        // scroll pane as invoker.
        tableScroll.addMouseListener(new PopupListener(this));
        splitPane.setLeftComponent(tableScroll);

        tablePanel.add(splitPane, java.awt.BorderLayout.CENTER);

        centerPanel.add(tablePanel, java.awt.BorderLayout.CENTER);

        add(centerPanel, java.awt.BorderLayout.CENTER);

    }

    /**
     * dispatches the action commands of the dialog's controls
     */
    public void actionPerformed(final ActionEvent ae)
    {
        // Commands are compared by reference, so each one must be the identical interned string
        // equal to these literals, or its branch is never taken.
        String cmd = ae.getActionCommand();

        if ((Object) cmd == (Object) "QuickFindAction") {
            onQuickFind(ae);
        } else if ((Object) cmd == (Object) "ShareAction") {
            reloadWithShare();
        } else if ((Object) cmd == (Object) "TagAllAction") {
            setAllTagged(true);
        } else if ((Object) cmd == (Object) "UntagAllAction") {
            setAllTagged(false);
        } else if ((Object) cmd == (Object) "TagSelectedAction") {
            setTagged(true);
        } else if ((Object) cmd == (Object) "UntagSelectedAction") {
            setTagged(false);
        } else if ((Object) cmd == (Object) "DeleteAllAction") {
            onDeleteAll(ae);
        } else if ((Object) cmd == (Object) "CloseAction") {
            onClose(ae);
        } else if ((Object) cmd == (Object) "UserComboAction") {
            onUserChanged(ae);
        } else if ((Object) cmd == (Object) "ActivityTypeAction") {
            resetSearch();
        }
    }

    /**
     * Called when the search type changes. It clears the search text, shows the delay warning only
     * for chatline history (index 1) and reloads with shared folders excluded.
     */
    private void resetSearch()
    {
        searchField.setText("");
        delayedWarningLabel.setVisible( searchTypeCombo.getSelectedIndex()==1 );
        loadHistory(true, searchTypeCombo.getSelectedIndex(), false, searchField.getText());
    }

    private void reloadWithShare()
    {
        loadHistory(true, searchTypeCombo.getSelectedIndex(),
                    shareCheckBox.isSelected(), searchField.getText());
    }

    /**
     * The first argument is handed to HistoryLoadTask as its includeAll flag. When the mode
     * changes, the header of the current mode saves its layout first, so the layout is kept before
     * HistoryLoadTask swaps headers.
     */
    private void loadHistory(
        final boolean clearTable, final int newMode,
        final boolean includeShared, final String searchText)
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        if (newMode != historyType) {
            //remember new column state before changing mode
            if ( historyType==MODE_MESSAGE )
                messageHeader.saveState();
            else
                chatlineHeader.saveState();
        }

        appContext.getThreadPool().invokeInBackground( new HistoryLoadTask
            (this, newMode, clearTable, includeShared, searchText) );
    }

    private void onUserChanged(final ActionEvent ae)
    {
        //check index, return if no user available
        if (userCombo.getSelectedIndex() < 0)
            return;

        selectedUser = (UserInfoData)userCombo.getSelectedItem();
        loadHistory(true, searchTypeCombo.getSelectedIndex(), false, searchField.getText());
    }

    private void onQuickFind(final ActionEvent ae)
    {
        // The include-all flag is true only for chatline searches, index 1.
        loadHistory(searchTypeCombo.getSelectedIndex()==1, searchTypeCombo.getSelectedIndex(),
                    shareCheckBox.isSelected(), searchField.getText());
    }

    /**
     * Changes only the rows selected in the table: message rows use their selected flag and
     * chatline rows their tagged flag. The data-changed event makes the table redraw the new
     * values.
     */
    private void setTagged(boolean tagValue)
    {
        Boolean tagObj = tagValue ? Boolean.TRUE : Boolean.FALSE;
        int selectedRows[] = historyTable.getSelectedRows();

        for (int i = 0; i < selectedRows.length; i++) {
            Object row = tableModel.rowAt(selectedRows[i]);

            if (row instanceof MessageHistoryRow)
                ((MessageHistoryRow)row).selected = tagObj;
            else
                ((ChatlineRow)row).tagged = tagObj;
        }

        tableModel.fireTableDataChanged();
    }

    /**
     * Works like setTagged, but for every row the table holds.
     */
    private void setAllTagged(boolean tagValue)
    {
        Boolean tagObj = tagValue ? Boolean.TRUE : Boolean.FALSE;

        for (int i = 0; i < historyTable.getRowCount(); i++) {
            Object row = tableModel.rowAt(i);

            if (row instanceof MessageHistoryRow)
                ((MessageHistoryRow)row).selected = tagObj;
            else
                ((ChatlineRow)row).tagged = tagObj;
        }

        tableModel.fireTableDataChanged();
    }

    /**
     * Called on both press and release because the platform decides which of them is the popup
     * trigger; other events are ignored.
     */
    private void showPopup(MouseEvent mouseevt, Component component)
    {
        if (!mouseevt.isPopupTrigger())
            return;

        Point button = mouseevt.getPoint();
        DialogUtils.showPopup(popupMenu, component, button);
    }

    private void onClose(final ActionEvent ae)
    {
        closeDialog(false);
    } //end onClose

    private void onDeleteAll(final ActionEvent ae)
    {
        // This panel is passed as the confirm listener, so the answer arrives in onStateChanged.
        Dialogs.showConfirm(
            this,
            strings.getString("Are_you_sure_you_want_to_delete_tagged_items_?"), //$NON-NLS-1$
            LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"),
            0, 3,
            0, this, true);
    }

    /**
     * With a parent interface, the parent closes. Without one, the panel runs its own closing step
     * and hides its window only if that step agrees, which componentClosing always does.
     */
    void closeDialog(boolean withFocus)
    {
        if (parentInterface!=null)
            parentInterface.doClose(withFocus);
        else
        if (componentClosing(withFocus)) {
            //hide the window
            Dialogs.getWindow(this).setVisible(false);
        }
    }

    public boolean doOk(boolean mouse)
        { return true; }

    /**
     * Saves the column layout of the current history type so that header finds it on its next
     * loadState. It never vetoes closing.
     */
    public boolean componentClosing(boolean mouse)
    {
        if (messagePanel!=null)
            messagePanel.componentClosing(false);

        if (historyType  == MODE_MESSAGE)
            messageHeader.saveState();
        else
            chatlineHeader.saveState();

        return true;
    }

    /**
     * Selects the specified row number and scrolls it into view,
     * if the row number is within range
     *
     */
    private void selectRow(int rowNum)
    {
        if (rowNum>=0 && rowNum<historyTable.getRowCount()) {
            historyTable.setRowSelectionInterval(rowNum,rowNum);
            Rectangle rect = historyTable.getCellRect(rowNum,0,false);

            if (rect != null)
                historyTable.scrollRectToVisible(rect);
        }
    }

    void selectPreviousRow()
    {
        // With no selection, getSelectedRow returns -1, so this asks for row -2 and selectRow
        // ignores it; selectNextRow in the same case asks for row 0 and selects the first row.
        selectRow( historyTable.getSelectedRow() - 1 );
    }

    void selectNextRow()
    {
        selectRow( historyTable.getSelectedRow() + 1 );
    }

    private void showDetail(Object selectedItem)
    {
        // Details load only while the detail panel is on screen; otherwise a selection does
        // nothing.
        if (messagePanel!=null && messagePanel.isShowing()) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            appContext.getThreadPool().invokeInBackground( new DetailLoadTask(this, selectedItem) );
        }
    }

    public void valueChanged(javax.swing.event.ListSelectionEvent e)
    {
        //ignore if event is adjusting
        if (e.getValueIsAdjusting())
            return;

        // Skipping adjusting events above avoids a detail load for every intermediate row during a
        // drag selection.
        int row = historyTable.getSelectedRow();

        if (row==-1) return;

        Object myRow = tableModel.rowAt(row);
        // Chatline details also need the GOLD1 check in the user session to pass; when it fails,
        // nothing is loaded.
        if (myRow instanceof ChatlineRow
            && !userSession.isGoldUser("GOLD1", true, null, Dialogs.getWindow(this)))
            return;

        showDetail(myRow);
    } //end valueChanged

    //delete the tagged items once the confirmation is accepted
    public void onStateChanged(int oldState, int newState)
    {
        // Only state 0 starts the deletion; DeleteTask closes the dialog when it is done.
        if (newState == 0)
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            appContext.getThreadPool().invokeInBackground( new DeleteTask(this) );
        }
    }

    /**
     * Implementation of MouseListener Interface
     */
    public void mouseClicked(MouseEvent e)
    {
        // A double click opens the selected message for editing; chatline rows and an empty
        // selection are ignored.
        if (e.getClickCount()==2) {
            int row = historyTable.getSelectedRow();
            if (row==-1)
                return;

            Object myRow = tableModel.rowAt(row);
            if ( !(myRow instanceof MessageHistoryRow) )
                return;

            mainFrame.editMessage( ((MessageHistoryRow)myRow).message );
        }
    }

    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    /**
     * Press and release both pass the table as invoker, since these events come from the table.
     */
    public void mousePressed(MouseEvent e) { showPopup(e, historyTable); }
    public void mouseReleased(MouseEvent e) { showPopup(e, historyTable); }

    /**
     * Called by PopupListener for events on the scroll pane rather than on the table.
     */
    void onPressPopup(MouseEvent mouseevt)
        { showPopup(mouseevt, tableScroll); }

    void onReleasePopup(MouseEvent mouseevt)
        { showPopup(mouseevt, tableScroll); }
}

/*
 * Hosts several chat conversations as tabs in one frame. It keeps its own list of owned panels
 * apart from the tabs actually shown, so a conversation whose tab was removed stays owned until
 * disposeConversation drops it. The constructor builds the menus, the toolbar popup and a tabbed
 * pane with close buttons; the first activation then installs the menu bar. Incoming messages pass
 * through receiveMessage, which may remember the conversation in previousTab, swap the window
 * icon, rebuild the title and raise a notification. stateChanged and updateTitle share previousTab
 * so the waiting conversation is named first in the title, and when the last owned conversation is
 * disposed the window hides and disposes itself.
 */
package app.chat;

import app.filters.ui.ChatPreferencePanel;
import app.im.AbstractIMClient;
import app.messenger.AppController;
import app.messenger.Contact;
import app.messenger.NotificationType;

import com.uvc.ClientSession;
import com.uvc.gui.ActionFactory;
import com.uvc.gui.BaseFrame;
import com.uvc.gui.ContextMenu;
import com.uvc.ui.CustomPanel;
import com.uvc.gui.DialogUtils;
import com.uvc.gui.Menu;
import com.uvc.gui.MenuBar;
import com.uvc.ui.MenuItem;
import com.uvc.ui.MenuSeparator;
import com.uvc.gui.controls.EmoticonsButton;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.WindowMenuInterface;
import com.uvc.swingext.AdvancedTabbedPaneInterface;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NetworkUtils;
import com.uvc.utils.SystemUtils;

import client.ui.EmoticonTheme;

import app.filters.ui.MessageOptionsPanel;
import app.filters.ui.MessengerOptionsPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.undo.UndoManager;

/**
 * Chat window, handles multiple conversations in tabs
 *
 * <p>
 * Title: Client
 * </p>
 *
 */
public class ChatWindow extends BaseFrame implements ActionListener,
        ChangeListener {
    /**
     * Client session used for the emoticon theme, desktop extensions (window flashing), the menu
     * builder, preference dialogs and sandbox checks.
     */
    ClientSession app;

    /**
     * Supplies the preference panel, the notification manager and the window registry that is told
     * when this window empties.
     */
    AppController windowManager;

    private MenuBar menuBar;

    /**
     * Popup holding the cut, copy and paste items and the emoticon button. It is returned by
     * getToolBarMenu and refreshed by hand in updateUI and applyComponentOrientation.
     */
    private ContextMenu toolBar;

    /**
     * Package-visible so ChatTabAction can look up the tab to close. Every component in it is cast
     * to ChatLinePanel throughout this class.
     */
    JTabbedPane tabbedPane;

    /**
     * Trailing component of the tab strip. While the window is visible it also listens to the
     * window menu's stay-on-top item.
     */
    private WindowHeaderPanel stayOnTopButton;

    /**
     * Normal window icon, set only by applyProperties from the ChatLineIcon1 property.
     */
    private Image chatLineIcon1Image = null;

    /**
     * Icon shown when a message arrives while the window is inactive. onActivated replaces it with
     * chatLineIcon1Image.
     */
    private Image chatLineIcon2Image = null;

    /**
     * Every panel this window owns, with no duplicates. This can include panels whose tab
     * removeConversation has taken away, so the tabs shown are a subset of this list.
     */
    private ArrayList conversations = new ArrayList();

    /**
     * True until the first activation has run completeInitialization and installed the menu bar.
     */
    private boolean initPending = true;

    /**
     * Mirrors window activation through onActivated and onDeactivated. It decides whether input is
     * focused, whether the icon is swapped and whether a notification is raised.
     */
    private boolean active = false;

    /**
     * Set when a notification arrives while the window is inactive, and cleared by any activation
     * after the first. While it is set, each title change flashes the window again.
     */
    private boolean attentionPending = false;

    /**
     * Last conversation that received a message while it was not the selected tab. It is cleared
     * when that tab is selected or disposed, and by setAllEnabled.
     */
    private ChatLinePanel previousTab = null;

    private Properties properties;

    /**
     * Package-visible for EmoticonActionListener. applyProperties replaces it each time it runs.
     */
    EmoticonsButton emoticonsMenuItem = null;

    EmoticonTheme emoticonTheme;

    /**
     * Non-null only while the window is visible. setVisible creates it on show and releases it on
     * hide.
     */
    WindowMenuInterface windowMenuHandler;

    private JPanel northPanel;

    private MenuItem undoMenuItem;

    private MenuItem redoMenuItem;

    MenuItem inviteMenuItem;

    MenuItem broadcastMenuItem;

    MenuItem sendFileMenuItem;

    Menu fileMenu;

    Menu actionsMenu;

    /**
     * Returned by getCloseAction.
     */
    private FrameActionHandler closeAction = new FrameActionHandler(this,
            new Object());

    /**
     * Create new chat window instance
     *
     * @param parent
     *            parent frame, used for cursor operations
     * @param windowManager
     *            main application window
     * @param application
     *            client session instance
     */
    public ChatWindow(Frame parent, AppController windowManager,
            ClientSession application) {

        frameType = 1;
        // Shows a wait cursor on the parent while the window is built. It is reset further down in
        // this constructor.
        parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Runs before app is assigned, so initLayout must not touch the session. It installs the
        // window listener and the north panel.
        initLayout();

        this.app = application;
        this.windowManager = windowManager;

        this.loadWindowIcons();
        menuBar = new MenuBar();
        toolBar = new ContextMenu();
        // Must follow the assignments of app, menuBar and toolBar, because initMenus checks
        // app.isSandboxRestricted and fills both menus.
        initMenus();
        // The tab strip comes from the pluggable extension: tabs sit at the bottom, can be
        // reordered, and carry a close button that runs ChatTabAction.
        AdvancedTabbedPaneInterface atpi = SwingPluggableExtensions.getAdvancedTabbedPane();
        tabbedPane = atpi.getTabbedPane();
        atpi.setTabPlacement(SwingConstants.BOTTOM);
        atpi.setBoldActiveTab(true);
        atpi.setShowCloseButton(true);
        atpi.setShowCloseButtonOnSelectedTab(true);
        atpi.setRightClickSelect(true);
        atpi.setTabReordering(true);
        // ChatTabAction reads the tab index from the event id, then closes the chat in that tab.
        atpi.setCloseAction(new ChatTabAction(this));
        stayOnTopButton = new WindowHeaderPanel(this);
        atpi.setTabTrailingComponent(stayOnTopButton);
        this.getContentPane().add(tabbedPane, BorderLayout.CENTER);
        // Sends selection changes to stateChanged, which resets the highlight, rebuilds the title
        // and moves input focus.
        tabbedPane.addChangeListener(this);
        Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers a 700x550 window, using 560 for the vertical offset. On a 1920x1080 screen it
        // lands at (610, 260).
        this.setBounds((screenDimension.width - 700) / 2,
                (screenDimension.height - 560) / 2, 700, 550);
        parent.setCursor(null);
        // Keeps native frame decorations, and JRootPane.NONE stops the look and feel from painting
        // its own.
        this.setUndecorated(false);
        this.getRootPane().setWindowDecorationStyle(JRootPane.NONE);

    }

    /**
     * Loads the 16 and 24 pixel messenger icons. Desktop integration, when present, gets both;
     * otherwise only non-macOS systems get the 16 pixel icon, and on macOS without integration no
     * icon is set.
     */
    private void loadWindowIcons() {
        ArrayList list = new ArrayList();
        Image chatLineInfo1Image = new ImageIcon(this.getClass().getResource(
                "/Icons/Messenger16.png")).getImage();
        Image chatLineInfo2Image = new ImageIcon(this.getClass().getResource(
                "/Icons/Messenger24.png")).getImage();
        list.add(chatLineInfo1Image);
        list.add(chatLineInfo2Image);
        if (SystemUtils.getDesktopIntegration() != null) {
            SystemUtils.getDesktopIntegration().setFrameIcons(this,
                    chatLineInfo1Image,
                    list);
        } 
        else if (!SystemUtils.isMacOS()) {
            setIconImage(chatLineInfo1Image);
        }
    }

    /**
     * Add new chat conversation to this chat window
     *
     * @param panel
     *            panel for this chat conversation
     * @param activate
     *            newly added tab will be selected
     */
    public void addConversation(ChatLinePanel panel, boolean activate) {
        // Adds a tab for the panel and records ownership once, so a panel shown again after
        // removeConversation is not listed twice.
        panel.setDetached(false);
        tabbedPane.addTab(panel.getChatText(), panel);
        if (!conversations.contains(panel)) {
            conversations.add(panel);
        }
        // With a single tab nothing is selected explicitly, because Swing selects the first tab
        // added to an empty tabbed pane.
        if (activate && tabbedPane.getTabCount() > 1) {
            tabbedPane.setSelectedComponent(panel);
        }
    }

    /**
     * Identity search over the tabs. It returns -1 for a panel that is owned but currently has no
     * tab.
     */
    int tabIndexOf(Component component) {
        for (int n = 0; n < tabbedPane.getTabCount(); n++) {
            if (tabbedPane.getComponentAt(n) == component) {
                return n;
            }
        }
        return -1;
    }

    /**
     * The title is rebuilt even when the panel has no tab, since other tabs may also have changed.
     */
    void setTabTitle(ChatLinePanel chatLine, String title) {
        int tabIndex = tabIndexOf(chatLine);
        if (tabIndex != -1) {
            tabbedPane.setTitleAt(tabIndex, title);
        }
        updateTitle();
    }

    boolean isAttentionPending() {
        return attentionPending;
    }

    /**
     * Builds the frame title from the tab titles. With a single tab it shows its title and the
     * localized Conversation label. With several it puts previousTab first, then the selected tab,
     * then the rest in tab order, joined by " | ". For example, tabs A, B, C with B selected and
     * previousTab C give "C | B | A". With no tabs the title is left unchanged.
     */
    final void updateTitle() {
        if (tabbedPane.getTabCount() == 0) {
            return;
        }
        String currentTitle = getTitle();
        String title = "";
        if (tabbedPane.getTabCount() == 1) {
            title += tabbedPane.getTitleAt(0)
                    + " - "
                    + LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                            "Conversation");
        } 
        else {
            String pendingTabTitle = "";
            // previousTab may still be set after its tab was removed; in that case nothing is put
            // in front.
            if (previousTab != null && tabIndexOf(previousTab) != -1) {
                pendingTabTitle = tabbedPane.getTitleAt(tabIndexOf(previousTab));
            }
            title = pendingTabTitle;
            // The selected tab is skipped when it is previousTab, so it is not named twice.
            if (tabbedPane.getSelectedComponent() != null
                    && tabbedPane.getSelectedComponent() != previousTab) {
                if (title.length() > 0) {
                    title += " | ";
                }
                title += tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
            }
            for (int n = 0; n < tabbedPane.getTabCount(); n++) {
                ChatLinePanel line = (ChatLinePanel) tabbedPane
                        .getComponentAt(n);
                // Skips the two tabs already placed at the front of the title.
                if (line != tabbedPane.getSelectedComponent() && line != previousTab) {
                    if (title.length() > 0) {
                        title += " | ";
                    }
                    title += tabbedPane.getTitleAt(n);
                }
            }
        }

        // Returning when the title is unchanged avoids needless window menu updates and repeated
        // flashing.
        if (currentTitle.equals(title)) {
            return;
        }

        setTitle(title);
        if (windowMenuHandler != null) {
            windowMenuHandler.updateWindowMenuName();
        }
        // Keeps flashing on each title change until an activation clears attentionPending.
        if (attentionPending) {
            app.getDesktopExtensions().flashWindow(this);
        }
    }

    /**
     * Selected tab state change
     *
     * @param e
     *            state change event
     */
    public void stateChanged(ChangeEvent e) {
        // Ignores events from other sources, and the -1 selection that follows removal of the last
        // tab.
        if (e.getSource() != tabbedPane || tabbedPane.getSelectedIndex() == -1) {
            return;
        }

        // Selecting the remembered conversation clears it, so it no longer leads the title.
        if (tabbedPane.getSelectedComponent() == previousTab) {
            previousTab = null;
        }

        // Resets the selected tab's background to the default by passing null.
        tabbedPane.setBackgroundAt(tabbedPane.getSelectedIndex(), null);
        updateTitle();
        // Marks every tab inactive first, so that only the newly selected conversation gets input,
        // and only while the window is active.
        for (int n = 0; n < tabbedPane.getTabCount(); n++) {
            ((ChatLinePanel) tabbedPane.getComponentAt(n)).markInputInactive();
        }
        if (active) {
            getSelectedConversation().activateInput();
        }
    }

    /**
     * Returns null when there are no tabs.
     */
    ChatLinePanel getSelectedConversation() {
        return (ChatLinePanel) tabbedPane.getSelectedComponent();
    }

    /**
     * Update user interface
     */
    @Override
    public void updateUI() {
        // The toolbar popup is not part of the frame's component tree, so a look-and-feel change
        // must be pushed to it by hand.
        super.updateUI();
        if (toolBar != null) {
            SwingUtilities.updateComponentTreeUI(toolBar);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.Component#applyComponentOrientation(java.awt.ComponentOrientation)
     */
    @Override
    public void applyComponentOrientation(ComponentOrientation o) {
        super.applyComponentOrientation(o);
        if (toolBar != null) {
            // Same reason as updateUI: the popup does not inherit orientation from the frame.
            toolBar.applyComponentOrientation(o);
        }
    }

    /**
     * Deactivate all conversations
     */
    public void deactivateAll() {
        // Walks the owned list, so panels without a tab are included.
        for (Iterator iterator = conversations.iterator(); iterator.hasNext();) {
            ((ChatLinePanel) iterator.next()).markInputInactive();
        }
    }

    /**
     * Set all conversations enabled
     *
     * @param enabled
     *            enabled state
     */
    public void setAllEnabled(boolean enabled) {
        // Iterates over an array copy of the owned list. Clearing previousTab afterwards drops the
        // title priority of any waiting conversation.
        ChatLinePanel[] panels = (ChatLinePanel[]) conversations
                .toArray(new ChatLinePanel[conversations.size()]);
        for (int n = 0; n < panels.length; n++) {
            panels[n].setEnabled(enabled);
        }
        previousTab = null;
    }

    /**
     * Apply new settings to all active chat lines
     *
     * @param buddy
     *            buddy contact part of settings
     */
    public void applyMessageSettings(Contact buddy) {
        // Passes the updated contact to every owned conversation, shown or not.
        for (Iterator iterator = conversations.iterator(); iterator.hasNext();) {
            ((ChatLinePanel) iterator.next()).refreshContact(buddy);
        }
    }

    /**
     * Find conversation by id for this window
     *
     * @param id
     *            conversation id
     * @return conversation or null if not found
     */
    public ChatLinePanel findConversationById(int id) {
        // Returns the first owned line, in the order added, whose current contact has this user id
        // and whose transport reports busy. Otherwise it returns null.
        for (Iterator iterator = conversations.iterator(); iterator.hasNext();) {
            ChatLinePanel line = (ChatLinePanel) iterator.next();
            ChatSession session = line.getTransport();
            if (line.getCurrentContact().getUserId() == id && session.isBusy()) {
                return line;
            }
        }
        return null;
    }

    boolean hasConversation(ChatLinePanel panel) {
        return conversations.contains(panel);
    }

    /**
     * Find conversation by id for this window
     *
     * @param id
     *            buddy contact id
     * @param sessionId
     *            conversation session id
     * @param buddyScreenName
     *            buddy screen name
     * @param service
     *            specific instance to append conversation to
     * @param userId
     *            service specific user id
     * @return conversation panel or null if not found
     */
    public ChatLinePanel findConversation(int id, int sessionId, String buddyScreenName,
            AbstractIMClient service, String userId) {
        // Three mutually exclusive modes. A nonzero sessionId matches only on the session and
        // skips every other test. Otherwise a non-null userId matches a pending line, or a line
        // that cannot start for the service and whose recipient code equals the screen name.
        // Otherwise the contact id or the screen name must match, and getLines() must have at most
        // one entry.
        for (Iterator iterator = conversations.iterator(); iterator.hasNext();) {
            ChatLinePanel line = (ChatLinePanel) iterator.next();

            if (sessionId != 0) {
                ChatSession session = line.getTransport();
                if (session != null && session.matches(id, sessionId)) {
                    return line;
                }
                // Once a session id is given, the other criteria are never tried for this line.
                continue;
            }
            if (userId != null) {
                if (line.hasPendingFor(service, userId)) {
                    return line;
                }
                if (!line.canStartFor(service) && buddyScreenName != null
                        && buddyScreenName.equalsIgnoreCase(line.getRecipientCode(service))) {
                    return line;
                }
            } 
            else {
                // && binds tighter than ||, so this reads (id matches or screen name matches) and
                // at most one line. For example, id 0 with screen name "Bob" and recipient code
                // "bob" matches when getLines() has 0 or 1 entries.
                if ((id != 0 && line.getCurrentContact().getUserId() == id || buddyScreenName != null
                        && buddyScreenName.equalsIgnoreCase(line
                                .getRecipientCode(service)))
                        && line.getLines().length <= 1) {
                    return line;
                }
            }
        }
        return null;
    }

    /**
     * Apply new properties to window
     *
     * @param props
     *            properties to be applied
     * @param isReadOnly
     *            passed on to the icon lookup and to the chat lines
     */
    public void applyProperties(Properties props, boolean isReadOnly) {
        // Keeps the properties for the chat themes. An icon is replaced only when its property is
        // non-empty, so a missing key keeps the earlier image.
        this.properties = props;
        String iconPath1 = props.getProperty("ChatLineIcon1");
        String iconPath2 = props.getProperty("ChatLineIcon2");
        if (iconPath1 != null && iconPath1.length() > 0) {
            chatLineIcon1Image = new ImageIcon(NetworkUtils.resolveResource(isReadOnly,
                    iconPath1, this.getClass())).getImage();
        }
        if (iconPath2 != null && iconPath2.length() > 0) {
            chatLineIcon2Image = new ImageIcon(NetworkUtils.resolveResource(isReadOnly,
                    iconPath2, this.getClass())).getImage();
        }
        // Only the normal icon is applied here; the alternate icon is used when a message arrives
        // while the window is inactive.
        if (chatLineIcon1Image != null) {
            setIconImage(chatLineIcon1Image);
        }
        // Iterates through the chat lines.
        for (Iterator iterator = conversations.iterator(); iterator.hasNext();) {
            ChatLinePanel chatLine = (ChatLinePanel) iterator.next();
            // Applies the window's properties to all of the chatLines.
            chatLine.applyChatTheme(properties, isReadOnly);
        }
        // Removes the earlier emoticon button so that repeated calls leave just one in the
        // toolbar.
        if (emoticonsMenuItem != null) {
            toolBar.remove(emoticonsMenuItem);
        }
        // The theme is read from the session on each call, so a theme change shows up the next
        // time properties are applied.
        this.emoticonTheme = (EmoticonTheme) app.getEmoticonTheme();
        emoticonsMenuItem = new EmoticonsButton(LocaleUtils.getString(
                "Resources/Messenger/LocaleInfo", "Emotions"),
                0, emoticonTheme
                        .getEmoticons(), emoticonTheme.getEmoticons(),
                emoticonTheme.getEmoticons(), LocaleUtils.getString(
                        "Resources/Messenger/LocaleInfo", "Select_Emoticon_Theme"));
        // Appended after the toolbar's separator. Each new button gets its own listener.
        toolBar.add(emoticonsMenuItem);
        emoticonsMenuItem.addActionListener(new EmoticonActionListener(this));
    }

    /**
     * Does nothing in a sandbox. Otherwise it shows only the messenger options panel.
     * EmoticonActionListener calls it when no emoticon is selected.
     */
    void showPreferences() {
        if (app.isSandboxRestricted()) {
            return;
        }
        MessengerOptionsPanel panel = windowManager.createPreferencePanel(this);
        app.showPreferenceDialog(this, new PluggablePanelInterface[] {
            panel
        }, null);
    }

    /**
     * Always shows the chat and message format panels. In a sandbox the third entry of the panel
     * array is null.
     */
    void showFullPreferences() {
        ChatPreferencePanel chatPreferencePanel = new ChatPreferencePanel(app, true);
        MessageOptionsPanel messageFormatPanel = new MessageOptionsPanel(app);
        MessengerOptionsPanel panel = null;
        if (!app.isSandboxRestricted())
            panel = windowManager.createPreferencePanel(this);
        app.showPreferenceDialog(this, new PluggablePanelInterface[] {
            chatPreferencePanel, messageFormatPanel, panel
        }, null);
    }

    /**
     * Builds the File, Edit and Actions menus and the toolbar items. Actions are created with this
     * window as the listener, so their commands reach actionPerformed and are forwarded to the
     * selected conversation.
     */
    private void initMenus() {
        fileMenu = new Menu("Resources/MainPackage/LocaleInfo",
                "File", "FileMenuAction", true);
        Menu editMenu = new Menu("Resources/MainPackage/LocaleInfo",
                "Edit", "EditMenuAction", true);
        actionsMenu = new Menu("Resources/MainPackage/LocaleInfo",
                "Actions", "ActionsMenuAction", true);

        MenuItem mi;

        MenuItem miFileSave = new MenuItem(ActionFactory.createAction(
                "Resources/MainPackage/LocaleInfo", "Save", "SaveAction",
                this));

        MenuItem miFileSaveAs = new MenuItem(ActionFactory.createAction(
                "Resources/MainPackage/LocaleInfo", "Save_as...",
                "SaveAsAction", this));

        sendFileMenuItem = new MenuItem(ActionFactory.createAction(
                "Resources/Messenger/LocaleInfo",
                "Send_a_File_or_Photo...", "SendFileAction", this));

        MenuItem miFilePrint = new MenuItem(ActionFactory.createAction(
                "Resources/MainPackage/LocaleInfo",
                "Print", "PrintAction", this));

        MenuItem miFilePreferences = new MenuItem(ActionFactory.createAction(
                "Resources/LocaleInfo",
                "Options_and_Preferences...",
                "PreferencesAction", this));

        MenuItem miFileClose = new MenuItem(ActionFactory.createAction(
                "Resources/MainPackage/LocaleInfo", "Close", "CloseAction",
                this));

        miFileSave.setIcon(new ImageIcon(this.getClass().getResource(
                "/Icons/Save16.gif")));
        miFileSaveAs.setIcon(new ImageIcon(this.getClass().getResource(
                "/Icons/empty16.gif")));
        sendFileMenuItem.setIcon(new ImageIcon(this.getClass().getResource(
                "/Icons/empty16.gif")));
        miFilePrint.setIcon(new ImageIcon(this.getClass().getResource(
                "/Icons/print16.gif")));
        miFilePreferences.setIcon(new ImageIcon(this.getClass().getResource(
                "/Icons/properties.gif")));
        miFileClose.setIcon(new ImageIcon(this.getClass().getResource(
                "/Icons/empty16.gif")));
        // Only Save and Print get keyboard accelerators.
        miFileSave.setAccelerator(LocaleUtils.getAccelerator(
                "SaveAction", ".MACCELERATOR"));
        miFilePrint.setAccelerator(LocaleUtils.getAccelerator(
                "PrintAction", ".MACCELERATOR"));

        // Undo and redo are kept in fields so updateUndoRedoItems can change their text and
        // enabled state later.
        undoMenuItem = new MenuItem(ActionFactory.createTextAction(
                "Resources/MainPackage/LocaleInfo",
                "Undo", "Undo", "UndoAction", this, true, true, false));
        undoMenuItem.setIcon((new ImageIcon(this.getClass().getResource(
                "/Icons/Text/undo_edit.gif"))));
        redoMenuItem = new MenuItem(ActionFactory.createTextAction(
                "Resources/MainPackage/LocaleInfo", "Redo",
                "Redo", "RedoAction", this, true, true, false));
        redoMenuItem.setIcon((new ImageIcon(this.getClass().getResource(
                "/Icons/Text/redo_edit.gif"))));

        MenuItem miEditCut = new MenuItem(ActionFactory.createTextAction(
                "Resources/MainPackage/LocaleInfo",
                "Cut", "Cut", "CutAction", this, true, true, false));
        miEditCut.setIcon(new ImageIcon(this.getClass().getResource(
                "/Icons/Text/cut_edit.gif")));

        MenuItem miEditCopy = new MenuItem(ActionFactory.createTextAction(
                "Resources/MainPackage/LocaleInfo", "Copy", "Copy",
                "CopyAction", this, true, true, false));
        miEditCopy.setIcon((new ImageIcon(this.getClass().getResource(
                "/Icons/Text/copy_edit.gif"))));

        MenuItem miEditPaste = new MenuItem(ActionFactory.createTextAction(
                "Resources/MainPackage/LocaleInfo", "Paste", "Paste",
                "PasteAction", this, true, true, false));
        miEditPaste.setIcon((new ImageIcon(this.getClass().getResource(
                "/Icons/Text/paste_edit.gif"))));

        // Cut, copy and paste are created a second time for the toolbar, because a Swing component
        // can have only one parent and the Edit menu already holds the first set.
        MenuItem mnCut = new MenuItem(ActionFactory.createTextAction(
                "Resources/MainPackage/LocaleInfo",
                "Cut", "Cut", "CutAction", this, true, true, false));
        mnCut.setIcon(new ImageIcon(this.getClass().getResource(
                "/Icons/Text/cut_edit.gif")));

        MenuItem mnCopy = new MenuItem(ActionFactory.createTextAction(
                "Resources/MainPackage/LocaleInfo", "Copy", "Copy",
                "CopyAction", this, true, true, false));
        mnCopy.setIcon((new ImageIcon(this.getClass().getResource(
                "/Icons/Text/copy_edit.gif"))));

        MenuItem mnPaste = new MenuItem(ActionFactory.createTextAction(
                "Resources/MainPackage/LocaleInfo", "Paste", "Paste",
                "PasteAction", this, true, true, false));
        mnPaste.setIcon((new ImageIcon(this.getClass().getResource(
                "/Icons/Text/paste_edit.gif"))));

        MenuItem mnFind = new MenuItem(ActionFactory.createTextAction(
                "Resources/MainPackage/LocaleInfo", "Find...", "Find...",
                "FindAction", this, true, true, false));
        mnFind.setIcon(new ImageIcon(this.getClass().getResource(
                "/Icons/Text/Find16.png")));

        inviteMenuItem = new MenuItem(ActionFactory.createAction(
                "Resources/Messenger/LocaleInfo",
                "Invite_to_Chat_Group...", "AddAction", this));

        // The history item is referenced only through the local mi and is added to the Actions
        // menu below.
        mi = new MenuItem(ActionFactory.createAction(
                "Resources/Messenger/LocaleInfo",
                "Chat_History...", "HistoryAction", this));

        broadcastMenuItem = new MenuItem(ActionFactory.createAction(
                "Resources/Messenger/LocaleInfo",
                "Start_Audio_or_Video...", "BroadcastAction", this));

        inviteMenuItem.setIcon(new ImageIcon(this.getClass().getResource(
                "/Icons/NewItem.gif")));
        mi.setIcon((new ImageIcon(this.getClass().getResource(
                "/Icons/history.gif"))));
        broadcastMenuItem.setIcon((new ImageIcon(this.getClass().getResource(
                "/Icons/empty16.gif"))));

        fileMenu.add(miFileSave);
        fileMenu.add(miFileSaveAs);
        fileMenu.add(new MenuSeparator());
        fileMenu.add(sendFileMenuItem);
        fileMenu.add(miFilePrint);
        fileMenu.add(new MenuSeparator());
        fileMenu.add(miFilePreferences);
        fileMenu.add(new MenuSeparator());
        fileMenu.add(miFileClose);

        menuBar.add(fileMenu);

        editMenu.add(undoMenuItem);
        editMenu.add(redoMenuItem);
        editMenu.add(new MenuSeparator());
        editMenu.add(miEditCut);
        editMenu.add(miEditCopy);
        editMenu.add(miEditPaste);
        editMenu.add(new MenuSeparator());
        editMenu.add(mnFind);

        menuBar.add(editMenu);

        actionsMenu.add(inviteMenuItem);
        actionsMenu.add(mi);
        actionsMenu.add(new MenuSeparator());
        actionsMenu.add(broadcastMenuItem);

        menuBar.add(actionsMenu);

        // Only the File and Actions menus get the listener that enables items as each menu opens.
        MenuStateListener stateListener = new MenuStateListener(this);
        fileMenu.addMenuListener(stateListener);
        actionsMenu.addMenuListener(stateListener);

        // The help menu is left out in a sandbox. setVisible later inserts the window menu at
        // position 3, before this help menu.
        if (!app.isSandboxRestricted()) {
            menuBar.add(app.getMenuBuilder().getHelpMenu());
        }

        // The toolbar ends with a separator; applyProperties appends the emoticon button after it.
        toolBar.add(mnCut);
        toolBar.add(mnCopy);
        toolBar.add(mnPaste);
        toolBar.add(new MenuSeparator());

    }

    JPopupMenu getToolBarMenu() {
        return toolBar;
    }

    /**
     * Sets the undo and redo items from the selected conversation's UndoManager. When an action is
     * possible, the item is enabled and uses the manager's presentation name; otherwise it is
     * disabled and uses the plain localized label. Nothing happens when no tab is selected.
     */
    void updateUndoRedoItems() {
        if (getSelectedConversation() == null) {
            return;
        }
        UndoManager undoManager = getSelectedConversation().getUndoManager();
        // Update Undo Item
        if (undoManager.canUndo()) {
            undoMenuItem.setEnabled(true);
            undoMenuItem.setText(undoManager.getUndoPresentationName());
        } 
        else {
            undoMenuItem.setEnabled(false);
            undoMenuItem.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Undo"));
        }

        // Update Redo Item
        if (undoManager.canRedo()) {
            redoMenuItem.setEnabled(true);
            redoMenuItem.setText(undoManager.getRedoPresentationName());
        } 
        else {
            redoMenuItem.setEnabled(false);
            redoMenuItem.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Redo"));
        }
    }

    private void initLayout() {

        northPanel = new CustomPanel();

        // Closing the window does nothing by default. The window listener routes the close to
        // onWindowClosing, which closes every chat.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowStateListener(this));

        northPanel.setLayout(new BorderLayout());

        // The panel uses BorderLayout and sits in the NORTH area of the content pane.
        this.getContentPane().add(northPanel, BorderLayout.NORTH);

    }

    /**
     * Only the selected conversation needs its input marked inactive, since stateChanged keeps all
     * others inactive.
     */
    void onDeactivated(WindowEvent e) {
        active = false;
        if (getSelectedConversation() != null) {
            getSelectedConversation().markInputInactive();
        }
    }

    /**
     * On the first activation it finishes initialization, installs the menu bar with matching
     * orientation and clears initPending. On later activations it clears attentionPending instead.
     * Each activation restores the normal icon and focuses the selected conversation's input.
     */
    void onActivated(WindowEvent e) {
        if (initPending) {
            completeInitialization();
            if (menuBar != null && this.getJMenuBar() != menuBar) {
                this.setJMenuBar(menuBar);
                menuBar.applyComponentOrientation(getComponentOrientation());
            }
            this.validate();
            initPending = false;
        } 
        else {
            attentionPending = false;
        }
        active = true;
        if (chatLineIcon1Image != null) {
            setIconImage(chatLineIcon1Image);
        }
        if (getSelectedConversation() != null) {
            getSelectedConversation().activateInput();
        }
    }

    final void onWindowClosing(WindowEvent e) {
        // The argument is ignored by doClose.
        doClose(true);
    }

    /**
     * Close the selected conversation
     */
    public void deactivate() {
        // Closes only the selected conversation.
        getSelectedConversation().closeChat();
    }

    /**
     * Close all conversations shown in this window
     *
     * @param isCanceled
     *            not used
     */
    public void doClose(boolean isCanceled) {
        // Snapshots the tab components before closing any, so tab removals made while closing
        // cannot shift the indices being walked.
        ChatLinePanel[] panels = new ChatLinePanel[tabbedPane.getTabCount()];
        for (int n = 0; n < tabbedPane.getTabCount(); n++) {
            panels[n] = (ChatLinePanel) tabbedPane.getComponentAt(n);
        }
        for (int n = 0; n < panels.length; n++) {
            panels[n].closeChat();
        }
    }

    
    public boolean isConversationShowing(ChatLinePanel line) {
        // True only when the window is visible and the line has a tab.
        return isVisible() && tabIndexOf(line) != -1;
    }

    /**
     * Starts a TabBlinkTimer for the line and makes it the conversation listed first in the title.
     */
    private void rememberConversation(ChatLinePanel line) {
        new TabBlinkTimer(this, line);
        previousTab = line;
    }

    /**
     * Receive new message for one of the conversations in this window
     *
     * @param line
     *            chat line where message was received
     * @param type
     *            notification type used to notify use
     * @param text
     *            message text
     * @param buddy
     *            buddy contact part of message
     * @param message
     *            message content
     */
    public void receiveMessage(ChatLinePanel line,
            NotificationType type,
            String text,
            Contact buddy,
            String message) {
        // A message on a tab that is not selected makes that tab the remembered one. While the
        // window is inactive, the icon switches to the alternate image if it differs from the
        // normal one. A notification is raised unless the line is selected and the window is
        // active. For example, with the window active and the message on the selected tab, only
        // the title is refreshed.
        if (tabbedPane.getSelectedComponent() != line) {
            rememberConversation(line);
        }
        if (!active) {
            if (chatLineIcon2Image != null && chatLineIcon2Image != chatLineIcon1Image) {
                setIconImage(chatLineIcon2Image);
            }
        }
        updateTitle();
        if (tabbedPane.getSelectedComponent() != line || !active) {
            notifyMessage(type, text, buddy, message, this);
        }
    }

    private void notifyMessage(NotificationType type,
            String text,
            Contact buddy,
            String message,
            Window parent) {
        // The window is always flashed. If flashing reports no extended support and the window is
        // inactive, the window is raised while temporarily unfocusable, so it comes to the front
        // without taking focus.
        windowManager.getNotificationManager().showNotification(type, text, buddy,
                message, parent, null);
        boolean extended = app.getDesktopExtensions().flashWindow(this);
        if (!active && !extended) {
            setFocusableWindowState(false);
            toFront();
            setFocusableWindowState(true);
        }

        // Marks attention pending so that later title changes flash again, until onActivated
        // clears it.
        if (!active) {
            attentionPending = true;
        }
    }

    /**
     * Show or hide window
     *
     * @param b
     *            true to show, false to hide
     */
    @Override
    public void setVisible(boolean b) {
        // On show, it attaches the window menu at position 3 and syncs the pin button with the
        // stay-on-top state. On hide, it detaches and releases the menu and nulls the handler so
        // the next show creates it again.
        super.setVisible(b);

        if (b) {
            // In the tabbed application on macOS, the window is kept on top whenever it is shown.
            if (app.isTabbedApplication() && SystemUtils.isMacOS()) {
                DialogUtils.setStayOnTop(this, true);
            }
            if (windowMenuHandler == null) {
                windowMenuHandler = app.getMenuBuilder()
                        .getWindowMenuHandler(this, false, true);
                if (windowMenuHandler != null) {
                    menuBar.add(windowMenuHandler.getWindowMenu(), 3);
                    windowMenuHandler.getStayOnTopMenuItem().addActionListener(
                            stayOnTopButton);
                    stayOnTopButton.setPinned(DialogUtils.isStayOnTop(this));
                }
            }
        } 
        else {
            if (windowMenuHandler != null) {
                menuBar.remove(windowMenuHandler.getWindowMenu());
                windowMenuHandler.releaseWindowMenu();
                windowMenuHandler.getStayOnTopMenuItem().removeActionListener(
                        stayOnTopButton);
                windowMenuHandler = null;
            }
        }
    }

    /**
     * Show given conversation on this window
     *
     * @param line
     *            conversation to show
     * @param deiconfy
     *            when true, the conversation is shown without bringing the
     *            window to front
     */
    public void showConversation(ChatLinePanel line, boolean deiconfy) {
        // If the window is visible and the tab exists, deiconfy does nothing; otherwise the window
        // is raised, de-iconified and the tab selected. If either condition fails, a missing tab
        // is added, selected only when deiconfy is false. With deiconfy true, an invisible window
        // is then shown through showFrame and the method returns without selecting. With deiconfy
        // false, the window is made visible, raised and the line selected.
        boolean tabExists = tabIndexOf(line) != -1;
        if (isVisible() && tabExists) {
            if (deiconfy) {
                return;
            }
        } 
        else {
            if (!tabExists) {
                addConversation(line, !deiconfy);
            }
            if (deiconfy) {
                if (!isVisible()) {
                    // The argument is false only for the tabbed application on macOS.
                    showFrame(!app.isTabbedApplication()
                            || !SystemUtils.isMacOS());
                }
                return;
            }
            setVisible(true);
        }
        toFront();
        if (getState() == Frame.ICONIFIED) {
            setState(Frame.NORMAL);
        }
        tabbedPane.setSelectedComponent(line);
    }

    /**
     * Remove given conversation from this window
     *
     * @param line
     *            conversation to be removed
     * @param activate
     *            when true, the tab is kept
     */
    public void removeConversation(ChatLinePanel line, boolean activate) {
        // The tab is removed only when activate is false, and the panel stays owned. For example,
        // removing the last tab with activate false hides the window but keeps it alive for
        // disposeConversation.
        int tabIndex = tabIndexOf(line);
        if (tabIndex != -1 && !activate) {
            tabbedPane.removeTabAt(tabIndex);
        }

        if (tabbedPane.getTabCount() == 0) {
            setVisible(false);
        }
    }

    /**
     * Select next conversation in window
     */
    public void selectNextTab() {
        // Switching tabs
        if (tabbedPane.getSelectedIndex() == tabbedPane.getTabCount() - 1) {
            // Wraps from the last tab to the first: with three tabs and index 2 selected, index 0
            // comes next.
            tabbedPane.setSelectedIndex(0);
        } 
        else {
            tabbedPane.setSelectedIndex(tabbedPane.getSelectedIndex() + 1);
        }
    }

    /**
     * Get close action for this window
     *
     * @return close action
     */
    public AbstractAction getCloseAction() {
        return closeAction;
    }

    /**
     * Dispose conversation from this window
     *
     * @param line
     *            conversation to dispose
     */
    public void disposeConversation(ChatLinePanel line) {
        // Removes the tab, drops ownership and clears previousTab if it pointed at this line. An
        // empty tab strip hides the window. Once no owned conversation remains, the registry is
        // updated with 0 and the frame is disposed.
        int tabIndex = tabIndexOf(line);
        if (tabIndex != -1) {
            tabbedPane.removeTabAt(tabIndex);
        }

        conversations.remove(line);

        if (previousTab == line) {
            previousTab = null;
        }

        if (tabbedPane.getTabCount() == 0) {
            setVisible(false);
        }
        if (conversations.isEmpty()) {
            windowManager.getWindowRegistry().updateWindow(this, 0);
            setVisible(false);
            this.dispose();
        }
    }

    /**
     * Menu commands created with this window as listener are forwarded to the selected
     * conversation.
     */
    public void actionPerformed(ActionEvent e) {
        getSelectedConversation().actionPerformed(e);
    }

}

package app.messenger;

import com.uvc.ClientSession;
import com.uvc.CompletionCallback;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserGroupData;
import com.uvc.data.UserGroupMappingData;
import com.uvc.data.UserInfoData;
import com.uvc.gui.DialogUtils;
import com.uvc.gui.dialog.DialogMode;
import com.uvc.gui.dialog.ModalDialog;
import com.uvc.gui.dialog.RequestDialog;
import com.uvc.gui.util.WindowRegistry;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.services.UserProperties;
import com.uvc.ui.BackgroundTask;
import com.uvc.ui.Dialogs;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import app.broadcast.BroadcastHolder;
import app.chat.ChatLinePanel;
import app.chat.ChatWindow;
import app.filters.ui.MessengerOptionsPanel;
import app.im.AbstractIMClient;
import app.im.ChatGroup;
import app.messenger.ui.MessageController;
import app.messenger.ui.MessageHistoryDialog;
import client.core.GlobalPool;
import media.session.BroadcastReceiver;
import codec.BinaryWriter;
import model.UserPreferences;
import protocol.MessageBuffer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The messenger module's panel: the contact tree with its menus, the IM services and the chat
 * windows, notifications and idle status.
 */
public class AppController extends JComponent implements MessengerModuleInterface, ActionListener, RefreshScreenInterface {

	private static final String LOCALE_BUNDLE = "Resources/Messenger/LocaleInfo";

	/** Colour of the account nodes and of the category nodes. */
	static Color accountColor = new Color(0, 0, 128);
	static Color categoryColor = new Color(64, 64, 64);
	/** Added to the 150 ticks between reconnect attempts. */
	static final int RETRY_BASE = 0;

	ClientSession application;
	ClientSession host;
	GlobalPoolInterface session;
	GlobalPoolInterface client;
	Frame frame;
	JComponent mainPanel;
	int userCode;

	UserPreferences settings;
	UserPreferences preferences;
	UserPreferences sortSettings;
	UserProperties properties;
	Properties iconProps = new Properties();
	boolean defaultIcons = true;
	int iconStyle = 0;
	ImageObserver iconObserver;

	BuddyTree tree;
	DefaultTreeModel treeModel;
	ContactTreeNode rootNode;
	Contact rootContact;
	DefaultTreeCellEditor cellEditor;
	Rectangle dirtyRect = new Rectangle();
	Timer refreshTimer;
	CompletionCallback progress = new CompletionCallback();
	ArrayList pendingNodes = new ArrayList();
	GroupPanel optionsPanel;

	HashMap contactMap = new HashMap();
	ArrayList activeContacts = new ArrayList();
	HashMap contactsById = new HashMap();
	/** The contact lists of the IM services by service id (updateContacts). */
	final HashMap serviceContacts = new HashMap();
	ArrayList pendingChats = new ArrayList();
	ArrayList contacts = new ArrayList();
	HashMap accountMap = new HashMap();
	ChatGroup defaultGroup;
	boolean forceReload = true;
	/** A list load runs until its Swing update; a reload asked for meanwhile follows it (forced if asked so). */
	boolean loading;
	boolean reloadPending;
	boolean forcePending;
	UserGroupMappingData[] mappings;
	UserGroupMappingData[] mappingData;
	UserGroupData[] groupData;

	NotificationManager notifier;
	MessengerModule eventSink;
	IdleStatusMonitor idleMonitor;

	boolean connected = true;
	Window pendingDialog;
	String pendingResponse;

	/** The caches that server change notices refresh; none is kept apart from the tree. */
	CacheRefreshListener contactCache;
	CacheRefreshListener groupCache;
	CacheRefreshListener permissionCache;
	CacheRefreshListener profileCache;
	CacheRefreshListener mainCache;
	CacheRefreshListener[] cacheListeners;

	PortAllocator routers = new PortAllocator();
	/** Plays a contact's broadcast. */
	BroadcastReceiver routerService = new BroadcastReceiver();
	int cookieCounter = 1;

	ArrayList windows = new ArrayList();
	BroadcastHolder broadcastHolder = new BroadcastHolder();
	WindowRegistry windowRegistry = new WindowRegistry("ChatWindows");

	/** Shows my own status and opens the menu to change it. */
	JButton statusButton;

	/** The text typed into the in-place editor, read when the edit ends. */
	private Object editedText;

	/** Something that a server change notice refreshes. */
	interface CacheRefreshListener {
		void refreshCache(int eventCode, int requestId, String[] arguments);
	}

	/**
	 * Builds the tree, the menus, the notifications and the idle monitor for the signed-in user of
	 * application; start() loads the contact list.
	 */
	public AppController(ClientSession application) {
		this.application = application;
		host = application;
		session = application.getGlobalPool();
		client = session;
		frame = application.getMainWindow();
		mainPanel = this;
		userCode = session.getUserIDCode();
		settings = (UserPreferences) application.getUserPreferenceData();
		preferences = settings;
		sortSettings = settings;
		properties = settings.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE);
		mainCache = (eventCode, requestId, arguments) -> {
			if(eventCode == 100) {
				SwingUtilities.invokeLater(() -> refreshGroups());
			}
		};

		Contact.loadStatusIcons(getClass(), 16);
		rootContact = new Contact("", userCode);
		rootNode = new ContactTreeNode(rootContact, null);
		treeModel = new DefaultTreeModel(rootNode);
		tree = new BuddyTree(this, application);
		tree.setModel(treeModel);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setEditable(true);
		ToolTipManager.sharedInstance().registerComponent(tree);
		iconObserver = tree;
		cellEditor = new DefaultTreeCellEditor(tree, new DefaultTreeCellRenderer()) {
			public Component getTreeCellEditorComponent(JTree editedTree, Object value, boolean selected, boolean expanded, boolean leaf, int row) {
				Object text = value;
				if(value instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode) value).getUserObject() instanceof Contact) {
					text = ((Contact) ((DefaultMutableTreeNode) value).getUserObject()).getPreferredValue();
				}
				return super.getTreeCellEditorComponent(editedTree, text, selected, expanded, leaf, row);
			}

			public Object getCellEditorValue() {
				editedText = super.getCellEditorValue();
				return lastPath == null ? null : ((DefaultMutableTreeNode) lastPath.getLastPathComponent()).getUserObject();
			}
		};
		tree.setCellEditor(cellEditor);
		cellEditor.addCellEditorListener(new TreeCellEditListener(this));
		tree.addMouseMotionListener(new TreeMouseMotionListener(this));
		tree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}

			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && getSelectedContact() != null && getSelectedContact().isStatusDisplayed()) {
					optionsPanel.getActionListener().performAction(ContactMenuHandler.NEW_CHAT_ACTION);
				}
			}
		});
		refreshTimer = new Timer(1000, new DragRepaintListener(this));

		optionsPanel = new GroupPanel(frame, this, application);
		optionsPanel.createComponents();
		optionsPanel.applyOrientation(LocaleUtils.getOrientation());

		setLayout(new BorderLayout());
		statusButton = new JButton(LocaleUtils.getString(LOCALE_BUNDLE, "Online"));
		statusButton.addActionListener(e -> showStatusMenu());
		add(statusButton, BorderLayout.NORTH);
		add(new JScrollPane(tree), BorderLayout.CENTER);

		eventSink = new MessengerModule(this);
		notifier = new NotificationManager(this, application);
		notifier.loadUserPrefs();
		notifier.loadSounds(loadLocaleProperties(LOCALE_BUNDLE), true);
		routers.configure(settings.forceIp, settings.forcedIpAddress, settings.useFixedPorts, settings.mediaPort);
	}

	/**
	 * Loads the contact list and starts the idle monitor; called once the panel is in the main
	 * window.
	 */
	public void start() {
		eventSink.listen();
		refreshView(0, 0, true);
		idleMonitor = new IdleStatusMonitor(this);
	}

	/**
	 * The messenger's menu of the main menu bar; its items follow the selection when it opens.
	 */
	public JMenu createMainMenu() {
		JMenu menu = new JMenu(LocaleUtils.getString(LOCALE_BUNDLE, "Contacts"));
		for(Iterator it = optionsPanel.createMainMenuItems().iterator(); it.hasNext(); ) {
			Object item = it.next();
			if(item instanceof JMenuItem) {
				menu.add((JMenuItem) item);
			} else {
				menu.add((Component) item);
			}
		}
		menu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				optionsPanel.updateMainMenuItems(menu, 0);
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		return menu;
	}

	private static Properties loadLocaleProperties(String bundle) {
		Properties result = new Properties();
		try(InputStream in = AppController.class.getResourceAsStream("/" + bundle + ".properties")) {
			if(in != null) {
				result.load(in);
			}
		} catch(Exception e) {
			UVCLogger.logException(e, null, false);
		}
		return result;
	}

	private void showPopup(MouseEvent e) {
		if(!e.isPopupTrigger()) {
			return;
		}
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if(path != null && !tree.isPathSelected(path)) {
			tree.setSelectionPath(path);
		}
		Contact contact = getSelectedContact();
		JPopupMenu menu;
		if(contact != null && contact.getStatus() == 6) {
			// A group.
			menu = optionsPanel.getContactPopupMenu(getSelectedCount() == 1, contact);
		} else if(contact != null && contact.getStatus() == 5) {
			// An account.
			menu = optionsPanel.profilePopupMenu;
		} else {
			menu = optionsPanel.prepareMainPopupMenu(getSelectedCount(), contact);
		}
		if(menu != null) {
			menu.show(tree, e.getX(), e.getY());
		}
	}

	// -------------------------------------------------------------------------
	// Loading the list

	/**
	 * Reloads the list. With reload set, the IM clients are built again and the load runs in the
	 * background, or after the load in progress; otherwise that load has reached its Swing update.
	 */
	void refreshView(int groupId, int mode, boolean reload) {
		if(!reload) {
			refreshTimer.stop();
			loading = false;
			if(reloadPending) {
				reloadPending = false;
				SwingUtilities.invokeLater(() -> refreshView(0, 0, true));
			}
			return;
		}
		if(loading) {
			reloadPending = true;
			return;
		}
		// A load clears forceReload when it ends, so a forced reload is set only when its load starts.
		forceReload |= forcePending;
		forcePending = false;
		loading = true;
		setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
		application.getThreadPool().invokeInBackground(new ContactListLoadTask(this, new ArrayList()));
	}

	/**
	 * Reads the contacts of every native account again (after a change of the list on the
	 * server): the nodes are rebuilt, then new requests for my approval are shown, then the
	 * details of the contacts now listed are read.
	 */
	void refreshGroups() {
		application.getThreadPool().invokeInBackground(() -> {
			loadMappings();
			ArrayList tasks = new ArrayList();
			try {
				SwingUtilities.invokeAndWait(() -> {
					for(Enumeration accounts = rootNode.children(); accounts.hasMoreElements(); ) {
						ContactTreeNode account = (ContactTreeNode) accounts.nextElement();
						AbstractIMClient service = ((Contact) account.getUserObject()).getIconSet();
						if(service instanceof ChatGroup) {
							tasks.add(new GroupContactsLoadTask(this, (ChatGroup) service, 0, false, 0, account));
							tasks.add(new GroupContactsLoadTask(this, (ChatGroup) service, 0, true, 0, account));
						}
					}
				});
				tasks.add(new ContactLoadTask(this));
				progress.setDone(false);
				for(Iterator it = tasks.iterator(); it.hasNext(); ) {
					BackgroundTask task = (BackgroundTask) it.next();
					task.run();
					SwingUtilities.invokeAndWait(task::runSwingUpdate);
				}
			} catch(Exception e) {
				UVCLogger.logException(e, null, false);
			}
		});
	}

	UserGroupData[] loadGroups() {
		return ChatGroup.loadGroups(client, userCode);
	}

	UserGroupMappingData[] loadMappings() {
		UserGroupMappingData[] result = ChatGroup.loadMappings(client, userCode);
		mappings = result;
		return result;
	}

	/**
	 * Fills the details of the listed contacts in the background.
	 */
	void loadContactDetails() {
		application.getThreadPool().invokeInBackground(new ContactLoadTask(this));
	}

	/**
	 * Called for each account node after a load: keeps the root contact on the default service
	 * and fills the contact details.
	 */
	void updateContactNode(ContactTreeNode node) {
		Contact contact = (Contact) node.getUserObject();
		if(contact.getIconSet() instanceof ChatGroup && ((ChatGroup) contact.getIconSet()).getCode() == userCode && defaultGroup != contact.getIconSet()) {
			// A reload built my own profile's service again: it takes over my status.
			ChatGroup old = defaultGroup;
			defaultGroup = (ChatGroup) contact.getIconSet();
			if(old != null && old.getStatusCode() != 51 && old.getStatusCode() != defaultGroup.getStatusCode() && !client.isWorkingOffline()) {
				defaultGroup.setStatus(old.getStatusCode(), "");
				contact.updateStatus(old.getStatusCode(), 5);
			}
			if(rootContact.getIconSet() == old) {
				rootContact.setIconSet(defaultGroup);
			}
		}
		if(rootContact.getIconSet() == null || rootContact.getIconSet() != defaultGroup && defaultGroup != null && contact.getIconSet() == defaultGroup) {
			rootContact.setIconSet(contact.getIconSet());
		}
		expandNode(node);
		updateStatusButton();
		// The requests shown by the load are known, so a refresh does not show them again.
		synchronized(contactMap) {
			for(Iterator it = pendingChats.iterator(); it.hasNext(); ) {
				Object request = it.next();
				if(!activeContacts.contains(request)) {
					activeContacts.add(request);
				}
			}
		}
		loadContactDetails();
	}

	/**
	 * Sets the presence of user userId under node; with add set the node is redrawn and the
	 * menus follow.
	 */
	void updateNodeStatus(ContactTreeNode node, boolean add, int userId, int status) {
		Enumeration children = node.breadthFirstEnumeration();
		while(children.hasMoreElements()) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
			Contact contact = (Contact) child.getUserObject();
			if(contact.getUserId() == userId && contact.isStatusDisplayed()) {
				contact.updateStatus(contact.getStatusCode(), status);
				treeModel.nodeChanged(child);
			}
		}
		if(add) {
			updateMenus();
		}
	}

	void expandNode(ContactTreeNode node) {
		tree.expandPath(new TreePath(node.getPath()));
		for(Enumeration children = node.children(); children.hasMoreElements(); ) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
			if(!child.isLeaf()) {
				tree.expandPath(new TreePath(child.getPath()));
			}
		}
	}

	/**
	 * The child of node of the given kind (contact status); with value given, also of that
	 * name or user id.
	 */
	ContactTreeNode findChildNode(ContactTreeNode node, int kind, Object value) {
		for(Enumeration children = node.children(); children.hasMoreElements(); ) {
			ContactTreeNode child = (ContactTreeNode) children.nextElement();
			Contact contact = (Contact) child.getUserObject();
			if(contact.getStatus() != kind) {
				continue;
			}
			if(value == null || value.equals(contact.getFullDisplayName()) || value.equals(contact.getIdentifier()) || value.equals(Integer.valueOf(contact.getUserId()))) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The node of a listed contact with the given user id, or null; 0 is no user (the contacts of
	 * the IM services).
	 */
	ContactTreeNode findUserNode(int userId) {
		for(Enumeration nodes = rootNode.breadthFirstEnumeration(); nodes.hasMoreElements(); ) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
			if(node != rootNode && node.getUserObject() instanceof Contact) {
				Contact contact = (Contact) node.getUserObject();
				if(contact.getUserId() == userId && userId != 0 && contact.isStatusDisplayed()) {
					return (ContactTreeNode) node;
				}
			}
		}
		return null;
	}

	/**
	 * A contact of the same id or name already in the group node, or null.
	 */
	ContactTreeNode findConflict(ContactTreeNode group, int userId, String name) {
		if(group == null) {
			return null;
		}
		for(Enumeration children = group.children(); children.hasMoreElements(); ) {
			ContactTreeNode child = (ContactTreeNode) children.nextElement();
			Contact contact = (Contact) child.getUserObject();
			if(contact.isStatusDisplayed() && (contact.getUserId() == userId && userId != 0 || contact.getFullDisplayName().equalsIgnoreCase(name))) {
				return child;
			}
		}
		return null;
	}

	// -------------------------------------------------------------------------
	// Status

	/**
	 * Applies a change of user userId: 100 reloads the list; a presence code (51, 55-59) goes to
	 * every node of that user.
	 */
	void applyStatus(int status, int userId, Object data) {
		if(status == 100) {
			refreshGroups();
			return;
		}
		boolean changed = false;
		for(Enumeration nodes = rootNode.breadthFirstEnumeration(); nodes.hasMoreElements(); ) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
			if(node == rootNode || !(node.getUserObject() instanceof Contact)) {
				continue;
			}
			Contact contact = (Contact) node.getUserObject();
			if(contact.getUserId() == userId && contact.isStatusDisplayed() && contact.getIconSet() instanceof ChatGroup) {
				int oldStatus = contact.getStatusCode();
				int kind = status == 51 ? 1 : 0;
				if(contact.getStatus() > 1) {
					kind = contact.getStatus();
				}
				if(oldStatus != status || contact.getStatus() != kind) {
					contact.updateStatus(status, kind);
					treeModel.nodeChanged(node);
					changed = true;
					// The chat lines with the contact show its new presence.
					for(int i = 0; i < windows.size(); i++) {
						if(windows.get(i) instanceof ChatWindow) {
							((ChatWindow) windows.get(i)).applyMessageSettings(contact);
						}
					}
					if(oldStatus == 51 && status != 51 && status != 58 && !settings.suppressNotifications) {
						notifier.showNotification(NotificationType.USERONLINE, contact.getPreferredName(), contact, null, frame, null);
					}
				}
			}
		}
		if(changed) {
			resortContacts();
			updateMenus();
		}
	}

	void handleStatus(int status, int userId, Object data) {
		applyStatus(status, userId, data);
	}

	/**
	 * With sort by online state, moves each contact to the Online or Offline node of its account.
	 */
	private void resortContacts() {
		for(Enumeration accounts = rootNode.children(); accounts.hasMoreElements(); ) {
			ContactTreeNode account = (ContactTreeNode) accounts.nextElement();
			ContactTreeNode online = findChildNode(account, 0, null);
			ContactTreeNode offline = findChildNode(account, 1, null);
			if(online == null || offline == null || online.getUserObject() == null || ((Contact) online.getUserObject()).isStatusDisplayed()) {
				continue;
			}
			boolean moved = false;
			ContactTreeNode[] groups = {online, offline};
			for(int g = 0; g < 2; g++) {
				for(int i = groups[g].getChildCount() - 1; i >= 0; i--) {
					ContactTreeNode child = (ContactTreeNode) groups[g].getChildAt(i);
					boolean isOnline = ((Contact) child.getUserObject()).getStatusCode() != 51;
					if(isOnline != (g == 0)) {
						groups[g].remove(i);
						groups[1 - g].add(child);
						moved = true;
					}
				}
			}
			if(moved) {
				treeModel.reload(account);
				expandNode(account);
			}
		}
	}

	/**
	 * Sets my own status (55 online, 56 away, 57 busy, 58 invisible) on every service and tells
	 * my contacts; with "ApplyToAll" off only the selected account changes.
	 */
	void setMyStatus(int status) {
		Contact selected = getSelectedContact();
		boolean all = optionsPanel.applyStatusItem == null || optionsPanel.applyStatusItem.isSelected() || selected == null;
		for(Enumeration accounts = rootNode.children(); accounts.hasMoreElements(); ) {
			ContactTreeNode account = (ContactTreeNode) accounts.nextElement();
			Contact contact = (Contact) account.getUserObject();
			AbstractIMClient service = contact.getIconSet();
			if(service != null && (all || service == selected.getIconSet())) {
				service.setStatus(status, "");
				contact.updateStatus(status, 5);
				treeModel.nodeChanged(account);
			}
		}
		if(eventSink.user != defaultGroup) {
			eventSink.user.setStatus(status, "");
		}
		notifier.setState(status);
		refreshMenus();
	}

	/**
	 * Shows my status (that of the first account) on the status button.
	 */
	void updateStatusButton() {
		if(rootNode.getChildCount() == 0) {
			return;
		}
		Contact account = (Contact) ((ContactTreeNode) rootNode.getChildAt(0)).getUserObject();
		int status = account.getStatusCode();
		String name = status == 56 || status == 59 ? "Away" : status == 57 ? "Busy" : status == 58 || status == 51 ? "Invisible" : "Online";
		statusButton.setIcon(account.getStatusButtonIcon());
		statusButton.setText(LocaleUtils.getString(LOCALE_BUNDLE, name));
	}

	private void showStatusMenu() {
		JPopupMenu menu = new JPopupMenu();
		String[] names = {"Online", "Away", "Busy", "Invisible"};
		for(int i = 0; i < names.length; i++) {
			JMenuItem item = new JMenuItem(LocaleUtils.getString(LOCALE_BUNDLE, names[i]));
			item.setActionCommand("Status" + (55 + i));
			item.addActionListener(this);
			item.setEnabled(!session.isWorkingOffline());
			menu.add(item);
		}
		menu.show(statusButton, 0, statusButton.getHeight());
	}

	/**
	 * Shows me as online to the selected contacts, or as offline (they are blocked).
	 */
	void setOnlineVisible(boolean visible) {
		Contact[] selected = getSelectedContacts();
		for(int i = 0; i < selected.length; i++) {
			Contact contact = selected[i];
			if(!contact.isStatusDisplayed() || contact.getIconSet() == null) {
				continue;
			}
			contact.setBlocked(!visible);
			contact.updateStatus(-1, -1);
			AbstractIMClient service = contact.getIconSet();
			if(service instanceof ChatGroup) {
				application.getThreadPool().invokeInBackground(() -> ((ChatGroup) service).setBlocked(contact.getUserId(), !visible));
			} else {
				service.updateGroups(new String[0], new String[] {contact.getIdentifier()}, visible);
			}
		}
		tree.repaint();
		refreshMenus();
	}

	public void saveUserProperties(UserPreferenceDataInterface.StoreType type) {
		properties.setInt(null, "ApplyToAll", optionsPanel.applyStatusItem != null && optionsPanel.applyStatusItem.isSelected() ? 1 : 0);
		settings.saveUserProperties(type);
	}

	// -------------------------------------------------------------------------
	// Selection

	Contact getSelectedContact() {
		TreePath path = tree.getSelectionPath();
		if(path == null) {
			return null;
		}
		Object value = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
		return value instanceof Contact ? (Contact) value : null;
	}

	Contact[] getSelectedContacts() {
		TreePath[] paths = tree.getSelectionPaths();
		ArrayList result = new ArrayList();
		if(paths != null) {
			for(int i = 0; i < paths.length; i++) {
				Object value = ((DefaultMutableTreeNode) paths[i].getLastPathComponent()).getUserObject();
				if(value instanceof Contact) {
					result.add(value);
				}
			}
		}
		return (Contact[]) result.toArray(new Contact[result.size()]);
	}

	int getSelectedCount() {
		return tree.getSelectionCount();
	}

	Contact getFocusedContact() {
		return getSelectedContact();
	}

	Contact[] getContactList() {
		return getSelectedContacts();
	}

	/**
	 * The listed contacts of the native services that are online now (a chat line reaches them;
	 * ChatLinePanel.ensureOnline offers a message for the others).
	 */
	public Contact[] getContacts() {
		ArrayList online = new ArrayList();
		synchronized(contactsById) {
			for(Iterator it = contactsById.values().iterator(); it.hasNext(); ) {
				Contact contact = (Contact) it.next();
				if(contact.getStatusCode() != 51) {
					online.add(contact);
				}
			}
		}
		// and those of the IM services, as each service last gave its list (updateContacts)
		synchronized(serviceContacts) {
			for(Iterator it = serviceContacts.values().iterator(); it.hasNext(); ) {
				Contact[] list = (Contact[]) it.next();
				for(int i = 0; i < list.length; i++) {
					if(list[i].getStatusCode() != 51) {
						online.add(list[i]);
					}
				}
			}
		}
		return (Contact[]) online.toArray(new Contact[online.size()]);
	}

	Contact findContact(int userId) {
		Contact contact;
		synchronized(contactsById) {
			contact = (Contact) contactsById.get(Integer.valueOf(userId));
		}
		if(contact == null) {
			synchronized(contactMap) {
				contact = (Contact) contactMap.get(Integer.valueOf(userId));
			}
		}
		return contact;
	}

	/**
	 * The listed contact with the user id, or else the handle, of service; a new one when none is
	 * listed.
	 */
	public Contact findContact(int userId, String handle, String name, AbstractIMClient service) {
		if(userId != 0) {
			Contact contact = findContact(userId);
			if(contact != null) {
				return contact;
			}
		}
		for(Enumeration nodes = rootNode.breadthFirstEnumeration(); nodes.hasMoreElements(); ) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
			if(node == rootNode) {
				continue;
			}
			Contact contact = (Contact) node.getUserObject();
			if(contact.isStatusDisplayed() && contact.getIconSet() == service && handle != null && handle.equalsIgnoreCase(contact.getHandle())) {
				return contact;
			}
		}
		return new Contact(0, userId, handle, name, "", 0, service == null ? 51 : service.getStatusCode(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, service);
	}

	public Contact findOrAddContact(int userId, String handle, String name, AbstractIMClient service) {
		return findContact(userId, handle, name, service);
	}

	/**
	 * Called by an IM service with its new contact list; the service's node is rebuilt.
	 */
	public void updateContacts(int serviceId, Contact[] list) {
		synchronized(serviceContacts) {
			serviceContacts.put(Integer.valueOf(serviceId), list);
		}
		SwingUtilities.invokeLater(() -> {
			for(Enumeration accounts = rootNode.children(); accounts.hasMoreElements(); ) {
				ContactTreeNode account = (ContactTreeNode) accounts.nextElement();
				AbstractIMClient service = ((Contact) account.getUserObject()).getIconSet();
				if(service != null && !(service instanceof ChatGroup) && service.getCapabilities() == serviceId && list.length > 0 && list[0].getIconSet() == service) {
					ContactTreeNode online = findChildNode(account, 0, null);
					ContactTreeNode offline = findChildNode(account, 1, null);
					if(online != null && offline != null) {
						online.removeAllChildren();
						offline.removeAllChildren();
						for(int i = 0; i < list.length; i++) {
							if(list[i].isStatusDisplayed()) {
								(list[i].getStatusCode() == 51 ? offline : online).add(new ContactTreeNode(list[i], null));
							}
						}
						treeModel.reload(account);
						expandNode(account);
					}
				}
			}
		});
	}

	// -------------------------------------------------------------------------
	// Editing contacts and groups

	/**
	 * Shows hover feedback: the hand cursor over a contact.
	 */
	void treeMouseMoved(MouseEvent event) {
		TreePath path = tree.getPathForLocation(event.getX(), event.getY());
		boolean overContact = path != null && ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() instanceof Contact && ((Contact) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject()).isStatusDisplayed();
		tree.setCursor(java.awt.Cursor.getPredefinedCursor(overContact ? java.awt.Cursor.HAND_CURSOR : java.awt.Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Ends an in-place rename: the typed name is kept and saved, unless the edit was cancelled or
	 * left empty.
	 */
	void finishRename(boolean cancelled, Contact contact) {
		Object text = editedText;
		editedText = null;
		if(cancelled || contact == null || text == null || text.toString().trim().length() == 0) {
			tree.repaint();
			return;
		}
		String name = text.toString().trim();
		if(contact.getStatus() == 6) {
			String oldName = contact.getHandle();
			contact.setEditedValue(name);
			if(contact.getIconSet() != null && !(contact.getIconSet() instanceof ChatGroup)) {
				// sendRequest renames the group of that id on an IM service (MsnClient)
				contact.getIconSet().sendRequest(contact.getFullDisplayName(), null, name, 0);
			}
			if(contact.getIconSet() instanceof ChatGroup) {
				((ChatGroup) contact.getIconSet()).renameGroup(contact.getFullDisplayName(), oldName, name);
			}
		} else {
			contact.setEditedValue(name);
			if(contact.getIconSet() instanceof ChatGroup) {
				((ChatGroup) contact.getIconSet()).renameContact(Integer.toString(contact.getUserId()), contact.getNickname());
			} else if(contact.getIconSet() != null) {
				contact.getIconSet().renameContact(contact.getHandle(), contact.getNickname());
			}
		}
		TreePath path = tree.getSelectionPath();
		if(path != null) {
			treeModel.nodeChanged((DefaultMutableTreeNode) path.getLastPathComponent());
		}
	}

	/**
	 * Moves (or copies) the contact of node drag into the group node drop; a clone goes to another
	 * service.
	 */
	void moveContact(ContactTreeNode drag, ContactTreeNode drop, boolean clone, boolean copy) {
		Contact contact = (Contact) drag.getUserObject();
		Contact group = (Contact) drop.getUserObject();
		ContactTreeNode parent = (ContactTreeNode) drag.getParent();
		Contact oldGroup = parent == null ? null : (Contact) parent.getUserObject();
		AbstractIMClient service = group.getIconSet();
		if(clone || !(service instanceof ChatGroup)) {
			if(service != null && !clone && group.getStatus() == 6) {
				// an IM service's own groups: sendFile copies, sendMessage moves (MsnClient)
				if(copy) {
					service.sendFile(null, contact.getIdentifier(), group.getFullDisplayName(), null);
				} else {
					service.sendMessage(null, contact.getIdentifier(), oldGroup != null && oldGroup.getStatus() == 6 ? oldGroup.getFullDisplayName() : null, group.getFullDisplayName(), null, null);
				}
			} else if(service != null) {
				service.addContact(contact.getHandle(), group.getHandle());
			}
			return;
		}
		ChatGroup chatGroup = (ChatGroup) service;
		int groupCode = group.getStatus() == 6 ? chatGroup.toGroupCode(group.getFullDisplayName()) : 0;
		if(copy) {
			chatGroup.copyContact(contact.getUserId(), groupCode);
			Contact twin = new Contact(0, contact.getUserId(), contact.getHandle(), contact.getFullDisplayName(), contact.getNickname(), contact.getNameType(), contact.getStatusCode(), groupCode, 0, 0, 0, 0, 0, 0, 0, contact.getStatus(), 0, service);
			drop.add(new ContactTreeNode(twin, null));
		} else {
			int oldCode = oldGroup != null && oldGroup.getStatus() == 6 ? chatGroup.toGroupCode(oldGroup.getFullDisplayName()) : 0;
			chatGroup.moveContact(contact.getUserId(), oldCode, groupCode);
			contact.setGroupIndex(groupCode);
			drag.removeFromParent();
			drop.add(drag);
		}
	}

	/**
	 * Adds the user that asked for access (handle address) to my contacts of service.
	 */
	void addRequestingUser(ChatGroup service, String address, boolean notify) {
		application.getThreadPool().invokeInBackground(() -> {
			UserInfoData info = service.requestUserInfo(address, null, frame);
			if(info != null && notify) {
				SwingUtilities.invokeLater(new UserInfoUpdateTask(this, new UserInfoResult(info, service)));
			}
			SwingUtilities.invokeLater(() -> refreshGroups());
		});
	}

	/**
	 * Asks for a handle and adds that user to the selected service.
	 */
	void addContact() {
		Contact selected = getSelectedContact();
		AbstractIMClient service = selected != null && selected.getIconSet() != null ? selected.getIconSet() : defaultGroup;
		if(service == null) {
			return;
		}
		String handle = Dialogs.showInput(frame, LocaleUtils.getString(LOCALE_BUNDLE, "New_Contact..."), LocaleUtils.getString(LOCALE_BUNDLE, "Enter_the_contact's_user_name"));
		if(handle == null || handle.trim().length() == 0) {
			return;
		}
		String group = selected != null && selected.getStatus() == 6 ? selected.getHandle() : "";
		application.getThreadPool().invokeInBackground(() -> {
			UserInfoData info;
			if(service instanceof ChatGroup) {
				info = ((ChatGroup) service).addContactToGroup(handle.trim(), selected != null && selected.getStatus() == 6 ? ((ChatGroup) service).toGroupCode(selected.getFullDisplayName()) : 0);
			} else {
				// requestUserInfo adds the address to an IM service's list (MsnClient)
				info = service.requestUserInfo(handle.trim(), null, frame);
			}
			if(info != null) {
				SwingUtilities.invokeLater(new UserInfoUpdateTask(this, new UserInfoResult(info, service)));
				SwingUtilities.invokeLater(() -> refreshGroups());
			} else {
				SwingUtilities.invokeLater(() -> Dialogs.showMessage(frame, LocaleUtils.getString(LOCALE_BUNDLE, "User_not_found"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0));
			}
		});
	}

	/**
	 * Removes the selected contact after asking.
	 */
	void removeContacts() {
		Contact[] selected = getSelectedContacts();
		TreePath[] paths = tree.getSelectionPaths();
		if(selected.length != 1 || paths == null || !selected[0].isStatusDisplayed()) {
			return;
		}
		Dialogs.confirm(Dialogs.getFrameForComponent(this), LocaleUtils.getString(LOCALE_BUNDLE, "Are_you_sure_you_want_to_remove_the_selected_contact?"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0, 3, RecipientAction.ACTION_DELETE, new RecipientAction(this, selected[0], paths[0]), true);
	}

	void renameSelected() {
		TreePath path = tree.getSelectionPath();
		if(path != null && tree.isPathEditable(path)) {
			tree.startEditingAtPath(path);
		}
	}

	void createGroup(ActionEvent e) {
		ChatGroup service = getSelectedService();
		AbstractIMClient other = getSelectedContact() != null && !(getSelectedContact().getIconSet() instanceof ChatGroup) ? getSelectedContact().getIconSet() : null;
		String name = Dialogs.showInput(frame, LocaleUtils.getString(LOCALE_BUNDLE, "New_Group..."), LocaleUtils.getString(LOCALE_BUNDLE, "Group_Name"));
		if(service == null && other == null || name == null || name.trim().length() == 0) {
			return;
		}
		application.getThreadPool().invokeInBackground(() -> {
			if(other != null) {
				// getStatusLabel adds a group to an IM service (MsnClient)
				other.getStatusLabel(name.trim(), 0);
			} else {
				service.addGroup(name.trim(), groupData == null ? 0 : groupData.length);
			}
			SwingUtilities.invokeLater(() -> refreshScreen(RefreshType.NORMAL, null));
		});
	}

	void editGroup(ActionEvent e) {
		TreePath path = tree.getSelectionPath();
		Contact group = getSelectedContact();
		if(path != null && group != null && group.getStatus() == 6 && group.getFullDisplayName().length() > 0) {
			tree.startEditingAtPath(path);
		}
	}

	void deleteGroup(ActionEvent e) {
		Contact group = getSelectedContact();
		ChatGroup service = getSelectedService();
		if(group == null || service == null || group.getStatus() != 6 || group.getFullDisplayName().length() == 0) {
			return;
		}
		if(Dialogs.showConfirm(frame, LocaleUtils.getString(LOCALE_BUNDLE, "Are_you_sure_you_want_to_delete_the_selected_group?"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning")) != 0) {
			return;
		}
		application.getThreadPool().invokeInBackground(() -> {
			if(group.getIconSet() != null && !(group.getIconSet() instanceof ChatGroup)) {
				// renameContact removes the group of that id from an IM service (MsnClient)
				group.getIconSet().renameContact(group.getFullDisplayName(), null);
			} else {
				service.removeGroup(service.toGroupCode(group.getFullDisplayName()));
			}
			SwingUtilities.invokeLater(() -> refreshScreen(RefreshType.NORMAL, null));
		});
	}

	/**
	 * Moves the selected group one place up or down among its siblings and saves the order.
	 */
	void moveGroup(boolean up) {
		TreePath path = tree.getSelectionPath();
		Contact group = getSelectedContact();
		ChatGroup service = getSelectedService();
		if(path == null || group == null || service == null || group.getStatus() != 6) {
			return;
		}
		ContactTreeNode node = (ContactTreeNode) path.getLastPathComponent();
		ContactTreeNode parent = (ContactTreeNode) node.getParent();
		int index = parent.getIndex(node);
		int target = up ? index - 1 : index + 1;
		if(target < 0 || target >= parent.getChildCount() || ((Contact) ((ContactTreeNode) parent.getChildAt(target)).getUserObject()).getStatus() != 6) {
			return;
		}
		parent.remove(index);
		parent.insert(node, target);
		treeModel.reload(parent);
		expandNode(parent);
		tree.setSelectionPath(new TreePath(node.getPath()));
		ArrayList codes = new ArrayList();
		for(Enumeration children = parent.children(); children.hasMoreElements(); ) {
			Contact child = (Contact) ((ContactTreeNode) children.nextElement()).getUserObject();
			if(child.getStatus() == 6 && child.getFullDisplayName().length() > 0) {
				codes.add(Integer.valueOf(service.toGroupCode(child.getFullDisplayName())));
			}
		}
		application.getThreadPool().invokeInBackground(() -> {
			for(int i = 0; i < codes.size(); i++) {
				service.setGroupIndex(((Integer) codes.get(i)).intValue(), i);
			}
		});
	}

	/**
	 * The native service of the selection, else the default one.
	 */
	private ChatGroup getSelectedService() {
		Contact contact = getSelectedContact();
		if(contact != null && contact.getIconSet() instanceof ChatGroup) {
			return (ChatGroup) contact.getIconSet();
		}
		return defaultGroup;
	}

	void editAccessRights(ActionEvent e) {
		optionsPanel.getActionListener().editAccessRights();
	}

	/**
	 * Sends my address book entry to the selected contacts as a message.
	 */
	void sendAddressBook(ActionEvent e) {
		ArrayList recipients = new ArrayList();
		Contact[] selected = getSelectedContacts();
		for(int i = 0; i < selected.length; i++) {
			if(selected[i].isStatusDisplayed()) {
				recipients.add(new MessageRecipientData(0, selected[i].toUserInfoData()));
			}
		}
		openMessage(recipients, null, settings.screenName, false);
	}

	/**
	 * Opens the access-rights dialog of contact userId of service. OK saves the rights and answers
	 * the contact's request, if there is one (StatusUpdateTask); Cancel declines it.
	 */
	void openAccessRights(ChatGroup service, int userId, String name, String handle, boolean request) {
		ContactPermissionsPanel panel = new ContactPermissionsPanel(application, userId, 0, request, true, false);
		RequestDialog dialog = new RequestDialog(frame, false, panel, name, null);
		dialog.setListener(new StatusUpdateTask(this, dialog, panel, service, handle, userId));
		dialog.show(getRootPane(), false);
	}

	// -------------------------------------------------------------------------
	// Messages, chats and windows

	/**
	 * The mail module, which writes and sends messages.
	 */
	MessageController getMessenger() {
		return application.getMailModule();
	}

	MessageController getMessagesPanel() {
		return application.getMailModule();
	}

	/**
	 * Opens a new message to recipients, with the attachments and text given.
	 */
	public void openMessage(List recipients, List attachments, String text, boolean send) {
		getMessenger().send(recipients, null, text, attachments, send);
	}

	public void sendMessage(List recipients, List attachments, String text, boolean send) {
		openMessage(recipients, attachments, text, send);
	}

	public void send(List recipients, List attachments, String text, boolean send) {
		openMessage(recipients, attachments, text, send);
	}

	void sendInvites(List recipients, List attachments, String text, boolean send) {
		openMessage(recipients, attachments, text, send);
	}

	/**
	 * Writes an e-mail to the selected contacts.
	 */
	void openChatWindows(Contact[] selected) {
		ArrayList recipients = new ArrayList();
		for(int i = 0; i < selected.length; i++) {
			if(selected[i].isStatusDisplayed()) {
				recipients.add(new MessageRecipientData(0, selected[i].toUserInfoData()));
			}
		}
		if(recipients.size() > 0) {
			openMessage(recipients, null, "", false);
		}
	}

	/**
	 * The open chat line with user id (and chat id) or the given handle on service, or null.
	 */
	public ChatLinePanel findChatLine(int userId, int chatId, String handle, AbstractIMClient service, String sessionId) {
		for(int i = 0; i < windows.size(); i++) {
			if(windows.get(i) instanceof ChatWindow) {
				ChatLinePanel panel = ((ChatWindow) windows.get(i)).findConversation(userId, chatId, handle, service, sessionId);
				if(panel != null) {
					return panel;
				}
			}
		}
		return null;
	}

	/**
	 * Opens a chat line with contact in a chat window, a shared one when tabs are on.
	 */
	public ChatLinePanel openChatLine(int userId, int chatId, BinaryWriter writer, Contact contact, boolean wait) {
		ChatWindow window = null;
		if((settings.tabFlags & 1) != 0) {
			for(int i = windows.size() - 1; i >= 0 && window == null; i--) {
				if(windows.get(i) instanceof ChatWindow) {
					window = (ChatWindow) windows.get(i);
				}
			}
		}
		if(window == null) {
			window = createTarget(null);
		}
		ChatLinePanel panel = new ChatLinePanel(window, this, application, (GlobalPool) client, settings);
		panel.startChat(userId, chatId, writer, contact, wait);
		// A line the other user opened (wait) shows without taking the focus; one the user opens comes to the front.
		window.showConversation(panel, wait);
		window.applyProperties(iconProps, false);
		// Its header and title name the contact until the first member joins.
		window.applyMessageSettings(contact);
		return panel;
	}

	/**
	 * A new chat window, kept in windows until it closes.
	 */
	public ChatWindow createTarget(ChatLinePanel panel) {
		ChatWindow window = new ChatWindow(frame, this, application);
		registerDialog(window);
		if(panel != null) {
			// A line detached from its window: the new window shows it.
			window.applyProperties(iconProps, false);
			window.showConversation(panel, false);
		}
		return window;
	}

	/**
	 * Keeps window among the open windows until it closes.
	 */
	public void registerDialog(Window window) {
		windows.add(window);
		window.addWindowListener(new WindowCloseListener(this, window));
	}

	public WindowList getGroupList() {
		return new WindowList();
	}

	/** The open chat windows. */
	public class WindowList {
		public List getAll() {
			ArrayList result = new ArrayList();
			for(int i = 0; i < windows.size(); i++) {
				if(windows.get(i) instanceof ChatWindow) {
					result.add(windows.get(i));
				}
			}
			return result;
		}
	}

	/** The messenger's open chat windows, as the Window menu lists them. */
	public WindowRegistry getWindowRegistry() {
		return windowRegistry;
	}

	/**
	 * The messenger's preference page, shown from a chat window.
	 */
	public MessengerOptionsPanel createPreferencePanel(ChatWindow window) {
		return new MessengerOptionsPanel(application);
	}

	public NotificationManager getNotifier() {
		return notifier;
	}

	public NotificationManager getNotificationManager() {
		return notifier;
	}

	/**
	 * The native service that chats go through.
	 */
	public ChatGroup getActiveClient() {
		return defaultGroup;
	}

	public ChatGroup getConnection() {
		return defaultGroup;
	}

	public ClientSession getApplication() {
		return application;
	}

	public String getSessionKey() {
		return defaultGroup == null ? "" : defaultGroup.getSessionKey();
	}

	/**
	 * The mail module, which keeps the history of messages and chat lines.
	 */
	public MessageController getMessageArchive() {
		return application.getMailModule();
	}

	/**
	 * The line that broadcasts are received through (its ports and receives).
	 */
	PortAllocator getCurrentLine() {
		return routers;
	}

	GroupMessageTask findLine(int userId) {
		for(int i = 0; i < routers.sessionQueue.size(); i++) {
			GroupMessageTask task = (GroupMessageTask) routers.sessionQueue.get(i);
			if(task.contact.getUserId() == userId) {
				return task;
			}
		}
		return null;
	}

	/**
	 * The broadcast that the chat lines show, or null when broadcasts can't be received.
	 */
	public BroadcastHolder getBroadcastHolder() {
		return broadcastHolder;
	}

	/**
	 * Shows slot of the running broadcast.
	 */
	public void switchGroup(int slot) {
		broadcastHolder.select(slot);
	}

	/**
	 * Receives the broadcast of contact again.
	 */
	public void resend(Contact contact) {
		application.getThreadPool().invokeInBackground(new RouterConnectTask(this, contact));
	}

	/**
	 * The approval dialog for contact, who asked to see my status.
	 */
	static LoginDialog createMessageForContact(AppController controller, Contact contact) {
		// A request that is shown and not yet answered is shown again, not a second time.
		for(Iterator it = controller.windows.iterator(); it.hasNext(); ) {
			Object window = it.next();
			if(window instanceof LoginDialog && ((LoginDialog) window).asks(contact)) {
				return (LoginDialog) window;
			}
		}
		LoginDialog dialog = new LoginDialog(controller.frame, false, controller, contact.getIconSet(), contact.getHandle(), contact.getPreferredName(), contact.getUserId(), contact.getPreferredName());
		controller.registerDialog(dialog);
		return dialog;
	}

	// -------------------------------------------------------------------------
	// Menus

	void updateMenus() {
		refreshMenus();
	}

	void refreshMenus() {
		updateStatusButton();
		Contact contact = getSelectedContact();
		optionsPanel.prepareMainPopupMenu(getSelectedCount(), contact);
		if(contact != null && contact.getStatus() == 6) {
			optionsPanel.getContactPopupMenu(getSelectedCount() == 1, contact);
		}
		repaint();
	}

	public void updateUI() {
		super.updateUI();
		if(optionsPanel != null) {
			optionsPanel.updateUI();
		}
	}

	/**
	 * The commands of the messenger's menus.
	 */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if("NewMessengerContactAction".equals(command)) {
			addContact();
		} else if("RemoveMessengerContactAction".equals(command)) {
			removeContacts();
		} else if("RenameMessengerContactAction".equals(command)) {
			renameSelected();
		} else if("HistoryAction".equals(command)) {
			Contact contact = getSelectedContact();
			MessageHistoryDialog panel = new MessageHistoryDialog(contact == null ? 0 : contact.getUserId(), getMessageArchive(), settings, application);
			ModalDialog dialog = new ModalDialog(frame, false, panel, LocaleUtils.getString(LOCALE_BUNDLE, "MessageHistoryDialog.Form.title"), null, DialogMode.STANDARD);
			DialogUtils.showDialog(dialog, true, true);
			dialog.show(getRootPane(), false);
		} else if("ReceiveBroadcastAction".equals(command)) {
			Contact contact = getSelectedContact();
			if(contact != null) {
				resend(contact);
			}
		} else if("AttendeeListAction".equals(command)) {
			Contact contact = getSelectedContact();
			GroupMessageTask task = contact == null ? null : findLine(contact.getUserId());
			if(task != null && defaultGroup != null) {
				defaultGroup.sendCommand("", "", false, task.contact.getUserId(), 74);
			}
		} else if("RefreshAction".equals(command)) {
			forcePending = true;
			refreshScreen(RefreshType.NORMAL, null);
		} else if("SortByAction1".equals(command) || "SortByAction2".equals(command)) {
			int mode = "SortByAction1".equals(command) ? 0 : 1;
			if(sortSettings.sortMode != mode) {
				sortSettings.sortMode = mode;
				settings.mode = mode;
				saveUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE);
				refreshScreen(RefreshType.NORMAL, null);
			}
		} else if("DisplayNameTypeAction1".equals(command) || "DisplayNameTypeAction2".equals(command)) {
			settings.displayNameMode = "DisplayNameTypeAction1".equals(command) ? 0 : 1;
			settings.displayOptions = settings.displayNameMode;
			saveUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE);
			refreshScreen(RefreshType.NORMAL, null);
		} else if("ShowPictureAction".equals(command)) {
			Contact.useDefaultIcons = optionsPanel.showPicturesItem.isSelected();
			tree.repaint();
		} else if("ApplyToAllAction".equals(command)) {
			saveUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE);
		} else if("SetupProfilesAction".equals(command)) {
			application.showPreferenceDialog(frame, null, null);
		} else if("ChangeHandleAction".equals(command)) {
			String name = Dialogs.showInput(frame, LocaleUtils.getString(LOCALE_BUNDLE, "Change_Display_Name..."), settings.screenName);
			if(name != null && name.trim().length() > 0) {
				settings.screenName = name.trim();
				if(defaultGroup != null) {
					defaultGroup.setStatusMessage(settings.screenName);
				}
				saveUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE);
			}
		} else if(command != null && command.startsWith("Status")) {
			setMyStatus(Integer.parseInt(command.substring(6)));
		}
	}

	public void refreshScreen(RefreshType type, Object data) {
		refreshView(0, 0, true);
	}

	// -------------------------------------------------------------------------
	// MessengerModuleInterface

	/**
	 * Sends a command to user toUser over the realtime channel; REALTIMESERVER kinds go to a
	 * server service.
	 */
	public void sendMessageCmd(int toUser, int cmd, MessageType type, MessageStatus status, String header, String body, byte[] blob, int blobType, boolean queueWhenOffline) {
		MessageBuffer packet = new MessageBuffer(header == null ? "" : header, settings.screenName, userCode, toUser, cmd);
		packet.blob = blob;
		ChatGroup.sendPacket(packet, body, false, session.getConnection());
	}

	/**
	 * My listed contacts of the native services (UVCLIST) or of every service (ALLLIST).
	 */
	public UserInfoData[] getUserInfoData(UserInfoType type) {
		ArrayList result = new ArrayList();
		HashMap seen = new HashMap();
		for(Enumeration nodes = rootNode.breadthFirstEnumeration(); nodes.hasMoreElements(); ) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
			if(node == rootNode) {
				continue;
			}
			Contact contact = (Contact) node.getUserObject();
			if(contact.isStatusDisplayed() && (type == UserInfoType.ALLLIST || contact.getIconSet() instanceof ChatGroup) && seen.put(contact.getIdentifier(), contact) == null) {
				result.add(contact.toUserInfoData());
			}
		}
		return (UserInfoData[]) result.toArray(new UserInfoData[result.size()]);
	}

	public UserInfoData getUserInfoDataFromCode(int userId, String name) {
		Contact contact = findContact(userId);
		if(contact != null) {
			return contact.toUserInfoData();
		}
		return new UserInfoData(0, userId, name, name, name, null, 0, name, 0, 0);
	}

	/**
	 * The presence of user userId as I see it.
	 */
	public com.uvc.data.UserAvailabilityData getUserAvailability(int userId, int serviceId, String identifier) {
		Contact contact = findContact(userId);
		return new com.uvc.data.UserAvailabilityData(userId, contact == null ? 51 : contact.getStatusCode(), contact != null);
	}

	/**
	 * The contact menu items of user userId of service serviceId, or null when not listed.
	 */
	public List getBuddyMenuItems(int userId, int serviceId, String identifier) {
		Contact contact = findContact(userId);
		if(contact == null && identifier != null) {
			for(Enumeration nodes = rootNode.breadthFirstEnumeration(); nodes.hasMoreElements() && contact == null; ) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
				if(node != rootNode && identifier.equals(((Contact) node.getUserObject()).getIdentifier())) {
					contact = (Contact) node.getUserObject();
				}
			}
		}
		if(contact == null) {
			return null;
		}
		return optionsPanel.createContactMenuItems(contact);
	}

	public boolean canSendMessageToUser(int userId) {
		Contact contact = findContact(userId);
		return contact != null && contact.getStatus() != 2;
	}
}

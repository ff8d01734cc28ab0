package app.messenger.ui;

import app.data.MessageQuery;
import app.sendrecv.SendRecvSummaryPanel;

import client.core.GlobalPool;
import client.query.GroupFolderQuery;

import com.uvc.ClientSession;
import com.uvc.CompletionCallback;
import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.CategoryData;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserInfoData;
import com.uvc.database.ResultSetInterface;
import com.uvc.gui.TreeHost;
import com.uvc.gui.tree.StyledTreeNode;
import com.uvc.mail.EmailAccount;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.StatusBarInterface;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.ui.progress.SyncProgress;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import model.UserPreferences;

import model.FilterCondition;
import rules.FilterAction;
import rules.FilterRule;
import rules.FilterType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * The mail module's main panel: the folder tree and folder bar, the message list, and the split
 * preview of the chosen message. It is the ActionListener of every command of MessengerMenuBuilder.
 */
public class MessageController extends JPanel implements ActionListener, ListSelectionListener,
		TreeSelectionListener, TreeHost, RefreshScreenInterface {

	/** Drag flavor of messages and of folders dragged in the folder tree; both are one value. */
	public static final DataFlavor MESSAGE_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "Messages");
	public static final DataFlavor DRAG_FLAVOR = MESSAGE_FLAVOR;

	public static final String BUNDLE = "Resources/Messenger/LocaleInfo";

	/** Built-in folder kinds, by type: inbox, outbox, sent, drafts, templates, trash. */
	public static final String[] FOLDER_NAMES = {"Inbox", "Outbox", "Sent_Items", "Drafts", "Templates", "Deleted_Items"};

	public ClientSession application;
	public GlobalPool session;
	public GlobalPool globalPool;
	public GlobalPool connection;
	public GlobalPool currentUser;
	public UserPreferences settings;
	/** Signalled once the presence of the listed users is known. */
	public CompletionCallback presence = new CompletionCallback();
	/** Cleared by MailSettingsLoader once accounts, signatures and trusted sources are loaded. */
	public CompletionCallback loadLock = new CompletionCallback();
	public final Object lock = new Object();

	public EmailSyncManager emailService;
	public EmailSyncManager imapSynchronizer;
	/** Enabled while the outbox is sent with each send/receive. */
	public JToggleButton syncSettings = new JToggleButton();
	/** Selected while the accounts are checked for mail every minute. */
	public JToggleButton autoCheck = new JToggleButton();
	public com.uvc.ui.BaseDialog settingsWindow;

	public MessengerMenuBuilder menus;
	public MessengerMenuBuilder menuBar;
	public MessengerMenuBuilder toolbar;
	public FolderTree folderTree;
	public FolderButtonPanel folderButtons;
	public MessageTable messageGrid;
	public MessageTableModel2 messageTable;
	public MessageTableModel2 tableModel;
	/**
	 * The list's two layouts (updateLayout): the multiline view's three columns and the one-line
	 * view's columns, each with its header.
	 */
	public MessageTableModel listModel;
	public MessageTableModel2 lineModel;
	public SortHeader listHeader;
	public com.uvc.ui.SortableTableHeader lineHeader;
	public int listRowHeight;
	/** The width mode (2 past 600 px, else 1) that the list was last laid out for. */
	public int widthMode = 1;
	public JScrollPane scrollPane;
	public JScrollPane listScroll;
	public MainSplitPane splitPane;
	public JPanel leftContainer;
	public JPanel rightContainer;
	public JPanel messageArea;
	public JPanel headerPanel;
	public JPanel footerPanel;
	public JComponent filterButton;
	public boolean filterVisible = true;
	public JComponent loadingPanel;
	public JComponent busyIndicator;
	public JLabel loadingLabel;
	public MessageDetailPanel detailPanel;
	public JTextComponent bodyPane;
	public JTextComponent menuTarget;
	public AbstractButton htmlMode;
	public AbstractButton plainMode;
	public AbstractButton allHeadersMode;
	public AbstractButton htmlToggle;
	public AbstractButton flagToggle;
	public JComponent warningPanel;

	/** The user whose folders are shown. */
	public UserInfoData shownUser;
	public ArrayList<FolderNode> folderNodes = new ArrayList<FolderNode>();
	public StyledTreeNode treeRoot;
	/** The folder messages leaving the outbox are put in before their move. */
	public FolderNode rootFolder;
	/** The view that lists every message whatever its folder; this module has none (null). */
	public FolderNode homeFolder;
	public FolderNode inboxFolder;
	public FolderNode unifiedInboxFolder;
	public FolderNode localInbox;
	public FolderNode imapInbox;
	public FolderNode defaultFolder;
	public FolderNode userFolder;
	public FolderNode searchFolder;
	public FolderNode currentFolder;
	public FolderNode selectedItem;
	public FolderNode popupFolder;
	public FolderNode targetNode;
	public String searchText = "";
	/** The scope of the search bar: all folders (the scope menu's item 1) or searchScope (item 0). */
	public boolean fullTextSearch;
	/** The folder shown when the search bar was used: "this folder" of the scope menu. */
	public FolderNode searchScope;

	public MessageData currentMessage;
	public MessageData previewedMessage;
	public ScheduledFuture markReadTask;
	public MessageSearch messageSearch;
	/** The folder store; the controller itself once it is built. */
	public MessageController folderStore;
	public RefreshScreenInterface screenRefresher = this;
	/** The detail menu of the message viewer and the list's header menus. */
	public MessageTable menuHelper;
	public MessengerMenuBuilder menuSupport;
	public JComponent sidebar;
	public JComponent sidebarHeader;
	public javax.swing.JTabbedPane sidebarTabs;
	public EmailSyncManager moveService;
	public EmailSyncManager imapFolders;
	public rules.FilterRule[] folderInfos = new rules.FilterRule[0];
	public rules.FilterRule[] otherFolders = new rules.FilterRule[0];

	public EmailAccount[] accounts = new EmailAccount[0];
	public MessageSignature[] signatures = new MessageSignature[0];
	public List<String> trustedSources = new ArrayList<String>();
	public CategoryData[] categoryData = new CategoryData[0];
	public boolean updatingCategories;
	/** The category list of the sidebar and the category chosen in it. */
	public JList categoryList = new JList();
	public Object listState;

	public FilterRule[] rules = new FilterRule[0];
	public FilterRule[] otherRules = new FilterRule[0];
	public FilterRule[] filterRules = new FilterRule[0];
	public FilterRule allMessagesFilter;
	public FilterRule currentFilter;
	public int filterMode = 0;
	public int viewStyle = 0;
	public int viewMode = 1;
	public int resizeLock = 0;
	public int batchSize = 50;
	public final ArrayList pendingMessages = new ArrayList();
	public final HashMap pendingItems = new HashMap();
	public boolean needsRefresh;
	public Date latestDate;
	public String pendingText;
	/** The open message windows. */
	public final ArrayList windows = new ArrayList();

	/**
	 * Builds the panel for the signed-in user of app; start() loads the folders and starts the
	 * mail service.
	 */
	public MessageController(ClientSession app) {
		super(new BorderLayout());
		application = app;
		globalPool = (GlobalPool) app.getGlobalPool();
		session = globalPool;
		connection = globalPool;
		currentUser = globalPool;
		settings = (UserPreferences) app.getUserPreferenceData();
		MessageData.application = app;
		syncSettings.setSelected(true);
		autoCheck.setSelected(true);
		buildComponents();
		emailService = new EmailSyncManager(this, app);
		imapSynchronizer = emailService;
		moveService = emailService;
		imapFolders = emailService;
		folderStore = this;
		// settings.refresh()/reloadFolders() (after a folder move, a folder sync, an import) read the folders again
		settings.setFolderReloader(() -> refreshFolders(false));
	}

	private void buildComponents() {
		menus = new MessengerMenuBuilder(this, application, globalPool);
		menuBar = menus;
		menuSupport = menus;
		toolbar = menus;

		folderTree = new FolderTree(this, this, application);
		folderTree.addTreeSelectionListener(this);
		folderButtons = new FolderButtonPanel(this, folderTree, application);

		messageGrid = new MessageTable(this, application);
		// a drag of the selected rows goes to a folder of the tree or the bar, or out as .eml files
		java.awt.dnd.DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(messageGrid, java.awt.dnd.DnDConstants.ACTION_COPY_OR_MOVE, new java.awt.dnd.DragGestureListener() {
			public void dragGestureRecognized(java.awt.dnd.DragGestureEvent event) {
				if (getSelectedMessages().length > 0) {
					new FileDragTransferable(application, MessageController.this, messageGrid, getSelectedMessages()).startDrag(event, messageGrid, null, (java.awt.Point) null, (Cursor) null, null);
				}
			}
		});
		menuHelper = messageGrid;
		listModel = new MessageTableModel(messageGrid, this, application);
		tableModel = listModel;
		messageTable = tableModel;
		messageGrid.setModel(tableModel);
		// the header sorts the list: the flag and read columns by a click, every column from its
		// "Sort by" menu
		SortHeader header = new SortHeader(listModel.sortColumns, listModel.columns) {
			public void setSortColumn(int column, boolean ascending) {
				super.setSortColumn(column, ascending);
				tableModel.sortColumn(column, ascending);
			}
		};
		messageGrid.setTableHeader(header);
		header.setSortColumn(tableModel.getSortColumn(), tableModel.isAscending());
		tableModel.initEditors(messageGrid);
		listHeader = header;
		// the one-line view (updateLayout) shows the list's columns; its header sorts through the
		// list's header, which then names the choice in the multiline view too
		lineModel = new MessageTableModel2(messageGrid, this, application);
		lineModel.initEditors(messageGrid);
		lineHeader = new com.uvc.ui.SortableTableHeader(lineModel.columns) {
			public void setSortColumn(int column, boolean ascending) {
				super.setSortColumn(column, ascending);
				listHeader.setSortColumn(column, ascending);
			}
		};
		MessageCellRenderer rowRenderer = new MessageCellRenderer(this);
		messageGrid.setDefaultRenderer(MessageRowStyle.class, rowRenderer);
		listRowHeight = Math.max(16, rowRenderer.measureRowHeight());
		messageGrid.setRowHeight(listRowHeight);
		messageGrid.getSelectionModel().addListSelectionListener(this);
		scrollPane = new JScrollPane(messageGrid);
		listScroll = scrollPane;
		// a right click on a row opens the message menu (for the rows chosen), below the rows the
		// list's own menu (Edit_Category_List)
		messageGrid.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent event) {
				mouseReleased(event);
			}

			public void mouseReleased(java.awt.event.MouseEvent event) {
				int row = messageGrid.rowAtPoint(event.getPoint());
				if (!event.isPopupTrigger() || row < 0) {
					menus.handlePopupTrigger(event);
					return;
				}
				if (!messageGrid.isRowSelected(row)) {
					messageGrid.setRowSelectionInterval(row, row);
				}
				menus.showItemPopup(messageGrid, event.getPoint(), currentMessage, messageGrid.getSelectedRowCount());
			}
		});

		htmlMode = new JToggleButton();
		htmlMode.setSelected(settings.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE).getInt(null, "MessageViewTextType", 0) == 0);
		plainMode = new JToggleButton();
		plainMode.setSelected(!htmlMode.isSelected());
		allHeadersMode = new JToggleButton();
		allHeadersMode.setSelected(settings.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE).getInt(null, "MessageViewTextHeaders", 0) != 0);
		htmlToggle = htmlMode;
		flagToggle = allHeadersMode;

		detailPanel = new MessageDetailPanel(settings, this, application);
		detailPanel.initialize(null, null);
		// the preview shows with the module (a message window's panel is told by its window)
		detailPanel.componentShown();
		bodyPane = detailPanel.bodyEditor;
		menuTarget = detailPanel.bodyEditor;
		new ContextMenuListener(this, detailPanel.bodyEditor);
		messageArea = new JPanel(new BorderLayout());
		headerPanel = new JPanel(new BorderLayout());
		footerPanel = new JPanel(new BorderLayout());
		loadingLabel = new JLabel(LocaleUtils.getString(BUNDLE, "Loading..."));
		loadingLabel.setVisible(false);
		headerPanel.add(loadingLabel, BorderLayout.CENTER);
		messageArea.add(headerPanel, BorderLayout.NORTH);
		messageArea.add(detailPanel, BorderLayout.CENTER);
		messageArea.add(footerPanel, BorderLayout.SOUTH);

		JPanel searchContainer = new JPanel(new BorderLayout());
		menus.setupSearchPanel(searchContainer);
		messageGrid.searchBox = menus.searchFieldBox;
		filterButton = searchContainer;
		loadingPanel = new JPanel(new BorderLayout());
		busyIndicator = new JLabel(LocaleUtils.getString(BUNDLE, "Loading..."));
		busyIndicator.setVisible(false);
		loadingPanel.add(searchContainer, BorderLayout.CENTER);
		loadingPanel.add(busyIndicator, BorderLayout.EAST);
		// The vacation banner; CategoryLoadTask shows it while an account's responder is on.
		warningPanel = new app.sendrecv.VacationResponderPanel(application, this);
		warningPanel.setVisible(false);

		leftContainer = new ResizeAwarePanel(this);
		rightContainer = new JPanel(new BorderLayout());
		splitPane = new MainSplitPane(this);
		splitPane.setLeftComponent(leftContainer);
		splitPane.setRightComponent(rightContainer);
		splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);

		JPanel listPanel = new JPanel(new BorderLayout());
		listPanel.add(loadingPanel, BorderLayout.NORTH);
		listPanel.add(splitPane, BorderLayout.CENTER);
		listPanel.add(warningPanel, BorderLayout.SOUTH);

		JPanel folderPanel = new JPanel(new BorderLayout());
		folderPanel.add(new JScrollPane(folderTree), BorderLayout.CENTER);
		folderPanel.add(folderButtons, BorderLayout.SOUTH);
		JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, folderPanel, listPanel);
		mainSplit.setDividerLocation(200);
		add(mainSplit, BorderLayout.CENTER);
	}

	/**
	 * Loads accounts, signatures, trusted sources and categories, shows the signed-in user's
	 * folders and starts the mail service.
	 */
	public void start() {
		shownUser = application.getMessengerModule().getUserInfoDataFromCode(globalPool.getUserIDCode(), "");
		loadAccounts();
		presence.setDone(true);
		reloadFolderTree();
		loadFilterRules();
		emailService.start();
	}

	/**
	 * Reads the accounts, signatures and trusted sources again, then the categories; the compose
	 * windows and the vacation banner take them up.
	 */
	void loadAccounts() {
		loadLock.setDone(false);
		application.getThreadPool().invokeInBackground(new MailSettingsLoader(this));
		CompletionCallback ready = new CompletionCallback();
		ready.setDone(true);
		application.getThreadPool().invokeInBackground(new CategoryLoadTask(this, ready, new CompletionCallback()));
	}

	/** Stops the mail service. */
	public void stop() {
		emailService.stop();
	}


	// ------------------------------------------------------------------ shell

	/**
	 * The Mail place of the main window: the user combo above this panel. It refreshes the panel
	 * each time it is shown.
	 */
	public JComponent createModulePanel(java.awt.Frame frame) {
		UserSelectorPanel place = new UserSelectorPanel(frame, globalPool, this, application);
		place.addComponentListener(place);
		return place;
	}

	/**
	 * Adds the module's menus and tool bar items (MessengerMenuBuilder, PHASE1) to the main
	 * window's menu bar and tool bar; View and Tools items go into menus of those names.
	 */
	public void installMenus(javax.swing.JMenuBar menuBar, javax.swing.JToolBar toolBar) {
		javax.swing.JMenu viewMenu = new javax.swing.JMenu(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "View"));
		javax.swing.JMenu goMenu = new javax.swing.JMenu(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Go"));
		javax.swing.JMenu toolsMenu = new javax.swing.JMenu(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Tools"));
		List items = menus.setupMainMenuItems(com.uvc.module.ModuleActionComponentsInterface.LoadingPhase.PHASE1);
		for (int i = 0; i < items.size(); i++) {
			com.uvc.data.ModuleActionComponentData item = (com.uvc.data.ModuleActionComponentData) items.get(i);
			if (item.getParentID() == com.uvc.module.ModuleActionComponentsInterface.ParentType.VIEW) {
				viewMenu.add(item.getComponent());
			} else if (item.getParentID() == com.uvc.module.ModuleActionComponentsInterface.ParentType.TOOLS) {
				toolsMenu.add(item.getComponent());
			} else if (item.getParentID() == com.uvc.module.ModuleActionComponentsInterface.ParentType.GO) {
				goMenu.add(item.getComponent());
			} else {
				menuBar.add(item.getComponent());
			}
		}
		menuBar.add(viewMenu);
		menuBar.add(goMenu);
		menuBar.add(toolsMenu);
		items = menus.setupToolbarItems(com.uvc.module.ModuleActionComponentsInterface.LoadingPhase.PHASE1);
		for (int i = 0; i < items.size(); i++) {
			toolBar.add(((com.uvc.data.ModuleActionComponentData) items.get(i)).getComponent());
		}
	}

	// ------------------------------------------------------------------ folders

	/**
	 * Reads the shown user's folders (the built-in ones and the user's own) and rebuilds the tree,
	 * then selects the inbox or the folder shown before.
	 */
	public void reloadFolderTree() {
		// a receive calls it on its worker thread: the tree is rebuilt on the Swing thread
		if (!SwingUtilities.isEventDispatchThread()) {
			refreshFolders(false);
			return;
		}
		int userCode = getCurrentUser().getUserCode();
		ArrayList<FolderNode> nodes = new ArrayList<FolderNode>();
		StyledTreeNode root = new StyledTreeNode();
		FolderNode[] builtIn = new FolderNode[FOLDER_NAMES.length];
		for (int type = 0; type < FOLDER_NAMES.length; type++) {
			// the built-in folders are on the folder bar, where they can't be hidden
			GroupFolderData data = new GroupFolderData(0, userCode, type, LocaleUtils.getString(BUNDLE, FOLDER_NAMES[type]), false, false, 0, 0, 0, 0, GroupFolderData.RecordType.DEFAULT, 0, true, 0, 0);
			data.setIcon(FolderNode.iconFor(getClass(), type, false));
			builtIn[type] = new FolderNode(data);
			builtIn[type].setSortOrder(type);
			nodes.add(builtIn[type]);
			root.add(builtIn[type]);
		}
		GroupFolderData[] own = GroupFolderQuery.getFolders(application, userCode);
		// the folders that the access-rights dialog offers for sharing and names
		settings.setGroupFolderData(own);
		HashMap byCode = new HashMap();
		for (int i = 0; i < own.length; i++) {
			if (own[i].getIcon() == null) {
				own[i].setIcon(FolderNode.iconFor(getClass(), -1, false));
			}
			SaveColorsTask.loadColor(this, own[i]);
			FolderNode node = new FolderNode(own[i]);
			node.setSortOrder(FOLDER_NAMES.length + i);
			byCode.put(own[i].getFolderCode(), node);
			nodes.add(node);
		}
		for (int i = 0; i < own.length; i++) {
			FolderNode parent = (FolderNode) byCode.get(own[i].getParentCode());
			FolderNode node = (FolderNode) byCode.get(own[i].getFolderCode());
			if (parent != null && parent != node) {
				parent.add(node);
			} else {
				root.add(node);
			}
		}
		// the search folder lists the messages found by the search bar
		GroupFolderData searchData = new GroupFolderData(0, userCode, 1000, LocaleUtils.getString(BUNDLE, "Search_Results"), 0, GroupFolderData.RecordType.DEFAULT);
		searchData.setIcon(FolderNode.iconFor(getClass(), -1, false));
		searchFolder = new FolderNode(searchData);
		root.add(searchFolder);
		int previousCode = currentFolder != null ? currentFolder.getFolderData().getFolderCode() : -1;
		int previousType = currentFolder != null ? currentFolder.getFolderData().getType() : -1;
		folderNodes = nodes;
		treeRoot = root;
		inboxFolder = builtIn[0];
		unifiedInboxFolder = inboxFolder;
		localInbox = inboxFolder;
		imapInbox = inboxFolder;
		defaultFolder = inboxFolder;
		userFolder = builtIn[2];
		rootFolder = inboxFolder;
		// deleted messages go to the trash (and its undo takes them back from there)
		targetNode = builtIn[5];
		currentFolder = null;
		folderTree.setRootNode(root);
		folderButtons.rebuildButtons(folderNodes, getCurrentUser());
		FolderNode select = inboxFolder;
		for (FolderNode node : nodes) {
			if (node.getFolderData().getFolderCode() == previousCode && node.getFolderData().getType() == previousType) {
				select = node;
			}
		}
		folderTree.selectNode(select);
		application.getThreadPool().invokeInBackground(new FolderCountTask(this, nodes));
	}

	/** Reads the messages of each folder in the background for its counts, then redraws the tree. */
	static class FolderCountTask implements Runnable {
		final MessageController owner;
		final ArrayList<FolderNode> nodes;

		FolderCountTask(MessageController owner, ArrayList<FolderNode> nodes) {
			this.owner = owner;
			this.nodes = nodes;
		}

		public void run() {
			for (FolderNode node : nodes) {
				if (node.getItems() == null) {
					owner.tableModel.getMessagesForFolder(node, null, false, false);
				}
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					owner.refreshAll();
					owner.folderButtons.rebuildButtons(owner.folderNodes, owner.getCurrentUser());
				}
			});
		}
	}

	public void valueChanged(TreeSelectionEvent event) {
		Object node = event.getPath().getLastPathComponent();
		if (node instanceof FolderNode && node != currentFolder) {
			selectFolder((FolderNode) node);
		}
	}

	/** Shows folder: its messages are read in the background and listed. */
	public void selectFolder(FolderNode folder) {
		if (folderTree.getSelectionPath() == null || folderTree.getSelectionPath().getLastPathComponent() != folder) {
			folderTree.selectNode(folder);
			return;
		}
		currentFolder = folder;
		selectedItem = folder;
		showEmpty();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		busyIndicator.setVisible(true);
		application.getThreadPool().invokeInBackground(new MessageListLoader(this, folder, true, true, false, true, 0));
		// a chosen IMAP folder is received from its server, as a receive does the inbox
		EmailAccount account = folder.getFolderData().isIMAPFolder() ? findAccount(accounts, folder.getFolderData()) : null;
		if (account != null) {
			emailService.runBatchSync(account, folder.getFolderData(), true, false);
		}
	}

	public FolderNode getCurrentFolder() {
		return currentFolder;
	}

	public FolderNode getSelectedFolderNode() {
		return currentFolder;
	}

	public FolderNode getDisplayedNode() {
		return currentFolder;
	}

	public ArrayList<FolderNode> getFolderNodes() {
		return folderNodes;
	}

	public ArrayList<FolderNode> getAllFolders() {
		return folderNodes;
	}

	public ArrayList<FolderNode> getFolders() {
		return folderNodes;
	}

	public ArrayList<FolderNode> getMessageList() {
		return folderNodes;
	}

	/** The inbox folders whose messages the unified inbox shows: the inbox and IMAP inboxes. */
	public FolderNode[] getInboxFolders() {
		ArrayList list = new ArrayList();
		for (FolderNode node : folderNodes) {
			if (node == inboxFolder || node.getFolderData().isIMAPInboxFolder()) {
				list.add(node);
			}
		}
		return (FolderNode[]) list.toArray(new FolderNode[list.size()]);
	}

	/** The node of folder, or null. */
	public FolderNode findNode(GroupFolderData folder) {
		if (folder == null) {
			return null;
		}
		for (FolderNode node : folderNodes) {
			GroupFolderData data = node.getFolderData();
			if (data.getUserCode() == folder.getUserCode() && data.getFolderCode() == folder.getFolderCode()
					&& (folder.getFolderCode() != 0 || data.getType() == folder.getType())) {
				return node;
			}
		}
		return null;
	}

	public FolderNode getFolderInfo(GroupFolderData folder) {
		return findNode(folder);
	}

	public FolderNode findFolderFor(GroupFolderData folder) {
		return findNode(folder);
	}

	/** The user folder with code folderCode of userCode, or null. */
	public FolderNode findFolder(int userCode, int folderCode) {
		for (FolderNode node : folderNodes) {
			if (node.getFolderData().getUserCode() == userCode && node.getFolderData().getFolderCode() == folderCode) {
				return node;
			}
		}
		return null;
	}

	public FolderNode getFolderNode(int userCode, int folderCode) {
		return findFolder(userCode, folderCode);
	}

	/** The folders whose loaded list holds message. */
	public FolderNode[] getFoldersContaining(MessageData message) {
		ArrayList list = new ArrayList();
		for (FolderNode node : folderNodes) {
			ArrayList rows = node.getItems();
			if (rows != null && indexOfMessage(rows, message) != -1) {
				list.add(node);
			}
		}
		return (FolderNode[]) list.toArray(new FolderNode[list.size()]);
	}

	public FolderNode[] getNodesForMessage(MessageData message) {
		return getFoldersContaining(message);
	}

	public FolderNode[] foldersOf(MessageData message) {
		return getFoldersContaining(message);
	}

	/** The folders of account: the IMAP folders whose URL belongs to it. */
	public GroupFolderData[] getAccountFolders(EmailAccount account) {
		ArrayList list = new ArrayList();
		for (FolderNode node : folderNodes) {
			GroupFolderData data = node.getFolderData();
			if (data.isIMAPFolder() && account.getUrl().equals(data.getURL())) {
				list.add(data);
			}
		}
		return (GroupFolderData[]) list.toArray(new GroupFolderData[list.size()]);
	}

	public GroupFolderData[] getFolders(EmailAccount account) {
		return getAccountFolders(account);
	}

	public boolean isDeletedItemsFolder(FolderNode folder) {
		return folder != null && folder.getFolderData().getFolderCode() == 0 && folder.getFolderData().getType() == 5;
	}

	public boolean isTrashNode(FolderNode folder) {
		return isDeletedItemsFolder(folder);
	}

	/** Folder actions (new, delete, empty) are offered on folders of the signed-in user. */
	public boolean isFolderActionAvailable(FolderNode folder) {
		return folder != null && folder.getFolderData().getUserCode() == globalPool.getUserIDCode()
				&& (folder.getFolderData().getFolderCode() != 0 || folder.getFolderData().getType() == 5);
	}

	/**
	 * True when a delete in folder removes the messages for good (folder is the trash); false when
	 * it moves them into the trash, which can be undone.
	 */
	public boolean isMoveAllowed(FolderNode folder) {
		return folder != null && folder.getFolderData().getFolderCode() == 0 && folder.getFolderData().getType() == 5;
	}

	/** Called by the list model when it registers the list it loads for folder. */
	public void registerMessageList(FolderNode folder, ArrayList rows) {
		folder.touch();
	}

	/** Redraws the node of folder in the tree and the folder bar. */
	public void refreshFolderNode(FolderNode folder) {
		folderTree.repaint();
		folderButtons.repaint();
	}

	public void updateNodeCount(FolderNode folder) {
		refreshFolderNode(folder);
	}

	public void updateFolderCounts(FolderNode folder) {
		refreshFolderNode(folder);
	}

	public void updateUnreadBadge(FolderNode folder) {
		folderButtons.rebuildButtons(folderNodes, getCurrentUser());
	}

	public void notifyFolder(FolderNode folder) {
		refreshFolderNode(folder);
	}

	/** Reloads folder from the server and, when it is shown, lists it again. */
	public void reloadNode(FolderNode folder, boolean silent, boolean keepSelection) {
		synchronized (folder) {
			folder.setItems(null);
		}
		if (folder == currentFolder) {
			refreshDisplayedNode();
		}
	}

	public void refreshDisplayedNode() {
		if (currentFolder != null) {
			synchronized (currentFolder) {
				currentFolder.setItems(null);
			}
			application.getThreadPool().invokeInBackground(new MessageListLoader(this, currentFolder, true, true, true, true, 0));
		}
	}

	/** Rereads the shown folder. */
	public void refreshView() {
		refreshDisplayedNode();
	}

	public void reloadView() {
		reloadFolderTree();
	}

	public void refreshMessages() {
		refreshDisplayedNode();
	}

	/** Reads the folders again; with all, also drops every loaded list. */
	public void refreshFolders(boolean all) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				reloadFolderTree();
			}
		});
	}

	public void refreshAll() {
		messageGrid.repaint();
		folderTree.repaint();
	}

	public void refreshFolder(int userCode, int folderType, int folderCode) {
		for (FolderNode node : folderNodes) {
			GroupFolderData data = node.getFolderData();
			if (data.getUserCode() == userCode && data.getFolderCode() == folderCode && (folderCode != 0 || data.getType() == folderType)) {
				reloadNode(node, true, true);
			}
		}
	}

	/** The messages of userCode changed (kind 1): the nodes and the list are redrawn. */
	public void notifyFolderChanged(int kind, int folderCode, int userCode) {
		for (FolderNode node : folderNodes) {
			if (node.getFolderData().getUserCode() == userCode && (folderCode == 0 || node.getFolderData().getFolderCode() == folderCode)) {
				refreshFolderNode(node);
			}
		}
		refreshAll();
	}

	public void updateCounts(int kind, int folderCode, int userCode) {
		notifyFolderChanged(kind, folderCode, userCode);
	}

	public void refreshFolder(FolderNode folder, boolean silent, boolean keepSelection) {
		if (folder != null) {
			reloadNode(folder, silent, keepSelection);
		}
	}

	/** The list shows its own (filtered) rows rather than the folder's loaded list. */
	public boolean isTableMode() {
		return currentFolder == null || tableModel.getRows() != currentFolder.getItems();
	}

	/** Ends an edit in the list before its rows change. */
	public void prepareTable() {
		if (messageGrid.isEditing()) {
			messageGrid.getCellEditor().cancelCellEditing();
		}
	}

	public boolean isListFocused() {
		return messageGrid.isShowing();
	}

	public boolean isAvailableTo(ModuleType type, MessageData message) {
		return matchesFilter(type, message);
	}

	/** A copy of message, with its body, to be written to a mail server. */
	public MessageData copyForExport(MessageData message, boolean nativeAttachments) {
		loadMessageBody(message, 0, true);
		return new MessageData(message);
	}

	/** Whether every attachment of message can be read (on the server or as a local file). */
	public boolean attachmentsAvailable(MessageData message, boolean nativeAttachments) {
		client.attachment.Attachment[] attachments = message.getFileAttachments();
		for (int i = 0; attachments != null && i < attachments.length; i++) {
			if (!attachments[i].isOnServer() && !attachments[i].hasLocalFile()) {
				return false;
			}
		}
		return true;
	}

	// ------------------------------------------------------------------ users

	public UserInfoData getCurrentUser() {
		if (shownUser == null) {
			shownUser = application.getMessengerModule().getUserInfoDataFromCode(globalPool.getUserIDCode(), "");
		}
		return shownUser;
	}

	public UserInfoData getUser() {
		return getCurrentUser();
	}

	/** The users whose folders can be shown: the signed-in user first. */
	public ArrayList getUsers() {
		ArrayList users = new ArrayList();
		users.add(application.getMessengerModule().getUserInfoDataFromCode(globalPool.getUserIDCode(), ""));
		return users;
	}

	/** Shows the folders of user. */
	public void showUser(UserInfoData user) {
		if (user == null || (shownUser != null && shownUser.getUserCode() == user.getUserCode() && currentFolder != null)) {
			return;
		}
		shownUser = user;
		reloadFolderTree();
	}

	public UserInfoData findUser(int userCode) {
		return application.getMessengerModule().getUserInfoDataFromCode(userCode, "");
	}

	public void updateUserIcons(ArrayList<UserInfoData> users, ArrayList folderOwners, boolean refresh) {
	}

	/** Called when the Mail place is shown; later shows refresh the shown folder. */
	public void refresh(ComponentEvent event, boolean again) {
		if (again) {
			refreshView();
		}
	}

	// ------------------------------------------------------------------ list

	public void valueChanged(ListSelectionEvent event) {
		if (event.getValueIsAdjusting()) {
			return;
		}
		int row = messageGrid.getSelectedRow();
		MessageData message = (row >= 0 && row < tableModel.getRowCount()) ? tableModel.getMessage(row) : null;
		if (message != currentMessage) {
			displayMessage(message);
		}
		int count = messageGrid.getSelectedRowCount();
		menus.updateToolbarState(row, count, tableModel.getRowCount(), message);
	}

	/** Selects row index of the list and scrolls it into view. */
	public void selectRow(int index) {
		if (index < 0 || index >= tableModel.getRowCount()) {
			return;
		}
		messageGrid.getSelectionModel().setSelectionInterval(index, index);
		messageGrid.scrollRectToVisible(messageGrid.getCellRect(index, 0, true));
	}

	public static void selectRow(MessageController controller, int index) {
		controller.selectRow(index);
	}

	/** The messages of the selected rows. */
	public MessageData[] getSelectedMessages() {
		int[] rows = messageGrid.getSelectedRows();
		ArrayList list = new ArrayList(rows.length);
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] < tableModel.getRowCount()) {
				list.add(tableModel.getMessage(rows[i]));
			}
		}
		return (MessageData[]) list.toArray(new MessageData[list.size()]);
	}

	/** Shows the empty list and an empty preview. */
	public void showEmpty() {
		displayMessage(null);
	}

	public void updateToolbar(FolderNode folder) {
		MessageData message = currentMessage;
		menus.updateToolbarState(messageGrid.getSelectedRow(), messageGrid.getSelectedRowCount(), tableModel.getRowCount(), message);
	}

	/** Shows the count of the listed and unread messages in the status bar. */
	public void updateStatus() {
		if (currentFolder == null) {
			return;
		}
		int unread = 0;
		List rows = tableModel.getRows();
		int count = rows == null ? 0 : rows.size();
		for (int i = 0; i < count; i++) {
			if (((MessageRowStyle) rows.get(i)).message.isUnread()) {
				unread++;
			}
		}
		application.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.NOTIFYMESSAGE, 0, currentFolder.toString() + ": " + count + " / " + unread, StatusBarInterface.Status.NOCHANGE, null);
	}

	public void updateView(boolean all) {
		refreshAll();
	}

	public void sortRows() {
		tableModel.fireTableDataChanged();
	}

	public void removeRow(int index) {
		tableModel.removeRow(index);
		tableModel.fireTableRowsDeleted(index, index);
	}

	/** Redraws the row of message. */
	public void refreshRow(MessageData message) {
		int index = indexOfMessage(tableModel.getRows(), message);
		if (index != -1) {
			((MessageRowStyle) tableModel.getRows().get(index)).clearCache();
			tableModel.fireTableRowsUpdated(index, index);
		}
	}

	/** Adds messages synced in the background to the lists of folder. */
	public void processMessages(MessageData[] messages, FolderNode folder) {
		for (int i = 0; i < messages.length; i++) {
			FolderNode target = findNode(messages[i].getFolder());
			if (target == null) {
				target = folder;
			}
			if (target == null || target.getItems() == null) {
				continue;
			}
			synchronized (target) {
				if (indexOfMessage(target.getItems(), messages[i]) == -1) {
					target.addItem(new MessageRowStyle(messages[i], null));
				}
			}
			if (target == currentFolder && indexOfMessage(tableModel.getRows(), messages[i]) == -1 && matchesFilter(ModuleType.MESSENGER, messages[i])) {
				tableModel.getRows().add(new MessageRowStyle(messages[i], null));
				tableModel.fireTableRowsInserted(tableModel.getRows().size() - 1, tableModel.getRows().size() - 1);
			}
			refreshFolderNode(target);
		}
	}

	public static int indexOfMessage(List rows, MessageData message) {
		if (rows == null || message == null) {
			return -1;
		}
		for (int i = 0; i < rows.size(); i++) {
			Object row = rows.get(i);
			MessageData m = row instanceof MessageRowStyle ? ((MessageRowStyle) row).message : (MessageData) row;
			if (m == message || (m.getDBCode() == message.getDBCode() && m.getFolderUserCode() == message.getFolderUserCode())) {
				return i;
			}
		}
		return -1;
	}

	public static int indexOf(List rows, MessageData message) {
		return indexOfMessage(rows, message);
	}

	/** The loaded instance of message, or message itself. */
	public MessageData findMessage(MessageData message) {
		MessageData found = findMessage(-1, message.getFolderUserCode(), message.getDBCode());
		return found != null ? found : message;
	}

	public MessageData resolveMessage(MessageData message) {
		return findMessage(message);
	}

	/** The loaded message with code messageCode of userCode, or null. */
	public MessageData findMessage(int folderCode, int userCode, int messageCode) {
		for (FolderNode node : folderNodes) {
			if (folderCode != -1 && node.getFolderData().getFolderCode() != folderCode) {
				continue;
			}
			ArrayList rows = node.getItems();
			if (rows == null) {
				continue;
			}
			for (int i = 0; i < rows.size(); i++) {
				MessageData m = ((MessageRowStyle) rows.get(i)).message;
				if (m.getDBCode() == messageCode && m.getFolderUserCode() == userCode) {
					return m;
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ filter

	/**
	 * Applies filterMode (0 all but junk, 1 all, 2 unread, 3 read, 4 flagged, 5 junk, 6 and up a
	 * custom view) or rule to the shown folder.
	 */
	public void applyFilter(FilterRule rule, boolean customize) {
		if (customize) {
			application.showPreferenceDialog(application.getMainWindow(), null, null);
			return;
		}
		currentFilter = rule != null ? rule : allMessagesFilter;
		if (currentFolder != null) {
			application.getThreadPool().invokeInBackground(new MessageListLoader(this, currentFolder, true, true, false, true, 0));
		}
	}

	public boolean isListFiltered() {
		return filterMode != 1;
	}

	public boolean isLiveFilterEnabled() {
		return true;
	}

	public boolean isFilterActive() {
		return isListFiltered();
	}

	/** Whether message is listed under the filter strip's mode. */
	public boolean matchesFilter(ModuleType type, MessageData message) {
		switch (filterMode) {
		case 0:
			return !message.isJunk();
		case 1:
			return true;
		case 2:
			return message.isUnread();
		case 3:
			return !message.isUnread();
		case 4:
			return message.isFlagged();
		case 5:
			return message.isJunk();
		default:
			return currentFilter == null || currentFilter.matches(message);
		}
	}

	public boolean matchesFilter(ModuleType type, MessageRowStyle row) {
		return matchesFilter(type, row.message);
	}

	public boolean isVisible(ModuleType type, MessageData message) {
		return matchesFilter(type, message);
	}

	// ------------------------------------------------------------------ preview

	/**
	 * Shows message in the preview (null clears it) and, when it is unread, marks it read after
	 * the delay set in the preferences.
	 */
	public void displayMessage(MessageData message) {
		if (markReadTask != null) {
			markReadTask.cancel(false);
			markReadTask = null;
		}
		currentMessage = message;
		previewedMessage = message;
		if (message == null) {
			detailPanel.setVisible(false);
			return;
		}
		detailPanel.setVisible(true);
		loadingLabel.setVisible(true);
		application.getThreadPool().invokeInBackground(new MessageBodyLoadTask(this));
		if (message.isUnread() && message.getDBCode() != 0) {
			int delay = settings.markReadSeconds;
			if (delay >= 0) {
				markReadTask = application.getThreadPool().schedule(new Runnable() {
					public void run() {
						SwingUtilities.invokeLater(new MessageAutoDownloadTask(MessageController.this, currentMessage));
					}
				}, delay * 1000L);
			}
		}
	}

	/**
	 * Loads the body of message for view mode (0 HTML, 1 plain) and headers; runs in the
	 * background.
	 */
	public void loadMessageBody(MessageData message, int mode, boolean headers) {
		if (message == null) {
			return;
		}
		if (message.isContentMissing(mode, headers)) {
			message.loading = true;
			try {
				message.persistMessage(mode, headers, false);
			} finally {
				message.loading = false;
			}
		}
		if (message.needsRecipients()) {
			message.loadRecipients();
		}
	}

	public void loadBody(MessageData message, int mode, boolean headers) {
		loadMessageBody(message, mode, headers);
	}

	public void loadBody(MessageData message, Object unused) {
		loadMessageBody(message, htmlMode.isSelected() ? 0 : 1, allHeadersMode.isSelected());
	}

	public void loadMessage(MessageData message, int mode, boolean headers) {
		loadMessageBody(message, mode, headers);
	}

	/** Starts the load of a row that the renderer found without its recipients. */
	public void loadMessage(MessageData message) {
		requestRecipients(message);
	}

	/** Shows the current message in the preview once its body is loaded. */
	public void refreshCurrentMessage(boolean reload) {
		loadingLabel.setVisible(false);
		if (currentMessage == null) {
			return;
		}
		if (reload && !currentMessage.isContentMissing(htmlMode.isSelected() ? 0 : 1, allHeadersMode.isSelected())) {
			detailPanel.showMessage(currentMessage);
		} else if (reload) {
			application.getThreadPool().invokeInBackground(new MessageBodyLoadTask(this));
		}
	}

	public void refreshPreview(boolean reload) {
		refreshCurrentMessage(true);
	}

	public void reloadPreview(boolean reload, boolean keep) {
		refreshCurrentMessage(true);
	}

	public MainSplitPane getDetailPane() {
		return splitPane;
	}

	public void updateSplit() {
	}

	/**
	 * Lays the list out for the view style: 1 multiline, 2 one-line, 0 by the width of the list's
	 * side (ResizeAwarePanel). The other layout takes the rows, their order and the shown message.
	 */
	public static void updateLayout(MessageController controller, int mode, boolean force) {
		controller.widthMode = controller.leftContainer.getWidth() > 600 ? 2 : 1;
		int listMode = controller.viewStyle != 0 ? controller.viewStyle : controller.widthMode;
		if (listMode != controller.getListMode()) {
			MessageTableModel2 shown = controller.tableModel;
			com.uvc.ui.SortableTableHeader header = listMode == 1 ? controller.listHeader : controller.lineHeader;
			controller.messageGrid.getSelectionModel().removeListSelectionListener(controller);
			controller.tableModel = listMode == 1 ? controller.listModel : controller.lineModel;
			controller.messageTable = controller.tableModel;
			controller.messageGrid.setModel(controller.tableModel);
			controller.messageGrid.setTableHeader(header);
			controller.scrollPane.setColumnHeaderView(header);
			controller.messageGrid.setRowHeight(listMode == 1 ? controller.listRowHeight : 16);
			controller.tableModel.setRows(shown.getRows());
			header.setSortColumn(shown.getSortColumn(), shown.isAscending());
			controller.messageGrid.getSelectionModel().addListSelectionListener(controller);
			controller.selectRow(indexOfMessage(controller.tableModel.getRows(), controller.currentMessage));
		}
		controller.revalidate();
	}

	public int getWidthMode() {
		return widthMode;
	}

	public int getListMode() {
		return tableModel.getColumnCount() == 3 ? 1 : 2;
	}

	// ------------------------------------------------------------------ recipients

	/**
	 * Queues message for a recipient read; the queue is read in batches in the background
	 * (PendingFolderUpdateTask) and the list is redrawn after.
	 */
	public void requestRecipients(MessageData message) {
		synchronized (pendingMessages) {
			if (pendingMessages.contains(message)) {
				return;
			}
			pendingMessages.add(message);
			if (pendingMessages.size() > 1) {
				return;
			}
		}
		application.getThreadPool().invokeInBackground(new PendingFolderUpdateTask(this));
	}

	public void applyRecipients(MessageData message, MessageRecipientData[] recipients, boolean refresh) {
		message.setRecipients(recipients);
		if (refresh) {
			refreshRow(message);
		}
	}

	// ------------------------------------------------------------------ flags

	/** Sets (value) or clears the flag bits of messages and marks them on the server. */
	public void updateMessages(MessageData[] messages, boolean enable, boolean value, int flag, boolean recordUndo, boolean showWaitCursor) {
		application.getThreadPool().invokeInBackground(new FlagEdit(this, messages, enable, value, flag, recordUndo, showWaitCursor));
	}

	public void updateMessageFlags(MessageData[] messages, boolean enable, boolean value, int flag, boolean recordUndo, boolean showWaitCursor) {
		updateMessages(messages, enable, value, flag, recordUndo, showWaitCursor);
	}

	public void setMessageFlags(MessageData[] messages, boolean enable, boolean value, int flag, boolean recordUndo, boolean showWaitCursor) {
		updateMessages(messages, enable, value, flag, recordUndo, showWaitCursor);
	}

	public void markMessages(MessageData[] messages, boolean enable, boolean value, int flag, boolean recordUndo, boolean showWaitCursor) {
		updateMessages(messages, enable, value, flag, recordUndo, showWaitCursor);
	}


	// ------------------------------------------------------------------ messages

	/** Adds message (saved, received or synced) to the list of its folder. */
	public void addMessage(MessageData message, Object unused, boolean select, boolean refresh) {
		processMessages(new MessageData[]{message}, findNode(message.getFolder()));
	}

	/** Adds newly received messages to the folders they went to. */
	public void addMessages(ArrayList messages, FolderNode[] folders, int flags) {
		MessageData[] list = (MessageData[]) messages.toArray(new MessageData[messages.size()]);
		for (int i = 0; i < folders.length; i++) {
			processMessages(list, folders[i]);
		}
	}

	/** Sets or clears a flag of messages (the original gets 8 replied or 32 forwarded). */
	public void addMessages(MessageData[] messages, boolean enable, boolean value, int flag, boolean recordUndo, boolean showWaitCursor) {
		updateMessages(messages, enable, value, flag, recordUndo, showWaitCursor);
	}

	/** Puts the saved copy of message in place of the listed one. */
	public void replaceMessage(MessageData message, boolean select, boolean refresh) {
		MessageData listed = findMessage(message);
		if (listed != message) {
			listed.copyFrom(message);
		}
		updateMessage(listed);
	}

	/** Redraws the row and the preview of message. */
	public void updateMessage(MessageData message) {
		refreshRow(message);
		if (message == currentMessage) {
			refreshCurrentMessage(true);
		}
	}

	public void updateMessage(MessageData message, Object unused) {
		updateMessage(message);
	}

	public void updateMessage(MessageData message, int flags, boolean refresh) {
		updateMessage(message);
	}

	public void refreshMessage(MessageData message) {
		updateMessage(message);
	}

	public void refreshMessage(MessageData message, boolean select, boolean refresh) {
		updateMessage(message);
	}

	/** Reads message again from the server and shows the new copy. */
	public void reloadMessage(MessageData message, boolean select, boolean refresh) {
		MessageData loaded = MessageData.loadMessage(this, message.getDBCode(), message.getFolderUserCode());
		if (loaded != null) {
			message.copyFrom(loaded);
		}
		updateMessage(message);
	}

	public void notifyMessageChanged(MessageData message, boolean select, boolean refresh) {
		updateMessage(message);
	}

	/** Called by a message window when it has loaded message. */
	public void notifyLoaded(MessageData message, int mode, boolean refresh) {
		if (message != null) {
			loadMessageBody(message, mode, refresh);
		}
	}

	/**
	 * Takes message out of every loaded list and out of the shown list (a sent draft); the list of
	 * its own folder is read again when shown.
	 */
	public void removeMessage(MessageData message) {
		removeMessage(message, true, true);
		FolderNode own = findNode(message.getFolder());
		if (own != null) {
			reloadNode(own, true, true);
		}
	}

	public void removeMessage(MessageData message, boolean refresh, boolean select) {
		for (FolderNode node : folderNodes) {
			ArrayList rows = node.getItems();
			int index = indexOfMessage(rows, message);
			if (index != -1) {
				node.removeItem((MessageRowStyle) rows.get(index));
				refreshFolderNode(node);
			}
		}
		int index = indexOfMessage(tableModel.getRows(), message);
		if (index != -1) {
			removeRow(index);
		}
		if (message == currentMessage) {
			displayMessage(null);
		}
	}

	public void removeMessages(FolderNode folder, MessageData[] messages, boolean refresh) {
		for (int i = 0; i < messages.length; i++) {
			removeMessage(messages[i], refresh, false);
		}
	}

	/** Moves (or copies) messages from source to target, with undo. */
	public void moveMessages(MessageData[] messages, FolderNode source, FolderNode target, boolean copy) {
		application.getThreadPool().invokeInBackground(new MessageMoveEdit(this, messages, source, target, copy, true, true));
	}

	public void moveToFolder(MessageData[] messages, FolderNode source, FolderNode target, boolean copy) {
		moveMessages(messages, source, target, copy);
	}

	/** Moves messages into the trash, or deletes them when they are in it. */
	public void delete(MessageData message) {
		MessageData[] messages = new MessageData[]{message};
		FolderNode source = findNode(message.getFolder());
		application.getThreadPool().invokeInBackground(new MessageOperationTask(new MessageActionHandler(this, source, messages), MessageActionHandler.ACTION_MOVE));
	}

	public void deleteMessage(MessageData message) {
		delete(message);
	}

	/** Adds (add) or removes category in the categories of messages, with undo. */
	public void updateCategory(MessageData[] messages, String category, boolean add) {
		String[] values = new String[messages.length];
		for (int i = 0; i < messages.length; i++) {
			ArrayList list = new ArrayList();
			String links = messages[i].categoryLinks == null ? "" : messages[i].categoryLinks;
			String[] parts = links.split(";");
			for (int j = 0; j < parts.length; j++) {
				if (parts[j].trim().length() > 0 && !parts[j].trim().equals(category)) {
					list.add(parts[j].trim());
				}
			}
			if (add) {
				list.add(category);
			}
			StringBuilder text = new StringBuilder();
			for (int j = 0; j < list.size(); j++) {
				text.append(j > 0 ? CategoryData.SEPARATOR : "").append(list.get(j));
			}
			values[i] = text.toString();
		}
		application.getThreadPool().invokeInBackground(new CategoryEdit(this, messages, values, 150, true, false));
	}

	/** Writes value of field (150 categories) of messages, with undo. */
	public void updateField(MessageData[] messages, String value, int field) {
		application.getThreadPool().invokeInBackground(new CategoryEdit(this, messages, new String[]{value}, field, true, false));
	}

	public void scheduleRefresh(MessageData[] messages, String[] values, int field) {
		application.getThreadPool().invokeInBackground(new CategoryEdit(this, messages, values, field, true, false));
	}

	public void setFollowUpFlag(MessageData message, int flag, common.FollowUpCallback callback) {
		application.getThreadPool().invokeInBackground(new MessageUpdateEdit(this, message, flag, null, true, false));
	}

	/** Marks a request message handled: status bit 0x20 declined, 0x10 approved (the server stored it already). */
	public void setRequestHandled(MessageData message, boolean denied) {
		message.statusFlags |= denied ? 0x20 : 0x10;
		refreshRow(message);
	}

	/** Sends (approve) or declines the read receipt that message asks for. */
	public void answerReadReceipt(MessageData message, boolean approve) {
		updateMessages(new MessageData[]{message}, true, true, approve ? 512 : 1024, false, false);
	}

	/** Reads the messages of folder (ListUpdateTask, rules, IDLE flag changes). */
	public ArrayList loadMessages(GroupFolderData folder, boolean refresh) {
		FolderNode node = findNode(folder);
		if (node == null) {
			return new ArrayList();
		}
		if (refresh) {
			synchronized (node) {
				node.setItems(null);
			}
		}
		ArrayList messages = new ArrayList();
		for (MessageRowStyle row : (List<MessageRowStyle>) tableModel.getMessagesForFolder(node, null, false, false)) {
			messages.add(row.message);
		}
		return messages;
	}

	public ArrayList getMessages(GroupFolderData folder, boolean refresh) {
		return loadMessages(folder, refresh);
	}

	/** The Send/Receive window (made once). */
	public com.uvc.ui.BaseDialog getSettingsWindow() {
		if (settingsWindow == null) {
			settingsWindow = SendRecvSummaryPanel.createDialog(application.getMainWindow());
		}
		return settingsWindow;
	}

	/** The server's e-mail service lost its connection to the mail server: tell the user. */
	public void handleConnectionLost() {
		application.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.NOTIFYMESSAGE, 0,
				LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Command_Failed(Network_Error)"), StatusBarInterface.Status.NOCHANGE, null);
	}

	/** Asks for the categories of messages; the choice is written with undo. */
	public void showCategoryDialog(MessageData[] messages, java.awt.Frame frame, java.awt.Component glassParent) {
		String[] original = new String[messages.length];
		for (int i = 0; i < messages.length; i++) {
			original[i] = messages[i].categoryLinks == null ? "" : messages[i].categoryLinks;
		}
		shared.SelectionValues dialog = new shared.SelectionValues(frame, false, CategoryData.ViewType.INBOX, original, application);
		dialog.showDialog(glassParent, new FieldChangeTask(this, dialog, original, messages), false);
	}

	/** Asks for the follow-up status, note and date of message, as saved; the choice is saved. */
	public void showFollowUpDialog(MessageData message, java.awt.Frame frame, java.awt.Component glassParent) {
		shared.EditResult dialog = new shared.EditResult(frame, false, message.followUpFlags, 100, message.getDBCode(), message.getFolderUserCode(), message.followUpNote, application);
		dialog.setFollowUp(message.followUpFlags, message.getFollowUpDate(), message.followUpNote, null);
		dialog.showDialog(glassParent, new MessageUpdateTask(this, dialog, message), false);
	}

	/** Asks for a folder and moves (or copies) messages there. */
	public void moveOrCopy(MessageData[] messages, java.awt.Frame frame, java.awt.Component glassParent, boolean copy) {
		FolderNode source = messages.length > 0 ? findNode(messages[0].getFolder()) : currentFolder;
		new FolderChooserDialog(frame, true, this, source, messages, copy, application).setVisible(true);
	}

	/** Shows the source text of a message (View Source). */
	public void showDetails(java.awt.Frame frame, String text, String title) {
		TextViewDialog dialog = new TextViewDialog(frame, false, text);
		dialog.setTitle(title);
		dialog.setVisible(true);
	}

	/** Redraws message in the list and the preview after a change of its read state. */
	public void updateMessageView(MessageData message, Object unused, boolean select, boolean refresh) {
		updateMessage(message);
	}

	public void updateMessageView(MessageData message, boolean select, Object value, boolean refresh) {
		updateMessage(message);
	}

	/** When the last receive finished (the epoch before the first). */
	public Date lastSyncDate = new Date(0);

	public Date getLastSyncDate() {
		return lastSyncDate;
	}

	/** A receive into folder finished with received: they are listed. */
	public void finishReceive(ArrayList received, FolderNode folder) {
		lastSyncDate = new Date();
		if (!received.isEmpty()) {
			processMessages((MessageData[]) received.toArray(new MessageData[received.size()]), folder);
			application.getThreadPool().invokeInBackground(new FlagRefreshTask(this, (MessageData[]) received.toArray(new MessageData[received.size()]), folder));
		}
	}

	/** Tells the user of new mail in folder. */
	public void notifyNewMessages(MessageData[] messages, FolderNode folder) {
		application.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.NOTIFYMESSAGE, 0,
				LocaleUtils.getString(BUNDLE, "New_Messages") + ": " + messages.length + " (" + folder + ")", StatusBarInterface.Status.NOCHANGE, null);
		refreshFolderNode(folder);
	}

	/** Messages of the outbox were sent: they move into the sent folder. */
	public void markSent(MessageData[] messages) {
		FolderNode sent = folderNodes.size() > 2 ? folderNodes.get(2) : null;
		if (sent != null && MessageQuery.moveMessages(globalPool, messages, sent.getFolderData(), false)) {
			for (int i = 0; i < messages.length; i++) {
				removeMessage(messages[i], true, false);
			}
			reloadNode(sent, true, true);
		}
	}

	/** Reads the attachments of message again. */
	public void refreshAttachments(MessageData message, EmailAccount account) {
		loadAttachments(message, account);
	}

	/** The folders of account known here (the IMAP folders read before), or null. */
	public GroupFolderData[] loadCachedFolders(EmailAccount account) {
		GroupFolderData[] folders = getAccountFolders(account);
		return folders.length > 0 ? folders : null;
	}

	/** Whether a reply may use a template: a reply is possible and templates exist. */
	public boolean canReplyWithTemplate(MessageData message) {
		return canReply(message) && !getTemplates().isEmpty();
	}

	/** Shows message (just sent or saved) in its window. */
	public void showThread(MessageData message) {
		openMessage(message, 0, false);
	}

	/**
	 * Deletes messages (permanent: for good, else into the trash) and takes them out of the lists;
	 * then runs done when given.
	 */
	public void deleteMessages(GlobalPoolInterface pool, MessageData[] messages, boolean permanent, Runnable done) {
		if (MessageQuery.deleteMessages(pool, permanent ? 1 : 0, messages, true)) {
			for (int i = 0; i < messages.length; i++) {
				removeMessage(messages[i], true, false);
			}
			refreshFolderNode(folderNodes.size() > 5 ? folderNodes.get(5) : null);
		}
		if (done != null) {
			done.run();
		}
	}

	/**
	 * Deletes messages: those in the trash for good, the others into the trash. Returns the
	 * messages deleted; pending is kept for the callers.
	 */
	public ArrayList moveMessages(GlobalPoolInterface pool, MessageData[] messages, boolean moved, ArrayList pending) {
		ArrayList trashed = new ArrayList();
		ArrayList other = new ArrayList();
		for (int i = 0; i < messages.length; i++) {
			if (messages[i] != null) {
				(messages[i].getFolderKind() == 5 ? trashed : other).add(messages[i]);
			}
		}
		ArrayList done = new ArrayList();
		if (!trashed.isEmpty() && MessageQuery.deleteMessages(pool, 1, (MessageData[]) trashed.toArray(new MessageData[trashed.size()]), true)) {
			done.addAll(trashed);
		}
		if (!other.isEmpty() && MessageQuery.deleteMessages(pool, 0, (MessageData[]) other.toArray(new MessageData[other.size()]), true)) {
			done.addAll(other);
		}
		for (int i = 0; i < done.size(); i++) {
			// a message of an IMAP folder is deleted on its mail server too, once it left here
			MessageData message = (MessageData) done.get(i);
			if (message.getFolder().isIMAPFolder() && getAccount(message) != null) {
				emailService.deleteMessages(getAccount(message), message.getFolder(), new MessageData[]{message});
			}
		}
		return done;
	}

	/** After messages left folder (deleted): they leave the lists, and the trash is read again. */
	public static void updateMessageViews(MessageController controller, FolderNode folder, MessageData[] messages, boolean moved) {
		for (int i = 0; i < messages.length; i++) {
			controller.removeMessage(messages[i], true, false);
		}
		if (controller.folderNodes.size() > 5) {
			controller.reloadNode(controller.folderNodes.get(5), true, true);
		}
		if (folder != null) {
			controller.refreshFolderNode(folder);
		}
	}

	/** The follow-up flag of message was saved as flag: the copy here gets it too. */
	public void updateMessageFlags(MessageData message, int flag) {
		message.followUpFlags = flag;
		updateMessage(message);
	}

	/** A filter rule linked target to ancestor: target joins ancestor's thread. */
	public void linkMessage(MessageData target, boolean save, MessageData ancestor, boolean refresh) {
		target.linkedCode = ancestor.getDBCode();
		target.threadCode = ancestor.threadCode != 0 ? ancestor.threadCode : ancestor.getDBCode();
		refreshRow(target);
	}

	/** A filter rule set the follow-up flags of message: they are saved. */
	public void applyEditFlags(MessageData message, int flags) {
		application.getThreadPool().invokeInBackground(new MessageUpdateEdit(this, message, flags, null, false, false));
	}

	/** The messages of folder, for an export. */
	public ArrayList listMessages(GroupFolderData folder, boolean refresh) {
		return loadMessages(folder, refresh);
	}

	/** message with its body and recipients loaded (headers: with all headers). */
	public MessageData loadFullMessage(MessageData message, boolean headers) {
		loadMessageBody(message, 0, headers);
		return message;
	}

	public boolean canAccessAttachments(MessageData message, boolean nativeAttachments) {
		return attachmentsAvailable(message, nativeAttachments);
	}

	// ------------------------------------------------------------------ compose

	/** Opens a compose window for a reply to message (with all, also to its recipients but the user's own addresses). */
	public void reply(MessageData message, boolean all, Object unused, boolean show) {
		ArrayList recipients = new ArrayList(Arrays.asList(message.getFrom()));
		if (all && message.getRecipients() != null) {
			MessageRecipientData[] others = message.getRecipients();
			for (int i = 0; i < others.length; i++) {
				if (!isOwnAddress(others[i].getEmailAddress())) {
					recipients.add(others[i]);
				}
			}
		}
		compose(recipients, message, true, false, null);
	}

	public void forward(MessageData message, Object unused, boolean show) {
		compose(new ArrayList(), message, true, false, null);
	}

	/** Forwards messages as .eml files attached to a new message. */
	public void forwardAsAttachment(MessageData[] messages) {
		MessageDetailPanel panel = compose(new ArrayList(), new MessageData(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Fw:") + messages[0].getSubject(), 0, 0, 0, 0, new Date(),
				globalPool.getUserIDCode(), null, null, "", null, new MessageRecipientData[0], 0, false, 0), false, false, null);
		try {
			File folder = java.nio.file.Files.createTempDirectory("forward").toFile();
			for (int i = 0; i < messages.length; i++) {
				File dir = new File(folder, Integer.toString(i));
				dir.mkdir();
				File file = new File(dir, messages[i].getSubject().replaceAll("[\\\\/:*?\"<>|]", "_") + ".eml");
				exportMessageTo(this, file, messages[i]);
				panel.attachmentPanel.addFile(file);
			}
		} catch (java.io.IOException e) {
			UVCLogger.log(e, "forwardAsAttachment", true);
		}
	}

	public void resend(MessageData message) {
		compose(new ArrayList(), message, false, true, null);
	}

	/** Asks for a template, then replies with it. */
	public void replyWithTemplate(MessageData message) {
		TemplateSelectionDialog dialog = new TemplateSelectionDialog(application.getMainWindow(), true, this, application);
		dialog.setVisible(true);
		MessageData template = dialog.getSelectedTemplate();
		if (template != null) {
			compose(new ArrayList(Arrays.asList(message.getFrom())), message, true, false, template);
		}
	}

	/**
	 * Opens a compose window for message: a reply (recipients given) or forward when replyOrForward,
	 * a resend, or a new message; a template gives the subject and the body of the reply.
	 */
	private MessageDetailPanel compose(List recipients, MessageData message, boolean replyOrForward, boolean resend, MessageData template) {
		MessageDetailPanel panel = new MessageDetailPanel(settings, this, recipients, application);
		NewMessageDialog dialog = createWindow(panel, true);
		panel.setMessage(message, replyOrForward, resend, template);
		dialog.setVisible(true);
		return panel;
	}

	/** A message window around panel, set up (its panel built) before a message is put in. */
	private NewMessageDialog createWindow(MessageDetailPanel panel, boolean compose) {
		NewMessageDialog dialog = new NewMessageDialog(application.getMainWindow(), panel, windowListener, compose, application);
		dialog.setupDialog();
		windows.add(dialog);
		return dialog;
	}

	/** Told where a message window was placed; nothing more is done with it. */
	private final com.uvc.gui.dialogs.DialogListener windowListener = new com.uvc.gui.dialogs.DialogListener() {
		public void onDialogResult(int type, int action) {
		}
	};

	/** The kind 4 messages of the user: the templates. */
	public ArrayList getTemplates() {
		ArrayList list = new ArrayList();
		for (MessageRowStyle row : (List<MessageRowStyle>) tableModel.getMessagesForFolder(folderNodes.get(4), null, false, false)) {
			list.add(row.message);
		}
		return list;
	}

	/** Extra addresses for completion: the senders of the listed messages. */
	public ArrayList getExtraAddresses() {
		ArrayList list = new ArrayList();
		for (MessageRowStyle row : (List<MessageRowStyle>) tableModel.getRows()) {
			MessageRecipientData[] from = row.message.getFrom();
			if (from != null && from.length > 0 && from[0].getEmailAddress() != null && !list.contains(from[0].getEmailAddress())) {
				list.add(from[0].getEmailAddress());
			}
		}
		return list;
	}

	/** The text of account's default attachment (none is kept). */
	public String getAccountAttachment(EmailAccount account) {
		return null;
	}

	/** Reads the file attachments of message from the server; those whose file is here are ready to send. */
	public void loadAttachments(MessageData message, EmailAccount account) {
		message.persistMessage(0, true, true);
		client.attachment.Attachment[] attachments = client.attachment.AttachmentStore.loadAll(application, 100, Integer.toString(message.getDBCode()));
		for (int i = 0; i < attachments.length; i++) {
			client.attachment.AttachmentStore.prepare(attachments[i], settings.getUserLocalMachineCode(), settings.storageKey, application, false, false);
		}
		message.setFileAttachments(attachments);
	}

	/** Asks for a file and writes messages there as .eml. */
	public void saveAs(MessageData[] messages, MessageDetailPanel owner) {
		com.uvc.gui.FileChooser chooser = com.uvc.gui.FileChooser.getInstance(owner, false);
		MessageActionHandler handler = new MessageActionHandler(this, MessageActionHandler.ACTION_EXPORT, messages);
		chooser.addActionListener(handler);
		chooser.showUVCSaveDialog(owner, true);
		chooser.removeActionListener(handler);
	}

	public void createFilterFromEmail(String email) {
		createFilter(email);
	}

	public void showPreferences(FolderChooserDialog dialog) {
		application.showPreferenceDialog(application.getMainWindow(), null, null);
	}

	/**
	 * Gives folder color (null = none) and saves it for the folder's owner; the signed-in user's
	 * settings keep it too.
	 */
	public void setFolderColor(GroupFolderData folder, Color color) {
		FolderNode node = findNode(folder);
		if (node == null) {
			return;
		}
		node.getFolderData().setColor(color);
		com.uvc.data.UserColorsAndSettingsData colors = SaveColorsTask.colorSetting(node.getFolderData(), color);
		if (folder.getUserCode() == globalPool.getUserIDCode()) {
			settings.updateSettings(colors);
			settings.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE).setProperty(colors.getKey(), colors.getValue());
		}
		application.getThreadPool().invokeInBackground(new SaveColorsTask(this, colors, node));
		folderButtons.rebuildButtons(folderNodes, getCurrentUser());
	}

	/** Moves folder under parent (null = the top). */
	public void moveFolder(GroupFolderData folder, GroupFolderData parent) {
		application.getThreadPool().invokeInBackground(new FolderSaveTask(this, folder, parent));
	}

	/** The advanced search toggle shows or hides the search bar. */
	public void setAdvancedSearch(boolean on) {
		filterVisible = on;
		filterButton.setVisible(on);
	}

	public MessageSearch getMessageSearch() {
		if (messageSearch == null) {
			messageSearch = new MessageSearch(application, (app.messenger.AppController) application.getMessengerModule(), settings.getPrivateKey(), true);
		}
		return messageSearch;
	}

	public EmailSyncManager getEmailSyncManager() {
		return emailService;
	}

	/** Shows the inbox; a click on a new-mail notice. */
	public void showNewMessages() {
		folderTree.selectNode(inboxFolder);
	}

	public void showSentMessages() {
		folderTree.selectNode(folderNodes.get(2));
	}

	/**
	 * Opens a new message to recipients with text as its body and the files of attachments
	 * (transfer.files.Attachment) attached: a contact's "send e-mail", files dropped on a contact,
	 * the New button.
	 */
	public void send(List recipients, Object unused, String text, List attachments, boolean show) {
		MessageDetailPanel panel = compose(recipients, new MessageData("", 0, 0, 0, 0, new Date(), globalPool.getUserIDCode(), null, null, text == null ? "" : text, null, new MessageRecipientData[0], 0, false, 0), false, false, null);
		for (int i = 0; attachments != null && i < attachments.size(); i++) {
			panel.attachmentPanel.addFile(new File(((transfer.files.Attachment) attachments.get(i)).getPath()));
		}
	}

	/** UPDATEPREF2 (saved preferences, accounts, signatures, vacation) reads the accounts again too. */
	public void refreshScreen(RefreshScreenInterface.RefreshType type, Object data) {
		if (type == RefreshScreenInterface.RefreshType.UPDATEPREF2) {
			loadAccounts();
		}
		reloadFolderTree();
	}

	// ------------------------------------------------------------------ folder store

	/** Reads folder's list again; with show, lists it when it is shown. */
	public boolean updateFolder(FolderNode folder, boolean show) {
		if (folder != null) {
			reloadNode(folder, false, show);
		}
		return folder != null;
	}

	/** The inbox of userCode, or null. */
	public FolderNode findFolder(int userCode) {
		for (FolderNode node : folderNodes) {
			if (node.getFolderData().getUserCode() == userCode && node.getFolderData().getFolderCode() == 0 && node.getFolderData().getType() == 0) {
				return node;
			}
		}
		return null;
	}

	public void reload() {
		reloadFolderTree();
	}

	public void beginUpdate() {
		resizeLock++;
	}

	public void endUpdate() {
		resizeLock--;
	}

	// ------------------------------------------------------------------ accounts

	public EmailAccount[] getAccounts() {
		return accounts;
	}

	public EmailAccount[] getEmailAccounts() {
		return accounts;
	}

	/** Whether address is that of one of the user's accounts. */
	private boolean isOwnAddress(String address) {
		for (int i = 0; i < accounts.length; i++) {
			if (accounts[i].address.equalsIgnoreCase(address)) {
				return true;
			}
		}
		return false;
	}

	/** The account with id, or null. */
	public EmailAccount getAccount(int id) {
		for (int i = 0; i < accounts.length; i++) {
			if (accounts[i].id == id) {
				return accounts[i];
			}
		}
		return null;
	}

	/** The mail account that message came through, or null for a groupware message. */
	public EmailAccount getAccount(MessageData message) {
		if (message == null || !message.isEmail()) {
			return null;
		}
		GroupFolderData folder = message.getFolder();
		if (folder != null && folder.isIMAPFolder()) {
			for (int i = 0; i < accounts.length; i++) {
				if (accounts[i].getUrl().equals(folder.getURL())) {
					return accounts[i];
				}
			}
		}
		return getAccount(message.accountId);
	}

	/** The account of folder, found by its URL among the session user's accounts. */
	public static EmailAccount accountFor(ClientSession session, GroupFolderData folder) {
		EmailAccount found = null;
		ResultSetInterface rs = new app.data.EmailAccountQuery(0, 0, session.getGlobalPool().getUserIDCode(), 0, session).execute();
		if (rs != null) {
			while (found == null && rs.moveNext()) {
				EmailAccount account = new EmailAccount();
				if (account.fromResultSet(rs) && folder.getURL() != null && folder.getURL().startsWith(account.getUrl())) {
					found = account;
				}
			}
			rs.close();
		}
		return found;
	}

	/** The account of accounts whose URL is url, or null. */
	public static EmailAccount findEmailAccount(EmailAccount[] accounts, String url) {
		for (int i = 0; accounts != null && i < accounts.length; i++) {
			if (accounts[i].getUrl().equals(url)) {
				return accounts[i];
			}
		}
		return null;
	}

	/** The account of accounts that the IMAP folder belongs to (by its URL), or null. */
	public static EmailAccount findAccount(EmailAccount[] accounts, GroupFolderData folder) {
		return folder == null ? null : findEmailAccount(accounts, folder.getURL());
	}

	public static EmailAccount findAccount(EmailAccount[] accounts, String url) {
		return findEmailAccount(accounts, url);
	}

	public int getAccountIndex(EmailAccount account) {
		for (int i = 0; i < accounts.length; i++) {
			if (accounts[i] == account || accounts[i].id == account.id) {
				return i;
			}
		}
		return -1;
	}

	public int getStatusOffset(EmailAccount account) {
		return Math.max(0, getAccountIndex(account));
	}

	/** The javax.mail session properties of account's connections (none beyond the defaults). */
	public java.util.Properties getConnectionOptions(EmailAccount account) {
		return new java.util.Properties();
	}

	/** The folder under the user's folder where account's attachments are kept. */
	public String getAccountPath(EmailAccount account) {
		return new File(new File(new File(System.getProperty("user.home"), ".uvc"), Integer.toString(globalPool.getUserIDCode())), "Accounts" + File.separator + account.id).getAbsolutePath();
	}

	/** The directory of users: the messenger module. */
	public app.messenger.AppController getUserDirectory() {
		return application.getMessengerModule();
	}

	/** "Trust this sender": email's remote images are shown from now on; saved as a trusted source. */
	public void allowRemoteContent(String email) {
		if (email == null || email.trim().length() == 0) {
			return;
		}
		synchronized (trustedSources) {
			if (!trustedSources.contains(email.trim())) {
				trustedSources.add(email.trim());
			}
		}
		application.getThreadPool().invokeInBackground(new SendCommandTask(this, email.trim()));
	}

	public MessageSignature[] getSignatures() {
		return signatures;
	}

	/** Whether email is among the trusted senders, whose remote images are shown. */
	public boolean isTrustedSender(String email) {
		synchronized (trustedSources) {
			return email != null && trustedSources.contains(email);
		}
	}

	// ------------------------------------------------------------------ permissions

	public boolean isOwnFolder(MessageData message) {
		return message.getFolderUserCode() == globalPool.getUserIDCode();
	}

	public boolean canModify(MessageData message) {
		return message != null && isOwnFolder(message);
	}

	public boolean canReply(MessageData message) {
		return message != null && message.getDBCode() != 0 && message.getFolderKind() != 3;
	}

	public boolean canForward(MessageData message) {
		return message != null && message.getDBCode() != 0;
	}

	public boolean canResend(MessageData message) {
		return message != null && isOwnFolder(message) && !message.isFromOtherUser();
	}

	public boolean isPartial(MessageData message) {
		return (message.extendedFlags & 8) > 0;
	}

	// ------------------------------------------------------------------ windows

	/** Opens message in its own window. */
	public void openMessage(MessageData message, int mode, boolean reload) {
		application.getThreadPool().invokeInBackground(new MessageViewTask(this, message));
	}

	public void openMessage(MessageData message, boolean read, boolean reload) {
		openMessage(message, read ? 1 : 0, reload);
	}

	public void editMessage(MessageData message) {
		openMessage(message, 0, false);
	}

	/** The window already showing message, or null. */
	public com.uvc.services.WindowInterface findWindow(MessageData message) {
		for (Iterator iterator = windows.iterator(); iterator.hasNext();) {
			NewMessageDialog window = (NewMessageDialog) iterator.next();
			if (!window.isDisplayable()) {
				iterator.remove();
			} else if (((MessageDetailPanel) window.getDetailPanel()).isCurrentMessage(message, true)) {
				return window;
			}
		}
		return null;
	}

	public com.uvc.services.WindowInterface findMessageWindow(MessageData message) {
		return findWindow(message);
	}

	/** Opens a message window (read when read is true, compose otherwise). */
	public NewMessageDialog openWindow(Object owner, boolean read, boolean modal) {
		MessageDetailPanel panel = read ? new MessageDetailPanel(settings, this, application) : new MessageDetailPanel(settings, this, new ArrayList(), application);
		final NewMessageDialog dialog = createWindow(panel, !read);
		dialog.setModal(modal);
		// shown after the caller has put the message into the panel
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog.setVisible(true);
			}
		});
		return dialog;
	}

	public DateFormat getDateFormat(int kind) {
		if (kind == 0) {
			return DateFormat.getTimeInstance(DateFormat.SHORT);
		} else if (kind == 1) {
			return LocaleUtils.getDateFormat(DateFormat.SHORT);
		}
		return LocaleUtils.getDateTimeFormat(DateFormat.SHORT, DateFormat.SHORT);
	}

	public DateFormat dateFormat(int kind) {
		return getDateFormat(kind);
	}

	public MessengerMenuBuilder getMenus() {
		return menus;
	}

	public MessengerMenuBuilder getFolderMenu() {
		return menus;
	}

	public MessageTableModel2 getMessageFactory() {
		return tableModel;
	}

	public MessageTableModel2 getMessageLoader() {
		return tableModel;
	}

	public GlobalPool getGlobalPool() {
		return globalPool;
	}

	public GlobalPool getConnection() {
		return globalPool;
	}

	public GlobalPool getSession() {
		return globalPool;
	}

	// ------------------------------------------------------------------ export

	/** Writes message to file as an .eml message, with its files. */
	public static void exportMessageTo(MessageController controller, File file, MessageData message) {
		try {
			controller.loadMessageBody(message, 0, true);
			if ((message.getMessageFlags() & 0x1000) != 0) {
				controller.loadAttachments(message, null);
			}
			OutputStream out = new FileOutputStream(file);
			try {
				controller.application.getWriter().write(out, message);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			UVCLogger.log(e, "exportMessageTo " + file, true);
		}
	}

	// ------------------------------------------------------------------ filters

	/** Applies rule to messages of folder, then runs done. */
	public static void applyFilterRule(MessageController controller, FilterRule rule, MessageData[] messages, FolderNode folder, Runnable done) {
		ArrayList matched = new ArrayList();
		for (int i = 0; i < messages.length; i++) {
			if (rule.matches(messages[i])) {
				matched.add(messages[i]);
			}
		}
		if (!matched.isEmpty()) {
			MessageData[] targets = (MessageData[]) matched.toArray(new MessageData[matched.size()]);
			// the actions BatchActionTask leaves: 0 move and 1 copy to "type\tcode", 4 read, 5 unread, 6 delete, 8 category, 9 junk, 10 not junk
			for (Iterator it = rule.actions.iterator(); it.hasNext();) {
				FilterAction action = (FilterAction) it.next();
				if (action.actionType == 0 || action.actionType == 1) {
					String[] key = (action.value + "\t").split("\t", -1);
					for (FolderNode target : controller.getFolderNodes()) {
						GroupFolderData data = target.getFolderData();
						if (target != folder && data.getUserCode() == controller.session.getUserIDCode() && key[0].equals(String.valueOf(data.getType())) && key[1].equals(String.valueOf(data.getFolderCode()))) {
							controller.moveMessages(targets, folder, target, action.actionType == 1);
							break;
						}
					}
				} else if (action.actionType == 4 || action.actionType == 5) {
					controller.updateMessages(targets, false, action.actionType == 4, 128, false, false);
				} else if (action.actionType == 6) {
					controller.application.getThreadPool().invokeInBackground(new MessageOperationTask(new MessageActionHandler(controller, folder, targets), MessageActionHandler.ACTION_MOVE));
				} else if (action.actionType == 8) {
					controller.updateCategory(targets, action.value, true);
				} else if (action.actionType == 9 || action.actionType == 10) {
					controller.updateMessages(targets, true, action.actionType == 9, 8192, false, false);
				}
			}
			controller.application.getThreadPool().invokeInBackground(new BatchActionTask(controller, targets, rule, null));
		}
		if (done != null) {
			done.run();
		}
	}

	/** Reads the messages of folder and applies rule to them on this thread (ListUpdateTask), then runs done. */
	public void runFilterRule(FolderNode folder, FilterRule rule, Runnable done) {
		new ListUpdateTask(this, folder, rule, done).run();
	}

	// ------------------------------------------------------------------ commands

	public void actionPerformed(ActionEvent event) {
		String command = event.getActionCommand();
		MessageData[] selected = getSelectedMessages();
		MessageData message = selected.length > 0 ? selected[0] : null;
		if ("SyncMessagesAction".equals(command) || "ReceiveAllAction".equals(command) || "SendAllAction".equals(command)) {
			emailService.refresh();
			emailService.sendAndReceive(null, !"SendAllAction".equals(command), !"ReceiveAllAction".equals(command));
		} else if (command != null && command.startsWith("SyncAccountAction") && getAccount(Integer.parseInt(command.substring(17))) != null) {
			emailService.sendAndReceive(getAccount(Integer.parseInt(command.substring(17))), true, false);
		} else if ("RefreshAction".equals(command)) {
			refreshView();
		} else if ("EditAction".equals(command)) {
			if (message != null) {
				openMessage(message, 0, false);
			}
		} else if ("MarkReadAction".equals(command)) {
			updateMessages(selected, false, true, 128, true, true);
		} else if ("MarkUnreadAction".equals(command)) {
			updateMessages(selected, false, false, 128, true, true);
		} else if ("MarkJunkAction".equals(command)) {
			updateMessages(selected, true, true, 8192, true, true);
		} else if ("MarkNotJunkAction".equals(command)) {
			updateMessages(selected, true, false, 8192, true, true);
		} else if ("ShowAutoAction".equals(command) || "ShowPlainAction".equals(command)) {
			htmlMode.setSelected("ShowAutoAction".equals(command));
			plainMode.setSelected(!htmlMode.isSelected());
			settings.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE).set(null, "MessageViewTextType", htmlMode.isSelected() ? "0" : "1");
			refreshCurrentMessage(true);
		} else if ("ShowAllHeadersAction".equals(command)) {
			allHeadersMode.setSelected(!allHeadersMode.isSelected());
			settings.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE).set(null, "MessageViewTextHeaders", allHeadersMode.isSelected() ? "1" : "0");
			refreshCurrentMessage(true);
		} else if ("FindToggleButtonAction".equals(command)) {
			// the Search Bar item and the advanced search toggle are one state (SelectionToggleListener)
			menus.advancedSearchButton.setSelected(!menus.advancedSearchButton.isSelected());
		} else if ("PreviousAction".equals(command)) {
			selectRow(messageGrid.getSelectedRow() - 1);
		} else if ("NextAction".equals(command)) {
			selectRow(messageGrid.getSelectedRow() + 1);
		} else if (command != null && command.startsWith("ViewTypeAction") && command.length() > 14) {
			viewStyle = command.charAt(14) - '0';
			updateLayout(this, viewStyle, false);
		} else if ("DetailPaneLocationAction".equals(command)) {
			splitPane.setOrientation(splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
		} else if ("ShowDetailPaneAction".equals(command)) {
			rightContainer.setVisible(!rightContainer.isVisible());
			splitPane.revalidate();
		} else if ("SetupProfilesAction".equals(command) || "EditGroupAction".equals(command) || "EditSearchFoldersViewsAction".equals(command)) {
			application.showPreferenceDialog(application.getMainWindow(), null, null);
		} else if (command != null && command.startsWith("GetMessageBodyPeriodAction")) {
			application.getThreadPool().invokeInBackground(new MailboxSyncTask(this, command.substring(26), new SyncProgress()));
		} else if (("MoveAction".equals(command) || "CopyAction".equals(command)) && message != null) {
			moveOrCopy(selected, application.getMainWindow(), this, "CopyAction".equals(command));
		} else if ("DeleteAction".equals(command) && message != null) {
			application.getThreadPool().invokeInBackground(new MessageOperationTask(new MessageActionHandler(this, findNode(message.getFolder()), selected), MessageActionHandler.ACTION_MOVE));
		} else if ("SaveAsAction".equals(command) && message != null) {
			saveAs(selected, null);
		} else if ("FollowUpAction".equals(command) && message != null) {
			showFollowUpDialog(message, application.getMainWindow(), this);
		} else if ("CreateFilterFromEmailAction".equals(command) && message != null) {
			createFilter(message.getFrom()[0].getEmailAddress());
		} else if ("EditMenuAction".equals(command)) {
			application.showPreferenceDialog(application.getMainWindow(), new com.uvc.module.PluggablePanelInterface[]{new app.filters.ui.CategoriesPreferencePanel(this, emailService, application)}, null);
		} else if ("CategoryAction".equals(command) && message != null) {
			showCategoryDialog(selected, application.getMainWindow(), this);
		} else if (command != null && command.startsWith("CategoryTypeAction") && message != null) {
			// a category of the tool bar menu is set on the messages, or taken off when the first has it
			String category = command.substring(18);
			updateCategory(selected, category, !Arrays.asList((message.categoryLinks == null ? "" : message.categoryLinks.trim()).split("\\s*;\\s*")).contains(category));
		} else if (com.uvc.widgets.SearchFieldBox.SEARCH_COMMAND.equals(command) && event.getSource() instanceof JTextComponent) {
			// the search bar: its text is looked for in the search folder
			searchText = ((JTextComponent) event.getSource()).getText().trim();
			if (currentFolder != searchFolder) {
				searchScope = currentFolder;
			}
			if (searchText.length() > 0 && currentFolder == searchFolder) {
				refreshView();
			} else if (searchText.length() > 0) {
				selectFolder(searchFolder);
			}
		} else if (command != null && command.startsWith(com.uvc.widgets.SearchFieldBox.SEARCH_COMMAND) && command.length() == 13) {
			// the scope menu: SearchAction0 this folder, SearchAction1 all folders
			fullTextSearch = command.charAt(12) == '1';
		} else if ("ImportAction".equals(command)) {
			new ImportDialog(application.getMainWindow(), this, application).setVisible(true);
		} else if ("ExportAction".equals(command)) {
			new ExportDialog(application.getMainWindow(), this, application).setVisible(true);
		} else if ("NewFolderAction".equals(command) || "EditFolderAction".equals(command)) {
			app.sendrecv.ImapFolderDialog.editFolder(this, popupFolder != null ? popupFolder : currentFolder, "NewFolderAction".equals(command));
		} else if ("DeleteFolderAction".equals(command)) {
			app.sendrecv.ImapFolderDialog.deleteFolder(this, popupFolder != null ? popupFolder : currentFolder);
		} else if ("HistoryAction".equals(command) && message != null) {
			showHistory(-1, message.getFrom()[0].getEmailAddress());
		} else if ("NewAction".equals(command)) {
			send(new ArrayList(), null, "", null, true);
		} else if (("ReplyAction".equals(command) || "ReplyAllAction".equals(command)) && message != null) {
			reply(message, "ReplyAllAction".equals(command), null, true);
		} else if ("ReplyTemplateAction".equals(command) && message != null) {
			replyWithTemplate(message);
		} else if ("ForwardAction".equals(command) && message != null) {
			forward(message, null, true);
		} else if ("ForwardAsAttachmentAction".equals(command) && message != null) {
			forwardAsAttachment(selected);
		} else if ("ResendAction".equals(command) && message != null) {
			resend(message);
		} else if ("PrintAction".equals(command) && message != null) {
			// the preview pane shows the selected message: it prints it
			detailPanel.actionPerformed(new ActionEvent(detailPanel, event.getID(), "PrintAction"));
		} else if ("ViewDetailsAction".equals(command) && message != null) {
			showDetails(application.getMainWindow(), message.isEncrypted() ? "" : message.getMessageSource(), message.getSubject());
		}
	}

	/** Opens the message history with email. */
	public void showHistory(int userCode, String email) {
		MessageHistoryDialog panel = new MessageHistoryDialog(userCode < 0 ? 1 : 0, userCode, null, email, false, this, settings, application);
		com.uvc.gui.dialog.ModalDialog dialog = new com.uvc.gui.dialog.ModalDialog(application.getMainWindow(), false, panel,
				LocaleUtils.getString("Resources/Messenger/LocaleInfo", "MessageHistoryDialog.Form.title"), null, com.uvc.gui.dialog.DialogMode.STANDARD);
		dialog.show(application.getMainWindow(), false);
	}

	/** Opens the rule editor on a new rule for the mail from email. */
	public void createFilter(String email) {
		FilterRule rule = new FilterRule(0, email, FilterType.DEFAULT, null, 0, 1, true);
		rule.conditions.add(new FilterCondition(0, 0, 1, 0, "", email));
		app.filters.ui.FilterTableModel.editRule(this, rule);
	}

	/** Reads the filter rules in the background; the plain ones then run on the mail received. */
	public void loadFilterRules() {
		application.getThreadPool().invokeInBackground(new Runnable() {
			public void run() {
				app.filters.ui.FilterTableModel filters = new app.filters.ui.FilterTableModel(MessageController.this);
				if (filters.load(45000)) {
					settings.setFilterRules(filters.getRules());
					rules = settings.getFoldersOfType(FilterType.DEFAULT);
					// the filter folders get their actions and the latest load date
					ArrayList actions = new ArrayList();
					CompletionCallback actionsLoaded = new CompletionCallback();
					new LoadFilterActionsTask(MessageController.this, actions, actionsLoaded).run();
					new LoadMessageRangesTask(MessageController.this, actionsLoaded, actions, new CompletionCallback()).run();
				}
			}
		});
	}

	public void setTreeBackground(boolean defaultColors, Color background) {
		if (folderTree != null) {
			folderTree.setBackground(background);
		}
	}
}

package com.uvc;

import com.uvc.core.AbstractApplication;
import com.uvc.core.ApplicationInterface;
import com.uvc.core.MenuBuilder;
import com.uvc.core.ThreadPool;
import com.uvc.host.AddressBookModule;
import com.uvc.host.SpellCheck;
import com.uvc.module.ModuleItemInterface;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.module.ModuleUILinkInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.P2PSocketFactoryInterface;
import com.uvc.services.StatusBarInterface;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.ui.StatusBar;
import com.uvc.utils.LocaleUtils;

import app.broadcast.BroadcastHolder;
import app.broadcast.BroadcastTarget;
import app.messenger.AppController;
import app.messenger.ui.MessageController;
import app.messenger.ui.MessageData;
import app.sendrecv.OutboxMessageFactory;

import com.uvc.mail.MailClient;
import com.uvc.mail.MailTransport;
import com.uvc.mail.MessageParser;

import client.core.GlobalPool;
import client.ui.EmoticonTheme;
import codec.BinaryWriter;

import model.UserPreferences;

import prefs.PreferenceDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The application shell: signs the user in, holds the shared services and shows the main window
 * with the Mail and Messenger modules.
 */
public class ClientSession extends AbstractApplication implements ApplicationInterface {

	private static final String LOCALE_BUNDLE = "Resources/MainPackage/LocaleInfo";

	private final ThreadPool threadPool = new ThreadPool();
	private final GlobalPool globalPool = new GlobalPool();
	private final File userFolder = new File(System.getProperty("user.home"), ".uvc");
	private final UserPreferences userPreferences;
	private final StatusBar statusBar = new StatusBar();
	private final MenuBuilder menuBuilder = new MenuBuilder();
	private final BrowserInterface browserInterface = new BrowserInterface(this);
	private final SpellCheck spellCheck = new SpellCheck();
	private final AddressBookModule addressBook = new AddressBookModule();
	private final EmoticonTheme emoticonTheme = new EmoticonTheme();

	JFrame mainWindow;
	JMenuBar menuBar;
	JToolBar toolBar;
	JTabbedPane modulePane;
	AppController messengerModule;
	private final SwingPluggableExtensions desktopExtensions = new SwingPluggableExtensions();
	private Object dragObject;
	private final P2PSocketFactoryInterface p2pSocketFactory = new P2PSocketFactoryInterface(){
		public boolean isP2PEngineInitialized(){
			return true;
		}

		public void initializeP2PEngine(){
		}

		public String getMyPeerID(String world){
			return getMyPeerAddress(null);
		}
	};
	MessageController mailModule;
	private final MailClient mailClient = new MailClient(new OutboxMessageFactory(MessageData.class));
	private final MailTransport mailTransport = new MailTransport();
	private final client.chat.UndoManager undoManager = new client.chat.UndoManager();
	private final MessageParser messageParser = new MessageParser(new OutboxMessageFactory(MessageData.class));

	public ClientSession(String userName){
		userPreferences = new UserPreferences(userFolder, userName);
	}

	/**
	 * Signs the user in at serverAddress ("host:port"), with the local cache when the local
	 * setting LocalCaching is on, and reads the user's remote settings.
	 */
	public void signIn(String serverAddress, String userName, String password) throws IOException{
		boolean localCaching = userPreferences.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE).getInt(null, "LocalCaching", 0) != 0;
		globalPool.signIn(serverAddress, userName, password, localCaching ? new File(userFolder, userName) : null);
		userPreferences.loadRemoteProperties(globalPool);
		userPreferences.userHandle = userName;
	}

	public GlobalPoolInterface getGlobalPool(){
		return globalPool;
	}

	public ThreadPool getThreadPool(){
		return threadPool;
	}

	public UserPreferenceDataInterface getUserPreferenceData(){
		return userPreferences;
	}

	public StatusBarInterface getStatusBar(){
		return statusBar;
	}

	public JFrame getMainWindow(){
		return mainWindow;
	}

	/** The messenger module: contacts, presence and the realtime channel. */
	public AppController getMessengerModule(){
		return messengerModule;
	}

	/** The direct connections to the users' POP3 and IMAP servers. */
	public MailClient getMailClient(){
		return mailClient;
	}

	/** Sends mail over the accounts' SMTP servers. */
	public MailTransport getMailTransport(){
		return mailTransport;
	}

	/** Reads and writes messages as RFC 822 files (import and export). */
	public MessageParser getParser(){
		return messageParser;
	}

	public MessageParser getWriter(){
		return messageParser;
	}

	/** The undo list of the modules' edits. */
	public client.chat.UndoManager getUndoManager(){
		return undoManager;
	}

	/** The mail module: folders, message list and preview. */
	public MessageController getMailModule(){
		return mailModule;
	}

	/** Popups, window flashing, idle time and other desktop services. */
	public SwingPluggableExtensions getDesktopExtensions(){
		return desktopExtensions;
	}

	/** Always false: the client runs as an application, not in a sandbox. */
	public boolean isSandboxRestricted(){
		return false;
	}

	/** What is being dragged inside the application now, or null. */
	public Object getDragObject(){
		return dragObject != null ? dragObject : com.uvc.gui.dnd.DragTransferBase.getActiveDrag();
	}

	public void setDragObject(Object dragObject){
		this.dragObject = dragObject;
	}

	/** Brings the main window to the front. */
	public void activate(){
		if(mainWindow != null){
			mainWindow.setExtendedState(mainWindow.getExtendedState() & ~JFrame.ICONIFIED);
			mainWindow.toFront();
		}
	}

	/** False: no audio or video device is attached to this client. */
	public boolean isMediaAvailable(){
		return false;
	}

	/** The Mail and Messenger modules run; there is no address book module. */
	public boolean isModuleActive(ModuleType type){
		return type != ModuleType.CONTACT;
	}

	/** The links other modules add to the menus of module type; none are registered. */
	public ModuleUILinkInterface[] getModuleUILinks(ModuleType type){
		return new ModuleUILinkInterface[0];
	}

	/** This computer's address as the peer at host sees it (the local address when host is null). */
	public String getMyPeerAddress(String host){
		try{
			if(host != null){
				try(java.net.DatagramSocket socket = new java.net.DatagramSocket()){
					socket.connect(java.net.InetAddress.getByName(host), 9);
					return socket.getLocalAddress().getHostAddress();
				}
			}
			return java.net.InetAddress.getLocalHost().getHostAddress();
		}catch(IOException e){
			return "127.0.0.1";
		}
	}

	/** False: files go over plain sockets between the two computers, not a peer-to-peer engine. */
	public boolean isP2PModuleActive(){
		return false;
	}

	/** The sockets of file transfers of the kind type; all kinds use plain sockets here. */
	public P2PSocketFactoryInterface getP2PSocketFactory(SocketType type){
		return p2pSocketFactory;
	}

	/** A direct link to host:port for chat line channelId, or null when it can't be opened. */
	public BinaryWriter openConnection(String host, int port, boolean shortTimeout, int channelId, int channelUserId){
		return messengerModule.getConnection().openLink(host, port, shortTimeout, channelId, channelUserId);
	}

	public void closeConnection(BinaryWriter writer){
		if(writer != null){
			writer.close();
		}
	}

	/** Opens links, calls and e-mail addresses. */
	public BrowserInterface getBrowserInterface(){
		return browserInterface;
	}

	/** The Help menu and the windows' Window menus. */
	public MenuBuilder getMenuBuilder(){
		return menuBuilder;
	}

	public SpellCheck getSpellCheck(){
		return spellCheck;
	}

	/** The address book; the host program's module is not part of this client (a stand-in). */
	public AddressBookModule getAddressBookModule(){
		return addressBook;
	}

	/** The emoticons of the chat windows and messages. */
	public EmoticonTheme getEmoticonTheme(){
		return emoticonTheme;
	}

	/** The modules that open items of itemType (contacts, calendar entries); none are registered. */
	public ModuleItemInterface[] getModuleItemHandlers(int itemType){
		return new ModuleItemInterface[0];
	}

	/** The panels other modules add to windows of type; none are registered. */
	public PluggablePanelInterface[] getPluggablePanels(PluggablePanelType type){
		return new PluggablePanelInterface[0];
	}

	/** Shows the print pages (page setup) in the preference dialog, whose OK prints; preview shows the same. */
	public void showPrintDialog(Frame owner, PluggablePanelInterface[] panels, boolean preview, String selectedTitle){
		showPreferenceDialog(owner, panels, selectedTitle);
	}

	/** Saves the user's settings, local and remote. */
	public void saveSettings(){
		userPreferences.save();
	}

	/** Brings the module tab that holds panel to the front. */
	public void modulePanelShown(Component panel){
		for(int i = 0; modulePane != null && i < modulePane.getTabCount(); i++){
			if(SwingUtilities.isDescendingFrom(panel, modulePane.getComponentAt(i))){
				modulePane.setSelectedIndex(i);
			}
		}
	}

	/**
	 * Starts a broadcast of the media device from chatLine, unless one runs, and tells the
	 * members in recipients (user codes separated by commas).
	 */
	public void openBroadcast(String recipients, Object chatLine){
		BroadcastHolder holder = messengerModule.getBroadcastHolder();
		if(holder.get() == null){
			BroadcastTarget target = new BroadcastTarget(chatLine, this, holder);
			if(!target.open()){
				return;
			}
			holder.set(target);
		}
		updateBroadcast(recipients);
	}

	/** Tells the members in recipients who were not told yet that the broadcast runs. */
	public void updateBroadcast(String recipients){
		BroadcastTarget target = messengerModule.getBroadcastHolder().get();
		if(target != null){
			target.update(recipients);
		}
	}

	/** True: the modules are tabs of the main window. */
	public boolean isTabbedApplication(){
		return true;
	}

	/** True: broadcasts go out through the media device (media.session.BroadcastSender). */
	public boolean isBroadcastSupported(){
		return true;
	}

	/** The user's settings; their readOnly flag blocks changes to the accounts. */
	public UserPreferences getSettings(){
		return userPreferences;
	}

	/** Shows the preference dialog with the pages, selectedTitle's page first (null: the first). */
	public void showPreferenceDialog(Window owner, PluggablePanelInterface[] panels, String selectedTitle){
		if(panels == null){
			PreferenceDialog.showAllPages(this, owner);
			return;
		}
		new PreferenceDialog(this, owner, panels, selectedTitle).setVisible(true);
	}

	/** Saves the user preferences, local and remote; with reload the modules show the new values. */
	public void savePreferences(boolean reload){
		userPreferences.save();
		if(reload){
			PreferenceDialog.reloadModules(this);
		}
	}

	/**
	 * Builds and shows the main window: menu bar, toolbar, one tab for each module and the status
	 * bar. Runs on the event thread.
	 */
	void showMainWindow(){
		mainWindow = new JFrame(LocaleUtils.getString(LOCALE_BUNDLE, "ApplicationTitle"));
		mainWindow.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu(LocaleUtils.getString(LOCALE_BUNDLE, "File"));
		JMenuItem exitItem = new JMenuItem(LocaleUtils.getString(LOCALE_BUNDLE, "Exit"));
		exitItem.addActionListener(e -> mainWindow.dispatchEvent(new WindowEvent(mainWindow, WindowEvent.WINDOW_CLOSING)));
		JMenuItem preferencesItem = new JMenuItem(LocaleUtils.getString("Resources/LocaleInfo", "Options_and_Preferences..."));
		preferencesItem.addActionListener(e -> PreferenceDialog.showAllPages(this, mainWindow));
		fileMenu.add(preferencesItem);
		fileMenu.add(exitItem);
		menuBar.add(fileMenu);
		// Edit: Undo (Ctrl+Z) and Redo (Ctrl+Y) of the modules' edits, named on opening
		JMenu editMenu = new JMenu(LocaleUtils.getString(LOCALE_BUNDLE, "Edit"));
		JMenuItem undoItem = editMenu.add(LocaleUtils.getString(LOCALE_BUNDLE, "Undo"));
		undoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		undoItem.addActionListener(e -> { if(undoManager.canUndo()) undoManager.undo(); });
		JMenuItem redoItem = editMenu.add(LocaleUtils.getString(LOCALE_BUNDLE, "Redo"));
		redoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		redoItem.addActionListener(e -> { if(undoManager.canRedo()) undoManager.redo(); });
		editMenu.addMenuListener(new MenuListener(){
			public void menuSelected(MenuEvent e){
				undoItem.setText(undoManager.getUndoPresentationName());
				redoItem.setText(undoManager.getRedoPresentationName());
			}

			public void menuDeselected(MenuEvent e){
			}

			public void menuCanceled(MenuEvent e){
			}
		});
		menuBar.add(editMenu);
		mainWindow.setJMenuBar(menuBar);

		toolBar = new JToolBar();
		toolBar.setFloatable(false);
		JButton preferencesButton = new JButton(LocaleUtils.getString("Resources/LocaleInfo", "Options_and_Preferences..."));
		preferencesButton.addActionListener(e -> PreferenceDialog.showAllPages(this, mainWindow));
		toolBar.add(preferencesButton);

		modulePane = new JTabbedPane();
		messengerModule = new AppController(this);
		mailModule = new MessageController(this);
		modulePane.addTab(LocaleUtils.getString(LOCALE_BUNDLE, "Mail"), mailModule.createModulePanel(mainWindow));
		mailModule.installMenus(menuBar, toolBar);
		modulePane.addTab(LocaleUtils.getString(LOCALE_BUNDLE, "Messenger"), messengerModule);
		menuBar.add(messengerModule.createMainMenu());
		messengerModule.start();
		messengerModule.getBroadcastHolder().listen(globalPool.getConnection(), mainWindow);
		mailModule.start();

		mainWindow.getContentPane().add(toolBar, BorderLayout.NORTH);
		mainWindow.getContentPane().add(modulePane, BorderLayout.CENTER);
		mainWindow.getContentPane().add(statusBar, BorderLayout.SOUTH);
		mainWindow.setSize(1000, 700);
		mainWindow.setLocationRelativeTo(null);
		mainWindow.setVisible(true);
	}

	/**
	 * Arguments: server address, user name, password.
	 */
	public static void main(String[] args) throws Exception{
		if(args.length < 3){
			System.err.println("usage: ClientSession <server host:port> <user> <password>");
			System.exit(2);
		}
		ClientSession session = new ClientSession(args[1]);
		try{
			session.signIn(args[0], args[1], args[2]);
		}catch(IOException e){
			System.err.println(e.getMessage());
			System.exit(1);
		}
		SwingUtilities.invokeAndWait(session::showMainWindow);
	}
}

package com.uvc;

import com.uvc.core.AbstractApplication;
import com.uvc.core.ApplicationInterface;
import com.uvc.core.ThreadPool;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.StatusBarInterface;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.ui.StatusBar;
import com.uvc.utils.LocaleUtils;

import client.core.GlobalPool;

import model.UserPreferences;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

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

	JFrame mainWindow;
	JMenuBar menuBar;
	JToolBar toolBar;
	JTabbedPane modulePane;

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
		userPreferences.loadRemoteProperties(globalPool.getRemoteConnection(), globalPool.getUserIDCode());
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
		fileMenu.add(exitItem);
		menuBar.add(fileMenu);
		mainWindow.setJMenuBar(menuBar);

		toolBar = new JToolBar();
		toolBar.setFloatable(false);

		modulePane = new JTabbedPane();
		modulePane.addTab(LocaleUtils.getString(LOCALE_BUNDLE, "Mail"), new JPanel(new BorderLayout()));
		modulePane.addTab(LocaleUtils.getString(LOCALE_BUNDLE, "Messenger"), new JPanel(new BorderLayout()));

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

/*
 * Starts a local groupware server with one user, signs a client session in and builds its main
 * window on the event thread, then drives preference pages the way a user would. Actions that open
 * a dialog are queued with invokeLater so the test thread keeps running and finds the dialog by
 * polling Window.getWindows. Other UI work runs synchronously through onEdt. The one test uses the
 * static session and controller that start prepares, after the mail module's loadLock is done.
 */
package app.messenger.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.filters.ui.AccountManager;
import app.filters.ui.AccountSelection;
import app.filters.ui.VacationResponderPanel;

import client.core.GlobalPool;

import com.uvc.ClientSession;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.ui.widgets.TokenLabel;

import groupware.server.GroupwareServer;

import prefs.PreferenceDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Saved preferences reach the running mail module: an account added on the account page, and the
 * vacation banner of an account whose responder is on.
 */
class PreferencesReachMailTest {

	/**
	 * Set once in start and released in stop, so every test in the class shares one server, one
	 * signed-in session and its mail module.
	 */
	static GroupwareServer server;
	static ClientSession session;
	static MessageController controller;

	@BeforeAll
	static void start() throws Exception{
		// Points the home directory at a fresh temporary folder, so anything written under home
		// during this run lands in an empty location.
		System.setProperty("user.home", Files.createTempDirectory("home").toFile().getPath());
		// Users are given as name:password strings, matching the sign-in below; the port is read
		// back with getPort rather than fixed.
		server = new GroupwareServer(0, new String[]{"alice:secret"});
		server.startMail();
		session = new ClientSession("alice");
		session.signIn("127.0.0.1:" + server.getPort(), "alice", "secret");
		// showMainWindow is not accessible from here, so it is looked up reflectively, opened up
		// with setAccessible, and invoked on the event thread because it builds Swing windows.
		Method showMainWindow = ClientSession.class.getDeclaredMethod("showMainWindow");
		showMainWindow.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try{
				showMainWindow.invoke(session);
			}catch(ReflectiveOperationException e){
				// Runnable cannot throw checked exceptions, so the reflective failure is wrapped;
				// invokeAndWait then throws InvocationTargetException and start fails.
				throw new IllegalStateException(e);
			}
		});
		controller = session.getMailModule();
		// Without this wait the test could read accounts before the module has loaded; waitUntil
		// gives up after about 20 seconds.
		assertTrue(waitUntil(() -> controller.loadLock.isDone()));
	}

	@AfterAll
	static void stop() throws Exception{
		// The window is disposed on the event thread, then the session signs out, and the server
		// stops last, so the client closes its connection while the server is still up.
		SwingUtilities.invokeAndWait(session.getMainWindow()::dispose);
		((GlobalPool) session.getGlobalPool()).signOut();
		server.stop();
	}

	@Test
	void anAccountAddedOnTheAccountPageAndItsVacationReachTheMailModuleWithoutARestart() throws Exception{
		// Precondition for the later check: starting from zero, a length of 1 proves exactly one
		// account was added.
		assertEquals(0, controller.getAccounts().length);

		// The account page as the compose window's no-account prompt opens it; OK adds the account.
		AccountManager page = new AccountManager(controller.getAccounts(), session.getSettings(), null, session, controller);
		page.initialize();
		PreferenceDialog dialog = openDialog(() -> session.showPreferenceDialog(session.getMainWindow(), new PluggablePanelInterface[]{page}, null));
		// NewAction opens the AccountSelection dialog, so it is queued rather than waited on; the
		// next line polls until that dialog is showing.
		SwingUtilities.invokeLater(() -> page.actionPerformed(new ActionEvent(page, 0, "NewAction")));
		assertTrue(waitUntil(() -> showing(AccountSelection.class) != null));
		AccountSelection selection = (AccountSelection) showing(AccountSelection.class);
		onEdt(() -> {
			// Each pair names a private field of AccountSelection, read by reflection, and the
			// text typed into it; renaming one of those fields breaks this lookup.
			String[][] fields = {{"nameField", "Alice Home"}, {"addressField", "alice@localhost"}, {"incomingHostField", "127.0.0.1"},
					{"incomingPortField", "110"}, {"loginField", "alice"}, {"passwordField", "secret"}};
			for(int i = 0; i < fields.length; i++){
				((JTextComponent) field(selection, fields[i][0])).setText(fields[i][1]);
			}
			selection.actionPerformed(new ActionEvent(selection, 0, "OkAction"));
			return null;
		});
		// The selection must be closed before the preference dialog's OK is pressed.
		assertTrue(waitUntil(() -> !selection.isShowing()));
		// Pressing OK on the preference dialog is what applies the page; the account count is then
		// polled, not read at once.
		press(dialog, "OkAction");
		assertTrue(waitUntil(() -> controller.getAccounts().length == 1), "the new account is known without a restart");
		assertEquals("Alice Home", controller.getAccounts()[0].getAccountName());
		assertFalse(controller.warningPanel.isVisible(), "no banner while no vacation responder is on");

		// The vacation responder turned on for it shows the banner.
		VacationResponderPanel vacation = new VacationResponderPanel(session, controller.getAccounts(), null, controller);
		dialog = openDialog(() -> session.showPreferenceDialog(session.getMainWindow(), new PluggablePanelInterface[]{vacation}, null));
		// accountTable is read reflectively, and its rows appear asynchronously, so the test waits
		// for the single account's row.
		JTable table = (JTable) field(vacation, "accountTable");
		assertTrue(waitUntil(() -> table.getRowCount() == 1));
		onEdt(() -> {
			table.setRowSelectionInterval(0, 0);
			// Row 0 is selected first, then TRUE is written into its column 1, the cell this test
			// uses to switch the responder on.
			table.setValueAt(Boolean.TRUE, 0, 1);
			return null;
		});
		press(dialog, "OkAction");
		assertTrue(waitUntil(() -> controller.warningPanel.isVisible()), "the banner shows");
		assertTrue(controller.getAccounts()[0].enabled);

		// Its Edit link opens the Vacation responder page.
		TokenLabel edit = (TokenLabel) find(controller.warningPanel, TokenLabel.class);
		// Clicking the banner's TokenLabel opens a preference dialog; openDialog returns the last
		// showing one.
		dialog = openDialog(edit::doClick);
		assertNotNull(find(dialog, VacationResponderPanel.class));
		// Cancelling closes the dialog, so no preference window is left open when stop runs.
		press(dialog, "CancelAction");
	}

	/** Runs opener on the event thread and returns the preference dialog it shows. */
	static PreferenceDialog openDialog(Runnable opener) throws Exception{
		// The opener is queued, not waited on, so a dialog shown by it cannot hold up the test
		// thread.
		SwingUtilities.invokeLater(opener);
		assertTrue(waitUntil(() -> showing(PreferenceDialog.class) != null), "the preference dialog opens");
		return (PreferenceDialog) showing(PreferenceDialog.class);
	}

	/** Clicks the window's button with the action command and waits until the window is gone. */
	static void press(Window window, String command) throws Exception{
		onEdt(() -> {
			findCommand(window, command).doClick();
			return null;
		});
		assertTrue(waitUntil(() -> !window.isShowing()));
	}

	/**
	 * Depth-first search of the component tree in child order. It returns the first AbstractButton
	 * whose action command equals command, or null when none matches.
	 */
	static AbstractButton findCommand(Container root, String command){
		for(int i = 0; i < root.getComponentCount(); i++){
			Component child = root.getComponent(i);
			if(child instanceof AbstractButton && command.equals(((AbstractButton) child).getActionCommand())){
				return (AbstractButton) child;
			}
			if(child instanceof Container && findCommand((Container) child, command) != null){
				return findCommand((Container) child, command);
			}
		}
		return null;
	}

	/** The last showing window of type. */
	static Window showing(Class type){
		// Later matches in getWindows order overwrite earlier ones, so the last showing window of
		// the type wins; null when none is showing.
		Window found = null;
		Window[] windows = Window.getWindows();
		for(int i = 0; i < windows.length; i++){
			if(type.isInstance(windows[i]) && windows[i].isShowing()){
				found = windows[i];
			}
		}
		return found;
	}

	/** The first component of type under root. */
	static Component find(Container root, Class type){
		// Each child is tested before its own children are searched, so a matching container is
		// returned rather than anything inside it; null when nothing matches.
		for(int i = 0; i < root.getComponentCount(); i++){
			Component child = root.getComponent(i);
			if(type.isInstance(child)){
				return child;
			}
			if(child instanceof Container && find((Container) child, type) != null){
				return find((Container) child, type);
			}
		}
		return null;
	}

	static Object field(Object owner, String name) throws ReflectiveOperationException{
		// getDeclaredField searches only the runtime class itself, not its superclasses, so the
		// field must be declared directly on owner's class.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Runs task synchronously on the event thread. The result and any Exception are carried out
	 * through one-element arrays, because a lambda cannot assign locals. Exceptions are rethrown
	 * on the test thread unchanged; an Error escapes invokeAndWait as InvocationTargetException
	 * instead.
	 */
	static Object onEdt(Callable task) throws Exception{
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try{
				result[0] = task.call();
			}catch(Exception e){
				failure[0] = e;
			}
		});
		if(failure[0] != null){
			throw failure[0];
		}
		return result[0];
	}

	/**
	 * Checks the condition on the calling thread every 100 ms, at most 200 times (about 20
	 * seconds), then returns one final check. Callers assert on the result, so false means a
	 * timeout.
	 */
	static boolean waitUntil(BooleanSupplier condition) throws InterruptedException{
		for(int i = 0; i < 200 && !condition.getAsBoolean(); i++){
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}
}

package app.messenger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.uvc.ClientSession;
import com.uvc.utils.LocaleUtils;

import client.core.GlobalPool;

import groupware.server.GroupwareServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The messenger's jobs with users signed in to the server stand-in, each in its own client as
 * the program's start builds it.
 */
class MessengerJobsTest {

	static final String BUNDLE = "Resources/Messenger/LocaleInfo";

	static GroupwareServer server;
	static String address;

	@BeforeAll
	static void startServer() throws Exception{
		server = new GroupwareServer(0, new String[]{"ann:a", "ben:b", "cat:c", "dan:d", "eve:e", "fay:f", "gus:g", "hal:h", "ivy:i", "jon:j"});
		address = "127.0.0.1:" + server.getPort();
	}

	@AfterAll
	static void stopServer() throws Exception{
		server.stop();
	}

	/** One signed-in client with its main window. */
	static class Client {
		final String name;
		final ClientSession session;
		final AppController controller;

		Client(String name, String password) throws Exception{
			this.name = name;
			session = new ClientSession(name);
			session.signIn(address, name, password);
			Method show = ClientSession.class.getDeclaredMethod("showMainWindow");
			show.setAccessible(true);
			SwingUtilities.invokeAndWait(() -> {
				try{
					show.invoke(session);
				}catch(Exception e){
					throw new RuntimeException(e);
				}
			});
			controller = session.getMessengerModule();
			// The list is loaded: my own profile's node is there.
			waitFor(() -> controller.rootNode.getChildCount() > 0 && controller.defaultGroup != null);
		}

		int code(){
			return session.getGlobalPool().getUserIDCode();
		}

		/** The listed contact with the given user code, or null. */
		Contact contact(int userCode) throws Exception{
			return onEdt(() -> {
				ContactTreeNode node = controller.findUserNode(userCode);
				return node == null ? null : (Contact) node.getUserObject();
			});
		}

		void command(String command) throws Exception{
			SwingUtilities.invokeLater(() -> controller.actionPerformed(new ActionEvent(controller, ActionEvent.ACTION_PERFORMED, command)));
		}

		void close() throws Exception{
			SwingUtilities.invokeAndWait(() -> session.getMainWindow().dispose());
			((GlobalPool) session.getGlobalPool()).signOut();
		}
	}

	static <T> T onEdt(Callable<T> task) throws Exception{
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try{
				result.set(task.call());
			}catch(Exception e){
				failure.set(e);
			}
		});
		if(failure.get() != null){
			throw failure.get();
		}
		return result.get();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception{
		long end = System.currentTimeMillis() + 20000;
		while(!Boolean.TRUE.equals(condition.call())){
			if(System.currentTimeMillis() > end){
				throw new AssertionError("timed out");
			}
			Thread.sleep(100);
		}
	}

	/** The showing window of type that test accepts, or null. */
	static <T extends Window> T findWindow(Class<T> type, java.util.function.Predicate<T> test){
		for(Window window : Window.getWindows()){
			if(type.isInstance(window) && window.isShowing() && test.test(type.cast(window))){
				return type.cast(window);
			}
		}
		return null;
	}

	static <T extends Component> T findComponent(Container container, Class<T> type, java.util.function.Predicate<T> test){
		for(Component child : container.getComponents()){
			if(type.isInstance(child) && test.test(type.cast(child))){
				return type.cast(child);
			}
			if(child instanceof Container){
				T found = findComponent((Container) child, type, test);
				if(found != null){
					return found;
				}
			}
		}
		return null;
	}

	/** Types text into the input dialog that the client shows and presses OK. */
	static void answerInput(Client client, String text) throws Exception{
		AtomicReference<JDialog> dialog = new AtomicReference<>();
		waitFor(() -> {
			dialog.set(findWindow(JDialog.class, d -> d.getOwner() == client.session.getMainWindow() && findComponent(d, JOptionPane.class, p -> true) != null));
			return dialog.get() != null;
		});
		onEdt(() -> {
			findComponent(dialog.get(), JTextField.class, f -> true).setText(text);
			findComponent(dialog.get(), AbstractButton.class, b -> UIManager.getString("OptionPane.okButtonText").equals(b.getText())).doClick();
			return null;
		});
	}

	/** a adds b from its menu, and b accepts the request in the dialog that comes up. */
	static void addAndAccept(Client a, Client b) throws Exception{
		a.command("NewMessengerContactAction");
		answerInput(a, b.name);
		AtomicReference<LoginDialog> request = new AtomicReference<>();
		waitFor(() -> {
			request.set(findWindow(LoginDialog.class, d -> d.controller == b.controller));
			return request.get() != null;
		});
		onEdt(() -> {
			findComponent(request.get(), AbstractButton.class, button -> LocaleUtils.getString(BUNDLE, "Accept").equals(button.getText())).doClick();
			return null;
		});
		waitFor(() -> a.contact(b.code()) != null && a.contact(b.code()).getStatus() < 2 && b.contact(a.code()) != null && b.contact(a.code()).getStatus() < 2);
	}

	@Test
	void twoSignedInUsersSeeEachOtherWithTheirPresence() throws Exception{
		Client ann = new Client("ann", "a");
		Client ben = new Client("ben", "b");
		try{
			addAndAccept(ann, ben);
			waitFor(() -> ann.contact(ben.code()).getStatusCode() == 55 && ben.contact(ann.code()).getStatusCode() == 55);
			assertEquals("ben", ann.contact(ben.code()).getHandle());
			assertEquals("ann", ben.contact(ann.code()).getHandle());
		}finally{
			ben.close();
		}
		waitFor(() -> ann.contact(ben.code()).getStatusCode() == 51);
		ann.close();
	}

	@Test
	void aContactIsAddedRenamedAndMovedToAnotherGroup() throws Exception{
		Client cat = new Client("cat", "c");
		Client dan = new Client("dan", "d");
		try{
			addAndAccept(cat, dan);

			// Renamed in place.
			onEdt(() -> {
				TreePath path = new TreePath(cat.controller.findUserNode(dan.code()).getPath());
				cat.controller.tree.setSelectionPath(path);
				cat.controller.tree.startEditingAtPath(path);
				findComponent(cat.controller.tree, JTextField.class, f -> true).setText("Danny");
				cat.controller.tree.stopEditing();
				return null;
			});
			assertEquals("Danny", cat.contact(dan.code()).getPreferredValue());

			// A new group, then the contact is dropped on it.
			onEdt(() -> {
				cat.controller.tree.setSelectionRow(0);
				return null;
			});
			SwingUtilities.invokeLater(() -> cat.controller.createGroup(null));
			answerInput(cat, "Friends");
			AtomicReference<ContactTreeNode> friends = new AtomicReference<>();
			waitFor(() -> onEdt(() -> {
				ContactTreeNode account = (ContactTreeNode) cat.controller.rootNode.getChildAt(0);
				friends.set(cat.controller.findChildNode(account, 6, null));
				for(int i = 0; i < account.getChildCount(); i++){
					Contact group = (Contact) ((ContactTreeNode) account.getChildAt(i)).getUserObject();
					if(group.getStatus() == 6 && "Friends".equals(group.getHandle())){
						friends.set((ContactTreeNode) account.getChildAt(i));
						return cat.controller.findUserNode(dan.code()) != null;
					}
				}
				return false;
			}));
			onEdt(() -> {
				ContactTreeNode drag = cat.controller.findUserNode(dan.code());
				cat.controller.tree.setSelectionPath(new TreePath(drag.getPath()));
				cat.controller.moveContact(drag, friends.get(), false, false);
				return null;
			});

			// Read again from the server: the name and the group are kept.
			cat.command("RefreshAction");
			waitFor(() -> onEdt(() -> {
				ContactTreeNode node = cat.controller.findUserNode(dan.code());
				return node != null && node.getParent() != friends.get() && "Friends".equals(((Contact) ((ContactTreeNode) node.getParent()).getUserObject()).getHandle());
			}));
			assertEquals("Danny", cat.contact(dan.code()).getPreferredValue());
		}finally{
			cat.close();
			dan.close();
		}
	}

	@Test
	void aStatusChangeIsSeenByTheOther() throws Exception{
		Client eve = new Client("eve", "e");
		Client fay = new Client("fay", "f");
		try{
			addAndAccept(eve, fay);
			waitFor(() -> eve.contact(fay.code()).getStatusCode() == 55);
			fay.command("Status57");
			waitFor(() -> eve.contact(fay.code()).getStatusCode() == 57);
			fay.command("Status56");
			waitFor(() -> eve.contact(fay.code()).getStatusCode() == 56);
			// Invisible: the others see me offline.
			fay.command("Status58");
			waitFor(() -> eve.contact(fay.code()).getStatusCode() == 51);
			fay.command("Status55");
			waitFor(() -> eve.contact(fay.code()).getStatusCode() == 55);
		}finally{
			eve.close();
			fay.close();
		}
	}

	@Test
	void aNotificationIsRaisedWhenTheOtherComesOnline() throws Exception{
		Client gus = new Client("gus", "g");
		Client hal = new Client("hal", "h");
		addAndAccept(gus, hal);
		hal.close();
		try{
			waitFor(() -> gus.contact(hal.code()).getStatusCode() == 51);
			Client halAgain = new Client("hal", "h");
			try{
				waitFor(() -> gus.contact(hal.code()).getStatusCode() == 55);
				AtomicReference<JWindow> popup = new AtomicReference<>();
				waitFor(() -> onEdt(() -> {
					popup.set(findWindow(JWindow.class, w -> findComponent(w, JLabel.class, label -> label.getText() != null && label.getText().contains("hal") && label.getText().contains(LocaleUtils.getString(BUNDLE, "Has_just_come_Online..."))) != null));
					return popup.get() != null;
				}));
				assertNotNull(popup.get());
			}finally{
				halAgain.close();
			}
		}finally{
			gus.close();
		}
	}

	@Test
	void renamingAContactToAnEmptyNameKeepsTheOldName() throws Exception{
		Client ivy = new Client("ivy", "i");
		Client jon = new Client("jon", "j");
		try{
			addAndAccept(ivy, jon);
			for(String name : new String[]{"Johnny", ""}){
				onEdt(() -> {
					TreePath path = new TreePath(ivy.controller.findUserNode(jon.code()).getPath());
					ivy.controller.tree.setSelectionPath(path);
					ivy.controller.tree.startEditingAtPath(path);
					findComponent(ivy.controller.tree, JTextField.class, f -> true).setText(name);
					ivy.controller.tree.stopEditing();
					return null;
				});
			}
			assertEquals("Johnny", ivy.contact(jon.code()).getPreferredValue());
			ivy.command("RefreshAction");
			Thread.sleep(1000);
			waitFor(() -> ivy.contact(jon.code()) != null);
			assertEquals("Johnny", ivy.contact(jon.code()).getPreferredValue());
			assertTrue(ivy.contact(jon.code()).getStatus() < 2);
		}finally{
			ivy.close();
			jon.close();
		}
	}
}

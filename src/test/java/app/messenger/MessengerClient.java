package app.messenger;

import com.uvc.ClientSession;
import com.uvc.services.UserPreferenceDataInterface.StoreType;
import com.uvc.utils.LocaleUtils;

import client.core.GlobalPool;

import protocol.MessageBuffer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

/**
 * One signed-in client of the messenger tests with its main window (packets that reach it are
 * kept in received), and the waits and clicks those tests share.
 */
class MessengerClient {
	static final String BUNDLE = "Resources/Messenger/LocaleInfo";

	final String name;
	final ClientSession session;
	final AppController controller;
	final BlockingQueue<MessageBuffer> received = new LinkedBlockingQueue<>();

	MessengerClient(String address, String name, String password) throws Exception{
		this(address, name, password, false);
	}

	/** With caching, the client keeps the local cache of the cached tables. */
	MessengerClient(String address, String name, String password, boolean caching) throws Exception{
		this.name = name;
		session = new ClientSession(name);
		session.getUserPreferenceData().getUserProperties(StoreType.LOCALSTORE).setInt(null, "LocalCaching", caching ? 1 : 0);
		session.signIn(address, name, password);
		((GlobalPool) session.getGlobalPool()).getConnection().addListener(packet -> received.add(packet));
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

	void select(int userCode) throws Exception{
		onEdt(() -> {
			controller.tree.setSelectionPath(new TreePath(controller.findUserNode(userCode).getPath()));
			return null;
		});
	}

	void command(String command){
		SwingUtilities.invokeLater(() -> controller.actionPerformed(new ActionEvent(controller, ActionEvent.ACTION_PERFORMED, command)));
	}

	/** The next packet with command cmd whose text passes test, within 10 s. */
	MessageBuffer next(int cmd, Predicate<String> test) throws InterruptedException{
		long end = System.currentTimeMillis() + 10000;
		for(MessageBuffer packet; (packet = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ){
			if(packet.cmd == cmd && packet.text != null && test.test(packet.text)){
				return packet;
			}
		}
		return null;
	}

	/** A new group of my profile made through createGroup, as its node once listed. */
	ContactTreeNode addGroup(String name) throws Exception{
		onEdt(() -> {
			controller.tree.setSelectionRow(0);
			return null;
		});
		SwingUtilities.invokeLater(() -> controller.createGroup(null));
		answerInput(this, name);
		AtomicReference<ContactTreeNode> group = new AtomicReference<>();
		waitFor(() -> onEdt(() -> {
			ContactTreeNode account = (ContactTreeNode) controller.rootNode.getChildAt(0);
			for(int i = 0; i < account.getChildCount(); i++){
				Contact contact = (Contact) ((ContactTreeNode) account.getChildAt(i)).getUserObject();
				if(contact.getStatus() == 6 && name.equals(contact.getHandle())){
					group.set((ContactTreeNode) account.getChildAt(i));
				}
			}
			return group.get() != null;
		}));
		return group.get();
	}

	/** One tick of the idle monitor, with its Swing update. */
	void tickIdleMonitor() throws Exception{
		controller.idleMonitor.run();
		onEdt(() -> {
			controller.idleMonitor.runSwingUpdate();
			return null;
		});
	}

	void close() throws Exception{
		SwingUtilities.invokeAndWait(() -> session.getMainWindow().dispose());
		((GlobalPool) session.getGlobalPool()).signOut();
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
	static <T extends Window> T findWindow(Class<T> type, Predicate<T> test){
		for(Window window : Window.getWindows()){
			if(type.isInstance(window) && window.isShowing() && test.test(type.cast(window))){
				return type.cast(window);
			}
		}
		return null;
	}

	static <T extends Window> T waitForWindow(Class<T> type, Predicate<T> test) throws Exception{
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(() -> onEdt(() -> {
			found.set(findWindow(type, test));
			return found.get() != null;
		}));
		return found.get();
	}

	static <T extends Component> T findComponent(Container container, Class<T> type, Predicate<T> test){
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

	static void click(Container container, String text) throws Exception{
		onEdt(() -> {
			findComponent(container, AbstractButton.class, button -> text.equals(button.getText())).doClick();
			return null;
		});
	}

	/** Types text into the input dialog that the client shows and presses OK. */
	static void answerInput(MessengerClient client, String text) throws Exception{
		JDialog dialog = waitForWindow(JDialog.class, d -> d.getOwner() == client.session.getMainWindow() && findComponent(d, JOptionPane.class, p -> true) != null);
		onEdt(() -> {
			findComponent(dialog, JTextField.class, f -> true).setText(text);
			return null;
		});
		click(dialog, UIManager.getString("OptionPane.okButtonText"));
	}

	/** a asks to add b from its menu; b's request popup is left unanswered. */
	static void ask(MessengerClient a, MessengerClient b) throws Exception{
		a.command("NewMessengerContactAction");
		answerInput(a, b.name);
		waitFor(() -> b.contact(a.code()) != null && a.contact(b.code()) != null);
	}

	/** a asks to add b, and b accepts in the popup that comes up. */
	static void addAndAccept(MessengerClient a, MessengerClient b) throws Exception{
		ask(a, b);
		LoginDialog request = waitForWindow(LoginDialog.class, d -> d.controller == b.controller);
		click(request, LocaleUtils.getString(BUNDLE, "Accept"));
		waitFor(() -> a.contact(b.code()) != null && a.contact(b.code()).getStatus() < 2 && b.contact(a.code()) != null && b.contact(a.code()).getStatus() < 2);
	}
}

/*
 * Runs the messenger's everyday jobs end to end against one in-process GroupwareServer, started on
 * a free port for the whole class. The jobs are presence and status, renaming, groups, display
 * names, mouse dragging, requests, reconnecting and idle status. Each test signs in its own
 * accounts through MessengerClient and drives the UI by commands, tree editors, menus or a Robot.
 * It then waits on the EDT for the resulting tree nodes, windows or status codes. Status codes and
 * node statuses are compared as the plain numbers the client reports. Most clients are closed in
 * finally blocks.
 */
package app.messenger;

import static app.messenger.MessengerClient.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.uvc.utils.LocaleUtils;

import client.core.GlobalPool;

import groupware.server.GroupwareServer;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The messenger's jobs with users signed in to the server stand-in, each in its own client as
 * the program's start builds it.
 */
class MessengerJobsTest {

	/**
	 * Started once before all tests and stopped after them.
	 */
	static GroupwareServer server;
	static String address;

	@BeforeAll
	static void startServer() throws Exception{
		// Twenty name:password accounts; no two tests in this class use the same account.
		server = new GroupwareServer(0, new String[]{"ann:a", "ben:b", "cat:c", "dan:d", "eve:e", "fay:f", "gus:g", "hal:h", "ivy:i", "jon:j", "kay:k", "lee:l", "mia:m",
				"oli:o", "pam:p", "quy:q", "rex:r", "sal:s", "tom:t", "uma:u"});
		address = "127.0.0.1:" + server.getPort();
	}

	@AfterAll
	static void stopServer() throws Exception{
		server.stop();
	}

	@Test
	void twoSignedInUsersSeeEachOtherWithTheirPresence() throws Exception{
		MessengerClient ann = new MessengerClient(address, "ann", "a");
		MessengerClient ben = new MessengerClient(address, "ben", "b");
		try{
			addAndAccept(ann, ben);
			// Both sides must reach code 55 before the handles are checked.
			waitFor(() -> ann.contact(ben.code()).getStatusCode() == 55 && ben.contact(ann.code()).getStatusCode() == 55);
			assertEquals("ben", ann.contact(ben.code()).getHandle());
			assertEquals("ann", ben.contact(ann.code()).getHandle());
		}finally{
			// Only ben is closed here, so ann stays signed in to see ben's code change to 51.
			ben.close();
		}
		waitFor(() -> ann.contact(ben.code()).getStatusCode() == 51);
		ann.close();
	}

	@Test
	void aContactIsAddedRenamedAndMovedToAnotherGroup() throws Exception{
		MessengerClient cat = new MessengerClient(address, "cat", "c");
		MessengerClient dan = new MessengerClient(address, "dan", "d");
		try{
			addAndAccept(cat, dan);

			// Renamed in place.
			onEdt(() -> {
				// Editing is started and stopped in one EDT call; stopEditing commits the typed
				// text, which getPreferredValue then returns.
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
				// Seeded from findChildNode, then replaced when the Friends node turns up in the
				// loop.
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
				// false, false here; the copy into Team in AccessRightsTest passes false, true.
				cat.controller.moveContact(drag, friends.get(), false, false);
				return null;
			});

			// Read again from the server: the name and the group are kept.
			cat.command("RefreshAction");
			waitFor(() -> onEdt(() -> {
				ContactTreeNode node = cat.controller.findUserNode(dan.code());
				// A refresh builds new nodes, so the parent must be a different object from the
				// old friends node yet still be named Friends, showing both rename and group were
				// stored.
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
		MessengerClient eve = new MessengerClient(address, "eve", "e");
		MessengerClient fay = new MessengerClient(address, "fay", "f");
		try{
			addAndAccept(eve, fay);
			waitFor(() -> eve.contact(fay.code()).getStatusCode() == 55);
			// Each status command carries its code as a suffix, and eve's copy of fay must show
			// that code.
			fay.command("Status57");
			waitFor(() -> eve.contact(fay.code()).getStatusCode() == 57);
			fay.command("Status56");
			waitFor(() -> eve.contact(fay.code()).getStatusCode() == 56);
			// Invisible: the others see me offline.
			fay.command("Status58");
			// The same code ben showed after signing out in the first test.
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
		MessengerClient gus = new MessengerClient(address, "gus", "g");
		MessengerClient hal = new MessengerClient(address, "hal", "h");
		// hal signs out before the try, so only the second sign-in can raise the popup.
		addAndAccept(gus, hal);
		hal.close();
		try{
			waitFor(() -> gus.contact(hal.code()).getStatusCode() == 51);
			MessengerClient halAgain = new MessengerClient(address, "hal", "h");
			try{
				waitFor(() -> gus.contact(hal.code()).getStatusCode() == 55);
				AtomicReference<JWindow> popup = new AtomicReference<>();
				waitFor(() -> onEdt(() -> {
					// The popup is a JWindow whose label contains both hal and the localized
					// Has_just_come_Online... text.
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
		MessengerClient ivy = new MessengerClient(address, "ivy", "i");
		MessengerClient jon = new MessengerClient(address, "jon", "j");
		try{
			addAndAccept(ivy, jon);
			// The empty name is tried after Johnny, so an ignored edit leaves Johnny in place.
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
			// The pause keeps the wait below from passing on the list read before the refresh.
			Thread.sleep(1000);
			waitFor(() -> ivy.contact(jon.code()) != null);
			assertEquals("Johnny", ivy.contact(jon.code()).getPreferredValue());
			// jon is still an accepted contact, below 2, after the empty rename and the refresh.
			assertTrue(ivy.contact(jon.code()).getStatus() < 2);
		}finally{
			ivy.close();
			jon.close();
		}
	}

	@Test
	void theDisplayNameTypeShowsTheGivenNameWithOrWithoutTheHandle() throws Exception{
		MessengerClient kay = new MessengerClient(address, "kay", "k");
		MessengerClient lee = new MessengerClient(address, "lee", "l");
		try{
			addAndAccept(kay, lee);
			onEdt(() -> {
				TreePath path = new TreePath(kay.controller.findUserNode(lee.code()).getPath());
				kay.controller.tree.setSelectionPath(path);
				kay.controller.tree.startEditingAtPath(path);
				findComponent(kay.controller.tree, JTextField.class, f -> true).setText("Leo");
				kay.controller.tree.stopEditing();
				return null;
			});
			kay.select(lee.code());
			// Action 2 is expected to give the given name alone; action 1 joins it with the
			// handle, so Leo and lee give Leo-lee.
			kay.command("DisplayNameTypeAction2");
			waitFor(() -> kay.contact(lee.code()) != null && "Leo".equals(kay.contact(lee.code()).getPreferredName()));
			kay.select(lee.code());
			kay.command("DisplayNameTypeAction1");
			waitFor(() -> kay.contact(lee.code()) != null && "Leo-lee".equals(kay.contact(lee.code()).getPreferredName()));
		}finally{
			kay.close();
			lee.close();
		}
	}

	@Test
	void aGroupIsDeletedFromTheContactGroupMenu() throws Exception{
		MessengerClient mia = new MessengerClient(address, "mia", "m");
		try{
			ContactTreeNode team = mia.addGroup("Team");
			AbstractButton delete = onEdt(() -> {
				mia.controller.tree.setSelectionPath(new TreePath(team.getPath()));
				// Every top-level menu is searched for the Contact_Group submenu by its localized
				// text, and its item at index 2 is taken as the delete item.
				for(Component menu : mia.session.getMainWindow().getJMenuBar().getComponents()){
					for(Component item : ((JMenu) menu).getMenuComponents()){
						if(item instanceof JMenu && LocaleUtils.getString(BUNDLE, "Contact_Group").equals(((JMenu) item).getText())){
							// Opening the menu sets which of its items can be used.
							((JMenu) item).setSelected(true);
							return (AbstractButton) ((JMenu) item).getMenuComponent(2);
						}
					}
				}
				return null;
			});
			assertTrue(delete.isEnabled());
			// invokeLater because the click raises a confirmation that is answered from this
			// thread.
			SwingUtilities.invokeLater(delete::doClick);
			JDialog confirm = waitForWindow(JDialog.class, d -> d.getOwner() == mia.session.getMainWindow() && findComponent(d, JOptionPane.class, p -> true) != null);
			click(confirm, UIManager.getString("OptionPane.yesButtonText"));
			waitFor(() -> onEdt(() -> {
				ContactTreeNode account = (ContactTreeNode) mia.controller.rootNode.getChildAt(0);
				for(int i = 0; i < account.getChildCount(); i++){
					if("Team".equals(((Contact) ((ContactTreeNode) account.getChildAt(i)).getUserObject()).getHandle())){
						return false;
					}
				}
				// Done only when no child is named Team and the account still has children, so an
				// empty list part-way through a rebuild does not pass.
				return account.getChildCount() > 0;
			}));
		}finally{
			mia.close();
		}
	}

	@Test
	void aContactDraggedOntoAGroupWithTheMouseLandsInIt() throws Exception{
		MessengerClient oli = new MessengerClient(address, "oli", "o");
		MessengerClient pam = new MessengerClient(address, "pam", "p");
		try{
			addAndAccept(oli, pam);
			ContactTreeNode work = oli.addGroup("Work");
			onEdt(() -> {
				JTabbedPane tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, oli.controller.tree);
				Component tab = oli.controller.tree;
				while(tab.getParent() != tabs){
					tab = tab.getParent();
				}
				// The tree's tab is selected and the window raised so the Robot's presses land on
				// the tree.
				tabs.setSelectedComponent(tab);
				oli.session.getMainWindow().toFront();
				return null;
			});
			// Lets the tab change and the raise take effect before row bounds are read.
			Thread.sleep(500);
			Point[] ends = onEdt(() -> {
				Point[] points = new Point[2];
				TreeNode[][] rows = {oli.controller.findUserNode(pam.code()).getPath(), work.getPath()};
				for(int i = 0; i < 2; i++){
					Rectangle row = oli.controller.tree.getPathBounds(new TreePath(rows[i]));
					// 10 px in from the row's left edge at mid-height, converted to screen
					// coordinates for the Robot.
					points[i] = new Point(row.x + 10, row.y + row.height / 2);
					SwingUtilities.convertPointToScreen(points[i], oli.controller.tree);
				}
				return points;
			});
			Robot robot = new Robot();
			robot.setAutoDelay(20);
			robot.mouseMove(ends[0].x, ends[0].y);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			for(int step = 1; step <= 20; step++){
				// Twenty even steps; for example, from (100,200) to (100,260), step 10 is at
				// (100,230).
				robot.mouseMove(ends[0].x + (ends[1].x - ends[0].x) * step / 20, ends[0].y + (ends[1].y - ends[0].y) * step / 20);
			}
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			// Moved: in the group, and no longer in the default one.
			waitFor(() -> onEdt(() -> "Work".equals(((Contact) ((ContactTreeNode) oli.controller.findUserNode(pam.code()).getParent()).getUserObject()).getHandle())
					&& oli.controller.findConflict(oli.controller.findChildNode((ContactTreeNode) work.getParent(), 6, ""), pam.code(), null) == null));
		}finally{
			oli.close();
			pam.close();
		}
	}

	@Test
	void aRequestIsShownOnceAndADeclinedOneLeavesNoWaitingNode() throws Exception{
		MessengerClient quy = new MessengerClient(address, "quy", "q");
		MessengerClient rex = new MessengerClient(address, "rex", "r");
		try{
			ask(quy, rex);
			LoginDialog request = waitForWindow(LoginDialog.class, d -> d.controller == rex.controller);
			// rex reads his list again while the request waits for an answer.
			TreeNode account = onEdt(() -> rex.controller.rootNode.getChildAt(0));
			rex.command("RefreshAction");
			waitFor(() -> onEdt(() -> rex.controller.rootNode.getChildCount() > 0 && rex.controller.rootNode.getChildAt(0) != account));
			// Exactly one request popup for rex may be showing after the refresh.
			assertEquals(1, (int) onEdt(() -> {
				int shown = 0;
				for(Window window : Window.getWindows()){
					shown += window instanceof LoginDialog && window.isShowing() && ((LoginDialog) window).controller == rex.controller ? 1 : 0;
				}
				return shown;
			}));
			click(request, LocaleUtils.getString(BUNDLE, "Decline"));
			// After the decline, quy has no node for rex and no child with status 2 under the
			// account.
			waitFor(() -> quy.contact(rex.code()) == null && onEdt(() -> quy.controller.findChildNode((ContactTreeNode) quy.controller.rootNode.getChildAt(0), 2, null) == null));
		}finally{
			quy.close();
			rex.close();
		}
	}

	@Test
	void theListIsBackAfterTheConnectionToTheServerWasLost() throws Exception{
		MessengerClient sal = new MessengerClient(address, "sal", "s");
		MessengerClient tom = new MessengerClient(address, "tom", "t");
		try{
			addAndAccept(sal, tom);
			// Both connections to the server break; the idle monitor marks the list offline.
			GlobalPool pool = (GlobalPool) sal.session.getGlobalPool();
			// Both the remote database connection and the messaging connection are closed.
			pool.getRemoteConnection().close();
			pool.getConnection().close(1, false);
			waitFor(pool::isDisconnected);
			// Run by hand with its Swing update, so the monitor sees the disconnect.
			sal.tickIdleMonitor();
			// The monitor's reconnect, then its next tick reads the list again.
			pool.getConnection().reconnect(true);
			sal.tickIdleMonitor();
			// tom must be listed again at code 55 after the second tick.
			waitFor(() -> sal.contact(tom.code()) != null && sal.contact(tom.code()).getStatusCode() == 55);
		}finally{
			sal.close();
			tom.close();
		}
	}

	@Test
	void theStatusButtonFollowsTheIdleStatus() throws Exception{
		MessengerClient uma = new MessengerClient(address, "uma", "u");
		try{
			// Away while idle, then back: the idle monitor sets the user online again.
			uma.command("Status59");
			waitFor(() -> onEdt(() -> LocaleUtils.getString(BUNDLE, "Away").equals(uma.controller.statusButton.getText())));
			// A very large idle limit means the tick below does not count the user as idle, so
			// Away turns back to Online.
			uma.controller.settings.idleMinutes = 1000000;
			// Runs the monitor on this thread and then its Swing update on the EDT, so the button
			// text is read after both.
			uma.tickIdleMonitor();
			assertEquals(LocaleUtils.getString(BUNDLE, "Online"), onEdt(() -> uma.controller.statusButton.getText()));
		}finally{
			uma.close();
		}
	}
}

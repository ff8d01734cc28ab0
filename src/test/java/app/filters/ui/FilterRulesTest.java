package app.filters.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.messenger.ui.FolderNode;
import app.messenger.ui.MessageController;
import app.messenger.ui.MessageData;

import client.core.GlobalPool;
import client.query.GroupFolderQuery;

import com.uvc.ClientSession;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;

import groupware.server.GroupwareServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import core.FilterRuleStore;
import model.FilterCondition;
import rules.FilterAction;
import rules.FilterRule;
import rules.FilterType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Filter rules through alice's mail module: "create a rule from this recipient" opens the rule editor, the
 * rule "from bob → move to Bob" is saved through GV_Filters_470, read back, and moves bob's mail
 * out of the inbox, the mail already there and a mail received later, while carol's stays.
 */
class FilterRulesTest {

	static GroupwareServer server;
	static ClientSession alice;
	static GlobalPool pool;
	static MessageController mail;

	@BeforeAll
	static void start() throws Exception{
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		server = new GroupwareServer(0, new String[]{"alice:secret"});
		alice = new ClientSession("alice");
		alice.signIn("127.0.0.1:" + server.getPort(), "alice", "secret");
		pool = (GlobalPool) alice.getGlobalPool();
		Method show = ClientSession.class.getDeclaredMethod("showMainWindow");
		show.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try{
				show.invoke(alice);
			}catch(Exception e){
				throw new RuntimeException(e);
			}
		});
		mail = alice.getMailModule();
	}

	@AfterAll
	static void stop() throws Exception{
		SwingUtilities.invokeAndWait(alice.getMainWindow()::dispose);
		pool.signOut();
		server.stop();
	}

	@Test
	void aRuleFromARecipientIsSavedReadBackAndMovesTheSendersMail() throws Exception{
		GroupFolderData bobFolder = new GroupFolderData(0, pool.getUserIDCode(), 0, "Bob", 0, GroupFolderData.RecordType.INBOX);
		assertTrue(GroupFolderQuery.saveFolder(pool, bobFolder, true, true));
		MessageData old = store("Old news", "bob@example.com");
		SwingUtilities.invokeAndWait(mail::reloadFolderTree);
		FolderNode target = node(0, bobFolder.getFolderCode());

		// the editor opens on a rule "from contains bob@example.com" with one blank action
		SwingUtilities.invokeLater(() -> mail.createFilter("bob@example.com"));
		waitUntil(() -> editor() != null);
		RuleEditPanel editor = editor();
		SwingUtilities.invokeAndWait(() -> {
			editor.ruleTable.editCellAt(0, 1);
			editor.valueCombo.setSelectedItem(target);
			editor.ruleTable.getCellEditor().stopCellEditing();
			button(SwingUtilities.getWindowAncestor(editor), "OK").doClick();
		});

		// saved and read back, with its condition and its action
		waitUntil(() -> mail.rules.length == 1 && mail.rules[0].actions.size() == 1);
		FilterRule rule = mail.rules[0];
		assertEquals("bob@example.com", rule.name);
		assertEquals("bob@example.com", ((FilterCondition) rule.conditions.get(0)).getValue());
		assertEquals(0, ((FilterAction) rule.actions.get(0)).actionType);
		assertEquals("0\t" + bobFolder.getFolderCode(), ((FilterAction) rule.actions.get(0)).value);

		// saving ran the rule on the inbox; then mail received from bob and carol
		waitUntil(() -> folderOf(old.getDBCode()) == bobFolder.getFolderCode());
		MessageData fromBob = store("Lunch", "bob@example.com");
		MessageData fromCarol = store("Invoice", "carol@example.com");
		ArrayList received = new ArrayList();
		received.add(fromBob);
		received.add(fromCarol);
		mail.finishReceive(received, node(0, 0));
		waitUntil(() -> folderOf(fromBob.getDBCode()) == bobFolder.getFolderCode());
		Thread.sleep(500);
		assertEquals(0, folderOf(fromCarol.getDBCode()));
	}

	@Test
	void aSecondMoveActionInTheSameRuleIsRefused() throws Exception{
		RuleEditPanel editor = new RuleEditPanel(mail, null, false, alice);
		SwingUtilities.invokeAndWait(() -> {
			editor.componentShown();
			// the new rule starts with a Move; another Move would be a second one, so it becomes a Copy
			editor.tableModel.addNewAction();
		});
		assertEquals(0, editor.tableModel.getAction(0).actionType);
		assertEquals(1, editor.tableModel.getAction(1).actionType);
	}

	@Test
	void theRulesPageThatCustomizeOpensListsEditsAndDeletesASavedRule() throws Exception{
		GroupFolderData daveFolder = new GroupFolderData(0, pool.getUserIDCode(), 0, "Dave", 0, GroupFolderData.RecordType.INBOX);
		assertTrue(GroupFolderQuery.saveFolder(pool, daveFolder, true, true));
		SwingUtilities.invokeAndWait(mail::reloadFolderTree);
		FilterRule saved = new FilterRule(0, "Dave's mail", FilterType.DEFAULT, null, 0, 1, true);
		saved.conditions.add(new FilterCondition(0, 0, 1, 0, "", "dave@example.com"));
		saved.actions.add(new FilterAction(0, 0, (short) 0, ""));
		assertTrue(FilterRuleStore.save(saved, pool));

		// Customize opens the preferences; the rules page lists the saved rule
		SwingUtilities.invokeLater(() -> mail.applyFilter(null, true));
		waitUntil(() -> shownWith(FilterRulesPanel.class) != null);
		Window dialog = shownWith(FilterRulesPanel.class);
		FilterRulesPanel page = (FilterRulesPanel) find(dialog, FilterRulesPanel.class);
		SwingUtilities.invokeAndWait(page::componentShown);
		waitUntil(() -> rowOf(page, "Dave's mail") >= 0);

		// Edit: the rule opens in the editor, now moves to Dave, and the mail module reads it again
		SwingUtilities.invokeLater(() -> {
			// selected and clicked at once, before a reload of the page's list clears the selection
			page.ruleTable.setRowSelectionInterval(rowOf(page, "Dave's mail"), rowOf(page, "Dave's mail"));
			button(page, "Edit").doClick();
		});
		waitUntil(() -> editor() != null);
		RuleEditPanel editor = editor();
		SwingUtilities.invokeAndWait(() -> {
			editor.ruleTable.editCellAt(0, 1);
			editor.valueCombo.setSelectedItem(node(0, daveFolder.getFolderCode()));
			editor.ruleTable.getCellEditor().stopCellEditing();
			button(SwingUtilities.getWindowAncestor(editor), "OK").doClick();
		});
		waitUntil(() -> ruleNamed("Dave's mail") != null
				&& ("0\t" + daveFolder.getFolderCode()).equals(((FilterAction) ruleNamed("Dave's mail").actions.get(0)).value));

		// Delete, confirmed: gone from the page and from the mail module's rules
		SwingUtilities.invokeLater(() -> {
			page.ruleTable.setRowSelectionInterval(rowOf(page, "Dave's mail"), rowOf(page, "Dave's mail"));
			button(page, "Delete").doClick();
		});
		waitUntil(() -> shownWith(JOptionPane.class) != null);
		SwingUtilities.invokeAndWait(() -> button(shownWith(JOptionPane.class), "Yes").doClick());
		waitUntil(() -> rowOf(page, "Dave's mail") < 0 && ruleNamed("Dave's mail") == null);
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	@Test
	void aRuleWhoseSecondActionIsDeletedIsSavedWithoutItAndMarksTheMailRead() throws Exception{
		FilterRule saved = new FilterRule(0, "Eve's mail", FilterType.DEFAULT, null, 0, 1, true);
		saved.conditions.add(new FilterCondition(0, 0, 1, 0, "", "eve@example.com"));
		saved.actions.add(new FilterAction(0, 0, (short) 4, ""));
		saved.actions.add(new FilterAction(0, 0, (short) 5, ""));
		assertTrue(FilterRuleStore.save(saved, pool));
		SwingUtilities.invokeAndWait(mail::loadFilterRules);
		waitUntil(() -> ruleNamed("Eve's mail") != null && ruleNamed("Eve's mail").actions.size() == 2);

		// the editor deletes Mark_as_Unread, and OK saves the rule without it
		SwingUtilities.invokeLater(() -> FilterTableModel.editRule(mail, ruleNamed("Eve's mail")));
		waitUntil(() -> editor() != null);
		RuleEditPanel editor = editor();
		SwingUtilities.invokeAndWait(() -> {
			editor.ruleTable.setRowSelectionInterval(1, 1);
			editor.actionPerformed(new ActionEvent(editor, 0, "DeleteTaskAction"));
			button(SwingUtilities.getWindowAncestor(editor), "OK").doClick();
		});
		waitUntil(() -> valueOf("SELECT COUNT(*) FROM User_MessageFilterActions WHERE FilterCode = ?", saved.id) == 1);

		// Mark_as_Read marks eve's mail read when it is received
		MessageData fromEve = store("Minutes", "eve@example.com");
		ArrayList received = new ArrayList();
		received.add(fromEve);
		mail.finishReceive(received, node(0, 0));
		waitUntil(() -> (valueOf("SELECT BitFlags FROM User_Messages WHERE Code = ?", fromEve.getDBCode()) & 0x80) != 0);

		// deleted again, so that the other tests find only their own rules
		FilterRule rule = ruleNamed("Eve's mail");
		rule.deleted = true;
		assertTrue(FilterRuleStore.save(rule, pool));
		SwingUtilities.invokeAndWait(mail::loadFilterRules);
		waitUntil(() -> ruleNamed("Eve's mail") == null);
	}

	static int rowOf(FilterRulesPanel page, String name){
		for(int row = 0; row < page.ruleModel.getRowCount(); row++){
			if(name.equals(page.ruleModel.getValueAt(row, 0).toString())){
				return row;
			}
		}
		return -1;
	}

	static FilterRule ruleNamed(String name){
		for(FilterRule rule : mail.rules){
			if(name.equals(rule.name)){
				return rule;
			}
		}
		return null;
	}

	/** The showing window that holds a component of type, or null. */
	static Window shownWith(Class type){
		for(Window window : Window.getWindows()){
			if(window.isShowing() && find(window, type) != null){
				return window;
			}
		}
		return null;
	}

	/** A mail from an outside sender in alice's inbox, as a received mail is stored. */
	static MessageData store(String subject, String from){
		MessageRecipientData me = new MessageRecipientData(1, alice.getMessengerModule().getUserInfoDataFromCode(pool.getUserIDCode(), "alice"));
		MessageData message = new MessageData(subject, 0x400, 0, from, null, 1, null, "text/plain", "Hello", new Date(), null, null,
				new MessageRecipientData[]{me}, null, null, null);
		message.setFolder(new GroupFolderData(0, pool.getUserIDCode(), 0, "", 0, GroupFolderData.RecordType.DEFAULT));
		assertTrue(message.submitToServer(pool, false, true, 0));
		return message;
	}

	static FolderNode node(int type, int code){
		for(FolderNode node : mail.getFolderNodes()){
			if(node.getFolderData().getFolderCode() == code && (code != 0 || node.getFolderData().getType() == type)){
				return node;
			}
		}
		return null;
	}

	static int folderOf(int code){
		try{
			PreparedStatement stmt = pool.getRemoteConnection().prepareStatement("SELECT MessageFolder FROM User_Messages WHERE Code = ?");
			stmt.setInt(1, code);
			ResultSet rs = stmt.executeQuery();
			return rs.next() ? rs.getInt(1) : -1;
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	static int valueOf(String sql, int code){
		try{
			PreparedStatement stmt = pool.getRemoteConnection().prepareStatement(sql);
			stmt.setInt(1, code);
			ResultSet rs = stmt.executeQuery();
			return rs.next() ? rs.getInt(1) : -1;
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	/** The rule editor of a shown dialog, or null. */
	static RuleEditPanel editor(){
		for(Window window : Window.getWindows()){
			if(window instanceof JDialog && window.isShowing()){
				Component found = find(window, RuleEditPanel.class);
				if(found != null){
					return (RuleEditPanel) found;
				}
			}
		}
		return null;
	}

	static JButton button(Container container, String text){
		for(Component c : container.getComponents()){
			if(c instanceof JButton && text.equals(((JButton) c).getText())){
				return (JButton) c;
			}
			JButton found = c instanceof Container ? button((Container) c, text) : null;
			if(found != null){
				return found;
			}
		}
		return null;
	}

	static Component find(Container container, Class type){
		for(Component c : container.getComponents()){
			if(type.isInstance(c)){
				return c;
			}
			Component found = c instanceof Container ? find((Container) c, type) : null;
			if(found != null){
				return found;
			}
		}
		return null;
	}

	static void waitUntil(BooleanSupplier condition) throws Exception{
		for(int i = 0; i < 150 && !condition.getAsBoolean(); i++){
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}

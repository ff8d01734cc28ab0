/*
 * Preference panel for editing each email account's vacation responder: an account table, an
 * enable toggle, start and end date pickers, a subject field and a message editor.
 * initializeComponents builds the layout and queues AccountLoadTask to fill the table. Selecting a
 * row loads that account into the editors, and leaving the row writes edits back through
 * applyEditorValues. Edits are made in place on the account objects and recorded in
 * changedAccounts, and doOk hands them to AccountSaveTask in the background. componentShown swaps
 * in the AccountManager's list when it differs from the one loaded.
 */
package app.filters.ui;

import com.uvc.CompletionCallback;
import com.uvc.core.AbstractApplication;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.mail.EmailAccount;
import com.uvc.gui.ActionFactory;
import com.uvc.ui.BaseTable;
import com.uvc.ui.CustomPanel;
import com.uvc.ui.DatePicker;
import com.uvc.ui.Dialogs;
import com.uvc.ui.MessageEditor;
import com.uvc.ui.OrientedToolBar;
import com.uvc.ui.ToolBarSpacer;
import com.uvc.ui.buttons.ActionToggleButton;
import com.uvc.ui.buttons.ButtonSize;
import com.uvc.ui.text.ContentFormat;
import com.uvc.gui.icons.IconLoader;
import com.uvc.module.AbstractPreferencePanel;

import resources.LocaleBundles;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel for maintaining Vacation Responder settings for email accounts
 *
 */
public class VacationResponderPanel extends AbstractPreferencePanel implements ActionListener, ListSelectionListener {

	AbstractApplication application;
	RefreshScreenInterface refreshScreen;

	VacationAccountTableModel accountTableModel;
	/**
	 * The constructor's accounts; collectAccounts lists their clone() results, not these objects.
	 */
	private EmailAccount[] accounts;
	/**
	 * May be null; then only the constructor's accounts are listed and componentShown does
	 * nothing.
	 */
	private AccountManager accountSource;
	private MessageEditor messageEditor;

	/**
	 * Accounts with unsaved edits, tested by contains(); markChanged adds without checking, so an
	 * account can appear more than once.
	 */
	ArrayList changedAccounts = new ArrayList();
	/**
	 * The AccountManager's list as of the last load, used by componentShown to detect a changed
	 * list and remove its old entries from the table.
	 */
	private ArrayList loadedAccounts;

	ResourceBundle bundle = LocaleBundles.getBundle("Resources/Messenger/LocaleInfo");

	/**
	 * The account currently shown in the edit area
	 */
	private EmailAccount selectedAccount = null;

	private DatePicker startDatePicker;
	private DatePicker endDatePicker;

	private JToggleButton enableCheckBox;
	private JLabel subjectLabel;
	private JLabel startDateLabel;
	private JLabel endDateLabel;
	private JPanel responderPanel;

	private JPanel editorPanel;
	private JScrollPane editorScroll;
	private JScrollPane accountScroll;
	private JTable accountTable;
	private JTextField subjectField;
	private JToolBar toolBar;

	/**
	 * Construct a VacationResponderPanel
	 */
	public VacationResponderPanel(AbstractApplication application, EmailAccount[] accounts,
			AccountManager accountSource, RefreshScreenInterface refreshScreen) {
		super();
		this.application = application;
		this.refreshScreen = refreshScreen;

		this.accounts = accounts;

		this.accountSource = accountSource;
	}

	/**
	 * Collect the accounts for this panel... Keep track of all accounts
	 * retrieved from the AccountManager at this time, so we can check in
	 * componentShown() if the account list has changed
	 * 
	 * @return a list of available accounts
	 */
	final ArrayList collectAccounts() {
		// Called from AccountLoadTask.run, which is queued through invokeInBackground; it also
		// sets loadedAccounts, which componentShown reads later.
		ArrayList result = new ArrayList(accounts.length);
		for (int cnt = 0; cnt < accounts.length; cnt++)
			result.add(accounts[cnt].clone());

		if (accountSource != null) {
			loadedAccounts = accountSource.getAccounts();

			// Manager accounts are added as returned, not cloned, so the table holds the very
			// objects in loadedAccounts, which componentShown's removeAll then finds.
			result.addAll(loadedAccounts);
		}

		return result;
	}

	/**
	 * @see com.uvc.module.AbstractPreferencePanel#componentShown()
	 */
	public void componentShown() {
		super.componentShown();

		// Skipped when there is no manager or before AccountLoadTask has loaded, while
		// loadedAccounts is still null.
		if (accountSource != null && loadedAccounts != null) {
			boolean bReloadAccounts = true;
			ArrayList newAccounts = accountSource.getAccounts();
			// The lists count as unchanged only if they have equal size and every new account is
			// contained in the old list. For example, old [A,B] and new [B,A] keep the table,
			// while new [A,C] or [A] triggers a reload.
			if (newAccounts.size() == loadedAccounts.size()) {
				bReloadAccounts = false;

				// check whether the account lists are different...
				for (Iterator it = newAccounts.iterator(); it.hasNext();) {
					if (!loadedAccounts.contains(it.next())) {
						bReloadAccounts = true;
						break;
					}
				}
			}

			if (bReloadAccounts) {
				// Only the manager's accounts are replaced; the cloned constructor accounts stay
				// at the front, and the new manager accounts are appended after them.
				accountTableModel.accounts.removeAll(loadedAccounts);
				accountTableModel.accounts.addAll(newAccounts);
				loadedAccounts = newAccounts;

				accountTableModel.fireTableDataChanged();
			}
		}
	}

	/**
	 * @see com.uvc.ui.CustomPanel#initializeComponents()
	 */
	protected void initializeComponents() {
		// The model must exist before the task is queued, because its runSwingUpdate writes
		// accountTableModel.accounts and fires on it.
		accountTableModel = new VacationAccountTableModel(this);

		parentDialog.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
		application.getThreadPool().invokeInBackground(new AccountLoadTask(this));

		// Creates every component used below, so it must precede all of the setup that follows.
		buildLayout();

		toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));

		accountTable.setModel(accountTableModel);
		((BaseTable) accountTable).setColumnSpecs(accountTableModel.columns);
		accountTable.getSelectionModel().addListSelectionListener(this);

		// add the text editor to the dialog
		messageEditor = new MessageEditor();
		editorScroll.setViewportView(messageEditor);
		messageEditor.setApplication(application);
		messageEditor.setParentComponents(Dialogs.findParentWindow(this), getRootPane());
		// The editor starts disabled; it is enabled only when a selected account's toggle is on.
		messageEditor.setEnabled(false);

		((ActionToggleButton) enableCheckBox).setAction(ActionFactory.createAction("Resources/Messenger/LocaleInfo",
				"VacationResponderActive", "ShowAction", this));
		((ActionToggleButton) enableCheckBox).setShowText(true);
		((ActionToggleButton) enableCheckBox).setRolloverHighlight(true);
		((ActionToggleButton) enableCheckBox).setButtonSize(ButtonSize.STANDARD);
		// The toggle stays disabled until valueChanged sees a selected row.
		enableCheckBox.setEnabled(false);

		startDatePicker.setEmptyAllowed(true);
		endDatePicker.setEmptyAllowed(true);

		// With the toggle unselected, this disables the pickers, the subject field and the editor.
		updateEnabledState();

		// add the toolbar buttons...
		for (JComponent comp : (List<JComponent>) (List) messageEditor.getToolBarComponents(false, true)) {
			toolBar.add(comp);
		}
		for (JComponent comp : (List<JComponent>) (List) messageEditor.getExtraToolBarComponents(false, false)) {
			toolBar.add(comp);
		}

		// insert a spacer at position 3 of the toolbar
		ToolBarSpacer spacer = new ToolBarSpacer();
		spacer.setOrientation(JToolBar.VERTICAL);
		// Added after the editor's components, so index 3 places the spacer among them rather than
		// at the start of an empty bar.
		toolBar.add(spacer, 3);

		validate();
	}

	/**
	 * Construct the dialog layout
	 */
	private void buildLayout() {
		editorPanel = new CustomPanel();
		editorScroll = new JScrollPane();
		toolBar = new OrientedToolBar(
				3);
		accountScroll = new JScrollPane();
		accountTable = new BaseTable();
		responderPanel = new CustomPanel();
		enableCheckBox = new ActionToggleButton();
		startDateLabel = new JLabel();
		startDatePicker = new DatePicker();
		endDateLabel = new JLabel();
		endDatePicker = new DatePicker();
		subjectLabel = new JLabel();
		subjectField = new JTextField();

		// Row 8 holds the account table in column 0 and the responder controls in column 1, each
		// with weightx 0.5. Row 15 holds the editor across the full width with weighty 0.75, so it
		// takes most of the vertical space.
		setLayout(new java.awt.GridBagLayout());

		editorPanel.setPreferredSize(new Dimension(50, 50));
		editorPanel.setLayout(new java.awt.BorderLayout());
		editorPanel.add(editorScroll, java.awt.BorderLayout.CENTER);

		toolBar.setFloatable(false);
		toolBar.setRollover(true);
		editorPanel.add(toolBar, java.awt.BorderLayout.NORTH);

		java.awt.GridBagConstraints gridBagConstraints;

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 15;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.75;
		gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
		add(editorPanel, gridBagConstraints);

		accountScroll.setPreferredSize(new Dimension(150, 25));
		accountScroll.setViewportView(accountTable);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.insets = new java.awt.Insets(20, 10, 0, 0);
		add(accountScroll, gridBagConstraints);

		responderPanel.setLayout(new java.awt.GridBagLayout());

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 0);
		responderPanel.add(enableCheckBox, gridBagConstraints);

		startDateLabel.setText(bundle.getString("Start_Date:"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(5, 10, 0, 0);
		responderPanel.add(startDateLabel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(5, 10, 0, 10);
		responderPanel.add(startDatePicker, gridBagConstraints);

		endDateLabel.setText(bundle.getString("End_Date:"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(5, 10, 0, 0);
		responderPanel.add(endDateLabel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(5, 10, 0, 10);
		responderPanel.add(endDatePicker, gridBagConstraints);

		ResourceBundle bundle = java.util.ResourceBundle
				.getBundle("Resources/Messenger/LocaleInfo");
		subjectLabel.setText(bundle.getString("Subject:"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(5, 10, 0, 0);
		responderPanel.add(subjectLabel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 10, 0, 10);
		responderPanel.add(subjectField, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.insets = new java.awt.Insets(20, 5, 0, 0);
		add(responderPanel, gridBagConstraints);

	}

	/**
	 * Get the panel's title
	 */
	public String getTitle() {
		return bundle.getString("Messenger\\Vacation_Responder");
	}

	/**
	 * Returns the icon for this panel, if type is
	 * PluggablePanelInterface.IconType.LARGE. This icon will be displayed at
	 * the left side of the dialog when showing this panel
	 * 
	 * @return the large icon corresponding to this panel, or null
	 */
	public ImageIcon getIcon(com.uvc.module.PluggablePanelInterface.IconType type) {
		if (type == com.uvc.module.PluggablePanelInterface.IconType.LARGE)
			return IconLoader.getIcon("SpecialViewMessengerIcon");
		else
			return null;
	}

	/**
	 * Changed accounts are saved to the DB
	 * 
	 * @return true (regardless of what is passed)
	 */
	public boolean doOk(boolean saveData) {
		// not yet initialized...
		if (!bInitialized)
			return true;

		// The result is true whatever saveData is. The save runs on AccountSaveTask, so this
		// returns before the write finishes, and saveWaitObj reports when it is done.
		saveChanges();
		return true;
	}

	/**
	 * Save the changed account info
	 */
	private void saveChanges() {
		// Writes out the selected account's pending editor contents, which are otherwise applied
		// only on a selection change.
		applyEditorValues();
		// A fresh wait object for each save; AccountSaveTask calls setDone(true) at the end of its run.
		saveWaitObj = new CompletionCallback();
		application.getThreadPool().invokeInBackground(new AccountSaveTask(this));
	}

	/**
	 * Check if the panel is modified
	 * 
	 * @return true if any listed account has been changed
	 */
	public boolean isModified() {
		if (!bInitialized)
			return false;

		// check whether any listed account has been changed
		for (Iterator it = accountTableModel.accounts.iterator(); it.hasNext();) {
			// Only accounts still in the table count, which matches what AccountSaveTask saves.
			if (changedAccounts.contains(it.next()))
				return true;
		}

		return false;
	}

	/**
	 * @see com.uvc.module.AbstractPreferencePanel#isModified(int)
	 */
	public boolean isModified(int offset) {
		return false;
	}

	/**
	 * apply changes made to the editor components, to the account object
	 */
	private void applyEditorValues() {
		// With no selection, the editors hold no account's data, so there is nothing to apply.
		if (selectedAccount == null)
			return;

		// Each field is compared with the account before being written, so merely viewing an
		// account never marks it changed.
		String newMsg = messageEditor.getContent(8000);
		if (!newMsg.equals(selectedAccount.body)) {
			selectedAccount.body = newMsg;
			markChanged(selectedAccount);
		}

		String newSubj = subjectField.getText();
		if (!newSubj.equals(selectedAccount.subject)) {
			selectedAccount.subject = newSubj;
			markChanged(selectedAccount);
		}

		Date d = null;
		Calendar cal = startDatePicker.getCalendar();
		if (cal != null)
			d = cal.getTime();
		// Null-safe date comparison: an empty picker and a null date count as equal. For example,
		// an empty picker with startDate set clears startDate and marks the account, while equal
		// dates leave it untouched.
		if (d == null && selectedAccount.startDate != null || d != null && !d.equals(selectedAccount.startDate)) {
			selectedAccount.startDate = d;
			markChanged(selectedAccount);
		}

		// Reset so that an empty end picker is not compared against the start date left in d.
		d = null;
		cal = endDatePicker.getCalendar();
		if (cal != null)
			d = cal.getTime();
		if (d == null && selectedAccount.endDate != null || d != null && !d.equals(selectedAccount.endDate)) {
			selectedAccount.endDate = d;
			markChanged(selectedAccount);
		}
	}

	/**
	 * When the account list selection has been changed
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Ignores intermediate events while the selection is still moving, so edits are applied
		// once per final selection.
		if (e.getValueIsAdjusting())
			return;

		// Must run before selectedAccount is reassigned, so the editor contents go to the account
		// being left rather than the new one.
		applyEditorValues();

		int idx = accountTable.getSelectedRow();
		// No selection: disabling and unselecting the toggle makes updateEnabledState disable
		// every editor, and a null selectedAccount turns applyEditorValues into a no-op.
		if (idx < 0) {
			enableCheckBox.setEnabled(false);
			enableCheckBox.setSelected(false);
			updateEnabledState();

			selectedAccount = null;
			return;
		}

		enableCheckBox.setEnabled(true);
		EmailAccount account = accountTableModel.getAccount(idx);
		selectedAccount = account;
		// Filling the editors does not mark the account changed; only the comparisons in
		// applyEditorValues or setAccountEnabled do that.
		messageEditor.setContent(account.body, null, new ContentFormat());

		Calendar cal = Calendar.getInstance();
		Date now = cal.getTime();

		startDatePicker.setDate(account.startDate);
		endDatePicker.setDate(account.endDate);

		subjectField.setText(account.subject);

		// A standard JToggleButton setSelected fires no ActionEvent, so loading the flag does not
		// reach actionPerformed or mark the account.
		enableCheckBox.setSelected(account.enabled);

		updateEnabledState();
	}

	/**
	 * Set components enabled/disabled based on if the 'Enabled' toggle button is
	 * selected or not
	 */
	private void updateEnabledState() {
		// The toggle's selection alone drives the editors, so callers set the toggle to the
		// account's flag before calling this.
		boolean state = enableCheckBox.isSelected();
		startDatePicker.setEnabled(state);
		endDatePicker.setEnabled(state);

		subjectField.setEnabled(state);

		messageEditor.setEnabled(state);
	}

	/**
	 * Implements ActionListener to handle the 'ShowAction' toggle button
	 */
	public void actionPerformed(ActionEvent event) {
		String action = event.getActionCommand();
		if (action == "ShowAction") {
			if (selectedAccount != null) {
				// The toggle has already flipped when its action fires, so its new state is passed
				// as the account's flag.
				setAccountEnabled(selectedAccount, enableCheckBox.isSelected());
			}
		}
	}

	/**
	 * Mark an account as changed
	 * 
	 * @param account
	 *            the account to mark as changed
	 */
	private void markChanged(EmailAccount account) {
		// Accounts with id 0 are never recorded, so AccountSaveTask never saves them.
		if (account.id != 0)
			changedAccounts.add(account);
	}

	/**
	 * Enable/disable a vacation responder, and update the account info
	 * 
	 * @param account
	 *            the account to enable/disable
	 * @param enabled
	 *            true to enable, false to disable
	 */
	final void setAccountEnabled(EmailAccount account, boolean enabled) {
		// Reached from both the table's check box and the toggle; the account is marked changed
		// even if the flag keeps its value.
		markChanged(account);
		account.enabled = enabled;

		if (account.enabled) {
			// set some dates and such
			if (account.startDate == null || account.startDate.before(Calendar.getInstance().getTime())) {
				account.startDate = Calendar.getInstance().getTime();
				startDatePicker.setDate(account.startDate);
			}

			if (account.endDate == null || account.endDate.before(Calendar.getInstance().getTime())) {
				account.endDate = null;
				endDatePicker.setDate(account.endDate);
			}
		}

		// The XOR is true when the toggle shows a different state from the account, as after a
		// table edit, and then only the toggle is synced. Otherwise, as after a toggle click, the
		// selected row is refreshed so its check box follows.
		if (enableCheckBox.isSelected() ^ account.enabled)
			enableCheckBox.setSelected(account.enabled);
		else
			accountTableModel.fireTableRowsUpdated(accountTable.getSelectedRow(), accountTable.getSelectedRow());

		updateEnabledState();
	}

}

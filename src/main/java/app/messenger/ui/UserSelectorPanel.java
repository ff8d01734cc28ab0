/*
 * Places a message controller panel under a toolbar combo of users and shows the chosen user's
 * messages in the controller. Choosing from the combo calls showUser unless updatingUsers is set.
 * selectUser and the background user reload set that flag while they change the combo, so their
 * changes are not taken as a user's choice. The user list loads in the background when the panel
 * is first shown and on every screen refresh.
 */
package app.messenger.ui;

import client.core.GlobalPool;

import com.uvc.core.AbstractApplication;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.UserInfoData;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.ui.CategoryTable;
import com.uvc.ui.CustomPanel;
import com.uvc.ui.toolbar.ComboToolbar;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

public class UserSelectorPanel extends CustomPanel implements RefreshScreenInterface, ActionListener,
		ComponentListener {
	private GlobalPoolInterface pool;
	private Frame frame;
	private int userIndex;
	boolean updatingUsers = false;
	private boolean firstShow;
	MessageController mainPanel;
	CategoryTable userCombo;
	private ComboToolbar toolbar;
	private AbstractApplication app;

	public UserSelectorPanel(Frame owner, GlobalPoolInterface globalPool,
			MessageController controller, AbstractApplication application) {
		super(true);
		setupLayout();
		pool = globalPool;
		frame = owner;
		mainPanel = controller;
		app = application;
		firstShow = true;
		toolbar = new ComboToolbar();
		userCombo = toolbar.getCombo();
		toolbar.add(userCombo, "Center");
		add(toolbar, "North");
		add(mainPanel, "Center");
		mainPanel.getMenus().setUserCombo(toolbar.getCombo());
		userCombo.setActionCommand("UserComboAction");
		userCombo.addActionListener(this);
	}
	public void setUserIndex(int index) {
		userIndex = index;
	}
	private void loadUsers() {
		firstShow = false;
		// Predefined cursor 3 is the wait cursor; the loader clears it once the combo is refilled.
		mainPanel.setCursor(Cursor.getPredefinedCursor(3));
		app.getThreadPool().invokeInBackground(new UserListLoader(this));
	}
	private void setupLayout() {
		setLayout(new BorderLayout());
	}
	public void actionPerformed(ActionEvent event) {
		if (event.getActionCommand() != "UserComboAction") {
			return;
		}
		if (!updatingUsers) {
			selectCurrentUser(true);
		}
	}
	void selectCurrentUser(boolean userAction) {
		UserInfoData selectedUser = (UserInfoData) userCombo.getSelectedItem();
		if (selectedUser == null) {
			return;
		}
		mainPanel.showUser(selectedUser);
	}
	public void selectUser(UserInfoData user, boolean userAction) {
		if (user == null) {
			return;
		}
		updatingUsers = true;
		// The flag stops the combo's action from showing the user, and selectCurrentUser then
		// shows it once.
		userCombo.setSelectedItem(user);
		updatingUsers = false;
		selectCurrentUser(userAction);
	}
	public void refreshScreen(RefreshScreenInterface.RefreshType type, Object data) {
		loadUsers();
	}
	public void componentShown(ComponentEvent event) {
		if (!isShowing()) {
			return;
		}
		app.modulePanelShown(this);
		// A disconnected pool that is not working offline is reconnected instead of refreshing.
		// Otherwise refresh is told whether this is a repeat showing.
		if (pool.isDisconnected() && !pool.isWorkingOffline()) {
			((GlobalPool)pool).reconnect();
		} else {
			mainPanel.refresh(event,!firstShow);
			if (firstShow) {
				loadUsers();
			}
		}
	}
	public void componentMoved(ComponentEvent event) {
	}
	public void componentResized(ComponentEvent event) {
	}
	public void componentHidden(ComponentEvent event) {
	}
}

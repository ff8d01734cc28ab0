/*
 * Reloads a selector panel's user combo in two steps. run sets the panel's updatingUsers flag and
 * fetches the users from the controller. runSwingUpdate refills the combo, clears the flag and the
 * busy cursor, then shows the selected user.
 */
package app.messenger.ui;

import com.uvc.data.UserInfoData;
import com.uvc.ui.BackgroundTask;

import java.util.ArrayList;
import java.util.Iterator;

class UserListLoader implements BackgroundTask {
	final UserSelectorPanel panel;
	private ArrayList loadedUsers;

	UserListLoader(UserSelectorPanel selectorPanel) {
		panel = selectorPanel;
	}
	public void run() {
		panel.updatingUsers = true;
		loadedUsers = panel.mainPanel.getUsers();
	}
	public void runSwingUpdate() {
		UserInfoData selectedUser = (UserInfoData) panel.userCombo.getSelectedItem();
		int selectedIndex = 0;
		panel.userCombo.removeAllItems();
		Iterator users = loadedUsers.iterator();
		while (users.hasNext()) {
			UserInfoData user = (UserInfoData) users.next();
			// keep the previously selected user selected
			if (selectedUser != null && selectedUser.getUserCode() == user.getUserCode()) {
				// Taking the count before adding gives the user's new index: if the previous user
				// is third in the new list, index 2 is selected, and if the user is absent, index
				// 0 is selected.
				selectedIndex = panel.userCombo.getItemCount();
			}
			panel.userCombo.addItem(user);
		}
		panel.userCombo.setSelectedIndex(selectedIndex);
		panel.updatingUsers = false;
		panel.mainPanel.setCursor(null);
		panel.selectCurrentUser(false);
	}
}

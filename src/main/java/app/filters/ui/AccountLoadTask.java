/*
 * Loads the vacation responder's account list without blocking the UI. run() reads the global
 * pool's offline flag and collects accounts through the panel only when online. runSwingUpdate()
 * then either shows an offline notice or installs the list in the table model.
 */
package app.filters.ui;

import com.uvc.ui.Dialogs;
import com.uvc.utils.LocaleUtils;

import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * BackgroundTask to load the accounts for the vacation responder panel
 *
 */
class AccountLoadTask implements com.uvc.ui.BackgroundTask {

	final VacationResponderPanel panel;
	private ArrayList loadedAccounts;
	private boolean workingOffline;

	AccountLoadTask(VacationResponderPanel panel) {
		this.panel = panel;
	}

	public void run() {
		workingOffline = panel.application.getGlobalPool().isWorkingOffline();
		if (!workingOffline)
			loadedAccounts = panel.collectAccounts();
	}

	public void runSwingUpdate() {
		if (workingOffline)
			Dialogs.showMessage(panel, LocaleUtils.getString(
					"Resources/LocaleInfo", "ModuleNotAvailableOffline"), 
					LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), JOptionPane.INFORMATION_MESSAGE, false);
		else
			panel.accountTableModel.accounts = loadedAccounts;

		// Fires in both branches, so when offline the table repaints its existing, initially
		// empty, list.
		panel.accountTableModel.fireTableDataChanged();
		// Clears the wait cursor that initializeComponents set before queuing this task.
		panel.parentDialog.setCursor(null);
	}
}

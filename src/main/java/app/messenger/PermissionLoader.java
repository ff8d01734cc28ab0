/*
 * Loads one contact's permission settings and access status from the server and updates the
 * permissions dialog with them. run fills dialog.contact and the permitted flag from one remote
 * procedure, called in two modes, and passes the contact to the record-type panel as its default
 * permissions. runSwingUpdate then reads those results to show data, messages and the
 * add-to-contacts box, so it depends on run having finished.
 */
package app.messenger;

import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.BackgroundTask;
import com.uvc.ui.Dialogs;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import javax.swing.JOptionPane;

class PermissionLoader implements BackgroundTask {
	final ContactPermissionsPanel dialog;
	/**
	 * True only for an existing contact whose second query returns no row, or a fourth column
	 * equal to 4; it stays false for new contacts.
	 */
	boolean permitted;

	PermissionLoader(ContactPermissionsPanel _dlg) {
		dialog = _dlg;
		permitted = false;
	}

	@Override
    public void run() {
		RemoteProcedureInterface proc;

		proc = dialog.globalPool.getRemoteProcedure("GV_SelectUserChatContactPermissions_380", 2, null);
		proc.setParamValue(0, (short) 2);
		proc.setParamValue(1, dialog.contactId);
		proc.executeQuery(true);
		// This is set even when no row comes back, and the other contact fields then keep their
		// earlier values.
		dialog.contact.contactId = dialog.contactId;

		if (proc.moveNext()) {
			try {
				int field = 0;

				// Columns are read strictly in result order; a read failure is only logged, and
				// the remaining fields and fullAccess are left unset.
				dialog.contact.id = proc.getLong(field++);
				dialog.contact.groupCode = proc.getLong(field++);
				dialog.contact.name = proc.getString(field++);
				dialog.contact.status = proc.getShort(field++);
				dialog.contact.personalAccess = proc.getShort(field++);
				dialog.contact.homeAccess = proc.getShort(field++);
				dialog.contact.businessAccess = proc.getShort(field++);
				dialog.contact.calendar = proc.getShort(field++);
				dialog.contact.contacts = proc.getShort(field++);
				dialog.contact.tasks = proc.getShort(field++);
				dialog.contact.notes = proc.getShort(field++);
				dialog.contact.chat = proc.getShort(field++);
				dialog.contact.projects = proc.getShort(field++);
				dialog.contact.inbox = proc.getShort(field++);
				// The notes, which showContactData puts into the notes field.
				dialog.contact.description = proc.getString(field++);
				dialog.fullAccess = (dialog.contact.status == 1);
			}
			catch (Throwable e) {
				UVCLogger.a(e, "GV_SelectUserChatContactPermissions_380: " + e, false);
			}
		}

		// This runs whether or not a row was found, and loads the table rows with this contact as
		// the default settings.
		dialog.recordTypePanel.setDefaultPermissions(dialog.contact);

		if (!dialog.isNew) {
			// The same procedure object is reused: both parameters are overwritten before the
			// second query, and it is closed once at the end.
			proc.setParamValue(0, (short) 3);
			proc.setParamValue(1, dialog.contactId);
			proc.executeQuery(true);

			if (!proc.moveNext()) {
				permitted = true;
			}
			else {
				try {
					if (proc.getShort(3) == 4) {
						permitted = true;
					}
				}
				catch (Throwable e) {
					UVCLogger.a(e, "GV_SelectUserChatContactPermissions_380: " + e, false);
				}
			}
		}

		proc.close();
	}

	@Override
    public void runSwingUpdate() {
		dialog.showContactData();
		dialog.addToContactsCheck.setVisible(!dialog.isNew && permitted);
		dialog.addToContactsCheck.setSelected(!dialog.isNew && permitted);
		dialog.setCursor(null);
		dialog.editable = true;

		// For an existing contact, a zero id shows only the info message and skips enabling the
		// controls.
		if (dialog.contact.id == 0 && !dialog.isNew) {
			Dialogs.showMessage(dialog, dialog.localeStrings.getString("This_user_has_not_yet_requested_access_to_your_information.\nPermission_settings_will_not_be_available."), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), JOptionPane.INFORMATION_MESSAGE, true);
		}
		else {
			if (dialog.contact.status == 2) {
				Dialogs.showMessage(dialog, dialog.localeStrings.getString("This_user_is_currently_set_to_denied_access.\nTo_reset_that_status,_you_will_have_to_delete_the_user_and_they_must_make_a_new_request."), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), JOptionPane.INFORMATION_MESSAGE, true);
			}
			else {
				dialog.setControlsEnabled(true, 15);
			}
		}

		// With a close callback set, the dialog is confirmed right after loading, and the callback
		// runs only if doOk reports success.
		if (dialog.closeCallback != null) {
			if (dialog.doOk(true)) {
				dialog.closeCallback.run();
			}
		}
	}
}

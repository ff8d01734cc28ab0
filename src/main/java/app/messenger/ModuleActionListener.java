/*
 * Passes a menu action to every module UI link after converting the controller's selected contacts
 * to UserInfoData. Each link receives the same event, the local user's code, the converted array
 * and null.
 */
package app.messenger;

import com.uvc.data.UserInfoData;
import com.uvc.module.ModuleUILinkInterface;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ModuleActionListener implements ActionListener {
	final ModuleUILinkInterface links[];

	final GroupPanel panel;

	ModuleActionListener(GroupPanel messengermenus, ModuleUILinkInterface amoduleuilinkinterface[]) {
		panel = messengermenus;
		links = amoduleuilinkinterface;
	}

	public void actionPerformed(ActionEvent actionevent) {
		Contact acontact[] = panel.controller.getSelectedContacts();
		// An empty selection still notifies every link, with an empty array.
		UserInfoData auserinfodata[] = new UserInfoData[acontact.length];
		for (int i = 0; i < acontact.length; i++)
			auserinfodata[i] = acontact[i].toUserInfoData();

		for (int j = 0; j < links.length; j++)
			links[j].moduleUILinkActionPerformed(actionevent, panel.application.getGlobalPool().getUserIDCode(), auserinfodata, null);
	}
}

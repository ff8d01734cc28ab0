/*
 * Forwards group menu actions from a GroupPanel to its controller by action command: new, edit and
 * delete map to their controller calls, and both move commands call moveGroup with true for up.
 * Other commands are ignored.
 */
package app.messenger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GroupActionListener implements ActionListener {
	final GroupPanel panel;

	GroupActionListener(GroupPanel messengermenus) {
		panel = messengermenus;
	}

	public void actionPerformed(ActionEvent actionevent) {
			String s = actionevent.getActionCommand();
			if(s == "NewGroupAction") {
					panel.controller.createGroup(actionevent);
			} else if(s == "EditGroupAction") {
					panel.controller.editGroup(actionevent);
			} else if(s == "DeleteGroupAction") {
					panel.controller.deleteGroup(actionevent);
			} else {
					if(s == "MoveUpGroupAction" || s == "MoveDownGroupAction")
							panel.controller.moveGroup(s == "MoveUpGroupAction");
			}
	}
}

/*
 * Handles the commands fired from a message table's contact tooltip, acting on the recipients held
 * in the table's tooltipRecipients array, mostly on its first entry. Commands are matched against
 * fixed strings: sending a message, opening the search popup, opening an actions menu, and the
 * menu's own commands. The menu's items are built here with this listener as their target, so
 * their commands come back to the later branches.
 */
package app.messenger.ui;

import app.messenger.AppController;

import com.uvc.gui.ActionFactory;
import com.uvc.gui.DialogUtils;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

class ContactActionListener implements ActionListener {
	final MessageTable panel;
	ContactActionListener(MessageTable table) {
		panel = table;
	}
	public void actionPerformed(ActionEvent event) {
		String command = event.getActionCommand();
		// Switching the shared ToolTipManager off and back on dismisses a tooltip on screen. The
		// actions-menu command skips this because its menu opens from the tooltip panel, which
		// that branch marks as having its menu open.
		if (command != "ActionsMenuAction") {
			// hide any visible tooltip
			ToolTipManager.sharedInstance().setEnabled(false);
			ToolTipManager.sharedInstance().setEnabled(true);
		}
		if (command == "SendMessageAction") {
			// Every tooltip recipient, not only the first, becomes a recipient of the new message.
			ArrayList recipients = new ArrayList();
			recipients.addAll(Arrays.asList(panel.tooltipRecipients));
			((AppController) panel.client.getMessengerModule()).sendMessage(recipients, null, "", false);
		} else {
			if (command == "FindButtonAction") {
				if (panel.searchBox.isPopupVisible()) {
					panel.searchBox.hidePopup();
				}
				panel.requestFocusInWindow();
				// The search popup is seeded with the first recipient's email address, or with its
				// string form when the address is null or empty.
				String emailAddress = panel.tooltipRecipients[0].getEmailAddress();
				if (emailAddress == null || emailAddress.length() == 0) {
					emailAddress = panel.tooltipRecipients[0].toString();
				}
				panel.searchBox.showPopup(emailAddress);
			} else if (command == "ActionsMenuAction") {
				panel.tooltipPanel.setMenuOpen(true);
				// Recipients with a nonzero user code get the user menu from RecipientAction.
				// Others get a menu built here whose items carry this listener, so their commands
				// return to the branches below.
				if (panel.tooltipRecipients[0].getUserCode() != 0) {
					RecipientAction recipientAction = new RecipientAction(panel.tooltipRecipients[0], "UserComboAction", panel.client);
					recipientAction.showUserMenu(event, true);
				} else {
					com.uvc.gui.ContextMenu menu = new com.uvc.gui.ContextMenu();
					String bundle = "Resources/Messenger/LocaleInfo";
					com.uvc.ui.MenuItem menuItem = new com.uvc.ui.MenuItem(ActionFactory.createAction(bundle,"Contact_Details","ContactAction", this),"...");
					menu.add(menuItem);
					menuItem = new com.uvc.ui.MenuItem(ActionFactory.createAction(bundle,	"View_Message_History...","HistoryAction",this),"...");
					menu.add(menuItem);
					// A nonzero contact code offers only the filter item; otherwise an
					// add-to-address-book item comes before it.
					if (panel.tooltipRecipients[0].getContactCode() != 0) {
						menuItem = new com.uvc.ui.MenuItem(ActionFactory.createActionWithTooltip(bundle, "Create_Filter_from_Message...","Create_Filter_from_Message...","CreateFilterFromEmailAction",this));
						menu.add(menuItem);
					} else {
						menuItem = new com.uvc.ui.MenuItem(ActionFactory.createActionWithTooltip("Resources/LocaleInfo","Add_to_Address_Book...","Add_to_Address_Book...","AddEmailToAddressBookAction",this));
						menu.add(menuItem);
						menuItem = new com.uvc.ui.MenuItem(ActionFactory.createActionWithTooltip(bundle,"Create_Filter_from_Message...","Create_Filter_from_Message...","CreateFilterFromEmailAction",this));
						menu.add(menuItem);
					}
					menu.applyComponentOrientation(panel.getComponentOrientation());
					// Using the source's width as x and zero as y opens the popup at the top right
					// corner of the clicked component.
					Point point = new Point(((JComponent)event.getSource()).getWidth(), 0);
					DialogUtils.showPopup(menu,(JComponent)event.getSource(),point);
				}
			} else if (command == "ContactAction") {
				RecipientAction recipientAction =
					new RecipientAction(panel.tooltipRecipients[0],	"AddEmailToAddressBookAction",	panel.client);
				recipientAction.showContactDetails();
			} else if (command == "AddEmailToAddressBookAction") {
				RecipientAction recipientAction = new RecipientAction(panel.tooltipRecipients[0],"AddEmailToAddressBookAction",panel.client);
				recipientAction.addToAddressBook();
			} else if (command == "CreateFilterFromEmailAction") {
				panel.controller.createFilter(panel.tooltipRecipients[0].getEmailAddress());
			} else if (command == "HistoryAction") {
				panel.controller.showHistory(-1,panel.tooltipRecipients[0].getEmailAddress());
			}
		}
	}
}

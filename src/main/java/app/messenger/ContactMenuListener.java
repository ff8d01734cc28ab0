/*
 * Handles the two actions on a contact's rich tooltip, using the tree's shared hoverNode,
 * menuHandler and tooltipPopup that createToolTip prepared. Send_Message closes the tooltip and
 * passes the event to the menu handler, which already targets the hovered contact. Other_Options
 * keeps the panel open and shows a context menu of controller-provided items beside the button;
 * when that menu closes, the tooltip is dismissed.
 */
package app.messenger;

import com.uvc.gui.ContextMenu;
import com.uvc.gui.DialogUtils;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class ContactMenuListener
		implements ActionListener, PopupMenuListener {
	final BuddyTree tree;

	ContactMenuListener(BuddyTree buddyTree) {
		tree = buddyTree;
	}

	@SuppressWarnings("unchecked")
	public void actionPerformed(ActionEvent e) {
		var ac = e.getActionCommand();
		if (ac == "SendMessageAction") {
			// Turning the shared tooltip manager off and on again hides the tooltip that is
			// currently showing.
			ToolTipManager.sharedInstance().setEnabled(false);
			ToolTipManager.sharedInstance().setEnabled(true);
			tree.menuHandler.actionPerformed(e);

		} else if (ac == "ActionsMenuAction") {
			// Marks the menu as open first, so the panel stays up while the context menu is shown.
			tree.tooltipPopup.setMenuOpen(true);
			var data = (Contact) tree.hoverNode.getUserObject();
			// Build the menu
			var menu = new ContextMenu();
			// So that we can turn off / on the tooltips
			menu.addPopupMenuListener(this);

			var m = tree.controller.getBuddyMenuItems(
					data.getUserId(), data.getIconSet().getCapabilities(),
					data.getIdentifier());
			if (m == null) {
				return; // No menu items
			}

			for (var c : (List<JComponent>) m) {
				menu.add(c);
			}

			menu.applyComponentOrientation(tree.getComponentOrientation());
			// Places the menu at the right edge of the button that fired the action.
			DialogUtils.showPopup(menu, (JComponent) e.getSource(),
					new Point(((JComponent) e.getSource())
							.getWidth(), 0));

		}

	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		ToolTipManager.sharedInstance().setEnabled(false);
		ToolTipManager.sharedInstance().setEnabled(true);
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
	}

	public void popupMenuCanceled(PopupMenuEvent e) {
	}
}

package app.messenger.ui;

import com.uvc.gui.PopupMenuHandler;

import java.awt.Point;

import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

class ContextMenuListener extends PopupMenuHandler {

	boolean menuBuilt = false;
	final MessageController owner;


	/**
	 *  Purpose: Constructor
	 *
	 *@param  owner   controller providing the menu actions
	 *@param  panel   Messenger viewer panel to popup a menu for
	 */
	ContextMenuListener(MessageController owner, JTextComponent panel) {
		super(panel, false);
		this.owner = owner;
	}


	/**
	 *  Purpose: Build the context sensitive menu for the message viewer.
	 *
	 *@return    returns the context menu
	 */
    @Override
	protected JPopupMenu createMenu() {
		JPopupMenu ctxMenu = super.createMenu();
		// Actions are attached only on the first call; later calls return the base menu without
		// attaching again.
		if (menuBuilt) {
            return ctxMenu;
        }
		menuBuilt = true;
		owner.menuSupport.populatePopup(ctxMenu);
		return ctxMenu;
	}


	/**
	 *  Purpose:  Set the menu target before showing the popup
	 *
	 *@param  pt  Location for the popup to go
	 */
    @Override
	protected void showMenu(Point pt) {
		// The invoker is set on every show, so the actions act on the current menu target.
		owner.menuSupport.setInvoker(owner.menuTarget, 1);
		super.showMenu(pt);
	}
        
}

/*
 * Callback for the tooltip avatar load: it shows the loaded image on the shared tooltip helper
 * only if the pointer still hovers the same contact, so a late load never lands on another
 * contact's tooltip.
 */
package app.messenger;

import app.messenger.ui.ContactImage;

class TooltipRefresher
		implements Runnable {
	final Contact data;
	final BuddyTree tree;
	final ContactImage image;

	TooltipRefresher(BuddyTree buddyTree, Contact m, ContactImage i) {
		tree = buddyTree;
		data = m;
		image = i;
	}

	public void run() {
		if (tree.hoverNode != null
				&& data == tree.hoverNode.getUserObject()) {
			tree.tooltipHelper.setIcon(image.icon);
		}
	}
}

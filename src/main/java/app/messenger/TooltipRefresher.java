package app.messenger;

import app.messenger.ui.AvatarImage;

class TooltipRefresher
		implements Runnable {
	final BuddyContact data;
	final BuddyTree tree;
	final AvatarImage image;

	TooltipRefresher(BuddyTree buddyTree, BuddyContact m, AvatarImage i) {
		tree = buddyTree;
		data = m;
		image = i;
	}

	public void run() {
		// Compares by identity, so an avatar arriving after the hover moved to another contact is
		// dropped.
		if (tree.hoverNode != null
				&& data == tree.hoverNode.getUserObject()) {
			tree.tooltipHelper.setIcon(image.icon);
		}
	}
}

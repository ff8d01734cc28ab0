/*
 * Callback for the row avatar loader that repaints only the area of one node's row; it does
 * nothing when getPathBounds returns null, for example when the row is hidden under a collapsed
 * parent.
 */
package app.messenger;

import javax.swing.tree.TreePath;

class PathRepainter
		implements Runnable {
	final ContactTreeNode n;
	final BuddyTree tree;

	PathRepainter(BuddyTree buddyTree, ContactTreeNode t) {
		tree = buddyTree;
		n = t;
	}

	public void run() {
		var r2 = tree.getPathBounds(new TreePath(n.getPath()));
		if (r2 != null) {
			tree.repaint(r2.x, r2.y, r2.width, r2.height);
		}
	}
}

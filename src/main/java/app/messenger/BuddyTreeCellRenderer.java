/*
 * Renders buddy tree rows through the inherited label renderer and only changes the padding: a
 * ContactTreeNode whose label has an icon gets a tight 1,1,1,2 border, and every other row gets 3
 * pixels on each side. The border is set on every call because the same label is reused for all
 * rows.
 */
package app.messenger;

import com.uvc.gui.tree.LabelTreeCellRenderer;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.border.Border;

class BuddyTreeCellRenderer
		extends LabelTreeCellRenderer {

	private Border defaultBorder = BorderFactory.createEmptyBorder(3, 3, 3, 3);
	private Border iconBorder = BorderFactory.createEmptyBorder(1, 1, 1, 2);

	final BuddyTree tree;

	BuddyTreeCellRenderer(BuddyTree buddyTree) {
		this.tree = buddyTree;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		var c = super.getTreeCellRendererComponent(tree, value, sel, expanded,
				leaf, row, hasFocus);

		if (value instanceof ContactTreeNode && getLabel().getIcon() != null) {
			getLabel().setBorder(iconBorder);
		} else {
			getLabel().setBorder(defaultBorder);
		}
		return c;
	}

}

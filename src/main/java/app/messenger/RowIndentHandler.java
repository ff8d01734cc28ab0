/*
 * Node dimension handler that moves chosen rows left by the tree's total child indent minus one,
 * then 8 pixels right, depending on the owner's indent flags.
 */
package app.messenger;

import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

class RowIndentHandler extends BasicTreeUI.NodeDimensionsHandler
{

    Object currentNode;
    final FadingTreeUI owner;

    RowIndentHandler(FadingTreeUI fadingtreeui)
    {
        fadingtreeui.super();
        owner = fadingtreeui;
        currentNode = null;
    }

    public Rectangle getNodeDimensions(Object value, int row, int depth, boolean expanded, Rectangle size)
    {
        // Keeps the node during the superclass call, so getRowX, which is called from it, can test
        // the node without a path lookup; the field is cleared afterwards.
        currentNode = value;
        Rectangle dimensions = super.getNodeDimensions(value, row, depth, expanded, size);
        currentNode = null;
        return dimensions;
    }

    protected int getRowX(int row, int depth)
    {
        int x = super.getRowX(row, depth);
        if(!owner.indentFirstLevel && !owner.indentDeeperLevels)
            return x;
        if(!owner.showsRootHandles() && !owner.indentDeeperLevels)
            return x;
        Object node = currentNode;
        if(currentNode == null)
        {
            TreePath treepath = owner.getPathForRow(owner.getTree(), row);
            if(treepath != null)
                node = treepath.getLastPathComponent();
        }
        // Depth 2 and CellListener nodes keep the default x. For example, x 40 with a total child
        // indent of 20 becomes 40 - 19 + 8 = 29.
        if(node != null && !(node instanceof com.uvc.gui.table.CellListener) && (depth <= 1 && owner.indentFirstLevel || depth > 2 && owner.indentDeeperLevels))
        {
            x -= owner.getTotalChildIndent() - 1;
            x += 8;
        }
        return x;
    }
}

/*
 * Carries a folder drag that starts in the folder tree. It holds the dragged node, its tree path
 * and the tree, and offers only MessageController.DRAG_FLAVOR, returning itself as the data. When
 * the drag ends it clears the tree's drop highlight and repaints.
 */
package app.messenger.ui;

import com.uvc.core.AbstractApplication;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSourceDropEvent;

import javax.swing.tree.TreePath;

/** container for dragging folders from the folder list */
class FolderDragObject
        extends com.uvc.gui.dnd.DragTransferBase {
  FolderNode node;
  TreePath path;
  final FolderTree tree;

  FolderDragObject(FolderTree tree,
      AbstractApplication application,
                      FolderNode node,
                      TreePath path) {
    super(application);

    this.tree = tree;
    this.node = node;
    this.path = path;
  } // end of constructor


  public void dragDropEnd(DragSourceDropEvent event) {
    super.dragDropEnd(event);

    tree.clearDropHighlight();
    tree.repaint();
  } // end of dragDropEnd

  /**
   * The object itself is the transfer data, so a reader of the transfer gets node and path
   * directly. Any other flavor throws UnsupportedFlavorException.
   */
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
    if (flavor.equals(MessageController.DRAG_FLAVOR))
      return this;

    throw new UnsupportedFlavorException(flavor);
  } // end of getTransferData

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return flavor.equals(MessageController.DRAG_FLAVOR);
  } // end of isDataFlavorSupported

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] {
                    MessageController.DRAG_FLAVOR };
  } // end of getTransferDataFlavors
} // end of FolderDragObject

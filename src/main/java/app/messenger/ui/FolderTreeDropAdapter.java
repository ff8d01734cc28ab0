package app.messenger.ui;

import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

/** drop target that passes drags and drops on to the folder tree */
class FolderTreeDropAdapter
        extends com.uvc.gui.BasePanel
        implements DropTargetListener {
  final FolderTree tree;

  FolderTreeDropAdapter(FolderTree tree) {
    super(false, false);
    this.tree = tree;
    tree.dropTarget = new DropTarget(this, this);
  } // end of constructor

  public void dragEnter(DropTargetDragEvent dropEvent) {
  }

  public void dragOver(DropTargetDragEvent dropEvent) {
    tree.dragOver(dropEvent);
  } // end of dragOver

  public void dropActionChanged(DropTargetDragEvent dropEvent) {
  }

  public void dragExit(DropTargetEvent dropEvent) {
    tree.dragExit(dropEvent);
  }

  public void drop(DropTargetDropEvent event) {
    tree.drop(event);
  }
} // end of class FolderTreeDropAdapter

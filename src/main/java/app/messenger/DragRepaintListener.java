package app.messenger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.tree.TreePath;

class DragRepaintListener implements ActionListener {
   final AppController panel;

   DragRepaintListener(AppController panel) {
      this.panel = panel;
   }

   /**
    * Does nothing while hidden or while a drag is active. Otherwise one repaint covers the union
    * of all visible row bounds.
    */
   public void actionPerformed(ActionEvent event) {
      if(this.panel.isShowing() && this.panel.application.getDragObject() == null) {
         // Starting from a zero-size rectangle at 0,0 keeps the origin in the union, so the
         // repaint always starts at the tree's top-left.
         this.panel.dirtyRect.setBounds(0, 0, 0, 0);
         int rowCount = this.panel.tree.getRowCount();

         for(int row = 0; row < rowCount; ++row) {
            TreePath path = this.panel.tree.getPathForRow(row);
            if(path != null && this.panel.tree.isVisible(path)) {
               this.panel.dirtyRect.add(this.panel.tree.getPathBounds(path));
            }
         }

         this.panel.tree.repaint(this.panel.dirtyRect.x, this.panel.dirtyRect.y, this.panel.dirtyRect.width, this.panel.dirtyRect.height);
      }

   }
}

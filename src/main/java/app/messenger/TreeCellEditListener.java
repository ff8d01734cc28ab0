package app.messenger;

import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

class TreeCellEditListener implements CellEditorListener {
   final AppController panel;

   TreeCellEditListener(AppController panel) {
      this.panel = panel;
   }

   /**
    * Stopping and cancelling both pass the editor value to the controller. The flag is true only
    * for a cancel.
    */
   public void editingStopped(ChangeEvent event) {
      Contact contact = (Contact)this.panel.cellEditor.getCellEditorValue();
      this.panel.finishRename(false, contact);
   }

   public void editingCanceled(ChangeEvent event) {
      Contact contact = (Contact)this.panel.cellEditor.getCellEditorValue();
      this.panel.finishRename(true, contact);
   }
}

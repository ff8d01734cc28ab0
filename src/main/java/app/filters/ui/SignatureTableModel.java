/*
 * Holds the signature list of the signatures page in memory: rows are MessageSignature objects
 * that the panel adds, removes and reorders, and that are renamed by in-place edits through
 * setValueAt. Adding and removing a row fire the matching table event, so the panel's table stays
 * in step with the list.
 */
package app.filters.ui;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import com.uvc.ui.table.ColumnSpec;

import app.messenger.ui.MessageSignature;

/**
 * The signature list of the signatures page: one column with the signature name, edited in place.
 * Removed signatures are kept in deletedSignatures until the page saves.
 */
class SignatureTableModel extends AbstractTableModel {
   final ColumnSpec[] columns;
   ArrayList signatures;
   ArrayList deletedSignatures;
   final SignaturesPanel panel;

   SignatureTableModel(SignaturesPanel panel) {
      this.panel = panel;
      this.columns = new ColumnSpec[]{new ColumnSpec(null, panel.bundle.getString("Signature_Name"), 100, 10, true)};
      this.signatures = new ArrayList();
      this.deletedSignatures = new ArrayList();
   }

   MessageSignature getSignature(int row) {
      return (MessageSignature)this.signatures.get(row);
   }

   /**
    * Appends a new empty signature and selects it.
    */
   void addSignature() {
      MessageSignature signature = new MessageSignature(0, 0, this.panel.application.getGlobalPool().getUserIDCode(), this.panel.bundle.getString("New_Signature"), "", 0, 0);
      this.signatures.add(signature);
      int row = this.signatures.size() - 1;
      // The insert event must come first, because until the table knows of the new row, selecting
      // it would be out of range.
      this.fireTableRowsInserted(row, row);
      this.panel.signatureTable.setRowSelectionInterval(row, row);
   }

   void removeSignature(int row) {
      // row must be between 0 and size-1, or ArrayList throws; the removed signature is kept
      // instead of being dropped.
      MessageSignature signature = (MessageSignature)this.signatures.remove(row);
      this.deletedSignatures.add(signature);
      this.fireTableRowsDeleted(row, row);
   }

   /**
    * Exchanges the two rows in place; no table event is fired here.
    */
   void swapRows(int first, int second) {
      Object row = this.signatures.get(first);
      this.signatures.set(first, this.signatures.get(second));
      this.signatures.set(second, row);
   }

   public int getRowCount() {
      return this.signatures == null?0:this.signatures.size();
   }

   public int getColumnCount() {
      return this.columns.length;
   }

   public String getColumnName(int column) {
      return this.columns[column].toString();
   }

   public boolean isCellEditable(int row, int column) {
      // Every cell is editable unless the global pool reports working offline.
      return !this.panel.application.getGlobalPool().isWorkingOffline();
   }

   public Object getValueAt(int row, int column) {
      return row >= 0 && row < this.getRowCount()?this.getSignature(row).displayName:"";
   }

   /**
    * A rename marks the signature edited, as storeEditedSignature does for the text.
    */
   public void setValueAt(Object value, int row, int column) {
      MessageSignature signature = this.getSignature(row);
      // The trimmed name is applied only when it is non-empty and differs from the current name:
      // renaming "Work" to " Work " changes nothing.
      String name = ((String)value).trim();
      if(name.length() > 0 && !name.equals(signature.displayName)) {
         signature.displayName = name;
         signature.isDefault = true;
         this.fireTableRowsUpdated(row, row);
      }
   }
}

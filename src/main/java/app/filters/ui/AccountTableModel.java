/*
 * Table model behind the account list of the signatures panel. Column 0 shows each account's text.
 * Column 1 is an editable checkbox that tells whether the panel's currently selected signature
 * applies to that account. Reads and writes go through state shared with the panel:
 * selectedSignature, the signatureByAccount map and the accountsToUpdate map, which the save task
 * later reads.
 */
package app.filters.ui;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import com.uvc.ui.table.ColumnSpec;
import com.uvc.mail.EmailAccount;

class AccountTableModel extends AbstractTableModel {
   final ColumnSpec[] columns; 
   ArrayList accounts; 
   final SignaturesPanel panel;

   AccountTableModel(SignaturesPanel panel) {
      this.panel = panel;
      this.columns = new ColumnSpec[]{new ColumnSpec(null, panel.bundle.getString("Account_Name"), 100, 10, true), new ColumnSpec(null, panel.bundle.getString("Enabled"), 10, 0, true)};
      this.accounts = new ArrayList();
   }

   EmailAccount getAccount(int row) {
      return (EmailAccount)this.accounts.get(row);
   }

   public int getRowCount() {
      return this.accounts == null?0:this.accounts.size();
   }

   public int getColumnCount() {
      return this.columns.length;
   }

   public String getColumnName(int column) {
      return this.columns[column].toString();
   }

   public Class getColumnClass(int column) {
      // With no rows, getValueAt returns an empty string, so every column then reports String;
      // with rows, column 1 reports Boolean and is drawn as a checkbox.
      return this.getValueAt(0, column).getClass();
   }

   public boolean isCellEditable(int row, int column) {
      return column == 1;
   }

   public Object getValueAt(int row, int column) {
      int rowCount = this.getRowCount();
      // Rows out of range and columns other than 0 and 1 fall through to an empty string.
      if(row >= 0 && row < rowCount) {
         EmailAccount account = (EmailAccount)this.accounts.get(row);
         switch(column) {
         case 0:
            return account.toString();
         case 1:
            boolean enabled = false;
            if(this.panel.selectedSignature == null) {
               return Boolean.valueOf(false);
            }

            // A signature with a non-zero id is matched against the id stored on the account. One
            // with id 0 cannot be stored there, so the match is the identity entry in
            // signatureByAccount.
            if(this.panel.selectedSignature.signatureId != 0) {
               enabled = account.signatureId == this.panel.selectedSignature.signatureId;
            } else {
               enabled = this.panel.signatureByAccount.get(account) == this.panel.selectedSignature;
            }

            return Boolean.valueOf(enabled);
         }
      }

      return "";
   }

   public void setValueAt(Object value, int row, int column) {
      EmailAccount account = (EmailAccount)this.accounts.get(row);
      switch(column) {
      case 1:
         if(this.panel.selectedSignature == null) {
            return;
         }

         boolean enabled = ((Boolean)value).booleanValue();
         // Only accounts with a non-zero id are queued for a database update; this account's
         // signatureByAccount entry is cleared either way before the new choice is recorded.
         if(account.id != 0) {
            this.panel.accountsToUpdate.put(account, Boolean.valueOf(true));
         }

         this.panel.signatureByAccount.remove(account);
         if(this.panel.selectedSignature.signatureId != 0) {
            // Example: with signature 12 selected, ticking sets account.signatureId to 12 and
            // unticking sets it to 0.
            account.signatureId = enabled?this.panel.selectedSignature.signatureId:0;
         } else if(enabled) {
            this.panel.signatureByAccount.put(account, this.panel.selectedSignature);
         }
      default:
      }
   }
}

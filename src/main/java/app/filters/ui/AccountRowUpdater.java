/*
 * Applies the account held by an AccountSelection to the account table. With no row it appends a
 * new one, otherwise it rewrites the given row. In both cases it marks the row modified and fires
 * the matching table-model event.
 */
package app.filters.ui;

import com.uvc.mail.EmailAccount;

class AccountRowUpdater implements Runnable
{
   final AccountSelection source;
   final AccountRow row;
   final AccountManager owner;
   
   AccountRowUpdater(AccountManager owner, AccountSelection source, AccountRow row)
   {
      super();
   
      this.owner = owner;
      this.source = source;
      this.row = row;
   }
   
   public void run()
   {
      // When the source reports no selection, the table is left unchanged.
      if (source.isSelected())
      {
         EmailAccount account = source.getAccount();
         
         if (row == null)
         {
            // The network type is the account type plus 10, so account types 0 to 2 land on 10 to
            // 12, the range DomainTableModel labels as mail accounts and lets the Default column
            // be edited for.
            AccountRow newRow = new AccountRow(owner, 0, account.toString(), account.address, 0, 0, 0, account.accountType + 10, "", "");
            newRow.modified = true;
            newRow.enabledFlag = Boolean.TRUE;
            newRow.account = account;
            
            owner.domainModel.addRow(newRow);
            int size = owner.table.getRowCount();
            // addRow appends at the end, so the new row's index is the row count minus one.
            owner.domainModel.fireTableRowsInserted(size - 1, size - 1);
         }
         else
         {
            // The event index comes from the table's current selection, so the selected row must
            // be the row passed in.
            int rowIndex = owner.table.getSelectedRow();
            row.account = account;
            row.modified = true;
            row.name = account.toString();
            owner.domainModel.fireTableRowsUpdated(rowIndex, rowIndex);
         }
      }
   }
}

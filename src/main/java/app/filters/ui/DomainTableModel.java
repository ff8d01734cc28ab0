/*
 * Table model for the account list, with columns for name, protocol label, default flag and
 * enabled flag. loadDomains fills the rows from a stored procedure and swaps in the new list in
 * one step. The table reads through getValueAt, and edits come back through setValueAt, which
 * marks rows modified. removeRow moves deleted rows to a second list that getRemovedRows hands
 * out, so removed accounts stay reachable after leaving the table. Row access is synchronized on
 * the model, the same lock loadDomains takes for the swap.
 */
package app.filters.ui;

import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.table.ColumnSpec;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import security.cipher.MessageCipher;

class DomainTableModel extends AbstractTableModel 
{
   final ColumnSpec[] columns;
   final AccountManager owner;
   private ArrayList rows;
   private ArrayList removedRows;

   DomainTableModel(AccountManager owner)
   {
      super();

      this.owner = owner;
      this.columns = new ColumnSpec[] 
      {
         new ColumnSpec(null, owner.bundle.getString("Account_Name"), 100, 10, true),
         new ColumnSpec(null, owner.bundle.getString("Protocol"), 40, 0, true),
         new ColumnSpec(null, owner.bundle.getString("Default"), 20, 0, true),
         new ColumnSpec(null, owner.bundle.getString("Enabled"), 20, 0, true)
      };

      rows = new ArrayList();
      removedRows = new ArrayList();
   }

   ArrayList getRemovedRows()
   {
      return removedRows;
   }
   
   synchronized AccountRow getRow(int rowIndex)
   {
      return (AccountRow)rows.get(rowIndex);
   }
   
   synchronized void addRow(AccountRow row)
   {
      rows.add(row);
   }
   
   synchronized void removeRow(int rowIndex)
   {
      // The row is saved before it is removed, and the delete event fires last, so listeners see
      // the table already shortened.
      removedRows.add(rows.get(rowIndex));
      rows.remove(rowIndex);
      fireTableRowsDeleted(rowIndex, rowIndex);
   }
   
   /*
    * @return the row count.
    * 
    * @see javax.swing.table.TableModel#getRowCount()
    */
   public int getRowCount()
   {
      return rows == null ? 0 : rows.size();
   }

   /*
    * @return the column count.
    * 
    * @see javax.swing.table.TableModel#getColumnCount()
    */
   public int getColumnCount()
   {
      return columns.length;
   }

   /*
    * Returns the name of the column.
    * 
    * @param column The column index.
    * 
    * @see javax.swing.table.TableModel#getColumnName(int)
    */
   public String getColumnName(int column)
   {
      return columns[column].toString();
   }

   /*
    * Returns the object class at the specified column index.
    */
   public Class getColumnClass(int column)
   {
      // Columns 0 and 1 are text, and columns 2 and 3 are Boolean check boxes.
      return (column == 0 || column == 1) ? String.class : Boolean.class;
   }

   /*
    * Returns true if the cell is editable.
    * 
    * @param row Row index.
    * 
    * @param column Column index.
    * 
    * @return true if the cell is editable.
    * 
    * @see javax.swing.table.TableModel#isCellEditable(int, int)
    */
   public boolean isCellEditable(int row, int column)
   {
      // In read-only settings no cell is editable. Otherwise Enabled is editable on every row, and
      // Default only on rows of type 10, 11 or 12, matching the null that getValueAt returns for
      // Default on other rows.
      if (column == 3 && !owner.settings.readOnly) return true;
      AccountRow r = (AccountRow) rows.get(row);
      if (column == 2 && (r.networkType == 10 || r.networkType == 11 || r.networkType == 12) && !owner.settings.readOnly) return true;
      return false;
   }

   /**
    * Returns the value at the specified cell.
    * 
    * @param row Row index.
    * 
    * @param column Column index.
    * 
    * @return The value at the specified cell.
    * 
    * @see javax.swing.table.AbstractTableModel#getValueAt(int, int)
    */
   public synchronized Object getValueAt(int row, int column)
   {
      int size = getRowCount();
      // A stale index, for example after loadDomains swapped in a shorter list, returns an empty
      // string rather than throwing.
      if ((row < 0) || (row >= size)) { return ""; }
      AccountRow r = (AccountRow) rows.get(row);

      switch (column)
      {
      case 0:
         return r.name;
      case 1:
         // Types 1 to 4 get fixed labels and 10 to 12 get localized mail labels. Any other value,
         // including 0, falls through to the last label.
         if (r.networkType == 1)
            return "MSN";
         else if (r.networkType == 2)
            return "AIM";
         else if (r.networkType == 3)
            return "Jabber/XMPP";
         else if (r.networkType == 4)
            return "Google Talk";
         else if (r.networkType == 10)
            return owner.bundle.getString("EmailAccount");
         else if (r.networkType == 11)
            return owner.bundle.getString("EmailAccountIMAP"); 
         else if (r.networkType == 12)
            return owner.bundle.getString("EmailAccountGmail"); 
         else
            return "UVC";
      case 2:
         if (r.networkType != 10 && r.networkType != 11 && r.networkType != 12)
            return null;
         else
            return r.defaultFlag;
      case 3:
         return r.enabledFlag;
      }
      return "";
   }

   /*
    * Sets the value at the specified cell.
    * 
    * @param value An object value.
    * 
    * @param row The row index.
    * 
    * @param column The column index.
    * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
    */
   public void setValueAt(Object value, int row, int column)
   {
      AccountRow r = (AccountRow) rows.get(row);
      // The row is marked modified before the column check, so a call for column 0 or 1, which
      // changes nothing, still flags it.
      r.modified = true;

      switch (column)
      {
      case 2:
         r.defaultFlag = (Boolean)value;
         // Turning Default on clears it on every other row that had it, so only this row stays
         // default. For example, rows A (default), B and C with C switched on clears A and fires
         // an update for index 0.
         if (r.defaultFlag)
         {
            int ii = 0;
            for (AccountRow r2 : (ArrayList<AccountRow>) rows)
            {
               if (r2 != r && r2.defaultFlag)
               {
                  r2.modified = true;
                  r2.defaultFlag = Boolean.FALSE;
                  fireTableRowsUpdated(ii, ii);
               }
               // ii counts every row, matched or not, so it stays equal to the index used in the
               // update event.
               ++ii;
            }
         }
         break;
      case 3:
         r.enabledFlag = (Boolean)value;
         break;
      }
   }

   /*
    * Returns the object title.
    * 
    * @return the object title.
    */
   String getTitle()
   {
      return "Domain Table";
   }

   /**
    * Loads the user's account rows from the database.
    * 
    * @param roamableOnly not used.
    * 
    * @return always 1.
    */
   int loadDomains(boolean roamableOnly)
   {
      // New rows are gathered in a local list, so the table keeps the old rows until the final
      // swap.
      ArrayList r = new ArrayList();
      RemoteProcedureInterface adapter =
         (RemoteProcedureInterface)owner.database.getRemoteProcedure(
               "GV_SelectUserDomains_730", 3, null);

      // The three parameters are a zero short, the user name and a null string. Result columns are
      // then read by index as kind, name, quota, mode, options, network type, extra and alias.
      adapter.setParamValue(0, (short)0);
      adapter.setParamValue(1, owner.userName);
      adapter.setParamValue(2, (String)null);
      adapter.executeQuery(false);

      while (adapter.moveNext())
      {
         try
         {
            int kind = adapter.getLong(0);
            String name = adapter.getString(1);
            int quota = adapter.getShort(2);
            int mode = adapter.getLong(3);
            int options = adapter.getShort(4);
            int networkType = adapter.getShort(5);
            String extra = adapter.getString(6);
            String alias = adapter.getString(7);
            
            // Extra text with a nonzero network type and the checked prefix is decrypted with the
            // user name. If decryption throws, the error is logged and the stored text is kept.
            if (networkType != 0 && extra.startsWith("V01"))
            {
                  try
                  {
                     extra = MessageCipher.decrypt(extra, owner.userName, 0, 2);
                     
                  }
                  catch (Throwable ex)
                  {
                     UVCLogger.logError(ex, "decryptMessage failed: " + ex, false);
                  }
            }
            
            // rawName keeps the database name after name is replaced by its display form.
            String rawName = name;

            // Replace true domain name by locale-dependent name if necessary.
            if (name.equals("home.uvc"))
               name = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Home_Profile");
            else if (name.equals("work.uvc"))
               name = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Work_Profile");
            else
            {
               // Any other name containing the suffix is cut at its first occurrence and followed
               // by a localized profile word, so "sales.uvc" shows as "sales" plus that word.
               // Names without the suffix stay as they are.
               int ind = name.indexOf(".uvc");
               if (ind != -1)
                  name = name.substring(0, ind) + ' '
                        + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Profile");
            }
            
            r.add(new AccountRow(owner, kind, name, rawName, quota, mode, options, networkType, extra, alias));
         }
         catch (Throwable ex)
         {
            // A row that fails to read or convert is logged and skipped, and the loop continues
            // with the next row.
            UVCLogger.logError(ex, "GV_SelectUserDomains: " + ex, false);
         }
      }

      adapter.close();
      
      synchronized(this)
      {
         // Replacing the reference under the model's lock means synchronized readers see either
         // the whole old list or the whole new one.
         rows = r;
      }
      
      return 1;
   }
}

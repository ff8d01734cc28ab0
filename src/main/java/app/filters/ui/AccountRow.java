/*
 * Holds one row of the account table: the database fields loaded by DomainTableModel, two
 * check-box flags derived from mode and options, and a modified mark that edits set.
 */
package app.filters.ui;

import com.uvc.mail.EmailAccount;

class AccountRow
{
   final AccountManager owner;
   EmailAccount account;
   int kind;
   String name;
   String rawName;
   int quota;
   int mode;
   int options;
   int networkType;
   String extra;
   String alias;
   Boolean enabledFlag;
   Boolean defaultFlag;
   boolean modified;
   
   AccountRow(AccountManager owner, int kind, String name, String rawName, int quota, int mode,
              int options, int networkType, String extra, String alias)
   {
      super();
      
      this.owner = owner;
      this.kind = kind;
      this.name = name;
      this.rawName = rawName;
      this.quota = quota;
      this.mode = mode;
      this.options = options;
      // Enabled needs a nonzero mode and bit 0 of options clear, and default needs a nonzero mode
      // and bit 1 set. So mode 1 with options 2 gives both enabled and default, and mode 0 gives
      // neither.
      this.enabledFlag = (this.mode != 0) && ( (this.options & 1) == 0 ) ? Boolean.TRUE : Boolean.FALSE;
      this.defaultFlag = (this.mode != 0) && ( (this.options & 2) > 0 ) ? Boolean.TRUE : Boolean.FALSE;
      this.networkType = networkType;
      this.extra = extra;
      this.alias = alias;
      
      modified = false;
   }
   
   public String toString()
   {
      return name;
   }
}

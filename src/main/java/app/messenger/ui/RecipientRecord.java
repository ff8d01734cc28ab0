/*
 * Holds one recipient row read from a database result set.
 */
package app.messenger.ui;

import com.uvc.database.ResultSetInterface;
import com.uvc.utils.UVCLogger;

final class RecipientRecord {
   int recordId;
   int userCode;
   int recipientType;
   int contactCode;
   int statusFlags;
   int typeFlags;
   String name;
   int rowFlags;

   /**
    * Argument order differs from field order: recipientType and contactCode come before userCode.
    */
   RecipientRecord(int recordId, int recipientType, int contactCode, int userCode, String name, int typeFlags, int statusFlags, int rowFlags) {
      this.recordId = recordId;
      this.userCode = userCode;
      this.recipientType = recipientType;
      this.contactCode = contactCode;
      this.statusFlags = statusFlags;
      this.typeFlags = typeFlags;
      this.name = name;
      this.rowFlags = rowFlags;
   }

   /**
    * Reads eight columns in order: record id, recipient type, contact code, user code, name, type
    * flags, status flags and row flags; the type and both flag columns are shorts widened to int.
    * Any failure is logged and returns null, so callers must check for it.
    */
   public static RecipientRecord fromResultSet(ResultSetInterface rs) {
      try {
         int column = 0;
         int recordId = rs.getLong(column++);
         int recipientType = rs.getShort(column++);
         int contactCode = rs.getLong(column++);
         int userCode = rs.getLong(column++);
         String name = rs.getString(column++);
         int typeFlags = rs.getShort(column++);
         int statusFlags = rs.getShort(column++);
         int rowFlags = rs.getLong(column++);
         RecipientRecord record = new RecipientRecord(recordId, recipientType, contactCode, userCode, name, typeFlags, statusFlags, rowFlags);
         return record;
      } catch (Throwable e) {
         UVCLogger.logError(e, "SelectUserMessageRecipients: " + e, false);
         return null;
      }
   }
}

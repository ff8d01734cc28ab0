/*
 * Holds one message of the history table with its tag checkbox state and the raw flags that the
 * read column tests.
 */
package app.messenger.ui;

class MessageHistoryRow {
   Boolean selected;
   MessageData message;
   boolean includeInList;
   int flags;
   int extraFlags;
   final MessageHistoryDialog owner;

   MessageHistoryRow(MessageHistoryDialog owner, MessageData message, int flags, int extraFlags) {
      this.owner = owner;
      this.includeInList = true;
      this.message = message;
      this.flags = flags;
      this.extraFlags = extraFlags;
      this.selected = Boolean.FALSE;
   }
}

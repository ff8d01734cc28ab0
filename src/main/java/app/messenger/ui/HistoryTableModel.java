/*
 * Supplies rows and cells for the message history table in two modes chosen by owner.historyType:
 * 0 lists messages with the selected user or contact, and 1 lists chatline sessions. loadRows
 * queries only when forced or when the mode changes, caches rows in userMessages or chatlineRows,
 * and returns a freshly filtered list on each call. Chatline text search runs a foreground query
 * and a background ChatlineSearchTask together, joined through waitCursor.
 */
package app.messenger.ui;

import app.data.MessageQuery;
import com.uvc.CompletionCallback;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.ui.table.CellIcon;
import com.uvc.ui.table.CellValue;
import com.uvc.ui.table.ColumnSpec;
import com.uvc.gui.icons.IconLoader;
import com.uvc.ui.table.ColumnTypeProvider;
import com.uvc.utils.UVCLogger;
import com.uvc.utils.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

class HistoryTableModel extends ColumnTypeProvider {
   /**
    * Six columns for mode 0: tag, date, sender, subject, attachment and read state; getColumnName
    * reads labels from this array in both modes.
    */
   final ColumnSpec[] columnsFull;
   final ColumnSpec[] columnsShort;
   private ArrayList userMessages;
   private ArrayList chatlineRows;
   /**
    * Distinct folder user codes of messages loaded for a contact address; only that path fills it,
    * so for user histories the filter matches subjects alone.
    */
   private ArrayList matchedIds;
   private CellValue emptyAttachmentCell;
   /**
    * One shared instance of each is returned for every row of column 4, with or without an
    * attachment.
    */
   private CellValue attachmentCell;
   private DateFormat dateFormat;
   private DateFormat timeFormat;
   private DateFormat longDateFormat;
   /**
    * Completion flag shared with ChatlineSearchTask: cleared by searchMessageIds before the task
    * starts and set by the task when it finishes.
    */
   CompletionCallback waitCursor = new CompletionCallback();
   final MessageHistoryDialog owner;

   HistoryTableModel(MessageHistoryDialog dialog) {
      super(dialog.historyTable);
      this.owner = dialog;
      // The read column's last argument depends on whether a contact address is set; for contact
      // histories cellValue shows "-" there.
      this.columnsFull = new ColumnSpec[]{new ColumnSpec("Resources/MainPackage/LocaleInfo", "", 35, false, 0, true, null, null, "Tag", "Tag", -1), new ColumnSpec(null, dialog.strings.getString("Date"), 50, 10, true), new ColumnSpec(null, dialog.strings.getString("From"), 25, 10, true), new ColumnSpec(null, dialog.strings.getString("Subject"), 50, 10, true), new ColumnSpec("Resources/MainPackage/LocaleInfo", "", 25, false, 0, true, null, "File_Attachments", "File_Attachments", "Attachments", -1), new ColumnSpec(null, dialog.strings.getString("MessageRead"), 25, 0, dialog.contactAddress == null)};
      this.columnsShort = new ColumnSpec[]{new ColumnSpec("Resources/MainPackage/LocaleInfo", "", 35, false, 0, true, null, null, "Tag", "Tag", -1), new ColumnSpec(null, dialog.strings.getString("Date"), 300, 10, true)};
      // Sorts by date; column 1 cells carry the sent date as their sort value.
      this.setSortColumn(1);
      this.userMessages = new ArrayList();
      this.chatlineRows = new ArrayList();
      this.matchedIds = new ArrayList();
      // Must come before attachmentCell is built, because that cell takes its icon from this
      // column spec.
      this.columnsFull[4].icon = IconLoader.getIcon("Messenger/Attached");
      this.emptyAttachmentCell = new CellValue("", null, 0);
      this.attachmentCell = new CellValue("", new CellIcon(null, this.columnsFull[4].icon), 1);
      this.setRows(new ArrayList());
      this.dateFormat = dialog.mainFrame.getDateFormat(1);
      this.timeFormat = dialog.mainFrame.getDateFormat(0);
      this.longDateFormat = dialog.mainFrame.getDateFormat(2);
   }

   Object rowAt(int index) {
      return this.getRows().get(index);
   }

   public int getRowCount() {
      return this.getRows() == null ? 0 : this.getRows().size();
   }

   public int getColumnCount() {
      return this.owner.historyType == 1 ? this.columnsShort.length : this.columnsFull.length;
   }

   public String getColumnName(int column) {
      return this.columnsFull[column].toString();
   }

   /**
    * Column 0 is the Boolean checkbox, columns 1 and 4 hold CellValue objects, and the rest are
    * plain strings.
    */
   public Class getColumnClass(int column) {
      if(column == 0) {
         return Boolean.class;
      } else {
         return column != 1 && column != 4?String.class:CellValue.class;
      }
   }

   public boolean isCellEditable(int rowIndex, int columnIndex) {
      return columnIndex != 0?false:true;
   }

   public Object cellValue(Object item, int column) {
      CellValue cell;
      // Rows are either MessageHistoryRow or ChatlineRow; any other item is cast to ChatlineRow.
      if(item instanceof MessageHistoryRow) {
         MessageHistoryRow row = (MessageHistoryRow)item;
         switch(column) {
         case 0:
            return row.selected;
         case 1:
            cell = new CellValue("", null, "");
            cell.text = Utils.formatDate(row.message.getSentDate(), this.dateFormat, this.timeFormat, this.longDateFormat, false, false);
            cell.sortValue = row.message.getSentDate() != null?row.message.getSentDate():MessageRowStyle.epoch;
            return cell;
         case 2:
            return MessageRecipientData.getRecipientStr(row.message.getFrom(), false);
         case 3:
            return row.message.getSubject();
         case 4:
            if((row.message.getMessageFlags() & 4096) > 0) {
               return this.attachmentCell;
            }

            return this.emptyAttachmentCell;
         case 5:
            if(this.owner.contactAddress != null) {
               return "-";
            } else {
               // Either bit of mask 129 (1 or 128) in the raw row flags means Yes: flags 128 give
               // 128 & 129 = 128, so Yes; flags 2 give 0, so No.
               if((row.flags & 129) > 0) {
                  return this.owner.strings.getString("Yes");
               }

               return this.owner.strings.getString("No");
            }
         }
      } else {
         ChatlineRow chatRow = (ChatlineRow)item;
         switch(column) {
         case 0:
            return chatRow.tagged;
         case 1:
            return chatRow.sentDate;
         }
      }

      // Columns without a case, such as chatline columns past 1, show an empty string.
      return "";
   }

   public void setValueAt(Object value, int rowIndex, int columnIndex) {
      Object row = this.getRows().get(rowIndex);
      switch(columnIndex) {
      case 0:
         // Sets selected on message rows or tagged on chatline rows; the value must be a Boolean.
         if(row instanceof MessageHistoryRow) {
            ((MessageHistoryRow)row).selected = (Boolean)value;
         } else {
            ((ChatlineRow)row).tagged = (Boolean)value;
         }
      default:
      }
   }

   String tableTitle() {
      return "History Table";
   }

   /**
    * Reads one row of thirteen columns in a fixed order, from message code through reader flags,
    * into a MessageHistoryRow attached to the given folder. Any failure is logged and yields null,
    * which loadRows skips.
    */
   MessageHistoryRow readMessage(ResultSetInterface rs, GroupFolderData folder) {
      try {
         int column = 0;
         int messageCode = rs.getLong(column++);
         int threadCode = rs.getLong(column++);
         int senderCode = rs.getLong(column++);
         Date sentDate = rs.getDate(column++);
         String subject = rs.getString(column++);
         String senderName = rs.getString(column++);
         String text = rs.getString(column++);
         // This column is read and discarded; the index still advances past it.
         rs.getLong(column++);
         short type = rs.getShort(column++);
         short messageFlags = rs.getShort(column++);
         int extraFlags = rs.getLong(column++);
         int readerCode = rs.getLong(column++);
         int readerFlags = rs.getLong(column++);
         int userIDCode = this.owner.globalPool.getUserIDCode();
         MessageRecipientData recipient = null;
         // When the current user sent the message, it is stored under the selected user's code
         // with the current user as the recipient.
         if(senderCode == this.owner.globalPool.getUserIDCode()) {
            userIDCode = this.owner.selectedUser.getUserCode();
            recipient = new MessageRecipientData(0, this.owner.userSession.getMyUserInfoData());
         } else if(this.owner.contactAddress == null) {
            // The first entry of userList with the sender's code wins; if none matches, recipient
            // stays null for the fallback below.
            int index = 0;

            while(index < this.owner.userList.length) {
               if(this.owner.userList[index].getUserCode() == senderCode) {
                  recipient = new MessageRecipientData(0, this.owner.userList[index]);
                  break;
               }

               ++index;
            }
         } else {
            recipient = new MessageRecipientData(5, 0, 0, this.owner.contactAddress);
         }

         if(recipient == null) {
            // Fallback lookup through the messenger module by sender code and name.
            recipient = new MessageRecipientData(0, this.owner.appContext.getMessengerModule().getUserInfoDataFromCode(senderCode, senderName));
         }

         // Bit 131072 is added to every history message; row.flags below keeps the unmodified
         // value.
         int flags = messageFlags | 131072;
         boolean unread = (messageFlags & 129) == 0;
         // A reader row overrides the message's own state: messageFlags 1 with readerCode 7 and
         // readerFlags 0 gives unread true.
         if(readerCode != 0) {
            unread = (readerFlags & 129) == 0;
         }

         MessageData message = new MessageData(subject, flags, userIDCode, null, threadCode, messageCode, sentDate, senderCode, new MessageRecipientData[]{recipient}, folder, text, null, type, unread);
         MessageHistoryRow row = new MessageHistoryRow(this.owner, message, messageFlags, extraFlags);
         return row;
      } catch (Throwable e) {
         UVCLogger.logError(e, "GV_SelectUserMessageHistory_420: " + e, false);
         return null;
      }
   }

   /**
    * The filter must not be null. Caches are rebuilt only when forceReload is set or type differs
    * from owner.historyType; otherwise the cached rows are filtered again without a query.
    */
   List loadRows(boolean forceReload, int type, boolean includeAll, String filter) {
      if(forceReload || this.owner.historyType != type) {
         // Updated before querying so getColumnCount switches column sets for the new mode.
         this.owner.historyType = type;
         this.userMessages.clear();
         this.chatlineRows.clear();
         this.matchedIds.clear();
         ResultSetInterface rs;
         // Mode 0 needs a selected user code or a contact address; otherwise the caches stay empty
         // and so does the result.
         if(type == 0 && (this.owner.selectedUser.getUserCode() != 0 || this.owner.contactAddress != null)) {
            // Placeholder folder with code 0, given to every row built by readMessage.
            GroupFolderData folder = new GroupFolderData(0, this.owner.globalPool.getUserIDCode(), 0, "", 0, GroupFolderData.RecordType.DEFAULT);
            MessageQuery query = new MessageQuery(this.owner.globalPool.getUserIDCode(), this.owner.selectedUser.getUserCode(), this.owner.contactAddress, includeAll, this.owner.appContext);
            rs = query.execute();
            if(rs != null) {
               while(rs.moveNext()) {
                  MessageHistoryRow row;
                  if(this.owner.contactAddress != null) {
                     // includeAll passes 0 instead of the current user's code; a nonzero folder
                     // code is resolved to the main frame's folder when one is found.
                     MessageData message = MessageData.fromDbRow(rs, null, includeAll?0:this.owner.globalPool.getUserIDCode(), 1, null);
                     if(message.getFolderCode() != 0) {
                        FolderNode folderNode = this.owner.mainFrame.findFolder(message.getFolderUserCode(), message.getFolderCode());
                        if(folderNode != null) {
                           message.setFolder(folderNode.getFolderData());
                        }
                     }

                     row = new MessageHistoryRow(this.owner, message, message.getMessageFlags(), 1);
                     row.includeInList = false;
                     // Each folder user code is kept once; these codes drive the per-folder text
                     // search below.
                     if(!this.matchedIds.contains(message.getFolderUserCode())) {
                        this.matchedIds.add(Integer.valueOf(message.getFolderUserCode()));
                     }
                  } else {
                     row = this.readMessage(rs, folder);
                  }

                  if(row != null) {
                     this.userMessages.add(row);
                  }
               }

               rs.close();
            }
         } else if(type == 1) {
            // Mode 1: parameter 0 is 1 when no user code is selected and 0 otherwise.
            RemoteProcedureInterface procedure = this.owner.globalPool.getRemoteProcedure("GV_SelectChatlineHistory_320", 3, null);
            procedure.setRecordReqCount(200);
            if(this.owner.selectedUser.getUserCode() == 0) {
               procedure.setParamValue(0, (short)1);
            } else {
               procedure.setParamValue(0, (short)0);
            }

            procedure.setParamValue(1, this.owner.selectedUser.getUserCode());
            procedure.setParamValue(2, this.owner.selectedUser.getUVAddress());
            procedure.executeQuery(false);

            while(procedure.moveNext()) {
               try {
                  int column = 0;
                  int chatlineId = procedure.getLong(column++);
                  Date date = procedure.getDate(column++);
                  Date time = this.owner.globalPool.convertServerTimeToLocalTime(date).getTime();
                  ChatlineRow chatRow = new ChatlineRow(this.owner, chatlineId, time);
                  this.chatlineRows.add(chatRow);
               } catch (Throwable e) {
                  UVCLogger.logError(e, "GV_SelectChatlineHistory_320: " + e, false);
               }
            }

            procedure.close();
         }
      }

      ArrayList result = new ArrayList();
      // Each folder's messages are searched with "%filter%" and the matching database codes are
      // pooled. A row is kept if its subject contains the filter, ignoring case, or if its code
      // matched; for example, filter "tax" keeps subject "Tax return" with no search hit.
      if(type == 0 && filter.length() > 0) {
         HashSet matches = new HashSet();
         MessageSearch search = this.owner.mainFrame.getMessageSearch();
         Iterator folderIterator = this.matchedIds.iterator();

         while(folderIterator.hasNext()) {
            int folderUserCode = ((Integer)folderIterator.next()).intValue();
            ArrayList folderMessages = new ArrayList(this.userMessages.size());
            Iterator rowIterator = this.userMessages.iterator();

            while(rowIterator.hasNext()) {
               MessageHistoryRow row = (MessageHistoryRow)rowIterator.next();
               if(row.message.getFolderUserCode() == folderUserCode) {
                  folderMessages.add(row.message);
               }
            }

            matches.addAll(search.search(folderUserCode, this.owner.selectedUser.getUserCode(), this.owner.contactAddress, null, folderMessages, true, true, false, "%" + filter + "%"));
         }

         String lowerFilter = filter.toLowerCase();
         Iterator rows = this.userMessages.iterator();

         while(rows.hasNext()) {
            MessageHistoryRow row = (MessageHistoryRow)rows.next();
            if(row.message.getSubject().toLowerCase().indexOf(lowerFilter) != -1) {
               result.add(row);
            } else if(matches.contains(row.message.getDBCode())) {
               result.add(row);
            }
         }
      } else if(type == 1 && filter.length() > 0) {
         // Keeps the chatline rows whose id is in the merged id set from both search queries.
         HashSet ids = this.searchMessageIds(this.owner.globalPool.getUserIDCode(), this.owner.selectedUser.getUserCode(), this.owner.selectedUser.getUVAddress(), filter);
         Iterator chatIterator = this.chatlineRows.iterator();

         while(chatIterator.hasNext()) {
            ChatlineRow chatRow = (ChatlineRow)chatIterator.next();
            if(ids.contains(chatRow.chatlineId)) {
               result.add(chatRow);
            }
         }
      } else if(type == 0) {
         result.addAll(this.userMessages);
      } else {
         result.addAll(this.chatlineRows);
      }

      return result;
   }

   /**
    * Starts ChatlineSearchTask in the background, runs a plain query with parameter 0 set to 0 and
    * a "%text%" pattern here, then waits on waitCursor with a limit of 45000 and merges both id
    * sets, with duplicates collapsing in the HashSet.
    */
   HashSet searchMessageIds(int userIDCode, int userCode, String address, String text) {
      HashSet ids = new HashSet();
      // Cleared before the task starts so that a flag left set by an earlier search cannot end the
      // wait below at once.
      this.waitCursor.setDone(false);
      ArrayList backgroundIds = new ArrayList();
      // the background task searches the encrypted chatlines; its ids are merged in below
      this.owner.appContext.getThreadPool().invokeInBackground(new ChatlineSearchTask(this, userCode, text, address, backgroundIds));
      RemoteProcedureInterface procedure = this.owner.globalPool.getRemoteProcedure("GV_SearchChatlineHistory_420", 5, null);
      procedure.setRecordReqCount(200);
      procedure.setParamValue(0, (short)0);
      // Parameter 1 is 1 when userCode is zero, the same rule ChatlineSearchTask applies.
      if(userCode == 0) {
         procedure.setParamValue(1, (short)1);
      } else {
         procedure.setParamValue(1, (short)0);
      }

      procedure.setParamValue(2, "%" + text + "%");
      procedure.setParamValue(3, userCode);
      procedure.setParamValue(4, address);
      procedure.executeQuery(false);

      while(procedure.moveNext()) {
         try {
            ids.add(procedure.getLong(0));
         } catch (Throwable e) {
            UVCLogger.logError(e, "GV_SearchChatlineHistory_420: " + e, false);
         }
      }

      procedure.close();
      // backgroundIds is read only after waitCursor.waitFor(45000) returns; the background task
      // signals completion through waitCursor.setDone(true).
      this.waitCursor.waitFor(45000);
      ids.addAll(backgroundIds);
      return ids;
   }
}

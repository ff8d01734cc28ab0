/*
 * Backs a message list table: each row is a MessageRowStyle wrapping a MessageData, and its 13
 * columns are drawn as CellValue icons or text picked from message flags, follow-up state,
 * priority and the hovered cell. Edits to the flag, read, category and junk cells are not stored
 * in the model but passed to the MessageController. Loading runs MessageQuery per folder and
 * builds row lists for plain folders, linked folders (folderLinks) and the separate unified inbox.
 * Recipients are filled lazily in batches, on pool threads when several folders are involved.
 * While sorting, each row keeps its computed sort-column value in secondaryStyle; sortColumn and
 * edits of the sort column clear it.
 */
package app.messenger.ui;

import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.ClientSession;
import com.uvc.CompletionCallback;
import com.uvc.mail.EmailAccount;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserColorsAndSettingsData;
import com.uvc.database.ResultSetInterface;
import com.uvc.ui.BaseTable;
import com.uvc.ui.CategoryTable;
import com.uvc.gui.DialogUtils;
import com.uvc.ui.table.ColumnTypeProvider;
import com.uvc.gui.table.CellListener;
import com.uvc.gui.cell.CategoryItem;
import com.uvc.ui.table.CellIcon;
import com.uvc.gui.cell.CellRenderer;
import com.uvc.ui.table.CellValue;
import com.uvc.ui.table.ColumnSpec;
import com.uvc.gui.icons.IconLoader;
import com.uvc.swingext.RowSearchableInterface;
import com.uvc.swingext.SearchableFeedbackInterface;
import com.uvc.utils.UVCLogger;
import com.uvc.utils.Utils;
import app.data.MessageQuery;
import common.ColorIcon;
import common.FollowUpCallback;
import common.UserLevelSettingsCacheManager;
import model.UserPreferences;
import common.settings.ExcludedTables;

import java.awt.Color;
import java.awt.Cursor;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JTable;

public class MessageTableModel2 extends ColumnTypeProvider implements RowSearchableInterface {

  /**
   * Column order here is the column index used in every switch below. For example, 0 is the
   * follow-up flag, 2 is read state, 4 is recipients, 6 is the received date and default sort, 7
   * is categories and 12 is junk.
   */
  final ColumnSpec[] columns = {
                                new ColumnSpec("Resources/Messenger/LocaleInfo", "", 25, false, 0, true, null, "Flag", "Flag", "Flagged", -1),
                                new ColumnSpec("Resources/MainPackage/LocaleInfo", "", 25, false, 0, true, null, "File_Attachments",
                                               "File_Attachments", "Attachments", -1),
                                new ColumnSpec("Resources/Messenger/LocaleInfo", "", 25, false, 0, true, null, "MessageRead", "MessageRead", "MessageRead", -1),
                                new ColumnSpec("Resources/Messenger/LocaleInfo", "From", 2, 10, true),
                                new ColumnSpec("Resources/Messenger/LocaleInfo", "To", 50, 10, false),
                                new ColumnSpec("Resources/Messenger/LocaleInfo", "Subject", 200, 10, true),
                                new ColumnSpec("Resources/Messenger/LocaleInfo", "Received", 50, 10, true),
                                new ColumnSpec("Resources/MainPackage/LocaleInfo", "", 50, true, 10, true, null, "Categories", "Categories",
                                               "Categories", -1),
                                new ColumnSpec("Resources/MainPackage/LocaleInfo", "Size", 50, 10, true),
                                new ColumnSpec("Resources/Messenger/LocaleInfo", "Mail_Account", 50, 10, false),
                                new ColumnSpec("Resources/Messenger/LocaleInfo", "SentDate", 50, 10, false),
                                new ColumnSpec("Resources/MainPackage/LocaleInfo", "", 25, false, 0, true, null, "Priority", "Priority",
                                               "Priority", 2),
                                new ColumnSpec("Resources/Messenger/LocaleInfo", "", 25, false, 0, true, null, "Junk", "Junk", "Junk", 4)
                                };

  /**
   * Shared, prebuilt cell values. getCellValue returns the same instance for every row rather than
   * allocating one per paint.
   */
  protected CellValue junkIcon;
  protected CellValue emptyCell;
  protected CellValue flaggedIcon;
  protected CellValue warnIcon;
  protected CellValue attentionIcon;
  protected CellValue unreadIcon;
  protected CellValue repliedIcon;
  protected CellValue forwardedIcon;
  protected CellValue repliedForwardedIcon;
  protected CellValue highPriorityIcon;
  protected CellValue lowPriorityIcon;
  /**
   * The three hover variants use faded copies of the normal icons. They are only returned when the
   * cell is empty and is the hovered one.
   */
  protected CellValue flaggedHoverIcon;
  protected CellValue junkHoverIcon;
  protected CellValue unreadHoverIcon;
  protected CellValue attachmentIcon;
  /**
   * The one checkbox behind the editor that initEditors shares among columns 0, 2 and 12.
   */
  private JCheckBox flagCheckBox = new JCheckBox();
  protected MessageController messageView;
  protected ClientSession userSession;
  /**
   * getCellValue compares hoverRow by reference with the row being drawn, together with
   * hoverColumn. The -1 start value matches no column.
   */
  MessageRowStyle hoverRow = null;
  int hoverColumn = -1;

  private CategoryTable categoryCombo;

  /**
   * These are static, so every model instance shares them. They are assigned in loadMessages and
   * read by the date columns 6 and 10, so a folder must be loaded before those columns are drawn.
   */
  static DateFormat dateFormat;
  static DateFormat timeFormat;
  static DateFormat dateTimeFormat;

  private Calendar today = Calendar.getInstance();

  /**
   * Messages whose recipients some thread in fetchRecipients is currently querying. It is read and
   * changed only inside blocks synchronized on the list itself.
   */
  private final ArrayList recipientsInProgress = new ArrayList(1000);

  MessageTableModel2(JTable table, MessageController messages, ClientSession session) {
    super(table);
    // Column 6 is Received, so rows sort by received date until the user picks another column.
    setDefaultSortColumn(6);
    messageView = messages;
    userSession = session;

    columns[0].headerIcon = IconLoader.load("Messenger/Flagged1");
    columns[1].headerIcon = IconLoader.load("Messenger/Attached");
    columns[2].headerIcon = IconLoader.load("Messenger/Unread");
    columns[7].headerIcon = new ColorIcon(new Color(204, 204, 0), 14);
    columns[11].headerIcon = IconLoader.load("Messenger/HighPriority");
    columns[12].headerIcon = IconLoader.load("Messenger/Junk");

    // Each constant pairs an icon with a number as the third CellValue argument. The icon for
    // column 0 and 1 reuses the header icons set just above, so those must be assigned first.
    junkIcon = new CellValue("", new CellIcon(null, IconLoader.load("Messenger/Junk")), 1);
    emptyCell = new CellValue("", null, 0);
    flaggedIcon = new CellValue("", new CellIcon(null, columns[0].headerIcon), 1);
    attachmentIcon = new CellValue("", new CellIcon(null, columns[1].headerIcon), 1);
    ImageIcon icon = new ImageIcon(DialogUtils.getAttentionImage(true));
    attentionIcon = new CellValue("", new CellIcon(null, icon), 2);
    warnIcon = new CellValue("", new CellIcon(null, IconLoader.load("Messenger/Warn")), 1);
    unreadIcon = new CellValue("", new CellIcon(null, columns[2].headerIcon), 3);
    repliedIcon = new CellValue("", new CellIcon(null, IconLoader.load("Messenger/Replied")), 1);
    forwardedIcon = new CellValue("", new CellIcon(null, IconLoader.load("Messenger/Forwarded")), 2);
    repliedForwardedIcon = new CellValue("", new CellIcon(null, IconLoader.load("Messenger/RepliedForwarded")), 1);
    highPriorityIcon = new CellValue("", new CellIcon(null, IconLoader.load("Messenger/HighPriority")), 2);
    lowPriorityIcon = new CellValue("", new CellIcon(null, IconLoader.load("Messenger/LowPriority")), 0);

    flaggedHoverIcon = new CellValue("", new CellIcon(null, BaseTable.fadeImage(columns[0].headerIcon)), 1);
    junkHoverIcon = new CellValue("", new CellIcon(null, BaseTable.fadeImage(IconLoader.load("Messenger/Junk"))), 1);
    unreadHoverIcon = new CellValue("", new CellIcon(null, BaseTable.fadeImage(columns[2].headerIcon)), 1);
  }

  /**
   * Creates the editors. It must run before a column 7 edit reaches setCellValue, which reads the
   * selected item from the categoryCombo created here.
   */
  void initEditors(BaseTable menuTable) {
    categoryCombo = new CategoryTable();
    categoryCombo.setRenderer(new CellRenderer(true, false));
    categoryCombo.setPreferredWidth(350);

    DefaultCellEditor checkBoxEditor = new DefaultCellEditor(flagCheckBox);
    columns[0].cellEditor = checkBoxEditor;
    columns[2].cellEditor = checkBoxEditor;
    columns[12].cellEditor = checkBoxEditor;

    DefaultCellEditor cellEditor = new DefaultCellEditor(categoryCombo);
    columns[7].cellEditor = cellEditor;
  }

  public List getRows() {
    return getRowData();
  }

  /**
   * Casts without checking, so any index outside the row list throws instead of returning null.
   */
  MessageRowStyle getRow(int index) {
    return (MessageRowStyle) getRows().get(index);
  }

  MessageData getMessage(int index) {
    return ((MessageRowStyle) getRows().get(index)).message;
  }

  void removeRow(int index) {
    getRows().remove(index);
  }

  public int getRowCount() {
    return getRows() == null ? 0 : getRows().size();
  }

  public int getColumnCount() {
    return columns.length;
  }

  public Class getColumnClass(int columnIndex) {
    return CellValue.class;
  }

  public String getColumnName(int column) {
    return columns[column].toString();
  }

  /**
   * Out-of-range rows are refused before canEditCell is reached, because canEditCell needs a real
   * row object.
   */
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    if (rowIndex < 0 || rowIndex >= getRowCount()) {
      return false; // new row
    }
    else {
      return canEditCell(getRows().get(rowIndex), columnIndex);
    }
  }

  /**
   * Edits are refused when the controller says the message can't be modified. Past that, columns 0
   * and 7 are always editable. Column 2 is editable unless the folder kind is 5. Column 12 needs
   * junk detection support, an outbound message and a folder kind other than 5.
   */
  public boolean canEditCell(Object row, int column) {
    if (!(row instanceof MessageRowStyle)) {
      return false;
    }
    MessageRowStyle messageRow = (MessageRowStyle) row;

    if (!messageView.canModify(messageRow.message)) {
      return false;
    }
    if (column == 7 || column == 0) {
      return true;
    }
    else if (column == 2) {
      return messageRow.message.getFolderKind() != 5;
    }
    else if (column == 12) {
      return messageRow.message.isJunkDetectionSupported() && messageRow.message.isOutbound() && messageRow.message.getFolderKind() != 5;
    }
    return false;
  }

  /**
   * Writes that fall outside the row range are dropped without notice.
   */
  public void setValueAt(Object value, int rowIndex, int columnIndex) {
    if (rowIndex >= 0 && rowIndex < getRowCount()) {
      setCellValue(value, getRows().get(rowIndex), columnIndex);
    }
  }

  /**
   * The table value passed in is ignored except for column 7. Each case works out the new state
   * from the message itself and asks the controller to apply it.
   */
  public void setCellValue(Object value, Object row, int columnIndex) {
    if (!(row instanceof MessageRowStyle)) {
      return;
    }
    MessageRowStyle messageRow = (MessageRowStyle) row;
    // Editing the sort column drops that row's cached sort value, so the next getCellValue works
    // it out again from the changed message.
    if (columnIndex == getSortColumn()) {
      messageRow.secondaryStyle = null;
    }

    switch (columnIndex) {
      case 0:
        if (!messageView.canModify(messageRow.message)) {
          break;
        }
        // Toggles the follow-up flag. A message with followUpFlags 2 goes to 0, and one with 0
        // goes to 1.
        messageView.setFollowUpFlag(messageRow.message, messageRow.message.followUpFlags > 0 ? 0 : 1, new FollowUpCallback());
        break;

      case 2:
        // The current isUnread value is passed with mask 128, so the controller flips the read
        // state of this single message.
        messageView.updateMessageFlags(new MessageData[]{messageRow.message}, false, messageRow.message.isUnread(), 128, true, false);
        break;
      case 7:
        // The category comes from the combo editor's selection, not from the value argument. With
        // nothing selected, nothing changes.
        CategoryItem category = (CategoryItem) categoryCombo.getSelectedItem();
        if (category == null) {
          break;
        }
        // The category is added when its item is not checked and removed when it is, so each edit
        // toggles membership.
        messageView.updateCategory(new MessageData[]{messageRow.message}, category.toString(), !category.isChecked());
        break;
      case 12:
        // Passes the opposite of the current junk state with mask 8192, so each edit toggles junk.
        messageView.updateMessageFlags(new MessageData[]{messageRow.message}, true, !messageRow.message.isJunk(), 8192, true,
                      false);
        break;

      default:
        break;

    }
  }

  /**
   * Only the checkbox columns 0, 2 and 12 toggle, and only where canEditCell allows the edit.
   * Column 7 can be edited but opens the combo instead.
   */
  public boolean isToggleCell(int rowIndex, int columnIndex) {
    if (rowIndex < 0 || rowIndex >= getRowCount()) {
      return false; // new row
    }
    else {
      return canEditCell(getRows().get(rowIndex), columnIndex) && (columnIndex == 0 || columnIndex == 2 || columnIndex == 12);
    }
  }

  /**
   * Builds the path from the root down to row as an array. setIndex counts how many slots the
   * levels below have already claimed. The recursion climbs through getListener for a message row
   * and getParent for a CellListener until it reaches null. At null it creates the array, sized by
   * the depth, and each level then writes itself on the way back. Example: row R whose listener L
   * has a null parent. buildRowPath(R,0) calls buildRowPath(L,1), which calls buildRowPath(null,2)
   * and gets a new Object[2]. L goes to slot 2-2=0 and R to slot 2-1=1, giving [L, R].
   */
  public Object[] buildRowPath(Object row, int setIndex) {
    Object[] objList = null;
    if (row == null) {
      if (setIndex == 0) {
        // A null row at depth zero means there is no path, so the caller gets null rather than an
        // empty array.
        return null;
      }
      else {
        objList = new Object[setIndex];
      }
    }
    else {
      setIndex += 1;
      CellListener appearanceSet = null;
      if (row instanceof MessageRowStyle) {
        MessageRowStyle messageRow = (MessageRowStyle) row;
        appearanceSet = messageRow.getListener();
      }
      else {
        appearanceSet = ((CellListener) row).getParent();
      }
      // collect the parent chain first, then place this row in its slot
      objList = buildRowPath(appearanceSet, setIndex);

      // length minus setIndex puts deeper levels further right. The root lands at index 0 and the
      // original row at the last slot.
      objList[objList.length - setIndex] = row;
    }
    return objList;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    // Out-of-range rows give an empty string instead of a CellValue, even though getColumnClass
    // reports CellValue.
    if (rowIndex < 0 || rowIndex >= getRowCount()) {
      return "";
    }
    else {
      return getCellValue(getRows().get(rowIndex), columnIndex);
    }
  }

  /**
   * The row argument is cast without a check, so it must be a MessageRowStyle. Icon columns return
   * a shared constant at once and are never cached. Text and date columns build a new CellValue,
   * which is cached below when it belongs to the sort column.
   */
  public Object getCellValue(Object row, int columnIndex) {
    MessageRowStyle messageRow = (MessageRowStyle) row;

    // return the value cached for the sort column while sorting
    if (isSorting() && columnIndex == getSortColumn()) {
      // Only a non-null cached value short-circuits. A row whose cache was cleared falls through,
      // and its value is rebuilt and cached again.
      if (messageRow.secondaryStyle != null) {
        return messageRow.secondaryStyle;
      }
    }

    // check for day, in case it is a new day, update today
    if (today.get(Calendar.DATE) != Calendar.getInstance().get(Calendar.DATE)) {
      today = Calendar.getInstance();
    }

    CellValue value = null;

    switch (columnIndex) {
      case 0:
        // The order gives the priority of the states. A due follow-up shows the warning icon even
        // when the status is 1 or 2.
        if (messageRow.message.isFollowUpDue()) {
          return warnIcon;
        }
        else if (messageRow.message.getFollowUpStatus() == 1) {
          return flaggedIcon;
        }
        else if (messageRow.message.getFollowUpStatus() == 2) {
          return attentionIcon;
        }
        else {
          if (hoverRow == messageRow && hoverColumn == columnIndex) {
            return flaggedHoverIcon;
          }
          else {
            return emptyCell;
          }
        }
      case 1:
        if ( (messageRow.message.getMessageFlags() & 0x1000) > 0) {
          return attachmentIcon;
        }
        else {
          return emptyCell;
        }
      case 2:
        // Bit 8 and bit 0x20 of the message flags pick the replied and forwarded icons. Both set
        // shows the combined icon. Either one wins over the unread icon.
        if ( (messageRow.message.getMessageFlags() & 8) > 0 &&
            (messageRow.message.getMessageFlags() & 0x20) > 0) {
          return repliedForwardedIcon;
        }
        if ( (messageRow.message.getMessageFlags() & 8) > 0) {
          return repliedIcon;
        }
        else if ( (messageRow.message.getMessageFlags() & 0x20) > 0) {
          return forwardedIcon;
        }
        else if (messageRow.message.isUnread()) {
          return unreadIcon;
        }
        else {
          if (hoverRow == messageRow && hoverColumn == columnIndex) {
            return unreadHoverIcon;
          }
          else {
            return emptyCell;
          }
        }
      // Shows the from addresses when the message is outbound and has them. Otherwise it shows the
      // address of the message's account. With no account it falls back to the from addresses, and
      // if even those are missing the text stays empty.
      case 3:
        value = new CellValue("", messageRow.selectStyle(messageView
            .categoryData), null);
        if (messageRow.message.isOutbound() && messageRow.message.isFromUserInfoSet()) {
          messageRow.applyRecipients(messageRow.message.getFrom(), value);
        }
        else {
          EmailAccount account = messageView.getAccount(messageRow.message);
          if (messageRow.message.isOutbound() || account == null) {
            if (messageRow.message.isFromUserInfoSet()) {
              messageRow.applyRecipients(messageRow.message.getFrom(), value);
            }
          }
          else {
            value.text = account.getAddress();
          }
        }
        break;
      case 4:
        value = new CellValue("", messageRow.selectStyle(messageView.categoryData), null);
        // When recipients are not loaded yet, the cell is drawn empty this time and the controller
        // is asked to fetch them.
        if (messageRow.message.needsRecipients()) {
          messageView.requestRecipients(messageRow.message);
        }
        else {
          messageRow.applyRecipients(messageRow.message.getRecipients(), value);
        }
        break;
      case 5:
        value = new CellValue(messageRow.message.getSubject(), messageRow.selectStyle(messageView.categoryData), null);
        break;
      case 6:
        // groupColumn == columnIndex tells buildDateStyle whether the table is currently grouped
        // by this date column.
        value = messageRow.buildDateStyle(messageRow.message.getDisplayDate(), dateFormat, timeFormat, dateTimeFormat, false, groupColumn ==
                                          columnIndex, messageView.categoryData);
        break;
      case 7:
        // A null categoryLinks is replaced with an empty string on the message itself, so later
        // reads don't meet null.
        if (messageRow.message.categoryLinks == null) {
          messageRow.message.categoryLinks = "";
        }
        value = new CellValue(messageRow.message.categoryLinks, null, null);
        messageRow.applyCategories(value, messageView.categoryData);

        break;
      case 8:
        // The displayed text and the third CellValue argument both come from bodySize +
        // attachmentSize. For example, 1000 + 24000 passes 25000 as a Long next to the formatted
        // size.
        value = new CellValue(Utils.formatSize(messageRow.message.bodySize + messageRow.message.attachmentSize, false), messageRow.selectStyle(messageView.categoryData),
                              Long.valueOf(messageRow.message.bodySize + messageRow.message.attachmentSize));
        break;
      case 9:
        EmailAccount accref = messageView.getAccount(messageRow.message);
        value = new CellValue("", messageRow.selectStyle(messageView.categoryData), null);

        if (accref != null) {
          value.text = accref.toString();
        }
        break;
      case 10:
        // For folder kinds 3 and 4 the sent date cell has no text, and MessageRowStyle.epoch is
        // passed instead of a date.
        if (messageRow.message.getFolderKind() == 3 ||
            messageRow.message.getFolderKind() == 4) {
          value = new CellValue("", messageRow.selectStyle(messageView.categoryData), MessageRowStyle.epoch);
        }
        else {
          value = messageRow.buildDateStyle(messageRow.message.getSentDate(), dateFormat, timeFormat, dateTimeFormat, false, groupColumn ==
                                            columnIndex, messageView.categoryData);
        }
        break;
      case 11:
        if (messageRow.message.getPriority() == 2) {
          return highPriorityIcon;
        }
        else if (messageRow.message.getPriority() == 0) {
          return lowPriorityIcon;
        }
        else {
          return emptyCell;
        }
      case 12:
        if (messageRow.message.isJunk()) {
          return junkIcon;
        }
        else {
          if (hoverRow == messageRow && hoverColumn == columnIndex) {
            return junkHoverIcon;
          }
          else {
            return emptyCell;
          }
        }
    } // end switch

    // Columns 3 through 10 set value on every path. The empty string is only reached for a column
    // index outside 0 to 12.
    if (value != null) {
      if (columnIndex == getSortColumn()) {
        messageRow.secondaryStyle = value;
      }
      return value;
    }
    else {
      return "";
    }
  }

  @Override
  public void sortColumn(int column, boolean sortDirection) {
    if (getRows() != null) {
      // if sorting by recipients, prefetch the email addresses
      if (column == 4 && messageView.getCurrentFolder() != null) {
        messageView.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        fetchAllRecipients(messageView.getCurrentFolder(), false);
        messageView.setCursor(null);
      }

      // Cached sort values belong to the previous sort column, so every row's cache is cleared
      // before the new sort reads values.
      for (Object aGetRows : getRows()) {
        MessageRowStyle r = (MessageRowStyle) aGetRows;
        r.secondaryStyle = null;
      }
    }
    super.sortColumn(column, sortDirection);
  }

  String getTableName() {
    return "Message Table";
  }

  /**
   * Loads one folder's rows once and caches them on the folder. If the list is already there it is
   * returned, and newMessages gets nothing. Messages that count as new are appended to newMessages
   * when it isn't null.
   */
  private ArrayList loadMessages(FolderNode folderInfo, ArrayList newMessages) {
    // If a fetch is also currently going on, return and the waiting thread will
    // have the results
    synchronized (folderInfo) {
      ArrayList messageList = folderInfo.getItems();
      if (messageList != null) {
        return messageList;
      }

      // initialize folder and the messageList
      ArrayList msgList = new ArrayList();
      // The list is registered and attached before it is filled. Another thread waiting on the
      // folder's lock gets this same list back through the check above.
      folderInfo.setItems(msgList);
      messageView.registerMessageList(folderInfo, msgList);

      // Counts the new items before setCounts resets the folder counts to zero, so
      // updateNewItemCount can see whether the number changed.
      int oldNewCount = folderInfo.getTotal() - folderInfo.getNonDraftUnread();

      // The cut-off is 14 days before now. Only messages with a later display date can count as
      // new.
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.DAY_OF_MONTH, -14);
      // Argument 1 is stored as the date format, 0 as the time format and 2 as the combined
      // format. The date columns use these static fields.
      dateFormat = messageView.getDateFormat(1);
      timeFormat = messageView.getDateFormat(0);
      dateTimeFormat = messageView.getDateFormat(2);
      folderInfo.setCounts(0, 0, 0, 0, 0);

      System.out.println("Getting messages: " + Calendar.getInstance().getTime().toString());
      ResultSetInterface opts = new MessageQuery(0,
                                                 folderInfo.getFolderData().getType(), folderInfo.getFolderData().
                                                 getFolderCode(), folderInfo.getFolderData().getUserCode(),
                                                 folderInfo.getFolderData().isIMAPFolder(), null, userSession).execute();
      if (opts != null) {
        CompletionCallback options = new CompletionCallback();
        options.setDone(false);

        // Every row read from the query is wrapped in a fresh MessageRowStyle with a null second
        // argument and added to the folder through addItem.
        ArrayList messagesRead = readMessages(folderInfo.getFolderData(), opts, 0);
        opts.close();

        MessageData m = null;
        for (Object aMessagesRead : messagesRead) {
          m = (MessageData) aMessagesRead;
          folderInfo.addItem(new MessageRowStyle(m, null));

          // A message counts as new only if extendedFlags bit 0x800 is set, the folder belongs to the
          // session user, the folder is the inbox or an IMAP inbox, and the message falls after
          // the cut-off. A null newMessages disables this.
          if (newMessages != null &&
              (m.extendedFlags & 0x800) > 0
              && folderInfo.getFolderData().getUserCode() == userSession.getGlobalPool().getUserIDCode()
              && (folderInfo == messageView.inboxFolder || folderInfo.getFolderData().isIMAPInboxFolder())
              && m.getDisplayDate().getTime() > cal.getTimeInMillis()) {
            newMessages.add(m);
          }

        }
      }
      // Only the total is set here. The -1 values are passed for the other counts.
      folderInfo.setCounts(msgList.size(), -1, -1, -1, -1);
      updateNewItemCount(folderInfo, oldNewCount);

      folderInfo.fireLoaded();
      return msgList;
    }
  }

  /**
   * Stores a changed new-item count in the user's settings.
   */
  private void updateNewItemCount(FolderNode folderInfo, int oldNewCount) {
    // When a unified inbox separate from the inbox exists, the inbox skips this update here.
    if (folderInfo == messageView.inboxFolder
        && messageView.unifiedInboxFolder
        != messageView.inboxFolder) {
      return;
    }
    // The new-item count is total minus nonDraftUnread. For example, 120 total and 100
    // nonDraftUnread gives 20. Settings are written only for the session user's own folders, and
    // only when this count differs from the count taken before the load.
    if (folderInfo.getFolderData().getUserCode() == userSession.getGlobalPool().getUserIDCode()
        && oldNewCount != (folderInfo.getTotal() - folderInfo.getNonDraftUnread())) {
      UserColorsAndSettingsData foundData =
          UserLevelSettingsCacheManager.buildSettings(folderInfo.getFolderData(), 100,
                                          false, UserColorsAndSettingsData.
                                          numNewItemsToString(folderInfo.getTotal() - folderInfo.getNonDraftUnread()));
      ( (UserPreferences) userSession.
       getUserPreferenceData()).updateSettings(foundData);
      ExcludedTables.save(userSession.getGlobalPool(), foundData,
                                                       folderInfo.getFolderData().getUserCode(), false);
    }
  }

  /**
   * Returns the rows for a folder and loads them first when needed. Either import flag returns
   * only the rows that pass the controller's messenger filter, as a new list. Otherwise the
   * folder's own list is returned.
   */
  List getMessagesForFolder(FolderNode folder, ArrayList newMessages, boolean import_from_sub, boolean import_from_virtual) {
    synchronized (folder) {
      ArrayList messageList = folder.getItems();
      // A folder with folderLinks is rebuilt on every call, even when it already has items.
      if (messageList == null || folder.folderLinks != null) {
        if (folder.folderLinks != null) {
          messageList = new ArrayList();
          folder.setItems(messageList);
          messageView.registerMessageList(folder, messageList);

          // Children are loaded with a null newMessages, so messages reached through links never
          // count as new. Null entries from resolveChildren are skipped.
          FolderNode[] folderList = folder.resolveChildren(messageView.getAllFolders());
          for (int i = 0; i < folderList.length; i++) {
            if (folderList[i] != null) {
              messageList.addAll(loadMessages(folderList[i], null));
            }
          }
          folder.setCounts(messageList.size(), -1, -1, -1, -1);
          folder.fireLoaded();
        }
        else if (folder == messageView.unifiedInboxFolder
                 && messageView.unifiedInboxFolder != messageView.inboxFolder) {
          messageList = new ArrayList();
          folder.setItems(messageList);
          messageView.registerMessageList(folder, messageList);

          // The unified inbox combines each inbox's rows and adds up their counts. Its new-item
          // count is then compared with the value taken before the rebuild.
          int oldNewCount = folder.getTotal() - folder.getNonDraftUnread();
          int totalItemCount = 0;
          int unreadCount = 0;
          int addrBookCount = 0;
          int newCount = 0;
          for (FolderNode n : messageView.getInboxFolders()) {
            messageList.addAll(loadMessages(n, newMessages));
            totalItemCount += n.getTotal();
            unreadCount += n.getUnread();
            addrBookCount += n.getFlagged();
            newCount += n.getNonDraftUnread();
          }
          folder.setCounts(messageList.size(), totalItemCount, unreadCount, addrBookCount, newCount);
          updateNewItemCount(folder, oldNewCount);
          folder.fireLoaded();
        }
        else {
          messageList = loadMessages(folder, newMessages);
        }
      }
      if (import_from_sub || import_from_virtual) {
        ArrayList filteredList = new ArrayList();
        for (Object aMessageList1 : messageList) {
          if (messageView.matchesFilter(ModuleType.MESSENGER, (MessageRowStyle) aMessageList1)) {
            filteredList.add(aMessageList1);
          }
        }
        return filteredList;
      }
      else {
        return messageList;
      }
    }
  }

  /**
   * Turns each result row into a MessageData and skips rows that fromDbRow returns as null. The
   * same MessageRecipientData, made from the folder owner's user info, is passed for every row.
   */
  public ArrayList readMessages(GroupFolderData folderInfo, ResultSetInterface opts, int newItem) {
    ArrayList msgList = new ArrayList();

    FolderNode info =
        messageView.getFolderInfo(folderInfo);
    MessageRecipientData messageRecipient = new MessageRecipientData(0,
        userSession.getMessengerModule().getUserInfoDataFromCode(folderInfo.getUserCode(),""));
    while (opts.moveNext()) {
      MessageData message = MessageData.fromDbRow(opts, folderInfo, folderInfo.getUserCode(),
                                                newItem, messageRecipient);
      // In the folder with type 0 and code 0, messages whose statusFlags have 0x100 set and 0x200
      // clear are dropped unless extendedFlags bit 0x1000 is set.
      if (message == null || folderInfo.getType() == 0 && folderInfo.getFolderCode() == 0
              && (message.statusFlags & 0x300) == 256
              && (message.extendedFlags & 0x1000) == 0) {
        continue;
      }
      // Messages in the deleted items folder are marked as read whatever their stored state.
      if (messageView.isDeletedItemsFolder(info)) {
        message.setUnread(false);
      }
      msgList.add(message);
    }
    return msgList;
  }

  /**
   * Fills in recipients for the rows already loaded in a folder. A full fetch runs at most once
   * per folder, and a delta fetch runs until a first delta or full fetch has finished. Linked
   * folders and the separate unified inbox fan out to their member folders.
   */
  void fetchAllRecipients(FolderNode folder, boolean isDeltaUpdate) {
    if (folder == null || folder.getItems() == null) {
      UVCLogger.log(UVCLogger.WARNING,
                                      "fetchAllRecipients messageList null for: " + folder);
      return;
    }
    if (!folder.recipientsFetched && (!isDeltaUpdate || !folder.deltaFetched)) {
      FolderNode[] folderList = new FolderNode[]{
          folder};

      if (folder.folderLinks != null) {
        folderList = folder.resolveChildren(messageView.getAllFolders());
      }
      else if (folder == messageView.unifiedInboxFolder && messageView.unifiedInboxFolder != messageView.inboxFolder) {
        folderList = messageView.getInboxFolders();
      }

      // Only slots for folders handed to the thread pool are filled. A single folder runs inline,
      // and its slot stays null.
      CompletionCallback[] optionsList = new CompletionCallback[folderList.length];
      for (int i = 0; i < folderList.length; i++) {
        if (folderList[i] == null) {
          continue;
        }

        ArrayList messageList = folderList[i].getItems();
        if (messageList == null) {
          UVCLogger.log(UVCLogger.WARNING,
                                          "fetchAllRecipients messageList null for: " + folderList[i].toString());
          continue;
        }

        ArrayList prepareList = new ArrayList(messageList.size() / 2);
        for (Object aMessageList : messageList) {
          MessageRowStyle messageRow = (MessageRowStyle) aMessageList;
          if (!messageRow.message.needsRecipients()) {
            continue;
          }
          // A delta update skips messages whose source or destination user code is -1.
          if (isDeltaUpdate && (messageRow.message.getSrcUserIDCode() == -1 || messageRow.message.getDestUserIDCode() == -1)) {
            continue;
          }
          // Messages without flag bit 0x40 and with a known destination user code are loaded one
          // at a time through loadRecipients instead of joining the batch.
          if ( (messageRow.message.getMessageFlags() & 0x40) == 0 && messageRow.message.
                                         getDestUserIDCode() != -1) {
            messageRow.message.loadRecipients();
            continue;
          }
          prepareList.add(messageRow.message);

          // limit the batch size
          if (prepareList.size() > 500) {
            break;
          }
        } // end for each row in folder

        FolderNode folderInfo = folderList[i];
        CompletionCallback options = new CompletionCallback();
        Runnable fetchRunnable = new FolderUpdateTask(this, prepareList, folderInfo,
            messageList, isDeltaUpdate, options);
        if (folderList.length > 1) {
          optionsList[i] = options;
          userSession.getThreadPool().invokeInBackground(fetchRunnable);
        }
        else {
          fetchRunnable.run();
        }

      } // end foreach folder
      // Waits on each background task, passing 20000 to waitFor. Inline runs have null slots and
      // are not waited on.
      for (int i = 0; i < optionsList.length; i++) {
        if (optionsList[i] != null) {
          optionsList[i].waitFor(20000);
        }
      }

      // deltaFetched is set after every pass, but recipientsFetched only after a full fetch. A
      // delta pass therefore doesn't prevent a later full fetch.
      folder.deltaFetched = true;
      if (!isDeltaUpdate) {
        folder.recipientsFetched = true;
      }
    }
  }

  /**
   * Runs the recipient query (mode 1) for the whole folder, with no id list, and assigns the
   * results to the given rows by record id. A null result set leaves the rows unchanged.
   */
  void loadMessageExtras(GroupFolderData folderData, List rows) {
    ResultSetInterface results = new MessageQuery(1,
      folderData.getType(), folderData.getFolderCode(), folderData.getUserCode(), false, null, userSession).execute();
    if (results == null) {
      return;
    }
    else {
      // The recipient records are grouped by recordId, so each row needs only one map lookup. The
      // map is sized at twice the row count.
      HashMap m = new HashMap(rows.size() * 2);
      while (results.moveNext()) {
        RecipientRecord r = RecipientRecord.fromResultSet(results);
        if (r == null) {
          continue;
        }
        ArrayList messageRecipients = (ArrayList) (m.get(r.recordId));
        if (messageRecipients == null) {
          messageRecipients = new ArrayList(1);
          m.put(r.recordId, messageRecipients);
        }
        messageRecipients.add(r);
      }
      results.close();

      Iterator it = rows.iterator();
      MessageRowStyle messageRow;
      while (it.hasNext()) {
        messageRow = (MessageRowStyle) (it.next());
        ArrayList messageRecipients = (ArrayList) (m.get(messageRow.message.getDBCode()));
        // Rows that have no records still get an empty list, so assignRecipients is called for
        // each row.
        if (messageRecipients == null) {
          messageRecipients = new ArrayList(0);
        }
        messageRow.message.assignRecipients(messageRecipients);
      }
    }
  }

  /**
   * Runs the recipient query for the given MessageData items in batches of comma-joined database
   * codes. Any item still needing recipients afterwards gets a fallback built from its destination
   * user code. Items that other threads are querying are skipped, so their recipients come from
   * that other fetch.
   */
  void fetchRecipients(GroupFolderData folderData, List rows) {
    Object row;
    MessageData message;

    if (recipientsInProgress.size() > 0) {
      UVCLogger.log("Recipients fetchInProgressList size = " + recipientsInProgress.size());
    }

    Iterator it = rows.iterator();
    // The outer loop and the inner loop share one iterator. Each outer pass continues where the
    // previous batch stopped, until the rows run out.
    while (it.hasNext()) {
      ArrayList recipientRecords = new ArrayList(1000);
      ArrayList batchList = new ArrayList(1000);
      StringBuilder recordINList = new StringBuilder();
      synchronized (recipientsInProgress) {
        while (it.hasNext()) {
          row = it.next();
          message = (MessageData) row;
          // not our recipients or being fetched in another thread
          if (!message.needsRecipients() || recipientsInProgress.contains(message)) {
            continue;
          }

          batchList.add(message);
          if (recordINList.length() > 0) {
            recordINList.append(',');
          }
          recordINList.append(message.getDBCode());

          // The length is checked after appending, so an id list can go a little past 7900
          // characters before the batch closes.
          if (recordINList.length() > 7900) {
            break;
          }
        }
        // mark the batch as in progress before fetching
        recipientsInProgress.addAll(batchList);
      }

      try {
        if (recordINList.length() <= 0) {
          // continue still runs the finally block, so an empty batch or a null result set also
          // clears its in-progress marks.
          continue;
        }

        ResultSetInterface resultSet = new MessageQuery(1,
          folderData.getType(), folderData.getFolderCode(), folderData.getUserCode(), false,
          recordINList.toString(), userSession).execute();
        if (resultSet == null) {
          continue;
        }
        else {
          while (resultSet.moveNext()) {
            RecipientRecord r = RecipientRecord.fromResultSet(resultSet);
            if (r == null) {
              continue;
            }
            recipientRecords.add(r);
          }
          resultSet.close();

          Iterator iterator2 = batchList.iterator();
          while (iterator2.hasNext()) {
            row = iterator2.next();
            message = (MessageData) row;
            message.assignRecipients(recipientRecords);
          }
        }
      }
      finally {
        // Removing the batch in finally keeps messages from staying marked as in progress when the
        // query throws.
        synchronized (recipientsInProgress) {
          recipientsInProgress.removeAll(batchList);
        }
      }
    }

    // The fallback only touches items that still need recipients. A destination code of -1 gets an
    // empty array, and any other code gets a single recipient made from that user's info.
    MessageRecipientData[] DEFAULT_RECIPIENTS = new MessageRecipientData[0];
    Iterator iterator2 = rows.iterator();
    while (iterator2.hasNext()) {
      row = iterator2.next();
      message = (MessageData) row;
      if (!message.needsRecipients()) {
        continue;
      }

      if (message.getDestUserIDCode() == -1) {
        message.setRecipients(DEFAULT_RECIPIENTS);
      }
      else {
        message.setRecipients(
            new MessageRecipientData[]{
            new MessageRecipientData(0,
                                     userSession.getMessengerModule().getUserInfoDataFromCode(message.
            getDestUserIDCode(), null))});
      }
    }

  }

  /**
   * Checks the subject, then the first from address, then the recipients. Recipients are fetched
   * only when the cheaper checks fail. Search text shorter than two characters never matches.
   */
  public boolean matchesSearch(int row, Object column, String searchText, SearchableFeedbackInterface component) {
    if (row < 0 || row >= getRowCount()) {
      return false;
    }
    MessageRowStyle messageRow = (MessageRowStyle) getRow(row);
    if (messageRow == null || searchText.length() < 2) {
      return false;
    }
    // The leading asterisk is added before every comparison in this method.
    searchText = "*" + searchText;
    if (component.matches(messageRow.message.getSubject(), searchText)) {
      return true;
    }
    String from = null;
    if (messageRow.message.isFromUserInfoSet()) {
      from = messageRow.message.getFrom()[0].toString(true);
    }
    // Check subject and from ones first, then fetch recipient for more time-consuming search
    if (from != null && component.matches(from, searchText)) {
      return true;
    }
    // recipients may not be loaded yet, so fetch them now
    if (messageRow.message.needsRecipients()) {
      // If the message's folder isn't the current folder, recipients are requested in the
      // background and this call reports no match. A later search can find them once they have
      // loaded.
      if (messageView.getCurrentFolder() == null || !
          messageView.getCurrentFolder().getFolderData().equals(
          messageRow.message.getFolder())) {
        messageView.requestRecipients(messageRow.message);
        return false;
      }
      // Recipients are loaded for the whole current folder under a wait cursor. If the message
      // still needs them afterwards, this call reports no match.
      messageView.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      fetchAllRecipients(messageView.getCurrentFolder(), false);
      messageView.setCursor(null);
      if (messageRow.message.needsRecipients()) {
        return false;
      }
    }

    MessageRecipientData[] addresses = messageRow.message.getRecipients();
    String recipient;
    // A recipient whose string form is null is skipped, not matched.
    for (int i = 0; i < addresses.length; i++) {
      recipient = addresses[i].toString(true);
      // from, subject already attempted, search for other addresses now
      if (recipient != null && component.matches(recipient, searchText)) {
        return true;
      }
    }
    return false;

  }

}

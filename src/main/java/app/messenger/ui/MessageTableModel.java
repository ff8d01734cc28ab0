/*
 * Narrows the parent message table model to three columns: a follow-up flag toggle, a
 * replied/forwarded/unread status toggle, and the message row itself for the renderer. Cell values
 * for the two icon columns come from message state and from the hover position. Edits in columns 0
 * and 1 are forwarded to the parent's columns 0 and 2.
 */
package app.messenger.ui;

import com.uvc.ClientSession;
import com.uvc.ui.table.CellValue;
import com.uvc.ui.table.ColumnSpec;

import javax.swing.JTable;

final class MessageTableModel extends MessageTableModel2
{
  /**
   * Sort choices: the parent's columns 0 and 2, plus an extra Sort_by column.
   */
  final ColumnSpec[] sortColumns =
      {columns[0],columns[2],
      new ColumnSpec("Resources/LocaleInfo","Sort_by",100,11,true)};

  MessageTableModel(JTable _table,MessageController controller,
      ClientSession session)
  {
    super(_table,controller,session);

    // Column 6 becomes the attention column read by getSortValue, and every parent column is
    // enabled except column 10.
    setAttentionColumn(6);
    sortColumns[0].style=22;
    sortColumns[1].style=22;

    for(int i=0;i<columns.length;i++)
      columns[i].enabled=true;

    columns[0].setActionCommand("SortFlagged");
    columns[6].setTitle("Resources/Messenger/LocaleInfo","Date");
    columns[10].enabled=false;
  }

  public int getColumnCount()
  {
    return 3;
  }

  public Class getColumnClass(int col)
  {
    if(col==2) return MessageRowStyle.class;
    return CellValue.class;
  }

  public boolean isToggleCell(int row,int col)
  {
    // Out-of-range rows are never toggle cells.
    if(row>=0&&row<getRowCount())
    {
      Object rowElement=getRows().get(row);
      return canEditCell(rowElement,col)&&
      (col==0||col==1||col==12);
    }
    return false;
  }

  public boolean canEditCell(Object rowValue,int col)
  {
    if(!(rowValue instanceof MessageRowStyle)) return false;
    MessageRowStyle cell=(MessageRowStyle)rowValue;

    // Rows the message view does not allow to be modified are read-only. Otherwise column 0 is
    // editable, and column 1 only for messages outside folder kind 5.
    if(!messageView.canModify(cell.message))
      return false;

    if(col==0) return true;
    return col==1&&cell.message.getFolderKind()!=5;
  }

  public Object getCellValue(Object rowValue,int col)
  {
    MessageRowStyle cell=(MessageRowStyle)rowValue;
    if(col==0)
    {
      // Order of precedence: an overdue follow-up warning, then follow-up status 1 and 2, then a
      // hover icon when the pointer is over this cell, else an empty cell.
      if(cell.message.isFollowUpDue())
        return warnIcon;
      else if(cell.message.getFollowUpStatus()==1)
        return flaggedIcon;
      else if(cell.message.getFollowUpStatus()==2)
        return attentionIcon;
      else if(hoverRow==cell&&hoverColumn==col)
        return flaggedHoverIcon;
      else
        return emptyCell;
    }
    else if(col==1)
    {
      // Bit 8 selects the replied icon and bit 0x20 the forwarded icon (SaveMessageTask sets 8 on
      // the original of a reply, 32 on that of a forward); both together give the combined icon.
      if((cell.message.getMessageFlags()&8)>0&&
         (cell.message.getMessageFlags()&0x20)>0)
        return repliedForwardedIcon;
      else if((cell.message.getMessageFlags()&8)>0)
        return repliedIcon;
      else if((cell.message.getMessageFlags()&0x20)>0)
        return forwardedIcon;
      else if(cell.message.isUnread())
        return unreadIcon;
      else if(hoverRow==cell&&hoverColumn==col)
        return unreadHoverIcon;
      else
        return emptyCell;
    }
    // Column 2 and any other column return the row itself, which MessageCellRenderer casts to
    // MessageRowStyle.
    return cell;
  }

  public void setCellValue(Object rowValue,Object value,int col)
  {
    // Column 1 maps to the parent's column 2; other columns are ignored.
    if(col==0)
      super.setCellValue(rowValue,value,0);
    else if(col==1)
      super.setCellValue(rowValue,value,2);
  }

  public Object getSortValue(Object rowValue,int col,boolean isSelected)
  {
    // An unselected sort uses the parent's value for the column. A selected sort returns null for
    // the attention column itself and the attention column's value for every other column.
    if(!isSelected)//standard columns
      return super.getCellValue(rowValue,col);
    else//special attentionColumn
      return col==attentionColumn?null: super.getCellValue(rowValue,attentionColumn);
  }
}

/*
 * Renders one message row of a table as a reusable panel: sender or recipients with the date on
 * the right, and beneath them the subject with a priority icon and an optional category line.
 * getTableCellRendererComponent fills the labels from a MessageRowStyle, picks colors from the
 * selection and rollover state, and resizes the table row to fit. paintComponent then draws the
 * rollover gradient and overlays the attachment and category icons recorded by that call.
 * highlighted, hasAttachment and categoryIcon therefore carry state from that call to the next
 * paint, so the two must run in that order for each cell.
 */
package app.messenger.ui;

import com.uvc.data.CategoryData;
import com.uvc.data.MessageRecipientData;
import com.uvc.ui.BaseTable;
import com.uvc.ui.CustomPanel;
import com.uvc.gui.DialogUtils;
import com.uvc.h.j.AlignedIcon;
import com.uvc.h.m.RendererLabel;
import com.uvc.gui.icons.IconLoader;
import com.uvc.utils.LookUtils;
import com.uvc.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

class MessageCellRenderer extends JPanel
      implements TableCellRenderer
    {
        private RendererLabel recipientLabel;
        private RendererLabel subjectLabel;
        private RendererLabel dateLabel;
        private RendererLabel categoryLabel;
        private CustomPanel bottomPanel;
        /**
         * True after a cell is prepared in a rollover-enabled table and is either hovered or
         * selected; it tells paintComponent to fill the cell with a gradient.
         */
        private boolean highlighted=false;
        private boolean hasAttachment;
        /**
         * Two icon holders: noPriorityIcon is shown as it is for normal-priority messages, while
         * priorityIcon receives the junk, high or low priority icon.
         */
        private AlignedIcon noPriorityIcon;
        private AlignedIcon priorityIcon;
        private Icon categoryIcon;

        /**
         * Date color for every row except a selected row when gradients are off.
         */
        private Color dateColor=new Color(128,128,160);
        private MessageController owner;

        MessageCellRenderer(MessageController _owner)
        {
          this.owner = _owner;
          this.recipientLabel = new RendererLabel();
          this.subjectLabel = new RendererLabel();
          this.dateLabel = new RendererLabel();
          this.categoryLabel = new RendererLabel();
          this.bottomPanel = new CustomPanel();
          this.noPriorityIcon=new AlignedIcon(null,8,16);
          this.priorityIcon=new AlignedIcon(null,24,16);

          recipientLabel.setHorizontalAlignment(SwingConstants.LEADING);
          subjectLabel.setHorizontalAlignment(SwingConstants.LEADING);
          subjectLabel.setHorizontalTextPosition(SwingConstants.LEADING);
          categoryLabel.setHorizontalTextPosition(SwingConstants.LEADING);
          // Recipient in the center, date on the east, and a bottom panel holding the subject
          // above the category text.
          setLayout(new BorderLayout(5,1));
          bottomPanel.setLayout(new BorderLayout(5,1));
          setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
          add(recipientLabel,BorderLayout.CENTER);
          add(bottomPanel,BorderLayout.SOUTH);
          add(dateLabel,BorderLayout.EAST);
          bottomPanel.add(subjectLabel,BorderLayout.NORTH);
          bottomPanel.add(categoryLabel,BorderLayout.CENTER);
        }

        /**
         * Fills the two main labels with sample text so the preferred height reflects one line of
         * each; the date and category labels keep whatever they hold.
         */
        public int measureRowHeight()
        {
          recipientLabel.setText("Test");
          subjectLabel.setText("Test");
          return getPreferredSize().height;
        }

        public Dimension getPreferredSize()
        {
          Dimension size=super.getPreferredSize();
          // Classic and native looks get 2 extra pixels of height; for example, 38 becomes 40.
          if(LookUtils.isClassicLook()||LookUtils.isNativeLook()) size.height+=2;
          return size;
        }

        public void updateUI()
        {
          super.updateUI();
          if(recipientLabel==null)//it happens sometimes when updateUI() is called
            return;
          // The labels stay non-opaque so the panel's own background or gradient shows through.
          recipientLabel.setOpaque(false);
          subjectLabel.setOpaque(false);
          dateLabel.setOpaque(false);
        }

        /**
         * Only the recipient label takes the panel foreground. Later steps read it back from that
         * label to derive the subject and date colors.
         */
        public void setForeground(Color foreground)
        {
          if(recipientLabel==null)//it happens sometimes when updateUI() is called
            return;
          recipientLabel.setForeground(foreground);
        }

        public Component getTableCellRendererComponent(JTable table,
          Object value,boolean isSelected,boolean hasFocus,int row,int col)
        {
          MessageRowStyle styledMsg=(MessageRowStyle)value;
          // A null value or table blanks the texts and hides the category line, leaving the icons
          // and colors from the previous row.
          if(styledMsg==null||table==null)
          {
            recipientLabel.setText("");
            subjectLabel.setText("");
            dateLabel.setText("");
            categoryLabel.setVisible(false);
            return this;
          }

          String recipient;
          // Messages from another user show the sender, blank until sender info is set. Messages
          // whose recipients still need loading ask the owner to load them and show nothing for
          // now. Any other message shows its recipient list.
          if(styledMsg.message.isFromOtherUser())
            recipient=(styledMsg.message.isFromUserInfoSet()?MessageRecipientData.
                getRecipientStr(styledMsg.message.getFrom(),false):"");
          else if(styledMsg.message.needsRecipients())
          {
            owner.loadMessage(styledMsg.message);
            recipient="";
          }
          else
            recipient=MessageRecipientData.getRecipientStr(styledMsg.message.getRecipients(),false);

          recipientLabel.setText(recipient);

          String subject=styledMsg.message.getSubject();
          // A null or empty subject becomes a single space so the subject line keeps a text
          // height.
          if(subject==null||subject.length()==0)
            subject=" ";
          subjectLabel.setText(subject);

          // Reset for every row so paintComponent never draws a category icon left over from a
          // previous row.
          categoryIcon=null;
          if(styledMsg.message.categoryLinks!=null&&styledMsg.message.categoryLinks.length()>0)
          {
            categoryLabel.setVisible(true);
            categoryLabel.setText(styledMsg.message.categoryLinks);
            categoryIcon=CategoryData.getIcon(CategoryData.getCagoriesFromString(
              owner.categoryData,styledMsg.message.categoryLinks,false),60,14);
          }else
            categoryLabel.setVisible(false);

          dateLabel.setText(Utils.formatDate(styledMsg.message.getDisplayDate(),
              MessageTableModel2.dateFormat,MessageTableModel2.timeFormat,
              MessageTableModel2.dateTimeFormat,false,false));

          Font font=table.getFont();
          subjectLabel.setFont(font);
          categoryLabel.setFont(font);
          dateLabel.setFont(font);


          // Bit 0x1000 of the message flags sets hasAttachment, and paintComponent draws the
          // attachment icon when it is set.
          hasAttachment=(styledMsg.message.getMessageFlags()&0x1000)>0;
          // Unread messages show the recipient line in bold; the other labels keep the plain table
          // font.
          if(styledMsg.message.isUnread())
          {
            font=font.deriveFont(Font.BOLD);
          }
          recipientLabel.setFont(font);

          // A hovered row in a rollover table with gradients on uses the hover background, or the
          // selection-hover one if it is also selected, and falls back to a brighter selection
          // background. A selected row uses the secondary selection background and black text when
          // the table is active and rollover-enabled; otherwise it uses the table's selection
          // colors. Any other row gets its color from pickColor and clears highlighted.
          highlighted=((BaseTable)table).isRolloverEnabled();
          if(highlighted&&((BaseTable)table).isRolloverRow(row)&&DialogUtils.
              isGradientEnabled())
          {
            setForeground(table.getSelectionForeground());
            Color bg=UIManager.getColor("Table.hoverBackground");
            if(isSelected)
              bg=UIManager.getColor("Table.selectionHoverBackground");
            if(bg==null) bg=table.getSelectionBackground().brighter();
            setBackground(bg);
            // Left non-opaque so the gradient painted in paintComponent provides the hover
            // background instead of a flat fill.
            setOpaque(false);
          }
          else if(isSelected)
          {
            if(highlighted&&((BaseTable)table).isActive())
            {
              Color bg=UIManager.getColor("Table.selectionBackground2");
              if(bg==null) bg=DialogUtils.getSelectionBackground();
              setBackground(bg);
              setForeground(Color.BLACK);
            }
            else
            {
              setForeground(table.getSelectionForeground());
              setBackground(table.getSelectionBackground());
            }
            // Opaque only when rollover is off; with rollover on, highlighted stays true and the
            // gradient is painted instead.
            setOpaque(!highlighted);
          }
          else
          {
            highlighted=false;
            setForeground(styledMsg.pickColor(table.getForeground(),false,isSelected,owner.categoryData));
            setBackground(table.getBackground());
            setOpaque(false);
          }

          // Junk takes precedence over priority. Priorities 2 and 0 get their icons, and any other
          // value uses the empty holder.
          AlignedIcon icon=priorityIcon;
          if(styledMsg.message.isJunk())
            priorityIcon.setIcon(IconLoader.getIcon("Messenger/Junk"),2);
          else if(styledMsg.message.getPriority()==2)
            priorityIcon.setIcon(IconLoader.getIcon("Messenger/HighPriority"),2);
          else if(styledMsg.message.getPriority()==0)
            priorityIcon.setIcon(IconLoader.getIcon("Messenger/LowPriority"),2);
          else
            icon=noPriorityIcon;
          subjectLabel.setIcon(icon);

          // Subject and category colors are derived from the recipient label's foreground set by
          // the color cases above, so this step must come after them.
          Color subjectColor=styledMsg.
              pickColor(recipientLabel.getForeground(),true,isSelected,owner.categoryData);
          subjectLabel.setForeground(subjectColor);
          categoryLabel.setForeground(subjectColor);
          if(isSelected&&!DialogUtils.isGradientEnabled())
            dateLabel.setForeground(recipientLabel.getForeground());
          else
            dateLabel.setForeground(dateColor);

          // Grows or shrinks the table row to this cell's preferred height; for example, a visible
          // category line can make the row taller than it is now. A height of 0 or 1 is ignored.
          Dimension prefSize=getPreferredSize();
          if(prefSize.height>1&&table.getRowHeight(row)!=prefSize.height)
            table.setRowHeight(row,prefSize.height);
          return this;
        }

        public void paintComponent(Graphics g)
        {
          Graphics2D g2=(Graphics2D)g;
          DialogUtils.setAntialiasing(g,false);

          super.paintComponent(g);
          // Fills the whole cell with a gradient built from the background chosen in
          // getTableCellRendererComponent.
          if(highlighted)
          {
            g2.setPaint(DialogUtils.createGradientPaint(
                getBackground(),0,0,0,getHeight()/2));
            g.fillRect(0,0,getWidth(),getHeight());
          }

          if(hasAttachment)
          {
            Icon icon=IconLoader.getIcon("Messenger/Attached");
            // The attachment icon sits at the right edge, starting one pixel above the bottom
            // panel.
            icon.paintIcon(null,g,getWidth()-icon.
                getIconWidth(),bottomPanel.getY()-1);
          }

          if(categoryIcon!=null)
          {
            int categoryIconWidth=categoryIcon.getIconWidth();
            // A category icon 20 pixels wide is placed as if it were 13 wide, so on a 300-pixel
            // cell it starts at x 285. Other widths sit 2 pixels in from the right and bottom
            // edges.
            if(categoryIconWidth==20) categoryIconWidth=13;
            categoryIcon.paintIcon(null,g,getWidth()-categoryIconWidth-2,
                getHeight()-categoryIcon.getIconHeight()-2);
          }
        }

        /**
         * As in Swing's default table renderers, repaint requests are dropped, since the table
         * paints this panel on demand for each cell.
         */
        public void repaint(long l,int x,int y,int w,int h)
        {

        }

        public void repaint(Rectangle r)
        {

        }

        protected void firePropertyChange(String s, Object obj1,
            Object obj2)
        {
          // Only the "text" property change is passed on; all other property changes, and every
          // boolean one below, are dropped.
          if(s == "text")
            super.firePropertyChange(s, obj1, obj2);
        }

        public void firePropertyChange(String s, boolean i, boolean j)
        { }

    }

/*
 * Renders each folder tree row as one panel, with the node's icon and text on the left and an
 * unread-count badge on the right. getTreeCellRendererComponent reconfigures this single shared
 * panel for every row and stores the row's tree, node and selection state. paintComponent and
 * getPreferredSize then read that stored state. Folders with unread mail get a bold name, and rows
 * are stretched toward the visible tree width.
 */
package app.messenger.ui;

import com.uvc.gui.BaseTree;
import com.uvc.gui.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreeCellRenderer;

/** cell renderer for the mail folder tree */
final class FolderTreeCellRenderer extends com.uvc.gui.tree.CellPanel
                            implements TreeCellRenderer {
  protected com.uvc.gui.tree.CellLabel nameLabel;
  protected com.uvc.gui.tree.CellLabel badgeLabel;
  protected static Border emptyBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
  /**
   * First color passed to the badge for every row except a focused selection without plain
   * selection style.
   */
  private static Color selectionColor = new Color(192, 204, 220);
  private int indent = 0;
  private boolean limitWidth = true;
  /**
   * Bold form of the tree font, built on first use and cleared by refreshStyles so a font change
   * is picked up.
   */
  private Font boldFont;
  private JTree tree;
  private com.uvc.gui.tree.StyledTreeNode node;
  private com.uvc.gui.icons.CountBadgeIcon unreadIcon = new com.uvc.gui.icons.CountBadgeIcon();
  private boolean selected, highlightRow, focused;

  /** show lines */
  private boolean showLines = false;

  FolderTreeCellRenderer() {
    super(false, false);

    setLayout(new BorderLayout(5, 0));
    add(nameLabel = new com.uvc.gui.tree.CellLabel(), BorderLayout.CENTER);
    add(badgeLabel = new com.uvc.gui.tree.CellLabel(), BorderLayout.EAST);
    badgeLabel.setText(" ");

    unreadIcon.setIconSize(14);

    refreshStyles();
  } // end of constructor


  /**
   * The indent per level is the sum of the look and feel's left and right child indents;
   * getPreferredSize multiplies it by node depth.
   */
  private void refreshStyles() {
    indent = ((Integer) UIManager.get("Tree.leftChildIndent")).
                             intValue() +
             ((Integer) UIManager.get("Tree.rightChildIndent")).
                             intValue();

    if (nameLabel != null) {
      nameLabel.setBorder(emptyBorder);
      badgeLabel.setBorder(emptyBorder);
    }

    boldFont = null;
  } // end of refreshStyles

  public void updateUI() {
    super.updateUI();

    // nameLabel can still be null if updateUI runs before the constructor has added the labels.
    if (nameLabel != null)
      nameLabel.updateUI();
    refreshStyles();
  } // end of updateUI

  public Component getTreeCellRendererComponent(
                                  JTree tree,
                                  Object value,
                                  boolean sel,
                                  boolean expanded,
                                  boolean leaf,
                                  int row,
                                  boolean hasFocus) {
    this.tree = tree;
    selected = sel;
    focused = hasFocus;

    highlightRow = tree instanceof BaseTree &&
                                    ((BaseTree) tree).isRowHighlighted(row);
    showLines = tree instanceof BaseTree &&
                                    ((BaseTree) tree).isShowingLines();

    if (value instanceof FolderNode) {
      FolderNode node = (FolderNode) value;

      // The badge appears only when the folder has unread messages, and its text is the count, so
      // 7 unread shows 7.
      badgeLabel.setIcon(node.getUnread() > 0 ? unreadIcon : null);

      // A focused selection without plain selection style gives the badge white and black; other
      // rows use selectionColor and white.
      if ((sel && (focused && !DialogUtils.isPlainSelection()))) {
        unreadIcon.setColors(Color.white, Color.black);
      } else
        unreadIcon.setColors(selectionColor, Color.white);

      unreadIcon.setText((node.getUnread() > 0) ?
                        Integer.toString(node.getUnread()) : null);
    } else
      badgeLabel.setIcon(null);

    if (value instanceof com.uvc.gui.tree.StyledTreeNode) {
      node = (com.uvc.gui.tree.StyledTreeNode) value;

      setBackground(sel ? UIManager.getColor("Tree.selectionBackground") :
                          tree.getBackground());

      nameLabel.setIcon(node.getIcon());

      // A node's own text color takes precedence over both the selection and the tree foreground.
      if (node.getTextColor() != null)
        nameLabel.setForeground(node.getTextColor());
      else
        nameLabel.setForeground((sel) ?
                                 UIManager.getColor("Tree.selectionForeground") :
                                 tree.getForeground());

      // A badge is shown only for unread mail, so only those folders get the bold name.
      if (badgeLabel.getIcon() != null) {
        if (boldFont == null)
          boldFont = tree.getFont().deriveFont(Font.BOLD);

        nameLabel.setFont(boldFont);
      } else
        nameLabel.setFont(tree.getFont());
    } else
      nameLabel.setFont(tree.getFont());

    String text = null;

    if (value instanceof com.uvc.gui.tree.DisplayTextNode)
      text = ((com.uvc.gui.tree.DisplayTextNode) value).getDisplayText(tree, sel);
    else if (value != null)
      text = value.toString();

    // Null or empty text becomes a single space, so the label never holds empty text.
    if (text == null || text.length() == 0)
      text = " ";

    nameLabel.setText(text);

    return this;
  } // end of getTreeCellRendererComponent

  /**
   * Paints the cell, then the selection or row highlight.
   *
   * @param g  the <code>Graphics</code> context in which to paint
   */
  public void paintComponent(Graphics g) {
    super.paintComponent(g);

    // The row painter draws only for selected or highlighted rows, over the cell already painted.
    if (selected || highlightRow)
      com.uvc.gui.tree.RowPainter.paintRow(g, this,
        nameLabel, tree, 0, selected,
                                  focused, highlightRow, showLines);
  } // end of paintComponent

  /**
   * Widens the cell to the tree width minus the node's indent and never shrinks it below its
   * natural width. With indent 20, level 2 and width 300, it gives 260 with root handles and 280
   * without.
   */
  public Dimension getPreferredSize() {
    Dimension dim = super.getPreferredSize();

    if (tree != null && limitWidth && node != null &&
        tree.getUI() instanceof BasicTreeUI) {

      int indentWithSpaces = indent * node.getLevel();

      if (!tree.getShowsRootHandles())
        indentWithSpaces -= indent;

      if (getTreeWidth() - indentWithSpaces >= dim.width)
        dim = new Dimension(getTreeWidth() - indentWithSpaces,
                                              dim.height);
    } // end of if

    return dim;
  } // end of getPreferredSize

  /**
   * Measures the parent's width when there is a parent, otherwise the tree's own width.
   */
  private int getTreeWidth() {
    if (tree.getParent() != null)
      return tree.getParent().getWidth();
    return tree.getWidth();
  } // end of getTreeWidth
} // end of FolderTreeCellRenderer

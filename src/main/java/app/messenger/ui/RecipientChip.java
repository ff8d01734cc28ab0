/*
 * a recipient token embedded in a text component's document. It paints a rounded box whose colours
 * follow its removable, hover, open-popup and highlighted state. It builds a context menu whose
 * commands come back through actionPerformed, and it starts drags that wrap the chip in a
 * ChipTransferable. Several methods assume the chip sits two parent levels below a JTextComponent,
 * and they find the chip in the styled document by matching each character's component attribute
 * against this object. The hovered flag is also cleared by the transferable when a drag ends, and
 * activation reaches the token label only for removable chips.
 */
package app.messenger.ui;

import com.uvc.core.AbstractApplication;
import com.uvc.gui.ActionFactory;
import com.uvc.gui.ContextMenu;
import com.uvc.gui.DialogUtils;
import com.uvc.ui.MenuItem;
import com.uvc.ui.MenuSeparator;
import com.uvc.gui.dnd.ComponentImages;
import com.uvc.ui.widgets.TokenLabel;
import com.uvc.gui.widgets.TokenStyle;
import com.uvc.utils.UVCLogger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * a component that represents a recipient as a rounded box, with special graphics when hovered over or dragged
 * these chips can be dragged and dropped into the recipients fields
 * @see RecipientDropTarget
 */

public final class RecipientChip
        extends TokenLabel implements DragGestureListener, ActionListener, PopupMenuListener {
    private MessageController messageController;
    private AbstractApplication application;
    private boolean removable = false;
    /**
     * package-visible so ChipTransferable can clear it after a drag; paintComponent reads it to
     * choose the selected colours.
     */
    boolean hovered = false;
    /**
     * true while this chip's context menu is open, so the chip keeps its selected look.
     */
    private boolean popupVisible = false;

    //borders, colors for rendering chips in different states

    private static final Border chipBorder = BorderFactory.createEmptyBorder(0, 4, 1, 4);

    /**
     * fill and stroke pairs: the normal pair is for idle chips, the selected pair for hover or an
     * open popup, and the valid pair for chips inside a highlight.
     */
    private static Color selectedFill = new Color(200, 218, 255);
    private static Color selectedStroke = new Color(109, 149, 224);
    private static Color normalFill = new Color(236, 236, 236);
    private static Color normalStroke = new Color(208, 208, 208);

    private static Color validFill = new Color(236, 250, 236);
    private static Color validStroke = new Color(208, 236, 208);

    /**
     * the dataflavor used for chips during a drag operation
     */

    static final DataFlavor chipFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "DragNode");
    /**
     * both move and copy are offered, and the drop target chooses between them from the drop
     * action.
     */
    private int dragActions = DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY;

    RecipientChip(MessageController messageController, AbstractApplication application, boolean isRemovable) {
        super(TokenStyle.CHIP, 16);
        this.messageController = messageController;
        this.application = application;
        this.removable = isRemovable;

        setForeground(Color.black);
        setBorder(chipBorder);
        textColor = Color.black;
        // this chip is registered as the gesture listener; the call can return null, which is why
        // the result is checked.
        DragGestureRecognizer recgnizer = DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, dragActions, this);
        if (recgnizer != null) {
            recgnizer.setSourceActions(recgnizer.getSourceActions() & ~InputEvent.BUTTON3_MASK);
        }
    }

    /**
     * creates a copy of this chip
     * @return a clone of this chip
     */

    public RecipientChip duplicate() {
        // the copy gets the same action object and removable flag but starts with no hover or
        // popup state, and it gets its own drag recogniser from the constructor.
        RecipientChip chip = new RecipientChip(messageController, application, removable);
        chip.setAction(this.getAction());
        return chip;
    }

    /**
     *
     * @return whether this chip can be deleted from the recipients field
     */

    boolean isRemovable() {
        return removable;
    }

    /**
     * separator used between individual recipient chips
     * @return the  separator string
     */

    public static String getSeparator() {
        // removeFromDocument compares against the same two characters literally, so both places
        // must change together.
        return "; ";
    }

    void setPopupVisible(boolean visible) {
        popupVisible = visible;
        repaint();
    }

    @Override
    protected void activate() {
        //only removable chips pass this on to the token label
        if (removable) {
            super.activate();
        }
    }

    /**
     * paints the chip using a rounded rectangle and the appropriate border and brush styles
     * @param g the graphics object to paint on
     */

    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;

        //use anti-aliasing to get nice round edges

        final Object hint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        // the previous antialias hint is saved here and restored before the text is painted, so
        // only the box outline is antialiased.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        boolean highlight = isHighlighted();
        // a box is drawn only when the chip is removable, hovered, has its popup open or is
        // highlighted; otherwise only the label is painted, and the highlight colours override the
        // hover colours.
        if (removable || hovered || popupVisible || highlight) {
            Color fill = !hovered && !popupVisible ? normalFill : selectedFill;
            if (highlight)
                fill = validFill;
            g.setColor(fill);
            g.fillRoundRect(0, 0, getWidth(), getHeight() , 14, 14);
            Color stroke = !hovered && !popupVisible ? normalStroke : selectedStroke;
            if (highlight)
                stroke = validStroke;
            g.setColor(stroke);
            // width and height are reduced by one so the outline stays inside the component; the
            // two 14s are the corner arc sizes.
            g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
        }
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
        super.paintComponent(g);
    }

    //determines whether this chip lies within a highlighted range of the surrounding text component

    private boolean isHighlighted() {
        // each highlight range is scanned character by character, stopping at the document length,
        // for the embedded component that is this chip.
        JTextComponent textComponent = (JTextComponent) getParent().getParent();
        for (Highlighter.Highlight hl : textComponent.getHighlighter().getHighlights()) {
            StyledDocument doc = (StyledDocument) textComponent.getDocument();
            for (int i = hl.getStartOffset(); i < doc.getLength() && i < hl.getEndOffset(); i++) {
                if (StyleConstants.getComponent(doc.getCharacterElement(i).getAttributes()) == this) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // a disabled chip does not change its hover state, so it never paints the hover colours.
        if (!isEnabled()) {
            return;
        }
        hovered = true;
        super.mouseEntered(e);
        repaint();
    }

    @Override
    public void mouseExited(MouseEvent e) {
        if (!isEnabled()) {
            return;
        }
        hovered = false;
        super.mouseExited(e);
        repaint();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        // the popup trigger is checked on both press and release because platforms differ on which
        // of the two events carries it.
        if (e.isPopupTrigger()) {
            showPopupMenu(e.getComponent(), e.getPoint());
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);
        if (e.isPopupTrigger()) {
            showPopupMenu(e.getComponent(), e.getPoint());
        }
    }

    /**
     * builds a popup menu for diff. operations on the chip and displays it
     * @param source the source component of the action
     * @param at the source point of the action
     */

    void showPopupMenu(Component source, Point at) {
        ContextMenu popup = new ContextMenu();
        // each item is bound to this chip with a command string that actionPerformed compares
        // against.
        popup.add(new MenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Send_Message...", "SendEmailAction", this)));
        popup.add(new MenuSeparator());
        popup.add(new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Copy", "Copy", "CopyAction", this, true, true, false)));
        // delete is offered only for removable chips.
        if (removable) {
            popup.add(new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Delete", "Delete", "DeleteAction", this, true, true, false)));
        }
        popup.add(new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Select_All", "Select_All", "SelectAllAction", this, true, true, false)));
        popup.add(new MenuSeparator());

        // contact and history entries need a RecipientAction, and the address-book entry is added
        // only for external recipients.
        if (this.getAction() instanceof RecipientAction) {
            RecipientAction action = (RecipientAction) this.getAction();
            popup.add(new MenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Contact_Details", "ContactAction", this)));
            popup.add(new MenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "View_Message_History...", "HistoryAction", this), "..."));
            if (action.isExternal()) {
                popup.add(new MenuItem(ActionFactory.createAction("Resources/LocaleInfo", "Add_to_Address_Book...", "Add_to_Address_Book...", "AddEmailToAddressBookAction", this)));
            }
        }
        popup.add(new MenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Create_Filter_from_Message...", "Create_Filter_from_Message...", "CreateFilterFromEmailAction", this)));
        // set before showing the menu; popupMenuWillBecomeInvisible resets it through the listener
        // added on the next line.
        setPopupVisible(true);
        popup.addPopupMenuListener(this);
        popup.applyComponentOrientation(getComponentOrientation());
        DialogUtils.showPopup(popup, source, at);
    }

    /**
     * performs an action on the chip
     * @param e the action event
     */

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd == "SendEmailAction") {
            RecipientAction action = (RecipientAction) this.getAction();
            action.sendEmail();
        }
        if (cmd == "CopyAction") {
            String tip = this.getToolTipText();
            // without a tooltip nothing is copied to the clipboard.
            if (tip == null) {
                return;
            }
            this.getToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection(tip), null);
        } else if (cmd == "DeleteAction") {
            removeFromDocument();
        } else if (cmd == "SelectAllAction") {
            ((JTextComponent) getParent().getParent()).requestFocus();
            ((JTextComponent) getParent().getParent()).selectAll();
        } else if (cmd == "AddEmailToAddressBookAction") {
            RecipientAction action = (RecipientAction) this.getAction();
            action.addToAddressBook();
        } else if (cmd == "CreateFilterFromEmailAction") {
            messageController.createFilterFromEmail(this.getToolTipText());
        } else if (cmd == "HistoryAction") {
            RecipientAction action = (RecipientAction) this.getAction();
            // external recipients have their history looked up by email address with a user code
            // of -1, internal ones by user code.
            if (action.isExternal()) {
                messageController.showHistory(-1, action.getRecipient().getEmailAddress());
            } else {
                messageController.showHistory(action.getRecipient().getUserCode(), null);
            }
        } else if (cmd == "ContactAction") {
            RecipientAction action = (RecipientAction) this.getAction();
            action.showContactDetails();
        }
    }

    /**
     * removes the chip from the recipients field
     */

    void removeFromDocument() {
        // finds the first character whose component attribute is this chip, removes it and then
        // removes a following "; " as well; for example, with the chip at offset 0 in "A; B",
        // removing it leaves "; B", whose first two characters match, so the result is "B".
        StyledDocument doc = (StyledDocument)((JTextComponent)getParent().getParent()).getDocument();
        for (int i = 0; i < doc.getLength(); i++) {
            Element eMessage = doc.getCharacterElement(i);
            AttributeSet messageAttrs = eMessage.getAttributes();
            if (StyleConstants.getComponent(messageAttrs) == this) {
                try {
                    doc.remove(i, 1);
                    if (doc.getLength() >= i + 2 && doc.getText(i, 2).equals("; ")) {
                        doc.remove(i, 2);
                    }
                } catch (Throwable e) {
                    UVCLogger.log(e, null, true);
                }
                // only the first match is removed, which matters because offsets shift after a
                // removal.
                break;
            }
        }
    }

    /**
     * called when the menu closes, whether an item was chosen or the menu was cancelled, so the
     * selected look is always cleared.
     */
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        setPopupVisible(false);
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    /**
     * called when a drag operation is recognized - builds the transient data object and initiates the drag
     * @param e the drag gesture event
     */

    public void dragGestureRecognized(DragGestureEvent e) {
        // right-button drags are ignored, so a right press can open the popup instead.
        if ((e.getTriggerEvent().getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) != 0) {
            return;
        }
        Point dragOffset = e.getDragOrigin();
        // the drag image is built from a plain label that shows the chip's text.
        JLabel dragLabel = new JLabel();
        dragLabel.setText(getText());
        dragLabel.setSize(dragLabel.getPreferredSize());
        BufferedImage dragImage = ComponentImages.createImage(dragLabel, UIManager.getColor("Table.selectionBackground"), 0.5f);
        // the drop target sets a copy or move cursor on the transferable during dragOver.
        Cursor dragCursor = null;
        ChipTransferable transferObj = new ChipTransferable(application, this);
        transferObj.startDrag(e, this, dragImage, dragOffset, dragCursor, application.getDesktopExtensions().getGlassPaneParent(this));
    }
}

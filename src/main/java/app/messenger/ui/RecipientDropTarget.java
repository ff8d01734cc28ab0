package app.messenger.ui;

import shared.RecipientField;
import com.uvc.core.AbstractApplication;
import com.uvc.gui.DialogUtils;
import com.uvc.utils.UVCLogger;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * a subclass of a recipient field that knows about chips and manages drag-and-drop behaviour
 * for external text chunks such as email addresses or chips
 */

public class RecipientDropTarget extends RecipientField
        implements DropTargetListener {
    private AbstractApplication application;
    /**
     * A DropTarget is attached only for single-line fields. The text component's own drag support
     * is turned off for every field.
     */
    public RecipientDropTarget(boolean multiLine, boolean drawHint, AbstractApplication application) {
        super(multiLine, drawHint);
        this.application = application;
        this.getTextComponent().setDragEnabled(false);
        if (!multiLine) {
            new DropTarget(getTextComponent(), this);
        }
    }

    /**
     * called when the item being dragged enters the boundaries of the recipients field
     * @param dtde the dragevent
     */

    public void dragEnter(DropTargetDragEvent dtde) {
        dragOver(dtde);
    }

    //called while the mouse moves as part of a drag operation

    public void dragOver(DropTargetDragEvent dtde) {
        // A drag is rejected when the field is read-only, or when it is neither an in-process chip
        // drag nor carries string data.
        if (!getTextComponent().isEditable() || !(application.getDragObject() instanceof ChipTransferable || dtde.isDataFlavorSupported(DataFlavor.stringFlavor))) {
            dtde.rejectDrag();
            return;
        }

        // The chip flavor is JVM-local, so chip drags are recognised through the application's
        // current drag object rather than the event's data.
        if (application.getDragObject() instanceof ChipTransferable) {
            //a chip from another field is dragged; the drop action decides between copy and move

            boolean copy = dtde.getDropAction() == DnDConstants.ACTION_COPY;
            ChipTransferable transferData = (ChipTransferable) application.getDragObject();
            // Dropping a chip into the field that already contains it is rejected.
            if (this.isAncestorOf(transferData.chip)) {
                dtde.rejectDrag();
                return;
            }
            dtde.acceptDrag(dtde.getDropAction());

            transferData.setDragCursor(copy ? DragSource.DefaultCopyDrop : DragSource.DefaultMoveDrop);

        } else {
            //plain text was dragged

            dtde.acceptDrag(dtde.getDropAction());
        }
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    public void dragExit(DropTargetEvent dte) {
    }

    /**
     * when a drop is done, ensures the validity of the dropped object and send instructions to
     * the recipients field to insert it (as well as removing in case it's a move operation)
     * @param dtde the drop event
     */

    public void drop(DropTargetDropEvent dtde) {
        if (!getTextComponent().isEditable() || !(application.getDragObject() instanceof ChipTransferable || dtde.isDataFlavorSupported(DataFlavor.stringFlavor))) {
            DialogUtils.rejectDrop(dtde);
            return;
        }

        boolean copy = dtde.getDropAction() == DnDConstants.ACTION_COPY;
        if (application.getDragObject() instanceof ChipTransferable) {
            ChipTransferable transferData = (ChipTransferable) application.getDragObject();
            if (this.isAncestorOf(transferData.chip)) {
                DialogUtils.rejectDrop(dtde);
                return;
            }
            dtde.acceptDrop(dtde.getDropAction());
            // The drop is completed immediately. Document changes are deferred to a later EDT
            // turn, so neither document is edited inside the drag-and-drop callback.
            dtde.getDropTargetContext().dropComplete(true);

            SwingUtilities.invokeLater(new DropInsertTask(this, transferData, copy));
        } else {
            dtde.acceptDrop(dtde.getDropAction());
            boolean success = false;
            try {
                String data = (String) dtde.getTransferable().getTransferData(DataFlavor.stringFlavor);
                int len = getTextComponent().getDocument().getLength();
                // A separator is added only when the field is non-empty. For example, "a@x" plus a
                // dropped "b@y" gives "a@x; b@y".
                if (len > 0) {
                    data = RecipientChip.getSeparator() + data;
                }
                getTextComponent().getDocument().insertString(len, data, null);
                success = true;
            } catch (Throwable e) {
                UVCLogger.log(e, null, true);
            }
            // The drop reports success only if the insertion above succeeded.
            dtde.getDropTargetContext().dropComplete(success);
        }

    }

    /**
     * removes occurrences of the given recipient text from the recipients field
     * @param originatedFrom the recipient chip the text was dragged from (just used for finding the source recipients field)
     * @param txtToRemove the text to remove
     * @return true if the text was found/removed
     */

    boolean removeRecipientText(RecipientChip originatedFrom, String txtToRemove) {
        // Returns false for a read-only or unexpected source, so the caller inserts a copy
        // instead. Only the first match is removed. A preceding separator is removed first, then a
        // trailing one, then the bare text. For example, "a; b; c" with "b" removes "; b" and
        // gives "a; c".
        try {
            if (!(originatedFrom.getParent().getParent() instanceof JTextComponent)) {
                return false;
            }
            if (!(((JTextComponent)originatedFrom.getParent().getParent()).isEditable())) {
                return false;
            }

            Document doc = ((JTextComponent)originatedFrom.getParent().getParent()).getDocument();
            String txt = doc.getText(0, doc.getLength());
            int indexOfRecipient = txt.indexOf(txtToRemove);
            int lenOfRecipient = txtToRemove.length();

            if (indexOfRecipient == -1) {
                return false;
            }
            int indexOfRecipientWithSep = txt.indexOf(RecipientChip.getSeparator() + txtToRemove);
            if (indexOfRecipientWithSep != -1) {
                doc.remove(indexOfRecipientWithSep, lenOfRecipient + RecipientChip.getSeparator().length());
            } else {
                indexOfRecipientWithSep = txt.indexOf(txtToRemove + RecipientChip.getSeparator());
                if (indexOfRecipientWithSep != -1) {
                    doc.remove(indexOfRecipientWithSep, lenOfRecipient + RecipientChip.getSeparator().length());
                } else {
                    doc.remove(indexOfRecipient, lenOfRecipient);
                }
            }
            return true;
        } catch (Throwable e) {
            UVCLogger.log(e, null, true);
            return false;
        }
    }

}

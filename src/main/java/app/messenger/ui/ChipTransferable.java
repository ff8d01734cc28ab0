package app.messenger.ui;

import com.uvc.core.AbstractApplication;
import com.uvc.gui.dnd.DragTransferBase;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSourceDropEvent;

/**
 * a transient object thats passed to the operating system during a drag operaton
 * it wraps the recipient chip object containing actual data
 * see the RecipientDropTarget class for the respective handling code
 */

public class ChipTransferable extends DragTransferBase {
    /**
     * Public so RecipientDropTarget and DropInsertTask can reach the source chip.
     */
    public RecipientChip chip;

    public ChipTransferable(AbstractApplication application, RecipientChip chip) {
        super(application);
        this.chip = chip;
    }

    /**
     * called when the drag operation has ended
     * @param e the drag event
     */

    @Override
    public void dragDropEnd(DragSourceDropEvent e) {
        // The chip may not receive mouseExited during a drag, so the hover state is cleared here.
        super.dragDropEnd(e);
        chip.hovered = false;
        chip.repaint();
    }



    /**
     * returns the data of the transient object
     * @param flavor the dataflavor to return (must be either string or the internal reference)
     * @return the requested data
     */

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (flavor.equals(RecipientChip.chipFlavor)) {
            // The chip flavor yields this transferable rather than the chip itself; receivers read
            // its chip field.
            return this;
        }
        if (flavor.equals(DataFlavor.stringFlavor)) {
            // The string flavor yields the tooltip text, which may be null.
            return chip.getToolTipText();
        }
        throw new UnsupportedFlavorException(flavor);
    }

    public boolean isDataFlavorSupported(DataFlavor flavorToTest) {
        if (flavorToTest.equals(RecipientChip.chipFlavor) ||
            flavorToTest.equals(DataFlavor.stringFlavor)) {
            return true;
        }
        return false;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { RecipientChip.chipFlavor, DataFlavor.stringFlavor };
    }
}

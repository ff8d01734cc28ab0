/*
 * Carries a dragged contact during a drag from the buddy tree. It offers only the JVM-local
 * contact flavor and returns itself as the data. When the drag ends, the tree's drop highlight is
 * cleared whatever the outcome. The unsupported-flavor error is rethrown unchecked, because the
 * overridden method declares no checked exception.
 */
package app.messenger;

import com.uvc.core.AbstractApplication;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSourceDropEvent;

import com.uvc.gui.dnd.DragTransferBase;

class ContactTransferable
		extends DragTransferBase {
	DataFlavor[] df = new DataFlavor[] { BuddyTree.contactFlavor };
	Contact t;
	final BuddyTree tree;

	ContactTransferable(BuddyTree buddyTree, AbstractApplication app, Contact c) {
		super(app);
		tree = buddyTree;
		t = c;
	}


	@Override
	public void dragDropEnd(DragSourceDropEvent dsde) {
		super.dragDropEnd(dsde);

		tree.clearDropHighlight();
		tree.repaint();

	}

	@Override
	public Object getTransferData(DataFlavor flavor) {
		if (flavor.equals(BuddyTree.contactFlavor)) {
			return this;
		}
		try {
			throw new UnsupportedFlavorException(flavor);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return flavor.equals(BuddyTree.contactFlavor);
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return df;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the checked exception passes through without a
		// throws clause; the return type lets callers write throw.
		throw (T) thrown;
	}

}

/*
 * Records where a scroll pane's vertical bar sits, then later restores a table's view to the top,
 * the last row or the selected row.
 */
package app.messenger.ui;

import com.uvc.ui.BaseTable;
import com.uvc.ui.ScrollAwareTableModel;

import java.awt.Rectangle;

import javax.swing.BoundedRangeModel;
import javax.swing.JScrollPane;

class ScrollState {
	boolean atTop = false;
	boolean atBottom = false;
	ScrollState(JScrollPane pane, boolean remember) {
		if (remember) {
			BoundedRangeModel model = pane.getVerticalScrollBar().getModel();
			// Bottom is tested first: with maximum 1000 and extent 300, any value above 680 counts
			// as bottom. Otherwise a value under 5 counts as top. Without remember, neither flag
			// is set and only the selected row is restored.
			if (model.getValue() > model.getMaximum() - model.getExtent() - 20) {
				atBottom = true;
			} else if (model.getValue() < 5) {
				atTop = true;
			}
		}
	}
	void scrollTo(BaseTable table) {
		if (atTop) {
			table.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
		} else if (atBottom) {
			Rectangle cellRect = table.getCellRect(table.getRowCount() - 1, 0, false);
			table.scrollRectToVisible(cellRect);
		} else if (table.getSelectedRow() != -1) {
			Rectangle cellRect = table.getCellRect(table.getSelectedRow(), 0, false);
			// Models that report custom scrolling bring the selected row into view through the
			// table's own scrollCustom.
			if (table.getModel() instanceof ScrollAwareTableModel && ((ScrollAwareTableModel)table.getModel()).hasCustomScrolling()) {
				table.scrollCustom(cellRect);
			} else {
				table.scrollRectToVisible(cellRect);
			}
		}
	}
}

/*
 * Table header whose model column 2 acts as a sort control. Its label shows a localized Sort by
 * text naming the current sort column and direction, and a click on it opens a menu of the
 * sortable columns. The columns array describes the sort choices and is indexed both by sort
 * column and by menu item position.
 */
package app.messenger.ui;

import com.uvc.gui.DialogUtils;
import com.uvc.ui.SelectableMenuItem;
import com.uvc.ui.SortableTableHeader;
import com.uvc.ui.TableSettings;
import com.uvc.ui.table.ColumnSpec;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.LookUtils;
import com.uvc.utils.SystemUtils;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.TableHeaderUI;
import javax.swing.table.TableCellRenderer;

class SortHeader extends SortableTableHeader {
	ColumnSpec[] columns;

	SortHeader(ColumnSpec[] baseColumns, ColumnSpec[] sortColumns) {
		super(baseColumns);
		columns = sortColumns;
	}
	protected TableCellRenderer createRenderer() {
		return new SortHeaderRenderer(this);
	}
	@Override
	public void setUI(TableHeaderUI ui) {
		// A native look and feel on a native platform forces the alternate style; an alternate
		// style already set is kept.
		setAlternateStyle(SystemUtils.isNativePlatform() && LookUtils.isNativeLookAndFeel() || isAlternateStyle());
		super.setUI(ui);
	}
	@Override
	public void updateLabels() {
		super.updateLabels();
		headerLabels[2].setLocalizedText("Resources/LocaleInfo","Sort_by");
	}
	@Override
	public void setSortColumn(int column, boolean ascending) {
		super.setSortColumn(column,ascending);
		String string = LocaleUtils.getString("Resources/LocaleInfo", "Sort_by");
		String str;
		// No sort column, or a column lacking a bundle or a non-blank key, shows just the Sort by
		// text. Otherwise the column's name follows, then the localized ascending or descending
		// word in parentheses.
		if (column == -1) {
			str = string;
		} else {
			if (columns[column].getBundle() == null || columns[column].getKey() == null || columns[column].getKey().trim().length() <= 0) {
				str = string;
			} else {
				str = string + " " + LocaleUtils.getString(columns[column].getBundle(), columns[column].getKey());
				if (ascending) {
					str += " (" + LocaleUtils.getString("Resources/MainPackage/LocaleInfo","GroupBySortAscending") + ")";
				} else {
					str += " (" + LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "GroupBySortDescending") + ")";
				}
			}
		}
		headerLabels[2].setLocalizedText(null,str);
		repaint();
	}
	public List getColumnList() {
		return createColumnItems(columns);
	}
	@Override
	public void applySettings(TableSettings settings) {
		applyColumnSettings(settings,columns);
	}
	protected void showSortMenu(MouseEvent event) {
		// The menu is rebuilt only when marked dirty, and is reused otherwise. Item i matches
		// columns[i]: it is shown only if that column is visible, and checked if it is the sort
		// column.
		if (menuDirty) {
			sortMenu.removeAll();
			Iterator items = getColumnList().iterator();
			while (items.hasNext()) {
				sortMenu.add((Component)items.next());
			}
			menuDirty = false;
		}
		int selectedColumn = getSortColumn();
		for (int i = 0; i < columns.length; i++) {
			SelectableMenuItem menuItem = (SelectableMenuItem)sortMenu.getComponent(i);
			menuItem.setVisible(columns[i].visible);
			menuItem.setSelected(i == selectedColumn);
		}
		// refresh the cached menu after a look-and-feel switch
		if (UIManager.getLookAndFeel().getName() != lookAndFeelName) {
			SwingUtilities.updateComponentTreeUI(sortMenu);
			sortMenu.applyComponentOrientation(getComponentOrientation());
			lookAndFeelName = UIManager.getLookAndFeel().getName();
		}
		Point point = event.getPoint();
		DialogUtils.showPopup(sortMenu, event.getComponent(),point);
	}
	public void mousePressed(MouseEvent event) {
		if (getResizingColumn() != null) {
			return;
		}
		int column = columnAtPoint(event.getPoint());
		// The press is stored as a model index, so moved columns still map to their model columns.
		pressedColumn = getTable().convertColumnIndexToModel(column);
		rolloverColumn = -1;
		repaint();
	}
	@Override
	public void mouseReleased(MouseEvent event) {
		// A release without a valid press, or during a column resize, only clears the press.
		if (pressedColumn < 0 || getResizingColumn() != null) {
			pressedColumn = -1;
			repaint();
		} else if (event.isPopupTrigger() || pressedColumn == 2) {
			// column 2 is the sort column and opens the sort menu
			pressedColumn = -1;
			showSortMenu(event);
			mouseMoved(event);
			repaint();
		} else {
			// A release on model column 1 is passed to the superclass as column 2.
			if (pressedColumn == 1) {
				pressedColumn = 2;
			}
			super.mouseReleased(event);
		}
	}
}

/*
 * A JList with single or multiple-interval selection that draws entries through
 * IconListCellRenderer, filled from a List and read back as IconListItem arrays.
 */
package com.uvc.ui.list;

import java.util.List;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * A list of IconListItems shown with their icons.
 */
public class ItemList extends JList {

	public ItemList(boolean singleSelection) {
		super();
		setSelectionMode(singleSelection ? ListSelectionModel.SINGLE_SELECTION : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setCellRenderer(new IconListCellRenderer());
	}

	public void setItems(List items) {
		setListData(items.toArray());
	}

	public IconListItem[] getSelectedItems() {
		List selected = getSelectedValuesList();
		// Every selected entry must be an IconListItem, or toArray throws ArrayStoreException.
		return (IconListItem[]) selected.toArray(new IconListItem[selected.size()]);
	}
}

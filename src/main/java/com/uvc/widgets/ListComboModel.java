/*
 * Serves a combo box from a backing list held by reference; an array is wrapped with
 * Arrays.asList. The selection is kept apart from the list and may be any object, not only one of
 * its items.
 */
package com.uvc.widgets;

import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * A combo box model over a list or an array; with selectFirst the first item starts selected.
 */
public class ListComboModel extends AbstractListModel implements ComboBoxModel {
	private final List items;
	private Object selectedItem;

	public ListComboModel(List items) {
		this(items, false);
	}

	public ListComboModel(List items, boolean selectFirst) {
		this.items = items;
		// An empty list leaves the selection null even with selectFirst.
		if (selectFirst && items.size() > 0) {
			selectedItem = items.get(0);
		}
	}

	public ListComboModel(Object[] items, boolean selectFirst) {
		this(Arrays.asList(items), selectFirst);
	}

	public int getSize() {
		return items.size();
	}

	public Object getElementAt(int index) {
		return items.get(index);
	}

	public void setSelectedItem(Object item) {
		selectedItem = item;
		// Indexes -1, -1 are the Swing convention for a selection change rather than an item
		// change, so views repaint the shown value.
		fireContentsChanged(this, -1, -1);
	}

	public Object getSelectedItem() {
		return selectedItem;
	}
}

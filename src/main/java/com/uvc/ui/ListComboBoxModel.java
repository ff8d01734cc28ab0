package com.uvc.ui;

import com.uvc.widgets.ListComboModel;

import java.util.List;

/**
 * A combo box model over an array or list of items (com.uvc.widgets.ListComboModel under its other name).
 */
public class ListComboBoxModel extends ListComboModel {

	public ListComboBoxModel(Object[] items, boolean selectFirst){
		super(items, selectFirst);
	}

	public ListComboBoxModel(List items, boolean selectFirst){
		super(items, selectFirst);
	}

	public ListComboBoxModel(List items){
		super(items);
	}
}

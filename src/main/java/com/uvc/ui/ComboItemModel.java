package com.uvc.ui;

/**
 * A combo box model over an array of labels.
 */
public class ComboItemModel extends ListComboBoxModel {

	public ComboItemModel(Object[] items, boolean selectFirst){
		super(items, selectFirst);
	}
}

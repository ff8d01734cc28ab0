package com.uvc.gui;

import java.util.List;
import java.util.ResourceBundle;

/**
 * A combo box model of the choices of an option page: the values of a bundle or a list of items.
 */
public class ChoiceListModel extends ComboModel {

	public ChoiceListModel(ResourceBundle bundle, boolean sorted){
		super(bundle, sorted);
	}

	public ChoiceListModel(List items){
		super(items);
	}
}

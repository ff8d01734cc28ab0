package com.uvc.ui;

import com.uvc.gui.ComboModel;

import java.util.ResourceBundle;

/**
 * A combo box model over the texts of a bundle (com.uvc.gui.ComboModel under its other name).
 */
public class BundleComboModel extends ComboModel {

	public BundleComboModel(ResourceBundle bundle, boolean sorted){
		super(bundle, sorted);
	}
}

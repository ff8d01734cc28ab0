package com.uvc.ui.toolbar;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import com.uvc.ui.CategoryTable;

/**
 * A bar holding one combo box (a CategoryTable), laid out with a BorderLayout.
 */
public class ComboToolbar extends JPanel {
	final CategoryTable combo;

	public ComboToolbar() {
		super(new BorderLayout(5, 0));
		setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
		combo = new CategoryTable();
	}

	public CategoryTable getCombo() {
		return combo;
	}
}

package com.uvc.ui;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * A borderless text field used as a cell editor in the given table, in the table's font.
 */
public class TableTextField extends JTextField {

	public TableTextField(JTable table){
		setBorder(BorderFactory.createEmptyBorder());
		setFont(table.getFont());
	}
}
